/*
 * Drives the date, calendar and anniversary screens as a user does, after signing in with a paired
 * Partner, and checks each effect on screen and on the replacement backend as the partner sees it.
 * Screens are opened by clicking, taking the started intent with nextStarted and building it with
 * launch; results Robolectric does not deliver on its own are handed back with receiveResult.
 * Lists are read as the visible texts of every adapter row, and each step waits on the main looper
 * for its dialog, toast or row, so a wait placed before its click would time out. Partner calls
 * put data straight on the backend for the user's screens to load.
 */
package com.meldeto;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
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
import com.meldeto.ui.activity.calendar.CalendarAddTag;
import com.meldeto.ui.activity.calendar.CalendarNoMatch;
import com.meldeto.ui.activity.date.EditDateActivity;
import com.meldeto.ui.activity.setting.SettingAnni;
import com.meldeto.ui.activity.setting.SettingLoveData;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;

public class CalendarJobsTest extends AppHarness {

	/** The visible texts of every row a list's adapter makes. */
	static List<String> rows(AdapterView<?> list) {
		// Each row is built afresh with getView and no convertView, so rows not laid out on screen
		// are included too.
		List<String> out = new ArrayList<String>();
		for (int i = 0; i < list.getAdapter().getCount(); i++) texts(list.getAdapter().getView(i, null, list), out);
		return out;
	}

	static void texts(View v, List<String> out) {
		// A hidden or gone view is skipped with all its children, so hidden hints never appear in
		// the expected lists.
		if (v.getVisibility() != View.VISIBLE) return;
		if (v instanceof TextView && ((TextView) v).getText().length() > 0) out.add(((TextView) v).getText().toString());
		if (v instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) texts(((ViewGroup) v).getChildAt(i), out);
	}

	/** Opens EditDateActivity from Home's control bar, as the user does. */
	EditDateActivity openNewDate(MainScreen main) {
		main.findViewById(R.id.home_control_new_dating).performClick();
		// Kept so createDate can later hand this same intent to receiveResult.
		newDateIntent = nextStarted();
		EditDateActivity ed = launch(newDateIntent);
		// Idling runs the posts the screen makes while setting up, so its grid is filled before
		// the test clicks.
		shadowOf(Looper.getMainLooper()).idle();
		return ed;
	}

	Intent newDateIntent;

	/** Types the title, picks a date type in the second grid and saves; returns the dialog text. */
	static String save(EditDateActivity ed, String title, int type) {
		EditText et = ed.findViewById(R.id.event_description);
		shadowOf(ed).setCurrentFocus(et); // the field the user typed in; Robolectric tracks focus apart from the views
		et.setText(title);
		// A negative type leaves every date type unselected, which is how the tests get the
		// missing-type dialog.
		if (type >= 0) {
			AdapterView<?> grid = ed.findViewById(R.id.gridview_2);
			grid.performItemClick(grid.getAdapter().getView(type, null, grid), type, 0);
		}
		// Remembered so the wait below only ends on a dialog created after the save click.
		AlertDialog before = ShadowAlertDialog.getLatestAlertDialog();
		ed.findViewById(R.id.add_date_confirm).performClick();
		// ProgressDialog extends AlertDialog, so the spinner shown during the request would
		// otherwise end the wait before the reply.
		waitFor("reply", () -> ShadowAlertDialog.getLatestAlertDialog() != before
				&& !(ShadowAlertDialog.getLatestAlertDialog() instanceof android.app.ProgressDialog));
		return dialogMessage();
	}

