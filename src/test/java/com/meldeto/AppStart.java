package com.meldeto;

import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.meldeto.ui.activity.Login.Welcome;

import org.junit.Test;
import org.robolectric.Robolectric;

/**
 * The README's start command: CwApplication and the launcher Welcome under Robolectric, with both
 * replacement servers and CwService running, then prints what the first screen shows.
 * Run by name only (mvn test -Dtest=AppStart); it is not one of the tests.
 */
public class AppStart extends AppHarness {

	@Test
	public void start() {
		startService();
		Welcome welcome = Robolectric.buildActivity(Welcome.class).setup().get();
		waitFor("the first screen", () -> true);
		System.out.println("== " + welcome.getClass().getSimpleName() + " shows:");
		print(welcome.getWindow().getDecorView(), "  ");
	}

	private void print(View v, String indent) {
		if (v.getVisibility() != View.VISIBLE) return;
		String id = v.getId() > 0 && (v.getId() >>> 24) == 0x7f ? v.getResources().getResourceEntryName(v.getId()) : "";
		if (v instanceof TextView && ((TextView) v).getText().length() > 0) {
			System.out.println(indent + id + ": \"" + ((TextView) v).getText() + "\"");
		} else if (v instanceof ImageView && ((ImageView) v).getDrawable() != null) {
			System.out.println(indent + id + ": image " + ((ImageView) v).getDrawable().getIntrinsicWidth() + "x"
					+ ((ImageView) v).getDrawable().getIntrinsicHeight());
		}
		if (v instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) print(((ViewGroup) v).getChildAt(i), indent);
		}
	}
}
