package com.meldeto;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.meldeto.ui.activity.MainScreen;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;

public class MainScreenJobsTest extends AppHarness {

	/** Runs the main looper's clock forward (the app's delayed posts), letting worker threads answer. */
	static void later(long ms) {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
	}

	static View v(MainScreen main, int id) {
		return main.findViewById(id);
	}

	static String text(MainScreen main, int id) {
		return ((TextView) main.findViewById(id)).getText().toString();
	}

	static int feedSize(MainScreen main) {
		android.widget.ListView l = (android.widget.ListView) main.findViewById(R.id.home_dongtai_lv);
		return l.getAdapter() == null ? 0 : l.getAdapter().getCount() - l.getHeaderViewsCount() - l.getFooterViewsCount();
	}

	@org.junit.Before
	public void log() {
		org.robolectric.shadows.ShadowLog.stream = System.out;
	}

	/** Waits until the Home page has its service connection. */
	static void connected(MainScreen main) {
		waitFor("service connection", () -> main.getCwFacade() != null);
	}

	/** J7: the menu tiles switch spaces, Back slides to the menu, and the badges show their counts. */
	@Test
	public void menuSwitchesSpacesAndShowsBadges() throws Exception {
		Partner ta = new Partner("ta", 0);
		ta.post("news/publish", "text", "first", "source", "android");
		ta.post("news/publish", "text", "second", "source", "android");
		MainScreen main = signIn("me", ta);
		connected(main);
		waitFor("first refresh", () -> main.mHome.mNewDynamicNum == 0 && localData() != null && feedSize(main) == 2);
		v(main, R.id.home_titlebar_menu).performClick();
		assertEquals(View.VISIBLE, v(main, R.id.main_screen_menu_space).getVisibility());
		// spaces as main_screens orders them (some pages renumber their space's id)
		ViewGroup root = (ViewGroup) v(main, R.id.coupleworld_root);
		int[][] tiles = { { R.id.ms_menu_setting, 2 }, { R.id.ms_menu_letter, 3 }, { R.id.ms_menu_album, 4 },
				{ R.id.ms_menu_calendar, 5 }, { R.id.ms_menu_home, 6 } };
		for (int[] t : tiles) {
			v(main, t[0]).performClick();
			later(700);
			assertEquals(View.VISIBLE, root.getChildAt(t[1]).getVisibility());
			assertEquals(View.GONE, v(main, R.id.main_screen_menu_space).getVisibility());
			if (t[1] != 6) {
				main.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
				assertEquals(View.VISIBLE, v(main, R.id.main_screen_menu_space).getVisibility());
			}
		}

		// Home came back in: its local load starts the new-item poll 6 s later
		ta.post("loveletter/publish", "type", "3", "title", "t", "text", "letter");
		ta.post("news/publish", "text", "hi", "source", "android");
		later(7000);
		waitFor("new-item badge", () -> v(main, R.id.home_new_dynamic_count).getVisibility() == View.VISIBLE);
		v(main, R.id.home_titlebar_menu).performClick();
		waitFor("badges", () -> "1".equals(text(main, R.id.ms_menu_letter_num)));
		assertEquals("2", text(main, R.id.ms_menu_home_num));
		assertEquals("", text(main, R.id.ms_menu_chat_num));

		v(main, R.id.ms_menu_note).performClick();
		assertEquals("com.meldeto.ui.activity.note.NoteActivity", nextStarted().getComponent().getClassName());
		v(main, R.id.ms_menu_chat).performClick();
		assertEquals("com.meldeto.ui.activity.chat.CwChat", nextStarted().getComponent().getClassName());
	}

	/** J7 unpaired: the calendar tile opens CalendarNoMatch, the chat tile the unpaired dialog. */
	@Test
	public void unpairedMenuRefusesChatAndCalendar() throws Exception {
		MainScreen main = signIn("solo", null);
		connected(main);
		v(main, R.id.home_titlebar_menu).performClick();
		v(main, R.id.ms_menu_calendar).performClick();
		assertEquals("com.meldeto.ui.activity.calendar.CalendarNoMatch", nextStarted().getComponent().getClassName());
		v(main, R.id.ms_menu_chat).performClick();
		AlertDialog d = (AlertDialog) ShadowDialog.getLatestDialog();
		assertEquals("这个功能要和对方配对才能用呢，赶紧让对方加入吧！", shadowOf(d).getMessage().toString());
		assertNull(nextStarted());
	}
}
