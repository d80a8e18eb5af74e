/*
 * Runs in one of two modes, chosen by whether the intent carries a "sCanresult" extra. Without it,
 * the button checks location through GpsPermissions and moves on to Net_WiFiListAty once location
 * is on. With it, the form is shown, and the button makes three posts to the device's web pages
 * through post(). Each post starts from the previous one's success callback and uses name and pwd
 * from the intent as credentials. After the last step the activity tries to rejoin the phone's
 * earlier WiFi and returns result code 100.
 */
package com.ralnonia.healthcare;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.provider.Settings;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.umeng.analytics.MobclickAgent;
import com.ralnonia.healthcare.net.HttpRestClient;
import com.ralnonia.healthcare.obj.Canresult;

import org.apache.http.Header;

/*
 * 网络配置：
 * 无参数进入时为说明页，下一步（需开启定位才能扫描WiFi）进入设备WiFi列表；
 * 由Net_DeviceLoginAty进入时，输入家中WiFi名称和密码，写入设备网页后返回100
 */
public class Net_WiFiConfigAty extends Activity {
	private final String mPageName = "Net_WiFiConfigAty";
	/**
	 * Non-null only in form mode; on_config branches on it.
	 */
	Canresult mCanresult = null;
	/**
	 * con_wifi_ssid is kept as received, quotes included, because reconnect compares it with
	 * WifiConfiguration.SSID; only the text box shows it with the quotes removed.
	 */
	String name, pwd, con_wifi_ssid;
	EditText wifi_ssid;
	EditText wifi_pwd;
	Dialog dialog = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.net_wifi_config);
		mCanresult = (Canresult) getIntent().getSerializableExtra("sCanresult");
		if (mCanresult != null) {
			name = getIntent().getStringExtra("name");
			pwd = getIntent().getStringExtra("pwd");
			con_wifi_ssid = getIntent().getStringExtra("con_wifi_ssid");
			wifi_ssid = (EditText) findViewById(R.id.wifi_ssid);
			wifi_pwd = (EditText) findViewById(R.id.wifi_pwd);
			if (con_wifi_ssid != null) {// 默认为手机之前连接的WiFi
				// Quotes are removed for display only, so a value stored with surrounding double
				// quotes around Home shows as Home.
				wifi_ssid.setText(con_wifi_ssid.replace("\"", ""));
			}
			findViewById(R.id.wifi_form).setVisibility(View.VISIBLE);
			((TextView) findViewById(R.id.config_notify)).setText(getResources().getString(R.string.wifi_config_input) + mCanresult.SSID);
			((Button) findViewById(R.id.config_btn)).setText(R.string.ensure);
		}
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

	public void on_back_btn(View view) {
		finish();
		overridePendingTransition(0, R.anim.out_to_right);
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
		overridePendingTransition(0, R.anim.out_to_right);
	}

	public void on_config(View view) {
		if (mCanresult == null) {
			// When location is off, ConfirmOpenPermissions only opens the system settings. Nothing
			// here resumes afterwards, so the user presses the button again to reach the list.
			GpsPermissions gpsPermissions = new GpsPermissions(this);
			gpsPermissions.setResultGpsPermissions(new GpsPermissions.ResultGpsPermissions() {
				public void ConfirmOpenPermissions() {
					startActivity(new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS));
				}

				public void CancleOpenPermissions() {
				}

				public void GpsIsOpen() {
					startActivity(new Intent(Net_WiFiConfigAty.this, Net_WiFiListAty.class));
					finish();
					overridePendingTransition(R.anim.in_from_right, R.anim.no);
				}
			});
			gpsPermissions.RequestGpsPermissions();
			return;
		}
		String ssid = wifi_ssid.getText().toString().trim();
		// Only the SSID is required; the password may be empty and is sent untrimmed.
		if (ssid.equals("")) {
			Toast.makeText(this, getResources().getString(R.string.wifi_ssid_not_null), Toast.LENGTH_LONG).show();
			return;
		}
		dialog = new Dialog(this, R.style.dialog);
		View progress = LayoutInflater.from(this).inflate(R.layout.progress_dialog, null);
		((TextView) progress.findViewById(R.id.context_pro)).setText(R.string.wifi_configing);
		dialog.setContentView(progress);
		dialog.show();
		// 依次：设为STA模式，写入WiFi名称密码，重启设备
		RequestParams sta = new RequestParams();
		sta.put("wifi_mode", "STA");
		RequestParams wireless = new RequestParams();
		wireless.put("sta_ssid", ssid);
		wireless.put("sta_key", wifi_pwd.getText().toString());
		RequestParams restart = new RequestParams();
		restart.put("restart", "1");
		// The arrays are index-aligned: pages[i] is posted with params[i], so their order and
		// lengths must match.
		post(new String[] { HttpRestClient.WIFI_STA_URL, HttpRestClient.WIFI_WIRELESS_URL, HttpRestClient.WIFI_RESTART_URL },
				new RequestParams[] { sta, wireless, restart }, 0);
	}

	// 第step步提交到设备的do_cmd页面，Referer为该步的设置页
	private void post(final String[] pages, final RequestParams[] params, final int step) {
		// Each step posts the page and params for that step to BASE_WIFI_URL, with name + ":" +
		// pwd as the device login.
		HttpRestClient.post_Wifi(HttpRestClient.BASE_WIFI_URL, pages[step], params[step], name + ":" + pwd,
				new AsyncHttpResponseHandler() {
					@Override
					public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
						// Steps chain only on success: success at step 0 starts step 1, success at
						// step 1 starts step 2, and only success at the last step closes the
						// dialog and finishes.
						if (step + 1 < pages.length) {
							post(pages, params, step + 1);
							return;
						}
						dialog.cancel();
						Toast.makeText(Net_WiFiConfigAty.this, getResources().getString(R.string.wifi_config_ok), Toast.LENGTH_LONG).show();
						reconnect();
						// Result code 100 tells the caller that the WiFi settings were written.
						setResult(100);
						finish();
						overridePendingTransition(0, R.anim.out_to_right);
					}

					@Override
					public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
						if (step == pages.length - 1) {// 设备重启时可能来不及应答，WiFi已写入
							onSuccess(statusCode, headers, responseBody);
							return;
						}
						// Reached only for a failure at step 0 or 1, which stops the chain with
						// the settings partly written.
						dialog.cancel();
						Toast.makeText(Net_WiFiConfigAty.this, getResources().getString(R.string.not_connet_device), Toast.LENGTH_LONG).show();
					}
				});
	}

	// 手机重新连接之前的WiFi
	private void reconnect() {
		WifiManager mWifiManager = (WifiManager) getApplicationContext().getSystemService(WIFI_SERVICE);
		// Does nothing when no earlier SSID was passed in or the list of configured networks is
		// unavailable.
		if (con_wifi_ssid == null || mWifiManager.getConfiguredNetworks() == null) {
			return;
		}
		for (WifiConfiguration config : mWifiManager.getConfiguredNetworks()) {
			if (con_wifi_ssid.equals(config.SSID)) {
				// Passing true disables the other networks, so the phone switches to the saved
				// network whose SSID matches.
				mWifiManager.enableNetwork(config.networkId, true);
			}
		}
	}
}
