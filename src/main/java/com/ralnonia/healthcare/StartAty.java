/*
 * Splash screen that decides where the app starts. onCreate warns when there is no network, starts
 * the push SDK, and reads the guide flag and any user saved as JSON under "user_info". A restored
 * user is installed in MApplication and refreshed by login() in the background. A separate AsyTas
 * thread waits, then opens the guide, the main screen or the login screen and finishes this
 * activity. login() and AsyTas share user_old, so the password it holds when AsyTas checks it
 * decides between the main and login screens.
 */
package com.ralnonia.healthcare;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.widget.Toast;

import com.google.gson.Gson;
import com.igexin.sdk.PushManager;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.umeng.analytics.MobclickAgent;
import com.ralnonia.healthcare.net.HttpRestClient;
import com.ralnonia.healthcare.net.NetworkUtil;
import com.ralnonia.healthcare.obj.User;
import com.ralnonia.healthcare.utils.Utils;

import org.apache.http.Header;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class StartAty extends Activity {
	private final String mPageName = "StartAty";
	User user;
	/**
	 * The same object is passed to MApplication.setUser, so clearing its password in login() is
	 * seen both by MApplication and by AsyTas.
	 */
	private User user_old = null;//本地保存的用户数据
	
	long starttime;
	/**
	 * "0", the default when nothing is stored, or "" means the guide has not been shown yet.
	 */
	String is_guide = "";
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.start);
		starttime = System.currentTimeMillis();
		if (!NetworkUtil.isNetworkAvailable(this)) {
			Toast.makeText(this,getResources().getString(R.string.network_error),Toast.LENGTH_LONG).show();
		}
		// SDK初始化，第三方程序启动时，都要进行SDK初始化工作
		PushManager.getInstance().initialize(getApplicationContext());
		
		SharedPreferences sp = getSharedPreferences("user_guide", MODE_PRIVATE);
		is_guide = sp.getString("guide","0");
		
		SharedPreferences sp_info = getSharedPreferences("user_info",MODE_PRIVATE);
		String user_info = sp_info.getString("user", "");
		// login() runs only when a saved user exists; with none, user_old stays null and AsyTas
		// goes to the login screen or the guide.
		if (!user_info.equals("")) {
			Gson gson = new Gson();
			user = gson.fromJson(user_info, User.class);
			user_old = user;
			MApplication.setUser(user_old);
			login();
		}
		// Runs on a plain Thread so the wait does not block the UI thread; it starts whether or
		// not the login request has answered.
		AsyTas asyTas = new AsyTas();
		Thread thread = new Thread(asyTas);
		thread.start();
		  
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
	public class AsyTas implements Runnable{
		@Override
		public void run() {
			long endtime = System.currentTimeMillis();
			// Sleeps only when fewer than 2000 ms have passed since onCreate recorded starttime.
			if ((endtime- starttime) < 2000) {
				long time = 2000 - endtime;
				try {
					Thread.sleep(starttime + time);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}
			// 跳进主页面
			if (!is_guide.equals("0")&&!is_guide.equals("")) {// 非第一次安装登录
				// The main screen opens only for a saved user with a non-empty password. login()
				// empties it on result 209 or 213, which sends the user to LoginAty if that
				// happens before this check.
				if(user_old != null&&!"".equals(user_old.getPassword())){//跳主页面 
					MApplication.reportUser=user;
					Intent intent = new Intent();
					intent.setClass(StartAty.this.getApplicationContext(),HealthCareAty.class);
					StartAty.this.startActivity(intent);
					overridePendingTransition(R.anim.in_from_right, R.anim.no);
				}else{//跳登陆页面
                    Intent intent = new Intent();
                    intent.setClass(StartAty.this.getApplicationContext(),LoginAty.class);
                    StartAty.this.startActivity(intent);
                } 
			} else {// 第一次安装登录
				go_Guide();
			}
			// Removes the splash from the back stack after either branch; go_Guide also finishes
			// it.
			StartAty.this.finish();
			
		}
	}
	/**
	 * Needs user_old to be non-null, which holds because onCreate calls this only after restoring
	 * it. The password is hashed as account + "&healthcare&" + password, the same format the
	 * password-change screen uses.
	 */
	private void login()
	{
		RequestParams   params=new RequestParams();
		params.put("account", user_old.getAccount());
		params.put("password", Utils.stringMD5(user_old.getAccount() + "&healthcare&" + user_old.getPassword()));
		params.put("ClientID", user_old.getCid());
		params.put("ClientType", "android");
		params.put("DeviceType", "HC");
		HttpRestClient.post("controller/hc/login.php", params,
				HttpRestClient.TOKEN,new JsonHttpResponseHandler() {
					@Override
					public void onFailure(int statusCode, Header[] headers,Throwable throwable,JSONObject errorResponse) {
						super.onFailure(statusCode, headers, throwable,	errorResponse);
					}
					@Override
					public void onFailure(int statusCode, Header[] headers,	String responseString, Throwable throwable) {
						super.onFailure(statusCode, headers, responseString,throwable);
					}
					@Override
					public void onFailure(int statusCode, Header[] headers,	Throwable throwable, JSONArray errorResponse) {
						super.onFailure(statusCode, headers, throwable,	errorResponse);
					}
					@Override
					public void onSuccess(int statusCode, Header[] headers,JSONArray response) {
						super.onSuccess(statusCode, headers, response);
					}
					@Override
					public void onSuccess(int statusCode, Header[] headers,String responseString) {
						super.onSuccess(statusCode, headers, responseString);
					}
					@Override
					public void onSuccess(int statusCode, Header[] headers,JSONObject response) {
						int resultCode = 0;
						// Stays 0 when device_count is missing or not a number, which takes the
						// no-device branch and sets the MAC to "".
						int _count = 0;
						try {
							resultCode = response.getInt("resultcode");
						} catch (JSONException e) {
							e.printStackTrace();
						}
						if (statusCode==200) {
							if (resultCode==200) {
								User user = new User();
								// Required fields use getString, which throws when a key is
								// missing; the outer catch then returns, leaving the locally saved
								// user in place. Optional numbers fall back to 0 and the avatar to
								// "".
								try {
									//1.获取User数据
									JSONObject _info = response.getJSONObject("info");//取出用户信息
									try {
										_count =  Integer.parseInt(response.getString("device_count"));//设备数量
									} catch (Exception e) {
									}
									user.setUid(_info.getString("uid"));
									user.setCid(_info.getString("cid"));
									user.setNickname(_info.getString("nickname"));
									// Copied from the saved user, not the response, so the plain
									// password stays available for the next hashed login and for
									// the password check in AsyTas.
									user.setPassword(user_old.getPassword());//为了判断密码，未进行MD5加密
									user.setTruename(_info.getString("truename"));
									try {
										user.setAvatar(_info.getString("avatar"));
									} catch (Exception e) {
										user.setAvatar("");
									}
									try {
										user.setAge(Integer.parseInt(_info.getString("age")));
									} catch (Exception e) {
										user.setAge(0);
									}
									try {
										user.setHeight(Integer.parseInt(_info.getString("height")));
									} catch (Exception e) {
										user.setHeight(0);
									}
									try {
										user.setWeight(Integer.parseInt(_info.getString("weight")));
									} catch (Exception e) {
										user.setWeight(0);
									}
									try {
										user.setHr_max(Integer.parseInt(_info.getString("hr_max")));
									} catch (Exception e) {
										user.setHr_max(0);
									}
									try {
										user.setHr_min(Integer.parseInt(_info.getString("hr_min")));
									} catch (Exception e) {
										user.setHr_min(0);
									}
									try {
										user.setRr_max(Integer.parseInt(_info.getString("rr_max")));
									} catch (Exception e) {
										user.setRr_max(0);
									}
									try {
										user.setRr_min(Integer.parseInt(_info.getString("rr_min")));
									} catch (Exception e) {
										user.setRr_min(0);
									}
									user.setSex(_info.getString("sex"));
									user.setBirdthday(_info.getString("birthday"));
									user.setCustomer_type(_info.getString("customer_type"));
									user.setMobile(_info.getString("mobile"));
									user.setAccount(_info.getString("account"));
									user.setTel(_info.getString("tel"));
									user.setEmail(_info.getString("email"));
									user.setAddress(_info.getString("address"));
									try {
										user.setIs_notify("0");
									} catch (Exception e) {
									}
								} catch (Exception e) {
									e.printStackTrace();
									return;//用户数据不全时保留本地保存的用户
								}
	
								JSONArray _deviceList;
								if (_count != 0) {
									try {
										_deviceList = response.getJSONArray("device_list");//关联手环的详细
										// Each device overwrites the MAC and device type, so with
										// several devices the last entry in device_list wins; an
										// error part-way keeps whatever was set so far.
										for (int i = 0; i < _deviceList.length(); i++) {
											JSONObject _device = _deviceList.getJSONObject(i);
											try {
												user.setMac(_device.getString("device_mac"));
											} catch (Exception e) {
											}
											try {
												user.setDevice_type(Integer.parseInt(_device.getString("device_type")));
											} catch (Exception e) {
											}
										}
									} catch (Exception e) {
									}
								} else {
									user.setMac("");
								}
								// Comparing the two Gson serialisations detects a change in any
								// field; only then is the new user installed and saved, otherwise
								// MApplication keeps user_old.
								Gson gson = new Gson();
								String user_str = gson.toJson(user);//新用户数据转为jsom
								gson = new Gson();
								String user_str_old = gson.toJson(user_old);
								if (!user_str.equals(user_str_old)) {//新旧数据不同
									MApplication.setUser(user);//存储到appliction中
									Utils.saveUserInfo(StartAty.this.getApplicationContext());
								}
							} else if(resultCode==209||resultCode==213){//密码错误 或者 客户信息错误
								// Mutates the shared user_old, so MApplication and AsyTas both see
								// an empty password and the start goes to the login screen.
								user_old.setPassword("");//清空密码
								MApplication.setUser(user_old);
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
	 * Used for the first-run branch and called from the AsyTas thread, which calls finish again
	 * afterwards.
	 */
	public void go_Guide() {
		Intent intent = new Intent();
		intent.setClass(getApplicationContext(), GuideAty.class);
		startActivity(intent);
		overridePendingTransition(R.anim.in_from_right, R.anim.no);
		finish();
	}
	
}
