/*
 * Shows a pager of daily sleep-grade pages, one page per date in the static endTimeList, with a
 * summary panel of three progress views and a rating line for the selected page, plus a right-hand
 * drawer of settings entries. onCreate fetches version data, binds views, fills endTimeList with
 * the last 100 days and builds the pages. onResume rolls the dates forward when the day has
 * changed, refreshes avatars and switches the title bar between the user's own report and another
 * account's report. Each page reports its Grade through updateData, which caches it in map by page
 * index; page selection and the three tab buttons read that cache and the shared grade field to
 * redraw the panel. Network calls refresh version and profile data, and AsyncTasks download
 * avatars into the cache directory and prepend older dates.
 */
package com.ralnonia.healthcare;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.DrawerLayout;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.umeng.analytics.MobclickAgent;
import com.ralnonia.healthcare.fragment.GradeFragmentItem;
import com.ralnonia.healthcare.net.HttpRestClient;
import com.ralnonia.healthcare.net.NetworkUtil;
import com.ralnonia.healthcare.obj.User;
import com.ralnonia.healthcare.obj.Version;
import com.ralnonia.healthcare.obj.sleep.Grade;
import com.ralnonia.healthcare.obj.sleep.Moves;
import com.ralnonia.healthcare.obj.sleep.QuotaScope;
import com.ralnonia.healthcare.obj.sleep.SleepEvent;
import com.ralnonia.healthcare.obj.sleep.SleepException;
import com.ralnonia.healthcare.obj.sleep.SleepGrade;
import com.ralnonia.healthcare.obj.sleep.SleepInfo;
import com.ralnonia.healthcare.obj.sleep.SleepReport;
import com.ralnonia.healthcare.obj.sleep.StatisticsSleepData;
import com.ralnonia.healthcare.obj.sleep.TimeQuantum;
import com.ralnonia.healthcare.sql.DBHelper;
import com.ralnonia.healthcare.utils.Utils;
import com.ralnonia.healthcare.view.MViewPager;
import com.ralnonia.healthcare.view.ProgressView2;
import com.ralnonia.healthcare.view.RoundImageView;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.http.Header;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class HealthCareAty extends FragmentActivity implements View.OnClickListener, GradeFragmentItem.OnDataListener {
	private ImageView btn_menu;
	private DrawerLayout mDrawerLayout;
	private MViewPager viewPager;
	private MyViewPagerAdapter mPagerAdapter;
	/**
	 * Page fragments in date order: page i shows endTimeList.get(i). The adapter reads this field
	 * directly, so the pages are rebuilt by replacing the whole list and then calling
	 * notifyDataSetChanged.
	 */
	private List<GradeFragmentItem> fragmentList = new ArrayList<GradeFragmentItem>();
	private MApplication mApplication;
	/**
	 * Page name passed to the analytics agent in onResume and onPause, so that each visit is
	 * recorded as one page session.
	 */
	private final String mPageName = "HealthCareAty";

	/**
	 * Position of the page last selected in the pager, and -1 until onPageSelected first runs.
	 * updateData uses it to decide which cached Grade to display. It is public and static, so it
	 * can be read without an instance.
	 */
	public static int currentIndex = -1;
	private ImageView iv_left;
	private ImageView iv_right;
	/**
	 * Static list of day-truncated dates, oldest first and newest last; its positions match the
	 * pager's positions one to one. onResume reads its last entry, so the list must not be empty
	 * when the activity resumes.
	 */
	public static List<Date> endTimeList = new ArrayList<Date>();
	private RelativeLayout layout_huxi;
	private RelativeLayout layout_sleep;
	private RelativeLayout layout_xinlv;
	private ProgressView2 pro_sleep;
	private ProgressView2 pro_huxi;
	private ProgressView2 pro_xinlv;
	private TextView tv_time;
	/**
	 * Grade of the page on display. updateGradeInfo sets it and on_friend_list also overwrites it.
	 * The sleep, heart-rate and breathing buttons read it, so it is null until some Grade arrives,
	 * and the try blocks in those buttons absorb that case.
	 */
	public Grade grade;
	/**
	 * Fragment of the selected page, set in onPageSelected; the tab buttons and updateData call
	 * into it.
	 */
	private GradeFragmentItem currentView;
	private TextView tv_grade_review;
	private ImageView iv_grade_review;
	private LinearLayout grade_review_layout;
	private SleepGrade currentSleepGrade = new SleepGrade();
	private boolean isCheck = false;
	/**
	 * Cache of Grade by page index, filled by updateData as each page delivers its data, so that
	 * reselecting a page redraws its scores straight from here.
	 */
	public Map<Integer, Grade> map = new HashMap<Integer, Grade>();
	private RoundImageView head_img, title_head_img, title_head_img_person;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		mApplication = (MApplication) getApplication();
		setContentView(R.layout.fragment_grade);

		// The order matters. initView creates the pager and the panel views, InitSettingsView
		// binds the head_img and set_coupons that onResume uses, and endTimeList must be filled
		// before initFragment builds one page per date.
		get_version();
		initView();
		InitSettingsView();
		if (NetworkUtil.isNetworkAvailable(this) == false) {
			Toast.makeText(this, this.getResources().getString(R.string.network_error), Toast.LENGTH_LONG).show();
		}

		// 最近100天的数据显示
		endTimeList.clear();
		Date date = new Date();
		Calendar c = Calendar.getInstance();
		c.setTime(date);
		int day = c.get(Calendar.DATE);
		c.set(Calendar.DATE, day - 0);
		date = c.getTime();
		// Each pass resets the calendar to today and subtracts i days, so pass 0 adds today and
		// pass 99 adds the date 99 days back; inserting at index 0 leaves the list oldest first.
		// Calendar is lenient, so setting the day to 3 - 5 = -2 lands five days before the 3rd, in
		// the previous month.
		for (int i = 0; i < 100; i++) {
			c.setTime(date);
			int day1 = c.get(Calendar.DATE);
			c.set(Calendar.DATE, day1 - i);
			endTimeList.add(0, Utils.getDateyyMMdd(c.getTime()));
		}
		// With 100 dates this builds pages 0 to 99 and opens page 98, the previous day.
		initFragment();
		
	}

	@Override
	protected void onPause() {
		super.onPause();
		// Ends the analytics page session begun in onResume, so each pause closes the session that
		// the last resume opened.
		MobclickAgent.onPageEnd(mPageName);
		MobclickAgent.onPause(this);
	}

	@Override
	public void onResume() {
		super.onResume();
		MobclickAgent.onPageStart(mPageName);
		MobclickAgent.onResume(this);

		// If the newest date is no longer today, for example after the app stayed in the
		// background past midnight, the 100-day window is rebuilt so that its last entry is today
		// again.
		if (Utils.isSameDay(endTimeList.get(endTimeList.size() - 1), Utils.getNowDay()) == false) {
			// 最近100天的数据显示
			endTimeList.clear();
			Date date = new Date();
			Calendar c = Calendar.getInstance();
			c.setTime(date);
			int day = c.get(Calendar.DATE);
			c.set(Calendar.DATE, day - 0);
			date = c.getTime();
			for (int i = 0; i < 100; i++) {
				c.setTime(date);
				int day1 = c.get(Calendar.DATE);
				c.set(Calendar.DATE, day1 - i);
				endTimeList.add(0, Utils.getDateyyMMdd(c.getTime()));
			}
			// the pages move on to the new days too, and reload them as they resume
			for (int i = 0; i < fragmentList.size(); i++) {
				// Pairs fragment i with date i, so each page keeps the same relative day; for
				// example, the last page stays on today.
				fragmentList.get(i).setEndTime(endTimeList.get(i));
			}
			// Relabels the visible page with its new date.
			tv_time.setText(Utils.getStringDay(endTimeList.get(viewPager.getCurrentItem())));
		}

		User user = MApplication.getCurrentUser();
		if (user != null) {
			// Only device type 1001 shows the coupons entry in the drawer. The same check runs in
			// InitSettingsView and again after updataInfo refreshes the profile.
			if (MApplication.getCurrentUser().getDevice_type() == 1001) {
				set_coupons.setVisibility(View.VISIBLE);
			} else {
				set_coupons.setVisibility(View.GONE);
			}
			if (head_img != null) {
				if ((user.getAvatar() != null) && (!user.getAvatar().equals(""))) {
					// 优先读取本地图片数据
					try {
						// The cache file name is the last path segment of the avatar URL, which is
						// the same name ImgAsyak saves under; for example, an avatar path ending
						// in a/b.jpg is read from cacheDir/b.jpg. If the file is absent,
						// decodeFile returns null and the view stays empty until the download
						// below finishes.
						String dataPath = HttpRestClient.BASE_URL + user.getAvatar();
						int last_in = dataPath.lastIndexOf("/") + 1;
						dataPath = dataPath.substring(last_in, dataPath.length());
						head_img.setImageBitmap(BitmapFactory.decodeFile(getCacheDir().getAbsolutePath() + "/" + dataPath));
					} catch (Exception e) {

					}
					// 读取服务器最新图片数据
					onSetUserPic(head_img, HttpRestClient.BASE_URL + user.getAvatar());
				} else {
					// With no avatar set, the bundled default picture is shown and nothing is
					// downloaded.
					onSetUserPic(head_img, R.drawable.user_default_avar);
				}
			}
		} else {
			// No logged-in user, so the login screen opens and this activity finishes, sliding out
			// to the right.
			Intent intent = new Intent();
			intent.setClass(this, LoginAty.class);
			startActivity(intent);
			finish();
			overridePendingTransition(0, R.anim.out_to_right);
		}

		// Any exception in this block, such as one from a null reportUser, is swallowed and leaves
		// the title bar as it was.
		try {
			if (MApplication.getCurrentUser() != null) {
				// Viewing another account's report: show the back button and that account's avatar
				// in the title, and hide the drawer menu, the friends and information buttons and
				// my_rela_layout.
				if (!MApplication.getCurrentUser().getAccount().equals(MApplication.reportUser.getAccount())) {
					btn_back.setVisibility(View.VISIBLE);
					title_head_img.setVisibility(View.VISIBLE);
					title_head_img_person.setVisibility(View.GONE);
					btn_menu.setVisibility(View.GONE);
					my_rela_layout.setVisibility(View.GONE);
					btn_firend.setVisibility(View.INVISIBLE);
					btn_information.setVisibility(View.INVISIBLE);
					// Same cache-first-then-download pattern as for head_img, here applied to the
					// report owner's avatar in the title.
					if ((MApplication.reportUser.getAvatar() != null) && (!MApplication.reportUser.getAvatar().equals(""))) {
						try {
							String dataPath = HttpRestClient.BASE_URL + MApplication.reportUser.getAvatar();
							int last_in = dataPath.lastIndexOf("/") + 1;
							dataPath = dataPath.substring(last_in, dataPath.length());
							title_head_img.setImageBitmap(BitmapFactory.decodeFile(getCacheDir().getAbsolutePath() + "/" + dataPath));
						} catch (Exception e) {

						}
						onSetUserPic(title_head_img, HttpRestClient.BASE_URL + MApplication.reportUser.getAvatar());
					} else {
						onSetUserPic(title_head_img, R.drawable.user_default_avar);
					}
				} else {
					// Viewing one's own report: the person avatar replaces the back button, and
					// the menu, friends and information entries come back.
					title_head_img_person.setVisibility(View.VISIBLE);
					if ((MApplication.reportUser.getAvatar() != null) && (!MApplication.reportUser.getAvatar().equals(""))) {
						try {
							String dataPath = HttpRestClient.BASE_URL + MApplication.reportUser.getAvatar();
							int last_in = dataPath.lastIndexOf("/") + 1;
							dataPath = dataPath.substring(last_in, dataPath.length());
							title_head_img_person.setImageBitmap(BitmapFactory.decodeFile(getCacheDir().getAbsolutePath() + "/" + dataPath));
						} catch (Exception e) {
						}
						onSetUserPic(title_head_img_person, HttpRestClient.BASE_URL + MApplication.reportUser.getAvatar());
					} else {
						onSetUserPic(title_head_img_person, R.drawable.user_default_avar);
					}
					title_head_img.setVisibility(View.GONE);
					btn_back.setVisibility(View.GONE);
					btn_firend.setVisibility(View.VISIBLE);
					btn_menu.setVisibility(View.VISIBLE);
					btn_information.setVisibility(View.VISIBLE);
					my_rela_layout.setVisibility(View.VISIBLE);
				}
			}
		} catch (Exception e) {

		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	/**
	 * 双击退出
	 */
	private long mExitTime;

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {

		// On one's own report, Back needs two presses within 2000 ms to finish. A press at 0 ms
		// shows the hint and stores the time, a second press at 1500 ms finishes, and a second
		// press at 2500 ms only shows the hint again. On another account's report, Back keeps its
		// default handling.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			if (MApplication.getCurrentUser().getAccount().equals(MApplication.reportUser.getAccount())) {
				if ((System.currentTimeMillis() - mExitTime) > 2000) {
					Toast.makeText(this, this.getResources().getString(R.string.one_more_exit), Toast.LENGTH_SHORT).show();
					mExitTime = System.currentTimeMillis();
				} else {
					finish();
				}
				return true;
			} else {
				return super.onKeyDown(keyCode, event);
			}
		}

		return super.onKeyDown(keyCode, event);
	}

	/**
	 * 设置用户头像
	 * 
	 * @param imageView
	 * @param mBitmap
	 */
	public void onSetUserPic(RoundImageView imageView, Bitmap mBitmap) {
		imageView.setImageBitmap(mBitmap);
	}

	/**
	 * 设置用户头像
	 * 
	 * @param imageView
	 * @param mDrawable
	 */
	public void onSetUserPic(RoundImageView imageView, Drawable mDrawable) {
		imageView.setImageDrawable(mDrawable);
	}

	/**
	 * 设置用户头像
	 * 
	 * @param imageView
	 * @param mRes
	 */
	public void onSetUserPic(RoundImageView imageView, int mRes) {
		imageView.setImageResource(mRes);
	}

	/**
	 * 设置用户头像
	 * 
	 * @param imageView
	 * @param url
	 */
	public void onSetUserPic(RoundImageView imageView, String url) {
		// Downloads on a background thread. The view keeps its current picture until the bitmap
		// arrives, and also keeps it if the download fails.
		ImgAsyak asyak = new ImgAsyak(imageView);
		asyak.execute(url);
	}

	private LinearLayout set_coupons;

	// 设置界面
	public void InitSettingsView() {
		// Binds the drawer's settings panel. head_img and set_coupons must be bound here before
		// onResume touches them.
		mSetting_layout = findViewById(R.id.setting_layout);
		head_img = (RoundImageView) mSetting_layout.findViewById(R.id.head_img);

		WindowManager windowManager = getWindowManager();
		windowManager.getDefaultDisplay();

		set_coupons = (LinearLayout) mSetting_layout.findViewById(R.id.set_coupons);
		if (MApplication.getCurrentUser() != null) {
			if (MApplication.getCurrentUser().getDevice_type() == 1001) {
				set_coupons.setVisibility(View.VISIBLE);
			} else {
				set_coupons.setVisibility(View.GONE);
			}
		}
	}

	private View mSetting_layout;

	// 个人信息
	public void on_information(View view) {
		Intent intent = new Intent();
		intent.setClass(HealthCareAty.this, InformationAty.class);
		startActivity(intent);
		overridePendingTransition(R.anim.in_from_right, R.anim.no);
	}

	// 进入朋友圈
	public void on_friend_list(View view) {
		Intent intent = new Intent();
		intent.setClass(HealthCareAty.this, FriendAty.class);
		int grade_sleep = 0;
		try {
			// Reads the locally stored report for endTimeList's second-to-last date (the previous
			// day in the default window) for the report user. If there is no report, or any error
			// occurs, the score is 0.
			SleepReport sleepReport = DBHelper.getInstance(getApplicationContext()).getSleepReportObjByDay(Utils.getDateyyMMdd(endTimeList.get(endTimeList.size() - 2)), MApplication.reportUser.getAccount());
			if (sleepReport == null) {
				grade_sleep = 0;
			} else {
				// This also replaces the shared grade field that the tab buttons read, so after
				// returning they work with this report's grade.
				grade = sleepReport.getStatisticsSleepData().getGrade();
				grade_sleep = grade.getSleep();
			}
		} catch (Exception e) {
			grade_sleep = 0;
		}
		// FriendAty receives the sleep score under the extra name grade_sleep.
		intent.putExtra("grade_sleep", grade_sleep);
		startActivity(intent);
		overridePendingTransition(R.anim.in_from_right, R.anim.no);
	}

	// 个人信息
	public void on_user_info(View view) {
		try {
			Intent intent = new Intent();
			intent.setClass(HealthCareAty.this, Set_UserInfoAty.class);
			startActivity(intent);
			overridePendingTransition(R.anim.in_from_right, R.anim.no);
		} catch (Exception e) {

		}
	}

	// 反馈意见
	public void on_faceback_info(View view) {
		Intent intent = new Intent();
		intent.setClass(HealthCareAty.this, Set_FaceBackAty.class);
		startActivity(intent);
		overridePendingTransition(R.anim.in_from_right, R.anim.no);
	}

	// 绑定信息
	public void on_bind_info(View view) {
		Intent intent = new Intent();
		intent.setClass(HealthCareAty.this, Set_BindAty.class);
		startActivity(intent);
		overridePendingTransition(R.anim.in_from_right, R.anim.no);
	}

	// 网络配置
	public void on_netconfig_info(View view) {
		Intent intent = new Intent();
		intent.setClass(HealthCareAty.this, Net_WiFiConfigAty.class);
		startActivity(intent);
		overridePendingTransition(R.anim.in_from_right, R.anim.no);
	}

	// 密码修改
	public void on_pwd_update_info(View view) {
		Intent intent = new Intent();
		intent.setClass(HealthCareAty.this, Set_PwdUpdateAty.class);
		startActivity(intent);
		overridePendingTransition(R.anim.in_from_right, R.anim.no);
	}

	// 关于信息
	public void on_about_info(View view) {
		Intent intent = new Intent();
		Bundle bundle = new Bundle();
		// version stays null until get_version succeeds, so Set_AboutAty may receive a null extra.
		bundle.putSerializable("version", version);
		intent.putExtras(bundle);
		intent.setClass(HealthCareAty.this, Set_AboutAty.class);

		startActivity(intent);
		overridePendingTransition(R.anim.in_from_right, R.anim.no);
	}

	// 健康模型
	public void on_health_info(View view) {
		Intent intent = new Intent();
		intent.setClass(HealthCareAty.this, Set_HealthAty.class);
		startActivity(intent);
		overridePendingTransition(R.anim.in_from_right, R.anim.no);
	}

	// 优惠卷
	public void on_coupons_info(View view) {
		Intent intent = new Intent();
		intent.setClass(HealthCareAty.this, Set_CouponsAty.class);
		startActivity(intent);
		overridePendingTransition(R.anim.in_from_right, R.anim.no);
	}

	private RelativeLayout my_rela_layout;
	private ImageButton btn_back;
	Button btn_firend;
	Button btn_information;

	private void initView() {
		my_rela_layout = (RelativeLayout) findViewById(R.id.my_rela_layout);
		mDrawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
		viewPager = (MViewPager) this.findViewById(R.id.viewpager);
		// The adapter is attached while fragmentList is still empty; initFragment fills the list
		// and attaches the adapter again.
		mPagerAdapter = new MyViewPagerAdapter(getSupportFragmentManager());
		viewPager.setAdapter(mPagerAdapter);

		btn_menu = (ImageView) findViewById(R.id.btn_menu);
		tv_time = (TextView) findViewById(R.id.tv_time);
		tv_time.setOnClickListener(this);
		tv_grade_review = (TextView) findViewById(R.id.tv_grade_review);
		iv_grade_review = (ImageView) findViewById(R.id.iv_grade_review);
		grade_review_layout = (LinearLayout) findViewById(R.id.grade_review_layout);

		tv_pingjia = (TextView) findViewById(R.id.tv_pingjia);
		btn_menu.setOnClickListener(this);
		viewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {

			@Override
			public void onPageSelected(int position) {
				tv_time.setText(Utils.getStringDay(endTimeList.get(position)));
				GradeFragmentItem gradeFragment = fragmentList.get(position);
				currentView = gradeFragment;
				gradeFragment.setSleep(); // the buttons below go back to sleep
				currentIndex = position;
				Grade tempGrade = map.get(currentIndex);
				pro_sleep.setClicked(true);
				pro_xinlv.setClicked(false);
				pro_huxi.setClicked(false);
				if (tempGrade != null) {
					updateGradeInfo(tempGrade);

				} else {
					// No Grade is cached yet for this page, so zeros are shown. Zeros hide the
					// review and show the no-data text until updateData supplies the real values.
					updateGradeInfo(new Grade(0, 0, 0));

				}

			}

			@Override
			public void onPageScrolled(int arg0, float positionOffset, int arg2) {
			}

			@Override
			public void onPageScrollStateChanged(int state) {
				// misScrolled records whether the last drag went on to settle: dragging clears it,
				// while settling and going idle set it. Going idle on the last page with it still
				// clear, and with getFangxiang() returning 0, means the user dragged past the last
				// page without moving, and that opens RealTimeAty.
				switch (state) {
				case ViewPager.SCROLL_STATE_IDLE:
					// 动画已结束
					if (viewPager.getCurrentItem() == viewPager.getAdapter().getCount() - 1 && !misScrolled && viewPager.getFangxiang() == 0) {
						// 已是最后一页且没有滚动时启动实时页面
						Intent intent = new Intent();
						intent.setClass(HealthCareAty.this, RealTimeAty.class);
						startActivityForResult(intent, 0);
						overridePendingTransition(R.anim.in_from_right, R.anim.no);
					}
					// Set after the check, so that repeated idle events without a fresh drag do
					// not open RealTimeAty again.
					misScrolled = true;
					break;
				case ViewPager.SCROLL_STATE_DRAGGING:
					misScrolled = false;
					break;
				case ViewPager.SCROLL_STATE_SETTLING:
					// isCheck is cleared when the pager settles back on the page already selected,
					// and every onClick sets it again.
					if (currentIndex == viewPager.getCurrentItem()) {
						isCheck = false;
					}
					misScrolled = true;
					break;
				}
			}

		});
		layout_huxi = (RelativeLayout) findViewById(R.id.btn_huxi);
		layout_huxi.setOnClickListener(this);
		layout_sleep = (RelativeLayout) findViewById(R.id.btn_sleep);
		layout_sleep.setOnClickListener(this);
		layout_xinlv = (RelativeLayout) findViewById(R.id.btn_xinlv);
		layout_xinlv.setOnClickListener(this);
		pro_sleep = (ProgressView2) findViewById(R.id.pro_sleep);
		pro_huxi = (ProgressView2) findViewById(R.id.pro_huxi);
		pro_xinlv = (ProgressView2) findViewById(R.id.pro_xinlv);
		pro_sleep.setClicked(true);

		title_head_img = (RoundImageView) findViewById(R.id.title_head_img);
		title_head_img_person = (RoundImageView) findViewById(R.id.title_head_img_person);

		btn_back = (ImageButton) findViewById(R.id.btn_back);
		btn_back.setOnClickListener(this);

		btn_firend = (Button) findViewById(R.id.btn_firend);
		btn_information = (Button) findViewById(R.id.btn_information);
	}

	/**
	 * Cleared while a drag has not yet settled and set otherwise; see onPageScrollStateChanged.
	 */
	private boolean misScrolled;

	private void initFragment() {
		// Rebuild order: a fresh empty list plus notify, then one fragment per date. Each fragment
		// is told its index and gets this activity as listener, so that updateData can file its
		// Grade under that index.
		fragmentList = new ArrayList<GradeFragmentItem>();
		mPagerAdapter.notifyDataSetChanged();
		for (int i = 0; i < endTimeList.size(); i++) {
			GradeFragmentItem gradeFragment = new GradeFragmentItem();
			gradeFragment.setEndTime(endTimeList.get(i));
			gradeFragment.setIndex(i);
			gradeFragment.SetOnDataListener(this);
			fragmentList.add(gradeFragment);
		}
		// Attaching the adapter again and notifying makes the pager pick up the new page count.
		viewPager.setAdapter(mPagerAdapter);
		mPagerAdapter.notifyDataSetChanged();
		// Opens the second-to-last page without animation, for example page 98 of 100, which is
		// the previous day.
		viewPager.setCurrentItem(fragmentList.size() - 2, false);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btn_back:
			finish();
			overridePendingTransition(R.anim.no, R.anim.out_to_right);

			break;
		case R.id.tv_time:
			// Tapping the date jumps, with animation, to the last page, which is today in the
			// default window.
			viewPager.setCurrentItem(fragmentList.size() - 1, true);
			break;
		case R.id.btn_menu:
			// Opens the settings drawer, refreshes its avatar from the cache first and then from
			// the server, and asks updataInfo to reload the profile.
			mDrawerLayout.openDrawer(Gravity.RIGHT);
			User user = MApplication.getCurrentUser();
			if ((user.getAvatar() != null) && (!user.getAvatar().equals(""))) {
				// 优先读取本地图片数据
				try {
					String dataPath = HttpRestClient.BASE_URL + user.getAvatar();
					int last_in = dataPath.lastIndexOf("/") + 1;
					dataPath = dataPath.substring(last_in, dataPath.length());
					head_img.setImageBitmap(BitmapFactory.decodeFile(getCacheDir().getAbsolutePath() + "/" + dataPath));
				} catch (Exception e) {

				}
				// 读取服务器最新图片数据
				onSetUserPic(head_img, HttpRestClient.BASE_URL + user.getAvatar());
			} else {
				onSetUserPic(head_img, R.drawable.user_default_avar);
			}
			updataInfo();
			break;
		case R.id.iv_left:
			viewPager.setCurrentItem(viewPager.getCurrentItem() - 1, true);
			break;
		case R.id.iv_right:
			// Moves right only while not already on the last page.
			if (viewPager.getCurrentItem() < fragmentList.size() - 1) {
				viewPager.setCurrentItem(viewPager.getCurrentItem() + 1, true);
			}
			break;
		case R.id.btn_sleep:
			pro_huxi.setClicked(false);
			pro_sleep.setClicked(true);
			pro_xinlv.setClicked(false);
			// currentView and grade stay null until a page is selected and a Grade arrives; the
			// catch absorbs taps made before that.
			try {
				currentView.setSleep();
				showReview(grade.getSleep());
				updateSleepPingjia(grade.getSleep());
			} catch (Exception e) {

			}

			break;
		case R.id.btn_xinlv:
			pro_huxi.setClicked(false);
			pro_sleep.setClicked(false);
			pro_xinlv.setClicked(true);
			try {
				currentView.setXinlv();
				showReview(grade.getHr());
				updateXinlvPingjia(grade.getHr());
			} catch (Exception e) {

			}

			break;
		case R.id.btn_huxi:
			pro_huxi.setClicked(true);
			pro_sleep.setClicked(false);
			pro_xinlv.setClicked(false);
			try {
				currentView.setHuxi();
				showReview(grade.getRr());
				updateHuxiPingjia(grade.getRr());
			} catch (Exception e) {

			}

			break;
		default:
			break;
		}
		isCheck = true;
	}

	private TextView tv_pingjia;

	public void showReview(int grade) {
		// Review bands: above 79 is good, 60 to 79 is fair, 1 to 59 is poor, and anything else (0
		// or negative) hides the review. For example, 80 is good, 60 is fair, 59 is poor and 0 is
		// hidden.
		if (grade > 79) {
			grade_review_layout.setVisibility(View.VISIBLE);
			tv_grade_review.setText(R.string.health);
			tv_grade_review.setTextColor(getResources().getColor(R.color.green_sleep));
			iv_grade_review.setImageResource(R.drawable.grade_good);
		} else if (grade >= 60 && grade <= 79) {
			grade_review_layout.setVisibility(View.VISIBLE);
			tv_grade_review.setText(R.string.advert);
			tv_grade_review.setTextColor(getResources().getColor(R.color.yellow_sleep));
			iv_grade_review.setImageResource(R.drawable.grade_ok);
		} else if (grade >= 1 && grade <= 59) {
			grade_review_layout.setVisibility(View.VISIBLE);
			tv_grade_review.setText(R.string.caveat);
			tv_grade_review.setTextColor(getResources().getColor(R.color.red_sleep));
			iv_grade_review.setImageResource(R.drawable.grade_bad);
		} else {
			grade_review_layout.setVisibility(View.INVISIBLE);
		}
	}

	public void updateGradeInfo(Grade tempGrade) {
		if (tempGrade != null) {
			// Keeps the Grade as the shared grade that the tab buttons read later.
			grade = tempGrade;
			pro_sleep.setResult(grade.getSleep());
			pro_huxi.setResult(grade.getRr());
			pro_xinlv.setResult(grade.getHr());
			// The review always follows the sleep score whichever tab is active. The rating text
			// follows the highlighted progress view, and falls back to heart rate when neither
			// sleep nor breathing is highlighted.
			showReview(grade.getSleep());
			if (pro_sleep.isClicked()) {
				updateSleepPingjia(grade.getSleep());
			} else if (pro_huxi.isClicked()) {
				updateHuxiPingjia(grade.getRr());
			} else {
				updateXinlvPingjia(grade.getHr());
			}
		}

	}

	public void updateSleepPingjia(int grade) {
		Drawable gradeDrawable;
		// Rating bands: 0 means no data, 1 to 60 is low, 61 to 79 is middle, and everything else
		// is high. The low boundary differs from showReview, where 60 already counts as fair. Any
		// negative score reaches the last branch.
		if (grade == 0) {
			gradeDrawable = getResources().getDrawable(R.drawable.data_null);
			tv_pingjia.setText(R.string.today_data_null);
			tv_pingjia.setTextColor(getResources().getColor(R.color.white));
		} else if (grade <= 60 && grade > 0) {
			gradeDrawable = getResources().getDrawable(R.drawable.icon_grade_low);
			tv_pingjia.setText(R.string.sleep_slow);
			tv_pingjia.setTextColor(getResources().getColor(R.color.red_sleep));
		} else if (grade > 60 && grade < 80) {
			gradeDrawable = getResources().getDrawable(R.drawable.icon_grade_low);
			tv_pingjia.setText(R.string.sleep_center);
			tv_pingjia.setTextColor(getResources().getColor(R.color.yellow_sleep));
		} else {
			gradeDrawable = getResources().getDrawable(R.drawable.icon_grade_high);
			tv_pingjia.setText(R.string.sleep_high);
			tv_pingjia.setTextColor(getResources().getColor(R.color.green_sleep));
		}
		// setCompoundDrawables draws only within bounds set beforehand; the minimum width and
		// height make the icon draw at its natural size to the left of the text.
		gradeDrawable.setBounds(0, 0, gradeDrawable.getMinimumWidth(), gradeDrawable.getMinimumHeight());
		tv_pingjia.setCompoundDrawables(gradeDrawable, null, null, null);
	}

	/**
	 * Same bands and layout as updateSleepPingjia, with the breathing-rate texts.
	 */
	public void updateHuxiPingjia(int grade) {
		Drawable gradeDrawable;
		if (grade == 0) {
			gradeDrawable = getResources().getDrawable(R.drawable.data_null);
			tv_pingjia.setText(R.string.today_data_null);
			tv_pingjia.setTextColor(getResources().getColor(R.color.white));
		} else if (grade <= 60 && grade > 0) {
			gradeDrawable = getResources().getDrawable(R.drawable.icon_grade_low);
			tv_pingjia.setText(R.string.huxi_slow);
			tv_pingjia.setTextColor(getResources().getColor(R.color.red_sleep));
		} else if (grade > 60 && grade < 80) {
			gradeDrawable = getResources().getDrawable(R.drawable.icon_grade_low);
			tv_pingjia.setText(R.string.huxi_center);
			tv_pingjia.setTextColor(getResources().getColor(R.color.yellow_sleep));
		} else {
			gradeDrawable = getResources().getDrawable(R.drawable.icon_grade_high);
			tv_pingjia.setText(R.string.huxi_high);
			tv_pingjia.setTextColor(getResources().getColor(R.color.green_sleep));
		}
		gradeDrawable.setBounds(0, 0, gradeDrawable.getMinimumWidth(), gradeDrawable.getMinimumHeight());
		tv_pingjia.setCompoundDrawables(gradeDrawable, null, null, null);
	}

	/**
	 * Same bands and layout as updateSleepPingjia, with the heart-rate texts.
	 */
	public void updateXinlvPingjia(int grade) {
		Drawable gradeDrawable;
		if (grade == 0) {
			gradeDrawable = getResources().getDrawable(R.drawable.data_null);
			tv_pingjia.setText(R.string.today_data_null);
			tv_pingjia.setTextColor(getResources().getColor(R.color.white));
		} else if (grade <= 60 && grade > 0) {
			gradeDrawable = getResources().getDrawable(R.drawable.icon_grade_low);

			tv_pingjia.setText(R.string.xinlv_slow);
			tv_pingjia.setTextColor(getResources().getColor(R.color.red_sleep));
		} else if (grade > 60 && grade < 80) {
			gradeDrawable = getResources().getDrawable(R.drawable.icon_grade_low);
			tv_pingjia.setText(R.string.xinlv_center);
			tv_pingjia.setTextColor(getResources().getColor(R.color.yellow_sleep));
		} else {
			gradeDrawable = getResources().getDrawable(R.drawable.icon_grade_high);
			tv_pingjia.setText(R.string.xinlv_high);
			tv_pingjia.setTextColor(getResources().getColor(R.color.green_sleep));
		}
		gradeDrawable.setBounds(0, 0, gradeDrawable.getMinimumWidth(), gradeDrawable.getMinimumHeight());
		tv_pingjia.setCompoundDrawables(gradeDrawable, null, null, null);
	}

	/**
	 * 获取报告时间列表并重建页面
	 */
	public void getAllData(String starttime, String endtime) {
		final RequestParams params = new RequestParams();
		params.put("account", MApplication.reportUser.getAccount());
		// The key parameter is the MD5 of the report account joined with a fixed suffix, computed
		// here for each request.
		params.put("key", Utils.stringMD5(MApplication.reportUser.getAccount() + "&" + "HCReport"));
		params.put("owner", "1");
		params.put("otheraccount", "1");
		params.put("reporttype", "listtime");
		params.put("starttime", starttime);
		params.put("endtime", endtime);

		// A failed request leaves the current pages untouched.
		HttpRestClient.post("controller/hc/report.php", params, HttpRestClient.TOKEN, new JsonHttpResponseHandler() {
			@Override
			public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
				super.onFailure(statusCode, headers, throwable, errorResponse);

			}

			@Override
			public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
				super.onSuccess(statusCode, headers, response);

				try {
					// On success the report's date strings replace endTimeList in order and the
					// pages are rebuilt for them, so the pager's length becomes the number of
					// dates returned.
					JSONArray endTimes = response.getJSONArray("report");
					endTimeList.clear();
					for (int i = 0; i < endTimes.length(); i++) {
						endTimeList.add(Utils.getDate2String(endTimes.getString(i)));
					}
					initFragment();
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}

		});

	}

	/**
	 * Serves fragments straight from fragmentList, so that list's size and order define the pages.
	 * FragmentPagerAdapter reuses a fragment it has already added for a position, so getItem is
	 * asked only for positions that have none yet.
	 */
	public class MyViewPagerAdapter extends FragmentPagerAdapter {

		public MyViewPagerAdapter(FragmentManager fm) {
			super(fm);
		}

		@Override
		public Fragment getItem(int position) {
			return fragmentList.get(position);
		}

		@Override
		public int getCount() {
			return fragmentList.size();
		}

		@Override
		public CharSequence getPageTitle(int position) {
			return "";
		}

		@Override
		public void setPrimaryItem(ViewGroup container, int position, Object object) {
			super.setPrimaryItem(container, position, object);
		}
	}

	public static List<SleepReport> json2SleepReports(JSONArray reports) throws JSONException {
		// Turns the server's report array into SleepReport objects, one per entry and in the same
		// order. Each entry's text field is itself a JSON string, which is parsed a second time
		// into the statistics.
		List<SleepReport> sleepReports = new ArrayList<SleepReport>();
		for (int i = 0; i < reports.length(); i++) {
			JSONObject report = reports.getJSONObject(i);
			SleepReport sleepReport = new SleepReport();
			sleepReport.setAccount(report.getString("account"));
			sleepReport.setStartTime(Utils.getDate2String(report.getString("starttime")));
			sleepReport.setEndTime(Utils.getDate2String(report.getString("endtime")));
			String textString = report.getString("text");
			JSONObject jsonObject = new JSONObject(textString);
			StatisticsSleepData sleepData = new StatisticsSleepData();
			// A missing or mistyped key in the statistics stops parsing at that point. The report
			// is still added with its account and times but without StatisticsSleepData, because
			// that is attached only at the end. Missing outer fields (account, starttime, endtime,
			// text) throw out of the method instead.
			try {
				long totaltime = jsonObject.getLong("totaltime");
				sleepData.setTotaltime(totaltime);
				JSONArray sleeptimeScopeArry = jsonObject.getJSONArray("SleeptimeScope");
				List<TimeQuantum> sleepTimeScope = new ArrayList<TimeQuantum>();
				for (int n = 0; n < sleeptimeScopeArry.length(); n++) {
					JSONObject object = sleeptimeScopeArry.getJSONObject(n);
					// Server times are Unix seconds, multiplied by 1000 for Date's milliseconds;
					// for example, begin 1000 becomes 1000000 ms.
					sleepTimeScope.add(new TimeQuantum(new Date(object.getLong("begin") * 1000), new Date(object.getLong("end") * 1000)));
				}
				sleepData.setSleeptimeScope(sleepTimeScope);

				JSONArray sleepinfoListArry = jsonObject.getJSONArray("Sleepinfolist");
				List<SleepInfo> sleepInfoList = new ArrayList<SleepInfo>();
				for (int n = 0; n < sleepinfoListArry.length(); n++) {
					JSONObject object = sleepinfoListArry.getJSONObject(n);
					sleepInfoList.add(new SleepInfo(new Date(object.getLong("begin") * 1000), new Date(object.getLong("end") * 1000), object
							.getString("status")));

				}
				sleepData.setSleepInfoList(sleepInfoList);

				JSONObject gradeObject = jsonObject.getJSONObject("grade");
				// Grade is built from the sleep, hr and rr scores in that order, the same order
				// updateGradeInfo reads back through getSleep, getHr and getRr.
				Grade grade = new Grade(gradeObject.getInt("sleep"), gradeObject.getInt("hr"), gradeObject.getInt("rr"));
				sleepData.setGrade(grade);

				JSONObject hrScopeObject = jsonObject.getJSONObject("HRScope");
				// QuotaScope receives MAX before MIN.
				QuotaScope hrScope = new QuotaScope(hrScopeObject.getInt("MAX"), hrScopeObject.getInt("MIN"));
				sleepData.setHRScope(hrScope);

				JSONObject rrScopeObject = jsonObject.getJSONObject("RRScope");
				QuotaScope rrScope = new QuotaScope(rrScopeObject.getInt("MAX"), rrScopeObject.getInt("MIN"));
				sleepData.setRRScope(rrScope);

				int averageHr = jsonObject.getInt("AverageHR");
				sleepData.setAverageHR(averageHr);

				int averageRr = jsonObject.getInt("AverageRR");
				sleepData.setAverageRR(averageRr);

				JSONObject hrExceptionObject = jsonObject.getJSONObject("HRException");
				SleepException hrException = new SleepException();
				hrException.setLongestFast(hrExceptionObject.getInt("longest_hrFast"));
				hrException.setLongestSlow(hrExceptionObject.getInt("longest_hrSlow"));
				List<TimeQuantum> hrFastList = new ArrayList<TimeQuantum>();
				JSONArray hrFastListJSON = hrExceptionObject.getJSONArray("hr_fast_list");
				for (int n = 0; n < hrFastListJSON.length(); n++) {
					JSONObject quantumJSON = hrFastListJSON.getJSONObject(n);
					TimeQuantum timeQuantum = new TimeQuantum(new Date(quantumJSON.getLong("begin") * 1000), new Date(quantumJSON.getLong("end") * 1000));
					hrFastList.add(timeQuantum);
				}
				hrException.setFastTimes(hrFastList);
				List<TimeQuantum> hrSlowList = new ArrayList<TimeQuantum>();
				JSONArray hrSlowListJSON = hrExceptionObject.getJSONArray("hr_slow_list");
				for (int n = 0; n < hrSlowListJSON.length(); n++) {
					JSONObject quantumJSON = hrSlowListJSON.getJSONObject(n);
					TimeQuantum timeQuantum = new TimeQuantum(new Date(quantumJSON.getLong("begin") * 1000), new Date(quantumJSON.getLong("end") * 1000));
					hrSlowList.add(timeQuantum);
				}
				hrException.setSlowTimes(hrSlowList);
				sleepData.setHRException(hrException);

				JSONObject rrExceptionObject = jsonObject.getJSONObject("RRException");
				SleepException rrException = new SleepException();
				rrException.setLongestFast(rrExceptionObject.getInt("longest_rrFast"));
				rrException.setLongestSlow(rrExceptionObject.getInt("longest_rrSlow"));
				List<TimeQuantum> rrFastList = new ArrayList<TimeQuantum>();
				JSONArray rrFastListJSON = rrExceptionObject.getJSONArray("rr_fast_list");
				for (int n = 0; n < rrFastListJSON.length(); n++) {
					JSONObject quantumJSON = rrFastListJSON.getJSONObject(n);
					TimeQuantum timeQuantum = new TimeQuantum(new Date(quantumJSON.getLong("begin") * 1000), new Date(quantumJSON.getLong("end") * 1000));
					rrFastList.add(timeQuantum);
				}
				rrException.setFastTimes(rrFastList);

				List<TimeQuantum> rrSlowList = new ArrayList<TimeQuantum>();
				JSONArray rrSlowListJSON = rrExceptionObject.getJSONArray("rr_slow_list");
				for (int n = 0; n < rrSlowListJSON.length(); n++) {
					JSONObject quantumJSON = rrSlowListJSON.getJSONObject(n);
					TimeQuantum timeQuantum = new TimeQuantum(new Date(quantumJSON.getLong("begin") * 1000), new Date(quantumJSON.getLong("end") * 1000));
					rrSlowList.add(timeQuantum);
				}
				rrException.setSlowTimes(rrSlowList);
				sleepData.setRRException(rrException);

				JSONObject movesJSON = jsonObject.getJSONObject("MOVES");
				Moves moves = new Moves();
				moves.setTimes(movesJSON.getInt("times"));
				List<TimeQuantum> moveTimeList = new ArrayList<TimeQuantum>();
				JSONArray moveJSONArray = movesJSON.getJSONArray("list");
				for (int n = 0; n < moveJSONArray.length(); n++) {
					JSONObject moveTimeJSON = moveJSONArray.getJSONObject(n);
					TimeQuantum timeQuantum = new TimeQuantum(new Date(moveTimeJSON.getLong("begin") * 1000), new Date(moveTimeJSON.getLong("end") * 1000));
					moveTimeList.add(timeQuantum);
				}
				moves.setTimeList(moveTimeList);
				sleepData.setMoves(moves);

				JSONArray sleepEventArray = jsonObject.getJSONArray("SleepEvent");
				List<SleepEvent> sleepEventList = new ArrayList<SleepEvent>();
				for (int n = 0; n < sleepEventArray.length(); n++) {
					JSONObject sleepEventJSON = sleepEventArray.getJSONObject(n);
					SleepEvent sleepEvent = new SleepEvent(sleepEventJSON.getString("status"), new Date(sleepEventJSON.getLong("time") * 1000));
					sleepEventList.add(sleepEvent);
				}
				sleepData.setSleepEventList(sleepEventList);

				// Reached only when every statistics key has parsed.
				sleepReport.setStatisticsSleepData(sleepData);
			} catch (JSONException e) {
				e.printStackTrace();
			}
			sleepReports.add(sleepReport);
		}
		return sleepReports;
	}

	/**
	 * Prepends 100 earlier dates to endTimeList in the background, then rebuilds all pages on the
	 * main thread. isLoadPage is true while it runs.
	 */
	class LazzLoadpage extends AsyncTask<String, String, String> {
		@Override
		protected String doInBackground(String... params) {
			isLoadPage = true;
			// 再向前加载100天的数据
			Date date = new Date();
			Calendar c = Calendar.getInstance();
			c.setTime(date);
			int day = c.get(Calendar.DATE);
			c.set(Calendar.DATE, day - 1);
			date = c.getTime();
			// The base date is yesterday. With 100 pages, i runs from 100 to 199, so the added
			// dates lie 101 to 200 days before today; each is inserted at the front, leaving the
			// oldest at index 0. fragmentList.size() is read on every pass but does not change
			// until onPostExecute.
			for (int i = fragmentList.size(); i < fragmentList.size() + 100; i++) {
				c.setTime(date);
				int day1 = c.get(Calendar.DATE);
				c.set(Calendar.DATE, day1 - i);
				endTimeList.add(0, Utils.getDateyyMMdd(c.getTime()));
			}
			return null;
		}

		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);
			// Same rebuild as initFragment, with the outer activity as listener.
			fragmentList = new ArrayList<GradeFragmentItem>();
			mPagerAdapter.notifyDataSetChanged();
			for (int i = 0; i < endTimeList.size(); i++) {
				GradeFragmentItem gradeFragment = new GradeFragmentItem();
				gradeFragment.setEndTime(endTimeList.get(i));
				gradeFragment.setIndex(i);
				gradeFragment.SetOnDataListener(HealthCareAty.this);
				fragmentList.add(gradeFragment);
			}
			mPagerAdapter.notifyDataSetChanged();
			// Shifts the selection by the 100 prepended pages so that the same date stays on
			// screen; for example, page 98 becomes page 198.
			viewPager.setCurrentItem(viewPager.getCurrentItem() + 100, false);
			isLoadPage = false;
		}

	}

	/**
	 * True from the start of LazzLoadpage's background work until its pages are rebuilt.
	 */
	public boolean isLoadPage = false;

	class ImgAsyak extends AsyncTask<String, Integer, Bitmap> {

		RoundImageView imageView = null;

		public ImgAsyak(RoundImageView imageView) {
			this.imageView = imageView;
		}

		@Override
		protected Bitmap doInBackground(String... params) {
			byte[] data = null;
			Bitmap bitmap = null;
			try {
				// If the download or decode fails, bitmap stays null. The second block then fails
				// before saving, so nothing is written and null is returned.
				data = Utils.getImage(params[0]);
				bitmap = BitmapFactory.decodeByteArray(data, 0, data.length);
			} catch (Exception e) {
			}
			// 生成本地图片数据
			try {
				// Saves under the URL's last path segment in the cache directory, the same name
				// that onResume and the menu tap read before downloading.
				bitmap = BitmapFactory.decodeByteArray(data, 0, data.length);
				String dataPath = params[0];
				int last_in = dataPath.lastIndexOf("/") + 1;
				dataPath = dataPath.substring(last_in, dataPath.length());
				Utils.saveBitmap(bitmap, getCacheDir().getAbsolutePath() + "/", dataPath);
			} catch (Exception e) {

			}
			return bitmap;
		}

		@Override
		protected void onPostExecute(Bitmap result) {
			super.onPostExecute(result);
			try {
				// A null result leaves whatever picture the view already shows.
				if (result != null) {
					onSetUserPic(imageView, result);
				}
			} catch (Exception e) {
			}
		}

	}

	/**
	 * Filled by get_version on success, and null until then.
	 */
	Version version = null;

	// 获取服务端版本数据
	public void get_version() {
		// Asks the server for the current Android mobile version, which on_about_info passes on to
		// the about screen.
		RequestParams params = new RequestParams();
		params.put("ClientType", "android");
		params.put("subType", "mobile");
		HttpRestClient.get("controller/hc/version.php", params, HttpRestClient.TOKEN, new JsonHttpResponseHandler() {
			@Override
			public void onStart() {
				super.onStart();
			}

			@Override
			public void onFinish() {
				super.onFinish();
			}

			@Override
			public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
				super.onFailure(statusCode, headers, responseString, throwable);
			}

			@Override
			public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONArray errorResponse) {
				super.onFailure(statusCode, headers, throwable, errorResponse);
			}

			@Override
			public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
				super.onFailure(statusCode, headers, throwable, errorResponse);
			}

			@Override
			public void onSuccess(int statusCode, Header[] headers, String responseString) {
				super.onSuccess(statusCode, headers, responseString);
			}

			@Override
			public void onSuccess(int statusCode, Header[] headers, JSONArray response) {
				super.onSuccess(statusCode, headers, response);
			}

			@Override
			public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
				Log.d("HC", "" + statusCode);

				// resultcode stays 0 when absent, so a Version is stored only for HTTP 200 with
				// resultcode 200. version is assigned before its fields are set, so a missing
				// field leaves it partly filled rather than null.
				int resultCode = 0;
				try {
					resultCode = response.getInt("resultcode");
				} catch (JSONException e) {
					e.printStackTrace();
				}
				if (statusCode == 200 && resultCode == 200) {
					version = new Version();
					try {
						version.setMd5(response.getString("md5"));
						version.setVersioncode(response.getString("versioncode"));
						version.setVersionname(response.getString("versionname"));
						version.setUrl(response.getString("url"));
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
			}
		});
	}

	// 获取个人信息
	public void updataInfo() {
		// Logs in again with the stored credentials to refresh the profile. The password parameter
		// is the MD5 of the account, a fixed string and the password, joined by &.
		RequestParams params = new RequestParams();
		params.put("account", MApplication.getCurrentUser().getAccount());
		params.put("password", Utils.stringMD5(MApplication.getCurrentUser().getAccount() + "&" + "healthcare" + "&" + MApplication.getCurrentUser().getPassword()));
		params.put("ClientID", MApplication.getCurrentUser().getCid());
		params.put("ClientType", "android");
		params.put("DeviceType", "HC");
		HttpRestClient.post("controller/hc/login.php", params, HttpRestClient.TOKEN, new JsonHttpResponseHandler() {
			@Override
			public void onStart() {
				super.onStart();
			}

			@Override
			public void onFinish() {
				super.onFinish();
			}

			@Override
			public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
				super.onFailure(statusCode, headers, responseString, throwable);

			}

			@Override
			public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONArray errorResponse) {
				super.onFailure(statusCode, headers, throwable, errorResponse);
			}

			@Override
			public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
				super.onFailure(statusCode, headers, throwable, errorResponse);
			}

			@Override
			public void onSuccess(int statusCode, Header[] headers, String responseString) {
				super.onSuccess(statusCode, headers, responseString);
			}

			@Override
			public void onSuccess(int statusCode, Header[] headers, JSONArray response) {
				super.onSuccess(statusCode, headers, response);
			}

			@Override
			public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
				JSONArray devices;

				int resultCode = 0;
				int count = 0;
				try {
					resultCode = response.getInt("resultcode");
				} catch (JSONException e) {
					e.printStackTrace();
				}

				try {
					if (statusCode == 200 && resultCode == 200) {

						JSONObject info = response.getJSONObject("info");
						try {
							// If device_count is missing or not a number, count stays at 0, which
							// clears the stored device below.
							count = Integer.parseInt(response.getString("device_count"));
						} catch (Exception e) {
						}
						// nickname and mobile are read without their own try, so if either is
						// missing the outer catch skips the remaining fields, saveUserInfo and the
						// coupons update. Each number field has its own try, so one bad value
						// skips only that field.
						MApplication.getCurrentUser().setNickname(info.getString("nickname"));
						try {
							MApplication.getCurrentUser().setHeight(Integer.parseInt(info.getString("height")));
						} catch (Exception e) {
						}
						try {
							MApplication.getCurrentUser().setWeight(Integer.parseInt(info.getString("weight")));
						} catch (Exception e) {
						}
						try {
							MApplication.getCurrentUser().setHr_max(Integer.parseInt(info.getString("hr_max")));
						} catch (Exception e) {
						}
						try {
							MApplication.getCurrentUser().setHr_min(Integer.parseInt(info.getString("hr_min")));
						} catch (Exception e) {
						}
						try {
							MApplication.getCurrentUser().setRr_max(Integer.parseInt(info.getString("rr_max")));
						} catch (Exception e) {
						}
						try {
							MApplication.getCurrentUser().setRr_min(Integer.parseInt(info.getString("rr_min")));
						} catch (Exception e) {
						}
						MApplication.getCurrentUser().setMobile(info.getString("mobile"));
						if (count != 0) {
							try {
								devices = response.getJSONArray("device_list");
								JSONObject device;
								// Every device overwrites the stored mac and device type, so the
								// last entry in device_list wins.
								for (int i = 0; i < devices.length(); i++) {
									device = devices.getJSONObject(i);
									try {
										MApplication.getCurrentUser().setMac(device.getString("device_mac"));
									} catch (Exception e) {
									}
									try {
										MApplication.getCurrentUser().setDevice_type(Integer.parseInt(device.getString("device_type")));
									} catch (Exception e) {
									}

								}
							} catch (Exception e) {
							}
						} else {
							MApplication.getCurrentUser().setMac("");
							MApplication.getCurrentUser().setDevice_type(0);
						}

						// Persists the refreshed user, then applies the coupons rule again with
						// the device type that may have changed.
						Utils.saveUserInfo(getApplicationContext());

						if (MApplication.getCurrentUser() != null) {
							if (MApplication.getCurrentUser().getDevice_type() == 1001) {
								set_coupons.setVisibility(View.VISIBLE);
							} else {
								set_coupons.setVisibility(View.GONE);
							}
						}
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		});
	}

	@Override
	public void updateData(int index, Grade grade) {
		// Called by each page when its Grade is ready. The Grade is filed under the page's index,
		// but the panel is redrawn for currentIndex. For example, if page 97 finishes while page
		// 98 is shown, 97 is stored and 98 is redrawn from the cache, or with zeros if 98 has
		// nothing yet.
		map.put(index, grade);
		Grade tempGrade = map.get(currentIndex);

		if (tempGrade != null) {
			// Pushes the cached Grade into the visible fragment before updating the panel.
			currentView.setGrade(tempGrade);
			updateGradeInfo(tempGrade);

		} else {
			updateGradeInfo(new Grade(0, 0, 0));
		}
	}

}
