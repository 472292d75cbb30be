/*
 * Drives the notes screen end to end. The user signs in beside a partner whose server client
 * publishes notes directly, and the tests then open NoteActivity from MainScreen to add, delete
 * and reorder notes. Each result is checked twice: against what the list shows, and against what
 * the partner reads back from note/list. The helpers follow one order: clear the stored
 * "note_list" key, trigger a load, then poll until the app writes a non-empty value, so rows are
 * read only after a fresh fetch has landed. Rows are built through the adapter wrapped inside the
 * header adapter, so index 0 is the first note; long presses go through laid-out children, which
 * do count the header.
 */
package com.meldeto;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.net.Uri;
import android.provider.MediaStore;
import android.view.View;
import android.widget.EditText;
import android.widget.HeaderViewListAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.meldeto.ui.activity.MainScreen;
import com.meldeto.ui.activity.letter.PullRefreshListView;
import com.meldeto.ui.activity.note.NoteActivity;
import com.meldeto.ui.activity.note.NoteAddActivity;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;

public class NoteJobsTest extends AppHarness {

	/** Opens the notes through a tile or button of MainScreen and waits for the first note/list. */
	private NoteActivity openNotes(MainScreen main, int button) {
		// Emptying the key first lets the wait below tell this fetch apart from a list stored by
		// an earlier load.
		localData().putString("note_list", "");
		main.findViewById(button).performClick();
		NoteActivity notes = launch(nextStarted());
		waitFor("note/list", () -> !"".equals(localData().getString("note_list", "")));
		return notes;
	}

	/** The pull-down refresh the list runs on its header; waits for the new note/list to be stored. */
	private void refresh(NoteActivity notes) {
		// Same reset as in openNotes; setting the header straight to REFRESHING starts the reload
		// without a drag gesture.
		localData().putString("note_list", "");
		((PullRefreshListView) list(notes)).setHeadStatus(PullRefreshListView.REFRESHING);
		waitFor("note/list", () -> !"".equals(localData().getString("note_list", "")));
	}

	private ListView list(NoteActivity notes) {
		return (ListView) notes.findViewById(R.id.note_list_view);
	}

	/** Row i of the note list, as its adapter builds it (the list's header not counted). */
	private View row(NoteActivity notes, int i) {
		ListView lv = list(notes);
		// Asking the wrapped adapter for a fresh view (no recycled one) makes index i mean note i,
		// with the header left out.
		return ((HeaderViewListAdapter) lv.getAdapter()).getWrappedAdapter().getView(i, null, lv);
	}

