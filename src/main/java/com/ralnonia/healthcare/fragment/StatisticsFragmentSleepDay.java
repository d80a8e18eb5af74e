/*
 * Shows one day of sleep data for the report user: a chart, total and deep sleep figures, a grade
 * review, the number and length of leaves from bed, and a personal remark. onResume loads
 * drawables, binds views, builds the HTTP handler and then calls setData, so endTime must already
 * be set through setEndTime. setData takes a past day's report from the database or requests it
 * from the server. The reply is parsed on a worker thread and passed to the main-thread Handler,
 * which caches past days through JsonDBTask and redraws with updateView. sleepReport and endTime
 * are the state these steps share.
 */
package com.ralnonia.healthcare.fragment;

import android.app.Dialog;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.view.Display;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.HorizontalScrollView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.ralnonia.healthcare.HealthCareAty;
import com.ralnonia.healthcare.MApplication;
import com.ralnonia.healthcare.R;
import com.ralnonia.healthcare.net.HttpRestClient;
import com.ralnonia.healthcare.obj.sleep.SleepEvent;
import com.ralnonia.healthcare.obj.sleep.SleepInfo;
import com.ralnonia.healthcare.obj.sleep.SleepReport;
import com.ralnonia.healthcare.sql.DBHelper;
import com.ralnonia.healthcare.sql.SleepRemark;
import com.ralnonia.healthcare.utils.Utils;
import com.ralnonia.healthcare.view.chart.SleepDayView;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;

import org.apache.http.Header;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

//	睡眠的这部分
public class StatisticsFragmentSleepDay extends Fragment {

	/**
	 * Message code that createJson posts once the reply is parsed; the Handler's switch acts on
	 * this value only.
	 */
	public static final int CREATEJSON = 0x000; // 数据

	private SleepDayView sleepDayView;// 每天的睡眠数据

	private HorizontalScrollView hScrollView;// 滚动条

	private JsonHttpResponseHandler responseHandler;// 数据请求

	/**
	 * Report for endTime's day. It is filled from the database in setData or from the first
	 * network report in the Handler, and read by updateView and getLeaveTimes; null makes
	 * updateView draw an empty chart.
	 */
	private SleepReport sleepReport;// 统计的睡眠数据

	private List<SleepInfo> sleepInfos = new ArrayList<SleepInfo>();// 睡眠详细数据

	private List<SleepEvent> sleepEvents = new ArrayList<SleepEvent>();// 睡眠事件详细数据

	/**
	 * The Handler replaces this with a new instance before each run, since an AsyncTask instance
	 * can be executed only once.
	 */
	private JsonDBTask jsonDBTask = new JsonDBTask();

	private TextView tv_allTime, tv_deepTime, tv_leaveTime, tv_pingedit,
			tv_timescope;// 总时间,深睡时间,离开时间,编辑评星的标记

	private ProgressBar status_sleep;// 总时间和深睡的状态条

	private TextView tv_grade_review;// 睡眠评价

	/**
	 * 一些图片
	 */
	Drawable drawableData_null = null;
	Drawable drawableIcon_grade_low = null;
	Drawable drawableIcon_grade_high = null;

