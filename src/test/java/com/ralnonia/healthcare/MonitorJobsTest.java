/*
 * Drives the monitor screens through Robolectric against StandIns, each test logging in (or
 * setting the report user directly) and then checking toasts, shown text, stored user data and
 * what StandIns received. Binding goes through bindScreen and bind, which feed single characters
 * into whichever MAC field has focus, so the screen's own focus moves decide how the MAC is split.
 * WiFi setup walks the intro, list, device-login and config screens in order, handing each result
 * back by hand. The live-reading tests change the readings StandIns serves and wait for
 * RealTimeAty to show them.
 */
package com.ralnonia.healthcare;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.hardware.Camera;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.wifi.ScanResult;
import android.net.wifi.SupplicantState;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;
import com.loopj.android.http.AsyncHttpClient;
import com.ralnonia.healthcare.net.HttpRestClient;
import com.ralnonia.healthcare.obj.User;
import com.ralnonia.healthcare.standin.StandIns;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Arrays;
import java.util.Collections;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowWifiInfo;

/** Monitor jobs: bind (typed or scanned), coupon offer, unbind, WiFi setup, live readings. */
public class MonitorJobsTest extends JobTest {
	/**
	 * The six MAC input fields in screen order, two characters each; bind types into them and the
	 * QR test reads them back pair by pair.
	 */
	static final int[] MAC_FIELDS = { R.id.mac_inde1, R.id.mac_inde2, R.id.mac_inde3, R.id.mac_inde4, R.id.mac_inde5, R.id.mac_inde6 };

	/** Logs in and opens the bind screen from the drawer. */
	static Set_BindAty bindScreen(String account) {
		HealthCareAty home = login(account, PWD);
		home.on_bind_info(null);
		return follow(home, Set_BindAty.class);
	}

	/** Clears the MAC fields and types mac into them from the first one on, then taps the bind button. */
	static void bind(Set_BindAty bind, String mac) {
		// The fields are emptied first so that a second call, as in the refused-MAC test, starts
		// from blank fields rather than appending to the earlier MAC.
		for (int id : MAC_FIELDS)
			type(bind, id, "");
		// Characters only go into the focused field, so focus starts on the first one; the screen
		// then has to move focus along so that "a1b2c3d4e5f6" ends up as a1, b2, c3 and so on, one
		// pair per field.
		bind.findViewById(R.id.mac_inde1).requestFocus();
		for (int i = 0; i < mac.length(); i++)
			for (int id : MAC_FIELDS)
				if (bind.findViewById(id).isFocused()) {
					((EditText) bind.findViewById(id)).append(mac.substring(i, i + 1));
					// Stops at the first focused field so that each character is appended exactly
					// once.
					break;
				}
		// A real click runs the screen's own MAC check before any request is made.
		bind.findViewById(R.id.BindBtn).performClick();
	}

	@Test
	public void bindingATypedMacSavesItForTheUser() {
		// OTHER is the account with no monitor bound yet.
		Set_BindAty bind = bindScreen(OTHER);
		bind(bind, "a1b2c3d4e5f6");
		waitToast(bind, R.string.bind_ok);
		// The MAC was typed in lowercase, so seeing "E5" here shows the screen uppercases what it
		// stores and shows.
		assertEquals("E5", shown(bind, R.id.mac_inde5));
		assertEquals("A1B2C3D4E5F6", MApplication.getCurrentUser().getMac());
		assertTrue(bind.getSharedPreferences("user_info", Context.MODE_PRIVATE).getString("user", "").contains("A1B2C3D4E5F6"));
		assertEquals(text(bind, R.string.remove_bind), shown(bind, R.id.BindBtn));
	}

	@Test
	public void aBadMacOrOneBoundToAnotherAccountIsRefused() {
		Set_BindAty bind = bindScreen(OTHER);
		// "GG" is not hexadecimal; the toast is checked with no waiting, so this refusal has to
		// come before any reply from the server.
		bind(bind, "A1B2C3D4E5GG");
		assertEquals(text(bind, R.string.bind_mac_error), toast());
		// AABBCCDDEEFF is ME's monitor, so the server refuses it for OTHER; the screen reports
		// this in its two notice lines instead of a toast, and the user's MAC stays empty.
		bind(bind, "AABBCCDDEEFF");
		waitUntil(() -> text(bind, R.string.bind_exits_notifinde1).equals(shown(bind, R.id.notifiinde1)));
		assertEquals(text(bind, R.string.bind_exits_notifinde2), shown(bind, R.id.notifiinde2));
		assertEquals("", MApplication.getCurrentUser().getMac());
	}

