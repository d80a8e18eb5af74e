/*
 * Lets the user set a height in centimetres with three digit wheels (hundreds, tens, units) plus a
 * fourth wheel that carries the "cm" label, mirrors the value in a text label, and on "next"
 * stores the height in the User and opens the weight screen. The User comes in as a serializable
 * intent extra and is passed forward, or back to the birth-date screen, in the same way. No server
 * call happens here; modify only validates the value and navigates.
 */
package com.ralnonia.healthcare;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.Display;
import android.view.View;
import android.view.animation.AnticipateOvershootInterpolator;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.umeng.analytics.MobclickAgent;
import com.ralnonia.healthcare.obj.User;
import com.ralnonia.healthcare.wheel.widget.NumericWheelAdapter;
import com.ralnonia.healthcare.wheel.widget.OnWheelChangedListener;
import com.ralnonia.healthcare.wheel.widget.WheelView;

public class Person_Information_HeightAty extends Activity implements View.OnClickListener{
	private LinearLayout layout_warn;
	private ImageButton btn_back;
	private TextView cmd_text_title;
	private final String mPageName = "Person_Information_HeightAty";
	private TextView tv_next;
	private TextView height_CmText;
	WheelView height_cmpassw_1;
	WheelView height_cmpassw_2;
	WheelView height_cmpassw_3;
	User user;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The caller must supply the User under "user"; on_height_dialog reads its height right
		// away.
		user = (User)getIntent().getSerializableExtra("user");
		setContentView(R.layout.person_information_height);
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
	
	private void initView(){
		layout_warn = (LinearLayout)findViewById(R.id.layout_warn);
		
		btn_back = (ImageButton) findViewById(R.id.btn_back);
		btn_back.setOnClickListener(this);
		
		tv_next = (TextView)this.findViewById(R.id.tv_next);
		tv_next.setOnClickListener(this);
		cmd_text_title = (TextView)findViewById(R.id.cmd_text_title);
		height_CmText = (TextView)this.findViewById(R.id.CmText);
		on_height_dialog();
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
		Intent intent = new Intent(Person_Information_HeightAty.this, Person_Information_BorthdataAty.class);
		Bundle bundle = new Bundle();
		bundle.putSerializable("user", user);
		intent.putExtras(bundle);
		startActivity(intent);
		finish();
		// Only an exit animation is given; the incoming screen has none.
		overridePendingTransition(0,R.anim.out_to_right);

	}
	@Override
	public void onClick(View v) {
		switch(v.getId())
		{
		case R.id.btn_back:
			Intent intent = new Intent(Person_Information_HeightAty.this, Person_Information_BorthdataAty.class);
			Bundle bundle = new Bundle();
			bundle.putSerializable("user", user);
			intent.putExtras(bundle);
			startActivity(intent);
			finish();
			overridePendingTransition(0,R.anim.out_to_right);
			
			break;
		
		case R.id.tv_next:
			
			// The label is always filled by on_height_dialog, so a zero height is actually caught
			// in modify.
			if (height_CmText.getText().toString().trim().length() == 0) {
				Toast.makeText(Person_Information_HeightAty.this, getResources().getString(R.string.input_height), Toast.LENGTH_LONG).show();
			} else {
				modify();
			}
			
			break;
		}
	}
	public void on_height_dialog()
	{
		int hundreds = 0,tens = 0,units = 0;
		
		// A stored height is split into digits, so 168 becomes 1, 6 and 8. The hundreds wheel only
		// offers 0..2, so only heights up to 299 can be shown.
		if (user.getHeight()!=0) {
			int user_height_txt_int = user.getHeight();
			hundreds = user_height_txt_int/100;
			user_height_txt_int = user_height_txt_int-100*hundreds;
			tens= user_height_txt_int/10;
			user_height_txt_int = user_height_txt_int-10*tens;
			units = user_height_txt_int;
			
	        initWheel(null, R.id.passw_1, 2,	hundreds, "");
	        initWheel(null, R.id.passw_2, 9,	tens, "");
	        initWheel(null, R.id.passw_3, 9,	units, "");
	        // The fourth wheel is never read when the height is computed; it only shows the unit.
	        initWheel(null, R.id.passw_4, -1,	0, "cm");
	        
	        // Leading zero digits are dropped from the label, so digits 0, 8 and 5 display as
	        // "85cm".
	        if (hundreds!=0) {
	        	height_CmText.setText(""+hundreds+tens+units+"cm");
			} else if (tens!=0) {
				height_CmText.setText(""+tens+units+"cm");
			} else {
				height_CmText.setText(units+"cm");
			}
		} else {
			// With no stored height the digit wheels open on 1, 7 and 5, matching the "175cm"
			// label.
			initWheel(null, R.id.passw_1, 2,	1, "");
	        initWheel(null, R.id.passw_2, 9,	7, "");
	        initWheel(null, R.id.passw_3, 9,	5, "");
	        initWheel(null, R.id.passw_4, -1,	0, "cm");
	        height_CmText.setText("175cm");
		}

        // Each of the four wheels gets a quarter of the display width.
        Display display = getWindowManager().getDefaultDisplay();
        height_cmpassw_1 = (WheelView)findViewById(R.id.passw_1);
        height_cmpassw_1.setLayoutParams(new LinearLayout.LayoutParams(display.getWidth()/4, LinearLayout.LayoutParams.WRAP_CONTENT));
        height_cmpassw_2 = (WheelView)findViewById(R.id.passw_2);
        height_cmpassw_2.setLayoutParams(new LinearLayout.LayoutParams(display.getWidth()/4, LinearLayout.LayoutParams.WRAP_CONTENT));
        height_cmpassw_3 = (WheelView)findViewById(R.id.passw_3);
        height_cmpassw_3.setLayoutParams(new LinearLayout.LayoutParams(display.getWidth()/4, LinearLayout.LayoutParams.WRAP_CONTENT));
        WheelView height_cmpassw_4 = (WheelView)findViewById(R.id.passw_4);
        height_cmpassw_4.setLayoutParams(new LinearLayout.LayoutParams(display.getWidth()/4, LinearLayout.LayoutParams.WRAP_CONTENT));

	}
	
