/*
 * Lock screen that asks for a four-digit code, one digit per field, before the app can be used. A
 * shared TextWatcher moves focus from field to field and, once the fourth field has text,
 * judgeCipher compares the digits with the stored code. A match clears
 * SystemInfos.IS_CIPHER_RUNNING and pops and finishes the screen. After four wrong entries, the
 * next complete entry instead opens the login screen and turns the privacy lock off. A second
 * layout accepts the account password through the OK button as another way to unlock.
 */
package com.meldeto.ui.activity.setting;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.meldeto.R;
import com.meldeto.application.ScreenManager;
import com.meldeto.data.LocalData;
import com.meldeto.data.SystemInfos;
import com.meldeto.ui.activity.Login.LoginActivity;
import com.meldeto.util.CwLog;

public class CipherActivity extends Activity {
	/**
	 * Count of wrong code entries; the back button and a correct password reset it to 0.
	 */
	private int mTime = 0;
	private EditText mFirstNumET;
	private EditText mSecondNumET;
	private EditText mThirdNumET;
	private EditText mFourthNumET;
	private int mFirstNum;
	private int mSecondNum;
	private int mThirdNum;
	private int mFourthNum;
	private LocalData mSP;
	private ImageButton mOKButton; 
	private ImageButton mBackButton;
	private CharSequence mStr;
	private LinearLayout mCipherLL;
	private LinearLayout mUsePasswordLL;
	private EditText mUsePasswordET;
	private String mPassword;
	private RelativeLayout mTitleBar;
	/**
	 * Calls the onStart lifecycle method directly, outside the framework's own call.
	 */
	public void start() {
		this.onStart();
	}
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.setContentView(R.layout.cipher);
		// Set before the views are built; only the two unlock paths set it back to false.
		SystemInfos.IS_CIPHER_RUNNING=true;
		init();
		try {
			getSharedPreferences();
		} catch (Exception e) {
			CwLog.e(e);
		}
	}
	
	private void init(){
		mFirstNumET=(EditText)findViewById(R.id.firstNumEt);
		mFirstNumET.setText("");
		// All four fields share one watcher, which tells them apart by which one has focus.
		mFirstNumET.addTextChangedListener(watcher);
		mFirstNumET.setFocusable(true);
		
		mSecondNumET=(EditText)findViewById(R.id.secondNumEt);
		mSecondNumET.setText("");
		mSecondNumET.setFocusable(true);
		mSecondNumET.addTextChangedListener(watcher);
		
		mThirdNumET=(EditText)findViewById(R.id.thirdNumEt);
		mThirdNumET.setText("");
		mThirdNumET.setFocusable(true);
		mThirdNumET.addTextChangedListener(watcher);
		
		mFourthNumET=(EditText)findViewById(R.id.fourthNumEt);
		mFourthNumET.setText("");
		mFourthNumET.setFocusable(true);
		mFourthNumET.addTextChangedListener(watcher);
		mCipherLL=(LinearLayout)findViewById(R.id.cipherLL);
		mUsePasswordLL=(LinearLayout)findViewById(R.id.userPasswordLL);
		mUsePasswordET=(EditText)findViewById(R.id.userPasswordET);
		
		mOKButton=(ImageButton)findViewById(R.id.cipher_ok_btn);
		mOKButton.setOnClickListener(new listener());
		
		mBackButton=(ImageButton)findViewById(R.id.cipher_back_btn);
		mBackButton.setOnClickListener(new listener());
		
		mTitleBar=(RelativeLayout)findViewById(R.id.cipher_titlebar);
		
	}
	private class listener implements View.OnClickListener{

		@Override
		public void onClick(View v) {
			try {
				switch(v.getId()){
					// Returns from the password layout to an empty code layout, with focus on the
					// first field and the failure count cleared.
					case R.id.cipher_back_btn:
						mTime=0;
						mFirstNumET.setText("");
						mSecondNumET.setText("");
						mThirdNumET.setText("");
						mFourthNumET.setText("");
						mFirstNumET.requestFocus();
						mCipherLL.setVisibility(View.VISIBLE);
						mUsePasswordLL.setVisibility(View.GONE);
						mTitleBar.setVisibility(View.GONE);
						break;
					case R.id.cipher_ok_btn:
						// Compared with the account password read in getSharedPreferences. A wrong
						// password only clears the field and does not count toward the failure
						// limit.
						if(mUsePasswordET.getText().toString().equals(mPassword)){
							mTime=0;
							SystemInfos.IS_CIPHER_RUNNING=false;
							ScreenManager.getScreenManger().popActivity();
							CipherActivity.this.finish();
						}else{
							mUsePasswordET.setText("");
							Toast.makeText(CipherActivity.this, getString(R.string.cipher_wrong), Toast.LENGTH_SHORT).show();
						}
						break;
					default:break;
				}
			} catch (Exception e) {
				CwLog.e(e);
			}
			
		}
		
	}
	private void getSharedPreferences(){
		try {
			mSP=LocalData.getInstance();
			// Each digit and the password come from LocalData with a default for the unset case.
			// If the read throws, the digits stay 0 and mPassword stays null, and a null mPassword
			// never equals the typed text.
			mFirstNum=mSP.getInt("cipher_first_num", 1);
			mSecondNum=mSP.getInt("cipher_second_num", 3);
			mThirdNum=mSP.getInt("cipher_third_num", 1);
			mFourthNum=mSP.getInt("cipher_fourth_num", 4);
			mPassword=mSP.getString("account_passwd", "");
		} catch (Exception e) {
			CwLog.e(e);
		}
		
	}
	private TextWatcher watcher=new TextWatcher() {
		
		@Override
		public void onTextChanged(CharSequence s, int start, int before, int count) {
			// Remembers the latest text because afterTextChanged receives only the Editable, and
			// the checks below need its length.
			mStr=s;
			
		}
		
		@Override
		public void beforeTextChanged(CharSequence s, int start, int count,
				int after) {
			
		}
		
		@Override
		public void afterTextChanged(Editable arg0) {
			// The length check keeps focus still when judgeCipher clears the fields with
			// setText(""), which fires this watcher with empty text.
			if(mStr.length()>=1&&mFirstNumET.isFocused()){
				mSecondNumET.requestFocus();
			}else if(mStr.length()>=1&&mSecondNumET.isFocused()){
				mThirdNumET.requestFocus();
			}else if(mStr.length()>=1&&mThirdNumET.isFocused()){
				mFourthNumET.requestFocus();
			}else if(mStr.length()>=1&&mFourthNumET.isFocused()){
				judgeCipher();
			} 
		}
	};
	private void judgeCipher(){
		
		// mTime counts failures from 0, so entries made while it is 0 to 3 are judged. The fifth
		// complete entry, after four failures, takes the else branch whatever was typed.
		if(mTime<4){
			try {
				int num1;
				int num2;
				int num3;
				int num4;
				// An empty or non-numeric field makes parseInt throw, and the catch below treats
				// that the same as a wrong code.
				num1=Integer.parseInt(mFirstNumET.getText().toString());
				num2=Integer.parseInt(mSecondNumET.getText().toString());
				num3=Integer.parseInt(mThirdNumET.getText().toString());
				num4=Integer.parseInt(mFourthNumET.getText().toString());
				if(num1==mFirstNum&&num2==mSecondNum&&num3==mThirdNum&&num4==mFourthNum){
					SystemInfos.IS_CIPHER_RUNNING=false;
					ScreenManager.getScreenManger().popActivity();
					CipherActivity.this.finish();	
				}else{
					mTime++;
					mFirstNumET.setText("");
					mSecondNumET.setText("");
					mThirdNumET.setText("");
					mFourthNumET.setText("");
					mFirstNumET.requestFocus();
					Toast.makeText(this, getString(R.string.cipher_wrong), Toast.LENGTH_SHORT).show();
				}
			} catch (Exception e) {
				CwLog.e(e);
				mTime++;
				mFirstNumET.setText("");
				mSecondNumET.setText("");
				mThirdNumET.setText("");
				mFourthNumET.setText("");
				mFirstNumET.requestFocus();
				Toast.makeText(this, getString(R.string.cipher_wrong), Toast.LENGTH_SHORT).show();
			}
		}else{
			// Opens the login screen, switches the privacy lock off and clears the stored password
			// before closing.
			Intent intent = new Intent(this,LoginActivity.class);
			startActivity(intent);
			LocalData.getLocalData(CipherActivity.this).putBoolean("is_open_privacy", false);
			LocalData.getLocalData(CipherActivity.this).setMyPassWord("");
			CipherActivity.this.finish();
		}
		
		
		
	}
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			// The back key sends the user to the home screen rather than past the lock, then still
			// passes the key on to the default handling.
			Intent i = new Intent(Intent.ACTION_MAIN);
			i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			i.addCategory(Intent.CATEGORY_HOME);
			startActivity(i);
		} 
		return super.onKeyDown(keyCode, event);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

}
