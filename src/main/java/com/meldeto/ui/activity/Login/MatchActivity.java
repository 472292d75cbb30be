/*
 * Screen for pairing two accounts through a shared signal code. On creation it shows a signal
 * cached in LocalData, or after a 2 second delay asks the inherited mCwFacade for one and caches
 * and shows the reply. Two tab buttons switch between showing your own signal, which the bottom
 * button sends by SMS, and typing the partner's signal, which the bottom button submits for
 * pairing. A successful pairing queues a home refresh that stores both users in SystemInfos. Each
 * HTTP result is re-posted to mHandler before any view is touched.
 */
package com.meldeto.ui.activity.Login;

import android.app.ProgressDialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.RemoteException;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.meldeto.R;
import com.meldeto.data.LocalData;
import com.meldeto.data.SystemInfos;
import com.meldeto.events.ICallBack;
import com.meldeto.service.aidl.IHttpEvent;
import com.meldeto.service.aidl.http.ICwHttpConnection;
import com.meldeto.ui.activity.CwActivity;
import com.meldeto.util.CwLog;

import org.json.JSONException;
import org.json.JSONObject;

public class MatchActivity extends CwActivity {
	private Button mShowSignalBtn, mMatchSinalBtn, mSendSignalBtn;
	private TextView mSignalTv;
	private EditText mSignalEt;
	private ImageView mBackBtn;
	private LinearLayout mSignalLayout;
	private ProgressBar mProgressBar;
	private ProgressDialog mProgressDialog;
	/**
	 * Empty means no signal has been fetched or cached yet; the send branch of the bottom button
	 * checks this before composing an SMS.
	 */
	String match_signal = "";

