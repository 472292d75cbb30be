package com.meldeto;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Matrix;
import android.net.Uri;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.meldeto.ui.Home.HomeAddShareActivity;
import com.meldeto.ui.activity.CwActivity;
import com.meldeto.ui.activity.MainScreen;
import com.meldeto.ui.activity.album.AddAlbumActivity;
import com.meldeto.ui.activity.album.AlbumBean;
import com.meldeto.ui.activity.album.AlbumDetail;
import com.meldeto.ui.activity.album.PatImageView;
import com.meldeto.ui.activity.album.PhotoDetail;
import com.meldeto.ui.activity.letter.PullRefreshListView;

import org.json.JSONArray;
import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.time.Duration;
import java.util.function.BooleanSupplier;

/** Albums and photos, from the menu's album tile, against the replacement server. */
public class AlbumJobsTest extends AppHarness {

	private Partner ta;

	@Test
	public void browseAlbums() throws Exception {
		MainScreen main = start();
		// a pull while the server has no album ends, and leaves the page ready for the next one
		main.findViewById(R.id.ms_menu_album).performClick();
		ListView lv = (ListView) main.findViewById(R.id.album_main_content_lv);
		frames("album page", lv::isShown);
		pull(lv);
		View spinner = lv.findViewById(R.id.head_progressBar);
		frames("empty pull ends", () -> spinner.getVisibility() != View.VISIBLE);
		String older = partnerAlbum("home", "garden");
		String album = partnerAlbum("trip", "beach");
		View cell = albumCell(main, album);
		AlbumBean bean = (AlbumBean) cell.getTag();
		AlbumBean right = (AlbumBean) lv.findViewById(R.id.album_contain_right).getTag();
		assertEquals(older, right.getmAlbumId());
		assertEquals(album, bean.getmAlbumId());
		assertEquals("trip", bean.getmSubject());
		assertEquals(main.getString(R.string.album_has_more_data), text(main.findViewById(R.id.ms_album_global_toast).findViewById(R.id.global_toast_msg_tv)));
		frames("cover download", () -> new File(bean.getmCoveFile()).length() > 0);
		// the right-hand cover downloads too, while the covers animate
		frames("right cover download", () -> new File(right.getmCoveFile()).length() > 0);
		assertTrue(text(cell.findViewById(R.id.album_item_left_count)).startsWith("1")
				|| text(cell.findViewById(R.id.album_item_left_show_desc_tv)).equals("trip"));
	}

	@Test
	public void createAlbum() throws Exception {
		MainScreen main = start();
		main.findViewById(R.id.ms_menu_album).performClick();
		frames("album page", () -> main.findViewById(R.id.add_album_btn).isShown());
		main.findViewById(R.id.add_album_btn).performClick();
		Intent add = nextStarted();
		AddAlbumActivity page = show(add);
		page.findViewById(R.id.add_album_confirm).performClick();
		AlertDialog refused = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(page.getString(R.string.album_name_error), shadowOf(refused).getMessage().toString());
		refused.dismiss();
		((EditText) page.findViewById(R.id.album_name)).setText("trip");
		((EditText) page.findViewById(R.id.album_description)).setText("sea");
		page.findViewById(R.id.add_album_confirm).performClick();
		frames("album saved", page::isFinishing);
		shadowOf(main).receiveResult(add, shadowOf(page).getResultCode(), shadowOf(page).getResultIntent());
		Intent detail = nextStarted();
		assertEquals(AlbumDetail.class.getName(), detail.getComponent().getClassName());
		assertTrue(detail.getBooleanExtra("showAdd", false));
		AlbumBean album = detail.getParcelableExtra("album");
		assertEquals("trip", album.getmSubject());
		JSONArray onServer = ta.get("album/lists").getJSONArray("data");
		assertEquals(album.getmAlbumId(), onServer.getJSONObject(0).getString("gid"));
	}

	@Test
	public void browsePhotos() throws Exception {
		MainScreen main = start();
		String album = partnerAlbum("trip", "beach");
		String photo = ta.get("photo/list", "album", album).getJSONArray("data").getJSONObject(0).getString("gid");
		ta.post("comment/publish", "gid", photo, "comment", "nice");
		ta.post("comment/publish", "gid", photo, "comment", "again");
		AlbumDetail detail = openAlbum(main, album);
		ListView lv = (ListView) detail.findViewById(R.id.album_list_ls);
		frames("both comments", () -> text(photoRow(lv, "beach").findViewById(R.id.dynamic_item_comment_num_tv_2)).equals("2"));
		View row = photoRow(lv, "beach");
		assertEquals("nice", text(row.findViewById(R.id.dynamic_item_comment_first_comment)
				.findViewById(R.id.dynamic_item_comment_text_tv)));
		assertEquals("again", text(row.findViewById(R.id.dynamic_item_comment_last_comment)
				.findViewById(R.id.dynamic_item_comment_text_tv)));
		// the footer pages on through the database; with no older photos it goes away
		View footer = ((PullRefreshListView) lv).getFootView();
		footer.performClick();
		frames("last page", () -> footer.getVisibility() == View.GONE);
	}

