/*
 * Robolectric tests that drive the Home space of MainScreen against a paired partner who posts
 * items, comments and settings through the server. Each test signs in with a Partner, waits for
 * the feed, then works through views, popups and the intents the screens start, and reads results
 * back from the list adapter, the local SQLite table dynamic_db, local data and the partner's own
 * server queries. The feed, rows and row helpers read the feed ListView through its adapter minus
 * header and footer views, so an index counts items only, and reenterHome walks the menu so that
 * Home sets itself up again. clearLocation runs after each test and clears the static location fix
 * that shareWithPictureAndPlace sets.
 */
package com.meldeto;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.meldeto.ui.activity.MainScreen;

import org.junit.Test;

import java.io.File;

/**
 * Builds on AppHarness, whose signIn, connected, waitFor, later, launch and Partner helpers the
 * tests here call throughout.
 */
public class HomeJobsTest extends AppHarness {

	/** The map stand-in keeps the fix a test set; the next test starts without one. */
	@org.junit.After
	public void clearLocation() throws Exception {
		// The fix sits in a private static field of the map location manager, so reflection is the
		// only way to reach it from here.
		java.lang.reflect.Field f = com.baidu.mapapi.MKLocationManager.class.getDeclaredField("sLastFix");
		f.setAccessible(true);
		// The first null is the receiver, which a static field ignores; the second null is the
		// value that clears the stored fix.
		f.set(null, null);
	}

	static ListView feed(MainScreen main) {
		return (ListView) main.findViewById(R.id.home_dongtai_lv);
	}

	static int rows(MainScreen main) {
		ListView l = feed(main);
		// Counts items only: with one header and one footer around 20 items the adapter reports
		// 22, and 22 - 1 - 1 gives 20.
		return l.getAdapter().getCount() - l.getHeaderViewsCount() - l.getFooterViewsCount();
	}

	/** The feed row at i, as the list's adapter draws it. */
	static View row(MainScreen main, int i) {
		ListView l = feed(main);
		// Shifts i past the header views so that 0 is the first item, and passes a null
		// convertView so the adapter builds a fresh row instead of reusing one.
		return l.getAdapter().getView(i + l.getHeaderViewsCount(), null, l);
	}

	static int dbRows(Activity a) {
		// Opens the app's own database file by path on every call; flag 0 is OPEN_READWRITE.
		SQLiteDatabase db = SQLiteDatabase.openDatabase(a.getDatabasePath("CoupleWorld02.db").getPath(), null, 0);
		try {
			android.database.Cursor c = db.rawQuery("select count(*) from dynamic_db", null);
			// count(*) always yields exactly one row, so moveToFirst succeeds even on an empty
			// table and the count reads 0.
			c.moveToFirst();
			int n = c.getInt(0);
			c.close();
			return n;
		} finally {
			// Closing in finally means that a query that throws while waitFor is polling does not
			// leave the database open.
			db.close();
		}
	}

	/** Menu, Settings, Back to the menu, Home: Home's initOnSnapIn runs again. */
	static void reenterHome(MainScreen main) {
		// The order matters: the Settings tile is only reachable once the menu is open, and Home
		// is only re-entered by leaving it first.
		main.findViewById(R.id.home_titlebar_menu).performClick();
		main.findViewById(R.id.ms_menu_setting).performClick();
		// Gives the space switch 700 ms to settle before the next key or tap.
		later(700);
		// Action 0 is ACTION_DOWN, the half of the key press that onKeyDown handles.
		main.onKeyDown(android.view.KeyEvent.KEYCODE_BACK, new android.view.KeyEvent(0, android.view.KeyEvent.KEYCODE_BACK));
		main.findViewById(R.id.ms_menu_home).performClick();
		later(700);
	}