	/**
	 * Shared by all four clickable views; the two tab cases rewrite the bottom button's label, and
	 * the match_signal_btn case later reads that label to choose what to do.
	 */
	private View.OnClickListener mClickListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {

			switch (v.getId()) {
			case R.id.match_back_iv:
				finish();
				break;
			// Show-signal tab: reveals the signal text, hides the input field and highlights the
			// left tab.
			case R.id.match_send_signal:
				mSignalLayout.setVisibility(View.VISIBLE);
				mSignalEt.setVisibility(View.GONE);
				mShowSignalBtn.setText("\u544a\u8bc9\u5bf9\u65b9\u6697\u53f7\uff0c\u9080\u8bf7\u52a0\u5165");
				mSendSignalBtn.setText("\u4e0d\u5728\u4e00\u8d77\uff0c\u77ed\u4fe1\u53d1\u9001");
				mShowSignalBtn
						.setBackgroundResource(R.drawable.match_left_btn_on);
				mMatchSinalBtn
						.setBackgroundResource(R.drawable.match_right_btn_off);
				break;
			// Enter-signal tab: reverses the visibility and sets the bottom button to the exact
			// literal that the match_signal_btn case compares against.
			case R.id.match_fill_signal:
				mShowSignalBtn.setText("\u544a\u8bc9\u5bf9\u65b9\u6697\u53f7");
				mSignalLayout.setVisibility(View.GONE);
				mSignalEt.setVisibility(View.VISIBLE);
				mShowSignalBtn
						.setBackgroundResource(R.drawable.match_left_btn_off);
				mMatchSinalBtn
						.setBackgroundResource(R.drawable.match_right_btn_on);
				mSendSignalBtn.setText("\u914d\u5bf9");
				break;
			case R.id.match_signal_btn:
				// The label is the only mode flag: after the enter tab is tapped it equals this
				// literal and pairing runs; with any other label the button sends your own signal
				// instead.
				if ("\u914d\u5bf9".equals(mSendSignalBtn.getText().toString())) {
					matchSignal();
				} else if (match_signal.equals("")) {
					Toast.makeText(MatchActivity.this, "\u6682\u672a\u83b7\u53d6\u5230\u60a8\u7684\u6697\u53f7\uff0c\u8bf7\u7a0d\u4faf",
							Toast.LENGTH_LONG).show();

				} else {
					// A bare smsto: URI opens the SMS composer with no recipient, so the user
					// picks the contact; the body embeds match_signal.
					Uri smsToUri = Uri.parse("smsto:");
					Intent intent = new Intent(Intent.ACTION_SENDTO, smsToUri);

					intent.putExtra(
							"sms_body",
							"\u4eb2\u7231\u7684\uff0c\u6211\u5df2\u7ecf\u5728\u5e94\u7528\u201c\u4e8c\u4eba\u4e16\u754c\u201d\u91cc\u4e86\uff0c\u662f\u6211\u4eec\u4e13\u5c5e\u7684\u79c1\u5bc6\u7a7a\u95f4\uff0c\u4f60\u4e5f\u8d76\u7d27\u4e0b\u4e00\u4e2a\u5427\uff0c\u8fdb\u53bb\u4e4b\u540e\u586b\u5199\u6697\u53f7"
									+ match_signal
									+ "\u5c31\u53ef\u4ee5\u548c\u6211\u914d\u5bf9\u4e86\uff0c\u4e0b\u8f7d\u5730\u5740\uff1ahttp://www.download.example/app_download");
					MatchActivity.this.startActivity(intent);
				}
				break;
			default:
				break;
			}
		}

	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.match);
		
		try {

			mSignalLayout = (LinearLayout) findViewById(R.id.signal_tv_layout);
			mBackBtn = (ImageView) findViewById(R.id.match_back_iv);
			mShowSignalBtn = (Button) findViewById(R.id.match_send_signal);
			mMatchSinalBtn = (Button) findViewById(R.id.match_fill_signal);
			mSendSignalBtn = (Button) findViewById(R.id.match_signal_btn);
			mProgressBar = (ProgressBar) findViewById(R.id.match_get_signal_progress);
			mSignalTv = (TextView) findViewById(R.id.match_signal_tv);
			mSignalEt = (EditText) findViewById(R.id.match_signal_et);

			mBackBtn.setOnClickListener(mClickListener);
			mShowSignalBtn.setOnClickListener(mClickListener);
			mMatchSinalBtn.setOnClickListener(mClickListener);
			mSendSignalBtn.setOnClickListener(mClickListener);
			// A cached value from an earlier fetch skips the network request entirely.
			match_signal = LocalData.getInstance().getString("match_signal",
					"");
			
			if(match_signal.equals("")){
				// If mCwFacade is still null when this runs, getSignal does nothing and the
				// progress bar stays visible.
				mHandler.postDelayed(new Runnable() {
					@Override
					public void run() {
						getSignal();
					}
				}, 2000);
				
			}
			else{
				mSignalTv.setText("\u6697\u53f7\uff1a " + match_signal);
				mProgressBar.setVisibility(View.GONE);
			}
			// Reused by matchSignal, which shows it, and by mMatchSignalCallBack, which dismisses
			// it.
			mProgressDialog = new ProgressDialog(this);
			mProgressDialog.setMessage("\u914d\u5bf9\u4e2d\uff0c\u8bf7\u7a0d\u4faf");
		} catch (Exception e) {
			CwLog.e(e);
		}
	}

	/**
	 * Queues an HTTP event on the facade; the service later calls onEvent with a connection, and
	 * the raw reply goes to mGetSignalCallBack. Does nothing when the facade is null.
	 */
	public void getSignal()  {
		try{
			if (mCwFacade != null) {
				IHttpEvent event = new IHttpEvent.Stub() {

					@Override
					public void onEvent(ICwHttpConnection httpConn)
							throws RemoteException {
						try{
						String res = httpConn.getMatchSignal();
						if (mGetSignalCallBack != null) {
							mGetSignalCallBack.onPostExecute(res);
						}
						}catch(Exception e){
							CwLog.e(e);
						}
					}
				};
				mCwFacade.addHttpEvent(event);
			}
		}catch(Exception e){
			CwLog.e(e);
		}

	}

	/**
	 * Expects JSON such as {"flag":0,"data":"abc"}: that caches "abc" under match_signal, shows it
	 * and hides the progress bar. Any other flag, empty data, or a null or empty result leaves the
	 * bar showing.
	 */
	private ICallBack mGetSignalCallBack = new ICallBack() {

		@Override
		public void onPostExecute(final Object obj) {
			mHandler.post(new Runnable() {

				@Override
				public void run() {
					try{
					String result = (String) obj;
					if (result != null && result.length() > 0) {
						CwLog.d(true, "[get_signal]", result);
						JSONObject jb = new JSONObject(result);
						// The -1 default makes a missing flag count as failure.
						int flag = jb.optInt("flag", -1);
						if (flag == 0) {
							String signal = jb.optString("data", "");
							if (!signal.equals("")) {
								LocalData.getInstance().putString("match_signal",
										signal);
								match_signal = signal;
								mSignalTv.setText("\u6697\u53f7\uff1a " + match_signal);
								mProgressBar.setVisibility(View.GONE);
							}
						}
					}
					}catch(Exception e){
						CwLog.e(e);
					}
				}
			});
		}

	};

	/**
	 * An empty field only shows a toast; otherwise it shows both the bar and the dialog and queues
	 * the pairing request, whose reply goes to mMatchSignalCallBack.
	 */
	private void matchSignal() {
		try{
		if (mSignalEt.getText().toString().equals("")) {
			Toast.makeText(MatchActivity.this, "\u8bf7\u5148\u586b\u5199\u5bf9\u65b9\u8d26\u53f7\u518d\u914d\u5bf9",
					Toast.LENGTH_LONG).show();
		} else {
			if (mCwFacade != null) {
				mProgressBar.setVisibility(View.VISIBLE);
				mProgressDialog.show();
				IHttpEvent event = new IHttpEvent.Stub() {

					@Override
					public void onEvent(ICwHttpConnection httpConn)
							throws RemoteException {
						try{
						// The entered text is read when the event runs, not when the button was
						// tapped.
						String signal = mSignalEt.getText().toString();
						String res = httpConn.matchSignal(signal);
						if (mMatchSignalCallBack != null) {
							mMatchSignalCallBack.onPostExecute(res);
						}
						}catch(Exception e){
							CwLog.e(e);
							// Passing null on failure still lets the callback hide the progress
							// bar and dialog.
							if (mMatchSignalCallBack != null) {
								mMatchSignalCallBack.onPostExecute(null);
							}
						}
					}
				};
				mCwFacade.addHttpEvent(event);
			}
		}
		}catch(Exception e){
			CwLog.e(e);
		}
	}

	/**
	 * The bar and dialog are hidden first, so a null or empty result still clears them but shows
	 * no toast. Success is detected by the reply containing a fixed substring, not by parsing
	 * JSON, and then triggers refreshState.
	 */
	private ICallBack mMatchSignalCallBack = new ICallBack() {

		@Override
		public void onPostExecute(final Object obj) {
			mHandler.post(new Runnable() {

				@Override
				public void run() {
					try{
					mProgressBar.setVisibility(View.GONE);
					if (mProgressDialog.isShowing()) {
						mProgressDialog.dismiss();
					}
					String result = (String) obj;
					if (result != null && result.length() > 0) {
						CwLog.d(true, "[matchSignal]", result);
						if (result.contains("\u6210\u529f")) {
							Toast.makeText(MatchActivity.this,
									"\u914d\u5bf9\u5df2\u6210\u529f\uff0c\u63d0\u9192\u5bf9\u65b9\u5237\u65b0\u6216\u7a0d\u4f5c\u7b49\u5f85", Toast.LENGTH_LONG)
									.show();
							refreshState();
						} else {
							Toast.makeText(MatchActivity.this, "\u914d\u5bf9\u5931\u8d25\uff0c\u8bf7\u786e\u8ba4\u6697\u53f7\u540e\u91cd\u8bd5",
									Toast.LENGTH_LONG).show();
						}
					}
					}catch(Exception e){
						CwLog.e(e);
					}
				}
			});
		}
	};
	
	/**
	 * Queues refreshHome(0) and, for a reply with flag 0, stores the data.user and data.mUser JSON
	 * strings in SystemInfos as your own and the partner user. Missing keys leave the stored
	 * values as they were; getInt throws on a missing flag, which lands in the JSONException
	 * catch.
	 */
	private void refreshState() {
		try{
		IHttpEvent httpEvent = new IHttpEvent.Stub() {

			@Override
			public void onEvent(ICwHttpConnection httpConn)
					throws RemoteException {
				if (httpConn != null) {
					final String result = httpConn.refreshHome(0);

					if (result != null) {
						try {
							JSONObject jObject;
							jObject = new JSONObject(result);

							if (jObject != null) {
								int flag = jObject.getInt("flag");
								if (flag == 0) {
									if (jObject.has("data")) {
										JSONObject data = jObject
												.getJSONObject("data");
										if (data != null) {
											if (data.has("user")) {
												String json = data
														.getString("user");
												SystemInfos.getInstance()
														.setUserMe(json);
											}
											if (data.has("mUser")) {
												String json = data
														.getString("mUser");
												SystemInfos.getInstance()
														.setUserTa(json);
											}
										}
									}
								}
							}
						} catch (JSONException e) {
							if (e != null) {
								e.printStackTrace();
							}
						}

					}
				}
			}
		};
		try {
			mCwFacade.addHttpEvent(httpEvent);
		} catch (RemoteException e) {
			e.printStackTrace();
		}
	}catch(Exception e){
		CwLog.e(e);
	}
	}
}