	/**
	 * Day being shown. setData, the remark lookup and the request dates all derive from it, so it
	 * must be set before the fragment resumes.
	 */
	private Date endTime;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		return inflater.inflate(R.layout.fragment_statistics_sleep_day,
				container, false);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		
	}

	/**
	 * The order matters: showReview uses the drawables from initDrawable and the views from
	 * initView, and getOneData posts with the responseHandler that createJsonHandler builds.
	 */
	@Override
	public void onResume() {
		super.onResume();
		initDrawable();
		initView();
		createJsonHandler();
		setData();
	}

	@Override
	public void onStop() {
		super.onStop();
		HttpRestClient.delete("controller/hc/report.php", responseHandler);
	}

	/**
	 * Binds the views and sets up the remark label. The remark can be edited only when the
	 * logged-in account is the one whose report is shown; otherwise the label is hidden.
	 */
	public void initView() {
		tv_grade_review = (TextView) getView().findViewById(
				R.id.tv_grade_review);
		tv_pingedit = (TextView) getView().findViewById(R.id.tv_pingedit);
		if (!MApplication.getCurrentUser().getAccount()
				.equals(MApplication.reportUser.getAccount())) {
			tv_pingedit.setVisibility(View.INVISIBLE);
		} else {
			tv_pingedit.setVisibility(View.VISIBLE);
			if (getActivity() == null) {
				return;
			}
			// Remarks are stored per account and endTime; with none saved, the label shows the
			// input prompt string.
			SleepRemark sleepRemark = DBHelper.getInstance(getActivity())
					.getSleepRemark(MApplication.getCurrentUser().getAccount(),
							endTime);
			tv_pingedit.setText(sleepRemark == null ? getResources().getString(
					R.string.input_ziping) : sleepRemark.getContent());
		}
		tv_pingedit.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(final View v) {
				if (getActivity() != null) {
					final Dialog dialog = new Dialog(getActivity(),
							R.style.dialog);
					View set_dialog_view_ = LayoutInflater.from(getActivity())
							.inflate(R.layout.set_speak_text_dialog, null);
					final EditText edit_spead_txt = (EditText) set_dialog_view_
							.findViewById(R.id.edit_spead_txt);
					Button edit_spead_btn = (Button) set_dialog_view_
							.findViewById(R.id.edit_spead_btn);
					// The dialog is prefilled with the current remark, but not with the prompt
					// text, so an empty remark starts with a blank field.
					if (!((TextView) v).getText().equals(
							getResources().getString(R.string.input_ziping))) {
						edit_spead_txt.setText(((TextView) v).getText());
					}
					// Saving writes the typed text to the label and stores it under the current
					// account and endTime. The stored value and the label therefore match.
					edit_spead_btn.setOnClickListener(new OnClickListener() {

						@Override
						public void onClick(View vs) {
							((TextView) v).setText(edit_spead_txt.getText());
							dialog.cancel();
							if (getActivity() != null) {
								DBHelper.getInstance(getActivity())
										.addSleepRemark(
												MApplication.getCurrentUser()
														.getAccount(), endTime,
												edit_spead_txt.getText()
														.toString());
							}
						}
					});
					Button edit_spead_index1_btn = (Button) set_dialog_view_
							.findViewById(R.id.edit_spead_index1_btn);
					Button edit_spead_index2_btn = (Button) set_dialog_view_
							.findViewById(R.id.edit_spead_index2_btn);
					Button edit_spead_index3_btn = (Button) set_dialog_view_
							.findViewById(R.id.edit_spead_index3_btn);
					Button edit_spead_index4_btn = (Button) set_dialog_view_
							.findViewById(R.id.edit_spead_index4_btn);
					Button edit_spead_index5_btn = (Button) set_dialog_view_
							.findViewById(R.id.edit_spead_index5_btn);
					Button edit_spead_index6_btn = (Button) set_dialog_view_
							.findViewById(R.id.edit_spead_index6_btn);
					// Each of the six preset buttons works like the save button, except that it
					// uses its own caption as the remark.
					edit_spead_index1_btn.setOnClickListener(new OnClickListener() {

						@Override
						public void onClick(View vs) {
							((TextView) v).setText(((Button) vs).getText());
							dialog.cancel();
							if (getActivity() != null) {
								DBHelper.getInstance(getActivity())
										.addSleepRemark(
												MApplication.getCurrentUser()
														.getAccount(), endTime,
												((Button) vs).getText()
														.toString());
							}
						}
					});
					edit_spead_index2_btn.setOnClickListener(new OnClickListener() {

						@Override
						public void onClick(View vs) {
							((TextView) v).setText(((Button) vs).getText());
							dialog.cancel();
							if (getActivity() != null) {
								DBHelper.getInstance(getActivity())
										.addSleepRemark(
												MApplication.getCurrentUser()
														.getAccount(), endTime,
												((Button) vs).getText()
														.toString());
							}
						}
					});
					edit_spead_index3_btn.setOnClickListener(new OnClickListener() {

						@Override
						public void onClick(View vs) {
							((TextView) v).setText(((Button) vs).getText());
							dialog.cancel();
							if (getActivity() != null) {
								DBHelper.getInstance(getActivity())
										.addSleepRemark(
												MApplication.getCurrentUser()
														.getAccount(), endTime,
												((Button) vs).getText()
														.toString());
							}
						}
					});
					edit_spead_index4_btn.setOnClickListener(new OnClickListener() {

						@Override
						public void onClick(View vs) {
							((TextView) v).setText(((Button) vs).getText());
							dialog.cancel();
							if (getActivity() != null) {
								DBHelper.getInstance(getActivity())
										.addSleepRemark(
												MApplication.getCurrentUser()
														.getAccount(), endTime,
												((Button) vs).getText()
														.toString());
							}
						}
					});
					edit_spead_index5_btn.setOnClickListener(new OnClickListener() {

						@Override
						public void onClick(View vs) {
							((TextView) v).setText(((Button) vs).getText());
							dialog.cancel();
							if (getActivity() != null) {
								DBHelper.getInstance(getActivity())
										.addSleepRemark(
												MApplication.getCurrentUser()
														.getAccount(), endTime,
												((Button) vs).getText()
														.toString());
							}
						}
					});
					edit_spead_index6_btn.setOnClickListener(new OnClickListener() {

						@Override
						public void onClick(View vs) {
							((TextView) v).setText(((Button) vs).getText());
							dialog.cancel();
							if (getActivity() != null) {
								DBHelper.getInstance(getActivity())
										.addSleepRemark(
												MApplication.getCurrentUser()
														.getAccount(), endTime,
												((Button) vs).getText()
														.toString());
							}
						}
					});
					dialog.setContentView(set_dialog_view_);
					Window window = dialog.getWindow();
					// The dialog sits at the bottom of the screen and is stretched to the full
					// display width.
					window.setGravity(Gravity.BOTTOM);
					if (getActivity() != null) {
						Display display = getActivity().getWindowManager()
								.getDefaultDisplay();
						WindowManager.LayoutParams lp = dialog.getWindow()
								.getAttributes();
						lp.width = display.getWidth();
						dialog.getWindow().setAttributes(lp);
						dialog.show();
					}
				}
			}
		});
		// 设置睡眠数据
		hScrollView = (HorizontalScrollView) getView().findViewById(
				R.id.mScrollView);
		tv_allTime = (TextView) getView().findViewById(R.id.tv_alltime);
		tv_deepTime = (TextView) getView().findViewById(R.id.tv_deeptime);
		tv_leaveTime = (TextView) getView().findViewById(R.id.tv_leavetime);
		tv_timescope = (TextView) getView().findViewById(R.id.tv_timescope);
		status_sleep = (ProgressBar) getView().findViewById(R.id.status_sleep);
		// Zero placeholders stay on screen until updateView has a report to format.
		tv_allTime.setText(getResources().getString(R.string.sleep_all_time,
				"0"));
		tv_deepTime.setText(getResources().getString(R.string.sleep_deep_time,
				"0"));
		tv_leaveTime.setText(getResources().getString(R.string.leave_time, 0, 0));
	}

	// 加载所选日期的睡眠数据
	public void setData() {
		// For today, the report is always fetched over the network because the day may still be
		// growing. For a past day, the database copy is used when present, and the network is
		// asked only if it is missing.
		if(getActivity()!= null){
			//首先从数据库取一下
			sleepReport = DBHelper.getInstance(getActivity()).getSleepReportObjByDay((Utils.getDateyyMMdd(endTime)), MApplication.reportUser.getAccount());
			//判断是否为当天，是当天说明不该从数据库取，该联网更新了，不是当天在看有没有数据，有就显示，没有从网络取
			if (Utils.isSameDay(endTime, Utils.getNowDay())) {
				showReview(0);
				getOneData(Utils.getyyMMdd(endTime), Utils.getyyMMdd(endTime));// 联网请求数据
			} else {// 这里有数据库返回的数据的
				//看看有没有数据，有的话直接显示，没有连网
				if(sleepReport != null){
					updateView();
				}else{
					showReview(0);
					getOneData(Utils.getyyMMdd(endTime), Utils.getyyMMdd(endTime));// 联网请求数据
				}
			}
			// This runs whichever branch was taken. While a request is pending, sleepReport may be
			// null and an empty chart is drawn; the Handler calls updateView again once the reply
			// arrives.
			updateView();
		}
	}

	// 要放在创建view之前
	public void initDrawable() {
		// Loaded once per resume so that showReview can attach them without reloading.
		drawableData_null = getResources().getDrawable(R.drawable.data_null);
		drawableIcon_grade_low = getResources().getDrawable(
				R.drawable.icon_grade_low);
		drawableIcon_grade_high = getResources().getDrawable(
				R.drawable.icon_grade_high);
	}

	// 显示评价,根据睡眠评价分数判断
	public void showReview(int grade) {
		// Grade bands: 0 means no data, 1 to 60 is low, 61 to 79 is normal (still with the low
		// icon), and any other value goes to the high text and icon. For example, 75 gives the
		// normal text and 85 gives the high text.
		if (getActivity()!= null) {
			Drawable img = null;
			if (grade == 0) { // 当天数据为空
				img = drawableData_null;
				tv_grade_review.setText(R.string.today_data_null);
			} else if (grade <= 60 && grade > 0) { // 偏低状态
				img = drawableIcon_grade_low;
				tv_grade_review.setText(R.string.sleep_slow);
			} else if (grade > 60 && grade < 80) {// 正常
				img = drawableIcon_grade_low;
				tv_grade_review.setText(R.string.sleep_center);
			} else { // 完美
				img = drawableIcon_grade_high;
				tv_grade_review.setText(R.string.sleep_high);
			}
			// setCompoundDrawables draws with the drawable's own bounds, so without setBounds the
			// icon would have zero size.
			img.setBounds(0, 0, img.getMinimumWidth(), img.getMinimumHeight());
			tv_grade_review.setCompoundDrawables(img, null, null, null);
		}
	}

	/**
	 * A successful reply is handed to createJson on a new thread so that JSON parsing stays off
	 * the main thread; the failure and finish callbacks only delegate to the base class.
	 */
	public void createJsonHandler() {
		responseHandler = new JsonHttpResponseHandler() {
			@Override
			public void onFailure(int statusCode, Header[] headers,
					Throwable throwable, JSONObject errorResponse) {
				super.onFailure(statusCode, headers, throwable, errorResponse);
			}

			@Override
			public void onSuccess(int statusCode, Header[] headers,
					JSONObject response) {
				super.onSuccess(statusCode, headers, response);
				createJson json = new createJson(response);
				Thread thread = new Thread(json);
				thread.start();
			}

			@Override
			public void onFinish() {
				super.onFinish();
			}
		};
	}

	// 更新界面，未获取数据时显示空的图表
	public void updateView() {
		// If the report or its nested grade is missing, the exception is swallowed and the review
		// keeps whatever showReview last set.
		try {
			showReview(sleepReport.getStatisticsSleepData().getGrade()
					.getSleep());
		} catch (Exception e) {

		}
		if(getActivity() != null){
			if (sleepReport == null) {
				sleepDayView = new SleepDayView(getActivity(),
						hScrollView.getWidth(), hScrollView.getHeight());
				// A HorizontalScrollView holds a single direct child, so the old chart is removed
				// before the new one is added.
				hScrollView.removeAllViews();
				hScrollView.addView(sleepDayView);
			} else {
				sleepDayView = new SleepDayView(getActivity());
				sleepDayView.setSleepReport(sleepReport);
				sleepDayView.setSleepInfo(sleepReport.getStatisticsSleepData()
						.getSleepInfoList());
				sleepDayView.setSleepEvent(sleepReport.getStatisticsSleepData()
						.getSleepEventList());
				sleepDayView.setSleeptimeScope(sleepReport
						.getStatisticsSleepData().getSleeptimeScope());
				sleepDayView.postInvalidate();
				hScrollView.removeAllViews();
				hScrollView.addView(sleepDayView);

				// The total is divided by 60 twice and shown with one decimal; for example, 28800
				// shows as 8.0.
				DecimalFormat df = new DecimalFormat("#0.0");

				tv_allTime
						.setText(getResources()
								.getString(
										R.string.sleep_all_time,
										df.format(sleepReport
												.getStatisticsSleepData()
												.getTotaltime()
												/ 60f / 60f)));
				tv_deepTime.setText(getResources()
						.getString(
								R.string.sleep_deep_time,
								df.format(getDeepSleepTimes(sleepReport
										.getStatisticsSleepData()
										.getSleepInfoList()))));
				tv_timescope.setText(Utils.getStringDate(
						sleepReport.getStartTime(), "MM月dd日HH:mm")
						+ "~"
						+ Utils.getStringDate(sleepReport.getEndTime(),
								"MM月dd日HH:mm"));
				// The max is the total divided by 60, and the progress is the deep value times 60.
				// A total of 28800 gives a max of 480, and a deep value of 2.0 gives a progress of
				// 120.
				status_sleep
						.setMax((int) sleepReport.getStatisticsSleepData()
								.getTotaltime() / 60);
				status_sleep
						.setProgress((int) (getDeepSleepTimes(sleepReport
								.getStatisticsSleepData().getSleepInfoList()) * 60));
				status_sleep
						.setSecondaryProgress((int) (sleepReport
								.getStatisticsSleepData().getTotaltime() / 60));
				getLeaveTimes();
			}
		}
		
	}

	/**
	 * Runs on the main thread and receives the parsed list from createJson. An empty list,
	 * including one produced after a JSON error, shows the no-data review.
	 */
	Handler handler = new Handler() {
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case CREATEJSON:
				try{
					List<SleepReport> sleepReports = (List<SleepReport>) msg.obj;
					// Only past days are cached, because today's data may still change.
					if (!Utils.isSameDay(endTime, Utils.getNowDay())) {
						jsonDBTask = new JsonDBTask();
						// The task gets a copy, so its sort does not reorder the list read below;
						// the report shown here is the first in reply order.
						jsonDBTask.execute(new ArrayList<SleepReport>(sleepReports));
					}
					if(sleepReports.size()!= 0){
						sleepReport = sleepReports.get(0);
					}else{
						showReview(0);
					}
					updateView();
				}catch(Exception e){
					
				}
				
				break;
			default:
				break;
			}
		};
	};

	/**
	 * 获取某天的数据
	 */
	public void getOneData(String starttime, String endtime) {
		// Requests one day's report for the report user, with start and end both set to that day.
		// The key is the MD5 of the account joined with a fixed suffix.
		RequestParams params = new RequestParams();
		params.put("account", MApplication.reportUser.getAccount());
		params.put("key", Utils.stringMD5(MApplication.reportUser.getAccount()
				+ "&REPORT_SALT_PLACEHOLDER"));
		params.put("owner", "1");
		params.put("otheraccount", "1");
		params.put("reporttype", "Day");
		params.put("starttime", starttime);
		params.put("endtime", endtime);
		HttpRestClient.post("controller/hc/report.php", params,
				HttpRestClient.TOKEN, responseHandler);
	}

	/**
	 * 处理服务器返回的json数据
	 * 
	 */
	class createJson implements Runnable {
		/**
		 * Parses the "report" array with HealthCareAty.json2SleepReports; on a JSONException an
		 * empty list is still posted.
		 */
		JSONObject response = null;

		createJson(JSONObject response) {
			this.response = response;
		}

		@Override
		public void run() {
			List<SleepReport> sleepReports = new ArrayList<SleepReport>();
			try {
				JSONArray reports = response.getJSONArray("report");
				sleepReports = HealthCareAty.json2SleepReports(reports);
			} catch (JSONException e) {
				e.printStackTrace();
			}
			handler.obtainMessage(CREATEJSON, sleepReports).sendToTarget();
		}
	}

	/**
	 * Sorts the reports by their natural order and stores them in the database in the background
	 * for any day other than today, so a later visit can skip the request.
	 */
	class JsonDBTask extends AsyncTask<List<SleepReport>, Integer, SleepReport> {
		@Override
		protected SleepReport doInBackground(List<SleepReport>... params) {
			SleepReport mSleepReport = null;
			List<SleepReport> sleepReports = params[0];
			Collections.sort(sleepReports);
			if(getActivity() !=null){
				if(!Utils.isSameDay(endTime, Utils.getNowDay())){
					DBHelper.getInstance(getActivity().getApplicationContext())
					.addSleepReports(sleepReports);
				}
				if(sleepReports.size() != 0){
					mSleepReport = sleepReports.get(0);
				}
			}
			return mSleepReport;
		}
		@Override
		protected void onPostExecute(SleepReport mSleepReport) {
			super.onPostExecute(mSleepReport);
		}
	}
	
	/**
	 * 需传入日期，提前需判读日期合法性
	 * 
	 * @param endtime
	 */
	public void setEndTime(Date endtime) {
		this.endTime = endtime;
	}

	/**
	 * 获取当天的深睡总时间
	 * 
	 * @param sleepInfoList
	 * @return
	 */
	public float getDeepSleepTimes(List<SleepInfo> sleepInfoList) {
		// Adds TimeSuTime over every interval whose status is "deep" and divides the sum by 60.
		// Sums of 90 and 30 give 2.0. The list must not be null.
		float time = 0;
		for (int i = 0; i < sleepInfoList.size(); i++) {
			if (sleepInfoList.get(i).getStatus().equals("deep")) {
				time = time
						+ Utils.TimeSuTime(sleepInfoList.get(i).getBegin(),
								sleepInfoList.get(i).getEnd());
			}
		}
		return time / 60f;
	}

	/**
	 * 获取离开总时间
	 */
	public void getLeaveTimes() {
		// Counts leaves by pairing event i-1 with event i for even i from 2, as long as a later
		// event exists. With 6 events, the pairs (1,2) and (3,4) are checked; with 5 events, only
		// (1,2).
		sleepEvents = sleepReport.getStatisticsSleepData().getSleepEventList();
		if(sleepEvents == null){
			return;
		}
		Paint paint = new Paint();
		paint.setColor(Color.RED);// 画笔为红色
		Collections.sort(sleepEvents);// 对事件的数据进行排序
		int count = 0;// 有几次离开
		float allTime = 0;// 离开的总事件分钟数
		for (int i = 0; i < sleepEvents.size(); i++) {
			if (i > 0 && sleepEvents.size() > i + 1 && i % 2 == 0) {
				float mins = Utils.TimeSuTime(sleepEvents.get(i - 1).getTime(),
						sleepEvents.get(i).getTime());
				// 要上下两个时间点小于离开时间
				if (mins > SleepDayView.eventTime
						&& mins < SleepDayView.leaveTime) {
					count++;
					allTime = allTime + (int) mins;
				} else {
					continue;
				}
			}
		}
		tv_leaveTime.setText(getResources().getString(R.string.leave_time,
				count, (int) allTime));

	}
}
