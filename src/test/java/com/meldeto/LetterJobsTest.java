/*
 * Robolectric tests of love letters, reached from MainScreen's menu letter tile, while the partner
 * publishes and reads letters on the server. The tests cover listing with sync and pull-down,
 * reading, writing with a picture, deleting, and a paper-letter order through a shop page and a
 * payment form. openLetters must run first in each test, because it fills the main and list fields
 * that rows and row read. Results between screens are passed back by hand with receiveResult, and
 * lettersOf checks what the partner's account sees on the server.
 */
package com.meldeto;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.webkit.WebView;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.HeaderViewListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.meldeto.ui.activity.MainScreen;
import com.meldeto.ui.activity.letter.LetterContent;
import com.meldeto.ui.activity.letter.LetterTaobaoView;
import com.meldeto.ui.activity.letter.PostPayActivity;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;

/** Love letters, from the menu's letter tile as MainScreen joins them. */
public class LetterJobsTest extends AppHarness {

	/**
	 * Set by openLetters and null until it runs.
	 */
	private MainScreen main;
	private ListView list;

	@Test
	public void browseSyncPullAndBadge() throws Exception {
		Partner ta = new Partner("ta", 0);
		ta.post("loveletter/publish", "title", "me", "text", "first", "type", "3");
		openLetters(ta);
		TextView badge = (TextView) main.findViewById(R.id.ms_menu_letter_num);
		// The menu badge counts the one unread letter from the partner.
		waitFor("the unread badge", () -> "1".equals(badge.getText().toString()));
		waitFor("the synced letter", () -> rows() == 1);
		// An unread row shows an empty summary; once the letter is read the same row shows its
		// text, as the next test checks.
		assertEquals("", ((TextView) row(0).findViewById(R.id.letter_item_content_summary_tv)).getText().toString());
		ta.post("loveletter/publish", "title", "me", "text", "second", "type", "3");
		pullDown(list);
		waitFor("the pulled letter", () -> rows() == 2);
	}

	/** LetterContent opens from its caller (a LetterList row) with its views in place. */
	@Test
	public void readLetterMarksItRead() throws Exception {
		Partner ta = new Partner("ta", 0);
		ta.post("loveletter/publish", "title", "me", "text", "hello you", "type", "3");
		openLetters(ta);
		waitFor("the letter row", () -> rows() == 1);
		// Position 1 is the item's place in the list; row(0) supplies the view of the first
		// letter.
		list.performItemClick(row(0), 1, 1);
		Intent intent = nextStarted();
		assertEquals(LetterContent.class.getName(), intent.getComponent().getClassName());
		LetterContent content = launch(intent);
		assertEquals("hello you", ((EditText) content.findViewById(R.id.letter_content)).getText().toString());
		assertEquals("me", ((TextView) content.findViewById(R.id.letter_bar_send_letter_tv)).getText().toString());
		// Opening the letter marks it as opened on the server.
		waitFor("the letter opened on the server", () -> lettersOf(ta).optJSONObject(0).optInt("open") == 1);
		content.findViewById(R.id.letter_bar_back_button).performClick();
		// Returns the canceled result to main as the system would, which makes the list show the
		// row as read.
		shadowOf(main).receiveResult(intent, Activity.RESULT_CANCELED, null);
		waitFor("the row shown as read", () -> rows() == 1
				&& "hello you".equals(((TextView) row(0).findViewById(R.id.letter_item_content_summary_tv)).getText().toString()));
	}

	@Test
	public void writeLetterWithPictureThePartnerGetsIt() throws Exception {
		Partner ta = new Partner("ta", 0);
		openLetters(ta);
		main.findViewById(R.id.letter_new_btn).performClick();
		Intent intent = nextStarted();
		// A new letter is started with isCreate set to true.
		assertTrue(intent.getBooleanExtra("isCreate", false));
		LetterContent content = launch(intent);
		content.findViewById(R.id.letter_bar_send_letter_tv).performClick();
		// Sending with an empty body is refused with a toast.
		assertEquals(app.getString(R.string.letter_content_is_null), ShadowToast.getTextOfLatestToast());

		content.findViewById(R.id.letter_content_menu_setting_iv).performClick();
		// The picker is started without a result request, so it is read with
		// getNextStartedActivity.
		Intent pick = shadowOf(content).getNextStartedActivity();
		assertEquals(Intent.ACTION_GET_CONTENT, pick.getAction());
		shadowOf(content).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(picture(new File(app.getCacheDir(), "letter_pick.png"))));
		((EditText) content.findViewById(R.id.letter_content)).setText("my letter");
		content.findViewById(R.id.letter_bar_send_letter_tv).performClick();
		waitFor("the letter sent", content::isFinishing);
		assertEquals(app.getString(R.string.letter_success_send), ShadowToast.getTextOfLatestToast());

