/*
 * Runs a signup screen that collects a nickname, a gender and an optional avatar, then registers
 * the device with the server. All view clicks go through one shared listener. The nickname step
 * hides its editor and shows the gender chooser, and the gender step then shows the register
 * button. Registering queues an HTTP event on the inherited mCwFacade, and its reply returns
 * through mCallBack on the UI handler. The avatar flow goes from album or camera to a crop
 * activity, shows a circular copy, writes the square crop to the avatar path and queues an upload
 * whose returned URL lands in mAvatarUrl, which registerNew sends as it stands at that moment.
 */
package com.meldeto.ui.activity.Login;

import android.app.ProgressDialog;
import android.content.ContentResolver;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.RemoteException;
import android.provider.MediaStore;
import android.telephony.TelephonyManager;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.Toast;

import com.meldeto.R;
import com.meldeto.data.SystemInfos;
import com.meldeto.events.ICallBack;
import com.meldeto.service.aidl.ICwFacade;
import com.meldeto.service.aidl.IHttpEvent;
import com.meldeto.service.aidl.http.ICwHttpConnection;
import com.meldeto.ui.activity.CwActivity;
import com.meldeto.util.CwLog;
import com.meldeto.util.UtilFuncs;

import org.json.JSONObject;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * 
 * 新的注册界面
 * 
 */
public class RegisterNewActivity extends CwActivity {

	private static final String LOGTAG = "RegisterNewActivity";

	FrameLayout mRoot;
	ImageView mAvatar;
	ImageView mSetAvatarBtn;
	LinearLayout mNicknameLayout;
	TextView mNickName;
	ImageView mNickNameBtn;
	LinearLayout mGenderLayout;
	ImageView mGender;
	LinearLayout mNewRegiterLayout;
	TextView mStateTv;
	LinearLayout mSetNicknameLayout;
	EditText mNickNameEt;
	ImageView mSetNicknameBtn;
	LinearLayout mChooseGenderLayout;
	ImageView mBoyBtn;
	ImageView mGirlBtn;
	LinearLayout mRegisterLayout;
	Button mEmailLoginBtn;

	/**
	 * Message code handled by cropHandler to show the wait dialog; SAVEFINISH below is handled by
	 * finishHandler.
	 */
	private final int WAITE = 1;
	private final int SAVEFINISH = 2;

	/**
	 * Defaults to boy; registerNew turns true into gender 1 and false into 0.
	 */
	boolean mIsBoy = true;

	/**
	 * Starts empty and is set only from the upload event when the server reply contains the
	 * success marker, so registering before an upload succeeds sends an empty avatar value.
	 */
	private String mAvatarUrl = "";

	/**
	 * Kept so registerNew can cancel a still-running task and so mCallBack can read the error text
	 * of the latest task.
	 */
	private RegisterNewTask mTask;

	// 等待提示框
	private ProgressDialog mProgressDialog;

	// 弹出窗
	private PopupWindow mGetImgDialog;

	// 头像palette
	private Bitmap mBitmap;
	/**
	 * Circle-clipped copy of the cropped avatar made by getRoundedCornerBitmap and shown in
	 * mAvatar through mBmd.
	 */
	private Bitmap mBitmapRound;
	private BitmapDrawable mBmd;

	// 头像图片数据
	private File mFile;

	/**
	 * Request codes for startActivityForResult, matched in onActivityResult; the crop request is
	 * started both after the album decode and after the camera shot.
	 */
	private static final int RESULT_FROM_CONTENT = 1;
	private static final int RESULT_FROM_CROP = 2;
	private static final int RESULT_FROM_CAMERA = 3;

	/**
	 * Upload task started automatically after a crop is saved; it registers an event with the
	 * facade rather than uploading on its own thread.
	 */
	private updateInfoTask mAvatarTask;

	// 上传头像
	private class updateInfoTask extends AsyncTask<ICwFacade, Integer, Boolean> {
		private static final int SENDING = 1;
		private static final int SEND_SUCCESS = 2;
		private static final int SEND_FAILED = 3;
		private int mFlag;
		private String mInfo;

		/**
		 * info is the local path of the saved JPEG avatar and is handed to uploadAvatarPic.
		 */
		public updateInfoTask(String info) {
			mInfo = info;
		}

