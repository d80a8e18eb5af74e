/*
 * Shows one day's score as a growing ring and a rotating background, for the day set with
 * setEndTime. On resume it reads that day's sleep report from the local database, or else asks the
 * server for it. Each loaded Grade goes to the OnDataListener and is then drawn. gradeType picks
 * which of the three sub-scores is drawn, and setSleep, setXinlv and setHuxi switch it. The host
 * must call SetOnDataListener, setIndex and setEndTime before the fragment resumes, because the
 * listener is used with no null check.
 */
package com.ralnonia.healthcare.fragment;

import android.animation.ObjectAnimator;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.ralnonia.healthcare.HealthCareAty;
import com.ralnonia.healthcare.MApplication;
import com.ralnonia.healthcare.R;
import com.ralnonia.healthcare.StatisitcsAty;
import com.ralnonia.healthcare.net.HttpRestClient;
import com.ralnonia.healthcare.obj.User;
import com.ralnonia.healthcare.obj.sleep.Grade;
import com.ralnonia.healthcare.obj.sleep.SleepReport;
import com.ralnonia.healthcare.sql.DBHelper;
import com.ralnonia.healthcare.utils.Utils;
import com.ralnonia.healthcare.view.ProgressView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;

import org.apache.http.Header;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GradeFragmentItem extends Fragment implements View.OnClickListener {

	private int index;
	private Grade grade;
	public OnDataListener onDataListener;
	/**
	 * Network loads and onErr set this back to 0, but a database hit in onResume keeps the current
	 * value.
	 */
	private int gradeType = 0;// 分数类型：0-睡眠；1-心率；2-呼吸

	private ProgressView mProgressView;
	private ImageView iv_grade_bg;
	private TextView tv_grade;

	/**
	 * onResume does nothing unless Utils.getDateyyMMdd(endTime) returns non-null.
	 */
	private Date endTime;
	private ObjectAnimator oa;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return inflater.inflate(R.layout.fragment_grade_item, container, false);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// initView calls getView(), which only works after onCreateView has returned the inflated
		// layout.
		initView();
	}

	@Override
	public void onResume() {
		super.onResume();
		User user = MApplication.getCurrentUser();
		// The current user is only checked for presence, while the database key and the request
		// both use MApplication.reportUser's account.
		if (user != null && getActivity() != null && null != Utils.getDateyyMMdd(endTime)) {
			SleepReport sr = DBHelper.getInstance(getActivity().getApplicationContext()).getSleepReportObjByDay(Utils.getDateyyMMdd(endTime), MApplication.reportUser.getAccount());
			if (null == sr) {
				// On a database miss, the same day is passed as both start and end, so the request
				// covers just that day.
				getOneData(Utils.getyyMMdd(endTime), Utils.getyyMMdd(endTime));
			} else {
				// The listener is told before the view is drawn, and the sub-score chosen earlier
				// stays selected.
				grade = sr.getStatisticsSleepData().getGrade();
				onDataListener.updateData(index, grade);
				updateView();
			}
		}
	}

	private void initView() {

		mProgressView = (ProgressView) getView().findViewById(R.id.mProgressView);
		mProgressView.setOnClickListener(this);
		iv_grade_bg = (ImageView) getView().findViewById(R.id.iv_grade_bg);
		iv_grade_bg.setOnClickListener(this);
		tv_grade = (TextView) getView().findViewById(R.id.tv_grade);
	}

	@Override
	public void onClick(View view) {
		int id = view.getId();
		switch (id) {
		// The ring and the background image both open the statistics screen, passing this page's
		// index and the sub-score shown.
		case R.id.mProgressView:
		case R.id.iv_grade_bg:
			Intent it = new Intent();
			it.putExtra("index", index);
			it.putExtra("gradeType", gradeType);
			it.setClass(getActivity(), StatisitcsAty.class);
			startActivity(it);
			break;
		default:
			break;
		}
	}

	/**
	 * 传递数据接口初始化
	 */
	public void SetOnDataListener(OnDataListener onDataListener) {
		this.onDataListener = onDataListener;
	}

	public void setIndex(int index) {
		this.index = index;
	}

	public int getIndex() {
		return index;
	}

	public void setEndTime(Date endDate) {
		endTime = endDate;
	}

	/**
	 * Any gradeType other than 0, 1 or 2 leaves the view unchanged.
	 */
	public void updateView() {
		if (null != grade) {
			if (gradeType == 0) {
				updateGradeView(grade.getSleep());
			} else if (gradeType == 1) {
				updateGradeView(grade.getHr());
			} else if (gradeType == 2) {
				updateGradeView(grade.getRr());
			}
		}
	}

	/**
	 * 设置圆圈显示总得分
	 */
	public void setSleep() {
		if (null != grade) {
			gradeType = 0;
			updateGradeView(grade.getSleep());
		}
	}

	/**
	 * 设置圆圈显示心脏得分
	 */
	public void setXinlv() {
		if (null != grade) {
			gradeType = 1;
			updateGradeView(grade.getHr());
		}
	}

	/**
	 * 设置圆圈显示呼吸得分
	 */
	public void setHuxi() {
		if (null != grade) {
			gradeType = 2;
			updateGradeView(grade.getRr());
		}
	}

	public void setGrade(Grade grade) {
		this.grade = grade;
	}

	public Grade getGrade() {
		return this.grade;
	}

	// 圆圈增长动画及显示
	public void updateGradeView(int grade) {
		// This can run from a network callback after the view is gone, so a missing view ends the
		// call.
		if (getView() == null) {
			return;
		}
		mProgressView = (ProgressView) getView().findViewById(R.id.mProgressView);
		mProgressView.setResult(grade);

		iv_grade_bg = (ImageView) getView().findViewById(R.id.iv_grade_bg);
		tv_grade = (TextView) getView().findViewById(R.id.tv_grade);
		tv_grade.setText(String.valueOf(grade));

		// Cancelling the old animation stops two animators from driving the same rotation.
		if (this.oa != null)
			oa.cancel();

		// The angle is the score's share of a full turn. For a score of 75: 75 / 100 * 360 = 270
		// degrees over 75 * 5 = 375 ms. A score of 0 gives no turn and a zero duration.
		oa = ObjectAnimator.ofFloat(iv_grade_bg, "rotation", 0, grade / 100f * 360);
		int showTime = grade * 5;
		oa.setDuration(showTime);
		oa.start();
	}

	public void getOneData(String starttime, String endtime) {
		RequestParams params = new RequestParams();
		params.put("account", MApplication.reportUser.getAccount());
		// The key is the MD5 of the account joined to a fixed suffix, so it depends only on the
		// account.
		params.put("key", Utils.stringMD5(MApplication.reportUser.getAccount() + "&HCReport"));
		params.put("owner", "1");
		params.put("otheraccount", "1");
		params.put("reporttype", "Day");
		params.put("starttime", starttime);
		params.put("endtime", endtime);

		HttpRestClient.post("controller/hc/report.php", params, HttpRestClient.TOKEN, new JsonHttpResponseHandler() {
			@Override
			public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
				super.onSuccess(statusCode, headers, response);

				List<SleepReport> sleepReports = new ArrayList<SleepReport>();
				try {
					JSONArray hc_report = response.getJSONArray("report");
					sleepReports = HealthCareAty.json2SleepReports(hc_report);
					// An empty report list is treated like an error: a zero grade is shown on the
					// sleep score.
					if (sleepReports.size() == 0) {
						grade = new Grade(0, 0, 0);
						onDataListener.updateData(index, grade);
						gradeType = 0;
						updateView();
					} else if (sleepReports.get(0).getStatisticsSleepData() != null) {
						grade = sleepReports.get(0).getStatisticsSleepData().getGrade();
						onDataListener.updateData(index, grade);
						gradeType = 0;
						updateView();

						// 非当天的数据存入数据库
						if (!endtime.equals(Utils.getyyMMdd(Utils.getNowDay()))) {
							new JsonDBTask().execute(sleepReports);
						}
					}
				} catch (JSONException e) {
					e.printStackTrace();
					onErr();
				}
			}

			@Override
			public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
				super.onFailure(statusCode, headers, responseString, throwable);
				onErr();
			}

			@Override
			public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
				super.onFailure(statusCode, headers, throwable, errorResponse);
				onErr();
			}

			@Override
			public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONArray errorResponse) {
				super.onFailure(statusCode, headers, throwable, errorResponse);
				onErr();
			}

			@Override
			public void onFinish() {
				super.onFinish();
			}
		});
	}

	/**
	 * Runs on a JSON parse error and on every failure callback, so the page always ends up showing
	 * some score.
	 */
	public void onErr() {
		grade = new Grade(0, 0, 0);
		onDataListener.updateData(index, grade);
		gradeType = 0;
		updateView();
	}

	/**
	 * Saves the fetched reports off the main thread.
	 */
	class JsonDBTask extends AsyncTask<List<SleepReport>, Integer, SleepReport> {

		@Override
		protected SleepReport doInBackground(List<SleepReport>... params) {
			// The database helper needs the activity's application context, so nothing is stored
			// once the fragment is detached.
			if (getActivity() == null) {
				return null;
			}
			List<SleepReport> sleepReports = params[0];
			// Sorting happens before storing, so get(0) returns the first report in SleepReport's
			// natural order. onPostExecute makes no use of it.
			Collections.sort(sleepReports);
			DBHelper.getInstance(getActivity().getApplicationContext()).addSleepReports(sleepReports);
			if (sleepReports.size() != 0) {
				return sleepReports.get(0);
			}
			return null;
		}

		@Override
		protected void onPostExecute(SleepReport mSleepReport) {
			super.onPostExecute(mSleepReport);
		}
	}

	/**
	 * Lets the host gather each page's grade, keyed by the page index.
	 */
	public interface OnDataListener {
		void updateData(int index, Grade grade);
	}
}
