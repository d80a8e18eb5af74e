/*
 * Lets the user sign in to a device's open WiFi network and, on success, hands off to the device
 * WiFi configuration screen. A Handler message (what 1) reschedules itself every second: it turns
 * WiFi on/off changes and changes in the link to the device SSID into status text, and asks the
 * system to rejoin the open network when the link drops. on_login checks the inputs and either
 * starts wifiLogin or requests the device network. wifiLogin loads the device address in a hidden
 * WebView with Basic credentials and posts the same credentials when a page starts. Every response
 * path ends in on_check, which closes the progress dialog and picks the next step by HTTP status.
 */
package com.ralnonia.healthcare;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiConfiguration.KeyMgmt;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.Display;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.loopj.android.http.Base64;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.umeng.analytics.MobclickAgent;
import com.ralnonia.healthcare.net.HttpRestClient;
import com.ralnonia.healthcare.obj.Canresult;

import java.util.HashMap;
import java.util.Map;

import org.apache.http.Header;
import org.json.JSONArray;
import org.json.JSONObject;

public class Net_DeviceLoginAty extends Activity {
	WebView web_view = null;
	Canresult mCanresult = null;
	WifiManager mWifiManager = null;
	TextView login_notify = null;
	TextView device_name_title = null;

	/**
	 * Arrives from the list screen through the intent and is forwarded unchanged to the
	 * configuration screen. It is null if the extra was not supplied.
	 */
	public String con_wifi_ssid = ""; // 之前连接的WIFI
	private final String mPageName = "Net_DeviceLoginAty";

	/**
	 * wifiEnabled and deviceConnected hold the last state the poll saw, so status text is
	 * rewritten only when that state changes, not every second.
	 */
	boolean wifiEnabled = true;// 判断手机wifi是否打开
	boolean deviceConnected = false; // 判断是否Connect到设备
	// 每秒检查一次WiFi状态及与设备的连接
	Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			boolean isEnabled = mWifiManager.isWifiEnabled();
			// True exactly when the WiFi state differs from the last one seen. Any WiFi toggle
			// resets deviceConnected so the next connection check counts as a fresh change.
			if ((!isEnabled && wifiEnabled) || (isEnabled && !wifiEnabled)) {
				wifiEnabled = isEnabled;
				if (isEnabled) {
					login_notify.setText(getResources().getString(
							R.string.wifi_already_open));
					deviceConnected = false;
				} else {
					login_notify.setText(getResources().getString(
							R.string.wifi_already_close));
					deviceConnected = false;
				}
			}

			if (isEnabled) {
				WifiInfo wifiInfo = mWifiManager.getConnectionInfo();
				// Connected means the current SSID contains the device SSID as a substring and the
				// supplicant state is COMPLETED. getSSID can return the name wrapped in quotes, so
				// a substring match is used rather than equality.
				boolean isConnected = (wifiInfo.getSSID().indexOf(mCanresult.SSID) != -1 && wifiInfo
						.getSupplicantState().toString().trim()
						.equals("COMPLETED"));
				if ((!isConnected && deviceConnected) || (isConnected && !deviceConnected)) {
					deviceConnected = isConnected;
					if (isConnected) {
						login_notify.setText(getResources().getString(
								R.string.connet_device)
								+ mCanresult.SSID);
					} else {
						// When the device link is lost, registers the device SSID as an open
						// network (quoted, key management NONE) and asks the system to switch to
						// it. addNetwork returns -1 on failure, and then only the status text
						// changes.
						WifiConfiguration config = new WifiConfiguration();
						config.SSID = "\"" + mCanresult.SSID + "\"";
						config.allowedKeyManagement.set(KeyMgmt.NONE);
						int networkId = mWifiManager.addNetwork(config);
						if (networkId != -1) {
							mWifiManager.enableNetwork(networkId, true);
						}

						login_notify.setText(getResources().getString(
								R.string.conneting_device));
					}
				}
			}