	/** Confirms the result dialog, as the user does. */
	static void confirm() {
		// Throws if no AlertDialog has been shown, so this comes only after a dialog has been
		// waited for.
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Leaves Home for the calendar and back, so Home reloads its feed from the local store. */
	static void reloadFeed(MainScreen main, String expect) {
		main.findViewById(R.id.home_titlebar_menu).performClick();
		main.findViewById(R.id.ms_menu_calendar).performClick();
		// Runs the main looper's clock past the app's delayed posts so the screen switch
		// completes.
		later(700);
		main.findViewById(R.id.calendar_back_iv).performClick();
		main.findViewById(R.id.ms_menu_home).performClick();
		later(700);
		AdapterView<?> feed = main.findViewById(R.id.home_dongtai_lv);
		waitFor("feed", () -> rows(feed).toString().contains(expect));
	}

	static JSONArray partnerFeed(Partner ta) throws Exception {
		// optJSONArray gives null instead of throwing when the digest has no ugc array.
		return ta.get("digest", "limit", "10").getJSONObject("data").optJSONArray("ugc");
	}

	/** A date made from Home's control bar reaches the server, the feed, the partner and the reminder. */
	@Test
	public void createDate() throws Exception {
		Partner ta = new Partner("ta", 0);
		MainScreen main = signIn("me", ta);
		connected(main);
		EditDateActivity ed = openNewDate(main);
		// With an empty title the plan_add_title dialog appears at once, without a request, so no
		// wait is needed.
		ed.findViewById(R.id.add_date_confirm).performClick();
		assertEquals(app.getString(R.string.plan_add_title), dialogMessage());
		assertEquals("请至少选择一种约会类型", save(ed, "看电影", -1));
		// The editor's default start date and time plus seconds, in the yyyy-MM-dd HH:mm:ss form
		// the backend returns in dateTime.
		String when = ((TextView) ed.findViewById(R.id.start_date)).getText() + " "
				+ ((TextView) ed.findViewById(R.id.start_time)).getText() + ":00";

		assertEquals(app.getString(R.string.date_save_success), save(ed, "看电影", 1));
		confirm();
		assertTrue(ed.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(ed).getResultCode());
		// Robolectric does not route the editor's result to MainScreen, so it is delivered by hand
		// with the intent that started the editor.
		shadowOf(main).receiveResult(newDateIntent, Activity.RESULT_OK, null);

		JSONObject date = partnerFeed(ta).getJSONObject(0);
		assertEquals("看电影", date.getString("title"));
		assertEquals("电影", date.getString("mobileExtType"));
		assertEquals(when, date.getString("dateTime"));

		// The feed row holds title and time in one TextView, separated by a newline.
		reloadFeed(main, "看电影\n" + when);
		main.findViewById(R.id.home_titlebar_menu).performClick();
		main.findViewById(R.id.ms_menu_calendar).performClick();
		later(700);
		AdapterView<?> cal = main.findViewById(R.id.calendar_listview);
		waitFor("calendar", () -> rows(cal).contains("看电影"));

		later(61000); // CwService looks for the next date a minute after it starts
		ShadowAlarmManager alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
		// The reminder is set by service code, so the wait keeps idling until an alarm is
		// scheduled.
		waitFor("reminder", () -> alarms.peekNextScheduledAlarm() != null);
		ShadowAlarmManager.ScheduledAlarm a = alarms.peekNextScheduledAlarm();
		// The reminder fires 15 minutes ahead: a dateTime of 20:00:00 gives a trigger 900000 ms
		// earlier, at 19:45:00 local time.
		assertEquals(new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").parse(date.getString("dateTime")).getTime() - 15 * 60000L,
				a.getTriggerAtMs());
		assertEquals(date.getString("gid"), shadowOf(a.operation).getSavedIntent().getAction());
	}

	/** The date's detail (from the feed) opens it for editing (date/update) and deleting (feed/del). */
	@Test
	public void editAndDeleteDate() throws Exception {
		Partner ta = new Partner("ta", 0);
		MainScreen main = signIn("me", ta);
		connected(main);
		EditDateActivity first = openNewDate(main);
		// The end is moved three days ahead so the later edit can be shown to keep it.
		first.findViewById(R.id.end_date).performClick();
		pick(day(3));
		save(first, "散步", 0);
		confirm();
		reloadFeed(main, "散步");

		// Used below to show that editing updates this same record instead of adding one.
		String gid = partnerFeed(ta).getJSONObject(0).getString("gid");
		ListView feed = main.findViewById(R.id.home_dongtai_lv);
		// Every DynamicItem row is clicked; only the first started activity is taken, and this
		// feed holds a single date.
		for (int i = 0; i < feed.getAdapter().getCount(); i++)
			if (feed.getAdapter().getItem(i) instanceof DynamicItem) feed.getAdapter().getView(i, null, feed).performClick();
		Activity detail = launch(nextStarted());

		EditDateActivity ed = openEdit(detail);
		// The delete control shows only when the editor opens an existing date.
		assertEquals(View.VISIBLE, ed.findViewById(R.id.event_delete).getVisibility());
		assertEquals("散步", ((TextView) ed.findViewById(R.id.event_description)).getText().toString());
		assertEquals("请至少选择一种约会类型", save(ed, "看展", -1));
		assertEquals(app.getString(R.string.date_save_success), save(ed, "看展", 2));
		confirm();
		JSONObject date = partnerFeed(ta).getJSONObject(0);
		assertEquals(gid, date.getString("gid"));
		assertEquals("看展", date.getString("title"));
		assertEquals("逛街", date.getString("mobileExtType"));
		// the edit keeps the end the date was made with
		assertTrue(date.getString("endTime").startsWith(day(3)));
		reloadFeed(main, "看展");

		ed = openEdit(detail);
		ed.findViewById(R.id.event_delete).performClick();
		// Deleting goes without the save helper, so the wait watches for the success message
		// itself.
		waitFor("deleted", () -> app.getString(R.string.date_delete_success).equals(dialogMessage()));
		confirm();
		assertEquals(Activity.RESULT_OK, shadowOf(ed).getResultCode());
		assertEquals(0, partnerFeed(ta).length());

		// The detail screen still holds the deleted date, so a second delete reaches the server
		// and is refused.
		ed = openEdit(detail);
		ed.findViewById(R.id.event_delete).performClick();
		waitFor("refused", () -> app.getString(R.string.delete_date_return_error).equals(dialogMessage()));
	}

	EditDateActivity openEdit(Activity detail) {
		detail.findViewById(R.id.comment_list_bar_edit_iv).performClick();
		EditDateActivity ed = launch(nextStarted());
		shadowOf(Looper.getMainLooper()).idle();
		return ed;
	}

	/**
	 * Formats today plus offset days as yyyy-MM-dd with zero-padded month and day; Calendar.add
	 * carries over month and year ends.
	 */
	static String day(int offset) {
		Calendar c = Calendar.getInstance();
		c.add(Calendar.DATE, offset);
		return new SimpleDateFormat("yyyy-MM-dd").format(c.getTime());
	}

	/** Menu → calendar tile; waits until the day's list has loaded with the expected text. */
	static AdapterView<?> openCalendar(MainScreen main, String expect) {
		main.findViewById(R.id.home_titlebar_menu).performClick();
		main.findViewById(R.id.ms_menu_calendar).performClick();
		later(700);
		AdapterView<?> cal = main.findViewById(R.id.calendar_listview);
		// rows gives one element per TextView, so expect must be a whole text, not part of one.
		waitFor("calendar " + expect, () -> rows(cal).contains(expect));
		return cal;
	}

	/** Sets a date picker dialog to the given day and presses its OK button. */
	static void pick(String yyyyMMdd) {
		// The latest dialog must be the DatePickerDialog the preceding click opened, or the cast
		// fails.
		DatePickerDialog d = (DatePickerDialog) ShadowDialog.getLatestDialog();
		String[] f = yyyyMMdd.split("-");
		// DatePicker months count from zero, so month 03 is passed as 2.
		d.updateDate(Integer.parseInt(f[0]), Integer.parseInt(f[1]) - 1, Integer.parseInt(f[2]));
		d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** The day view shows the couple's dates, anniversaries and tags of calendar/lists, and moves by day. */
	@Test
	public void calendarDayView() throws Exception {
		Partner ta = new Partner("ta", 0);
		MainScreen main = signIn("me", ta);
		connected(main);
		// -1 is the default while love_count is unstored; waiting for 0 makes sure sign-in has
		// stored it before the calendar reads it.
		waitFor("day counts", () -> localData().getInt("love_count", -1) == 0);
		String today = day(0), tomorrow = day(1);
		String[] t = today.split("-");
		// Two years back with month and day unpadded, as the calendar shows it: a padded day 05
		// becomes 5.
		String anni = (Integer.parseInt(t[0]) - 2) + "-" + Integer.parseInt(t[1]) + "-" + Integer.parseInt(t[2]);
		// The partner creates one date today and one tomorrow, so the user's calendar must load
		// both from the server.
		ta.post("date/pub", "title", "野餐", "address", "未定", "time", today + " 12:00:00", "end_time", today + " 14:00:00",
				"moveut", "15", "mobile_ext_type", "户外", "source", "android");
		ta.post("date/pub", "title", "爬山", "address", "未定", "time", tomorrow + " 08:00:00", "end_time", tomorrow + " 12:00:00",
				"moveut", "15", "mobile_ext_type", "运动", "source", "android");
		// Two tags in one comma-separated value; the calendar shows each as its own row.
		ta.post("calendar/tag/add", "time", today, "tagName", "开心,晴天");
		ta.post("set/love_profile", "annis", "[{type:1,happenTime:\"" + anni + "\"}]");

		AdapterView<?> cal = openCalendar(main, "野餐");
		assertEquals(today, text(main, R.id.calendar_current_date));
		assertEquals("二人世界 0 天", text(main, R.id.calendar_total_day));
		// The first, fourth and sixth texts are section headers: today's date and the anniversary,
		// then tomorrow's coming date, then the tags.
		assertEquals(Arrays.asList("今日大事情", "野餐", anni, "即将发生的事", "爬山", "当日标签", "开心", "晴天"), rows(cal));

		main.findViewById(R.id.calendar_goto_tomorrow_iv).performClick();
		// The wait also needs today's date gone, so a half-reloaded list is not taken.
		waitFor("tomorrow", () -> rows(cal).contains("爬山") && !rows(cal).contains("野餐"));
		assertEquals(tomorrow, text(main, R.id.calendar_current_date));
		// With no tags that day, the add-tag hint row stands under the tags header.
		assertEquals(Arrays.asList("今日大事情", "爬山", "当日标签", app.getString(R.string.calendar_add_tag_hint)), rows(cal));
		assertEquals("1", text(main, R.id.calendar_love_day));

		main.findViewById(R.id.calendar_goto_yesterday_iv).performClick();
		waitFor("today", () -> rows(cal).contains("野餐"));
		main.findViewById(R.id.calendar_goto_yesterday_iv).performClick();
		waitFor("yesterday", () -> !rows(cal).contains("野餐"));
		assertEquals(day(-1), text(main, R.id.calendar_current_date));
		assertEquals("0", text(main, R.id.calendar_love_day));

		main.findViewById(R.id.calendar_choose_date).performClick();
		pick(tomorrow);
		waitFor("picked day", () -> rows(cal).contains("爬山"));

		main.findViewById(R.id.calendar_now_iv).performClick();
		// The icon only starts SettingLoveData here; that screen is not built.
		assertEquals(SettingLoveData.class.getName(), nextStarted().getComponent().getClassName());
		main.findViewById(R.id.calendar_back_iv).performClick();
		assertEquals(View.VISIBLE, main.findViewById(R.id.main_screen_menu_space).getVisibility());
	}

	/** The day's tag row opens CalendarAddTag; typed and preset tags go to calendar/tag/add and show on return. */
	@Test
	public void addDayTags() throws Exception {
		Partner ta = new Partner("ta", 0);
		MainScreen main = signIn("me", ta);
		connected(main);
		AdapterView<?> cal = openCalendar(main, app.getString(R.string.calendar_add_tag_hint));
		// With no tags today the last row is the add-tag hint, which openCalendar already waited
		// for.
		int last = cal.getAdapter().getCount() - 1;
		cal.performItemClick(cal.getAdapter().getView(last, null, cal), last, 0);
		Intent i = nextStarted();
		// The started CalendarAddTag carries the viewed day in its date extra.
		assertEquals(day(0), i.getStringExtra("date"));
		CalendarAddTag add = launch(i);
		shadowOf(Looper.getMainLooper()).idle();

		// Committing with nothing typed or chosen only shows the calendar_tag_null toast.
		add.findViewById(R.id.calendar_add_commit).performClick();
		assertEquals(app.getString(R.string.calendar_tag_null), ShadowToast.getTextOfLatestToast());
		EditText et = add.findViewById(R.id.calendar_tag_et);
		// Leading and repeated spaces: the typed words must end up as two separate tags with no
		// empty ones.
		et.setText("  海边   日落");
		add.findViewById(R.id.calendar_tag_1).performClick();
		// Read after the click, so whatever label the preset shows is what must be saved.
		String preset = text(add, R.id.calendar_tag_1);
		add.findViewById(R.id.calendar_add_commit).performClick();
		// The save runs off the main thread, so the wait polls until the activity finishes.
		waitFor("tags saved", () -> add.isFinishing());
		assertEquals(app.getString(R.string.calendar_add_tag_done), ShadowToast.getTextOfLatestToast());
		assertEquals(Activity.RESULT_OK, shadowOf(add).getResultCode());

		shadowOf(main).receiveResult(i, Activity.RESULT_OK, null);
		waitFor("tags shown", () -> rows(cal).contains(preset));
		// Typed tags come first in typed order, then the preset; the server keeps them joined by
		// commas.
		assertEquals(Arrays.asList("当日标签", "海边", "日落", preset), rows(cal));
		assertEquals("海边,日落," + preset, ta.get("calendar/lists", "d", day(0)).getJSONObject("data")
				.getJSONObject("calendar").getJSONObject(day(0)).getString("tags"));
	}

	/** An unmatched user's calendar tile opens CalendarNoMatch with the days since sign-up. */
	@Test
	public void calendarWhenUnmatched() throws Exception {
		// A null partner skips pairing, so the account stays unmatched.
		MainScreen main = signIn("solo", null);
		connected(main);
		// -1 means signup_count is not stored yet.
		waitFor("day count", () -> localData().getInt("signup_count", -1) == 0);
		main.findViewById(R.id.home_titlebar_menu).performClick();
		main.findViewById(R.id.ms_menu_calendar).performClick();
		// For an unmatched user the calendar tile starts CalendarNoMatch instead of MainScreen's
		// calendar.
		CalendarNoMatch no = launch(nextStarted());
		assertEquals("0", text(no, R.id.calendar_love_day));
		no.findViewById(R.id.calendar_back_iv).performClick();
		assertTrue(no.isFinishing());
	}

	/** Anniversaries: picked in SettingLoveData → SettingAnni, uploaded on return to Settings, shown on the calendar. */
	@Test
	public void anniversariesShowInCalendar() throws Exception {
		Partner ta = new Partner("ta", 0);
		MainScreen main = signIn("me", ta);
		connected(main);
		main.findViewById(R.id.home_titlebar_menu).performClick();
		main.findViewById(R.id.ms_menu_setting).performClick();
		// Lets MainScreen's switch to settings finish before its row is clicked.
		later(700);
		main.findViewById(R.id.setting_love_data_row).performClick();
		Intent loveIntent = nextStarted();
		SettingLoveData love = launch(loveIntent);
		love.findViewById(R.id.setting_love_relation_row).performClick();
		// The relation choice opens in a PopupWindow; its second option starts SettingAnni.
		shadowOf(app).getLatestPopupWindow().getContentView().findViewById(R.id.setting_relation_2).performClick();
		Intent anniIntent = nextStarted();
		SettingAnni anniScreen = launch(anniIntent);
		// The chosen relation decides the anniversary rows SettingAnni shows: here row 4 shows and
		// row 5 is gone.
		assertEquals(View.VISIBLE, anniScreen.findViewById(R.id.setting_anni_tr4).getVisibility());
		assertEquals(View.GONE, anniScreen.findViewById(R.id.setting_anni_tr5).getVisibility());
		String[] t = day(0).split("-");
		// Expected label, one year back and unpadded, while pick below is given the padded form.
		String anni = (Integer.parseInt(t[0]) - 1) + "-" + Integer.parseInt(t[1]) + "-" + Integer.parseInt(t[2]);
		anniScreen.findViewById(R.id.setting_anni_tr1).performClick();
		pick((Integer.parseInt(t[0]) - 1) + "-" + t[1] + "-" + t[2]);
		assertEquals(anni, text(anniScreen, R.id.setting_anni_tv1));
		anniScreen.findViewById(R.id.setting_cancel_btn).performClick();
		String loveDate = (Integer.parseInt(t[0]) - 2) + "-" + Integer.parseInt(t[1]) + "-" + Integer.parseInt(t[2]);
		love.findViewById(R.id.setting_date_time_row).performClick();
		pick((Integer.parseInt(t[0]) - 2) + "-" + t[1] + "-" + t[2]);
		love.findViewById(R.id.setting_cancel_btn).performClick();
		// SettingLoveData's result is handed to MainScreen by hand, as Robolectric does not
		// deliver it.
		shadowOf(main).receiveResult(loveIntent, Activity.RESULT_CANCELED, null);

		AdapterView<?> cal = openCalendar(main, anni);
		// Both picked dates fall on today's month and day, so both appear under today's header.
		assertEquals(Arrays.asList("今日大事情", anni, loveDate, "当日标签", app.getString(R.string.calendar_add_tag_hint)), rows(cal));
		// Read through the partner, so the anniversaries must have reached the server, not only
		// local storage.
		JSONArray a = ta.get("calendar/lists", "d", day(0)).getJSONObject("data").getJSONObject("calendar")
				.getJSONObject(day(0)).getJSONArray("annis");
		// The picked anniversary must come back as type 4, ahead of the love date as type 1.
		assertEquals(4, a.getJSONObject(0).getInt("type"));
		assertEquals(1, a.getJSONObject(1).getInt("type"));
	}
}
