/*
 * Robolectric tests of the family screen FriendAty, run with the data folder passed to
 * StandIns.start. The two accounts ME and OTHER invite, accept, refuse, rename and delete each
 * other through the real dialogs and list rows. Helpers build on one another: family logs in and
 * waits for the list, invite and send drive the add and message dialogs, message opens a received
 * message, befriend joins the two accounts, and swipe drags a row open. Results are read back from
 * views, toasts, StandIns.family and StandIns.requests.
 */
package com.ralnonia.healthcare;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.ralnonia.healthcare.obj.User;
import com.ralnonia.healthcare.standin.StandIns;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

/** Family jobs: list, invite, accept or refuse a request, edit a remark, delete a member, view a member's data. */
public class FamilyJobsTest extends JobTest {

	/** The member (OTHER, "Li") gets an avatar and a report for last night with sleep grade 65. */
	@Before
	public void giveTheMemberAnAvatarAndAReport() throws IOException {
		// Reuses a bundled news image as OTHER's avatar file.
		File avatar = new File(data, "upload/avatar/li.png");
		avatar.getParentFile().mkdirs();
		Files.copy(new File(data, "static/news/1.png").toPath(), avatar.toPath());
		// Parses accounts.json, points OTHER's avatar at the copied file and writes the file back.
		JsonObject accounts = JsonParser.parseString(Files.readString(new File(data, "accounts.json").toPath())).getAsJsonObject();
		accounts.getAsJsonObject(OTHER).addProperty("avatar", "upload/avatar/li.png");
		Files.writeString(new File(data, "accounts.json").toPath(), accounts.toString());
		// Takes ME's first report as a template for OTHER's only report.
		JsonObject report = JsonParser.parseString(Files.readString(new File(data, "reports/" + ME + ".json").toPath()))
				.getAsJsonArray().get(0).getAsJsonObject();
		// Sets the start and end so the report spans one night.
		report.addProperty("starttime", day(2) + " 23:00:00");
		report.addProperty("endtime", day(1) + " 07:00:00");
		// Grade 65 is the value the tests map to icon_general_mini and sleep_center.
		report.getAsJsonObject("text").getAsJsonObject("grade").addProperty("sleep", 65);
		JsonArray reports = new JsonArray();
		reports.add(report);
		Files.writeString(new File(data, "reports/" + OTHER + ".json").toPath(), reports.toString());
		// StandIns.start is called only after every file edit above is written.
		StandIns.start(data);
	}

	/** Logs account in and opens the family list from the home screen, once it has loaded. */
	static FriendAty family(String account) {
		HealthCareAty home = login(account, PWD);
		home.findViewById(R.id.btn_firend).performClick();
		FriendAty f = follow(home, FriendAty.class);
		// The list counts as loaded once the loading notice is gone and at least one row exists.
		waitUntil(() -> f.findViewById(R.id.lazz_notify).getVisibility() == View.GONE && list(f).getChildCount() > 0);
		return f;
	}

	static ListView list(FriendAty f) {
		return (ListView) f.findViewById(R.id.example_lv_list);
	}

	static String title(FriendAty f, int row) {
		// row is a child index of the ListView, which matches the adapter position only while the
		// list is unscrolled.
		return ((TextView) list(f).getChildAt(row).findViewById(R.id.example_row_tv_title)).getText().toString();
	}

	static int face(FriendAty f, int row) {
		// Identifies the face by the resource id its drawable was created from, read through the
		// Robolectric shadow.
		return shadowOf(((ImageView) list(f).getChildAt(row).findViewById(R.id.example_row_iv_var)).getDrawable()).getCreatedFromResId();
	}

