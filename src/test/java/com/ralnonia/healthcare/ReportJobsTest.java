/*
 * Builds sleep reports for the account ME as JSON and writes them under data for the server to
 * return. It then checks the home score ring, the statistics pagers and the day, week and report
 * views that these reports feed. Each report call adds one night, and writeReports rewrites
 * reports/ME.json with every night added so far. A test therefore adds its nights before logging
 * in, and it can remove one later to show what was kept locally. The heart-rate tests also write
 * binary history files with records. Views are reached through FragmentPagerAdapter tags and
 * through private chart fields read by reflection, and day pages sit at position 99 - daysAgo.
 */
package com.ralnonia.healthcare;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.os.SystemClock;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.ralnonia.healthcare.fragment.GradeFragmentItem;
import com.ralnonia.healthcare.fragment.StatisticsFragmentSleepWeek;
import com.ralnonia.healthcare.obj.User;
import com.ralnonia.healthcare.obj.sleep.SleepStatusDay;
import com.ralnonia.healthcare.obj.sleep.StatisticsSleepData;
import com.ralnonia.healthcare.sql.DBHelper;
import com.ralnonia.healthcare.utils.Utils;
import com.ralnonia.healthcare.view.chart.TimeCircularChart;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.DecimalFormat;
import java.time.DayOfWeek;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.time.temporal.ChronoUnit;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

/** Sleep and heart-rate reports: home scores, statistics paging, sleep day/week, heart rate/breathing day/week. */
public class ReportJobsTest extends JobTest {

	/**
	 * Every report added by this test, in the order added. JUnit makes a fresh instance per test,
	 * so the array starts empty. After report(1), report(2) and so on in turn, reports.get(k - 1)
	 * is the night k days ago.
	 */
	final JsonArray reports = new JsonArray();

	static Date date(int daysAgo) {
		return date(day(daysAgo));
	}

	static Date date(LocalDate day) {
		// Midnight at the start of that day in the default time zone, so changing the default zone
		// moves it.
		return Date.from(day.atStartOfDay(ZoneId.systemDefault()).toInstant());
	}

	static long sec(LocalDateTime t) {
		// Epoch seconds of a local time read in the default zone, the unit of every time in the
		// report JSON and in the records.
		return t.atZone(ZoneId.systemDefault()).toEpochSecond();
	}

	static String span(LocalDateTime begin, LocalDateTime end, String status) {
		// When status is null it is left out entirely, which gives {"begin": b, "end": e}.
		return "{\"begin\": " + sec(begin) + ", \"end\": " + sec(end) + (status == null ? "}" : ", \"status\": \"" + status + "\"}");
	}

	/**
	 * Adds ME's report of the night ending daysAgo at 07:00 to the server: asleep 23:00-06:30 (7.5 h, deep until
	 * 01:00), out of bed 02:00-02:10, one 125 s fast heart-rate episode, averages 50+daysAgo bpm and 10+daysAgo rpm.
	 */
	void report(int daysAgo, int sleep, int hr, int rr) throws IOException {
		// d is the midnight that opens the day daysAgo, and in is 23:00 the evening before. The
		// night runs from in to 07:00 of that day.
		LocalDateTime d = day(daysAgo).atStartOfDay(), in = d.minusHours(1);
		// totaltime 27000 s is the 7.5 h from 23:00 to 06:30. The deep span from 23:00 to 01:00
		// gives the 2.0 h checked later and the light span from 01:00 to 06:30 gives 5.5 h. The
		// events put the person out of bed from 02:00 to 02:10.
		String text = "{\"totaltime\": 27000, \"SleeptimeScope\": [" + span(in, d.plusMinutes(390), null) + "],"
				+ " \"Sleepinfolist\": [" + span(in, d.plusHours(1), "deep") + ", " + span(d.plusHours(1), d.plusMinutes(390), "light") + "],"
				+ " \"grade\": {\"sleep\": " + sleep + ", \"hr\": " + hr + ", \"rr\": " + rr + "},"
				+ " \"HRScope\": {\"MAX\": 80, \"MIN\": 50}, \"RRScope\": {\"MAX\": 20, \"MIN\": 12},"
				+ " \"AverageHR\": " + (50 + daysAgo) + ", \"AverageRR\": " + (10 + daysAgo) + ","
				+ " \"HRException\": {\"longest_hrFast\": 125, \"longest_hrSlow\": 0, \"hr_fast_list\": ["
				+ span(d.plusHours(1), d.plusHours(1).plusSeconds(125), null) + "], \"hr_slow_list\": []},"
				+ " \"RRException\": {\"longest_rrFast\": 0, \"longest_rrSlow\": 0, \"rr_fast_list\": [], \"rr_slow_list\": []},"
				+ " \"MOVES\": {\"times\": 0, \"list\": []}, \"SleepEvent\": ["
				+ "{\"status\": \"inbed\", \"time\": " + sec(in.minusMinutes(10)) + "}, {\"status\": \"outbed\", \"time\": " + sec(d.plusHours(2)) + "},"
				+ "{\"status\": \"inbed\", \"time\": " + sec(d.plusMinutes(130)) + "}, {\"status\": \"outbed\", \"time\": " + sec(d.plusHours(7)) + "}]}";
		JsonObject r = new JsonObject();
		// LocalDateTime.toString leaves out zero seconds, so on a whole minute it prints
		// yyyy-MM-ddTHH:mm. Swapping T for a space and adding :00 gives yyyy-MM-dd HH:mm:00.
		r.addProperty("starttime", in.toString().replace('T', ' ') + ":00");
		r.addProperty("endtime", d.plusHours(7).toString().replace('T', ' ') + ":00");
		r.add("text", JsonParser.parseString(text));
		reports.add(r);
		// The file is rewritten with the whole array on each call, so the server always sees every
		// night added.
		writeReports();
	}

