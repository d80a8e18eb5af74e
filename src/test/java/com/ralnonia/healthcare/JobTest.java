package com.ralnonia.healthcare;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.ralnonia.healthcare.standin.StandIns;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.time.LocalDate;
import java.util.function.BooleanSupplier;
import java.util.stream.Stream;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

/** Runs the app's jobs against the server and monitor stand-ins, started on a copy of the example data folder. */
@RunWith(RobolectricTestRunner.class)
public abstract class JobTest {
	/** The example account (password 123456, monitor AABBCCDDEEFF of type 1001) and a second one. */
	static final String ME = "13800000000", OTHER = "13900000000", PWD = "123456";

	File data;

	@Before
	public void startStandIns() throws IOException {
		data = Files.createTempDirectory("healthcare-data").toFile();
		Path from = new File("stubs/server/data").toPath();
		try (Stream<Path> files = Files.walk(from)) {
			for (Path p : (Iterable<Path>) files::iterator) {
				Path to = data.toPath().resolve(from.relativize(p).toString());
				if (Files.isDirectory(p))
					Files.createDirectories(to);
				else
					Files.copy(p, to);
			}
		}
		StandIns.start(data);
	}

	/** The app keeps its database session in static fields: each test starts on a new one (in its own data folder). */
	@Before
	@After
	public void newDatabase() throws ReflectiveOperationException {
		for (String[] f : new String[][] { { "MApplication", "daoSession" }, { "sql.DBHelper", "instance" } }) {
			Field field = Class.forName("com.ralnonia.healthcare." + f[0]).getDeclaredField(f[1]);
			field.setAccessible(true);
			field.set(null, null);
		}
	}

	@After
	public void stopStandIns() {
		StandIns.stop();
		MApplication.setUser(null);
		MApplication.reportUser = null;
	}

	/**
	 * Runs the main looper until cond holds, failing after 10 s: replies arrive on other threads, and the app's
	 * delayed messages run as the test clock moves on 100 ms a round.
	 */
	static void waitUntil(BooleanSupplier cond) {
		long deadline = System.currentTimeMillis() + 10000;
		while (!cond.getAsBoolean()) {
			assertTrue("timed out", System.currentTimeMillis() < deadline);
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
			try {
				Thread.sleep(20);
			} catch (InterruptedException e) {
				throw new RuntimeException(e);
			}
		}
		shadowOf(Looper.getMainLooper()).idle();
	}

	static <T extends Activity> T open(Class<T> type, Intent intent) {
		return Robolectric.buildActivity(type, intent).setup().get();
	}

	static <T extends Activity> T open(Class<T> type) {
		return open(type, new Intent());
	}

	/** Waits for from to start the next screen, checks it is of the given type and opens it with its intent. */
	static <T extends Activity> T follow(Activity from, Class<T> type) {
		return followKept(from, type).get();
	}

	/** follow, keeping the screen's controller so that it can come back to the front */
	static <T extends Activity> ActivityController<T> followKept(Activity from, Class<T> type) {
		Intent[] next = new Intent[1];
		waitUntil(() -> (next[0] = shadowOf(from).getNextStartedActivity()) != null);
		assertEquals(type.getName(), next[0].getComponent().getClassName());
		return Robolectric.buildActivity(type, next[0]).setup();
	}

	static String toast() {
		return ShadowToast.getTextOfLatestToast();
	}

	/** Waits for the toast of the string id (shown when a reply arrives). */
	static void waitToast(Activity a, int id) {
		waitUntil(() -> text(a, id).equals(toast()));
	}

	static String text(Activity a, int id) {
		return a.getString(id);
	}

	static String shown(Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	static String shown(View v, int id) {
		return ((TextView) v.findViewById(id)).getText().toString();
	}

	static void type(Activity a, int id, String text) {
		((EditText) a.findViewById(id)).setText(text);
	}

	/** Logs in through the login screen and returns the home screen it opens. */
	static HealthCareAty login(String account, String password) {
		LoginAty login = open(LoginAty.class);
		type(login, R.id.et_account, account);
		type(login, R.id.et_pwd, password);
		login.on_login(null);
		return follow(login, HealthCareAty.class);
	}

	/** The guide was seen on an earlier start. */
	static void guideSeen() {
		RuntimeEnvironment.getApplication().getSharedPreferences("user_guide", Context.MODE_PRIVATE).edit().putString("guide", "1").commit();
	}

	/** yyyy-MM-dd of today minus daysAgo */
	static LocalDate day(int daysAgo) {
		return LocalDate.now().minusDays(daysAgo);
	}

	/**
	 * A slow finger drag across v from (x0,y0) to (x1,y1), given as fractions of its size. What it sets moving is run
	 * to its end: nothing is drawn here, so the settling scroll is computed by hand.
	 */
	static void drag(View v, float x0, float y0, float x1, float y1) {
		int w = v.getWidth(), h = v.getHeight();
		long t = SystemClock.uptimeMillis();
		v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x0 * w, y0 * h, 0));
		for (int i = 1; i <= 10; i++)
			v.dispatchTouchEvent(MotionEvent.obtain(t, t + 100 * i, MotionEvent.ACTION_MOVE, (x0 + (x1 - x0) * i / 10) * w, (y0 + (y1 - y0) * i / 10) * h, 0));
		v.dispatchTouchEvent(MotionEvent.obtain(t, t + 1100, MotionEvent.ACTION_UP, x1 * w, y1 * h, 0));
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		for (int i = 0; i < 2; i++) {
			v.computeScroll();
			shadowOf(Looper.getMainLooper()).idle();
		}
	}
}
