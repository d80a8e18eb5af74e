/*
 * Collects a device MAC address as six two-character fields, typed by hand or filled from a scan,
 * and binds it to the user passed in through the intent. A shared text watcher moves focus forward
 * when the focused field reaches two characters and upper-cases that field. A shared key listener
 * moves focus back when delete is pressed in an empty field. bind_btn joins the fields into mac
 * and checks it, then adddevice posts it. Only a JSON resultcode of 200 stores the mac on the user
 * and opens HealthCareAty; the mac field is shared between bind_btn, adddevice and the response
 * callback.
 */
package com.ralnonia.healthcare;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.umeng.analytics.MobclickAgent;
import com.ralnonia.healthcare.net.HttpRestClient;
import com.ralnonia.healthcare.obj.User;
import com.ralnonia.healthcare.utils.Utils;

import org.apache.http.Header;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 注册-绑定
 * 
 */
public class RSet_BindAty extends Activity implements View.OnClickListener
{

	private Button BindBtn = null;
	private ImageButton btn_back = null;
	/**
	 * Set by bind_btn from the six fields in order, upper-cased by adddevice before posting, and
	 * read again in the success callback to store on the user.
	 */
	private String mac = null;
	private final String mPageName = "RSet_BindAty";
	private TextView tv_skip = null;

	private TextView notifiinde1;
	private TextView notifiinde2;
	private EditText mac_inde1;
	private EditText mac_inde2;
	private EditText mac_inde3;
	private EditText mac_inde4;
	private EditText mac_inde5;
	private EditText mac_inde6;
	/**
	 * Read from the launching intent in onCreate; handed back to the weight screen on system back,
	 * and published to MApplication on skip or on a successful bind.
	 */
	User user;

	/**
	 * Receives focus when the sixth field fills, so typing moves on past the MAC fields.
	 */
	EditText refour;
	String srString;
	int changeCase = 0;

