/*
 * Drives CwChat under Robolectric against a partner who talks over a Smack connection of the
 * test's own, and checks each chat job end to end. The jobs are text with send states, receipts
 * and paged history, voice recording and playback, stickers, the long-press and edit menus, and
 * the refusal when no partner is paired. Each test signs in through the harness and opens the chat
 * the way Home does. It then alternates packets from the partner with UI actions, and waits on
 * waitFor or on await over a packet collector to keep pace with the app's background work. Helpers
 * read rows from CwChat's message list and list adapter, and storedChat reads the database through
 * the service binder.
 */
package com.meldeto;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.media.AudioManager;
import android.graphics.drawable.BitmapDrawable;
import android.os.RemoteException;
import android.os.SystemClock;
import android.text.Spanned;
import android.text.style.ImageSpan;
import android.view.MotionEvent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.meldeto.service.aidl.ICwFacade;
import com.meldeto.service.aidl.IDBEvent;
import com.meldeto.service.aidl.IDataBaseProcessor;
import com.meldeto.service.xmpp.ChatAdapter;
import com.meldeto.service.xmpp.CwMessage;
import com.meldeto.ui.activity.MainScreen;
import com.meldeto.ui.activity.chat.CwChat;
import com.meldeto.util.UtilFuncs;

import org.jivesoftware.smack.PacketCollector;
import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.filter.PacketTypeFilter;
import org.jivesoftware.smack.packet.DefaultPacketExtension;
import org.jivesoftware.smack.packet.Message;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/** Chat with the partner, through CwChat as Home opens it; the partner is a Smack client of the test's. */
public class ChatJobsTest extends AppHarness {

