package com.meldeto.service.cwhttp;

import android.content.SharedPreferences;

import com.meldeto.service.cwhttp.result.LoginResponse;
import com.meldeto.service.cwhttp.result.LoginResponseHandler;
import com.meldeto.service.cwhttp.result.RegisterResponseHandler;
import com.meldeto.service.cwhttp.result.Response;
import com.meldeto.util.CwLog;
import com.meldeto.util.EncryptionByMD5;

import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.HashMap;
import java.util.Map;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

/**
 * Session-aware API client. Login, newlogin and register go to the endpoint host; a login
 * yields the device key K = hex(HMAC-SHA256(secret, username + appName + endpoint)) and the
 * session token, kept in the preferences through CwSpWrapper. API calls go through
 * getRequest/postRequest with duid, K and the token.
 */
public class TVMClient {

	private static final String LOGTAG = "TVMClient";
	private static final String LOGIN = "login";
	private static final String NEW_LOGIN = "newlogin";
	private static final String REGISTER = "register";

	private final SharedPreferences mSp;
	private final String mEndpoint;
	private final String mAppName;
	private final String mEndpointUrl;

	public TVMClient(SharedPreferences sp, String endpoint, String appName, boolean useSSL) {
		mSp = sp;
		mEndpoint = endpoint;
		mAppName = appName;
		mEndpointUrl = (useSSL ? "https://" : "http://") + endpoint + "/";
	}

	public Response login(String username, String password) {
		Response res = null;
		try {
			String duid = getDuid();
			String key = deviceKey(password, username);
			Map<String, String> params = new HashMap<String, String>();
			params.put("duid", duid);
			params.put("username", username);
			params.put("password", password);
			res = TokenVendingMachineService.sendRequest(endpointPost(LOGIN, params), new LoginResponseHandler(key));
			if (storeLogin(res, duid, key)) {
				CwSpWrapper.storeEmailAndPwd(mSp, username, password);
			}
		} catch (Exception e) {
			CwLog.e(e);
		}
		return res;
	}

	public Response newLogin(String imei) {
		Response res = null;
		try {
			String duid = getDuid();
			String key = deviceKey(imei, imei);
			Map<String, String> params = new HashMap<String, String>();
			params.put("duid", duid);
			params.put("imei", imei);
			res = TokenVendingMachineService.sendRequest(endpointPost(NEW_LOGIN, params), new LoginResponseHandler(key));
			if (storeLogin(res, duid, key)) {
				CwSpWrapper.storeEmailAndPwd(mSp, ((LoginResponse) res).getUserMe().getEmail(),
						EncryptionByMD5.encodeByMD5(imei));
			}
		} catch (Exception e) {
			CwLog.e(e);
		}
		return res;
	}

	public Response register(String name, String password, String email, int gender) {
		Response res = null;
		try {
			Map<String, String> params = new HashMap<String, String>();
			params.put("name", name);
			params.put("password", password);
			params.put("email", email);
			params.put("gender", String.valueOf(gender));
			res = TokenVendingMachineService.sendRequest(endpointPost(REGISTER, params), new RegisterResponseHandler());
		} catch (Exception e) {
			CwLog.e(e);
		}
		return res;
	}

	public String newRegister(String path, Map<String, String> params) {
		return new postRequest(null, null, null, params, path).executeRequestUnlogin();
	}

	public String executeGetApi(String path, Map<String, String> params) {
		return new getRequest(CwSpWrapper.getUidForDevice(mSp), getToken(),
				CwSpWrapper.getKeyForDevice(mSp), params, path).executeRequest();
	}

	public String executePostApi(String path, Map<String, String> params) {
		return new postRequest(CwSpWrapper.getUidForDevice(mSp), getToken(),
				CwSpWrapper.getKeyForDevice(mSp), params, path).executeRequest();
	}

	public String executePostApiWithFile(String path, Map<String, String> params,
			String filePath, String fileType, String fileKey) {
		return new postRequest(CwSpWrapper.getUidForDevice(mSp), getToken(),
				CwSpWrapper.getKeyForDevice(mSp), params, path, filePath, fileType, fileKey).executeRequest();
	}

	public String executePostApiWithFileWithoutLogin(String path, Map<String, String> params,
			String filePath, String fileType, String fileKey) {
		return new postRequest(null, null, null, params, path, filePath, fileType, fileKey).executeRequestUnlogin();
	}

	/** Keeps duid, key, token and expiration of a successful login; true if it was one. */
	private boolean storeLogin(Response res, String duid, String key) {
		if (res == null || !res.requestWasSuccessful()) {
			return false;
		}
		LoginResponse login = (LoginResponse) res;
		CwSpWrapper.registerDeviceId(mSp, duid, key);
		CwSpWrapper.storeCredentialsInSharedPreferences(mSp, login.getToken(),
				String.valueOf(login.getExpiration()));
		CwLog.d(true, LOGTAG, "login stored, duid=" + duid);
		return true;
	}

	private String getToken() {
		return ((BasicSessionCredentials) CwSpWrapper.getCredentialsFromSharedPreferences(mSp)).getSecurityToken();
	}

	/** The kept device uid, or a new random one (32 hex chars) until a login keeps it. */
	private String getDuid() {
		String duid = CwSpWrapper.getUidForDevice(mSp);
		if (duid == null) {
			byte[] bytes = new byte[16];
			new SecureRandom().nextBytes(bytes);
			duid = EncryptionByMD5.toHex(bytes);
		}
		return duid;
	}

	private String deviceKey(String secret, String username) throws Exception {
		Mac mac = Mac.getInstance("HmacSHA256");
		mac.init(new SecretKeySpec(secret.getBytes(StandardCharsets.UTF_8), "HmacSHA256"));
		return EncryptionByMD5.toHex(mac.doFinal((username + mAppName + mEndpoint).getBytes(StandardCharsets.UTF_8)));
	}

	/** Unauthenticated multipart POST to the endpoint host. */
	private Request endpointPost(final String action, final Map<String, String> params) {
		return new Request() {
			@Override
			public String executeRequest() {
				return TokenVendingMachineService.executePostRequest(mEndpointUrl + action, params);
			}
		};
	}
}
