/*
 * Shows the email already bound to the current user and offers two ways forward: rebinding through
 * SettingRebindEmail or changing the password through SettingChangePassword. Each of these, like
 * the back button, finishes this screen, so returning from the next screen skips it.
 */
package com.meldeto.ui.activity.setting;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.meldeto.R;
import com.meldeto.data.SystemInfos;
import com.meldeto.ui.activity.CwActivity;

public class SettingBindEmail2 extends CwActivity {

	private TextView mEmailEt;
	private ProgressDialog mProgressDialog;
	private ImageView mBackBtn;
	private Button mCommit, mChangePassword;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.setting_bind_email_2);

		mEmailEt = (TextView) findViewById(R.id.setting_email_et);
		// The email is read from the in-memory user, which SettingBindEmail updates after a
		// successful bind.
		mEmailEt.setText(SystemInfos.getInstance().getUserMe().getEmail());
		mCommit = (Button) findViewById(R.id.setting_bind_email_btn);
		mChangePassword = (Button) findViewById(R.id.setting_change_password);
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
				Intent intent = new Intent(SettingBindEmail2.this,
						SettingRebindEmail.class);
				startActivity(intent);
				// Finishing after the launch keeps this screen off the back stack.
				finish();
			}
		});
		mChangePassword.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent intent = new Intent(SettingBindEmail2.this,
						SettingChangePassword.class);
				startActivity(intent);
				finish();
			}
		});
	}

}