	/** Text both ways with send states, receipts and typing notices; earlier history by pulling down; the refusals. */
	@Test
	public void textChat() throws Exception {
		Partner ta = new Partner("ta", 0);
		MainScreen main = signIn("me", ta);
		XMPPConnection taXmpp = ta.xmpp(null, null);
		// The collector queues every Message packet that reaches the partner's connection from
		// here on, so it must exist before the app sends anything the test needs to catch.
		PacketCollector inbox = taXmpp.createPacketCollector(new PacketTypeFilter(Message.class));
		// Times are in seconds because chatFromTa turns them into packet ids.
		long now = System.currentTimeMillis() / 1000;
		taXmpp.sendPacket(chatFromTa("earlier", now - 7 * 3600)); // older than the first page of history
		// Sends n30 down to n1, oldest first, with ids now-30 to now-1, after "earlier": 31 stored
		// in all, of which the opened chat shows 30, leaving "earlier" for the pull.
		for (int i = 30; i > 0; i--) taXmpp.sendPacket(chatFromTa("n" + i, now - i));
		waitFor("stored history", () -> storedChat().size() == 30);
		CwChat chat = openChat(main);
		waitFor("history shown", () -> rows(chat) == 30);
		ListView lv = chat.findViewById(R.id.chat_lv);
		// Pulling the list down loads older history, so the one message left ("earlier") lands at
		// row 0 and the count becomes 31.
		pullDown(lv);
		waitFor("earlier history", () -> rows(chat) == 31);
		assertEquals("earlier", text(chat, 0));
		// A second pull finds nothing older, which shows as a toast and not as a row.
		pullDown(lv);
		waitFor("no more history toast", () -> chat.getString(R.string.no_more_chat_msg).equals(ShadowToast.getTextOfLatestToast()));

		EditText input = chat.findViewById(R.id.chat_input_et);
		View send = chat.findViewById(R.id.chat_SendBtn);
		send.performClick(); // empty text is ignored
		// Still 31: the empty send added no row.
		assertEquals(31, rows(chat));
		input.setText("hello");
		// Typing text, before any send, already makes the app send the partner a typing status.
		await(inbox, m -> "typing".equals(status(m)));
		send.performClick();
		input.setText("again"); // a second send within 500 ms
		send.performClick();
		// The second send is refused with the too-fast toast, so only "hello" adds a row, giving
		// 32.
		assertEquals(chat.getString(R.string.chat_speek_too_fast), ShadowToast.getTextOfLatestToast());
		assertEquals(32, rows(chat)); // shown at once, before it is sent
		// Receipts and typing notices carry an empty body, so the first non-empty body is the text
		// that was sent.
		Message hello = await(inbox, m -> !m.getBody().isEmpty());
		assertTrue(hello.getBody(), hello.getBody().endsWith("<QBYTXT>hello</QBYTXT>")); // after a separator mark
		// Index 31 is the 32nd row, the "hello" just sent.
		waitFor("sent state", () -> chat.getString(R.string.sent).equals(state(chat, 31)));
		waitFor("the iOS push", () -> backend.pushesFor(ta.uid).contains("来自me: hello"));
		// Both receipts name hello's packet id; the delivered one comes as a headline and the read
		// one as a chat message, and the row's state moves from sent to arrive to read.
		taXmpp.sendPacket(receipt(hello, "delivered", Message.Type.headline));
		waitFor("arrived state", () -> chat.getString(R.string.arrive).equals(state(chat, 31)));
		taXmpp.sendPacket(receipt(hello, "read", Message.Type.chat));
		waitFor("read state", () -> chat.getString(R.string.read).equals(state(chat, 31)));

		// The typing notice has an empty body and carries its status in a "received" extension
		// under ChatAdapter's namespace, the same form as receipts; the chat's title tip then
		// shows the typing text.
		Message taTyping = new Message(systemInfos().getMyXmppJid(), Message.Type.headline);
		taTyping.setBody("");
		DefaultPacketExtension typing = new DefaultPacketExtension("received", ChatAdapter.NAMESPACE);
		typing.setValue("status", "typing");
		taTyping.addExtension(typing);
		taXmpp.sendPacket(taTyping);
		TextView title = chat.findViewById(R.id.chat_title_tip_tv);
		waitFor("typing notice", () -> chat.getString(R.string.chat_typing).equals(title.getText().toString()));

		// Id now+1 comes after all thirty history ids. With the "request" extension attached, the
		// app answers with a delivered receipt and then a read receipt carrying this packet's id,
		// as the two awaits below check.
		Message reply = chatFromTa("hi back", now + 1);
		reply.addExtension(new DefaultPacketExtension("request", ChatAdapter.NAMESPACE));
		taXmpp.sendPacket(reply);
		waitFor("the partner's message", () -> rows(chat) == 33);
		assertEquals("hi back", text(chat, 32));
		await(inbox, m -> "delivered".equals(status(m)) && reply.getPacketID().equals(receiptId(m)));
		await(inbox, m -> "read".equals(status(m)) && reply.getPacketID().equals(receiptId(m)));
		hangUp(taXmpp);
	}

