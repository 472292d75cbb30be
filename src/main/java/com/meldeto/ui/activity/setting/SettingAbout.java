/*
 * About screen that shows the installed version name and lets the user check for updates. The
 * update button opens a cancelable progress dialog, registers update and download listeners on
 * UmengUpdateAgent and starts the check. The result callback closes the dialog and shows either
 * the update dialog or a toast, depending on the status code. Resume and pause report to
 * MobclickAgent and mark BackgroundTags.isInSetting_about while the screen is in front. The title
 * bar color comes from the current theme.
 */
package com.meldeto.ui.activity.setting;

import android.app.ProgressDialog;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.ScaleAnimation;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.meldeto.R;
import com.meldeto.application.BackgroundTags;
import com.meldeto.ui.activity.CwActivity;
import com.meldeto.util.CwLog;
import com.umeng.analytics.MobclickAgent;
import com.umeng.update.UmengDownloadListener;
import com.umeng.update.UmengUpdateAgent;
import com.umeng.update.UmengUpdateListener;
import com.umeng.update.UpdateResponse;

public class SettingAbout extends CwActivity {
	private PackageInfo info;
	private String mNowVersion;
	private TextView mVersionTV;
	private Button mUpdateButton;
	private ImageView mBackBtn;
	private static final String PACKAGE_NAME = "com.meldeto";
	private ProgressDialog mProgressDialog;
	private ViewGroup mTitleBarGroup;
	private final boolean isLog = true;
	private String LOGTAG = "Setting_about";
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.setting_about);

		try {
			// Looks up this app by its fixed package name; flag 0 asks for no extra package
			// details.
			info = getPackageManager().getPackageInfo(PACKAGE_NAME, 0);
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		mNowVersion = info.versionName;
		mVersionTV = (TextView) findViewById(R.id.setting_about_version);
		// append keeps the label text already set in the layout and adds the version after a
		// space.
		mVersionTV.append(" " + mNowVersion);

		mUpdateButton = (Button) findViewById(R.id.setting_about_update);
		mUpdateButton.setOnClickListener(listener);

		// 创建动画集合
		AnimationSet animationSet = new AnimationSet(true);
		// The set shares one interpolator (true). Together the two parts fade from transparent to
		// opaque and grow from half size to full around the view's center, both over 1000 ms.
		AlphaAnimation alphaAnimation = new AlphaAnimation(0, 1);
		alphaAnimation.setDuration(1000);
		ScaleAnimation scaleAnimation = new ScaleAnimation(0.5f, 1f, 0.5f, 1f, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
		scaleAnimation.setDuration(1000);
		animationSet.addAnimation(scaleAnimation);
		animationSet.addAnimation(alphaAnimation);

		mBackBtn = (ImageView) findViewById(R.id.setting_cancel_btn);
		mBackBtn.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				finish();
			}
		});
		
		mTitleBarGroup = (ViewGroup) findViewById(R.id.setting_about_titlebar);
		initTheme();
	}
	
	private void initTheme(){
		// The theme gives a color resource id, which getColor turns into the actual color value
		// before it is applied.
		int bgColor = ThemeResource.geThemeResource(this).getTitleBarColorId();
		int color = getResources().getColor(bgColor);
		mTitleBarGroup.setBackgroundColor(color);
	}

	View.OnClickListener listener = new View.OnClickListener() {
		public void onClick(View v) {
			mProgressDialog = new ProgressDialog(SettingAbout.this);
			mProgressDialog.setMessage(getResources().getString(R.string.setting_check_update));
			mProgressDialog.setCancelable(true);
			mProgressDialog.show();

			UmengUpdateAgent.setUpdateOnlyWifi(false);            // 非Wi-Fi环境下也检查更新
			UmengUpdateListener updateListener = new UmengUpdateListener() {
				public void onUpdateReturned(int updateStatus, UpdateResponse updateInfo) {
					// The agent may report from a background thread, so the dialog is dismissed
					// through the UI thread.
					runOnUiThread(new Runnable() {

						@Override
						public void run() {
							mProgressDialog.dismiss();
						}
					});
					switch (updateStatus) {
					case 0: // has update
						// Auto popup is turned off below, so the update dialog for an available
						// update is shown here by hand.
						UmengUpdateAgent.showUpdateDialog(SettingAbout.this, updateInfo);
						break;
					case 1: // has no update
						Toast.makeText(SettingAbout.this, getResources().getString(R.string.setting_latest_update), Toast.LENGTH_SHORT).show();
						break;
					case 2: // none wifi
						Toast.makeText(SettingAbout.this, "", Toast.LENGTH_SHORT).show();
						break;
					case 3: // time out
						Toast.makeText(SettingAbout.this, getResources().getString(R.string.setting_update_timeout), Toast.LENGTH_SHORT).show();
						break;
					}
				}
			};
			UmengUpdateAgent.setUpdateListener(updateListener);
			UmengUpdateAgent.setOnDownloadListener(new UmengDownloadListener() {

				@Override
				public void OnDownloadEnd(int result) {
					// Logs the raw download result code, then shows the finish toast whatever that
					// code is.
					CwLog.d(isLog, "update", "download result : "+result);
					Toast.makeText(SettingAbout.this, getResources().getString(R.string.setting_update_download_finish),
							Toast.LENGTH_SHORT).show();
				}
			});
			// Starts the check; the listeners were registered just above so they are in place when
			// it reports back.
			UmengUpdateAgent.update(SettingAbout.this);
			UmengUpdateAgent.setUpdateAutoPopup(false);
		}
	};

	private View.OnClickListener updateListener = new View.OnClickListener() {
		public void onClick(View v) {
			mProgressDialog = new ProgressDialog(SettingAbout.this);
			mProgressDialog.setMessage(getResources().getString(R.string.setting_check_update));
			mProgressDialog.setCancelable(true);
			mProgressDialog.show();

			Thread th = new Thread(new Runnable() {
				@Override
				public void run() {
				}
			}) {
			};
			th.start();
		}
	};

	/**
	 * Posts the toast to the UI thread, so it can be called from any thread.
	 */
	private void showToast(final String tip) {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				Toast.makeText(SettingAbout.this, tip, Toast.LENGTH_SHORT)
						.show();
			}
		});
	}
	
	@Override
	protected void onPause() {
		super.onPause();
		MobclickAgent.onPause(this);
		// Cleared on pause and set on resume, so the flag is true only while this screen is in the
		// foreground.
		BackgroundTags.isInSetting_about = false;
	}
	@Override
	protected void onResume() {
		super.onResume();
		MobclickAgent.onResume(this);
		BackgroundTags.isInSetting_about = true;
	}
}
