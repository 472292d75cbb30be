/*
 * Runs in the background as the hub that creates the XMPP, HTTP and database processors, exposes
 * them to bound clients through the ICwFacade binder, and raises popup windows, notifications and
 * date alarms. onCreate must build the configuration and processors first, then registers the
 * broadcast receivers, queues an XMPP login and starts a task that refreshes home data over HTTP
 * one minute later and every five minutes after. Each refresh response updates SystemInfos and the
 * latest date, which RefreshEventDB turns into one AlarmManager alarm recorded in the shared
 * static date_id list. Popup requests from sendPopupMsgWindow and sendWindowSignal become Messages
 * on mCwHandler, whose arg1 selects a create*Window method built on PopWindowService.
 */
package com.meldeto;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.PowerManager;
import android.os.RemoteException;
import android.view.View;

import com.meldeto.application.Constants;
import com.meldeto.data.LocalData;
import com.meldeto.data.SystemInfos;
import com.meldeto.events.ICallBack;
import com.meldeto.events.Login.XmppLoginEvent;
import com.meldeto.model.ugc.DateModel;
import com.meldeto.model.ugc.UgcModel;
import com.meldeto.service.CwDataBaseProcessor;
import com.meldeto.service.CwFacade;
import com.meldeto.service.CwHttpProcessor;
import com.meldeto.service.CwXmppProcessor;
import com.meldeto.service.aidl.ICwFacade;
import com.meldeto.service.aidl.IHttpEvent;
import com.meldeto.service.aidl.http.ICwHttpConnection;
import com.meldeto.service.cwhttp.CwSpWrapper;
import com.meldeto.service.xmpp.ChatAdapter;
import com.meldeto.service.xmpp.CwMessage;
import com.meldeto.ui.Home.SendStateActivity;
import com.meldeto.ui.activity.Login.Welcome;
import com.meldeto.ui.activity.MainScreen;
import com.meldeto.ui.activity.map.ILocationCallBack;
import com.meldeto.ui.activity.map.MapPage;
import com.meldeto.util.CrashHandler;
import com.meldeto.util.CwBroadcastReceiver;
import com.meldeto.util.CwConnectivity;
import com.meldeto.util.CwLog;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Locale;

import org.jivesoftware.smack.ConnectionConfiguration;
import org.json.JSONException;
import org.json.JSONObject;

public class CwService extends Service{

	private final boolean isLog = true;
	private final String LOGTAG = "CwService";
	
	/**
	 * Created in the constructor with mLooper, so every popup message is handled on the looper of
	 * the thread that constructed the service.
	 */
	public CwHandler mCwHandler;
	/**
	 * Action strings (date gids as text) of alarms set through AlarmManager; static so any
	 * instance can cancel them, and emptied after each cancel pass.
	 */
	public static ArrayList<String>  date_id= new ArrayList<String>();
	public static boolean isCalling=false;
	private CwXmppProcessor mXmppProcessor;
	private CwHttpProcessor mHttpProcessor;
	private LocalData mLocalData;
	private CwDataBaseProcessor mDbProcessor;
	/**
	 * Field initializers run before the constructor body, so mLooper is already set when the
	 * constructor builds the handler.
	 */
	private Looper mLooper = Looper.myLooper();
	private NotificationManager mNotificationManager;
	/**
	 * Built in initConfig from SystemInfos host and port, and set back to null in onDestroy.
	 */
	private static ConnectionConfiguration mConnectionConfig;
	/**
	 * Both receivers exist from construction; they are registered in onCreate and init and
	 * unregistered in onDestroy.
	 */
	private XmppBroadcastReceiver mXmppBroadcastReceiver = new XmppBroadcastReceiver();
	private AlarmActionReceiver mAlarmReceiver=new AlarmActionReceiver();
	/**
	 * Created lazily on the first AcquireWakeLock call and reused afterwards.
	 */
	private PowerManager.WakeLock m_wakeLockObj = null; 

	/**
	 * Single player for the alarm sound; released before a new one is made and by either button of
	 * the date window.
	 */
	private MediaPlayer mMediaPlayer;
	/**
	 * Returned from onBind; stays null if initConfig fails, and updateEventAlarm does nothing
	 * while it is null.
	 */
	private ICwFacade.Stub mFacade;
	/**
	 * Fetched lazily by each window method through PopWindowService.getInstance.
	 */
	private PopWindowService mPopWindowService = null;
	/**
	 * Set through setLocationCallBack and called by the buttons of the location request window.
	 */
	private ILocationCallBack mLocationCallBack;
	/**
	 * Replaced on every sendWindowSignal call; the call window's reply button uses the latest one.
	 */
	private ICallBack mCallCallBack; 
	/**
	 * hashCode of the last message sent to the popup handler; 0 means none has been sent yet.
	 */
	private int mLastPopupMsgId = 0;