	/** Types number into the add dialog and confirms; returns the dialog then on top. */
	static Dialog invite(FriendAty f, String number) {
		// Opens the add dialog with a null View, as a tap would.
		f.on_friend_add_dialog(null);
		Dialog d = ShadowDialog.getLatestDialog();
		((EditText) d.findViewById(R.id._use_name_text)).setText(number);
		d.findViewById(R.id._use_name_btn).performClick();
		// Returns the latest dialog. When the number is accepted, that is the message dialog.
		return ShadowDialog.getLatestDialog();
	}

	/** Sends msg from the message dialog d and waits for the answer; returns the status line. */
	static String send(Dialog d, String msg) {
		((EditText) d.findViewById(R.id._send_msg_text)).setText(msg);
		d.findViewById(R.id._send_msg_btn).performClick();
		TextView status = (TextView) d.findViewById(R.id.cmd_text_title);
		// The status shows send_confirmation while waiting, so any other text is the answer.
		waitUntil(() -> !status.getText().toString().equals(d.getContext().getString(R.string.send_confirmation)));
		return status.getText().toString();
	}

	/** Taps the blinking message button and returns row i of the message list. */
	static View message(FriendAty f, int i) {
		// The message button must be visible, meaning a message is waiting.
		assertEquals(View.VISIBLE, f.findViewById(R.id.btn_msg).getVisibility());
		f.findViewById(R.id.btn_msg).performClick();
		ListView l = (ListView) ShadowDialog.getLatestDialog().findViewById(R.id.friend_msg_listview);
		// Builds the row straight from the adapter rather than from laid-out children.
		return l.getAdapter().getView(i, null, l);
	}

	static String says(View message) {
		return ((TextView) message.findViewById(R.id._msg_info_context)).getText().toString();
	}

	/** ME asks OTHER to join the family and OTHER agrees; returns ME's family list opened afterwards. */
	static FriendAty befriend() {
		send(invite(family(ME), OTHER), "hi");
		// OTHER accepts with the second button. The refusal test uses the first.
		message(family(OTHER), 0).findViewById(R.id._msg_list_item2).performClick();
		// Waits until OTHER's family holds ME before reopening ME's list.
		waitUntil(() -> StandIns.family(OTHER).containsKey(ME));
		return family(ME);
	}

	/** Drags row open from right to left, as a finger does, uncovering its remark and delete buttons. */
	static View swipe(FriendAty f, int row) {
		ListView l = list(f);
		View v = l.getChildAt(row);
		// drag takes positions as fractions of the list's size. This is the vertical middle of the
		// row.
		float y = (v.getTop() + v.getHeight() / 2f) / l.getHeight();
		// Drags from 90% to 20% of the width, which is far enough to open the row.
		drag(l, 0.9f, y, 0.2f, y);
		// FriendAty keeps 40% of the front showing, so the front moves 60% left over the back
		assertEquals(-0.6f * l.getWidth(), v.findViewById(R.id.front).getTranslationX(), 2f);
		return v;
	}

	@Test
	public void anInvitationReachesTheOtherAccount() {
		FriendAty mine = family(ME);
		Dialog d = invite(mine, OTHER);
		assertEquals(text(mine, R.string.send_ok), send(d, "hi"));
		assertEquals(text(mine, R.string.send_ok), toast());
		// A successful send shows send_ok in the status line and as a toast, then closes the
		// dialog.
		assertFalse(d.isShowing());

		FriendAty theirs = family(OTHER);
		View request = message(theirs, 0);
		// The request row shows the sender's account and the add_your_as_friend text.
		assertEquals(ME, ((TextView) request.findViewById(R.id._msg_user_name)).getText().toString());
		assertEquals(text(theirs, R.string.add_your_as_friend), says(request));
	}

