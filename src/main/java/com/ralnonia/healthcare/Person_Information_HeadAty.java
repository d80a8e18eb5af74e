/*
 * Edits the nickname, sex and avatar of the User passed in the "user" extra, and hands the same
 * object to Person_Information_BorthdataAty when next is tapped. Choosing an avatar runs a chain
 * of activity results. A gallery pick (100) or camera shot (300) leads to a crop request (200),
 * and the cropped bitmap is saved as avatar.jpg in the cache directory, shown, and uploaded. A
 * successful upload sets the user's avatar to the returned URL. Back always goes to LoginAty
 * instead of the previous screen.
 */
package com.ralnonia.healthcare;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.Toast;

import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.umeng.analytics.MobclickAgent;
import com.ralnonia.healthcare.net.HttpRestClient;
import com.ralnonia.healthcare.obj.User;
import com.ralnonia.healthcare.utils.Utils;

import java.io.File;

import org.apache.http.Header;
import org.json.JSONObject;

/*
 * 个人信息第一步：头像、昵称、性别，下一步设置生日
 */
public class Person_Information_HeadAty extends Activity implements View.OnClickListener {
	private final String mPageName = "Person_Information_HeadAty";
	User user;
	ImageView head_img;
	EditText et_name;
	RadioButton rb_male;
	RadioButton rb_female;
	/**
	 * File the camera writes to. It is kept in a field because the result for request 300 carries
	 * no data, so cropping starts from this URI.
	 */
	Uri cameraUri = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		user = (User) getIntent().getSerializableExtra("user");
		setContentView(R.layout.person_information_head);
		head_img = (ImageView) findViewById(R.id.head_img);
		head_img.setOnClickListener(this);
		et_name = (EditText) findViewById(R.id.et_name);
		rb_male = (RadioButton) findViewById(R.id.rb_male);
		rb_female = (RadioButton) findViewById(R.id.rb_female);
		findViewById(R.id.btn_back).setOnClickListener(this);
		findViewById(R.id.tv_next).setOnClickListener(this);
		// 从生日页返回时显示已填的内容
		if (user.getNickname() != null) {
			et_name.setText(user.getNickname());
		}
		// Female is checked only when sex equals the female button's label, because sex is stored
		// as that label text; any other value, including null, leaves it unchecked.
		rb_female.setChecked(rb_female.getText().toString().equals(user.getSex()));
		if (user.getAvatar() != null && !user.getAvatar().equals("")) {
			// Reads the cached avatar.jpg, not the avatar URL; decodeFile returns null when the
			// file is absent, which clears the image.
			head_img.setImageBitmap(BitmapFactory.decodeFile(getCacheDir().getAbsolutePath() + "/avatar.jpg"));
		}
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

