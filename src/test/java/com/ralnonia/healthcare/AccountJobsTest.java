/*
 * Robolectric tests that walk the account screens from start to log-out through the JobTest
 * helpers open, follow, type, click, toast, waitToast, waitUntil and shown. Each test checks what
 * the user would see: the next activity, a toast or a warning text. Some tests also check what
 * persists: the user_info preferences file, MApplication's current user and report user, and the
 * connectivity shadow. These are read and changed between steps, so the order of steps within a
 * test matters.
 */
package com.ralnonia.healthcare;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.view.View;

import com.google.gson.Gson;
import com.ralnonia.healthcare.obj.User;
import com.ralnonia.healthcare.standin.StandIns;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;

/** Account jobs: start, guide, login, register, forgotten password, change password, log out. */
public class AccountJobsTest extends JobTest {
	/**
	 * A number not registered at the start. Registration accepts it, and the forgotten-password
	 * screen reports it as unknown.
	 */
	static final String NEW = "13700000000";

	/**
	 * Reads the app's own private preferences file by name, the same file the screens under test
	 * write, such as user_info.
	 */
	static SharedPreferences prefs(String name) {
		return RuntimeEnvironment.getApplication().getSharedPreferences(name, Context.MODE_PRIVATE);
	}

	/**
	 * performClick runs the view's click listener at once on the test thread.
	 */
	static void click(Activity a, int id) {
		a.findViewById(id).performClick();
	}

	@Test
	public void firstStartOpensTheGuideOnceThenLogin() {
		GuideAty guide = follow(open(StartAty.class), GuideAty.class);
		ViewPager pager = (ViewPager) guide.findViewById(R.id.guide_pager);
		// Jumping to the last guide page is what makes the start button visible.
		pager.setCurrentItem(pager.getAdapter().getCount() - 1);
		assertEquals(View.VISIBLE, guide.findViewById(R.id.guide_start).getVisibility());
		click(guide, R.id.guide_start);
		follow(guide, LoginAty.class);
		// A second start goes straight to login, so the guide is shown only once and no user was
		// stored.
		follow(open(StartAty.class), LoginAty.class);
	}

	@Test
	public void loginOpensTheHomeScreenWithTheUsersDataAndTheNextStartLogsIn() {
		HealthCareAty home = login(ME, PWD);
		assertEquals("Zhang", MApplication.getCurrentUser().getNickname());
		assertEquals("AABBCCDDEEFF", MApplication.getCurrentUser().getMac());
		// After login, the report user is the very object of the current user, not a copy.
		assertSame(MApplication.getCurrentUser(), MApplication.reportUser);
		// next start: the stored user (made stale here) is read back, logged in again and refreshed
		guideSeen();
		SharedPreferences info = prefs("user_info");
		// Changes the nickname stored in the saved JSON so the test can tell when the app writes a
		// fresh copy.
		info.edit().putString("user", info.getString("user", "").replace("Zhang", "Old")).commit();
		// Clears the in-memory user so StartAty has to rebuild it from preferences.
		MApplication.setUser(null);
		follow(open(StartAty.class), HealthCareAty.class);
		// The stored JSON holds the nickname again only after the app has logged in anew and saved
		// the answer.
		waitUntil(() -> info.getString("user", "").contains("\"Zhang\""));
		assertEquals("Zhang", MApplication.getCurrentUser().getNickname());
	}

