/*
 * Shows one week of heart-rate or breathing figures as a line chart of nightly averages, plus a
 * per-day count of fast and slow exceptions. The host sets the week's dates and data type before
 * the fragment is attached. onActivityCreated then sets up the charts for that type, fills points
 * and alarm from locally stored sleep reports and draws them. When fewer reports are found locally
 * than dates given, the whole range is requested from the server. The reply is charted into the
 * same Monday-first seven slots and saved to the local database on a background task; today's date
 * is skipped in both paths.
 */
package com.ralnonia.healthcare.fragment;

import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.ralnonia.healthcare.HealthCareAty;
import com.ralnonia.healthcare.MApplication;
import com.ralnonia.healthcare.R;
import com.ralnonia.healthcare.StatisitcsAty;
import com.ralnonia.healthcare.net.HttpRestClient;
import com.ralnonia.healthcare.obj.sleep.SleepReport;
import com.ralnonia.healthcare.sql.DBHelper;
import com.ralnonia.healthcare.utils.Utils;
import com.ralnonia.healthcare.view.chart.AlarmWeekView;
import com.ralnonia.healthcare.view.chart.LineView;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.List;

import org.apache.http.Header;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class StatisticsFragmentXinlvWeek extends Fragment {
    public TextView tv_type;
    private LineView lineView;
    private AlarmWeekView alarmWeekView;
    /**
     * Reports found for the week; the server reply replaces this list wholesale.
     */
    private List<SleepReport> sleepReportList = new ArrayList<SleepReport>();
    private List<Date> weekDates = new ArrayList<Date>();
    /**
     * Seven horizontal labels, Monday first, matching slot indexes 0 to 6 of points and alarm.
     */
    String[] hTile = {"星期一", "星期二", "星期三", "星期四", "星期五", "星期六", "星期日"};
    /**
     * Built by Arrays.asList, so its size is fixed at seven: set works, but add or remove would
     * throw UnsupportedOperationException.
     */
    List<Float> points;
    /**
     * Fast plus slow exception counts per weekday slot, indexed like points.
     */
    int[] alarm = new int[7];
    public StatisitcsAty.DATATYPE type = StatisitcsAty.DATATYPE.XINLV;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_statistics_xinlv_week, container, false);
        tv_type = (TextView) view.findViewById(R.id.tv_type);
        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        initView();
        initData();
        updateView();
    }

    /**
     * Must be called before onActivityCreated, since initData reads weekDates there.
     */
    public void setWeekDate(List<Date> weekDates) {
        this.weekDates.clear();
        this.weekDates.addAll(weekDates);
    }

    public void initData() {
        sleepReportList.clear();
        // Reset so that a repeated call does not keep counts from an earlier run.
        alarm = new int[7];
        for (int i = 0; i < weekDates.size(); i++) {
            if (!Utils.isSameDay(weekDates.get(i), Utils.getNowDay())) {
                int p = weekDates.get(i).getDay();
                if (p == 0) {
                    p = 6;
                } else {
                    p = p - 1;
                }
                SimpleDateFormat sdf = new SimpleDateFormat("MM/dd");
                String title = sdf.format(weekDates.get(i));

            }

        }

        // Days without a report keep the value 0.
        points = Arrays.asList(0f, 0f, 0f, 0f, 0f, 0f, 0f);
        for (int i = 0; i < weekDates.size(); i++) {
            if (!Utils.isSameDay(weekDates.get(i), Utils.getNowDay())) {
                // If detached, returns early with points only partly filled and without the server
                // fallback.
                if (getActivity() == null) {
                    return;
                }
                // One report per date is looked up for the account of MApplication.reportUser,
                // which must already be set.
                SleepReport sleepReport = DBHelper.getInstance(getActivity()).getSleepReportObjByDay(weekDates.get(i), MApplication.reportUser.getAccount());

                if (sleepReport != null) {
                    sleepReportList.add(sleepReport);
                    // Monday is slot 0, Sunday slot 6
                    int p = weekDates.get(i).getDay();
                    // getDay gives 0 for Sunday, so Sunday maps to slot 6 and Monday (1) to slot
                    // 0; Wednesday (3) lands in slot 2.
                    if (p == 0) {
                        p = 6;
                    } else {
                        p = p - 1;
                    }


                    // Any type other than XINLV is charted as breathing rate; the alarm count is
                    // fast plus slow, e.g. 2 fast and 1 slow gives 3.
                    if (type == StatisitcsAty.DATATYPE.XINLV) {
                        points.set(p, (float) sleepReport.getStatisticsSleepData().getAverageHR());
                        alarm[p] = sleepReport.getStatisticsSleepData().getHRException().getFastTimes().size()
                                + sleepReport.getStatisticsSleepData().getHRException().getSlowTimes().size();
                    } else {
                        points.set(p, (float) sleepReport.getStatisticsSleepData().getAverageRR());
                        alarm[p] = sleepReport.getStatisticsSleepData().getRRException().getFastTimes().size()
                                + sleepReport.getStatisticsSleepData().getRRException().getSlowTimes().size();
                    }
                }
            }

        }
        // some days missing locally: load the week from the server
        if (sleepReportList.size() < weekDates.size()) {
            // Requests the range from the first to the last given date, so weekDates is taken to
            // be in order; updateView draws the local data first, and the reply redraws when it
            // arrives.
            getData(Utils.getyyMMdd(weekDates.get(0)), Utils.getyyMMdd(weekDates.get(weekDates.size() - 1)));
        }
    }

    public void initView() {
        alarmWeekView = (AlarmWeekView) getView().findViewById(R.id.mAlarmWeekView);
        // Chart scales, label and icon depend on type, so setDataType must come before attachment.
        alarmWeekView.setDataType(type);
        lineView = (LineView) getView().findViewById(R.id.mLineView);
        Drawable drawable;
        if (type == StatisitcsAty.DATATYPE.XINLV) {
            // Six labels in steps of 30 under a ceiling of 180, one step above the last label;
            // breathing uses steps of 8 with a ceiling of 48 in the same way.
            lineView.setVTitle(new String[]{"0", "30", "60", "90", "120", "150"});
            tv_type.setText(R.string.heart_rate);
            lineView.setMaxY(180);
            drawable = getResources().getDrawable(R.drawable.icon_btn_xinlv);
            // setCompoundDrawables draws nothing for a drawable without bounds, so the bounds are
            // set from its minimum size.
            drawable.setBounds(0, 0, drawable.getMinimumWidth(), drawable.getMinimumHeight());
        } else {
            lineView.setVTitle(new String[]{"0", "8", "16", "24", "32", "40"});
            lineView.setMaxY(48);
            drawable = getResources().getDrawable(R.drawable.icon_btn_huxi);
            drawable.setBounds(0, 0, drawable.getMinimumWidth(), drawable.getMinimumHeight());
            tv_type.setText(R.string.breathe);
        }
        tv_type.setCompoundDrawables(drawable, null, null, null);


    }

    public void updateView() {
        // Guards against a server reply arriving after the fragment is detached.
        if (getActivity() == null) {
            return;
        }
        lineView.setCount(6f);
        lineView.setHTitle(hTile);
        alarmWeekView.setHTitle(hTile);
        alarmWeekView.setData(sleepReportList);
        alarmWeekView.setAlarmCount(alarm);
        lineView.setData(points);
        // postInvalidate asks for a redraw and may be called from any thread.
        lineView.postInvalidate();
    }


    public void getData(String starttime, String endtime) {

        // Asks for a multi-day report for the account between the two dates; key is derived from
        // the account through Utils.stringMD5.
        RequestParams params = new RequestParams();
        params.put("account", MApplication.reportUser.getAccount());
        params.put("key", Utils.stringMD5(MApplication.reportUser.getAccount() + "&HCReport"));
        params.put("owner", "1");
        params.put("otheraccount", "1");
        params.put("reporttype", "MulDays");
        params.put("starttime", starttime);
        params.put("endtime", endtime);
        HttpRestClient.post("controller/hc/report.php", params, HttpRestClient.TOKEN, new JsonHttpResponseHandler() {


            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                // On failure nothing changes, so the charts keep the local data.
                super.onFailure(statusCode, headers, throwable, errorResponse);
            }

            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                super.onSuccess(statusCode, headers, response);
                JSONArray reports;
                try {
                    reports = response.getJSONArray("report");
                    // The reply replaces sleepReportList, and every slot is then recomputed from
                    // zero.
                    sleepReportList = HealthCareAty.json2SleepReports(reports);
                    // a report with a part of its text missing has no figures to chart
                    for (int i = sleepReportList.size() - 1; i >= 0; i--) {
                        if (sleepReportList.get(i).getStatisticsSleepData() == null) {
                            sleepReportList.remove(i);
                        }
                    }
                    alarm = new int[7];

                    points = Arrays.asList(0f, 0f, 0f, 0f, 0f, 0f, 0f);
                    if (sleepReportList.size() != 0) {

                        for (int i = 0; i < sleepReportList.size(); i++) {
                            if (!Utils.isSameDay(sleepReportList.get(i).getEndTime(), Utils.getNowDay())) {
                                SleepReport sleepReport = sleepReportList.get(i);
                                // The slot comes from each report's end time rather than from the
                                // requested dates, using the same Sunday-to-6 mapping; two reports
                                // on one weekday leave the later one in the slot.
                                int p = sleepReportList.get(i).getEndTime().getDay();
                                if (p > 0) {
                                    p = p - 1;
                                } else {
                                    p = 6;
                                }

                                if (type == StatisitcsAty.DATATYPE.XINLV) {
                                    points.set(p, (float) sleepReport.getStatisticsSleepData().getAverageHR());
                                    alarm[p] = sleepReport.getStatisticsSleepData().getHRException().getFastTimes().size()
                                            + sleepReport.getStatisticsSleepData().getHRException().getSlowTimes().size();
                                } else {
                                    points.set(p, (float) sleepReport.getStatisticsSleepData().getAverageRR());
                                    alarm[p] = sleepReport.getStatisticsSleepData().getRRException().getFastTimes().size()
                                            + sleepReport.getStatisticsSleepData().getRRException().getSlowTimes().size();
                                }
                            }

                        }
                        // Called only when reports remain; with none left, the charts keep the
                        // lists pushed earlier even though the fields now hold zeros.
                        updateView();
                    }
                    // Runs even for an empty list, sorting and storing the reports off the UI
                    // thread.
                    new JsonDBTask().execute(sleepReportList);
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

    public void setDataType(StatisitcsAty.DATATYPE type) {
        this.type = type;
    }

    /**
     * Sorts the reports by their natural order, stores them and returns the first one after
     * sorting, or null; onPostExecute does nothing with the result.
     */
    class JsonDBTask extends AsyncTask<List<SleepReport>, Integer, SleepReport> {
        @Override
        protected SleepReport doInBackground(List<SleepReport>... params) {
            SleepReport result = null;
            List<SleepReport> sleepReports = params[0];
            Collections.sort(sleepReports);

            // If the fragment has been detached by the time the task runs, nothing is saved and
            // null is returned.
            if (getActivity() != null) {
                DBHelper.getInstance(getActivity().getApplicationContext()).addSleepReports(sleepReports);
                if (sleepReports.size() != 0) {
                    result = sleepReports.get(0);
                }
            }
            return result;
        }

        @Override
        protected void onPostExecute(final SleepReport mSleepReport) {
            super.onPostExecute(mSleepReport);
        }
    }

}
