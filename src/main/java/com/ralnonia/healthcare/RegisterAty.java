/*
 * Collects a phone number and a verification code to start registration, checking each against the
 * server before moving on to the password screen. Tapping the get-code button validates the phone
 * and posts a code request; a resultcode of 200 starts a 60-second countdown. In that countdown a
 * background AsyTas thread posts a message each second to mHandler, which uses the button's own
 * text as the remaining-seconds counter and flips isStop at zero to end the thread. Tapping next
 * validates phone, code and the agreement checkbox, then checkCode asks the server to confirm the
 * code before opening Set_PasswordAty. Intent extras can prefill the fields, the checkbox and a
 * running countdown.
 */
package com.ralnonia.healthcare;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageButton;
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

public class RegisterAty extends Activity implements View.OnClickListener {
	
	private ImageButton btn_back;
	private Button btn_getver;
	private TextView tv_next;
	private CheckBox btn_y;
	private Button btn_use_agreement;
	
	private EditText et_phone;
	private EditText et_code;
	
	private LinearLayout layout_warn;
	private TextView tv_warn;
	
	private MApplication application;
	private final String mPageName = "RegisterAty";
	
	/**
	 * Written on the main thread by initView, rolltime and mHandler, and read by the AsyTas loop;
	 * true ends the loop, false lets it keep ticking.
	 */
	boolean isStop=false;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.register);
		initView();
	}
	
	@Override
    public void onStop()
    {
        super.onStop();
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
	
	
	private void initView() {
		btn_back=(ImageButton) findViewById(R.id.btn_back);
        btn_back.setOnClickListener(this);

		btn_getver=(Button) findViewById(R.id.btn_getver);
		btn_getver.setOnClickListener(this);
		
		btn_y=(CheckBox) findViewById(R.id.btn_y);
		btn_use_agreement=(Button) findViewById(R.id.btn_use_agreement);
		
		et_phone=(EditText) findViewById(R.id.phone);
		et_code=(EditText) findViewById(R.id.code);
		
		tv_next=(TextView) findViewById(R.id.tv_next);
		tv_next.setOnClickListener(this);
		
		tv_warn=(TextView) findViewById(R.id.tv_warn);
        
		// A non-zero time extra resumes an interrupted countdown from that value. For example,
		// time 42 shows "42", locks the phone field as a successful request does, and ticks down
		// to 0; 0 or a missing extra leaves the button idle.
		int time = getIntent().getIntExtra("time", 0);
		if (time != 0) {
			et_phone.setCursorVisible(false);
			et_phone.setFocusableInTouchMode(false);
			et_phone.clearFocus();
			
			btn_getver.setBackgroundDrawable(getResources().getDrawable(R.drawable.button_bg1_shapa));
			btn_getver.setTextColor(Color.WHITE);
			btn_getver.setText("" + time);
			isStop=false;
			btn_getver.setClickable(false);
        	AsyTas asyTas=new AsyTas();
			Thread thread=new Thread(asyTas);
			thread.start();
		}
		
		
		String phone=getIntent().getStringExtra("phone");
		String code=getIntent().getStringExtra("code");
		
		et_phone.setText(phone);
		et_code.setText(code);
		
		// The acctiipe extra defaults to true, so the agreement box starts checked when the extra
		// is absent.
		boolean accepted=getIntent().getBooleanExtra("acctiipe", true);
		btn_y.setChecked(accepted);
		
	}

	@Override
	public void onClick(View v) {
		// Both texts are read once before dispatch, so the next and get-code branches validate the
		// same phone value.
		String phone=et_phone.getText().toString();
		String code=et_code.getText().toString();
		
		switch (v.getId()) {
        case R.id.btn_back:
            finish();
            overridePendingTransition(0,R.anim.out_to_right);
            break;
		// Checks run in a fixed order: empty phone, format via Utils.isMobileNO, empty code,
		// agreement checkbox. The first failure shows a toast and breaks, so no request is sent.
		case R.id.tv_next:
			
			if (phone.length()==0) {
				Toast.makeText(RegisterAty.this, getResources().getString(R.string.input_phone), Toast.LENGTH_LONG).show();
				break;
			}
			if (!Utils.isMobileNO(phone)) {
				Toast.makeText(RegisterAty.this, getResources().getString(R.string.input_phone_error), Toast.LENGTH_LONG).show();
				break;
			}
			
			if (code.length()==0) {
				Toast.makeText(RegisterAty.this, getResources().getString(R.string.input_code), Toast.LENGTH_LONG).show();
				break;
			}
			if (!btn_y.isChecked()) {
				Toast.makeText(RegisterAty.this, getResources().getString(R.string.checke_accord), Toast.LENGTH_LONG).show();
				break;
			}
			
			checkCode();
			break;
			
		case R.id.btn_getver:
			// show() runs before validation, so the hint text appears even when the phone check
			// then fails.
			show();
			
			if (phone.length()==0) {
				Toast.makeText(RegisterAty.this, getResources().getString(R.string.input_phone), Toast.LENGTH_LONG).show();
				break;
			}
			
			if (!Utils.isMobileNO(phone)) {
				Toast.makeText(RegisterAty.this, getResources().getString(R.string.input_phone_error), Toast.LENGTH_LONG).show();
				break;
			}
			// Disabled before the request so repeated taps cannot send duplicate code requests. It
			// is re-enabled on a failed request, a non-200 resultcode or when the countdown finishes.
			btn_getver.setClickable(false);
			randcode();
			
			break;
		}
	}
	
	//返回效果
	@Override
	public void onBackPressed() {
		super.onBackPressed();
		finish();
		overridePendingTransition(0,R.anim.out_to_right);
	}
	
	//获取验证码
	private void randcode() {
		RequestParams params=new RequestParams();
		params.put("account", et_phone.getText().toString());
		params.put("ClientType", "android");
		params.put("DeviceType", "HC");
		
		// The overloads that only call super leave the button unclickable after such responses;
		// only the three onFailure overloads and the JSONObject onSuccess touch it.
		HttpRestClient.post("controller/hc/randcode.php?action=register", params, HttpRestClient.TOKEN, new JsonHttpResponseHandler(){

			@Override
			public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
				super.onFailure(statusCode, headers, throwable, errorResponse);
				Toast.makeText(RegisterAty.this, getResources().getString(R.string.network_overtime), Toast.LENGTH_LONG).show();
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
				
				// resultCode stays 0 when "resultcode" is missing or not an int, which falls into
				// the get_code_error branch on an HTTP 200. When statusCode is not 200, no branch
				// runs and the button stays unclickable.
				int resultCode = 0;
				try {
					resultCode = response.getInt("resultcode");
				} catch (JSONException e) {
					e.printStackTrace();
				}
				
				
				if (statusCode==200) {
					if (resultCode==200) {
						Toast.makeText(RegisterAty.this, getResources().getString(R.string.get_code_ok), Toast.LENGTH_LONG).show();
						
						// The phone field is locked after the countdown starts, so the number
						// cannot change while the sent code is pending; mHandler unlocks it at
						// zero.
						rolltime();
						
						et_phone.setCursorVisible(false);
						et_phone.setFocusableInTouchMode(false);
						et_phone.clearFocus();
						
					}else if (resultCode==202) {
						Toast.makeText(RegisterAty.this, getResources().getString(R.string.customer_exits), Toast.LENGTH_LONG).show();
						btn_getver.setClickable(true);
					}
					else {
						Toast.makeText(RegisterAty.this, getResources().getString(R.string.get_code_error), Toast.LENGTH_LONG).show();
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
	
	//验证码确认
	private void checkCode() {
		// The warning is hidden only when it currently shows the get_code_error text; any other
		// warning text stays as it is.
		if (tv_warn.getText().toString().equals(getResources().getString(R.string.get_code_error))) {
			tv_warn.setVisibility(View.GONE);
		}
		
		RequestParams params=new RequestParams();
		params.put("account", et_phone.getText().toString());
		params.put("verifycode", et_code.getText().toString());
		params.put("ClientType", "android");
		params.put("DeviceType", "HC");
		
		HttpRestClient.get("controller/hc/checkcode.php?action=register", params, HttpRestClient.TOKEN, new JsonHttpResponseHandler(){

			@Override
			public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
				super.onFailure(statusCode, headers, throwable, errorResponse);
				Toast.makeText(RegisterAty.this, getResources().getString(R.string.network_overtime), Toast.LENGTH_LONG).show();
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
				
				
				// On 200 and 200, the phone, the code and the button's current text are passed on,
				// and this screen finishes. That text is either the remaining seconds or the
				// get_code label. Any other resultcode shows input_code_error in red and keeps the
				// user here.
				if (statusCode==200) {
					if (resultCode == 200) {
						Intent intent=new Intent();
						intent.setClass(RegisterAty.this, Set_PasswordAty.class);
						intent.putExtra("phone", et_phone.getText().toString());
						intent.putExtra("code", et_code.getText().toString());
						intent.putExtra("btn_register", btn_getver.getText().toString());
						startActivity(intent);
						overridePendingTransition(R.anim.in_from_right,R.anim.no); 
						finish();
					}else {
						tv_warn.setVisibility(View.VISIBLE);
						tv_warn.setText(R.string.input_code_error);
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

	//提示
	private void show() {
		tv_warn.setVisibility(View.VISIBLE);
		tv_warn.setText(getResources().getString(R.string.register_text));
		tv_warn.setTextColor(Color.BLACK);
	}
	
	
	//60秒计时
		Handler mHandler=new Handler(){

			@SuppressWarnings("deprecation")
			@Override
			public void handleMessage(Message msg) {
				try {
					if (Integer.parseInt(btn_getver.getText().toString().trim())!=0) {
						btn_getver.setText(""+(Integer.parseInt(btn_getver.getText().toString().trim())-1) );
						isStop=false;
					}else{
						isStop=true;
						btn_getver.setBackgroundDrawable(getResources().getDrawable(R.drawable.btn_info_selector));
						btn_getver.setText(getResources().getString(R.string.get_code));
						btn_getver.setTextColor(Color.WHITE);
						btn_getver.setClickable(true);
						show();
						
						et_phone.setCursorVisible(true);
						et_phone.setFocusableInTouchMode(true);
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
				
			}
			
		};
		//线程
		public class AsyTas implements Runnable {

			@Override
			public void run() {
				// Each pass sleeps one second and then posts message 1. isStop is checked only
				// between passes, so one more tick can be posted after mHandler sets it. The loop
				// also ends once the activity is finishing.
				while (!isStop && !isFinishing()) {
					try {
						Thread.sleep(1000);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
					mHandler.obtainMessage(1).sendToTarget();
				}
				
			}
			
		}
		
        //60秒定时器
		public void rolltime() {
			btn_getver.setBackgroundDrawable(getResources().getDrawable(R.drawable.button_bg1_shapa));
			btn_getver.setTextColor(Color.WHITE);
			
			// The button text doubles as the counter; mHandler reads it back on every tick, so 60
			// gives 60 decrements before the reset tick.
			btn_getver.setText("60");
			
			isStop=false;
        	AsyTas asyTas=new AsyTas();
			Thread thread=new Thread(asyTas);
			thread.start();
		}

		
		//注册协议
		public void on_use_agreement(View view){
			Intent intent=new Intent();
			intent.setClass(this, Use_AgreementAty.class);
			startActivity(intent);
		}

}
