package com.ralnonia.healthcare;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.ralnonia.healthcare.obj.User;
import com.ralnonia.healthcare.standin.StandIns;
import com.ralnonia.healthcare.wheel.widget.WheelView;

import java.io.File;
import java.time.Duration;
import java.util.Calendar;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The wheel and swipe-list widgets driven by touch on the screens that use them. */
@RunWith(RobolectricTestRunner.class)
public class WidgetScreensTest {

	@After
	public void stopStandIns() {
		StandIns.stop();
		MApplication.setUser(null);
	}

	/** A slow finger drag from (x0,y0) to (x1,y1). */
	private static void drag(View v, float x0, float y0, float x1, float y1) {
		long t = SystemClock.uptimeMillis();
		v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x0, y0, 0));
		for (int i = 1; i <= 10; i++) {
			v.dispatchTouchEvent(MotionEvent.obtain(t, t + 100 * i, MotionEvent.ACTION_MOVE, x0 + (x1 - x0) * i / 10, y0 + (y1 - y0) * i / 10, 0));
		}
		v.dispatchTouchEvent(MotionEvent.obtain(t, t + 1100, MotionEvent.ACTION_UP, x1, y1, 0));
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
	}

	@Test
	public void draggingTheMonthWheelUpTwoItemsWritesMarchIntoTheBirthday() {
		Intent intent = new Intent().putExtra("user", new User());
		Activity a = Robolectric.buildActivity(Person_Information_BorthdataAty.class, intent).setup().get();
		WheelView month = (WheelView) a.findViewById(R.id.passw_2);
		TextView birthday = (TextView) a.findViewById(R.id.CmText);
		int year = Calendar.getInstance().get(Calendar.YEAR);
		float x = month.getWidth() / 2f, y = month.getHeight() / 2f, item = month.getHeight() / 5f;

		drag(month, x, y, x, y - 2 * item);

		assertEquals(2, month.getCurrentItem());
		assertEquals(year + "-03-01", birthday.getText().toString());
	}

	@Test
	public void swipingTheOwnFamilyRowLeftUncoversItsBackView() throws Exception {
		StandIns.start(new File("stubs/server/data"));
		User me = new User();
		me.setAccount("13800000000");
		me.setNickname("Zhang");
		me.setAvatar("");
		MApplication.setUser(me);
		Activity a = Robolectric.buildActivity(FriendAty.class).setup().get();
		ListView list = (ListView) a.findViewById(R.id.example_lv_list);
		for (int i = 0; i < 100 && list.getChildCount() == 0; i++) {
			Thread.sleep(50);
			shadowOf(Looper.getMainLooper()).idle();
		}
		int w = list.getWidth();
		float y = list.getChildAt(0).getHeight() / 2f;

		drag(list, w * 0.9f, y, w * 0.2f, y);

		// FriendAty keeps 40% of the front showing, so the front moves 60% left over the back
		View front = list.getChildAt(0).findViewById(R.id.front);
		assertEquals(-0.6f * w, front.getTranslationX(), 2f);
	}
}