	// 已注册成功，返回登录
	@Override
	public void onBackPressed() {
		startActivity(new Intent(this, LoginAty.class));
		finish();
		overridePendingTransition(0, R.anim.out_to_right);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btn_back:
			onBackPressed();
			break;
		case R.id.head_img:
			on_head_dialog();
			break;
		case R.id.tv_next:
			String name = et_name.getText().toString().trim();
			if (name.equals("")) {
				Toast.makeText(this, getResources().getString(R.string.nickname_not_null), Toast.LENGTH_LONG).show();
			} else if (name.length() > 16) {
				Toast.makeText(this, getResources().getString(R.string.nickname_length_not_long), Toast.LENGTH_LONG).show();
			} else {
				user.setNickname(name);
				// Stores the label of the checked button, falling back to male when female is not
				// checked.
				user.setSex((rb_female.isChecked() ? rb_female : rb_male).getText().toString());
				Intent intent = new Intent(this, Person_Information_BorthdataAty.class);
				intent.putExtra("user", user);
				startActivity(intent);
				finish();
				overridePendingTransition(R.anim.in_from_right, R.anim.no);
			}
			break;
		}
	}

	// 选择头像：相册或拍照（同Set_UserInfoAty）
	private void on_head_dialog() {
		final Dialog dialog = new Dialog(this, R.style.dialog);
		View view = LayoutInflater.from(this).inflate(R.layout.set_head_info_dialog, null);
		view.findViewById(R.id.cencel_set).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dialog.cancel();
			}
		});
		view.findViewById(R.id.by_pic).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
				intent.setDataAndType(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "image/*");
				startActivityForResult(intent, 100);
				dialog.cancel();
			}
		});
		view.findViewById(R.id.by_camr).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
				// Each capture overwrites the same fixed file in the root of external storage.
				cameraUri = Uri.fromFile(new File(Environment.getExternalStorageDirectory() + "/", "canmer.jpg"));
				intent.putExtra(MediaStore.EXTRA_OUTPUT, cameraUri);
				startActivityForResult(intent, 300);
				dialog.cancel();
			}
		});
		dialog.setContentView(view);
		dialog.getWindow().setGravity(Gravity.BOTTOM);
		dialog.show();
	}

	// 裁剪为200x200
	private void cropImage(Uri uri) {
		// Requests a square 200x200 JPEG crop. With return-data true, the bitmap comes back in the
		// "data" extra, which onActivityResult falls back on when the result has no readable file.
		Intent intent = new Intent("com.android.camera.action.CROP");
		intent.setDataAndType(uri, "image/*");
		intent.putExtra("crop", "true");
		intent.putExtra("aspectX", 1);
		intent.putExtra("aspectY", 1);
		intent.putExtra("outputX", 200);
		intent.putExtra("outputY", 200);
		intent.putExtra("outputFormat", "JPEG");
		intent.putExtra("noFaceDetection", true);
		intent.putExtra("return-data", true);
		startActivityForResult(intent, 200);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Request codes are 100 for gallery, 300 for camera and 200 for crop. Any exception in
		// this chain, including one from updateAvatar, is caught and ignored, leaving the screen
		// unchanged.
		try {
			// A cancelled gallery pick returns null data and does nothing; the camera path checks
			// resultCode instead, because its result carries no data.
			if (requestCode == 100 && data != null) {
				cropImage(data.getData());
			} else if (requestCode == 300 && resultCode == RESULT_OK) {
				cropImage(cameraUri);
			} else if (requestCode == 200 && data != null) {
				Bitmap photo = null;
				// A file path from the returned URI is tried first, then the bitmap in the extras.
				if (data.getData() != null) {
					photo = BitmapFactory.decodeFile(data.getData().getPath());
				}
				if (photo == null) {
					photo = (Bitmap) data.getExtras().get("data");
				}
				// The file is written before upload because updateAvatar sends this file, not the
				// bitmap.
				Utils.saveBitmap(photo, getCacheDir().getAbsolutePath() + "/", "avatar.jpg");
				head_img.setImageBitmap(photo);
				updateAvatar();
			}
		} catch (Exception e) {
		}
	}

	// 上传头像
	private void updateAvatar() throws Exception {
		RequestParams params = new RequestParams();
		params.put("account", user.getAccount());
		// Uses the same account + "&healthcare&" + password hash as login, with the plain password
		// set in Set_PasswordAty.
		params.put("password", Utils.stringMD5(user.getAccount() + "&healthcare&" + user.getPassword()));
		params.put("uploadfile", new File(getCacheDir().getAbsolutePath() + "/avatar.jpg"), "image/jpg");
		params.put("ClientType", "android");
		params.put("DeviceType", "HC");
		HttpRestClient.post("controller/hc/avatar.php", params, HttpRestClient.TOKEN, new JsonHttpResponseHandler() {
			@Override
			public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
				super.onFailure(statusCode, headers, throwable, errorResponse);
				Toast.makeText(Person_Information_HeadAty.this, getResources().getString(R.string.network_overtime), Toast.LENGTH_LONG).show();
			}

			@Override
			public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
				if (statusCode == 200 && response.optInt("resultcode") == 200) {
					// Only a successful upload changes the avatar; any other resultcode is ignored
					// without a message.
					user.setAvatar(response.optString("imageurl", ""));
				}
			}
		});
	}
}
