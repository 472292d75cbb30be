/*
 * Shows a web page in a WebView and offers a button that opens PostPayActivity. The URL and the
 * letter data both come from the launching intent. Links the page follows load in the same WebView
 * and bring the progress bar back. The letter extras are passed on to PostPayActivity unchanged
 * under the same keys. When that screen reports RESULT_OK, this activity also returns RESULT_OK
 * and closes, so the caller sees the whole chain finish together.
 */
package com.meldeto.ui.activity.letter;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.meldeto.R;
import com.meldeto.ui.Home.DynamicItem;
import com.meldeto.ui.activity.CwActivity;

public class LetterTaobaoView extends CwActivity {

	private WebView webView;
	final Activity activity = this;
	String mUrl = "";
	int mTaobaoId;
	private String mLastCaptureImagePath;
	private String title;
	private String content;
	private String gid;
	private DynamicItem mLetter;
	private int state;
	private TextView mPostPayBtn;
	private ProgressBar mProgressBar;
	private ImageView mBackBtn;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.taobao_webview);

		// getExtras() must be non-null here. The values are kept in fields only so the post-pay
		// button can forward them.
		mLetter = getIntent().getExtras().getParcelable("letter");
		state = getIntent().getExtras().getInt("state");
		mLastCaptureImagePath = getIntent().getExtras().getString("image_path");
		title = getIntent().getExtras().getString("title");
		content = getIntent().getExtras().getString("content");
		gid = getIntent().getExtras().getString("gid");
		// Replaces the field's initial empty string with the "url" extra; the check at the end of
		// onCreate decides whether anything loads.
		mUrl = getIntent().getExtras().getString("url");
		mTaobaoId = getIntent().getExtras().getInt("taobao_id");
		mBackBtn = (ImageView) findViewById(R.id.letter_bar_back_button);
		mPostPayBtn = (TextView) findViewById(R.id.taobao_finish_pay);
		mProgressBar = (ProgressBar) findViewById(R.id.progressBar);
		mBackBtn.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				finish();
			}
		});
		
		mPostPayBtn.setOnClickListener(new View.OnClickListener(){

			@Override
			public void onClick(View v) {
				Intent intent = new Intent(LetterTaobaoView.this, PostPayActivity.class);
				
				intent.putExtra("title", title);
				intent.putExtra("content", content);
				intent.putExtra("gid", gid);
				intent.putExtra("state", state);
				intent.putExtra("image_path", mLastCaptureImagePath);
				intent.putExtra("taobao_id", mTaobaoId);
				intent.putExtra("letter", mLetter);
				
				// Request code 101 is not checked in onActivityResult; only the result code
				// matters there.
				startActivityForResult(intent, 101);
			}
		});

		webView = (WebView) findViewById(R.id.webView);

		webView.getSettings().setJavaScriptEnabled(true);
		webView.getSettings().setSupportZoom(true);

		webView.setWebChromeClient(new WebChromeClient() {
			public void onProgressChanged(WebView view, int progress) {

				// WebChromeClient reports progress from 0 to 100, and the value is multiplied by
				// 100 before it is set, so 45 becomes 4500.
				mProgressBar.setProgress(progress * 100);

				// The bar is hidden once a load completes; loadUrl makes it visible again for the
				// next navigation.
				if (progress == 100) {
					mProgressBar.setVisibility(View.GONE);
				}
			}
		});

		webView.setWebViewClient(new WebViewClient() {
			public void onReceivedError(WebView view, int errorCode,
					String description, String failingUrl) {
			}

			// 加载网页时对网页的引用的连接做相应操作
			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				// Returning true means the WebView does not handle the link itself; loadUrl loads
				// it in this same view, so navigation stays inside this activity and the progress
				// bar is shown again.
				loadUrl(view, url);
				return true;
			}
		});

		if (!"".equals(mUrl)) {
			webView.loadUrl(mUrl);
		}
	}

	/**
	 * Posts to the UI thread, so callers on any thread can use it; it shows the progress bar
	 * before starting the load.
	 */
	public void loadUrl(final WebView view, final String url) {
		this.runOnUiThread(new Runnable() {

			@Override
			public void run() {
				mProgressBar.setVisibility(View.VISIBLE);
				view.loadUrl(url);
			}
		});

	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back first walks the WebView's history. Only when there is no earlier page does the key
		// fall through to the default handling.
		if (keyCode == KeyEvent.KEYCODE_BACK && webView.canGoBack()) {
			webView.goBack(); // goBack()表示返回WebView的上一页面
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Any result other than RESULT_OK, such as the user backing out of PostPayActivity, leaves
		// this page open.
		if(resultCode==Activity.RESULT_OK){
			setResult(Activity.RESULT_OK);
			finish();
		}
	}
}
