package com.meldeto;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.telephony.TelephonyManager;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.meldeto.data.LocalData;
import com.meldeto.data.SystemInfos;
import com.meldeto.service.cwhttp.CwHttpConn;
import com.meldeto.service.cwhttp.TVMClient;
import com.meldeto.service.cwhttp.result.LoginResponse;
import com.meldeto.ui.activity.Login.LoginAnim;
import com.meldeto.ui.activity.MainScreen;
import com.meldeto.util.EncryptionByMD5;

import org.jivesoftware.smack.ConnectionConfiguration;
import org.jivesoftware.smack.PacketCollector;
import org.jivesoftware.smack.PacketListener;
import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.XMPPException;
import org.jivesoftware.smack.filter.PacketFilter;
import org.jivesoftware.smack.packet.Message;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowEnvironment;

import org.json.JSONObject;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.time.Duration;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import java.util.function.BooleanSupplier;
import java.util.function.Predicate;

import backend.BackendServer;
import start.Servers;

/**
 * The host's part, as Android would play it: the replacement servers, CwService built and bound
 * for whoever binds it, the device id, and time for the app's threads to run.
 */
@RunWith(AppRunner.class)
public abstract class AppHarness {

	/** App singletons that hold a Context or a session; a new test starts without them, as a new process would. */
	private static final String[][] SINGLETONS = {
			{ "com.meldeto.data.LocalData", "sInstance" },
			{ "com.meldeto.data.SystemInfos", "sInstance" },
			{ "com.meldeto.PopWindowService", "mPopWindosService" },
			{ "com.meldeto.ui.activity.map.MapService", "mMapService" },
			{ "com.meldeto.util.AvatarUtil", "mAvatarUtil" },
			{ "com.meldeto.util.StateReport", "mStateReport" },
			{ "com.meldeto.ui.activity.setting.ThemeResource", "mThemeResource" },
	};

	protected Application app;
	protected BackendServer backend;
	protected ServiceController<CwService> service;

	@Before
	public void setUpHost() throws Exception {
		for (String[] s : SINGLETONS) {
			Field f = Class.forName(s[0]).getDeclaredField(s[1]);
			f.setAccessible(true);
			f.set(null, null);
		}
		backend = Servers.backend();
		app = RuntimeEnvironment.getApplication();
		// The phone has its storage card in: the app keeps its folders there.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		setImei(UUID.randomUUID().toString().replace("-", "").substring(0, 15));
	}