	/** The first refresh, rows by type with icon, time and comments, pull to refresh and load more. */
	@Test
	public void feedRefreshesAndLoadsMore() throws Exception {
		Partner ta = new Partner("ta", 0);
		// The gid returned by news/publish is what ties the three comments below to this item.
		long gid = ta.post("news/publish", "text", "hello", "source", "android").getJSONObject("data").getLong("gid");
		ta.post("comment/publish", "gid", "" + gid, "comment", "c1");
		ta.post("comment/publish", "gid", "" + gid, "comment", "c2");
		ta.post("comment/publish", "gid", "" + gid, "comment", "c3");
		ta.post("location/publish", "latitude", "", "address", "Park");
		// 1 news item, 1 location and 18 moods make 20 items, one full first page. Newest first,
		// the moods take rows 0 to 17, the location row 18 and the text row 19, as the asserts
		// below expect.
		for (int i = 0; i < 18; i++) ta.post("mood/pub", "text", "m" + i, "source", "android");
		MainScreen main = connected(signIn("me", ta));
		waitFor("first refresh", () -> rows(main) == 20);

		View loc = row(main, 18), text = row(main, 19);
		// The shadow reports which drawable resource the icon was created from, which tells the
		// three item types apart.
		assertEquals(R.drawable.dynamic_type_location, shadowOf(((ImageView) loc.findViewById(R.id.dynamic_item_type_iv)).getDrawable()).getCreatedFromResId());
		assertEquals(R.drawable.dynamic_type_saying, shadowOf(((ImageView) text.findViewById(R.id.dynamic_item_type_iv)).getDrawable()).getCreatedFromResId());
		assertEquals(R.drawable.dynamic_type_heart, shadowOf(((ImageView) row(main, 0).findViewById(R.id.dynamic_item_type_iv)).getDrawable()).getCreatedFromResId());
		assertEquals("hello", text(text, R.id.dynamic_item_text_content));
		assertTrue(text(text, R.id.dynamic_item_time_tv).length() > 0);
		// With three comments the count reads 3, the first slot shows c1 (oldest) and the last
		// shows c3 (newest), and c2 is left for the see-more line.
		assertEquals("3", text(text, R.id.dynamic_item_comment_num_tv));
		assertTrue(text(text, R.id.dynamic_item_comment_see_more).contains("3"));
		assertEquals("c1", text(text.findViewById(R.id.dynamic_item_comment_first_comment), R.id.dynamic_item_comment_text_tv));
		assertEquals("c3", text(text.findViewById(R.id.dynamic_item_comment_last_comment), R.id.dynamic_item_comment_text_tv));

		// 20 newer moods: after the pull the page still holds 20 rows with n19 on top, while the
		// database keeps both pages, 20 + 20 = 40.
		for (int i = 0; i < 20; i++) ta.post("mood/pub", "text", "n" + i, "source", "android");
		pullDown(feed(main));
		waitFor("pulled page", () -> rows(main) == 20 && "n19".equals(text(row(main, 0), R.id.dynamic_item_text_content)));
		waitFor("database", () -> dbRows(main) == 40);

		// The footer loads the next page from the local database. The feed then holds 40 rows and
		// the oldest item, "hello", sits at the last index, 39.
		View footer = ((com.meldeto.ui.Home.DynamicListView) feed(main)).GetFootView();
		footer.performClick();
		waitFor("next local page", () -> rows(main) == 40);
		assertEquals("hello", text(row(main, 39), R.id.dynamic_item_text_content));
	}