	/**
	 * 扫描二维码
	 */
	public static final int PULLCODE_CODE = 100;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.rset_bind_info);
		// The launcher must supply a serializable "user" extra, since adddevice reads its account
		// and the skip and back paths pass it on.
		user = (User) getIntent().getSerializableExtra("user");
		initView();
	}

	@Override
	protected void onResume()
	{
		super.onResume();
		// Page start and end are paired across onResume and onPause under the same page name for
		// analytics.
		MobclickAgent.onPageStart(mPageName);
		MobclickAgent.onResume(this);
	}

	@Override
	protected void onPause()
	{
		super.onPause();
		MobclickAgent.onPageEnd(mPageName);
		MobclickAgent.onPause(this);
	}

	public void initView()
	{
		refour = (EditText) findViewById(R.id.refour);
		BindBtn = (Button) findViewById(R.id.BindBtn);
		BindBtn.setOnClickListener(this);

		mac_inde1 = (EditText) findViewById(R.id.mac_inde1);
		// One watcher instance serves all six fields, so it decides which field to act on by
		// checking focus rather than by which view fired.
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

		// 监听删除键
		mac_inde1.setOnKeyListener(onKeyListener);
		mac_inde2.setOnKeyListener(onKeyListener);
		mac_inde3.setOnKeyListener(onKeyListener);
		mac_inde4.setOnKeyListener(onKeyListener);
		mac_inde5.setOnKeyListener(onKeyListener);
		mac_inde6.setOnKeyListener(onKeyListener);

		notifiinde1 = (TextView) findViewById(R.id.notifiinde1);
		notifiinde2 = (TextView) findViewById(R.id.notifiinde2);

		btn_back = (ImageButton) findViewById(R.id.btn_back);
		btn_back.setOnClickListener(this);

		tv_skip = (TextView) findViewById(R.id.tv_skip);
		tv_skip.setOnClickListener(this);
	}

	@Override
	public void onBackPressed()
	{
		super.onBackPressed();
		// System back returns to the weight screen with the user attached, not simply to the
		// previous activity.
		Intent intent = new Intent(RSet_BindAty.this, Person_Information_WeightAty.class);
		Bundle bundle = new Bundle();
		bundle.putSerializable("user", user);
		intent.putExtras(bundle);
		startActivity(intent);
		finish();
		overridePendingTransition(0, R.anim.out_to_right);
	}

	@Override
	public void onClick(View v)
	{
		switch (v.getId())
		{
			case R.id.btn_back:
				// The header back button goes to LoginAty instead, carrying no user, unlike the
				// system back key.
				Intent loginIntent = new Intent(RSet_BindAty.this, LoginAty.class);
				startActivity(loginIntent);
				finish();
				overridePendingTransition(0, R.anim.out_to_right);
				break;
			case R.id.BindBtn:
				bind_btn();
				break;
			case R.id.tv_skip:
				// Skipping publishes the user as reportUser without any mac being bound, then
				// opens the main screen.
				MApplication.reportUser = user;
				Intent intent = new Intent();
				intent.setClass(RSet_BindAty.this, HealthCareAty.class);
				startActivity(intent);
				MApplication.reportUser = user;
				finish();
				overridePendingTransition(0, R.anim.out_to_right);
				break;
		}
	}

	public void on_see_mac(View view)
	{
		// The scan result comes back through onActivityResult under the PULLCODE_CODE request
		// code.
		Intent intent = new Intent(RSet_BindAty.this, CaptureActivity.class);
		startActivityForResult(intent, PULLCODE_CODE);
	}

	/**
	 * get mac result
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		super.onActivityResult(requestCode, resultCode, data);
		// Cancelled scans and other request codes leave the fields untouched.
		if (resultCode == RESULT_OK && requestCode == PULLCODE_CODE)
		{
			// The trimmed "code" extra must be exactly 12 characters, e.g. "001A2B3C4D5E" fills
			// the fields with 00, 1A, 2B, 3C, 4D, 5E; any other length shows the format toast and
			// changes nothing.
			String userMac = data.getStringExtra("code").toString().trim();
			if (userMac != null)
			{
				if (userMac.length() == 12)
				{
					mac_inde1.setText(userMac.substring(0, 2));
					mac_inde2.setText(userMac.substring(2, 4));
					mac_inde3.setText(userMac.substring(4, 6));
					mac_inde4.setText(userMac.substring(6, 8));
					mac_inde5.setText(userMac.substring(8, 10));
					mac_inde6.setText(userMac.substring(10, 12));
				}
				else
				{
					Toast.makeText(getApplicationContext(), "mac地址格式错误", Toast.LENGTH_LONG).show();
					return;
				}
			}
		}
	}

	public void bind_btn()
	{
		// Fields are not length-checked one by one; short or empty fields just shorten the joined
		// string, so Utils.checkNum alone decides validity.
		String mac_1 = mac_inde1.getText().toString();
		String mac_2 = mac_inde2.getText().toString();
		String mac_3 = mac_inde3.getText().toString();
		String mac_4 = mac_inde4.getText().toString();
		String mac_5 = mac_inde5.getText().toString();
		String mac_6 = mac_inde6.getText().toString();

		mac = mac_1 + mac_2 + mac_3 + mac_4 + mac_5 + mac_6;

		if (!Utils.checkNum(mac))
		{
			// On a failed check nothing is sent.
			Toast.makeText(RSet_BindAty.this, getResources().getString(R.string.bind_mac_error), Toast.LENGTH_LONG).show();
		}
		else
		{
			/**
			 * 加入设备
			 */
			adddevice();
		}
	}

	/**
	 * 加入设备
	 * 
	 */
	public void adddevice()
	{
		// Normalises case so the posted value and the one later stored on the user are identical,
		// however the fields were filled.
		mac = mac.toUpperCase();
		RequestParams params = new RequestParams();
		// The account comes from the user; ClientType and DeviceType are fixed values for this
		// endpoint.
		params.put("account", user.getAccount().toString());
		params.put("device_mac", mac);
		params.put("ClientType", "android");
		params.put("DeviceType", "HC");
		// The JsonHttpResponseHandler picks the callback overload by how the body parses, as a
		// JSON object, array or plain string.
		HttpRestClient.post("controller/hc/adddevice.php", params, HttpRestClient.TOKEN, new JsonHttpResponseHandler()
		{
			// A network or HTTP error shows the bind error.
			@Override
			public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse)
			{
				super.onFailure(statusCode, headers, throwable, errorResponse);
				Toast.makeText(RSet_BindAty.this, getResources().getString(R.string.bind_error), Toast.LENGTH_LONG).show();
			}

			@Override
			public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable)
			{
				super.onFailure(statusCode, headers, responseString, throwable);
				Toast.makeText(RSet_BindAty.this, getResources().getString(R.string.bind_error), Toast.LENGTH_LONG).show();
			}

			@Override
			public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONArray errorResponse)
			{
				super.onFailure(statusCode, headers, throwable, errorResponse);
				Toast.makeText(RSet_BindAty.this, getResources().getString(R.string.bind_error), Toast.LENGTH_LONG).show();
			}

			@Override
			public void onSuccess(int statusCode, Header[] headers, JSONArray response)
			{
				super.onSuccess(statusCode, headers, response);
			}

			@Override
			public void onSuccess(int statusCode, Header[] headers, String responseString)
			{
				super.onSuccess(statusCode, headers, responseString);
			}

			@Override
			public void onSuccess(int statusCode, Header[] headers, JSONObject response)
			{
				Log.d("HC", String.valueOf(statusCode));
				// Stays 0 when "resultcode" is missing or not an integer, which ends in the
				// generic bind error toast below.
				int resultCode=0;
				try {
					resultCode = response.getInt("resultcode");
				} catch (JSONException e) {
					e.printStackTrace();
				}
				// A non-200 HTTP status reaching this callback shows nothing.
				if (statusCode == 200)
				{
					if (resultCode == 200)
					{
						Toast.makeText(RSet_BindAty.this, getResources().getString(R.string.bind_ok), Toast.LENGTH_LONG).show();
						// The user and reportUser are updated before HealthCareAty starts.
						user.setMac(mac);
                        MApplication.setUser(user);
						MApplication.reportUser = user;
						Intent intent = new Intent();
						intent.setClass(RSet_BindAty.this, HealthCareAty.class);
						startActivity(intent);
						finish();
						overridePendingTransition(0, R.anim.out_to_right);
					}
					else if (resultCode == 214)
					{
						// Code 214 keeps the user on this screen and turns both notices red with
						// the bind_exits messages so another MAC can be entered.
						notifiinde1.setText(getResources().getString(R.string.bind_exits_notifinde1));
						notifiinde2.setText(getResources().getString(R.string.bind_exits_notifinde2));
						notifiinde1.setTextColor(Color.RED);
						notifiinde2.setTextColor(Color.RED);
					}
					else
					{
						Toast.makeText(RSet_BindAty.this, getResources().getString(R.string.bind_error), Toast.LENGTH_LONG).show();
					}
				}
			}

			@Override
			public void onFinish()
			{
				super.onFinish();
			}

			@Override
			public void onStart()
			{
				super.onStart();
			}

		});

	}

	/**
	 * 改变背景
	 * 
	 */
	public void unEnabled()
	{
		// Disables editing of all six fields, one after another.
		mac_inde1.setBackgroundColor(android.R.color.transparent);
		mac_inde1.setEnabled(false);
		mac_inde2.setBackgroundColor(android.R.color.transparent);
		mac_inde2.setEnabled(false);
		mac_inde3.setBackgroundColor(android.R.color.transparent);
		mac_inde3.setEnabled(false);
		mac_inde4.setBackgroundColor(android.R.color.transparent);
		mac_inde4.setEnabled(false);
		mac_inde5.setBackgroundColor(android.R.color.transparent);
		mac_inde5.setEnabled(false);
		mac_inde6.setBackgroundColor(android.R.color.transparent);
		mac_inde6.setEnabled(false);
	}

	/**
	 * 对edittext改变的监听输入后跳转
	 */
	TextWatcher tw = new TextWatcher()
	{
		@Override
		public void beforeTextChanged(CharSequence s, int start, int count, int after)
		{
		}

		@Override
		public void onTextChanged(CharSequence s, int start, int before, int count)
		{
			// s is the text of the field that changed; the focused field is then checked again, so
			// a change in an unfocused field does nothing.
			if (s.toString().length() == 2)
			{
				if (mac_inde1.isFocused())
				{
					if (mac_inde1.getText().toString().length() == 2)
					{
						// Focus moves before the upper-casing setText; the change that setText
						// fires is therefore seen with the next field focused, not this one.
						mac_inde1.clearFocus();
						mac_inde2.requestFocus();
						// Places the caret after any text already in the next field.
						mac_inde2.setSelection(mac_inde2.getText().length());
						mac_inde1.setText(mac_inde1.getText().toString().toUpperCase());
					}
				}
				else if (mac_inde2.isFocused())
				{
					if (mac_inde2.getText().toString().length() == 2)
					{
						mac_inde2.clearFocus();
						mac_inde3.requestFocus();
						mac_inde3.setSelection(mac_inde3.getText().length());
						mac_inde2.setText(mac_inde2.getText().toString().toUpperCase());
					}
				}
				else if (mac_inde3.isFocused())
				{
					if (mac_inde3.getText().toString().length() == 2)
					{
						mac_inde3.clearFocus();
						mac_inde4.requestFocus();
						mac_inde4.setSelection(mac_inde4.getText().length());
						mac_inde3.setText(mac_inde3.getText().toString().toUpperCase());
					}
				}
				else if (mac_inde4.isFocused())
				{
					if (mac_inde4.getText().toString().length() == 2)
					{
						mac_inde4.clearFocus();
						mac_inde5.requestFocus();
						mac_inde5.setSelection(mac_inde5.getText().length());
						mac_inde4.setText(mac_inde4.getText().toString().toUpperCase());
					}
				}
				else if (mac_inde5.isFocused())
				{
					if (mac_inde5.getText().toString().length() == 2)
					{
						mac_inde5.clearFocus();
						mac_inde6.requestFocus();
						mac_inde6.setSelection(mac_inde6.getText().length());
						mac_inde5.setText(mac_inde5.getText().toString().toUpperCase());
					}
				}
				else if (mac_inde6.isFocused())
				{
					if (mac_inde6.getText().toString().length() == 2)
					{
						mac_inde6.clearFocus();
						// The last field hands focus to refour instead of another MAC field.
						refour.requestFocus();
						mac_inde6.setText(mac_inde6.getText().toString().toUpperCase());
					}
				}
			}
		}

		@Override
		public void afterTextChanged(Editable s)
		{
		}
	};

	/**
	 * 对EditText删除键的监听
	 * 
	 */
	private View.OnKeyListener onKeyListener = new View.OnKeyListener()
	{
		@Override
		public boolean onKey(View v, int keyCode, KeyEvent event)
		{
			// Acts only on the key-down of delete; the key-up of the same press is ignored.
			if (keyCode == KeyEvent.KEYCODE_DEL)
			{
				if (event.getAction() == KeyEvent.ACTION_DOWN)
				{
					if (mac_inde1.isFocused())
					{
						// The first field has no previous field, so delete in it just falls
						// through.
						if (mac_inde1.getText().toString().length() == 0)
						{
						}
					}
					else if (mac_inde2.isFocused())
					{
						if (mac_inde2.getText().toString().length() == 0)
						{
							// An empty field steps back to the previous one with the caret at its
							// end, so the next delete removes that field's last character.
							mac_inde2.clearFocus();
							mac_inde1.requestFocus();
							mac_inde1.setSelection(mac_inde1.getText().length());
						}
					}
					else if (mac_inde3.isFocused())
					{
						if (mac_inde3.getText().toString().length() == 0)
						{
							mac_inde3.clearFocus();
							mac_inde2.requestFocus();
							mac_inde2.setSelection(mac_inde2.getText().length());
						}
					}
					else if (mac_inde4.isFocused())
					{
						if (mac_inde4.getText().toString().length() == 0)
						{
							mac_inde4.clearFocus();
							mac_inde3.requestFocus();
							mac_inde3.setSelection(mac_inde3.getText().length());
						}
					}
					else if (mac_inde5.isFocused())
					{
						if (mac_inde5.getText().toString().length() == 0)
						{
							mac_inde5.clearFocus();
							mac_inde4.requestFocus();
							mac_inde4.setSelection(mac_inde4.getText().length());
						}
					}
					else if (mac_inde6.isFocused())
					{
						if (mac_inde6.getText().toString().length() == 0)
						{
							mac_inde6.clearFocus();
							mac_inde5.requestFocus();
							mac_inde5.setSelection(mac_inde5.getText().length());
						}
					}
				}
			}
			// Returning false leaves the event unconsumed, so the field still handles the delete
			// itself.
			return false;
		}
	};
}
