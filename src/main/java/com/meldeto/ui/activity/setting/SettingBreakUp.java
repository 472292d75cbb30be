/*
 * Shows the pairing state screen. When a partner exists, it renders a coloured HTML summary and
 * lets the user confirm a break-up. Otherwise it shows both emails and an edit mode that resubmits
 * the partner's email as a pairing invite. Both requests use AsyncTasks whose doInBackground only
 * queues an IHttpEvent on mCwFacade, and the HTTP call happens later inside onEvent. The break-up
 * reply is handled inside that callback, while the invite reply goes through mCallBack, which
 * posts to mHandler, dismisses the PROGRESS dialog and parses a JSON flag.
 */
package com.meldeto.ui.activity.setting;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.RemoteException;
import android.text.Html;
import android.text.Spanned;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.meldeto.R;
import com.meldeto.application.BackgroundTags;
import com.meldeto.application.Constants;
import com.meldeto.data.LocalData;
import com.meldeto.data.SystemInfos;
import com.meldeto.events.ICallBack;
import com.meldeto.service.aidl.ICwFacade;
import com.meldeto.service.aidl.IHttpEvent;
import com.meldeto.service.aidl.http.ICwHttpConnection;
import com.meldeto.ui.activity.CwActivity;
import com.meldeto.util.CwLog;
import com.meldeto.util.LogConstants;
import com.meldeto.util.UtilFuncs;
import com.umeng.analytics.MobclickAgent;

import org.json.JSONObject;

public class SettingBreakUp extends CwActivity {

	private final static String LOGTAG="[Setting_initiative_break_up]";
	private final static boolean isLog = LogConstants.LOG_INITIATIVE_BREAK_UP ;
	
	private LocalData mLocalData ;

	private final static int PROGRESS = 0;

	/**
	 * Result code set by both back paths (button and back key); a successful break-up sets
	 * RESULT_OK instead.
	 */
	public final static int RESULT_FROM_BREAK_UP=2;

	private ProgressDialog mProgressDialog;

	/**
	 * Set once onCreateDialog builds the PROGRESS dialog; PairSignalAsyncTask calls
	 * showDialog(PROGRESS) only while this is still false.
	 */
	private boolean mIsShowDialog = false ;
	
	private AsyncTask<ICwFacade,Integer,Boolean> mTask;
	
	private PairSignalAsyncTask mTask1 ;
	
	private LinearLayout mTitleBarGroup;
	