	void writeReports() throws IOException {
		// Overwrites ME's report file with the current array. Calling it after reports.remove is
		// how a test takes a night off the server.
		Files.write(new File(data, "reports/" + ME + ".json").toPath(), reports.toString().getBytes(StandardCharsets.UTF_8));
	}

	/** The home screen's score page of the day daysAgo (page 99 is today). */
	static GradeFragmentItem page(HealthCareAty home, int daysAgo) {
		// FragmentPagerAdapter tags its pages android:switcher:<pager id>:<position>. Position 99
		// is today, so yesterday is page 98. If that page was never built the lookup gives null,
		// and the cast keeps it null.
		Fragment f = home.getSupportFragmentManager().findFragmentByTag("android:switcher:" + R.id.viewpager + ":" + (99 - daysAgo));
		return (GradeFragmentItem) f;
	}

	@Test
	public void homeShowsADaysScoresInEachDimensionAndKeepsThemLocally() throws IOException {
		// Yesterday's report has sleep 85, heart rate 66 and breathing 50. Each dimension button
		// switches the number on the ring and the two texts below it.
		report(1, 85, 66, 50);
		HealthCareAty home = login(ME, PWD);
		View screen = home.getWindow().getDecorView(), ring = page(home, 1).getView();
		waitUntil(() -> "85".equals(shown(ring, R.id.tv_grade)));
		assertEquals(home.getString(R.string.sleep_high), shown(screen, R.id.tv_pingjia));
		assertEquals(home.getString(R.string.health), shown(screen, R.id.tv_grade_review));
		home.findViewById(R.id.btn_xinlv).performClick();
		assertEquals("66", shown(ring, R.id.tv_grade));
		assertEquals(home.getString(R.string.xinlv_center), shown(screen, R.id.tv_pingjia));
		assertEquals(home.getString(R.string.advert), shown(screen, R.id.tv_grade_review));
		home.findViewById(R.id.btn_huxi).performClick();
		assertEquals("50", shown(ring, R.id.tv_grade));
		assertEquals(home.getString(R.string.huxi_slow), shown(screen, R.id.tv_pingjia));
		assertEquals(home.getString(R.string.caveat), shown(screen, R.id.tv_grade_review));
		home.findViewById(R.id.tv_time).performClick(); // to today, which has no report
		// Today has no report, so its ring shows 0 and the review text is today_data_null.
		waitUntil(() -> "0".equals(shown(page(home, 0).getView(), R.id.tv_grade)));
		assertEquals(home.getString(R.string.today_data_null), shown(screen, R.id.tv_pingjia));
		home.findViewById(R.id.iv_left).performClick(); // back: the ring, the buttons and the texts are on sleep again
		assertEquals("85", shown(ring, R.id.tv_grade));
		assertEquals(home.getString(R.string.sleep_high), shown(screen, R.id.tv_pingjia));

		// the day is kept (report.php -> json2SleepReports -> addSleepReports): shown again with the server's report gone
		waitUntil(() -> DBHelper.getInstance(home).getSleepReportObjByDay(date(1), ME) != null);
		reports.remove(0);
		writeReports();
		HealthCareAty again = open(HealthCareAty.class);
		waitUntil(() -> "85".equals(shown(page(again, 1).getView(), R.id.tv_grade)));
		// The kept report has every part: the total, both sleep spans, the one fast heart-rate
		// episode and the four in-bed and out-of-bed events.
		StatisticsSleepData kept = DBHelper.getInstance(home).getSleepReportObjByDay(date(1), ME).getStatisticsSleepData();
		assertEquals(27000, kept.getTotaltime());
		assertEquals(2, kept.getSleepInfoList().size());
		assertEquals(1, kept.getHRException().getFastTimes().size());
		assertEquals(4, kept.getSleepEventList().size());
	}

