/*
 * Hosts a ViewPager of heart-rate or breathing statistic pages, one per day or one per week, built
 * from the shared HealthCareAty.endTimeList dates. onActivityCreated creates the adapter, wires
 * the pager and fills it with day pages. initWeekView later rebuilds fragmentList with week pages.
 * Each rebuild refreshes the adapter, jumps to the stored index without animation and reports that
 * position to the optional PagerChangeListener, which also hears every user swipe. The static type
 * field records which layout was built last (0 for day, 1 for week).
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
import com.ralnonia.healthcare.PagerChangeListener;
import com.ralnonia.healthcare.R;
import com.ralnonia.healthcare.StatisitcsAty;
import com.ralnonia.healthcare.sql.SleepReport;
import com.ralnonia.healthcare.utils.Utils;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class StatisticsFragmentXinlvPager1 extends Fragment {
    private List<Fragment> fragmentList = new ArrayList<Fragment>();
    private ViewPager viewPager;
    /**
     * Current page position, written by swipes and by setIndex and reapplied after each rebuild,
     * so a caller can set it before initDay or initWeek to choose the starting page.
     */
    private int index;
    MyFragmentAdapter fragmentAdapter;
    List<SleepReport> reports = new ArrayList<SleepReport>();
    /**
     * Static, so the value is shared by every instance of this fragment and can be read without
     * one.
     */
    public static int type = 0;
    public PagerChangeListener pagerChangeListener;
    public StatisitcsAty.DATATYPE dataType = StatisitcsAty.DATATYPE.XINLV;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_statistics_sleep_pager, container, false);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // The adapter must exist before initView attaches it and initDay fills it; the child
        // manager is used because the pages are nested inside this fragment.
        fragmentAdapter = new MyFragmentAdapter(getChildFragmentManager());
        initView();
        initDayView();
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    private void initView() {
        // getView is available here because onCreateView has already returned the inflated layout
        // before onActivityCreated runs.
        viewPager = (ViewPager) getView().findViewById(R.id.viewpager);
        viewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageSelected(int arg0) {
                // Kept in index so that a later switch between day and week pages returns to the
                // same position number.
                index = arg0;
                nofityPagerChange(index);
            }

            @Override
            public void onPageScrolled(int arg0, float arg1, int arg2) {
            }

            @Override
            public void onPageScrollStateChanged(int arg0) {

            }
        });

        viewPager.setAdapter(fragmentAdapter);
    }

    public void setPagerChangeListrner(PagerChangeListener pagerChangeListener) {
        this.pagerChangeListener = pagerChangeListener;
    }

    public void initDayView() {
        initDay();
    }

    public void initWeekView() {
        initWeek();
    }

    public void initDay() {
        type = 0;
        fragmentList.clear();
        // Builds one page per entry of endTimeList, in list order, each given that date passed
        // through Utils.getDateyyMMdd; an empty list gives an empty pager.
        for (int i = 0; i < HealthCareAty.endTimeList.size(); i++) {
            StatisticsFragmentXinlvDay xinlvDay = new StatisticsFragmentXinlvDay();
            xinlvDay.setDate(Utils.getDateyyMMdd(HealthCareAty.endTimeList.get(i)));
            xinlvDay.setType(dataType);
            fragmentList.add(xinlvDay);
        }
        fragmentAdapter.notifyDataSetChanged();
        viewPager.setCurrentItem(index, false);
        // The listener is called directly here rather than through the pager callback, so it is
        // told the position after every rebuild.
        nofityPagerChange(index);
    }


    public void initWeek() {
        type = 1;
        fragmentList.clear();
        // Walks day offsets from the first end time; get(0) throws IndexOutOfBoundsException when
        // endTimeList is empty, and today's date is skipped.
        Date firstTime = HealthCareAty.endTimeList.get(0);
        List<Date> weekDates = new ArrayList<Date>();
        // Consecutive days gather in weekDates and are cut into a page at each Sunday, e.g.
        // starting on a Thursday the first page holds Thursday to Sunday and the next Monday to
        // Sunday.
        for (int i = 0; i < HealthCareAty.endTimeList.size() - 1; i++) {
            Date date = Utils.getDay(firstTime, i);
            if (!Utils.isSameDay(date,Utils.getNowDay())){
                weekDates.add(date);
                // a week page ends on Sunday
                if (date.getDay() == 0) {
                    StatisticsFragmentXinlvWeek fragmentXinlvWeek = new StatisticsFragmentXinlvWeek();
                    fragmentXinlvWeek.setDataType(dataType);
                    // setWeekDate copies the dates, so clearing weekDates right after does not
                    // empty this page.
                    fragmentXinlvWeek.setWeekDate(weekDates);
                    fragmentList.add(fragmentXinlvWeek);
                    weekDates.clear();
                }
            }

        }
        // Days left after the last Sunday form a final, shorter page.
        if (weekDates.size() > 0) {
            StatisticsFragmentXinlvWeek fragmentXinlvWeek = new StatisticsFragmentXinlvWeek();
            fragmentXinlvWeek.setDataType(dataType);
            fragmentXinlvWeek.setWeekDate(weekDates);
            fragmentList.add(fragmentXinlvWeek);
        }

        // onPageSelected writes index, so the value is held across notifyDataSetChanged and
        // written back before the page is restored.
        int indexs = index;
        fragmentAdapter.notifyDataSetChanged();
        index = indexs;
        viewPager.setCurrentItem(index, false);
        nofityPagerChange(index);
    }


    public void nofityPagerChange(int position) {
        if (pagerChangeListener != null) {
            pagerChangeListener.onSelect(position);
        }
    }

    public void setCurrentItem(int index) {
        if (viewPager != null) {
            viewPager.setCurrentItem(index, false);
        }
    }

    /**
     * Serves pages straight from fragmentList, so the list must be rebuilt before
     * notifyDataSetChanged is called.
     */
    class MyFragmentAdapter extends FragmentStatePagerAdapter {
        public MyFragmentAdapter(FragmentManager fm) {
            super(fm);
        }

        public Fragment getItem(int arg0) {
            return fragmentList.get(arg0);
        }

        public int getCount() {
            return fragmentList.size();
        }

        // forces pages to be recreated when the list changes
        @Override
        public int getItemPosition(Object object) {
            return POSITION_NONE;
        }

        @Override
        public void setPrimaryItem(ViewGroup container, int position, Object object) {
            super.setPrimaryItem(container, position, object);

        }
    }

    public void setDataType(StatisitcsAty.DATATYPE type) {
        this.dataType = type;
    }

    public void setIndex(int index) {
        this.index = index;
    }
}
