/*
 * Lets the signed-in user change their nickname, height, weight, birthday and avatar, then sends
 * the changes to the server. initView fills the labels from MApplication.getCurrentUser(). Each
 * bottom dialog edits only its on-screen label, and on_save_user_info later parses those labels
 * back into numbers before updateInfo posts them. Wheel-based dialogs share the listener fields
 * and the CmText label fields, so a listener can only run after its dialog has set those views.
 * For the avatar, a gallery pick (100) or a camera shot (300) goes to a crop step (200), and the
 * cropped image is saved to the cache and uploaded by updateAvatar.
 */
package com.ralnonia.healthcare;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.text.Editable;
import android.text.TextWatcher;
import android.text.format.Time;
import android.util.Log;
import android.view.Display;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.AnticipateOvershootInterpolator;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.umeng.analytics.MobclickAgent;
import com.ralnonia.healthcare.net.HttpRestClient;
import com.ralnonia.healthcare.obj.User;
import com.ralnonia.healthcare.utils.Utils;
import com.ralnonia.healthcare.view.RoundImageView;
import com.ralnonia.healthcare.wheel.widget.NumericWheelAdapter;
import com.ralnonia.healthcare.wheel.widget.OnWheelChangedListener;
import com.ralnonia.healthcare.wheel.widget.WheelView;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.InputStream;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.apache.http.Header;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Set_UserInfoAty extends Activity {
	
	/**
	 * Round avatar view; written by initView, by the ImgAsyak download result and by the
	 * onSetUserPic overloads.
	 */
	RoundImageView head_img = null;
	TextView nick_name;
	TextView user_height;
	TextView user_weight;
	TextView user_account;
	TextView user_borthday;
	int crop = 180;
	
	EditText _use_name_text;
	Button _use_name_btn;
	TextView _user_name_cmd_text_title;
	
	WheelView height_cmpassw_1;
	WheelView height_cmpassw_2;
	WheelView height_cmpassw_3;
	
	WheelView weight_cmpassw_1;
	WheelView weight_cmpassw_2;
	WheelView weight_cmpassw_3;
	
	WheelView year_cmpassw;
	WheelView month_cmpassw;
	WheelView day_cmpassw;
	
	/**
	 * Page name reported to MobclickAgent in onResume and onPause.
	 */
	private final String mPageName = "Set_UserInfoAty";
	
	/**
	 * File Uri that the camera is told to write to; set just before the camera intent is started
	 * and read again when request 300 returns.
	 */
	Uri cameraUri = null;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.set_user_info);
		initView();
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Page start/end and resume/pause are reported in matching pairs, so each visible period
		// is recorded once.
		MobclickAgent.onPageStart(mPageName);
		MobclickAgent.onResume(this);
	}
	
	@Override
	protected void onPause() {
		super.onPause();
		MobclickAgent.onPageEnd(mPageName);
		MobclickAgent.onPause(this);
	}
	public void initView(){
		// Every label on this screen starts from the current user's fields; this assumes a user is
		// already signed in.
		User user = MApplication.getCurrentUser();
		nick_name = (TextView) findViewById(R.id.nick_name);
		user_height = (TextView) findViewById(R.id.user_height);
		user_weight = (TextView) findViewById(R.id.user_weight);
		user_account = (TextView) findViewById(R.id.user_account);
		user_borthday = (TextView) findViewById(R.id.user_borthday);
		nick_name.setText(user.getNickname());
		user_account.setText(user.getAccount());
		user_borthday.setText(user.getBirdthday());
		// A stored height or weight of 0 means "not set", so the not-set text is shown instead of
		// "0cm" or "0kg".
		if(user.getHeight()==0){
			user_height.setText(getResources().getString(R.string.not_set));
		}else{
			user_height.setText(user.getHeight()+"cm");
		}
		if(user.getWeight()==0){
			user_weight.setText(getResources().getString(R.string.not_set));
		}else{
			user_weight.setText(user.getWeight()+"kg");
		}
		head_img = (RoundImageView) findViewById(R.id.head_img);
		// The cached avatar is shown first, then a fresh download is started; a missing or empty
		// avatar path falls back to the default drawable.
		if(user.getAvatar()!=null&&!user.getAvatar().equals("")){
			try{
				String dataPath = HttpRestClient.BASE_URL+user.getAvatar();
				// The cache file name is the last path segment of the avatar URL, e.g.
				// ".../a/b/c.jpg" becomes "c.jpg", which is the same name ImgAsyak saves under.
				int last_in = dataPath.lastIndexOf("/")+1;
				dataPath = dataPath.substring(last_in,dataPath.length());
				// If the cache file does not exist, decodeFile gives null; any exception is
				// swallowed so the download below still runs.
				head_img.setImageBitmap(BitmapFactory.decodeFile(getCacheDir().getAbsolutePath()+"/"+dataPath));
			}catch(Exception e){
				
			}
			onSetUserPic(HttpRestClient.BASE_URL+user.getAvatar());
		}else{
			onSetUserPic(R.drawable.user_default_avar);
		}
		head_img.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Bottom sheet offering gallery, camera or cancel; each choice closes the sheet.
				final Dialog dialog = new Dialog(Set_UserInfoAty.this, R.style.dialog);
				View set_heand_view_ =  LayoutInflater.from(Set_UserInfoAty.this).inflate(R.layout.set_head_info_dialog, null);
				set_heand_view_.findViewById(R.id.cencel_set).setOnClickListener(new View.OnClickListener() { 
					@Override
					public void onClick(View v) {
						dialog.cancel();
					}
				});
				set_heand_view_.findViewById(R.id.by_pic).setOnClickListener(new View.OnClickListener() {  
					@Override
					public void onClick(View view) {
						try {
							Intent openAlbumIntent = new Intent(
									Intent.ACTION_GET_CONTENT);
							// Asks for any image from external media; the result comes back to
							// onActivityResult with request code 100.
							openAlbumIntent.setType("image/*");
							openAlbumIntent
									.setDataAndType(
											MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
											"image/*");
							startActivityForResult(openAlbumIntent, 100);
							dialog.cancel();
						} catch (Exception e) {
							
						}
					}
				});
				set_heand_view_.findViewById(R.id.by_camr).setOnClickListener(new View.OnClickListener() {  
					@Override
					public void onClick(View view) {
						try {
							Intent openAlbumIntent = new Intent(
									MediaStore.ACTION_IMAGE_CAPTURE);
							// The camera writes its picture to a fixed file in the root of
							// external storage, so each new shot replaces the previous one.
							File file = new File(Environment.getExternalStorageDirectory() + "/", "canmer.jpg");
							cameraUri = Uri.fromFile(file);
							// 指定摄影内容位置
							openAlbumIntent.putExtra(MediaStore.EXTRA_OUTPUT, cameraUri);
							// Request code 300 tells onActivityResult to crop cameraUri, because a
							// full-size capture with EXTRA_OUTPUT is read from that file rather
							// than from the returned intent.
							startActivityForResult(openAlbumIntent, 300);
							dialog.cancel();
						} catch (Exception e) {
							
						}
					}
				});
				dialog.setContentView(set_heand_view_);
				dialog.getWindow().setGravity(Gravity.BOTTOM);   //此处可以设置dialog显示的位置  
				WindowManager windowManager = getWindowManager(); 
			    Display display = windowManager.getDefaultDisplay(); //为获取屏幕宽、高  
			    android.view.WindowManager.LayoutParams lp = dialog.getWindow().getAttributes();  
			    // Sheet width is 90% of the screen width, e.g. 648 px on a 720 px wide display.
			    lp.width =  display.getWidth()*90/100; //设置宽度  
			    dialog.getWindow().setAttributes(lp);
				dialog.show();
			}
		});
	}
	/**
	 * 
	 * @param uri
	 *            输入文件地址
	 * @param outputX
	 *            裁剪宽
	 * @param outputY
	 *            裁剪高
	 * @param requestCode
	 *            请求码
	 */
	public void cropImage(Uri uri, int outputX, int outputY, int requestCode) {
		// Starts the system crop activity for a square crop; with "return-data" set, the cropped
		// bitmap comes back in the "data" extra, which onActivityResult reads for request 200.
		Intent intent = new Intent("com.android.camera.action.CROP");
		intent.setDataAndType(uri,"image/*");
		intent.putExtra("crop", "true");
		// aspectX , aspectY :宽高的比例
		intent.putExtra("aspectX", 1);
		intent.putExtra("aspectY", 1);
		// outputX,outputY :裁剪图片宽高
		intent.putExtra("outputX", outputX);
		intent.putExtra("outputY", outputY);
		intent.putExtra("outputFormat", "JPEG"); 
		intent.putExtra("noFaceDetection", true); 
		intent.putExtra("return-data", true);
		startActivityForResult(intent, requestCode);
	}
 	
	public void on_logout_acction(View view){
		// Logging out drops the in-memory user and erases every key in the "user_info"
		// preferences, then closes the screen with the slide-out animation.
		MApplication.setUser(null);
		SharedPreferences shared = getSharedPreferences("user_info", MODE_PRIVATE);
		SharedPreferences.Editor editor = shared.edit();
		editor.clear();
		editor.commit();
		finish();
		overridePendingTransition(0, R.anim.out_to_right);
	}
	/**
	 * Save handler: it reads values back from the labels, not from the dialogs, so only values
	 * that reached the labels are sent.
	 */
	public void on_save_user_info(View view){
		User user = MApplication.getCurrentUser();
		user.setNickname(nick_name.getText().toString());
		int height = 0;
		try{
			// Strips the unit and parses the number, e.g. "175cm" gives 175; the not-set text
			// fails to parse and leaves 0, which the check below rejects.
			height = Integer.parseInt(user_height.getText().toString().replace("cm", ""));
		}catch(Exception e){}
		
		int weight = 0;
		try{
			weight = Integer.parseInt(user_weight.getText().toString().replace("kg", ""));
		}catch(Exception e){}
		// Height is checked before weight, so at most one toast is shown, and nothing is sent
		// while either value is 0.
		if(height==0){
			Toast.makeText(Set_UserInfoAty.this,getResources().getString(R.string.height_not_zero), Toast.LENGTH_LONG).show();
		}else if(weight == 0){
			Toast.makeText(Set_UserInfoAty.this,getResources().getString(R.string.weight_not_zero), Toast.LENGTH_LONG).show();
		}else{
			user.setHeight(height);
			user.setWeight(weight);
			
			user.setBirdthday(user_borthday.getText().toString().trim());
			// The current year is taken in the GMT+8 zone.
			Time time = new Time("GMT+8");
			time.setToNow();
			int year = time.year;
			try{
				// Age is counted from the first four characters of the birthday as a year, plus
				// one; e.g. a birth year ten years before the current year gives 11. If the
				// birthday text is shorter or not numeric, the age is left unchanged.
				int year_borth = Integer.parseInt(user_borthday.getText().toString().substring(0,4));
				int age = year-year_borth+1;
				user.setAge(age);
			}catch(Exception e){}
			user.setBirdthday(user_borthday.getText().toString());
			updateInfo(user);
		}
	}
	/**
	 * Uploads the image file named by "uploadedfile" together with the account credentials; the
	 * other keys of the map are not read here.
	 */
	public void updateAvatar(Map<String, String> mapAcction){
		RequestParams params = new RequestParams();
		params.put("account", mapAcction.get("account"));
		// The password field is the MD5 of account, "&healthcare&" and the plain password joined
		// together, the same rule updateInfo uses.
		params.put("password", Utils.stringMD5(mapAcction.get("account")+"&healthcare&"+mapAcction.get("password")));
		try {
			// If the file cannot be opened, the exception is only printed and the request is still
			// posted without the file.
			params.put("uploadfile", new File(mapAcction.get("uploadedfile")),"image/jpg");
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		}
		params.put("ClientType", "android");
		params.put("DeviceType", "HC");
		HttpRestClient.post("controller/hc/avatar.php", params, HttpRestClient.TOKEN,
				new JsonHttpResponseHandler() {
					@Override
					public void onFailure(int statusCode, Header[] headers,
							Throwable throwable, JSONObject errorResponse) {
						super.onFailure(statusCode, headers, throwable,
								errorResponse);
						// Status code 0 is treated as a network timeout; other failures give no
						// message.
						if (statusCode == 0) {
							Toast.makeText(Set_UserInfoAty.this,getResources().getString(R.string.network_overtime), Toast.LENGTH_LONG).show();
						}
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
						// A missing or non-integer "resultcode" leaves 0, so the success branch
						// below is skipped.
						int resultCode = 0;
						try {
							resultCode = response.getInt("resultcode");
						} catch (JSONException e) {
							e.printStackTrace();
						}
						// Only an HTTP 200 with resultcode 200 counts as success; then the new
						// avatar path is stored, the picture is downloaded again and the user is
						// saved to preferences.
						if (statusCode == 200 && resultCode == 200) {
							try {
								MApplication.getCurrentUser().setAvatar(response.getString("imageurl").toString());
								if(MApplication.getCurrentUser().getAvatar()!=null&&!MApplication.getCurrentUser().getAvatar().equals("")){
									onSetUserPic(HttpRestClient.BASE_URL+MApplication.getCurrentUser().getAvatar());
								}
								Utils.saveUserInfo(getApplicationContext());
							} catch (JSONException e) {
								e.printStackTrace();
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
	 * Posts every editable profile field to the modify endpoint; the current user is updated and
	 * saved only when the server confirms.
	 */
	public void updateInfo(final User user){
		RequestParams params = new RequestParams();
		params.put("account", user.getAccount());
		params.put("password", Utils.stringMD5(user.getAccount()+"&healthcare&"+user.getPassword()));
		params.put("ClientID", user.getCid());
		params.put("nickname", user.getNickname());
		params.put("height", user.getHeight());
		params.put("weight", user.getWeight());
		params.put("age", user.getAge());
		params.put("birthday", user.getBirdthday());
		params.put("ClientType", "android");
		params.put("DeviceType", "HC");
		HttpRestClient.post("controller/hc/modify.php", params, HttpRestClient.TOKEN,
				new JsonHttpResponseHandler() {
					@Override
					public void onFailure(int statusCode, Header[] headers,
							Throwable throwable, JSONObject errorResponse) {
						super.onFailure(statusCode, headers, throwable,
								errorResponse);
						// Same timeout rule as the avatar upload: only status 0 shows a message.
						if (statusCode == 0) {
							Toast.makeText(Set_UserInfoAty.this,getResources().getString(R.string.network_overtime), Toast.LENGTH_LONG).show();
						}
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
						int resultCode = 0;
						try {
							resultCode = response.getInt("resultcode");
						} catch (JSONException e) {
							e.printStackTrace();
						}
						// On confirmed success the sent values are copied into the current user
						// before Utils.saveUserInfo stores it.
						if (statusCode == 200 && resultCode == 200) {

							MApplication.getCurrentUser().setNickname(user.getNickname());
							MApplication.getCurrentUser().setWeight(user.getWeight());
							MApplication.getCurrentUser().setHeight(user.getHeight());
							MApplication.getCurrentUser().setAge(user.getAge());
							MApplication.getCurrentUser().setBirdthday(user.getBirdthday());
							Toast.makeText(Set_UserInfoAty.this,getResources().getString(R.string.save_ok), Toast.LENGTH_LONG).show();
							Utils.saveUserInfo(getApplicationContext());
							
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
	public void on_back_btn(View view){
		finish();
		overridePendingTransition(0, R.anim.out_to_right);
	}
	
	/**
	 * Height dialog: the number is split into three digit wheels plus a fixed "cm" column, and the
	 * result is written back only when the dialog is cancelled.
	 */
	public void on_height_dialog(View view){
		final Dialog dialog = new Dialog(this, R.style.dialog);
		View set_heand_view_ = LayoutInflater.from(this).inflate(R.layout.set_height_info_dialog, null);
		dialog.setContentView(set_heand_view_);
		Window window = dialog.getWindow();
	    window.setGravity(Gravity.BOTTOM);
	    Display display = getWindowManager().getDefaultDisplay(); // 为获取屏幕宽、高
	    WindowManager.LayoutParams lp = dialog.getWindow().getAttributes();
	    lp.width = display.getWidth(); // 设置宽度
	    dialog.getWindow().setAttributes(lp);
		dialog.show();
	    // Stored in a field because height_changedListener updates this label while the wheels
	    // turn.
	    height_CmText = (TextView) set_heand_view_.findViewById(R.id.CmText);
	    TextView cmd_text_title  = (TextView) set_heand_view_.findViewById(R.id.cmd_text_title );
	    cmd_text_title.setText(R.string.height);
	    String user_height_txt;
	    // When the label still shows the literal not-set text, the wheels start at 175 cm.
	    if(user_height.getText().toString().equals("未设置")){
	    	user_height_txt = "175cm";
	    }else{
	    	user_height_txt = user_height.getText().toString().trim();
	    }
	    user_height_txt = user_height_txt.replace("cm", "");
	    int user_height_txt_int = Integer.parseInt(user_height_txt);
		// Splits the value into digits for the wheels, e.g. 175 gives hundreds 1, tens 7 and units
		// 5.
		int hundreds = user_height_txt_int/100;
		user_height_txt_int = user_height_txt_int-(hundreds*100);
		int tens = user_height_txt_int/10;
		user_height_txt_int = user_height_txt_int-(tens*10);
		int units = user_height_txt_int;
		height_CmText.setText(user_height_txt+"cm");
		// The hundreds wheel runs 0 to 2 and the other two run 0 to 9, so the dialog can show at
		// most 299.
		initWheel(set_heand_view_, R.id.passw_1, 2,hundreds,"");
		initWheel(set_heand_view_, R.id.passw_2, 9,tens,"");
		initWheel(set_heand_view_, R.id.passw_3, 9,units,"");
		initWheel(set_heand_view_, R.id.passw_4, -1,0,"cm");
		height_cmpassw_1  = (WheelView) set_heand_view_.findViewById(R.id.passw_1);
		// Each of the four columns takes a quarter of the screen width.
		height_cmpassw_1.setLayoutParams(new LinearLayout.LayoutParams(display.getWidth()/4, LinearLayout.LayoutParams.WRAP_CONTENT));
		height_cmpassw_2  = (WheelView) set_heand_view_.findViewById(R.id.passw_2);
		height_cmpassw_2.setLayoutParams(new LinearLayout.LayoutParams(display.getWidth()/4, LinearLayout.LayoutParams.WRAP_CONTENT));
		height_cmpassw_3  = (WheelView) set_heand_view_.findViewById(R.id.passw_3);
		height_cmpassw_3.setLayoutParams(new LinearLayout.LayoutParams(display.getWidth()/4, LinearLayout.LayoutParams.WRAP_CONTENT));
		set_heand_view_.findViewById(R.id.passw_4).setLayoutParams(new LinearLayout.LayoutParams(display.getWidth()/4, LinearLayout.LayoutParams.WRAP_CONTENT));
		dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				// A value of "0cm" is refused with a toast and the previous label is kept.
				if(height_CmText.getText().toString().trim().equals("0cm")){
					Toast.makeText(Set_UserInfoAty.this, getResources().getString(R.string.height_not_zero), Toast.LENGTH_LONG).show();
				}else{
					user_height.setText(height_CmText.getText());
				}
				
			}
		});
	}
	/**
	 * Weight dialog: the same layout and digit split as the height dialog, with 65 kg as the start
	 * value and "kg" as the unit.
	 */
	public void on_weight_dialog(View view){
		final Dialog dialog = new Dialog(this, R.style.dialog);
		View set_heand_view_ = LayoutInflater.from(this).inflate(R.layout.set_height_info_dialog, null);
		dialog.setContentView(set_heand_view_);
		Window window = dialog.getWindow();
	    window.setGravity(Gravity.BOTTOM);
	    Display display = getWindowManager().getDefaultDisplay(); // 为获取屏幕宽、高
	    WindowManager.LayoutParams lp = dialog.getWindow().getAttributes();
	    lp.width = display.getWidth(); // 设置宽度
	    dialog.getWindow().setAttributes(lp);
		dialog.show();
	    // height_changedListener also updates this label, because initWheel attaches that one
	    // listener to every digit wheel.
	    weight_CmText = (TextView) set_heand_view_.findViewById(R.id.CmText);
	    TextView cmd_text_title  = (TextView) set_heand_view_.findViewById(R.id.cmd_text_title );
	    cmd_text_title.setText(R.string.weight);
	    String user_weight_txt ;
	    if(user_weight.getText().toString().equals("未设置")){
	    	user_weight_txt = "65kg";
	    }else{
	    	user_weight_txt = user_weight.getText().toString().trim();
	    }
	    user_weight_txt = user_weight_txt.replace("kg", "");
	    int user_weight_txt_int = Integer.parseInt(user_weight_txt);
		// e.g. 65 gives hundreds 0, tens 6 and units 5.
		int hundreds = user_weight_txt_int/100;
		user_weight_txt_int = user_weight_txt_int-(hundreds*100);
		int tens = user_weight_txt_int/10;
		user_weight_txt_int = user_weight_txt_int-(tens*10);
		int units = user_weight_txt_int;
		weight_CmText.setText(user_weight_txt+"kg");
		
		initWheel(set_heand_view_, R.id.passw_1, 2,hundreds,"");
		initWheel(set_heand_view_, R.id.passw_2, 9,tens,"");
		initWheel(set_heand_view_, R.id.passw_3, 9,units,"");
		initWheel(set_heand_view_, R.id.passw_4, -1,0,"kg");
		weight_cmpassw_1  = (WheelView) set_heand_view_.findViewById(R.id.passw_1);
		weight_cmpassw_1.setLayoutParams(new LinearLayout.LayoutParams(display.getWidth()/4, LinearLayout.LayoutParams.WRAP_CONTENT));
		weight_cmpassw_2  = (WheelView) set_heand_view_.findViewById(R.id.passw_2);
		weight_cmpassw_2.setLayoutParams(new LinearLayout.LayoutParams(display.getWidth()/4, LinearLayout.LayoutParams.WRAP_CONTENT));
		weight_cmpassw_3  = (WheelView) set_heand_view_.findViewById(R.id.passw_3);
		weight_cmpassw_3.setLayoutParams(new LinearLayout.LayoutParams(display.getWidth()/4, LinearLayout.LayoutParams.WRAP_CONTENT));
		set_heand_view_.findViewById(R.id.passw_4).setLayoutParams(new LinearLayout.LayoutParams(display.getWidth()/4, LinearLayout.LayoutParams.WRAP_CONTENT));
		dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				// A value of "0kg" is refused; any other value replaces the weight label.
				if(weight_CmText.getText().toString().trim().equals("0kg")){
					Toast.makeText(Set_UserInfoAty.this, getResources().getString(R.string.weight_not_zero), Toast.LENGTH_LONG).show();
				}else{
					user_weight.setText(weight_CmText.getText());
				}
				
			}
		});
	}
	/**
	 * Birthday dialog with year, month and day wheels; the formatted date is copied to the label
	 * when the dialog is cancelled.
	 */
	public void on_borthday_dialog(View view){
		final Dialog dialog = new Dialog(this, R.style.dialog);
		// Kept in a field because year_month_changedListener rebuilds the day wheel inside this
		// view.
		set_heand_view_borthday = LayoutInflater.from(this).inflate(R.layout.set_height_info_dialog, null);
		dialog.setContentView(set_heand_view_borthday);
		dialog.getWindow().setGravity(Gravity.BOTTOM);
		WindowManager windowManager = getWindowManager(); 
	    Display display = windowManager.getDefaultDisplay(); 
	    android.view.WindowManager.LayoutParams lp = dialog.getWindow().getAttributes();  
	    lp.width = display.getWidth(); //设置宽度  
	    dialog.getWindow().setAttributes(lp);
		dialog.show();
		SimpleDateFormat sdf=new SimpleDateFormat("yyyy-MM-dd"); 
		// The deprecated Date constructor counts years from 1900 and months from 0, so this is 1
		// January of the current year; it is used when the label does not parse as yyyy-MM-dd.
		Date date = new Date(max_year-1900, 0, 1);//未设置生日时与注册时一样从今年1月1日起
		try {
			date = sdf.parse(user_borthday.getText().toString().trim());
		} catch (ParseException e) {
			e.printStackTrace();
		} 
		borthday_CmText = (TextView) set_heand_view_borthday.findViewById(R.id.CmText);
	    TextView cmd_text_title  = (TextView) set_heand_view_borthday.findViewById(R.id.cmd_text_title );
	    cmd_text_title.setText(R.string.borthday);
		// 年份轮的下标从 min_year 开始
		initWheel_year_month(set_heand_view_borthday, R.id.passw_1, max_year, date.getYear()+1900-min_year,getResources().getString(R.string.year));
		// getMonth is 0-based and the day index is getDate() minus 1, both matching wheels whose
		// first item is 1.
		initWheel_year_month(set_heand_view_borthday, R.id.passw_2, 12, date.getMonth(),getResources().getString(R.string.month));
		initWheel_day(set_heand_view_borthday, R.id.passw_3, 31,date.getDate()-1,getResources().getString(R.string.day));
		borthday_CmText.setText(user_borthday.getText().toString().trim());
		year_cmpassw  = (WheelView) set_heand_view_borthday.findViewById(R.id.passw_1);
		// The three date wheels each take a third of the screen width.
		year_cmpassw.setLayoutParams(new LinearLayout.LayoutParams(display.getWidth()/3, LinearLayout.LayoutParams.WRAP_CONTENT));
		month_cmpassw  = (WheelView) set_heand_view_borthday.findViewById(R.id.passw_2);
		month_cmpassw.setLayoutParams(new LinearLayout.LayoutParams(display.getWidth()/3, LinearLayout.LayoutParams.WRAP_CONTENT));
		day_cmpassw  = (WheelView) set_heand_view_borthday.findViewById(R.id.passw_3);
		day_cmpassw.setLayoutParams(new LinearLayout.LayoutParams(display.getWidth()/3, LinearLayout.LayoutParams.WRAP_CONTENT));
		
		dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				// Whatever the wheels last wrote to the label becomes the birthday; no check is
				// done here.
				user_borthday.setText(borthday_CmText.getText().toString().trim());
			}
		});
	}

	/**
	 * Nickname dialog: an edit box prefilled with the current nickname and an OK button that
	 * checks the length.
	 */
	public void on_user_name_dialog(View view){
		final Dialog dialog = new Dialog(this, R.style.dialog);
		View set_heand_view_ = LayoutInflater.from(this).inflate(R.layout.set_user_name_dialog, null);
		_use_name_text = (EditText) set_heand_view_.findViewById(R.id._use_name_text);
		
		_use_name_text.addTextChangedListener(new TextWatcher() {
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				// When exactly one character was added and the text now ends in a space, that
				// space is removed and the cursor moved to the end, so typed trailing spaces do
				// not stay.
				if(count == 1){
					if(s.charAt(s.length()-1)==' '){
						_use_name_text.setText(s.subSequence(0, s.length()-1));
						_use_name_text.setSelection(s.length()-1);
					}
				}
			}
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,int after) {
				
			}
			@Override
			public void afterTextChanged(Editable s) {
				
			}
		});
		_use_name_text.setText(nick_name.getText());
		_use_name_text.setHint(R.string.nickname);
		_use_name_btn = (Button) set_heand_view_.findViewById(R.id._use_name_btn);
		_use_name_btn.setText(R.string.ensure);
		_user_name_cmd_text_title = (TextView) set_heand_view_.findViewById(R.id.cmd_text_title );
		_user_name_cmd_text_title.setText(R.string.nickname);
		dialog.setContentView(set_heand_view_);
		dialog.getWindow().setGravity(Gravity.BOTTOM);
		WindowManager windowManager = getWindowManager(); 
	    Display display = windowManager.getDefaultDisplay(); 
	    android.view.WindowManager.LayoutParams lp = dialog.getWindow().getAttributes();  
	    lp.width = display.getWidth(); //设置宽度  
	    dialog.getWindow().setAttributes(lp);
		dialog.show();
		_use_name_text.setFocusable(true);
		_use_name_text.findFocus();
		_use_name_btn.setOnClickListener(new View.OnClickListener() { 
			@Override
			public void onClick(View v) {
				String nick_name_tx = _use_name_text.getText().toString().trim();
				// Length is checked on the trimmed text (1 to 16 characters), but the label
				// receives the untrimmed text; out-of-range input keeps the dialog open with a
				// toast.
				if(nick_name_tx.length()>=1&&nick_name_tx.length()<=16){
					nick_name.setText(_use_name_text.getText());
					dialog.cancel();
				}else if(nick_name_tx.equals("")){
					Toast.makeText(Set_UserInfoAty.this, getResources().getString(R.string.nickname_not_null), Toast.LENGTH_LONG).show();
				}else if(nick_name_tx.length()>16){
					Toast.makeText(Set_UserInfoAty.this, getResources().getString(R.string.nickname_length_not_long), Toast.LENGTH_LONG).show();
				}
			}
		});
	}
	/**
	 * Shared by all three wheel listeners: it is true only while a listener rebuilds its label,
	 * and a listener entered during that time skips the rebuild.
	 */
	private boolean wheelScrolled = false;
	private Calendar now = Calendar.getInstance();
	/**
	 * The year wheel covers the current year and the 100 years before it.
	 */
	private int max_year = now.get(Calendar.YEAR);
	private int min_year = max_year-100;
	
	/**
	 * Rebuilds the height and weight labels from the digit wheels, dropping leading zeros: wheels
	 * 0,7,5 give "75cm" and 0,0,0 give "0cm".
	 */
	private OnWheelChangedListener height_changedListener = new OnWheelChangedListener() {
		@Override
		public void onChanged(WheelView wheel, int oldValue, int newValue) {
			if (!wheelScrolled) {
				wheelScrolled = true;
				// Each label is updated only once its dialog has been opened; after both dialogs
				// have been opened, a change in either one rewrites both labels from their own
				// wheels.
				if(height_CmText!=null){
					if(height_cmpassw_1.getCurrentItem()!=0){
						height_CmText.setText(height_cmpassw_1.getCurrentItem()+""+height_cmpassw_2.getCurrentItem()+
								""+height_cmpassw_3.getCurrentItem()+"cm");
					}else{
						if(height_cmpassw_2.getCurrentItem()!=0){
							height_CmText.setText(height_cmpassw_2.getCurrentItem()+""+height_cmpassw_3.getCurrentItem()+"cm");
						}else{
							height_CmText.setText(height_cmpassw_3.getCurrentItem()+"cm");
						}
					}
				}
				if(weight_CmText!=null){
					if(weight_cmpassw_1.getCurrentItem()!=0){
						weight_CmText.setText(weight_cmpassw_1.getCurrentItem()+""+weight_cmpassw_2.getCurrentItem()+
								""+weight_cmpassw_3.getCurrentItem()+"kg");
					}else{
						if(weight_cmpassw_2.getCurrentItem()!=0){
							weight_CmText.setText(weight_cmpassw_2.getCurrentItem()+""+weight_cmpassw_3.getCurrentItem()+"kg");
						}else{
							weight_CmText.setText(weight_cmpassw_3.getCurrentItem()+"kg");
						}
					}
				}
				wheelScrolled = false;
			}
		}
	};
	/**
	 * Rebuilds the date label as yyyy-MM-dd when the year or month changes, then resizes the day
	 * wheel to that month's length.
	 */
	private OnWheelChangedListener year_month_changedListener = new OnWheelChangedListener() {
		@Override
		public void onChanged(WheelView wheel, int oldValue, int newValue) {
			
			// Wheel indexes are turned into calendar values: the year adds min_year, while month
			// and day add 1 because their wheels start at 1.
			int index_year = year_cmpassw.getCurrentItem()+min_year;
			int index_month = month_cmpassw.getCurrentItem()+1;
			int index_day = day_cmpassw.getCurrentItem()+1;
			
			if (!wheelScrolled) {
				wheelScrolled = true;
				if(borthday_CmText!=null){
					// An index below 9 means a value of 1 to 9, which gets a leading zero; e.g.
					// month index 2 and day index 4 give "-03-05".
					if(month_cmpassw.getCurrentItem()<9){
						if(day_cmpassw.getCurrentItem()<9){
							borthday_CmText.setText(index_year+"-0"+index_month+"-0"+index_day);
						}else{
							borthday_CmText.setText(index_year+"-0"+index_month+"-"+index_day);
						}
					}else{
						if(day_cmpassw.getCurrentItem()<9){
							borthday_CmText.setText(index_year+"-"+index_month+"-0"+index_day);
						}else{
							borthday_CmText.setText(index_year+"-"+index_month+"-"+index_day);
						}
					}
				}
				wheelScrolled = false;
			}
			int maxday = 31;
			// Gregorian leap-year rule: divisible by 4 but not by 100, or divisible by 400; so a
			// year divisible by 100 but not by 400 gives February 28 days.
			if(((index_year%4==0)&&(index_year%100!=0))||(index_year%400==0)){  
				//闰年  
               if(index_month==2){  
            	   maxday = 29;  
               }else if(index_month==4||index_month==6||index_month==9||index_month==11){
            	   maxday = 30;
               }else{
            	   maxday = 31;   
               }
             }else{  
            	//非闰年  
                if(index_month==2){  
             	   maxday = 28;  
                }else if(index_month==4||index_month==6||index_month==9||index_month==11){
         			maxday = 30;   
            	}else{
            		maxday = 31;  
            	}
             }
			// The day wheel gets a new adapter of 1..maxday with the current day index kept, and
			// then day_cmpassw is looked up again.
			initWheel_day(set_heand_view_borthday, R.id.passw_3, maxday,index_day-1,getResources().getString(R.string.day));
			day_cmpassw  = (WheelView) set_heand_view_borthday.findViewById(R.id.passw_3);
		}
	};
	/**
	 * Keeps the date label in step when only the day wheel moves, using the same zero-padding rule
	 * as year_month_changedListener.
	 */
	private OnWheelChangedListener day_changedListener = new OnWheelChangedListener() {
		@Override
		public void onChanged(WheelView wheel, int oldValue, int newValue) {
			int index_year = year_cmpassw.getCurrentItem()+min_year;
			int index_month = month_cmpassw.getCurrentItem()+1;
			int index_day = day_cmpassw.getCurrentItem()+1;
			if (!wheelScrolled) {
				wheelScrolled = true;
				if(borthday_CmText!=null){
					if(month_cmpassw.getCurrentItem()<9){
						if(day_cmpassw.getCurrentItem()<9){
							borthday_CmText.setText(index_year+"-0"+index_month+"-0"+index_day);
						}else{
							borthday_CmText.setText(index_year+"-0"+index_month+"-"+index_day);
						}
					}else{
						if(day_cmpassw.getCurrentItem()<9){
							borthday_CmText.setText(index_year+"-"+index_month+"-0"+index_day);
						}else{
							borthday_CmText.setText(index_year+"-"+index_month+"-"+index_day);
						}
					}
				}
				wheelScrolled = false;
			}
		}
	};
	/**
	 * 初始化Wheel
	 */
	@SuppressLint("NewApi")
	private void initWheel(View v, int id,int max_cmpassw,int index_cmpassw,String txt) {
		// Sets up a numeric wheel from 0 to max_cmpassw; a non-empty txt is passed to the adapter
		// as a unit label.
		WheelView wheel = getWheel(v, id);
		if(!txt.equals("")){
			wheel.setAdapter(new NumericWheelAdapter(0, max_cmpassw,txt));
		}else{
			wheel.setAdapter(new NumericWheelAdapter(0, max_cmpassw));
		}
		wheel.setCurrentItem(index_cmpassw);
		wheel.addChangingListener(height_changedListener);
		// Wheels with at least 9 choices wrap around; the 0..2 hundreds wheel does not.
		if (max_cmpassw >= 8) {
			wheel.setCyclic(true);
		} else {
			wheel.setCyclic(false);
		}
		wheel.setInterpolator(new AnticipateOvershootInterpolator());
	}
	/**
	 * The year wheel is chosen by comparing txt with the localized "year" string; it spans
	 * min_year to max_cmpassw, and any other wheel spans 1 to max_cmpassw.
	 */
	private void initWheel_year_month(View v, int id,int max_cmpassw,int index_cmpassw,String txt) {
		WheelView wheel = getWheel(v, id);
		if(txt.equals(getResources().getString(R.string.year))){
			wheel.setAdapter(new NumericWheelAdapter(min_year, max_cmpassw,txt));
		}else{
			wheel.setAdapter(new NumericWheelAdapter(1, max_cmpassw,txt));
		}
		wheel.setCurrentItem(index_cmpassw);
		wheel.addChangingListener(year_month_changedListener);
		if (max_cmpassw >= 8) {
			wheel.setCyclic(true);
		} else {
			wheel.setCyclic(false);
		}
		wheel.setInterpolator(new AnticipateOvershootInterpolator());
	}
	private void initWheel_day(View v, int id,int max_cmpassw,int index_cmpassw,String txt) {
		WheelView wheel = getWheel(v, id);
		// Day values start at 1, so the index passed in is the day minus one.
		wheel.setAdapter(new NumericWheelAdapter(1, max_cmpassw,txt));
		wheel.setCurrentItem(index_cmpassw);
		wheel.addChangingListener(day_changedListener);
		if (max_cmpassw >= 8) {
			wheel.setCyclic(true);
		} else {
			wheel.setCyclic(false);
		}
		wheel.setInterpolator(new AnticipateOvershootInterpolator());
	}
	private WheelView getWheel(View v,int id) {
		return (WheelView) v.findViewById(id);
	}
	
	/**
	 * Labels inside the open dialogs; they stay null until the matching dialog has been shown,
	 * which the listeners check before writing.
	 */
	TextView height_CmText = null;
	TextView weight_CmText = null;
	TextView borthday_CmText = null;
    View set_heand_view_borthday = null;
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		try {
			if (requestCode == 100) {
				if (data != null) {
					Uri uri = data.getData();
					cropImage(uri, 200, 200, 200);
				}
			} else if(requestCode == 200) {
				if (data != null) {
					Bitmap photo = null;
					Uri photoUri = data.getData();
					// The cropped image is first read as a file path from the returned Uri, and if
					// that gives nothing, from the "data" bitmap extra.
					if (photoUri != null) {
						photo = BitmapFactory.decodeFile(photoUri.getPath());
					}
					if (photo == null) {
						Bundle extra = data.getExtras();
						if (extra != null) {
							photo = (Bitmap) extra.get("data");
							ByteArrayOutputStream stream = new ByteArrayOutputStream();
							photo.compress(Bitmap.CompressFormat.JPEG, 100, stream);
						}
					}
					
					// Always written to "avatar.jpg" in the cache directory, so each upload
					// replaces the previous file.
					Utils.saveBitmap(photo, getCacheDir().getAbsolutePath()+"/", "avatar.jpg");
					Map<String, String> mapAcction = new HashMap<String,String>();
					mapAcction.put("account",MApplication.getCurrentUser().getAccount());
					mapAcction.put("password",MApplication.getCurrentUser().getPassword());
					mapAcction.put("uploadedfile",getCacheDir().getAbsolutePath()+"/avatar.jpg");
					mapAcction.put("ClientType", "android");
					mapAcction.put("DeviceType", "hc");
					updateAvatar(mapAcction);
				}
			} else if(requestCode == 300){
				// Only a successful capture is cropped, because cameraUri holds the image only
				// after RESULT_OK.
				if(resultCode == RESULT_OK){
					cropImage(cameraUri, 200, 200, 200);
				}
			}
		} catch (Exception e) {
		}
	}
	/**
	 * Decodes a byte array into a Bitmap, with options if given; null bytes give null.
	 */
	public static Bitmap getPicFromBytes(byte[] bytes,
			BitmapFactory.Options opts) {
		if (bytes != null)
			if (opts != null) {
				return BitmapFactory.decodeByteArray(bytes, 0, bytes.length,
						opts);
			} else {
				return BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
			}
		return null;
	}

	/**
	 * Copies the whole stream in 1024-byte chunks until read returns -1, then closes both streams;
	 * an empty stream gives an empty array.
	 */
	public static byte[] readStream(InputStream inStream) throws Exception {
		byte[] buffer = new byte[1024];
		int len = -1;
		ByteArrayOutputStream outStream = new ByteArrayOutputStream();
		while ((len = inStream.read(buffer)) != -1) {
			outStream.write(buffer, 0, len);
		}
		byte[] data = outStream.toByteArray();
		outStream.close();
		inStream.close();
		return data;
	}

	@Override
	public void onBackPressed() {
		// Uses the same slide-out animation as the back button and logout.
		super.onBackPressed();
		finish();
		overridePendingTransition(0, R.anim.out_to_right);
	}
	
	public  void onSetUserPic(Bitmap mBitmap){
		head_img.setImageBitmap(mBitmap);
	}
	/**
	 * Loads the image at url on a background thread; the result reaches head_img only if decoding
	 * succeeded.
	 */
	public  void onSetUserPic(String url){
		ImgAsyak asyak = new ImgAsyak();
		asyak.execute(url);
	}
	public  void onSetUserPic(Drawable mDrawable){
		head_img.setImageDrawable(mDrawable);
	}
	public  void onSetUserPic(int m_Res){
		head_img.setImageResource(m_Res);
	}
	
	/**
	 * Downloads an avatar, decodes it and writes it to the cache directory under the URL's last
	 * path segment, which is the file initView reads on the next start.
	 */
	class ImgAsyak extends AsyncTask<String, Integer, Bitmap> {
		@Override
		protected Bitmap doInBackground(String... params) {
			Bitmap bmp = null;
			try {
				byte[] data = Utils.getImage(params[0]);
				// If the download or decode fails, the exception is swallowed and null, or the
				// bitmap decoded so far, is returned.
				bmp = BitmapFactory.decodeByteArray(data, 0, data.length);
				String dataPath = params[0];
				int last_in = dataPath.lastIndexOf("/")+1;
				dataPath = dataPath.substring(last_in,dataPath.length());
				Utils.saveBitmap(bmp, getCacheDir().getAbsolutePath()+"/", dataPath);
			} catch (Exception e) {
			}
			return bmp;
		}
		@Override
		protected void onPostExecute(Bitmap result) {
			super.onPostExecute(result);
			// A null result leaves the image already shown, cached or default, unchanged.
			if (result != null) {
				try {
					onSetUserPic(result);
				} catch (Exception e) {
				}
			}
		} 
	}
}
