package com.ralnonia.healthcare;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.google.gson.Gson;
import com.ralnonia.healthcare.obj.User;
import com.ralnonia.healthcare.standin.StandIns;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The README's start command (not part of the test suite): starts the server and monitor stand-ins, launches the
 * manifest's launcher activity under Robolectric and follows the screens it opens, printing each with its visible
 * texts. -Dhealthcare.user=account:password stores a logged-in user first, as an earlier login would have.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

	@Test
	public void launch() throws Exception {
		// The data folder path is resolved against the working directory when no healthcare.data
		// property is given.
		StandIns.start(new File(System.getProperty("healthcare.data", "stubs/server/data")));
		try {
			Context context = RuntimeEnvironment.getApplication();
			String stored = System.getProperty("healthcare.user", "");
			if (stored.contains(":")) {
				User user = new User();
				// Splits at the first colon, so "a:b:c" gives account "a" and password "b:c".
				user.setAccount(stored.substring(0, stored.indexOf(':')));
				user.setPassword(stored.substring(stored.indexOf(':') + 1));
				// commit() writes synchronously, so both preferences exist before the launcher
				// activity is built.
				context.getSharedPreferences("user_info", Context.MODE_PRIVATE).edit().putString("user", new Gson().toJson(user)).commit();
				context.getSharedPreferences("user_guide", Context.MODE_PRIVATE).edit().putString("guide", "1").commit();
			}
			Intent intent = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
			// The walk ends after five screens, or when a screen starts nothing within its wait.
			for (int hop = 0; intent != null && hop < 5; hop++) {
				// asSubclass throws ClassCastException if the started component is not an
				// Activity.
				Activity screen = Robolectric.buildActivity(Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class), intent).setup().get();
				// Cleared so the wait below looks only for an intent started by this screen.
				intent = null;
				for (long end = System.currentTimeMillis() + 4000; intent == null && System.currentTimeMillis() < end; Thread.sleep(20)) {
					shadowOf(Looper.getMainLooper()).idle();
					// getNextStartedActivity consumes the intent, so each started screen is
					// followed once.
					intent = shadowOf(screen).getNextStartedActivity();
				}
				StringBuilder texts = new StringBuilder();
				collect(screen.getWindow().getDecorView(), texts);
				System.out.println("[app] " + screen.getClass().getSimpleName() + ":" + texts);
			}
		} finally {
			StandIns.stop();
		}
	}

	/**
	 * A hidden or zero-width view is skipped together with all of its children.
	 */
	private static void collect(View view, StringBuilder texts) {
		if (!view.isShown() || view.getWidth() == 0)
			return;
		if (view instanceof TextView && ((TextView) view).getText().length() > 0)
			texts.append(" [").append(((TextView) view).getText()).append(']');
		if (view instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
				collect(((ViewGroup) view).getChildAt(i), texts);
	}
}
