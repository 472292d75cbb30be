/*
 * Lets the user change the email bound to the account. The commit button runs bindEmail, which
 * rejects an empty field, shows a progress dialog and queues an IHttpEvent on mCwFacade. When that
 * event runs, it calls rebindEmail on the supplied connection and passes the reply to mCallBack,
 * or null on any exception. The callback posts its work to mHandler, which dismisses the dialog
 * and acts on the result. A successful reply saves the new email with the stored password, updates
 * the current user and closes the screen.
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
import com.meldeto.data.SystemInfos;
import com.meldeto.events.ICallBack;
import com.meldeto.service.aidl.IHttpEvent;
import com.meldeto.service.aidl.http.ICwHttpConnection;
import com.meldeto.service.cwhttp.CwSpWrapper;
import com.meldeto.ui.activity.CwActivity;
import com.meldeto.util.CwLog;

/**
 * 更改绑定邮箱
 * 
 */
public class SettingRebindEmail extends CwActivity {

	private EditText mEmailEt;
	private ImageView mBackBtn;
	private Button mCommit;
	private ProgressDialog mProgressDialog;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.setting_rebind_email);

		mEmailEt = (EditText) findViewById(R.id.setting_email_et);
		mCommit = (Button) findViewById(R.id.setting_bind_email_btn);
		mBackBtn = (ImageView) findViewById(R.id.setting_cancel_btn);

		mBackBtn.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				SettingRebindEmail.this.finish();
			}
		});

		mCommit.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				bindEmail();
			}
		});
	}

	/**
	 * 绑定邮箱，调用http接口
	 */
	private void bindEmail() {
		try {
			if (mEmailEt.getText().toString().equals("")) {
				Toast.makeText(this, "请输入邮箱", Toast.LENGTH_LONG).show();
			} else {
				mProgressDialog = new ProgressDialog(this);
				mProgressDialog.setMessage("绑定中，请稍等");
				mProgressDialog.show();
				final String email = mEmailEt.getText().toString();
				if (mCwFacade != null) {
					IHttpEvent event = new IHttpEvent.Stub() {
						@Override
						public void onEvent(ICwHttpConnection httpConn)
								throws RemoteException {
							try {
								// Runs when the facade processes the queued event, not during the
								// click; any exception becomes a null result, so the callback
								// still dismisses the dialog and shows the failure toast.
								String res = httpConn.rebindEmail(email);
								if (mCallBack != null) {
									mCallBack.onPostExecute(res);
								}
							} catch (Exception e) {
								CwLog.e(e);
								if (mCallBack != null) {
									mCallBack.onPostExecute(null);
								}
							}
						}
					};
					mCwFacade.addHttpEvent(event);
				}
			}
		} catch (Exception e) {
			CwLog.e(e);
		}
	}

	private ICallBack mCallBack = new ICallBack() {

		@Override
		public void onPostExecute(final Object obj) {
			// onPostExecute may be called from the HTTP event's thread, so the dialog and toast
			// work is posted through mHandler.
			mHandler.post(new Runnable() {

				@Override
				public void run() {
					try {
						mProgressDialog.dismiss();
						String result = (String) obj;
						// Success is judged only by the reply text containing 成功; a null reply or
						// any other text takes the failure branch and leaves the screen open for
						// another try.
						if (result != null && result.contains("成功")) {
							Toast.makeText(SettingRebindEmail.this, "绑定邮箱成功",
									Toast.LENGTH_LONG).show();
							
							///////////////
							//   保存用户帐号密码   //
							//////////////
							// private mode: readable and writeable by this app only
							SharedPreferences sp = getApplicationContext()
					.getSharedPreferences("MeldeTo_Settings", Context.MODE_PRIVATE);
							// The current password is read back first, so storeEmailAndPwd
							// replaces only the email and keeps the saved password.
							String pwd = CwSpWrapper.getPassWord(sp);
							CwSpWrapper.storeEmailAndPwd(sp, mEmailEt.getText()
							.toString(), pwd);
							SystemInfos.getInstance().getUserMe()
									.setEmail(mEmailEt.getText().toString());
							SettingRebindEmail.this.finish();
						} else {
							Toast.makeText(SettingRebindEmail.this,
									"绑定邮箱失败，您可以尝试在绑定一次", Toast.LENGTH_LONG)
									.show();
						}
					} catch (Exception e) {
						CwLog.e(e);
					}
				}
			});
		}
	};
}
