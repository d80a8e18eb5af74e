/*
 * Checks that both fields are non-empty, shows a progress dialog, and posts the account, a hashed
 * password and the push client id to the login endpoint. On resultcode 200 it builds a User from
 * the response and sets it as both the current user and the report user in MApplication. It then
 * saves the user through Utils.saveUserInfo, stores the account and plain password in the
 * "user_login" preferences, and opens HealthCareAty. Codes 209 and 213 show their own messages,
 * other codes show nothing, and onFinish closes the dialog after every outcome.
 */
package com.ralnonia.healthcare;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.igexin.sdk.PushManager;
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

/*
 * 登录：账号密码登录，成功后进入主页面；可转到注册和忘记密码
 */
public class LoginAty extends Activity {
	private final String mPageName = "LoginAty";
	EditText et_account;
	EditText et_pwd;
	/**
	 * Progress dialog for the login request in flight; the request's onFinish cancels it.
	 */
	Dialog dialog = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.login);
		et_account = (EditText) findViewById(R.id.et_account);
		et_pwd = (EditText) findViewById(R.id.et_pwd);
		// 上次登录的账号密码（修改密码后只留账号）
		SharedPreferences sp = getSharedPreferences("user_login", MODE_PRIVATE);
		et_account.setText(sp.getString("user_account", ""));
		et_pwd.setText(sp.getString("user_pwd", ""));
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

	// 注册
	public void on_register(View view) {
		startActivity(new Intent(this, RegisterAty.class));
		overridePendingTransition(R.anim.in_from_right, R.anim.no);
	}

	// 忘记密码
	public void on_forget_pwd(View view) {
		startActivity(new Intent(this, Forget_Password_IdcodeAty.class));
		overridePendingTransition(R.anim.in_from_right, R.anim.no);
	}

	// 登录
	public void on_login(View view) {
		// Both values are trimmed, so leading or trailing spaces in a password are dropped before
		// it is hashed and stored.
		final String account = et_account.getText().toString().trim();
		final String pwd = et_pwd.getText().toString().trim();
		if (account.length() == 0) {
			Toast.makeText(this, getResources().getString(R.string.input_phone), Toast.LENGTH_LONG).show();
			return;
		}
		if (pwd.length() == 0) {
			Toast.makeText(this, getResources().getString(R.string.input_password), Toast.LENGTH_LONG).show();
			return;
		}
		dialog = new Dialog(this, R.style.dialog);
		View progress = LayoutInflater.from(this).inflate(R.layout.progress_dialog, null);
		((TextView) progress.findViewById(R.id.context_pro)).setText(R.string.logining);
		dialog.setContentView(progress);
		dialog.show();

		RequestParams params = new RequestParams();
		params.put("account", account);
		// The server receives Utils.stringMD5 of account + "&healthcare&" + pwd. Set_PasswordAty's
		// register and Person_Information_HeadAty's avatar upload build the value the same way, so
		// all three must stay in step.
		params.put("password", Utils.stringMD5(account + "&healthcare&" + pwd));
		params.put("ClientID", PushManager.getInstance().getClientid(this));
		params.put("ClientType", "android");
		params.put("DeviceType", "HC");
		HttpRestClient.post("controller/hc/login.php", params, HttpRestClient.TOKEN, new JsonHttpResponseHandler() {
			@Override
			public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
				super.onFailure(statusCode, headers, throwable, errorResponse);
				Toast.makeText(LoginAty.this, getResources().getString(R.string.network_overtime), Toast.LENGTH_LONG).show();
			}

			@Override
			public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
				// Stays 0 when resultcode is missing or not an int; 0 matches none of the branches
				// below, so no message is shown.
				int resultCode = 0;
				try {
					resultCode = response.getInt("resultcode");
				} catch (JSONException e) {
					e.printStackTrace();
				}
				// Both the HTTP status and the body's resultcode must be 200.
				if (statusCode == 200 && resultCode == 200) {
					User user = getUser(response, pwd);
					MApplication.setUser(user);
					// The user whose data is viewed is reset to the user who just logged in.
					MApplication.reportUser = user;
					Utils.saveUserInfo(getApplicationContext());
					SharedPreferences.Editor editor = getSharedPreferences("user_login", MODE_PRIVATE).edit();
					editor.putString("user_account", account);
					// The untrimmed-free plain password is kept so onCreate can prefill both
					// fields next time.
					editor.putString("user_pwd", pwd);
					editor.commit();
					startActivity(new Intent(LoginAty.this, HealthCareAty.class));
					finish();
					overridePendingTransition(R.anim.in_from_right, R.anim.no);
				} else if (resultCode == 209) {// 密码错误
					Toast.makeText(LoginAty.this, getResources().getString(R.string.user_or_psw_error), Toast.LENGTH_LONG).show();
				} else if (resultCode == 213) {// 客户信息错误
					Toast.makeText(LoginAty.this, getResources().getString(R.string.unknow_customer), Toast.LENGTH_LONG).show();
				}
			}

			@Override
			public void onFinish() {
				super.onFinish();
				// onFinish runs after both success and failure, so the dialog closes on every
				// path.
				dialog.cancel();
			}
		});
	}

	/** 按登录返回的info和device_list生成用户，密码保存未加密的原文（同StartAty） */
	private User getUser(JSONObject response, String pwd) {
		User user = new User();
		// getString throws on a missing field, so one absent required field stops the fields after
		// it from being set and leaves them at User defaults. Avatar and the numeric fields use
		// defaults instead of throwing.
		try {
			JSONObject _info = response.getJSONObject("info");
			user.setUid(_info.getString("uid"));
			user.setCid(_info.getString("cid"));
			user.setNickname(_info.getString("nickname"));
			user.setPassword(pwd);
			user.setTruename(_info.getString("truename"));
			user.setAvatar(_info.optString("avatar", ""));
			user.setAge(getInt(_info, "age"));
			user.setHeight(getInt(_info, "height"));
			user.setWeight(getInt(_info, "weight"));
			user.setHr_max(getInt(_info, "hr_max"));
			user.setHr_min(getInt(_info, "hr_min"));
			user.setRr_max(getInt(_info, "rr_max"));
			user.setRr_min(getInt(_info, "rr_min"));
			user.setSex(_info.getString("sex"));
			user.setBirdthday(_info.getString("birthday"));
			user.setCustomer_type(_info.getString("customer_type"));
			user.setMobile(_info.getString("mobile"));
			user.setAccount(_info.getString("account"));
			user.setTel(_info.getString("tel"));
			user.setEmail(_info.getString("email"));
			user.setAddress(_info.getString("address"));
			user.setIs_notify("0");
		} catch (Exception e) {
			e.printStackTrace();
		}
		// mac starts empty, so a user with no devices has "" rather than null.
		user.setMac("");
		if (getInt(response, "device_count") != 0) {
			JSONArray _deviceList = response.optJSONArray("device_list");// 关联设备
			// Each entry overwrites mac and device_type, so the last device in the list wins. An
			// entry without device_mac keeps the previous mac, while a missing device_type becomes
			// 0.
			for (int i = 0; _deviceList != null && i < _deviceList.length(); i++) {
				JSONObject _device = _deviceList.optJSONObject(i);
				user.setMac(_device.optString("device_mac", user.getMac()));
				user.setDevice_type(getInt(_device, "device_type"));
			}
		}
		return user;
	}

	/**
	 * Reads the value as a string and parses it, so both 72 and "72" give 72. A missing key, a
	 * JSON null, or a non-integer such as 72.5 (read as "72.5") gives 0.
	 */
	private static int getInt(JSONObject object, String key) {
		try {
			return Integer.parseInt(object.getString(key));
		} catch (Exception e) {
			return 0;
		}
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
		finish();
		overridePendingTransition(0, R.anim.out_to_right);
	}
}
