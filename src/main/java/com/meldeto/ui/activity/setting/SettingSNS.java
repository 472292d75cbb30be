/*
 * Shows toggles for QQ and Weibo binding and keeps their states in LocalData under qq_bind and
 * weibo_bind. onCreate finds the views and gets the LocalData instance in initView, restores the
 * saved states in initSetting, then tints the title bar. Checking Weibo launches OauthActivity for
 * a result. If that activity does not return RESULT_OK, onActivityResult unchecks the toggle, and
 * that change goes back through the same shared listener.
 */
package com.meldeto.ui.activity.setting;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.ToggleButton;

import com.meldeto.R;
import com.meldeto.data.LocalData;
import com.meldeto.ui.activity.Login.OauthActivity;
import com.meldeto.util.CwLog;

public class SettingSNS extends Activity {
	private static final String LOGTAG = "SettingSNS";
	private static final boolean  isLog = true;

	private ToggleButton mWeiboBindToggle;
	private ToggleButton mQQBindToggle;
	private ViewGroup mTitleBarGroup;
	private ImageView mCancelBtn;
	/**
	 * Set in initView and used by initSetting and mListener, so initView must run before them.
	 */
	private LocalData mLocalData;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.setting_sns_bind);
		
		initView();
		initSetting();
		// Runs after initView because it colours mTitleBarGroup, which initView looks up.
		initTheme();
	}
	
	private void initTheme() {
		ThemeResource res = ThemeResource.geThemeResource(this);
		int bgColor = res.getTitleBarColorId();
		int color = getResources().getColor(bgColor);
		mTitleBarGroup.setBackgroundColor(color);
	}

	private void initView() {

		try {
			mQQBindToggle = (ToggleButton) findViewById(R.id.setting_qq_bind_toggle);

			mWeiboBindToggle = (ToggleButton) findViewById(R.id.setting_weibo_bind_toggle);

			mCancelBtn = (ImageView) findViewById(R.id.setting_cancel_btn);

			mTitleBarGroup = (ViewGroup) findViewById(R.id.setting_sns_titlebar);

			mQQBindToggle.setOnCheckedChangeListener(mListener);

			mWeiboBindToggle.setOnCheckedChangeListener(mListener);

			mCancelBtn.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					SettingSNS.this.finish();
				}
			});

			mLocalData = LocalData.getInstance();
			
		} catch (Exception e) {
			CwLog.e(e);
		}
	}

	private void initSetting() {
		try {
			// Missing keys default to checked. The QQ listener is already attached, so restoring
			// a state that differs from the layout's initial state runs mListener. The Weibo
			// listener is detached while restoring, so this does not start OauthActivity.
			mQQBindToggle.setChecked(mLocalData.getBoolean("qq_bind", true));
			mWeiboBindToggle.setOnCheckedChangeListener(null);
			mWeiboBindToggle.setChecked(mLocalData.getBoolean("weibo_bind",
					true));
			mWeiboBindToggle.setOnCheckedChangeListener(mListener);
		} catch (Exception e) {
			CwLog.e(e);
		}

	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Request code 10 matches the OAuth launch in mListener. Example: the user backs out of
		// OauthActivity with RESULT_CANCELED; setChecked(false) then fires mListener with isCheck
		// false, which clears weibo_result and stores weibo_bind as false. On RESULT_OK nothing
		// changes, since weibo_bind was already stored as true.
		if (requestCode == 10 && resultCode != RESULT_OK) {
			mWeiboBindToggle.setChecked(false);
		}
	}

	private CompoundButton.OnCheckedChangeListener mListener = new CompoundButton.OnCheckedChangeListener() {

		@Override
		public void onCheckedChanged(CompoundButton view, boolean isCheck) {

			switch (view.getId()) {
			case R.id.setting_qq_bind_toggle:
				// Stores the toggle's state on every change, including a change caused by
				// initSetting restoring a saved value.
				mLocalData.putBoolean("qq_bind", mQQBindToggle.isChecked());
				break;
			case R.id.setting_weibo_bind_toggle:
				// Checking Weibo starts OauthActivity for a result with request code 10;
				// unchecking clears weibo_result. Either way, weibo_bind below records the toggle
				// at once; onActivityResult unchecks it if the OAuth is not granted.
				if (isCheck == true){
					Intent intent = new Intent(SettingSNS.this, OauthActivity.class);
					Bundle bundle = new Bundle();
					bundle.putInt("oauth_from", 10003);
					bundle.putBoolean("mIsShare", true);
					intent.putExtras(bundle);
					intent.setFlags(541065216);
					SettingSNS.this.startActivityForResult(intent,10);
				}else {
					mLocalData.putString("weibo_result", "");
				}
				mLocalData.putBoolean("weibo_bind", mWeiboBindToggle.isChecked());
				break;
			default:
				break;
			}
		}
	};

}
