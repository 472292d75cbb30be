package com.meldeto;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import com.baidu.mapapi.ItemizedOverlay;
import com.baidu.mapapi.MKLocationManager;
import com.baidu.mapapi.MapView;
import com.baidu.mapapi.Overlay;
import com.meldeto.service.xmpp.ChatAdapter;
import com.meldeto.ui.activity.MainScreen;
import com.meldeto.ui.activity.map.MapPage;

import org.jivesoftware.smack.PacketCollector;
import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.filter.PacketTypeFilter;
import org.jivesoftware.smack.packet.DefaultPacketExtension;
import org.jivesoftware.smack.packet.Message;
import org.junit.Test;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWindowManagerImpl;


/** The partner's location: the grant popup, MapPage from Home, and the address back to Home. */
public class MapJobsTest extends AppHarness {

	@Test
	public void seeWhereThePartnerIs() throws Exception {
		MKLocationManager.setLocation(39.9150, 116.4040); // my fix, as the run sets it for the map stand-in
		Partner ta = new Partner("ta", 0);
		MainScreen main = signIn("me", ta);
		XMPPConnection taXmpp = ta.xmpp(null, null);
		PacketCollector inbox = taXmpp.createPacketCollector(new PacketTypeFilter(Message.class));

		// I ask for the partner's from Home; the partner grants "0.5 h" too
		main.findViewById(R.id.home_control_new_location).performClick();
		shadowOf(app).getLatestPopupWindow().getContentView().findViewById(R.id.home_ta_location).performClick();
		assertEquals("已发送定位请求，请等待对方同意", ShadowToast.getTextOfLatestToast());
		await(inbox, m -> "start".equals(trackValue(m, "command")));
		taXmpp.sendPacket(track("type", "6", "ack", "0", "time", "30", "feedback", "permit"));
		waitFor("the grant's popup", () -> popup("定位") != null);
		assertEquals("对方同意您查看位置，并授权0.5个小时", ((TextView) popup("定位").findViewById(R.id.popup_msg_text)).getText().toString());
		// its button opens the map sharing my position
		popup("定位").findViewById(R.id.popup_msg_replybtn).performClick();
		Intent fromPopup = nextStarted();
		assertEquals(MapPage.class.getName(), fromPopup.getComponent().getClassName());
		assertTrue(fromPopup.hasExtra("start_location"));

		// within the grant Home opens the map, which asks again and shows both of us
		main.findViewById(R.id.home_control_new_location).performClick();
		shadowOf(app).getLatestPopupWindow().getContentView().findViewById(R.id.home_ta_location).performClick();
		Intent open = nextStarted();
		assertEquals(MapPage.class.getName(), open.getComponent().getClassName());
		MapPage map = launch(open);
		await(inbox, m -> "start".equals(trackValue(m, "command")));
		MapView mapView = map.findViewById(R.id.mapview);
		waitFor("my marker", () -> mapView.getOverlays().size() == 1);
		map.findViewById(R.id.her_location_btn).performClick();
		TextView toast = map.findViewById(R.id.location_toast);
		waitFor("waiting text", () -> map.getString(R.string.location_wait).equals(toast.getText().toString()));
		// the partner's app, asked again within its grant, answers with its position only
		taXmpp.sendPacket(track("type", "5", "latitude", "39.9142", "longitude", "116.4100"));
		waitFor("both markers", () -> mapView.getOverlays().size() == 2);
		waitFor("the distance", () -> toast.getText().toString().matches(map.getString(R.string.map_distance_1) + " \\d+ " + map.getString(R.string.map_distance_3)));
		assertEquals(View.VISIBLE, map.findViewById(R.id.map_heart_beat_imageview).getVisibility()); // under 1 km
		String near = toast.getText().toString();
		// a fix that moves along one axis only moves the partner's marker too
		taXmpp.sendPacket(track("type", "5", "latitude", "39.9242", "longitude", "116.4100"));
		waitFor("the new distance", () -> !near.equals(toast.getText().toString()));
		MKLocationManager.setLocation(39.9152, 116.4040); // I move: while shared, each new fix goes out
		shadowOf(android.os.Looper.getMainLooper()).idle();
		Message mine = await(inbox, m -> "5".equals(trackValue(m, "type")));
		assertEquals("39.9152", trackOf(mine).getValue("latitude"));

		Thread.sleep(1100); // the map ignores a tap within 1 s of the last one
		map.findViewById(R.id.map_cancel).performClick();
		assertEquals(Activity.RESULT_OK, shadowOf(map).getResultCode());
		assertEquals("北京市东城区王府井大街", shadowOf(map).getResultIntent().getStringExtra("poi"));
		shadowOf(main).receiveResult(open, Activity.RESULT_OK, shadowOf(map).getResultIntent());
		waitFor("the posted place", () -> main.getString(R.string.home_add_share_success).equals(ShadowToast.getTextOfLatestToast()));
		waitFor("the place in the feed", () -> HomeJobsTest.rows(main) > 0
				&& "北京市东城区王府井大街".equals(text(HomeJobsTest.row(main, 0), R.id.dynamic_item_text_content)));

		// the next time, before any fix from the partner, the map shows the last known one with its age
		main.findViewById(R.id.home_control_new_location).performClick();
		shadowOf(app).getLatestPopupWindow().getContentView().findViewById(R.id.home_ta_location).performClick();
		MapPage again = launch(nextStarted());
		MapView mapView2 = again.findViewById(R.id.mapview);
		waitFor("the last known position", () -> mapView2.getOverlays().size() == 2);
		assertEquals(again.getString(R.string.map_old_1) + " 0 " + again.getString(R.string.map_old_2), snippet(mapView2.getOverlays().get(1)));

		// the partner asks for my position: my grant popup, "0.5 h" (sent as time 30)
		taXmpp.sendPacket(track("type", "4", "command", "start"));
		View[] popup = new View[1];
		waitFor("the grant popup", () -> (popup[0] = popup("定位请求")) != null);
		popup[0].findViewById(R.id.popup_msg_replybtn).performClick();
		DefaultPacketExtension granted = trackOf(await(inbox, m -> "6".equals(trackValue(m, "type"))));
		assertEquals("permit", granted.getValue("feedback"));
		assertEquals("30", granted.getValue("time"));

		hangUp(taXmpp);
	}