		@Override
		protected Boolean doInBackground(ICwFacade... params) {
			// The returned value is always false and onPostExecute ignores it, so the upload
			// outcome is seen only through mAvatarUrl and the log line.
			Boolean bret = false;
			try {
				if (params != null) {
					ICwFacade facade = params[0];
					if (facade != null) {
						// The facade later calls onEvent with a connection; the upload and reply
						// parsing happen there, not in doInBackground.
						IHttpEvent event = new IHttpEvent.Stub() {
							@Override
							public void onEvent(ICwHttpConnection httpConn)
									throws RemoteException {
								try {
									String ret = "";
									if (httpConn != null) {
										// A null connection leaves ret empty, so the success check
										// below fails and only the log line runs.
										ret = httpConn.uploadAvatarPic(mInfo);
									}
									// The reply is parsed as JSON and its "data" string becomes
									// the avatar URL; a parse error is caught below and leaves
									// mAvatarUrl unchanged.
									if (ret.contains("成功"))
										mAvatarUrl = new JSONObject(ret).getString("data");
									CwLog.d(true, "[avatar_result]", ret);
								} catch (Exception e) {
									CwLog.e(e);
								}
							}
						};
						facade.addHttpEvent(event);
					}
				}

			} catch (Exception e) {
				CwLog.e(e);
			}
			return bret;
		}

		@Override
		protected void onPostExecute(Boolean result) {

		}

	}

	// 注册
	public class RegisterNewTask extends AsyncTask<ICwFacade, Integer, Boolean> {
		/**
		 * RegisterNewTask holds the registration fields and, like the upload task, only queues an
		 * IHttpEvent; every path through its onEvent ends in a call to mCallBack.onPostExecute,
		 * which decides what the user sees.
		 */
		private final boolean isLog = true;
		private final String tag = "[RegisterNewTask]";
		private ICallBack mCallBack;
		private String imei;
		private String nickname;
		private int gender;
		private String avatar;
		/**
		 * Default message shown when the reply is empty; the branches below overwrite it with
		 * network-related text when the reply or the connection is missing.
		 */
		private String mError = "注册失败，请重试";

		public RegisterNewTask(ICallBack callback, String imei,
				String nickname, String avatar, int gender) {
			mCallBack = callback;
			this.imei = imei;
			this.nickname = nickname;
			this.gender = gender;
			this.avatar = avatar;
		}

		@Override
		protected Boolean doInBackground(ICwFacade... params) {
			Boolean bret = false;
			try {
				if (params != null) {
					// Only the first facade in the varargs array is used.
					ICwFacade facade = params[0];

					IHttpEvent event = new IHttpEvent.Stub() {
						@Override
						public void onEvent(ICwHttpConnection httpConn)
								throws RemoteException {
							try {
								String ret = "";
								if (httpConn != null) {
									ret = httpConn.httpNewRegister(imei,
											nickname, gender, avatar);
									// A null reply goes to the callback as null, which mCallBack
									// treats like an empty reply and shows this updated mError.
									if (ret == null) {
										mError = "注册失败，请检查您的网络状况";
										mCallBack.onPostExecute(ret);
									} else {
										mCallBack.onPostExecute(ret);
									}
								} else {
									// With no connection, ret stays the empty string, so the
									// callback again shows mError.
									mError = "请检查您的网络状况";
									mCallBack.onPostExecute(ret);
								}
							} catch (Exception e) {
								CwLog.e(e);
								// Any exception sends an empty string, so the user sees whatever
								// mError holds at that point, usually the default text.
								mCallBack.onPostExecute("");
							}
						}
					};
					facade.addHttpEvent(event);

				} else {
					// Logged only when the params array itself is null; no callback runs, so the
					// progress dialog stays up.
					CwLog.d(isLog, tag, "doInBackground:mCwFacade is null");
				}

			} catch (Exception e) {
				CwLog.e(e);
			}

			return bret;
		}

		public String getError() {
			return mError;
		}

	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// The layout must be set before initView, because initView looks up every view by id.
		super.onCreate(savedInstanceState);
		setContentView(R.layout.register_new);
		initView();
	}