	/**
	 * Becomes true when the edit icon is tapped, which switches the main button's click from
	 * break-up confirmation to invite submission.
	 */
	private boolean mIsEditMode = false ;
	
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.setting_break_up);
		
		mInviteBreakupBtn = (Button) findViewById(R.id.setting_initiative_break_up);
		mInviteBreakupBtn.setOnClickListener(listener);

		mBack = (ImageView) findViewById(R.id.setting_cancel_btn);
		mBack.setOnClickListener(backListener);
		mTitleBarGroup = (LinearLayout) findViewById(R.id.setting_send_invite_title_ll) ;
		
		mLocalData = LocalData.getInstance();
		
		mBreakUpTv = (TextView)findViewById(R.id.setting_breakup_tv);
		mMyEmailTV = (TextView)findViewById(R.id.setting_my_email);
		mHerEmailTV = (EditText)findViewById(R.id.setting_ta_email);
		mEditButton = (ImageView)findViewById(R.id.setting_breakup_edit);
		
		// Branches on whether a partner is known: the paired case shows the break-up button, the
		// unpaired case hides it and offers editing.
		if(SystemInfos.getInstance().getUserTa()!=null){
			String days = mLocalData.getString("love_days", "");
			// Highlights the partner nickname, the stored love_days value (empty when never
			// stored) and a fixed phrase in one pink colour; Html.fromHtml turns the font tags
			// into colour spans.
			String tipsStr = getResources().getString(R.string.setting_breakup_1) + " <font color='#FF5A8A'>"
					+ SystemInfos.getInstance().getTaNickName() + " </FONT>" + getResources().getString(R.string.setting_breakup_2) + "<font color='#FF5A8A'> "
					+ days + " </FONT>" + getResources().getString(R.string.setting_breakup_3)
					+"<font color='#FF5A8A'> "+ getResources().getString(R.string.setting_breakup_4) + " </FONT>"+getResources().getString(R.string.setting_breakup_5);
			Spanned tips = Html.fromHtml(tipsStr);
			mBreakUpTv.setText(tips);
			mInviteBreakupBtn.setVisibility(View.VISIBLE) ;
		}else{
			// Prefills the partner field with the last saved invite_ta_signal so a resubmission
			// starts from the previous invite.
			mMyEmailTV.setText(SystemInfos.getInstance().getUserMe().getEmail());
			mHerEmailTV.setText(LocalData.getInstance().getString("invite_ta_signal", ""));
			
			Spanned tips = Html.fromHtml("你和对方还未配对成功，赶快让对方提交配对信息吧，体验更多功能。");
			mBreakUpTv.setText(tips);
			mInviteBreakupBtn.setVisibility(View.GONE) ;
			mEditButton.setVisibility(View.VISIBLE) ;
			// The edit icon enables the email field, shows and relabels the submit button and sets
			// mIsEditMode, so the next click goes to the invite path.
			mEditButton.setOnClickListener(new View.OnClickListener(){

				@Override
				public void onClick(View view) {
					mInviteBreakupBtn.setVisibility(View.VISIBLE) ;
					mInviteBreakupBtn.setText("提交") ;
					mIsEditMode = true ;
					mHerEmailTV.setEnabled(true) ;
					mHerEmailTV.invalidate() ;
					mEditButton.setVisibility(View.GONE) ;
				}
				
			}) ;
		}
		
		
		
		initTheme();
		
	}
	
	private void initTheme() {
		int bgColor = ThemeResource.geThemeResource(this).getTitleBarColorId();
		int color = getResources().getColor(bgColor);
		mTitleBarGroup.setBackgroundColor(color);
	}

	private ImageView mBack;
	private TextView mBreakUpTv;
	private Button mInviteBreakupBtn;
	/**
	 * Returns to the caller with RESULT_FROM_BREAK_UP and an empty extras bundle; onKeyDown
	 * repeats the same steps for the hardware back key.
	 */
	private View.OnClickListener backListener = new View.OnClickListener() {

		public void onClick(View view) {

			try{	
				Intent intent = new Intent();
				Bundle bundle = new Bundle();
				intent.putExtras(bundle);
				setResult(RESULT_FROM_BREAK_UP, intent);
				finish();

			}catch(Exception ex){
				CwLog.e(ex, LOGTAG, "[backListener]");
			}
		}
	};

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event){

		// Consumes the back key by returning true; if setResult or finish throws, the error is
		// logged and default key handling runs instead.
		if(keyCode==KeyEvent.KEYCODE_BACK){

			try{	
				Intent intent = new Intent();
				Bundle bundle = new Bundle();
				intent.putExtras(bundle);
				setResult(RESULT_FROM_BREAK_UP, intent);
				finish();
				return true ;

			}catch(Exception ex){
				CwLog.e(ex, LOGTAG, "[onKeyDown]");
			}
		}

		return super.onKeyDown(keyCode, event); 
	}
	
	private TextView mMyEmailTV ;
	private EditText mHerEmailTV ;
	private ImageView mEditButton ;
	
	private View.OnClickListener listener = new View.OnClickListener() {

		public void onClick(View view) {
			CwLog.d(isLog, LOGTAG, "[Setting_initiative_break_up:listener]");
			try{
				// Outside edit mode a confirmation dialog is shown, and only its positive button
				// starts BreakupTask with the current mCwFacade.
				if(!mIsEditMode)
				{
					Dialog dialog = new AlertDialog.Builder(SettingBreakUp.this)
					.setMessage(getString(R.string.setting_initiative_break_up_alert))
					.setPositiveButton("确定", new AlertDialog.OnClickListener() 
							{
						public void onClick(DialogInterface dialog,
								int whichButton) 
								{
							mTask = new BreakupTask();
							mTask.execute(new ICwFacade[]{mCwFacade});
								}
							}
							).setNegativeButton("取消",
									new
									AlertDialog.OnClickListener() {
								public void onClick(DialogInterface
										dialog, int whichButton) {

									dialog.dismiss();
								}
							}
							).create();
					dialog.show();
				}else{
					// Own email comes from LocalData and the partner's from the field; both must
					// pass checkEmailValid, otherwise only a toast is shown and no request is
					// queued.
					String mySignal = LocalData.getInstance().getMyEmail() ;
					String taSignal = mHerEmailTV.getText().toString() ;
					boolean isMineEmail = UtilFuncs.checkEmailValid(mySignal) ;
					boolean isTaEmail = UtilFuncs.checkEmailValid(taSignal) ;
					
					if(isMineEmail && isTaEmail)
					{
						mTask1 = new PairSignalAsyncTask(mySignal,taSignal);
						mTask1.execute(new ICwFacade[]{mCwFacade});
					}else{
						Toast.makeText(SettingBreakUp.this, "请输入合法的邮箱地址！", Toast.LENGTH_LONG).show() ;
					}
					
					
				}
			}catch(Exception ex){
				CwLog.e(ex, LOGTAG, "[listener]");
			}
		}
	}; 

	/**
	 * onPreExecute shows a non-cancelable mProgressDialog; doInBackground just queues the event
	 * and returns null, so onPostExecute has nothing to do and the dialog stays until onEvent
	 * dismisses it.
	 */
	class BreakupTask extends AsyncTask<ICwFacade,Integer,Boolean>{

		@Override
		protected Boolean doInBackground(ICwFacade... params) {
			if(params!=null){
				try{
					ICwFacade facace = params[0];
					if(facace!=null){
						IHttpEvent event = new IHttpEvent.Stub(){
							public void onEvent(ICwHttpConnection httpConn) throws RemoteException {
								String result = httpConn.breakup();
								// Success is detected by the reply containing a fixed marker text;
								// then the stored page id is reset to 0, the dialog is dismissed
								// on the UI thread, RESULT_OK is set and the activity finishes.
								// Any other reply, including null, only toasts and dismisses.
								if(result!=null && result.contains("成功")){
									Toast.makeText(SettingBreakUp.this, getResources().getString(R.string.breakup_success), Toast.LENGTH_LONG)
										 .show();
									LocalData.getInstance().putLong(
									Constants.KEY_PAGE_ID, 0L);
									runOnUiThread(new Runnable(){
										public void run(){
											mProgressDialog.dismiss();
										}
									});
									setResult(RESULT_OK);
									finish();
								}else{
			
									Toast.makeText(SettingBreakUp.this, getResources().getString(R.string.breakup_fail), Toast.LENGTH_LONG)
										 .show();
									runOnUiThread(new Runnable(){

										@Override
										public void run() {
											mProgressDialog.dismiss();
										}
										
									});
								
								}
								
							}
						};
						facace.addHttpEvent(event);
					}
				}catch(Exception ex){
					CwLog.e(ex);
				}
			}
				
			return null;
		}
		
		@Override
		protected void onPreExecute(){
			mProgressDialog = new ProgressDialog(SettingBreakUp.this);
			mProgressDialog.setMessage("请稍等");
			mProgressDialog.setCancelable(false);
			mProgressDialog.show();
		}
		
		@Override
		protected void onPostExecute(Boolean result){
		}

	}

	@Override
	protected void onPause() {
		super.onPause();
		MobclickAgent.onPause(this);
		// Clears this screen's flag in BackgroundTags whenever the activity leaves the foreground.
		BackgroundTags.isInSetting_initiative_break_up = false ;
	}


	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog = null ;

		switch(id){

		// onCreateDialog runs only the first time showDialog is called for this id, so the flag
		// records that the managed dialog now exists.
		case PROGRESS:
			try{	
				dialog = new ProgressDialog(this);
				dialog.setTitle("提交中，请稍候！");
				mIsShowDialog = true ;

			}catch(Exception ex){
				CwLog.e(ex);
			}

			break ;

		default:
			break ;
		}

		return dialog ;
	}
	
	/**
	 * Keeps the submitted emails so mCallBack can read them through the getters after the reply
	 * arrives; mError receives the message of any exception thrown while queuing.
	 */
	class PairSignalAsyncTask extends AsyncTask<ICwFacade,Integer,Boolean>{

		private String mMyEmail ;
		private String mTaEmail ;
		private String mError = "";
		private int mResult = -1;
		
		PairSignalAsyncTask(String wo , String ta)
		{
			mMyEmail = wo ;
			mTaEmail = ta ;
		}
		
		int getResult()
		{
			return mResult;
		}
		
		String getError()
		{
			return mError;
		}
		
		String getWoSignal()
		{
			return mMyEmail ;
		}
		
		String getTaSignal()
		{
			return mTaEmail ;
		}
		
		@Override
		protected Boolean doInBackground(ICwFacade... params) {
			if(params!=null){
				try{
					ICwFacade facace = params[0];
					// Posted to mHandler because doInBackground runs off the UI thread, while
					// showDialog must run on it.
					mHandler.post(new Runnable(){
						public void run(){
							if(!mIsShowDialog)
							{
							showDialog(PROGRESS);
							}
						}
					});
					if(facace!=null){
						IHttpEvent event = new IHttpEvent.Stub(){
							public void onEvent(ICwHttpConnection httpConn) throws RemoteException {
								// Only the partner email is sent; the raw reply string is passed
								// unchanged to mCallBack for parsing.
								String result = httpConn.inviteEmail(mTaEmail);
								mCallBack.onPostExecute(result);
							}
						};
						facace.addHttpEvent(event);
					}
				}catch(Exception ex){
					CwLog.e(ex);
					mError = ex.getMessage();
				}
			}
				
			return null;
		}
		
		@Override
		protected void onPostExecute(Boolean result){
		}

	}
	
	/**
	 * Runs its work on the UI thread through mHandler and needs mTask1 to recover the emails that
	 * were submitted; PROGRESS is dismissed before parsing, so a parse failure still closes it.
	 */
	private ICallBack mCallBack = new ICallBack(){

		@Override
		public void onPostExecute(final Object obj) {
			mHandler.post(new Runnable(){
				public void run(){
					try{		
						if(mTask1!=null){
							String result = (String) obj;
							String mySignal = mTask1.getWoSignal() ;
							String taSignal = mTask1.getTaSignal() ;
							dismissDialog(PROGRESS);
							
							try{
								// Expects JSON with int "flag" and string "msg". Flag 0 stores the
								// invite state and both emails, hides the edit and submit controls
								// and shows the new email. Any other flag toasts msg and marks the
								// invite as not sent. A non-JSON reply or a missing key throws and
								// is only printed.
								JSONObject jobj = new JSONObject(result);							
								if (jobj != null) {
									int flag = jobj.getInt("flag");
									String msg = jobj.getString("msg");
									if (flag == 0) {
										mLocalData.setHadSentInvite(true);
										mLocalData.putString("invite_my_signal", mySignal) ;
										mLocalData.putString("invite_ta_signal", taSignal) ;
										mEditButton.setVisibility(View.INVISIBLE) ;
										mInviteBreakupBtn.setVisibility(View.GONE) ;
										mHerEmailTV.setText(taSignal) ;
										Spanned tips = Html.fromHtml("你已经重新提交了配对信息") ;
										mBreakUpTv.setText(tips);
									}else{
										Toast.makeText(SettingBreakUp.this, msg, Toast.LENGTH_SHORT).show();
										
										mLocalData.setHadSentInvite(false);
									}
								}
								
	
							}catch(Exception ex){
								ex.printStackTrace();
							}
						}
					}catch(Exception ex){
						CwLog.e(ex);
					}
				}
			});
			
		}
		
	};
}
