/*
 * Exercises the app's XMPP chat end to end against the replacement server. Each test signs in a
 * user with a partner, reaches the app's own connection through the service's bound facade, and
 * plays the partner with a raw Smack connection. One test checks that chat from the partner
 * reaches the app's listener and comes back as a delivered receipt. One checks that a message the
 * app sends while the partner is offline arrives when the partner logs in. One checks that a wrong
 * password is refused, both for the partner and for the app's stored one.
 */
package com.meldeto;

import static org.junit.Assert.*;

import android.content.Context;
import android.os.RemoteException;

import com.meldeto.service.aidl.ICwFacade;
import com.meldeto.service.aidl.IXmppEvent;
import com.meldeto.service.aidl.xmpp.IChatAdapter;
import com.meldeto.service.aidl.xmpp.ICwXmppConnection;
import com.meldeto.service.aidl.xmpp.IMessageListener;
import com.meldeto.service.xmpp.ChatAdapter;
import com.meldeto.service.xmpp.CwMessage;
import com.meldeto.service.xmpp.CwXmppConnection;
import com.meldeto.ui.activity.Login.LoginActivity;

import org.jivesoftware.smack.PacketCollector;
import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.XMPPException;
import org.jivesoftware.smack.filter.PacketTypeFilter;
import org.jivesoftware.smack.packet.DefaultPacketExtension;
import org.jivesoftware.smack.packet.Message;
import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/** The replacement XMPP server, through the app's own XMPP code as CwService runs it. */
public class XmppTest extends AppHarness {

	@Test
	public void chatReachesTheOtherPartnersListener() throws Exception {
		Partner ta = new Partner("ta", 0);
		signIn("me", ta);
		ICwXmppConnection conn = appXmpp();
		XMPPConnection taXmpp = ta.xmpp(null, null);
		// The collector is opened before the chat is sent, because a Smack collector only gathers
		// packets that arrive after it is created, and the receipt comes back soon after the send.
		PacketCollector taInbox = taXmpp.createPacketCollector(new PacketTypeFilter(Message.class));
		// The listener adds to this list from the app's side while waitFor streams over it from
		// the test thread, so a copy-on-write list keeps that iteration free of
		// ConcurrentModificationException.
		List<CwMessage> heard = new CopyOnWriteArrayList<CwMessage>();
		conn.getChatAdapter().addMessageListener(new IMessageListener.Stub() {
			public void processMessage(IChatAdapter chat, CwMessage msg) {
				heard.add(msg);
			}

			public void stateChanged(IChatAdapter chat) {
			}
		});

		Message hi = new Message(systemInfos().getMyXmppJid(), Message.Type.chat);
		// The id is the current time in whole seconds; the receipt must echo this exact id in its
		// "id" value, as checked below.
		hi.setPacketID(String.valueOf(System.currentTimeMillis() / 1000));
		hi.setBody("<QBYTXT>hi</QBYTXT>");
		hi.addExtension(new DefaultPacketExtension("request", ChatAdapter.NAMESPACE));
		taXmpp.sendPacket(hi);
		// Only a type 2 message counts, the type the offline test also sets on outgoing chat; the
		// assertions then read heard.get(0), so they expect that chat to be the first message the
		// listener heard.
		waitFor("the partner's chat at the listener", () -> heard.stream().anyMatch(m -> m.getType() == 2));
		assertEquals("<QBYTXT>hi</QBYTXT>", heard.get(0).getBody());
		// A getIsReceive of 1 marks the message as incoming rather than sent by the app.
		assertEquals(1, heard.get(0).getIsReceive());
		// the app's delivered receipt comes back to the partner, naming the message
		Message receipt = (Message) taInbox.nextResult(5000);
		DefaultPacketExtension received = (DefaultPacketExtension) receipt.getExtension("received", ChatAdapter.NAMESPACE);
		assertEquals(hi.getPacketID(), received.getValue("id"));
		assertEquals("delivered", received.getValue("status"));
		// The receipt must come from the app's own resource under the user's id, not from the
		// server.
		assertTrue(receipt.getFrom().startsWith(systemInfos().getMyId() + "@service.example/android_2_0"));
		hangUp(taXmpp);
	}

	@Test
	public void messageToOfflinePartnerArrivesAtLogin() throws Exception {
		Partner ta = new Partner("ta", 0);
		signIn("me", ta);
		IChatAdapter chat = appXmpp().getChatAdapter();
		CwMessage msg = new CwMessage();
		msg.setBody("<QBYTXT>while you were out</QBYTXT>");
		msg.setType(2);
		CwMessage[] result = new CwMessage[1];
		chat.sendCwMessage(msg, new com.meldeto.events.ICwMessageCallBack.Stub() {
			public void onPostExecute(CwMessage m) {
				result[0] = m;
			}
		});
		// result[0] is read as soon as sendCwMessage returns, so this expects the callback to have
		// run before the call returns; 101 is the send state expected while the partner is not yet
		// logged in.
		assertEquals(101, result[0].getSendState());

		// The partner logs in only after the send, so the server must hold the message and hand it
		// over at login.
		XMPPConnection taXmpp = ta.xmpp(null, null);
		PacketCollector inbox = taXmpp.createPacketCollector(new PacketTypeFilter(Message.class));
		Message got = (Message) inbox.nextResult(5000);
		assertNotNull("queued message delivered at login", got);
		assertEquals("<QBYTXT>while you were out</QBYTXT>", got.getBody());
		assertTrue(got.getFrom().startsWith(systemInfos().getMyId() + "@service.example/"));
		hangUp(taXmpp);
	}

	@Test
	public void wrongPasswordIsRefused() throws Exception {
		Partner ta = new Partner("ta", 0);
		signIn("me", ta);
		ICwXmppConnection conn = appXmpp();
		try {
			ta.xmpp("wrong", null, null);
			fail("logged in with a wrong password");
		} catch (XMPPException e) {
			assertTrue(e.getMessage(), e.getMessage().contains("not-authorized"));
		}
		// the app's stored password no longer matches: its next login is refused and it asks for a new sign-in
		app.getSharedPreferences("MeldeTo_Settings", Context.MODE_PRIVATE).edit().putString("cw_password", "stale").commit();
		((CwXmppConnection) conn).disconnect();
		waitFor("the refusal's toast", () -> "聊天连接已断开，您需要重新登录".equals(ShadowToast.getTextOfLatestToast()));
		assertEquals(LoginActivity.class.getName(), nextStarted().getComponent().getClassName());
	}

	/** The app's XMPP connection, as CwService's XMPP worker hands it to events, once logged in. */
	private ICwXmppConnection appXmpp() throws RemoteException {
		ICwFacade facade = ICwFacade.Stub.asInterface(service.get().onBind(new android.content.Intent()));
		// The one-element array lets the anonymous listener hand back the connection, since a
		// local captured by it must be effectively final.
		ICwXmppConnection[] conn = new ICwXmppConnection[1];
		facade.addXmppEvent(new IXmppEvent.Stub() {
			public void onEvent(ICwXmppConnection xmppConn) {
				conn[0] = xmppConn;
			}
		});
		// Waiting also for isConnectedToServer keeps the connection from being returned before its
		// login has finished.
		waitFor("the app's XMPP login", () -> conn[0] != null && ((CwXmppConnection) conn[0]).isConnectedToServer());
		return conn[0];
	}
}