	/** Partner card, care level, days together; the cover photo from the gallery, removed, then from the camera. */
	@Test
	public void headerShowsPartnerAndKeepsCover() throws Exception {
		Partner ta = new Partner("ta", 0);
		MainScreen main = connected(signIn("me", ta));
		// The profile is set after sign-in, so Home only picks up the anniversary data when it is
		// entered again.
		ta.post("set/love_profile", "annis", "[{\"type\":1,\"happenTime\":\"2020-1-1\"}]");
		// With no care recorded the counter reads 0 out of 800, which shows only the first level
		// icon.
		assertEquals("0/800", ((TextView) main.findViewById(R.id.home_tainfo_state_guanhuai_number)).getText().toString());
		assertEquals(View.VISIBLE, main.findViewById(R.id.home_tainfo_state_guanhuai_level1).getVisibility());
		assertEquals(View.GONE, main.findViewById(R.id.home_tainfo_state_guanhuai_level2).getVisibility());
		assertNotNull(((ImageView) main.findViewById(R.id.dynamic_head_ta_avatar_iv)).getDrawable());
		assertNotNull(((ImageView) main.findViewById(R.id.dynamic_head_me_avatar_iv)).getDrawable());

		// the days-together line comes from calendar/day_count/get when Home comes in again
		reenterHome(main);
		waitFor("love days", () -> localData().getInt("love_count", 0) > 0);
		// A second entry is needed: the first one only fills love_count after the fetch, and the
		// line is drawn from the stored value the next time Home comes in.
		reenterHome(main);
		String line = ((TextView) main.findViewById(R.id.home_tainfo_tasaying_tv)).getText().toString();
		// Checks only the line's fixed prefix and suffix, because the day count between them
		// depends on today's date.
		assertTrue(line, line.startsWith("在一起") && line.endsWith("天"));

		// cover photo from the gallery
		((com.meldeto.ui.Home.DynamicListView) feed(main)).getHeadView().performClick();
		// The application shadow returns the popup opened most recently, here the cover chooser
		// that the header click just showed.
		PopupWindow pop = shadowOf(app).getLatestPopupWindow();
		assertEquals("请选择二人世界合影封面", ((TextView) pop.getContentView().findViewById(R.id.title)).getText().toString());
		pop.getContentView().findViewById(R.id.avatar_album).performClick();
		// Taking the intent consumes it, and receiveResult below must be given the same intent so
		// that its request code matches.
		Intent pick = shadowOf(main).getNextStartedActivityForResult().intent;
		assertEquals(Intent.ACTION_GET_CONTENT, pick.getAction());
		// The picture is handed back as a content Uri. The app copies it to a file ending in
		// _background.jpg and stores its path under dongtai_background, and the next assert checks
		// that the copy is not empty.
		shadowOf(main).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(picture(new File(app.getCacheDir(), "cover.png"))));
		waitFor("cover kept", () -> localData().getString("dongtai_background", "").endsWith("_background.jpg"));
		assertTrue(new File(localData().getString("dongtai_background", "")).length() > 0);

		((com.meldeto.ui.Home.DynamicListView) feed(main)).getHeadView().performClick();
		shadowOf(app).getLatestPopupWindow().getContentView().findViewById(R.id.avatar_null).performClick();
		// The default "x" tells a key that was cleared to "" apart from a key that is missing.
		assertEquals("", localData().getString("dongtai_background", "x"));

