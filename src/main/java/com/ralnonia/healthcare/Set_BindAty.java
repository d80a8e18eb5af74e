/*
 * Lets the current user bind a device by its twelve-character address, typed as six two-character
 * boxes or filled from a scan, and unbind it after confirming a six-digit code shown in a local
 * notification. onCreate reads the user and calls initView, which picks the bound or unbound
 * screen state from the user's stored mac. The main button's current text then decides whether a
 * click binds or starts unbinding. adddevice posts the address and deldevice sends a GET; on
 * success each updates the boxes, the user object, the application's shared user and the saved
 * user info. The isBind flag and the button text together record which state the screen is in.
 */
package com.ralnonia.healthcare;

import android.app.Activity;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.Display;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnKeyListener;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RemoteViews;
import android.widget.TextView;
import android.widget.Toast;

import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.umeng.analytics.MobclickAgent;
import com.ralnonia.healthcare.net.HttpRestClient;
import com.ralnonia.healthcare.obj.User;
import com.ralnonia.healthcare.utils.Utils;

import java.security.SecureRandom;

import org.apache.http.Header;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/*
 * 名称： Set_BindAty.java
 * 路径： com.ralnonia.healthcare
 * 概述：实现设备的绑定工作
 */
public class Set_BindAty extends Activity {
	
	/** 自定义扫一扫请求码 **/
	public static final int PULLCODE_CODE = 100;
	
