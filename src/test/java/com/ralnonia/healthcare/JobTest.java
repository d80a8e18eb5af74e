package com.ralnonia.healthcare;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.widget.EditText;
import android.widget.TextView;

import com.ralnonia.healthcare.standin.StandIns;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.function.BooleanSupplier;
import java.util.stream.Stream;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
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

	/** Runs the main looper until cond holds (replies arrive on other threads), failing after 10 s. */
	static void waitUntil(BooleanSupplier cond) {
		long deadline = System.currentTimeMillis() + 10000;
		while (!cond.getAsBoolean()) {
			assertTrue("timed out", System.currentTimeMillis() < deadline);
			shadowOf(Looper.getMainLooper()).idle();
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
		Intent[] next = new Intent[1];
		waitUntil(() -> (next[0] = shadowOf(from).getNextStartedActivity()) != null);
		assertEquals(type.getName(), next[0].getComponent().getClassName());
		return open(type, next[0]);
	}

	static String toast() {
		return ShadowToast.getTextOfLatestToast();
	}

	static String text(Activity a, int id) {
		return a.getString(id);
	}

	static String shown(Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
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
}
