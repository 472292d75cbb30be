/*
 * Binds to a background service through an AIDL facade while showing a connecting status, then
 * runs a login over that service and either reports the outcome to the calling activity through
 * setResult codes or opens MainScreen. Launched with an "imei" extra, it logs in by device IMEI
 * alone; otherwise it runs LoginTask with the email and password from the extras. Service replies
 * are posted to the main looper, where the returned users and page are written to LocalData and
 * SystemInfos. After a credential login, an account with an empty stored IMEI is either
 * re-registered with this device's IMEI or has the IMEI bound, and each of those ends the activity
 * from its own callback. Login can only start after onStart's bindService leads to
 * onServiceConnected, because every request goes through mCwFacade.
 */
package com.meldeto.ui.activity.Login;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.RemoteException;
import android.telephony.TelephonyManager;
import android.view.KeyEvent;
import android.widget.TextView;
import android.widget.Toast;

import com.meldeto.R;
import com.meldeto.application.Constants;
import com.meldeto.application.ScreenManager;
import com.meldeto.data.LocalData;
import com.meldeto.data.SystemInfos;
import com.meldeto.events.ICallBack;
import com.meldeto.events.Login.LoginTask;
import com.meldeto.service.aidl.ICwFacade;
import com.meldeto.service.aidl.IHttpEvent;
import com.meldeto.service.aidl.http.ICwHttpConnection;
import com.meldeto.service.cwhttp.result.LoginResponse;
import com.meldeto.ui.activity.MainScreen;
import com.meldeto.util.CwLog;
import com.meldeto.util.UtilFunc;
import com.meldeto.util.UtilFuncs;
import com.umeng.analytics.MobclickAgent;

import org.json.JSONObject;

public class LoginAnim extends Activity{
	private final boolean isLog = true;
	private final String LOGTAG = "[LoginAnim]";
	private LoginTask mTask;
	/**
	 * Built once at construction and reused by every bindService call in onStart.
	 */
	private final Intent SERVICE_INTENT = UtilFunc.getInstance().generateCwServiceIntent(); 
	/**
	 * Null until onServiceConnected and reset on disconnect; bindImei, oldRegister and newLogin do
	 * nothing while it is null.
	 */
	private ICwFacade mCwFacade;
	
    private MainServiceConnection mServiceConn = new MainServiceConnection();    
    /**
     * Guards against binding twice across repeated onStart calls and tells onDestroy whether
     * unbindService is needed.
     */
    private boolean mIsBinded = false;  
    /**
     * Set by the mere presence of an "imei" extra; its value is never read.
     */
    private boolean mIsImei = false;
    private TextView mLoginBtn;
    private TextView mLoginState;
    private String mEmail;
    private String mPassWd;
    
    /**
     * Replies from the service may arrive off the UI thread, so every callback posts its work here
     * before touching views or calling finish.
     */
    private Handler mHandler = new Handler(Looper.getMainLooper());
	private LocalData mLocalData;
	
    class MainServiceConnection implements ServiceConnection 
    { 
        public void onServiceConnected(ComponentName className, IBinder boundService ) 
        {                	    
        	try
			{
				mCwFacade = ICwFacade.Stub.asInterface(boundService);
				if(mIsImei)
				{
					mLoginState.setText(getResources().getString(R.string.connecting));
					newLogin();
				}else
				{
					// The task is created once and kept, while onServiceConnected can run again
					// after a reconnect; the PENDING check stops a second run because an AsyncTask
					// cannot be executed twice.
					if(mTask == null)
						mTask = new LoginTask(mCallBack, mEmail, mPassWd);
					if (mTask.getStatus() == AsyncTask.Status.PENDING)
					{
						mLoginState.setText(getResources().getString(R.string.connecting));
						mTask.run(mCwFacade);
					}					
				}

			}catch(Exception e)
			{				
				CwLog.e(e);
			}
        } 
 
