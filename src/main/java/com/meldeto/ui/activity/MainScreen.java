/*
 * MainScreen hosts the app's main screen: a slide-out menu plus five stacked work spaces (home,
 * setting, letter list, album, calendar). Only one space is visible at a time, and the index
 * constants in Index select it. Switching spaces goes through MSHandler messages on the main
 * looper, which run the out and in animations in timed steps. Data work goes to a bound service
 * facade as queued HTTP, database and XMPP events. Those callbacks arrive off the UI thread and
 * return results through mHandler or runOnUiThread. The breakup countdown, the match dialog and a
 * login poll all share page state from SystemInfos and LocalData.
 */
package com.meldeto.ui.activity;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.RemoteException;
import android.text.Html;
import android.text.Spanned;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.Toast;

import com.meldeto.CwApplication;
import com.meldeto.R;
import com.meldeto.application.Constants;
import com.meldeto.application.ScreenManager;
import com.meldeto.data.ConstansCode;
import com.meldeto.data.LocalData;
import com.meldeto.data.SystemInfos;
import com.meldeto.events.ICallBack;
import com.meldeto.events.IEvent;
import com.meldeto.events.Login.LoginTask;
import com.meldeto.model.ugc.UgcModel;
import com.meldeto.service.aidl.ICwFacade;
import com.meldeto.service.aidl.IDBEvent;
import com.meldeto.service.aidl.IDataBaseProcessor;
import com.meldeto.service.aidl.IHttpEvent;
import com.meldeto.service.aidl.IXmppEvent;
import com.meldeto.service.aidl.http.ICwHttpConnection;
import com.meldeto.service.aidl.xmpp.IChatAdapter;
import com.meldeto.service.aidl.xmpp.ICwXmppConnection;
import com.meldeto.service.cwhttp.result.LoginResponse;
import com.meldeto.service.cwhttp.result.PageModel;
import com.meldeto.service.xmpp.CwMessage;
import com.meldeto.ui.CwMenu;
import com.meldeto.ui.DatePage;
import com.meldeto.ui.Home.DynamicItem;
import com.meldeto.ui.Home.Home;
import com.meldeto.ui.HomeSpace;
import com.meldeto.ui.IPage;
import com.meldeto.ui.Setting;
import com.meldeto.ui.Space;
import com.meldeto.ui.WorkSpace;
import com.meldeto.ui.activity.Login.Welcome;
import com.meldeto.ui.activity.album.AlbumActivity;
import com.meldeto.ui.activity.calendar.CalendarActivity;
import com.meldeto.ui.activity.chat.CwChat;
import com.meldeto.ui.activity.letter.LetterList;
import com.meldeto.ui.activity.map.MapPage;
import com.meldeto.ui.activity.map.MapService;
import com.meldeto.ui.activity.setting.CipherActivity;
import com.meldeto.util.CwLog;
import com.meldeto.util.ResourceManager;
import com.meldeto.util.UtilFunc;
import com.meldeto.util.UtilFuncs;
import com.umeng.analytics.MobclickAgent;
import com.umeng.update.UmengUpdateAgent;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Every view and dialog field is touched only on the main thread; service callbacks hop back to it
 * before changing the UI.
 */
public class MainScreen extends Activity {
	private Runnable runnable;
	/**
	 * Hands an event to the background worker created in initResources; events added before that
	 * point or after a failed init are dropped.
	 */
	public void addEvent(IEvent event) {
		if (mWorker != null) {
			mWorker.addEvent(event);
		}
	}

	/**
	 * Built once per instance and used by onStart to bind the service that supplies mCwFacade.
	 */
	private final Intent SERVICE_INTENT = UtilFunc.getInstance().generateCwServiceIntent();

	/**
	 * Background queue that addOnlineTime uses so that building its HTTP event stays off the UI
	 * thread; destroyed in onDestroy.
	 */
	private EventProcessor mWorker;
	private LoginTask mTask;
	private ResourceManager mResourceManager;
	
	private View mRoot;

	private WorkSpace mSettingSpace;
	private WorkSpace mAlbumSpace;
	private WorkSpace mLetterSpace;
	private WorkSpace mPlanSpace;
	private WorkSpace mCalendarSpace;
	private HomeSpace mHomeSpace;
	private HomeSpace mMenuSpace;

	public Home mHome;
	private AlbumActivity mAlbum;
	private DatePage mPlan;
	public CalendarActivity mCalendarPage;
	private PopupWindow mMatchDialog;
	private PopupWindow mBreakupDialog;
	private TextView mBreakupDescription0;
	private TextView mBreakupDescription1;
	private TextView mBreakupTime;
	private Button mBreakupCancel;
	/**
	 * Milliseconds left in the breakup countdown. Both countdown runnables and the code that
	 * starts them share it, so only one countdown may run at a time.
	 */
	private long mGap;

	/**
	 * Chat adapter fetched lazily inside XMPP callbacks and reused by sendCwMessage and
	 * reconnectChat once it is non-null.
	 */
	private IChatAdapter mChat;

	public ResourceManager getResourceManager() {
		return mResourceManager;
	}
	
	public ICwFacade getFacade(){
		return mCwFacade;
	}
	
	public MSHandler getHandler() {
		return mHandler;
	}

	/**
	 * HOME through CALENDAR give positions in mWorkSpaces and mPages; initUI must add spaces and
	 * pages in exactly this order so the two lists stay aligned.
	 */
	public static class Index {
		public static final int HOME = 0;
		public static final int SETTING = 1;
		public static final int LETTER = 2;
		public static final int ALBUM = 3;
		public static final int CALENDAR = 4;
		public static final int DATE = 5;
	}

	/**
	 * What codes handled by MSHandler; the snap-in pair is used in sequence, PREPARE first and
	 * then SNAP_IN after a delay.
	 */
	private final int HANDLE_SNAP_IN_WORKSPACE_PREPARE = 100;
	private final int HANDLE_SNAP_IN_WORKSPACE = 101;
	private final int HANDLE_HIDE_MENU = 102;
	private final int BREAKUP_WINDOW = 103;
	/**
	 * Request code passed to startActivityForResult for the breakup flow; a RESULT_OK result for
	 * it starts the 24-hour countdown in onActivityResult.
	 */
	public static final int FROM_SETTING_BREAKUP = 104;

	private final boolean isLog = true;
	private final String LOGTAG = "[MainScreen]";
	private ICwFacade mCwFacade;
	private MainServiceConnection mServiceConn = new MainServiceConnection();
	/**
	 * Set from bindService's return value so onStart binds only once and onDestroy unbinds only if
	 * a bind succeeded.
	 */
	private boolean mIsBinded;
	private LocalData mLocalData;