	/**
	 * Attached to every wheel. Because each adapter starts at 0, a wheel's item index equals its
	 * digit. The label is rebuilt with leading zeros dropped, and the flag ignores change events
	 * raised while the text is being written.
	 */
	private OnWheelChangedListener height_changedListener = new OnWheelChangedListener() {
		public void onChanged(WheelView wheel, int oldValue, int newValue) {
			if (!wheelScrolled) {
				wheelScrolled = true;
				if (height_CmText!=null) {
					if (height_cmpassw_1.getCurrentItem()!=0) {
						height_CmText.setText(""+height_cmpassw_1.getCurrentItem()+height_cmpassw_2.getCurrentItem()+height_cmpassw_3.getCurrentItem()+"cm");
					} else if (height_cmpassw_2.getCurrentItem()!=0) {
						height_CmText.setText(""+height_cmpassw_2.getCurrentItem()+height_cmpassw_3.getCurrentItem()+"cm");
					} else {
						height_CmText.setText(height_cmpassw_3.getCurrentItem()+"cm");
					}
					
				}

				wheelScrolled = false;
			}
		}
	};
		private boolean wheelScrolled = false;

	/**
	 * Values run from 0 to max, so the index passed as now is the digit itself. Wheels with max 8
	 * or more (tens and units) wrap around; the hundreds and unit wheels do not.
	 */
	private void initWheel(View v, int id, int max, int now, String text) {
		WheelView wheel = getWheel(v, id);
		if (!text.equals("")) {
			wheel.setAdapter(new NumericWheelAdapter(0, max, text));
		} else{
			wheel.setAdapter(new NumericWheelAdapter(0, max));
		}
		wheel.setCurrentItem(now);
		wheel.addChangingListener(height_changedListener);
		if (max>=8) {
			wheel.setCyclic(true);
		} else {
			wheel.setCyclic(false);
		}
		wheel.setInterpolator(new AnticipateOvershootInterpolator());
	}
	
	private WheelView getWheel(View v, int id) {
		return v != null ? (WheelView) v.findViewById(id)
				: (WheelView) findViewById(id);
	}
	
	public void modify() {
		// The height is rebuilt from wheel indexes, not parsed from the label: indexes 1, 7 and 5
		// give 175.
		int height = height_cmpassw_1.getCurrentItem()*100 + height_cmpassw_2.getCurrentItem()*10 + height_cmpassw_3.getCurrentItem();
		// The height is stored even when it is 0; only navigation is blocked in that case.
		user.setHeight(height);
		
		if (height == 0) {
			Toast.makeText(Person_Information_HeightAty.this, getResources().getString(R.string.input_height), Toast.LENGTH_LONG).show();
		} else {
			Intent intent = new Intent(Person_Information_HeightAty.this, Person_Information_WeightAty.class);
			Bundle bundle = new Bundle();
			bundle.putSerializable("user", user);
			intent.putExtras(bundle);
			startActivity(intent);
			finish();
			overridePendingTransition(R.anim.in_from_right,R.anim.no);
		}
	}

}
