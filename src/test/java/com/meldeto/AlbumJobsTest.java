package com.meldeto;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.meldeto.ui.activity.MainScreen;
import com.meldeto.ui.activity.album.AlbumBean;

import org.junit.Test;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowLog;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.function.BooleanSupplier;

public class AlbumJobsTest extends AppHarness {

	@Test
	public void browseAlbums() throws Exception {
		ShadowLog.stream = System.out;
		Partner ta = new Partner("ta", 0);
		MainScreen main = signIn("me", ta);
		ShadowChoreographer.setPaused(true);
		String gid = ta.post("album/add", "name", "trip", "desc", "sea").getJSONObject("data").getString("gid");
		ta.client.executePostApiWithFile("upload/mobile_pub_pic", params("album", gid, "desc", "beach"),
				image("beach.jpg"), "image/jpeg", "Pubpic");
		main.findViewById(R.id.ms_menu_album).performClick();
		ListView lv = (ListView) main.findViewById(R.id.album_main_content_lv);
		frames("album page", () -> lv.isShown());
		pull(lv);
		View[] cell = new View[1];
		frames("album row", () -> (cell[0] = lv.findViewById(R.id.album_contain_left)) != null
				&& cell[0].getTag() != null);
		AlbumBean album = (AlbumBean) cell[0].getTag();
		assertEquals("trip", album.getmSubject());
		frames("cover download", () -> new File(album.getmCoveFile()).length() > 0);
		TextView count = (TextView) cell[0].findViewById(R.id.album_item_left_count);
		assertTrue(count.getText().toString().startsWith("1"));
	}

	/**
	 * waitFor, a frame at a time: the album spinners restart themselves when they end, and under
	 * Robolectric they keep running after the app detaches them, so the clock must not run free.
	 */
	private static void frames(String what, BooleanSupplier condition) {
		long end = System.currentTimeMillis() + 20000;
		while (true) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16));
			if (condition.getAsBoolean()) return;
			if (System.currentTimeMillis() > end) throw new AssertionError("timed out waiting for " + what);
			try {
				Thread.sleep(10);
			} catch (InterruptedException e) {
				throw new AssertionError(e);
			}
		}
	}

	private static void pull(ListView lv) {
		lv.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 10, 10, 0));
		lv.onTouchEvent(MotionEvent.obtain(0, 10, MotionEvent.ACTION_MOVE, 10, 400, 0));
		lv.onTouchEvent(MotionEvent.obtain(0, 20, MotionEvent.ACTION_UP, 10, 400, 0));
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
