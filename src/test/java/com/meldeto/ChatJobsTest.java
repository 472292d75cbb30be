package com.meldeto;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.meldeto.service.xmpp.ChatAdapter;
import com.meldeto.ui.activity.MainScreen;
import com.meldeto.ui.activity.chat.CwChat;
import com.meldeto.util.EncryptionByMD5;

import org.jivesoftware.smack.PacketCollector;
import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.filter.PacketTypeFilter;
import org.jivesoftware.smack.packet.DefaultPacketExtension;
import org.jivesoftware.smack.packet.Message;
import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** Chat with the partner (J17), through CwChat as Home opens it; the partner is a Smack client of the test's. */
public class ChatJobsTest extends AppHarness {

	@Test
	public void textChat() throws Exception {
		Partner ta = new Partner("ta", 0);
		long t0=System.currentTimeMillis();
		MainScreen main = signIn("me", ta);
		System.err.println("T signIn "+(System.currentTimeMillis()-t0));
		XMPPConnection taXmpp = XmppTest.login(ta, EncryptionByMD5.encodeByMD5(ta.imei));
		PacketCollector inbox = taXmpp.createPacketCollector(new PacketTypeFilter(Message.class));
		CwChat chat = openChat(main);
		System.err.println("T chat "+(System.currentTimeMillis()-t0));
		EditText input = chat.findViewById(R.id.chat_input_et);
		View send = chat.findViewById(R.id.chat_SendBtn);

		send.performClick(); // empty text is ignored
		assertEquals(0, rows(chat));

		input.setText("hello");
		Message typing = next(inbox);
		assertEquals("typing", ((DefaultPacketExtension) typing.getExtension("received", ChatAdapter.NAMESPACE)).getValue("status"));
		send.performClick();
		input.setText("again"); // a second send within 500 ms
		send.performClick();
		assertEquals(chat.getString(R.string.chat_speek_too_fast), ShadowToast.getTextOfLatestToast());
		assertEquals(1, rows(chat)); // shown at once, before it is sent
		Message hello = next(inbox);
		assertTrue(hello.getBody(), hello.getBody().endsWith("<QBYTXT>hello</QBYTXT>")); // after a separator mark
		waitFor("sent state", () -> chat.getString(R.string.sent).equals(state(chat, 0)));

		taXmpp.sendPacket(receipt(hello, "delivered", Message.Type.headline));
		waitFor("arrived state", () -> chat.getString(R.string.arrive).equals(state(chat, 0)));
		taXmpp.sendPacket(receipt(hello, "read", Message.Type.chat));
		waitFor("read state", () -> chat.getString(R.string.read).equals(state(chat, 0)));

		Message taTyping = new Message(systemInfos().getMyXmppJid(), Message.Type.headline);
		DefaultPacketExtension status = new DefaultPacketExtension("received", ChatAdapter.NAMESPACE);
		status.setValue("status", "typing");
		taTyping.addExtension(status);
		taXmpp.sendPacket(taTyping);
		TextView title = chat.findViewById(R.id.chat_title_tip_tv);
		waitFor("typing notice", () -> chat.getString(R.string.chat_typing).equals(title.getText().toString()));

		Message reply = new Message(systemInfos().getMyXmppJid(), Message.Type.chat);
		reply.setPacketID(String.valueOf(System.currentTimeMillis() / 1000 + 1));
		reply.setBody("<QBYTXT>hi back</QBYTXT>");
		reply.addExtension(new DefaultPacketExtension("request", ChatAdapter.NAMESPACE));
		taXmpp.sendPacket(reply);
		waitFor("the partner's message", () -> rows(chat) == 2);
		assertEquals("hi back", ((TextView) row(chat, 1).findViewById(R.id.talk_box_msg_text)).getText().toString());
		// the app answers with delivered and read receipts
		assertEquals("delivered", ((DefaultPacketExtension) next(inbox).getExtension("received", ChatAdapter.NAMESPACE)).getValue("status"));
		DefaultPacketExtension read = (DefaultPacketExtension) next(inbox).getExtension("received", ChatAdapter.NAMESPACE);
		assertEquals("read", read.getValue("status"));
		assertEquals(reply.getPacketID(), read.getValue("id"));

		System.err.println("T pull "+(System.currentTimeMillis()-t0));
		pullDown(chat.findViewById(R.id.chat_lv)); // no earlier history
		waitFor("no more history toast", () -> chat.getString(R.string.no_more_chat_msg).equals(ShadowToast.getTextOfLatestToast()));
		taXmpp.disconnect();
	}

	/** Home's title-bar chat button, as the user taps it; waits until CwChat has its chat adapter. */
	private CwChat openChat(MainScreen main) {
		main.findViewById(R.id.home_titlebar_chat).performClick();
		CwChat chat = launch(nextStarted());
		waitFor("chat connected", () -> !ShadowDialog.getLatestDialog().isShowing());
		return chat;
	}

	private static int rows(CwChat chat) {
		shadowOf(android.os.Looper.getMainLooper()).idle();
		return chat.getMessageList().size();
	}

	/** A row as the list draws it. */
	private static View row(CwChat chat, int i) {
		ListView lv = chat.findViewById(R.id.chat_lv);
		ListAdapter a = lv.getAdapter();
		return a.getView(i + lv.getHeaderViewsCount(), null, lv);
	}

	private static String state(CwChat chat, int i) {
		return ((TextView) row(chat, i).findViewById(R.id.talk_box_send_state)).getText().toString();
	}

	private static Message next(PacketCollector inbox) {
		Message m = (Message) inbox.nextResult(10000);
		assertNotNull("message at the partner", m);
		return m;
	}

	/** A receipt as the partner's app sends one (ChatAdapter: id = the message's id in seconds). */
	private Message receipt(Message of, String status, Message.Type type) {
		Message m = new Message(of.getFrom(), type);
		m.setBody("");
		DefaultPacketExtension pe = new DefaultPacketExtension("received", ChatAdapter.NAMESPACE);
		pe.setValue("id", of.getPacketID());
		pe.setValue("status", status);
		m.addExtension(pe);
		return m;
	}

	/** The user's pull-down gesture at the top of the list. */
	private static void pullDown(View lv) {
		long t = SystemClock.uptimeMillis();
		lv.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 100, 10, 0));
		for (int y = 60; y <= 510; y += 150)
			lv.dispatchTouchEvent(MotionEvent.obtain(t, t + y, MotionEvent.ACTION_MOVE, 100, y, 0));
		lv.dispatchTouchEvent(MotionEvent.obtain(t, t + 600, MotionEvent.ACTION_UP, 100, 510, 0));
	}
}