	@Test
	public void addPhoto() throws Exception {
		MainScreen main = start();
		String album = ta.post("album/add", "name", "trip", "desc", "sea").getJSONObject("data").getString("gid");
		AlbumDetail detail = openAlbum(main, album);
		tapGuarded(detail.findViewById(R.id.album_list_add_iv));
		Intent share = nextStarted();
		assertEquals(Long.parseLong(album), share.getLongExtra("albumID", 0));
		HomeAddShareActivity page = show(share);
		Intent pick = nextStarted();
		assertEquals(Intent.ACTION_GET_CONTENT, pick.getAction());
		shadowOf(page).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(new File(image("sunset.jpg")))));
		ImageView thumb = (ImageView) page.findViewById(R.id.new_share_thumb_pic_iv);
		frames("picked picture", () -> thumb.getDrawable() != null);
		((EditText) page.findViewById(R.id.home_new_share_et)).setText("sunset");
		tapGuarded(page.findViewById(R.id.home_new_share_commit));
		// waitFor leaves the clock alone, so the screen's own close after 1 s waits for the upload
		waitFor("upload", page::isFinishing);
		shadowOf(detail).receiveResult(share, shadowOf(page).getResultCode(), shadowOf(page).getResultIntent());
		photoRow((ListView) detail.findViewById(R.id.album_list_ls), "sunset");
		assertEquals("sunset", ta.get("photo/list", "album", album).getJSONArray("data").getJSONObject(0).getString("desc"));
	}

	@Test
	public void deletePhoto() throws Exception {
		MainScreen main = start();
		String album = partnerAlbum("trip", "beach");
		AlbumDetail detail = openAlbum(main, album);
		ListView lv = (ListView) detail.findViewById(R.id.album_list_ls);
		tapGuarded(photoRow(lv, "beach").findViewById(R.id.album_list_item_del_tv));
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		frames("row removed", () -> lv.getAdapter().getCount() == 2);
		assertTrue(ShadowToast.showedToast(detail.getString(R.string.album_delete_photo_success)));
		// the album list learns the new count from the result
		frames("result set", () -> shadowOf(detail).getResultCode() == 5000);
		assertEquals(0, shadowOf(detail).getResultIntent().getIntExtra("count", -1));
		assertEquals(0, ta.get("photo/list", "album", album).getJSONArray("data").length());
		// the partner adds a photo; the pull stores it and reloads the album from the database, where the deleted one is gone
		partnerPhoto(album, "sunset");
		pull(lv);
		photoRow(lv, "sunset");
		assertEquals(3, lv.getAdapter().getCount());
	}

	@Test
	public void viewPhotoFullScreen() throws Exception {
		MainScreen main = start();
		String album = partnerAlbum("trip", "beach");
		AlbumDetail detail = openAlbum(main, album);
		photoRow((ListView) detail.findViewById(R.id.album_list_ls), "beach").findViewById(R.id.dynamic_item_photo_iv).performClick();
		PhotoDetail page = show(nextStarted());
		ViewGroup content = (ViewGroup) page.findViewById(android.R.id.content);
		frames("picture", () -> content.getChildAt(0) instanceof PatImageView
				&& ((ImageView) content.getChildAt(0)).getDrawable() != null);
		ImageView picture = (ImageView) content.getChildAt(0);
		// pinch: two fingers 100 px apart move to 200 px apart
		picture.dispatchTouchEvent(touch(MotionEvent.ACTION_DOWN, 100, 100));
		picture.dispatchTouchEvent(touch(MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), 100, 100, 200, 100));
		picture.dispatchTouchEvent(touch(MotionEvent.ACTION_MOVE, 50, 100, 250, 100));
		float[] m = new float[9];
		picture.getImageMatrix().getValues(m);
		assertEquals(2f, m[Matrix.MSCALE_X], 0.01f);
	}

	// ---------------------------------------------------------------- helpers

	/** Signs "me" in with a partner; from here on the clock moves a frame at a time (see frames). */
	private MainScreen start() throws Exception {
		ta = new Partner("ta", 0);
		MainScreen main = signIn("me", ta);
		ShadowChoreographer.setPaused(true);
		return main;
	}

	/** An album of the partner's with one photo, made on the partner's device; returns its gid. */
	private String partnerAlbum(String name, String photoDesc) throws Exception {
		String gid = ta.post("album/add", "name", name, "desc", "sea").getJSONObject("data").getString("gid");
		partnerPhoto(gid, photoDesc);
		return gid;
	}

	private void partnerPhoto(String album, String desc) throws Exception {
		ta.client.executePostApiWithFile("upload/mobile_pub_pic", params("album", album, "desc", desc),
				image(desc + ".jpg"), "image/jpeg", "Pubpic");
	}

	/** The albums page from the menu tile, pulled down to sync with the server; returns the cell of the album (the newest, so first). */
	private View albumCell(MainScreen main, String album) {
		main.findViewById(R.id.ms_menu_album).performClick();
		ListView lv = (ListView) main.findViewById(R.id.album_main_content_lv);
		frames("album page", lv::isShown);
		pull(lv);
		View[] cell = new View[1];
		frames("album row", () -> (cell[0] = lv.findViewById(R.id.album_contain_left)) != null && cell[0].getTag() != null
				&& album.equals(((AlbumBean) cell[0].getTag()).getmAlbumId()));
		return cell[0];
	}

	/** Taps the first album and pulls its photos from the server. */
	private AlbumDetail openAlbum(MainScreen main, String album) throws Exception {
		albumCell(main, album).performClick();
		AlbumDetail detail = show(nextStarted());
		pull((ListView) detail.findViewById(R.id.album_list_ls));
		return detail;
	}

	private static View photoRow(ListView lv, String desc) {
		View[] row = new View[1];
		frames("photo " + desc, () -> {
			for (int i = 0; i < lv.getChildCount(); i++) {
				View d = lv.getChildAt(i).findViewById(R.id.album_list_item_desc_tv);
				if (d != null && desc.equals(text(d))) return (row[0] = lv.getChildAt(i)) != null;
			}
			return false;
		});
		return row[0];
	}

	/** Shows the screen, then lets Android hand it the CwService connection, as it does before the user can act. */
	private <T extends Activity> T show(Intent intent) throws Exception {
		T a = launch(intent);
		Field facade = CwActivity.class.getDeclaredField("mCwFacade");
		facade.setAccessible(true);
		frames("service connection", () -> {
			try {
				return facade.get(a) != null;
			} catch (IllegalAccessException e) {
				throw new AssertionError(e);
			}
		});
		return a;
	}

	/**
	 * waitFor, moving the clock a frame at a time: the album spinners restart themselves when they
	 * end and under Robolectric keep running after the app detaches them, so the clock must not run
	 * free (ShadowChoreographer paused); and what the app's worker threads post to the main thread
	 * is only handled once the clock moves on.
	 */
	private static void frames(String what, BooleanSupplier condition) {
		waitFor(what, 10, () -> shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16)), condition);
	}

	/**
	 * A tap on a view the app guards with UtilFuncs.isFastDoubleClick: a tap within a second of the
	 * last one (even another test's) is dropped, so it waits that second first, as a user would,
	 * with the screen handling what the app's threads post meanwhile.
	 */
	private static void tapGuarded(View v) {
		long end = System.currentTimeMillis() + 1000;
		frames("a second", () -> System.currentTimeMillis() > end);
		v.performClick();
	}

	private static void pull(ListView lv) {
		lv.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 10, 10, 0));
		lv.onTouchEvent(MotionEvent.obtain(0, 10, MotionEvent.ACTION_MOVE, 10, 400, 0));
		lv.onTouchEvent(MotionEvent.obtain(0, 20, MotionEvent.ACTION_UP, 10, 400, 0));
	}

	private static MotionEvent touch(int action, float... xy) {
		int n = xy.length / 2;
		MotionEvent.PointerProperties[] props = new MotionEvent.PointerProperties[n];
		MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[n];
		for (int i = 0; i < n; i++) {
			props[i] = new MotionEvent.PointerProperties();
			props[i].id = i;
			coords[i] = new MotionEvent.PointerCoords();
			coords[i].x = xy[2 * i];
			coords[i].y = xy[2 * i + 1];
		}
		return MotionEvent.obtain(0, 0, action, n, props, coords, 0, 0, 1, 1, 0, 0, 0, 0);
	}

	private static String text(View v) {
		return ((TextView) v).getText().toString();
	}

	/** A small picture the test made, as the camera or gallery would hand one over. */
	private String image(String name) throws Exception {
		File f = new File(app.getCacheDir(), name);
		Bitmap b = Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888);
		b.eraseColor(Color.RED);
		try (FileOutputStream out = new FileOutputStream(f)) {
			b.compress(Bitmap.CompressFormat.JPEG, 90, out);
		}
		return f.getPath();
	}
}
