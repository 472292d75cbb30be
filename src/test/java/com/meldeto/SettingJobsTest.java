/*
 * Robolectric tests that drive each settings job from MainScreen's settings tile against a
 * signed-in user with a partner. They check the outcome through the partner's view of the server,
 * local data, toasts, dialogs and system services. The private helpers stand in for Android's
 * plumbing: pick, pickDate and enter drive popups and dialogs, and answer and opened consume
 * started-for-result requests in order. opened stores the request intent in asked, and returnTo
 * delivers the finished screen's result against it, so returnTo must follow the opened call for
 * that screen. MediaScanner is registered before every test.
 */
package com.meldeto;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.Instrumentation;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.os.Vibrator;
import android.view.View;
import android.widget.EditText;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.meldeto.service.cwhttp.TVMClient;
import com.meldeto.ui.Home.DynamicListView;
import com.meldeto.ui.Setting;
import com.meldeto.ui.activity.Login.LoginActivity;
import com.meldeto.ui.activity.MainScreen;
import com.meldeto.ui.activity.chat.CwChat;
import com.meldeto.ui.activity.setting.SettingAbout;
import com.meldeto.ui.activity.setting.SettingAccount;
import com.meldeto.ui.activity.setting.SettingAnni;
import com.meldeto.ui.activity.setting.SettingBindEmail;
import com.meldeto.ui.activity.setting.SettingBindEmail2;
import com.meldeto.ui.activity.setting.SettingBreakUp;
import com.meldeto.ui.activity.setting.SettingChangePassword;
import com.meldeto.ui.activity.setting.SettingLoveData;
import com.meldeto.ui.activity.setting.SettingRebindEmail;
import com.meldeto.ui.activity.setting.SettingSound;
import com.meldeto.ui.activity.setting.SettingTheme;
import com.meldeto.util.EncryptionByMD5;

import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.filter.PacketTypeFilter;
import org.jivesoftware.smack.packet.Message;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowInstrumentation;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowVibrator;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/** The settings jobs, each from the menu's settings tile as MainScreen joins it. */
public class SettingJobsTest extends AppHarness {

	/**
	 * Intent of the last screen opened through opened(Activity, Class, int); returnTo hands the
	 * result back against it, so it must point at the request of the screen that is finishing.
	 */
	private Intent asked;

	@Before
	public void mediaScanner() {
		// Registered before each test under the "media" authority, so resolver calls to that
		// authority reach the stub provider below and do not fail.
		Robolectric.setupContentProvider(MediaScanner.class, "media");
	}

	/** Signs in with a partner and opens the settings page from the menu tile. */
	private MainScreen openSettings(Partner ta) throws Exception {
		// signIn from the harness makes "me" the signed-in user and pairs it with the given
		// partner before the menu tile is tapped.
		MainScreen main = signIn("me", ta);
		main.findViewById(R.id.ms_menu_setting).performClick();
		// The page counts as loaded only once my nickname field shows "me", which means the
		// profile has been filled in.
		waitFor("settings page", () -> "me".equals(text(main, R.id.setting_data_my_nickname)));
		return main;
	}

	private void pick(int button) {
		// Assumes the app has just shown a popup; the button is looked up in that popup's content
		// view, not in the activity.
		PopupWindow p = shadowOf(app).getLatestPopupWindow();
		p.getContentView().findViewById(button).performClick();
	}

