/*
 * Login entry screen that binds to the background service and, on a button tap, logs in with the
 * device ID. Binding in onStart lets MainServiceConnection set mCwFacade; until that happens, taps
 * do nothing. The login HTTP event parses the reply into a LoginResponse and hands it to
 * mCallBack, which on the main thread saves the user, partner and page data to LocalData and
 * SystemInfos, then opens MainScreen. A failed login shows the server message instead. Lifecycle
 * methods report to MobclickAgent, and onDestroy releases the binding.
 */
package com.meldeto.ui.activity.Login;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.RemoteException;
import android.telephony.TelephonyManager;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.meldeto.R;
import com.meldeto.application.Constants;
import com.meldeto.application.ScreenManager;
import com.meldeto.data.LocalData;
import com.meldeto.data.SystemInfos;
import com.meldeto.events.ICallBack;
import com.meldeto.service.aidl.ICwFacade;
import com.meldeto.service.aidl.IHttpEvent;
import com.meldeto.service.aidl.http.ICwHttpConnection;
import com.meldeto.service.cwhttp.result.LoginResponse;
import com.meldeto.ui.activity.MainScreen;
import com.meldeto.util.CwLog;
import com.meldeto.util.UtilFunc;
import com.meldeto.util.UtilFuncs;
import com.umeng.analytics.MobclickAgent;

