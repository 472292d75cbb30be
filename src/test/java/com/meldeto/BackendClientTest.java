/*
 * Drives the replacement backend through CwService's own HTTP queue: each call is wrapped in an
 * IHttpEvent, queued on the facade bound from the service, and its string reply is collected once
 * the service runs it. The tests cover device login before and after registering, the stored token
 * check, pairing by code with a Partner, and a mood post read back from the partner's digest. The
 * service is created once per test and reused, so login state left by one call is seen by the
 * next.
 */
package com.meldeto;

import static org.junit.Assert.*;

import android.content.Context;
import android.content.Intent;

import com.meldeto.service.aidl.ICwFacade;
import com.meldeto.service.aidl.IHttpEvent;
import com.meldeto.service.aidl.http.ICwHttpConnection;
import com.meldeto.service.cwhttp.result.LoginResponse;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;

/**
 * The replacement backend through the app's own client as CwService joins it (the
 * service's HTTP processor hands its CwHttpConn to each queued event), with a partner on another device.
 */
public class BackendClientTest extends AppHarness {

	/**
	 * One request against the connection the service hands over; its reply comes back as a string.
	 */
	private interface Call {
		String run(ICwHttpConnection http) throws Exception;
	}

	/** Runs one call on CwService's HTTP queue and returns its reply. */
	private String http(Call call) throws Exception {
		// startService builds CwService only once per test, so every call below goes to the same
		// service.
		ICwFacade facade = ICwFacade.Stub.asInterface(startService().onBind(new Intent()));
		String[] reply = new String[1];
		facade.addHttpEvent(new IHttpEvent.Stub() {
			@Override
			public void onEvent(ICwHttpConnection http) {
				try {
					// String.valueOf turns a null reply into "null", so the wait below still ends.
					reply[0] = String.valueOf(call.run(http));
				} catch (Exception e) {
					// A failing call stores the exception text as the reply instead of leaving the
					// test waiting for 20 s.
					reply[0] = e.toString();
				}
			}
		});
		// Idles the main looper until the service's worker has run the event.
		waitFor("the service's HTTP reply", () -> reply[0] != null);
		return reply[0];
	}

	@Test
	public void deviceLoginThenRegisterThenLoginAgain() throws Exception {
		// A device that has not registered yet cannot log in.
		assertFalse(LoginResponse.loginResponse(http(h -> h.httpNewLogin(imei()))).requestWasSuccessful());
		assertTrue(http(h -> h.httpNewRegister(imei(), "me", 1, "")).contains("成功"));
		// Registering the same device id a second time must not give the reply the first
		// registration gave.
		assertFalse(http(h -> h.httpNewRegister(imei(), "me", 1, "")).contains("成功"));
		LoginResponse login = LoginResponse.loginResponse(http(h -> h.httpNewLogin(imei())));
		assertTrue(login.requestWasSuccessful());
		assertEquals("me", login.getUserMe().getName());
		assertNull(login.getUserTa());
		// the session works for a logged-in call, and a wrong token is refused
		assertEquals(0, new JSONObject(http(h -> h.refreshHome(0))).getInt("flag"));
		// Stores the session token minus its first four characters, so the next call sends a token
		// the backend does not know.
		app.getSharedPreferences("MeldeTo_Settings", Context.MODE_PRIVATE).edit().putString("CW_SECURITY_TOKEN", login.getToken().substring(4)).commit();
		assertNotEquals(0, new JSONObject(http(h -> h.refreshHome(0))).getInt("flag"));
	}

	@Test
	public void pairTwoUsersByCode() throws Exception {
		Partner ta = new Partner("ta", 0);
		http(h -> h.httpNewRegister(imei(), "me", 1, ""));
		long me = LoginResponse.loginResponse(http(h -> h.httpNewLogin(imei()))).getUserMe().getUid();
		String code = new JSONObject(http(h -> h.getMatchSignal())).getString("data");
		// A code with an extra character is refused with a nonzero flag before the real code pairs
		// the two users.
		assertNotEquals(0, ta.post("match/mobile", "counterSign", code + "x").getInt("flag"));
		assertTrue(ta.post("match/mobile", "counterSign", code).toString().contains("成功"));

		LoginResponse mine = LoginResponse.loginResponse(http(h -> h.httpNewLogin(imei())));
		assertEquals(1, mine.getPage().getStatus());
		assertEquals(ta.uid, mine.getUserTa().getUid());
		// Pairing holds both ways: the partner's own login names this user as its partner.
		assertEquals(me, ((LoginResponse) ta.client.newLogin(ta.imei)).getUserTa().getUid());
	}

	@Test
	public void myPostShowsInPartnersFeed() throws Exception {
		Partner ta = new Partner("ta", 0);
		http(h -> h.httpNewRegister(imei(), "me", 1, ""));
		long me = LoginResponse.loginResponse(http(h -> h.httpNewLogin(imei()))).getUserMe().getUid();
		ta.post("match/mobile", "counterSign", new JSONObject(http(h -> h.getMatchSignal())).getString("data"));
		assertEquals(0, new JSONObject(http(h -> h.pubMood("想你了"))).getInt("flag"));

		// The partner reads the feed from its own session, so the post must have reached the
		// server.
		JSONArray feed = ta.get("digest", "limit", "10").getJSONObject("data").getJSONArray("ugc");
		assertEquals(1, feed.length());
		assertEquals(me, feed.getJSONObject(0).getLong("uid"));
		assertEquals("想你了", feed.getJSONObject(0).getString("text"));
	}
}
