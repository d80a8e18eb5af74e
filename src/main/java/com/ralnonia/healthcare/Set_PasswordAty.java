/*
 * Receives the phone number, the verification code and the register button's text from
 * RegisterAty. It validates the two password fields, then posts the account, hashed password and
 * code to the register endpoint. On success it builds a User holding the account and plain
 * password and opens Person_Information_HeadAty. Back rebuilds RegisterAty with the phone, the
 * code and the countdown seconds still left, measured from onCreate.
 */
package com.ralnonia.healthcare;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.SystemClock;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.umeng.analytics.MobclickAgent;
import com.ralnonia.healthcare.net.HttpRestClient;
import com.ralnonia.healthcare.obj.User;
import com.ralnonia.healthcare.utils.Utils;

import org.apache.http.Header;
import org.json.JSONException;
import org.json.JSONObject;

/*
 * 注册第二步：设置密码并注册，成功后进入个人信息设置（头像、昵称、性别）
 */
public class Set_PasswordAty extends Activity implements View.OnClickListener {
	private final String mPageName = "Set_PasswordAty";
	private TextView tv_warn;
	private EditText et_pwd1;
	private EditText et_pwd2;
	private String phone = "";
	private String code = "";
	int time = 0;// 验证码倒计时剩余秒数
	/**
	 * Taken from elapsedRealtime in onCreate, so the countdown is unaffected by changes to the
	 * wall clock.
	 */
	long start_time = 0;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		phone = getIntent().getStringExtra("phone");
		code = getIntent().getStringExtra("code");
		String btn_register = getIntent().getStringExtra("btn_register");
		// btn_register must be either the get-code label, meaning no countdown is running, or the
		// remaining seconds as digits; for example "45" gives time 45.
		if (!btn_register.equals(getResources().getString(R.string.get_code))) {
			time = Integer.parseInt(btn_register);
		}
		start_time = SystemClock.elapsedRealtime();
		setContentView(R.layout.set_password);
		tv_warn = (TextView) findViewById(R.id.tv_warn);
		et_pwd1 = (EditText) findViewById(R.id.et_pwd1);
		et_pwd2 = (EditText) findViewById(R.id.et_pwd2);
		findViewById(R.id.btn_back).setOnClickListener(this);
		findViewById(R.id.tv_finish).setOnClickListener(this);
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

	// 返回注册页，带回手机号、验证码和倒计时
	@Override
	public void onBackPressed() {
		// With time 45 and 12.7 seconds passed, integer division gives 12, so left is 33; a
		// negative result is sent as 0.
		int left = time - (int) ((SystemClock.elapsedRealtime() - start_time) / 1000);
		Intent intent = new Intent(this, RegisterAty.class);
		intent.putExtra("phone", phone);
		intent.putExtra("code", code);
		intent.putExtra("time", left > 0 ? left : 0);
		startActivity(intent);
		finish();
		overridePendingTransition(android.R.anim.slide_in_left, android.R.anim.slide_out_right);
	}

	@Override
	public void onClick(View v) {
		if (v.getId() == R.id.btn_back) {
			onBackPressed();
			return;
		}
		String pwd1 = et_pwd1.getText().toString().trim();
		String pwd2 = et_pwd2.getText().toString().trim();
		// The old warning is hidden first, so only the first failing check below is shown.
		tv_warn.setVisibility(View.GONE);
		// Checks run in this order: empty, shorter than 6, confirmation empty, mismatch. "abc"
		// with an empty confirmation therefore reports the length.
		if (pwd1.length() == 0) {
			warn(R.string.input_password);
		} else if (pwd1.length() < 6) {
			warn(R.string.psw_length);
		} else if (pwd2.length() == 0) {
			warn(R.string.input_clam_psw);
		} else if (!pwd1.equals(pwd2)) {
			warn(R.string.input_clam_password_error);
		} else {
			register(pwd1);
		}
	}

	private void warn(int res) {
		tv_warn.setVisibility(View.VISIBLE);
		tv_warn.setText(res);
		tv_warn.setTextColor(Color.RED);
	}

	private void register(final String pwd) {
		RequestParams params = new RequestParams();
		params.put("account", phone);
		// Uses the same hash formula as login, so a password registered here matches later logins.
		params.put("password", Utils.stringMD5(phone + "&healthcare&" + pwd));
		params.put("verifycode", code);
		params.put("ClientType", "android");
		params.put("DeviceType", "HC");
		HttpRestClient.post("controller/hc/register.php", params, HttpRestClient.TOKEN, new JsonHttpResponseHandler() {
			@Override
			public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
				super.onFailure(statusCode, headers, throwable, errorResponse);
				Toast.makeText(Set_PasswordAty.this, getResources().getString(R.string.network_overtime), Toast.LENGTH_LONG).show();
			}

			@Override
			public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
				int resultCode = 0;
				try {
					resultCode = response.getInt("resultcode");
				} catch (JSONException e) {
					e.printStackTrace();
				}
				if (statusCode == 200 && resultCode == 200) {
					// 注册成功，继续设置个人信息
					User user = new User();
					user.setAccount(phone);
					// The plain password is kept because the avatar upload on the next screen
					// hashes it again.
					user.setPassword(pwd);
					Intent intent = new Intent(Set_PasswordAty.this, Person_Information_HeadAty.class);
					intent.putExtra("user", user);
					startActivity(intent);
					finish();
					overridePendingTransition(R.anim.in_from_right, R.anim.no);
				} else if (resultCode == 210 || resultCode == 211) {
					Toast.makeText(Set_PasswordAty.this, getResources().getString(R.string.input_code_error), Toast.LENGTH_LONG).show();
				} else {
					Toast.makeText(Set_PasswordAty.this, getResources().getString(R.string.register_error), Toast.LENGTH_LONG).show();
				}
			}
		});
	}
}