	public void initView() {
		// Binds each view, routes every click to mClickListener and builds the avatar popup once
		// so showPopupWindow can reuse it; an exception stops binding and leaves later fields
		// null.
		try {
			mRoot = (FrameLayout) findViewById(R.id.register_new_root);
			mAvatar = (ImageView) findViewById(R.id.register_avatar);
			mSetAvatarBtn = (ImageView) findViewById(R.id.register_avatar_btn);
			mNicknameLayout = (LinearLayout) findViewById(R.id.register_nickname_layout);
			mNickName = (TextView) findViewById(R.id.register_nickname_tv);
			mNickNameBtn = (ImageView) findViewById(R.id.register_nickname_btn);
			mGenderLayout = (LinearLayout) findViewById(R.id.register_gender_layout);
			mGender = (ImageView) findViewById(R.id.register_gender_iv);
			mNewRegiterLayout = (LinearLayout) findViewById(R.id.register_new_register_btn);
			mStateTv = (TextView) findViewById(R.id.register_state_tv);
			mSetNicknameLayout = (LinearLayout) findViewById(R.id.register_edit_nickname_layout);
			mNickNameEt = (EditText) findViewById(R.id.register_edit_nickname);
			mSetNicknameBtn = (ImageView) findViewById(R.id.register_edit_nickname_btn);
			mChooseGenderLayout = (LinearLayout) findViewById(R.id.register_choose_gender_layout);
			mBoyBtn = (ImageView) findViewById(R.id.register_gender_boy);
			mGirlBtn = (ImageView) findViewById(R.id.register_gender_girl);
			mRegisterLayout = (LinearLayout) findViewById(R.id.register_new_register_layout);
			mEmailLoginBtn = (Button) findViewById(R.id.register_email_login_btn);

			mEmailLoginBtn.setOnClickListener(mClickListener);
			mBoyBtn.setOnClickListener(mClickListener);
			mGirlBtn.setOnClickListener(mClickListener);
			mSetNicknameBtn.setOnClickListener(mClickListener);
			mNewRegiterLayout.setOnClickListener(mClickListener);
			mNickNameBtn.setOnClickListener(mClickListener);
			mNickName.setOnClickListener(mClickListener);
			mGender.setOnClickListener(mClickListener);
			mAvatar.setOnClickListener(mClickListener);
			mSetAvatarBtn.setOnClickListener(mClickListener);

			initChoseImageDialog();
		} catch (Exception e) {
			CwLog.e(e);
		}
	}

	// 注册
	private void registerNew() {
		try {

			// A still-running earlier task is cancelled before mTask is replaced, so getError in
			// mCallBack reads from the newest task.
			if (mTask != null && mTask.getStatus() == AsyncTask.Status.RUNNING) {
				mTask.cancel(true);
			}

			// Example: mIsBoy true gives 1, false gives 0; the initial 1 is always overwritten.
			int gender = 1;
			if (mIsBoy) {
				gender = 1;
			} else {
				gender = 0;
			}
			// The telephony device id is passed to the server as the imei argument.
			String imei = ((TelephonyManager) getSystemService(TELEPHONY_SERVICE))
					.getDeviceId();

			// Shown until mCallBack dismisses it; setCancelable lets the user close it with back
			// while the request is still pending.
			mProgressDialog = new ProgressDialog(RegisterNewActivity.this);
			mProgressDialog.setMessage("注册中，请稍侯");
			mProgressDialog.setCancelable(true);
			mProgressDialog.show();
			mTask = new RegisterNewTask(mCallBack, imei, mNickName.getText()
					.toString(), mAvatarUrl, gender);
			// mCwFacade is inherited from CwActivity and is wrapped in a one-element array for
			// doInBackground.
			mTask.execute(new ICwFacade[] { mCwFacade });

		} catch (Exception e) {
			CwLog.e(e);
		}
	}