	@Test
	public void acceptingListsEachOtherWithNameAvatarAndSleepFace() {
		FriendAty mine = befriend();
		assertEquals(text(mine, R.string.agree_request), says(message(mine, 0)));
		// Own row first, marked by me_text, and the member second without it.
		assertEquals(2, list(mine).getChildCount());
		assertEquals("Zhang", title(mine, 0));
		assertEquals(View.VISIBLE, list(mine).getChildAt(0).findViewById(R.id.me_text).getVisibility());
		assertEquals(R.drawable.icon_none_mini, face(mine, 0));
		assertEquals("Li", title(mine, 1));
		assertEquals(View.GONE, list(mine).getChildAt(1).findViewById(R.id.me_text).getVisibility());
		// The member's grade of 65 shows icon_general_mini. The own row shows icon_none_mini.
		assertEquals(R.drawable.icon_general_mini, face(mine, 1));
		// The avatar loads asynchronously, so the test waits for a bitmap that did not come from
		// user_default_avar.
		waitUntil(() -> { // the member's picture, not the default one
			BitmapDrawable avatar = (BitmapDrawable) ((ImageView) list(mine).getChildAt(1).findViewById(R.id.example_row_iv_image)).getDrawable();
			return avatar.getBitmap() != null && shadowOf(avatar).getCreatedFromResId() != R.drawable.user_default_avar;
		});

		// OTHER's list holds ME as its second row.
		assertEquals("Zhang", title(family(OTHER), 1));
	}

	@Test
	public void refusingARequestTellsTheRequesterAndListsNoOne() {
		send(invite(family(ME), OTHER), "hi");
		message(family(OTHER), 0).findViewById(R.id._msg_list_item1).performClick();
		// Refusal empties OTHER's pending requests, and ME then gets rejected_request and keeps
		// only the own row.
		waitUntil(() -> StandIns.requests(OTHER).isEmpty());

		FriendAty mine = family(ME);
		assertEquals(text(mine, R.string.rejected_request), says(message(mine, 0)));
		assertEquals(1, list(mine).getChildCount());
	}

	@Test
	public void theInviteDialogTurnsAwayWrongNumbersAndEmptyMessages() {
		FriendAty mine = befriend();
		// Four numbers are refused locally in turn: empty, too short, the user's own number, and
		// an existing member.
		invite(mine, "");
		assertEquals(text(mine, R.string.input_phone), toast());
		invite(mine, "12345");
		assertEquals(text(mine, R.string.input_phone_error), toast());
		invite(mine, ME);
		assertEquals(text(mine, R.string.not_themselves_as_friends), toast());
		invite(mine, OTHER);
		assertEquals(text(mine, R.string.is_your_friend), toast());

		// An accepted unregistered number opens the message dialog. An empty message is refused,
		// and sending gets user_exist with the dialog left open.
		Dialog d = invite(mine, "13700000000");
		d.findViewById(R.id._send_msg_btn).performClick();
		assertEquals(text(mine, R.string.just_say), toast());
		assertEquals(text(mine, R.string.user_exist), send(d, "hi"));
		assertTrue(d.isShowing());
	}

	@Test
	public void aMembersRemarkIsEditedAndABlankOneRefused() {
		FriendAty mine = befriend();
		swipe(mine, 1).findViewById(R.id.example_row_b_action_2).performClick();
		Dialog d = ShadowDialog.getLatestDialog();
		EditText remark = (EditText) d.findViewById(R.id._use_name_text);
		// A remark of only a space is refused and the dialog stays open. The refusal toast is
		// compared with a fixed string, not a resource.
		remark.setText(" ");
		d.findViewById(R.id._use_name_btn).performClick();
		assertEquals("备注不能为空", toast());
		assertTrue(d.isShowing());

		remark.setText("Mum");
		d.findViewById(R.id._use_name_btn).performClick();
		waitUntil(() -> "Mum".equals(StandIns.family(ME).get(OTHER)));
		// The row title becomes the remark followed by the member's nickname in parentheses.
		assertEquals("Mum(Li)", title(mine, 1));
	}