	/**
	 * Its text doubles as the mode switch: equal to R.string.bind means a click binds, anything
	 * else means a click starts unbinding.
	 */
	Button BindBtn = null;  // 绑定设备按钮
	/**
	 * Filled by joining the six boxes on a bind click and upper-cased in adddevice; this is the
	 * value stored on the user when the server accepts the bind.
	 */
	String mac = ""; // 设备号
	User user = null;		// 用户对象
	private final String mPageName = "Set_BindAty";
	/**
	 * Regenerated on every sendNotification call, so only the most recently notified code matches
	 * in the dialog; it stays empty until the first call.
	 */
	private String Random_Code = "";  // 验证码
	/**
	 * The six boxes each hold two characters of the twelve-character address; refour only receives
	 * focus after the sixth box is filled.
	 */
	EditText mac_inde1, mac_inde2, mac_inde3, mac_inde4, mac_inde5, mac_inde6, refour;
	TextView notifiinde1, notifiinde2;
	/**
	 * notify and the dialog's cancel listener use this same id, so a second send replaces the
	 * earlier notification and one cancel removes it.
	 */
	private final int NOTIFICATION_ID = 101;  //通知的唯一标示
	/**
	 * Set only in sendNotification; the code dialog's cancel listener relies on that having run
	 * first.
	 */
	NotificationManager manager;   // 通知管理
	/**
	 * Kept in step with the button text by setBind_ok, un_Bind_ok and the two server callbacks;
	 * on_see_mac refuses to scan while it is true.
	 */
	boolean isBind = false;     // 是否绑定设备
	private Button my_coupons;
	private View popupView;
	int changeCase = 0;
	String srString;
	/**
	 * Belong to the most recent code dialog and are replaced each time showRandom_Code_Dialog
	 * runs.
	 */
	EditText random_code_text;
	Button deldevice_btn;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.set_bind_info);
		// initView reads user.getMac() right away, so a current user must exist before this
		// activity starts.
		user = MApplication.getCurrentUser();
		initView();
		
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		// Page start and end calls are paired in onResume and onPause under the same page name, so
		// the analytics record for this screen is opened and closed symmetrically.
		MobclickAgent.onPageStart(mPageName);
		MobclickAgent.onResume(this);
	}

	@Override
	protected void onPause() {
		super.onPause();
		MobclickAgent.onPageEnd(mPageName);
		MobclickAgent.onPause(this);
	}
	
	/** 界面数据初始化以及监听器注册 **/
	public void initView(){
		
		refour = (EditText) findViewById(R.id.refour);
		// This provisional value is overwritten by whichever of setBind_ok or un_Bind_ok runs
		// below.
		isBind = true;									// 是否绑定
		
		mac_inde1 = (EditText) findViewById(R.id.mac_inde1);
		// All six boxes share one watcher and one key listener, which work out the active box from
		// focus rather than from the view they are attached to.
		mac_inde1.addTextChangedListener(tw);
		mac_inde2 = (EditText) findViewById(R.id.mac_inde2);
		mac_inde2.addTextChangedListener(tw);
		mac_inde3 = (EditText) findViewById(R.id.mac_inde3);
		mac_inde3.addTextChangedListener(tw);
		mac_inde4 = (EditText) findViewById(R.id.mac_inde4);
		mac_inde4.addTextChangedListener(tw);
		mac_inde5 = (EditText) findViewById(R.id.mac_inde5);
		mac_inde5.addTextChangedListener(tw);
		mac_inde6 = (EditText) findViewById(R.id.mac_inde6);
		mac_inde6.addTextChangedListener(tw);
		
		mac_inde1.setOnKeyListener(onKeyListener);  // 退格键监听
		mac_inde2.setOnKeyListener(onKeyListener);
		mac_inde3.setOnKeyListener(onKeyListener);
		mac_inde4.setOnKeyListener(onKeyListener);
		mac_inde5.setOnKeyListener(onKeyListener);
		mac_inde6.setOnKeyListener(onKeyListener);
		
		notifiinde1 = (TextView) findViewById(R.id.notifiinde1);
		notifiinde2 = (TextView) findViewById(R.id.notifiinde2);
		BindBtn = (Button) findViewById(R.id.BindBtn);
		String mac_text = user.getMac();
		
		// A null or empty stored address means no device; otherwise setBind_ok slices it into
		// pairs, which needs at least twelve characters.
		if (mac_text == null || mac_text.equals("")) {
			un_Bind_ok();
		}else{
			setBind_ok();
		}
		
		/** 绑定按钮监听 **/
		BindBtn.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View arg0) {
				
				// The action is chosen by comparing the trimmed button text to the bind string, so
				// any change to how the button is labelled changes what a click does.
				if(BindBtn.getText().toString().trim().equals(getResources().getString(R.string.bind)))
				{
					String mac_1 = mac_inde1.getText().toString();
					String mac_2 = mac_inde2.getText().toString();
					String mac_3 = mac_inde3.getText().toString();
					String mac_4 = mac_inde4.getText().toString();
					String mac_5 = mac_inde5.getText().toString();
					String mac_6 = mac_inde6.getText().toString();
					// Example: boxes a1, B2, c3, D4, e5, F6 give a1B2c3D4e5F6; case is normalised
					// later, in adddevice.
					mac = mac_1 + mac_2 + mac_3 + mac_4 + mac_5 + mac_6;
					
					
					// Validation is left to Utils.checkNum; on failure the toast is shown and no
					// request is sent.
					if (!Utils.checkNum(mac)) {
						Toast.makeText(Set_BindAty.this,
								getResources().getString(R.string.bind_mac_error), Toast.LENGTH_LONG)
								.show();
						return;
					}
					adddevice();
					
				} else {
					// Unbinding is not sent directly: a code is generated and notified first, and
					// deldevice runs only after the dialog confirms it.
					sendNotification();
				}
			}
		});
	}
	
	/** 关闭按钮 **/
	public void on_back_btn(View view){
		// No enter animation and the out_to_right exit animation; overridePendingTransition
		// follows finish so the exit animation applies to this close.
		finish();
		overridePendingTransition(0,R.anim.out_to_right);
	}
	
	/**实体返回键**/
	@Override
	public void onBackPressed() {
		super.onBackPressed();
		// Same exit animation as on_back_btn, after the default back handling.
		finish();
		overridePendingTransition(0,R.anim.out_to_right);
	}
	
	/**
	 *  进行扫描 
	 */
	public void on_see_mac(View view){
		// Scanning is refused while a device is bound, since the boxes are disabled in that state.
		if (!isBind) {
			Intent intent = new Intent(this, CaptureActivity.class);
			// The scan result comes back through onActivityResult under this request code.
			startActivityForResult(intent, PULLCODE_CODE);
		}else{
			Toast.makeText(Set_BindAty.this.getApplicationContext(), "您已经绑定数据，请解绑后在进行扫描", Toast.LENGTH_LONG).show();
		}
	}

	/*
	 * 处理二维码扫描的结果
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Only RESULT_OK is handled; a cancelled scan falls to default and leaves the boxes
		// unchanged.
		switch (resultCode) {
		case RESULT_OK:
			if (requestCode == PULLCODE_CODE) {
				String userMac = data.getStringExtra("code").toString().trim();
				if (userMac != null) {
					// Exactly twelve characters are split into six pairs, e.g. A1B2C3D4E5F6 gives
					// A1, B2, C3, D4, E5, F6; any other length only shows a format error toast.
					if (userMac.length() == 12) {
						// These setText calls fire the shared watcher, which only moves focus if
						// one of the boxes currently has it.
						mac_inde1.setText(userMac.substring(0, 2));
						mac_inde2.setText(userMac.substring(2, 4));
						mac_inde3.setText(userMac.substring(4, 6));
						mac_inde4.setText(userMac.substring(6, 8));
						mac_inde5.setText(userMac.substring(8, 10));
						mac_inde6.setText(userMac.substring(10, 12));
					} else {
						Toast.makeText(getApplicationContext(), "mac地址格式错误",
								Toast.LENGTH_LONG).show();
					}

				}
			}
			break;

		default:
			break;
		}
	}

	/**
	 * 绑定设备
	 */
	public void adddevice()
	{
		// Upper-casing here means both the request and the address later stored on the user use
		// capitals, e.g. a1b2c3d4e5f6 becomes A1B2C3D4E5F6.
		mac = mac.toUpperCase();
		RequestParams params = new RequestParams();
		params.put("account", user.getAccount().toString());
		params.put("device_mac", mac);
		params.put("ClientType", "android");
		params.put("DeviceType", "HC");
		// Posted with the client's token; the response arrives asynchronously, so the screen does
		// not change until a callback runs.
		HttpRestClient.post("controller/hc/adddevice.php", params, HttpRestClient.TOKEN, new JsonHttpResponseHandler() {

			@Override
			public void onFailure(int statusCode, Header[] headers,
					Throwable throwable, JSONObject errorResponse) {
				super.onFailure(statusCode, headers, throwable, errorResponse);
				// Status 0 means no HTTP response was received, so only that case gets the
				// network-timeout toast; other failures here show nothing.
				if(statusCode == 0)
				{
					Toast.makeText(Set_BindAty.this, getResources().getString(R.string.network_overtime), Toast.LENGTH_LONG).show();
				}
			}

			// This failure overload and the next only call the parent, so they show no message.
			@Override
			public void onFailure(int statusCode, Header[] headers,
					String responseString, Throwable throwable) {
				super.onFailure(statusCode, headers, responseString, throwable);
			}

			@Override
			public void onFailure(int statusCode, Header[] headers,
					Throwable throwable, JSONArray errorResponse) {
				super.onFailure(statusCode, headers, throwable, errorResponse);
			}

			// Array and plain-string responses get no handling; only the JSONObject overload below
			// updates the screen.
			@Override
			public void onSuccess(int statusCode, Header[] headers,
					JSONArray response) {
				super.onSuccess(statusCode, headers, response);
			}

			@Override
			public void onSuccess(int statusCode, Header[] headers,
					String responseString) {
				super.onSuccess(statusCode, headers, responseString);
			}

			@Override
			public void onSuccess(int statusCode, Header[] headers,
					JSONObject response) {
				Log.d("HC", String.valueOf(statusCode));
				// If resultcode is missing or not an int, resultCode stays 0 and a 200 response
				// ends in the generic bind error toast.
				int resultCode = 0;
				int device_type = 0;
				try {
					resultCode = response.getInt("resultcode");
				} catch (JSONException e) {
					e.printStackTrace();
				}

				// Both the HTTP status and the body's resultcode must be 200 for the bind to
				// count.
				if (statusCode == 200) {
					if (resultCode == 200) {
						// Set before the boxes are filled, because they read their pairs back from
						// user.getMac().
						user.setMac(mac);

						// Mirrors setBind_ok: each box is disabled and shows its pair of the
						// stored address.
						mac_inde1.setBackgroundColor(android.R.color.transparent);
						mac_inde1.setEnabled(false);
						mac_inde1.setText(user.getMac().substring(0, 2));
						mac_inde2.setBackgroundColor(android.R.color.transparent);
						mac_inde2.setEnabled(false);
						mac_inde2.setText(user.getMac().substring(2, 4));
						mac_inde3.setBackgroundColor(android.R.color.transparent);
						mac_inde3.setEnabled(false);
						mac_inde3.setText(user.getMac().substring(4, 6));
						mac_inde4.setBackgroundColor(android.R.color.transparent);
						mac_inde4.setEnabled(false);
						mac_inde4.setText(user.getMac().substring(6, 8));
						mac_inde5.setBackgroundColor(android.R.color.transparent);
						mac_inde5.setEnabled(false);
						mac_inde5.setText(user.getMac().substring(8, 10));
						mac_inde6.setBackgroundColor(android.R.color.transparent);
						mac_inde6.setEnabled(false);
						mac_inde6.setText(user.getMac().substring(10, 12));

						BindBtn.setText(getResources().getString(R.string.remove_bind));
						notifiinde1.setText(getResources().getString(R.string.bind_notifiinde1_ok));
						notifiinde2.setText(getResources().getString(R.string.bind_notifiinde2_ok));

						Toast.makeText(Set_BindAty.this, getResources().getString(R.string.bind_ok), Toast.LENGTH_LONG).show();
						// The updated user is pushed to the application's current and report user
						// and then saved, so other screens and later launches see the binding.
						MApplication.setUser(user);
						MApplication.reportUser = user;
						Utils.saveUserInfo(getApplicationContext());
						isBind = true;
						try {
						
						// device_type is read as a string and parsed; a missing or non-numeric
						// value is swallowed and leaves 0, which skips the coupon dialog.
						device_type = Integer.parseInt(response.getString("device_type"));
						} catch (Exception e) {
						}
						// Only type 1001 opens the coupon dialog, which also records that type on
						// the current user.
						if(device_type==1001){
							showPopupWindow();
						}
					} else if (resultCode == 271) {
						// 271 turns both hint lines red with the exists messages and 270 shows a
						// toast; in both cases the screen stays unbound.
						notifiinde1.setText(getResources().getString(R.string.bind_exits_notifinde1));
						notifiinde2.setText(getResources().getString(R.string.bind_exits_notifinde2));
						notifiinde1.setTextColor(Color.RED);
						notifiinde2.setTextColor(Color.RED);
					} else if (resultCode == 270) {
						Toast.makeText(Set_BindAty.this,getResources().getString(R.string.account_was_bind),Toast.LENGTH_LONG).show();
					} else {
						Toast.makeText(Set_BindAty.this, getResources().getString(R.string.bind_error), Toast.LENGTH_LONG).show();
					}
				}
			}

			@Override
			public void onFinish() {
				super.onFinish();
			}

			@Override
			public void onStart() {
				super.onStart();
			}

		});
	}

	/**
	 * 解绑设备
	 */
	public void deldevice()
	{
		RequestParams params = new RequestParams();
		params.put("account", user.getAccount().toString());
		// The stored address is sent under the device key, not device_mac as in adddevice;
		// user.getMac() must be non-null here.
		params.put("device", user.getMac().toString());
		params.put("ClientType", "android");
		params.put("DeviceType", "HC");
		// Unbinding uses GET with the same token and the same failure handling as adddevice.
		HttpRestClient.get("controller/hc/deldevice.php", params, HttpRestClient.TOKEN, new JsonHttpResponseHandler() {

			@Override
			public void onFailure(int statusCode, Header[] headers,
					Throwable throwable, JSONObject errorResponse) {
				super.onFailure(statusCode, headers, throwable, errorResponse);
				if(statusCode == 0)
				{
					Toast.makeText(Set_BindAty.this, getResources().getString(R.string.network_overtime), Toast.LENGTH_LONG).show();
				}
			}

			@Override
			public void onFailure(int statusCode, Header[] headers,
					String responseString, Throwable throwable) {
				super.onFailure(statusCode, headers, responseString, throwable);
			}

			@Override
			public void onFailure(int statusCode, Header[] headers,
					Throwable throwable, JSONArray errorResponse) {
				super.onFailure(statusCode, headers, throwable, errorResponse);
			}

			@Override
			public void onSuccess(int statusCode, Header[] headers,
					JSONArray response) {
				super.onSuccess(statusCode, headers, response);
			}

			@Override
			public void onSuccess(int statusCode, Header[] headers,
					String responseString) {
				super.onSuccess(statusCode, headers, responseString);
			}

			@Override
			public void onSuccess(int statusCode, Header[] headers,
					JSONObject response) {
				Log.d("HC", String.valueOf(statusCode));
				int resultCode = 0;
				try {
					// As in adddevice, a missing resultcode leaves 0 and a 200 response ends in
					// the unbind error toast.
					resultCode = response.getInt("resultcode");
				} catch (JSONException e) {
					e.printStackTrace();
				}
				if (statusCode == 200) {
					if (resultCode == 200) {
						// Mirrors un_Bind_ok: boxes are re-enabled with their editable background,
						// while their text is left as it was.
						mac_inde1.setBackgroundResource(R.drawable.while_ovall_bro_shapa);
						mac_inde1.setEnabled(true);
						mac_inde2.setBackgroundResource(R.drawable.while_ovall_bro_shapa);
						mac_inde2.setEnabled(true);
						mac_inde3.setBackgroundResource(R.drawable.while_ovall_bro_shapa);
						mac_inde3.setEnabled(true);
						mac_inde4.setBackgroundResource(R.drawable.while_ovall_bro_shapa);
						mac_inde4.setEnabled(true);
						mac_inde5.setBackgroundResource(R.drawable.while_ovall_bro_shapa);
						mac_inde5.setEnabled(true);
						mac_inde6.setBackgroundResource(R.drawable.while_ovall_bro_shapa);
						mac_inde6.setEnabled(true);
						
						BindBtn.setText(getResources().getString(R.string.bind));  // 绑定按钮显示的文字
						notifiinde1.setText(getResources().getString(R.string.bind_notifiinde1));
						notifiinde2.setText(getResources().getString(R.string.bind_notifiinde2));
						// Clearing the address makes initView take the unbound branch for this
						// user object.
						user.setMac("");
						Toast.makeText(Set_BindAty.this,getResources().getString(R.string.un_bind_ok), Toast.LENGTH_LONG).show();
						MApplication.reportUser = user;
						MApplication.setUser(user);
						isBind = false;
						// Resets the device type on the application's current user to 0, undoing
						// the 1001 that showPopupWindow may have stored.
						MApplication.getCurrentUser().setDevice_type(0);
						Utils.saveUserInfo(getApplicationContext());
					} else if (resultCode == 201) {
						// 201 gets its own toast and other codes get the generic unbind error; in
						// both cases the screen stays bound.
						Toast.makeText(Set_BindAty.this, getResources().getString(R.string.un_bind_was), Toast.LENGTH_LONG).show();
					} else {
						Toast.makeText(Set_BindAty.this,getResources().getString(R.string.un_bind_error), Toast.LENGTH_LONG).show();
					}
				}
			}

			@Override
			public void onFinish() {
				super.onFinish();
			}

			@Override
			public void onStart() {
				super.onStart();
			}
		});
	}
	
	/**
	 * 绑定后要执行的方法
	 */
	public void setBind_ok()
	{
		// Requires user.getMac() to have at least twelve characters, since each box takes a fixed
		// two-character slice.
		mac_inde1.setBackgroundColor(android.R.color.transparent);
		mac_inde1.setEnabled(false);
		mac_inde1.setText(user.getMac().substring(0,2));
		mac_inde2.setBackgroundColor(android.R.color.transparent);
		mac_inde2.setEnabled(false);
		mac_inde2.setText(user.getMac().substring(2,4));
		mac_inde3.setBackgroundColor(android.R.color.transparent);
		mac_inde3.setEnabled(false);
		mac_inde3.setText(user.getMac().substring(4,6));
		mac_inde4.setBackgroundColor(android.R.color.transparent);
		mac_inde4.setEnabled(false);
		mac_inde4.setText(user.getMac().substring(6,8));
		mac_inde5.setBackgroundColor(android.R.color.transparent);
		mac_inde5.setEnabled(false);
		mac_inde5.setText(user.getMac().substring(8,10));
		mac_inde6.setBackgroundColor(android.R.color.transparent);
		mac_inde6.setEnabled(false);
		mac_inde6.setText(user.getMac().substring(10,12));
		
		BindBtn.setText(getResources().getString(R.string.remove_bind));
		notifiinde1.setText(getResources().getString(R.string.bind_notifiinde1_ok));
		notifiinde2.setText(getResources().getString(R.string.bind_notifiinde2_ok));
		isBind = true;
	}
	
	/**
	 * 没有绑定时进行的操作 
	 */
	public void un_Bind_ok()
	{
		// Only background and enabled state change here; any text in the boxes stays.
		mac_inde1.setBackgroundResource(R.drawable.while_ovall_bro_shapa);
		mac_inde1.setEnabled(true);
		mac_inde2.setBackgroundResource(R.drawable.while_ovall_bro_shapa);
		mac_inde2.setEnabled(true);
		mac_inde3.setBackgroundResource(R.drawable.while_ovall_bro_shapa);
		mac_inde3.setEnabled(true);
		mac_inde4.setBackgroundResource(R.drawable.while_ovall_bro_shapa);
		mac_inde4.setEnabled(true);
		mac_inde5.setBackgroundResource(R.drawable.while_ovall_bro_shapa);
		mac_inde5.setEnabled(true);
		mac_inde6.setBackgroundResource(R.drawable.while_ovall_bro_shapa);
		mac_inde6.setEnabled(true);
		
		BindBtn.setText(getResources().getString(R.string.bind));
		notifiinde1.setText(getResources().getString(R.string.bind_notifiinde1));
		notifiinde2.setText(getResources().getString(R.string.bind_notifiinde2));
		isBind = false;
	}
	
	/** 显示优惠券对话框 **/
	public void showPopupWindow() {
		
		// Stored and saved before the dialog is built, so the type persists even if the dialog is
		// closed without a tap.
		MApplication.getCurrentUser().setDevice_type(1001);
		Utils.saveUserInfo(getApplicationContext());
		popupView = LayoutInflater.from(Set_BindAty.this).inflate(
				R.layout.popuwinow_coupons_macbind, null);
		// This local Dialog is separate from the mDialog field used for the code prompt.
		final Dialog mDialog = new Dialog(Set_BindAty.this, R.style.dialog);
		WindowManager.LayoutParams lp = new WindowManager.LayoutParams();
		WindowManager wm = getWindowManager();
		Display display = wm.getDefaultDisplay();
		// The dialog is 90% of the display width, e.g. 1080 pixels gives 972.
		lp.width = (int) (display.getWidth() * 0.9);
		my_coupons = (Button) popupView.findViewById(R.id.my_coupons);

		mDialog.addContentView(popupView, lp);
		mDialog.show();
		my_coupons.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View arg0) {
				Intent intent = new Intent();
				intent.setClass(getApplicationContext(), Set_CouponsAty.class);
				startActivity(intent);
                // The dialog is dismissed and the activity finished, so going back from the
                // coupons screen does not return here.
                mDialog.dismiss();
                finish();
			}
		});
	}
	
	/** 输入的监听事件 **/
	TextWatcher tw = new TextWatcher() {

		@Override
		public void onTextChanged(CharSequence s, int start, int before,
				int count) {
			// Which box moves on is chosen by focus, not by the view that changed; text set on an
			// unfocused box triggers nothing. Example: typing the second character in box 1 moves
			// focus to box 2, puts its cursor at the end, then upper-cases box 1.
			if (s.toString().length() == 2) {

				if (mac_inde1.isFocused()) {
					if (mac_inde1.getText().toString().length() == 2) {
						// Focus moves before setText, so the watcher re-entered by setText sees
						// box 2 as focused and only advances again if box 2 already holds two
						// characters.
						mac_inde1.clearFocus();
						mac_inde2.requestFocus();
						mac_inde2.setSelection(mac_inde2.getText().length());
						mac_inde1.setText(mac_inde1.getText().toString().toUpperCase());
					}

				} else if (mac_inde2.isFocused()) {
					if (mac_inde2.getText().toString().length() == 2) {
						mac_inde2.clearFocus();
						mac_inde3.requestFocus();
						mac_inde3.setSelection(mac_inde3.getText().length());
						mac_inde2.setText(mac_inde2.getText().toString().toUpperCase());

					}
				} else if (mac_inde3.isFocused()) {
					if (mac_inde3.getText().toString().length() == 2) {
						mac_inde3.clearFocus();
						mac_inde4.requestFocus();
						mac_inde4.setSelection(mac_inde4.getText().length());
						mac_inde3.setText(mac_inde3.getText().toString().toUpperCase());

					}
				} else if (mac_inde4.isFocused()) {
					if (mac_inde4.getText().toString().length() == 2) {
						mac_inde4.clearFocus();
						mac_inde5.requestFocus();
						mac_inde5.setSelection(mac_inde5.getText().length());
						mac_inde4.setText(mac_inde4.getText().toString().toUpperCase());

					}
				} else if (mac_inde5.isFocused()) {
					if (mac_inde5.getText().toString().length() == 2) {
						mac_inde5.clearFocus();
						mac_inde6.requestFocus();
						mac_inde6.setSelection(mac_inde6.getText().length());
						mac_inde5.setText(mac_inde5.getText().toString().toUpperCase());

					}
				} else if (mac_inde6.isFocused()) {
					if (mac_inde6.getText().toString().length() == 2) {
						mac_inde6.clearFocus();
						// The sixth box passes focus to refour, the field after the address, and
						// has no next box to place a cursor in.
						refour.requestFocus();
						mac_inde6.setText(mac_inde6.getText().toString().toUpperCase());

					}
				}

			}
		}

		@Override
		public void beforeTextChanged(CharSequence s, int start, int count,
				int after) {
		}

		@Override
		public void afterTextChanged(Editable s) {
		}
	};
	
	/** 
	 * 点击删除输入框中的数字
	 * **/
	private OnKeyListener onKeyListener = new OnKeyListener() {

		@Override
		public boolean onKey(View v, int keyCode, KeyEvent event) {
			if (keyCode == KeyEvent.KEYCODE_DEL
					&& event.getAction() == KeyEvent.ACTION_DOWN) {
				// Backspace in an empty box moves focus to the previous box with the cursor at its
				// end; the first box has nowhere to go, so its branch does nothing.
				if (mac_inde1.isFocused()) {
					if (mac_inde1.getText().toString().length() == 0) {
					}
				} else if (mac_inde2.isFocused()) {
					if (mac_inde2.getText().toString().length() == 0) {
						mac_inde2.clearFocus();
						mac_inde1.requestFocus();
						mac_inde1.setSelection(mac_inde1.getText().length());
					}
				} else if (mac_inde3.isFocused()) {
					if (mac_inde3.getText().toString().length() == 0) {
						mac_inde3.clearFocus();
						mac_inde2.requestFocus();
						mac_inde2.setSelection(mac_inde2.getText().length());

					}
				} else if (mac_inde4.isFocused()) {
					if (mac_inde4.getText().toString().length() == 0) {
						mac_inde4.clearFocus();
						mac_inde3.requestFocus();
						mac_inde3.setSelection(mac_inde3.getText().length());

					}
				} else if (mac_inde5.isFocused()) {
					if (mac_inde5.getText().toString().length() == 0) {
						mac_inde5.clearFocus();
						mac_inde4.requestFocus();
						mac_inde4.setSelection(mac_inde4.getText().length());

					}
				} else if (mac_inde6.isFocused()) {
					if (mac_inde6.getText().toString().length() == 0) {
						mac_inde6.clearFocus();
						mac_inde5.requestFocus();
						mac_inde5.setSelection(mac_inde5.getText().length());

					}
				}
				// Returning false lets the box still handle the key itself; the listener only
				// moves focus.
				return false;
			}
			return false;
		}
	};
	
	/** 显示对话的方法 **/
	Dialog mDialog = null;
	public void showRandom_Code_Dialog(){
		
		/* 获取一个Dialog实例 */
		View Random_Code_View = LayoutInflater.from(Set_BindAty.this).inflate(R.layout.put_random_code_dialog, null);
		// Assigned to the field so the confirm button's click handler can cancel it.
		mDialog = new Dialog(Set_BindAty.this, R.style.dialog);
		WindowManager.LayoutParams lp = new WindowManager.LayoutParams();
		WindowManager wm = getWindowManager();
		// Anchored at the bottom and sized to the full display width below.
		mDialog.getWindow().setGravity(Gravity.BOTTOM);  //对话框的位置
		Display display = wm.getDefaultDisplay();

		lp.width = display.getWidth();
		/* 放置对象 */
		mDialog.addContentView(Random_Code_View, lp);
		mDialog.show();
		
		/* 设置控件 */
		deldevice_btn = (Button) Random_Code_View.findViewById(R.id.deldevice_btn);
		random_code_text = (EditText) Random_Code_View.findViewById(R.id.random_code_text);
		
		deldevice_btn.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View arg0) {
				
				String put_random_code = random_code_text.getText().toString().trim();
				
				// Exact match against the last generated code after trimming the input, e.g. code
				// 047391 accepts " 047391 " but not 47391.
				if (Random_Code.equals(put_random_code)) {
					// cancel, unlike dismiss, fires the cancel listener below, which removes the
					// notification before the unbind request goes out.
					mDialog.cancel();
					deldevice();
				} else {
					Toast.makeText(getApplicationContext(), "您输入的验证码错误，请重新输入", Toast.LENGTH_LONG).show();
				}
			}
		});
		mDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {

			@Override
			public void onCancel(DialogInterface arg0) {
				// manager was set by sendNotification, the only caller of showRandom_Code_Dialog
				// in this class.
				manager.cancel(NOTIFICATION_ID); // 取消通知栏
			}
			
		});
	}
	
	/** 通知栏消息设置 **/
	public void sendNotification(){
		
		String NotFication_title = "解绑验证码";
		String NotFication_text = "";
		
		SecureRandom ran = new SecureRandom();
		
		// Reset first so the loop builds a fresh code instead of appending to the previous one.
		Random_Code = "";
		
		for (int i = 0 ; i < 6 ; i ++) {
			// Each nextInt(10) adds one decimal digit, so six passes give a six-character string
			// that may start with 0, e.g. 0, 4, 7, 3, 9, 1 gives 047391.
			Random_Code = Random_Code + ran.nextInt(10);
		}
		
		if(!Random_Code.equals("") && Random_Code.length() ==6)
		{
			Context context = getApplicationContext();
			
			manager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
			// The code is placed in the notification body text.
			NotFication_text = "【示例公司】"+Random_Code+",为您的设备解绑的验证码,如非本人操作,请忽略";
			
			Notification notification = new Notification(R.drawable.logo, "通知",System.currentTimeMillis());
			
			// Tapping the notification opens this activity.
			Intent intent = new Intent(this, Set_BindAty.class);
			// 构造PendingIntent
			PendingIntent pendingIntent =PendingIntent.getActivity(this, 0, intent, 0); 
			
			notification.contentIntent = pendingIntent;
			notification.flags = Notification.FLAG_AUTO_CANCEL;// 点击通知后自动清除通知
			notification.defaults = Notification.DEFAULT_SOUND;// 设置默认提示音
			// 设置自定义通知布局
			notification.contentView = new RemoteViews(context.getPackageName(), R.layout.custom_notification);
			// The custom layout's image, title and text views receive the logo, the app name plus
			// the title, and the code text.
			notification.contentView.setImageViewResource(R.id.image, R.drawable.logo);
			notification.contentView.setTextViewText(R.id.title,context.getString(R.string.app_name)+NotFication_title);
			notification.contentView.setTextViewText(R.id.text, NotFication_text);
			
			// Posting under NOTIFICATION_ID replaces any earlier code notification; the entry
			// dialog opens right after.
			manager.notify(NOTIFICATION_ID, notification);
			
			//弹出验证码对话框
			showRandom_Code_Dialog();
		}
		else
		{
			Toast.makeText(getApplicationContext(), "解绑失败", Toast.LENGTH_LONG).show();
		}
	}
}
