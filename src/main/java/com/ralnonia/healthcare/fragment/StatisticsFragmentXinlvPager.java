/*
 * Holds the heart-rate statistics pages. initDay resets the page list and, while the fragment is
 * attached, reloads every sleep report stored for the current user.
 */
package com.ralnonia.healthcare.fragment;

import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;

import com.ralnonia.healthcare.MApplication;
import com.ralnonia.healthcare.sql.DBHelper;
import com.ralnonia.healthcare.sql.SleepReport;

import java.util.ArrayList;
import java.util.List;

/**
 * Description:数据统计页面[心率]
 *
 */
public class StatisticsFragmentXinlvPager extends Fragment {

    private ViewPager viewPager;

    private List<Fragment> fragmentList = new ArrayList<Fragment>();
    private List<SleepReport> reports = new ArrayList<SleepReport>();

    public void initDay() {
        fragmentList.clear();
        // When detached, the page list stays empty and reports keeps its earlier contents.
        if (getActivity() == null) {
            return;
        }
        // Uses MApplication.getCurrentUser(), whereas the sleep fragments query by
        // MApplication.reportUser.
        reports = DBHelper.getInstance(getActivity().getApplicationContext()).getAllSleepReprot(MApplication.getCurrentUser().getAccount());
        for (int i = 0; i < reports.size(); i++) {
            StatisticsFragmentXinlvDay xinlvDay = new StatisticsFragmentXinlvDay();
        }
    }


}
