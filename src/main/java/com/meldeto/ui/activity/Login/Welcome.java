/*
 * Runs as the entry screen and chooses between a three-image introduction, the login flow, or
 * going straight to MainScreen. onCreate sets up local settings and folders, reads the welcome
 * flag and checks for a stored password. jump() then picks the route: a stored password opens
 * MainScreen at once, a cleared welcome flag opens LoginAnim, and otherwise the images stay on
 * screen. Tapping past the last image clears the flag. It then opens MainScreen only if a password
 * exists and the service facade is connected; otherwise it opens login. The service connection can
 * also open MainScreen when it connects while the password and cleared-flag conditions hold.
 */
package com.meldeto.ui.activity.Login;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Environment;
import android.os.IBinder;
import android.view.View;
import android.widget.ImageView;

import com.meldeto.R;
import com.meldeto.application.Constants;
import com.meldeto.data.LocalData;
import com.meldeto.data.SystemInfos;
import com.meldeto.service.aidl.ICwFacade;
import com.meldeto.service.cwhttp.CwSpWrapper;
import com.meldeto.ui.activity.CwActivity;
import com.meldeto.ui.activity.MainScreen;
import com.meldeto.util.CwLog;
import com.meldeto.util.ResourceManager;
import com.meldeto.util.UtilFunc;
import com.meldeto.util.UtilFuncs;
import com.umeng.analytics.MobclickAgent;

import dalvik.system.VMRuntime;

import java.io.File;

public class Welcome extends CwActivity {

	private static final String LOGTAG = "[Welcome]";

	private static final boolean isLog = true;

	/**
	 * Built once when the class loads and started alongside SERVICE_INTENT in jumpToMain.
	 */
	private static final Intent SCREEN_WATCH_SERVICE = UtilFunc.getInstance()
			.generateScreenWatchIntent();

	/**
	 * True when a non-empty password is stored; selects MainScreen over login in jump() and after
	 * the welcome pages.
	 */
	private boolean mIsJumpToMain = false;
	/**
	 * Loaded from Constants.KEY_IS_NEED_WELCOME with default true, so the images show when the
	 * flag was never saved.
	 */
	boolean isNeedWelcome = true;
	public static final int LOGIN_REQUEST_CODE = 10;
	private LocalData mLocalData;
	ResourceManager mResourceManager;
	private ImageView mWelcomeIV;
	
