package com.meldeto;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.meldeto.application.Constants;
import com.meldeto.service.cwhttp.CwHttpConn;
import com.meldeto.service.cwhttp.TVMClient;
import com.meldeto.service.cwhttp.result.LoginResponse;
import com.meldeto.ui.activity.Login.LoginActivity;
import com.meldeto.ui.activity.Login.LoginAnim;
import com.meldeto.ui.activity.Login.MatchActivity;
import com.meldeto.ui.activity.Login.RegisterNewActivity;
import com.meldeto.ui.activity.Login.Welcome;
import com.meldeto.ui.activity.MainScreen;
import com.meldeto.util.EncryptionByMD5;

import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.filter.PacketTypeFilter;
import org.jivesoftware.smack.packet.Presence;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/** Start, intro, device sign-in, register, email sign-in, pairing, returning start. */
public class SignInJobsTest extends AppHarness {

	/** Intro slides, unknown device → RegisterNewActivity, register with a gallery avatar → MainScreen. */
	@Test
	public void newUserGoesFromIntroThroughRegisterToMainScreen() throws Exception {
		// the process start: CwApplication asked for CwService, which Android then creates
		assertEquals(CwService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
		startService();
		Welcome welcome = Robolectric.buildActivity(Welcome.class).setup().get();
		ImageView slide = welcome.findViewById(R.id.welcome_image);
		for (int res : new int[] { R.drawable.welcome_1, R.drawable.welcome_2, R.drawable.welcome_3 }) {
			assertEquals(res, shadowOf(((BitmapDrawable) slide.getDrawable()).getBitmap()).getCreatedFromResId());
			// a second tap within a second of the last is taken as a double tap and ignored
			Thread.sleep(1000);
			slide.performClick();
		}
		assertFalse(localData().getBoolean(Constants.KEY_IS_NEED_WELCOME, true));
		launch(awaitStarted(LoginAnim.class));

		RegisterNewActivity r = launch(awaitStarted(RegisterNewActivity.class));
		r.findViewById(R.id.register_edit_nickname_btn).performClick();
		assertEquals("请输入用户昵称", ShadowToast.getTextOfLatestToast());
		((EditText) r.findViewById(R.id.register_edit_nickname)).setText("me");
		r.findViewById(R.id.register_edit_nickname_btn).performClick();
		r.findViewById(R.id.register_gender_girl).performClick();

		r.findViewById(R.id.register_avatar).performClick();
		shadowOf(app).getLatestPopupWindow().getContentView().findViewById(R.id.avatar_album).performClick();
		ShadowActivity.IntentForResult pick = shadowOf(r).getNextStartedActivityForResult();
		assertEquals(Intent.ACTION_GET_CONTENT, pick.intent.getAction());
		shadowOf(r).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(picture(new File(app.getCacheDir(), "picked.png"))));
		ShadowActivity.IntentForResult[] crop = new ShadowActivity.IntentForResult[1];
		waitFor("crop request", () -> (crop[0] = shadowOf(r).getNextStartedActivityForResult()) != null);
		assertEquals("com.android.camera.action.CROP", crop[0].intent.getAction());
		shadowOf(r).receiveResult(crop[0].intent, Activity.RESULT_OK,
				new Intent().putExtra("data", Bitmap.createBitmap(200, 200, Bitmap.Config.ARGB_8888)));
		assertNotNull(((ImageView) r.findViewById(R.id.register_avatar)).getDrawable());
		waitFor("avatar upload", () -> ShadowLog.getLogsForTag("[MeldeTo][avatar_result]").stream()
				.anyMatch(l -> l.msg.contains("成功")));
		String avatar = new JSONObject(ShadowLog.getLogsForTag("[MeldeTo][avatar_result]").get(0).msg).getString("data");

		r.findViewById(R.id.register_new_register_btn).performClick();
		launch(awaitStarted(LoginAnim.class));
		launch(awaitStarted(MainScreen.class));
		assertEquals("me", systemInfos().getUserMe().getName());
		assertEquals(0, systemInfos().getUserMe().getGender());
		// the uploaded picture went with the registration: the account the server hands back carries it
		assertEquals(avatar, systemInfos().getUserMe().getHeadUrl());
	}

