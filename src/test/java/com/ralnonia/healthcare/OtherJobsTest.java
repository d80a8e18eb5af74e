/*
 * Exercises the news, coupons, about/update, feedback and back-to-exit screens against StandIns,
 * usually by writing JSON files into this test's data folder first. Tests that must change a reply
 * after login rewrite the file and restart StandIns. Lists are read either through the adapter's
 * getView or through the ListView's laid-out children, with pull and periods wrapping the drag and
 * the row reading the news and coupons tests share.
 */
package com.ralnonia.healthcare;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.app.DownloadManager;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.ralnonia.healthcare.net.HttpRestClient;
import com.ralnonia.healthcare.standin.StandIns;
import com.ralnonia.healthcare.utils.Utils;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;

import org.junit.Test;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowDownloadManager;

/** News, coupons, about/update, feedback and exit. */
public class OtherJobsTest extends JobTest {

	/** news.json's list for a day with one article */
	static String article(String title, String content) {
		// Title and content are pasted in unescaped and the title also serves as id, so both must
		// hold no quotes or backslashes.
		return "[{\"id\": \"" + title + "\", \"title\": \"" + title + "\", \"content\": \"" + content
				+ "\", \"imageurl\": \"static/news/1.png\", \"keywords\": \"\", \"summary\": \"\"}]";
	}

	void write(String file, String json) throws IOException {
		// Replaces the file in this test's copy of the example data; the example data itself is
		// untouched.
		Files.write(new File(data, file).toPath(), json.getBytes(StandardCharsets.UTF_8));
	}

	static String shown(View v) {
		// Trimmed because the screens may pad their text with spaces or line breaks.
		return ((TextView) v).getText().toString().trim();
	}

	/** A row of the list, as its adapter makes it. */
	static View row(BaseAdapter list, int position) {
		// With no view to reuse and no parent the adapter inflates a fresh row, so any position
		// can be read without scrolling the list.
		return list.getView(position, null, null);
	}

	/** Scrolls the list to its top and pulls it down by a finger's drag. */
	static void pull(PullToRefreshListView view) {
		// Pull to refresh only starts from the top of the list, so the list is moved there and
		// laid out before the drag runs from 2% to 98% of the height.
		view.getRefreshableView().setSelection(0);
		shadowOf(Looper.getMainLooper()).idle();
		drag(view, 0.5f, 0.02f, 0.5f, 0.98f);
	}

	/** The period rows the coupons list shows: label, and the image of the state's button. */
	static String periods(Set_CouponsAty coupons) {
		// Only period rows have a btn_click, so spacer rows are skipped; each period becomes
		// "label=entry", e.g. "T=receive_ok", with entries joined by spaces.
		ListView list = (ListView) coupons.findViewById(R.id.coupons_list);
		StringBuilder s = new StringBuilder();
		for (int i = 0; i < list.getChildCount(); i++) {
			View b = list.getChildAt(i).findViewById(R.id.btn_click);
			if (b != null)
				s.append(shown(list.getChildAt(i), R.id.coupons_time)).append('=')
						.append(coupons.getResources().getResourceEntryName(shadowOf(b.getBackground()).getCreatedFromResId())).append(' ');
		}
		return s.toString().trim();
	}

	/** A press of the back key. */
	static void pressBack(Activity a) {
		a.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		a.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
	}

	@Test
	public void newsShowsFiveDaysAnOlderDayOnPullAndOpensAnArticle() throws IOException {
		// Only today and yesterday have an article, so the other three of the five days shown must
		// appear with the no-news text.
		write("news.json", "{\"" + day(0) + "\": " + article("T0", "<p>C0</p>") + ", \"" + day(1) + "\": " + article("T1", "<p>C1</p>") + "}");
		HealthCareAty home = login(ME, PWD);
		home.on_information(null);
		InformationAty news = follow(home, InformationAty.class);
		// Five days of a date row plus a content row each give the 10 rows.
		waitUntil(() -> news.mationAdapter != null && news.mationAdapter.getCount() == 10);
		InformationAty.InforMationAdapter list = news.mationAdapter;
		// oldest day on top: 4 to 2 days ago without news, yesterday's and today's items at the bottom
		for (int i = 0; i < 3; i++) {
			// For i = 0 to 2, rows 0 to 5 hold the days four, three and two days ago, each
			// followed by its no-news row.
			assertEquals(day(4 - i).toString(), shown(row(list, 2 * i), R.id.timetest));
			assertEquals(news.getString(R.string.today_no_information), shown(row(list, 2 * i + 1), R.id.information_info));
		}
		assertEquals(day(1).toString(), shown(row(list, 6), R.id.timetest));
		assertEquals("T1", shown(row(list, 7), R.id.information_info));
		assertEquals(day(0).toString(), shown(row(list, 8), R.id.timetest));
		assertEquals("T0", shown(row(list, 9), R.id.information_info));

		pull((PullToRefreshListView) news.findViewById(R.id.pull_refresh_list));
		// A pull adds one older day as two more rows at the top, giving 12 with the day five days
		// ago first.
		waitUntil(() -> list.getCount() == 12);
		assertEquals(day(5).toString(), shown(row(list, 0), R.id.timetest));

		// Today's article moved from row 9 to row 11 after the two rows were added above it.
		row(list, 11).findViewById(R.id.information_view).performClick();
		InformationShowAty show = follow(news, InformationShowAty.class);
		assertEquals("T0", shown(show.findViewById(R.id.information_title_txt)));
		assertEquals("T0", shown(show.findViewById(R.id.information_h1_txt)));
		assertEquals("C0", shown(show.findViewById(R.id.information_info_context)));
		// The article image from static/news/1.png loads later, so the test waits for its
		// drawable.
		waitUntil(() -> ((ImageView) show.findViewById(R.id.info_img)).getDrawable() != null);
	}

