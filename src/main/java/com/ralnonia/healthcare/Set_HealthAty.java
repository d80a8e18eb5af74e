/*
 * Shows the current user's heart-rate and respiration limits as plain numbers, read-only.
 */
package com.ralnonia.healthcare;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.umeng.analytics.MobclickAgent;
import com.ralnonia.healthcare.obj.User;

/*
 * 健康模型：显示心率、呼吸的正常范围
 */
public class Set_HealthAty extends Activity {
	private final String mPageName = "Set_HealthAty";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.set_health_info);
		// When LoginAty builds the user, missing or non-numeric limits become 0, so 0 is shown for
		// them; a null current user cannot be displayed.
		User user = MApplication.getCurrentUser();
		((TextView) findViewById(R.id.hr_max)).setText(String.valueOf(user.getHr_max()));
		((TextView) findViewById(R.id.hr_min)).setText(String.valueOf(user.getHr_min()));
		((TextView) findViewById(R.id.rr_max)).setText(String.valueOf(user.getRr_max()));
		((TextView) findViewById(R.id.rr_min)).setText(String.valueOf(user.getRr_min()));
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
}