	/** A paired device signs in by its id; user, partner and page are stored, MainScreen opens. */
	@Test
	public void deviceSignInStoresUserPartnerAndPage() throws Exception {
		Partner ta = new Partner("ta", 0);
		signIn("me", ta);
		assertEquals(ta.uid, localData().getLong(Constants.KEY_TA_ID, 0));
		assertEquals(String.valueOf(ta.uid), systemInfos().getTaId());
		assertEquals(1, systemInfos().getPageInfo().getStatus());
		assertTrue(localData().getLong(Constants.KEY_PAGE_ID, 0) > 0);
	}

	/** RegisterNewActivity → LoginActivity → LoginAnim with email and password; refusals; the account takes this device. */
	@Test
	public void emailSignInFromRegisterScreen() throws Exception {
		new TVMClient(app.getSharedPreferences("web", Context.MODE_PRIVATE), "api.service.example", "youmeonly", false)
				.register("me", EncryptionByMD5.generatePassword("secret"), "me@mail.example", 1);
		startService();
		RegisterNewActivity r = Robolectric.buildActivity(RegisterNewActivity.class).setup().get();
		r.findViewById(R.id.register_email_login_btn).performClick();
		LoginActivity login = launch(awaitStarted(LoginActivity.class));
		TextView tip = login.findViewById(R.id.login_error_tip);

		login.findViewById(R.id.btn_login).performClick();
		assertEquals(app.getString(R.string.login_account_tip), tip.getText().toString());
		((EditText) login.findViewById(R.id.edit_text_user_name)).setText("me@mail.example");
		((EditText) login.findViewById(R.id.editText_loginPassWord)).setText("wrong");
		login.findViewById(R.id.btn_login).performClick();
		signInFor(login);
		assertEquals("邮箱或密码错误", tip.getText().toString());

		((EditText) login.findViewById(R.id.editText_loginPassWord)).setText("secret");
		login.findViewById(R.id.btn_login).performClick();
		signInFor(login);
		awaitStarted(MainScreen.class);
		long me = systemInfos().getUserMe().getUid();
		// an account without a device id takes this one (register/mobile with email and password)
		assertEquals(me, loginOnOtherDevice(imei()).getUserMe().getUid());

		// on a new phone, the account's device id is rebound (imei/update)
		setImei("new" + imei().substring(3));
		LoginActivity again = Robolectric.buildActivity(LoginActivity.class).setup().get();
		((EditText) again.findViewById(R.id.edit_text_user_name)).setText("me@mail.example");
		((EditText) again.findViewById(R.id.editText_loginPassWord)).setText("secret");
		again.findViewById(R.id.btn_login).performClick();
		signInFor(again);
		awaitStarted(MainScreen.class);
		waitFor("the new device bound", () -> loginOnOtherDevice(imei()).requestWasSuccessful());
		assertEquals(me, loginOnOtherDevice(imei()).getUserMe().getUid());
	}

