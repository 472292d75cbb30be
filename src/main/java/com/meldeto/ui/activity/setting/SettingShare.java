/*
 * Builds a plain-text share from the title and content fields and hands it to whichever app the
 * user picks; the back button closes the screen. onResume and onPause report the screen to
 * MobclickAgent and set BackgroundTags.isInSetting_share, which is true only between onResume and
 * onPause.
 */
package com.meldeto.ui.activity.setting;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;

import com.meldeto.R;
import com.meldeto.application.BackgroundTags;
import com.meldeto.ui.activity.CwActivity;
import com.meldeto.util.CwLog;
import com.umeng.analytics.MobclickAgent;

public class SettingShare extends CwActivity {
	private static final String LOGTAG = "[Setting_share]";
	private EditText mContentET;
	private Button mSendBtn;
	private EditText mTitle;
	private ImageView mBack;
	private ViewGroup mTitleBarGroup;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.setting_share);
		mContentET = (EditText) findViewById(R.id.setting_share_input_content_tv);
		mSendBtn = (Button) findViewById(R.id.setting_share_send_btn);
		mSendBtn.setOnClickListener(SendListener);
		mBack = (ImageView) findViewById(R.id.setting_cancel_btn);
		mBack.setOnClickListener(backListener);
		mTitle = (EditText) findViewById(R.id.setting_share_input_title_et);
		mTitleBarGroup = (ViewGroup) findViewById(R.id.setting_share_title_ll);
		initTheme();
	}
	
	private void initTheme() {
		ThemeResource res = ThemeResource.geThemeResource(this);
		int bgColor = res.getTitleBarColorId();
		int color = getResources().getColor(bgColor);
		mTitleBarGroup.setBackgroundColor(color);
	}

	private View.OnClickListener SendListener = new View.OnClickListener() {
		@Override
		public void onClick(View arg0) {
			try {
				String content = mContentET.getText().toString();
				String title = mTitle.getText().toString();
				// ACTION_SEND with text/plain lets any app that accepts shared text receive the
				// subject and body; the fields are sent as typed, even when empty.
				Intent intent = new Intent(android.content.Intent.ACTION_SEND);
				intent.setType("text/plain");
				intent.putExtra(Intent.EXTRA_SUBJECT, title);
				intent.putExtra(android.content.Intent.EXTRA_EMAIL, "");
				intent.putExtra(android.content.Intent.EXTRA_TEXT, content);
				// createChooser shows the picker every time, even if the user has set a default
				// app for this action; an exception such as no app being able to handle it is
				// caught and logged below.
				SettingShare.this.startActivity(Intent.createChooser(intent,
						"Choose Email Client"));
			} catch (Exception e) {
				CwLog.e(e, LOGTAG, "[SendListener]");
			}

		}
	};
	private View.OnClickListener backListener = new View.OnClickListener() {

		@Override
		public void onClick(View arg0) {
			SettingShare.this.finish();

		}

	};

	@Override
	protected void onPause() {
		super.onPause();
		MobclickAgent.onPause(this);
		// Cleared here and set in onResume, so the flag tracks whether this screen is in the
		// foreground.
		BackgroundTags.isInSetting_share = false;
	}

	@Override
	protected void onResume() {
		super.onResume();
		MobclickAgent.onResume(this);
		BackgroundTags.isInSetting_share = true;
	}
}
