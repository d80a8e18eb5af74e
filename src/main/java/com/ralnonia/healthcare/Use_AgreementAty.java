/*
 * Shows the use_agreement layout and passes page start and end to MobclickAgent, opening the page
 * in onResume and closing it in onPause under the one mPageName.
 */
package com.ralnonia.healthcare;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;

import com.umeng.analytics.MobclickAgent;

/*
 * 注册协议
 */
public class Use_AgreementAty extends Activity {
	private final String mPageName = "Use_AgreementAty";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.use_agreement);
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

	/**
	 * Back button handler: finishes with the same slide-out-to-the-right exit that onBackPressed
	 * uses, with no enter animation.
	 */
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