	static TimeZone zone(int minutes) {
		// Builds a custom zone id from an offset in minutes; for example, -150 gives GMT-02:30 and
		// 600 gives GMT+10:00.
		return TimeZone.getTimeZone(String.format("GMT%s%02d:%02d", minutes < 0 ? "-" : "+", Math.abs(minutes) / 60, Math.abs(minutes) % 60));
	}

	@Test
	public void homeBackOnALaterDayMovesItsPagesOnToo() throws IOException {
		TimeZone was = TimeZone.getDefault();
		// utc is the number of minutes past midnight UTC. evening is the offset in minutes, folded
		// into -720..719, that makes the local time 20:00. At 10:00 UTC, utc is 600, and (1200 -
		// 600 + 720) mod 1440 - 720 gives 600, so GMT+10:00.
		int utc = (int) (System.currentTimeMillis() / 60000 % 1440), evening = Math.floorMod(20 * 60 - utc + 720, 1440) - 720;
		try {
			TimeZone.setDefault(zone(evening)); // it is 20:00 here
			// report(0) is the night that ended this morning. At first it belongs to today's page
			// 99, so yesterday's page 98 shows 0.
			report(0, 85, 66, 50); // the night ending today
			login(ME, PWD);
			ActivityController<HealthCareAty> screen = Robolectric.buildActivity(HealthCareAty.class).setup();
			HealthCareAty home = screen.get();
			waitUntil(() -> "0".equals(shown(page(home, 1).getView(), R.id.tv_grade)));
			// Pausing, moving the zone six hours on and resuming makes the app meet a new date on
			// resume. From then on, day(1) and date(1) are the former today.
			screen.pause();
			TimeZone.setDefault(zone(evening + 360)); // six hours on: 02:00 of the next day
			screen.resume();
			// The header shows the new yesterday, and page 98 now holds the report first seen as
			// today's, so the pages moved on by one day.
			assertEquals(Utils.getStringDay(date(1)), shown(home, R.id.tv_time));
			waitUntil(() -> "85".equals(shown(page(home, 1).getView(), R.id.tv_grade)));
		} finally {
			// The default zone is restored even when an assertion fails, because other tests
			// compute days in it.
			TimeZone.setDefault(was);
		}
	}

	/** Logs in, picks the dimension with the home button, taps yesterday's score ring and opens the statistics it starts. */
	StatisitcsAty stats(int button) {
		HealthCareAty home = login(ME, PWD);
		View ring = page(home, 1).getView();
		// Waits until yesterday's ring shows some score, whether or not a report exists.
		waitUntil(() -> shown(ring, R.id.tv_grade).length() > 0);
		home.findViewById(button).performClick();
		// Tapping the ring's progress view opens the statistics for the chosen dimension on that
		// day.
		ring.findViewById(R.id.mProgressView).performClick();
		return follow(home, StatisitcsAty.class);
	}