			// Rescheduling here is what keeps the poll alive; removing what 1 is the only way it
			// stops.
			Message message = handler.obtainMessage(1);
			handler.sendMessageDelayed(message, 1000);

		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.net_device_login);
		// The Canresult extra must be present, because its SSID is read in initView and on every
		// poll.
		mCanresult = (Canresult) getIntent().getSerializableExtra("sCanresult");
		con_wifi_ssid = getIntent().getStringExtra("con_wifi_ssid");
		mWifiManager = (WifiManager) getSystemService(WIFI_SERVICE);
		initView();

		// Seeded before the first poll so that poll reports only real changes. If WiFi was off,
		// setWifiEnabled only starts turning it on, and a later poll reports the off-to-on change.
		wifiEnabled = mWifiManager.isWifiEnabled();
		if (!mWifiManager.isWifiEnabled()) {
			mWifiManager.setWifiEnabled(true);
			login_notify.setText(getResources().getString(R.string.wifi_open));
		}
		login_notify.setText(getResources().getString(R.string.connet_device)
				+ mCanresult.SSID);

		// First poll runs one second after creation.
		Message message = handler.obtainMessage(1);
		handler.sendMessageDelayed(message, 1000);
	}

	@Override
	protected void onResume() {
		super.onResume();
		MobclickAgent.onPageStart(mPageName);
		MobclickAgent.onResume(this);
	}

	@Override
	protected void onPause() {
		super.onPause();
		MobclickAgent.onPageEnd(mPageName);
		MobclickAgent.onPause(this);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Without this the handler would keep rescheduling itself after the screen is gone.
		handler.removeMessages(1);
	}

	EditText login_name;
	EditText login_pwd;

	// 界面初始化
	public void initView() {
		device_name_title = (TextView) findViewById(R.id.device_name_title);
		// The title is the user_device text, then the SSID, then a closing ")", so the resource
		// text supplies the opening part.
		device_name_title.setText(getResources().getString(R.string.user_device)
				+ mCanresult.SSID + ")");

		login_name = (EditText) findViewById(R.id.login_name);
		login_pwd = (EditText) findViewById(R.id.login_pwd);

		web_view = (WebView) findViewById(R.id.web_view);
		// The WebView stays hidden; it is only used to send the authenticated request.
		web_view.setVisibility(View.GONE);

		login_notify = (TextView) findViewById(R.id.login_notify);
	}

	/**
	 * Both fields are trimmed, and an empty name is reported before an empty password. If WiFi is
	 * off, this only starts enabling it. If the phone is not on the device network, it only
	 * requests that connection. In both cases the user must tap again, so login starts only when
	 * already connected.
	 */
	public void on_login(View view) {
		String user_name = login_name.getText().toString().trim();
		String user_pwd = login_pwd.getText().toString().trim();
		if (user_name.equals("")) {
			Toast.makeText(this,
					getResources().getString(R.string.user_not_null),
					Toast.LENGTH_LONG).show();
		} else if (user_pwd.equals("")) {
			Toast.makeText(this,
					getResources().getString(R.string.psw_not_null),
					Toast.LENGTH_LONG).show();
		} else {
			if (!mWifiManager.isWifiEnabled()) {
				mWifiManager.setWifiEnabled(true);
			} else {
				WifiInfo wifiInfo = mWifiManager.getConnectionInfo();
				boolean isConnected = (wifiInfo.getSSID().indexOf(mCanresult.SSID) != -1 && wifiInfo
						.getSupplicantState().toString().trim()
						.equals("COMPLETED"));
				if (isConnected) {
					wifiLogin(user_name, user_pwd);
				} else {
					WifiConfiguration config = new WifiConfiguration();
					config.SSID = "\"" + mCanresult.SSID + "\"";
					config.allowedKeyManagement.set(KeyMgmt.NONE);
					int networkId = mWifiManager.addNetwork(config);
					if (networkId != -1) {
						mWifiManager.enableNetwork(networkId, true);
					}
					Toast.makeText(
							this,
							getResources().getString(R.string.conneting_device),
							Toast.LENGTH_LONG).show();
				}
			}
		}
	}

	// 返回
	public void on_back_btn(View view) {
		finish();
		overridePendingTransition(0, R.anim.out_to_right);
	}

	// WIFI登录
	@SuppressWarnings("deprecation")
	public void wifiLogin(final String name, final String pwd) {
		// The progress dialog stays open until on_check cancels it. Its width is 80% of the
		// display width, for example 1080 px gives 1080 * 80 / 100 = 864 px.
		final Dialog dialog = new Dialog(this, R.style.dialog);
		View set_dialog_view_ = LayoutInflater.from(this).inflate(
				R.layout.progress_dialog, null);
		TextView context_pro = (TextView) set_dialog_view_
				.findViewById(R.id.context_pro);
		context_pro.setText(getResources().getString(R.string.logining));
		dialog.setContentView(set_dialog_view_);
		dialog.getWindow().setGravity(Gravity.CENTER);
		WindowManager windowManager = getWindowManager();
		Display display = windowManager.getDefaultDisplay();
		WindowManager.LayoutParams lp = dialog.getWindow().getAttributes();
		lp.width = display.getWidth() * 80 / 100;
		dialog.getWindow().setAttributes(lp);
		dialog.show();

		Map<String, String> map = new HashMap<String, String>();
		// The header value is "Basic " plus base64 of "name:pwd". NO_WRAP keeps the encoding on
		// one line, which a header value needs.
		String enToStr = Base64.encodeToString(
				(name + ":" + pwd).getBytes(), Base64.NO_WRAP);
		map.put("Authorization", "Basic " + enToStr);
		web_view.loadUrl("http://" + name + ":" + pwd + "@" + HttpRestClient.DEVICE_IP, map);
		web_view.setVisibility(View.GONE);

		// A new post_Wifi request is sent each time onPageStarted fires for this client, so
		// on_check can run more than once for a single login.
		web_view.setWebViewClient(new WebViewClient() {
			@Override
			public void onPageFinished(WebView view, String url) {
				super.onPageFinished(view, url);
			}

			@Override
			public void onPageStarted(WebView view, String url, Bitmap favicon) {
				super.onPageStarted(view, url, favicon);
				// All six success and failure overloads pass only the status code to on_check, so
				// response bodies are ignored. onStart and onFinish only call super.
				HttpRestClient.post_Wifi("http://" + name + ":" + pwd
						+ "@" + HttpRestClient.DEVICE_IP, "", null, name + ":" + pwd,
						new JsonHttpResponseHandler() {

							@Override
							public void onFailure(int statusCode,
									Header[] headers, Throwable throwable,
									JSONObject errorResponse) {
								super.onFailure(statusCode, headers, throwable,
										errorResponse);
								on_check(statusCode, name, pwd, dialog);
							}

							@Override
							public void onFailure(int statusCode,
									Header[] headers, String responseString,
									Throwable throwable) {
								super.onFailure(statusCode, headers,
										responseString, throwable);
								on_check(statusCode, name, pwd, dialog);
							}

							@Override
							public void onFailure(int statusCode,
									Header[] headers, Throwable throwable,
									JSONArray errorResponse) {
								super.onFailure(statusCode, headers, throwable,
										errorResponse);
								on_check(statusCode, name, pwd, dialog);
							}

							@Override
							public void onSuccess(int statusCode,
									Header[] headers, JSONArray response) {
								super.onSuccess(statusCode, headers, response);
								on_check(statusCode, name, pwd, dialog);
							}

							@Override
							public void onSuccess(int statusCode,
									Header[] headers, String responseString) {
								super.onSuccess(statusCode, headers,
										responseString);
								on_check(statusCode, name, pwd, dialog);
							}

							// Unlike the other overloads, this one goes straight to on_check
							// without calling super first.
							@Override
							public void onSuccess(int statusCode,
									Header[] headers, JSONObject response) {
								on_check(statusCode, name, pwd, dialog);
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
		});
	}

	/**
	 * The dialog is dismissed before the switch so it closes on every outcome. A 200 opens the
	 * configuration screen with name, pwd, the earlier SSID and the Canresult, using request code
	 * 200. A 401 reports bad credentials, and any other code reports that the device was not
	 * reached.
	 */
	public void on_check(int statusCode, final String name, final String pwd,
			final Dialog dialog) {
		dialog.cancel();
		switch (statusCode) {
		case 200:
			Intent intent = new Intent(this, Net_WiFiConfigAty.class);
			intent.putExtra("name", name);
			intent.putExtra("pwd", pwd);
			intent.putExtra("con_wifi_ssid", con_wifi_ssid);
			Bundle bundle = new Bundle();
			bundle.putSerializable("sCanresult", mCanresult);
			intent.putExtras(bundle);
			startActivityForResult(intent, 200);
			overridePendingTransition(R.anim.in_from_right, R.anim.no);
			break;
		case 401:
			Toast.makeText(
					this,
					getResources().getString(R.string.user_or_psw_error),
					Toast.LENGTH_LONG).show();
			break;
		default:
			Toast.makeText(this,
					getResources().getString(R.string.not_connet_device),
					Toast.LENGTH_LONG).show();
			break;
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// A result of 100 from the configuration screen is passed on as result 100 to the list
		// screen, whose onActivityResult closes on 100, so the whole chain unwinds.
		if (resultCode == 100) {
			handler.removeMessages(0);
			Intent intent = new Intent(this, Net_WiFiListAty.class);
			setResult(100, intent);
			finish();
			overridePendingTransition(R.anim.in_from_right, R.anim.no);
		}
	}

	@Override
	public void onBackPressed() {
		// The default back handling already finishes the activity; the extra finish and transition
		// apply the slide-out animation.
		super.onBackPressed();
		finish();
		overridePendingTransition(0, R.anim.out_to_right);
	}
}
