/*
 * Changes the user's password. Three fields must be non-empty and the new and confirmation values
 * must match, and then an IHttpEvent is queued on mCwFacade that MD5-hashes the values and calls
 * changePassword. The reply goes to mCallBack, which posts to mHandler to dismiss the progress
 * dialog. On success it saves the new hash with the stored email in shared preferences and
 * finishes.
 */
package com.meldeto.ui.activity.setting;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.RemoteException;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Toast;

import com.meldeto.R;
import com.meldeto.events.ICallBack;
import com.meldeto.service.aidl.IHttpEvent;
import com.meldeto.service.aidl.http.ICwHttpConnection;
import com.meldeto.service.cwhttp.CwSpWrapper;
import com.meldeto.ui.activity.CwActivity;
import com.meldeto.util.CwLog;
import com.meldeto.util.EncryptionByMD5;

public class SettingChangePassword extends CwActivity{

	private ImageView mBackBtn ;
	
	private Button mCommit ;
	
	/**
	 * Its text is checked first for emptiness and is MD5-hashed and sent as the old password.
	 */
	private EditText mEmailEt ;
	
	private EditText mPasswordEt ;
	
	private EditText mPasswordCheckEt ;
	
	private ProgressDialog mProgressDialog ;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.setting_change_password);
		
		mEmailEt = (EditText)findViewById(R.id.setting_email_et);
		mPasswordEt = (EditText)findViewById(R.id.setting_password_et);
		mPasswordCheckEt = (EditText)findViewById(R.id.setting_password_check_et);
		mCommit = (Button)findViewById(R.id.setting_bind_email_btn);
		mBackBtn = (ImageView)findViewById(R.id.setting_cancel_btn) ;
		
		mBackBtn.setOnClickListener(new View.OnClickListener(){

			@Override
			public void onClick(View view) {
				finish() ;
			}
			
		}) ;
		
		mCommit.setOnClickListener(new View.OnClickListener(){

			@Override
			public void onClick(View view) {
				bindEmail() ;
			}
			
		}) ;
	}
	
	private void bindEmail()
	{
		try{
			if(mEmailEt.getText().toString().equals(""))
			{
				Toast.makeText(this, "请输入旧密码", Toast.LENGTH_LONG).show();
			}
			else if(mPasswordEt.getText().toString().equals(""))
			{
				Toast.makeText(this, "请输入新密码", Toast.LENGTH_LONG).show();
			}
			else if(mPasswordCheckEt.getText().toString().equals(""))
			{
				Toast.makeText(this, "请输入确认新密码", Toast.LENGTH_LONG).show();
			}else{
				
				// The dialog is shown before the match check, so the mismatch branch has to
				// dismiss it again right away.
				mProgressDialog = new ProgressDialog(this);
				mProgressDialog.setMessage("绑定中，请稍等");
				mProgressDialog.show();
				
				final String email = mEmailEt.getText().toString() ;
				final String password = mPasswordEt.getText().toString() ;
				final String passwordCheck = mPasswordCheckEt.getText().toString() ;
				
				if(!password.equals(passwordCheck))
				{
					mProgressDialog.dismiss();
					Toast.makeText(this, "请确保两次输入的密码相同", Toast.LENGTH_LONG).show();
				}else if (mCwFacade!=null){
					IHttpEvent event = new IHttpEvent.Stub(){
						
						@Override
						public void onEvent(ICwHttpConnection httpConn) throws RemoteException {
							
							try{	
								// Hashing and the request both run inside onEvent; any exception
								// reports null to mCallBack, so the dialog is still dismissed and
								// the failure toast appears.
								String newPassword = EncryptionByMD5.encodeByMD5(password) ;
								
								String oldPassword = EncryptionByMD5.encodeByMD5(email) ;
								
								String res = httpConn.changePassword(oldPassword, newPassword);
								
								if(mCallBack!=null)
									mCallBack.onPostExecute(res);
								
								
						}catch(Exception ex){
							CwLog.e(ex);
							if(mCallBack!=null)
								mCallBack.onPostExecute(null);
						}
						}
					};
					mCwFacade.addHttpEvent(event);
				}
				
			}
		}catch(Exception ex){
			CwLog.e(ex);
		}
	}
	
	private ICallBack mCallBack = new ICallBack(){

		@Override
		public void onPostExecute(final Object obj) {
			mHandler.post(new Runnable(){
				
				@Override
				public void run() {
					try{
							mProgressDialog.dismiss();
							String result = (String) obj ;
							// Success means the reply contains a fixed marker text. The new
							// password is re-read from the field and hashed again, then stored
							// with the email already saved in the "MeldeTo_Settings" preferences,
							// so the saved credentials match the new password.
							if(result!=null&&result.contains("成功")){
								Toast.makeText(SettingChangePassword.this, "修改成功", Toast.LENGTH_LONG).show();
								final SharedPreferences sp = getApplicationContext().getSharedPreferences("MeldeTo_Settings",Context.MODE_PRIVATE); 
								String password = EncryptionByMD5.encodeByMD5(mPasswordEt.getText().toString());
								String email = CwSpWrapper.getEmail(sp);
								CwSpWrapper.storeEmailAndPwd(
										sp,
										email,
										password);
								
								finish() ;
							}else{
								Toast.makeText(SettingChangePassword.this, "修改密码失败，您可以再尝试一次", Toast.LENGTH_LONG).show();
							}
					
					}catch(Exception ex){
						CwLog.e(ex);
					}
				}
			});
		}
	};
	
	
	
}