	/** Voice both ways, played on the earpiece as the chat menu sets it (jobs 2 and 5). */
	@Test
	public void voiceOnTheEarpiece() throws Exception {
		Partner ta = new Partner("ta", 0);
		MainScreen main = signIn("me", ta);
		XMPPConnection taXmpp = ta.xmpp(null, null);
		PacketCollector inbox = taXmpp.createPacketCollector(new PacketTypeFilter(Message.class));
		CwChat chat = openChat(main);

		// Opening the chat menu shows the mic button. A tap on it stores the earpiece mode under
		// mic_mode in LocalData and switches the button's label to the other mode.
		chat.findViewById(R.id.chat_menu_btn).performClick();
		TextView mic = chat.findViewById(R.id.chat_mic_btn);
		assertEquals("听筒模式", mic.getText().toString());
		mic.performClick();
		assertEquals("听筒", localData().getString("mic_mode", ""));
		assertEquals("扬声器模式", mic.getText().toString());

		View talk = chat.findViewById(R.id.chat_recording);
		File voiceDir = new File(systemInfos().getLocalVoiceFilePath());
		touch(talk, MotionEvent.ACTION_DOWN); // a tap is too short
		touch(talk, MotionEvent.ACTION_UP);
		waitFor("too short toast", () -> chat.getString(R.string.chat_record_too_short).equals(ShadowToast.getTextOfLatestToast()));

		// Robolectric's MediaRecorder writes nothing: the host puts the recorded AMR bytes where the recorder writes
		byte[] amr = "#!AMR\n recorded voice".getBytes(StandardCharsets.ISO_8859_1);
		// The names already in the voice directory, taken before ACTION_DOWN, let newFile tell
		// which file the recorder creates.
		Set<String> before = new HashSet<String>(Arrays.asList(voiceDir.list()));
		touch(talk, MotionEvent.ACTION_DOWN);
		// The one-element array lets the lambda hand the found file back out.
		File[] rec = new File[1];
		waitFor("the recorder's file", () -> (rec[0] = newFile(voiceDir, before)) != null);
		Files.write(rec[0].toPath(), amr);
		// Holding for 1.3 s keeps this recording past the too-short limit, and the body below
		// gives its length as 1 s.
		Thread.sleep(1300);
		touch(talk, MotionEvent.ACTION_UP);
		waitFor("voice row", () -> rows(chat) == 1);
		Message voice = await(inbox, m -> !m.getBody().isEmpty()); // past the typing notice that recording sends
		// The URL taken from the body must serve back exactly the bytes written into the
		// recorder's file.
		String url = UtilFuncs.decodeVoiceMessage(voice.getBody());
		assertTrue(voice.getBody(), voice.getBody().endsWith("<VOICETIME>1</VOICETIME>"));
		assertArrayEquals(amr, fetch(url)); // uploaded to upload/mobile_file
		waitFor("sent state", () -> chat.getString(R.string.sent).equals(state(chat, 0)));

		// the partner's voice: uploaded by the partner's app, downloaded by mine and played
		File taFile = File.createTempFile("partner", ".amr");
		byte[] taAmr = "#!AMR\n the partner's voice".getBytes(StandardCharsets.ISO_8859_1);
		Files.write(taFile.toPath(), taAmr);
		// The partner uploads through the same upload/mobile_file endpoint with its own client,
		// and the reply's data field is the file's URL.
		String taUrl = new JSONObject(ta.client.executePostApiWithFile("upload/mobile_file", params(), taFile.getPath(), "audio/amr", "file")).getString("data");
		Message taVoice = new Message(systemInfos().getMyXmppJid(), Message.Type.chat);
		taVoice.setPacketID(String.valueOf(System.currentTimeMillis() / 1000 + 1));
		// Encoded URL followed by an encoded length of 2 s, the same shape as the body my app sent
		// above.
		taVoice.setBody(UtilFuncs.encodeVoiceMessage(taUrl) + UtilFuncs.encodeVoiceTimeStr(2));
		taXmpp.sendPacket(taVoice);
		waitFor("the partner's voice row", () -> rows(chat) == 2);
		// Index 1 is the partner's voice. Its extension holds the local path of the file my app
		// downloaded, which must match the uploaded bytes.
		CwMessage got = chat.getMessageList().get(1);
		assertArrayEquals(taAmr, Files.readAllBytes(new File(got.getExtension()).toPath()));
		ShadowMediaPlayer.setMediaInfoProvider(ds -> new ShadowMediaPlayer.MediaInfo(2000, 0)); // what the player finds in the file
		row(chat, 1).findViewById(R.id.talk_box_voice_play_image).performClick();
		// The playback callback is looked up by message id and exists only once play has started,
		// hence the null check before isPlaying.
		waitFor("playing", () -> chat.getVoicePlayCallBack(got.getId()) != null && chat.getVoicePlayCallBack(got.getId()).isPlaying());
		// The earpiece mode chosen earlier shows up as the audio manager in MODE_IN_CALL while the
		// voice plays.
		assertEquals(AudioManager.MODE_IN_CALL, ((AudioManager) chat.getSystemService(Context.AUDIO_SERVICE)).getMode());
		hangUp(taXmpp);
	}

