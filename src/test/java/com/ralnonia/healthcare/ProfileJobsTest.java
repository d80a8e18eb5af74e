/*
 * Drives the profile screens under Robolectric with JobTest's helpers, then logs in again to check
 * what the server kept. Each screen or dialog takes its values from three WheelView wheels. wheels
 * sets them by position, closeDialog does the same on the latest dialog and cancels it, and year Y
 * on the year wheel is item Y - MIN_YEAR. pickRedAvatar answers the gallery request and then the
 * crop request with an 8x8 red PNG, and showsRed looks for that red in the middle of an ImageView.
 * Some tests edit accounts.json under data and call StandIns.start(data) before logging in, so the
 * edited account is the one that loads.
 */
package com.ralnonia.healthcare;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.TextView;

import com.ralnonia.healthcare.obj.User;
import com.ralnonia.healthcare.standin.StandIns;
import com.ralnonia.healthcare.wheel.widget.WheelView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Calendar;

import org.junit.Test;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

/** Profile jobs: the first-run profile chain, editing the profile and its avatar, the health model. */
public class ProfileJobsTest extends JobTest {
	/**
	 * Wheel ids in the order wheels fills them. The i-th value goes to WHEELS[i], so at most three
	 * values may be passed, and passing fewer leaves the later wheels as they are.
	 */
	static final int[] WHEELS = { R.id.passw_1, R.id.passw_2, R.id.passw_3 };
	/**
	 * Year of the first item on the year wheel, a hundred years before the current year. The tests
	 * reach year Y with item Y - MIN_YEAR, so 1990 - MIN_YEAR is the item for 1990.
	 */
	static final int MIN_YEAR = Calendar.getInstance().get(Calendar.YEAR) - 100;

	/** The signed-up person as Set_PasswordAty hands them on (the second example account, whose profile is overwritten). */
	static Intent signedUp() {
		User user = new User();
		user.setAccount(OTHER);
		user.setPassword(PWD);
		// Carried as the "user" extra. Every profile and binding screen in this class is opened
		// with it, so later logins with OTHER and PWD read back what the chain stored.
		return new Intent().putExtra("user", user);
	}

	/**
	 * Turns the wheels under root by index, not by value. For a height, items 1, 8, 2 read as 182
	 * cm in the tests below.
	 */
	static void wheels(View root, int... items) {
		for (int i = 0; i < items.length; i++)
			((WheelView) root.findViewById(WHEELS[i])).setCurrentItem(items[i]);
	}

