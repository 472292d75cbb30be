package com.meldeto;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.meldeto.ui.Home.DynamicItem;
import com.meldeto.ui.activity.MainScreen;
import com.meldeto.ui.activity.date.EditDateActivity;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlertDialog;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

public class CalendarJobsTest extends AppHarness {

	static void later(long ms) {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
	}

	static String alert() {
		AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
		return d == null || shadowOf(d).getMessage() == null ? null : shadowOf(d).getMessage().toString();
	}

	/** The visible texts of every row a list's adapter makes. */
	static List<String> rows(AdapterView<?> list) {
		List<String> out = new ArrayList<String>();
		for (int i = 0; i < list.getAdapter().getCount(); i++) texts(list.getAdapter().getView(i, null, list), out);
		return out;
	}

	static void texts(View v, List<String> out) {
		if (v.getVisibility() != View.VISIBLE) return;
		if (v instanceof TextView && ((TextView) v).getText().length() > 0) out.add(((TextView) v).getText().toString());
		if (v instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) texts(((ViewGroup) v).getChildAt(i), out);
	}

	/** Opens EditDateActivity from Home's control bar, as the user does. */
	EditDateActivity openNewDate(MainScreen main) {
		main.findViewById(R.id.home_control_new_dating).performClick();
		newDateIntent = nextStarted();
		EditDateActivity ed = launch(newDateIntent);
		shadowOf(Looper.getMainLooper()).idle();
		return ed;
	}

	Intent newDateIntent;

	/** Types the title, picks a date type in the second grid and saves; returns the dialog text. */
	static String save(EditDateActivity ed, String title, int type) {
		EditText et = ed.findViewById(R.id.event_description);
		shadowOf(ed).setCurrentFocus(et); // the field the user typed in; Robolectric tracks focus apart from the views
		et.setText(title);
		if (type >= 0) {
			AdapterView<?> grid = ed.findViewById(R.id.gridview_2);
			grid.performItemClick(grid.getAdapter().getView(type, null, grid), type, 0);
		}
		AlertDialog before = ShadowAlertDialog.getLatestAlertDialog();
		ed.findViewById(R.id.add_date_confirm).performClick();
		waitFor("reply", () -> ShadowAlertDialog.getLatestAlertDialog() != before
				&& !(ShadowAlertDialog.getLatestAlertDialog() instanceof android.app.ProgressDialog));
		return alert();
	}

