package com.meldeto;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.telephony.TelephonyManager;

import com.meldeto.data.LocalData;
import com.meldeto.data.SystemInfos;
import com.meldeto.service.cwhttp.CwHttpConn;
import com.meldeto.service.cwhttp.TVMClient;
import com.meldeto.service.cwhttp.result.LoginResponse;
import com.meldeto.ui.activity.Login.LoginAnim;
import com.meldeto.ui.activity.MainScreen;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowEnvironment;

import org.json.JSONObject;

import java.lang.reflect.Field;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import java.util.function.BooleanSupplier;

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

	/** The service ends with its test, as with its process: its XMPP session and workers stop. */
	@After
	public void stopService() {
		if (service != null) service.destroy();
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
		long end = System.currentTimeMillis() + 20000;
		while (true) {
			shadowOf(Looper.getMainLooper()).idle();
			if (condition.getAsBoolean()) return;
			if (System.currentTimeMillis() > end) throw new AssertionError("timed out waiting for " + what);
			try {
				Thread.sleep(20);
			} catch (InterruptedException e) {
				throw new AssertionError(e);
			}
		}
	}

	/** The next activity the app started, or null. */
	protected Intent nextStarted() {
		return shadowOf(app).getNextStartedActivity();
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
		Intent[] main = new Intent[1];
		waitFor("MainScreen after sign-in", () -> (main[0] = nextStarted()) != null
				&& MainScreen.class.getName().equals(main[0].getComponent().getClassName()));
		return launch(main[0]);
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
