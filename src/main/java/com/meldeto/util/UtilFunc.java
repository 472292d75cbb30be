/*
 * A single instance provides small helpers. It can append the XMPP service host to a user id,
 * build explicit intents for two services in the com.meldeto package, and show a toast from any
 * thread. It also reads a stream into a UTF-8 string and copies a JSONObject's entries into a
 * string map. Failures are logged and each method returns its default value.
 */
package com.meldeto.util;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.widget.Toast;

import com.meldeto.data.SystemInfos;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONObject;

public class UtilFunc {
	private static UtilFunc mFuncs = null;
	private final boolean isLog = true;
	private final String LOGTAG = "[UtilFunc]";

	private UtilFunc() {
	}

	public static UtilFunc getInstance() {
		if (mFuncs == null) {
			return mFuncs = new UtilFunc();
		}
		return mFuncs;
	}

	/**
	 * @param uid
	 * @return uid@xmppIP
	 */
	public String encodeJid(String uid) {
		try {
			String xmppIP = "@"
					+ SystemInfos.getInstance().getXmppService();
			// Skips the append when the host suffix is already there. With service "host", "alice"
			// becomes "alice@host" and "alice@host" stays the same. A null uid throws here, is
			// logged, and null is returned.
			if (!uid.contains(xmppIP)) {
				uid += xmppIP;
			}
		} catch (Exception e) {
			CwLog.e(e);
		}
		return uid;
	}

	public final Intent generateCwServiceIntent() {
		Intent intent = new Intent();
		ComponentName cn = new ComponentName("com.meldeto",
				"com.meldeto.CwService");
		intent.setComponent(cn);
		return intent;
	}

	public final Intent generateScreenWatchIntent() {
		Intent intent = new Intent();
		ComponentName cn = new ComponentName("com.meldeto",
				"com.meldeto.ScreenWatchService");
		intent.setComponent(cn);
		return intent;
	}

	public void showToastTip(final Activity context, final String tips) {
		try {
			// Posting to the UI thread lets callers on background threads show the toast.
			context.runOnUiThread(new Runnable() {

				@Override
				public void run() {
					Toast.makeText(context, tips, Toast.LENGTH_SHORT).show();
				}

			});
		} catch (Exception e) {
			CwLog.e(e);
		}
	}

	public String convertStreamToString(InputStream is) {
		String returnStr = "";
		try {
			if (null != is) {
				StringBuilder sb = new StringBuilder();
				String line = null;
				try {
					BufferedReader reader = new BufferedReader(
							new InputStreamReader(is, "UTF-8"));
					// readLine drops line endings and each line gets "\n" appended. So "a\r\nb"
					// becomes "a\nb\n", with a trailing newline even if the input had none.
					while ((line = reader.readLine()) != null) {
						sb.append(line).append("\n");
					}
				} finally {
					// Closes the stream even when reading fails. Content read before a failure is
					// discarded and "" is returned.
					is.close();
				}
				returnStr = sb.toString();
			} else {
				CwLog.d(isLog, LOGTAG, "convertStreamToString:is is null");
			}
		} catch (Exception e) {
			CwLog.e(e);
		}
		return returnStr;
	}

	public void convertJSONObjectToMap(JSONObject jObj,
			Map<String, String> resultMap) {
		try {
			if (null == jObj || null == resultMap)
				return;
			Iterator<String> keys = jObj.keys();
			String keyTmp = "";
			String valueTmp = "";
			while (keys.hasNext()) {
				keyTmp = keys.next();
				// String.valueOf turns nested objects and arrays into their JSON text and
				// JSONObject.NULL into "null". Existing keys in resultMap are overwritten.
				valueTmp = String.valueOf(jObj.get(keyTmp));
				resultMap.put(keyTmp, valueTmp);
			}
		} catch (Exception e) {
			CwLog.e(e);
		}
	}
}