	/** Confirms the result dialog, as the user does. */
	static void confirm() {
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Leaves Home for the calendar and back, so Home reloads its feed from the local store. */
	static List<String> reloadFeed(MainScreen main, String expect) {
		main.findViewById(R.id.home_titlebar_menu).performClick();
		main.findViewById(R.id.ms_menu_calendar).performClick();
		later(700);
		main.findViewById(R.id.calendar_back_iv).performClick();
		main.findViewById(R.id.ms_menu_home).performClick();
		later(700);
		AdapterView<?> feed = main.findViewById(R.id.home_dongtai_lv);
		waitFor("feed", () -> rows(feed).toString().contains(expect));
		return rows(feed);
	}

	static JSONArray partnerFeed(Partner ta) throws Exception {
		return ta.get("digest", "limit", "10").getJSONObject("data").optJSONArray("ugc");
	}

	/** J16: a date made from Home's control bar reaches the server, the feed, the partner and the reminder. */
	@Test
	public void createDate() throws Exception {
		Partner ta = new Partner("ta", 0);
		MainScreen main = signIn("me", ta);
		waitFor("service connection", () -> main.getCwFacade() != null);
		EditDateActivity ed = openNewDate(main);
		ed.findViewById(R.id.add_date_confirm).performClick();
		assertEquals(app.getString(R.string.plan_add_title), alert());
		assertEquals("请至少选择一种约会类型", save(ed, "看电影", -1));
		String when = ((TextView) ed.findViewById(R.id.start_date)).getText() + " "
				+ ((TextView) ed.findViewById(R.id.start_time)).getText() + ":00";

		assertEquals(app.getString(R.string.date_save_success), save(ed, "看电影", 1));
		confirm();
		assertTrue(ed.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(ed).getResultCode());
		shadowOf(main).receiveResult(newDateIntent, Activity.RESULT_OK, null);

		JSONObject date = partnerFeed(ta).getJSONObject(0);
		assertEquals("看电影", date.getString("title"));
		assertEquals("电影", date.getString("mobileExtType"));
		assertEquals(when, date.getString("dateTime"));

		assertTrue(reloadFeed(main, "看电影\n" + when).contains("看电影\n" + when));
		main.findViewById(R.id.home_titlebar_menu).performClick();
		main.findViewById(R.id.ms_menu_calendar).performClick();
		later(700);
		AdapterView<?> cal = main.findViewById(R.id.calendar_listview);
		waitFor("calendar", () -> rows(cal).contains("看电影"));

		later(61000); // CwService looks for the next date a minute after it starts
		ShadowAlarmManager alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
		waitFor("reminder", () -> alarms.peekNextScheduledAlarm() != null);
		ShadowAlarmManager.ScheduledAlarm a = alarms.peekNextScheduledAlarm();
		assertEquals(new java.text.SimpleDateFormat("yyyy-MM-dd HH:mm:ss").parse(date.getString("dateTime")).getTime() - 15 * 60000L,
				a.getTriggerAtMs());
		assertEquals(date.getString("gid"), shadowOf(a.operation).getSavedIntent().getAction());
	}

	/** J17: the date's detail (from the feed) opens it for editing (date/update) and deleting (feed/del). */
	@Test
	public void editAndDeleteDate() throws Exception {
		Partner ta = new Partner("ta", 0);
		MainScreen main = signIn("me", ta);
		waitFor("service connection", () -> main.getCwFacade() != null);
		save(openNewDate(main), "散步", 0);
		confirm();
		reloadFeed(main, "散步");

		String gid = partnerFeed(ta).getJSONObject(0).getString("gid");
		ListView feed = main.findViewById(R.id.home_dongtai_lv);
		for (int i = 0; i < feed.getAdapter().getCount(); i++)
			if (feed.getAdapter().getItem(i) instanceof DynamicItem) feed.getAdapter().getView(i, null, feed).performClick();
		Activity detail = launch(nextStarted());

		EditDateActivity ed = openEdit(detail);
		assertEquals(View.VISIBLE, ed.findViewById(R.id.event_delete).getVisibility());
		assertEquals("散步", ((TextView) ed.findViewById(R.id.event_description)).getText().toString());
		assertEquals("请至少选择一种约会类型", save(ed, "看展", -1));
		assertEquals(app.getString(R.string.date_save_success), save(ed, "看展", 2));
		confirm();
		JSONObject date = partnerFeed(ta).getJSONObject(0);
		assertEquals(gid, date.getString("gid"));
		assertEquals("看展", date.getString("title"));
		assertEquals("逛街", date.getString("mobileExtType"));
		reloadFeed(main, "看展");

		ed = openEdit(detail);
		ed.findViewById(R.id.event_delete).performClick();
		waitFor("deleted", () -> app.getString(R.string.date_delete_success).equals(alert()));
		confirm();
		assertEquals(Activity.RESULT_OK, shadowOf(ed).getResultCode());
		assertEquals(0, partnerFeed(ta).length());

		ed = openEdit(detail);
		ed.findViewById(R.id.event_delete).performClick();
		waitFor("refused", () -> app.getString(R.string.delete_date_return_error).equals(alert()));
	}

	EditDateActivity openEdit(Activity detail) {
		detail.findViewById(R.id.comment_list_bar_edit_iv).performClick();
		EditDateActivity ed = launch(nextStarted());
		shadowOf(Looper.getMainLooper()).idle();
		return ed;
	}
}
