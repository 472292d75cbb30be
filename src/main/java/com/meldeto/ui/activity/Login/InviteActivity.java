/*
 * Runs the invite screen, where the user enters a partner's email address and sends a pairing
 * request, and lets the user choose an avatar picture from the camera or an album. A commit click
 * checks the address and starts PairSignalAsyncTask. The task shows a progress dialog and
 * registers an IHttpEvent with the service facade. When the facade calls that event, it sends the
 * server's reply string to mCallBack, which switches to the main thread, closes the dialog and
 * reads a JSON flag. For pictures, onActivityResult decodes the chosen or captured image, crops it
 * to a centred square with cropBitmap, and saveAndSetBgBmp queues an event that writes the avatar
 * file and shows it. mIsShowDialog and mTask are shared across these threads.
 */
package com.meldeto.ui.activity.Login;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.Bitmap.CompressFormat;
import android.graphics.BitmapFactory;
import android.graphics.BitmapFactory.Options;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.RemoteException;
import android.provider.MediaStore;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.Toast;

import com.meldeto.R;
import com.meldeto.data.LocalData;
import com.meldeto.data.SystemInfos;
import com.meldeto.events.ICallBack;
import com.meldeto.events.IEvent;
import com.meldeto.service.aidl.ICwFacade;
import com.meldeto.service.aidl.IHttpEvent;
import com.meldeto.service.aidl.http.ICwHttpConnection;
import com.meldeto.ui.activity.CwActivity;
import com.meldeto.ui.activity.EventProcessor;
import com.meldeto.util.CwLog;
import com.meldeto.util.ResourceManager;
import com.meldeto.util.UtilFuncs;
import com.umeng.analytics.MobclickAgent;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

import org.json.JSONObject;

/**
 * @className: InviteActivity.java
 */
public class InviteActivity extends CwActivity {

	/**
	 * 日志输出
	 */
	private final boolean isLog = true;
	private final String LOGTAG = "[InviteActivity]";

	/**
	 * Values for the FROM_MODE extra read in onCreate. FROM_SNS fills both address fields and the
	 * nickname from LocalData. FROM_EMAIL hides the nickname and shows the user's own address,
	 * locked. FROM_MOBILE gets no special setup.
	 */
	public static final int FROM_SNS = 0;
	public static final int FROM_MOBILE = 1;
	public static final int FROM_EMAIL = 2;

	/**
	 * Intent extra key. If the bundle exists but has no such key, getInt returns 0, which is
	 * FROM_SNS.
	 */
	public static final String FROM_MODE = "from_mode";

	/**
	 * 来自哪个界面
	 */
	private int mFromMode = FROM_SNS;

	private TextView mMyNickNameTv = null;
	private EditText mMySignalEt = null;
	private EditText mTaSignalEt = null;
	private LinearLayout mErrorLL = null;
	private Button mCommitBtn = null;
	private TextView mErrorTv = null;
	/**
	 * Holds the latest pairing task. mCallBack reads its addresses when a reply arrives, so a
	 * later commit click replaces the addresses a pending reply will store.
	 */
	private PairSignalAsyncTask mTask = null;
	private TextView mBackBtn = null;
	private ResourceManager mResourceManager = null;
	private TextView mSetAvatarTextView = null;
	private ImageView mSetAvatarIv = null;
	private View mRootView = null;
	private EventProcessor mEventProcessor = null;
	private View mGetPhotoGroup= null;
	private PopupWindow mGetPhotoPopupWindow = null;;
	/**
	 * 邀请结果数值
	 */
	public static final int INVITE_RESULT_SUCCESS = 33;
	public static final int INVITE_RESULT_WAIT = 44;

	/**
	 * Request codes that onActivityResult uses to route album picks and camera captures to their
	 * handlers.
	 */
	public final static int HOME_REQUEST_FOR_ALBUM = 1001;
	public final static int HOME_REQUEST_FOR_PHOTO = 1002;
	/**
	 * Name of the file under SystemInfos' local file path. The camera writes to it, and
	 * onActivityResultForPhoto reads it back.
	 */
	private final static String TEMP_PHOTO_FILE_NAME = "temp_background.png";