	@Test
	public void scanningTheMonitorsQrCodeFillsTheMacFields() throws Exception {
		Set_BindAty bind = bindScreen(OTHER);
		bind.on_see_mac(null);
		CaptureActivity capture = follow(bind, CaptureActivity.class);
		// The frame is built at the camera's preview size so that the decoder reads it exactly as
		// a live preview frame.
		Camera.Size size = capture.camera.getParameters().getPreviewSize();
		BitMatrix qr = new QRCodeWriter().encode("A1B2C3D4E5F6", BarcodeFormat.QR_CODE, size.width, size.height);
		// NV21 holds width*height luma bytes followed by half as many chroma bytes; for a 640 by
		// 480 preview that is 307200 + 153600 = 460800 bytes.
		byte[] nv21 = new byte[size.width * size.height * 3 / 2];
		// Setting the chroma to 128 leaves the frame without colour; the loop below then writes
		// the QR code into the luma plane as 0 for dark modules and 255 for light ones.
		Arrays.fill(nv21, (byte) 128);
		for (int y = 0; y < size.height; y++)
			for (int x = 0; x < size.width; x++)
				nv21[y * size.width + x] = (byte) (qr.get(x, y) ? 0 : 255);
		// An all-zero frame holds no code, so the capture screen has to keep running rather than
		// finish.
		shadowOf(capture.camera).invokePreviewCallback(new byte[nv21.length]); // nothing in view yet
		assertFalse(capture.isFinishing());
		shadowOf(capture.camera).invokePreviewCallback(nv21);
		assertEquals(Activity.RESULT_OK, shadowOf(capture).getResultCode());
		// The capture result is handed to the bind screen by hand; the bind screen then splits the
		// MAC across the six fields, two characters each.
		shadowOf(bind).receiveResult(capture.getIntent(), Activity.RESULT_OK, shadowOf(capture).getResultIntent());
		for (int i = 0; i < 6; i++)
			assertEquals("A1B2C3D4E5F6".substring(2 * i, 2 * i + 2), shown(bind, MAC_FIELDS[i]));
	}

	@Test
	public void bindingACouponMonitorOffersTheCoupons() throws Exception {
		// StandIns reads devices.json from the data folder, so writing it here gives A1B2C3D4E5F6
		// the type 1001, which the user then carries after binding.
		Files.write(new File(data, "devices.json").toPath(), "{\"A1B2C3D4E5F6\": \"1001\"}".getBytes(StandardCharsets.UTF_8));
		Set_BindAty bind = bindScreen(OTHER);
		bind(bind, "A1B2C3D4E5F6");
		// The dialog only appears once the bind reply arrives; waiting for its my_coupons view
		// also passes over any earlier dialog that lacks one.
		waitUntil(() -> ShadowDialog.getLatestDialog().findViewById(R.id.my_coupons) != null);
		assertEquals(1001, MApplication.getCurrentUser().getDevice_type());
		ShadowDialog.getLatestDialog().findViewById(R.id.my_coupons).performClick();
		follow(bind, Set_CouponsAty.class);
		// Going on to the coupons screen also closes the bind screen.
		assertTrue(bind.isFinishing());
	}

