/*
 * Shows sleep, xinlv and huxi statistics as three fragment pages stacked in a vertical pager, with
 * an avatar in the title bar and a date label that opens a day/week picker. Each fragment reports
 * its horizontal position through a PagerChangeListener. The activity stores that position in the
 * shared field index and, only for the page that dataType marks as current, writes the day or week
 * label into tv_time. When a vertical swipe settles, all three fragments are moved to that index
 * so they show the same period. Switching mode converts index with getWeekByDay or getDayByWeek,
 * both counting from the first date in HealthCareAty.endTimeList with Monday-to-Sunday weeks.
 */
package com.ralnonia.healthcare;

import android.app.Dialog;
import android.content.Context;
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
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.umeng.analytics.MobclickAgent;
import com.ralnonia.healthcare.fragment.StatisticsFragmentSleepPager;
import com.ralnonia.healthcare.fragment.StatisticsFragmentXinlvPager1;
import com.ralnonia.healthcare.net.HttpRestClient;
import com.ralnonia.healthcare.utils.Utils;
import com.ralnonia.healthcare.view.RoundImageView;
import com.ralnonia.healthcare.view.VerticalViewPager;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class StatisitcsAty extends FragmentActivity implements
		View.OnClickListener {

	private VerticalViewPager verticalViewPager ;
	private TextView tv_time ;
	private List<Fragment> fragmentList = new ArrayList<Fragment>() ;
	private StatisticsFragmentSleepPager sleepPager = new StatisticsFragmentSleepPager() ;
	private StatisticsFragmentXinlvPager1 xinlvPager= new StatisticsFragmentXinlvPager1() ;
	private StatisticsFragmentXinlvPager1 huxiPager= new StatisticsFragmentXinlvPager1() ;
	private MPagerAdapter mVerticalViewPagerAdapter ;
	/**
	 * Horizontal position shared by all three fragments. It holds a day index in day mode and a
	 * week index in week mode, and every fragment listener writes it whichever page is on screen.
	 */
	private int index ;
	/**
	 * The vertical page currently primary, set in MPagerAdapter.setPrimaryItem; the listeners
	 * check it so only that page's fragment changes tv_time.
	 */
	private DATATYPE dataType = DATATYPE.SLEEP ;
	/**
	 * Week labels, one per week index, rebuilt by initWeek; listeners read them by position when a
	 * fragment is in week mode (type not 0).
	 */
	public static List<String> weekTitleList = new ArrayList<String>() ;

	/** PopupWindow */
	private View popupView ;
	/**
	 * Built on the first tap of tv_time and reused afterwards; each tap toggles it.
	 */
	private Dialog popupWindow ;
	
	/** Title  */
	private RoundImageView title_head_img ;
	RelativeLayout _title_start_layout = null ; 
	
	public enum DATATYPE {
		SLEEP , XINLV , HUXI
	}
	
	/**
	 * Page name reported to MobclickAgent in onResume and onPause.
	 */
	private final String mPageName = "StatisitcsAty";
	
	/**
	 * Closes the screen with a slide-out exit animation and no enter animation.
	 */
	public void on_back_btn(View view) {
		finish();
		overridePendingTransition(0, R.anim.out_to_right);
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.statistics);
		
		title_head_img = (RoundImageView) this.findViewById(R.id.title_head_img);
		title_head_img.setVisibility(View.VISIBLE);
		{
			// With an avatar path, it first shows the copy ImgAsyak saved in the cache dir under
			// the last path segment, e.g. BASE_URL + "/img/a.png" reads cacheDir/a.png; a failure
			// here is ignored and the download below still runs.
			if(MApplication.reportUser.getAvatar() != null && !MApplication.reportUser.getAvatar().equals("") ){
				try {
						String dataPath = HttpRestClient.BASE_URL+MApplication.reportUser.getAvatar() ; 
						int last_in = dataPath.lastIndexOf("/"); last_in++;
						dataPath = dataPath.substring(last_in  , dataPath.length());
						title_head_img.setImageBitmap( BitmapFactory.decodeFile( StatisitcsAty.this.getCacheDir().getAbsolutePath()  + "/" + dataPath));
				}catch(Exception e){}
				// The downloaded image replaces the cached one only if it decodes.
				onSetUserPic(title_head_img, HttpRestClient.BASE_URL +  MApplication.reportUser.getAvatar());
			}else{ //default
				onSetUserPic(title_head_img, R.drawable.user_default_avar);
			}
		}
		_title_start_layout = (RelativeLayout) this.findViewById(R.id._title_start_layout);
		
			
		// The two StatisticsFragmentXinlvPager1 instances differ only by this data type.
		xinlvPager.setDataType(DATATYPE.XINLV);
		huxiPager.setDataType(DATATYPE.HUXI);
		tv_time = (TextView) this.findViewById(R.id.tv_time);
		tv_time.setOnClickListener(this);
		
		// Records the position and, when sleep is the shown page, labels tv_time with that
		// position's date in day mode or its week title in week mode.
		sleepPager.setPagerChangeListener(new PagerChangeListener() {
			@Override
			public void onSelect(int position) {
				index  = position ;
				if (dataType == DATATYPE.SLEEP) {
					if (StatisticsFragmentSleepPager.type == 0)
						tv_time.setText(Utils
								.getStringDay(HealthCareAty.endTimeList
										.get(position)));
					else
						tv_time.setText(weekTitleList.get(position));
				}

			}
		});
		// List order fixes the vertical positions: 0 sleep, 1 xinlv, 2 huxi, matching
		// setPrimaryItem.
		fragmentList.add(sleepPager);

		// Same as the sleep listener, but the mode comes from the static
		// StatisticsFragmentXinlvPager1.type, which this fragment and huxiPager share.
		xinlvPager.setPagerChangeListrner(new PagerChangeListener() {
			@Override
			public void onSelect(int position) {
				index  = position ;
				if (dataType == DATATYPE.XINLV) {
					if (StatisticsFragmentXinlvPager1.type == 0)
						tv_time.setText(Utils
								.getStringDay(HealthCareAty.endTimeList
										.get(position)));
					else
						tv_time.setText(weekTitleList.get(position));
				}

			}
		});
		fragmentList.add(xinlvPager);

		huxiPager.setPagerChangeListrner(new PagerChangeListener() {
			@Override
			public void onSelect(int position) {
				index  = position ;
				if (dataType == DATATYPE.HUXI) {
					if (StatisticsFragmentXinlvPager1.type == 0)
						tv_time.setText(Utils
								.getStringDay(HealthCareAty.endTimeList
										.get(position)));
					else
						tv_time.setText(weekTitleList.get(position));
				}

			}
		});
		fragmentList.add(huxiPager);

		verticalViewPager = (VerticalViewPager) findViewById(R.id.verticalViewPager);
		verticalViewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {

			@Override
			public void onPageSelected(final int position) {
			}

			@Override
			public void onPageScrolled(int arg0, float arg1, int arg2) {
			}

			@Override
			public void onPageScrollStateChanged(int arg0) {
				switch (arg0) {
				case ViewPager.SCROLL_STATE_DRAGGING:// 用户正在拖拽
					break;
				case ViewPager.SCROLL_STATE_IDLE:// viewpager 翻页结束
					// Once a vertical swipe settles, every fragment moves to the last reported
					// index so the new page matches the period of the one left; any exception is
					// ignored.
					try {
						sleepPager.setCurrentItem(index);
						huxiPager.setCurrentItem(index);
						xinlvPager.setCurrentItem(index);
					} catch (Exception e) {
					}

					break;
				default:
					break;
				}

			}
		});
		// Keeps up to 3 pages beside the current one, enough to hold all three fragments.
		verticalViewPager.setOffscreenPageLimit(3);
		mVerticalViewPagerAdapter = new MPagerAdapter(
				getSupportFragmentManager());
		verticalViewPager.setAdapter(mVerticalViewPagerAdapter);
		
	}
	/** 设置默认图像 */
	public void onSetUserPic(RoundImageView imageView , Bitmap mBitmap) {
		imageView.setImageBitmap(mBitmap);
	}

	/** 设置默认图像 */
	public void onSetUserPic(RoundImageView imageView , Drawable mDrawable) {
		imageView.setImageDrawable(mDrawable);
	}

	/** 设置默认图像 */
	public void onSetUserPic(RoundImageView imageView , int mRes) {
		imageView.setImageResource(mRes);
	}

	/** 设置网络图像 */
	public void onSetUserPic(RoundImageView imageView , String url) {
		// Each call starts a new task.
		ImgAsyak asyak = new ImgAsyak(imageView) ;
		asyak.execute(url) ;
	}

	/**
	 * Downloads an image off the main thread, saves it in the cache dir under the URL's last path
	 * segment, and sets it on the given view.
	 */
	class ImgAsyak extends AsyncTask<String, Integer, Bitmap> {
		RoundImageView imageView = null ;
		public ImgAsyak(RoundImageView _imageView) {
			imageView = _imageView ;
		}
		@Override
		protected Bitmap doInBackground(String... params) {
			byte[] data = null;
			Bitmap bitmap = null ;
			try {
				data = Utils.getImage(params[0]);
				bitmap = BitmapFactory.decodeByteArray(data, 0, data.length);
			} catch (Exception e) {
				
			}
			// Decodes again and writes the bitmap to the cache dir so the next onCreate can show
			// it before downloading; if the download failed, data is null, this step throws into
			// the empty catch, and null is returned.
			try {
				bitmap = BitmapFactory.decodeByteArray(data, 0, data.length);
				String dataPath = params[0] ; 
				int last_in = dataPath.lastIndexOf("/"); last_in++;
				dataPath = dataPath.substring(last_in  , dataPath.length());
	
				Utils.saveBitmap(bitmap, StatisitcsAty.this.getCacheDir().getAbsolutePath() + "/" , dataPath);
			} catch (Exception e) {
			}
			return bitmap;
		}

		@Override
		protected void onPostExecute(Bitmap result) {
			super.onPostExecute(result);
			// A null result leaves the view's current image in place.
			if (result != null) {
				try {
					onSetUserPic(imageView, result);
				} catch (Exception e) {
				} 
			}
		}
	}
	
	@Override
	public void onResume() {
		super.onResume();
		MobclickAgent.onPageStart(mPageName);
		MobclickAgent.onResume(this);
		// A local that shadows the field: it defaults to the last day in endTimeList and goes to
		// the fragments, while the field index changes only through their listeners.
		int index = this.getIntent().getIntExtra("index", HealthCareAty.endTimeList.size()-1) ;
		int gradeType = this.getIntent().getIntExtra("gradeType", 0) ;
		sleepPager.setIndex(index);
		xinlvPager.setIndex(index);
		huxiPager.setIndex(index);
		// gradeType picks the vertical page, 0 (sleep) by default.
		verticalViewPager.setCurrentItem(gradeType);
		// Rebuilt on every resume; initWeek clears the list first, so titles are not duplicated.
		initWeek();
	}
	@Override
	protected void onPause() {
		super.onPause();
		MobclickAgent.onPageEnd(mPageName);
		MobclickAgent.onPause(this);
	}
	public class MPagerAdapter extends FragmentPagerAdapter {

		public MPagerAdapter(FragmentManager fm) {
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

		/**
		 * Called by the pager for the current page, so dataType follows the page on screen.
		 */
		@Override
		public void setPrimaryItem(ViewGroup container, int position,
				Object object) {
			if (position == 0)
				dataType = DATATYPE.SLEEP;
			else if (position == 1) {
				dataType = DATATYPE.XINLV;
			} else if (position == 2) {
				dataType = DATATYPE.HUXI;
			}
			super.setPrimaryItem(container, position, object);
		}

	}

	/**
	 * Remembers the day index and the week it became when week mode was chosen, so returning to
	 * day mode in that same week restores the exact day.
	 */
	Map<String, Integer> indexMap = null;

	/** 日索引转换为周索引 */
	public int getWeekByDay(int day) {
		Calendar c = Calendar.getInstance();
		c.setTime(HealthCareAty.endTimeList.get(0));
		Calendar c2 = Calendar.getInstance();
		c2.setTime(HealthCareAty.endTimeList.get(day));
		int i = day + 1;
		switch (c.get(Calendar.DAY_OF_WEEK)) {
		case Calendar.SUNDAY:
			i--;
			break;
		case Calendar.MONDAY:
			i -= 7;
			break;
		case Calendar.TUESDAY:
			i -= 6;
			break;
		case Calendar.WEDNESDAY:
			i -= 5;
			break;
		case Calendar.THURSDAY:
			i -= 4;
			break;
		case Calendar.FRIDAY:
			i -= 3;
			break;
		case Calendar.SATURDAY:
			i -= 2;
			break;
		}
		switch (c2.get(Calendar.DAY_OF_WEEK)) {
		case Calendar.SUNDAY:
			i -= 7;
			break;
		case Calendar.MONDAY:
			i -= 1;
			break;
		case Calendar.TUESDAY:
			i -= 2;
			break;
		case Calendar.WEDNESDAY:
			i -= 3;
			break;
		case Calendar.THURSDAY:
			i -= 4;
			break;
		case Calendar.FRIDAY:
			i -= 5;
			break;
		case Calendar.SATURDAY:
			i -= 6;
			break;
		}
		return i / 7 + 1;
	}

	/** 周索引转换为该周第一天的日索引 */
	public int getDayByWeek(int week) {
		int i = 0;
		if (week != 0) {
			i = (week - 1) * 7;
			Calendar cd = Calendar.getInstance();
			cd.setTime(HealthCareAty.endTimeList.get(0));
			switch (cd.get(Calendar.DAY_OF_WEEK)) {
			case Calendar.SUNDAY:
				i += 1;
				break;
			case Calendar.MONDAY:
				i += 7;
				break;
			case Calendar.TUESDAY:
				i += 6;
				break;
			case Calendar.WEDNESDAY:
				i += 5;
				break;
			case Calendar.THURSDAY:
				i += 4;
				break;
			case Calendar.FRIDAY:
				i += 3;
				break;
			case Calendar.SATURDAY:
				i += 2;
				break;
			}
		}
		return i;
	}

	private void showPopupWindow(View view) {
		if (popupWindow == null) {
			// 一个自定义的布局，作为显示的内容
			LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			popupView = inflater.inflate(R.layout.popuwinow,
					null);
			RadioGroup rg_time = (RadioGroup) popupView
					.findViewById(R.id.rg_time);
			rg_time.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {

				@Override
				public void onCheckedChanged(RadioGroup group, int checkedId) {

					switch (checkedId) {
					// Converts the day index to its week and has each fragment rebuild in week
					// mode at that week.
					case R.id.rb_week:
						indexMap = new HashMap<String, Integer>();
						indexMap.put("day", index);
						index = getWeekByDay(index);
						indexMap.put("week", index);
						 sleepPager.setIndex(index);
							xinlvPager.setIndex(index);
							huxiPager.setIndex(index);
						xinlvPager.initWeek();
						huxiPager.initWeek();
						sleepPager.initWeek();
						break;
					case R.id.rb_day:
						// If the week is unchanged since week mode was chosen, the remembered day
						// returns; otherwise index jumps to the first day of the current week.
						if (indexMap != null) {
							int day = indexMap.get("day");
							int week = indexMap.get("week");
							if (week != index) {
								index = getDayByWeek(index);
							} else {
								index = day;
							}
						} else {
							index = getDayByWeek(index);
						}
						sleepPager.setIndex(index);
						xinlvPager.setIndex(index);
						huxiPager.setIndex(index);
						xinlvPager.initDay();
						huxiPager.initDay();
						sleepPager.initDay();
						break;
					default:
						break;
					}
					// Any check change, matched above or not, closes the dialog.
					popupWindow.dismiss();

				}
			});
			// 创建弹窗实例，显示在标题栏下方
			popupWindow = new Dialog(this,R.style.nobgdialog);
			popupWindow.setContentView(popupView); 
			WindowManager.LayoutParams lp = popupWindow.getWindow().getAttributes();
			// The title bar height is read once, when the dialog is first built, and the dialog
			// sits 4 pixels below it at the top of the window.
			int title_height = _title_start_layout.getHeight() + 4 ;
			lp.y = title_height ;
			Window window = popupWindow.getWindow(); 
			window.setAttributes(lp); 
			window.setGravity(Gravity.TOP);

		}
		
		DisplayMetrics metric = new DisplayMetrics();
         getWindowManager().getDefaultDisplay().getMetrics(metric);
		// A tap while the dialog is showing closes it instead of showing it again.
		if (popupWindow.isShowing())
			popupWindow.dismiss();
		else
			popupWindow.show();
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.tv_time:
			showPopupWindow(tv_time);
			break;
		}
	}

	/** 计算周 */
	public void initWeek() {
		// Needs at least one date in endTimeList.
		Date firstTime = HealthCareAty.endTimeList.get(0);
		Log.i("FirstTime", "" + Utils.getStringDay(firstTime));
		// The last entry is not walked: with n dates, offsets 0 to n - 2 are grouped.
		int days = HealthCareAty.endTimeList.size() - 1;
		List<Date> weekDates = new ArrayList<Date>();
		weekTitleList.clear();

		for (int i = 0; i < days; i++) {
			Date date = Utils.getDay(firstTime, i);
			
			weekDates.add(date);
			// getDay() is 0 on Sunday, so each Sunday closes a week whose title runs from the
			// first collected date to that Sunday, matching getWeekByDay's Monday-to-Sunday weeks.
			if (date.getDay() == 0) {
				weekTitleList.add(
						Utils.getStringTime(weekDates.get(0)) + "~"
								+ Utils.getStringTime(weekDates.get(weekDates.size() - 1)));
				weekDates.clear();
			}
		}
		// Dates after the last Sunday form a final partial week.
		if(weekDates.size()> 0 ) {
			weekTitleList.add(
					Utils.getStringTime(weekDates.get(0)) + "~"
							+ Utils.getStringTime(weekDates.get(weekDates.size() - 1)));
		}else if (weekTitleList.size() > 0) {
			// The last date ended exactly on a Sunday, so the previous title is repeated. This
			// keeps one title per week index, including the final one. With today alone listed
			// there is no week and no title.
			weekTitleList.add(weekTitleList.get(weekTitleList.size()-1)) ;
		}
	}
}