	/** The horizontal day/week pager of the statistics page 0 sleep, 1 heart rate, 2 breathing. */
	static ViewPager pager(StatisitcsAty stats, int metric) {
		// The vertical pager's pages are tagged by metric. Inside each page, the horizontal
		// day/week pager has the id viewpager.
		return (ViewPager) stats.getSupportFragmentManager().findFragmentByTag("android:switcher:" + R.id.verticalViewPager + ":" + metric).getView().findViewById(R.id.viewpager);
	}

	/** The day or week fragment at position of the pager of the metric. */
	@SuppressWarnings("unchecked")
	static <T extends Fragment> T shown(StatisitcsAty stats, int metric, int position) {
		// Returns whatever the adapter's getItem gives for that position. The tests use its view,
		// so that page must already have been built.
		return (T) ((FragmentStatePagerAdapter) pager(stats, metric).getAdapter()).getItem(position);
	}

	@Test
	public void statisticsPageVerticallyByMetricAndHorizontallyByDayOrWeek() {
		StatisitcsAty stats = stats(R.id.btn_xinlv);
		ViewPager metric = (ViewPager) stats.findViewById(R.id.verticalViewPager);
		TextView time = (TextView) stats.findViewById(R.id.tv_time);
		// The heart-rate button opens the vertical pager at metric 1, on yesterday.
		assertEquals(1, metric.getCurrentItem());
		assertEquals(Utils.getStringDay(date(1)), time.getText().toString());

		drag(pager(stats, 1), 0.1f, 0.02f, 0.9f, 0.02f); // heart rate, a day back
		// Swiping right goes back one page, from 98 (yesterday) to 97 (two days ago).
		assertEquals(97, pager(stats, 1).getCurrentItem());
		assertEquals(Utils.getStringDay(date(2)), time.getText().toString());
		drag(metric, 0.5f, 0.1f, 0.5f, 0.9f); // down to sleep, on the same day
		assertEquals(0, metric.getCurrentItem());
		// When the metric changes, the sleep pager follows to the same position.
		assertEquals(97, pager(stats, 0).getCurrentItem());
		assertEquals(Utils.getStringDay(date(2)), time.getText().toString());

		time.performClick(); // weeks: the week of that day, from its Monday to at most yesterday
		ShadowDialog.getLatestDialog().findViewById(R.id.rb_week).performClick();
		LocalDate monday = day(2).with(DayOfWeek.MONDAY), sunday = monday.plusDays(6);
		// The week label ends on Sunday, or on yesterday when the week is not yet over.
		assertEquals(Utils.getStringTime(date(monday)) + "~" + Utils.getStringTime(date(sunday.isBefore(day(1)) ? sunday : day(1))),
				time.getText().toString());
		// The week pager holds one page per week, from the week of the day 99 days ago to
		// yesterday's week, both included. Its last page is yesterday's week.
		assertEquals(ChronoUnit.WEEKS.between(day(99).with(DayOfWeek.MONDAY), day(1)) + 1, pager(stats, 0).getAdapter().getCount());
		time.performClick(); // back to that day
		ShadowDialog.getLatestDialog().findViewById(R.id.rb_day).performClick();
		assertEquals(Utils.getStringDay(date(2)), time.getText().toString());
		// Back in day mode, the pager returns to the day chosen before, position 97.
		assertEquals(97, pager(stats, 0).getCurrentItem());
	}

	static Object field(Object o, String name) {
		try {
			// getDeclaredField only sees fields declared on the object's own class, so name must
			// not be an inherited field. Failures are rethrown unchecked so that callers need no
			// throws clause.
			Field f = o.getClass().getDeclaredField(name);
			f.setAccessible(true);
			return f.get(o);
		} catch (ReflectiveOperationException e) {
			throw new RuntimeException(e);
		}
	}