	/** From Home's partner line to MatchActivity: my code, SMS, empty and unknown codes, then the partner's code. */
	@Test
	public void pairByCodeFromHome() throws Exception {
		Partner ta = new Partner("ta", 0);
		MainScreen main = signIn("me", null);
		TextView taLine = main.findViewById(R.id.home_tainfo_tasaying_tv);
		waitFor("partner line", () -> taLine.getText().toString().contains("另一半"));
		taLine.performClick();
		MatchActivity m = launch(awaitStarted(MatchActivity.class));
		later(2000);
		TextView code = m.findViewById(R.id.match_signal_tv);
		waitFor("my code", () -> code.getText().length() > 0);
		String mine = localData().getString("match_signal", "");
		assertTrue(code.getText().toString().endsWith(mine));
		m.findViewById(R.id.match_signal_btn).performClick();
		Intent sms = awaitStarted(null);
		assertEquals(Intent.ACTION_SENDTO, sms.getAction());
		assertTrue(sms.getStringExtra("sms_body").contains(mine));

		m.findViewById(R.id.match_fill_signal).performClick();
		m.findViewById(R.id.match_signal_btn).performClick();
		assertEquals("请先填写对方账号再配对", ShadowToast.getTextOfLatestToast());
		EditText input = m.findViewById(R.id.match_signal_et);
		input.setText("no-such-code");
		m.findViewById(R.id.match_signal_btn).performClick();
		waitFor("failure toast", () -> "配对失败，请确认暗号后重试".equals(ShadowToast.getTextOfLatestToast()));
		input.setText(ta.get("countersign/get").getString("data"));
		m.findViewById(R.id.match_signal_btn).performClick();
		waitFor("partner after pairing", () -> systemInfos().getUserTa() != null);
		assertEquals("配对已成功，提醒对方刷新或稍作等待", ShadowToast.getTextOfLatestToast());
		assertEquals(ta.uid, systemInfos().getUserTa().getUid());
		// the partner sees me, and the page is paired
		assertEquals(systemInfos().getUserMe().getUid(), ta.get("digest", "limit", "0").getJSONObject("data")
				.getJSONObject("mUser").getLong("uid"));
		assertEquals(1, loginOnOtherDevice(ta.imei).getPage().getStatus());
	}

	/** Returning start: a saved password sends Welcome straight to MainScreen; CwService starts and logs in to XMPP. */
	@Test
	public void returningUserStartsStraightToMainScreen() throws Exception {
		Partner ta = new Partner("ta", 0);
		signInIntent("me", ta);
		long me = localData().getLong(Constants.KEY_MY_ID, 0);
		List<String> seen = new CopyOnWriteArrayList<String>();
		XMPPConnection xmpp = ta.xmpp(p -> { // the JIDs of the available presences the partner receives
			if (((Presence) p).getType() == Presence.Type.available) seen.add(p.getFrom());
		}, new PacketTypeFilter(Presence.class));

		Robolectric.buildActivity(Welcome.class).setup();
		awaitStarted(MainScreen.class);
		List<String> services = new ArrayList<String>();
		for (Intent i; (i = shadowOf(app).getNextStartedService()) != null;) services.add(i.getComponent().getClassName());
		assertTrue(services.contains(ScreenWatchService.class.getName()));
		assertTrue(services.contains(CwService.class.getName()));
		String myJid = me + "@service.example/android_2_0";
		assertFalse(seen.toString(), seen.contains(myJid));
		Robolectric.buildService(CwService.class).create().startCommand(0, 1);
		waitFor("my presence", () -> seen.contains(myJid));
		hangUp(xmpp);
	}

	/** Runs the LoginAnim that the activity started for result and hands its result back, as Android would. */
	private void signInFor(Activity caller) {
		ShadowActivity.IntentForResult req = shadowOf(caller).getNextStartedActivityForResult();
		ActivityController<LoginAnim> anim = Robolectric.buildActivity(LoginAnim.class, req.intent).setup();
		waitFor("LoginAnim's result", () -> anim.get().isFinishing());
		shadowOf(caller).receiveResult(req.intent, shadowOf(anim.get()).getResultCode(), shadowOf(anim.get()).getResultIntent());
	}

	/** Signs in by a device id from another device's client, to see what the server holds for it. */
	private LoginResponse loginOnOtherDevice(String imei) {
		return (LoginResponse) new TVMClient(app.getSharedPreferences("other_device", Context.MODE_PRIVATE), "api.service.example",
				"youmeonly", false).newLogin(imei);
	}
}
