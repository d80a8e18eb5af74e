package com.ralnonia.healthcare;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.content.Intent;
import android.widget.TextView;

import com.ralnonia.healthcare.obj.User;
import com.ralnonia.healthcare.wheel.widget.WheelView;

import java.util.Calendar;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The wheel widget driven by touch on a screen that uses it (the swipe list: FamilyJobsTest.swipe). */
@RunWith(RobolectricTestRunner.class)
public class WidgetScreensTest {

	@Test
	public void draggingTheMonthWheelUpTwoItemsWritesMarchIntoTheBirthday() {
		Intent intent = new Intent().putExtra("user", new User());
		Activity a = Robolectric.buildActivity(Person_Information_BorthdataAty.class, intent).setup().get();
		WheelView month = (WheelView) a.findViewById(R.id.passw_2);
		TextView birthday = (TextView) a.findViewById(R.id.CmText);
		int year = Calendar.getInstance().get(Calendar.YEAR);

		JobTest.drag(month, 0.5f, 0.5f, 0.5f, 0.5f - 2 / 5f); // a fifth of the wheel is an item

		assertEquals(2, month.getCurrentItem());
		assertEquals(year + "-03-01", birthday.getText().toString());
	}
}