public class NewLoginActivity extends Activity {
	/**
	 * Built once per instance and reused for every bind attempt in onStart.
	 */
	private final Intent SERVICE_INTENT = UtilFunc.getInstance()
			.generateCwServiceIntent();
	private final boolean isLog = true;
	private final String LOGTAG = "[NewLoginActivity]";
	private TextView mLoginBtn;
	private ICwFacade mCwFacade;
	private MainServiceConnection mServiceConn = new MainServiceConnection();
	/** 存储首选项 */
	private LocalData mLocalData;
	/**
	 * Bound to the main looper so that posted callback bodies run on the UI thread and may touch
	 * views.
	 */
	private Handler mHandler = new Handler(Looper.getMainLooper());
	/**
	 * Records whether bindService succeeded, so onStart binds only once and onDestroy unbinds only
	 * a live binding.
	 */
	private boolean mIsBinded;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		try {
			setContentView(R.layout.new_login);
			mLoginBtn = (TextView) findViewById(R.id.btn_login);
			mLoginBtn.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View arg0) {
					newLogin();
				}
			});
		} catch (Exception e) {
			CwLog.e(e);
		}
	}


	/**
	 * Ignored while the service is not connected. The device ID is read inside onEvent and sent to
	 * httpNewLogin; a null or empty reply, or a parse failure, leaves response null.
	 */
	private void newLogin() {
		try {
			if (mCwFacade != null) {
				IHttpEvent event = new IHttpEvent.Stub() {

					@Override
					public void onEvent(ICwHttpConnection httpConn)
							throws RemoteException {
						String imei = ((TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE))
								.getDeviceId();
						String ret = httpConn.httpNewLogin(imei);
						LoginResponse response = null;
						if (!UtilFuncs.isStrNullOrEmpty(ret)) {
							try {
								response = LoginResponse.loginResponse(ret);
							} catch (Exception e) {
								e.printStackTrace();
							}
						}
						try {
							if (mCallBack != null) {
								// A null response is passed on too; the callback then shows
								// nothing.
								mCallBack.onPostExecute(response);
							}
						} catch (Exception e) {
							CwLog.e(e);
						}
					}
				};
				mCwFacade.addHttpEvent(event);
			}
		} catch (Exception e) {
			CwLog.e(e);
		}
	}

	/**
	 * 获取登录返回结果细节的回调，并保存信息后进入主页面
	 * */
	private ICallBack mCallBack = new ICallBack() {

		@Override
		public void onPostExecute(final Object obj) {
			mHandler.post(new Runnable() {
				@Override
				public void run() {
					try {
						LoginResponse res = (LoginResponse) obj;
						if (res != null && res.requestWasSuccessful()) {
							// 保存userMe
							LocalData ld = LocalData
									.getLocalData(NewLoginActivity.this);
							if (res.getUserMe() != null) {
								ld.putString(Constants.KEY_USER_ME, res
										.getUserMe().toJson());
								ld.putLong(Constants.KEY_MY_ID, res.getUserMe()
										.getUid());
								SystemInfos.getInstance().setUserMe(
										res.getUserMe().toJson());
							}
							// 保存mUser的信息
							if (res.getUserTa() != null) {
								ld.putString(Constants.KEY_USER_TA, res
										.getUserTa().toJson());
								ld.putLong(Constants.KEY_TA_ID, res.getUserTa()
										.getUid());
								SystemInfos.getInstance().setUserTa(
										res.getUserTa().toJson());
							}
							// KEY_PAGE_ID holds the page uid only when the page status is 1;
							// otherwise it is 0, and it is also 0 when no page is returned.
							if (res.getPage() != null) {
								ld.putString(Constants.KEY_PAGE_INFO, res
										.getPage().toJson());
								if (res.getPage().getStatus() == 1) {
									// MATCH_DONE is reported only when the stored
									// login_had_sent_invite flag is true.
									if (LocalData
											.getLocalData(
													NewLoginActivity.this)
											.getBoolean(
													"login_had_sent_invite",
													false)) {
										MobclickAgent.onEvent(
												NewLoginActivity.this,
												"MATCH_DONE");
										CwLog.d(isLog, "MobclickAgent",
												"MATCH_DONE");
									}
									ld.putLong(Constants.KEY_PAGE_ID, res
											.getPage().getUid());
								} else {
									ld.putLong(Constants.KEY_PAGE_ID, 0);
								}
								SystemInfos.getInstance().setPageInfo(
										res.getPage().toJson());
							} else {
								ld.putString(Constants.KEY_PAGE_INFO, "");
								ld.putLong(Constants.KEY_PAGE_ID, 0);
							}

							if(res.getPage()!=null){
							    
							}
							/** 跳转到主界面 */
							Intent intent = new Intent(NewLoginActivity.this,
									MainScreen.class);
							// With CLEAR_TOP plus SINGLE_TOP, an existing MainScreen on the stack
							// is reused and the activities above it are removed, rather than a new
							// instance being created.
							intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP
									| Intent.FLAG_ACTIVITY_SINGLE_TOP);
							startActivity(intent);
						} else {
							// A null response, from a network or parse failure, produces no toast.
							if (res != null) {
								String errMsg = res.getMsg();
								CwLog.d(isLog, LOGTAG, "[登录失败:" + errMsg + "]");
								Toast.makeText(NewLoginActivity.this, errMsg,
										Toast.LENGTH_LONG).show();
							}
						}
					} catch (Exception e) {
						CwLog.e(e);
					}
				}
			});
		}
	};
	@Override
	protected void onDestroy() {
		super.onDestroy();
		CwLog.d(isLog, LOGTAG, "[onDestroy]" + this.toString());
		// exitApp runs before the service is unbound.
		ScreenManager.getScreenManger().exitApp();
		try {
			if (mIsBinded) {
				unbindService(mServiceConn);
				mIsBinded = false;
			}
		} catch (Exception e) {
			CwLog.e(e);
		}
	}
	
	@Override
	protected void onPause() {
		super.onPause();
		CwLog.d(isLog, LOGTAG, "[onPause]" + this.toString());
		MobclickAgent.onPause(this);
	}
	@Override
	protected void onRestart() {
		super.onRestart();
		CwLog.d(isLog, LOGTAG, "[onRestart]" + this.toString());
	}

	@Override
	protected void onResume() {
		 super.onResume();
		 try {
		 // Registered with ScreenManager only while SystemInfos.IS_CIPHER_RUNNING is false.
		 if (!SystemInfos.IS_CIPHER_RUNNING) {
		 ScreenManager.getScreenManger().peekActivityOnResume(this);
		 }
		 CwLog.d(isLog, LOGTAG, "[onResume]" + this.toString());
		 MobclickAgent.onResume(this);
		 } catch (Exception e) {
		 e.printStackTrace();
		 }
	}
	@Override
	protected void onStart() {
		super.onStart();
		CwLog.d(isLog, LOGTAG, "[onStart]" + this.toString());
		try {
			if (!mIsBinded) {
				// BIND_AUTO_CREATE starts the service if needed; a false return leaves mIsBinded
				// false, so the next onStart tries again.
				mIsBinded = bindService(SERVICE_INTENT, mServiceConn,
						Context.BIND_AUTO_CREATE);
				if (!mIsBinded) {
					CwLog.d(isLog, LOGTAG, "bindService failed!");
				}
			}
		} catch (Exception e) {
			CwLog.e(e);
		}
	}
	
	@Override
	protected void onSaveInstanceState(Bundle savedInstanceState) {
		super.onSaveInstanceState(savedInstanceState);
		CwLog.d(isLog, LOGTAG, "[onSaveInstanceState]" + this.toString());
	}
	
	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
		CwLog.d(isLog, LOGTAG, "[onSaveInstanceState]" + this.toString());
	}
	
	/**
	 * Sets mCwFacade when connected and clears it on disconnect, which makes newLogin a no-op
	 * until the service reconnects.
	 */
	class MainServiceConnection implements ServiceConnection {

		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			try {
				mCwFacade = ICwFacade.Stub.asInterface(service);
			} catch (Exception e) {
				CwLog.e(e);
			}
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			mCwFacade = null;
		}

	}
}