	/**
	 * Index into mWelcomeImages of the image on screen; reaching mWelcomeImages.length ends the
	 * welcome sequence.
	 */
	private int mWelcomeImageCount = 0;
	private int[] mWelcomeImages = {
			R.drawable.welcome_1,
			R.drawable.welcome_2,
			R.drawable.welcome_3
	};
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		try {
			super.onCreate(savedInstanceState);
			setContentView(R.layout.welcome);
			mResourceManager = new ResourceManager(getResources());
			
			mWelcomeIV = (ImageView)findViewById(R.id.welcome_image);
			
			// Must run before mLocalData is used below, because this call assigns it.
			initLocalSettings();
			// mCwFacade is set only when this connection's onServiceConnected runs.
			mServiceConn = new WelcomeServiceConn();
			mLocalData.isAccountConfigured();
			long pageId = mLocalData.getLong(Constants.KEY_PAGE_ID, 0);
			if(pageId > 0){
				
			}
			isNeedWelcome = mLocalData.getBoolean(
					Constants.KEY_IS_NEED_WELCOME, true);
			
			initWelcomePage();
			
			SharedPreferences sp = getApplicationContext()
					.getSharedPreferences("MeldeTo_Settings",
							Context.MODE_PRIVATE);
			String str = CwSpWrapper.getPassWord(sp);
			// Only checks that a non-empty password is present, not its value.
			if (str != null && str.length() > 0) {
				mIsJumpToMain = true;
			}
			// Runs after the tap listener is installed; if jump() routes away, the activity
			// finishes and the images go unused.
			init();
		} catch (Exception e) {
			CwLog.e(e);
		}
	}
	
	private void initWelcomePage() {
		try {
			if (isNeedWelcome) {
				MobclickAgent.onEvent(this, "OPEN");
				CwLog.d(isLog, "MobclickAgent", "OPEN");
				// Reset so the sequence always starts from the first image.
				mWelcomeImageCount = 0;
				mWelcomeIV.setImageBitmap(mResourceManager
						.getBitmapByResId(mWelcomeImages[mWelcomeImageCount]));
				mWelcomeIV.setOnClickListener(new View.OnClickListener() {
					
					@Override
					public void onClick(View v) {
						// Ignores rapid repeat taps so a double tap cannot skip an image.
						if (UtilFuncs.isFastDoubleClick()) {
							return;
						}
						
						mWelcomeImageCount++;
						
						// With three images, taps move the index 0→1→2, and the third tap makes it
						// 3, which fails this test and ends the sequence.
						if (mWelcomeImageCount < mWelcomeImages.length) {
							mWelcomeIV.setImageBitmap(mResourceManager
									.getBitmapByResId(mWelcomeImages[mWelcomeImageCount]));
							mWelcomeIV.postInvalidate();
						} else {
							// Persisted before leaving so later launches skip the welcome images.
							mLocalData.putBoolean(Constants.KEY_IS_NEED_WELCOME, false);
							// Without a connected facade the user goes to login even when a
							// password is stored.
							if (mIsJumpToMain && mCwFacade != null) {
								jumpToMain();
							} else {
								jumpToLogin();
							}
						}
					}
				});
			}
		} catch (Exception e) {
			CwLog.e(e);
		}
	}

	private void initLocalSettings() {
		try {
			CwLog.d(isLog, LOGTAG, "[initLocalSettings]");
			// set target heap util
			VMRuntime.getRuntime().setTargetHeapUtilization((float) 0.8);
			// Asks the runtime to let the heap fill to 80% before growing, with a minimum heap of
			// 20 * 1024 * 1024 bytes (20 MB).
			VMRuntime.getRuntime().setMinimumHeapSize(20 * 1024 * 1024);

			// get localdata fd
			mLocalData = LocalData.getLocalData(this);
			if (mLocalData == null) {
				CwLog.d(isLog, LOGTAG, "init localData failed!");
			}
			createLocalFolder();
			// get open privacy
			SystemInfos.OPENPRIVACY = mLocalData.getBoolean("is_open_privacy",
					false);
			CwLog.d(isLog, LOGTAG, "SystemInfos.OPENPRIVACY : "
					+ SystemInfos.OPENPRIVACY);
		} catch (Exception e) {
			CwLog.e(e);
		}
	}

	public static void createLocalFolder() {
		try {
			String localRootPath = "";
			String localFilePath = "";
			String localThemePath = "";
			// Prefers writable external storage; otherwise tries the download cache directory,
			// then a path under the data directory.
			if (android.os.Environment.MEDIA_MOUNTED.equals(
					android.os.Environment.getExternalStorageState())) {
				if (Environment.getExternalStorageDirectory().canWrite()) {
					localRootPath = Environment.getExternalStorageDirectory()
							.getAbsolutePath();
				}
			} else {
				if (Environment.getDownloadCacheDirectory().canWrite()) {
					localRootPath = Environment.getDownloadCacheDirectory()
							.getAbsolutePath();
				} else {
					localRootPath = Environment.getDataDirectory()
							.getAbsolutePath() + "/data/com.meldeto";
				}
			}
			localFilePath = localRootPath + "/meldeto/tmp";
			localThemePath = localRootPath + "/meldeto/theme";
			SystemInfos systemInfos = SystemInfos.getInstance();
			systemInfos.setLocalFilePath(localFilePath);
			systemInfos.setLocalThemePath(localThemePath);
			File file = new File(localFilePath);
			if (!file.exists()) {
				// mkdirs also creates any missing parent directories; its result is not checked.
				file.mkdirs();
				CwLog.d(isLog, LOGTAG, "create folder:"
						+ file.getAbsolutePath());
			}
			File tFile = new File(localThemePath);
			if (!tFile.exists()) {
				tFile.mkdirs();
				CwLog.d(isLog, LOGTAG, "create folder:"
						+ tFile.getAbsolutePath());
			}

			// This path comes from SystemInfos rather than from localRootPath.
			File voiceFile = new File(systemInfos.getLocalVoiceFilePath());
			if (!voiceFile.exists()) {
				voiceFile.mkdirs();
				CwLog.d(isLog, LOGTAG, "create folder:"
						+ voiceFile.getAbsolutePath());
			}
			CwLog.d(isLog, LOGTAG, "[create folder]");
		} catch (Exception e) {
			CwLog.e(e, LOGTAG, "createLocalFolder");
		}
	}

	private void init() {
		try {
			MobclickAgent.onError(this);
			try {
				jump();
			} catch (Exception e) {
				CwLog.e(e);
			}
		} catch (Exception e) {
			CwLog.e(e);
		}
	}

	@Override
	protected void onDestroy() {
		try {
			// Releases what mResourceManager loaded for the welcome images before the activity
			// goes away.
			mResourceManager.recycleAll();
		} catch (Exception e) {
			CwLog.e(e);
		}
		super.onDestroy();
	}

	@Override
	protected void onStart() {
		super.onStart();
	}

	@Override
	protected void onStop() {
		super.onStop();
	}

	private void jump() {
		// A stored password opens MainScreen even while the welcome is still needed. With no
		// password and the welcome done, login opens. With no password and the welcome needed, no
		// branch matches and the images stay.
		if (!mIsJumpToMain && !isNeedWelcome) {
			jumpToLogin();
		} else if (mIsJumpToMain) {
			jumpToMain();
		} else if (!isNeedWelcome) {
			jumpToLogin();
		}
	}

	private void jumpToLogin() {
		Intent intent = new Intent();
		intent.setClass(this, LoginAnim.class);
		intent.putExtra("imei", "imei");
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
				| Intent.FLAG_ACTIVITY_SINGLE_TOP);
		startActivity(intent);
		finish();
	}

	private void jumpToMain() {
		Intent intent = new Intent();
		intent.setClass(this, MainScreen.class);
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
				| Intent.FLAG_ACTIVITY_SINGLE_TOP);
		startActivity(intent);
		startService(SERVICE_INTENT);
		startService(SCREEN_WATCH_SERVICE);
		finish();

	}

	private class WelcomeServiceConn implements ServiceConnection {

		public WelcomeServiceConn() {
			CwLog.d(isLog, "CwServiceConnection",
					"new CwServiceConnection()");
		}

		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			CwLog.d(isLog, LOGTAG, "[CwServiceConnection][onServiceConnected]");
			// Turns the binder into the facade interface that the last-image tap checks before
			// opening MainScreen.
			mCwFacade = ICwFacade.Stub.asInterface(service);
			// Covers a service that connects after jump() has already run; it needs the
			// isNeedWelcome field itself to be false, not just the stored flag.
			if (mIsJumpToMain && mCwFacade != null && !isNeedWelcome)
				jumpToMain();
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			// Cleared so the last-image tap falls back to login while the service is disconnected.
			mCwFacade = null;
		}
	}
}