	@Test
	public void unbindingWithTheNotifiedCodeLeavesTheUserWithoutMonitor() {
		// ME already has a monitor, so the bind button here acts as unbind and first posts
		// notification 101 with a six-digit code.
		Set_BindAty bind = bindScreen(ME);
		bind.findViewById(R.id.BindBtn).performClick();
		Notification n = shadowOf((NotificationManager) bind.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(101);
		// The notification's RemoteViews are inflated into a throwaway FrameLayout so that the
		// code can be read from its text.
		View view = n.contentView.apply(bind, new FrameLayout(bind));
		Matcher code = Pattern.compile("\\d{6}").matcher(((TextView) view.findViewById(R.id.text)).getText());
		assertTrue(code.find());
		Dialog dialog = ShadowDialog.getLatestDialog();
		((EditText) dialog.findViewById(R.id.random_code_text)).setText("x" + code.group());
		dialog.findViewById(R.id.deldevice_btn).performClick();
		assertTrue(dialog.isShowing()); // a wrong code is refused
		((EditText) dialog.findViewById(R.id.random_code_text)).setText(code.group());
		dialog.findViewById(R.id.deldevice_btn).performClick();
		waitToast(bind, R.string.un_bind_ok);
		assertEquals(text(bind, R.string.bind), shown(bind, R.id.BindBtn));
		// Clearing the user and logging in again reloads the account from StandIns, so the empty
		// MAC shows the server unbound it, not just the local copy.
		MApplication.setUser(null);
		login(ME, PWD);
		assertEquals("", MApplication.getCurrentUser().getMac());
	}

	/**
	 * A WifiInfo for a network the phone has fully joined (supplicant state COMPLETED), with the
	 * given SSID.
	 */
	static WifiInfo joined(String ssid) {
		WifiInfo info = ShadowWifiInfo.newInstance();
		shadowOf(info).setSSID(ssid);
		shadowOf(info).setSupplicantState(SupplicantState.COMPLETED);
		return info;
	}

	@Test
	public void wifiSetupSendsTheHomeWifiToTheMonitor() throws ReflectiveOperationException {
		HealthCareAty home = login(ME, PWD);
		WifiManager wifi = (WifiManager) home.getSystemService(Context.WIFI_SERVICE);
		// The monitor's access point is the only scan result, while the phone is still on the home
		// network whose SSID the config screen later fills in.
		ScanResult monitorAp = new ScanResult();
		monitorAp.SSID = "HC-MONITOR";
		shadowOf(wifi).setScanResults(Collections.singletonList(monitorAp));
		shadowOf(wifi).setConnectionInfo(joined("HomeWiFi"));
		LocationManager location = (LocationManager) home.getSystemService(Context.LOCATION_SERVICE);
		// With GPS off, on_config first shows a dialog whose setting button opens the location
		// settings; the second on_config, with GPS on, goes on to the list.
		shadowOf(location).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
		home.on_netconfig_info(null);
		Net_WiFiConfigAty intro = follow(home, Net_WiFiConfigAty.class);
		intro.on_config(null);
		ShadowDialog.getLatestDialog().findViewById(R.id.tv_setting).performClick();
		assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS, shadowOf(intro).getNextStartedActivity().getAction());
		shadowOf(location).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
		intro.on_config(null);
		Net_WiFiListAty list = follow(intro, Net_WiFiListAty.class);
		TextView ap = (TextView) ((ListView) list.findViewById(R.id.wifi_listview)).getChildAt(0).findViewById(R.id.net_wifi_name);
		assertEquals("HC-MONITOR", ap.getText().toString());
		ap.performClick();
		// After the tap the connection info changes to the monitor's network, and a further second
		// of looper time lets the list screen notice the join and open the device login.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1500)); // joining takes a while
		shadowOf(wifi).setConnectionInfo(joined("HC-MONITOR"));
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		Net_DeviceLoginAty device = follow(list, Net_DeviceLoginAty.class);
		// The web view is told its pages loaded so that the module login can go on.
		shadowOf((WebView) device.findViewById(R.id.web_view)).performSuccessfulPageLoadClientCallbacks(); // pages load
		// empty name, empty password, wrong password, then the module's login
		String[][] tries = { { "", "admin" }, { "admin", "" }, { "admin", "wrong" }, { "admin", "admin" } };
		// The first three tries each have a toast to wait for; the fourth has none and instead
		// opens the config screen.
		int[] said = { R.string.user_not_null, R.string.psw_not_null, R.string.user_or_psw_error };
		for (int i = 0; i < tries.length; i++) {
			type(device, R.id.login_name, tries[i][0]);
			type(device, R.id.login_pwd, tries[i][1]);
			device.on_login(null);
			if (i < said.length)
				waitToast(device, said[i]);
		}
		Net_WiFiConfigAty config = follow(device, Net_WiFiConfigAty.class);
		assertEquals("HomeWiFi", shown(config, R.id.wifi_ssid));
		type(config, R.id.wifi_pwd, "home-secret");
		config.on_config(null);
		waitUntil(config::isFinishing);
		// The config screen finishes with result code 100 once StandIns has received the SSID and
		// key posted to do_cmd_cn.html.
		assertEquals(100, shadowOf(config).getResultCode());
		assertEquals("HomeWiFi", StandIns.devicePosted("do_cmd_cn.html").get("sta_ssid"));
		assertEquals("home-secret", StandIns.devicePosted("do_cmd_cn.html").get("sta_key"));
		// Results are passed back by hand down the chain, config to device and device to list,
		// after which both close.
		shadowOf(device).receiveResult(config.getIntent(), 100, null);
		shadowOf(list).receiveResult(device.getIntent(), shadowOf(device).getResultCode(), shadowOf(device).getResultIntent());
		assertTrue(device.isFinishing() && list.isFinishing());
		// the module's login and page went with its posts only: the server's client sends neither on
		Field client = HttpRestClient.class.getDeclaredField("client"), headers = AsyncHttpClient.class.getDeclaredField("clientHeaderMap");
		client.setAccessible(true);
		headers.setAccessible(true);
		Map<?, ?> toServer = (Map<?, ?>) headers.get(client.get(null));
		assertFalse(String.valueOf(toServer.get("Authorization")).startsWith("Basic") || toServer.containsKey("Referer"));
	}