	@Test
	public void sleepDayShowsTheNightAndKeepsTheOwnRatingNote() throws IOException {
		report(1, 85, 66, 50);
		StatisitcsAty stats = stats(R.id.btn_sleep);
		// Page 98 of the sleep pager is yesterday's night.
		View night = ((Fragment) shown(stats, 0, 98)).getView();
		// The page shows 7.5 h asleep and 2.0 h deep from 23:00 to 01:00. The out-of-bed arguments
		// 1 and 10 match the single absence from 02:00 to 02:10, and sleep 85 gives sleep_high.
		waitUntil(() -> shown(night, R.id.tv_alltime).equals(stats.getString(R.string.sleep_all_time, "7.5")));
		assertEquals(stats.getString(R.string.sleep_deep_time, "2.0"), shown(night, R.id.tv_deeptime));
		assertEquals(stats.getString(R.string.leave_time, 1, 10), shown(night, R.id.tv_leavetime));
		assertEquals(stats.getString(R.string.sleep_high), shown(night, R.id.tv_grade_review));
		Object chart = ((ViewGroup) night.findViewById(R.id.mScrollView)).getChildAt(0);
		// The chart's sleepInfos are the two spans of Sleepinfolist, deep and light.
		assertEquals(2, ((List<?>) field(chart, "sleepInfos")).size());

		night.findViewById(R.id.tv_pingedit).performClick();
		Dialog note = ShadowDialog.getLatestDialog();
		((TextView) note.findViewById(R.id.edit_spead_txt)).setText("slept well");
		note.findViewById(R.id.edit_spead_btn).performClick();
		// The note is saved by the edit button. A new StatisitcsAty opened on the same intent
		// still shows it, so it outlived this screen.
		StatisitcsAty again = open(StatisitcsAty.class, stats.getIntent());
		waitUntil(() -> "slept well".equals(shown(((Fragment) shown(again, 0, 98)).getView(), R.id.tv_pingedit)));

		User member = new User(); // a family member's night has no note of one's own
		member.setAccount(OTHER);
		// With reportUser set to a different account, the day page hides the note field.
		MApplication.reportUser = member;
		StatisitcsAty theirs = open(StatisitcsAty.class, stats.getIntent());
		assertEquals(View.INVISIBLE, ((Fragment) shown(theirs, 0, 98)).getView().findViewById(R.id.tv_pingedit).getVisibility());
	}

	/** Reports for each day from Monday of yesterday's week to yesterday (sleep grade 60 + days ago); returns how many. */
	int reportsOfTheWeek() throws IOException {
		// ISO day of week of yesterday, Monday 1 to Sunday 7, which is also how many days of that
		// week have passed by yesterday. With yesterday a Wednesday, n is 3, and reports go to 1,
		// 2 and 3 days ago with grades 61, 62 and 63.
		int n = day(1).getDayOfWeek().getValue();
		for (int k = 1; k <= n; k++)
			report(k, 60 + k, 70, 70);
		return n;
	}

	/** Monday 0 ... Sunday 6 */
	static int weekday(int daysAgo) {
		return day(daysAgo).getDayOfWeek().getValue() - 1;
	}

	/** Switches the statistics to weeks and returns the week fragment of yesterday's week in the metric's pager. */
	static <T extends Fragment> T lastWeek(StatisitcsAty stats, int metric) {
		stats.findViewById(R.id.tv_time).performClick();
		ShadowDialog.getLatestDialog().findViewById(R.id.rb_week).performClick();
		// The last week page is yesterday's week.
		return shown(stats, metric, pager(stats, metric).getAdapter().getCount() - 1);
	}

	@Test
	@SuppressWarnings("unchecked")
	public void sleepWeekShowsEachNightAndTheTotalAgainstTheTarget() throws IOException {
		int n = reportsOfTheWeek();
		StatisitcsAty stats = stats(R.id.btn_sleep);
		StatisticsFragmentSleepWeek week = lastWeek(stats, 0);
		DecimalFormat df = new DecimalFormat("#0.0");
		// The total is 7.5 h per night. The target text is the share of a 56 h week still missing:
		// n = 3 gives 22.5h and (56 - 22.5) / 56 * 100 = 59.8%.
		waitUntil(() -> shown(week.getView(), R.id.tv_alltime).equals(stats.getString(R.string.sleep_time_week) + df.format(7.5 * n) + "h"));
		assertEquals(stats.getString(R.string.sleep_time_week_target_low) + df.format((56 - 7.5 * n) / 56 * 100) + "%",
				shown(week.getView(), R.id.tv_targettime));
		// Grades are indexed by weekday, with Monday at 0. There is one bar per reported night,
		// even though the same week is also kept locally.
		List<Float> grades = (List<Float>) field(week.getView().findViewById(R.id.lineViewWeek), "mValues");
		List<SleepStatusDay> bars = (List<SleepStatusDay>) field(week.getView().findViewById(R.id.sleepWeek), "mSleepStatusDayList");
		assertEquals(n, bars.size()); // the local and the server's week are not added up
		for (int k = 1; k <= n; k++) {
			int d = weekday(k);
			assertEquals(60f + k, grades.get(d), 0);
			// Each night is one bar of 2 h deep and 5.5 h light on its own weekday.
			assertTrue(bars.stream().anyMatch(b -> b.getWeekDay() == d && b.getDeepTime() == 2f && b.getLightTime() == 5.5f));
		}
	}

