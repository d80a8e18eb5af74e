/*
 * Lets the user pick a birth date on three wheels (year, month, day), keeps a yyyy-MM-dd label in
 * step with them, and on "next" derives an age, posts the profile to the server and opens the
 * height screen. The User arrives as a serializable intent extra, is changed in place by setAge,
 * and is passed forward on success or back to the head screen. borth_data builds the wheels during
 * onCreate. The year and month wheels share one listener that rewrites the label and rebuilds the
 * day wheel to that month's length; the day wheel's listener only rewrites the label.
 */
package com.ralnonia.healthcare;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.format.Time;
import android.util.Log;
import android.view.Display;
import android.view.View;
import android.view.animation.AnticipateOvershootInterpolator;
import android.widget.EditText;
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

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

import org.apache.http.Header;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Person_Information_BorthdataAty extends Activity implements View.OnClickListener{
	private LinearLayout layout_wheel;
	private ImageButton btn_back;
	private TextView cmd_text_title;
	private final String mPageName = "Person_Information_BorthdataAty";
	private EditText et_name;
	private TextView tv_next;
	private TextView borth_data;
	WheelView year_cmpassw;
	WheelView month_cmpassw;
	WheelView day_cmpassw;
	User user;
	/**
	 * Captured once when the activity is constructed; max_year is the current year and min_year is
	 * 100 years earlier, so year-wheel index i means year min_year+i, with index 0 the oldest year
	 * and index 100 the current year.
	 */
	private Calendar now = Calendar.getInstance();
	private int max_year = now.get(Calendar.YEAR);
	private int min_year = max_year-100;
	/**
	 * Filled by setAge and copied into user before modify sends it.
	 */
	private int age = 0;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The caller must supply the User under "user"; borth_data and every later step
		// dereference it without a null check.
		user = (User)getIntent().getSerializableExtra("user");
		setContentView(R.layout.person_information_borth_data);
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
	public void onStop(){
		super.onStop();
	}
	
	/**
	 * Must run after setContentView; borth_data is looked up before borth_data() is called because
	 * that method writes the label text.
	 */
	private void initView(){
		layout_wheel = (LinearLayout)findViewById(R.id.layout_wheel);
		
		btn_back = (ImageButton) findViewById(R.id.btn_back);
		btn_back.setOnClickListener(this);
		
		tv_next = (TextView)this.findViewById(R.id.tv_next);
		tv_next.setOnClickListener(this);
		borth_data = (TextView)findViewById(R.id.CmText);
		borth_data();
	}
	@Override
	public void onBackPressed() {
		super.onBackPressed();		

		// The head screen is started again with the current user instead of relying on the back
		// stack, so edits made here travel back with it.
		Intent intent = new Intent(Person_Information_BorthdataAty.this, Person_Information_HeadAty.class);
		Bundle bundle = new Bundle();
		bundle.putSerializable("user", user);
		intent.putExtras(bundle);
		startActivity(intent);
		finish();
		overridePendingTransition(android.R.anim.slide_in_left,android.R.anim.slide_out_right);
	}
	@Override
	public void onClick(View v) {
		switch(v.getId())
		{
		case R.id.btn_back:
			
			Intent intent = new Intent(Person_Information_BorthdataAty.this, Person_Information_HeadAty.class);
			Bundle bundle = new Bundle();
			bundle.putSerializable("user", user);
			intent.putExtras(bundle);
			startActivity(intent);
			finish();
			overridePendingTransition(android.R.anim.slide_in_left,android.R.anim.slide_out_right);
			
			break;
		
		case R.id.tv_next:
			
			// Only an empty label is rejected here; setAge must run before modify because modify
			// sends the age and birthday that setAge writes into user.
			if (borth_data.getText().toString().trim().length() == 0) {
				Toast.makeText(Person_Information_BorthdataAty.this, getResources().getString(R.string.input_broth_data), Toast.LENGTH_LONG).show();
			} else {
				setAge();
				modify();
			}
			
			break;
		}
	}
	
	/**
	 * Positions the wheels from the stored birthday (parsed as yyyy-MM-dd) when one exists,
	 * otherwise at the current year, month 1 and day 1, and fills the label to match. In both
	 * branches the day wheel starts with 31 entries, whatever the month.
	 */
	public void borth_data(){
		cmd_text_title = (TextView)findViewById(R.id.cmd_text_title);
	
		if (user.getBirdthday()!=null&&!user.getBirdthday().equals("")) {
			
			SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
			Date date = null;
			try {
				date = sdf.parse(user.getBirdthday());
			} catch (ParseException e) {
				e.printStackTrace();
			}
			// Date.getYear() 返回的是 年份-1900
			initWheel(null, R.id.passw_1, max_year,	date.getYear()+1900-min_year, getResources().getString(R.string.year));
			initWheel(null, R.id.passw_2, 12,	date.getMonth(), getResources().getString(R.string.month));
			initWheel_day(null, R.id.passw_3, 31,	date.getDate()-1, getResources().getString(R.string.day));
			borth_data.setText(user.getBirdthday());
		} else {
			// Index max_year-min_year is 100, the last entry, so the year wheel opens on the
			// current year, matching the label set below.
			initWheel(null, R.id.passw_1, max_year,	max_year-min_year, getResources().getString(R.string.year));
			initWheel(null, R.id.passw_2, 12,	0, getResources().getString(R.string.month));
			initWheel_day(null, R.id.passw_3, 31,	0, getResources().getString(R.string.day));
			borth_data.setText(max_year+"-01-01");
		}
		
		// Each of the three wheels gets one third of the display width.
		Display display = getWindowManager().getDefaultDisplay();
		year_cmpassw = (WheelView)findViewById(R.id.passw_1);
		year_cmpassw.setLayoutParams(new LinearLayout.LayoutParams(display.getWidth()/3, LinearLayout.LayoutParams.WRAP_CONTENT));
		month_cmpassw = (WheelView)findViewById(R.id.passw_2);
		month_cmpassw.setLayoutParams(new LinearLayout.LayoutParams(display.getWidth()/3, LinearLayout.LayoutParams.WRAP_CONTENT));
		day_cmpassw = (WheelView)findViewById(R.id.passw_3);
		day_cmpassw.setLayoutParams(new LinearLayout.LayoutParams(display.getWidth()/3, LinearLayout.LayoutParams.WRAP_CONTENT));
	}
	
	/**
	 * Attached by initWheel to the year and month wheels. It turns indexes into values (year =
	 * min_year+index, month and day = index+1) and writes the label with zero padding: an index
	 * below 9 means a value of 9 or less, so month index 2 with day index 10 becomes "-03-11".
	 */
	private OnWheelChangedListener data_changedListener = new OnWheelChangedListener() {
		public void onChanged(WheelView wheel, int oldValue, int newValue) {

			int year = year_cmpassw.getCurrentItem()+min_year;
			int month = month_cmpassw.getCurrentItem()+1;
			int day = day_cmpassw.getCurrentItem()+1;
			// The flag is set only while the label is written, so a change event raised during
			// that write is ignored rather than handled again.
			if (!wheelScrolled) {
				wheelScrolled = true;
				if (borth_data!=null) {
					if (month_cmpassw.getCurrentItem()<9) {
						if (day_cmpassw.getCurrentItem()<9) {
							borth_data.setText(year+"-0"+month+"-0"+day);
						} else {
							borth_data.setText(year+"-0"+month+"-"+day);
						}
					} else {
						if (day_cmpassw.getCurrentItem()<9) {
							borth_data.setText(year+"-"+month+"-0"+day);
						} else {
							borth_data.setText(year+"-"+month+"-"+day);
						}
					}
					
				}

				wheelScrolled = false;
			}
			// Days in the selected month: a leap year is divisible by 4 but not by 100, or
			// divisible by 400, so February of 2000 gets 29 and February of 1900 gets 28; April,
			// June, September and November get 30 and every other month 31.
			int day_month_year = 31;
			if ((0 == year%4)&&(0 != year%100)||(0 == year%400)) // 判断是否是闰年
			{
				if(month == 2){
					day_month_year = 29;
				}else if (month == 4||month ==6||month ==9||month == 11) {
					day_month_year = 30;
				}
				
			}
			else
			{
				if(month == 2){
					day_month_year = 28;
				}else if (month == 4||month ==6||month ==9||month == 11) {
					day_month_year = 30;
				}
			}
			
			// Replaces the day wheel's adapter with 1..day_month_year, keeps the previously chosen
			// day's index, and registers data_changedListener_day on it again.
			initWheel_day(null, R.id.passw_3, day_month_year,	day-1, getResources().getString(R.string.day));
			day_cmpassw = (WheelView)findViewById(R.id.passw_3);
			
		}
	};
	
	/**
	 * Attached only to the day wheel by initWheel_day; it uses the same index-to-value and padding
	 * rules as data_changedListener but rebuilds no wheel.
	 */
	private OnWheelChangedListener data_changedListener_day = new OnWheelChangedListener() {
		public void onChanged(WheelView wheel, int oldValue, int newValue) {

			int year = year_cmpassw.getCurrentItem()+min_year;
			int month = month_cmpassw.getCurrentItem()+1;
			int day = day_cmpassw.getCurrentItem()+1;
			if (!wheelScrolled) {
				wheelScrolled = true;
				if (borth_data!=null) {
					if (month_cmpassw.getCurrentItem()<9) {
						if (day_cmpassw.getCurrentItem()<9) {
							borth_data.setText(year+"-0"+month+"-0"+day);
						} else {
							borth_data.setText(year+"-0"+month+"-"+day);
						}
					} else {
						if (day_cmpassw.getCurrentItem()<9) {
							borth_data.setText(year+"-"+month+"-0"+day);
						} else {
							borth_data.setText(year+"-"+month+"-"+day);
						}
					}
					
				}

				wheelScrolled = false;
			}
		}
	};
	
	/**
	 * Shared by both listeners.
	 */
	private boolean wheelScrolled = false;

	/**
	 * The year wheel is recognised by its label text matching the year string and gets values
	 * min_year..max; every other wheel counts from 1. now is an item index. Wheels whose max is 8
	 * or more scroll cyclically, so the year and month wheels always wrap.
	 */
	private void initWheel(View v, int id, int max, int now, String text) {
		WheelView wheel = getWheel(v, id);
		
		if (text.equals(getResources().getString(R.string.year))) {
			wheel.setAdapter(new NumericWheelAdapter(min_year, max, text));

		} else {
			wheel.setAdapter(new NumericWheelAdapter(1, max, text));
		}
		wheel.setCurrentItem(now);
		wheel.addChangingListener(data_changedListener);
		if (max>=8) {
			wheel.setCyclic(true);
		} else {
			wheel.setCyclic(false);
		}
		wheel.setInterpolator(new AnticipateOvershootInterpolator());
	}
	
	/**
	 * Always counts days from 1 and attaches the day listener; with the 28 to 31 entries used here
	 * the wheel is always cyclic.
	 */
	private void initWheel_day(View v, int id, int max, int now, String text) {
		WheelView wheel = getWheel(v, id);
		
		wheel.setAdapter(new NumericWheelAdapter(1, max, text));
		wheel.setCurrentItem(now);
		wheel.addChangingListener(data_changedListener_day);
		if (max>=8) {
			wheel.setCyclic(true);
		} else {
			wheel.setCyclic(false);
		}
		wheel.setInterpolator(new AnticipateOvershootInterpolator());
	}

	/**
	 * With a null view the lookup goes through the activity's own layout, which is what every call
	 * here does.
	 */
	private WheelView getWheel(View v, int id) {
		return v != null ? (WheelView) v.findViewById(id)
				: (WheelView) findViewById(id);
	}
	
	/**
	 * Reads the birth year as the label's first four characters, so the label must start with a
	 * four-digit year. Age counts the birth year as 1: a current year of 2010 and a birth year of
	 * 1980 give 31. The label text is also stored as the birthday.
	 */
	public  void setAge() {
		Time t=new Time("GMT+8");
		t.setToNow(); // 取得系统时间。
		int year = t.year;
		
		int year_borth = Integer.parseInt(borth_data.getText().toString().substring(0, 4));
		age = year - year_borth + 1;

		user.setAge(age);
		user.setBirdthday(borth_data.getText().toString());
	}
	
	/**
	 * 修改个人信息
	 */
	@SuppressWarnings("deprecation")
	public void modify() {
		// Sends the whole profile, not only the birthday. The password field is an MD5 digest
		// (Utils.stringMD5) of the account, a fixed separator and the stored password.
		RequestParams params = new RequestParams();
		params.put("account", user.getAccount().toString());
		params.put("password",Utils.stringMD5(user.getAccount().toString()+"&healthcare&"+user.getPassword().toString()));
		params.put("nickname", user.getNickname());
		params.put("age", user.getAge());
		params.put("sex", user.getSex());
		params.put("birthday",user.getBirdthday());
		params.put("ClientType","android");
		params.put("DeviceType","HC");
		// Both the HTTP status and the body's "resultcode" must be 200. A body without that key
		// leaves resultCode at 0 and shows the error toast; a non-200 HTTP status in this handler
		// shows nothing. On success the user is stored in MApplication before the height screen
		// opens, and the user info is saved afterwards.
		HttpRestClient.post("controller/hc/modify.php", params ,HttpRestClient.TOKEN ,new JsonHttpResponseHandler() {
			public void onSuccess(int statusCode, Header[] headers,
					JSONObject response) {
				Log.d("HC", String.valueOf(statusCode));
				int resultCode = 0;
				try {
					resultCode = response.getInt("resultcode");
				} catch (JSONException e) {
					e.printStackTrace();
				}
				if (statusCode == 200) {
					if (resultCode == 200) {
						MApplication.setUser(user);
						MApplication.reportUser = user;
						Intent intent = new Intent(Person_Information_BorthdataAty.this, Person_Information_HeightAty.class).putExtra("user", user);
						startActivity(intent);
						finish();
						overridePendingTransition(R.anim.in_from_right,R.anim.no);
                        Utils.saveUserInfo(getApplicationContext());
					} else {
						Toast.makeText(Person_Information_BorthdataAty.this, getResources().getString(R.string.input_person_information_error), Toast.LENGTH_LONG).show();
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

			// Each failure variant shows a toast; the JSON-object variant below shows the
			// network-timeout text, while this one and the string variant show the input-error
			// text.
			@Override
			public void onFailure(int statusCode, Header[] headers,
					Throwable throwable, JSONArray errorResponse) {
				super.onFailure(statusCode, headers, throwable, errorResponse);
				Toast.makeText(Person_Information_BorthdataAty.this, getResources().getString(R.string.input_person_information_error), Toast.LENGTH_LONG).show();
			}

			@Override
			public void onFailure(int statusCode, Header[] headers,
					String responseString, Throwable throwable) {
				super.onFailure(statusCode, headers, responseString, throwable);
				Toast.makeText(Person_Information_BorthdataAty.this, getResources().getString(R.string.input_person_information_error), Toast.LENGTH_LONG).show();
			}

			@Override
			public void onFailure(int statusCode, Header[] headers,
					Throwable throwable, JSONObject errorResponse) {
				super.onFailure(statusCode, headers, throwable, errorResponse);
				Toast.makeText(Person_Information_BorthdataAty.this, getResources().getString(R.string.network_overtime), Toast.LENGTH_LONG).show();
			}
			
			
		});
	}
}
