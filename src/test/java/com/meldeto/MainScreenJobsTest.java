/*
 * Robolectric tests of MainScreen's menu, its badges, and the popups and alarms set off by the
 * partner over XMPP and the server. partnerXmpp opens the partner's own XMPP session and collects
 * what it receives into a CopyOnWriteArrayList, which the test thread can read while the
 * connection thread adds to it. xmppReady waits for this device's login before any traffic is
 * sent. Messages built by to() go to this device's id, and the overlay popups they raise are found
 * by overlay() in the shadow window manager. Each test that opens a partner session ends with
 * hangUp.
 */
package com.meldeto;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.AlertDialog;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Vibrator;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupWindow;

import com.meldeto.service.xmpp.ChatAdapter;
import com.meldeto.ui.activity.MainScreen;

import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.filter.PacketTypeFilter;
import org.jivesoftware.smack.packet.DefaultPacketExtension;
import org.jivesoftware.smack.packet.Message;
import org.junit.Test;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class MainScreenJobsTest extends AppHarness {

	static View v(MainScreen main, int id) {
		return main.findViewById(id);
	}

	static int feedSize(MainScreen main) {
		android.widget.ListView l = (android.widget.ListView) main.findViewById(R.id.home_dongtai_lv);
		// A null adapter counts as 0, so waitFor can poll before the feed is set up.
		return l.getAdapter() == null ? 0 : l.getAdapter().getCount() - l.getHeaderViewsCount() - l.getFooterViewsCount();
	}

	/** The menu tiles switch spaces, Back slides to the menu, and the badges show their counts. */
	@Test
	public void menuSwitchesSpacesAndShowsBadges() throws Exception {
		Partner ta = new Partner("ta", 0);
		ta.post("news/publish", "text", "first", "source", "android");
		ta.post("news/publish", "text", "second", "source", "android");
		MainScreen main = signIn("me", ta);
		connected(main);
		waitFor("first refresh", () -> feedSize(main) == 2);
		v(main, R.id.home_titlebar_menu).performClick();
		assertEquals(View.VISIBLE, v(main, R.id.main_screen_menu_space).getVisibility());
		// spaces as main_screens orders them (some pages renumber their space's id)
		ViewGroup root = (ViewGroup) v(main, R.id.coupleworld_root);
		int[][] tiles = { { R.id.ms_menu_setting, 2 }, { R.id.ms_menu_letter, 3 }, { R.id.ms_menu_album, 4 },
				{ R.id.ms_menu_calendar, 5 }, { R.id.ms_menu_home, 6 } };
		for (int[] t : tiles) {
			v(main, t[0]).performClick();
			later(700);
			assertEquals(View.VISIBLE, root.getChildAt(t[1]).getVisibility());
			assertEquals(View.GONE, v(main, R.id.main_screen_menu_space).getVisibility());
			// Home, index 6, comes last and gets no Back, so the menu closes and Home stays in
			// view for the badge checks that follow.
			if (t[1] != 6) {
				// Back from any other space slides back to the menu.
				main.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
				assertEquals(View.VISIBLE, v(main, R.id.main_screen_menu_space).getVisibility());
			}
		}

		// Home came back in: its local load starts the new-item poll 6 s later
		xmppReady(main);
		XMPPConnection x = partnerXmpp(ta, new CopyOnWriteArrayList<>());
		// A chat message to this device, which should raise the chat badge to 1.
		x.sendPacket(to(systemInfos().getMyId(), null, "miss you"));
		ta.post("loveletter/publish", "type", "3", "title", "t", "text", "letter");
		ta.post("news/publish", "text", "hi", "source", "android");
		// Advances 7 s, 1 s past the 6 s delay, so the new-item poll has run.
		later(7000);
		waitFor("new-item badge", () -> v(main, R.id.home_new_dynamic_count).getVisibility() == View.VISIBLE);
		v(main, R.id.home_titlebar_menu).performClick();
		waitFor("badges", () -> "1".equals(text(main, R.id.ms_menu_letter_num)));
		assertEquals("2", text(main, R.id.ms_menu_home_num));
		waitFor("chat badge", () -> "1".equals(text(main, R.id.ms_menu_chat_num)));
		hangUp(x);

		v(main, R.id.ms_menu_note).performClick();
		assertEquals("com.meldeto.ui.activity.note.NoteActivity", nextStarted().getComponent().getClassName());
		v(main, R.id.ms_menu_chat).performClick();
		assertEquals("com.meldeto.ui.activity.chat.CwChat", nextStarted().getComponent().getClassName());
	}

	/** Unpaired: the calendar tile opens CalendarNoMatch, the chat tile the unpaired dialog. */
	@Test
	public void unpairedMenuRefusesChatAndCalendar() throws Exception {
		// Signing in with a null partner leaves the account unpaired.
		MainScreen main = signIn("solo", null);
		connected(main);
		v(main, R.id.home_titlebar_menu).performClick();
		v(main, R.id.ms_menu_calendar).performClick();
		assertEquals("com.meldeto.ui.activity.calendar.CalendarNoMatch", nextStarted().getComponent().getClassName());
		v(main, R.id.ms_menu_chat).performClick();
		AlertDialog d = (AlertDialog) ShadowDialog.getLatestDialog();
		assertEquals("这个功能要和对方配对才能用呢，赶紧让对方加入吧！", shadowOf(d).getMessage().toString());
		// Refusing the chat tile starts no activity.
		assertNull(nextStarted());
		// the "ta" popup refuses too
		v(main, R.id.ms_menu_home).performClick();
		later(700);
		v(main, R.id.home_control_new_location).performClick();
		shadowOf(app).getLatestPopupWindow().getContentView().findViewById(R.id.home_ta_state_report).performClick();
		d = (AlertDialog) ShadowDialog.getLatestDialog();
		assertTrue(shadowOf(d).getMessage().toString().startsWith("你还没有配对哦"));
		d.getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
		// The match screen is only started after the dialog's button handler runs, hence the short
		// wait.
		later(100);
		assertEquals("com.meldeto.ui.activity.Login.MatchActivity", nextStarted().getComponent().getClassName());
	}

	/** The overlay popup (PopWindowService's popup_msg_window) the window manager shows, or null. */
	View overlay() {
		android.view.WindowManager wm = (android.view.WindowManager) app.getSystemService(android.content.Context.WINDOW_SERVICE);
		org.robolectric.shadows.ShadowWindowManagerImpl s = org.robolectric.shadow.api.Shadow.extract(wm);
		// Scans the views the window manager holds and returns the first one that has the popup
		// title view.
		for (View v : s.getViews())
			if (v.findViewById(R.id.popup_window_title) != null) return v;
		return null;
	}

	/** Waits until this device's XMPP session is logged in (checked in turn on the service's XMPP queue). */
	static void xmppReady(MainScreen main) {
		// A one-element array lets the callback write a result that the polling lambda reads.
		boolean[] ok = { false };
		waitFor("XMPP login", () -> {
			try {
				// Each poll registers a fresh event listener. The 200 ms sleep gives the service's
				// XMPP queue time to call it back before ok[0] is read.
				main.getCwFacade().addXmppEvent(new com.meldeto.service.aidl.IXmppEvent.Stub() {
					@Override
					public void onEvent(com.meldeto.service.aidl.xmpp.ICwXmppConnection c) {
						ok[0] = ((com.meldeto.service.xmpp.CwXmppConnection) c).isAuthenticated();
					}
				});
				Thread.sleep(200);
			} catch (Exception e) {
				throw new AssertionError(e);
			}
			return ok[0];
		});
	}

	/** The partner's own XMPP session (another device), collecting the messages it gets. */
	static XMPPConnection partnerXmpp(Partner ta, List<Message> got) throws Exception {
		return ta.xmpp(p -> got.add((Message) p), new PacketTypeFilter(Message.class));
	}

	static Message to(String uid, String subject, String body) {
		// A chat message to uid at the service domain; the subject is set only when one is given.
		Message m = new Message(uid + "@service.example", Message.Type.chat);
		if (subject != null) m.setSubject(subject);
		m.setBody(body);
		return m;
	}

	/** After an invite, MainScreen pops the pairing result; closing it tells the partner. */
	@Test
	public void matchPopupShowsPairingAndTellsPartner() throws Exception {
		Partner ta = new Partner("ta", 0);
		List<Message> got = new CopyOnWriteArrayList<>();
		XMPPConnection x = partnerXmpp(ta, got);
		localData().setHadSentInvite(true); // as InviteActivity leaves it
		MainScreen main = signIn("me", ta);
		connected(main);
		xmppReady(main);
		// The pairing popup appears after a delay, so the test waits 5 s before reading it.
		later(5000);
		PopupWindow pop = shadowOf(app).getLatestPopupWindow();
		assertTrue(pop.isShowing());
		View c = pop.getContentView();
		assertEquals(main.getString(R.string.match_1), text(c, R.id.match_title_0));
		// The description is match_2, then the partner's name, then match_3 and match_4, joined in
		// that order.
		assertEquals(main.getString(R.string.match_2) + "ta" + main.getString(R.string.match_3) + main.getString(R.string.match_4),
				text(c, R.id.match_description_0));
		// The default true means a missing key also fails the check, so the flag must have been
		// cleared to false.
		assertFalse(localData().getBoolean("login_had_sent_invite", true));
		c.findViewById(R.id.match_cancel).performClick();
		assertFalse(pop.isShowing());
		// String.valueOf turns a null body into "null", so a message without a body cannot throw
		// here.
		waitFor("match tag at the partner", () -> got.stream().anyMatch(m -> String.valueOf(m.getBody()).contains("<MATCH_SUCCESS_TAG/>")));
		hangUp(x);
	}

	/** A breakup confirmed in Settings shows the countdown popup; cancel restores the couple. */
	@Test
	public void breakupCountdownAndCancel() throws Exception {
		Partner ta = new Partner("ta", 0);
		List<Message> got = new CopyOnWriteArrayList<>();
		XMPPConnection x = partnerXmpp(ta, got);
		MainScreen main = signIn("me", ta);
		connected(main);
		xmppReady(main);
		v(main, R.id.home_titlebar_menu).performClick();
		v(main, R.id.ms_menu_setting).performClick();
		later(700);
		main.findViewById(R.id.setting_relation_row).performClick();
		Intent open = shadowOf(main).getNextStartedActivityForResult().intent;
		android.app.Activity settingBreakUp = launch(open);
		settingBreakUp.findViewById(R.id.setting_initiative_break_up).performClick();
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
		waitFor("breakup sent", () -> settingBreakUp.isFinishing());
		// Passes the breakup screen's result code to main, which shows the countdown popup.
		shadowOf(main).receiveResult(open, shadowOf(settingBreakUp).getResultCode(), null);

		PopupWindow pop = shadowOf(app).getLatestPopupWindow();
		assertTrue(pop.isShowing());
		View c = pop.getContentView();
		assertEquals(main.getString(R.string.breakup_pop_1), text(c, R.id.breakup_description0));
		String t0 = text(c, R.id.breakup_time);
		// The countdown starts at about 24 hours and reads either 23:59:ss or 24:0:s, depending on
		// whether a second has already passed; the minutes are not zero-padded.
		assertTrue(t0, t0.startsWith("23:59:") || t0.startsWith("24:0:"));
		later(4000);
		assertNotEquals(t0, text(c, R.id.breakup_time));
		// Status 2 while the breakup is pending; it returns to 1 after the cancel below.
		assertEquals(2, systemInfos().getPageInfo().getStatus());
		waitFor("breakup tag at the partner", () -> got.stream().anyMatch(m -> String.valueOf(m.getBody()).startsWith("<QBYBREAKUP/>")));

		c.findViewById(R.id.breakup_cancel).performClick();
		waitFor("cancelled", () -> !pop.isShowing());
		assertEquals(main.getString(R.string.breakup_cancel), toast());
		assertEquals(1, systemInfos().getPageInfo().getStatus());
		// The stored breakup time goes back to 0; the default -1 tells a reset apart from a
		// missing key.
		assertEquals(0L, localData().getLong(com.meldeto.application.Constants.KEY_BREAKUP_TIME, -1));
		waitFor("cancel tag at the partner", () -> got.stream().anyMatch(m -> "<QBYBREAKUP_CANCEL/>".equals(m.getBody())));

		// the partner breaks up: the notification opens MainScreen, whose popup has no cancel
		x.sendPacket(to(systemInfos().getMyId(), null, "<QBYBREAKUP/>" + (System.currentTimeMillis() + 86400000L)));
		android.app.NotificationManager nm = (android.app.NotificationManager) app.getSystemService(android.content.Context.NOTIFICATION_SERVICE);
		// The notification id is the hash of its title string, computed here the same way to look
		// it up.
		waitFor("partner's breakup", () -> shadowOf(nm).getNotification("分手请求".hashCode()) != null);
		assertEquals(2, systemInfos().getPageInfo().getStatus());
		android.app.Notification n = shadowOf(nm).getNotification("分手请求".hashCode());
		// Launches the intent saved in the notification's PendingIntent, as tapping the
		// notification would.
		launch(shadowOf(n.contentIntent).getSavedIntent());
		later(5000);
		View c2 = shadowOf(app).getLatestPopupWindow().getContentView();
		assertEquals(main.getString(R.string.breakup_pop_4), text(c2, R.id.breakup_description0));
		// When the partner started the breakup, the popup hides the cancel button.
		assertEquals(View.GONE, c2.findViewById(R.id.breakup_cancel).getVisibility());
		hangUp(x);
	}

	/** The "ta" popup asks the partner for a status, calls, and asks for the location (XMPP and push). */
	@Test
	public void askThePartner() throws Exception {
		Partner ta = new Partner("ta", 0);
		List<Message> got = new CopyOnWriteArrayList<>();
		XMPPConnection x = partnerXmpp(ta, got);
		MainScreen main = signIn("me", ta);
		connected(main);
		xmppReady(main);
		View ask = v(main, R.id.home_control_new_location);

		ask.performClick();
		shadowOf(app).getLatestPopupWindow().getContentView().findViewById(R.id.home_ta_state_report).performClick();
		waitFor("state request", () -> got.stream().anyMatch(m -> "state".equals(m.getSubject())));

		ask.performClick();
		shadowOf(app).getLatestPopupWindow().getContentView().findViewById(R.id.home_ta_call).performClick();
		View call = shadowOf(app).getLatestPopupWindow().getContentView();
		assertEquals("建议您在非常想念时再呼叫对方进入？", text(call, R.id.title));
		call.findViewById(R.id.home_call_btn_1).performClick();
		// A call goes out with subject "call" and body "0". The partner answers with body "1",
		// which clears the static isCalling flag.
		waitFor("call", () -> got.stream().anyMatch(m -> "call".equals(m.getSubject()) && "0".equals(m.getBody())));
		assertTrue(CwService.isCalling);
		x.sendPacket(to(systemInfos().getMyId(), "call", "1")); // the partner answers
		waitFor("call answered", () -> !CwService.isCalling);

		ask.performClick();
		shadowOf(app).getLatestPopupWindow().getContentView().findViewById(R.id.home_ta_location).performClick();
		assertEquals("已发送定位请求，请等待对方同意", toast());
		waitFor("location request", () -> got.stream().anyMatch(m -> m.toXML().contains("<command>start</command>")));
		// Each request is also sent as a push, and the backend records all three for the partner's
		// uid.
		waitFor("pushes", () -> backend.pushesFor(ta.uid).containsAll(Arrays.asList("me请你汇报状态", "me呼叫您进入二人世界", "me请求定位您的位置")));
		hangUp(x);
	}

	/** The partner's requests pop over the screen with their buttons, with sound and vibration. */
	@Test
	public void partnerRequestsPopUpWithSound() throws Exception {
		Partner ta = new Partner("ta", 0);
		List<Message> got = new CopyOnWriteArrayList<>();
		XMPPConnection x = partnerXmpp(ta, got);
		MainScreen main = signIn("me", ta);
		connected(main);
		xmppReady(main);
		localData().putBoolean("message_vibration", true); // as SettingSound stores it
		android.media.AudioManager audio = (android.media.AudioManager) app.getSystemService(android.content.Context.AUDIO_SERVICE);
		// Ring volume step 3: with a maximum of 7 the player's gain is expected to be 3/7, about
		// 0.43.
		audio.setStreamVolume(android.media.AudioManager.STREAM_RING, 3, 0);
		Uri ring = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
		// Registers the default notification sound with ShadowMediaPlayer, 1000 ms long with no
		// preparation delay, so the player can prepare and play it.
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(app, ring), new ShadowMediaPlayer.MediaInfo(1000, 0));
		String me = systemInfos().getMyId();

		x.sendPacket(to(me, "state", ""));
		waitFor("status popup", () -> overlay() != null && "状态报告".equals(text(overlay(), R.id.popup_window_title)));
		waitFor("vibration", () -> shadowOf((Vibrator) app.getSystemService(android.content.Context.VIBRATOR_SERVICE)).isVibrating());
		// The player is a private static field, read through reflection with a null receiver.
		java.lang.reflect.Field sound = SoundPlayReceiver.class.getDeclaredField("mMediaPlayer");
		sound.setAccessible(true);
		android.media.MediaPlayer player = (android.media.MediaPlayer) sound.get(null);
		assertTrue(player.isPlaying());
		// the ring volume step, as the player's gain of 0 to 1
		assertEquals(3f / audio.getStreamMaxVolume(android.media.AudioManager.STREAM_RING), shadowOf(player).getLeftVolume(), 0.001f);
		overlay().findViewById(R.id.popup_msg_replybtn).performClick();
		// Replying closes the overlay and opens the status screen.
		assertNull(overlay());
		assertEquals("com.meldeto.ui.Home.SendStateActivity", nextStarted().getComponent().getClassName());

		x.sendPacket(to(me, "call", "0"));
		waitFor("call popup", () -> overlay() != null && "呼叫通知".equals(text(overlay(), R.id.popup_window_title)));
		overlay().findViewById(R.id.popup_msg_replybtn).performClick();
		waitFor("call answered", () -> got.stream().anyMatch(m -> "call".equals(m.getSubject()) && "1".equals(m.getBody())));

		Message req = to(me, null, "");
		// The location request is an extension carrying the command type and the start command,
		// not a message body.
		DefaultPacketExtension pe = new DefaultPacketExtension(ChatAdapter.TRACK, ChatAdapter.NAMESPACE);
		pe.setValue(ChatAdapter.TYPE, "" + ChatAdapter.LOCATION_COMMAND);
		pe.setValue(ChatAdapter.COMMAND, ChatAdapter.LOCATION_COMMAND_START);
		req.addExtension(pe);
		x.sendPacket(req);
		waitFor("location popup", () -> overlay() != null && "定位请求".equals(text(overlay(), R.id.popup_window_title)));
		assertEquals("授权0.5小时", text(overlay(), R.id.popup_msg_replybtn));
		long before = System.currentTimeMillis();
		overlay().findViewById(R.id.popup_msg_replybtn).performClick();
		// The time the grant ends minus the time taken before the click should be 1,800,000 ms, or
		// 30 minutes, within ±5 s. The partner receives 30, in minutes.
		long granted = localData().getLong("location_expired_time", 0) - before;
		assertTrue("granted " + granted, granted >= 1800000L - 5000 && granted <= 1800000L + 5000);
		waitFor("permit at the partner", () -> got.stream().anyMatch(m -> m.toXML().contains("<time>30</time>")));

		// the partner's grant of 2 h to my own request
		Message reply = to(me, null, "");
		DefaultPacketExtension rp = new DefaultPacketExtension(ChatAdapter.TRACK, ChatAdapter.NAMESPACE);
		rp.setValue(ChatAdapter.TYPE, "" + ChatAdapter.LOCATION_REPLY);
		rp.setValue(ChatAdapter.FEEDBACK, ChatAdapter.LOCATION_COMMAND_PERMIT);
		// 120 minutes granted: the stored time for the partner should be 7,200,000 ms ahead,
		// within ±5 s.
		rp.setValue("time", "120");
		reply.addExtension(rp);
		before = System.currentTimeMillis();
		x.sendPacket(reply);
		waitFor("grant popup", () -> overlay() != null && "对方同意您查看位置，并授权2个小时".equals(text(overlay(), R.id.popup_msg_text)));
		long ta2 = localData().getLong("location_expired_time_ta", 0) - before;
		assertTrue("ta grant " + ta2, ta2 >= 7200000L - 5000 && ta2 <= 7200000L + 5000);
		hangUp(x);
	}

	/** The service's digest poll sets the alarm for the next date; when it fires, the popup and the ringtone. */
	@Test
	public void dateReminderAlarm() throws Exception {
		Partner ta = new Partner("ta", 0);
		MainScreen main = signIn("me", ta);
		connected(main);
		String when = new java.text.SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new java.util.Date(System.currentTimeMillis() + 3600000L));
		// moveut 30 sets the reminder 30 minutes before the date, so the alarm lands at the date
		// minus 1,800,000 ms, half an hour from now.
		ta.post("date/pub", "title", "dinner", "time", when, "moveut", "30", "address", "here");
		Uri ring = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_ALARM);
		android.media.AudioManager audio = (android.media.AudioManager) app.getSystemService(android.content.Context.AUDIO_SERVICE);
		audio.setStreamVolume(android.media.AudioManager.STREAM_ALARM, 5, 0); // the phone's alarm volume is up
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(app, ring), new ShadowMediaPlayer.MediaInfo(1000, 0));

		// Gives the service's digest poll over a minute to run before the alarm is checked.
		later(61000);
		AlarmManager am = (AlarmManager) app.getSystemService(android.content.Context.ALARM_SERVICE);
		waitFor("alarm set", () -> shadowOf(am).peekNextScheduledAlarm() != null);
		ShadowAlarmManager.ScheduledAlarm alarm = shadowOf(am).peekNextScheduledAlarm();
		// Timestamp.valueOf reads the same yyyy-MM-dd HH:mm:ss text in the default time zone, so
		// it matches the time SimpleDateFormat produced.
		assertEquals(java.sql.Timestamp.valueOf(when).getTime() - 30 * 60000L, alarm.getTriggerAtMs());
		assertTrue(localData().getString(com.meldeto.application.Constants.KEY_LATEST_DATING, "").contains("dinner"));

		// Sends the scheduled PendingIntent at once instead of waiting for the alarm time.
		alarm.operation.send();
		waitFor("date popup", () -> overlay() != null && "约会通知".equals(text(overlay(), R.id.popup_window_title)));
		assertTrue(text(overlay(), R.id.popup_msg_text).contains("dinner"));
		java.lang.reflect.Field f = CwService.class.getDeclaredField("mMediaPlayer");
		f.setAccessible(true);
		// Unlike the sound player above, this player is an instance field, read from the running
		// service.
		android.media.MediaPlayer ringtone = (android.media.MediaPlayer) f.get(service.get());
		assertTrue(ringtone.isPlaying());
		overlay().findViewById(R.id.popup_msg_canelbtn).performClick();
		assertNull(overlay());
		// Closing the popup also stops the ringtone.
		assertFalse(ringtone.isPlaying());
	}
}