	@Test
	public void aDeletedMemberLeavesTheListOnBothSides() {
		FriendAty mine = befriend();
		// The third row button deletes the member. The test waits for the row to go and for both
		// family maps to be empty.
		swipe(mine, 1).findViewById(R.id.example_row_b_action_3).performClick();
		waitUntil(() -> list(mine).getChildCount() == 1);
		waitUntil(() -> StandIns.family(ME).isEmpty());
		assertTrue(StandIns.family(OTHER).isEmpty());
	}

	@Test
	public void tappingAMemberShowsTheirDataUntilBack() {
		FriendAty mine = befriend();
		list(mine).getChildAt(1).findViewById(R.id.example_row_tv_title).performClick();
		HealthCareAty theirs = follow(mine, HealthCareAty.class);
		// Opening a member swaps MApplication.reportUser to that member before HealthCareAty shows
		// the data.
		assertEquals(OTHER, MApplication.reportUser.getAccount());
		TextView verdict = (TextView) theirs.findViewById(R.id.tv_pingjia);
		// With sleep grade 65, the verdict reads sleep_center.
		waitUntil(() -> verdict.getText().toString().equals(text(theirs, R.string.sleep_center)));
		assertEquals(View.VISIBLE, theirs.findViewById(R.id.btn_back).getVisibility());

		theirs.findViewById(R.id.btn_back).performClick();
		assertTrue(theirs.isFinishing());
		// on_back_btn puts the report user back to the current user and finishes the family
		// screen.
		mine.on_back_btn(null);
		assertSame(MApplication.getCurrentUser(), MApplication.reportUser);
		assertTrue(mine.isFinishing());
	}

	@Test
	public void aNonNumericSleepGradeShowsNoFace() throws IOException {
		String reports = Files.readString(new File(data, "reports/" + OTHER + ".json").toPath());
		// Replaces the numeric grade with the string "null", so the member's face falls back to
		// icon_none_mini.
		Files.writeString(new File(data, "reports/" + OTHER + ".json").toPath(), reports.replace("\"sleep\":65", "\"sleep\":\"null\""));
		FriendAty mine = befriend();
		assertEquals(R.drawable.icon_none_mini, face(mine, 1));
	}

	@Test
	public void aUserStoredWithoutAvatarSeesTheList() {
		// A user with only account and nickname set, placed straight into MApplication, still gets
		// a list with the own row.
		User me = new User(); // as kept from an earlier start, before the login's answer
		me.setAccount(ME);
		me.setNickname("Zhang");
		MApplication.setUser(me);
		MApplication.reportUser = me;
		FriendAty f = open(FriendAty.class);
		waitUntil(() -> f.findViewById(R.id.lazz_notify).getVisibility() == View.GONE && list(f).getChildCount() == 1);
	}

	@Test
	public void leavingTheListStopsTheMessageButtonsBlinking() {
		HealthCareAty home = login(ME, PWD);
		home.findViewById(R.id.btn_firend).performClick();
		// Keeps the controller so the test can drive the screen's lifecycle.
		ActivityController<FriendAty> screen = followKept(home, FriendAty.class);
		screen.pause().stop().destroy();
		// After destroy, no message with what 0 may remain queued on the screen's handler.
		assertFalse(screen.get().handler.hasMessages(0));
	}

	@Test
	public void aFailedLoadOffersARetry() throws IOException {
		HealthCareAty home = login(ME, PWD);
		// StandIns is stopped before the list opens, so the load fails with network_slow and no
		// rows. Restarting StandIns and tapping the notice reloads the list.
		StandIns.stop();
		home.findViewById(R.id.btn_firend).performClick();
		FriendAty f = follow(home, FriendAty.class);
		TextView notice = (TextView) f.findViewById(R.id.lazz_notify);
		waitUntil(() -> notice.getText().toString().equals(text(f, R.string.network_slow)));
		assertEquals(0, list(f).getChildCount());

		StandIns.start(data);
		notice.performClick();
		waitUntil(() -> notice.getVisibility() == View.GONE && list(f).getChildCount() == 1);
	}
}
