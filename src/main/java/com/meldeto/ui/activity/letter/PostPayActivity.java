/*
 * Collects a payment account and a mobile number, requires a consent checkbox, and then submits
 * the letter and the purchase details. Submitting queues an HTTP event on mCwFacade. That event
 * first publishes the letter and parses the JSON reply into a LoveLetterModel, which is applied to
 * mLetter. It then queues a database event that stores mLetter locally and moves the captured
 * image. Finally it sends the account, the mobile number, the letter's dynamic id and the taobao
 * id. On success the screen returns RESULT_OK and closes. The progress dialog opened at the start
 * of commit is dismissed on every path except a failure to queue the event.
 */
package com.meldeto.ui.activity.letter;

import android.app.ProgressDialog;
import android.os.Bundle;
import android.os.RemoteException;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.meldeto.R;
import com.meldeto.data.SystemInfos;
import com.meldeto.model.ugc.LoveLetterModel;
import com.meldeto.service.aidl.IDBEvent;
import com.meldeto.service.aidl.IDataBaseProcessor;
import com.meldeto.service.aidl.IHttpEvent;
import com.meldeto.service.aidl.http.ICwHttpConnection;
import com.meldeto.ui.Home.DynamicItem;
import com.meldeto.ui.activity.CwActivity;
import com.meldeto.util.CwLog;
import com.umeng.analytics.MobclickAgent;

import java.io.File;

import org.json.JSONException;
import org.json.JSONObject;

public class PostPayActivity extends CwActivity {
	private EditText mAccount;
	private EditText mMobile;
	private CheckBox mCheckBox;
	private ImageView mBackBtn;
	private TextView mCommitBtn;
	private ImageView mCommit;
	
	private String mLastCaptureImagePath;
	private String title;
	private String content;
	private String gid;
	private DynamicItem mLetter;
	private int state;
	private ProgressDialog mProgressDialog;
	private int mTaobaoId;