	// 设置昵称
	private void setNickname() {
		try {
			// Example: editor and label both empty shows the toast and stays on this step; editor
			// "Ann" copies it to the label; editor empty with label "Ann" keeps the label and
			// moves on.
			if (mNickNameEt.getText().toString().equals("")
					&& mNickName.getText().toString().equals("")) {
				Toast.makeText(RegisterNewActivity.this, "请输入用户昵称",
						Toast.LENGTH_LONG).show();
			} else {
				if (!mNickNameEt.getText().toString().equals("")) {
					mNickName.setText(mNickNameEt.getText());
				} else {
					mNickName.setText(mNickName.getText());
				}

				// 动画
				Animation animation = AnimationUtils.loadAnimation(
						RegisterNewActivity.this, R.anim.register_new_dismiss);
				// When the dismiss animation on mRegisterLayout ends, the nickname editor is
				// removed and the gender chooser takes its place.
				animation.setAnimationListener(new Animation.AnimationListener() {

					@Override
					public void onAnimationStart(Animation arg0) {
					}

					@Override
					public void onAnimationRepeat(Animation arg0) {
					}

					@Override
					public void onAnimationEnd(Animation arg0) {
						mSetNicknameLayout.setVisibility(View.GONE);
						mChooseGenderLayout.setVisibility(View.VISIBLE);
					}
				});
				Animation animationShow = AnimationUtils.loadAnimation(
						RegisterNewActivity.this, R.anim.register_new_show);
				// setFillAfter keeps the nickname row in the show animation's end state after it
				// finishes, since no visibility change is made for it here.
				animationShow.setFillAfter(true);
				mNicknameLayout.startAnimation(animationShow);
				mRegisterLayout.startAnimation(animation);
			}

		} catch (Exception e) {
			CwLog.e(e);
		}
	}

	// 设置性别
	private void setGender(boolean isBoy) {
		try {
			// Stored for registerNew; the icon below shows the choice in the summary row.
			mIsBoy = isBoy;
			if (isBoy) {
				mGender.setImageResource(R.drawable.register_new_boy_icon);
			} else {
				mGender.setImageResource(R.drawable.register_new_girl_icon);
			}

			// 动画
			Animation animation = AnimationUtils.loadAnimation(
					RegisterNewActivity.this, R.anim.register_new_dismiss);
			// After the dismiss animation, the gender chooser is swapped for the register button,
			// which is the last step.
			animation.setAnimationListener(new Animation.AnimationListener() {

				@Override
				public void onAnimationStart(Animation arg0) {
				}

				@Override
				public void onAnimationRepeat(Animation arg0) {
				}

				@Override
				public void onAnimationEnd(Animation arg0) {
					mChooseGenderLayout.setVisibility(View.GONE);
					mNewRegiterLayout.setVisibility(View.VISIBLE);
				}
			});

			Animation animationShow = AnimationUtils.loadAnimation(
					RegisterNewActivity.this, R.anim.register_new_show);
			animationShow.setFillAfter(true);
			mGenderLayout.startAnimation(animationShow);
			mRegisterLayout.startAnimation(animation);
		} catch (Exception e) {
			CwLog.e(e);
		}
	}

