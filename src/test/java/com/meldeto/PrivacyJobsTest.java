/*
 * Tests the four-digit privacy lock. A code set in SettingPrivacy is refused when malformed and
 * saved when valid; CipherActivity then demands it when the app is relaunched through Welcome and
 * again after a screen-off broadcast. The form steps reuse SettingJobsTest's fill, submit and
 * resume helpers. The screen-off check needs the ScreenWatchService built from the start intent
 * Welcome issued; the test destroys it at the end.
 */
package com.meldeto;

import static com.meldeto.SettingJobsTest.fill;
import static com.meldeto.SettingJobsTest.resume;
import static com.meldeto.SettingJobsTest.submit;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;

import com.meldeto.ui.activity.Login.Welcome;
import com.meldeto.ui.activity.MainScreen;
import com.meldeto.ui.activity.setting.CipherActivity;
import com.meldeto.ui.activity.setting.SettingPrivacy;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowToast;

public class PrivacyJobsTest extends AppHarness {

	/**
	 * Order of the lock screen's entry boxes; enterCode fills them in this order, one character
	 * each.
	 */
	private static final int[] DIGITS = { R.id.firstNumEt, R.id.secondNumEt, R.id.thirdNumEt, R.id.fourthNumEt };

	/** Taps the first box and types the four digits, as the user does on the lock screen. */
	private static void enterCode(CipherActivity lock, String code) {
		lock.findViewById(DIGITS[0]).requestFocus();
		// The code needs at least four characters; "2468" puts 2, 4, 6, 8 into the four boxes.
		for (int i = 0; i < 4; i++) ((EditText) lock.findViewById(DIGITS[i])).setText(code.substring(i, i + 1));
		// Idling lets the check queued after the last digit run before the test asserts.
		shadowOf(Looper.getMainLooper()).idle();
	}

	private SettingPrivacy openPrivacy(MainScreen main) {
		main.findViewById(R.id.ms_menu_setting).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		main.findViewById(R.id.setting_privacy_row).performClick();
		return opened(SettingPrivacy.class);
	}

	@Test
	public void lockCodeAskedOnReturnAndAfterScreenOff() throws Exception {
		MainScreen main = signIn("me", new Partner("ta", 0));
		SettingPrivacy privacy = openPrivacy(main);
		privacy.findViewById(R.id.setting_privacy_wakeup_password).performClick();
		assertEquals(View.VISIBLE, privacy.findViewById(R.id.setPrivacyLL).getVisibility());
		fill(privacy, R.id.privacy_first_num, "2");
		fill(privacy, R.id.privacy_second_num, "4");
		fill(privacy, R.id.privacy_third_num, "6");
		// A non-digit in the last box must be rejected with the format error; replacing it with
		// "8" makes 2468 valid.
		fill(privacy, R.id.privacy_fourth_num, "x");
		submit(privacy, R.id.privacy_ok_btn, privacy.getString(R.string.setting_privacy_format_error));
		fill(privacy, R.id.privacy_fourth_num, "8");
		submit(privacy, R.id.privacy_ok_btn, privacy.getString(R.string.setting_privacy_save_success));
		assertTrue(privacy.isFinishing());

		// The app comes back through its launcher: MainScreen asks for the code on create.
		launch(new Intent(app, Welcome.class));
		MainScreen again = opened(MainScreen.class);
		CipherActivity lock = opened(CipherActivity.class);
		enterCode(lock, "1314");
		assertEquals(lock.getString(R.string.cipher_wrong), ShadowToast.getTextOfLatestToast());
		assertFalse(lock.isFinishing());
		enterCode(lock, "2468");
		assertTrue(lock.isFinishing());

		// Welcome also started the screen watch; after the screen goes off the code is asked again.
		Intent watch;
		while (!(watch = shadowOf(app).getNextStartedService()).getComponent().getClassName().endsWith("ScreenWatchService")) ;
		ServiceController<ScreenWatchService> watcher = Robolectric.buildService(ScreenWatchService.class, watch).create();
		// Screen-off is sent only after the watcher is created; resuming MainScreen then brings up
		// the lock again.
		app.sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
		shadowOf(Looper.getMainLooper()).idle();
		resume(again);
		lock = opened(CipherActivity.class);
		enterCode(lock, "2468");
		assertTrue(lock.isFinishing());

		// Unlocked, the user turns the lock off again (no code needed for that).
		openPrivacy(again).findViewById(R.id.setting_privacy_wakeup_password).performClick();
		// Turning the lock off stores false; the default of true makes a missing key fail the
		// check.
		assertFalse(localData().getBoolean("is_open_privacy", true));
		watcher.destroy();
	}
}
