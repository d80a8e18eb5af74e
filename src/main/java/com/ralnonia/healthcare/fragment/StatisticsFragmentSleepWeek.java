/*
 * Shows one week of sleep: a per-day chart, a grade line, a deep-versus-total progress bar, and
 * the total compared with a 56-hour target. Each onResume binds the views and posts a delayed
 * message to start loading. Loading has two background steps. First, a worker checks whether every
 * past date in dateList has a local report. Then a second worker sums the week and builds one
 * SleepStatusDay per date. Workers never touch the views or sleepStatusDays; they post
 * CLEAR_SLEEP_DAY, ADD_SLEEP_DAY and UPADATE_VIEW, which mHandler applies in that order. When a
 * date was missing locally, the week is then requested from the server. The response redraws the
 * view, and JsonDBTask stores it in the database.
 */
package com.ralnonia.healthcare.fragment;

import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.ralnonia.healthcare.HealthCareAty;
import com.ralnonia.healthcare.MApplication;
import com.ralnonia.healthcare.R;
import com.ralnonia.healthcare.net.HttpRestClient;
import com.ralnonia.healthcare.obj.sleep.SleepInfo;
import com.ralnonia.healthcare.obj.sleep.SleepReport;
import com.ralnonia.healthcare.obj.sleep.SleepStatusDay;
import com.ralnonia.healthcare.obj.sleep.StatisticsSleepData;
import com.ralnonia.healthcare.sql.DBHelper;
import com.ralnonia.healthcare.utils.Utils;
import com.ralnonia.healthcare.view.chart.LineViewWeek;
import com.ralnonia.healthcare.view.chart.SleepWeekView;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;

