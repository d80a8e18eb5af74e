/*
 * Lets the user pick a body weight in kilograms on three digit wheels (hundreds, tens, units)
 * beside a fourth wheel carrying the "kg" label. The wheels start from the User passed in the
 * "user" intent extra, or from 75 when its weight is 0. Every wheel change rewrites a text view
 * with the number, dropping leading zeros. Tapping finish rejects an empty label or a total of 0;
 * otherwise it stores the total in the User and posts the whole profile, and only a resultcode of
 * 200 saves the user and opens the next screen. on_weight_dialog must run before any click,
 * because it assigns the wheel fields that onClick and modify read.
 */
package com.ralnonia.healthcare;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.Display;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.AnticipateOvershootInterpolator;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.umeng.analytics.MobclickAgent;
import com.ralnonia.healthcare.net.HttpRestClient;
import com.ralnonia.healthcare.obj.User;
import com.ralnonia.healthcare.utils.Utils;
import com.ralnonia.healthcare.wheel.widget.NumericWheelAdapter;
import com.ralnonia.healthcare.wheel.widget.OnWheelChangedListener;
import com.ralnonia.healthcare.wheel.widget.WheelView;

import org.apache.http.Header;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Person_Information_WeightAty extends Activity implements
		View.OnClickListener {

	/**
	 * Passed to both MobclickAgent.onPageStart in onResume and onPageEnd in onPause, so the two
	 * analytics calls share one page key.
	 */
	private final String mPageName = "Person_Information_WeightAty";

	private ImageButton btn_back;
	/**
	 * 输入体重
	 */
	WheelView weight_cmpassw_1, weight_cmpassw_2, weight_cmpassw_3;
	private TextView weight_CmText;

	private LinearLayout layout_warn;
	private TextView cmd_text_title, tv_finish;

	User user;

	@Override
	protected void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
		// The "user" extra must be present, since on_weight_dialog calls user.getWeight() right
		// after setContentView.
		user = (User) getIntent().getSerializableExtra("user");
		setContentView(R.layout.person_information_weight);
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

	@Override
	public void onStop() {
		super.onStop();
	}

	private void initView() {

		layout_warn = (LinearLayout) findViewById(R.id.layout_warn);

		btn_back = (ImageButton) findViewById(R.id.btn_back);
		btn_back.setOnClickListener(this);

		tv_finish = (TextView) findViewById(R.id.tv_finish);
		tv_finish.setOnClickListener(this);

		weight_CmText = (TextView) findViewById(R.id.CmText);
		on_weight_dialog();

	}

	@Override
	public void onBackPressed() {
		// Takes the same steps as the btn_back branch of onClick, carrying the User back to the
		// height screen with its weight unchanged by this screen.
		super.onBackPressed();
		Intent intentLeft = new Intent(Person_Information_WeightAty.this,
				Person_Information_HeightAty.class);
		Bundle bundleLeft = new Bundle();
		bundleLeft.putSerializable("user", user);
		intentLeft.putExtras(bundleLeft);
		startActivity(intentLeft);
		finish();
		overridePendingTransition(0, R.anim.out_to_right);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btn_back:
			Intent intentLeft = new Intent(Person_Information_WeightAty.this,
					Person_Information_HeightAty.class);
			Bundle bundleLeft = new Bundle();
			bundleLeft.putSerializable("user", user);
			intentLeft.putExtras(bundleLeft);
			startActivity(intentLeft);
			finish();
			overridePendingTransition(0, R.anim.out_to_right);
			break;

		// The weight is read digit by digit from the wheels: items 0, 7 and 5 give 0*100 + 7*10 +
		// 5 = 75.
		case R.id.tv_finish:

			// 如果未选择体重
			int weight = weight_cmpassw_1.getCurrentItem() * 100
					+ weight_cmpassw_2.getCurrentItem() * 10
					+ weight_cmpassw_3.getCurrentItem();
			// An empty label and a total of 0 both show the same input_weight toast and send
			// nothing.
			if (weight_CmText.getText().toString().trim().length() == 0) {
				Toast.makeText(Person_Information_WeightAty.this,
						getResources().getString(R.string.input_weight),
						Toast.LENGTH_LONG).show();
			} else if (weight == 0) {
				Toast.makeText(Person_Information_WeightAty.this,
						getResources().getString(R.string.input_weight),
						Toast.LENGTH_LONG).show();
			} else {
				modify();
			}
			break;
		}
	}

	/**
	 * 体重
	 */
	public void on_weight_dialog() {
		cmd_text_title = (TextView) findViewById(R.id.cmd_text_title);

		// A stored weight of 0 means none was set, and the wheels fall back to 75. Otherwise the
		// weight is split into digits, so 68 gives hundreds 0, tens 6 and units 8.
		if (user.getWeight() != 0) {

			int user_weight_txt_int = user.getWeight();
			int hundreds = user_weight_txt_int / 100;
			user_weight_txt_int = user_weight_txt_int - hundreds * 100;
			int tens = user_weight_txt_int / 10;
			user_weight_txt_int = user_weight_txt_int - tens * 10;
			int units = user_weight_txt_int;

			// The hundreds wheel runs 0 to 2, so the largest weight that can be picked is 299.
			// passw_4 gets a maximum of -1 with only the "kg" label and is never read into the
			// weight.
			initWheel(null, R.id.passw_1, 2, hundreds, "");
			initWheel(null, R.id.passw_2, 9, tens, "");
			initWheel(null, R.id.passw_3, 9, units, "");
			initWheel(null, R.id.passw_4, -1, 0, "kg");

			// Leading zeros are dropped from the label, so 068 is shown as "68kg" and 005 as
			// "5kg".
			if (hundreds != 0) {
				weight_CmText.setText("" + hundreds + tens + units + "kg");
			} else if (tens != 0) {
				weight_CmText.setText("" + tens + units + "kg");
			} else {
				weight_CmText.setText(units + "kg");
			}

		} else {
			initWheel(null, R.id.passw_1, 2, 0, "");
			initWheel(null, R.id.passw_2, 9, 7, "");
			initWheel(null, R.id.passw_3, 9, 5, "");
			initWheel(null, R.id.passw_4, -1, 0, "kg");

			weight_CmText.setText("75kg");
		}

		// Each of the four wheels is given a quarter of the display width as its own width.
		WindowManager wm = this.getWindowManager();
		Display display = wm.getDefaultDisplay();
		weight_cmpassw_1 = (WheelView) findViewById(R.id.passw_1);
		weight_cmpassw_1.setLayoutParams(new LinearLayout.LayoutParams(display
				.getWidth() / 4, LinearLayout.LayoutParams.WRAP_CONTENT));
		weight_cmpassw_2 = (WheelView) findViewById(R.id.passw_2);
		weight_cmpassw_2.setLayoutParams(new LinearLayout.LayoutParams(display
				.getWidth() / 4, LinearLayout.LayoutParams.WRAP_CONTENT));
		weight_cmpassw_3 = (WheelView) findViewById(R.id.passw_3);
		weight_cmpassw_3.setLayoutParams(new LinearLayout.LayoutParams(display
				.getWidth() / 4, LinearLayout.LayoutParams.WRAP_CONTENT));
		findViewById(R.id.passw_4).setLayoutParams(
				new LinearLayout.LayoutParams(display.getWidth() / 4,
						LinearLayout.LayoutParams.WRAP_CONTENT));

	}

	private void initWheel(View view, int weelid, int size, int indexValue,
			String label) {
		WheelView wheel = getWheel(view, weelid);
		// An empty label gets the two-argument adapter, so the digit wheels carry no unit text.
		if (!label.equals("")) {
			wheel.setAdapter(new NumericWheelAdapter(0, size, label));
		} else {
			wheel.setAdapter(new NumericWheelAdapter(0, size));
		}
		wheel.setCurrentItem(indexValue);
		wheel.addChangingListener(weight_changedListener);

		// Wheels whose maximum is at least 8 (the tens and units wheels, 0 to 9) wrap around when
		// scrolled. The hundreds wheel (0 to 2) and the label wheel stop at their ends.
		if (size >= 8) {
			wheel.setCyclic(true);
		} else {
			wheel.setCyclic(false);
		}
		wheel.setInterpolator(new AnticipateOvershootInterpolator());

	}

	private WheelView getWheel(View view, int id) {
		return view != null ? (WheelView) view.findViewById(id)
				: (WheelView) findViewById(id);
	}

	/**
	 * Set only while onChanged rewrites the label, so any nested onChanged call made during that
	 * rewrite returns without doing anything.
	 */
	private boolean wheelScrolled = false;

	/**
	 * Shared by every wheel through initWheel. It rebuilds the label from all three digit wheels,
	 * not from the wheel that moved, using the same leading-zero rule as on_weight_dialog.
	 */
	private OnWheelChangedListener weight_changedListener = new OnWheelChangedListener() {
		@Override
		public void onChanged(WheelView wheel, int oldValue, int newValue) {
			if (!wheelScrolled) {
				wheelScrolled = true;
				// Kept as a guard even though initView assigns weight_CmText before
				// on_weight_dialog adds this listener.
				if (weight_CmText != null) {
					if (weight_cmpassw_1.getCurrentItem() != 0) {
						weight_CmText
								.setText(""
										+ weight_cmpassw_1.getCurrentItem()
										+ weight_cmpassw_2.getCurrentItem()
										+ weight_cmpassw_3.getCurrentItem()
										+ "kg");
					} else if (weight_cmpassw_2.getCurrentItem() != 0) {
						weight_CmText
								.setText(""
										+ weight_cmpassw_2.getCurrentItem()
										+ weight_cmpassw_3.getCurrentItem()
										+ "kg");
					} else {
						weight_CmText.setText(weight_cmpassw_3.getCurrentItem()
								+ "kg");
					}
				}
				wheelScrolled = false;
			}

		}
	};

	/**
	 * Recomputes the weight with the same hundreds-tens-units formula as onClick. Every profile
	 * field is posted, not only the weight.
	 */
	public void modify() {

		user.setWeight(weight_cmpassw_1.getCurrentItem() * 100
				+ weight_cmpassw_2.getCurrentItem() * 10
				+ weight_cmpassw_3.getCurrentItem());
		RequestParams params = new RequestParams();
		params.put("account", user.getAccount().toString());
		// The password is sent as Utils.stringMD5 of the account, the literal "&healthcare&", and
		// the stored password joined together.
		params.put(
				"password",
				Utils.stringMD5(user.getAccount().toString() + "&healthcare&"
						+ user.getPassword().toString()));
		params.put("nickname", user.getNickname());
		params.put("age", user.getAge());

		params.put("sex", user.getSex());
		params.put("birthday", user.getBirdthday());

		params.put("height", user.getHeight());
		params.put("weight", user.getWeight());

		params.put("ClientType", "android");
		params.put("DeviceType", "HC");

		// Posted with HttpRestClient.TOKEN, and the response arrives in the handler below.
		HttpRestClient.post("controller/hc/modify.php", params,
				HttpRestClient.TOKEN, new JsonHttpResponseHandler() {

					@Override
					public void onFailure(int statusCode, Header[] headers,
							Throwable throwable, JSONObject errorResponse) {
						super.onFailure(statusCode, headers, throwable,
								errorResponse);
						// Failures with a JSON object or a string body show the network_overtime
						// toast. The JSONArray failure overload only calls super and shows
						// nothing.
						Toast.makeText(
								Person_Information_WeightAty.this,
								getResources().getString(
										R.string.network_overtime),
								Toast.LENGTH_LONG).show();
					}

					@Override
					public void onFailure(int statusCode, Header[] headers,
							String responseString, Throwable throwable) {
						super.onFailure(statusCode, headers, responseString,
								throwable);
						Toast.makeText(Person_Information_WeightAty.this, getResources().getString(R.string.network_overtime), Toast.LENGTH_LONG).show();
					}

					@Override
					public void onFailure(int statusCode, Header[] headers,
							Throwable throwable, JSONArray errorResponse) {
						super.onFailure(statusCode, headers, throwable,
								errorResponse);
					}

					// Array and plain-string success bodies are passed to super unchanged, so only
					// a JSON object response can advance the screen.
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
						// If "resultcode" is missing, the JSONException is printed and resultcode
						// stays 0, which leads to the input_person_information_error toast.
						int resultcode = 0;

						try {
							resultcode = response.getInt("resultcode");
						} catch (JSONException e) {
							e.printStackTrace();
						}
						// When the HTTP status is not 200, nothing is shown and the user stays on
						// this screen.
						if (statusCode == 200) {
							if (resultcode == 200) { // 如果提交成功

								// The updated User is stored both through MApplication.setUser and
								// in the reportUser field before the next screen receives it.
								MApplication.setUser(user);
								MApplication.reportUser = user;
								Intent intent = new Intent(
										Person_Information_WeightAty.this,
										RSet_BindAty.class);
								Bundle bundle = new Bundle();
								bundle.putSerializable("user", user);
								intent.putExtras(bundle);
								startActivity(intent);

								finish();
								overridePendingTransition(
										R.anim.in_from_right, R.anim.no);

								// Runs after finish() and the transition override, still inside
								// this callback, so the saved info already includes the new
								// weight.
								Utils.saveUserInfo(getApplicationContext());
							} else { // 信息输入不完整
								Toast.makeText(
										Person_Information_WeightAty.this,
										getResources()
												.getString(
														R.string.input_person_information_error),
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
}