	/**
	 * The month is zero-based, as in DatePicker: pickDate(1990, 4, 3) is shown and sent as
	 * "1990-5-3".
	 */
	private void pickDate(int y, int m, int d) {
		DatePickerDialog dialog = (DatePickerDialog) ShadowDialog.getLatestDialog();
		dialog.updateDate(y, m, d);
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// Runs the work the date listener posted, so the screen shows the new date before the test
		// reads it.
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** The platform's media scanner, as far as a camera intent with a file output needs it (targetSdk 22). */
	public static class MediaScanner extends ContentProvider {
		/**
		 * Treats arg as a file path and returns its file Uri under EXTRA_STREAM; the other
		 * overrides store nothing and return null or 0.
		 */
		@Override public Bundle call(String method, String arg, Bundle extras) {
			Bundle b = new Bundle();
			b.putParcelable(Intent.EXTRA_STREAM, Uri.fromFile(new File(arg)));
			return b;
		}
		@Override public boolean onCreate() { return true; }
		@Override public Cursor query(Uri u, String[] p, String s, String[] a, String o) { return null; }
		@Override public String getType(Uri u) { return null; }
		@Override public Uri insert(Uri u, ContentValues v) { return null; }
		@Override public int delete(Uri u, String s, String[] a) { return 0; }
		@Override public int update(Uri u, ContentValues v, String s, String[] a) { return 0; }
	}

	/** Answers the request the activity started last, as the camera, gallery or crop screen would. */
	private void answer(Activity a, int request, Intent data) {
		// Requests come off a queue, so each answer consumes the oldest unanswered one; calls must
		// follow the order in which the screen started them.
		IntentForResult r = shadowOf(a).getNextStartedActivityForResult();
		assertEquals(request, r.requestCode);
		shadowOf(a).receiveResult(r.intent, Activity.RESULT_OK, data);
		// Idling runs the posted work of onActivityResult, such as starting the crop request that
		// the next answer expects.
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static Intent cropped() {
		// A crop result is a 200 by 200 bitmap under the "data" extra, with no Uri.
		return new Intent().putExtra("data", Bitmap.createBitmap(200, 200, Bitmap.Config.ARGB_8888));
	}

	private JSONObject partnerView(Partner ta) {
		try {
			// My own user as the partner's client sees it on the server, so it shows whether an
			// edit reached the server. Checked exceptions become AssertionError so waitFor lambdas
			// can call it.
			return ta.get("page/digest").getJSONObject("data").getJSONObject("mUser");
		} catch (Exception e) {
			throw new AssertionError(e);
		}
	}

	/** The screen the activity opened for a result, checked against the request code, built as Android would. */
	@SuppressWarnings("unchecked")
	private <T extends Activity> T opened(Activity a, Class<T> c, int request) {
		IntentForResult r = shadowOf(a).getNextStartedActivityForResult();
		// Saved before launching so a later returnTo can answer this exact request.
		asked = r.intent;
		assertEquals(c.getName(), r.intent.getComponent().getClassName());
		assertEquals(request, r.requestCode);
		// The screen is built from the real request intent, so extras passed by the caller reach
		// it.
		return (T) launch(r.intent);
	}

	static void fill(Activity a, int id, String text) {
		((EditText) a.findViewById(id)).setText(text);
	}

	/** Taps the button and expects the toast the screen answers with at once. */
	static void submit(Activity a, int button, String toast) {
		a.findViewById(button).performClick();
		// Checks that the toast appeared as soon as the button was tapped, which holds for input
		// checks made before any request goes out.
		assertEquals(toast, ShadowToast.getTextOfLatestToast());
	}

	/** Comes back to MainScreen from a screen it opened, as Android resumes it. */
	static void resume(Activity a) {
		Instrumentation i = ShadowInstrumentation.getInstrumentation();
		// Pausing before resuming makes MainScreen go through onResume again, where it picks up
		// what the closed screen changed.
		i.callActivityOnPause(a);
		i.callActivityOnResume(a);
	}

	private boolean canLogIn(String email, String pw) {
		// A separate client, with a preferences file named from the password, asks the server
		// directly whether these credentials are accepted; the password is hashed with
		// EncryptionByMD5, as the app hashes it.
		TVMClient c = new TVMClient(app.getSharedPreferences("check" + pw, Context.MODE_PRIVATE), "api.service.example", "youmeonly", false);
		return c.login(email, EncryptionByMD5.generatePassword(pw)).requestWasSuccessful();
	}

	/** Hands the finished screen's result back to the activity that opened it for one, as Android does. */
	private void returnTo(Activity a, Activity done) {
		// Only a finished screen has a final result code and intent to hand back.
		assertTrue(done.isFinishing());
		shadowOf(a).receiveResult(asked, shadowOf(done).getResultCode(), shadowOf(done).getResultIntent());
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Types into the dialog_edittext dialog shown last and confirms it. */
	private static void enter(String text) {
		// The dialog's field is looked up by the dialog_et id inside the dialog and not in the
		// activity.
		AlertDialog d = (AlertDialog) ShadowDialog.getLatestDialog();
		((EditText) d.findViewById(R.id.dialog_et)).setText(text);
		d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void editBothProfiles() throws Exception {
		Partner ta = new Partner("ta", 0);
		MainScreen main = openSettings(ta);
		((EditText) main.findViewById(R.id.setting_data_my_nickname)).setText("me2");
		((EditText) main.findViewById(R.id.setting_data_ta_nickname)).setText("ta2");
		// In the partner's gender popup, the avatar_take_photo button makes the choice that the
		// last assertion reads back as gender 1.
		main.findViewById(R.id.setting_data_ta_gender).performClick();
		pick(R.id.avatar_take_photo);
		main.findViewById(R.id.setting_data_my_birthday).performClick();
		// Month index 4 is May, so the partner should see "1990-5-3".
		pickDate(1990, 4, 3);
		main.findViewById(R.id.setting_save_personal_information).performClick();
		// Both fields are read from the partner's page/digest, and the wait retries until the save
		// has reached the server.
		waitFor("partner sees my profile", () -> "me2".equals(partnerView(ta).optString("name"))
				&& "1990-5-3".equals(partnerView(ta).optString("birthday")));
		// the partner's profile goes out in a second request, after mine
		JSONObject[] self = new JSONObject[1];
		// The one-element array carries the last response out of the lambda, so gender can be
		// checked after the wait.
		waitFor("my partner's profile", () -> {
			try {
				self[0] = ta.get("set/digest").getJSONObject("data").getJSONObject("user");
			} catch (Exception e) {
				throw new AssertionError(e);
			}
			return "ta2".equals(self[0].optString("name"));
		});
		assertEquals(1, self[0].getInt("gender"));
	}

	@Test
	public void editSignatureReachesThePartner() throws Exception {
		Partner ta = new Partner("ta", 0);
		MainScreen main = openSettings(ta);
		// The signature field takes focus first, as a user's tap would give it.
		main.findViewById(R.id.setting_signature).requestFocus();
		fill(main, R.id.setting_signature, "miss you");
		// With the signature focused, this button submits the mood. In accountShowsAndRelogsIn the
		// same button, with no field focused, opens the account screen instead.
		main.findViewById(R.id.setting_edit).performClick();
		waitFor("partner sees my signature", () -> {
			try {
				// The partner reads my signature as "mood" in its digest.
				return "miss you".equals(ta.get("digest").getJSONObject("data").optString("mood"));
			} catch (Exception e) {
				throw new AssertionError(e);
			}
		});
	}

	@Test
	public void changeBothAvatars() throws Exception {
		Partner ta = new Partner("ta", 0);
		MainScreen main = openSettings(ta);
		main.findViewById(R.id.setting_head_me_avatar_iv).performClick();
		pick(R.id.avatar_album);
		// An album pick is answered in two steps, the content Uri first and then the crop result.
		answer(main, Setting.RESULT_FROM_CONTENT, new Intent().setData(picture(new File(app.getCacheDir(), "g.png"))));
		answer(main, Setting.RESULT_FROM_CROP, cropped());
		waitFor("avatar toast", () -> "更新头像成功".equals(ShadowToast.getTextOfLatestToast()));
		// A non-empty headUrl in the partner's view shows the upload reached the server.
		assertTrue(partnerView(ta).getString("headUrl").length() > 0);

		main.findViewById(R.id.setting_head_ta_avatar_iv).performClick();
		pick(R.id.avatar_take_photo);
		// A camera result carries no data, so the picture has to be on disk at this path before
		// the camera request is answered with null.
		picture(new File(systemInfos().getLocalFilePath(), "CwAvatar.png"));
		answer(main, Setting.RESULT_FROM_CAMERA, null);
		answer(main, Setting.RESULT_FROM_CROP, cropped());
		waitFor("partner's avatar on the server", () -> {
			try {
				return ta.get("set/digest").getJSONObject("data").getJSONObject("user").getString("headUrl").length() > 0;
			} catch (Exception e) {
				throw new AssertionError(e);
			}
		});
	}

	@Test
	public void accountShowsAndRelogsIn() throws Exception {
		MainScreen main = openSettings(new Partner("ta", 0));
		main.findViewById(R.id.setting_edit).performClick();
		// The account screen is opened with the UPDATE_AVATAR request code.
		SettingAccount account = opened(main, SettingAccount.class, Setting.UPDATE_AVATAR);
		assertEquals("me", text(account, R.id.setting_account_tv));
		// No email is bound yet, so the email row shows the setting_null string.
		assertEquals(account.getString(R.string.setting_null), text(account, R.id.setting_bind_email_tv));
		account.findViewById(R.id.setting_account_relogin_btn).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		// Signing in again closes both screens, starts LoginActivity and clears the stored
		// password to "".
		assertTrue(main.isFinishing());
		assertTrue(account.isFinishing());
		assertEquals(LoginActivity.class.getName(), nextStarted().getComponent().getClassName());
		assertEquals("", localData().getMyPassWord());
	}

	@Test
	public void bindRebindEmailAndChangePassword() throws Exception {
		Partner ta = new Partner("ta", 0);
		MainScreen main = openSettings(ta);
		main.findViewById(R.id.setting_bind_email_btn).performClick();
		SettingBindEmail bind = opened(SettingBindEmail.class);
		// Each tap checks one field, in this order: email, password, confirmation, then whether
		// the two passwords match. The toast names the first failing field.
		submit(bind, R.id.setting_bind_email_btn, "请输入邮箱");
		fill(bind, R.id.setting_email_et, "me@example.com");
		submit(bind, R.id.setting_bind_email_btn, "请输入密码");
		fill(bind, R.id.setting_password_et, "pw1");
		submit(bind, R.id.setting_bind_email_btn, "请输入确认密码");
		fill(bind, R.id.setting_password_check_et, "pw2");
		submit(bind, R.id.setting_bind_email_btn, "请确保两次输入的密码相同");
		fill(bind, R.id.setting_password_check_et, "pw1");
		bind.findViewById(R.id.setting_bind_email_btn).performClick();
		waitFor("email bound", () -> "绑定邮箱成功".equals(ShadowToast.getTextOfLatestToast()) && bind.isFinishing());
		// The bound email and password are checked by signing in with them on the server, not by
		// reading the screen.
		assertTrue(canLogIn("me@example.com", "pw1"));

		// MainScreen has to resume to show the bound email, and that row then opens the
		// bound-email screen instead.
		resume(main);
		main.findViewById(R.id.setting_bind_email_text).performClick();
		SettingBindEmail2 hub = opened(SettingBindEmail2.class);
		assertEquals("me@example.com", text(hub, R.id.setting_email_et));
		hub.findViewById(R.id.setting_bind_email_btn).performClick();
		SettingRebindEmail rebind = opened(SettingRebindEmail.class);
		fill(rebind, R.id.setting_email_et, "me2@example.com");
		rebind.findViewById(R.id.setting_bind_email_btn).performClick();
		waitFor("email rebound", () -> rebind.isFinishing());
		// After the rebind, the partner's copy of my profile carries the new email.
		assertEquals("me2@example.com", partnerView(ta).getString("email"));

		resume(main);
		assertEquals("me2@example.com", text(main, R.id.setting_bind_email_text));
		main.findViewById(R.id.setting_bind_email_text).performClick();
		opened(SettingBindEmail2.class).findViewById(R.id.setting_change_password).performClick();
		SettingChangePassword change = opened(SettingChangePassword.class);
		// On the change-password screen the email field takes the old password. "wrong" is refused
		// by the server, and "pw1" is accepted later.
		fill(change, R.id.setting_email_et, "wrong");
		fill(change, R.id.setting_password_et, "pw3");
		fill(change, R.id.setting_password_check_et, "pw4");
		submit(change, R.id.setting_bind_email_btn, "请确保两次输入的密码相同");
		fill(change, R.id.setting_password_check_et, "pw3");
		change.findViewById(R.id.setting_bind_email_btn).performClick();
		// The server refuses the wrong old password after the request, so the test waits for the
		// toast and does not use submit.
		waitFor("refusal", () -> "修改密码失败，您可以再尝试一次".equals(ShadowToast.getTextOfLatestToast()));
		fill(change, R.id.setting_email_et, "pw1");
		change.findViewById(R.id.setting_bind_email_btn).performClick();
		waitFor("password changed", () -> "修改成功".equals(ShadowToast.getTextOfLatestToast()) && change.isFinishing());
		assertTrue(canLogIn("me2@example.com", "pw3"));
		// The old password must stop working after the change.
		assertFalse(canLogIn("me2@example.com", "pw1"));
	}

	@Test
	public void loveDataUploadedOnReturn() throws Exception {
		Partner ta = new Partner("ta", 0);
		MainScreen main = openSettings(ta);
		// The settings page loads the stored love profile first (page/digest), as the user would wait for.
		waitFor("the love profile", () -> localData().getString("love_date", null) != null);
		main.findViewById(R.id.setting_love_data_row).performClick();
		SettingLoveData love = opened(main, SettingLoveData.class, Setting.SETTING_LOVE_DATA);
		// The love-data request is kept so its result can be handed back once that screen
		// finishes.
		Intent toLoveData = asked;
		love.findViewById(R.id.setting_date_time_row).performClick();
		// Month index 1 is February: 2020, 1, 14 shows as "2020-2-14".
		pickDate(2020, 1, 14);
		assertEquals("2020-2-14", text(love, R.id.setting_first_confirm_value));
		love.findViewById(R.id.setting_love_distance_row).performClick();
		// setting_distance_1 is the choice that reaches the server as distance 2.
		pick(R.id.setting_distance_1);
		assertEquals(love.getString(R.string.love_data_distance_1), text(love, R.id.setting_distance_value));
		love.findViewById(R.id.setting_love_relation_row).performClick();
		pick(R.id.setting_relation_2);
		// Choosing relation 2 starts SettingAnni for a result. The test only checks which screen
		// was asked for and never answers it.
		assertEquals(SettingAnni.class.getName(), shadowOf(love).getNextStartedActivityForResult().intent.getComponent().getClassName());

		// Switches to the personal part of the screen, where the pet name and birthday rows are.
		love.findViewById(R.id.personal_data_btn).performClick();
		love.findViewById(R.id.setting_mypetname_tablerow).performClick();
		enter("honey");
		love.findViewById(R.id.setting_birthday_tablerow).performClick();
		pickDate(1991, 1, 3);
		// 3 February 1991 falls in Aquarius, and the screen works out this sign from the picked
		// birthday.
		assertEquals("水瓶座", text(love, R.id.setting_constellation_value));
		love.findViewById(R.id.setting_cancel_btn).performClick();
		asked = toLoveData;
		// The upload happens only after the result reaches MainScreen, which is why the server is
		// checked after returnTo.
		returnTo(main, love);
		JSONObject[] seen = new JSONObject[1];
		// Waits until relation is 2 and keeps the page it saw, so every field below is read from
		// the same response.
		waitFor("love data on the server", () -> (seen[0] = ta.get("page/digest").optJSONObject("data")).optInt("relation") == 2);
		JSONObject page = seen[0];
		assertEquals("honey", page.getJSONObject("mUser").getString("name"));
		assertEquals("1991-2-3", page.getJSONObject("mUser").getString("birthday"));
		assertEquals(2, page.getInt("distance"));
		assertEquals(2, page.getInt("relation"));
		assertEquals("2020-2-14", page.getString("love_date"));
	}

	@Test
	public void themeColourAndBackgroundsReachHomeAndChat() throws Exception {
		MainScreen main = openSettings(new Partner("ta", 0));
		main.findViewById(R.id.setting_theme_row).performClick();
		SettingTheme theme = opened(SettingTheme.class);
		theme.findViewById(R.id.setting_theme_boy_color).performClick();
		assertEquals(View.VISIBLE, theme.findViewById(R.id.setting_theme_boy_color_check).getVisibility());

		theme.findViewById(R.id.setting_select_dongtai_image).performClick();
		pick(R.id.avatar_album);
		// Request 102 is the album pick for the home background.
		answer(theme, 102, new Intent().setData(picture(new File(app.getCacheDir(), "home.png"))));
		waitFor("home background saved", () -> "设置背景成功".equals(ShadowToast.getTextOfLatestToast()));
		// Both background jobs show the same toast text, so the count taken here lets the next
		// wait notice the second toast.
		int toasts = ShadowToast.shownToastCount();
		theme.findViewById(R.id.setting_select_chat_image).performClick();
		pick(R.id.avatar_take_photo);
		// As with the avatar, the camera answer carries no data, and the screen reads the picture
		// from this file.
		picture(new File(systemInfos().getLocalFilePath(), "temp_background.png"));
		answer(theme, 101, null);
		waitFor("chat background saved", () -> ShadowToast.shownToastCount() > toasts);
		assertEquals("设置背景成功", ShadowToast.getTextOfLatestToast());
		theme.findViewById(R.id.setting_cancel_btn).performClick();

		// MainScreen applies the chosen colour and home background when it resumes.
		resume(main);
		int boy = main.getResources().getColor(R.color.boy_bg_color);
		assertEquals(boy, ((ColorDrawable) main.findViewById(R.id.home_titlebar).getBackground()).getColor());
		String homeBg = localData().getString("dongtai_background", "");
		Bitmap head = ((BitmapDrawable) ((DynamicListView) main.findViewById(R.id.home_dongtai_lv)).getHeadView().getBackground()).getBitmap();
		// The home list's header shows the saved file, checked by comparing the decoded file's
		// height with the header bitmap's height.
		assertEquals(BitmapFactory.decodeFile(homeBg).getHeight(), head.getHeight());

		main.findViewById(R.id.ms_menu_chat).performClick();
		// The chat screen, opened from the menu, should show the same colour and have a bitmap
		// background.
		CwChat chat = opened(CwChat.class);
		assertEquals(boy, ((ColorDrawable) chat.findViewById(R.id.chat_header).getBackground()).getColor());
		assertTrue(chat.findViewById(R.id.chat_lv).getBackground() instanceof BitmapDrawable);
	}

	@Test
	public void soundSettingsAndPreview() throws Exception {
		MainScreen main = openSettings(new Partner("ta", 0));
		main.findViewById(R.id.setting_sound_row).performClick();
		SettingSound sound = opened(SettingSound.class);
		ToggleButton soundOn = (ToggleButton) sound.findViewById(R.id.setting_message_sound_toggle);
		// The message sound is on before anything is chosen.
		assertTrue(soundOn.isChecked());
		sound.findViewById(R.id.setting_message_sound_tablerow).performClick();
		// A picker result with no picked Uri means silence: the toggle turns off and the name
		// shows "无".
		answer(sound, 0, new Intent());
		assertFalse(soundOn.isChecked());
		assertEquals("无", text(sound, R.id.setting_message_sound_name));

		Uri ding = Uri.parse("content://media/internal/audio/media/42");
		// Registers the media info for this Uri with ShadowMediaPlayer, so playing it as a preview
		// works.
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(app, ding), new ShadowMediaPlayer.MediaInfo(500, 0));
		sound.findViewById(R.id.setting_message_sound_tablerow).performClick();
		answer(sound, 0, new Intent().putExtra(RingtoneManager.EXTRA_RINGTONE_PICKED_URI, ding));
		assertTrue(soundOn.isChecked());
		assertEquals("42", text(sound, R.id.setting_message_sound_name));
		// The picked Uri is stored as a string under message_sound_path.
		assertEquals(ding.toString(), localData().getString("message_sound_path", ""));

		sound.findViewById(R.id.setting_message_vibration_toggle).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		ShadowVibrator vibrator = shadowOf((Vibrator) app.getSystemService(Context.VIBRATOR_SERVICE));
		// Turning vibration on vibrates once as a preview, and the shadow vibrator records the
		// pattern.
		assertArrayEquals(new long[] { 200, 200, 200, 300 }, vibrator.getPattern());
	}

	@Test
	public void breakUpAndCancel() throws Exception {
		Partner ta = new Partner("ta", 0);
		// The partner's listener adds messages on the XMPP thread while the test reads them, so a
		// list that allows that is used.
		List<String> heard = new CopyOnWriteArrayList<String>();
		XMPPConnection taXmpp = ta.xmpp(p -> heard.add(((Message) p).getBody()), new PacketTypeFilter(Message.class));
		MainScreen main = openSettings(ta);
		main.findViewById(R.id.setting_relation_row).performClick();
		// SettingBreakUp is opened with MainScreen.FROM_SETTING_BREAKUP as the request code.
		SettingBreakUp breakUp = opened(main, SettingBreakUp.class, MainScreen.FROM_SETTING_BREAKUP);
		assertTrue(text(breakUp, R.id.setting_breakup_tv).contains("ta"));
		breakUp.findViewById(R.id.setting_initiative_break_up).performClick();
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		waitFor("break-up sent", () -> breakUp.isFinishing());
		assertEquals(breakUp.getString(R.string.breakup_success), ShadowToast.getTextOfLatestToast());
		// Handing the result to MainScreen sets the page status to 2 and shows the countdown
		// popup.
		returnTo(main, breakUp);
		assertEquals(2, systemInfos().getPageInfo().getStatus());
		PopupWindow countdown = shadowOf(app).getLatestPopupWindow();
		assertTrue(countdown.isShowing());
		assertTrue(((TextView) countdown.getContentView().findViewById(R.id.breakup_time)).getText().length() > 0);
		// The partner receives a message starting with the break-up tag; any text after the tag is
		// not checked.
		waitFor("partner told", () -> heard.stream().anyMatch(b -> b != null && b.startsWith("<QBYBREAKUP/>")));

		countdown.getContentView().findViewById(R.id.breakup_cancel).performClick();
		waitFor("break-up cancelled", () -> !countdown.isShowing());
		assertEquals(main.getString(R.string.breakup_cancel), ShadowToast.getTextOfLatestToast());
		// Cancelling puts the page status back to 1 and tells the partner with the cancel tag.
		assertEquals(1, systemInfos().getPageInfo().getStatus());
		waitFor("partner told of the cancel", () -> heard.contains("<QBYBREAKUP_CANCEL/>"));
		// The partner's XMPP connection is closed at the end through the harness.
		hangUp(taXmpp);
	}

	@Test
	public void aboutShowsVersionAndNoUpdate() throws Exception {
		MainScreen main = openSettings(new Partner("ta", 0));
		main.findViewById(R.id.setting_about_row).performClick();
		SettingAbout about = opened(SettingAbout.class);
		assertTrue(text(about, R.id.setting_about_version).endsWith(" 1.0"));
		about.findViewById(R.id.setting_about_update).performClick();
		// The dialog shows while the update check is pending.
		assertTrue(ShadowDialog.getLatestDialog().isShowing());
		shadowOf(Looper.getMainLooper()).idle();
		// Idling runs the check, which closes the dialog and reports by toast that the app is up
		// to date.
		assertFalse(ShadowDialog.getLatestDialog().isShowing());
		assertEquals(about.getString(R.string.setting_latest_update), ShadowToast.getTextOfLatestToast());
	}
}
