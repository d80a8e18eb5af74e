/*
 * Shows sleep statistics as swipeable pages, either one page per day or one page per week. The
 * pages come from the dates in HealthCareAty.endTimeList. onActivityCreated creates the adapter,
 * then initView attaches it to the ViewPager, then the day pages are built. initDayView and
 * initWeekView rebuild fragmentList, refresh the adapter and return the pager to the remembered
 * index. Each rebuild and each page selection reports the position to the optional
 * PagerChangeListener.
 */
package com.ralnonia.healthcare.fragment;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.ralnonia.healthcare.HealthCareAty;
import com.ralnonia.healthcare.MApplication;
import com.ralnonia.healthcare.PagerChangeListener;
import com.ralnonia.healthcare.R;
import com.ralnonia.healthcare.obj.sleep.SleepInfo;
import com.ralnonia.healthcare.obj.sleep.SleepStatusDay;
import com.ralnonia.healthcare.sql.DBHelper;
import com.ralnonia.healthcare.sql.SleepReport;
import com.ralnonia.healthcare.utils.Utils;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * Description:数据统计页面[睡眠]
 *
 */
public class StatisticsFragmentSleepPager extends Fragment {

    private ViewPager viewPager;
    MyFragmentAdapter fragmentAdapter;
    /**
     * Last selected page position, written by onPageSelected and setIndex; each rebuild returns
     * the pager to this position number, in either mode.
     */
    private int index;
    /**
     * Static, so every instance shares it: 0 while day pages are shown, 1 while week pages are
     * shown.
     */
    public static int type = 0;

    /**
     * Backs the adapter directly through getItem and getCount, so each change to it must be
     * followed by notifyDataSetChanged.
     */
    private List<Fragment> fragmentList = new ArrayList<Fragment>();
    List<SleepReport> reports = new ArrayList<SleepReport>();
    List<SleepStatusDay> sleepStatusDays = new ArrayList<SleepStatusDay>();
    public PagerChangeListener pagerChangeListener;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_statistics_sleep_pager, container, false);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // The adapter must exist before initView, which attaches it. It uses the child fragment
        // manager because the pages are nested inside this fragment.
        fragmentAdapter = new MyFragmentAdapter(getChildFragmentManager());
        initView();
        // Must run after initView, because initDay uses viewPager.
        initDayView();

    }

    /**
     * 初始化视图
     */
    private void initView() {
        viewPager = (ViewPager) getView().findViewById(R.id.viewpager);
        viewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {

            @Override
            public void onPageScrollStateChanged(int arg0) {

            }

            @Override
            public void onPageScrolled(int arg0, float arg1, int arg2) {

            }

            @Override
            public void onPageSelected(int arg0) {
                index = arg0;
                nofityPagerChange(arg0);
            }
        });
        viewPager.setAdapter(fragmentAdapter);
    }

    public void setPagerChangeListener(PagerChangeListener pagerChangeListener) {
        this.pagerChangeListener = pagerChangeListener;
    }

    /**
     * 页面滑动监听
     */
    public void nofityPagerChange(int position) {
        if (pagerChangeListener != null) {
            pagerChangeListener.onSelect(position);
        }
    }


    /**
     * 初始化日视图
     */
    public void initDayView() {
        initDay();
    }

    /**
     * 初始化周视图
     */
    public void initWeekView() {
        initWeek();
    }


    /**
     * Builds one day page per entry of endTimeList, in list order; an empty list leaves the pager
     * with no pages.
     */
    public void initDay() {
        type = 0;
        fragmentList.clear();
        for (int i = 0; i < HealthCareAty.endTimeList.size(); i++) {
            StatisticsFragmentSleepDay sleepDay = new StatisticsFragmentSleepDay();
            sleepDay.setEndTime(HealthCareAty.endTimeList.get(i));
            fragmentList.add(sleepDay);
        }
        // Together with POSITION_NONE in the adapter, this makes the pager drop its old pages and
        // rebuild them from the new list.
        fragmentAdapter.notifyDataSetChanged();
        viewPager.setCurrentItem(index, false);
        nofityPagerChange(index);

    }

    public void initWeek() {

        fragmentList.clear();
        type = 1;
        // endTimeList must hold at least one entry here, or get(0) throws.
        Date firstTime = HealthCareAty.endTimeList.get(0);
        List<Date> weekDates = new ArrayList<Date>();
        // The loop runs size - 1 times, deriving each date from the first end time and the offset
        // i. Today's date is skipped.
        for (int i = 0; i < HealthCareAty.endTimeList.size() - 1; i++) {
            Date date = Utils.getDay(firstTime, i);
            if (!Utils.isSameDay(date, Utils.getNowDay())) {
                weekDates.add(date);
                // Date.getDay() is 0 for Sunday, so each week page closes on a Sunday. For
                // example, dates starting on a Wednesday give a first page of Wednesday to Sunday,
                // five dates.
                if (date.getDay() == 0) {
                    StatisticsFragmentSleepWeek fragmentSleepWeek = new StatisticsFragmentSleepWeek();
                    fragmentSleepWeek.setDate(weekDates);
                    fragmentList.add(fragmentSleepWeek);
                    // Safe to clear because setDate copies the dates into the week page's own
                    // list.
                    weekDates.clear();
                }
            }

        }

        // Any dates after the last Sunday form a shorter final page.
        if (weekDates.size() > 0) {
            StatisticsFragmentSleepWeek fragmentSleepWeek = new StatisticsFragmentSleepWeek();
            fragmentSleepWeek.setDate(weekDates);
            fragmentList.add(fragmentSleepWeek);
        }
        // Keeps the index from before the adapter refresh, so anything onPageSelected writes
        // during the refresh is overwritten.
        int indexs = index;
        fragmentAdapter.notifyDataSetChanged();
        index = indexs;
        viewPager.setCurrentItem(index, false);
        nofityPagerChange(index);
    }

    class MyFragmentAdapter extends FragmentStatePagerAdapter {
        public MyFragmentAdapter(FragmentManager fm) {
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
        public int getItemPosition(Object object) {

            // Makes every existing page count as removed, because the whole list is replaced when
            // the mode changes.
            return POSITION_NONE;
        }

        @Override
        public void setPrimaryItem(ViewGroup container, int position, Object object) {
            super.setPrimaryItem(container, position, object);

        }
    }

    /**
     * Returns null when the fragment is not attached. Otherwise it asks the database for sleep
     * segments matching the converted end time and the report user's account.
     */
    public List<SleepInfo> getSleepInfoList(String time) {

        if (getActivity() == null) {
            return null;
        }
        return DBHelper.getInstance(getActivity().getApplicationContext()).getSleepInfoByEndTime(Utils.getDate2String(time), MApplication.reportUser
                .getAccount());


    }

    /**
     * Gives one duration per segment, in the same order, computed by Utils.TimeSuTime from the
     * segment's begin and end. An empty input gives an empty list.
     */
    public List<Float> getTimeLong(List<SleepInfo> sleepInfoList) {
        List<Float> times = new ArrayList<Float>();
        for (int i = 0; i < sleepInfoList.size(); i++) {
            times.add(Utils.TimeSuTime(sleepInfoList.get(i).getBegin(), sleepInfoList.get(i).getEnd()));
        }
        return times;
    }


    /**
     * Only stores the value; the pager moves to it on the next initDay or initWeek.
     */
    public void setIndex(int index) {
        this.index = index;
    }


    /**
     * Does nothing before initView has run. It jumps without animation.
     */
    public void setCurrentItem(int index) {
        if (viewPager != null) {
            viewPager.setCurrentItem(index, false);
        }
    }

}
