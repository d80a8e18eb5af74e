/*
 * Shows one day of heart-rate or breath-rate history for the report user. It draws a 720-minute
 * dial of per-minute status, a one-hour line chart of per-minute averages, six ten-minute alarm
 * counts and a report dialog. On resume, a background thread reads the day's sleep report and
 * History rows from DBHelper. The handler then starts threads that merge cached minute buckets and
 * parse local binary record files into the shared data map, or asks the server for the file list
 * and downloads the files first. Every refresh derives the chart window from the dial angle (one
 * unit is two minutes after date) and hands the result back to the handler, which is the only
 * place these refreshes touch the chart views. The fragment lock guards writes to data, and
 * setDate and setType must be called before onResume.
 */
package com.ralnonia.healthcare.fragment;

import android.app.Dialog;
import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;

import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.ralnonia.healthcare.HealthCareAty;
import com.ralnonia.healthcare.MApplication;
import com.ralnonia.healthcare.R;
import com.ralnonia.healthcare.StatisitcsAty;
import com.ralnonia.healthcare.net.HttpRestClient;
import com.ralnonia.healthcare.obj.sleep.SleepReport;
import com.ralnonia.healthcare.obj.sleep.TimeQuantum;
import com.ralnonia.healthcare.sql.DBHelper;
import com.ralnonia.healthcare.sql.History;
import com.ralnonia.healthcare.utils.Utils;
import com.ralnonia.healthcare.view.chart.AlarmCountView;
import com.ralnonia.healthcare.view.chart.LineView;
import com.ralnonia.healthcare.view.chart.TimeCircularChart;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.http.Header;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class StatisticsFragmentXinlvDay extends Fragment{
	
	private ImageView iv_report;
	/**
	 * Per-minute buckets keyed by the minute's start in epoch milliseconds (seconds divided by 60,
	 * times 60, times 1000). readFileByBytes and DataAsyak fill it from background threads under
	 * the fragment lock. The chart refreshes and onDestroy read it.
	 */
	private Map<Long,HistoryData> data = new HashMap<Long, HistoryData>();
	/**
	 * The list the LineView draws. It is only refilled on the handler thread, from the list built
	 * by UpdateDataRunble, so the view never sees a half-built list.
	 */
	private List<Float> points =  new ArrayList<Float>();
	/**
	 * Chooses heart rate or breath rate for the axis scale, the alarm bits kept, the averaged
	 * value plotted, the cache key and the dialog labels.
	 */
	public StatisitcsAty.DATATYPE type = StatisitcsAty.DATATYPE.XINLV;
	private LineView lineView;
	private TimeCircularChart timeCricular;
	private AlarmCountView mAlarmCountView;
	/**
	 * Report shown in the dialog. It is loaded from the database by InitRunble or replaced by
	 * getOneData. While it is null the dialog shows zeros.
	 */
	public SleepReport sleepReport;
	/**
	 * History rows for date and for the next day, both filled by InitRunble before LOAD_TODAY and
	 * LOAD_TOMDAY read them.
	 */
	public List<History> historys;
	public List<History> nextHistorys;
	/**
	 * Start of the displayed day. Record filtering, window maths and dial lookups all count from
	 * it, and the range ends at Utils.getNextDay(date).
	 */
	public Date date;
	/**
	 * Set in onResume to "xinlv" or "huxi". Together with account plus yyMMdd it names the per-day
	 * cache read by DataAsyak and written by onDestroy.
	 */
	public String dataType;
	/**
	 * Dial position: minutes after date equal (int)(all_Angle * 2). Below 360 the dial shows the
	 * first twelve hours. The start value 0.1 gives (int)0.2 = 0 minutes, so the window opens at
	 * the start of the day.
	 */
	private double all_Angle = 0.1;
	public TextView tv_type;
	private View popupView;
	private TextView tv_time;
	private TextView tv_fanwei;
	private TextView tv_fast;
	private TextView tv_slow;
	private TextView tv_fast_longtime;
	private TextView tv_slow_longtime;
	private TextView tv_fast_alltime;
	private TextView tv_slow_alltime;
	private TextView tv_big;
	private TextView tv_small;
	private TextView text_sleepreport;//标题
	private TextView tv_remark;//评级
	private TextView txt_center;//范围
	private TextView txt_user_info;//用户信息
	private TextView txt_fast_count;//过速次数
	private TextView txt_slow_count;//过缓次数
	private TextView txt_fast_time;//过速时长
	private TextView txt_slow_time;//过缓时长
	private TextView txt_fast_all_time;//过速累积
	private TextView txt_slow_all_time;//过缓累积
	private TextView txt_fast_r;//最大
	private TextView txt_slow_r;//最小
	private TextView txt_face_r;//评级
	/**
	 * Message codes for mHandler. Background threads post these codes so that view work runs on
	 * the handler's thread.
	 */
	public static final int LOAD_TODAY = 1;
	public static final int LOAD_TOMDAY = 2;
	public static final int INIT_VIEW_DATE = 3;
	public static final int UPDATE_TIME_DATE = 4;
	public static final int TIME_CRICULAR = 5;
	public static final int INIT_UPDATE_TIME = 6;
	public static final int UPDATE_CIRULAR_TIME = 7;
	public static final int LOAD_ALLHISTORY = 8;
	/**
	 * Handler created with the looper of the thread that builds the fragment. Runnables and
	 * AsyncTasks post here rather than touching views themselves.
	 */
	Handler mHandler = new Handler() {
		@SuppressWarnings("unchecked")
		@Override
		public void handleMessage(Message msg) {
			switch(msg.what){
			// Fetches the server file list again for date and, unless date is today, for the next
			// day. getHistoryByDay downloads and parses each listed file.
			case LOAD_ALLHISTORY:
				getHistoryByDay(Utils.getyyMMdd(date), Utils.getyyMMdd(date), MApplication.reportUser.getAccount());
				if (!Utils.isSameDay(date, Utils.getNowDay())) {
					getHistoryByDay(Utils.getyyMMdd(Utils.getNextDay(date)), Utils.getyyMMdd(Utils.getNextDay(date)), MApplication.reportUser.getAccount());
				}
				break;
			// Sent 100 ms after each file parse, so the line chart and the dial pick up the new
			// buckets.
			case UPDATE_CIRULAR_TIME:
				updateData(all_Angle);
				updateTimeCircularChartView(all_Angle);
				break;
			case UPDATE_TIME_DATE:
				updateData(all_Angle);
				updateTimeCircularChartView(all_Angle);
				break;
			// msg.obj is the 720-entry status array built by updateTimeCircularChartView.
			case TIME_CRICULAR:
				timeCricular.setResult((int[])msg.obj);
				break;
			// Applies a window computed by UpdateDataRunble. The map carries currentTime (angle
			// time minus one minute), six alarm group counts and the point list.
			case INIT_VIEW_DATE:
				Map<String, Object> map = (Map<String, Object>)msg.obj;
				Long currentTime = (Long)map.get("currentTime");
				int []alarmGroup = (int[])map.get("alarmGroup");
				if (type == StatisitcsAty.DATATYPE.XINLV) {
					lineView.setVTitle(new String[]{"0","30","60","90","120","150"});	
					lineView.setMaxY(180);
				}else {
					lineView.setVTitle(new String[]{"0","8","16","24","32","40"});	
					lineView.setMaxY(48);
				}
				lineView.clearData();
				// Near the start of the day the labels run from date in ten-minute steps to date +
				// 60 min. Otherwise they are centred on the angle time. For example, with date at
				// 00:00 and a currentTime of 02:14, the label centre is 02:15 and the labels run
				// 01:45, 01:55 … 02:45.
				if (currentTime<date.getTime()+1800000L) {
					lineView.setHTitle(new String[]{Utils.getHHmm(date),Utils.getHHmm(new Date(date.getTime()+600000L)),Utils.getHHmm(new Date(date.getTime()+1200000L)),Utils.getHHmm(new Date(date.getTime()+1800000L)),Utils.getHHmm(new Date(date.getTime()+2400000L)),Utils.getHHmm(new Date(date.getTime()+3000000L)),Utils.getHHmm(new Date(date.getTime()+3600000L))});
				}else {
					// Adds back the minute that UpdateDataRunble subtracted, so the middle label
					// is the dial time. It is removed again right after, so that the alarm-axis
					// test below uses the same value.
					currentTime = currentTime+ 60000L;
					lineView.setHTitle(new String[]{Utils.getHHmm(new Date(currentTime-1800000L)),Utils.getHHmm(new Date(currentTime-1200000L)),Utils.getHHmm(new Date(currentTime-600000L)),Utils.getHHmm(new Date(currentTime)),Utils.getHHmm(new Date(currentTime+600000L)),Utils.getHHmm(new Date(currentTime+1200000L)),Utils.getHHmm(new Date(currentTime+1800000L))});
					currentTime = currentTime - 60000L;
				}
				// Copies rather than replaces the list, because the LineView was given this same
				// list object in initView.
				points.clear();
				points.addAll((List<Float>) map.get("points"));
				lineView.setData(points);
				lineView.postInvalidate();
				// A group value of -1 marks ten minutes without any reading, as opposed to 0
				// alarms.
				mAlarmCountView.setCount(alarmGroup);
				if (currentTime < date.getTime()+1800000L) {
					mAlarmCountView.setTimes(new String[]{Utils.getHHmm(date),Utils.getHHmm(new Date(date.getTime()+600000L)),Utils.getHHmm(new Date(date.getTime()+1200000L)),Utils.getHHmm(new Date(date.getTime()+1800000L)),Utils.getHHmm(new Date(date.getTime()+2400000L)),Utils.getHHmm(new Date(date.getTime()+3000000L)),Utils.getHHmm(new Date(date.getTime()+3600000L))});
				}else {
					currentTime = currentTime + 60000L;
					mAlarmCountView.setTimes(new String[]{Utils.getHHmm(new Date(currentTime-1800000L)),Utils.getHHmm(new Date(currentTime-1200000L)),Utils.getHHmm(new Date(currentTime-600000L)),Utils.getHHmm(new Date(currentTime)),Utils.getHHmm(new Date(currentTime+600000L)),Utils.getHHmm(new Date(currentTime+1200000L)),Utils.getHHmm(new Date(currentTime+1800000L))});
					currentTime = currentTime - 60000L;
				}
				break;
			// Parses the day's stored files on a worker thread when DBHelper had rows for date.
			// Otherwise it asks the server for the list. It does nothing once the fragment is
			// detached.
			case LOAD_TODAY:{
				if (getActivity() != null) 
					if (historys.size() != 0) {
						DataAsyak dataAsyakd = new DataAsyak(historys);
						Thread thread = new Thread(dataAsyakd);
						thread.start();
					}else {
						getHistoryByDay(Utils.getyyMMdd(date), Utils.getyyMMdd(date), MApplication.reportUser.getAccount());
					}
				
			}
				break;
			// The next day's files are read as well, because readFileByBytes keeps any of their
			// records that fall before the end of date. When date is today there is no next day to
			// load.
			case LOAD_TOMDAY:{
				if (getActivity() != null) 
					if (!Utils.isSameDay(date, Utils.getNowDay())) 
					if (nextHistorys.size() != 0) {
						DataAsyak dataAsyakd = new DataAsyak(nextHistorys);
						Thread thread = new Thread(dataAsyakd);
						thread.start();
					}else {
						getHistoryByDay(Utils.getyyMMdd(Utils.getNextDay(date)), Utils.getyyMMdd(Utils.getNextDay(date)), MApplication.reportUser.getAccount());
					}
			}
				break;
			// Posted 300 ms after onResume. It starts the database load, draws whatever data
			// already holds, and for today also asks the server for a fresh report.
			case INIT_UPDATE_TIME:{
				initData();
				updateData(all_Angle);
				updateTimeCircularChartView(all_Angle);
				if (Utils.isSameDay(date, Utils.getNowDay())) {
					getOneData(Utils.getyyMMdd(Utils.getNowDay()), Utils.getyyMMdd(Utils.getNowDay()));
				}
			}
				break;
			
			}
		};
	};
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		return inflater.inflate(R.layout.fragment_statistics_xinlv_day,container, false);
	}

	@Override
	public void onActivityCreated( Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
	}
	/**
	 * For a past day, saves the minute buckets as the day's cache when the stored cache is missing
	 * or has fewer minutes than data, and data is not empty. Today's data is never cached. Any
	 * exception, including from the read, is swallowed.
	 */
	@Override
	public void onDestroy() {
		super.onDestroy();
		boolean sameDay = Utils.isSameDay(date, Utils.getNowDay());
		try{
			if (!sameDay) {
				Map<Long, HistoryData> cachedData = new HashMap<Long, HistoryData>();
				try {
					cachedData = Utils
							.getHistoryDatatoData(
									getActivity(),
									MApplication.reportUser.getAccount()
											+ Utils.getyyMMdd(date), dataType);
				} catch (Exception e) {

				}
				// Example: a cache with 300 minutes and data with 420 minutes causes an overwrite.
				// With 420 cached and 420 in data, nothing is written.
				if (cachedData == null || data == null || cachedData.size() < data.size()) {
					if (data.size() != 0) {
						Utils.saveHistoryDatabyData(getActivity(), data, MApplication.reportUser.getAccount() + Utils.getyyMMdd(date), dataType);
					}
				}
			}
		}catch(Exception e){
		}
	}

	/**
	 * Each resume resets the dial to the day start and rebuilds views and listeners. The real load
	 * waits 300 ms via INIT_UPDATE_TIME.
	 */
	@Override
	public void onResume() {
		super.onResume();
		all_Angle = 0.1;
		if (type == StatisitcsAty.DATATYPE.XINLV) {
			dataType = "xinlv";
		}else {
			dataType = "huxi";
		}
		initView();
		Message message = mHandler.obtainMessage(INIT_UPDATE_TIME);
		mHandler.sendMessageDelayed(message, 300);
	}
	
	/**
	 * Binds the chart views, gives the axes their scale (0–150 labels with max 180 for heart rate,
	 * 0–40 with max 48 for breath rate) and time labels for the current angle, and marks all six
	 * alarm groups as empty. It also wires the report icon and the dial listener. getView() must
	 * be non-null, so this only runs after onCreateView.
	 */
	public void initView(){
		iv_report = (ImageView)getView().findViewById(R.id.iv_report);
		iv_report.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				showSleepReport();
			}
		});
		tv_type = (TextView)getView().findViewById(R.id.tv_type);
		mAlarmCountView = (AlarmCountView)getView().findViewById(R.id.mAlarmCountView);
		lineView = (LineView)getView().findViewById(R.id.mLineView);
		if (type == StatisitcsAty.DATATYPE.XINLV) {
			lineView.setVTitle(new String[]{"0","30","60","90","120","150"});	
			lineView.setMaxY(180);
		}else {
			lineView.setVTitle(new String[]{"0","8","16","24","32","40"});	
			lineView.setMaxY(48);
		}
		lineView.clearData();
		// Same angle-to-time rule as UpdateDataRunble: date plus (int)(all_Angle*2) minutes, minus
		// one minute.
		Calendar calendar = Calendar.getInstance();
		calendar.setTime(date);
		calendar.add(Calendar.MINUTE,(int) (all_Angle * 2));
		Long currentTime = calendar.getTimeInMillis()- 60000L;
		if (currentTime<date.getTime()+1800000L) {
			lineView.setHTitle(new String[]{Utils.getHHmm(date),Utils.getHHmm(new Date(date.getTime()+600000L)),Utils.getHHmm(new Date(date.getTime()+1200000L)),Utils.getHHmm(new Date(date.getTime()+1800000L)),Utils.getHHmm(new Date(date.getTime()+2400000L)),Utils.getHHmm(new Date(date.getTime()+3000000L)),Utils.getHHmm(new Date(date.getTime()+3600000L))});
		}else {
			currentTime = currentTime+ 60000L;
			lineView.setHTitle(new String[]{Utils.getHHmm(new Date(currentTime-1800000L)),Utils.getHHmm(new Date(currentTime-1200000L)),Utils.getHHmm(new Date(currentTime-600000L)),Utils.getHHmm(new Date(currentTime)),Utils.getHHmm(new Date(currentTime+600000L)),Utils.getHHmm(new Date(currentTime+1200000L)),Utils.getHHmm(new Date(currentTime+1800000L))});
			currentTime = currentTime - 60000L;
		}
		lineView.setData(points);
		lineView.postInvalidate();
		// Six -1 entries show every ten-minute group as having no data until the first refresh
		// arrives.
		mAlarmCountView.setCount(new int[]{-1,-1,-1,-1,-1,-1});
		if (currentTime < date.getTime()+1800000L) {
			mAlarmCountView.setTimes(new String[]{Utils.getHHmm(date),Utils.getHHmm(new Date(date.getTime()+600000L)),Utils.getHHmm(new Date(date.getTime()+1200000L)),Utils.getHHmm(new Date(date.getTime()+1800000L)),Utils.getHHmm(new Date(date.getTime()+2400000L)),Utils.getHHmm(new Date(date.getTime()+3000000L)),Utils.getHHmm(new Date(date.getTime()+3600000L))});
		}else {
			currentTime = currentTime + 60000L;
			mAlarmCountView.setTimes(new String[]{Utils.getHHmm(new Date(currentTime-1800000L)),Utils.getHHmm(new Date(currentTime-1200000L)),Utils.getHHmm(new Date(currentTime-600000L)),Utils.getHHmm(new Date(currentTime)),Utils.getHHmm(new Date(currentTime+600000L)),Utils.getHHmm(new Date(currentTime+1200000L)),Utils.getHHmm(new Date(currentTime+1800000L))});
			currentTime = currentTime - 60000L;
		}
		timeCricular = (TimeCircularChart)getView().findViewById(R.id.mClick);
		// Called as the user turns the dial. It stores the total angle so later refreshes (file
		// parses, resume) keep the same window, then redraws both charts.
		timeCricular.setOnAngleChangedListener(new TimeCircularChart.OnAngleChangedListener() {
			
			
			@Override
			public void onAngleChanged(boolean isAdd, double angle, double allAngle) {
				all_Angle = allAngle;
				updateTimeCircularChartView(allAngle);
				updateData(allAngle);
			}
			
		});
		Drawable typeDrawable;
		
		if (type == StatisitcsAty.DATATYPE.XINLV) {
			tv_type.setText(R.string.heart_rate);
			typeDrawable = getResources().getDrawable(R.drawable.icon_btn_xinlv);
			typeDrawable.setBounds(0, 0, typeDrawable.getMinimumWidth(), typeDrawable.getMinimumHeight());
		}else {
			typeDrawable = getResources().getDrawable(R.drawable.icon_btn_huxi);
			typeDrawable.setBounds(0, 0, typeDrawable.getMinimumWidth(), typeDrawable.getMinimumHeight());
			tv_type.setText(R.string.breathe);
		}
		tv_type.setCompoundDrawables(typeDrawable, null, null, null);
	}
	
	/**
	 * Runs InitRunble on a new thread, because DBHelper reads must stay off the handler thread.
	 */
	public void initData() {
		InitRunble initRunble = new InitRunble();
		Thread thread = new Thread(initRunble);
		thread.start();
	}
	
	
	public String getReportTime(){
		return Utils.getStringTime(date);
	}
	
	public void setDate(Date date){
		this.date = date;
	}
	 
	public void setType(StatisitcsAty.DATATYPE type){
		this.type = type;
	}
	
	
	/**
	 * Each call starts its own thread. UpdateDataRunble.run is synchronized on its own instance
	 * only, so separate calls can run at the same time, and each one posts its own INIT_VIEW_DATE.
	 */
	public void updateData(double allAngle){
		UpdateDataRunble dataRunble = new UpdateDataRunble(allAngle);
		Thread thread = new Thread(dataRunble);
		thread.start();
	}
	
	
	
	/**
	 * Requests the day report for the report user from report.php and stores the parsed reports
	 * through JsonDBTask. When the first report has statistics, it becomes sleepReport and the
	 * dialog, if open, is refreshed.
	 */
	public void getOneData(String starttime,String endtime) {
		RequestParams params = new RequestParams();
		params.put("account", MApplication.reportUser.getAccount());
		// The key is the MD5 of the account joined to a fixed suffix. The server checks it
		// together with the token passed to HttpRestClient.post.
		params.put("key", Utils.stringMD5(MApplication.reportUser.getAccount()+"&YOUR_REPORT_SALT"));
		params.put("owner", "1");
		params.put("otheraccount", "1");
		params.put("reporttype", "Day");
		params.put("starttime", starttime);
		params.put("endtime", endtime);
		HttpRestClient.post("controller/hc/report.php", params, HttpRestClient.TOKEN, new JsonHttpResponseHandler() {

			@Override
			public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
				super.onFailure(statusCode, headers, throwable, errorResponse);
			}

			@Override
			public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
				super.onSuccess(statusCode, headers, response);
				List<SleepReport> sleepReports = new ArrayList<SleepReport>();
				try {
					JSONArray reports = response.getJSONArray("report");
					sleepReports = HealthCareAty.json2SleepReports(reports);
					new JsonDBTask().execute(sleepReports);
				} catch (JSONException e) {
					e.printStackTrace();
				}
				
				
				// If parsing throws, or the report lacks a part (no statistics), the popup keeps
				// its current text.
				if (sleepReports.size() != 0 && sleepReports.get(0).getStatisticsSleepData() != null) {
					sleepReport = sleepReports.get(0);
					updatePopuWindowView();
				}
			}

			@Override
			public void onFinish() {
				super.onFinish();
			}
			
			
		});
	}
	
	
	/**
	 * Lists the history files for one day from history.php. For each entry it starts a download
	 * that also parses the file, and records a History row. A failure response is only passed to
	 * the superclass, so nothing is retried.
	 */
	public void getHistoryByDay(String starttime,String endtime,final String account) {
		RequestParams params = new RequestParams();
		params.put("account", account);
		params.put("key", Utils.stringMD5(account+"&YOUR_HISTORY_SALT"));
		params.put("owner", 1);
		params.put("otheraccount", 0);
		params.put("datatype", "MulDays");
		// query condition
		params.put("starttime", starttime);
		params.put("endtime", endtime);
		// merge
		params.put("merge", "");
		
		HttpRestClient.post("controller/hc/history.php", params, HttpRestClient.TOKEN, new JsonHttpResponseHandler() {
			
			@Override
			public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
				super.onFailure(statusCode, headers, throwable, errorResponse);
			}
			
			@Override
			public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
				super.onSuccess(statusCode, headers, response);
				try {
					// Both the HTTP status and the resultcode field in the body must be 200.
					// Otherwise the response is ignored.
					if (statusCode == 200&&response.getInt("resultcode") == 200) {
						JSONArray jsonArray = response.getJSONArray("history");
						for (int i = 0; i < jsonArray.length(); i++) {
							JSONObject object = jsonArray.getJSONObject(i);
							String path = object.getString("file_url");
							// The local name is the account plus the last segment of the server
							// path. For example, "x/y/abc.dat" for account "u" becomes "u/abc.dat"
							// under the app's healthCare folder.
							String fileName = MApplication.reportUser.getAccount() + "/" + path.substring(path.lastIndexOf(File.separator) + 1);
							String fileSize = object.getString("file_size");
							if (getActivity() == null) {
								return;
							}
							if (fileName == null) {
								return;
							}
							// Environment.getDataDirectory() returns "/data", so the target is
							// /data/data/<package>/healthCare/<fileName>. DataAsyak looks for the
							// file at this same path.
							downHistoryFile(
									HttpRestClient.BASE_HISTORYFILE_URL+ path,
									"/data" + Environment.getDataDirectory().getAbsolutePath() +File.separator + getActivity().getPackageName()+ "/healthCare/"+fileName,
									fileSize);
							History history = new History();
							history.setEndtime(Utils.getDate2String(object.getString("endtime")));
							history.setStarttime(Utils.getDate2String(object.getString("starttime")));
							history.setFile("/data" + Environment.getDataDirectory().getAbsolutePath() +File.separator + getActivity().getPackageName()+ "/healthCare/"+fileName);
							history.setAccount(account);
							// A row is added only when no row with the same end time exists for
							// the account and the end time is not today. This keeps repeated
							// fetches from duplicating rows and leaves today's still-growing files
							// out of the database.
							if (DBHelper.getInstance(getActivity()).getHistoryByEndTime(history.getEndtime(),account) == null) {
								if (getActivity() == null) {
									return;
								}
								if (!Utils.isSameDay(Utils.getDate2String(object.getString("endtime")), Utils.getNowDay()))
								DBHelper.getInstance(getActivity()).addHistory(history);
							}
						}
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		});
	}
	
	/**
	 * Downloads one file (params: url, local path, size) and parses it with readFileByBytes on the
	 * task's background thread. The size parameter is not read.
	 */
	class DownAsyak extends AsyncTask<String, Integer, Boolean>{

		@Override
		protected Boolean doInBackground(String... params) {
			Log.i("doInBackground", params[0] + "-down");
			File files = new File(params[1]);
			try {
				// Utils.downFile writes to params[1]. createNewFile then has no effect if the file
				// already exists.
				File mfile = Utils.downFile(params[0], params[1]);
				mfile.createNewFile();
				readFileByBytes(params[1]);
			} catch (IOException e) {
				e.printStackTrace();
			}
			// Returns true in every case, so onPostExecute always triggers a chart refresh, even
			// after an IOException.
			return true;
		}
		
		@Override
		protected void onPostExecute(Boolean isSuccess) {
			super.onPostExecute(isSuccess);
			Log.i("onPostExecute", isSuccess+"-isSuccess");
			if (isSuccess) {
				updateData(all_Angle);
				updateTimeCircularChartView(all_Angle);
			}
		}
		
	}
	
	/**
	 * Each call runs a new AsyncTask. On the default serial executor the downloads and parses run
	 * one after another.
	 */
	public void downHistoryFile(String url,String path,String fileSize){
		DownAsyak asyak = new DownAsyak();
		asyak.execute(url,path,fileSize);
	}
	
	
	/**
	 * One minute bucket. count is the number of records with an alarm bit for the current type.
	 * hrAvg and rrAvg are integer means of the nonzero readings, or 0 if there were none.
	 */
	public class HistoryData{
		public int count;
		public int hrAvg;
		public int rrAvg;
		public int getCount() {
			return count;
		}
		public void setCount(int count) {
			this.count = count;
		}
		public int getHrAvg() {
			return hrAvg;
		}
		public void setHrAvg(int hrAvg) {
			this.hrAvg = hrAvg;
		}
		public int getRrAvg() {
			return rrAvg;
		}
		public void setRrAvg(int rrAvg) {
			this.rrAvg = rrAvg;
		}
		
	}
	private String file_Path;
	/**
	 * Parses an 8-byte record file into minute buckets of data. Only records inside date's day and
	 * only alarm bits of the current type are used. Synchronized on the fragment, which is the
	 * same lock DataAsyak uses to merge cached buckets. Whatever happens, the finally block
	 * schedules a chart refresh.
	 */
	public synchronized void readFileByBytes(String filePath) {
		if (file_Path == null) {
			if (filePath != null) {
				file_Path = filePath;
			}	
		}
		InputStream in = null;
		try {
			// each record: 4-byte time in seconds, heart rate, breath rate, 2-byte alarm flags
			byte[] tempByte = new byte[8];
			int byteread = 0;
			// Timestamp of the current record in seconds. It is rebuilt by OR-ing the four low
			// bytes, so it must be cleared to 0 after every record.
			long bytesum = 0;
			
			in = new FileInputStream(filePath);
			
			Log.i(filePath, filePath+"_c_"+Utils.getDateyyMMddHHmmss(new Date()));
			int hrCount = 0;
			int rrCount = 0;
			int badCount = 0;
			int allHr = 0;
			int allRr = 0;
			// Seconds of the last in-range record, or -1 before the first. The bucket being summed
			// belongs to this record's minute.
			long pre_time = -1l;
			// Each read fills up to 8 bytes. One pass handles one record.
			while ((byteread = in.read(tempByte)) != -1) {
				// Little-endian: byte 0 is the lowest byte of the seconds value.
				bytesum |= (long) (tempByte[0] & 0xff);
				bytesum |= (long) ((tempByte[1] & 0xff) << 8);
				bytesum |= (long) ((tempByte[2] & 0xff) << 16);
				bytesum |= (long) ((tempByte[3] & 0xff) << 24);
				// Heart and breath rates are unsigned bytes (0-255).
				int tempHr = tempByte[4] & 0xff;
				int tempRr = tempByte[5] & 0xff;
				int alarm = 0;
				alarm |= (tempByte[6] & 0xff);
				alarm |= ((tempByte[7] & 0xff) << 8); 
				// Alarm bits: 8 and 16 belong to heart rate, 32 and 64 to breath rate. For
				// example, a flag word of 0x28 keeps 8 under heart rate and 32 under breath rate.
				int ALARM_HR_MAX = 8;
				int ALARM_HR_MIN = 16;
				int ALARM_RR_MAX = 32;
				int ALARM_RR_MIN = 64;
				int alarmMask;
				if (type == StatisitcsAty.DATATYPE.XINLV) {
					alarmMask = ALARM_HR_MAX | ALARM_HR_MIN;
				}else {
					alarmMask = ALARM_RR_MAX | ALARM_RR_MIN;
				}
				// Any nonzero result counts the record once as bad, however many bits are set.
				alarm &= alarmMask;
				
				// Only records inside [date, next day) feed the buckets.
				if (bytesum*1000 >= date.getTime() && bytesum*1000 < Utils.getNextDay(date).getTime()) {
					
					// A change in the minute field against the previous record closes the previous
					// minute. Its sums are stored under pre_time's minute if any reading was
					// nonzero, and all counters are reset before this record is added.
					if (pre_time != -1  && new Date(pre_time*1000).getMinutes() != new Date(bytesum*1000).getMinutes()) {
						if (rrCount != 0 || hrCount!=0 ){
							HistoryData historyData = new HistoryData();
							historyData.setCount(badCount);
							if (hrCount!=0) {
								historyData.setHrAvg(allHr / hrCount);
							}else {
								historyData.setHrAvg(0);
							}
							if (rrCount!=0) {
								historyData.setRrAvg(allRr / rrCount);
							}else {
								historyData.setRrAvg(0);
							}
							// Example: pre_time 3661 s gives 3661/60 = 61, then 61*60*1000 = 3 660
							// 000 ms, the start of that minute.
							data.put(pre_time/60*60*1000, historyData);
							hrCount = 0;
							rrCount = 0;
							badCount = 0;
							allHr = 0;
							allRr = 0;
						}
					}
					// True when one second after this record lies in another minute than the
					// record itself, i.e. a record at second 59: it closes its minute. The record
					// is added, its minute bucket is written and the sums are cleared.
					if (new Date(bytesum*1000+1000).getMinutes() != new Date(bytesum*1000).getMinutes()) {
						// This record at second 59 joins the current sums, and the minute is
						// written at once under its own key. The next record then starts with
						// empty sums, so the minute-change check above finds nothing to flush.
						if (alarm != 0) {
							badCount++;
						}
						allHr+=tempHr;
						allRr+=tempRr;
						if (tempHr != 0) 
							hrCount ++;
						if (tempRr != 0) 
							rrCount ++;
						HistoryData historyData = new HistoryData();
						historyData.setCount(badCount);
						// Example: heart readings 70, 0, 74 give allHr 144 and hrCount 2, so hrAvg
						// is 72. Zero readings are skipped both in the count and in the sum.
						if (hrCount!=0) {
							historyData.setHrAvg(allHr / hrCount);
						}else {
							historyData.setHrAvg(0);
						}
						if (rrCount!=0) {
							historyData.setRrAvg(allRr / rrCount);
						}else {
							historyData.setRrAvg(0);
						}
						// A timestamp of 0 (an all-zero record) is not stored, though its sums are
						// still cleared.
						if (bytesum != 0)
						data.put(bytesum/60*60*1000, historyData);
						hrCount = 0;
						rrCount = 0;
						badCount = 0;
						allHr = 0;
						allRr = 0;
					}else {
						// Any second other than 59: the record is only added to the running sums
						// of its minute.
						if (alarm != 0) {
							badCount++;
						}
						allHr+=tempHr;
						allRr+=tempRr;
						if (tempHr != 0) 
							hrCount ++;
						if (tempRr != 0) 
							rrCount ++;
					}
					// Only in-range records move pre_time, so records outside the day never open
					// or close a bucket.
					pre_time = bytesum;
				}
				// Cleared for every record, whether or not it was in range.
				bytesum = 0;
				
			}
			
			// 得到信息
			if (rrCount != 0 || hrCount!=0) {
				// Writes the last unfinished minute after the end of the file.
				HistoryData historyData = new HistoryData();
				historyData.setCount(badCount);
				if (hrCount!=0) {
					historyData.setHrAvg(allHr / hrCount);
				}else {
					historyData.setHrAvg(0);
				}
				if (rrCount!=0) {
					historyData.setRrAvg(allRr / rrCount);
				}else {
					historyData.setRrAvg(0);
				}
				// pre_time stays -1 only when no record fell inside the day. In that case the
				// counters are also zero, so no bucket is written.
				if (pre_time != -1)
					data.put(pre_time/60*60*1000, historyData);
			}
			
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			// Runs even after an exception, so the charts refresh after every parse attempt.
			Message message = mHandler.obtainMessage(UPDATE_CIRULAR_TIME);
			mHandler.sendMessageDelayed(message,100);
			if (in != null) {
				try {
					in.close();
				} catch (IOException e) {
				}
			}
		}
	}
	
	/**
	 * perMinuteUnit reads as count per minute and follows rate values.
	 */
	private String timesUnit = "次";
	private String minutesUnit = "分钟";
	private String secondsUnit = "秒";
	private String perMinuteUnit = timesUnit+"/"+minutesUnit;
	/**
	 * Builds and shows a fresh dialog on each call, 90% of the display width, and rebinds every
	 * tv_/txt_ field to the new views. For breath rate the labels are replaced. Without a report
	 * the values are zero texts, the day of date and the no-data rating.
	 */
	private void showPopupWindow(){
		if (getActivity() == null) 
			return;
		popupView  = ((LayoutInflater) getActivity().getApplication().getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.popu_sleepreport, null);
		
		Dialog mDialog = new Dialog(getActivity(), R.style.dialog);
		WindowManager.LayoutParams lp = new WindowManager.LayoutParams();
		WindowManager wm = getActivity().getWindowManager();
		Display display = wm.getDefaultDisplay(); 
		// Display.getWidth is the screen width in pixels. For example, 1080 px gives a width of
		// 972.
		lp.width = (int)(display.getWidth()*0.90); 
		tv_time = (TextView)popupView.findViewById(R.id.tv_time);
		tv_fanwei = (TextView)popupView.findViewById(R.id.tv_fanwei);
		tv_fast = (TextView)popupView.findViewById(R.id.tv_fast);
		tv_slow = (TextView)popupView.findViewById(R.id.tv_slow);
		tv_fast_longtime = (TextView)popupView.findViewById(R.id.tv_fast_longtime);
		tv_slow_longtime = (TextView)popupView.findViewById(R.id.tv_slow_longtime);
		tv_fast_alltime = (TextView)popupView.findViewById(R.id.tv_fast_alltime);
		tv_slow_alltime = (TextView)popupView.findViewById(R.id.tv_slow_alltime);
		tv_big = (TextView)popupView.findViewById(R.id.tv_big);
		tv_small = (TextView)popupView.findViewById(R.id.tv_small);
		tv_remark = (TextView)popupView.findViewById(R.id.remark);
		text_sleepreport = (TextView)popupView.findViewById(R.id.text_sleepreport);
		txt_center = (TextView)popupView.findViewById(R.id.txt_center);
		txt_fast_count = (TextView)popupView.findViewById(R.id.txt_fast_count);
		txt_slow_count = (TextView)popupView.findViewById(R.id.txt_slow_count);
		txt_fast_time = (TextView)popupView.findViewById(R.id.txt_fast_time);
		txt_slow_time = (TextView)popupView.findViewById(R.id.txt_slow_time);
		txt_fast_all_time = (TextView)popupView.findViewById(R.id.txt_fast_all_time);
		txt_slow_all_time = (TextView)popupView.findViewById(R.id.txt_slow_all_time);
		txt_fast_r = (TextView)popupView.findViewById(R.id.txt_fast_r);
		txt_slow_r = (TextView)popupView.findViewById(R.id.txt_slow_r);
		txt_face_r = (TextView)popupView.findViewById(R.id.txt_face_r);
		txt_user_info = (TextView)popupView.findViewById(R.id.txt_user_info);
		
		mDialog.addContentView(popupView, lp);
		mDialog.show();
		// Shows the nickname, or the account when the nickname is empty.
		txt_user_info.setText(MApplication.reportUser.getNickname().equals("")?MApplication.reportUser.getAccount():MApplication.reportUser.getNickname());
		// The heart-rate layout keeps the labels from popu_sleepreport, and only the title is set.
		if (type == StatisitcsAty.DATATYPE.XINLV) {
			text_sleepreport.setText(R.string.heart_rate_report);
		}else if (type == StatisitcsAty.DATATYPE.HUXI) {
			text_sleepreport.setText(R.string.breathe_report);
			txt_center.setText(R.string.breathe_range);
			txt_fast_count.setText(R.string.breathe_overspeed_times);
			txt_slow_count.setText(R.string.breathe_brady_times);
			txt_fast_time.setText(R.string.breathe_overspeed_longest_time);
			txt_slow_time.setText(R.string.breathe_brady_longest_time);
			txt_fast_all_time.setText(R.string.breathe_overspeed_cumulative_time);
			txt_slow_all_time.setText(R.string.breathe_brady_cumulative_time);
			txt_fast_r.setText(R.string.breathe_max);
			txt_slow_r.setText(R.string.breathe_min);
			txt_face_r.setText(R.string.breathe_status_evaluation);
		}
		// With a report present, updatePopuWindowView fills the fields. It needs the tv_ fields
		// bound above, so the dialog views must exist first.
		if (sleepReport == null) {
			tv_fanwei.setText(String.valueOf("0"+perMinuteUnit+"~"+"0"+perMinuteUnit));
			tv_big.setText(String.valueOf("0"+ perMinuteUnit));
			tv_small.setText(String.valueOf("0"+ perMinuteUnit));
			tv_fast.setText(String.valueOf("0"+ timesUnit));
			tv_slow.setText(String.valueOf("0"+ timesUnit));
			tv_fast_longtime.setText(String.valueOf("0"+ secondsUnit));
			tv_slow_longtime.setText(String.valueOf("0"+ secondsUnit));
			tv_fast_alltime.setText(String.valueOf("0"+ minutesUnit));
			tv_slow_alltime.setText(String.valueOf("0"+ minutesUnit));
			tv_time.setText(Utils.getStringDay(date));
			updateXinlvPingjia(0, tv_remark);
		}else {
			updatePopuWindowView();
		}
	}
	
	/**
	 * Sorts the downloaded reports and stores them through DBHelper, unless date is today, on the
	 * task's background thread. onPostExecute does nothing with the first report it returns.
	 */
	class JsonDBTask extends AsyncTask<List<SleepReport>, Integer, SleepReport> {

		@Override
		protected SleepReport doInBackground(List<SleepReport>... params) {
			SleepReport mSleepReport = null;
			List<SleepReport> sleepReports = params[0];
			// Uses SleepReport's natural order, and sorts the same list the caller holds.
			Collections.sort(sleepReports);
			if (getActivity() != null) {
				if (!Utils.isSameDay(date, Utils.getNowDay()))
				DBHelper.getInstance(getActivity()).addSleepReports(sleepReports);
				if (sleepReports.size() != 0) {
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
	
	/*
	 * 0-60慢 60-80正常 80-~ 快
	 */
	public void updateHuxiPingjia(int grade,TextView textView){
		// Grade 0 means no data. 1–60 is slow, 61–79 normal, and 80 and above (also any negative
		// value) high. For example, 60 is slow and 80 is high.
		if (grade == 0) {
			textView.setText(R.string.today_data_null);
		}else if(grade <= 60 && grade >0){
			textView.setText(R.string.huxi_slow);
		}else if (grade > 60 && grade< 80) {
			textView.setText(R.string.huxi_center);
		}else {
			textView.setText(R.string.huxi_high);
		}
	}
	/*
	 * 0-60慢 60-80正常 80-~ 快
	 */
	public void updateXinlvPingjia(int grade,TextView textView){
		// Same grade bands as the breath rating, with the heart-rate texts.
		if (grade == 0) {
			textView.setText(R.string.today_data_null);
		}else if(grade <= 60&&grade>0){
			textView.setText(R.string.xinlv_slow);
		}else if (grade > 60 && grade< 80) {
			textView.setText(R.string.xinlv_center);
		}else {
			textView.setText(R.string.xinlv_high);
		}
	}
	
	/**
	 * Fills the dialog from sleepReport for the current type. It does nothing before the first
	 * showPopupWindow, because tv_time is still null. Missing scope, exception or grade parts fall
	 * back to zero texts or grade 0. sleepReport and its statistics must be non-null.
	 */
	public void updatePopuWindowView(){
		if (getActivity() == null) {
			return;
		}
		// tv_time is bound only in showPopupWindow, so null means no dialog has been built yet.
		if (tv_time == null) {
			return;
		}
		tv_time.setText(Utils.getStringDay(sleepReport.getEndTime()));
		if (type == StatisitcsAty.DATATYPE.XINLV) {
			if (sleepReport.getStatisticsSleepData().getHRScope() != null) {
				tv_fanwei.setText(sleepReport.getStatisticsSleepData().getHRScope().getMIN()+ perMinuteUnit + "~"+sleepReport.getStatisticsSleepData().getHRScope().getMAX()+ perMinuteUnit);
				tv_big.setText(sleepReport.getStatisticsSleepData().getHRScope().getMAX()+ perMinuteUnit);
				tv_small.setText(sleepReport.getStatisticsSleepData().getHRScope().getMIN()+ perMinuteUnit);
			}else {
				tv_fanwei.setText(String.valueOf("0"+perMinuteUnit+"~"+"0"+perMinuteUnit));
				tv_big.setText(String.valueOf("0"+ perMinuteUnit));
				tv_small.setText(String.valueOf("0"+ perMinuteUnit));
			}
			if (sleepReport.getStatisticsSleepData().getHRException() != null) {
				tv_fast.setText(String.valueOf(sleepReport.getStatisticsSleepData().getHRException().getFastTimes().size())+timesUnit);
				tv_slow.setText(String.valueOf(sleepReport.getStatisticsSleepData().getHRException().getSlowTimes().size())+timesUnit);
				// Longest run in seconds, split into minutes and leftover seconds. For example,
				// 125 gives "2" minutes then "5" seconds, 120 gives only minutes, and 0 gives the
				// zero-seconds text.
				int longfast = sleepReport.getStatisticsSleepData().getHRException().getLongestFast();
				int fastlongtimeS = 0;
				int fastlongtimeM = 0;
				if (longfast%60>0) {
					fastlongtimeS = longfast % 60;
				}
				if (longfast != 0) {
					fastlongtimeM = longfast/60;
				}
				String fastlongtime_str = "";
				if (fastlongtimeM != 0) {
					fastlongtime_str += (fastlongtimeM+ minutesUnit);
				}if (fastlongtimeS != 0) {
					fastlongtime_str += (fastlongtimeS+ secondsUnit);
				}
				if (fastlongtimeM ==0&&fastlongtimeS==0) {
					fastlongtime_str = "0"+ secondsUnit;
				}
				tv_fast_longtime.setText(String.valueOf(fastlongtime_str));
				int longslow = sleepReport.getStatisticsSleepData().getHRException().getLongestSlow();
				int slowlongtimeS = 0;
				int slowlongtimeM = 0;
				if (longslow%60>0) {
					slowlongtimeS = longslow % 60;
				}
				if (longslow != 0) {
					slowlongtimeM = longslow/60;
				}
				String slowlongtime_str = "";
				if (slowlongtimeM != 0) {
					slowlongtime_str += (slowlongtimeM+ minutesUnit);
				}if (slowlongtimeS != 0) {
					slowlongtime_str += (slowlongtimeS+ secondsUnit);
				}
				if (slowlongtimeM ==0&&slowlongtimeS==0) {
					slowlongtime_str = "0"+ secondsUnit;
				}
				tv_slow_longtime.setText(String.valueOf(slowlongtime_str));
				// Sums the length of each fast or slow interval as Utils.TimesSuTimes returns it.
				// The code below treats that sum as milliseconds.
				List<TimeQuantum> mfastTimeQuantum = sleepReport.getStatisticsSleepData().getHRException().getFastTimes();
				int fastMillis = 0;
				for (TimeQuantum timeQuantum : mfastTimeQuantum) {
					fastMillis+=Utils.TimesSuTimes(timeQuantum.getBegin(),timeQuantum.getEnd());
				}
				List<TimeQuantum> mslowTimeQuantum = sleepReport.getStatisticsSleepData().getHRException().getSlowTimes();
				int slowMillis = 0;
				for (TimeQuantum timeQuantum : mslowTimeQuantum) {
					slowMillis+=Utils.TimesSuTimes(timeQuantum.getBegin(),timeQuantum.getEnd());
				}
				
				
				int fasttimeS = 0;
				int fasttimeM = 0;
				// Example: 90 500 ms gives 30 500 % 60 000 → 30 s and 90 500 / 60 000 → 1 min. A
				// remainder under 1000 ms, as in 60 500, gives no seconds part.
				if (fastMillis%60000>0) {
					fasttimeS =(fastMillis%60000)/1000;
				}
				if (fastMillis != 0) {
					fasttimeM = fastMillis/60000;
				}
				String fasttime_str = "";
				if (fasttimeM != 0) {
					fasttime_str += (fasttimeM+ minutesUnit);
				}if (fasttimeS != 0) {
					fasttime_str += (fasttimeS+ secondsUnit);
				}
				if (fasttimeM ==0&&fasttimeS==0) {
					fasttime_str = "0"+ secondsUnit;
				}
				tv_fast_alltime.setText(String.valueOf(fasttime_str));
				int slowtimeS = 0;
				int slowtimeM = 0;
				if (slowMillis%60000>0) {
					slowtimeS =(slowMillis%60000)/1000;
				}
				if (slowMillis != 0) {
					slowtimeM = slowMillis/60000;
				}
				String slowtime_str = "";
				if (slowtimeM != 0) {
					slowtime_str += (slowtimeM+ minutesUnit);
				}if (slowtimeS != 0) {
					slowtime_str += (slowtimeS+ secondsUnit);
				}
				if (slowtimeM ==0&&slowtimeS==0) {
					slowtime_str = "0"+ secondsUnit;
				}
				tv_fast_alltime.setText(String.valueOf(fasttime_str));
				tv_slow_alltime.setText(String.valueOf(slowtime_str));
			}else {
				tv_fast.setText(String.valueOf("0"+ timesUnit));
				tv_slow.setText(String.valueOf("0"+ timesUnit));
				tv_fast_longtime.setText(String.valueOf("0"+ secondsUnit));
				tv_slow_longtime.setText(String.valueOf("0"+ secondsUnit));
				tv_fast_alltime.setText(String.valueOf("0"+ minutesUnit));
				tv_slow_alltime.setText(String.valueOf("0"+ minutesUnit));
			}
			if (sleepReport.getStatisticsSleepData().getGrade() != null) {
				updateXinlvPingjia(sleepReport.getStatisticsSleepData().getGrade().getHr(), tv_remark);
			}else {
				updateXinlvPingjia(0 ,tv_remark);
			}
			
		}else if (type == StatisitcsAty.DATATYPE.HUXI) {
			// Breath-rate branch: the same layout of fields, taken from the RR scope, RR
			// exceptions and the rr grade.
			if (sleepReport.getStatisticsSleepData().getRRScope() != null) {
				tv_fanwei.setText(sleepReport.getStatisticsSleepData().getRRScope().getMIN()+ perMinuteUnit + "~"+sleepReport.getStatisticsSleepData().getRRScope().getMAX()+ perMinuteUnit);
				tv_big.setText(sleepReport.getStatisticsSleepData().getRRScope().getMAX()+ perMinuteUnit);
				tv_small.setText(sleepReport.getStatisticsSleepData().getRRScope().getMIN()+ perMinuteUnit);
			}else {
				tv_fanwei.setText(String.valueOf("0"+perMinuteUnit+"~"+"0"+perMinuteUnit));
				tv_big.setText(String.valueOf("0"+ perMinuteUnit));
				tv_small.setText(String.valueOf("0"+ perMinuteUnit));
			}
			if (sleepReport.getStatisticsSleepData().getRRException() != null) {
				tv_fast.setText(String.valueOf(sleepReport.getStatisticsSleepData().getRRException().getFastTimes().size())+ timesUnit);
				tv_slow.setText(String.valueOf(sleepReport.getStatisticsSleepData().getRRException().getSlowTimes().size()) + timesUnit);
				int longfast = sleepReport.getStatisticsSleepData().getRRException().getLongestFast();
				int fastlongtimeS = 0;
				int fastlongtimeM = 0;
				if (longfast%60>0) {
					fastlongtimeS = longfast % 60;
				}
				if (longfast != 0) {
					fastlongtimeM = longfast/60;
				}
				String fastlongtime_str = "";
				if (fastlongtimeM != 0) {
					fastlongtime_str += (fastlongtimeM+ minutesUnit);
				}if (fastlongtimeS != 0) {
					fastlongtime_str += (fastlongtimeS+ secondsUnit);
				}
				if (fastlongtimeM ==0&&fastlongtimeS==0) {
					fastlongtime_str = "0"+ minutesUnit;
				}
				tv_fast_longtime.setText(String.valueOf(fastlongtime_str));
				int longslow = sleepReport.getStatisticsSleepData().getRRException().getLongestSlow();
				int slowlongtimeS = 0;
				int slowlongtimeM = 0;
				if (longslow%60>0) {
					slowlongtimeS = longslow % 60;
				}
				if (longslow != 0) {
					slowlongtimeM = longslow/60;
				}
				String slowlongtime_str = "";
				if (slowlongtimeM != 0) {
					slowlongtime_str += (slowlongtimeM+ minutesUnit);
				}if (slowlongtimeS != 0) {
					slowlongtime_str += (slowlongtimeS+ secondsUnit);
				}
				if (slowlongtimeM ==0&&slowlongtimeS==0) {
					slowlongtime_str = "0"+ minutesUnit;
				}
				tv_slow_longtime.setText(String.valueOf(slowlongtime_str));
				
				List<TimeQuantum> mfastTimeQuantum = sleepReport.getStatisticsSleepData().getRRException().getFastTimes();
				int fastMillis = 0;
				for (TimeQuantum timeQuantum : mfastTimeQuantum) {
					fastMillis+=Utils.TimesSuTimes(timeQuantum.getBegin(),timeQuantum.getEnd());
				}
				List<TimeQuantum> mslowTimeQuantum = sleepReport.getStatisticsSleepData().getRRException().getSlowTimes();
				int slowMillis = 0;
				for (TimeQuantum timeQuantum : mslowTimeQuantum) {
					slowMillis+=Utils.TimesSuTimes(timeQuantum.getBegin(),timeQuantum.getEnd());
				}
				
				
				int fasttimeS = 0;
				int fasttimeM = 0;
				if (fastMillis%60000>0) {
					fasttimeS =(fastMillis%60000)/1000;
				}
				if (fastMillis != 0) {
					fasttimeM = fastMillis/60000;
				}
				String fasttime_str = "";
				if (fasttimeM != 0) {
					fasttime_str += (fasttimeM+ minutesUnit);
				}if (fasttimeS != 0) {
					fasttime_str += (fasttimeS+ secondsUnit);
				}
				if (fasttimeM ==0&&fasttimeS==0) {
					fasttime_str = "0"+ minutesUnit;
				}
				tv_fast_alltime.setText(String.valueOf(fasttime_str));
				int slowtimeS = 0;
				int slowtimeM = 0;
				if (slowMillis%60000>0) {
					slowtimeS =(slowMillis%60000)/1000;
				}
				if (slowMillis != 0) {
					slowtimeM = slowMillis/60000;
				}
				String slowtime_str = "";
				if (slowtimeM != 0) {
					slowtime_str += (slowtimeM+ minutesUnit);
				}if (slowtimeS != 0) {
					slowtime_str += (slowtimeS+ secondsUnit);
				}
				if (slowtimeM ==0&&slowtimeS==0) {
					slowtime_str = "0"+ minutesUnit;
				}
				tv_fast_alltime.setText(String.valueOf(fasttime_str));
				tv_slow_alltime.setText(String.valueOf(slowtime_str));
			}else {
				tv_fast.setText(String.valueOf("0"+ timesUnit));
				tv_slow.setText(String.valueOf("0"+ timesUnit));
				tv_fast_longtime.setText(String.valueOf("0"+ secondsUnit));
				tv_slow_longtime.setText(String.valueOf("0"+ secondsUnit));
				tv_fast_alltime.setText(String.valueOf("0"+ minutesUnit));
				tv_slow_alltime.setText(String.valueOf("0"+ minutesUnit));
			}
			if (sleepReport.getStatisticsSleepData().getGrade() != null) {
				updateHuxiPingjia(sleepReport.getStatisticsSleepData().getGrade().getRr() ,tv_remark);
			}else {
				updateHuxiPingjia(0, tv_remark);
			}
		}
		
	}
	/**
	 * Opens the dialog at once with whatever report is held. If there is none, it fetches one, and
	 * the dialog updates when it arrives.
	 */
	public void showSleepReport(){
		showPopupWindow();
		if (sleepReport == null) {
			getOneData(Utils.getyyMMdd(date), Utils.getyyMMdd(date));
		}
	}
	
	/**
	 * Worker for a list of History rows. For each row it merges the day's cached buckets into
	 * data, then makes sure the row's file exists locally, downloading it on this thread if
	 * needed, and parses it.
	 */
	class DataAsyak implements Runnable{
		
		List<History> historyList = null;
		public DataAsyak(List<History> historys) {
			
			historyList = historys;
		}
		
		@Override
		public void run() {
			// Rows are handled in list order. A later file's bucket for a minute replaces an
			// earlier one.
			for (int i = 0; i < historyList.size(); i++) {
				String path = historyList.get(i).getFile();
				String fileName = MApplication.reportUser.getAccount() + "/" + path.substring(path.lastIndexOf(File.separator) + 1);
				// Once the fragment is detached, it posts one refresh and stops the whole list.
				if (getActivity() == null) {
					mHandler.obtainMessage(UPDATE_TIME_DATE).sendToTarget();
					break;
				}
				// The cache is read again for every row. Cached buckets overwrite any bucket with
				// the same key in data.
				Map<Long, HistoryData> cachedData = new HashMap<Long, HistoryData>();
				try {
					cachedData = Utils
							.getHistoryDatatoData(
									getActivity(),
									MApplication.reportUser.getAccount()
											+ Utils.getyyMMdd(date), dataType);
				} catch (Exception e) {

				}

				// A null cache skips both the merge and the refresh message.
				if (cachedData != null) {
					Iterator<Long> iter = cachedData.keySet().iterator();
					// under the lock readFileByBytes writes data with
					synchronized (StatisticsFragmentXinlvDay.this) {
						while (iter.hasNext()) {
							long key = iter.next();
							HistoryData value = cachedData.get(key);
							data.put(key, value);
						}
					}
					mHandler.obtainMessage(UPDATE_TIME_DATE).sendToTarget();
				}
				// Any failure in building the path or parsing goes to the outer catch, which asks
				// the server for the file list again.
				try {
					File file = new File("/data"
							+ Environment.getDataDirectory().getAbsolutePath()
							+ File.separator
							+ getActivity().getPackageName()
							+ "/healthCare/" 
							+ fileName);
					Log.i("file.getPath()" + dataType, file.getPath());
					// The download runs on this worker thread, so parsing waits until the file is
					// complete.
					if (!file.exists()) {
						try {
							File mfile = Utils.downFile(
									HttpRestClient.BASE_HISTORYFILE_URL + path,
									file.getPath());
							mfile.createNewFile();

						} catch (IOException e) {
							e.printStackTrace();				
							// path is the local one: the list fetched again gives the server's
							// path, and that download parses the file
							mHandler.obtainMessage(LOAD_ALLHISTORY).sendToTarget();
						}
						// Parses the row's stored path, which may differ from the path just
						// checked if the stored path has another folder.
						readFileByBytes(historyList.get(i).getFile());
					} else {
						readFileByBytes(historyList.get(i).getFile());
						Log.i("readFileByBytes" + dataType, historyList.get(i).getFile());
					}

				} catch (Exception e) {
					// This catch also covers getActivity() returning null between the check above
					// and the path building.
					mHandler.obtainMessage(LOAD_ALLHISTORY).sendToTarget();
				}
				
			
			}
		}
	}
	
	/**
	 * Builds one status per minute for twelve hours starting at date or at date + 12 h. Each
	 * minute is looked up in data by its start millis.
	 */
	private void updateTimeCircularChartView(double allAngle) {
		// one entry per minute over twelve hours: -1 no data, 1 normal, 2 alarm
		int result[] = new int[720];
		long i;
		// Dial angle 360 is 720 minutes, the boundary between the two halves. The chart is told
		// which half it shows.
		if (allAngle<360) { // AM
			i = date.getTime();
			timeCricular.setIsMoon(0);
		}else{
			i = date.getTime() + 3600*12 * 1000;
			timeCricular.setIsMoon(1);
		}
		// i steps in whole minutes from date, so it only matches data keys when date is on a
		// minute boundary.
		for (int j = 0; j < 720; j++) {
			try{
				if (data != null && data.size() != 0) {
					HistoryData historyData = data.get(i);
					if (historyData != null) {
						// A bucket with no positive average counts as no data, even if its alarm
						// count is nonzero. Otherwise any alarm gives 2.
						if (historyData.getHrAvg() <= 0 && historyData.getRrAvg()<= 0) {
							result[j] = -1;
						} else if (historyData.getCount() > 0) {
							result[j] = 2;
						} else {
							result[j] = 1;
						}
					} else {
						result[j] = -1;
					}
				}else {
					result[j] = -1;
				}
			}catch(Exception e){
				result[j] = -1;
			}
			
			// The same array object is posted on every pass, 720 messages in all. The chart
			// receives it while it is still being filled, and the last message sees all entries.
			mHandler.obtainMessage(TIME_CRICULAR, result).sendToTarget();
			i += 60 * 1000;
		}

	}
	
	
	/**
	 * Loads the sleep report and the History rows for date and the next day from DBHelper, then
	 * posts LOAD_TODAY and LOAD_TOMDAY. Both lists must be set before those messages run.
	 */
	class InitRunble implements Runnable{

		@Override
		public void run() {
			if (getActivity() == null) 
				return;
			// Replaces any report from an earlier resume, including with null when the database
			// has none for date.
			sleepReport = DBHelper.getInstance(getActivity()).getSleepReportObjByDay(date, MApplication.reportUser.getAccount());
			historys = DBHelper.getInstance(getActivity()).getHistorys(date, MApplication.reportUser.getAccount());
			if (getActivity() == null) 
				return;
			nextHistorys = DBHelper.getInstance(getActivity()).getHistorys(Utils.getNextDay(date), MApplication.reportUser.getAccount());
			// The two messages are handled in this order on the handler thread.
			mHandler.obtainMessage(LOAD_TODAY).sendToTarget();
			mHandler.obtainMessage(LOAD_TOMDAY).sendToTarget();
			
			
		}
		
	}
	
	
	class UpdateDataRunble implements Runnable{
		double allAngle;
		
		UpdateDataRunble( double allAngle){
			
			this.allAngle = allAngle;
		}
		
		/**
		 * Computes a window of up to 60 minutes around the dial time. It collects each minute's
		 * average for the current type (0 where a minute has no bucket) and the alarm sums per ten
		 * minutes, then posts them as INIT_VIEW_DATE.
		 */
		@Override
		public synchronized void run() {
			Calendar calendar = Calendar.getInstance();
			calendar.setTime(date);
			calendar.add(Calendar.MINUTE, (int) (allAngle * 2));
			// One minute before the dial time. For all_Angle 30.5 that is (int)61 = 61 minutes, so
			// 01:01 becomes 01:00 for date 00:00.
			Long currentTime = calendar.getTimeInMillis() - 60000L;
			List<HistoryData> historysData = new ArrayList<HistoryData>();
			int allAlarm = 0;
			// this run's points; the chart's list is refilled from them on the main thread
			List<Float> points = new ArrayList<Float>();
			Date nextDay = Utils.getNextDay(date);
			// Keeps the right half inside the day. A currentTime later than 23:30 becomes 23:29
			// for a midnight date.
			if (currentTime > nextDay.getTime() - 1800000L) {
				currentTime = nextDay.getTime()-1860000L;
			}
			Calendar leftCalendar = Calendar.getInstance();
			// The left edge is 29 minutes earlier, so the left loop covers 30 minutes including
			// currentTime.
			leftCalendar.setTime(new Date(currentTime - 1740000L));
			Calendar rightCalendar = Calendar.getInstance();
			// The right edge is 31 minutes later. The right loop excludes it, giving 30 minutes
			// after currentTime. It is cut back to one minute before the next day if it would pass
			// it.
			long tempRightTime = currentTime + 1860000L;
			if ((tempRightTime>nextDay.getTime())) {
				tempRightTime = nextDay.getTime()-60000L;
			}
			rightCalendar.setTime(new Date(tempRightTime));

			// Minutes before date are skipped. With the dial at 00:00, only the right loop adds
			// entries, giving 30 points.
			for (long i = leftCalendar.getTimeInMillis(); i <= currentTime; i += 60000L) {
				if (i>=date.getTime()) {
					HistoryData historyData = data.get(i);
					historysData.add(historyData);
					if (historyData != null) allAlarm+=historyData.getCount();
				}
			}
			// Minutes with no bucket are still added as null, so every point keeps its position in
			// time.
			for (long i = currentTime + 60000L; i < rightCalendar.getTimeInMillis(); i += 60000L) {
				HistoryData historyData = data.get(i);
				historysData.add(historyData);
				if (historyData != null) allAlarm+=historyData.getCount();
			}
			// A null minute is drawn as 0.
			for (int i = 0; i < historysData.size(); i++) {
				if (historysData.get(i) == null) {
					points.add((float) 0);
				}else {
					if (type == StatisitcsAty.DATATYPE.XINLV) {
						points.add((float)historysData.get(i).getHrAvg());
					}else {
						points.add((float)historysData.get(i).getRrAvg());
					}
				}
			}
			// alarm counts per ten-minute group
			int []alarmGroup = new int[]{-1,-1,-1,-1,-1,-1};
			// -1 means no minute in the current ten had a positive average. It becomes 0 with the
			// first such minute, and then alarm counts are added.
			int tempAlarmCount = -1;
			for (int i = 0; i < historysData.size(); i++) {
				if (historysData.get(i) != null && (historysData.get(i).getHrAvg() > 0 || historysData.get(i).getRrAvg() > 0)) {
					if (tempAlarmCount == -1) 
						tempAlarmCount = 0;
					tempAlarmCount+=historysData.get(i).getCount();
				}
				// Closes a group after every tenth entry. For example, entry index 19 fills group
				// (20/10)-1 = 1. With fewer than 60 entries, the later groups stay -1.
				if ((i + 1) % 10 == 0) {
					if (tempAlarmCount == -1) {
						alarmGroup[(i + 1) / 10- 1] = -1;
					}else{
						alarmGroup[(i + 1) / 10- 1] = tempAlarmCount;
					}
					tempAlarmCount = -1;
				}
			}
			// Passed as one message object. The handler copies points into the chart's list and
			// shifts the axis labels from currentTime.
			Map<String, Object> map = new HashMap<String, Object>();
			map.put("currentTime", currentTime);
			map.put("alarmGroup", alarmGroup);
			map.put("points", points);
			mHandler.obtainMessage(INIT_VIEW_DATE,map).sendToTarget();
			
		}
			
	}
}