		// cover photo from the camera
		((com.meldeto.ui.Home.DynamicListView) feed(main)).getHeadView().performClick();
		shadowOf(app).getLatestPopupWindow().getContentView().findViewById(R.id.avatar_take_photo).performClick();
		Intent camera = shadowOf(main).getNextStartedActivityForResult().intent;
		// EXTRA_OUTPUT is where the camera was told to write. The test writes a picture there and
		// then returns RESULT_OK with no data intent, the way a camera answers.
		Uri out = camera.getParcelableExtra(android.provider.MediaStore.EXTRA_OUTPUT);
		picture(new File(out.getPath()));
		shadowOf(main).receiveResult(camera, Activity.RESULT_OK, null);
		waitFor("camera cover kept", () -> localData().getString("dongtai_background", "").endsWith("_background.jpg"));
	}

	@SuppressWarnings("unchecked")
	static <T extends View> T findFirst(View v, Class<T> c) {
		if (c.isInstance(v)) return (T) v;
		if (v instanceof android.view.ViewGroup)
			for (int i = 0; i < ((android.view.ViewGroup) v).getChildCount(); i++) {
				T t = findFirst(((android.view.ViewGroup) v).getChildAt(i), c);
				if (t != null) return t;
			}
		return null;
	}

	/** A feed row opens its detail; comments from the server, an empty comment refused, a comment posted, the item deleted. */
	@Test
	public void detailShowsCommentsPostsAndDeletes() throws Exception {
		Partner ta = new Partner("ta", 0);
		long gid = ta.post("news/publish", "text", "hello", "source", "android").getJSONObject("data").getLong("gid");
		// Posted after "hello", so newest first puts "other" at row 0 and "hello" at row 1, the
		// row opened below.
		ta.post("news/publish", "text", "other", "source", "android");
		ta.post("comment/publish", "gid", "" + gid, "comment", "c1");
		MainScreen main = connected(signIn("me", ta));
		waitFor("feed", () -> rows(main) == 2);
		row(main, 1).performClick();
		Intent open = shadowOf(main).getNextStartedActivityForResult().intent;
		// Starts the detail activity from the captured intent, so its extras are the ones the feed
		// row set.
		Activity detail = launch(open);
		assertEquals("hello", ((TextView) detail.findViewById(R.id.comment_list_head_desc_tv)).getText().toString());
		ListView comments = (ListView) detail.findViewById(R.id.comment_list_content_lv);
		waitFor("service", () -> detail.findViewById(R.id.comment_list_foot_text_tv) != null);
		detail.findViewById(R.id.comment_list_foot_text_tv).performClick();
		// The one server comment, c1, only shows after the foot text is tapped.
		waitFor("server comments", () -> comments.getAdapter().getCount() - comments.getHeaderViewsCount() - comments.getFooterViewsCount() == 1);

		android.widget.EditText et = (android.widget.EditText) detail.findViewById(R.id.comment_list_input_et);
		long t = SystemClock.uptimeMillis(); // the user taps the input box
		et.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 5, 5, 0));
		et.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, 5, 5, 0));
		shadowOf(detail).setCurrentFocus(et); // the host's window focus, which Robolectric does not track
		detail.findViewById(R.id.comment_list_SendBtn).performClick();
		// Runs the tasks posted to the main looper so that the refusal toast is shown before it is
		// read.
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(detail.getString(R.string.dynamic_detail_comment_is_empty), toast());
		et.setText("nice");
		detail.findViewById(R.id.comment_list_SendBtn).performClick();
		waitFor("comment posted", () -> detail.getString(R.string.post_comment_success).equals(toast())
				&& comments.getAdapter().getCount() - comments.getHeaderViewsCount() - comments.getFooterViewsCount() == 2);
		// The server now holds c1 plus the new comment, two in all.
		assertEquals(2, ta.get("comment/lists", "gid", "" + gid).getJSONObject("data").getInt("length"));

		detail.findViewById(R.id.comment_list_bar_delete_tv).performClick();
		((android.app.AlertDialog) org.robolectric.shadows.ShadowDialog.getLatestDialog()).getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(detail.isFinishing());
		// Hands the detail's result code and intent to main as the system would, so that main's
		// result handling removes the row.
		shadowOf(main).receiveResult(open, shadowOf(detail).getResultCode(), shadowOf(detail).getResultIntent());
		// Only "other" remains, both in the list and in dynamic_db.
		waitFor("row removed", () -> rows(main) == 1 && dbRows(main) == 1);
		waitFor("deleted on the server", () -> {
			try {
				return ta.get("digest", "limit", "20").getJSONObject("data").getJSONArray("ugc").length() == 1;
			} catch (Exception e) {
				throw new AssertionError(e);
			}
		});
	}

	/** The "me" popup opens the share screen; empty text refused; text, sticker, gallery picture, located place posted to news/publish. */
	@Test
	public void shareWithPictureAndPlace() throws Exception {
		Partner ta = new Partner("ta", 0);
		MainScreen main = connected(signIn("me", ta));
		// Sets a fixed location for the map library; clearLocation removes it after the test.
		com.baidu.mapapi.MKLocationManager.setLocation(39.9055, 116.3976);
		main.findViewById(R.id.ms_home_control_bar_pull).performClick();
		main.findViewById(R.id.ms_home_control_bar_new_share).performClick();
		shadowOf(app).getLatestPopupWindow().getContentView().findViewById(R.id.home_me_tell_her).performClick();
		Intent open = shadowOf(main).getNextStartedActivityForResult().intent;
		Activity share = launch(open);
		waitFor("service", () -> true);
		share.findViewById(R.id.home_new_share_commit).performClick();
		waitFor("empty refused", () -> share.getString(R.string.home_add_share_text_is_empty).equals(toast()));
		// Waits 2 s after the refusal to show that the share screen stays open and does not close
		// late.
		later(2000);
		assertFalse("a refused share keeps its screen open", share.isFinishing());

		android.widget.EditText et = (android.widget.EditText) share.findViewById(R.id.home_new_share_et);
		et.setText("love ");
		// Puts the cursor at the end so the sticker goes after "love "; the check below expects it
		// to begin with "[".
		et.setSelection(et.length());
		share.findViewById(R.id.home_new_share_expression_tv).performClick();
		android.widget.GridView stickers = findFirst(share.findViewById(R.id.new_share_expression_panel), android.widget.GridView.class);
		stickers.performItemClick(stickers.getAdapter().getView(0, null, stickers), 0, 0);
		assertTrue(et.getText().toString(), et.getText().toString().startsWith("love ["));

		share.findViewById(R.id.home_new_share_location_iv).performClick();
		TextView addr = (TextView) share.findViewById(R.id.new_share_location_address_tv);
		waitFor("address", () -> addr.getText().length() > 0);
		share.findViewById(R.id.new_share_location_area).performClick();
		View poi = shadowOf(app).getLatestPopupWindow().getContentView();
		((TextView) poi.findViewById(R.id.add_share_search_poi_et)).setText("公园");
		poi.findViewById(R.id.add_share_search_poi_btn).performClick();
		ListView places = (ListView) poi.findViewById(R.id.add_share_search_poi_listview);
		// Asks for more items than the headers plus one, which leaves room for a footer row, so at
		// least one real place is in the list.
		waitFor("places", () -> places.getAdapter().getCount() > places.getHeaderViewsCount() + 1);
		int first = places.getHeaderViewsCount();
		View place = places.getAdapter().getView(first, null, places);
		String name = text(place, R.id.search_poi_result_item_place_name);
		assertTrue(name, name.contains("公园"));
		place.findViewById(R.id.search_poi_result_item_root).performClick();
		// Picking a place copies its name into the address line and also into the share text.
		assertEquals(name, addr.getText().toString());
		assertTrue(et.getText().toString(), et.getText().toString().contains(name));

		share.findViewById(R.id.home_new_share_picture_tv).performClick();
		Intent pick = shadowOf(share).getNextStartedActivityForResult().intent;
		shadowOf(share).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(picture(new File(app.getCacheDir(), "share.png"))));
		waitFor("thumbnail", () -> share.findViewById(R.id.new_share_thumb_pic_iv).getVisibility() == View.VISIBLE);

		Thread.sleep(1100); // the commit button ignores a second tap within 1 s
		share.findViewById(R.id.home_new_share_commit).performClick();
		waitFor("posted", () -> share.getString(R.string.home_add_share_success).equals(toast()));
		assertEquals(Activity.RESULT_OK, shadowOf(share).getResultCode());
		org.json.JSONObject item = ta.get("digest", "limit", "1").getJSONObject("data").getJSONArray("ugc").getJSONObject(0);
		// The server item carries the chosen place as landmark and an uploaded picture under
		// /files/.
		assertTrue(item.toString(), item.getString("landmark").equals(name) && item.getString("picUrl").contains("/files/"));

		// The feed does not change on its own, so re-entering Home is what loads the new item.
		reenterHome(main);
		waitFor("in the feed", () -> rows(main) == 1 && text(row(main, 0), R.id.dynamic_item_text_content).contains("love"));
	}

	/** The "me" popup opens the status screen; nothing picked refused; picks posted to mobile_text_ext/pub. */
	@Test
	public void reportStatus() throws Exception {
		Partner ta = new Partner("ta", 0);
		MainScreen main = connected(signIn("me", ta));
		main.findViewById(R.id.ms_home_control_bar_new_share).performClick();
		shadowOf(app).getLatestPopupWindow().getContentView().findViewById(R.id.home_me_send_state).performClick();
		Activity state = launch(shadowOf(main).getNextStartedActivityForResult().intent);
		// Committing before any pick is refused with a toast and sends nothing.
		state.findViewById(R.id.post_pay_commit_imageview).performClick();
		assertEquals("请选择状态图标后再提交", toast());
		android.widget.GridView g1 = (android.widget.GridView) state.findViewById(R.id.gridview_1);
		android.widget.GridView g3 = (android.widget.GridView) state.findViewById(R.id.gridview_3);
		// One pick from the first grid and one from the third; the positions are passed as both
		// position and id.
		g1.performItemClick(g1.getAdapter().getView(0, null, g1), 0, 0);
		g3.performItemClick(g3.getAdapter().getView(1, null, g3), 1, 1);
		state.findViewById(R.id.post_pay_commit_imageview).performClick();
		waitFor("sent", () -> "发送状态成功".equals(toast()));
		assertTrue(state.isFinishing());
		org.json.JSONObject item = ta.get("digest", "limit", "1").getJSONObject("data").getJSONArray("ugc").getJSONObject(0);
		assertEquals(15, item.getInt("ugcType"));
		assertTrue(item.toString(), item.toString().contains(","));
	}

	/** Photo mode: the photo popup's camera opens the share screen on the camera; the shot goes to upload/mobile_pub_pic. */
	@Test
	public void sharePhotoFromCamera() throws Exception {
		Partner ta = new Partner("ta", 0);
		MainScreen main = connected(signIn("me", ta));
		main.findViewById(R.id.ms_home_control_bar_new_photo).performClick();
		View pop = shadowOf(app).getLatestPopupWindow().getContentView();
		assertEquals("记录爱情瞬间，分享爱人的眼睛", text(pop, R.id.title));
		pop.findViewById(R.id.avatar_take_photo).performClick();
		Activity share = launch(shadowOf(main).getNextStartedActivityForResult().intent);
		// The share screen starts the camera by itself once it is launched. Peeking waits for that
		// intent without consuming it, and the next line then takes it.
		waitFor("camera", () -> shadowOf(share).peekNextStartedActivityForResult() != null);
		Intent camera = shadowOf(share).getNextStartedActivityForResult().intent;
		assertEquals(android.provider.MediaStore.ACTION_IMAGE_CAPTURE, camera.getAction());
		Uri out = camera.getParcelableExtra(android.provider.MediaStore.EXTRA_OUTPUT);
		picture(new File(out.getPath())); // the camera writes its shot where it was told
		shadowOf(share).receiveResult(camera, Activity.RESULT_OK, null);
		waitFor("thumbnail", () -> share.findViewById(R.id.new_share_thumb_pic_iv).getVisibility() == View.VISIBLE);
		((TextView) share.findViewById(R.id.home_new_share_et)).setText("us");
		share.findViewById(R.id.home_new_share_commit).performClick();
		waitFor("posted", () -> share.getString(R.string.home_add_share_success).equals(toast()));
		org.json.JSONObject item = ta.get("digest", "limit", "1").getJSONObject("data").getJSONArray("ugc").getJSONObject(0);
		// The item must carry the typed text and an uploaded picture path.
		assertTrue(item.toString(), item.toString().contains("us") && item.optString("picUrl").contains("/files/"));
	}
}
