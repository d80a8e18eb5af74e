/*
 * Lets the logged-in user change their password. Each of the three input fields is filtered and
 * shows a tick once its content is 6 to 12 characters long; for the confirmation field it must
 * also equal the new password. The submit button repeats those checks in order and builds a map
 * with the account, old and new password and client tags, which it passes to UpdatePwd. UpdatePwd
 * hashes both passwords with the account and posts them. A result of 200 blanks the saved
 * password, clears the current user and closes the screen; results 208 and 209 are shown in
 * err_edit.
 */
package com.ralnonia.healthcare;

import android.app.Activity;
import android.content.SharedPreferences;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputFilter;
import android.text.Spanned;
import android.text.TextWatcher;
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

import java.util.HashMap;
import java.util.Map;

import org.apache.http.Header;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Set_PwdUpdateAty extends Activity {
	/**
	 * Page key given to MobclickAgent in both onResume and onPause, so the start and end calls are
	 * paired under the same name.
	 */
	private final String mPageName = "Set_PwdUpdateAty";
	EditText old_pwd_text;
	EditText new_pwd_text;
	EditText new_pwd_text_clm;
	TextView err_edit;
	Button tv_next;//点击提交：校验密码并请求修改
	/**
	 * Set on all three password fields. It caps input at 20 characters. For each inserted chunk it
	 * returns "", dropping it, when Utils.isCN reports true, and otherwise keeps the chunk as
	 * typed. The cap is looser than the 6–12 rule checked on submit, so 13 to 20 characters can be
	 * typed but are then rejected with an error.
	 */
	InputFilter[] mInputFilter = { new InputFilter.LengthFilter(20), new InputFilter() {
		@Override
		public CharSequence filter(CharSequence source, int start, int end,
				Spanned dest, int dstart, int dend) {
			return Utils.isCN(source.toString())?"":source;
		}
	}};
	/**
	 * Tick shown at the right of a field that passes its check; initView gives it bounds once,
	 * since setCompoundDrawables draws a drawable at its current bounds.
	 */
	Drawable edit_success;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.set_pwd_update_info);
		initView();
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
	public void initView() {
		err_edit=(TextView)findViewById(R.id.err_edit);
		tv_next=(Button)findViewById(R.id.tv_next);
		// The listener is attached before the EditText fields are looked up further down; this
		// works because a click can only arrive after initView has returned.
		tv_next.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Checks run in order: old password, new password, confirmation, then equality.
				// Only the first failure is shown; e.g. an old password "abc" (3 chars) shows
				// input_old_password even if the new fields are also wrong.
				int old_pwd_len=old_pwd_text.getText().toString().length();
				if(old_pwd_len<=12&&old_pwd_len>=6){
				int new_pwd_len=new_pwd_text.getText().toString().length();
				if(new_pwd_len<=12&&new_pwd_len>=6){
					int new_pwd_clm_len=new_pwd_text_clm.getText().toString().length();
					String new_pwd_txt=new_pwd_text.getText().toString();//新密码
					String new_pwd_clm_txt=new_pwd_text_clm.getText().toString();//确认密码
					if(new_pwd_clm_len<=12&&new_pwd_clm_len>=6){
						if(!(new_pwd_txt.equals(new_pwd_clm_txt))){
							err_edit.setVisibility(View.VISIBLE);
							err_edit.setText(R.string.new_old_psw_not_same);
						}else{
							err_edit.setVisibility(View.GONE);
							// Trimming happens after the length check, so a new password "  abcd
							// " (8 chars) passes and is sent as "abcd"; the old password is sent
							// untrimmed.
							String newpwd=new_pwd_txt.trim();//新密码，与登录一样去掉首尾空格
							String oldpwd=old_pwd_text.getText().toString();//原来密码
							// These keys are exactly the ones UpdatePwd reads back; renaming one
							// on only one side sends null for that parameter.
							Map<String, String>	   mapAcction=new HashMap<String, String>();
							mapAcction.put("account", MApplication.getCurrentUser().getAccount());
							mapAcction.put("oldpassword", oldpwd);
							mapAcction.put("newpassword", newpwd);
							mapAcction.put("ClientType","android");
							mapAcction.put("DeviceType","HC");
							UpdatePwd(mapAcction);
						}
					}else{
						err_edit.setVisibility(View.VISIBLE);
						err_edit.setText(R.string.input_clam_password_error);
					}
				}else{
					err_edit.setVisibility(View.VISIBLE);
					err_edit.setText(R.string.input_new_password_num);
				}
				}else{
					err_edit.setVisibility(View.VISIBLE);
					err_edit.setText(R.string.input_old_password);
				}
			}
		});
		old_pwd_text=(EditText)findViewById(R.id.old_pwd_text);
		new_pwd_text=(EditText)findViewById(R.id.new_pwd_text);
		new_pwd_text_clm=(EditText)findViewById(R.id.new_pwd_text_clm);
		old_pwd_text.setFilters(mInputFilter);
		new_pwd_text.setFilters(mInputFilter);
		new_pwd_text_clm.setFilters(mInputFilter);
		edit_success=getResources().getDrawable(R.drawable.edit_success);
		edit_success.setBounds(0, 0, edit_success.getMinimumWidth(), edit_success.getMinimumHeight());
		// The watchers only toggle the tick and never touch err_edit, so an error message stays
		// visible until the next submit.
		old_pwd_text.addTextChangedListener(new TextWatcher() {
			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {}
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
			}
			@Override
			public void afterTextChanged(Editable s) {
				int old_pwd_len=old_pwd_text.getText().toString().length();
				if(old_pwd_len<=12&&old_pwd_len>=6){
					old_pwd_text.setCompoundDrawables(null, null, edit_success,null);
				}else{
					old_pwd_text.setCompoundDrawables(null, null, null,null);
				}
			}
		});
		new_pwd_text.addTextChangedListener(new TextWatcher() {
			@Override
			public void onTextChanged(CharSequence s, int start, int before,	int count) {}
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,	int after) {
			}
			@Override
			public void afterTextChanged(Editable s) {
				int new_pwd_len=new_pwd_text.getText().toString().length();
				if(new_pwd_len<=12&&new_pwd_len>=6){
					new_pwd_text.setCompoundDrawables(null, null, edit_success,null);
				}else{
					new_pwd_text.setCompoundDrawables(null, null, null,null);
				}
			}
		});
		new_pwd_text_clm.addTextChangedListener(new TextWatcher() {
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {}
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
			@Override
			public void afterTextChanged(Editable s) {
				// The confirmation tick also depends on the new-password field, but it is
				// re-evaluated only when this confirmation field itself changes.
				int new_pwd_clm_len=new_pwd_text_clm.getText().toString().length();
				String new_pwd_txt=new_pwd_text.getText().toString();//新密码
				String new_pwd_clm_txt=new_pwd_text_clm.getText().toString();//确认密码
				if(new_pwd_clm_len<=12&&new_pwd_clm_len>=6){
					if(new_pwd_txt.equals(new_pwd_clm_txt)){
						new_pwd_text_clm.setCompoundDrawables(null, null, edit_success,null);
					}else{
						new_pwd_text_clm.setCompoundDrawables(null, null, null,null);
					}
				}else{
					new_pwd_text_clm.setCompoundDrawables(null, null, null,null);
				}
			}
		});
	}
	/**
	 * Both passwords go out as MD5 of account + "&healthcare&" + password; e.g. account "user1"
	 * with old password "abc123" sends MD5("user1&healthcare&abc123"). StartAty builds its login
	 * request with the same string format.
	 */
	public void UpdatePwd(final Map<String, String> mapAcction) {
		RequestParams params=new RequestParams();
		params.put("account", mapAcction.get("account"));
		params.put("password", Utils.stringMD5(mapAcction.get("account")+"&healthcare&"+mapAcction.get("oldpassword")));
		params.put("newpassword", Utils.stringMD5(mapAcction.get("account")+"&healthcare&"+mapAcction.get("newpassword")));
		params.put("ClientType", mapAcction.get("ClientType"));
		params.put("DeviceType", mapAcction.get("DeviceType"));
		HttpRestClient.post("controller/hc/changepassword.php", params, HttpRestClient.TOKEN,new JsonHttpResponseHandler() {
			@Override
			public void onFailure(int statusCode, Header[] headers,
					Throwable throwable,JSONObject errorResponse) {
				super.onFailure(statusCode, headers, throwable, errorResponse);
				// Only status 0, where no HTTP response came back, shows the timeout toast; other
				// failures return without any message.
				if(statusCode==0){
					Toast.makeText(Set_PwdUpdateAty.this,Set_PwdUpdateAty.this.getResources().getString(R.string.network_overtime),Toast.LENGTH_LONG).show();
				}
			}
			@Override
			public void onFailure(int statusCode, Header[] headers,
					String responseString, Throwable throwable) {
				super.onFailure(statusCode, headers, responseString, throwable);
			}
			@Override
			public void onFailure(int statusCode, Header[] headers,
					Throwable throwable, JSONArray errorResponse) {
				super.onFailure(statusCode, headers, throwable, errorResponse);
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
			public void onSuccess(int statusCode, Header[] headers,JSONObject response) {
				Log.d("HC", String.valueOf(statusCode));
				// Stays 0 when "resultcode" is missing or not an int, which matches none of the
				// branches below, so nothing is shown.
				int resultCode = 0;
				try {
					resultCode = response.getInt("resultcode");
				} catch (JSONException e) {
					e.printStackTrace();
				}
				if (statusCode==200) {
					if (resultCode== 200) {
						Toast.makeText(Set_PwdUpdateAty.this,Set_PwdUpdateAty.this.getResources().getString(R.string.rset_password_ok_new_psw_login),Toast.LENGTH_LONG).show();
						// The new plain password is set on the current user just before that user
						// is cleared further down.
						MApplication.getCurrentUser().setPassword(mapAcction.get("newpassword"));
						err_edit.setVisibility(View.GONE);
						// Keeps the account in "user_login" but blanks "user_pwd", so the stored
						// login no longer holds a password after the change.
						SharedPreferences sp = getSharedPreferences("user_login", MODE_PRIVATE);
						SharedPreferences.Editor editor_= sp.edit();
						editor_.putString("user_account",MApplication.getCurrentUser().getAccount());
						editor_.putString("user_pwd", "");
						editor_.commit();
						MApplication.setUser(null);
						finish();
						overridePendingTransition(0, R.anim.out_to_right);
					} else if(resultCode==209){
						err_edit.setVisibility(View.VISIBLE);
						err_edit.setText(R.string.input_old_password_error);
					}else if(resultCode==208){
						err_edit.setVisibility(View.VISIBLE);
						err_edit.setText(R.string.new_psw_not_old_psw);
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
	 * Click handler with the signature Android uses for android:onClick; it closes the screen with
	 * the same slide-out animation as the back key.
	 */
	public void on_back_btn(View view) {
		finish();
		overridePendingTransition(0, R.anim.out_to_right);
	}
	@Override
	public void onBackPressed() {
		super.onBackPressed();
		finish();
		// Replaces the default exit animation with out_to_right.
		overridePendingTransition(0, R.anim.out_to_right);
	}
}
