/*
 * Lets the user claim a coupon amount by entering an account name, which is posted together with
 * the current user's device mac. The amount arrives as the "receive_coupons" intent extra and is
 * shown through a formatted string. on_receive_btn checks the entered name, and
 * Coupon_Back_Account sends it; the screen closes only when the JSON resultcode is 200.
 */
package com.ralnonia.healthcare;

import android.app.Activity;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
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

public class Receive_CouponsAty extends Activity
{
	private final String mPageName = "Receive_CouponsAty";
	private EditText ali_account;
	private TextView re_cps_tv;
	private Button btn_receive;
	/**
	 * Holds the amount as text from the intent; initViews parses it as an integer.
	 */
	private String re_monny;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.receive_coupons);
		try
		{
			// A non-String extra throws on the cast, and the amount falls back to "0".
			re_monny = (String) getIntent().getSerializableExtra("receive_coupons");
		}
		catch (Exception e)
		{
			re_monny = "0";
		}
		initViews();
	}

	private void initViews()
	{
		ali_account = (EditText) findViewById(R.id.ali_accout);
		re_cps_tv = (TextView) findViewById(R.id.re_cps_tv);
		btn_receive = (Button) findViewById(R.id.btn_receive);
		// The parsed amount fills the re_cps_tv_1 format, e.g. "50" is inserted as the integer 50.
		re_cps_tv.setText(getResources().getString(R.string.re_cps_tv_1, Integer.parseInt(re_monny)));
	}

	@Override
	protected void onResume()
	{
		super.onResume();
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

	public void on_back_btn(View view)
	{
		finish();
		overridePendingTransition(0, R.anim.out_to_right);
	}

	public void on_receive_btn(View view)
	{
		String aliww = ali_account.getText().toString().trim();
		// Input is trimmed first, so a name of only spaces counts as empty and shows put_ali_err.
		if (aliww.equals(""))
		{
			Toast.makeText(getApplicationContext(), getResources().getString(R.string.put_ali_err), Toast.LENGTH_LONG).show();
		}
		else if (!Utils.isAliww(aliww) && aliww.charAt(0) != '_')
		{
			// Sent only when Utils.isAliww returns false and the first character is not '_'; any
			// name starting with '_', e.g. "_abc", gets put_aliww_err.
			Coupon_Back_Account();
		}
		else
		{
			Toast.makeText(getApplicationContext(), getResources().getString(R.string.put_aliww_err), Toast.LENGTH_LONG).show();
		}
	}
	@Override
	public void onBackPressed(){
		super.onBackPressed();
		finish();
		overridePendingTransition(0, R.anim.out_to_right);
	}

	public void Coupon_Back_Account()
	{
		RequestParams params = new RequestParams();
		// The device id is the mac of MApplication's current user, not anything entered on this
		// screen; the account field is trimmed again here.
		params.put("device_id", MApplication.getCurrentUser().getMac());
		params.put("aliwangwang", ali_account.getText().toString().trim());
		params.put("ClientType", "android");
		params.put("DeviceType", "HC");
		HttpRestClient.post("controller/hc/coupon_back_account.php", params, HttpRestClient.TOKEN, new JsonHttpResponseHandler()
		{
			@Override
			public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse)
			{
				// Failures only log or pass to the superclass; the user sees no message.
				super.onFailure(statusCode, headers, throwable, errorResponse);
			}

			@Override
			public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable)
			{
				// Logs the raw error body for non-JSON failures.
				Log.d("error", responseString);
				super.onFailure(statusCode, headers, responseString, throwable);
			}

			@Override
			public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONArray errorResponse)
			{
				Log.d("error", errorResponse.toString());
				super.onFailure(statusCode, headers, throwable, errorResponse);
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
				// Stays 0 if "resultcode" is absent or unreadable, which matches none of the
				// branches below.
				int resultCode=0;
				try {
					resultCode = response.getInt("resultcode");
				} catch (JSONException e) {
					e.printStackTrace();
				}
				if (statusCode == 200)
				{
					if (resultCode == 200)
					{
						// On 200 the screen closes and the receive_ok toast is shown through the
						// application context.
						finish();
						overridePendingTransition(0, R.anim.out_to_right);
						Toast.makeText(getApplicationContext(), getResources().getString(R.string.receive_ok), Toast.LENGTH_LONG).show();
					}
					else if (resultCode == 206)
					{
						// Codes 206 and 218 are only logged; any other code, or a non-200 status,
						// does nothing visible.
						Log.e("206", "参数错误");
					}
					else if (resultCode == 218)
					{
						Log.e("218", "TOKEN失效");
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
}
