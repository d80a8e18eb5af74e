/*
 * Shows guide text from the guide_pages string array in a ViewPager, with one centred TextView per
 * entry. The start button is visible only while the last page is selected. Tapping it stores guide
 * = "1" in the "user_guide" preferences and replaces this activity with LoginAty.
 */
package com.ralnonia.healthcare;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.umeng.analytics.MobclickAgent;

/*
 * 首次安装的引导页：几页介绍，最后一页进入登录
 */
public class GuideAty extends Activity {
	private final String mPageName = "GuideAty";
	ViewPager guide_pager;
	View guide_start;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.guide);
		final String[] pages = getResources().getStringArray(R.array.guide_pages);
		guide_start = findViewById(R.id.guide_start);
		guide_pager = (ViewPager) findViewById(R.id.guide_pager);
		guide_pager.setAdapter(new PagerAdapter() {
			@Override
			public int getCount() {
				return pages.length;
			}

			@Override
			public boolean isViewFromObject(View view, Object object) {
				// instantiateItem returns the TextView itself as the key, so an identity
				// comparison matches a page with its view.
				return view == object;
			}

			@Override
			public Object instantiateItem(ViewGroup container, int position) {
				TextView page = new TextView(GuideAty.this);
				page.setText(pages[position]);
				page.setTextSize(22);
				page.setGravity(Gravity.CENTER);
				// The view has to be added to the container here, because destroyItem removes that
				// same object when the page leaves the pager's range.
				container.addView(page);
				return page;
			}

			@Override
			public void destroyItem(ViewGroup container, int position, Object object) {
				container.removeView((View) object);
			}
		});
		guide_pager.setOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
			@Override
			public void onPageSelected(int position) {
				// With 3 entries the button shows only at position 2 and hides again when the user
				// swipes back.
				guide_start.setVisibility(position == pages.length - 1 ? View.VISIBLE : View.INVISIBLE);
			}
		});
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

	// 立即体验：记下已看过引导，进入登录
	public void on_guide_start(View view) {
		SharedPreferences.Editor editor = getSharedPreferences("user_guide", MODE_PRIVATE).edit();
		editor.putString("guide", "1");
		// commit writes synchronously, so the flag is stored before LoginAty starts and this
		// activity finishes.
		editor.commit();
		startActivity(new Intent(this, LoginAty.class));
		finish();
		overridePendingTransition(R.anim.in_from_right, R.anim.no);
	}
}
