/*
 * Lets a user set a new password after the verification step, using the phone and code taken from
 * the launching intent. The password is typed twice, checked locally, then posted as a hash to the
 * server, and success closes the screen. A countdown carried in the "btn_register" extra keeps
 * running here: the AsyTas thread sends a message each second to mHandler, which lowers time on
 * the main thread and sets isStop at zero to end the loop. Going back reopens
 * Forget_Password_IdcodeAty with phone, code and the seconds left.
 */
package com.ralnonia.healthcare;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.ralnonia.healthcare.net.HttpRestClient;
import com.ralnonia.healthcare.utils.Utils;

import org.apache.http.Header;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Forget_PasswordAty extends Activity implements
		android.view.View.OnClickListener {
	private Button btn_back;
	private TextView tv_warn;
	private TextView tv_finish;
	private EditText et_pwd1;
	private EditText et_pwd2;
	private String phone = "";
	private String code = "";
	/**
	 * Seconds left on the countdown, where 0 means none is running; only mHandler lowers it, once
	 * per message.
	 */
	int time = 0;
	private final String mPageName = "Forget_PasswordAty";
	/**
	 * Set by mHandler once a message arrives while time is already 0; AsyTas checks it before each
	 * sleep and exits when it is true.
	 */
	boolean isStop = false;
	Drawable edit_success;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		phone = this.getIntent().getStringExtra("phone");
		code = this.getIntent().getStringExtra("code");
		// The extra is either the get_code label, meaning no countdown, or the remaining seconds
		// as text; other text makes parseInt throw, and a missing extra makes equals throw on
		// null.
		if (this.getIntent().getStringExtra("btn_register")
				.equals(getResources().getString(R.string.get_code))) {
			time = 0;
		} else {
			time = Integer.parseInt(this.getIntent().getStringExtra(
					"btn_register"));
			// The tick thread is started only when a countdown is running.
			AsyTas asyTas = new AsyTas();
			Thread thread = new Thread(asyTas);
			thread.start();
		}

		this.setContentView(R.layout.forget_password);
		initView();

	}

	/**
	 * Created with no Looper argument during construction on the main thread, so time and isStop
	 * change there. With time=2, messages give 1, then 0, then the third sets isStop.
	 */
	Handler mHandler = new Handler() {
		public void handleMessage(Message msg) {
			try {
				if (time != 0) {
					time--;
					isStop = false;
				} else {
					isStop = true;
				}
			} catch (Exception e) {
				e.printStackTrace();
			}

		}
	};

	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	protected void onPause() {
		super.onPause();
	}

	private void initView() {
		btn_back = (Button) findViewById(R.id.btn_back);
		btn_back.setOnClickListener(this);
		tv_warn = (TextView) findViewById(R.id.tv_warn);
		tv_finish = (TextView) findViewById(R.id.tv_finish);
		tv_finish.setOnClickListener(this);
		// Check mark shown at the right end of a password field whose content passes its check.
		edit_success = getResources().getDrawable(R.drawable.edit_success);
		/// 这一步必须要做,否则不会显示.
		edit_success.setBounds(0, 0, edit_success.getMinimumWidth(),
				edit_success.getMinimumHeight());
		et_pwd1 = (EditText) findViewById(R.id.et_pwd1);
		et_pwd1.addTextChangedListener(new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
			}

			@Override
			public void afterTextChanged(Editable s) {
				// The trimmed length must be 6 to 12 inclusive: 5 or 13 characters clear the mark,
				// while 6 or 12 show it.
				int et_pwd1_len = et_pwd1.getText().toString().trim().length();
				if (et_pwd1_len > 12 || et_pwd1_len < 6) {
					et_pwd1.setCompoundDrawables(null, null, null, null);
				} else {
					et_pwd1.setCompoundDrawables(null, null, edit_success, null);
				}
			}
		});
		et_pwd2 = (EditText) findViewById(R.id.et_pwd2);
		et_pwd2.addTextChangedListener(new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
			}

			@Override
			public void afterTextChanged(Editable s) {
				int et_pwd2_len = et_pwd2.getText().toString().trim().length();
				if (et_pwd2_len > 12 || et_pwd2_len < 6) {
					et_pwd2.setCompoundDrawables(null, null, null, null);
				} else {
					// The confirm field gets the mark only when it is in range and also equals the
					// trimmed first entry.
					if (et_pwd1.getText().toString().trim()
							.equals(et_pwd2.getText().toString().trim()))
						et_pwd2.setCompoundDrawables(null, null, edit_success,
								null);
					else
						et_pwd2.setCompoundDrawables(null, null, null, null);
				}
			}
		});
	}

	@Override
	public void onStop() {
		super.onStop();
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
		// The intent extra "time" is sent as an int, while the count arrived as the string extra
		// "btn_register".
		Intent intent = new Intent(this, Forget_Password_IdcodeAty.class);
		intent.putExtra("phone", phone);
		intent.putExtra("code", code);
		intent.putExtra("time", time);
		startActivity(intent);
		Forget_PasswordAty.this.finish();
		overridePendingTransition(android.R.anim.slide_in_left,
				android.R.anim.slide_out_right);
	}

	@Override
	public void onClick(View v) {
		// Both entries are trimmed, so spaces at either end are neither counted nor sent.
		String pwd1 = et_pwd1.getText().toString().trim();
		String pwd2 = et_pwd2.getText().toString().trim();
		switch (v.getId()) {
		case R.id.btn_back:
			Intent intent = new Intent(this, Forget_Password_IdcodeAty.class);
			intent.putExtra("phone", phone);
			intent.putExtra("code", code);
			intent.putExtra("time", time);
			startActivity(intent);
			Forget_PasswordAty.this.finish();
			overridePendingTransition(android.R.anim.slide_in_left,
					android.R.anim.slide_out_right);
			break;
		case R.id.tv_finish:
			// The warning is hidden first so that a passing attempt leaves no old message on
			// screen.
			tv_warn.setVisibility(View.GONE);
			// The checks run in order (first entry empty, shorter than 6, confirm empty,
			// mismatch); the first that fails shows its text and break skips the rest. This path
			// has no 12-character cap.
			if (pwd1.length() == 0) {
				tv_warn.setVisibility(View.VISIBLE);
				tv_warn.setText(getResources().getString(R.string.input_password));
				tv_warn.setTextColor(Color.RED);
				break;
			}
			if (pwd1.length() < 6) {
				tv_warn.setVisibility(View.VISIBLE);
				tv_warn.setText(getResources().getString(R.string.psw_length));
				tv_warn.setTextColor(Color.RED);
				break;
			}
			if (pwd2.length() == 0) {
				tv_warn.setVisibility(View.VISIBLE);
				tv_warn.setText(getResources().getString(R.string.input_clam_psw));
				tv_warn.setTextColor(Color.RED);
				break;
			}
			if (pwd1.equals(pwd2)) {
				setPwd();
			} else {
				tv_warn.setVisibility(View.VISIBLE);
				tv_warn.setText(getResources().getString(R.string.input_clam_password_error));
				tv_warn.setTextColor(Color.RED);
			}
			break;
		default:
			break;
		}

	}

	private void setPwd() {
		RequestParams params = new RequestParams();
		params.put("account", phone);
		// The server receives only a hash of phone + "&healthcare&" + trimmed password. With phone
		// 123 and password abcdef, the input is "123&healthcare&abcdef", so equal passwords give
		// different hashes on different accounts.
		params.put("password", Utils.stringMD5(phone + "&healthcare&"
				+ et_pwd1.getText().toString().trim()));
		// The verification code from the previous screen goes with the new password so the server
		// can check both in one request.
		params.put("verifycode", code);
		params.put("ClientType", "android");
		params.put("DeviceType", "HC");
		HttpRestClient.post("controller/hc/mobilecheck.php", params,
				HttpRestClient.TOKEN, new JsonHttpResponseHandler() {

					@Override
					public void onFailure(int statusCode, Header[] headers,
							Throwable throwable, JSONObject errorResponse) {
						super.onFailure(statusCode, headers, throwable,
								errorResponse);
						// Only this overload shows a message; the other failure callbacks just
						// call super, so a plain-text or array error body shows nothing.
						Toast.makeText(Forget_PasswordAty.this, getResources().getString(R.string.network_overtime),
								Toast.LENGTH_LONG).show();
					}

					@Override
					public void onFailure(int statusCode, Header[] headers,
							String responseString, Throwable throwable) {
						super.onFailure(statusCode, headers, responseString,
								throwable);
					}

					@Override
					public void onFailure(int statusCode, Header[] headers,
							Throwable throwable, JSONArray errorResponse) {
						super.onFailure(statusCode, headers, throwable,
								errorResponse);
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
						// Stays 0 if "resultcode" is missing or not an int, which falls to the
						// register_error toast.
						int resultCode = 0;
						try {
							resultCode = response.getInt("resultcode");
						} catch (JSONException e) {
							e.printStackTrace();
						}
						// Only HTTP 200 is handled; any other success status shows nothing.
						if (statusCode == 200) {
							if (resultCode == 200) {
								Toast.makeText(Forget_PasswordAty.this, getResources().getString(R.string.rset_new_password_ok),
										Toast.LENGTH_LONG).show();
								Finish_to_login();
							} else if (resultCode == 211 || resultCode == 210) {
								Toast.makeText(Forget_PasswordAty.this, getResources().getString(R.string.input_code_error_reset),
										Toast.LENGTH_LONG).show();
							} else {
								Toast.makeText(Forget_PasswordAty.this, getResources().getString(R.string.register_error),
										Toast.LENGTH_LONG).show();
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

	private void Finish_to_login() {
		Forget_PasswordAty.this.finish();
		// Closes this screen with the out_to_right exit animation and no enter animation.
		overridePendingTransition(0, R.anim.out_to_right);
	}

	/**
	 * Posts message 1 to mHandler after each one-second sleep and never touches time itself.
	 * Because the check comes before the sleep, one extra message can be sent after the count
	 * reaches zero. An interrupt is only printed and the loop continues.
	 */
	public class AsyTas implements Runnable {
		@Override
		public void run() {
			while (!isStop) {

				try {
					Thread.sleep(1000);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
				mHandler.obtainMessage(1).sendToTarget();
			}
		}
	}
}