	private Setting mSetting;
	private IPage mCurrentSpace;
	/**
	 * True while the menu is showing; delayed handler steps re-check it so a user who reopens the
	 * menu mid-animation cancels the pending snap-in and hide.
	 */
	private boolean mIsInMenu = false;
	/**
	 * Views in Index order; setCurrentSpaceIndex relies on the list position to decide which
	 * single space stays visible.
	 */
	private List<ViewGroup> mWorkSpaces = new ArrayList<ViewGroup>();
	private List<IPage> mPages = new ArrayList<IPage>();
	private LetterList mLetterList;
	/**
	 * Bound to the main looper, so every message and posted runnable, countdown ticks included,
	 * runs on the UI thread.
	 */
	private MSHandler mHandler = new MSHandler(Looper.getMainLooper());
	private CwMenu mMenu;
	/**
	 * Index of the space currently enabled; it is changed only through setCurrentSpaceIndex, after
	 * enableSpaceOf has swapped the page hooks.
	 */
	private int mCurrentSpaceIndex = 0;
	private MapService mMapService = null;
	private MediaReceiver mReceiver = new MediaReceiver();
	private ReloginReceiver mReloginReceiver = new ReloginReceiver();
	/**
	 * Receives the service binder. Most of this class's remote work is a no-op or throws until
	 * onServiceConnected has set mCwFacade.
	 */
	class MainServiceConnection implements ServiceConnection {

		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			try {
				// The facade is stored before the pages are notified, because Home and Setting may
				// fetch it through getFacade during their own callbacks.
				mCwFacade = ICwFacade.Stub.asInterface(service);
				mHome.onServiceConnected();

				mSetting.onServiceConnected();
				// While unmatched, the stored credentials are copied into mEmail and mPassword,
				// which checkForBindState's login event reads later on a binder thread.
				if (!SystemInfos.getInstance().isMatched()) {
					mEmail = mLocalData.getMyEmail();
					mPassword = mLocalData.getMyPassWord();
					checkForBindState();
				}
				// Both requests are queued at every connect; addOnlineTime reports the previous
				// session window and then starts a new one.
				addOnlineTime();
				getTaobaoData();
			} catch (Exception e) {
				CwLog.e(e);
			}
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			// Clearing the facade makes the null-checked senders skip their work until the service
			// reconnects.
			mCwFacade = null;
		}

	}

	private boolean mHasClickBackKey = false;
	private long mLastClickBackKeyTime = 0L;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		try {
			// Broadcast is sent before any UI is built, so the reconnect request goes out even if
			// layout inflation below fails.
			Intent intent = new Intent("CwNeedXmppReconnect");
			sendBroadcast(intent);
			
			// The cipher activity is pushed onto the screen manager's stack only when privacy is
			// on and no cipher screen is already running; this screen is then left off the stack.
			if (SystemInfos.OPENPRIVACY && !SystemInfos.IS_CIPHER_RUNNING) {
				CipherActivity cipherActivity = new CipherActivity();
				ScreenManager.getScreenManger().pushActivity(cipherActivity);
			}
			
			SystemInfos.IS_BACK_TO_HOME = false;
			if (!SystemInfos.IS_CIPHER_RUNNING) {
				ScreenManager.getScreenManger().pushActivity(this);
			}
			// Order matters: initResources must create mLocalData and mWorker before initUI reads
			// local flags and initReceiver registers broadcast handlers.
			setContentView(R.layout.main_screens);
			initResources();
			initUI();
			initReceiver();
			UmengUpdateAgent.update(this, 86400000L);
		} catch (Exception e) {
			CwLog.e(e);
		}
		
		
		
	}

	private void initResources() {
		try {
			mResourceManager = new ResourceManager(getResources());
			mLocalData = LocalData.getLocalData(this);
			// Worker thread for IEvent tasks; addEvent checks for null in case this constructor
			// throws.
			mWorker = new EventProcessor("MainScreenWorker");
		} catch (Exception e) {
			CwLog.e(e);
		}

	}
	
	

	private void initReceiver() {
		try {
			IntentFilter intentFilter = new IntentFilter();
			intentFilter.addAction(Intent.ACTION_MEDIA_MOUNTED);
			intentFilter.addAction(Intent.ACTION_MEDIA_UNMOUNTED);
			intentFilter.addAction(Intent.ACTION_MEDIA_REMOVED);
			intentFilter.addAction(Intent.ACTION_MEDIA_SHARED);
			intentFilter.addAction(Intent.ACTION_MEDIA_BAD_REMOVAL);
			// Media broadcasts carry a file: data URI, so without this scheme the filter would not
			// match them and the receiver would never fire.
			intentFilter.addDataScheme("file");
			registerReceiver(mReceiver, intentFilter);
			
			IntentFilter intentFilter1 = new IntentFilter();
			// Separate filter with no data scheme, because the relogin broadcast carries no URI
			// and would not match the media filter.
			intentFilter1.addAction("relogin_action");

			registerReceiver(mReloginReceiver,intentFilter1);

		} catch (Exception e) {
			CwLog.e(e);
		}

	}

	/**
	 * Finds the six spaces, hides all but home, then builds each page on its space. Work spaces
	 * and pages are appended in Index order so the same index selects both.
	 */
	private void initUI() {
		try {
			mRoot = findViewById(R.id.coupleworld_root);
			mMenuSpace = (HomeSpace) findViewById(R.id.main_screen_menu_space);
			mHomeSpace = (HomeSpace) findViewById(R.id.main_screen_home_space);
			mCurrentSpaceIndex = 0;
			mSettingSpace = (WorkSpace) findViewById(R.id.main_screen_setting_space);
			mPlanSpace = (WorkSpace) findViewById(R.id.main_screen_plan_space);
			mLetterSpace = (WorkSpace) findViewById(R.id.main_screen_letter_space);
			mAlbumSpace = (WorkSpace) findViewById(R.id.main_screen_album_space);
			mCalendarSpace = (WorkSpace) findViewById(R.id.main_screen_calendar_space);

			// Home is added first and left visible, matching the initial mCurrentSpaceIndex of 0.
			mWorkSpaces.add(mHomeSpace);

			mWorkSpaces.add(mSettingSpace);
			mSettingSpace.setVisibility(View.GONE);

			mWorkSpaces.add(mLetterSpace);
			mLetterSpace.setVisibility(View.GONE);

			mWorkSpaces.add(mAlbumSpace);
			mAlbumSpace.setVisibility(View.GONE);

			mWorkSpaces.add(mCalendarSpace);
			mCalendarSpace.setVisibility(View.GONE);

			initMenu();
			initHome();
			initSetting();
			initLetter();
			initAlbum();
			initCalendar();

			// Pages are appended in the same order as mWorkSpaces; enableSpaceOf and the lifecycle
			// loops index and iterate them in step.
			mPages.add(mHome);
			mPages.add(mSetting);
			mPages.add(mLetterList);
			mPages.add(mAlbum);
			mPages.add(mCalendarPage);

			// The breakup dialog is always built because onResume and onActivityResult may fill
			// and show it. The match dialog is built only after an invite has been sent.
			initBreakupDialog();
			if (mLocalData.getBoolean("login_had_sent_invite", false)) {
				initMatchDialog();
			}

		} catch (Exception e) {
			CwLog.e(e);
		}

	}

	/**
	 * Inflates the full-screen breakup popup and keeps references to its text fields, which the
	 * countdown code fills later; the cancel button starts the cancel request.
	 */
	private void initBreakupDialog() {
		try {
			View mDialog = LayoutInflater.from(this).inflate(R.layout.breakup_window, null);
			mBreakupDialog = new PopupWindow(mDialog, ViewGroup.LayoutParams.FILL_PARENT,
					ViewGroup.LayoutParams.FILL_PARENT);
			mBreakupTime = (TextView) mDialog.findViewById(R.id.breakup_time);
			mBreakupDescription0 = (TextView) mDialog.findViewById(R.id.breakup_description0);
			mBreakupDescription1 = (TextView) mDialog.findViewById(R.id.breakup_description1);
			mBreakupCancel = (Button) mDialog.findViewById(R.id.breakup_cancel);
			// Passes the current facade, which may be null; doInBackground checks for it before
			// queuing anything.
			mBreakupCancel.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					CancelBreakupTask task = new CancelBreakupTask();
					task.execute(mCwFacade);

				}
			});

		} catch (Exception e) {
			CwLog.e(e);
		}
	}

	/**
	 * Queues a cancel-breakup HTTP call through the service; all effects come from the event
	 * callback, not from the task's return value.
	 */
	class CancelBreakupTask extends AsyncTask<ICwFacade, Integer, Boolean> {

		public CancelBreakupTask() {
			super();
		}

		@Override
		protected void onPostExecute(Boolean result) {

		}

		@Override
		protected Boolean doInBackground(ICwFacade... params) {

			try {
				// Only the first facade argument is used; a null facade means nothing is queued
				// and nothing changes.
				if (params != null) {
					ICwFacade facade = params[0];
					if (facade != null) {
						IHttpEvent event = new IHttpEvent.Stub() {

							@Override
							public void onEvent(ICwHttpConnection httpConn) throws RemoteException {
								// The reply is treated as successful when it contains the success
								// marker text; any other reply leaves the breakup state and
								// countdown untouched.
								String result = httpConn.cancelBreakup();
								CwLog.d(true, "breakup", result);
								if (result.contains("成功")) {
									Toast.makeText(MainScreen.this,
											getResources().getString(R.string.breakup_cancel),
											Toast.LENGTH_LONG).show();
									// Local state is reset on the main thread: hide the dialog,
									// stop the countdown, set page status back to 1, clear the
									// stored breakup time, save the page JSON, then tell the
									// partner.
									mHandler.post(new Runnable() {

										@Override
										public void run() {
											mBreakupDialog.dismiss();
											if (runnable != null) {
												mHandler.removeCallbacks(runnable);
											}
											PageModel pm = SystemInfos.getInstance().getPageInfo();
											pm.setStatus(1);
											LocalData.getInstance().putLong(
													Constants.KEY_BREAKUP_TIME, 0L);
											LocalData.getInstance().putString(
													Constants.KEY_PAGE_INFO, pm.toJson());

											CwMessage cwMsg = new CwMessage();
											// Tag body sent as a system chat message so the
											// partner's client learns of the cancellation.
											cwMsg.setBody("<QBYBREAKUP_CANCEL/>");
											cwMsg.setType(CwMessage.MSG_TYPE.TEXT);
											cwMsg.setSendState(CwMessage.MessageState.SENDING);
											sendCwMessage(cwMsg);
										}
									});
								}
							}

						};
						facade.addHttpEvent(event);
					}
				}
			} catch (Exception e) {
				CwLog.e(e);
			}

			return null;
		}

	}

	/**
	 * Builds the match popup with text picked by page status. Status 0 shows the invite codes and
	 * three reminders. Status 1 shows the partner's details and sets has_been_matched. Otherwise
	 * the stored has_been_matched flag chooses the short matched view.
	 */
	private void initMatchDialog() {
		try {
			View mDialog = LayoutInflater.from(this).inflate(R.layout.match_window, null);
			mMatchDialog = new PopupWindow(mDialog, ViewGroup.LayoutParams.FILL_PARENT,
					ViewGroup.LayoutParams.FILL_PARENT);
			TextView matchTitleTV = (TextView) mDialog.findViewById(R.id.match_title_0);
			TextView matchDescription0TV = (TextView) mDialog.findViewById(R.id.match_description_0);
			TextView matchDescription1TV = (TextView) mDialog.findViewById(R.id.match_description_1);
			TextView matchDescription2TV = (TextView) mDialog.findViewById(R.id.match_description_2);
			TextView matchMyEmailTV = (TextView) mDialog.findViewById(R.id.match_my_email);
			TextView matchTaEmailTV = (TextView) mDialog.findViewById(R.id.match_her_email);
			Button cancelBtn = (Button) mDialog.findViewById(R.id.match_cancel);

			LinearLayout mDescriptionLine1 = (LinearLayout) mDialog
					.findViewById(R.id.match_description_line_1);
			LinearLayout mDescriptionLine2 = (LinearLayout) mDialog
					.findViewById(R.id.match_description_line_2);

			cancelBtn.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					mMatchDialog.dismiss();
				}
			});

			// Page info is read once here; later status changes need initMatchDialog to run again,
			// which mCallBack does.
			PageModel pm = SystemInfos.getInstance().getPageInfo();

			if (pm.getStatus() == 0) {
				matchTitleTV.setText(getResources().getString(R.string.match_1));
				matchMyEmailTV.setText(mLocalData.getString("invite_my_signal",
						""));
				matchTaEmailTV.setText(mLocalData.getString("invite_ta_signal",
						""));
				matchDescription0TV.setText(getResources().getString(R.string.match_remind_1));
				matchDescription1TV.setText(getResources().getString(R.string.match_remind_2));
				matchDescription2TV.setText(getResources().getString(R.string.match_remind_3));

			} else if (pm.getStatus() == 1) {
				// Matched branch: the text joins the partner nickname and email with string
				// resources.
				matchTitleTV.setText(getResources().getString(R.string.match_1));
				matchMyEmailTV.setText(mLocalData.getString("invite_my_signal",
						""));
				matchTaEmailTV.setText(mLocalData.getString("invite_ta_signal",
						""));
				matchDescription0TV.setText(getResources().getString(R.string.match_2)
						+ SystemInfos.getInstance().getTaNickName()
						+ getResources().getString(R.string.match_3)
						+ SystemInfos.getInstance().getUserTa().getEmail()
						+ getResources().getString(R.string.match_4));

				matchDescription1TV.setText(getResources().getString(R.string.match_remind_4));
				mDescriptionLine2.setVisibility(View.GONE);
				// Set here and cleared by showMatchWindow, so a later rebuild with another status
				// can show the matched view only until the popup is shown.
				mLocalData.putBoolean("has_been_matched", true);

				// Replaces the plain dismiss listener so that closing the matched popup also sends
				// the match-success tag to the partner.
				cancelBtn.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						mMatchDialog.dismiss();
						CwMessage cwMsg = new CwMessage();
						cwMsg.setBody("<MATCH_SUCCESS_TAG/>");
						cwMsg.setType(CwMessage.MSG_TYPE.TEXT);
						cwMsg.setSendState(CwMessage.MessageState.SENDING);
						sendCwMessage(cwMsg);
					}
				});
			} else if (mLocalData.getBoolean("has_been_matched", false)) {
				// Fallback for a status other than 0 or 1 when the matched flag is still set: it
				// shows both users' emails and hides both extra description lines.
				matchTitleTV.setText(SystemInfos.getInstance().getTaNickName()
						+ getResources().getString(R.string.match_5));
				matchMyEmailTV.setText(SystemInfos.getInstance().getUserMe().getEmail());
				matchTaEmailTV.setText(SystemInfos.getInstance().getUserTa().getEmail());
				matchDescription0TV.setText(getResources().getString(R.string.match_6));
				mDescriptionLine1.setVisibility(View.GONE);
				mDescriptionLine2.setVisibility(View.GONE);
			}
			
			// Shown after a 5-second delay, not right away; the chat reconnect is requested at the
			// same time.
			mHandler.postDelayed(new Runnable() {

				@Override
				public void run() {
					showMatchWindow();
					reconnectChat();
				}
			}, 5000L);
		} catch (Exception e) {
			CwLog.e(e);
		}

	}

	/**
	 * Shows the popup once over mRoot and then clears both invite flags, so the next onCreate
	 * skips initMatchDialog unless a new invite is recorded.
	 */
	private void showMatchWindow() {
		try {
			if (!mMatchDialog.isShowing()) {
				mMatchDialog.setAnimationStyle(R.style.PopupAnimation);
				mMatchDialog.update();
				mMatchDialog.showAtLocation(mRoot, Gravity.TOP, 0, 0);
			}
			mLocalData.setHadSentInvite(false);
			mLocalData.putBoolean("has_been_matched", false);
		} catch (Exception e) {
			CwLog.e(e);
		}

	}

	/**
	 * Guarded by isShowing, so repeated calls from onResume, the handler and onActivityResult do
	 * not stack popups.
	 */
	private void showBreakupWindow() {
		try {
			if (!mBreakupDialog.isShowing()) {
				mBreakupDialog.setAnimationStyle(R.style.PopupAnimation);
				mBreakupDialog.update();
				mBreakupDialog.showAtLocation(mRoot, Gravity.TOP, 0, 0);
			}
		} catch (Exception e) {
			CwLog.e(e);
		}

	}

	/**
	 * Each init builds a page over its space and registers this activity with the space; the index
	 * set here lets the space report itself back.
	 */
	private void initAlbum() {
		try {
			mAlbum = new AlbumActivity(mAlbumSpace, this);
			mAlbumSpace.setMainScreen(this);
			mAlbumSpace.setId(Index.ALBUM);

		} catch (Exception e) {
			CwLog.e(e);
		}

	}
	private void initCalendar() {
		try {
			mCalendarPage = new CalendarActivity(mCalendarSpace, this);
		} catch (Exception e) {
			CwLog.e(e);
		}

	}
	private void initLetter() {
		try {
			mLetterList = new LetterList(mLetterSpace, this);
			mLetterSpace.setMainScreen(this);
			mLetterSpace.setId(Index.LETTER);
		} catch (Exception e) {
			CwLog.e(e);
		}

	}

	/**
	 * The menu page is built first so the snap-out code can update its counter views.
	 */
	private void initMenu() {
		try {
			mMenuSpace.setBackgroundColor(Color.BLUE);
			mMenu = new CwMenu(mMenuSpace, this);
		} catch (Exception e) {
			CwLog.e(e);
		}
	}

	private void initHome() {
		try {
			mHome = new Home(mHomeSpace, this);
			mHomeSpace.setMainScreen(this);
			mHomeSpace.setIndex(Index.HOME);
		} catch (Exception e) {
			CwLog.e(e);
		}
	}

	private void initSetting() {
		try {
			mSetting = new Setting(mSettingSpace, this);
			mSettingSpace.setMainScreen(this);
			mSettingSpace.setIndex(Index.SETTING);
		} catch (Exception e) {
			CwLog.e(e);
		}
	}
	/**
	 * Builds the date page over mPlanSpace with the DATE index, as the other init methods do for
	 * their spaces.
	 */
	private void initPlan() {
		try {
			mPlan = new DatePage(mPlanSpace, this);
			mPlanSpace.setMainScreen(this);
			mPlanSpace.setIndex(Index.DATE);
		} catch (Exception e) {
			CwLog.e(e);
		}
	}
	/**
	 * Shows and focuses the menu, then takes focus from the home and setting spaces; mIsInMenu is
	 * set here so later handler steps know the menu is open.
	 */
	public void setMenuFocused() {
		try {
			mMenuSpace.setVisibility(View.VISIBLE);
			mMenuSpace.postInvalidate();
			mMenuSpace.requestFocus();
			mIsInMenu = true;
			mHomeSpace.clearFocus();
			mSettingSpace.clearFocus();
		} catch (Exception e) {
			CwLog.e(e);
		}
	}

	/**
	 * The three animation helpers ignore a null space and log any exception from the space's
	 * animation, so a failed animation never stops the switch.
	 */
	private void startWsOutAllAnim(Space workSpace) {
		if (workSpace != null) {
			try {
				workSpace.snapOutAll();
			} catch (Exception e) {
				CwLog.e(e);
			}
		}
	}

	private void startWsOutAnim(Space workSpace) {
		if (workSpace != null) {
			try {
				workSpace.snapOut();
			} catch (Exception e) {
				CwLog.e(e);
			}
		}
	}

	private void startWsInAnim(Space workSpace) {
		if (workSpace != null) {
			try {
				workSpace.snapIn();
			} catch (Exception e) {
				CwLog.e(e);
			}
		}
	}

	/**
	 * Makes only the chosen space visible and records it. Nothing happens when the index is
	 * already current or fails the bounds check.
	 */
	private void setCurrentSpaceIndex(int index) {
		try {
			if (mWorkSpaces != null && index >= 0 && index <= mWorkSpaces.size()
					&& mCurrentSpaceIndex != index) {
				for (int i = 0; i < mWorkSpaces.size(); i++) {
					if (i != index) {
						mWorkSpaces.get(i).setVisibility(View.GONE);
					} else {
						mWorkSpaces.get(i).setVisibility(View.VISIBLE);
					}
				}
				mCurrentSpaceIndex = index;
			}
		} catch (Exception e) {
			CwLog.e(e);
		}

	}

	public ICwFacade getCwFacade() {
		return mCwFacade;
	}
	
	/**
	 * Toggles between a space and the menu. From a space it opens the menu, animates the space out
	 * and refreshes three counters. From the menu it snaps the given space back in.
	 */
	public void snapOutOfWorkSpace(int index) {
		try {
			if (!mIsInMenu) {
				if (mWorkSpaces != null && index >= 0 && index <= mWorkSpaces.size()) {
					setMenuFocused();
					Space ws = (Space) mWorkSpaces.get(index);
					// The visible space slides out; it stays the current index so that back or a
					// tap returns to it.
					startWsOutAnim(ws);
					//更新菜单界面动态的数量
					if(mHome.mNewDynamicNum==0){

						// A zero count shows a blank badge instead of "0"; the chat and letter
						// badges below follow the same rule.
						mMenu.mMenuDynamicCountTv.setText("");
					}else{
						mMenu.mMenuDynamicCountTv.setText(String.valueOf(mHome.mNewDynamicNum));
					}

					//菜单界面中聊天的未读数量

					IDBEvent dbEvent = new IDBEvent.Stub() {

						@Override
						public void onEvent(IDataBaseProcessor dbProcessor) throws RemoteException {
							if (dbProcessor != null) {
								// Runs on a binder thread, so the count is captured in a final
								// local and the label is set through runOnUiThread.
								final int count = dbProcessor.getUnreadMessageCount();
								MainScreen.this.runOnUiThread(new Runnable() {

									@Override
									public void run() {
										if (count == 0) {
											mMenu.mChatCountTv.setText("");
										} else {
											mMenu.mChatCountTv.setText(String.valueOf(count));
										}
										CwLog.d(true, "Menu", "chat_Count: " + count);
									}
								});
							}
						}
					};
					try {
						if (mCwFacade != null) {
							mCwFacade.addDBEvent(dbEvent);
						}
					} catch (RemoteException e1) {
						e1.printStackTrace();
					}
					
					// Unread letters come from the server; the JSON's data field holds the count,
					// and a reply without the success marker leaves the badge as it was.
					IHttpEvent httpEvent = new IHttpEvent.Stub() {
						
						@Override
						public void onEvent(ICwHttpConnection httpConn) throws RemoteException {
							if(httpConn!=null)
							{
								String result=httpConn.getUnreadLetterCount();
								Log.i("lgs", "getUnreadLetterCount result===================="+result);
								if(result!=null&&result.contains("成功"))
								{
									try {
										JSONObject resultObj=new JSONObject(result);
										// A missing or non-integer data field throws here and is
										// caught below, so the badge keeps its old value.
										final int countInt=resultObj.getInt("data");
										MainScreen.this.runOnUiThread(new Runnable() {									
											@Override
											public void run() {
												if (countInt <= 0) {
													mMenu.mLetterCountTv.setText("");
												} else {
													mMenu.mLetterCountTv.setText(String.valueOf(countInt));
												}
												CwLog.d(true, "Menu", "Letter_Count: " + countInt);
											}
										});
										
									} catch (Exception e) {										
										if(e!=null)
										{
											e.printStackTrace();
										}										
									}
								}
							}
							
						}
					};
					// Unlike the database request above, this call is not guarded against a null
					// facade; the outer catch logs the failure.
					try {
						mCwFacade.addHttpEvent(httpEvent);
					} catch (RemoteException e1) {
						e1.printStackTrace();
					}
					
				}
			} else {
				// With the menu already open, the same call returns to the given space.
				snapInOfWorkSpace(index);
			}
		} catch (Exception e) {
			CwLog.e(e);
		}

	}
	public void snapLetterListOut() {
		try {
			snapOutOfWorkSpace(Index.LETTER);
		} catch (Exception e) {
			CwLog.e(e);
		}

	}
	
	public void snapPlanOut() {
		try {
			snapOutOfWorkSpace(Index.DATE);
		} catch (Exception e) {
			CwLog.e(e);
		}
	}

	/**
	 * Chat opens as its own activity; the flags reuse an existing chat instance instead of
	 * creating another.
	 */
	public void snapChatIn() {
		try {
			Intent chatIntent = new Intent();
			chatIntent.setClass(this, CwChat.class);
			chatIntent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP
					| Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
			startActivity(chatIntent);
			overridePendingTransition(R.anim.chat_enter, R.anim.home_exit_chat_enter);
		} catch (Exception e) {
			CwLog.e(e);
		}
	}

	public void snapAlbumOut() {
		try {
			snapOutOfWorkSpace(Index.ALBUM);
		} catch (Exception e) {
			CwLog.e(e);
		}
	}

	public void snapSettingOut() {
		try {
			snapOutOfWorkSpace(Index.SETTING);
		} catch (Exception e) {
			CwLog.e(e);
		}

	}

	public void snapHomeOut() {
		try {
			snapOutOfWorkSpace(Index.HOME);
		} catch (Exception e) {
			CwLog.e(e);

		}
	}
	
	public void snapCalendarOut() {
		try {
			snapOutOfWorkSpace(Index.CALENDAR);
		} catch (Exception e) {
			CwLog.e(e);
		}

	}

	/**
	 * Switches page lifecycle before visibility: the old page clears, its view is disabled, the
	 * new page initializes and is enabled, then setCurrentSpaceIndex shows it.
	 */
	private void enableSpaceOf(int index) {
		try {
			if (mCurrentSpaceIndex != index) {
				mPages.get(mCurrentSpaceIndex).clearOnSnapOut();
				mWorkSpaces.get(mCurrentSpaceIndex).setEnabled(false);
				mPages.get(index).initOnSnapIn();
				mWorkSpaces.get(index).setEnabled(true);
				setCurrentSpaceIndex(index);
			}
		} catch (Exception e) {
			CwLog.e(e);
		}

	}

	/**
	 * Does no animation itself; it posts PREPARE with the index in arg1 so the whole sequence runs
	 * in order on the main looper.
	 */
	public void snapInOfWorkSpace(int index) {
		try {
			if (mWorkSpaces != null && index >= 0 && index <= mWorkSpaces.size()) {
				Message msg = mHandler.obtainMessage();
				msg.what = HANDLE_SNAP_IN_WORKSPACE_PREPARE;
				msg.arg1 = index;
				msg.sendToTarget();
			}
		} catch (Exception e) {
			CwLog.e(e);
		}
	}

	public void snapHomeIn() {
		try {
			snapInOfWorkSpace(Index.HOME);
		} catch (Exception e) {
			CwLog.e(e);
		}
	}

	public void snapSettingIn() {
		try {
			snapInOfWorkSpace(Index.SETTING);
		} catch (Exception e) {
			CwLog.e(e);
		}
	}

	/**
	 * The map is a separate activity, not one of the work spaces.
	 */
	public void snapMapIn() {
		try {
			Intent intent = new Intent(this, MapPage.class);
			this.startActivity(intent);
		} catch (Exception e) {
			CwLog.e(e);
		}
	}
	
	/**
	 * The letter space is entered only if its page was built.
	 */
	public void snapLetterListIn() {
		try {
			if (mLetterList != null) {
				snapInOfWorkSpace(Index.LETTER);
			}
		} catch (Exception e) {
			CwLog.e(e);
		}
	}
	
	public void snapDateIn() {
		try {
			snapInOfWorkSpace(Index.DATE);
		} catch (Exception e) {
			CwLog.e(e);
		}
	}
	
	
	public void snapAlbumIn() {
		try {
			snapInOfWorkSpace(Index.ALBUM);
		} catch (Exception e) {
			CwLog.e(e);
		}
	}
	
	public void snapCalendarIn() {
		try {
			snapInOfWorkSpace(Index.CALENDAR);
		} catch (Exception e) {
			CwLog.e(e);
		}
	}

	/**
	 * Drives the timed snap-in. PREPARE: cancel a pending menu hide, reset the target space, leave
	 * menu mode, schedule SNAP_IN 300 ms later, switch the enabled page. SNAP_IN: slide the space
	 * in and hide the menu 300 ms later.
	 */
	public class MSHandler extends Handler {

		MSHandler(Looper looper) {
			super(looper);
		}

		@Override
		public void handleMessage(Message msg) {
			if (msg != null) {
				switch (msg.what) {
				case HANDLE_HIDE_MENU: {
					mHideMenu.run();
					break;
				}
				case HANDLE_SNAP_IN_WORKSPACE_PREPARE: {
					try {
						// Removes any hide still scheduled from an earlier snap-in so it cannot
						// fire during this one.
						mHandler.removeCallbacks(mHideMenu);
						int index = msg.arg1;
						Space ws = (Space) mWorkSpaces.get(index);
						startWsOutAllAnim(ws);
						// Cleared before SNAP_IN is scheduled; if the user reopens the menu within
						// the 300 ms, SNAP_IN sees the flag set and does nothing.
						mIsInMenu = false;
						Message message = mHandler.obtainMessage();
						message.what = HANDLE_SNAP_IN_WORKSPACE;
						message.arg1 = index;
						mHandler.sendMessageDelayed(message, 300L);
						// Page switching runs right away, while the slide-in waits for the delayed
						// message.
						enableSpaceOf(index);
					} catch (Exception e) {
						CwLog.e(e);
					}
					break;
				}
				case HANDLE_SNAP_IN_WORKSPACE: {
					// Skipped if the menu was reopened after PREPARE, leaving the menu in place.
					if (!mIsInMenu) {
						int index = msg.arg1;
						Space ws = (Space) mWorkSpaces.get(index);
						startWsInAnim(ws);
						mHandler.postDelayed(mHideMenu, 300L);
					}
					break;
				}
				case BREAKUP_WINDOW:{					
					showBreakupWindow();
					break;
				}
				default:
					break;
				}
			}
			super.handleMessage(msg);
		}

	}

	/**
	 * Hides the menu only if it has not been reopened since the hide was scheduled.
	 */
	private Runnable mHideMenu = new Runnable() {

		@Override
		public void run() {
			if (!mIsInMenu) {
				mMenuSpace.setVisibility(View.GONE);
				mMenuSpace.postInvalidate();
			}
		}

	};

	/**
	 * Shutdown order: stop the countdown so it cannot tick into dead views, unbind the service,
	 * release pages, receivers, resources, the worker and home.
	 */
	@Override
	protected void onDestroy() {
		super.onDestroy();
		if (isLog) {
			CwLog.d(isLog, LOGTAG, "[onDestroy]" + toString());
		}
		// Asks the screen manager to end the app's activities, as this main screen is going away.
		ScreenManager.getScreenManger().exitApp();
		try {
			if (runnable != null) {
				mHandler.removeCallbacks(runnable);
			}
			if (mIsBinded) {
				unbindService(mServiceConn);
				mIsBinded = false;
			}
			if (mLetterList != null) {
				mLetterList.destroy();
			}
			unregisterReceiver(mReceiver);	
			unregisterReceiver(mReloginReceiver);			
			mResourceManager.recycleAll();
			if (mWorker != null) {
				mWorker.destroy();
			}
			if (mHome != null) {
				mHome.destroy();
			}
			CwApplication application = (CwApplication)getApplication();
		} catch (Exception e) {
			CwLog.e(e);
		}

	}


	/**
	 * The pause time is saved as end_time; at the next service connect addOnlineTime reports the
	 * window from start_time to this value.
	 */
	@Override
	protected void onPause() {
		super.onPause();
		if (isLog) {
			CwLog.d(isLog, LOGTAG, "[onPause]" + toString());
		}
		MobclickAgent.onPause(this);
		LocalData.getInstance().putLong("end_time", System.currentTimeMillis());
		if (mPages != null) {
			for (IPage page : mPages) {
				if (page != null) {
					page.onPause();
				}
			}
		}
	}

	@Override
	protected void onRestart() {
		super.onRestart();
		if (isLog) {
			CwLog.d(isLog, LOGTAG, "[onRestart]" + toString());
		}
	}

	/**
	 * Resumes all pages and the menu, then rechecks breakup state after 5 seconds.
	 */
	@Override
	protected void onResume() {
		super.onResume();				
		try {
			// Mirrors onCreate: the screen stack is updated only when no cipher screen is running.
			if (!SystemInfos.IS_CIPHER_RUNNING) {
				ScreenManager.getScreenManger().peekActivityOnResume(this);
			}
			if (isLog) {
				CwLog.d(isLog, LOGTAG, "[onResume]" + toString());
			}
			MobclickAgent.onResume(this);
			
			if (mPages != null) {
				for (IPage page : mPages) {
					if (page != null) {
						page.onResume();
					}
				}
			}
			if (mMenu != null) {
				mMenu.onResume();
			}
			
			// Delayed 5 seconds; if page status is 2, the countdown is rebuilt from the stored
			// expire time and the breakup popup is shown.
			mHandler.postDelayed(new Runnable() {
				
				@Override
				public void run() {
			//breakup
			PageModel pm = SystemInfos.getInstance().getPageInfo();
			if(pm!=null)
			{
				if(pm.getStatus()==2){	
						long breakupTime = pm.getExpireTime().getTime();
						// The expire time is saved so other code can read the breakup deadline
						// from local data.
						LocalData.getInstance().putLong(Constants.KEY_BREAKUP_TIME, breakupTime);

						 long currentTime=System.currentTimeMillis();
						 // Milliseconds left; for example an expiry 90,000 ms away starts the
						 // display at 0:1:30.
						 mGap = breakupTime - currentTime;
						 
						 SimpleDateFormat sdf = new SimpleDateFormat("MM-dd HH:mm:ss", Locale.CHINA);
						
						 // 停止之前的倒计时，避免重复计时
						 if (runnable != null) {
							 mHandler.removeCallbacks(runnable);
						 }
						 // Each tick takes 2000 ms off mGap and reschedules itself. The label
						 // updates while mGap is at least 0, and the ticks continue until
						 // removeCallbacks is called.
						 runnable = new Runnable(){
							 public void run() {
								 mGap=mGap-2000;
								 if(mGap>=0)
								 {
									 mBreakupTime.setText(formatLongToTimeStr(mGap));
								 }							 
								 MainScreen.this.mHandler.postDelayed(runnable, 2000L); 
								 }
							 };    
						 mHandler.postDelayed(runnable, 2000L); 
						 
						 String timeStr=sdf.format(breakupTime);				
						 mBreakupTime.setText(formatLongToTimeStr(mGap));
						 long myId=Long.parseLong(SystemInfos.getInstance().getMyId());
						long breakupUid= pm.getBreakupUser();
						// The user who started the breakup sees the cancel button and the
						// initiator text; the partner sees the other text and no cancel button.
						if (pm.getBreakupUser()==Long.parseLong(SystemInfos.getInstance().getMyId())) {

							mBreakupDescription0.setText(getResources().getString(
									R.string.breakup_pop_1));

							Spanned tips = Html.fromHtml(getResources().getString(
									R.string.breakup_pop_2)
									+ "<font color='#FF5A8A'> "
									+ timeStr
									+ " </FONT>"
									+ getResources().getString(R.string.breakup_pop_3));
							mBreakupDescription1.setText(tips);
							mBreakupCancel.setVisibility(View.VISIBLE);

						} else {
							mBreakupDescription0.setText(getResources().getString(
									R.string.breakup_pop_4));
							Spanned tips = Html.fromHtml(getResources().getString(
									R.string.breakup_pop_5)
									+ "<font color='#FF5A8A'> "
									+ timeStr
									+ " </FONT>"
									+ getResources().getString(R.string.breakup_pop_6));
							mBreakupDescription1.setText(tips);
							mBreakupCancel.setVisibility(View.GONE);
						}
						showBreakupWindow();
						}
					}	
				}
					
				}, 5000L);
			
		} catch (Exception e) {
			e.printStackTrace();
		}
		
	}
	/**
	 * 毫秒转为时分秒
	 * @param l
	 * @return
	 */
	public static String formatLongToTimeStr(Long l) {
	    // Splits milliseconds into hours, minutes and seconds with no zero padding: 3,725,000 ms
	    // gives 3725 s, then 62 min 5 s, then 1 h 2 min, so "1:2:5".
	    int hour = 0;
	    int minute = 0;
	    // Only the int value is used; the 24-hour countdown's largest value, 86,400,000 ms, fits.
	    int second = l.intValue()/1000;
	    if (second >= 60) {
	        minute = second / 60;           
	        second = second % 60;      
	        }
	    if (minute >= 60) {
	        hour = minute / 60;
	        minute = minute % 60;
	    }
	    // Values under a minute skip both splits; 45,000 ms gives "0:0:45".
	    return hour+":"+minute+":"+second;
	}

	@Override
	protected void onStart() {
		super.onStart();		
		if (isLog) {
			CwLog.d(isLog, LOGTAG, "[onStart]" + toString());
		}
		try {
			if (!mIsBinded) {
				// Binding with BIND_AUTO_CREATE starts the service if needed; the result decides
				// whether onDestroy must unbind.
				mIsBinded = bindService(SERVICE_INTENT, mServiceConn, Context.BIND_AUTO_CREATE);
				if (!mIsBinded) {
					CwLog.d(isLog, LOGTAG, "bindService failed!");
				}

			}
			if (mPages != null) {
				for (IPage page : mPages) {
					if (page != null) {
						page.onStart();
					}
				}
			}
		} catch (Exception e) {
			CwLog.e(e);
		}

	}

	@Override
	protected void onSaveInstanceState(Bundle savedInstanceState) {
		super.onSaveInstanceState(savedInstanceState);
		if (isLog) {
			CwLog.d(isLog, LOGTAG, "[onSaveInstanceState]" + toString());
		}
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
		if (isLog) {
			CwLog.d(isLog, LOGTAG, "[onSaveInstanceState]" + toString());
		}
	}
	
	/**
	 * Returns true when back was used for navigation: from the menu it returns to the current
	 * space, from a non-home space it opens the menu. On home it returns false so the default back
	 * handling runs.
	 */
	private boolean onKeyBack(int keyCode) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			if (mIsInMenu) {
				if (isLog) {
					CwLog.d(isLog, LOGTAG, "[onKeyDown][在菜单页面]");
				}
				snapInOfWorkSpace(mCurrentSpaceIndex);
				return true;
			} else {
				if (mCurrentSpaceIndex != Index.HOME) {
					snapOutOfWorkSpace(mCurrentSpaceIndex);
					return true;
				} else if (mCurrentSpaceIndex == Index.HOME) {
					return false;
				}
			}
		}
		return false;
	}
	/**
	 * The menu key is swallowed; only back gets custom handling.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {


		switch (keyCode) {
		case KeyEvent.KEYCODE_MENU:

			return true;
		case KeyEvent.KEYCODE_BACK:

			if(onKeyBack(keyCode)) {
				return true;
			}
			return super.onKeyDown(keyCode, event);
		default:
			return super.onKeyDown(keyCode, event);
		}
	}

	@Override
	protected void onStop() {
		super.onStop();				
		if (isLog) {
			CwLog.d(isLog, LOGTAG, "[onStop]" + toString());
		}
	}

	/**
	 * Routes each result to the page that started the request; codes not listed are ignored.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		switch (requestCode) {
		// The letter list reloads its locally stored letters.
		case 23: {
				mLetterList.loadLocalLetters(true);
			break;
			}
			
		// On RESULT_OK, sets page status 2 with an expiry 24 hours ahead and this user as
		// initiator, saves it, starts the countdown, shows the initiator popup and sends the
		// breakup tag.
		case FROM_SETTING_BREAKUP: {
			
			if (resultCode == Activity.RESULT_OK) {
				
				PageModel pm = SystemInfos.getInstance().getPageInfo();
				pm.setStatus(2);
				// 1000 × 60 × 60 × 24 = 86,400,000 ms added to the current time.
				long breakupTime = System.currentTimeMillis()+1000L*60L*60L*24L;
				pm.setExpireTime(new Date(breakupTime));
				pm.setBreakupUser(Long.parseLong(SystemInfos.getInstance().getMyId()));
				LocalData.getInstance().putLong(Constants.KEY_BREAKUP_TIME, breakupTime);
				LocalData.getInstance().putString(Constants.KEY_PAGE_INFO, pm.toJson());
				
				long currentTime=System.currentTimeMillis();
				mGap = breakupTime - currentTime;
				 SimpleDateFormat sdf = new SimpleDateFormat("MM-dd HH:mm:ss", Locale.CHINA);
				
				// 停止之前的倒计时，避免重复计时
				if (runnable != null) {
					mHandler.removeCallbacks(runnable);
				}
				// Same tick logic as the one built in onResume; the previous runnable is removed
				// first so two ticks never share mGap.
				runnable = new Runnable() {

					@Override
					public void run() {
						mGap = mGap - 2000L;
						if (mGap >= 0) {
							mBreakupTime.setText(formatLongToTimeStr(mGap));
						}
						MainScreen.this.mHandler.postDelayed(runnable, 2000L);
					}
				};
				mHandler.postDelayed(runnable, 2000L);

				String timeStr = sdf.format(breakupTime);
				mBreakupTime.setText(formatLongToTimeStr(mGap));						
				mBreakupDescription0.setText(getResources().getString(
						R.string.breakup_pop_1));

				Spanned tips = Html.fromHtml(getResources().getString(
						R.string.breakup_pop_2)
						+ "<font color='#FF5A8A'> " + timeStr + " </FONT>"
						+ getResources().getString(R.string.breakup_pop_3));
				mBreakupDescription1.setText(tips);
				mBreakupCancel.setVisibility(View.VISIBLE);
				showBreakupWindow();
				
			
				CwMessage cwMsg = new CwMessage();
				// The expiry in milliseconds is appended after the tag so the partner receives the
				// deadline.
				cwMsg.setBody("<QBYBREAKUP/>"+breakupTime);
				cwMsg.setType(CwMessage.MSG_TYPE.TEXT);
				cwMsg.setSendState(CwMessage.MessageState.SENDING);
				sendCwMessage(cwMsg);
			}
			break;
		}

		// Setting handles all four avatar codes and the love-data code through its own
		// onActivityResult.
		case Setting.RESULT_FROM_CONTENT:
		case Setting.RESULT_FROM_CAMERA:
		case Setting.RESULT_FROM_CROP:
		case Setting.UPDATE_AVATAR: {
			mSetting.onActivityResult(requestCode, resultCode, data);
			break;
		}

		case Setting.SETTING_LOVE_DATA: {
			mSetting.onActivityResult(requestCode, resultCode, data);
			break;
		}

		case DatePage.ADD_DATE: {
			mPlan.onActivityResult(requestCode, resultCode, data);
			break;
		}

		case AlbumActivity.RESULT_FROM_ADD_ALBUM:
		case AlbumActivity.OPEN_ALBUM: {
			mAlbum.onActivityResult(requestCode, resultCode, data);
			break;
		}

		case Home.HOME_REQUEST_FOR_ALBUM:
		case Home.HOME_REQUEST_FOR_PHOTO:
		case ConstansCode.HOME_REQUEST_FOR_DYNAMIC_DETAIL:
		case Home.RESULT_FROM_MAP:
		case Home.RESULT_FROM_NEW_DYNAMIC: {
			mHome.onActivityResult(requestCode, resultCode, data);
			break;
		}

		// This code goes to the calendar page.
		case 10001: {
			mCalendarPage.onActivityResult(requestCode, resultCode, data);
			break;
		}
		default:
			break;
		}

	}

	/**
	 * Queues an XMPP event that sends the message as a system message through the chat adapter.
	 * Nothing is queued while the facade is null.
	 */
	private void sendCwMessage(final CwMessage cwMsg) {
		try {
			if(mCwFacade!=null){
				IXmppEvent event = new IXmppEvent.Stub() {

					@Override
					public void onEvent(ICwXmppConnection xmppConn)
							throws RemoteException {

						if (xmppConn != null) {
							try {
								CwLog.d(true, LOGTAG, "sendCwMessage::xmppEvent");

								// The adapter is fetched once and cached; later sends reuse it
								// from binder threads.
								if (mChat == null) {
									mChat = xmppConn.getChatAdapter();
								}
								if (mChat != null) {
									mChat.sendSystemMessage(cwMsg, null);

								}
							} catch (Exception e) {
								CwLog.e(e);
							}
						}
					}
				};

				try {
					mCwFacade.addXmppEvent(event);
				} catch (RemoteException e1) {
					e1.printStackTrace();
				}
			}
		}catch(Exception e){
			CwLog.e(e, LOGTAG, "sendCwMessage");
		}
	}


	/**
	 * Same event pattern as sendCwMessage, but asks the chat adapter to reconnect.
	 */
	private void reconnectChat() {
		try {
			if (mCwFacade != null) {
				IXmppEvent event = new IXmppEvent.Stub() {

					@Override
					public void onEvent(ICwXmppConnection xmppConn) throws RemoteException {

						if (xmppConn != null) {
							try {
								CwLog.d(true, LOGTAG, "sendCwMessage::xmppEvent");

								if (mChat == null) {
									mChat = xmppConn.getChatAdapter();
								}
								if (mChat != null) {
									mChat.callForReconnect();
								}
							} catch (Exception e) {
								CwLog.e(e);
							}
						}
					}
				};

				try {
					mCwFacade.addXmppEvent(event);
				} catch (RemoteException e1) {
					e1.printStackTrace();
				}
			}
		} catch (Exception e) {
			CwLog.e(e, LOGTAG, "sendCwMessage");
		}
	}

	/**
	 * Posted to the main looper so callers on any thread can refresh the menu safely.
	 */
	public void updateMenuItemBg() {
		mHandler.post(new Runnable() {

			@Override
			public void run() {
				if (mMenu != null) {
					mMenu.onResume();
				}
			}
		});

	}

	/**
	 * Lets a menu tap on the space already current just close the menu; returns false so the
	 * caller handles other cases.
	 */
	public boolean snapCurrentSpaceInOnClick(int index) {
		if (mCurrentSpaceIndex == index) {
			if (mIsInMenu) {
				snapInOfWorkSpace(index);
				return true;
			}		   
		}
		return false;
	}

	/**
	 * Touch events go to the calendar page while it is current; other spaces use default handling.
	 */
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		switch (mCurrentSpaceIndex) {
		case Index.CALENDAR:
			return mCalendarPage.onTouchEvent(event);
		default:;
		}
		return super.onTouchEvent(event);
	}

	private String mEmail = "";
	private String mPassword = "";

	/**
	 * Handles the result of checkForBindState's login on the main thread. A successful login
	 * stores both users and the page info, and status 1 opens the match popup. Every outcome
	 * schedules another check in 30 seconds.
	 */
	private ICallBack mCallBack = new ICallBack() {

		@Override
		public void onPostExecute(final Object obj) {

			mHandler.post(new Runnable() {

				@Override
				public void run() {
					try {
						LoginResponse res = (LoginResponse) obj;
						// A null response, from missing credentials or unparseable output, skips
						// the saves but still reaches the reschedule below.
						if (res != null && res.requestWasSuccessful()) {
							LocalData ld = LocalData.getLocalData(MainScreen.this);
							if (res.getUserMe() != null) {
								ld.putString(Constants.KEY_USER_ME, res.getUserMe().toJson());
								ld.putLong(Constants.KEY_MY_ID, res.getUserMe().getUid());
								SystemInfos.getInstance().setUserMe(res.getUserMe().toJson());
							}
							if (res.getUserTa() != null) {
								ld.putString(Constants.KEY_USER_TA, res.getUserTa().toJson());
								ld.putLong(Constants.KEY_TA_ID, res.getUserTa().getUid());
								SystemInfos.getInstance().setUserTa(res.getUserTa().toJson());
							}
							if (res.getPage() != null) {
								ld.putString(Constants.KEY_PAGE_INFO, res.getPage().toJson());								
							
								// Status 1 records the page id; any other status stores 0 so no
								// page id stays from before.
								if (res.getPage().getStatus() == 1) {
									MobclickAgent.onEvent(MainScreen.this, "MATCH_DONE");
									CwLog.d(true, "MobclickAgent", "MATCH_DONE");
									ld.putLong(Constants.KEY_PAGE_ID, res.getPage().getUid());
								} else {
									ld.putLong(Constants.KEY_PAGE_ID, 0L);
								}

								SystemInfos.getInstance().setPageInfo(res.getPage().toJson());
								// The popup is rebuilt before it is shown because initMatchDialog
								// reads the page info that setPageInfo has just stored.
								if (res.getPage().getStatus() == 1) {
									mHandler.post(new Runnable() {

										@Override
										public void run() {
											initMatchDialog();
											showMatchWindow();
										}
									});

								}
							}

						} else if (res != null) {
							String errMsg = res.getMsg();
							CwLog.d(true, LOGTAG, "[登录失败:" + errMsg + "]");
						}
						// The poll repeats every 30 seconds; checkForBindState itself does nothing
						// once SystemInfos reports a match.
						mHandler.postDelayed(new Runnable() {

							@Override
							public void run() {
								checkForBindState();
							}
						}, 1000 * 30);
					} catch (Exception e) {
						CwLog.e(e);
					}
				}
			});

		}

	};

	/**
	 * Parses a JSON reply. When it carries the success marker, flag 0 and a typed data object, it
	 * turns the data into a dynamic item and queues a database insert.
	 */
	private ICallBack mLoginTimeCallBack = new ICallBack() {

		@Override
		public void onPostExecute(final Object obj) {

			mHandler.post(new Runnable() {

				@Override
				public void run() {
					try {
						String result = (String) obj;
						if (result != null && result.length() > 0) {
							CwLog.d(true, "[mLoginTimeCallBack]", result);
							JSONObject jsonObject = new JSONObject(result);
							// Both the marker text and a flag field are needed; without flag,
							// getInt is never reached.
							if (result.contains("成功") && jsonObject.has("flag")) {
								int flag = jsonObject.getInt("flag");
								if (flag == 0) {
									JSONObject data = jsonObject.getJSONObject("data");
									if (data != null && data.has("ugcType")) {
										int ugcType = data.getInt("ugcType");
										// The ugcType picks the model type; a null model means the
										// type was not recognized and nothing is stored.
										UgcModel model = UgcModel.jsonToUgcModel(ugcType, data.toString());
										if (model != null) {
											final DynamicItem dItem = new DynamicItem();
											model.toDynamicItem(dItem);
											// 将动态写入本地数据库
											IDBEvent dbEvent = new IDBEvent.Stub() {

												@Override
												public void onEvent(IDataBaseProcessor dbProcessor)
														throws RemoteException {
													if (dbProcessor != null) {
														dbProcessor.insertDynamic(dItem);
													}
												}
											};
											if (mCwFacade != null) {
												try {
													mCwFacade.addDBEvent(dbEvent);
												} catch (RemoteException e) {
													e.printStackTrace();
												}
											}
										}
									}
								}
							}
						}
					} catch (Exception e) {
						CwLog.e(e);
					}
				}
			});

		}

	};

	/**
	 * While unmatched, queues a login with the stored credentials and passes the parsed response
	 * to mCallBack, which reschedules this check.
	 */
	private void checkForBindState() {
		try {
			if (!SystemInfos.getInstance().isMatched()) {

				IHttpEvent event = new IHttpEvent.Stub() {

					@Override
					public void onEvent(ICwHttpConnection httpConn) throws RemoteException {
						LoginResponse response = null;
						// Empty credentials skip the network call but still send null to the
						// callback, so polling continues.
						if (!UtilFuncs.isStrNullOrEmpty(mEmail)
								&& !UtilFuncs.isStrNullOrEmpty(mPassword)) {
							String ret = httpConn.httpLogin(mEmail, mPassword);
							if (!UtilFuncs.isStrNullOrEmpty(ret)) {
								try {
									response = LoginResponse.loginResponse(ret);

								} catch (Exception e) {
									e.printStackTrace();
								}
							}
							try {
								if (mCallBack != null) {
									// A failed parse leaves response null, and the callback treats
									// that as a failed login.
									mCallBack.onPostExecute(response);
								}
							} catch (Exception e) {
								CwLog.e(e);
							}
							
						}else{
							mCallBack.onPostExecute(null);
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
	 * Through the worker, queues an HTTP call that reports the last session from start_time to
	 * end_time, then sets start_time to now.
	 */
	private void addOnlineTime() {
		try {
			if(mCwFacade!=null){
				IEvent event = new IEvent() {
					@Override
					public void process() {
						IHttpEvent httpEvent = new IHttpEvent.Stub() {
							@Override
							public void onEvent(ICwHttpConnection httpConn) throws RemoteException {
								if(httpConn!=null){
									SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
									long start = LocalData.getInstance().getLong("start_time", 0L);
									long end = LocalData.getInstance().getLong("end_time", 0L);
									// Both stamps must be non-zero; the first run after install
									// only records a start time.
									if(start!=0&&end!=0){
										String startStr = format.format(start);
										String endStr = format.format(end);
										String result = httpConn.setOnlineTime(startStr, endStr);
										CwLog.d(true, "add_online_time", result + " "+startStr+" "+endStr);
										String resultStr = SystemInfos.getInstance().getMyNickName()+" "+startStr+"登录";
									}
									// Reset after each attempt, so the next report starts from
									// this connect.
									LocalData.getInstance().putLong("start_time", System.currentTimeMillis());
								}
							}
						};
						try {
							mCwFacade.addHttpEvent(httpEvent);
						} catch (RemoteException e) {
							e.printStackTrace();
						}
					}
				};
				addEvent(event);
			}
		} catch (Exception e) {
			CwLog.e(e);
		}
	}
	
	/**
	 * Fetches a list and caches the first entry's url, price and id under letter_* keys; an empty
	 * list or bad JSON leaves the old values.
	 */
	public void getTaobaoData() {
		try {
			IHttpEvent httpEvent = new IHttpEvent.Stub() {

				@Override
				public void onEvent(ICwHttpConnection httpConn) throws RemoteException {
					String res = httpConn.getTaobaoData();
					CwLog.d(true, "taobao", res);
					if (res != null && res.length() > 0) {
						try {
							JSONObject root = new JSONObject(res);
							JSONArray dataNode = root.getJSONArray("data");
							if (dataNode.length() > 0) {
								JSONObject firstNode = (JSONObject) dataNode.get(0);
								String url = firstNode.getString("url");
								float price = (float) firstNode.getDouble("price");
								int id = firstNode.getInt("id");
								LocalData.getInstance().putString("letter_url", url);
								LocalData.getInstance().putFloat("letter_price", price);
								LocalData.getInstance().putInt("letter_id", id);
							}
						} catch (JSONException e) {
							e.printStackTrace();
						}
					}
				}
			};
			try {
				mCwFacade.addHttpEvent(httpEvent);
			} catch (RemoteException e) {
				CwLog.e(e);
			}
		} catch (Exception e) {
			CwLog.e(e);
		}
	}	
	
	/**
	 * Registered only for the media actions; each media change recreates the local folder.
	 */
	public class MediaReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			CwLog.d(true, LOGTAG,
					"onReceive::action=" + intent.getAction());
			if (intent.getAction().equals(Intent.ACTION_MEDIA_MOUNTED)) {
				Welcome.createLocalFolder();
			} else if (intent.getAction().equals(Intent.ACTION_MEDIA_REMOVED) ||
					intent.getAction().equals(Intent.ACTION_MEDIA_UNMOUNTED) ||
					intent.getAction().equals(Intent.ACTION_MEDIA_BAD_REMOVAL) ||
					intent.getAction().equals(Intent.ACTION_MEDIA_SHARED)) {
				Welcome.createLocalFolder();
			}else if(intent.getAction().equals("relogin_action")){
				finish();
			}
		}
	}
	
	public class ReloginReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			CwLog.d(true, LOGTAG,
					"onReceive::action=" + intent.getAction());
				// Any relogin broadcast closes this screen.
				if(intent.getAction().equals("relogin_action")){
					finish();
				}
		
		}
	}


}