	private View.OnClickListener mClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			// Dispatches on view id; several ids share a case where the avatar image and its
			// button, or the nickname label and its button, do the same thing.
			switch (v.getId()) {
			case R.id.register_email_login_btn:
				Intent intent = new Intent(RegisterNewActivity.this, LoginActivity.class);
				// CLEAR_TOP with SINGLE_TOP reuses a LoginActivity already in the back stack and
				// removes the activities above it, this one included.
				intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP|Intent.FLAG_ACTIVITY_SINGLE_TOP);
				startActivity(intent);
				break;
			case R.id.register_avatar:
			case R.id.register_avatar_btn:
				showPopupWindow();
				break;
			case R.id.register_gender_boy:
				// 男
				setGender(true);
				break;
			case R.id.register_gender_girl:
				// 女
				setGender(false);
				break;
			case R.id.register_new_register_btn:
				// 注册
				registerNew();
				break;
			case R.id.register_edit_nickname_btn:
				// 设置用户昵称
				setNickname();
				break;
			// Reopens the nickname step: the editor is cleared, the summary row is INVISIBLE so it
			// keeps its space, and the later steps are hidden.
			case R.id.register_nickname_btn:
			case R.id.register_nickname_tv:
				// 设置用户昵称
				mNickNameEt.setText("");
				mNicknameLayout.setVisibility(View.INVISIBLE);
				mSetNicknameLayout.setVisibility(View.VISIBLE);
				mNewRegiterLayout.setVisibility(View.GONE);
				mChooseGenderLayout.setVisibility(View.GONE);
				break;
			// Reopens the gender step; the register button stays hidden until a gender is picked
			// again.
			case R.id.register_gender_iv:
				// 设置性别
				mNickNameEt.setText("");
				mGenderLayout.setVisibility(View.INVISIBLE);
				mSetNicknameLayout.setVisibility(View.GONE);
				mChooseGenderLayout.setVisibility(View.VISIBLE);
				mNewRegiterLayout.setVisibility(View.GONE);
				break;
			}
		}
	};
	/**
	 * Called from the HTTP event thread, so all UI work is posted to the inherited mHandler. A
	 * null or empty reply shows mTask.getError(); a reply containing the success marker opens
	 * LoginAnim and finishes; any other non-empty reply is only logged after the dialog is
	 * dismissed.
	 */
	private ICallBack mCallBack = new ICallBack() {

		@Override
		public void onPostExecute(final Object obj) {
			mHandler.post(new Runnable() {

				@Override
				public void run() {
					try {
						mProgressDialog.dismiss();
						String res = (String) obj;
						if (res == null || res.length() == 0) {
							Toast.makeText(RegisterNewActivity.this,
									mTask.getError(), Toast.LENGTH_LONG).show();
						} else {
							if (res.contains("成功")) {
								Intent loginIntent = new Intent();
								loginIntent.setClass(RegisterNewActivity.this,
										LoginAnim.class);
								loginIntent.putExtra("imei", "imei");
								// NEW_TASK with SINGLE_TOP starts LoginAnim, and finish() then
								// removes this screen.
								loginIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK|Intent.FLAG_ACTIVITY_SINGLE_TOP);
								startActivity(loginIntent);
								finish();
							}
							CwLog.d(true, "new_register_return", res);
						}
					} catch (Exception e) {
						CwLog.e(e);
					}
				}
			});
		}
	};

	/************************ 更换头像 ***********************/
	private Handler cropHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			// Each WAITE builds a fresh dialog and replaces mProgressDialog, which finishHandler
			// dismisses on SAVEFINISH.
			case WAITE:
				mProgressDialog = new ProgressDialog(RegisterNewActivity.this);
				mProgressDialog.setMessage("请稍等");
				mProgressDialog.show();
				break;
			}
		}
	};

	private Handler finishHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			// The wait dialog is dismissed first; if saveBitmap failed, mFile is null and no crop
			// starts.
			if (msg.what == SAVEFINISH) {
				mProgressDialog.dismiss();
				if (mFile == null)
					return;
				// Asks for a square 200 by 200 crop; return-data makes the crop activity put the
				// bitmap in the "data" extra, which the RESULT_FROM_CROP branch reads.
				Intent intent = new Intent("com.android.camera.action.CROP");
				intent.setDataAndType(Uri.fromFile(mFile), "image/*");
				intent.putExtra("crop", "true");
				intent.putExtra("aspectX", 1);
				intent.putExtra("aspectY", 1);
				intent.putExtra("outputX", 200);
				intent.putExtra("outputY", 200);
				intent.putExtra("noFaceDetection", true);
				intent.putExtra("return-data", true);
				startActivityForResult(intent, RESULT_FROM_CROP);
			}
		}
	};

	// 初始化弹窗
	private void initChoseImageDialog() {
		// The popup view is inflated once, full width and content height; each of its buttons
		// dismisses it before acting.
		View mAvatarDialog = LayoutInflater.from(RegisterNewActivity.this)
				.inflate(R.layout.letter_dialog_background, null);
		mGetImgDialog = new PopupWindow(mAvatarDialog,
				ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		View photoBtn = mAvatarDialog.findViewById(R.id.avatar_take_photo);
		View albumBtn = mAvatarDialog.findViewById(R.id.avatar_album);
		View cancelBtn = mAvatarDialog.findViewById(R.id.letter_dialog_cancle);
		TextView title = (TextView) mAvatarDialog.findViewById(R.id.title);
		title.setText("上传您的头像，方便对方更好找到你");
		photoBtn.setOnClickListener(new android.view.View.OnClickListener() {
			@Override
			public void onClick(View v) {
				mGetImgDialog.dismiss();
				Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
				// The camera writes its full image to the fixed CwAvatar.png under the local file
				// path; the camera result branch reads that same file, and saveBitmap also writes
				// to it.
				File photo = new File(SystemInfos.getInstance()
						.getLocalFilePath(), "CwAvatar.png");
				Uri uri = Uri.fromFile(photo);
				intent.putExtra(MediaStore.EXTRA_OUTPUT, uri);
				startActivityForResult(intent, RESULT_FROM_CAMERA);
			}
		});
		albumBtn.setOnClickListener(new android.view.View.OnClickListener() {
			@Override
			public void onClick(View v) {
				mGetImgDialog.dismiss();
				Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
				intent.setType("image/*");
				startActivityForResult(intent, RESULT_FROM_CONTENT);
			}
		});
		cancelBtn.setOnClickListener(new android.view.View.OnClickListener() {
			@Override
			public void onClick(View v) {
				mGetImgDialog.dismiss();
			}
		});
	}

	private void showPopupWindow() {
		// The guard stops a second show while the popup is open; it slides up at the bottom of
		// mRoot.
		if (!mGetImgDialog.isShowing()) {
			mGetImgDialog.setAnimationStyle(R.style.PopupAnimation);
			mGetImgDialog.update();
			mGetImgDialog.showAtLocation(mRoot, Gravity.BOTTOM, 0, 0);
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Album results are decoded and saved before cropping, camera results go straight to
		// cropping, and crop results are shown, saved and uploaded.
		switch (requestCode) {
		case RESULT_FROM_CONTENT:
			if (data != null) {
				try {
					// 获得图片的uri
					ContentResolver resolver = getContentResolver();
					Uri uri = data.getData();

					// 解码图片
					BitmapFactory.Options opt = new BitmapFactory.Options();
					// inSampleSize 2 halves each side, e.g. a 2000 by 1500 image decodes as 1000
					// by 750, a quarter of the pixels.
					opt.inSampleSize = 2;
					InputStream in = resolver.openInputStream(uri);
					try {
						mBitmap = BitmapFactory.decodeStream(in, null, opt);
					} finally {
						if (in != null)
							in.close();
					}
					if (mBitmap == null) {
						CwLog.d(true, LOGTAG, "[onActivityResult] decode failed");
						// break leaves the switch, so a picture that cannot be decoded starts no
						// crop.
						break;
					}

					// WAITE shows the wait dialog and SAVEFINISH starts the crop. They are sent
					// in that order from the same thread, so the dialog exists before
					// finishHandler dismisses it.
					new Thread() {
						@Override
						public void run() {
							Message msg = new Message();
							msg.what = WAITE;
							cropHandler.sendMessage(msg);
							try {
								// The PNG is written on this worker thread; on failure mFile is
								// set to null so finishHandler skips the crop.
								mFile = saveBitmap(mBitmap);
							} catch (IOException e) {
								CwLog.e(e, LOGTAG, "");
								mFile = null;
							}
							Message msg2 = new Message();
							msg2.what = SAVEFINISH;
							finishHandler.sendMessage(msg2);
						}
					}.start();

				} catch (Exception e) {
					Toast.makeText(this, "MIUI的自带图库无法打开裁剪程序",
							Toast.LENGTH_SHORT).show();
					CwLog.e(e, LOGTAG, "[onActivityResult]");
				}
			}
			break;
		case RESULT_FROM_CROP:
			if (data != null) {
				try {
					Bundle bundle = data.getExtras();
					// The cropped square comes back in the "data" extra; a missing extra throws
					// and falls to the catch below.
					mBitmap = (Bitmap) bundle.getParcelable("data");
					mBitmapRound = getRoundedCornerBitmap(mBitmap);
					mBmd = new BitmapDrawable(mBitmapRound);
					mAvatar.setImageDrawable(mBmd);

					// The file path comes from the user's own id; the square bitmap, not the
					// rounded one, is written there.
					String path = UtilFuncs.encodeAvatarPath(SystemInfos
							.getInstance().getMyId());
					File avatar = new File(path);
					try {
						// A failure here is only logged, because opening the FileOutputStream
						// below can still create the file.
						avatar.createNewFile();
					} catch (IOException e) {
						CwLog.e(e, LOGTAG, "[onActivityResult:avatar]");
					}
					FileOutputStream out = null;
					try {
						out = new FileOutputStream(avatar);
					} catch (FileNotFoundException e) {
						CwLog.e(e, LOGTAG, "[onActivityResult:out]");
					}
					// If the stream could not be opened, break skips the write and the upload.
					if (out == null)
						break;
					try {
						// JPEG at quality 100 is written, and the stream is closed in finally even
						// when flush fails.
						mBitmap.compress(Bitmap.CompressFormat.JPEG, 100, out);
						out.flush();
					} catch (IOException e) {
						CwLog.e(e, LOGTAG, "[onActivityResult:out.flush]");
					} finally {
						try {
							out.close();
						} catch (IOException e) {
							CwLog.e(e, LOGTAG, "[onActivityResult:out.close]");
						}
					}
					// 自动触发上传头像
					mAvatarTask = new updateInfoTask(path);
					// The upload is queued only when the facade is available; otherwise the avatar
					// is saved locally but mAvatarUrl stays unchanged.
					if (mCwFacade != null)
						mAvatarTask.execute(new ICwFacade[] { mCwFacade });

				} catch (Exception e) {
					Toast.makeText(this, "MIUI的自带图库无法打开裁剪程序",
							Toast.LENGTH_SHORT).show();
					CwLog.e(e, LOGTAG, "[onActivityResult]");
				}
			}
			break;
		case RESULT_FROM_CAMERA:
			try {
				// A cancelled or failed capture starts no crop.
				if (resultCode != RESULT_OK) {
					break;
				}
				// Same fixed file the camera intent was told to write, so the crop works on the
				// photo just taken.
				File photo = new File(SystemInfos.getInstance()
						.getLocalFilePath(), "CwAvatar.png");
				Intent intent = new Intent("com.android.camera.action.CROP");
				intent.setDataAndType(Uri.fromFile(photo), "image/*");
				intent.putExtra("crop", "true");
				intent.putExtra("aspectX", 1);
				intent.putExtra("aspectY", 1);
				intent.putExtra("outputX", 200);
				intent.putExtra("outputY", 200);
				intent.putExtra("noFaceDetection", true);
				intent.putExtra("return-data", true);
				startActivityForResult(intent, RESULT_FROM_CROP);
			} catch (Exception e) {
				Toast.makeText(this, "MIUI的自带图库无法打开裁剪程序",
						Toast.LENGTH_SHORT).show();
				CwLog.e(e, LOGTAG, "[onActivityResult]");
			}
			break;
		}
	}

	/**
	 * Overwrites the shared CwAvatar.png with a lossless PNG of the bitmap and returns that file;
	 * IO errors reach the caller, and the stream is closed even if compress or flush throws.
	 */
	private File saveBitmap(Bitmap myBitmap) throws IOException {
		File photo = new File(SystemInfos.getInstance().getLocalFilePath(),
				"CwAvatar.png");
		photo.createNewFile();
		FileOutputStream out = new FileOutputStream(photo);
		try {
			myBitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
			out.flush();
		} finally {
			out.close();
		}
		return photo;
	}

	/**
	 * Draws the whole source scaled into a rectangle 10 pixels smaller on each side, clipped to
	 * the largest centred circle, and returns null on any exception; e.g. a 200 by 200 input gives
	 * a 190 by 190 output with radius 95 centred at (94.5, 94.5), while a side of 10 pixels or
	 * less makes createBitmap throw and returns null.
	 */
	public static Bitmap getRoundedCornerBitmap(Bitmap bitmap) {
		Bitmap output = null;
		try {
			int width = bitmap.getWidth() - 10;
			int height = bitmap.getHeight() - 10;
			output = Bitmap.createBitmap(width, height,
					Bitmap.Config.ARGB_8888);
			Canvas canvas = new Canvas(output);
			Path path = new Path();
			float radius = Math.min((float) width, (float) height) / 2.0F;
			path.addCircle((width - 1.0F) / 2.0F, (height - 1.0F) / 2.0F, radius,
					Path.Direction.CCW);
			canvas.clipPath(path);
			canvas.drawBitmap(bitmap, new Rect(0, 0, bitmap.getWidth(),
					bitmap.getHeight()), new Rect(0, 0, width, height), null);
		} catch (Exception e) {
			CwLog.e(e);
			output = null;
		}
		return output;
	}
}