	/** Writes records every 10 s for the minutes from the start time with the heart rate, breathing rate and alarm bits. */
	static void records(ByteArrayOutputStream out, LocalDateTime from, int minutes, int hr, int rr, int alarm) {
		// One 8-byte record for every 10 s: the time as a little-endian 32-bit count of seconds,
		// then heart rate, breathing rate and the alarm byte, then a zero. Five minutes give 30
		// records, and each value byte keeps only its low 8 bits.
		for (long t = sec(from); t < sec(from.plusMinutes(minutes)); t += 10)
			out.write(new byte[] { (byte) t, (byte) (t >> 8), (byte) (t >> 16), (byte) (t >> 24), (byte) hr, (byte) rr, (byte) alarm, 0 }, 0, 8);
	}

	@Test
	@SuppressWarnings("unchecked")
	public void heartRateDayChartsTheRecordsMovesWithTheDialAndShowsTheDayReport() throws IOException {
		report(1, 85, 66, 50);
		// Three runs of records on yesterday's date: 00:10-00:14 at 70 bpm with alarm byte 8,
		// 00:15-00:19 at 70 bpm with no alarm, and 01:20-01:29 at 135 bpm, which as a signed byte
		// is -121.
		LocalDateTime night = day(1).atStartOfDay();
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		records(out, night.plusMinutes(10), 5, 70, 16, 8); // 00:10-00:14 heart rate too high
		records(out, night.plusMinutes(15), 5, 70, 16, 0);
		records(out, night.plusMinutes(80), 10, 135, 18, 0); // 01:20-01:29, a rate above a signed byte's
		// The history file is named after the day as yyyyMMdd.dat and placed under history/ME.
		// local is the copy on the phone, and the finally block deletes it so that no later test
		// finds it.
		String file = day(1).toString().replace("-", "") + ".dat";
		Files.write(new File(data, "history/" + ME + "/" + file).toPath(), out.toByteArray());
		File local = new File("/data/data/com.ralnonia.healthcare/healthCare/" + ME + "/" + file);
		StatisitcsAty stats = stats(R.id.btn_xinlv);
		try {
			View day = ((Fragment) shown(stats, 1, 98)).getView();
			List<Float> points = (List<Float>) field(day.findViewById(R.id.mLineView), "mValues");
			// the first hour's window starts at 00:00: half an hour of minutes, 00:10-00:19 at 70
			waitUntil(() -> points.size() == 30 && points.get(10) == 70f);
			// Minutes 10 to 19 hold 70 bpm, and every other minute holds 0.
			for (int m = 0; m < 30; m++)
				assertEquals(m >= 10 && m < 20 ? 70f : 0f, points.get(m), 0);
			// The 30 records with alarm byte 8 are counted in slot 1, and the other slots show -1.
			assertArrayEquals(new int[] { -1, 30, -1, -1, -1, -1 }, (int[]) field(day.findViewById(R.id.mAlarmCountView), "count"));
			int[] dial = (int[]) field(day.findViewById(R.id.mClick), "result_unMoon");
			assertEquals(2, dial[14]);
			assertEquals(1, dial[15]);
			assertEquals(-1, dial[20]);

			// the dial turned 45 degrees (90 minutes): the window 01:00-01:59
			TimeCircularChart knob = (TimeCircularChart) day.findViewById(R.id.mClick);
			// A touch 80 px right of the centre, dragged round to 45.2 degrees, turns the dial
			// just past 45 degrees. At 2 minutes per degree that is 90 minutes, which moves the
			// window to 01:00.
			float cx = knob.getmCenterX(), cy = knob.getmCenterY(), r = 80;
			double a = Math.toRadians(45.2);
			long t = SystemClock.uptimeMillis();
			knob.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, cx + r, cy, 0));
			knob.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_MOVE, cx + r * (float) Math.cos(a), cy + r * (float) Math.sin(a), 0));
			knob.dispatchTouchEvent(MotionEvent.obtain(t, t + 200, MotionEvent.ACTION_UP, cx + r * (float) Math.cos(a), cy + r * (float) Math.sin(a), 0));
			// The new window has 60 points. Minute 20 is 01:20 and reads 135, read back unsigned,
			// while minute 19 is 0.
			waitUntil(() -> points.size() == 60 && points.get(20) == 135f);
			assertEquals(0f, points.get(19), 0);
			assertArrayEquals(new int[] { -1, -1, 0, -1, -1, -1 }, (int[]) field(day.findViewById(R.id.mAlarmCountView), "count"));

			day.findViewById(R.id.iv_report).performClick();
			Dialog report = ShadowDialog.getLatestDialog();
			// The dialog's range and its high and low come from HRScope's 50 and 80. The one fast
			// episode of 125 s is both the longest and the total, and heart grade 66 gives
			// xinlv_center.
			waitUntil(() -> "50次/分钟~80次/分钟".equals(shown(report.getWindow().getDecorView(), R.id.tv_fanwei)));
			View v = report.getWindow().getDecorView();
			assertEquals(stats.getString(R.string.heart_rate_report), shown(v, R.id.text_sleepreport));
			assertEquals("80次/分钟", shown(v, R.id.tv_big));
			assertEquals("50次/分钟", shown(v, R.id.tv_small));
			assertEquals("1次", shown(v, R.id.tv_fast));
			assertEquals("2分钟5秒", shown(v, R.id.tv_fast_longtime));
			assertEquals("2分钟5秒", shown(v, R.id.tv_fast_alltime));
			assertEquals(stats.getString(R.string.xinlv_center), shown(v, R.id.remark));

			// breathing: the same records, its own rates and alarm bits
			View breath = ((Fragment) shown(stats, 2, 98)).getView();
			List<Float> rates = (List<Float>) field(breath.findViewById(R.id.mLineView), "mValues");
			// Breathing reads 16 from the same records. The alarm byte 8 counts nothing here, so
			// slot 1 is 0.
			waitUntil(() -> rates.size() == 30 && rates.get(10) == 16f);
			assertArrayEquals(new int[] { -1, 0, -1, -1, -1, -1 }, (int[]) field(breath.findViewById(R.id.mAlarmCountView), "count"));
			breath.findViewById(R.id.iv_report).performClick();
			View rr = ShadowDialog.getLatestDialog().getWindow().getDecorView();
			// The breathing report's high and low are RRScope's 20 and 12.
			waitUntil(() -> "20次/分钟".equals(shown(rr, R.id.tv_big)));
			assertEquals("12次/分钟", shown(rr, R.id.tv_small));

			// the file gone from the phone, its record kept: fetched again by the server's path
			local.delete();
			// With the local file gone, a new StatisitcsAty fetches the day from the server again
			// and shows the same points.
			View again = ((Fragment) shown(open(StatisitcsAty.class, stats.getIntent()), 1, 98)).getView();
			List<Float> refetched = (List<Float>) field(again.findViewById(R.id.mLineView), "mValues");
			waitUntil(() -> refetched.size() == 30 && refetched.get(10) == 70f);
		} finally {
			local.delete();
		}
	}

	@Test
	@SuppressWarnings("unchecked")
	public void heartRateWeekShowsEachDaysAverageAndAlarms() throws IOException {
		int n = reportsOfTheWeek();
		StatisitcsAty stats = stats(R.id.btn_sleep);
		// Swipes back in days n - 3 times. With yesterday a Thursday (n = 4), one swipe reaches
		// Wednesday and Tuesday is built as the page beside it, so every night but Monday's is
		// kept before the week view opens.
		for (int k = 3; k < n; k++) // the nights back to Tuesday seen (and kept) first
			drag(pager(stats, 0), 0.1f, 0.02f, 0.9f, 0.02f);
		// Waits until Tuesday's night is in the local database; when n is 1 it waits for
		// yesterday's night instead.
		waitUntil(() -> DBHelper.getInstance(stats).getSleepReportObjByDay(date(Math.max(1, n - 1)), ME) != null);
		View v = ((Fragment) lastWeek(stats, 1)).getView(); // from Wednesday on, Monday is the one night not kept: fetched
		// The Monday value 50 + n is the last to arrive, because it has to be fetched.
		waitUntil(() -> ((List<Float>) field(v.findViewById(R.id.mLineView), "mValues")).get(0) == 50f + n);
		List<Float> averages = (List<Float>) field(v.findViewById(R.id.mLineView), "mValues");
		int[] alarms = (int[]) field(v.findViewById(R.id.mAlarmWeekView), "alarmCount");
		for (int k = 1; k <= n; k++) {
			// Each day's average is 50 + days ago, from AverageHR, and the single fast episode of
			// each night counts as one alarm.
			assertEquals(50f + k, averages.get(weekday(k)), 0);
			assertEquals(1, alarms[weekday(k)]);
		}
		// The y-axis labels run from 0 to 150 in steps of 30.
		assertArrayEquals(new String[] { "0", "30", "60", "90", "120", "150" }, (String[]) field(v.findViewById(R.id.mLineView), "vTitle"));
	}

	@Test
	@SuppressWarnings("unchecked")
	public void aReportLackingAPartLeavesTheWeeksOtherNightsShownAndKept() throws IOException {
		// Reports cover every night from that Monday to yesterday, so the week two before
		// yesterday's is complete.
		int monday = day(1).getDayOfWeek().getValue() + 14; // two weeks before yesterday's, Monday to Sunday
		for (int k = 1; k <= monday; k++)
			report(k, 60 + k, 70, 70);
		// reports.get(monday - 1) is that Monday, because report(k) was called for k = 1 upward.
		reports.get(monday - 1).getAsJsonObject().getAsJsonObject("text").remove("MOVES"); // Monday's report lacks a part
		writeReports();
		StatisitcsAty stats = stats(R.id.btn_sleep);
		lastWeek(stats, 0);
		for (int i = 0; i < 2; i++)
			drag(pager(stats, 0), 0.1f, 0.02f, 0.9f, 0.02f);
		// Two swipes back from yesterday's week reach that week.
		int week = pager(stats, 0).getCurrentItem();
		View sleep = ((Fragment) shown(stats, 0, week)).getView();
		// Six nights of 7.5 h make 45.0h, so the Monday that lacks MOVES is the only night left
		// out.
		waitUntil(() -> shown(sleep, R.id.tv_alltime).equals(stats.getString(R.string.sleep_time_week) + "45.0h"));
		waitUntil(() -> DBHelper.getInstance(stats).getSleepReportObjByDay(date(monday - 5), ME) != null); // the nights after it kept

		drag(stats.findViewById(R.id.verticalViewPager), 0.5f, 0.9f, 0.5f, 0.1f); // up to heart rate, the same week
		View rates = ((Fragment) shown(stats, 1, week)).getView();
		// In the heart-rate week, Sunday in slot 6 shows its average 50 + (monday - 6), while
		// Monday in slot 0 stays 0.
		waitUntil(() -> ((List<Float>) field(rates.findViewById(R.id.mLineView), "mValues")).get(6) == 50f + monday - 6);
		assertEquals(0f, ((List<Float>) field(rates.findViewById(R.id.mLineView), "mValues")).get(0), 0);

		stats.findViewById(R.id.tv_time).performClick(); // Monday's heart rate report: nothing to show
		ShadowDialog.getLatestDialog().findViewById(R.id.rb_day).performClick();
		// Switching to days lands on a page that may not be built yet, so the wait makes sure its
		// view exists before the report button is tapped.
		waitUntil(() -> ((Fragment) shown(stats, 1, pager(stats, 1).getCurrentItem())).getView() != null);
		((Fragment) shown(stats, 1, pager(stats, 1).getCurrentItem())).getView().findViewById(R.id.iv_report).performClick();
		View report = ShadowDialog.getLatestDialog().getWindow().getDecorView();
		long replied = System.currentTimeMillis() + 2000;
		// Waits two seconds of clock time so that any reply has had time to arrive, then checks
		// that the range is still 0 to 0.
		waitUntil(() -> System.currentTimeMillis() > replied);
		assertEquals("0次/分钟~0次/分钟", shown(report, R.id.tv_fanwei));
	}
}