	protected void setImei(String imei) {
		shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE)).setDeviceId(imei);
	}

	protected String imei() {
		return ((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE)).getDeviceId();
	}

	/** Creates CwService as Android does after startService, and hands its binder to every bindService. */
	protected CwService startService() {
		if (service == null) {
			service = Robolectric.buildService(CwService.class).create();
			shadowOf(app).setComponentNameAndServiceForBindService(
					new ComponentName("com.meldeto", "com.meldeto.CwService"), service.get().onBind(new Intent()));
		}
		return service.get();
	}

	/** Runs the main looper until the condition holds (the app's worker threads run meanwhile). */
	protected static void waitFor(String what, BooleanSupplier condition) {
		waitFor(what, 20, () -> shadowOf(Looper.getMainLooper()).idle(), condition);
	}

	/** Runs step, then sleeps pauseMs for the app's worker threads, until the condition holds (20 s at most). */
	protected static void waitFor(String what, long pauseMs, Runnable step, BooleanSupplier condition) {
		long end = System.currentTimeMillis() + 20000;
		while (true) {
			step.run();
			if (condition.getAsBoolean()) return;
			if (System.currentTimeMillis() > end) throw new AssertionError("timed out waiting for " + what);
			try {
				Thread.sleep(pauseMs);
			} catch (InterruptedException e) {
				throw new AssertionError(e);
			}
		}
	}

	/** Runs the main looper's clock forward (the app's delayed posts), letting worker threads answer. */
	protected static void later(long ms) {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
	}

	/** The next activity the app started, or null. */
	protected Intent nextStarted() {
		return shadowOf(app).getNextStartedActivity();
	}

	/** Drains started activities until one of class c (or, for null, one without a component) shows up. */
	protected Intent awaitStarted(Class<? extends Activity> c) {
		Intent[] i = new Intent[1];
		waitFor(c == null ? "an implicit intent" : c.getSimpleName(), () -> (i[0] = nextStarted()) != null
				&& (c == null ? i[0].getComponent() == null
						: i[0].getComponent() != null && c.getName().equals(i[0].getComponent().getClassName())));
		return i[0];
	}

	/** The screen the app started last, checked against its class, built as Android would. */
	protected <T extends Activity> T opened(Class<T> c) {
		Intent i = nextStarted();
		assertEquals(c.getName(), i.getComponent().getClassName());
		return launch(i);
	}

	/** Builds and shows the activity an intent names, as Android would. */
	@SuppressWarnings("unchecked")
	protected <T extends Activity> T launch(Intent intent) {
		try {
			Class<T> c = (Class<T>) Class.forName(intent.getComponent().getClassName());
			return Robolectric.buildActivity(c, intent).setup().get();
		} catch (ClassNotFoundException e) {
			throw new AssertionError(e);
		}
	}

	protected LocalData localData() {
		return LocalData.getLocalData(app);
	}

	protected SystemInfos systemInfos() {
		return SystemInfos.getInstance();
	}

	/**
	 * A user of this device, signed in as the app signs in (device register, then LoginAnim with the
	 * device id), with a partner paired by code when asked. Returns the MainScreen that LoginAnim opens.
	 */
	protected MainScreen signIn(String nickname, Partner partner) throws Exception {
		return launch(signInIntent(nickname, partner));
	}

	/** The same sign-in, up to the MainScreen that LoginAnim asks for (not yet shown). */
	protected Intent signInIntent(String nickname, Partner partner) throws Exception {
		startService();
		CwHttpConn http = new CwHttpConn(app);
		http.httpNewRegister(imei(), nickname, 1, "");
		if (partner != null) {
			http.httpNewLogin(imei());
			String code = new JSONObject(http.getMatchSignal()).getString("data");
			partner.post("match/mobile", "counterSign", code);
		}
		Intent login = new Intent(app, LoginAnim.class).putExtra("imei", "imei");
		Robolectric.buildActivity(LoginAnim.class, login).setup();
		return awaitStarted(MainScreen.class);
	}

	/** Waits until the MainScreen has its service connection. */
	protected static MainScreen connected(MainScreen main) {
		waitFor("service connection", () -> main.getCwFacade() != null);
		return main;
	}

	/** A small picture in a file, as the camera leaves it or the gallery hands it over. */
	protected static Uri picture(File f) throws Exception {
		f.getParentFile().mkdirs();
		Bitmap bmp = Bitmap.createBitmap(300, 300, Bitmap.Config.ARGB_8888);
		bmp.eraseColor(0xFFCC3366);
		try (FileOutputStream out = new FileOutputStream(f)) {
			bmp.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		return Uri.fromFile(f);
	}

	/** The user scrolls to the top of the list and pulls it down. */
	protected static void pullDown(ListView lv) {
		lv.setSelection(0);
		shadowOf(Looper.getMainLooper()).idle();
		long t = SystemClock.uptimeMillis();
		lv.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 100, 10, 0));
		for (int y = 60; y <= 910; y += 50)
			lv.dispatchTouchEvent(MotionEvent.obtain(t, t + y, MotionEvent.ACTION_MOVE, 100, y, 0));
		lv.dispatchTouchEvent(MotionEvent.obtain(t, t + 1000, MotionEvent.ACTION_UP, 100, 910, 0));
	}

	/** The message of the latest AlertDialog, or null. */
	protected static String dialogMessage() {
		AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
		return d == null || shadowOf(d).getMessage() == null ? null : shadowOf(d).getMessage().toString();
	}

	protected static String toast() {
		return ShadowToast.getTextOfLatestToast();
	}

	protected static String text(Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	protected static String text(View root, int id) {
		return ((TextView) root.findViewById(id)).getText().toString();
	}

	/** The next message at the partner's XMPP client that matches. */
	protected static Message await(PacketCollector inbox, Predicate<Message> p) {
		while (true) {
			Message m = (Message) inbox.nextResult(20000);
			assertNotNull("message at the partner", m);
			if (p.test(m)) return m;
		}
	}

	/**
	 * Ends a test-side XMPP session (Smack's disconnect) without waiting on it for long: Smack 3's
	 * shutdown can miss its writer's wake-up and then blocks on the reader.
	 */
	protected static void hangUp(XMPPConnection x) {
		Thread t = new Thread(x::disconnect);
		t.setDaemon(true);
		t.start();
		try {
			t.join(5000);
		} catch (InterruptedException e) {
			throw new AssertionError(e);
		}
	}

	/** The partner: a second user on another device, through the app's own client with its own settings. */
	protected class Partner {
		public final String imei = UUID.randomUUID().toString().replace("-", "").substring(0, 15);
		public final TVMClient client;
		public final long uid;

		public Partner(String nickname, int gender) {
			client = new TVMClient(app.getSharedPreferences("partner_" + imei, Context.MODE_PRIVATE),
					"api.service.example", "youmeonly", false);
			client.newRegister("register/mobile", params("imei", imei, "nickname", nickname, "gender", "" + gender));
			uid = ((LoginResponse) client.newLogin(imei)).getUserMe().getUid();
		}

		/**
		 * The partner's own XMPP session (another device): a Smack 3 client as the app configures its
		 * own, with the listener (if any) added before login.
		 */
		public XMPPConnection xmpp(PacketListener listener, PacketFilter filter) throws XMPPException {
			return xmpp(EncryptionByMD5.encodeByMD5(imei), listener, filter);
		}

		/** The same with a given password; a refused login is closed and thrown. */
		public XMPPConnection xmpp(String password, PacketListener listener, PacketFilter filter) throws XMPPException {
			ConnectionConfiguration config = new ConnectionConfiguration("xmpp.service.example", 5222, "service.example");
			config.setSASLAuthenticationEnabled(false);
			config.setSecurityMode(ConnectionConfiguration.SecurityMode.disabled);
			XMPPConnection x = new XMPPConnection(config);
			x.connect();
			if (listener != null) x.addPacketListener(listener, filter);
			try {
				x.login(String.valueOf(uid), password, "android_2_0");
			} catch (XMPPException e) {
				hangUp(x);
				throw e;
			}
			return x;
		}

		public JSONObject get(String path, String... kv) {
			return json(client.executeGetApi(path, params(kv)));
		}

		public JSONObject post(String path, String... kv) {
			return json(client.executePostApi(path, params(kv)));
		}

		private JSONObject json(String reply) {
			try {
				return new JSONObject(reply);
			} catch (Exception e) {
				throw new AssertionError(reply, e);
			}
		}
	}

	protected static Map<String, String> params(String... kv) {
		Map<String, String> m = new HashMap<String, String>();
		for (int i = 0; i < kv.length; i += 2) m.put(kv[i], kv[i + 1]);
		return m;
	}
}
