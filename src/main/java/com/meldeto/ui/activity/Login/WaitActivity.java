/*
 * Shows a waiting screen after a pairing invite has been submitted. It displays both partners'
 * stored invite details and rotates three panels every three seconds. A broadcast with the relogin
 * action closes the screen; the receiver is registered in onCreate and unregistered in onDestroy.
 * The reinvite button opens InviteActivity for a result, and a success result is passed back to
 * this screen's caller before it finishes. The rotation runnable is posted only on the first
 * onStart and then reschedules itself on the main-thread handler until onDestroy removes it.
 */
package com.meldeto.ui.activity.Login;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.meldeto.R;
import com.meldeto.data.LocalData;
import com.meldeto.util.CwLog;
import com.umeng.analytics.MobclickAgent;

public class WaitActivity extends Activity {

	public static final int REQUEST_FROM_LOGIN = 12;
	/**
	 * Request code for InviteActivity; onActivityResult acts only on results carrying this code.
	 */
	private final int REQUEST_FOR_INVITE = 0;
	
	private TextView mBackBtn;
	private Button mReinviteBtn;
	/**
	 * 广播接收器
	 */
	public class WaitReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			if (intent.getAction().equals("com.coupleworld.action.relogin")) {
				// Lets a relogin broadcast sent from elsewhere close this waiting screen.
				WaitActivity.this.finish();
			}
		}
	}
	private WaitReceiver mReceiver = new WaitReceiver();
	/**
	 * Read from the launching intent's "from_mode" extra and forwarded unchanged to
	 * InviteActivity; stays 0 when the intent has no extras.
	 */
	private int mFromMode;
	
	private LinearLayout mWebUrlLL;//从网页上同步过来
	private LinearLayout mShareAllLL;//微信共享
	private LinearLayout mLoveAttentionLL;//往爱里注入
	
	
	private TextView mCoupleInfoMe;
	private TextView mCoupleInfoTa;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		try {
			setContentView(R.layout.waiting);
			
			//register broadcast receiver
			IntentFilter sf = new IntentFilter();
			sf.addAction("com.coupleworld.action.relogin");
			// Paired with unregisterReceiver in onDestroy.
			this.registerReceiver(mReceiver, sf);
			
			initUI();
			
			Bundle bundle = this.getIntent().getExtras();
			if (bundle != null) {
				mFromMode = bundle.getInt("from_mode");
			}
		} catch (Exception e) {
			CwLog.e(e);
		}
	}
	
	private void initUI() {
		try {
			mBackBtn = (TextView) this.findViewById(R.id.waiting_back_btn);
			mBackBtn.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					WaitActivity.this.finish();
				}
			});
			mReinviteBtn = (Button)findViewById(R.id.waiting_reinvite);
			mReinviteBtn.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					Intent intent = new Intent();
					intent.setClass(WaitActivity.this, InviteActivity.class);
					intent.putExtra("from_mode", mFromMode);
					WaitActivity.this
							.startActivityForResult(intent, REQUEST_FOR_INVITE);
				}
			});
			
			mWebUrlLL = (LinearLayout)findViewById(R.id.waiting_tongbu_ll);
			mShareAllLL = (LinearLayout)findViewById(R.id.waiting_share);
			mLoveAttentionLL = (LinearLayout)findViewById(R.id.waiting_love);
			// The order of this array sets the rotation order used by mPaomadeng: index 0, then 1,
			// then 2.
			mLLs = new LinearLayout[] {mWebUrlLL, mShareAllLL, mLoveAttentionLL};
			
			mCoupleInfoMe = (TextView)findViewById(R.id.waiting_couple_info_me);
			mCoupleInfoTa = (TextView)findViewById(R.id.waiting_couple_info_ta);
			
		} catch (Exception e) {
			CwLog.e(e);
		}
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Stops the self-reposting rotation so it does not keep running after the activity is
		// destroyed.
		mHandler.removeCallbacks(mPaomadeng);
		try {
			// Wrapped because unregistering a receiver that was never registered throws, which can
			// happen if onCreate failed before registration.
			this.unregisterReceiver(mReceiver);
		} catch (Exception e) {
			CwLog.e(e);
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
		MobclickAgent.onPause(this);
	}

	@Override
	protected void onRestart() {
		super.onRestart();
	}

	@Override
	protected void onResume() {
		super.onResume();
		MobclickAgent.onResume(this);
	}

	private Handler mHandler = new Handler(Looper.getMainLooper());
	/**
	 * Index into mLLs of the panel currently shown; the modulo in mPaomadeng keeps it in 0..2.
	 */
	private int mLLIndex = 0;
	private LinearLayout[] mLLs;
	/**
	 * Set after the first post so later onStart calls, such as on returning from InviteActivity,
	 * do not start a second rotation chain.
	 */
	private boolean mIsShowDonghua = false;
	@Override
	protected void onStart() {
		super.onStart();
		
		try {
			if(!mIsShowDonghua){
				mHandler.postDelayed(mPaomadeng, 3000);
				mIsShowDonghua = true;
			}
			
			LocalData localData = LocalData.getInstance();
			// Re-read on every onStart so updated values appear after returning from another
			// screen; a missing key shows as empty text.
			String meInfo = localData.getString("invite_my_signal", "");
			String taInfo = localData.getString("invite_ta_signal", "");
			mCoupleInfoMe.setText(meInfo);
			mCoupleInfoTa.setText(taInfo);
		} catch (Exception e) {
			CwLog.e(e);
		}
	}

	@Override
	protected void onStop() {
		super.onStop();
	}
	
	Runnable mPaomadeng = new Runnable() {
		
		@Override
		public void run() {
			try {
				// Keeps the array access in range, although the modulo below already holds the
				// index in 0..2.
				if (mLLIndex >= 0 && mLLIndex <= 2) {
					LinearLayout ll = mLLs[mLLIndex];
					ll.startAnimation(AnimationUtils.loadAnimation(WaitActivity.this,
							R.anim.push_left_out));
					// Advances cyclically: 0 becomes 1, 1 becomes 2, and 2 becomes 3 % 3 = 0.
					mLLIndex = ++mLLIndex % 3;
					LinearLayout nextLL = mLLs[mLLIndex];
					nextLL.setVisibility(View.VISIBLE);
					
					nextLL.startAnimation(AnimationUtils.loadAnimation(
							WaitActivity.this, R.anim.push_left_in));
					ll.setVisibility(View.GONE);
					// Reschedules itself, so one post starts an endless three-second cycle. An
					// exception before this line ends the cycle, because the catch does not
					// repost.
					mHandler.postDelayed(this, 3000);
				}
			} catch (Exception e) {
				CwLog.e(e);
			}
		}
	};

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode == REQUEST_FOR_INVITE) {
			if (resultCode == InviteActivity.INVITE_RESULT_SUCCESS) {
				// Forwards the success code to whatever started this activity, then closes it.
				this.setResult(InviteActivity.INVITE_RESULT_SUCCESS);
				this.finish();
			} else if (resultCode == InviteActivity.INVITE_RESULT_WAIT) {
				// A wait result keeps this screen open and only tells the user the resubmission
				// went through.
				Toast.makeText(this, "重新提交成功，请耐心等待对方提交配对信息", Toast.LENGTH_SHORT)
						.show();
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}
}
