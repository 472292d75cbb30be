/*
 * Collects an email and a password, checks that neither is empty, and hands the pair to LoginAnim
 * with startActivityForResult. onActivityResult then either opens MainScreen and closes this
 * screen, or shows the message LoginAnim sent back. Exceptions in these steps are logged through
 * CwLog instead of closing the screen.
 */
package com.meldeto.ui.activity.Login;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.meldeto.R;
import com.meldeto.ui.activity.MainScreen;
import com.meldeto.util.CwLog;

/**
 * E-mail and password sign-in. LoginAnim does the login with the pair; on success MainScreen opens,
 * on failure the server's message shows here.
 */
public class LoginActivity extends Activity {
	/**
	 * Ties LoginAnim's result back to this screen; onActivityResult ignores any other request
	 * code.
	 */
	private static final int REQUEST_LOGIN = 1;

	private EditText mEmailEt;
	private EditText mPasswordEt;
	private TextView mErrorTv;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		try {
			setContentView(R.layout.login);
			mEmailEt = (EditText) findViewById(R.id.edit_text_user_name);
			mPasswordEt = (EditText) findViewById(R.id.editText_loginPassWord);
			mErrorTv = (TextView) findViewById(R.id.login_error_tip);
			Button loginBtn = (Button) findViewById(R.id.btn_login);
			loginBtn.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					login();
				}
			});
		} catch (Exception e) {
			CwLog.e(e);
		}
	}

	private void login() {
		try {
			// The email is trimmed, so a field of only spaces counts as empty; the password is
			// sent exactly as typed, spaces included.
			String email = mEmailEt.getText().toString().trim();
			String password = mPasswordEt.getText().toString();
			// LoginTask sends nothing for an empty field, so that is caught here.
			if (email.length() == 0) {
				showError(getString(R.string.login_account_tip));
			} else if (password.length() == 0) {
				showError(getString(R.string.login_password_tip));
			} else {
				// Clears an error left by an earlier attempt before the new one starts.
				mErrorTv.setVisibility(View.GONE);
				Intent intent = new Intent(this, LoginAnim.class);
				intent.putExtra("email", email);
				intent.putExtra("password", password);
				startActivityForResult(intent, REQUEST_LOGIN);
			}
		} catch (Exception e) {
			CwLog.e(e);
		}
	}

	private void showError(String msg) {
		mErrorTv.setText(msg);
		mErrorTv.setVisibility(View.VISIBLE);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		try {
			if (requestCode != REQUEST_LOGIN) {
				return;
			}
			if (resultCode == LoginAnim.LOGIN_SUCCESS) {
				Intent intent = new Intent(this, MainScreen.class);
				// CLEAR_TOP with SINGLE_TOP reuses a MainScreen already in the task and drops the
				// screens above it; finish() then removes this screen so Back does not return to
				// the login form.
				intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
				startActivity(intent);
				finish();
			} else if (resultCode == LoginAnim.LOGIN_FAILED && data != null) {
				showError(data.getStringExtra("message"));
			}
		} catch (Exception e) {
			CwLog.e(e);
		}
	}
}
