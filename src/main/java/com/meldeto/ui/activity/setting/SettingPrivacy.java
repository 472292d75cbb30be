/*
 * Provides the privacy-lock settings screen: a toggle turns the lock on or off, and four
 * single-character fields hold the lock code. onCreate loads the stored is_open_privacy flag
 * before init runs, because init uses that flag to set the toggle and the SystemInfos privacy
 * statics. initTheme runs last because it needs the title bar found in init. The toggle listener
 * saves the flag and shows or hides the code area, one shared TextWatcher moves focus forward
 * field by field, and the OK button parses all four fields and stores them as cipher_first_num
 * through cipher_fourth_num.
 */
package com.meldeto.ui.activity.setting;

import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Toast;
import android.widget.ToggleButton;

import com.meldeto.R;
import com.meldeto.data.LocalData;
import com.meldeto.data.SystemInfos;
import com.meldeto.ui.activity.CwActivity;
import com.meldeto.util.CwLog;
import com.umeng.analytics.MobclickAgent;

/**
 * 隐私保护设置行为
 * 
 */
public class SettingPrivacy extends CwActivity {

	private ImageView mBackButton;
	private ViewGroup mTitleBarGroup;
	private Button mOKButton;
	private EditText mFirstNumET;
	private EditText mSecondNumET;
	private EditText mThirdNumET;
	private EditText mFourthNumET;
	private LocalData mSP;
	private ToggleButton mOpenPrivacyButton;
	/**
	 * Copy of the stored is_open_privacy flag: openSharedPreference reads it, the toggle listener
	 * sets it to true on checking, and init only reads it.
	 */
	private boolean isOpenPrivary;
	private LinearLayout mSetPrivavyLL;
	/**
	 * Latest text seen by the shared watcher's onTextChanged, which runs before afterTextChanged
	 * for the same edit, so afterTextChanged tests the text that just changed.
	 */
	private CharSequence mStr;
	/**
	 * Number of the field the watcher treats as current, from 1 to 4; it only moves forward, so
	 * clearing or retyping an earlier field does not move focus back.
	 */
	private int mFocuse = 1;
	private static final String LOGTAG = "Setting_privacy";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.setting_privacy);
		// Order matters: init needs isOpenPrivary from openSharedPreference, and initTheme needs
		// mTitleBarGroup from init; an exception in any step skips the later ones and is only
		// logged.
		try {
			openSharedPreference();
			init();
			initTheme();
		} catch (Exception e) {
			CwLog.e(e, LOGTAG, "");
		}
	}
	
	private void initTheme() {
		ThemeResource res = ThemeResource.geThemeResource(this);
		int bgColor = res.getTitleBarColorId();
		int color = getResources().getColor(bgColor);
		mTitleBarGroup.setBackgroundColor(color);
	}

	/**
	 * 完成控件的相关初始化和数据初始化
	 */
	private void init() {
		try {
			mTitleBarGroup = (ViewGroup) findViewById(R.id.setting_privacy_titlebar);
			mBackButton = (ImageView) findViewById(R.id.setting_cancel_btn);
			mBackButton.setOnClickListener(new listener());
			mFirstNumET = (EditText) findViewById(R.id.privacy_first_num);
			mFirstNumET.addTextChangedListener(watcher);
			mFirstNumET.setFocusable(true);
			mFirstNumET.setText("");

			mSecondNumET = (EditText) findViewById(R.id.privacy_second_num);
			mSecondNumET.addTextChangedListener(watcher);
			mSecondNumET.setFocusable(true);
			mSecondNumET.setText("");

			mThirdNumET = (EditText) findViewById(R.id.privacy_third_num);
			mThirdNumET.addTextChangedListener(watcher);
			mThirdNumET.setFocusable(true);
			mThirdNumET.setText("");

			mFourthNumET = (EditText) findViewById(R.id.privacy_fourth_num);
			mFourthNumET.addTextChangedListener(watcher);
			mFourthNumET.setFocusable(true);
			mFourthNumET.setText("");

			mOKButton = (Button) findViewById(R.id.privacy_ok_btn);
			mOKButton.setOnClickListener(new listener());

			mSetPrivavyLL = (LinearLayout) findViewById(R.id.setPrivacyLL);

			mOpenPrivacyButton = (ToggleButton) findViewById(R.id.setting_privacy_wakeup_password);
			// The listener is attached before setChecked, so when the stored flag differs from the
			// toggle's layout state, changListener also runs, rewriting is_open_privacy and
			// setting the code area's visibility; when they match, the area keeps its layout
			// visibility.
			mOpenPrivacyButton.setOnCheckedChangeListener(new changListener());
			if (isOpenPrivary) {
				mOpenPrivacyButton.setChecked(true);
				SystemInfos.OPENPRIVACY = true;
				SystemInfos.IS_CIPHER_RUNNING = false;
				SystemInfos.IS_BACK_TO_HOME = false;
			} else {
				mOpenPrivacyButton.setChecked(false);
				SystemInfos.OPENPRIVACY = false;
			}
			
		} catch (Exception e) {
			CwLog.e(e, LOGTAG, "");
		}
	}

	/**
	 * 打开该类的 sharedpreference
	 */
	private void openSharedPreference() {
		mSP = LocalData.getLocalData(this);
		// A missing key reads as false, so privacy starts off until the user turns it on.
		isOpenPrivary = mSP.getBoolean("is_open_privacy", false);
	}

	@Override
	protected void onPause() {
		super.onPause();
		MobclickAgent.onPause(this);
	}

	@Override
	protected void onResume() {
		super.onResume();
		MobclickAgent.onResume(this);
	}

	// 监听home
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Key code 3 is KeyEvent.KEYCODE_HOME; pressing it marks that the user left for the home
		// screen, as onUserLeaveHint does for other ways of leaving.
		if (3 == keyCode) {

			SystemInfos.IS_BACK_TO_HOME = true;
		}
		return super.onKeyDown(keyCode, event);
	}

	@Override
	protected void onUserLeaveHint() {
		super.onUserLeaveHint();
		SystemInfos.IS_BACK_TO_HOME = true;
	}

	/**
	 * 控制 toutch事件监听器
	 * 
	 * 
	 */
	private class listener implements View.OnClickListener {
		@Override
		public void onClick(View v) {
			try {
				switch (v.getId()) {
				case R.id.setting_cancel_btn:
					finish();
					break;
				case R.id.privacy_ok_btn:
					// All four parses run before any put, so an empty or non-numeric field stores
					// nothing: the NumberFormatException shows the format-error toast and returns
					// without closing the screen.
					try {
						int first = Integer.parseInt(mFirstNumET.getText()
								.toString());
						int second = Integer.parseInt(mSecondNumET.getText()
								.toString());
						int third = Integer.parseInt(mThirdNumET.getText()
								.toString());
						int fourth = Integer.parseInt(mFourthNumET.getText()
								.toString());
						mSP.putInt("cipher_first_num", first);
						mSP.putInt("cipher_second_num", second);
						mSP.putInt("cipher_third_num", third);
						mSP.putInt("cipher_fourth_num", fourth);
					} catch (NumberFormatException e) {
						CwLog.e(e);
						Toast
								.makeText(
										SettingPrivacy.this,
										getString(R.string.setting_privacy_format_error),
										Toast.LENGTH_SHORT).show();
						return;
					}

					Toast.makeText(SettingPrivacy.this,
							getString(R.string.setting_privacy_save_success),
							Toast.LENGTH_SHORT).show();
					finish();
					break;
				default:
					break;
				}
			} catch (Exception e) {
				CwLog.e(e, LOGTAG, "");
			}
		}
	}

	/**
	 * 处理togglerbutton响应事件
	 * 
	 * 
	 */
	private class changListener implements CompoundButton.OnCheckedChangeListener {

		@Override
		public void onCheckedChanged(CompoundButton buttonView,
				boolean isChecked) {
			try {
				// Both branches reset IS_CIPHER_RUNNING and persist the new state, but only the
				// checked branch updates isOpenPrivary.
				if (isChecked) {
					SystemInfos.OPENPRIVACY = true;
					isOpenPrivary = true;
					SystemInfos.IS_CIPHER_RUNNING = false;
					mSetPrivavyLL.setVisibility(View.VISIBLE);
					mSP.putBoolean("is_open_privacy", true);
				} else {
					SystemInfos.OPENPRIVACY = false;
					SystemInfos.IS_CIPHER_RUNNING = false;
					mSetPrivavyLL.setVisibility(View.GONE);
					mSP.putBoolean("is_open_privacy", false);
				}
			} catch (Exception e) {
				CwLog.e(e, LOGTAG, "");
			}
		}
	}

	/**
	 * 隐私保护设置输入框监听
	 */
	private TextWatcher watcher = new TextWatcher() {

		public void afterTextChanged(Editable s) {

			// Example: with mFocuse at 1, typing 5 into the first field gives mStr "5", so focus
			// moves to the second field and mFocuse becomes 2. The fourth field has no branch, so
			// focus stays there, and an empty text never moves focus.
			if (mStr.length() >= 1 && mFocuse == 1) {
				mSecondNumET.requestFocus();
				mFocuse = 2;
			} else if (mStr.length() >= 1 && mFocuse == 2) {
				mThirdNumET.requestFocus();
				mFocuse = 3;
			} else if (mStr.length() >= 1 && mFocuse == 3) {
				mFourthNumET.requestFocus();
				mFocuse = 4;
			}
		}

		public void beforeTextChanged(CharSequence s, int start, int count,
				int after) {

		}

		public void onTextChanged(CharSequence s, int start, int before,
				int count) {
			mStr = s;
		}

	};
}
