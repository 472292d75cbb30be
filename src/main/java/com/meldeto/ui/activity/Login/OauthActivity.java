package com.meldeto.ui.activity.Login;

import android.app.Activity;
import android.net.Uri;
import android.os.Bundle;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.meldeto.R;
import com.meldeto.application.Constants;
import com.meldeto.data.LocalData;
import com.meldeto.util.CwLog;

import java.util.UUID;

/**
 * Weibo authorisation in a WebView. When the page sends the browser to CALLBACK_URL, the
 * access_token it carries is kept under weibo_result and the screen closes with RESULT_OK.
 */
public class OauthActivity extends Activity {
	private static final String CALLBACK_URL = "oauth://callback";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		try {
			setContentView(R.layout.oauth_webview);
			WebView webView = (WebView) findViewById(R.id.webview);
			webView.setWebViewClient(new WebViewClient() {
				@Override
				public boolean shouldOverrideUrlLoading(WebView view, String url) {
					if (!url.startsWith(CALLBACK_URL)) {
						return false;
					}
					String token = Uri.parse(url).getQueryParameter(Constants.WEIBO_ACCESS_KEY);
					LocalData.getLocalData(OauthActivity.this).putString(Constants.WEIBO_RESULT_KEY, token);
					setResult(RESULT_OK);
					finish();
					return true;
				}
			});
			// Stand-in for the Weibo sign-in service: a local page that grants a fresh token
			// when the user taps the link. No outside page is loaded.
			String page = "<html><body><a href=\"" + CALLBACK_URL + "?" + Constants.WEIBO_ACCESS_KEY + "="
					+ UUID.randomUUID().toString().replace("-", "") + "\">"
					+ getString(R.string.setting_bind_weibo) + "</a></body></html>";
			webView.loadDataWithBaseURL(null, page, "text/html", "utf-8", null);
		} catch (Exception e) {
			CwLog.e(e);
		}
	}
}