	/** Stickers: the big and small panels insert their codes; codes in a message show as the asset images. */
	@Test
	public void stickers() throws Exception {
		Partner ta = new Partner("ta", 0);
		MainScreen main = signIn("me", ta);
		XMPPConnection taXmpp = ta.xmpp(null, null);
		PacketCollector inbox = taXmpp.createPacketCollector(new PacketTypeFilter(Message.class));
		CwChat chat = openChat(main);
		EditText input = chat.findViewById(R.id.chat_input_et);

		// The expression button opens the big panel first and hides the talk button.
		chat.findViewById(R.id.chat_expression_btn).performClick();
		View big = chat.findViewById(R.id.chat_expression2_panel), small = chat.findViewById(R.id.chat_expression_panel);
		assertEquals(View.VISIBLE, big.getVisibility());
		assertEquals(View.GONE, chat.findViewById(R.id.chat_recording).getVisibility());
		// Tapping the first big sticker puts its code, a bracketed name, into the input.
		tapFirst(big);
		String bigCode = input.getText().toString();
		assertTrue(bigCode, bigCode.matches("\\[.+\\]"));
		// The emoji tab swaps the big panel for the small one, and its first entry appends the
		// code "[亲吻]" after the big code.
		chat.findViewById(R.id.chat_expression_emoji).performClick();
		assertEquals(View.VISIBLE, small.getVisibility());
		assertEquals(View.GONE, big.getVisibility());
		tapFirst(small);
		assertEquals(bigCode + "[亲吻]", input.getText().toString());

		chat.findViewById(R.id.chat_SendBtn).performClick();
		Message sent = await(inbox, m -> !m.getBody().isEmpty()); // past the typing notice
		assertTrue(sent.getBody(), sent.getBody().endsWith("<QBYTXT>" + bigCode + "[亲吻]</QBYTXT>"));
		waitFor("sticker row", () -> rows(chat) == 1);
		// In the row, the two codes become two ImageSpans, one per code, and each must carry a
		// loaded bitmap.
		Spanned shown = (Spanned) ((TextView) row(chat, 0).findViewById(R.id.talk_box_msg_text)).getText();
		ImageSpan[] images = shown.getSpans(0, shown.length(), ImageSpan.class);
		assertEquals(2, images.length);
		for (ImageSpan image : images) assertNotNull(((BitmapDrawable) image.getDrawable()).getBitmap());
		hangUp(taXmpp);
	}

	/** The long-press menu (copy, resend, delete) and edit mode (delete selected, delete all), down to the database. */
	@Test
	public void editMessages() throws Exception {
		Partner ta = new Partner("ta", 0);
		MainScreen main = signIn("me", ta);
		XMPPConnection taXmpp = ta.xmpp(null, null);
		CwChat chat = openChat(main);
		((EditText) chat.findViewById(R.id.chat_input_et)).setText("mine");
		chat.findViewById(R.id.chat_SendBtn).performClick();
		waitFor("sent state", () -> chat.getString(R.string.sent).equals(state(chat, 0)));
		// The partner's ids are seconds counted on from just after now.
		long id = System.currentTimeMillis() / 1000 + 1;
		for (String text : new String[] { "a", "b", "c" }) taXmpp.sendPacket(chatFromTa(text, id++));
		waitFor("the partner's messages", () -> rows(chat) == 4);
		// The collector is made only after my first send, so the first non-empty body it holds is
		// the resend.
		PacketCollector inbox = taXmpp.createPacketCollector(new PacketTypeFilter(Message.class));

		View popup = longPress(chat, 0); // copy my text
		popup.findViewById(R.id.chat_long_click_paste).performClick();
		// The copy item puts the row's plain text, not its tagged body, on the clipboard.
		assertEquals("mine", ((android.text.ClipboardManager) chat.getSystemService(Context.CLIPBOARD_SERVICE)).getText().toString());
		longPress(chat, 0).findViewById(R.id.chat_long_click_resend).performClick();
		Message again = await(inbox, m -> !m.getBody().isEmpty()); // past the receipts for a, b, c
		assertTrue(again.getBody().endsWith("<QBYTXT>mine</QBYTXT>"));
		popup = longPress(chat, 1); // a received message: no resend
		assertEquals(View.GONE, popup.findViewById(R.id.chat_long_click_resend).getVisibility());
		// Deleting "a" at row 1 leaves mine, b and c: 3 rows.
		popup.findViewById(R.id.chat_long_click_delete).performClick();
		waitFor("deleted row", () -> rows(chat) == 3);

		chat.findViewById(R.id.chat_menu_btn).performClick();
		chat.findViewById(R.id.chat_edit_btn).performClick();
		// Idling the main looper applies edit mode's view changes before they are checked.
		shadowOf(android.os.Looper.getMainLooper()).idle();
		assertEquals(View.VISIBLE, chat.findViewById(R.id.chat_edit_area).getVisibility());
		((CheckBox) rowView(chat, 1).findViewById(R.id.talk_box_delete_cb)).performClick(); // "b"
		// The delete label shows the number of checked rows in parentheses.
		assertEquals(chat.getString(R.string.chat_edit_area_delete) + "(1)",
				((TextView) chat.findViewById(R.id.chat_edit_area_delete_tv)).getText().toString());
		chat.findViewById(R.id.chat_edit_area_delete_tv).performClick();
		confirm();
		waitFor("deleted selection", () -> rows(chat) == 2);
		// The database holds the same two: my text, whose body ends with the tagged text, and "c"
		// exactly.
		List<String> left = storedChat();
		assertTrue(left.toString(), left.size() == 2 && left.get(0).endsWith("<QBYTXT>mine</QBYTXT>") && left.get(1).equals("<QBYTXT>c</QBYTXT>"));

		chat.findViewById(R.id.chat_menu_btn).performClick();
		chat.findViewById(R.id.chat_edit_btn).performClick();
		shadowOf(android.os.Looper.getMainLooper()).idle();
		// Delete-all clears every row, and after confirming, the database too.
		chat.findViewById(R.id.chat_edit_area_deleteall_tv).performClick();
		confirm();
		waitFor("all deleted", () -> rows(chat) == 0);
		assertEquals(0, storedChat().size());
		hangUp(taXmpp);
	}