	/** The system-alert popup CwService shows, by its title. */
	private View popup(String title) {
		shadowOf(android.os.Looper.getMainLooper()).idle();
		ShadowWindowManagerImpl wm = Shadow.extract(app.getSystemService(Context.WINDOW_SERVICE));
		for (View v : wm.getViews()) {
			TextView t = v.findViewById(R.id.popup_window_title);
			if (t != null && title.equals(t.getText().toString())) return v;
		}
		return null;
	}

	private static String snippet(Overlay overlay) {
		return ((ItemizedOverlay<?>) overlay).getItem(0).getSnippet();
	}

	/** A location message as the partner's app sends one (ChatAdapter's track extension). */
	private Message track(String... kv) {
		Message m = new Message(systemInfos().getMyXmppJid(), Message.Type.chat);
		m.setPacketID(String.valueOf(System.currentTimeMillis()));
		m.setBody("");
		DefaultPacketExtension pe = new DefaultPacketExtension("track", ChatAdapter.NAMESPACE);
		for (int i = 0; i < kv.length; i += 2) pe.setValue(kv[i], kv[i + 1]);
		m.addExtension(pe);
		return m;
	}

	private static DefaultPacketExtension trackOf(Message m) {
		return (DefaultPacketExtension) m.getExtension("track", ChatAdapter.NAMESPACE);
	}

	private static String trackValue(Message m, String name) {
		DefaultPacketExtension e = trackOf(m);
		return e == null ? null : e.getValue(name);
	}
}