		JSONObject got = lettersOf(ta).getJSONObject(0);
		assertEquals("my letter", got.getString("text"));
		assertTrue(got.getString("picUrl").length() > 0);
		// The OK result makes the list reload, and the sent letter appears.
		shadowOf(main).receiveResult(intent, Activity.RESULT_OK, null);
		waitFor("the sent letter listed", () -> rows() == 1);
	}

	@Test
	public void deleteLetterFromListAndServer() throws Exception {
		Partner ta = new Partner("ta", 0);
		ta.post("loveletter/publish", "title", "me", "text", "bye", "type", "3");
		openLetters(ta);
		waitFor("the letter row", () -> rows() == 1);
		// Calls the long-click listener directly to switch the row into delete mode.
		list.getOnItemLongClickListener().onItemLongClick(list, row(0), 1, 1);
		// A freshly built row already shows the delete button, so the adapter keeps the mode for
		// that row.
		View delete = row(0).findViewById(R.id.letter_item_delete_tv);
		assertEquals(View.VISIBLE, delete.getVisibility());
		delete.performClick();
		TextView toast = (TextView) main.findViewById(R.id.letter_list_view_toast_msg_tv);
		// The confirmation appears in a text view inside the list screen, not as a toast.
		waitFor("the letter deleted", () -> rows() == 0 && app.getString(R.string.letter_delete).equals(toast.getText().toString()));
		assertEquals(0, lettersOf(ta).length());
	}

	@Test
	public void paperLetterOrderIsSubmitted() throws Exception {
		Partner ta = new Partner("ta", 0);
		// nanoTime makes the URL differ on each run, so the stored letter_url can only match this
		// test's item.
		String url = "http://shop.example/item.htm?id=" + System.nanoTime();
		int item = backend.addTaobaoItem(url, 9.9);
		openLetters(ta);
		// openLetters fetches the shop item into local data, and sending depends on it being
		// stored.
		waitFor("the Taobao item stored", () -> url.equals(localData().getString("letter_url", "")));
		main.findViewById(R.id.letter_new_btn).performClick();
		LetterContent content = launch(nextStarted());
		((EditText) content.findViewById(R.id.letter_content)).setText("paper letter");
		content.findViewById(R.id.letter_bar_send_letter_tv).performClick();
		// With a shop item stored, sending opens a choice dialog that shows the item's price
		// instead of sending at once.
		Dialog choice = ShadowDialog.getLatestDialog();
		assertEquals("9.9", ((TextView) choice.findViewById(R.id.letter_send_taobao_price)).getText().toString());
		choice.findViewById(R.id.letter_send_taobao).performClick();

		Intent web = shadowOf(content).getNextStartedActivity();
		assertEquals(url, web.getStringExtra("url"));
		// The web page gets the item id that addTaobaoItem returned; 0 is the default when the
		// extra is missing.
		assertEquals(item, web.getIntExtra("taobao_id", 0));
		LetterTaobaoView shop = launch(web);
		assertEquals(url, shadowOf((WebView) shop.findViewById(R.id.webView)).getLastLoadedUrl());
		shop.findViewById(R.id.taobao_finish_pay).performClick();
		Intent payIntent = shadowOf(shop).getNextStartedActivity();
		PostPayActivity pay = launch(payIntent);

		View commit = pay.findViewById(R.id.post_pay_commit);
		// The form is checked one field at a time: the payment account, then the contact, then the
		// authorization box, each with its own toast.
		commit.performClick();
		assertEquals("支付宝账号不能为空", ShadowToast.getTextOfLatestToast());
		((EditText) pay.findViewById(R.id.post_pay_alipay_account)).setText("me@alipay");
		commit.performClick();
		assertEquals("联系方式不能为空", ShadowToast.getTextOfLatestToast());
		((EditText) pay.findViewById(R.id.post_pay_mobile)).setText("13800000000");
		commit.performClick();
		assertEquals("请勾选授权选项", ShadowToast.getTextOfLatestToast());
		((CheckBox) pay.findViewById(R.id.post_pay_check)).setChecked(true);
		commit.performClick();
		waitFor("the order submitted", pay::isFinishing);
		assertEquals("您已提交成功", ShadowToast.getTextOfLatestToast());
		assertEquals(Activity.RESULT_OK, shadowOf(pay).getResultCode());
		// After the order is submitted, the letter reaches the partner's list on the server.
		assertEquals("paper letter", lettersOf(ta).getJSONObject(0).getString("text"));

		// The results are passed back step by step: the payment's OK closes the shop page, and the
		// shop page's OK closes the letter editor.
		shadowOf(shop).receiveResult(payIntent, Activity.RESULT_OK, null);
		assertTrue(shop.isFinishing());
		shadowOf(content).receiveResult(web, Activity.RESULT_OK, null);
		assertTrue(content.isFinishing());
	}

	// ---------------------------------------------------------------- helpers

	/** Signs in paired with ta, opens the menu from Home and taps the letter tile. */
	private void openLetters(Partner ta) throws Exception {
		main = signIn("me", ta);
		// Waits for the connection before the menu is used.
		connected(main);
		main.findViewById(R.id.home_titlebar_menu).performClick();
		// Idles the main looper so the menu is laid out before its letter tile is tapped.
		shadowOf(Looper.getMainLooper()).idle();
		main.findViewById(R.id.ms_menu_letter).performClick();
		list = (ListView) main.findViewById(R.id.letter_list_view);
		// Gives the letter space 1 s to switch in and load before the tests read the list.
		later(1000);
	}

	private BaseAdapter letters() {
		// Unwraps the header wrapper so indexes skip the list's headers; a ClassCastException
		// follows if the adapter is not a HeaderViewListAdapter.
		return (BaseAdapter) ((HeaderViewListAdapter) list.getAdapter()).getWrappedAdapter();
	}

	private int rows() {
		return letters().getCount();
	}

	/** The row view of letter i, as the list binds it. */
	private View row(int i) {
		return letters().getView(i, null, list);
	}

	/**
	 * Fetches up to 50 of the partner's letters from the start. Checked exceptions become
	 * AssertionError so the call works inside waitFor lambdas.
	 */
	private static JSONArray lettersOf(Partner p) {
		try {
			return p.get("loveletter/lists", "type", "0", "start", "0", "limit", "50").getJSONArray("data");
		} catch (Exception e) {
			throw new AssertionError(e);
		}
	}
}