	/** Without a partner: Home's chat button asks to pair first, and CwChat itself refuses to send. */
	@Test
	public void unpairedUserIsRefused() throws Exception {
		// A null partner signs in without pairing.
		MainScreen main = signIn("me", null);
		main.findViewById(R.id.home_titlebar_chat).performClick();
		// Home starts no activity and shows a dialog instead.
		assertNull(nextStarted());
		assertTrue(shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).getMessage().toString().startsWith("你还没有配对哦"));
		// a chat window opened anyway, as the chat notification opens it
		CwChat chat = launch(new Intent(app, CwChat.class).setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_NEW_TASK));
		((EditText) chat.findViewById(R.id.chat_input_et)).setText("hello");
		// The send is refused with a toast, and no row is added.
		chat.findViewById(R.id.chat_SendBtn).performClick();
		waitFor("no partner toast", () -> chat.getString(R.string.unavailable_unmatched).equals(ShadowToast.getTextOfLatestToast()));
		assertEquals(0, rows(chat));
	}

	/** Home's title-bar chat button, as the user taps it; waits until CwChat has its chat adapter. */
	private CwChat openChat(MainScreen main) {
		main.findViewById(R.id.home_titlebar_chat).performClick();
		CwChat chat = launch(nextStarted());
		// The chat counts as ready once the latest dialog is no longer showing.
		waitFor("chat connected", () -> !ShadowDialog.getLatestDialog().isShowing());
		return chat;
	}

	private static int rows(CwChat chat) {
		// Idles the main looper so updates posted to the message list land before the count is
		// taken.
		shadowOf(android.os.Looper.getMainLooper()).idle();
		return chat.getMessageList().size();
	}

	/** A row as the list draws it. */
	private static View row(CwChat chat, int i) {
		ListView lv = chat.findViewById(R.id.chat_lv);
		ListAdapter a = lv.getAdapter();
		// Adapter positions count the header views first, so i is shifted past them. A null
		// convertView makes the adapter build a fresh view.
		return a.getView(i + lv.getHeaderViewsCount(), null, lv);
	}

	private static String state(CwChat chat, int i) {
		return ((TextView) row(chat, i).findViewById(R.id.talk_box_send_state)).getText().toString();
	}

	private static String status(Message m) {
		// Receipts and typing notices both use the "received" extension; messages without it, such
		// as plain texts, give null.
		DefaultPacketExtension e = (DefaultPacketExtension) m.getExtension("received", ChatAdapter.NAMESPACE);
		return e == null ? null : e.getValue("status");
	}

	private static String receiptId(Message m) {
		// Called only after status() has matched, so the extension is there.
		return ((DefaultPacketExtension) m.getExtension("received", ChatAdapter.NAMESPACE)).getValue("id");
	}

	/** A text message as the partner's app sends it (id = its time in seconds). */
	private Message chatFromTa(String text, long seconds) {
		Message m = new Message(systemInfos().getMyXmppJid(), Message.Type.chat);
		m.setPacketID(String.valueOf(seconds));
		// The body is wrapped in QBYTXT tags, the form the sent texts above take.
		m.setBody("<QBYTXT>" + text + "</QBYTXT>");
		return m;
	}

	private static String text(CwChat chat, int i) {
		return ((TextView) row(chat, i).findViewById(R.id.talk_box_msg_text)).getText().toString();
	}

	/** A receipt as the partner's app sends one (ChatAdapter: id = the message's id in seconds). */
	private Message receipt(Message of, String status, Message.Type type) {
		// Addressed to the sender of the message being acknowledged.
		Message m = new Message(of.getFrom(), type);
		m.setBody("");
		DefaultPacketExtension pe = new DefaultPacketExtension("received", ChatAdapter.NAMESPACE);
		pe.setValue("id", of.getPacketID());
		pe.setValue("status", status);
		m.addExtension(pe);
		return m;
	}

	/** Taps the first sticker of a panel's first page. */
	private static void tapFirst(View panel) {
		GridView grid = panel.findViewById(R.id.expression_space1).findViewById(R.id.Expression_GridView);
		// Taps position 0 with id 0, as a finger on the first cell would.
		grid.performItemClick(grid.getAdapter().getView(0, null, grid), 0, 0);
	}

	/** The row's view as the list shows it. */
	private static View rowView(CwChat chat, int i) {
		ListView lv = chat.findViewById(R.id.chat_lv);
		shadowOf(android.os.Looper.getMainLooper()).idle();
		// getChildAt indexes only the visible children, so the position is shifted by the headers
		// and by the first visible position; a row scrolled out gives null.
		return lv.getChildAt(i + lv.getHeaderViewsCount() - lv.getFirstVisiblePosition());
	}

	/** Long-presses a row's bubble; returns the popup's view. */
	private View longPress(CwChat chat, int i) {
		rowView(chat, i).findViewById(R.id.talk_box_content).performLongClick();
		shadowOf(android.os.Looper.getMainLooper()).idle();
		// The popup is the latest popup window the application has shown.
		return shadowOf(app).getLatestPopupWindow().getContentView();
	}

	private static void confirm() {
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
	}

	/** The chat history the database holds, read through a DB event as the app reads it. */
	private List<String> storedChat() {
		List<String> bodies = new ArrayList<String>();
		// The event runs off the test thread; the flag array lets waitFor see when it is done.
		boolean[] done = { false };
		try {
			// Binds to the service directly and queues a DB event, the way the app reaches its
			// database.
			ICwFacade.Stub.asInterface(service.get().onBind(new Intent())).addDBEvent(new IDBEvent.Stub() {
				public void onEvent(IDataBaseProcessor db) throws RemoteException {
					List<CwMessage> all = db.initChatHistory();
					// A null history counts as empty.
					if (all != null) for (CwMessage m : all) bodies.add(m.getBody());
					done[0] = true;
				}
			});
		} catch (RemoteException e) {
			throw new AssertionError(e);
		}
		waitFor("the database", () -> done[0]);
		return bodies;
	}

	private static void touch(View v, int action) {
		long t = SystemClock.uptimeMillis();
		// Down time and event time are the same instant, at point (10, 10) inside the view.
		v.dispatchTouchEvent(MotionEvent.obtain(t, t, action, 10, 10, 0));
	}

	private static File newFile(File dir, Set<String> before) {
		String[] now = dir.list();
		// Returns the first name not in before, or null when there is none or the directory cannot
		// be listed.
		if (now != null) for (String n : now) if (!before.contains(n)) return new File(dir, n);
		return null;
	}

	private static byte[] fetch(String url) throws Exception {
		// The URL's stream is read to its end and closed by try-with-resources.
		try (java.io.InputStream in = new java.net.URL(url).openStream()) {
			return in.readAllBytes();
		}
	}
}
