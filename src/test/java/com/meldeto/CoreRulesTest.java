/*
 * Checks rules that the chat and feed jobs rest on. HTTP events added through the service binder
 * must each get a connection and run in the order added. The server must accept the token from a
 * fresh login and answer with a non-zero flag once the stored device key is changed. SystemInfos
 * must rebuild the session from LocalData after its singleton is cleared. A partner's mood must
 * parse from the home feed reply into a MoodModel, and a plain tap on the pull lists must start no
 * refresh.
 */
package com.meldeto;

import static org.junit.Assert.*;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.RemoteException;
import android.view.MotionEvent;
import android.widget.ListView;

import com.meldeto.data.SystemInfos;
import com.meldeto.model.ugc.MoodModel;
import com.meldeto.model.ugc.UgcModel;
import com.meldeto.service.aidl.ICwFacade;
import com.meldeto.service.aidl.IHttpEvent;
import com.meldeto.service.aidl.http.ICwHttpConnection;
import com.meldeto.service.cwhttp.CwHttpConn;
import com.meldeto.service.cwhttp.CwSpWrapper;
import com.meldeto.ui.Home.DynamicListView;
import com.meldeto.ui.activity.letter.PullRefreshListView;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/** The rules under every job: binder events in order, the token scheme, the session kept in LocalData, the models. */
public class CoreRulesTest extends AppHarness {

	@Test
	public void httpEventsPassTheBinderAndRunInOrder() throws Exception {
		ICwFacade facade = ICwFacade.Stub.asInterface(startService().onBind(new Intent()));
		List<Integer> ran = new CopyOnWriteArrayList<Integer>();
		for (int i = 0; i < 5; i++) {
			final int n = i;
			facade.addHttpEvent(new IHttpEvent.Stub() {
				@Override
				public void onEvent(ICwHttpConnection httpConn) throws RemoteException {
					// Records only events that were handed a connection, so a count of five proves
					// each got one.
					if (httpConn != null) ran.add(n);
				}
			});
		}
		waitFor("five events", () -> ran.size() == 5);
		// The copy-on-write list takes adds from other threads; the order 0 to 4 shows the events
		// ran as queued.
		assertEquals(List.of(0, 1, 2, 3, 4), ran);
	}

	@Test
	public void serverTakesTheWrappedTokenAndRefusesOneUnderAnotherKey() throws Exception {
		CwHttpConn http = new CwHttpConn(app);
		// Registering and then logging in stores what refreshHome needs; a flag of 0 is the
		// accepted reply.
		http.httpNewRegister(imei(), "me", 1, "");
		http.httpNewLogin(imei());
		assertEquals(0, new JSONObject(http.refreshHome(0)).getInt("flag"));

		// Overwriting CW_DEVICE_KEY in the settings changes the key behind the next request, which
		// the server must answer with a non-zero flag.
		app.getSharedPreferences("MeldeTo_Settings", Context.MODE_PRIVATE).edit()
				.putString("CW_DEVICE_KEY", "0123456789abcdef0123456789abcdef").commit();
		assertNotEquals(0, new JSONObject(http.refreshHome(0)).getInt("flag"));
		// The stored password is still there after the refusal.
		assertNotNull(CwSpWrapper.getPassWord(app.getSharedPreferences("MeldeTo_Settings", Context.MODE_PRIVATE)));
	}

	@Test
	public void sessionComesBackFromLocalDataInANewProcess() throws Exception {
		Partner ta = new Partner("ta", 0);
		signIn("me", ta);
		// Clearing the private sInstance by reflection stands for a new process, so getInstance
		// must rebuild the partner and page info from LocalData.
		java.lang.reflect.Field f = SystemInfos.class.getDeclaredField("sInstance");
		f.setAccessible(true);
		f.set(null, null);
		assertEquals(String.valueOf(ta.uid), localData().getTaId());
		assertEquals("ta", SystemInfos.getInstance().getUserTa().getName());
		assertEquals(1, SystemInfos.getInstance().getPageInfo().getStatus());
	}

	@Test
	public void partnersMoodParsesFromTheFeedReply() throws Exception {
		Partner ta = new Partner("ta", 0);
		signIn("me", ta);
		ta.post("mood/pub", "text", "想你了", "source", "android");
		// Takes the first ugc entry from the feed; its ugcType picks the model class that
		// jsonToUgcModel builds.
		JSONObject ugc = new JSONObject(new CwHttpConn(app).refreshHome(10)).getJSONObject("data")
				.getJSONArray("ugc").getJSONObject(0);
		UgcModel model = UgcModel.jsonToUgcModel(ugc.getInt("ugcType"), ugc.toString());
		assertTrue(model instanceof MoodModel);
		assertEquals(ta.uid, model.getUid());
		assertNotNull(model.getAddTime());
	}

	/** A tap on the feed or on a letter or album list is no pull: it starts no refresh. */
	@Test
	public void tapOnAPullListStartsNoRefresh() {
		// A bare activity gives both lists a context.
		Activity a = Robolectric.buildActivity(Activity.class).setup().get();
		int[] refreshes = new int[1];
		DynamicListView feed = new DynamicListView(a, null);
		feed.setOnRefreshListener(() -> refreshes[0]++);
		PullRefreshListView letters = new PullRefreshListView(a, null);
		letters.setOnRefreshListener(() -> refreshes[0]++);
		for (ListView list : new ListView[] { feed, letters }) {
			// Down and up at the same point, 10 ms apart with no movement, make a tap and not a
			// pull.
			list.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 10, 10, 0));
			list.onTouchEvent(MotionEvent.obtain(0, 10, MotionEvent.ACTION_UP, 10, 10, 0));
		}
		assertEquals(0, refreshes[0]);
	}
}