	@Override
	public void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);

		setContentView(R.layout.post_pay);

		// A missing "taobao_id" defaults to 0; the other extras are read through getExtras(),
		// which must be non-null.
		mTaobaoId = getIntent().getIntExtra("taobao_id", 0);
		state = getIntent().getExtras().getInt("state");
		mLastCaptureImagePath = getIntent().getExtras().getString("image_path");
		title = getIntent().getExtras().getString("title");
		content = getIntent().getExtras().getString("content");
		gid = getIntent().getExtras().getString("gid");
		mLetter = getIntent().getExtras().getParcelable("letter");

		mAccount = (EditText) findViewById(R.id.post_pay_alipay_account);
		mBackBtn = (ImageView) findViewById(R.id.post_pay_back);
		mMobile = (EditText) findViewById(R.id.post_pay_mobile);
		mCommitBtn = (TextView) findViewById(R.id.post_pay_commit);
		mCheckBox = (CheckBox) findViewById(R.id.post_pay_check);
		mCommit = (ImageView)findViewById(R.id.post_pay_commit_imageview);
		mCommit.setOnClickListener(mOnClick);
		mBackBtn.setOnClickListener(mOnClick);
		mCommitBtn.setOnClickListener(mOnClick);
		
		// Records an analytics event on each creation of this screen.
		MobclickAgent.onEvent(this, "AFTER_TAOBAO"); 
	}
	
	private void commit(){
		try{
			// A new dialog is created and shown before validation, so every failed check below has
			// to dismiss it itself.
			mProgressDialog = new ProgressDialog(PostPayActivity.this);

			mProgressDialog.setMessage("提交请求中，请稍侯");
			mProgressDialog.setCancelable(true);
			mProgressDialog.show();

			final String account = mAccount.getText().toString();
			final String mobile = mMobile.getText().toString();

			// Checks run in order (account, then mobile, then checkbox), and only the first
			// failure is reported. Only an exactly empty string is rejected, so whitespace passes.
			if ("".equals(account)) {
				Toast.makeText(PostPayActivity.this, "支付宝账号不能为空",
						Toast.LENGTH_LONG).show();
				mProgressDialog.dismiss();
			} else if ("".equals(mobile)) {
				Toast.makeText(PostPayActivity.this, "联系方式不能为空",
						Toast.LENGTH_LONG).show();
				mProgressDialog.dismiss();
			} else if (!mCheckBox.isChecked()) {
				Toast.makeText(PostPayActivity.this, "请勾选授权选项",
						Toast.LENGTH_LONG).show();
				mProgressDialog.dismiss();
			} else {
				try {
					// The network work runs later, when mCwFacade invokes onEvent with a
					// connection; commit returns as soon as the event is queued.
					IHttpEvent httpEvent = new IHttpEvent.Stub() {

						@Override
						public void onEvent(ICwHttpConnection http)
								throws RemoteException {

							// 发送给网络,并获取从服务器返回的参数
							String mServerMessage = http.pubLoveLetter(
									title, content, gid, state,
									mLastCaptureImagePath);
							// A null reply from pubLoveLetter counts as a send failure.
							if (mServerMessage == null) {
								Toast.makeText(PostPayActivity.this, "发送失败，请重试",
										Toast.LENGTH_LONG).show();
								runOnUiThread(new Runnable() {

									@Override
									public void run() {
										mProgressDialog.dismiss();
									}
								});
							} else if (mServerMessage.contains("成功")) {
								// 本次发送成功后需要把该信息存入数据，并展示在主页面中，这就需要将这个model存在数据库中

								try {
									// The reply is parsed as a JSON object, and its "data" string
									// is turned into the letter model.
									JSONObject jso = new JSONObject(
											mServerMessage);
									String data = jso.getString("data");
									final LoveLetterModel llModel = LoveLetterModel
											.loveLetterModel(data);
									// A null model stops the flow before anything is saved or the
									// taobao details are sent.
									if (llModel == null) {
										Toast.makeText(PostPayActivity.this,
												"发送失败，请重试", Toast.LENGTH_LONG)
												.show();
										runOnUiThread(new Runnable() {

											@Override
											public void run() {
												mProgressDialog.dismiss();

											}
										});
										
										return;
									}

									// mLetter is passed to the model's toDynamicItem. It is this
									// mLetter that gets stored and whose dynamic id is sent below.
									llModel.toDynamicItem(mLetter);

									// 状态为 8 时按草稿保存
									if (state == 8) {
										saveLetterToLocal(true);
									} else {
										saveLetterToLocal(false);
									}
								} catch (JSONException e) {
									// A JSON error is only printed. Flow still goes on to the
									// taobao submission with mLetter as it stands.
									e.printStackTrace();
								}

								// 调用指定的http接口 用于 提交淘宝信息
								String taobao_info = "";
								// This runs right after the database event is queued. It uses the
								// dynamic id that mLetter holds at this point.
								taobao_info = http.sendTaobaoLetter(account,
										mobile,
										mLetter.getDynamicId(),
										mTaobaoId);
								CwLog.d(true,"taobao_info",taobao_info);
								// A null reply, or one without the success marker, is a failure;
								// the form stays open so the user can retry.
								if(taobao_info!=null && taobao_info.contains("成功")){
									//成功;
									Toast.makeText(PostPayActivity.this,
											"您已提交成功", Toast.LENGTH_LONG)
											.show();
									MobclickAgent.onEvent(PostPayActivity.this, "COMMIT_TAOBAO"); 
									
									// RESULT_OK tells LetterTaobaoView to finish as well.
									runOnUiThread(new Runnable() {

										@Override
										public void run() {	
											setResult(RESULT_OK);
											finish();
										}
									});
									
								} else {
									Toast.makeText(PostPayActivity.this,
											"提交失败，请重试", Toast.LENGTH_LONG)
											.show();
								}
								// Reached on both outcomes of the taobao submission, so the dialog
								// is always dismissed here.
								runOnUiThread(new Runnable() {

									@Override
									public void run() {
										mProgressDialog
												.dismiss();

									}
								});

							} else {
								// A reply without the success marker is treated like a null reply.
								Toast.makeText(PostPayActivity.this, "发送失败，请重试",
										Toast.LENGTH_LONG).show();
								runOnUiThread(new Runnable() {

									@Override
									public void run() {
										mProgressDialog.dismiss();

									}
								});
							}
						}

					};
					try {
						// A RemoteException while queuing is only logged.
						mCwFacade.addHttpEvent(httpEvent);
					} catch (RemoteException e) {
						CwLog.e(e);
					}

				} catch (Exception e) {
					CwLog.e(e);
				}

			}
		} catch(Exception e){
			CwLog.e(e);
		}
	}
	
	/**
	 * Both commit views share one path. Back closes without setting a result, so LetterTaobaoView
	 * stays open.
	 */
	private View.OnClickListener mOnClick = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			switch (v.getId()) {
			case R.id.post_pay_commit_imageview:
			case R.id.post_pay_commit:
				commit();
				break;
			case R.id.post_pay_back:
				finish();
				break;
			}
		}
	};
	
	/**
	 * Queues a database event on mCwFacade that replaces any stored copy of mLetter and moves the
	 * captured image into the letter image directory.
	 */
	private void saveLetterToLocal(final boolean isDraft) {
		try {
			IDBEvent dbEvent = new IDBEvent.Stub() {
				@Override
				public void onEvent(IDataBaseProcessor db)
						throws RemoteException {
					// A dynamic id of -1 means there is no stored row. Otherwise the old row is
					// deleted first, so the insert below does not leave two copies.
					if (mLetter.getDynamicId() != -1) {
						db.deleteDynamicItem(mLetter.getDynamicId());
					}
					// 把本地图片移到信件图片目录
					String bgUrl = mLetter.getLargePicUrl();
					// Takes the text after the last slash, so ".../x/pic.jpg" gives "pic.jpg".
					// With no slash, lastIndexOf returns -1 and the whole URL is used.
					String fileName = bgUrl.substring(bgUrl.lastIndexOf("/") + 1);
					String bgFilePath = SystemInfos.getInstance()
							.getmLocalLetterImages() + File.separator + fileName;
					renameFile(mLastCaptureImagePath, bgFilePath);
					db.insertDynamic(mLetter);
				}
			};
			mCwFacade.addDBEvent(dbEvent);
		} catch (Exception e) {
			CwLog.e(e);
		}
	}

	/**
	 * Moves the file only when the source exists and the target does not. An existing target is
	 * kept, and in that case the source is left where it is.
	 */
	private void renameFile(String oldPath, String newPath) {
		try {
			File oldfile = new File(oldPath);
			File newfile = new File(newPath);
			if (oldfile.exists() && !newfile.exists()) { // 如果旧文件存在且新文件不存在
				oldfile.renameTo(newfile);
			}
		} catch (Exception e) {
			CwLog.e(e);
		}
	}
}