	/**
	 * Created with the activity, registered in onCreate and unregistered in onDestroy.
	 */
	private InviteReceiver mReceiver = new InviteReceiver();
	private LocalData mLocalData;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.invite);

		try {
			initUI();

			// LocalData must be loaded before the mode setup below and before any commit click,
			// since both read it.
			mLocalData = LocalData.getLocalData(this);
			// 注册广播接收器
			IntentFilter iFilter = new IntentFilter();
			// A relogin broadcast closes this screen through InviteReceiver.
			iFilter.addAction("com.coupleworld.action.relogin");
			registerReceiver(mReceiver, iFilter);

			Bundle bundle = getIntent().getExtras();
			if (bundle != null) {
				mFromMode = bundle.getInt(FROM_MODE);
				if (mFromMode == FROM_SNS) {
					String mySignal = mLocalData.getMyEmail();
					mMySignalEt.setText(mySignal);
					String taSignal = mLocalData.getTaEmail();
					mTaSignalEt.setText(taSignal);
					mMyNickNameTv.setText(mLocalData.getMyNickName());
				}
				else if (mFromMode == FROM_EMAIL) {
					mMyNickNameTv.setVisibility(View.GONE);
					mMySignalEt.setText(getResources().getString(R.string.invite_my_email)
							+ mLocalData.getMyEmail());
					mMySignalEt.setEnabled(false);

					mTaSignalEt.setHint(getResources().getString(R.string.invite_ta_email));
				}
			}
			// Created after initUI. Both avatar-saving paths queue their file work on this
			// processor.
			mEventProcessor = new EventProcessor("InviteActivity");
			mResourceManager = new ResourceManager(getResources());
		} catch (Exception e) {
			CwLog.e(e);
		}
	}

	/**
	 * Each call queues its own hide 5 seconds later. A hide queued for an earlier message still
	 * fires on time, so a newer message can stay up for less than 5 seconds.
	 */
	private void hideErrorTip(){
		mHandler.postDelayed(new Runnable(){
			@Override
			public void run() {
				mErrorLL.setVisibility(View.GONE);
			}
		}, 5000);
	}

	/**
	 * Posts through mHandler, so it can be called from any thread, including the task's callbacks.
	 */
	private void showErrorToast(final String msg){
		mHandler.post(new Runnable(){
			@Override
			public void run() {
				mErrorLL.setVisibility(View.VISIBLE);
				mErrorTv.setText(msg);
			}
		});

		hideErrorTip();
	}
	
	private void initUI() {
		try {
			mMyNickNameTv = (TextView) findViewById(R.id.invite_my_nickname);
			mMySignalEt = (EditText) findViewById(R.id.invite_my_emailorphone);
			mTaSignalEt = (EditText) findViewById(R.id.invite_ta_emailorphone);
			mBackBtn = (TextView) findViewById(R.id.invite_back_btn);
			mBackBtn.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					finish();
				}
			});
			mCommitBtn = (Button) findViewById(R.id.invite_mobile_commit_btn);
			mCommitBtn.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					// The own address always comes from LocalData. Only the partner field's text
					// is taken from the screen.
					String mySignal = mLocalData.getMyEmail();
					String taSignal = mTaSignalEt.getText().toString();
					// 如果填写的对方邮箱地址跟自己的一样
					if (taSignal.equals(mySignal)) {
						showErrorToast(getResources()
                                .getString(R.string.invite_two_same_email));
						
					} else {
						boolean isTaEmail = UtilFuncs
								.checkEmailValid(taSignal);
						if (isTaEmail) {
							mTask = new PairSignalAsyncTask(mySignal, taSignal);
							CwLog.d(true, "PairSignalAsyncTask", mySignal + "   " + taSignal);
							// The facade is the task's only parameter. If it is null,
							// doInBackground registers nothing and returns false.
							mTask.execute(mCwFacade);
						} else {
							showErrorToast(getResources()
                                    .getString(R.string.invite_inlegal_email));
						}
					}
				}
			});
			mErrorLL = (LinearLayout) findViewById(R.id.invite_error_tip);
			// The error text view is looked up inside the banner layout, not in the whole screen.
			mErrorTv = (TextView) mErrorLL.findViewById(R.id.error_textview_tips);
			mRootView = findViewById(R.id.invite_root);
			mSetAvatarIv = (ImageView) findViewById(R.id.invite_set_avatar_iv);
			mSetAvatarTextView = (TextView) findViewById(R.id.invite_avatar_text);
			// The greeting uses the nickname from SystemInfos, while FROM_SNS mode fills the
			// nickname field from LocalData.
			mSetAvatarTextView.setText("hello "+SystemInfos.getInstance().getMyNickName());
		} catch (Exception e) {
			CwLog.e(e);
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// 注销广播接收器
		try {
			// Wrapped because unregisterReceiver throws if registration never happened, for
			// example when onCreate failed before reaching it.
			unregisterReceiver(mReceiver);
		} catch (Exception e) {
			CwLog.e(e);
		}
	}

	/** 进度条 */
	private static final int PROGRESS = 0;
	/**
	 * Tracks whether the progress dialog is up. It is set when the dialog is created or shown and
	 * cleared wherever it is dismissed, so the dialog is not shown twice or dismissed while
	 * hidden.
	 */
	private boolean mIsShowDialog = false;
	/**
	 * @methods:onCreateDialog
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog = null;
		switch (id) {
		case PROGRESS:
			try {
				dialog = new ProgressDialog(this);
				dialog.setTitle(getResources()
                        .getString(R.string.invite_verifing));
				dialog.setCancelable(true);
				mIsShowDialog = true;
			} catch (Exception e) {
				CwLog.e(e);
			}
			break;
		default:
			break;
		}
		return dialog;
	}

	/**
	 * 
	 * @ClassName: InviteReceiver
	 * @Description: 广播接收器
	 * 
	 */
	public class InviteReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			// Only the relogin action is acted on. Other actions reaching this receiver are
			// ignored.
			if (intent.getAction().equals("com.coupleworld.action.relogin")) {
				InviteActivity.this.finish();
			}
		}
	}

	// 发送配对请求的异步任务
	class PairSignalAsyncTask extends AsyncTask<ICwFacade, Integer, Boolean> {
		private String mMyEmail = "";
		private String mTaEmail = "";
		private int mResult = -1;
		private String mError = "";

		PairSignalAsyncTask(String wo, String ta) {
			mMyEmail = wo;
			mTaEmail = ta;
		}

		int getResult() {
			return mResult;
		}

		String getError() {
			return mError;
		}
		
		String getWoSignal(){
			return mMyEmail;
		}
		
		String getTaSignal(){
			return mTaEmail;
		}

		/**
		 * Returns whether the IHttpEvent was registered; if not, onPostExecute closes the dialog
		 * and shows the error. The real result arrives later
		 * through the IHttpEvent callback, which passes the server string on to mCallBack.
		 */
		@Override
		protected Boolean doInBackground(ICwFacade... params) {
			boolean added = false;
			if (params != null) {
				try {
					final ICwFacade facade = params[0];
					// The dialog must be shown on the main thread, so the worker thread posts it
					// rather than calling showDialog directly.
					mHandler.post(new Runnable(){
						@Override
						public void run() {
							if(!mIsShowDialog){
								showDialog(PROGRESS);
								mIsShowDialog = true;
							}
						}
					});

					if (facade != null) {
						// onEvent runs whenever the facade invokes it with a connection. It calls
						// match with the addresses this task captured at construction and forwards
						// the raw reply string.
						IHttpEvent httpEvent = new IHttpEvent.Stub() {

							@Override
							public void onEvent(ICwHttpConnection httpConn)
									throws RemoteException {
								String result = httpConn.match(mMyEmail, mTaEmail);
								
								mCallBack.onPostExecute(result);
								
							}
						};
						facade.addHttpEvent(httpEvent);
						added = true;
					}

				} catch (Exception e) {
					CwLog.e(e);
					// This message becomes the banner text in onPostExecute. When the facade is
					// null and nothing throws, mError stays empty, so the banner shows no text.
					mError = e.getMessage();
				}
			}
			return added;
		}

		@Override
		protected void onPostExecute(Boolean result) {
			// False means there were no params, the facade was null, or registration threw. In
			// each case the dialog is closed here because no reply will come.
			if (!Boolean.TRUE.equals(result)) {
				if (mIsShowDialog) {
					dismissDialog(PROGRESS);
					mIsShowDialog = false;
				}
				showErrorToast(mError);
			}
		}
	}
	
	/**
	 * Runs on whatever thread delivers the reply and does all its work in a post to the main
	 * thread. If mTask is null, the reply is dropped.
	 */
	private ICallBack mCallBack=new ICallBack() {
		
		@Override
		public void onPostExecute(final Object obj) {		
			
			mHandler.post(new Runnable(){
				@Override
				public void run() {
					try{
						if(mTask!=null){
							
							// A reply that is not a String throws ClassCastException. The outer
							// catch logs it, and the dialog stays open.
							String result = (String) obj;
									
			                String mySignal = mTask.getWoSignal();
			                String taSignal = mTask.getTaSignal();
			                
			                // The dialog is closed before parsing, so a malformed reply still
			                // removes it.
			                if (mIsShowDialog) {
			                	dismissDialog(PROGRESS);
								mIsShowDialog = false;
							}
			                
			                try{
			                	// The reply needs an int "flag" and a string "msg". If either is
			                	// missing, getInt or getString throws, the inner catch prints the
			                	// trace, and no message is shown.
			                	JSONObject jobj=new JSONObject(result);
			                	
			                	if(jobj!=null){
			                		int	flag	= jobj.getInt("flag");		
			                		String msg   =jobj.getString("msg");
			                		
			                		// For example, {"flag":0,"msg":"ok"} records the invite, sets
			                		// result 33 and finishes. Any other flag shows msg as a toast
			                		// and keeps the screen open for another try.
			                		switch(flag){
			                		case 0:
			                			//匹配成功
			                			MobclickAgent.onEvent(InviteActivity.this, "MATCH");			        
			                			CwLog.d(true, "MobclickAgent", "MATCH");
			        
			                			mLocalData.setHadSentInvite(true);
			                			// Stores the addresses the task actually sent, which may
			                			// differ from what the fields show now.
			                			mLocalData.putString("invite_my_signal",mySignal);
			                			mLocalData.putString("invite_ta_signal",taSignal);
			        					setResult(InviteActivity.INVITE_RESULT_SUCCESS);
			                           
			        					finish();
			                			break;
			                		default:
			                			//其它过失
			                			Toast.makeText(InviteActivity.this, msg, Toast.LENGTH_SHORT).show();
			                			mLocalData.setHadSentInvite(false);
			                			break;
			                		}
			                	}
			                	
			                }
			                catch(Exception e){
			                	e.printStackTrace();
			                }
			            		            

						}

					}catch (Exception e) {				
					CwLog.e(e);
					}
				}
			});
			
			
		}
	};

	/**
	 * Builds the popup once and reuses it on later calls. It is shown at the bottom of the root
	 * view only when it is not already showing.
	 */
	private void showGetPhotoPopUpWindow() {
		try {
			if (mGetPhotoPopupWindow == null || mGetPhotoGroup == null) {
				mGetPhotoGroup = LayoutInflater.from(this).inflate(R.layout.letter_dialog_background, null);

				View photoBtn = mGetPhotoGroup.findViewById(R.id.avatar_take_photo);
				View albumBtn = mGetPhotoGroup.findViewById(R.id.avatar_album);
				View cancelBtn = mGetPhotoGroup.findViewById(R.id.letter_dialog_cancle);
				mGetPhotoPopupWindow = new PopupWindow(mGetPhotoGroup, LinearLayout.LayoutParams.MATCH_PARENT,
						LinearLayout.LayoutParams.WRAP_CONTENT);

				photoBtn.setOnClickListener(mGetPicClickListener);
				albumBtn.setOnClickListener(mGetPicClickListener);
				cancelBtn.setOnClickListener(mGetPicClickListener);
			}

			if (mGetPhotoPopupWindow != null && !mGetPhotoPopupWindow.isShowing()) {
				mGetPhotoPopupWindow.setAnimationStyle(R.style.PopupAnimation);
				mGetPhotoPopupWindow.update();
				mGetPhotoPopupWindow.showAtLocation(mRootView, Gravity.BOTTOM, 0, 0);
			}
		} catch (Exception e) {
			CwLog.e(e);
		}
	}

	private void dismissPopupwindow() {
		try {
			if (mGetPhotoPopupWindow != null && mGetPhotoPopupWindow.isShowing()) {
				mGetPhotoPopupWindow.dismiss();
			}
		} catch (Exception e) {
			CwLog.e(e);
		}
	}

	/**
	 * Deletes and recreates the temp file so the camera writes to a fresh file at a known path,
	 * which onActivityResultForPhoto later reads back.
	 */
	private void startCaptureImage() {
		try {
			Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
			File photo = new File(SystemInfos.getInstance().getLocalFilePath() + "/" + TEMP_PHOTO_FILE_NAME);
			if (photo.exists()) {
				photo.delete();
			}
			photo.createNewFile();
			Uri imageUri = Uri.fromFile(photo);
			intent.putExtra(MediaStore.EXTRA_OUTPUT, imageUri);
			startActivityForResult(intent, HOME_REQUEST_FOR_PHOTO);
		} catch (Exception e) {
			CwLog.e(e);
		}
	}

	// 从相册选择更换背景
	private void onActivityResultForAlbum(int requestCode, int resultCode, Intent data) {
		final Intent dataFinal = data;
		if (dataFinal != null && requestCode == HOME_REQUEST_FOR_ALBUM) {
			IEvent event = new IEvent() {
				@Override
				public void process() {
					ContentResolver resolver = getContentResolver();
					Uri originalUri = dataFinal.getData();
					Bitmap bitmap = null;
					Options opts = new Options();
					try {
						InputStream is = resolver.openInputStream(originalUri);
						// inSampleSize 2 decodes at half width and half height, so a 4000x3000
						// image becomes 2000x1500 before cropping.
						opts.inSampleSize = 2;
						bitmap = BitmapFactory.decodeStream(is, null, opts);
						is.close();
						bitmap = cropBitmap(bitmap);
						saveAndSetBgBmp(bitmap);
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			};
			event.process();
		} else {
			CwLog.e(isLog, LOGTAG, "[Home:RESULT_FROM_ALBUM:data is null]");
		}

	}

	/**
	 * A null bitmap, for example from a failed crop, is ignored. Otherwise the file write is
	 * queued on mEventProcessor, and the image view is updated afterwards through mHandler on the
	 * main thread.
	 */
	private void saveAndSetBgBmp(final Bitmap bmp) {
		if (bmp == null) {
			return;
		}
		IEvent event = new IEvent() {

			@Override
			public void process() {
				String myId = SystemInfos.getInstance().getMyId();
				// The avatar path is derived from the user's id. Any existing file there is
				// deleted and replaced with a fresh one.
				String myAvatarFilePath = UtilFuncs.encodeAvatarPath(myId);
				File avatar = new File(myAvatarFilePath);
				if (avatar.exists()) {
					avatar.delete();
				}
				try {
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
				// Writes JPEG at quality 100 into the avatar file.
				bmp.compress(CompressFormat.JPEG, 100, out);
				try {
					out.flush();
				} catch (IOException e) {
					CwLog.e(e, LOGTAG, "[onActivityResult:out.flush]");
				}
				try {
					out.close();
				} catch (IOException e) {
					CwLog.e(e, LOGTAG, "[onActivityResult:out.close]");
				}

				mHandler.post(new Runnable() {

					@Override
					public void run() {
						mSetAvatarIv.setImageBitmap(bmp);
						mSetAvatarIv.postInvalidate();
					}

				});

			}
		};
		mEventProcessor.addEvent(event);
	}

	// 裁剪图片
	private Bitmap cropBitmap(Bitmap bitmap) {
		// Returns null for a null input, on any exception, or when memory runs out. On success the
		// source bitmap is recycled unless it is itself returned, so callers must use only the
		// returned bitmap afterwards.
		Bitmap newBmp = null;
		if (bitmap == null) {
			return null;
		}
		// The 200x200 target only sets the aspect ratio (1.0). The result is not scaled, so its
		// side equals the source's shorter side.
		int bgWidth = 200;
		int bgHeight = 200;

		try {
			int width = bitmap.getWidth();
			int height = bitmap.getHeight();

			// Example: 3000x2000 gives temp1 1.5, which is greater than 1.0, so x_width=2000 and
			// x=500, leaving a centred 2000x2000. A 1500x2000 source gives 0.75, so y_height=1500
			// and y=250.
			double temp1 = width * 1.0f / height;
			double temp2 = bgWidth * 1.0f / bgHeight;
			// 固定高度，缩放宽度
			int x = 0, y = 0;
			int x_width = width, y_height = height;
			if (temp1 > temp2) {
				x_width = (int) (height * temp2);
				x = (width - x_width) / 2;
			}

			// 固定宽度，缩放高度
			else {
				y_height = (int) (width / temp2);
				y = (height - y_height) / 2;
			}

			newBmp = Bitmap.createBitmap(bitmap, x, y, x_width, y_height, null, false);
			CwLog.d(isLog, LOGTAG, "bitmap=" + bitmap.hashCode() + ",newBmp=" + newBmp.hashCode());
			// createBitmap can return the source itself when the crop covers the whole bitmap, as
			// with a square input. The source must then not be recycled.
			if (newBmp == bitmap) {
				CwLog.d(isLog, LOGTAG, "cropBitmap kept the source bitmap");
			} else if (newBmp != null && !newBmp.isRecycled()) {
				bitmap.recycle();
				CwLog.d(isLog, LOGTAG, "bitmap.isRecycled=" + bitmap.isRecycled() + "newBmp.isRecycled="
						+ newBmp.isRecycled());
			} else {
				CwLog.e(isLog, LOGTAG, "cropBitmap failed!");
			}
		} catch (Exception e) {
			CwLog.e(e);
			newBmp = null;
		}catch(OutOfMemoryError e){
			e.printStackTrace();
			newBmp = null;
		}
		return newBmp;
	}

	/**
	 * Only the request code is checked. The decode runs on mEventProcessor, and a null bitmap from
	 * it makes cropBitmap return null, so saveAndSetBgBmp does nothing.
	 */
	private void onActivityResultForPhoto(int requestCode, int resultCode, Intent data) {
		if (requestCode == HOME_REQUEST_FOR_PHOTO) {
			IEvent event = new IEvent() {
				@Override
				public void process() {
					CwLog.d(isLog, LOGTAG, "[home::onActivityResultForPhoto]");
					File photo = new File(SystemInfos.getInstance().getLocalFilePath(), TEMP_PHOTO_FILE_NAME);
					startCrop(photo);
				}
			};
			mEventProcessor.addEvent(event);
		}
	}

	private void startCrop(File file) {
		try {
			Bitmap bitmap = null;
			bitmap = mResourceManager.getBitmapByFile(file, 2);
			bitmap = cropBitmap(bitmap);
			saveAndSetBgBmp(bitmap);
		} catch (Exception e) {
			CwLog.e(e);
		}
	}

	/**
	 * Every popup button closes the popup first. The album button asks for any image type with
	 * ACTION_GET_CONTENT under HOME_REQUEST_FOR_ALBUM.
	 */
	private OnClickListener mGetPicClickListener = new OnClickListener() {
		public void onClick(View v) {

			switch (v.getId()) {
			case R.id.avatar_take_photo:
				dismissPopupwindow();
				startCaptureImage();
				break;

			case R.id.avatar_album:
				dismissPopupwindow();
				Intent intent = new Intent();
				intent.setType("image/*");
				intent.setAction(Intent.ACTION_GET_CONTENT);
				startActivityForResult(intent, HOME_REQUEST_FOR_ALBUM);
				break;

			case R.id.letter_dialog_cancle:
				dismissPopupwindow();
				break;
			default:
				break;
			}
		}
	};

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Request codes other than these two are ignored.
		switch (requestCode) {
		case HOME_REQUEST_FOR_ALBUM:
			onActivityResultForAlbum(requestCode, resultCode, data);
			break;

		case HOME_REQUEST_FOR_PHOTO:
			onActivityResultForPhoto(requestCode, resultCode, data);
			break;
		}
	}

}
