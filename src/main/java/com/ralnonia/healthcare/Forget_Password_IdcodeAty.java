/*
 * Runs the forgot-password code step: the user enters a phone number, asks the server to send a
 * code (POST), then has the code checked (GET) and, on success, moves to Forget_PasswordAty. After
 * a code is sent, or when the screen opens with a nonzero "time" extra, a plain thread posts one
 * message per second to mHandler on the main thread. The handler counts down the number shown on
 * btn_getver, so the button text itself is the countdown state. isStop is shared by the thread and
 * the handler and ends the loop. The phone field stays locked while the countdown runs.
 */
package com.ralnonia.healthcare;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.umeng.analytics.MobclickAgent;
import com.ralnonia.healthcare.net.HttpRestClient;
import com.ralnonia.healthcare.utils.Utils;

import org.apache.http.Header;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 验证码
 */

public class Forget_Password_IdcodeAty extends Activity implements View.OnClickListener {
	/**
	 * Passed to the Umeng page calls in onResume and onPause so page starts and ends are recorded
	 * under one name.
	 */
	private final String mPageName = "Forget_Password_IdcodeAty";
	private Button btn_back;
	private TextView tv_next;
	private EditText et_phone;
	private EditText et_code;
	private TextView tv_warn;
	private Button btn_getver;
	private LinearLayout layout_warn;
	private MApplication application;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.forget_password_idcode);
		initView();
	}
	@Override
	public void onStop() {
		super.onStop();

	}
	@Override
	protected void onResume() {
		super.onResume();
		MobclickAgent.onPageStart(mPageName); //统计页面
		MobclickAgent.onResume(this);          //统计时长
	}
	@Override
	protected void onPause() {
		super.onPause();
		MobclickAgent.onPageEnd(mPageName);
		MobclickAgent.onPause(this);
	}
	private void initView() {
		btn_back = (Button) findViewById(R.id.btn_back);
		btn_back.setOnClickListener(this);
		btn_getver = (Button) findViewById(R.id.btn_getver);
		btn_getver.setOnClickListener(this);
		et_phone = (EditText) findViewById(R.id.phone);
		et_code = (EditText) findViewById(R.id.code);
		tv_next = (TextView) findViewById(R.id.tv_next);
		tv_next.setOnClickListener(this);
		tv_warn = (TextView)findViewById(R.id.tv_warn);

		// A nonzero "time" carries on a countdown from the caller; for example time 42 shows "42"
		// and counts down from there. The default of 0 means no countdown is running and the
		// button stays active.
		int time = getIntent().getIntExtra("time",0);
		if (time!=0) {
			et_phone.setCursorVisible(false);
			et_phone.setFocusableInTouchMode(false);
			et_phone.clearFocus();
			btn_getver.setBackgroundDrawable(getResources().getDrawable(R.drawable.button_bg1_shapa));
			btn_getver.setTextColor(Color.WHITE);
			// The handler parses this text as the remaining seconds, so it has to be a plain
			// integer string.
			btn_getver.setText(time+"");
			btn_getver.setClickable(false);
			// Reset before the thread starts, because an earlier finished countdown leaves it true
			// and the new loop would then exit at once.
			isStop=false;
			AsyTas asyTas = new AsyTas();
			Thread thread = new Thread(asyTas);
			thread.start();
		}
		// Pre-fills both fields with whatever the caller passed, so returning to this step keeps
		// the number and code already entered.
		String phone = getIntent().getStringExtra("phone");
		String code = getIntent().getStringExtra("code");
		et_phone.setText(phone);
		et_code.setText(code);
	}

	public void onBackPressed() {
		super.onBackPressed();
		this.finish();
		overridePendingTransition(0, R.anim.out_to_right);
	}

	@Override
	public void onClick(View v) {
		// Read once before the switch so that validation and the request use the same values.
		String phone = et_phone.getText().toString();
		String code = et_code.getText().toString();
		switch (v.getId()) {
			case R.id.btn_back:
				finish();
				overridePendingTransition(0, R.anim.out_to_right);
				break;
			case R.id.tv_next://下一步
				// Checks run in order: empty phone, then format through Utils.isMobileNO, then
				// empty code. The server is called only when all three pass, and the code gets no
				// local check beyond being non-empty.
				if (phone.length() == 0) {
					Toast.makeText(Forget_Password_IdcodeAty.this, getResources().getString(R.string.input_phone), Toast.LENGTH_LONG).show();
				} else if (!Utils.isMobileNO(phone)) {
					Toast.makeText(Forget_Password_IdcodeAty.this, getResources().getString(R.string.input_phone_error), Toast.LENGTH_LONG).show();
				} else if (code.length() == 0) {
					Toast.makeText(Forget_Password_IdcodeAty.this, getResources().getString(R.string.input_code), Toast.LENGTH_LONG).show();
				} else {
					checkCode_reset();
				}
				break;
			case R.id.btn_getver://获取验证码
				// Runs before validation, so the black hint replaces any warning even when the
				// phone number is then rejected.
				show();
				if (phone.length() == 0) {
					Toast.makeText(Forget_Password_IdcodeAty.this, getResources().getString(R.string.input_phone), Toast.LENGTH_LONG).show();
				} else if (!Utils.isMobileNO(phone)) {
					Toast.makeText(Forget_Password_IdcodeAty.this, getResources().getString(R.string.input_phone_error), Toast.LENGTH_LONG).show();
				} else {
					// Disabled before the request so repeated taps send no second code. A failed
					// request or a result code other than 200 enables it again.
					btn_getver.setClickable(false);
					randcode_reset();
				}
				break;
		}
	}
	/*
* 获取验证码
* */
	private void randcode_reset() {
		// Sends the phone number as "account" with fixed client and device types. The outcome
		// depends on the "resultcode" field in the JSON body, not only on the HTTP status.
		RequestParams params = new RequestParams();
		params.put("account", et_phone.getText().toString());
		params.put("ClientType", "android");
		params.put("DeviceType", "HC");
		HttpRestClient.post("controller/hc/randcode.php?action=reset", params, HttpRestClient.TOKEN, new JsonHttpResponseHandler() {
			@Override
			public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
				super.onFailure(statusCode, headers, throwable, errorResponse);
				// Only this JSONObject failure variant shows the timeout toast. The other two
				// failure variants just make the button clickable again.
				Toast.makeText(Forget_Password_IdcodeAty.this, getResources().getString(R.string.network_overtime), Toast.LENGTH_LONG).show();
				btn_getver.setClickable(true);
			}

			@Override
			public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
				super.onFailure(statusCode, headers, responseString, throwable);
				btn_getver.setClickable(true);
			}

			@Override
			public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONArray errorResponse) {
				super.onFailure(statusCode, headers, throwable, errorResponse);
				btn_getver.setClickable(true);
			}

			@Override
			public void onSuccess(int statusCode, Header[] headers, JSONArray response) {
				super.onSuccess(statusCode, headers, response);
			}

			@Override
			public void onSuccess(int statusCode, Header[] headers, String responseString) {
				super.onSuccess(statusCode, headers, responseString);
			}

			@Override
			public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
				Log.d("HC", String.valueOf(statusCode));
				// Stays 0 if "resultcode" is missing or not an int, and that falls into the
				// generic error branch.
				int resultCode = 0;
				try {
					resultCode = response.getInt("resultcode");
				} catch (JSONException e) {
					e.printStackTrace();
				}
				if (statusCode == 200) {
					if (resultCode == 200) {
						Toast.makeText(Forget_Password_IdcodeAty.this, getResources().getString(R.string.get_code_ok), Toast.LENGTH_LONG).show();
						// Starts the 60-second countdown. The button was already made unclickable
						// in onClick and becomes clickable again only when the handler reaches 0.
						rolltime();
						// Locks the number the code was sent to, so it can't be changed during the
						// countdown. mHandler unlocks it at 0.
						et_phone.setCursorVisible(false);
						et_phone.setFocusableInTouchMode(false);
						et_phone.clearFocus();
					} else if (resultCode == 213) {
						Toast.makeText(Forget_Password_IdcodeAty.this, getResources().getString(R.string.unknow_customer), Toast.LENGTH_LONG).show();
						btn_getver.setClickable(true);
					} else {
						Toast.makeText(Forget_Password_IdcodeAty.this, getResources().getString(R.string.get_code_error), Toast.LENGTH_LONG).show();
						btn_getver.setClickable(true);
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
	/*
	* 验证
	* */
	private void checkCode_reset() {
		// Hides only a warning whose text is exactly the code-error message from an earlier check,
		// and leaves the black phone hint from show() in place.
		if(tv_warn.getText().toString().equals(getResources().getString(R.string.input_code_error))){
			tv_warn.setVisibility(View.GONE);
		}
		RequestParams params = new RequestParams();
		params.put("account", et_phone.getText().toString());
		params.put("verifycode", et_code.getText().toString());
		params.put("ClientType", "android");
		params.put("DeviceType", "HC");
		// Sends the entered code as "verifycode" together with the same account and client fields
		// used to request it.
		HttpRestClient.get("controller/hc/checkcode.php?action=reset", params, HttpRestClient.TOKEN, new JsonHttpResponseHandler() {
			@Override
			public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
				super.onFailure(statusCode, headers, throwable, errorResponse);
				// Only this failure variant tells the user anything. The other failures end
				// without a toast or warning.
				Toast.makeText(Forget_Password_IdcodeAty.this, getResources().getString(R.string.network_overtime), Toast.LENGTH_LONG).show();
			}

			@Override
			public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
				super.onFailure(statusCode, headers, responseString, throwable);
			}

			@Override
			public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONArray errorResponse) {
				super.onFailure(statusCode, headers, throwable, errorResponse);
			}

			@Override
			public void onSuccess(int statusCode, Header[] headers, JSONArray response) {
				super.onSuccess(statusCode, headers, response);
			}

			@Override
			public void onSuccess(int statusCode, Header[] headers, String responseString) {
				super.onSuccess(statusCode, headers, responseString);
			}

			@Override
			public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
				Log.d("HC", String.valueOf(statusCode));
				int resultCode = 0;
				try {
					resultCode = response.getInt("resultcode");
				} catch (JSONException e) {
					e.printStackTrace();
				}

				if (statusCode == 200) {
					// A matching code forwards phone, code and the current button text (a
					// countdown number or the get-code label) to the next screen. finish() removes
					// this step from the back stack.
					if (resultCode == 200) {
						Intent intent = new Intent();
						intent.setClass(Forget_Password_IdcodeAty.this, Forget_PasswordAty.class);
						intent.putExtra("phone", et_phone.getText().toString());
						intent.putExtra("code", et_code.getText().toString());
						intent.putExtra("btn_register", btn_getver.getText().toString());
						startActivity(intent);
						overridePendingTransition(R.anim.in_from_right, R.anim.no);
						finish();
					} else {
						// Any other resultcode turns tv_warn into a red code-error message.
						// checkCode_reset later finds this warning by its text.
						tv_warn.setVisibility(View.VISIBLE);
						tv_warn.setText(getResources().getString(R.string.input_code_error));
						tv_warn.setTextColor(Color.RED);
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
	 * Shares tv_warn with the red code-error warning. The colour and text tell them apart, and
	 * checkCode_reset relies on that text.
	 */
	private void show() {
		tv_warn.setVisibility(View.VISIBLE);
		tv_warn.setText(getResources().getString(R.string.input_phone_register));
		tv_warn.setTextColor(Color.BLACK);
	}

	/**
	 * Set true by mHandler when the count reaches 0 and read by the AsyTas loop. Every countdown
	 * start sets it false first.
	 */
	boolean isStop = false;

	public void rolltime() {
		btn_getver.setBackgroundDrawable(getResources().getDrawable(R.drawable.button_bg1_shapa));
		btn_getver.setTextColor(Color.WHITE);
		btn_getver.setText("60");
		isStop = false;
		AsyTas asyTas = new AsyTas();
		Thread thread = new Thread(asyTas);
		thread.start();
	}

	/**
	 * Runs on its own Thread and changes no views itself. It only posts messages to mHandler,
	 * which was created on the main thread and updates the button there.
	 */
	public class AsyTas implements Runnable {
		@Override
		public void run() {
			// Sleeps first and then ticks, so the first decrement comes one second after the
			// start. The loop ends once the handler has set isStop or the screen is finishing.
			while (!isStop && !isFinishing()) {
				try {
					Thread.sleep(1000);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
				// The message code 1 is not inspected. Each message delivered means one tick of
				// the handler.
				mHandler.obtainMessage(1).sendToTarget();
			}
		}

	}

	@SuppressLint("HandlerLeak")
	Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			try {
				// Non-numeric button text, such as the get-code label, makes parseInt throw, and
				// the catch below swallows it. Trace from "60": 60 ticks bring the text to "0",
				// and the 61st sets isStop and restores the button, so the reset comes about 61
				// seconds after the start.
				if (Integer.parseInt(btn_getver.getText().toString().trim()) != 0) {
					btn_getver.setText((Integer.parseInt(btn_getver.getText()
							.toString().trim()) - 1)
							+ "");
					// Keeps the background loop running for another tick.
					isStop = false;
				} else {
					isStop = true;
					// At zero the get-code look and label come back and the button becomes
					// clickable again, so a new code can be requested.
					btn_getver.setBackgroundDrawable(getResources().getDrawable(R.drawable.btn_info_selector));
					btn_getver.setText(getResources().getString(R.string.get_code));
					btn_getver.setTextColor(Color.WHITE);
					btn_getver.setClickable(true);
					show();
					// Makes the phone field editable again, undoing the lock set when the code was
					// sent or when a countdown was carried over.
					et_phone.setCursorVisible(true);
					et_phone.setFocusableInTouchMode(true);
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

	};

}