	@Test
	public void draggingPastTodayShowsTheMonitorsLiveReadings() {
		HealthCareAty home = login(ME, PWD);
		// The readings are the MAC, heart rate and breathing rate, then three state values; later
		// tests change only those last three.
		StandIns.setReadings("AABBCCDDEEFF", 72, 18, 0, 1, 0);
		home.findViewById(R.id.tv_time).performClick(); // today
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		// A right-to-left drag across the pager, once it is on today, moves past it and opens the
		// live screen.
		drag(home.findViewById(R.id.viewpager), 0.8f, 0.5f, 0.2f, 0.5f);
		RealTimeAty live = follow(home, RealTimeAty.class);
		waitUntil(() -> "72BPM".equals(shown(live, R.id.tv_xinlv)));
		assertEquals("18BPM", shown(live, R.id.tv_huxi));
		assertEquals(text(live, R.string.heart_rate_normal), shown(live, R.id.tv_xinlv_info));
		assertTrue(shown(live, R.id.tv_sleep_warn).startsWith(text(live, R.string.on_bed_time)));
		// Changing only the third state value from 0 to 1 turns the on-bed message into
		// on-bed-moving and marks the heart rate as taken during movement.
		StandIns.setReadings("AABBCCDDEEFF", 72, 18, 1, 1, 0);
		waitUntil(() -> text(live, R.string.on_bed_act).equals(shown(live, R.id.tv_sleep_warn)));
		assertEquals(text(live, R.string.on_act), shown(live, R.id.tv_xinlv_info));
		live.findViewById(R.id.btn_back).performClick();
		// The back button closes the live screen with RESULT_OK.
		assertEquals(Activity.RESULT_OK, shadowOf(live).getResultCode());
		assertTrue(live.isFinishing());
	}

	@Test
	public void aHeartRateAbove127ShowsAsFast() {
		login(ME, PWD);
		StandIns.setReadings("AABBCCDDEEFF", 150, 18, 0, 1, 0);
		RealTimeAty live = open(RealTimeAty.class);
		// A heart rate of 150 must be shown with the overspeed text.
		waitUntil(() -> "150BPM".equals(shown(live, R.id.tv_xinlv)));
		assertEquals(text(live, R.string.heart_rate_overspeed), shown(live, R.id.tv_xinlv_info));
	}

	@Test
	public void aNetworkChangeStartsNoReadingsWithoutAMonitor() throws InterruptedException {
		// OTHER has no monitor, so a connectivity change must not start fetching readings.
		login(OTHER, PWD);
		RealTimeAty live = open(RealTimeAty.class);
		live.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION)); // sticky: it also comes on registering
		// About two seconds of looper time, with real sleeps in between, give any reply from
		// another thread time to arrive before the check.
		for (int i = 0; i < 20; i++) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
			Thread.sleep(50);
		}
		assertNotEquals(text(live, R.string.unbind_device), shown(live, R.id.tv_sleep_warn));
	}

	@Test
	public void leavingTheBedAndTheDeviceStagesShowTheirMessages() throws Exception {
		// Deleting readings.json and restarting StandIns serves a monitor that has sent nothing
		// yet.
		new File(data, "readings.json").delete(); // the monitor has sent nothing yet
		StandIns.start(data);
		User me = new User();
		me.setAccount(ME);
		me.setMac("AABBCCDDEEFF");
		// The report user is set directly, without logging in; the screen keeps reading this same
		// User, so the edits below take effect without reopening it.
		MApplication.reportUser = me;
		RealTimeAty live = open(RealTimeAty.class);
		waitUntil(() -> text(live, R.string.unconnect_device).equals(shown(live, R.id.tv_sleep_warn)));
		// All-zero readings with last value 5 give the no-signal message.
		StandIns.setReadings("AABBCCDDEEFF", 0, 0, 0, 1, 5);
		waitUntil(() -> text(live, R.string.nosign_device).equals(shown(live, R.id.tv_sleep_warn)));
		// Setting the fourth state value to 0 gives the leave-bed message and the leave-bed heart
		// rate text.
		StandIns.setReadings("AABBCCDDEEFF", 70, 16, 0, 0, 0);
		waitUntil(() -> shown(live, R.id.tv_sleep_warn).startsWith(text(live, R.string.leave_bed_time)));
		assertEquals(text(live, R.string.leave_bed), shown(live, R.id.tv_xinlv_info));
		me.setMac("112233445566"); // a monitor nobody has bound
		waitUntil(() -> text(live, R.string.unbind_device).equals(shown(live, R.id.tv_sleep_warn)));
		me.setAccount(OTHER); // the monitor is bound to another account
		me.setMac("AABBCCDDEEFF");
		waitUntil(() -> text(live, R.string.unmatch_device).equals(shown(live, R.id.tv_sleep_warn)));
	}
}
