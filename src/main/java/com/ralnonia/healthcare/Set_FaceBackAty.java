/*
 * Sends the trimmed, non-empty feedback text with the current user's account to the feedback
 * endpoint. Success, meaning HTTP status and resultcode both 200, shows a thanks message and
 * closes the screen. Any other result shows an error and keeps the text for another try, and a
 * network failure shows a timeout message.
 */
package com.ralnonia.healthcare;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.umeng.analytics.MobclickAgent;
import com.ralnonia.healthcare.net.HttpRestClient;

import org.apache.http.Header;
import org.json.JSONException;
import org.json.JSONObject;

/*
 * 意见反馈
 */
public class Set_FaceBackAty extends Activity {
	private final String mPageName = "Set_FaceBackAty";
	EditText faceback_text;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.set_faceback_info);
		faceback_text = (EditText) findViewById(R.id.faceback_text);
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

	// 提交反馈
	public void on_send_faceback(View view) {
		String content = faceback_text.getText().toString().trim();
		if (content.length() == 0) {
			Toast.makeText(this, getResources().getString(R.string.faceback_not_null), Toast.LENGTH_LONG).show();
			return;
		}
		RequestParams params = new RequestParams();
		// getCurrentUser returns whatever was last set, so this screen needs a logged-in user.
		params.put("account", MApplication.getCurrentUser().getAccount());
		params.put("content", content);
		params.put("ClientType", "android");
		params.put("DeviceType", "HC");
		HttpRestClient.post("controller/hc/feedback.php", params, HttpRestClient.TOKEN, new JsonHttpResponseHandler() {
			@Override
			public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
				super.onFailure(statusCode, headers, throwable, errorResponse);
				Toast.makeText(Set_FaceBackAty.this, getResources().getString(R.string.network_overtime), Toast.LENGTH_LONG).show();
			}

			@Override
			public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
				// A missing resultcode leaves 0, which takes the error branch.
				int resultCode = 0;
				try {
					resultCode = response.getInt("resultcode");
				} catch (JSONException e) {
					e.printStackTrace();
				}
				if (statusCode == 200 && resultCode == 200) {
					Toast.makeText(Set_FaceBackAty.this, getResources().getString(R.string.faceback_ok), Toast.LENGTH_LONG).show();
					finish();
					overridePendingTransition(0, R.anim.out_to_right);
				} else {
					Toast.makeText(Set_FaceBackAty.this, getResources().getString(R.string.faceback_error), Toast.LENGTH_LONG).show();
				}
			}
		});
	}
}
