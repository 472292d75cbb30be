package com.meldeto;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.view.View;
import android.widget.EditText;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.meldeto.ui.activity.MainScreen;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

public class SettingJobsTest extends AppHarness {

	@org.junit.Before public void log() { org.robolectric.shadows.ShadowLog.stream = System.out; } // TEMP

	/** Signs in with a partner and opens the settings page from the menu tile. */
	private MainScreen openSettings(Partner ta) throws Exception {
		MainScreen main = signIn("me", ta);
		main.findViewById(R.id.ms_menu_setting).performClick();
		waitFor("settings page", () -> "me".equals(text(main, R.id.setting_data_my_nickname)));
		return main;
	}

	private static String text(android.app.Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	private void pick(int button) {
		PopupWindow p = shadowOf(app).getLatestPopupWindow();
		p.getContentView().findViewById(button).performClick();
	}

	private void pickDate(int y, int m, int d) {
		DatePickerDialog dialog = (DatePickerDialog) ShadowDialog.getLatestDialog();
		dialog.updateDate(y, m, d);
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(android.os.Looper.getMainLooper()).idle();
	}

	@Test
	public void editBothProfiles() throws Exception {
		Partner ta = new Partner("ta", 0);
		MainScreen main = openSettings(ta);
		((EditText) main.findViewById(R.id.setting_data_my_nickname)).setText("me2");
		((EditText) main.findViewById(R.id.setting_data_ta_nickname)).setText("ta2");
		main.findViewById(R.id.setting_data_ta_gender).performClick();
		pick(R.id.avatar_take_photo);
		main.findViewById(R.id.setting_data_my_birthday).performClick();
		pickDate(1990, 4, 3);
		main.findViewById(R.id.setting_save_personal_information).performClick();
		waitFor("partner sees my profile", () -> {
			try {
				JSONObject me = ta.get("page/digest").getJSONObject("data").getJSONObject("mUser");
				return "me2".equals(me.getString("name")) && "1990-5-3".equals(me.getString("birthday"));
			} catch (Exception e) {
				throw new AssertionError(e);
			}
		});
		JSONObject self = ta.get("set/digest").getJSONObject("data").getJSONObject("user");
		assertEquals("ta2", self.getString("name"));
		assertEquals(1, self.getInt("gender"));
	}
}