	@Test
	public void newsOfflineShowsTheNetworkMessageAndTheDaysKeptFromBefore() throws IOException {
		write("news.json", "{\"" + day(0) + "\": " + article("T0", "C0") + "}");
		InformationAty online = open(InformationAty.class);
		// The first screen, still online, lets the days be kept before the network is removed.
		waitUntil(() -> online.mationAdapter != null && online.mationAdapter.getCount() == 10);
		shadowOf((ConnectivityManager) online.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
		InformationAty offline = open(InformationAty.class);
		// The offline screen shows its toast while opening, yet still builds the 10 rows from the
		// days kept before.
		assertEquals(offline.getString(R.string.network_error), toast());
		waitUntil(() -> offline.mationAdapter != null && offline.mationAdapter.getCount() == 10);
		assertEquals("T0", shown(row(offline.mationAdapter, 9), R.id.information_info));
		// Row 7 is yesterday's content row, which has no article in this news.json.
		assertEquals(offline.getString(R.string.today_no_information), shown(row(offline.mationAdapter, 7), R.id.information_info));
	}

	@Test
	public void couponsShowThePeriodsClaimTheClaimableOnesAndSumTheBalance() {
		HealthCareAty home = login(ME, PWD);
		home.findViewById(R.id.set_coupons).performClick();
		ActivityController<Set_CouponsAty> screen = followKept(home, Set_CouponsAty.class);
		Set_CouponsAty coupons = screen.get();
		// The loading notice is hidden once the coupon reply has been shown.
		waitUntil(() -> coupons.findViewById(R.id.lazz_notify).getVisibility() == View.GONE);
		String[] t = Utils.Coupons_time;
		// In the example data the first period is claimed, the second can be claimed and the third
		// can only be looked at.
		assertEquals(t[0] + "=receive_ok " + t[1] + "=receive " + t[2] + "=check", periods(coupons));
		ListView list = (ListView) coupons.findViewById(R.id.coupons_list);
		assertNotSame(list.getChildAt(0), list.getChildAt(list.getChildCount() - 1)); // a spacer above and one below

		coupons.findViewById(R.id.btn_balance).performClick();
		Dialog balance = ShadowDialog.getLatestDialog();
		// The total of 50 is the sum of the other two lines, 40 and 10.
		assertEquals(coupons.getString(R.string.balance_tv_1, 50), shown(balance.findViewById(R.id.tv_active_1)));
		assertEquals(coupons.getString(R.string.balance_tv_2, 40), shown(balance.findViewById(R.id.tv_active_2)));
		assertEquals(coupons.getString(R.string.balance_tv_3, 10), shown(balance.findViewById(R.id.tv_active_3)));
		balance.dismiss();

		// Child 0 is the spacer, so child 2 is the second, claimable period.
		list.getChildAt(2).findViewById(R.id.btn_click).performClick();
		Receive_CouponsAty receive = follow(coupons, Receive_CouponsAty.class);
		assertEquals(receive.getString(R.string.re_cps_tv_1, 20), shown(receive.findViewById(R.id.re_cps_tv)));
		receive.findViewById(R.id.btn_receive).performClick();
		// An empty account is refused first, then one with a space and one starting with an
		// underscore.
		assertEquals(receive.getString(R.string.put_ali_err), toast());
		for (String bad : new String[] { "zhang san", "_zhang" }) {
			type(receive, R.id.ali_accout, bad);
			receive.findViewById(R.id.btn_receive).performClick();
			assertEquals(receive.getString(R.string.put_aliww_err), toast());
		}
		type(receive, R.id.ali_accout, "zhang_san");
		receive.findViewById(R.id.btn_receive).performClick();
		waitUntil(receive::isFinishing);
		assertEquals(receive.getString(R.string.receive_ok), toast());

		// Pausing and resuming the kept screen reloads the periods, so the claimed period now
		// shows receive_ok.
		screen.pause().resume();
		waitUntil(() -> periods(coupons).contains(t[1] + "=receive_ok"));
	}

	@Test
	public void couponsCloseWithTheServersMessageForAMonitorNotBoundOrNotInThem() throws IOException {
		HealthCareAty home = login(ME, PWD);
		// 212: the monitor has since been unbound from the account
		String accounts = new String(Files.readAllBytes(new File(data, "accounts.json").toPath()), StandardCharsets.UTF_8);
		// Blanking the MAC in accounts.json and restarting StandIns makes the server see the
		// account without a monitor while the app still holds one.
		write("accounts.json", accounts.replace("\"AABBCCDDEEFF\"", "\"\""));
		StandIns.start(data);
		home.on_coupons_info(null);
		waitUntil(follow(home, Set_CouponsAty.class)::isFinishing);
		assertEquals(home.getString(R.string.un_zhonglian_mac), toast());
		// The screen closes itself, and the user's device type is reset to 0.
		assertEquals(0, MApplication.getCurrentUser().getDevice_type());

		// 201: the monitor takes no part in the coupons
		write("coupons.json", "{}");
		StandIns.start(data);
		home.on_coupons_info(null);
		waitUntil(follow(home, Set_CouponsAty.class)::isFinishing);
		assertEquals(home.getString(R.string.coupons_error_201), toast());
	}

	@Test
	public void aboutShowsANewerVersionAndDownloadsIt() throws IOException {
		// A versioncode of 2 is newer than the installed app, so the about screen offers it.
		write("version.json", "{\"versioncode\": \"2\", \"versionname\": \"2.0\", \"url\": \"static/healthcare.apk\", \"md5\": \"\"}");
		HealthCareAty home = login(ME, PWD);
		// The version is fetched after login, so about is only opened once home has it.
		waitUntil(() -> home.version != null);
		home.on_about_info(null);
		ActivityController<Set_AboutAty> screen = followKept(home, Set_AboutAty.class);
		Set_AboutAty about = screen.get();
		assertEquals("2.0", shown(about.findViewById(R.id.version_update_text)));
		DownloadManager manager = (DownloadManager) about.getSystemService(Context.DOWNLOAD_SERVICE);
		// This makes the About download the second request, so the test has to use the id the
		// screen kept in mDownloadId.
		manager.enqueue(new DownloadManager.Request(Uri.parse("http://127.0.0.1/other"))); // another app's: the ids here start at 0, on a phone at 1
		about.findViewById(R.id.version_update_btn).performClick();
		ShadowDownloadManager downloads = shadowOf(manager);
		assertEquals(2, downloads.getRequestCount());
		assertEquals(HttpRestClient.BASE_URL + "static/healthcare.apk", shadowOf(downloads.getRequest(about.mDownloadId)).getUri().toString());
		assertEquals(about.getString(R.string.cancel), shown(about.findViewById(R.id.version_update_btn)));

		// While paused, the download is marked complete at 100 of 100 bytes; on resume the screen
		// checks it and shows the success text within a second.
		screen.pause(); // the download finishes while another screen is in front
		ShadowDownloadManager.ShadowRequest download = shadowOf(downloads.getRequest(about.mDownloadId));
		download.setTotalSize(100);
		download.setBytesSoFar(100);
		download.setStatus(DownloadManager.STATUS_SUCCESSFUL);
		screen.resume();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		assertEquals(about.getString(R.string.update_success), shown(about.findViewById(R.id.version_update_btn)));
	}

	@Test
	public void aboutOffersNoUpdateForTheInstalledVersion() {
		// The example version.json matches the installed version, so the update button stays
		// disabled.
		HealthCareAty home = login(ME, PWD);
		waitUntil(() -> home.version != null);
		home.on_about_info(null);
		Set_AboutAty about = follow(home, Set_AboutAty.class);
		assertEquals(about.getString(R.string.not_updated), shown(about.findViewById(R.id.verson_is_update)));
		assertFalse(about.findViewById(R.id.version_update_btn).isEnabled());
	}

	@Test
	public void feedbackIsSentAndKeptByTheServerButAnEmptyOneIsRefused() {
		HealthCareAty home = login(ME, PWD);
		home.on_faceback_info(null);
		Set_FaceBackAty feedback = follow(home, Set_FaceBackAty.class);
		feedback.findViewById(R.id.faceback_send).performClick();
		assertEquals(feedback.getString(R.string.faceback_not_null), toast());
		// The text is padded with spaces; the server must keep it trimmed, as the last check
		// shows.
		type(feedback, R.id.faceback_text, "  夜里心率提醒太多  ");
		feedback.findViewById(R.id.faceback_send).performClick();
		waitUntil(feedback::isFinishing);
		assertEquals(feedback.getString(R.string.faceback_ok), toast());
		assertEquals(1, StandIns.feedback().size());
		assertEquals(ME, StandIns.feedback().get(0).get("account"));
		assertEquals("夜里心率提醒太多", StandIns.feedback().get(0).get("content"));
	}

	@Test
	public void backTwiceOnTheOwnHomeScreenExitsAndOnceAsksForAnother() {
		HealthCareAty home = login(ME, PWD);
		// No looper time passes between the two presses, so the second comes well within the time
		// the first one opened.
		pressBack(home);
		assertEquals(home.getString(R.string.one_more_exit), toast());
		assertFalse(home.isFinishing());
		pressBack(home);
		assertTrue(home.isFinishing());
	}
}