	/** The notes shown, in order (text, or "[image]" for an image-only row). */
	private String rows(NoteActivity notes) {
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < ((HeaderViewListAdapter) list(notes).getAdapter()).getWrappedAdapter().getCount(); i++) {
			// Image-only rows have no note_cotent view, so a null TextView is written as
			// "[image]"; a photo note above "hello" gives "[image],hello".
			TextView tv = (TextView) row(notes, i).findViewById(R.id.note_cotent);
			sb.append(sb.length() > 0 ? "," : "").append(tv == null ? "[image]" : tv.getText());
		}
		return sb.toString();
	}

	/** The partner's view of the notes: their contents in the server's order. */
	private String partnerSees(Partner ta) throws Exception {
		// Reads the server's list through the partner's own client, so it reflects server state
		// and not the app's local cache.
		JSONArray l = ta.get("note/list").getJSONArray("noteModelList");
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < l.length(); i++)
			sb.append(i > 0 ? "," : "").append(l.getJSONObject(i).getString("contentText"));
		return sb.toString();
	}

	/** Long-presses note row i and picks the context menu's item. */
	private void contextMenu(NoteActivity notes, int i, int item) {
		ListView lv = list(notes);
		// The list has no real window in the test, so it is measured and laid out at 480x2000 to
		// create child views; without this getChildAt finds nothing.
		lv.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(2000, View.MeasureSpec.EXACTLY));
		lv.layout(0, 0, 480, 2000);
		// Child 0 is the pull-refresh header, so note row i is child i + 1.
		lv.getChildAt(i + 1).performLongClick();
		// The tests use item 0 for delete and item 1 for move-to-top; idling afterwards runs what
		// the choice posts.
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(item);
		shadowOf(android.os.Looper.getMainLooper()).idle();
	}

	/** Clicks a view of NoteAddActivity, which drops clicks less than 1 s apart. */
	private void slowClick(Activity a, int id) throws InterruptedException {
		// 1100 ms clears the one-second window with a margin.
		Thread.sleep(1100);
		a.findViewById(id).performClick();
	}

	@Test
	public void browseAndRefreshUpToTheLimit() throws Exception {
		Partner ta = new Partner("ta", 0);
		MainScreen main = signIn("me", ta);
		File img = new File(app.getCacheDir(), "partner.png");
		picture(img);
		// The first note carries an image so the test can check the picture download; the server's
		// reply gives its imageUrl.
		String url = new JSONObject(ta.client.executePostApiWithFile("note/publish", params("content", "n1"),
				img.getPath(), "image/jpeg", "file")).getString("imageUrl");
		NoteActivity notes = openNotes(main, R.id.ms_menu_note);
		assertEquals("n1", rows(notes));
		// the partner's note: her colour tag, and her picture downloaded to the tmp folder
		assertEquals(R.drawable.note_girl_tag,
				shadowOf(((ImageView) row(notes, 0).findViewById(R.id.note_from_tag)).getDrawable()).getCreatedFromResId());
		// The local copy is named after the URL's last path segment, e.g. ".../abc.png" becomes
		// abc.png in the local file folder.
		File local = new File(systemInfos().getLocalFilePath(), url.substring(url.lastIndexOf('/') + 1));
		// Matching lengths mean the download has finished.
		waitFor("picture download", () -> local.length() == img.length());
		// Eleven more notes make twelve in all, which the refreshed list shows newest first.
		for (int i = 2; i <= 12; i++) ta.post("note/publish", "content", "n" + i);
		refresh(notes);
		assertEquals("n12,n11,n10,n9,n8,n7,n6,n5,n4,n3,n2,n1", rows(notes));

		// At twelve notes the add button shows the note_full_size dialog instead of starting
		// NoteAddActivity, so no intent is started.
		notes.findViewById(R.id.note_titlebar_add).performClick();
		assertEquals(app.getString(R.string.note_full_size), dialogMessage());
		assertNull(nextStarted());
	}

	@Test
	public void addNotesWithTextAndPhoto() throws Exception {
		Partner ta = new Partner("ta", 0);
		MainScreen main = signIn("me", ta);
		NoteActivity notes = openNotes(main, R.id.home_titlebar_note);
		// Round 0 adds text with a gallery picture and round 1 a camera photo alone, covering both
		// kinds of row.
		for (int round = 0; round < 2; round++) {
			notes.findViewById(R.id.note_titlebar_add).performClick();
			Intent addIntent = nextStarted();
			NoteAddActivity add = launch(addIntent);
			if (round == 0) {
				// empty text and no picture: refused
				slowClick(add, R.id.note_commit);
				assertEquals(app.getString(R.string.note_empty_note_alert), dialogMessage());
				// text and a picture from the gallery
				((EditText) add.findViewById(R.id.note_content_et)).setText("hello");
				slowClick(add, R.id.note_picture_btn);
				Intent pick = shadowOf(add).getNextStartedActivityForResult().intent;
				assertEquals(Intent.ACTION_GET_CONTENT, pick.getAction());
				// picture() writes an image file and returns its Uri, which is handed back as the
				// gallery's result.
				shadowOf(add).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(picture(new File(app.getCacheDir(), "gallery.png"))));
			} else {
				// a camera photo only
				slowClick(add, R.id.note_capture_btn);
				Intent cap = shadowOf(add).getNextStartedActivityForResult().intent;
				Uri out = cap.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
				// The camera result comes back with no data, so the photo is written beforehand at
				// the EXTRA_OUTPUT path the activity passed.
				picture(new File(out.getPath()));
				shadowOf(add).receiveResult(cap, Activity.RESULT_OK, null);
			}
			View thumb = add.findViewById(R.id.note_thumb_pic_iv);
			waitFor("thumbnail", () -> thumb.getVisibility() == View.VISIBLE);
			slowClick(add, R.id.note_commit);
			waitFor("published", () -> add.getString(R.string.note_add_success).equals(
					dialogMessage()));
			ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
			shadowOf(android.os.Looper.getMainLooper()).idle();
			assertTrue(add.isFinishing());
			// The finished activity's result is delivered to NoteActivity by hand, as Robolectric
			// does not route it between the two.
			shadowOf(notes).receiveResult(addIntent, shadowOf(add).getResultCode(), shadowOf(add).getResultIntent());
			// Clearing recorded dialogs lets the next round's dialogMessage see only its own
			// dialogs.
			ShadowAlertDialog.reset();
		}
		assertEquals("[image],hello", rows(notes));
		// Newest first: the camera photo has empty contentText on the server, hence the leading
		// comma.
		assertEquals(",hello", partnerSees(ta));
		JSONArray l = ta.get("note/list").getJSONArray("noteModelList");
		assertTrue(l.getJSONObject(0).getString("imageUrl").startsWith("http://"));
		assertTrue(l.getJSONObject(1).getString("imageUrl").startsWith("http://"));
	}

	@Test
	public void deleteNotes() throws Exception {
		Partner ta = new Partner("ta", 0);
		MainScreen main = signIn("me", ta);
		for (String s : new String[] { "a", "b", "c" }) ta.post("note/publish", "content", s);
		NoteActivity notes = openNotes(main, R.id.ms_menu_note);
		assertEquals("c,b,a", rows(notes));
		// the last row, then the first, then the only one left
		String[][] steps = { { "3", "c,b" }, { "1", "b" }, { "1", "" } };
		for (String[] step : steps) {
			contextMenu(notes, Integer.parseInt(step[0]) - 1, 0);
			AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
			assertEquals("删除第" + step[0] + "条小黑板", shadowOf(confirm).getTitle().toString());
			confirm.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
			shadowOf(android.os.Looper.getMainLooper()).idle();
			assertEquals(step[1], rows(notes));
			// The server delete can finish after the list updates, so the partner's view is
			// polled; checked exceptions become AssertionError because the lambda cannot throw
			// them.
			waitFor("note/delete", () -> {
				try {
					return step[1].equals(partnerSees(ta));
				} catch (Exception e) {
					throw new AssertionError(e);
				}
			});
		}
		// With every note deleted, the cached list must hold no note entries.
		assertFalse(localData().getString("note_list", "").contains("contentText"));
	}

	@Test
	public void moveNoteToTop() throws Exception {
		Partner ta = new Partner("ta", 0);
		MainScreen main = signIn("me", ta);
		for (String s : new String[] { "a", "b", "c" }) ta.post("note/publish", "content", s);
		NoteActivity notes = openNotes(main, R.id.ms_menu_note);
		// Item 1 on the third row moves "a" to the top: "c,b,a" becomes "a,c,b".
		contextMenu(notes, 2, 1);
		waitFor("note/upseq", () -> "a,c,b".equals(rows(notes)));
		assertEquals("a,c,b", partnerSees(ta));
		// A fresh server reload keeps the order, showing the move was stored server-side and not
		// only on screen.
		refresh(notes);
		assertEquals("a,c,b", rows(notes));
	}
}