	/** Turns the wheels of the dialog on screen and closes it. */
	static void closeDialog(int... items) {
		Dialog d = ShadowDialog.getLatestDialog();
		wheels(d.getWindow().getDecorView(), items);
		// Cancelling with no button press is what closes the dialog. The main looper is then idled
		// so that whatever the dialog posts on closing has updated the screen before the caller
		// asserts.
		d.cancel();
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Taps the avatar, picks a picture from the gallery and hands back a small red picture as the crop result. */
	static void pickRedAvatar(Activity a, View avatar) throws IOException {
		avatar.performClick();
		ShadowDialog.getLatestDialog().findViewById(R.id.by_pic).performClick();
		ShadowActivity s = shadowOf(a);
		// The gallery request is answered first. The crop request is started only after that, so
		// it is the next started activity taken below.
		s.receiveResult(s.getNextStartedActivity(), Activity.RESULT_OK, new Intent().setData(Uri.parse("content://media/external/images/media/1")));
		// An 8x8 red PNG in the app's files dir is handed back as the cropped picture, which gives
		// showsRed a known colour to look for.
		File photo = new File(a.getFilesDir(), "cropped.png");
		Bitmap red = Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888);
		red.eraseColor(Color.RED);
		try (FileOutputStream out = new FileOutputStream(photo)) {
			red.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		s.receiveResult(s.getNextStartedActivity(), Activity.RESULT_OK, new Intent().setData(Uri.fromFile(photo)));
	}

	static boolean showsRed(ImageView v) {
		Drawable d = v.getDrawable();
		if (!(d instanceof BitmapDrawable) || ((BitmapDrawable) d).getBitmap() == null)
			return false;
		// (4, 4) is the middle of the 8x8 picture. Loose bounds instead of equality with Color.RED
		// still tell red from any other colour after the picture is scaled or re-encoded.
		int c = ((BitmapDrawable) d).getBitmap().getPixel(4, 4);
		return Color.red(c) > 230 && Color.green(c) < 25 && Color.blue(c) < 25;
	}

	@Test
	public void firstRunProfileChainStoresWhatWasEntered() throws IOException {
		// Walks the first-run chain screen by screen: avatar, nickname and sex, birthday, height,
		// weight, then the device binding, which leads to the home screen.
		Person_Information_HeadAty head = open(Person_Information_HeadAty.class, signedUp());
		pickRedAvatar(head, head.findViewById(R.id.head_img));
		// The avatar arrives later than the click, so the test waits until the user object carries
		// it before going on.
		waitUntil(() -> head.user.getAvatar() != null);
		type(head, R.id.et_name, "Wang");
		((RadioButton) head.findViewById(R.id.rb_female)).setChecked(true);
		head.findViewById(R.id.tv_next).performClick();
		Person_Information_BorthdataAty birth = follow(head, Person_Information_BorthdataAty.class);
		// Month item 6 and day item 14 are zero-based, so the date is July 15th.
		wheels(birth.getWindow().getDecorView(), 1990 - MIN_YEAR, 6, 14);
		birth.findViewById(R.id.tv_next).performClick();
		Person_Information_HeightAty height = follow(birth, Person_Information_HeightAty.class);
		height.onBackPressed(); // back to the birthday, which keeps its day when only the year turns
		birth = follow(height, Person_Information_BorthdataAty.class);
		wheels(birth.getWindow().getDecorView(), 1991 - MIN_YEAR);
		assertEquals("1991-07-15", shown(birth, R.id.CmText));
		birth.findViewById(R.id.tv_next).performClick();
		height = follow(birth, Person_Information_HeightAty.class);
		// Height wheels are digits, so 1, 8, 2 is 182 cm; the weight wheels 0, 8, 0 below make 80
		// kg.
		wheels(height.getWindow().getDecorView(), 1, 8, 2);
		height.findViewById(R.id.tv_next).performClick();
		Person_Information_WeightAty weight = follow(height, Person_Information_WeightAty.class);
		wheels(weight.getWindow().getDecorView(), 0, 8, 0);
		weight.findViewById(R.id.tv_finish).performClick();
		RSet_BindAty bind = follow(weight, RSet_BindAty.class);
		int[] mac = { R.id.mac_inde1, R.id.mac_inde2, R.id.mac_inde3, R.id.mac_inde4, R.id.mac_inde5, R.id.mac_inde6 };
		// Each of the six MAC fields gets two characters of a1b2c3d4e5f6, and the stored MAC is
		// checked in upper case.
		for (int i = 0; i < 6; i++)
			type(bind, mac[i], "a1b2c3d4e5f6".substring(2 * i, 2 * i + 2));
		bind.findViewById(R.id.BindBtn).performClick();
		follow(bind, HealthCareAty.class);

		// Logging in again loads the account from the server, so the asserts below test what was
		// stored, not what the screens still hold.
		login(OTHER, PWD);
		User me = MApplication.getCurrentUser();
		assertEquals("Wang", me.getNickname());
		assertEquals(bind.getString(R.string.sex_female), me.getSex());
		assertEquals("1991-07-15", me.getBirdthday());
		assertEquals(182, me.getHeight());
		assertEquals(80, me.getWeight());
		assertEquals("A1B2C3D4E5F6", me.getMac());
		assertFalse(me.getAvatar().isEmpty());
	}

	@Test
	public void anEmptyProfileStepShowsItsMessageAndGoesNoFurther() {
		// Each step is opened on its own with nothing entered. Every step must toast its message
		// and start no activity, and the loop at the end checks the second part.
		Person_Information_HeadAty head = open(Person_Information_HeadAty.class, signedUp());
		head.findViewById(R.id.tv_next).performClick();
		assertEquals(text(head, R.string.nickname_not_null), toast());
		// the wheels always fill the birthday text; the check is reached only when it is empty
		Person_Information_BorthdataAty birth = open(Person_Information_BorthdataAty.class, signedUp());
		((TextView) birth.findViewById(R.id.CmText)).setText("");
		birth.findViewById(R.id.tv_next).performClick();
		assertEquals(text(birth, R.string.input_broth_data), toast());
		Person_Information_HeightAty height = open(Person_Information_HeightAty.class, signedUp());
		// All-zero wheels make a height of 0, which counts as nothing entered; the weight step
		// below works the same way.
		wheels(height.getWindow().getDecorView(), 0, 0, 0);
		height.findViewById(R.id.tv_next).performClick();
		assertEquals(text(height, R.string.input_height), toast());
		Person_Information_WeightAty weight = open(Person_Information_WeightAty.class, signedUp());
		wheels(weight.getWindow().getDecorView(), 0, 0, 0);
		weight.findViewById(R.id.tv_finish).performClick();
		assertEquals(text(weight, R.string.input_weight), toast());
		for (Activity a : new Activity[] { head, birth, height, weight })
			assertNull(shadowOf(a).getNextStartedActivity());
	}

	@Test
	public void skippingTheBindingOpensTheHomeScreen() {
		RSet_BindAty bind = open(RSet_BindAty.class, signedUp());
		MApplication.setUser(bind.user); // as Person_Information_WeightAty leaves it
		bind.findViewById(R.id.tv_skip).performClick();
		follow(bind, HealthCareAty.class);
		// The home screen reports on the signed-up account, taken from the user set above.
		assertEquals(OTHER, MApplication.reportUser.getAccount());
	}

	@Test
	public void editingTheProfileSavesItOnTheServer() {
		HealthCareAty home = login(OTHER, PWD);
		home.on_user_info(null);
		Set_UserInfoAty info = follow(home, Set_UserInfoAty.class);
		// These values come from the OTHER account as loaded at login; height and weight are shown
		// with their units.
		assertEquals("Li", shown(info, R.id.nick_name));
		assertEquals(OTHER, shown(info, R.id.user_account));
		assertEquals("1982-03-02", shown(info, R.id.user_borthday));
		assertEquals("160cm", shown(info, R.id.user_height));
		assertEquals("52kg", shown(info, R.id.user_weight));

		info.on_user_name_dialog(null);
		Dialog name = ShadowDialog.getLatestDialog();
		((EditText) name.findViewById(R.id._use_name_text)).setText("Wang");
		name.findViewById(R.id._use_name_btn).performClick();
		info.on_borthday_dialog(null);
		closeDialog(1985 - MIN_YEAR); // only the year: the stored day stays
		assertEquals("1985-03-02", shown(info, R.id.user_borthday));
		info.on_borthday_dialog(null);
		// Month item 10 and day item 19 are zero-based, giving 1985-11-20.
		closeDialog(1985 - MIN_YEAR, 10, 19);
		info.on_height_dialog(null);
		// Digit wheels again: 1, 7, 8 is 178 cm and, below, 0, 7, 0 is 70 kg.
		closeDialog(1, 7, 8);
		info.on_weight_dialog(null);
		closeDialog(0, 7, 0);
		info.on_save_user_info(null);
		// Saving goes to the server, and the test waits for the success toast before logging in
		// again.
		waitToast(info, R.string.save_ok);

		login(OTHER, PWD);
		User me = MApplication.getCurrentUser();
		assertEquals("Wang", me.getNickname());
		assertEquals("1985-11-20", me.getBirdthday());
		assertEquals(178, me.getHeight());
		assertEquals(70, me.getWeight());
	}

	@Test
	public void aProfileWithoutBirthdayIsSavedAndCanBeGivenOne() throws IOException {
		Path accounts = new File(data, "accounts.json").toPath();
		// Empties OTHER's stored birthday and restarts with the edited data, so the login below
		// gets a profile with no birthday.
		Files.writeString(accounts, Files.readString(accounts).replace("\"1982-03-02\"", "\"\""));
		StandIns.start(data);
		HealthCareAty home = login(OTHER, PWD);
		home.on_user_info(null);
		Set_UserInfoAty info = follow(home, Set_UserInfoAty.class);
		info.on_user_name_dialog(null);
		Dialog name = ShadowDialog.getLatestDialog();
		((EditText) name.findViewById(R.id._use_name_text)).setText("Li+Wang");
		// The nickname contains a '+', and it must come back unchanged as the current user's
		// nickname after a profile with an empty birthday is saved.
		name.findViewById(R.id._use_name_btn).performClick();
		info.on_save_user_info(null);
		waitToast(info, R.string.save_ok);
		assertEquals("Li+Wang", MApplication.getCurrentUser().getNickname());
		info.on_borthday_dialog(null);
		// Even with no stored birthday the dialog opens, and 1990 with zero-based month 4 and day
		// 9 is shown as 1990-05-10.
		closeDialog(1990 - MIN_YEAR, 4, 9);
		assertEquals("1990-05-10", shown(info, R.id.user_borthday));
	}

	@Test
	public void anUnsetHeightOrWeightShowsNotSetAndBlocksSaving() throws IOException {
		Path accounts = new File(data, "accounts.json").toPath();
		// Sets OTHER's stored height and weight to "0", which the info screen shows as not_set.
		Files.writeString(accounts, Files.readString(accounts).replace("\"160\"", "\"0\"").replace("\"52\"", "\"0\""));
		StandIns.start(data);
		HealthCareAty home = login(OTHER, PWD);
		home.on_user_info(null);
		Set_UserInfoAty info = follow(home, Set_UserInfoAty.class);
		assertEquals(text(info, R.string.not_set), shown(info, R.id.user_height));
		assertEquals(text(info, R.string.not_set), shown(info, R.id.user_weight));
		info.on_save_user_info(null);
		// Height is checked before weight, so with both unset only height_not_zero is toasted.
		assertEquals(text(info, R.string.height_not_zero), toast());
		info.on_height_dialog(null);
		// An all-zero height from the dialog is refused with the same toast and leaves the field
		// not set.
		closeDialog(0, 0, 0);
		assertEquals(text(info, R.string.height_not_zero), toast());
		assertEquals(text(info, R.string.not_set), shown(info, R.id.user_height));
		info.on_height_dialog(null); // starts at 175 cm
		// Closing without a turn keeps the starting value, so height is now set and saving stops
		// at the weight check.
		closeDialog();
		info.on_save_user_info(null);
		assertEquals(text(info, R.string.weight_not_zero), toast());
	}

	@Test
	public void aNewAvatarIsStoredAndShownAgainAfterARestart() throws IOException {
		HealthCareAty home = login(OTHER, PWD);
		home.on_user_info(null);
		Set_UserInfoAty info = follow(home, Set_UserInfoAty.class);
		pickRedAvatar(info, info.head_img);
		// Waits both for a non-empty avatar value on the current user and for the red picture in
		// the view.
		waitUntil(() -> !MApplication.getCurrentUser().getAvatar().isEmpty() && showsRed(info.head_img));

		// a restart: the process and the picture cache are gone, the saved user and guide flag stay
		MApplication.setUser(null);
		// With the cache dir emptied, the reopened screen cannot reuse a cached copy, so the red
		// picture has to come from the stored avatar.
		for (File f : info.getCacheDir().listFiles())
			f.delete();
		guideSeen();
		// With the guide marked seen and the user saved, StartAty goes straight on to the home
		// screen.
		HealthCareAty again = follow(open(StartAty.class), HealthCareAty.class);
		again.on_user_info(null);
		Set_UserInfoAty reopened = follow(again, Set_UserInfoAty.class);
		waitUntil(() -> showsRed(reopened.head_img));
	}

	@Test
	public void theHealthModelShowsTheUsersLimits() {
		HealthCareAty home = login(ME, PWD);
		home.on_health_info(null);
		Set_HealthAty health = follow(home, Set_HealthAty.class);
		// The limits shown for ME are heart rate 50 to 100 and breathing 12 to 24.
		assertEquals("100", shown(health, R.id.hr_max));
		assertEquals("50", shown(health, R.id.hr_min));
		assertEquals("24", shown(health, R.id.rr_max));
		assertEquals("12", shown(health, R.id.rr_min));
	}
}