import org.apache.http.Header;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class StatisticsFragmentSleepWeek extends Fragment {
    private TextView tv_grade_review;//评分评估

    private SleepWeekView sleepWeekView;
    /**
     * One entry per past date of the week, read by updateView; on the worker path it is changed
     * only inside mHandler.
     */
    private List<SleepStatusDay> sleepStatusDays = new ArrayList<SleepStatusDay>();
    private ProgressBar status_sleep_week;
    private TextView tv_alltime, tv_targettime;
    /**
     * The week's dates, given through setDate before the view is shown. Today's date is skipped by
     * every loop over it.
     */
    private List<Date> dateList = new ArrayList<Date>();
    private LineViewWeek lineViewWeek;
    /**
     * Sum of getTotaltime over the week's reports; updateView divides it by 3600 to get hours.
     */
    private float totalTime;
    /**
     * False when at least one past date has no local report; it decides whether UPADATE_VIEW goes
     * on to ask the server.
     */
    private boolean isAllHave = true;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_statistics_sleep_week, container, false);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Views are looked up again on every resume. Loading is deferred 100 ms through the
        // handler, so it starts on the handler's thread after this method returns.
        initView();
        Message message = mHandler.obtainMessage(DELAYED_TIREM);
        mHandler.sendMessageDelayed(message, DELAYED_TIREM_TIME);
    }

    //初始化视图
    public void initView() {
        tv_grade_review = (TextView) getView().findViewById(R.id.tv_grade_review);
        sleepWeekView = (SleepWeekView) getView().findViewById(R.id.sleepWeek);
        status_sleep_week = (ProgressBar) getView().findViewById(R.id.status_sleep_week);
        tv_alltime = (TextView) getView().findViewById(R.id.tv_alltime);
        tv_targettime = (TextView) getView().findViewById(R.id.tv_targettime);
        lineViewWeek = (LineViewWeek) getView().findViewById(R.id.lineViewWeek);
        // Labels for the grade axis, 0 to 100.
        lineViewWeek.setVTitle(new String[]{"0", "25", "50", "75", "100"});
    }


    /**
     * 显示评估
     *
     * @param grade
     */
    public void showReview(int grade) {
        Drawable dra = getResources().getDrawable(R.drawable.data_null);
        if (grade == 0) {
            tv_grade_review.setText(R.string.today_data_null);
            tv_grade_review.setTextColor(getResources().getColor(R.color.white));
        } else if (grade <= 60 && grade > 0) {
            dra = getResources().getDrawable(R.drawable.icon_grade_low);
            tv_grade_review.setText(R.string.sleep_slow);
            tv_grade_review.setTextColor(getResources().getColor(R.color.red_sleep));
        } else if (grade > 60 && grade < 80) {
            dra = getResources().getDrawable(R.drawable.icon_grade_low);
            tv_grade_review.setText(R.string.sleep_center);
            tv_grade_review.setTextColor(getResources().getColor(R.color.yellow_sleep));
        } else {
            dra = getResources().getDrawable(R.drawable.icon_grade_high);
            tv_grade_review.setText(R.string.sleep_high);
            tv_grade_review.setTextColor(getResources().getColor(R.color.green_sleep));
        }
        // setCompoundDrawables draws only within bounds already set, so the drawable is sized here
        // to its minimum width and height.
        dra.setBounds(0, 0, dra.getMinimumWidth(), dra.getMinimumHeight());
        tv_grade_review.setCompoundDrawables(dra, null, null, null);

    }


    /**
     * 初始化数据 (数据库读取数据)
     */
    public void initData() {
        InItDataRunble dataRunble = new InItDataRunble();
        Thread thread = new Thread(dataRunble);
        thread.start();
    }


    /**
     * Message codes for mHandler; DELAYED_TIREM_TIME is the delay in milliseconds.
     */
    public static final int INIT_DATA_ = 0x01;

    public static final int DELAYED_TIREM = 0x02;
    public static final int DELAYED_TIREM_TIME = 100;
    public static final int CLEAR_SLEEP_DAY = 0x03;
    public static final int ADD_SLEEP_DAY = 0x04;
    public static final int UPADATE_VIEW = 0x05;

    /**
     * Applies every worker result on the thread that owns this Handler. A worker's messages arrive
     * in the order sent, so the clear comes before the adds, and both come before the redraw.
     */
    Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case INIT_DATA_:
                    isAllHave = (boolean) msg.obj;
                    updateData();
                    break;
                case DELAYED_TIREM:
                    initData();
                    // Draws whatever sleepStatusDays holds now, before the workers report.
                    updateView();
                    break;
                case CLEAR_SLEEP_DAY:
                    sleepStatusDays.clear();
                    break;
                case ADD_SLEEP_DAY:
                    SleepStatusDay sleepStatusDay = (SleepStatusDay) msg.obj;
                    sleepStatusDays.add(sleepStatusDay);
                    break;
                case UPADATE_VIEW:
                    totalTime = (Float) msg.obj;
                    updateView();
                    // the server's week replaces the local one once that is shown, never both at once
                    if (!isAllHave) {
                        // Requests the range from the first to the last date in dateList, so
                        // dateList must not be empty here.
                        getData(Utils.getyyMMdd(dateList.get(0)), Utils.getyyMMdd(dateList.get(dateList.size() - 1)));
                    }
                    break;

                default:
                    break;
            }
        }
    };

    /**
     * Stops at the first past date that has no local report. If the fragment is detached, it
     * returns without posting, and nothing further loads.
     */
    class InItDataRunble implements Runnable {

        @Override
        public void run() {
            // 读取每天挑出的数据
            boolean isAllHave = true;
            // The local flag set in this loop is separate from the field; it reaches the main
            // thread only through INIT_DATA_.
            for (int i = 0; i < dateList.size(); i++) {
                if (!Utils.isSameDay(dateList.get(i), Utils.getNowDay())) {
                    if (getActivity() == null) {
                        return;
                    }
                    // Uses the database SleepReport type, which is a different class from the
                    // imported SleepReport used for display.
                    com.ralnonia.healthcare.sql.SleepReport sleepReport = DBHelper.getInstance(getActivity()).getSleepReprotByDate(
                            dateList.get(i), MApplication.reportUser.getAccount());

                    if (sleepReport == null) {
                        isAllHave = false;
                        break;
                    }


                }

            }
            mHandler.obtainMessage(INIT_DATA_, isAllHave).sendToTarget();


        }
    }

    /**
     * 第一时间加载sleepStatusDays
     */
    public void updateData() {
        UpdateDataRunble dataRunble = new UpdateDataRunble();
        Thread thread = new Thread(dataRunble);
        thread.start();
    }


    class UpdateDataRunble implements Runnable {

        @Override
        public void run() {
            // this run's total, handed to the main thread with the days it adds up
            float totalTime = 0;
            // The clear is posted rather than done here, so it runs in order before the
            // ADD_SLEEP_DAY messages that rebuild the list.
            mHandler.obtainMessage(CLEAR_SLEEP_DAY).sendToTarget();
            for (int i = 0; i < dateList.size(); i++) {
                if (!Utils.isSameDay(dateList.get(i), Utils.getNowDay())) {
                    if (getActivity() == null) {
                        // If the fragment is detached mid-loop, no UPADATE_VIEW is sent, and the
                        // list keeps only the days added so far.
                        return;
                    }
                    SleepReport sleepReport = DBHelper.getInstance(getActivity()).getSleepReportObjByDay(
                            dateList.get(i), MApplication.reportUser.getAccount());
                    if (sleepReport != null) {
                        StatisticsSleepData statisticsSleepData = sleepReport.getStatisticsSleepData();
                        if (statisticsSleepData != null) {
                            totalTime = totalTime + statisticsSleepData.getTotaltime();
                        }
                    }
                    SleepStatusDay sleepStatusDay = getSleepStatusDay(sleepReport);
                    // A date without a usable report still gets an empty entry, so it keeps its
                    // slot in the chart.
                    if (sleepStatusDay == null) {
                        sleepStatusDay = new SleepStatusDay();
                    }
                    int weekDay = dateList.get(i).getDay();
                    // Converts Date.getDay (Sunday 0 to Saturday 6) to a Monday-first index. For
                    // example, Wednesday 3 becomes 2, and Sunday 0 becomes 6.
                    sleepStatusDay.setWeekDay(weekDay > 0 ? weekDay - 1 : 6);
                    sleepStatusDay.setDate(dateList.get(i));
                    mHandler.obtainMessage(ADD_SLEEP_DAY, sleepStatusDay).sendToTarget();
                }


            }
            mHandler.obtainMessage(UPADATE_VIEW, totalTime).sendToTarget();

        }
    }

    /**
     * 第一时间加载sleepStatusDays
     */
    public void updateData(List<SleepReport> sleepReports) {
        totalTime = 0;
        sleepStatusDays.clear();
        for (int i = 0; i < sleepReports.size(); i++) {
            if (!Utils.isSameDay(sleepReports.get(i).getEndTime(), Utils.getNowDay())) {
                SleepStatusDay sleepStatusDay = getSleepStatusDay(sleepReports.get(i));
                if (sleepStatusDay == null) {
                    sleepStatusDay = new SleepStatusDay();
                }
                StatisticsSleepData statisticsSleepData = sleepReports.get(i).getStatisticsSleepData();
                if (statisticsSleepData != null) {
                    totalTime = totalTime + statisticsSleepData.getTotaltime();
                }
                int weekDay = sleepReports.get(i).getEndTime().getDay();
                sleepStatusDay.setWeekDay(weekDay > 0 ? weekDay - 1 : 6);
                sleepStatusDay.setDate(sleepReports.get(i).getEndTime());
                sleepStatusDays.add(sleepStatusDay);
            }

        }
    }


    /**
     * Does nothing once the fragment is detached.
     */
    public void updateView() {
        if (getActivity() == null) {
            return;
        }

        sleepWeekView.clearData();
        sleepWeekView.setData(sleepStatusDays);
        //周睡眠总时长 周深睡占比
        float deepTime = 0;
        float lightTime = 0;
        int size = 0;
        for (int i = 0; i < sleepStatusDays.size(); i++) {
            if (sleepStatusDays.get(i).getWeekDay() > size) {
                size = sleepStatusDays.get(i).getWeekDay();
            }
        }
        List<Float> grades = new ArrayList<Float>();
        // Seven grade slots, Monday to Sunday, left at 0 for days with no entry; a later entry for
        // the same weekday overwrites an earlier one.
        for (int i = 0; i < 7; i++) {
            grades.add(Float.valueOf(0f));
        }
        for (int i = 0; i < sleepStatusDays.size(); i++) {
            deepTime = deepTime + sleepStatusDays.get(i).getDeepTime();
            lightTime = lightTime + sleepStatusDays.get(i).getLightTime();
            grades.set(sleepStatusDays.get(i).getWeekDay(), Float.valueOf(sleepStatusDays.get(i).getGrade()));
        }
        // The scale is 56 hours in minutes (56 × 60 = 3360). Deep time is in hours, so it is
        // multiplied by 60, and totalTime divided by 60. For example, 7 deep hours shows 420 of
        // 3360.
        status_sleep_week.setMax(3360);
        status_sleep_week.setProgress((int) (deepTime * 60));
        status_sleep_week.setSecondaryProgress((int) (totalTime / 60));
        DecimalFormat df = new DecimalFormat("#0.0");
        float hour = totalTime / 60 / 60;
        tv_alltime.setText(getResources().getString(R.string.sleep_time_week) + (df.format(hour) + "h"));
        // The target is 56 hours. For example, 60 hours shows 4 / 56 × 100 = 7.1% over, and 49
        // hours shows 12.5% under.
        if (hour > 56) {
            float jia = hour - 56;
            tv_targettime.setText(getResources().getString(R.string.sleep_time_week_target_high) + df.format((jia
                    / 56 * 100)
            ) + "%");

        } else if (hour == 56) {
            tv_targettime.setText(getResources().getString(R.string.sleep_time_week_target_eq));
        } else if (hour < 56) {
            float jian = 56 - hour;
            tv_targettime.setText(getResources().getString(R.string.sleep_time_week_target_low) + df.format((jian
                    / 56 * 100)
            ) + "%");
        }
        lineViewWeek.setData(grades);

    }


    /**
     * Copies the dates, so the caller may reuse its list afterwards.
     */
    public void setDate(List<Date> date) {
        this.dateList.clear();
        this.dateList.addAll(date);

    }

    /**
     * Appends without clearing.
     */
    public void setSleepWeekData(List<SleepStatusDay> sleepStatusDays) {
        this.sleepStatusDays.addAll(sleepStatusDays);
    }


    /**
     * Asks the report endpoint for multi-day reports between the two dates. The key is
     * Utils.stringMD5 of the account joined with a fixed string.
     */
    public void getData(String starttime, String endtime) {
        RequestParams params = new RequestParams();
        params.put("account", MApplication.reportUser
                .getAccount());
        params.put("key", Utils.stringMD5(MApplication.reportUser.getAccount() + "&" + "REPORT_SALT_PLACEHOLDER"));
        params.put("owner", "1");
        params.put("otheraccount", "1");
        params.put("reporttype", "MulDays");
        params.put("starttime", starttime);
        params.put("endtime", endtime);
        HttpRestClient
                .post("controller/hc/report.php", params, HttpRestClient.TOKEN,
                        new JsonHttpResponseHandler() {
                            @Override
                            public void onFailure(int statusCode, Header[] headers,
                                                  Throwable throwable,
                                                  JSONObject errorResponse) {
                                super.onFailure(statusCode, headers, throwable,
                                        errorResponse);
                            }

                            @Override
                            public void onSuccess(int statusCode, Header[] headers,
                                                  JSONObject response) {
                                super.onSuccess(statusCode, headers, response);
                                // Replaces the sleepReports field with the parsed server list.
                                sleepReports = new ArrayList<SleepReport>();
                                try {
                                    JSONArray jsonArray = response.getJSONArray("report");
                                    sleepReports = HealthCareAty.json2SleepReports(jsonArray);
                                    // An empty server list leaves the locally drawn week
                                    // untouched.
                                    if (sleepReports.size() != 0) {
                                        updateData(sleepReports);
                                        updateView();
                                    }
                                    // The database write runs off the main thread.
                                    new JsonDBTask().execute(sleepReports);
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }
                            }

                            @Override
                            public void onFinish() {
                                super.onFinish();
                            }
                        });

    }


    List<SleepReport> sleepReports = new ArrayList<SleepReport>();


    /**
     * Sorts the reports by their natural order, stores them all, and returns the first one after
     * sorting. It returns null when the fragment is detached or the list is empty; onPostExecute
     * ignores the result.
     */
    class JsonDBTask extends AsyncTask<List<SleepReport>, Integer, SleepReport> {
        @Override
        protected SleepReport doInBackground(List<SleepReport>... params) {
            List<SleepReport> sleepReports = params[0];
            Collections.sort(sleepReports);
            if (getActivity() != null) {
                DBHelper.getInstance(getActivity().getApplicationContext()).addSleepReports(
                        sleepReports);

            } else {
                return null;
            }
            SleepReport sleepReport = null;
            if (sleepReports.size() != 0) {
                sleepReport = sleepReports.get(0);
            }
            return sleepReport;
        }

        @Override
        protected void onPostExecute(SleepReport mSleepReport) {
            super.onPostExecute(mSleepReport);
        }
    }

    /**
     * 获取某日的所有数据
     *
     * @param sleepReport
     */
    public SleepStatusDay getSleepStatusDay(SleepReport sleepReport) {
        SleepStatusDay sleepStatusDay = null;
        if (sleepReport != null && sleepReport.getStatisticsSleepData() != null) {
            List<SleepInfo> sleepInfoList = sleepReport.getStatisticsSleepData().getSleepInfoList();
            if (sleepInfoList != null) {
                sleepStatusDay = new SleepStatusDay();
                sleepStatusDay.setDeepTime(getDeepSleepTimes(sleepInfoList));
                sleepStatusDay.setLightTime(sleepReport.getStatisticsSleepData().getTotaltime() / 60.0F / 60.0F - getDeepSleepTimes(sleepInfoList));
                sleepStatusDay.setGrade(sleepReport.getStatisticsSleepData().getGrade().getSleep());
            }
        }

        return sleepStatusDay;
    }


    /**
     * Sums the durations of segments whose status is "deep", then divides by 60. Each status must
     * be non-null, or equals throws. For example, segments of 90 and 30 give 2.0.
     */
    public float getDeepSleepTimes(List<SleepInfo> sleepInfoList) {
        float time = 0;
        for (int i = 0; i < sleepInfoList.size(); i++) {
            if (sleepInfoList.get(i).getStatus().equals("deep")) {
                time = time + Utils.TimeSuTime(sleepInfoList.get(i).getBegin(), sleepInfoList.get(i).getEnd());
            }
        }
        return time / 60;
    }

    /**
     * Light counterpart of getDeepSleepTimes. getSleepStatusDay does not call it; there, all time
     * outside deep segments counts as light.
     */
    public float getLightSleepTimes(List<SleepInfo> sleepInfoList) {
        float time = 0;
        for (int i = 0; i < sleepInfoList.size(); i++) {
            if (sleepInfoList.get(i).getStatus().equals("light")) {
                time = time + Utils.TimeSuTime(sleepInfoList.get(i).getBegin(), sleepInfoList.get(i).getEnd());
            }
        }
        return time / 60;
    }
}
