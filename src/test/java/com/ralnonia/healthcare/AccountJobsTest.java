package com.ralnonia.healthcare;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class AccountJobsTest {

	@Test
	public void firstStartOpensTheGuide() throws Exception {
		ActivityController<StartAty> start = Robolectric.buildActivity(StartAty.class).setup();
		Intent next = null;
		long deadline = System.currentTimeMillis() + 5000;
		while (next == null && System.currentTimeMillis() < deadline) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(20);
			next = shadowOf(start.get()).getNextStartedActivity();
		}
		assertEquals(GuideAty.class.getName(), next.getComponent().getClassName());
	}
}