        public void onServiceDisconnected(ComponentName className) 
        { 
        	mCwFacade = null;
        } 
    }; 
    
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		try
		{
			setContentView(R.layout.login_anim);
			mLoginState = (TextView) findViewById(R.id.textview_login_status);					
			
			// The extras carry the credentials later saved on success; with no extras both stay
			// null and the credential path is taken.
			Bundle b = getIntent().getExtras();
			
			if(b != null)
			{
				if(b.containsKey("email"))
					mEmail = b.getString("email");
				if(b.containsKey("password"))
					mPassWd = b.getString("password");
				if(b.containsKey("imei"))
					mIsImei = true;
			}
			
		}catch(Exception e)
		{
			CwLog.e(e);
		}
	}
	/***分析结果返回的情况。1、原来的用户有没有输入账号和密码。2、没有IMEI的用户*/
	private ICallBack mCallBack = new ICallBack(){		
		// Handles the credential login reply: on success it stores users and page, deals with the
		// device IMEI and returns LOGIN_SUCCESS with "isMatched"; on a failed reply it returns
		// LOGIN_FAILED with the server message.
		public void onPostExecute(final Object obj) {
			mHandler.post(new Runnable(){
				public void run() {
					try
					{
						// A reply of another type throws here; the catch below only logs, so the
						// activity stays open with no result.
						LoginResponse res = (LoginResponse) obj;
						if(res != null && res.requestWasSuccessful())
						{	
							mLoginState.setText(getResources().getString(R.string.login_success));
							//把返回的用户信息保存到 SharedPreference中去
							LocalData ld = LocalData.getLocalData(LoginAnim.this);
							if(res.getUserMe() != null)
							{
								ld.putString(Constants.KEY_USER_ME, res.getUserMe().toJson());
								ld.putLong(Constants.KEY_MY_ID, res.getUserMe().getUid());
								SystemInfos.getInstance().setUserMe(res.getUserMe().toJson());
							}									
							
							if(res.getUserTa() != null)
							{
								ld.putString(Constants.KEY_USER_TA, res.getUserTa().toJson());
								ld.putLong(Constants.KEY_TA_ID, res.getUserTa().getUid());
								SystemInfos.getInstance().setUserTa(res.getUserTa().toJson());
							}
							
							if(res.getPage() != null)
							{
								ld.putString(Constants.KEY_PAGE_INFO, res.getPage().toJson());										
								// Only status 1 stores the page uid as KEY_PAGE_ID; for example
								// status 0 stores 0 while the page JSON is still saved above.
								if(res.getPage().getStatus() == 1)
								{										
									//[u mobile statics
									if(LocalData.getLocalData(LoginAnim.this).getBoolean("login_had_sent_invite", false)){
										MobclickAgent.onEvent(LoginAnim.this, "MATCH_DONE");		
										CwLog.d(true, "MobclickAgent", "MATCH_DONE");
									}									
									//u mobile statics ]
									ld.putLong(Constants.KEY_PAGE_ID, res.getPage().getUid());
								}else
									ld.putLong(Constants.KEY_PAGE_ID, 0);
								SystemInfos.getInstance().setPageInfo(res.getPage().toJson());
							}else
							{
								ld.putString(Constants.KEY_PAGE_INFO,"");
								ld.putLong(Constants.KEY_PAGE_ID, 0);
							}
							// Saved only after a successful reply, so failed attempts leave
							// earlier stored credentials untouched.
							ld.putString(Constants.KEY_EMAIL, mEmail);
							ld.putString(Constants.KEY_PASSWORD, mPassWd);
							
							// True whenever any page is returned, whatever its status.
							boolean isMatched = false;
							if(res.getPage() != null)
								isMatched = true;	
							
							//登陆成功后，判断用户，有无IMEI，没有就绑定，有再判断与原来的IMEI是不是一样，不一样就重新绑定。
							if(res.getUserMe() != null)
							{
								// An empty IMEI marks an account not yet tied to a device; both
								// branches below return, so the result is set later by
								// mEmailLoginCallBack or mBindImeiCallBack.
								if(res.getUserMe().getIMEI().equals(""))
								{
									CwLog.d(true, "[login]", "old_login_without_imei");	
													
									//自动换绑：单身状态		
									if(res.getPage() ==null || res.getPage().getStatus() == 0)
									{
										CwLog.d(true, "[login]", "old_login_without_imei: single_state");
										// Used when there is no page or its status is 0; the
										// avatar is sent as an empty string and the credentials
										// are read back from LocalData.
										oldRegister(res.getUserMe().getName(),  res.getUserMe().getGender(), "", 
												LocalData.getInstance().getMyEmail(), LocalData.getInstance().getMyPassWord());
										return;
									}
									
									bindImei();	
																		
									return;
								}else
								{
									// A different IMEI queues a rebind, but control still falls
									// through to setResult and finish below instead of waiting for
									// the bind reply.
									TelephonyManager phoneMgr = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
									String imei = phoneMgr.getDeviceId();
									if(!imei.equals(res.getUserMe().getIMEI()))
									{
										bindImei();
									}
								}
							}														
						
							Intent i = new Intent();
							i.putExtra("isMatched", isMatched);
							setResult(LOGIN_SUCCESS, i);	
							finish();
						}
						else if(res != null)
						{
							//这里的msg是错误提示
							String errMsg = res.getMsg();
							// A null reply matches neither branch, so no result is set and the
							// activity stays on the connecting screen.
							CwLog.d(true, LOGTAG, "[登录失败:" + errMsg + "]" );	
							Intent i = new Intent();
							i.putExtra("message", errMsg);
							mLoginState.setText(errMsg);
							setResult(LOGIN_FAILED, i);
							finish();
						}						
					}catch(Exception e)
					{
						CwLog.e(e);
					}

				}				
			});			
		}		
	};
	//新登录，成功就进去首页。
	private ICallBack mImeiCallBack = new ICallBack(){
		// Handles the IMEI-only login: success stores users and page, without credentials, and
		// opens MainScreen; a null reply shows a network toast and any other failure goes silently
		// to RegisterNewActivity.
		public void onPostExecute(final Object obj) {
			mHandler.post(new Runnable(){
				public void run() {
					try
					{
						LoginResponse res = (LoginResponse) obj;
						if(res != null && res.requestWasSuccessful())
						{
							//把返回的用户信息保存到 SharedPreference中去
							LocalData ld = LocalData.getLocalData(LoginAnim.this);
							if(res.getUserMe() != null)
							{
								ld.putString(Constants.KEY_USER_ME, res.getUserMe().toJson());
								ld.putLong(Constants.KEY_MY_ID, res.getUserMe().getUid());
								SystemInfos.getInstance().setUserMe(res.getUserMe().toJson());
							}		
							
							
							if(res.getUserTa() != null)
							{
								ld.putString(Constants.KEY_USER_TA, res.getUserTa().toJson());
								ld.putLong(Constants.KEY_TA_ID, res.getUserTa().getUid());
								SystemInfos.getInstance().setUserTa(res.getUserTa().toJson());
							}
							
							if(res.getPage() != null)
							{
								ld.putString(Constants.KEY_PAGE_INFO, res.getPage().toJson());
								if(res.getPage().getStatus() == 1)
								{									
									if(LocalData.getLocalData(LoginAnim.this).getBoolean("login_had_sent_invite", false)){
										MobclickAgent.onEvent(LoginAnim.this, "MATCH_DONE");		
										CwLog.d(true, "MobclickAgent", "MATCH_DONE");
									}									
									ld.putLong(Constants.KEY_PAGE_ID, res.getPage().getUid());
								}else
									ld.putLong(Constants.KEY_PAGE_ID, 0);
								SystemInfos.getInstance().setPageInfo(res.getPage().toJson());
							}else
							{
								ld.putString(Constants.KEY_PAGE_INFO,"");
								ld.putLong(Constants.KEY_PAGE_ID, 0);
							}
							
							boolean isMatched = false;
							if(res.getPage() != null)
								isMatched = true;	
							
	
							Intent intent = new Intent();
							intent.setClass(LoginAnim.this, MainScreen.class);
							// CLEAR_TOP with SINGLE_TOP removes activities above an existing
							// MainScreen and reuses that instance rather than stacking a new one.
							intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP);
							startActivity(intent);
							finish();

						}else if(res == null)
						{
							Toast.makeText(LoginAnim.this, "连接失败，请检查您的网络是否畅通", Toast.LENGTH_LONG).show();
							Intent loginIntent = new Intent();
							loginIntent.setClass(LoginAnim.this, RegisterNewActivity.class);
							// NEW_TASK lets the register screen start in its own task.
							loginIntent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
							startActivity(loginIntent);
							finish();	
							
						}else if(res != null)
						{
							//这里的msg是错误提示
							String errMsg = res.getMsg();
							CwLog.d(true, LOGTAG, "[登录失败:" + errMsg + "]" );
							Intent loginIntent = new Intent();
							loginIntent.setClass(LoginAnim.this, RegisterNewActivity.class);
							loginIntent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
							startActivity(loginIntent);
							finish();		
						}						
					}catch(Exception e)
					{
						CwLog.e(e);
					}

				}				
			});			
		}		
	};
	//旧用户没有IMEI的，登陆成功后，联系服务器绑定IMEI的结果
	private ICallBack mBindImeiCallBack = new ICallBack(){		
		// Receives the raw string from bindImei; success is judged by a substring match before any
		// JSON is parsed, and either branch returns LOGIN_SUCCESS, the failing one adding a
		// "message" extra.
		public void onPostExecute(final Object obj) {
			mHandler.post(new Runnable(){
				public void run() {
					try
					{
						String result = (String)obj; 
						String msg = "绑定IMEI失败";
						if (result != null && result.contains("成功"))
						{	
							CwLog.d(true, "[binIMEI]", result);
							// Parsing happens only after the substring check; malformed JSON
							// throws, is logged, and leaves the activity open.
							JSONObject jb = new JSONObject(result);
							msg = jb.optString("msg", "绑定IMEI失败");	
							Intent i = new Intent();
							i.putExtra("isMatched", false);
							setResult(LOGIN_SUCCESS, i);
							finish();
						}else
						{
							Intent i = new Intent();
							CwLog.d(true, LOGTAG, "[登录失败:" + msg + "]" );			
							i.putExtra("message", msg);
							mLoginState.setText(msg);
							setResult(LOGIN_SUCCESS, i);
							finish();
						}						
					}catch(Exception e)
					{
						CwLog.e(e);
					}

				}				
			});			
		}		
	};
	//旧用户邮箱登陆后，添加的IMEI，如果线上有用户，用现有的uid.没有就走新注册，创建新用户，但是用原有的邮箱和密码。
	private ICallBack mEmailLoginCallBack = new ICallBack(){		
		// Receives the raw string from oldRegister; on success the uid from the reply replaces the
		// cached user's uid, otherwise LOGIN_FAILED is returned with a message.
		public void onPostExecute(final Object obj) {
			mHandler.post(new Runnable(){
				public void run() {
					try
					{
						String result = (String)obj; 
						String msg = "未配对老用户切换账号失败";
						if (result != null && result.contains("成功"))
						{	
							CwLog.d(true, "[bindImeiOldUserLogin]", result);
							JSONObject jb = new JSONObject(result);
							// A missing "uid" gives 0, which is still written to the user below.
							long uid = jb.optInt("uid", 0);
							msg = jb.optString("msg", "未配对老用户切换账号失败");
							// The cached user was set by mCallBack before oldRegister could be
							// called, since that path needs a non-null user.
							SystemInfos.getInstance().getUserMe().setUid(uid);
							Intent i = new Intent();
							i.putExtra("isMatched", false);
							setResult(LOGIN_SUCCESS, i);
							finish();
							
						}else
						{
							Intent i = new Intent();
							CwLog.d(true, LOGTAG, "[登录失败:" + msg + "]" );			
							i.putExtra("message", msg);
							mLoginState.setText(msg);
							setResult(LOGIN_FAILED, i);
							finish();
						}						
					}catch(Exception e)
					{
						CwLog.e(e);
					}

				}				
			});			
		}		
	};
	
	/**
	 * Back cancels LoginTask with interruption and returns LOGIN_CANCEL; requests already queued
	 * on the facade are not withdrawn, and the key still goes to super.
	 */
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if(keyCode == KeyEvent.KEYCODE_BACK)
		{
			try
			{
				if(mTask != null && !mTask.cancel(true))
					CwLog.d(true, LOGTAG, "Can't interrupt the connection");
				setResult(LOGIN_CANCEL);
				finish();
			}catch(Exception e)
			{
				CwLog.e(e);
			}					
		}
		return super.onKeyDown(keyCode, event);
	}

	/**
	 * Queues a request on the facade; the service later calls onEvent with a connection, which
	 * sends this device's IMEI and passes the raw reply to mBindImeiCallBack.
	 */
	private void bindImei()
	{
		try
		{
			if(mCwFacade != null)
	    	{
	    		IHttpEvent event = new IHttpEvent.Stub()
	    		{
					public void onEvent(ICwHttpConnection httpConn) throws RemoteException {
						
						// The device id is read when the event runs, not when it is queued.
						TelephonyManager phoneMgr = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
				        String imei =  phoneMgr.getDeviceId();
						String ret = httpConn.bindImei(imei);
						try {
							if(mBindImeiCallBack != null)
								mBindImeiCallBack.onPostExecute(ret);
						} catch(Exception e)
						{
							CwLog.e(e);
						}
						
					}
	    			
	    		};
	    		mCwFacade.addHttpEvent(event);
	    	}
		}catch(Exception e) 
		{
			CwLog.e(e);
		}
	}
	/**
	 * Same queued-event pattern as bindImei, but registers with the IMEI plus the given name,
	 * gender and credentials, and reports to mEmailLoginCallBack.
	 */
	private void oldRegister(final String nickname, final int gender, final String avatar, final String email, final String password)
	{
		try
		{
			if(mCwFacade != null)
			{
				IHttpEvent event = new IHttpEvent.Stub()
				{
					public void onEvent(ICwHttpConnection httpConn) throws RemoteException {
						
						TelephonyManager phoneMgr = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
				        String imei =  phoneMgr.getDeviceId();
						String ret = httpConn.httpRegisterWithImei(imei, nickname, gender, "", email, password);
						try
						{
							if(mEmailLoginCallBack != null)
								mEmailLoginCallBack.onPostExecute(ret);
						}catch(Exception e)
						{
							CwLog.e(e);
						}
						
					}
				};
				mCwFacade.addHttpEvent(event);
			}
			
		}catch(Exception e)
		{
			CwLog.e(e);
		}
	}	
	
	/**
	 * Queues an IMEI-only login; a null or empty reply, or one that fails to parse, reaches
	 * mImeiCallBack as null, which it treats as a connection failure.
	 */
	private void newLogin()
    {
    	try
    	{
    		if(mCwFacade != null)
    		{
    			IHttpEvent event = new IHttpEvent.Stub()
    			{
					public void onEvent(ICwHttpConnection httpConn) throws RemoteException {
						
						TelephonyManager phoneMgr = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
				        String imei =  phoneMgr.getDeviceId();
						String ret = httpConn.httpNewLogin(imei);
						
						LoginResponse response = null;
						if(!UtilFuncs.isStrNullOrEmpty(ret))
						{
							try {
							 	response = LoginResponse.loginResponse(ret);
							} catch (Exception e) {
								// A parse error is only printed, so response stays null.
								e.printStackTrace();
							}
						}						
						
						try
						{
							if(mImeiCallBack != null)
								mImeiCallBack.onPostExecute(response);
						}catch(Exception e)
						{
							CwLog.e(e);
						}
						
					}
    				
    			};
    			mCwFacade.addHttpEvent(event);
    		}    		
    	}catch(Exception e)
    	{
    		CwLog.e(e);
    	}
    }
	
	/**
	 * exitApp runs before unbinding; the flag is cleared so a later onDestroy cannot unbind twice.
	 */
	protected void onDestroy() {
		super.onDestroy();
		CwLog.d(isLog, LOGTAG, "[onDestroy]"+this.toString());
		ScreenManager.getScreenManger().exitApp(); 
		try {
			if(mIsBinded)
			{        	
				unbindService(mServiceConn);
				mIsBinded = false;
			}
		}
		catch(Exception e)
		{
			CwLog.e(e);
		}
	}
	
	@Override
	protected void onPause() {
		super.onPause();
		CwLog.d(isLog, LOGTAG, "[onPause]"+this.toString());
		MobclickAgent.onPause(this);
	}
	
	@Override
	protected void onRestart() {
		super.onRestart();
		CwLog.d(isLog, LOGTAG, "[onRestart]"+this.toString());
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		try{
			// While IS_CIPHER_RUNNING is set, this activity is not handed to the screen manager on
			// resume.
			if (!SystemInfos.IS_CIPHER_RUNNING) {
				ScreenManager.getScreenManger().peekActivityOnResume(this);
			}
			CwLog.d(isLog, LOGTAG, "[onResume]"+this.toString());
			MobclickAgent.onResume(this);
		}catch(Exception e){
			e.printStackTrace();
		}
		
	}
	
	@Override
	protected void onStart() {
		super.onStart();
		CwLog.d(isLog, LOGTAG, "[onStart]"+this.toString());
		try
		{
			// bindService returns before the connection exists; onServiceConnected runs later and
			// starts the login, and a false return leaves mIsBinded false so the next onStart
			// retries.
			if(!mIsBinded)
			{
	    		mIsBinded = bindService(SERVICE_INTENT, mServiceConn, Context.BIND_AUTO_CREATE);
	    		if(!mIsBinded)
	    			CwLog.d(isLog, LOGTAG, "bindService failed!");
			}
		}catch(Exception e)
		{
			CwLog.e(e);
		}		
	}
	
	@Override
	protected void onSaveInstanceState(Bundle savedInstanceState) {
		super.onSaveInstanceState(savedInstanceState);
		CwLog.d(isLog, LOGTAG, "[onSaveInstanceState]"+this.toString());
	}
	
	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
		CwLog.d(isLog, LOGTAG, "[onSaveInstanceState]"+this.toString());
	}

	/**
	 * Result codes read by the caller in onActivityResult; the failure and bind callbacks put
	 * "message" in the result intent and the success paths put "isMatched".
	 */
	public static final int LOGIN_FAILED = -2;
	public static final int LOGIN_SUCCESS = 3;
	public static final int LOGIN_CANCEL = 4;
}