	/**
	 * Set when a connectivity broadcast reports no connectivity; a later connected broadcast uses
	 * it to decide whether to log in again.
	 */
	private boolean mIsNetworkDisconnected = false;
	/**
	 * Changed only by the CW_NEED_SEND_MESSAGE_NOTIFY broadcast and read through
	 * getIsNeedSendMsgNotify.
	 */
	private boolean mIsNeedSendMessageNotify = true; //是否开启消息通知栏提醒，默认true
	
	/**
	 * Registered in onCreate for ALARM_ACTION; on each broadcast it shows a date popup for the
	 * latest date in SystemInfos and plays the default alarm sound.
	 */
	public class AlarmActionReceiver extends BroadcastReceiver{
		@Override
		public void onReceive(Context context, Intent intent) {
			try{	
				final String ACTION = intent.getAction();
				// A null action makes equals throw; the outer catch logs it and nothing is shown.
				if (ACTION.equals(ALARM_ACTION)){
					try{															
		 				// Filled by updateEventAlarm from the HTTP response; null until a date has
		 				// been loaded, in which case only an error is logged.
		 				DateModel dating = SystemInfos.getInstance().getLatestDating();
		 				
		 				if (dating == null){
		 					CwLog.e(true, "AlarmActionReceiver", "getDynamicItemByID the return is null");	
						}else{
		 					CwMessage msg = new CwMessage();
		 					
							// Body is the localized date label, the indented title, and the start
							// time formatted as "yyyy-MM-dd HH:mm".
							String msgStr = "";
							msgStr += getResources().getString(R.string.date) + ":\n";
							
	 						DateModel ugc = dating;
	 						msgStr += "  " + ugc.getTitle()+"\n";
	 						
							long startTime = ugc.getDateTime().getTime();
							SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm",
									Locale.CHINA);
							msgStr += sdf.format(startTime);
							
							msg.setBody(msgStr);
							// 约会提醒
							msg.setType(CwMessage.MSG_TYPE.EVENT);
							// Goes through the hashCode check in sendPopupMsgWindow, so it is
							// skipped if it matches the last popped message.
							sendPopupMsgWindow(msg);
							
							//声音通知
							Uri alert = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_ALARM);
							// Releasing the earlier player first means only one alarm sound plays
							// and its native resources are freed.
							if (mMediaPlayer != null) {
								mMediaPlayer.release();
							}
							mMediaPlayer = new MediaPlayer();
							mMediaPlayer.setDataSource(CwService.this, alert);
							AudioManager audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
							// With the alarm stream muted the player is created but never prepared
							// or started, so the popup appears silently.
							if (audioManager.getStreamVolume(AudioManager.STREAM_ALARM) != 0) {
								mMediaPlayer.setAudioStreamType(AudioManager.STREAM_ALARM);
								mMediaPlayer.prepare();
								mMediaPlayer.start();
							}
						}
					}catch(Exception e){
						CwLog.e(e);
					}
				}
			}catch (Exception e){
				CwLog.e(e,"CwService","");
				e.printStackTrace();
			}
		}
	}
	
	public CwService(){
		mCwHandler = new CwHandler(mLooper);
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
		try {		
			// initConfig must run first: it creates mXmppProcessor, which the login event below
			// needs; if it fails, that addEvent throws and this catch logs it.
			initConfig();
			init();
			Welcome.createLocalFolder();

			CrashHandler.getInstance().init(this);
			// 将广播频道添加到监听的Alarm频道监听中
			IntentFilter alarmFilter = new IntentFilter();
			alarmFilter.addAction(ALARM_ACTION);
			registerReceiver(mAlarmReceiver, alarmFilter);
			// 移除任务
			mCwHandler.removeCallbacks(mGetTodayEventTask);
			// 一分钟后执行任务
			mCwHandler.postDelayed(mGetTodayEventTask, 60000L);
			// Queues the first XMPP login as soon as the service is created.
			XmppLoginEvent xmppEvent =new XmppLoginEvent();
    		mXmppProcessor.addEvent(xmppEvent);
			
		} catch (Exception e) {
			CwLog.e(e);
		}
	}
	/** 获取最近的约会 */
	private Runnable mGetTodayEventTask = new Runnable() {
		@Override
		public void run() {
			updateEventAlarm();
			CwLog.d(true, "CwService","updateEventAlarm()");
			// 5 minutes 更新最近event时间，以完成Alarm
			mCwHandler.postDelayed(mGetTodayEventTask, 300000L);
		}
	};

	/**
	 * Queues an HTTP event through the facade whose callback calls refreshHome(0), and on flag 0
	 * copies "user" and "mUser" into SystemInfos and turns "date" into the latest DateModel and
	 * its alarm. Whatever the HTTP result, an XMPP login is queued on each run while
	 * mXmppProcessor exists.
	 */
	private void updateEventAlarm() {
		try {
			if (mFacade != null){
				IHttpEvent httpEvent = new IHttpEvent.Stub() {


					@Override
					public void onEvent(ICwHttpConnection httpConn)
							throws RemoteException {
						if (httpConn != null){
							// A null result skips all processing and leaves earlier state
							// unchanged.
							String result = httpConn.refreshHome(0);
					if (result != null){
								try {
									JSONObject jObject = new JSONObject(result);
									if (jObject != null) {
										// A missing flag throws JSONException, caught below; any
										// flag other than 0 changes nothing.
										int flag = jObject.getInt("flag");
										if(flag==0){
											
											if (jObject.has("data")){
												JSONObject data = jObject.getJSONObject("data");
												if (data != null){
													if (data.has("user")) {
														String json = data.getString("user");
														SystemInfos
																.getInstance().setUserMe(
																		json);
													}
													if (data.has("mUser")) {
														String json = data
																.getString("mUser");
														SystemInfos
																.getInstance().setUserTa(
																		json);
													}
													if (data.has("date")) {
														JSONObject date = data.getJSONObject("date");
														if (date != null) {
														
															String json = date.toString();
															
															// The raw date JSON is saved before conversion, so
															// it is kept even if the result is not a DateModel.
															mLocalData.putString(Constants.KEY_LATEST_DATING, json);
															// The ugcType field selects the model class; only a
															// DateModel result becomes the latest date and
															// schedules an alarm.
															UgcModel dateModel = UgcModel
																	.jsonToUgcModel(
																			date.getInt("ugcType"),
																			json);
															
															if (dateModel != null&&dateModel instanceof DateModel) {
																SystemInfos
																		.getInstance()
																		.setLatestDating(
																				(DateModel) dateModel);
																RefreshEventDB();
															}
														}
													}else{
														//如果没有约会
														if(date_id.size()>0){
															// No date in the response: every alarm recorded in
															// date_id is cancelled. Each PendingIntent is
															// rebuilt with the same class, action and request
															// code 0 as in RefreshEventDB, which is what lets
															// AlarmManager match and cancel it.
															AlarmManager alarms = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
															
															for (int i = 0; i < date_id.size(); i++) {
																Intent intent = new Intent(
																		CwService.this,
																		AlarmReceiver.class);
																intent.setAction(date_id.get(i));
																PendingIntent sender = PendingIntent
																		.getBroadcast(
																				CwService.this,
																				0,
																				intent,
																				0);
																alarms.cancel(sender);
															}
															date_id.clear();
														}
														// Leaves only the callback, after date_id has been
														// emptied.
														return;
													}
												}
											}										
										}
									}
								} catch (JSONException e) {
									// Errors are only printed; fields already stored before the
									// failure stay as written.
									if (e != null)
										e.printStackTrace();
								}
							}
						}
					}

				};
				try {
					// The callback runs later, when the facade supplies a connection.
					mFacade.addHttpEvent(httpEvent);
				} catch (RemoteException e) {
					e.printStackTrace();
				}
			// Queued every five minutes, separate from the HTTP callback.
			if (mXmppProcessor != null){
		    XmppLoginEvent xmppEvent =new XmppLoginEvent();
			mXmppProcessor.addEvent(xmppEvent);}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	/**
	 * 刷新约会提醒
	 */
	private void RefreshEventDB() {
		// Keeps one alarm for the latest date: the current gid is added so it too gets cancelled,
		// every recorded alarm is cancelled, then an RTC_WAKEUP alarm is set for the notify time
		// and its gid recorded again. Example: gid 42 gives action "42"; a notify time in the past
		// sets nothing and leaves date_id empty.
		try {

			DateModel dating = SystemInfos.getInstance().getLatestDating();
			AlarmManager  alarms = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
			String id;
			PendingIntent sender; 
			// A gid of 0 is not added to the cancel list.
			if(dating!=null&&dating.getGid()!=0){
				id=dating.getGid()+"";
				date_id.add(id);
			}
			for (int i = 0; i < date_id.size(); i++) {
				Intent intent = new Intent(this, AlarmReceiver.class);
				intent.setAction(date_id.get(i));
				// Request code and flags are both 0, so the action string alone tells these
				// PendingIntents apart.
				sender = PendingIntent.getBroadcast(this, 0, intent, 0);
				alarms.cancel(sender);
			}
			date_id.clear();
			
				id = dating.getGid()+"";			
				Intent intent = new Intent(this, AlarmReceiver.class);
				intent.setAction(id);
				// 发送定时广播
				sender = PendingIntent.getBroadcast(this, 0, intent, 0);

				long alertTime = dating.getNotifyTime().getTime();
				// Past notify times return before setting or recording anything.
				if (alertTime < System.currentTimeMillis()) {
					return;
				}
				// RTC_WAKEUP fires at wall-clock time and wakes the device; the broadcast goes to
				// AlarmReceiver, not to AlarmActionReceiver.
				alarms.set(AlarmManager.RTC_WAKEUP, alertTime, sender);
				// 记录已设置的提醒，以便之后取消
				date_id.add(id);

		} catch (Exception e) {
			CwLog.e(e);
		}
	}

	/**
	 * 定时任务
	 */
	private void postTask() {
	}

	/**
	 * 注册外部事件
	 */
	private void init() {
		// One receiver covers XMPP reconnect, HTTP re-login, connectivity changes and the
		// notification switch; media and sound receivers follow in initReceiver.
		try {
			IntentFilter filter = new IntentFilter(CW_NEED_XMPPRECONNECT);
			filter.addAction(CW_NEED_HTTP_RELOGIN);
			filter.addAction(android.net.ConnectivityManager.CONNECTIVITY_ACTION);
			filter.addAction(CW_NEED_SEND_MESSAGE_NOTIFY);
			registerReceiver(mXmppBroadcastReceiver, filter);
			initReceiver();
			
		} catch (Exception e) {
			CwLog.e(e);
		}
	}
	
	/**
	 * 外部媒体状态的注册
	 */
	private CwBroadcastReceiver mReceiver = new CwBroadcastReceiver();
	private SoundPlayReceiver mSoundPlayReceiver = new SoundPlayReceiver();
	/**
	 * Action strings shared with senders elsewhere; ALARM_ACTION is the one AlarmActionReceiver
	 * listens on.
	 */
	public static final String ALARM_ACTION = "coupleworld_event_alarm";
	public static final String CW_NEED_HTTP_RELOGIN = "CwNeedHttpReLogin";
	public static final String CW_NEED_SEND_MESSAGE_NOTIFY = "CwNeedSendMessageNotify";
	public static final String CW_NEED_XMPPRECONNECT = "CwNeedXmppReconnect";
	/**
	 * Values compared with Message.arg1 in CwHandler: SHOW_POP_WINDOW comes from
	 * sendPopupMsgWindow, the window types from sendWindowSignal.
	 */
	public static final int SHOW_POP_WINDOW = 1;
	public static final int REMOVE_POP_WINDOW = 2;
	
	public static final int REGIST_LOCATION_UPDATE = 3;
	public static final int UNREGIST_LOCATION_UPDATE = 4;
	
	//状态报告
	public static final int SHOW_STATE_WINDOW = 5;
	public static final int SHOW_CALL_WINDOW = 6;
	public static final int SHOW_LOCATION_WINDOW_30 = 7;
	public static final int SHOW_LOCATION_WINDOW_120 = 8;
	public static final int SHOW_LOCATION_WINDOW_0 = 9;
	
	/**
	 * Media broadcasts carry a file URI, and an IntentFilter with no data scheme does not match
	 * intents that have data, so the "file" scheme is needed for mReceiver to get them.
	 */
	private void initReceiver() {
		try {
			IntentFilter intentFilter = new IntentFilter();
			intentFilter.addAction(Intent.ACTION_MEDIA_MOUNTED);
			intentFilter.addAction(Intent.ACTION_MEDIA_UNMOUNTED);
			intentFilter.addAction(Intent.ACTION_MEDIA_REMOVED);
			intentFilter.addAction(Intent.ACTION_MEDIA_SHARED);
			intentFilter.addAction(Intent.ACTION_MEDIA_BAD_REMOVAL);
			intentFilter.addDataScheme("file");
			registerReceiver(mReceiver, intentFilter);
			
			// 播放语音
			IntentFilter soundFilter = new IntentFilter();
			// Custom actions handled by SoundPlayReceiver.
			soundFilter.addAction("message_action");
			soundFilter.addAction("message_stop");
			registerReceiver(mSoundPlayReceiver, soundFilter);
			
			CwLog.d(isLog, LOGTAG, "registerReceiver: mSoundPlayReceiver");
		} catch (Exception e) {
			CwLog.e(e);
		}
	}
	
	/**
	 * 初始化外部配置.
	 */
	private void initConfig() {
		// Order matters: local data and the notification manager first, then the XMPP
		// configuration, then the processors; the XMPP processor needs the database processor, and
		// the facade wraps all four. Any exception leaves the later fields null.
		try {
			CwLog.d(isLog, LOGTAG, "[initConfig]");
			//本地数据
			mLocalData = LocalData.getLocalData(getApplicationContext());
			//通知栏
			mNotificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
			//XMPP配置相关信息单例
			String hostName = SystemInfos.getInstance().getXmppHost();
			SystemInfos.getInstance().getXmppService();
			int port = SystemInfos.getInstance().getXmppPort();
	
			// Smack settings: no TLS, no SASL, no initial presence, automatic reconnection on.
			mConnectionConfig = new ConnectionConfiguration(hostName, port);
			mConnectionConfig.setSecurityMode(ConnectionConfiguration.SecurityMode.disabled);
			mConnectionConfig.setSASLAuthenticationEnabled(false);
			mConnectionConfig.setSendPresence(false);
			mConnectionConfig.setReconnectionAllowed(true);
	
			mHttpProcessor = new CwHttpProcessor(this);
			mDbProcessor = new CwDataBaseProcessor(this);
			mXmppProcessor = new CwXmppProcessor(mConnectionConfig, this,mDbProcessor);
			
			mFacade = new CwFacade(mXmppProcessor,mDbProcessor,mLocalData,mHttpProcessor);
			
		} catch (Exception e) {
			CwLog.e(e);
		}
	}

	@Override
	public IBinder onBind(Intent arg0) {
		// Null when initConfig failed, and then a binding client gets no binder.
		return mFacade;
	}

	@Override
	public void onDestroy() {
		// Stops the repeating task, releases the database processor, receivers and processors,
		// then starts the service again. All steps share one try, so an exception from any of them
		// skips the rest, including the restart.
		super.onDestroy();
		try {
			
			CwLog.d(isLog, LOGTAG, "[onDestroy]");
			
			mCwHandler.removeCallbacks(mGetTodayEventTask);
			mConnectionConfig = null;

			if (mDbProcessor != null)
				mDbProcessor.destory();
			mDbProcessor = null;
			mFacade = null;
			mPopWindowService = null;
			unregisterReceiver(mXmppBroadcastReceiver);
			unregisterReceiver(mReceiver);
			unregisterReceiver(mAlarmReceiver);
			unregisterReceiver(mSoundPlayReceiver);

			if (mHttpProcessor != null)
				mHttpProcessor.destroy();
			
			if (mXmppProcessor != null)
				mXmppProcessor.destroy();
			
			//添加了自己启动自己的方法
			Intent localIntent = new Intent(); //创建Intent对象
			localIntent.setClass(this, CwService.class); //定义Intent的实际对象为Service
			// An explicit start with this class asks the system to create the service again after
			// teardown.
			startService(localIntent); 
		} catch (Exception e) {
			CwLog.e(e);
		}
	}
	
	
	@Override
	public void onRebind(Intent intent) {
		super.onRebind(intent);
	}

	@Override
	public void onStart(Intent intent, int startId) {
		super.onStart(intent, startId);

		try {
			postTask();
		} catch (Exception e) {
			CwLog.e(e);
		}

	}
	
	@Override
	public boolean onUnbind(Intent intent) {
		return super.onUnbind(intent);
	}
	
	/**
	 * Dispatches on msg.arg1, not msg.what; msg.obj is read only for SHOW_POP_WINDOW.
	 */
	public class CwHandler extends Handler {
		
		public CwHandler() {
		}
		
		public CwHandler(Looper mLooper) {
			super(mLooper);
		}

		@Override
		public void handleMessage(Message msg) {
			
			try {
				switch (msg.arg1) {
				/** 弹出按钮窗口 */
				case SHOW_POP_WINDOW: // only called from sendPopupMsgWindow().
					
					
					// Only LOCATION and EVENT types get a window; other message types are dropped.
					CwMessage cwMsg = (CwMessage) msg.obj;					
					// 定位请求
					if (cwMsg.getType() == CwMessage.LOCATION)
					{
						createLocationWindow(((CwMessage)msg.obj));
					}
					// 约会提醒
					else if (cwMsg.getType() == CwMessage.MSG_TYPE.EVENT)
					{
						createDateAlarmWindow((CwMessage)msg.obj);
					}
					break;
					
					
				/** 状态报告 */
				case SHOW_STATE_WINDOW:
					createRequstForStateWindow();
					break;
				
				/** 移除窗口 */
				case REMOVE_POP_WINDOW:
					removePopupWindow();
					break;
					
				/** 定位窗口：不过30分钟 */	
				case SHOW_LOCATION_WINDOW_30:
					createLocationReplayWindow(30);
					break;
					
				/** 定位窗口：不过120分钟 */	
				case SHOW_LOCATION_WINDOW_120:
					createLocationReplayWindow(120);
					break;
					
				/** 定位窗口：此时此刻 */	
				case SHOW_LOCATION_WINDOW_0:
					createLocationReplayWindow(0);
					break;
					
				/** 呼叫 */
				case SHOW_CALL_WINDOW:
					createCallWindow();
					break;
				}

			} catch (Exception e) {
				CwLog.e(e,"CwService","");
			}
		}
	}


	/**
	 * 注册外部事件
	 */
	class XmppBroadcastReceiver extends BroadcastReceiver {
		public XmppBroadcastReceiver(){
			
		}
		
		/**
		 * Handles the four actions registered in init, compared one after another.
		 */
		@Override
		public void onReceive(Context _context, Intent _intent) {
			try {
				
				final String intentAction= _intent.getAction();
				//XMPP重连
				if (intentAction.equals(CW_NEED_XMPPRECONNECT)) {
					if (mXmppProcessor != null) {

						SharedPreferences settings = _context
								.getApplicationContext().getSharedPreferences(
										"MeldeTo_Settings",
										Context.MODE_PRIVATE);

						// A stored id of 0 (the default) or an empty or null password means no
						// account, so no login is queued.
						String id = String.valueOf(mLocalData.getLong(
								Constants.KEY_MY_ID, 0));
						String password = CwSpWrapper.getPassWord(settings);
						if ("0".equals(id) || password == null || "".equals(password)) {
							CwLog.e(new Exception("id or pwd is null1"));
							return;
						}
						//XMPP登录事件
						XmppLoginEvent xmppEvent =new XmppLoginEvent();
			    		mXmppProcessor.addEvent(xmppEvent);
					}
					
				} else
				//HTTP重新登录
					if (intentAction.equals(CW_NEED_HTTP_RELOGIN)) {
					if (mHttpProcessor != null) {

						// HTTP re-login needs the stored email and "account_passwd"; if either is
						// empty it logs and stops.
						String loginName = mLocalData.getString(
								Constants.KEY_EMAIL, "");
						String strPwd = mLocalData.getString(
								"account_passwd", "");

						if ("".equals(loginName) || "".equals(strPwd)) {
							CwLog.e(new Exception("loginName or pwd is null1"));
							return;
						}

						IHttpEvent httpEvent = new IHttpEvent.Stub() {

							@Override
							public void onEvent(ICwHttpConnection httpConn)
									throws RemoteException {
								if (httpConn != null)
									httpConn.httpLogin(loginName, strPwd);
							}
						};

						// Queued directly on the HTTP processor, not through the facade.
						mHttpProcessor.addEvent(httpEvent);
					}
					
				} else
				//网络连接变化
					if (intentAction.equals(android.net.ConnectivityManager.CONNECTIVITY_ACTION)) {
						
					// Login is queued only on a connected broadcast that follows a recorded loss,
					// so connectivity broadcasts without an earlier disconnect trigger nothing.
					boolean noConnectivity = _intent.getBooleanExtra(
							android.net.ConnectivityManager.EXTRA_NO_CONNECTIVITY, false);
					if (noConnectivity) {
						mIsNetworkDisconnected = true;
					} else if (CwConnectivity.isConnected(CwService.this)
							&& mIsNetworkDisconnected) {
						// 网络重新连接后，重新登录一次
						if (mXmppProcessor != null) {

							SharedPreferences settings = _context
									.getApplicationContext()
									.getSharedPreferences(
											"MeldeTo_Settings",
											Context.MODE_PRIVATE);

							String id = String.valueOf(mLocalData.getLong(
									Constants.KEY_MY_ID, 0));
							String password = CwSpWrapper.getPassWord(settings);
							if ("0".equals(id) || password == null || "".equals(password)) {
								CwLog
										.e(new Exception("id or pwd is null1"));
							} else {
								XmppLoginEvent xmppEvent =new XmppLoginEvent();
					    		mXmppProcessor.addEvent(xmppEvent);
							}
						}
						
						// Cleared even when the credentials were missing and no login was queued.
						mIsNetworkDisconnected = false;
					}
				} else
				//广播提醒
					if (intentAction.equals(CW_NEED_SEND_MESSAGE_NOTIFY)) {
					// A missing extra counts as true; false also cancels all notifications this
					// app is showing.
					mIsNeedSendMessageNotify = _intent.getBooleanExtra(CW_NEED_SEND_MESSAGE_NOTIFY, true) ;
					CwLog.d(true,"CwService", "收到广播，是否需要开启通知栏提醒：" + mIsNeedSendMessageNotify);
					if(!mIsNeedSendMessageNotify){
						mNotificationManager.cancelAll();
					}
					
				}
			} catch (Exception e) {
				CwLog.e(e);
			}
		}
	}
	
	
	/**
	 * 通知栏
	 * @param dyId
	 * @param notif
	 * @param msgType
	 */
	public void sendNotification(int dyId, Notification notif, int msgType) {
		// Mutates the caller's notification to add lights and auto-cancel, cancels any
		// notification with the same id so the new one replaces it, then turns the screen on for
		// 5000 ms.
		try {

			notif.flags |= Notification.FLAG_SHOW_LIGHTS;
			notif.flags |= Notification.FLAG_AUTO_CANCEL;
			mNotificationManager.cancel(dyId);
			mNotificationManager.notify(dyId, notif);
			AcquireWakeLock(5000);
		} catch (Exception e) {
			CwLog.e(e);
		}
	}

	/**
	 * 删除notification
	 * 
	 * @param dtId
	 */
	public void deleteNotification(int dtId) {
		try {
			mNotificationManager.cancel(dtId);
		} catch (Exception e) {
			CwLog.e(e);
		}
	}
	
	/**
	 * FULL_WAKE_LOCK with ACQUIRE_CAUSES_WAKEUP switches the screen on; the timed acquire releases
	 * after milltime, and ON_AFTER_RELEASE keeps the screen on briefly after that.
	 */
	private void AcquireWakeLock(long milltime) {
		try {
			if (m_wakeLockObj == null) {
				PowerManager powerManager = (PowerManager) getSystemService(POWER_SERVICE);
				m_wakeLockObj = powerManager.newWakeLock(
						// 点亮手机
						(PowerManager.FULL_WAKE_LOCK | PowerManager.ACQUIRE_CAUSES_WAKEUP | PowerManager.ON_AFTER_RELEASE),
						"SimpleTimer");
			}

			m_wakeLockObj.acquire(milltime);
		} catch (Exception e) {
			CwLog.e(e);
		}

	}

	public boolean getIsNeedSendMsgNotify(){
		return mIsNeedSendMessageNotify;
	}
	
	/** 移除窗口 */
	private void removePopupWindow() {
		try {
			if (mPopWindowService == null)
				mPopWindowService = PopWindowService.getInstance(this);

			mPopWindowService.removePopupWindow();
		} catch (Exception e) {
			CwLog.e(e);
		}
	}
	
	/** 创建定位请求窗口 */
	private void createLocationWindow(final CwMessage msg) {
		
		// The id is the hashCode of a fixed string, so deleteNotification removes whatever
		// notification was posted under that same value.
		try { 			
			if (mPopWindowService == null)
				mPopWindowService = PopWindowService.getInstance(this);

			final String msgStr = "定位请求";
			final int id = msgStr.hashCode();
			
			/** 点击回复 */
			View.OnClickListener replyListener = new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					removePopupWindow();
					
					 Runnable r = new Runnable() {
		                 public void run() {
		                     try
		                     {
		                    	deleteNotification(id);
		                    	// Middle button grants 120 minutes and stores now + 7200000 ms as
		                    	// the expiry; any other reply button grants 30 minutes with now +
		                    	// 1800000 ms.
		                    	if (view.getId() == R.id.popup_msg_middle_btn) {
	            	
		                    		LocalData.getLocalData(CwService.this).putLong("location_expired_time", (System.currentTimeMillis() + 7200000L));
		            	
									mLocationCallBack.onLocationPermit(msg, 120);
								} else {
									
									LocalData.getLocalData(CwService.this).putLong("location_expired_time", (System.currentTimeMillis() + 1800000L));
									
									mLocationCallBack.onLocationPermit(msg, 30);
								}
		                     } catch (final Exception e) {
		                    	 CwLog.e(e,"CwService","replyBtn.onClick().r");
		                     }
		                 }
		             };

		             // run() is called directly, so the work runs synchronously on the click's
		             // thread.
		             r.run();
		             
				}
				
			};

			/** 点击忽略 */
			View.OnClickListener cancelListener = new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					try {
						mPopWindowService.removePopupWindow();
						// The start flag is cleared before the denial callback runs.
						ChatAdapter.LOCATION_HAS_START = false;
						
						 Runnable r = new Runnable() {
			                 public void run() {
			                	 deleteNotification(id);
			                	 mLocationCallBack.onLocationDeny(msg);
			                 }
			             };

			             r.run();
			             
						
					} catch (Exception e) {
						CwLog.e(e);
					}

				}
			};

			mPopWindowService.createLocationWindow(msg, replyListener, cancelListener);

		} catch (Exception e) {
			CwLog.e(e,"CwService","createLocationWindow");
		}
	}
	  
	/** 创建约会提醒窗口 */
	private void createDateAlarmWindow(final CwMessage msg) {
		
		// Both buttons stop the alarm sound started by AlarmActionReceiver; reply opens
		// MainScreen, ignore also removes the date notification.
		try { 			
			if (mPopWindowService == null)
				mPopWindowService = PopWindowService.getInstance(this);

			final String msgStr = "约会";
			final int id = msgStr.hashCode();
			
			/** 点击回复 */
			View.OnClickListener replyListener = new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					removePopupWindow();
					
					 Runnable r = new Runnable() {
		                 public void run() {
		                     try
		                     {		            	
		            			if (mMediaPlayer != null){
		            				mMediaPlayer.release();
		            				mMediaPlayer = null;
		            			}
		            			
		            			Intent intent = new Intent(CwService.this, MainScreen.class);
		            			// A service is not an Activity context, so FLAG_ACTIVITY_NEW_TASK
		            			// is needed for startActivity; SINGLE_TOP reuses an instance
		            			// already on top.
		            			intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
		            			startActivity(intent);
		                     } catch (final Exception e) {
		                    	 CwLog.e(e,"CwService","replyBtn.onClick().r");
		                     }
		                 }
		             };

		             r.run();
		             
				}
				
			};

			/** 点击忽略 */
			View.OnClickListener cancelListener = new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					
					mPopWindowService.removePopupWindow();
					if (mMediaPlayer != null){
	    				mMediaPlayer.release();
	    				mMediaPlayer = null;
	    			}
					
					 Runnable r = new Runnable() {
		                 public void run() {
		                	deleteNotification(id);
		                 }
		             };

		             r.run();
	
				}
			};

			mPopWindowService.createDateWindow(msg, replyListener, cancelListener);

		} catch (Exception e) {
			CwLog.e(e,"CwService","createDateWindow");
		}
	}
	
	
	/**	创建状态报告窗口  */
	public void createRequstForStateWindow() {
		
		// Reply opens SendStateActivity; ignore only closes the window.
		try { 			
			if (mPopWindowService == null)
				mPopWindowService = PopWindowService.getInstance(this);

			final String msgStr = "状态报告";
			final int id = msgStr.hashCode();
			
			/** 点击回复 */
			View.OnClickListener replyListener = new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					removePopupWindow();
					
					 Runnable r = new Runnable() {
		                 public void run() {
		                     try
		                     {
		            			
		            			Intent intent = new Intent(CwService.this, SendStateActivity.class);
		            			intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
		            			startActivity(intent);
		            			
		                     } catch (final Exception e) {
		                    	 CwLog.e(e,"CwService","replyBtn.onClick().r");
		                     }
		                 }
		             };

		             r.run();
		             
				}
				
			};

			/** 点击忽略 */
			View.OnClickListener cancelListener = new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					
					mPopWindowService.removePopupWindow();
	
				}
			};

			mPopWindowService.createReportWindow(replyListener, cancelListener);

		} catch (Exception e) {
			CwLog.e(e,"CwService","createLocationWindow");
		}
	}
	
	
	/** 创建定位回复窗口 */
	public void createLocationReplayWindow(final int time) {
			
			// time comes from CwHandler as 30, 120 or 0 and is passed unchanged to
			// PopWindowService; reply opens MapPage with start_location true.
			try { 			
				if (mPopWindowService == null)
					mPopWindowService = PopWindowService.getInstance(this);

				final String msgStr = "定位回复";
				final int id = msgStr.hashCode();
				
				/** 点击回复 */
				View.OnClickListener replyListener = new View.OnClickListener() {
					@Override
					public void onClick(View view) {
						removePopupWindow();
						
						 Runnable r = new Runnable() {
			                 public void run() {
			                     try
			                     {
			                    	 Intent intent = new Intent(CwService.this, MapPage.class);
			                    	 intent.putExtra("start_location", true);
				            			intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
				            		startActivity(intent);
			                     } catch (final Exception e) {
			                    	 CwLog.e(e,"CwService","replyBtn.onClick().r");
			                     }
			                 }
			             };

			             r.run();
			             
					}
					
				};

				/** 点击忽略 */
				View.OnClickListener cancelListener = new View.OnClickListener() {
					@Override
					public void onClick(View view) {
						
						mPopWindowService.removePopupWindow();
		
					}
				};

				mPopWindowService.createLocationReplyWindow(replyListener, cancelListener, time);

			} catch (Exception e) {
				CwLog.e(e,"CwService","createLocationWindow");
			}
	}
	
	/**电话**/
	public void createCallWindow() {		
		// Reply first calls the callback stored by the latest sendWindowSignal; if that throws,
		// MainScreen is not opened because both share one try.
		try { 			
			if (mPopWindowService == null)
				mPopWindowService = PopWindowService.getInstance(this);

			final String msgStr = "呼叫";
			final int id = msgStr.hashCode();
			
			/** 点击回复 */
			View.OnClickListener replyListener = new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					removePopupWindow();
					
					 Runnable r = new Runnable() {
		                 public void run() {
		                     try
		                     {
		            			mCallCallBack.onPostExecute(null);
		            			Intent intent = new Intent(CwService.this, MainScreen.class);
		            			intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
		            			startActivity(intent);
		            			
		                     } catch (final Exception e) {
		                    	 CwLog.e(e, "CwService", "replyBtn.onClick().r");
		                     }
		                 }
		             };

		             r.run();
				}
				
			};

			/** 点击忽略 */
			View.OnClickListener cancelListener = new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					
					mPopWindowService.removePopupWindow();
				}
			};

			mPopWindowService.createCallWindow(replyListener, cancelListener);

		} catch (Exception e) {
			CwLog.e(e,"CwService","createLocationWindow");
		}
	}
	
	public void setLocationCallBack(ILocationCallBack callBack){
		this.mLocationCallBack = callBack;
	}

	/**
	 * Null messages are ignored, and a message whose hashCode equals the last one is not popped
	 * again. Example: hash 7 is shown, a second hash 7 is skipped, hash 9 is shown. The window is
	 * built later on the handler's looper.
	 */
	public void sendPopupMsgWindow(CwMessage msg) {
		try {

			// 同一条消息不重复弹窗
			if (msg != null && 
					(mLastPopupMsgId ==0 || msg.hashCode() != mLastPopupMsgId)) {
				mLastPopupMsgId = msg.hashCode();
				Message message = mCwHandler.obtainMessage();
				message.arg1 = SHOW_POP_WINDOW;
				message.obj = msg;
				message.sendToTarget();
			}
		} catch (Exception e) {
			CwLog.e(e);
		}
	}
	
	/**
	 * Leaves obj unset, so windowType should not be SHOW_POP_WINDOW: the handler would fail on the
	 * null message and only log it.
	 */
	public void sendWindowSignal(int windowType, ICallBack callback)
	{
		try{
			this.mCallCallBack = callback;
			Message message = mCwHandler.obtainMessage();
			message.arg1 = windowType;
			message.sendToTarget();
		}catch(Exception e){
			CwLog.e(e);
		}
	}
	
	public void addHttpEvent(IHttpEvent event){
		try {
			// A null event or a missing HTTP processor is silently ignored.
			if (event != null && this.mHttpProcessor != null)
				this.mHttpProcessor.addEvent(event);
		} catch (Exception e) {
			CwLog.e(e);
		}
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// START_STICKY has the system recreate the service after it is killed. The default
		// onStartCommand is what calls onStart, and this override does not call it.
		return START_STICKY;
	}
}