	@Test
	public void startOfflineWithoutAStoredPasswordWarnsAndOpensLogin() {
		guideSeen();
		User stored = new User();
		stored.setAccount(ME);
		// An empty stored password together with no active network makes StartAty warn and fall
		// back to login.
		stored.setPassword("");
		prefs("user_info").edit().putString("user", new Gson().toJson(stored)).commit();
		ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
		shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.DISCONNECTED,
				ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.DISCONNECTED));
		StartAty start = open(StartAty.class);
		assertEquals(text(start, R.string.network_error), toast());
		follow(start, LoginAty.class);
	}

	@Test
	public void aNetworkChangeOnAPhoneWithoutMobileDataIsTakenCalmly() {
		ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
		// No mobile network info is registered. The test passes if the connectivity broadcast is
		// handled without throwing.
		shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_MOBILE, null);
		RuntimeEnvironment.getApplication().sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
		// Runs the queued main-looper tasks, which delivers the broadcast to any receiver.
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void loginRejectsEmptyFieldsAndAWrongPassword() {
		LoginAty login = open(LoginAty.class);
		// The empty fields are rejected locally, so the toast is read at once. The wrong password
		// needs an answer, so waitToast is used.
		click(login, R.id.btn_login);
		assertEquals(text(login, R.string.input_phone), toast());
		type(login, R.id.et_account, ME);
		click(login, R.id.btn_login);
		assertEquals(text(login, R.string.input_password), toast());
		type(login, R.id.et_pwd, "654321");
		click(login, R.id.btn_login);
		waitToast(login, R.string.user_or_psw_error);
	}

	@Test
	public void registerANewAccountThenLogIn() {
		LoginAty login = open(LoginAty.class);
		click(login, R.id.tv_register);
		RegisterAty reg = follow(login, RegisterAty.class);
		click(reg, R.id.btn_use_agreement);
		assertEquals(text(reg, R.string.use_agreement_text), shown(follow(reg, Use_AgreementAty.class), R.id.agreement_text));
		type(reg, R.id.phone, NEW);
		click(reg, R.id.btn_getver);
		waitToast(reg, R.string.get_code_ok);
		// Enters the code that StandIns.smsCode gives for NEW.
		type(reg, R.id.code, StandIns.smsCode(NEW));
		click(reg, R.id.tv_next);
		Set_PasswordAty set = follow(reg, Set_PasswordAty.class);
		type(set, R.id.et_pwd1, "abc123");
		type(set, R.id.et_pwd2, "abc123");
		click(set, R.id.tv_finish);
		follow(set, Person_Information_HeadAty.class);
		login(NEW, "abc123");
	}

	@Test
	public void registerRejectsTakenOrBadNumbersWrongCodesAndShortOrUnconfirmedPasswords() {
		RegisterAty reg = open(RegisterAty.class);
		// A seven-digit number is rejected without a request, hence the direct toast check instead
		// of waitToast.
		type(reg, R.id.phone, "1370000");
		click(reg, R.id.btn_getver);
		assertEquals(text(reg, R.string.input_phone_error), toast());
		type(reg, R.id.phone, ME);
		click(reg, R.id.btn_getver);
		waitToast(reg, R.string.customer_exits);
		type(reg, R.id.phone, NEW);
		click(reg, R.id.btn_getver);
		waitToast(reg, R.string.get_code_ok);
		String code = StandIns.smsCode(NEW);
		// Chooses 000000 or 000001, whichever differs from the real code, so the entry is always
		// wrong.
		type(reg, R.id.code, code.equals("000000") ? "000001" : "000000");
		click(reg, R.id.tv_next);
		waitUntil(() -> text(reg, R.string.input_code_error).equals(shown(reg, R.id.tv_warn)));
		type(reg, R.id.code, code);
		reg.findViewById(R.id.btn_y).performClick();
		click(reg, R.id.tv_next);
		assertEquals(text(reg, R.string.checke_accord), toast());

		// Opens the password screen directly with the three extras it reads: phone, code and the
		// button text.
		Set_PasswordAty set = open(Set_PasswordAty.class, new Intent().putExtra("phone", NEW)
				.putExtra("code", code).putExtra("btn_register", text(reg, R.string.get_code)));
		// Five characters are refused with psw_length. A mismatched confirmation is refused with
		// input_clam_password_error.
		type(set, R.id.et_pwd1, "abc12");
		click(set, R.id.tv_finish);
		assertEquals(text(set, R.string.psw_length), shown(set, R.id.tv_warn));
		type(set, R.id.et_pwd1, "abc123");
		type(set, R.id.et_pwd2, "abc124");
		click(set, R.id.tv_finish);
		assertEquals(text(set, R.string.input_clam_password_error), shown(set, R.id.tv_warn));
	}

	@Test
	public void aFailedCodeRequestLetsTheUserAskAgain() {
		// With StandIns stopped, the code request cannot be answered, so it fails with
		// network_overtime.
		StandIns.stop();
		RegisterAty reg = open(RegisterAty.class);
		type(reg, R.id.phone, NEW);
		Forget_Password_IdcodeAty id = open(Forget_Password_IdcodeAty.class);
		type(id, R.id.phone, ME);
		// Both screens must disable the get-code button while waiting and enable it again after
		// the failure.
		for (Activity a : new Activity[] { reg, id }) {
			click(a, R.id.btn_getver);
			assertFalse(a.findViewById(R.id.btn_getver).isClickable());
			waitUntil(() -> a.findViewById(R.id.btn_getver).isClickable());
			assertEquals(text(a, R.string.network_overtime), toast());
		}
	}

	@Test
	public void forgottenPasswordIsResetBySmsCode() {
		LoginAty login = open(LoginAty.class);
		click(login, R.id.tv_forget);
		Forget_Password_IdcodeAty id = follow(login, Forget_Password_IdcodeAty.class);
		type(id, R.id.phone, NEW);
		click(id, R.id.btn_getver);
		// The forgotten-password flow refuses a number without an account before sending any code.
		waitToast(id, R.string.unknow_customer);
		type(id, R.id.phone, ME);
		click(id, R.id.btn_getver);
		waitToast(id, R.string.get_code_ok);
		type(id, R.id.code, StandIns.smsCode(ME));
		click(id, R.id.tv_next);
		Forget_PasswordAty reset = follow(id, Forget_PasswordAty.class);
		type(reset, R.id.et_pwd1, "654321");
		type(reset, R.id.et_pwd2, "654321");
		click(reset, R.id.tv_finish);
		waitUntil(reset::isFinishing);
		assertEquals(text(reset, R.string.rset_new_password_ok), toast());
		// The login screen is still open underneath. The old password now fails and the new one
		// works.
		type(login, R.id.et_account, ME);
		type(login, R.id.et_pwd, PWD);
		click(login, R.id.btn_login);
		waitToast(login, R.string.user_or_psw_error);
		login(ME, "654321");
	}

	@Test
	public void changePasswordReturnsToLoginWithTheAccount() {
		HealthCareAty home = login(ME, PWD);
		// The handler is called directly with a null View, as a tap on the layout would call it.
		home.on_pwd_update_info(null);
		Set_PwdUpdateAty upd = follow(home, Set_PwdUpdateAty.class);
		// A wrong old password is reported in err_edit and the screen stays open.
		type(upd, R.id.old_pwd_text, "000000");
		type(upd, R.id.new_pwd_text, "654321");
		type(upd, R.id.new_pwd_text_clm, "654321");
		click(upd, R.id.tv_next);
		waitUntil(() -> text(upd, R.string.input_old_password_error).equals(shown(upd, R.id.err_edit)));
		type(upd, R.id.old_pwd_text, PWD);
		click(upd, R.id.tv_next);
		waitUntil(upd::isFinishing);
		assertEquals(text(upd, R.string.rset_password_ok_new_psw_login), toast());
		// The test expects home, on resume, to notice the changed password and start LoginAty.
		home.onResume();// back on the home screen
		LoginAty login = follow(home, LoginAty.class);
		// Login comes back filled with the account and an empty password field.
		assertEquals(ME, shown(login, R.id.et_account));
		assertEquals("", shown(login, R.id.et_pwd));
		type(login, R.id.et_pwd, "654321");
		click(login, R.id.btn_login);
		follow(login, HealthCareAty.class);
	}

	@Test
	public void logOutClearsTheUserAndTheNextStartOpensLogin() {
		guideSeen();
		HealthCareAty home = login(ME, PWD);
		home.on_user_info(null);
		// Logging out from the user-info screen clears the current user in MApplication.
		follow(home, Set_UserInfoAty.class).on_logout_acction(null);
		assertNull(MApplication.getCurrentUser());
		home.onResume();// back on the home screen
		follow(home, LoginAty.class);
		// With the user cleared, the next start opens login instead of home.
		follow(open(StartAty.class), LoginAty.class);
	}
}
