/*
 * Binds an email and password to the current user through the app's HTTP service. bindEmail checks
 * that all three fields are filled and the passwords match, shows a progress dialog, and queues an
 * IHttpEvent whose onEvent sends the email with an MD5 hash of the password. The reply, or null on
 * error, goes to mCallBack, which posts to mHandler to dismiss the dialog and show the outcome. On
 * success the email and hash are stored in the "MeldeTo_Settings" preferences and on the in-memory
 * user, and the screen closes.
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
import com.meldeto.util.EncryptionByMD5;

public class SettingBindEmail extends CwActivity {

	private EditText mEmailEt, mPasswordEt, mPasswordCheckEt;
	private ProgressDialog mProgressDialog;
	private ImageView mBackBtn;
	private Button mCommit;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.setting_bind_email);

		mEmailEt = (EditText) findViewById(R.id.setting_email_et);
		mPasswordEt = (EditText) findViewById(R.id.setting_password_et);
		mPasswordCheckEt = (EditText) findViewById(R.id.setting_password_check_et);
		mCommit = (Button) findViewById(R.id.setting_bind_email_btn);
		mBackBtn = (ImageView) findViewById(R.id.setting_cancel_btn);
		mBackBtn.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				finish();

			}
		});
		mCommit.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				bindEmail();
			}
		});
	}

	private void bindEmail() {
		try {
			// The checks run in order and stop at the first empty field, so only one prompt shows
			// at a time.
			if (mEmailEt.getText().toString().equals("")) {
				Toast.makeText(SettingBindEmail.this, "请输入邮箱",Toast.LENGTH_LONG).show();
			} else if (mPasswordEt.getText().toString().equals("")) {
				Toast.makeText(SettingBindEmail.this, "请输入密码",Toast.LENGTH_LONG).show();
			} else if (mPasswordCheckEt.getText().toString().equals("")) {
				Toast.makeText(SettingBindEmail.this, "请输入确认密码",Toast.LENGTH_LONG).show();
			} else {
				mProgressDialog = new ProgressDialog(SettingBindEmail.this);
				mProgressDialog.setMessage("绑定中，请稍等");
				// The dialog is shown before the password comparison, so the mismatch branch must
				// dismiss it itself.
				mProgressDialog.show();
				// These final copies let the queued event read the values later, even if the
				// fields are edited meanwhile.
				final String email = mEmailEt.getText().toString();
				final String password = mPasswordEt.getText().toString();
				String passwordCheck = mPasswordCheckEt.getText().toString();
				if (!password.equals(passwordCheck)) {
					Toast.makeText(SettingBindEmail.this, "请确保两次输入的密码相同",Toast.LENGTH_LONG).show();
					mProgressDialog.dismiss();
				} else {
					if (mCwFacade != null) {
						mCwFacade.addHttpEvent(new IHttpEvent.Stub() {
							@Override
							public void onEvent(ICwHttpConnection httpConn)
									throws RemoteException {
								try {
									// The server receives only the MD5 digest, not the typed
									// password.
									String pwMd5 = EncryptionByMD5
											.encodeByMD5(password);
									String res = httpConn.bindEmail(email,
											pwMd5);
									if (mCallBack != null) {
										mCallBack.onPostExecute(res);
									}

								} catch (Exception e) {
									// Any failure, including in hashing, still reports null, so
									// the dialog is dismissed and the failure message shown.
									CwLog.e(e);
									if (mCallBack != null) {
										mCallBack.onPostExecute(null);
									}
								}
							}
						});
					}
				}

			}
		} catch (Exception e) {
			CwLog.e(e);
		}
	}

	private ICallBack mCallBack = new ICallBack() {

		@Override
		public void onPostExecute(final Object obj) {
			// onEvent is a remote callback that may run off the main thread, so all view work is
			// posted through mHandler.
			mHandler.post(new Runnable() {
				@Override
				public void run() {
					try {
						mProgressDialog.dismiss();
						String result = (String) obj;

						// Success depends on a marker substring in the reply. A null reply or any
						// other text keeps the screen open with a prompt to retry.
						if (result != null && result.contains("成功")) {
							Toast.makeText(SettingBindEmail.this, "绑定邮箱成功",Toast.LENGTH_LONG).show();
							SharedPreferences sp = getApplicationContext()
									.getSharedPreferences("MeldeTo_Settings",
											Context.MODE_PRIVATE);

							// The hash is computed again from the current field text rather than
							// reusing the copy sent to the server.
							String password = EncryptionByMD5
									.encodeByMD5(mPasswordEt.getText()
											.toString());
							CwSpWrapper.storeEmailAndPwd(sp, mEmailEt.getText()
									.toString(), password);
							SystemInfos.getInstance().getUserMe()
									.setEmail(mEmailEt.getText().toString());
							finish();
						} else {
							Toast.makeText(
									SettingBindEmail.this,
									"绑定邮箱失败，您可以尝试在绑定一次",Toast.LENGTH_LONG)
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
