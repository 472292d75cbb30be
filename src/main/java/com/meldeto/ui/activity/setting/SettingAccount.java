/*
 * Runs the account settings screen. It shows the nickname, the bound phone and email, and an
 * avatar image, and it offers nickname editing, avatar replacement and re-login. An avatar taken
 * from the gallery is decoded at half size and saved to CwAvatar.png on a worker thread. Two
 * handlers then show a wait dialog and launch the 200x200 crop. A camera photo goes straight to
 * that same file and then to the crop. The cropped bitmap is written as a JPEG to the user's
 * avatar path and uploaded. Nickname and avatar changes go through updateInfoTask, which queues an
 * IHttpEvent on the inherited mCwFacade. The event reports back through publishProgress, and for
 * avatars also through mAvatarCallBack.
 */
package com.meldeto.ui.activity.setting;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ContentResolver;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.RemoteException;
import android.provider.MediaStore;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.ProgressBar;
import android.widget.TableRow;
import android.widget.TextView;
import android.widget.Toast;

import com.meldeto.R;
import com.meldeto.application.ScreenManager;
import com.meldeto.data.LocalData;
import com.meldeto.data.SystemInfos;
import com.meldeto.events.ICallBack;
import com.meldeto.service.aidl.ICwFacade;
import com.meldeto.service.aidl.IHttpEvent;
import com.meldeto.service.aidl.http.ICwHttpConnection;
import com.meldeto.ui.activity.CwActivity;
import com.meldeto.ui.activity.Login.LoginActivity;
import com.meldeto.util.CwLog;
import com.meldeto.util.UtilFuncs;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

public class SettingAccount extends CwActivity {

	private static final String LOGTAG = "SettingAccount";
	
	private View mRoot;
	
	/**
	 * Built once in initChoseImageDialog and reused on every tap of the change-avatar button; each
	 * of its three buttons dismisses it first.
	 */
	private PopupWindow mGetImgDialog;//选择拍照或者本地照片
	
	private BitmapDrawable mBmd;
	/**
	 * Holds whichever bitmap the current step works on: the loaded avatar, the decoded gallery
	 * image, or the cropped result. The save thread reads it, so it must be set before that thread
	 * starts.
	 */
	private Bitmap mBitmap;
	/**
	 * Set by the save thread and read by finishHandler on the main thread; null means saving
	 * failed and the crop is skipped.
	 */
	private File mFile;//头像文件
	private BitmapDrawable mAvatarBD;
	
	/**
	 * The most recently started update task; mAvatarCallBack reads its flag to decide whether an
	 * incoming result belongs to an avatar upload.
	 */
	private AsyncTask<ICwFacade, Integer, Boolean> mTask;
	private ProgressDialog mProgressDialog;
	
	private ImageView mAvatar;
	private ImageView mCancelBtn;
	private Button mChangeAvatarBtn;
	private Button mReloginBtn;
	private LinearLayout mAvatarRL;  // 根据屏幕高度自适应
	private ProgressBar mProgressBar;
	private TextView mUpdateTV;
	private TextView mAccountTV;
	private TextView mBindPhoneTV;
	private TextView mBindEmailTV;
	private int mCurrentType;
	private TableRow mNickNameTr;
	/**
	 * Last text confirmed in the nickname dialog; it is sent as typed, including when empty.
	 */
	private String mBindContent = "";
	
	
	private final static int SUCCESS = 0;
	private final static int FAILED = 2;
	private final static int EXSIT = 4;
	
	/**
	 * Keys into LocalData for the bound phone and email; a stored empty string means nothing is
	 * bound and a placeholder is shown.
	 */
	private final static String PHONE = "mobile";
	private final static String EMAIL = "email";
	
	private LocalData mLocalData;
	
	/**
	 * WAITE and SAVEFINISH go to different handlers, so their values only need to differ within
	 * each handler.
	 */
	private final int WAITE = 1;
	/**
	 * Request codes passed to startActivityForResult and matched in onActivityResult.
	 * AVATAR_SELECTED and NICKNAME_SELECTED are task flags for updateInfoTask, not request codes.
	 */
	private final static int RESULT_FROM_CONTENT = 1;
	private final static int RESULT_FROM_CROP = 2;
	private final static int RESULT_FROM_CAMERA = 3;
	/**
	 * Must stay equal to updateInfoTask.AVATAR_SELECTED (both 4): the outer value is what gets
	 * passed in, but the task's switch label resolves to its own nested constant.
	 */
	private final static int AVATAR_SELECTED = 4;
	private final static int NICKNAME_SELECTED = 7;
	private final static int RESULT_FROM_EDIT = 6;
	private final int SAVEFINISH = 2;
	
	/**
	 * Broadcast action sent just before the screen hands over to the login activity.
	 */
	public static final String RELOGIN_ACTION = "relogin_action";
	
	private boolean isLog = true;
	
	/**
	 * Order matters here: mLocalData must exist before initView reads the bound values, and
	 * initTheme must run after initView has found mTitleBarGroup.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.setting_account);
		mLocalData = LocalData.getInstance();
		mRoot = findViewById(R.id.setting_theme_root);
	    initView();
	    initChoseImageDialog();
	    initTheme();
	}

	private ViewGroup mTitleBarGroup;
	/**
	 * ThemeResource returns a color resource id, which is resolved to an actual color before it is
	 * painted on the title bar.
	 */
	private void initTheme() {
		int bgColor = ThemeResource.geThemeResource(this).getTitleBarColorId();
		int color = getResources().getColor(bgColor);
		mTitleBarGroup.setBackgroundColor(color);
	}
	
	
	/**
	 * Removes this screen from ScreenManager's stack; any exception is only logged so that
	 * super.onDestroy still runs.
	 */
	@Override
	protected void onDestroy() {
	    try{
            ScreenManager.getScreenManger().popActivity(this);
        }catch(Exception e){
            CwLog.e(e);
        }
	    super.onDestroy();
	}

	/**
	 * Binds the views, fills in stored texts and listeners, and picks the avatar drawable before
	 * it is shown.
	 */
	private void initView(){
		mCancelBtn = (ImageView) findViewById(R.id.setting_cancel_btn);
		mReloginBtn = (Button) findViewById(R.id.setting_account_relogin_btn);
		mNickNameTr = (TableRow) findViewById(R.id.setting_account_tablerow);
		mAccountTV = (TextView) findViewById(R.id.setting_account_tv);
		mBindPhoneTV  = (TextView) findViewById(R.id.setting_bind_phone_tv);
		mBindEmailTV  = (TextView) findViewById(R.id.setting_bind_email_tv);
		mTitleBarGroup = (ViewGroup) findViewById(R.id.setting_account_titlebar);
		
		mNickNameTr.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				// Ignores a quick second tap so a double tap cannot open two nickname dialogs.
				if(!UtilFuncs.isFastDoubleClick()) {
					popSettingWindow(NICKNAME_SELECTED);
				}
			}
		});
		mAccountTV.setText(SystemInfos.getInstance().getMyNickName());
		
		
		//根据是否绑定来显示
		String phone = mLocalData.getString(PHONE, "");
		if("".equals(phone)) {
			mBindPhoneTV.setText(getResources().getString(R.string.setting_null));
		} else {
			mBindPhoneTV.setText(phone);
		}
		String email = mLocalData.getString(EMAIL, "");
		if("".equals(email)) {
			mBindEmailTV.setText(getResources().getString(R.string.setting_null));
		} else {
			mBindEmailTV.setText(email);
		}
		
		mCancelBtn.setOnClickListener(mBtnClickListener);
		mReloginBtn.setOnClickListener(mBtnClickListener);
		
		// mBitmap is cleared first so the fallback check below also covers a missing file. It
		// falls back to a default if the file is absent or compression returns null.
		mBitmap = null;
		File avatarFile = new File(UtilFuncs.encodeAvatarPath(
				SystemInfos.getInstance().getMyId()));
		if(avatarFile.exists()) {
			mBitmap = UtilFuncs.compression(avatarFile, 1);
			if(mBitmap != null) {
				mAvatarBD = new BitmapDrawable(mBitmap);
			} else {
				CwLog.e(isLog, LOGTAG, 
						"[Setting_personal_info:onCreate:bitmap is null]");
			}
			
		} 
		if(mBitmap == null) {
			// Without a stored avatar, a gendered default drawable is used.
			if(!SystemInfos.getInstance().isMeBoy()) {
				mAvatarBD = (BitmapDrawable)getResources().getDrawable(R.drawable.avatar_girl);
			} else {
				mAvatarBD = (BitmapDrawable)getResources().getDrawable(R.drawable.avatar_boy);
			}
		}
		
		//头像部分根据屏幕高度自适应
		int height = getWindowManager().getDefaultDisplay().getHeight();
		mAvatarRL = (LinearLayout) findViewById(R.id.setting_change_personal_info_avatar_rl);
		ViewGroup.LayoutParams layoutParams = mAvatarRL.getLayoutParams();
		// The avatar row takes a fifth of the display height; for example, a 1920 px tall display
		// gives a 384 px row.
		layoutParams.height = height/5;
		mAvatarRL.setLayoutParams(layoutParams);
		mAvatar = (ImageView) findViewById(R.id.setting_change_personal_info_avatar_iv);
		mAvatar.setImageDrawable(mAvatarBD);
		mChangeAvatarBtn = (Button) findViewById(R.id.setting_change_personal_info_avatar_tv);
		mChangeAvatarBtn.setOnClickListener(changeAvatarListener);
		
		mProgressBar = (ProgressBar) findViewById(R.id.setting_update_pb);
		mUpdateTV = (TextView) findViewById(R.id.setting_update_tv);
	}
	
	/**
	 * Shows a text-input dialog titled for the nickname whatever the type; the only caller passes
	 * NICKNAME_SELECTED.
	 */
	private void popSettingWindow(int type) {
	    
	    try{
	        mCurrentType = type;
            final View view = LayoutInflater.from(this).inflate(R.layout.dialog_edittext, null);
            String title = "";
            title = getResources().getString(R.string.setting_account_input_nickname);
            AlertDialog dialog = new AlertDialog.Builder(this).setTitle(title).setView(view)
                    .setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            try{
                                //能来到这里说明是点击了确定按钮
                                EditText et = (EditText) view.findViewById(R.id.dialog_et);
                                mBindContent = et.getText().toString();
                                // A new task is created on each confirm because an AsyncTask can
                                // be executed only once. If mCwFacade is null, the task is created
                                // but never run.
                                mTask = new updateInfoTask(mBindContent, NICKNAME_SELECTED);
                                if(mCwFacade != null) {
                                    mTask.execute(mCwFacade);
                                } else {
                                    CwLog.e(isLog,LOGTAG, "[Setting_personal_info:RESULT_FROM_CROP:mCwFacade is null]");
                                }
                                
                            }catch(Exception e){
                                CwLog.e(e, LOGTAG, "");
                            }
                        }
                        
                    }).setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    }).create();
            dialog.show();
	    }catch(Exception e){
	        CwLog.e(e);
	    }
	}
	
	/**
	 * Builds the full-width, content-height popup offering camera, album or cancel; its buttons
	 * launch the matching picker for a result.
	 */
	private void initChoseImageDialog() {

		View mAvatarDialog = LayoutInflater.from(this).inflate(R.layout.letter_dialog_background, null);
		mGetImgDialog = new PopupWindow(mAvatarDialog, ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		final View photoBtn = mAvatarDialog.findViewById(R.id.avatar_take_photo);
		final View albumBtn = mAvatarDialog.findViewById(R.id.avatar_album);
		final View cancelBtn = mAvatarDialog.findViewById(R.id.letter_dialog_cancle);
		photoBtn.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				mGetImgDialog.dismiss();
				// 指定调用相机拍照后的照片存储的路径
				Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
				// Tells the camera app to write its photo to CwAvatar.png in the local file path.
				// RESULT_FROM_CAMERA later crops this same file, and saveBitmap overwrites it for
				// gallery images.
				File photo = new File(
						SystemInfos.getInstance().getLocalFilePath(), "CwAvatar.png");
				Uri uri  = Uri.fromFile(photo);
				intent.putExtra(
						MediaStore.EXTRA_OUTPUT,uri);
				startActivityForResult(intent, RESULT_FROM_CAMERA);
			}
		});
		
		albumBtn.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				mGetImgDialog.dismiss();
				// 本地选择图片
				Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
				// ACTION_GET_CONTENT restricted to image types; the chosen item's Uri comes back
				// in the result intent's data.
				intent.setType("image/*");
				startActivityForResult(intent,RESULT_FROM_CONTENT);
			}
		});
		cancelBtn.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				mGetImgDialog.dismiss();
			}
		});

	}
	/**
	 * 弹出选择头像来源的窗口
	 */
	private View.OnClickListener changeAvatarListener = new View.OnClickListener() {
		
		@Override
		public void onClick(View v) {
			try {
				showPopupWindow();
			} catch(Exception e) {
				CwLog.e(e, "SettingAccount","[changeAvatarListener]");
			}
		}
	};
	
	/**
	 * The isShowing check stops a second showAtLocation call while the popup is open; it is
	 * anchored to the bottom of mRoot.
	 */
	private void showPopupWindow() {
		if(!mGetImgDialog.isShowing()) {
			mGetImgDialog.setAnimationStyle(R.style.PopupAnimation);
			mGetImgDialog.update();
			mGetImgDialog.showAtLocation(mRoot, Gravity.BOTTOM, 0, 0);
		}
	}
	
	/**
	 * Shared by the close and re-login buttons and dispatched on the clicked view's id.
	 */
	private View.OnClickListener mBtnClickListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {

			switch (v.getId()) {
			// ----------------关闭设置界面-----------------------
			case R.id.setting_cancel_btn:
				finish();
				break;
			// ----------------重新登录-----------------------
			case R.id.setting_account_relogin_btn:
				// Re-login broadcasts RELOGIN_ACTION, clears the stored password, opens
				// LoginActivity and finishes this screen.
				Intent reloginIntent = new Intent(RELOGIN_ACTION);
				sendBroadcast(reloginIntent);
				LocalData.getInstance().setMyPassWord("");
				Intent infoActi = new Intent(SettingAccount.this, LoginActivity.class);
				startActivity(infoActi);
				finish();
				break;
			}
		}
	};
	
	/**
	 * Created on the main thread, so its messages are handled there even when sent from the save
	 * thread; WAITE builds and shows the wait dialog.
	 */
	private Handler cropHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch(msg.what) {
				case WAITE://进入显示请等待
					mProgressDialog = new ProgressDialog(SettingAccount.this);
					mProgressDialog.setMessage("请稍等");
					mProgressDialog.show();
					break;
			}
		}
	};
	
	/**
	 * Both handlers share the main looper and WAITE is sent before SAVEFINISH, so mProgressDialog
	 * is already created when it is dismissed here.
	 */
	private Handler finishHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			if(msg.what == SAVEFINISH) {
				mProgressDialog.dismiss();
				if(mFile == null) {
					return;
				}
				//裁剪头像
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
	
	
	/**
	 * Handles the three picker results: gallery images are saved and then cropped, camera photos
	 * are cropped directly, and crop results are stored and uploaded.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		
		CwLog.d(isLog, LOGTAG, "[Setting_personal_info:onActivityResult]");
		
		// resultCode is checked only for the camera. For content and crop, a null data intent is the only sign
		// that nothing was returned.
		switch(requestCode) {
			case RESULT_FROM_CONTENT:
				try { 
					CwLog.d(isLog, LOGTAG, "[Setting_personal_info:onActivityResult:RESULT_FROM_CONTENT]");
					//选择图片后后裁减
					if(data != null) {
					    ContentResolver resolver = getContentResolver();  
					    Uri uri = data.getData();  
					     
					    BitmapFactory.Options opts = new BitmapFactory.Options();
			            // A sample size of 2 halves each dimension, so a 4000x3000 image decodes
			            // as 2000x1500 with a quarter of the pixels.
			            opts.inSampleSize = 2;
					    InputStream in = resolver.openInputStream(uri);
					    try {
					    	mBitmap = BitmapFactory.decodeStream(in,null,opts);
					    } finally {
					    	// The stream is closed in finally whether decoding succeeds or throws.
					    	if(in != null) {
					    		in.close();
					    	}
					    }
					    if(mBitmap == null) {
					    	CwLog.e(isLog,LOGTAG, "[Setting_personal_info:RESULT_FROM_CONTENT:bitmap is null]");
					    	break;
					    }
					    // Saving runs off the UI thread. WAITE shows the wait dialog first, and
					    // SAVEFINISH starts the crop only after saveBitmap returns. If saving
					    // throws, mFile is cleared and SAVEFINISH only closes the wait dialog.
					    new Thread(){
					    	@Override
					    	public void run() {
					    		Message msg = new Message();
					    		msg.what = WAITE;
					    		cropHandler.sendMessage(msg);
					    		try {
					    			mFile = saveBitmap(mBitmap);
								} catch (IOException e) {
									CwLog.e(e, LOGTAG,"");
									mFile = null;
								}
								msg = new Message();
					    		msg.what = SAVEFINISH;
					    		finishHandler.sendMessage(msg);
					    	}
					    }.start();
					    
					} else {
						CwLog.e(isLog,LOGTAG, "[Setting_personal_info:RESULT_FROM_CONTENT:data is null]");
					}
				} catch(Exception e) {
					Toast.makeText(SettingAccount.this, "MIUI的自带图库无法打开裁剪程序", Toast.LENGTH_SHORT).show();
					CwLog.e(e, "SettingAccount", "[onActivityResult]");
				}
				break;
				
			case RESULT_FROM_CROP://裁减完成后
				try {
					CwLog.d(isLog, LOGTAG, "[Setting_personal_info:onActivityResult:RESULT_FROM_CROP]");
					if(data != null) {
						// Reads the cropped bitmap from the "data" extra, shows it at once, then
						// writes it to the per-user avatar path.
						mBitmap= (Bitmap) data.getExtras().getParcelable("data");
						mBmd = new BitmapDrawable(mBitmap);
						mAvatar.setImageDrawable(mBmd);
						//把图片更换为此图片
						String path = UtilFuncs.encodeAvatarPath(SystemInfos.getInstance().getMyId());
						File avatar = new File(path);
						try {
							// createNewFile returns false when the file already exists; the
							// FileOutputStream below truncates it either way.
							avatar.createNewFile();
						} catch (IOException e1) {
							CwLog.e(e1, LOGTAG,"[onActivityResult:avatar]");
						}
						FileOutputStream out = null;
						try {
							out = new FileOutputStream(avatar);
						} catch (FileNotFoundException e1) {
							CwLog.e(e1, LOGTAG,"[onActivityResult:out]");
							Toast.makeText(
									SettingAccount.this,
									getResources().getString(R.string.update_avatar_fail),
									Toast.LENGTH_LONG).show();
							// Without an output stream the new avatar is neither saved nor
							// uploaded; only the failure toast is shown.
							break;
						}
						// The cropped avatar is stored as a JPEG at quality 100, although the
						// gallery copy was saved as a PNG.
						mBitmap.compress(Bitmap.CompressFormat.JPEG, 100, out);
						try {
							out.flush();
						} catch (IOException e1) {
							CwLog.e(e1, LOGTAG,"[onActivityResult:out.flush]");
						}
						try {
							out.close();
						} catch (IOException e1) {
							CwLog.e(e1, LOGTAG,"[onActivityResult:out.close]");
						}
						//把此图片上传
						mTask = new updateInfoTask(path, AVATAR_SELECTED);
						if(mCwFacade != null) {
			            	mTask.execute(mCwFacade);
			            } else {
			            	CwLog.e(isLog,LOGTAG, "[Setting_personal_info:RESULT_FROM_CROP:mCwFacade is null]");
			            }
					} else {
						CwLog.e(isLog,LOGTAG, "[Setting_personal_info:onActivityResult:RESULT_FROM_CROP:data is null]");
					}
				} catch(Exception e) {
					Toast.makeText(SettingAccount.this, "MIUI的自带图库无法打开裁剪程序", Toast.LENGTH_SHORT).show();
					CwLog.e(e, "SettingAccount", "[onActivityResult]");
				}
				break;
			case RESULT_FROM_CAMERA:
				try {
					CwLog.d(isLog, LOGTAG, "[Setting_personal_info:onActivityResult:RESULT_FROM_CAMERA]");
					// Only RESULT_OK continues; the camera app has already written the photo to
					// the EXTRA_OUTPUT file chosen in initChoseImageDialog.
					if(resultCode != RESULT_OK) {
						break;
					}
					File photo = new File(
							SystemInfos.getInstance().getLocalFilePath(), "CwAvatar.png");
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
				} catch(Exception e) {
					Toast.makeText(SettingAccount.this, "MIUI的自带图库无法打开裁剪程序", Toast.LENGTH_SHORT).show();
					CwLog.e(e, "SettingAccount", "[onActivityResult]");
				}
				break;
		}
	}
	
	/**
	 * Writes the bitmap as a PNG to CwAvatar.png and returns that file. PNG ignores the quality
	 * value, and the stream is closed in finally even if compress or flush throws.
	 */
	private File saveBitmap(Bitmap bitmap) throws IOException {
		File photo = new File(
				SystemInfos.getInstance().getLocalFilePath(), "CwAvatar.png");
		photo.createNewFile();
		FileOutputStream out = new FileOutputStream(photo);
		try {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
			out.flush();
		} finally {
			out.close();
		}
		return photo;
	}
	
	/**
	 * Carries one change request: mFlag selects the request and mInfo holds its payload (the
	 * nickname, or the avatar file path).
	 */
	private class updateInfoTask extends AsyncTask<ICwFacade, Integer, Boolean> {
		
		/**
		 * AVATAR_SELECTED is the only one of these four flags that a shown caller sends;
		 * NICKNAME_SELECTED is matched through the outer constant, 7.
		 */
		private static final int MYNICKNAME_SELECTED= 1;
		private static final int HISNICKNAME_SELECTED= 2;
		private static final int BIRTHDAY_SELECTED = 3;
		private static final int AVATAR_SELECTED = 4;
		
		/**
		 * Progress codes published from the HTTP events and turned into UI changes by
		 * onProgressUpdate.
		 */
		private static final int SENDING = 1;
		private static final int SEND_SUCCESS = 2;
		private static final int SEND_FAILED = 3;
		
		private int mFlag;
		private String mInfo;
				
		
		public updateInfoTask(String info, int flag) {
			mFlag = flag;
			mInfo = info;
		}
		
		public int getFlag() {
			return mFlag;
		}
		
		public String getInfo() {
			return mInfo;
		}
		
		@Override
		protected Boolean doInBackground(ICwFacade... params) {

			CwLog.d(isLog ,"SettingAccount",
					"[UpdatePersonalInfoTask:doInBackground]");
			try {
				
				// Case labels resolve to the nested constants where they exist; NICKNAME_SELECTED
				// has no nested twin, so that label matches the outer value 7.
				switch (getFlag()) {
				case HISNICKNAME_SELECTED://修改伴侣名字
					
					if(params != null) {
						ICwFacade cwFacade = params[0];
						if(cwFacade != null) {
							
							//---------------连接服务器,让op完成这件事-------------------
							IHttpEvent event = new IHttpEvent.Stub() {

								@Override
								public void onEvent(ICwHttpConnection httpConn)
										throws RemoteException {
									publishProgress(SENDING);
									
									String update_result = "";
									
									if (update_result.length() != 0) {
										// 上传成功
										CwLog.d(
												isLog,"SettingAccount",
												"[UpdatePersonalInfoTask:doInBackground:update_result.length()!=0]");
										publishProgress(SEND_SUCCESS);
									} else {
										// 上传失败
										CwLog.d(
												isLog,"SettingAccount",
												"[UpdatePersonalInfoTask:doInBackground:update_result.length()=0]");
										publishProgress(SEND_FAILED);
									}
								}
							};
							cwFacade.addHttpEvent(event);
						}
					}
					break;
				case BIRTHDAY_SELECTED:
					if(params != null) {
						
						final ICwFacade facade = params[0];
						if(facade != null) {
							IHttpEvent event = new IHttpEvent.Stub() {
								@Override
								public void onEvent(ICwHttpConnection httpConn)
										throws RemoteException {
									publishProgress(SENDING);
									
									String update_result = "";
									
									if (update_result.length() != 0) {
										// 上传成功
										CwLog.d(
												isLog,"SettingAccount",
												"[UpdatePersonalInfoTask:doInBackground:update_result.length()!=0]");
										publishProgress(SEND_SUCCESS);
									} else {
										// 上传失败
										CwLog.d(
												isLog,"SettingAccount",
												"[UpdatePersonalInfoTask:doInBackground:update_result.length()=0]");
										publishProgress(SEND_FAILED);
									}
								}
							};
							facade.addHttpEvent(event);
						}
							
					} 
					break;
				// The avatar event uploads the file at mInfo. A result containing the success text
				// counts as success; any other result, including null, counts as failure.
				case AVATAR_SELECTED:
					if(params != null) {
						
						final ICwFacade facade = params[0];
						if(facade != null) {
							IHttpEvent event = new IHttpEvent.Stub() {
								@Override
								public void onEvent(ICwHttpConnection httpConn)
										throws RemoteException {
									try {
										publishProgress(SENDING);

										String result = "";
										// With no connection, no outcome is published and result
										// stays "", so the callback below receives an empty
										// string.
										if (httpConn != null) {
											result = httpConn.uploadAvatar(mInfo);
											if (result != null && result.contains("成功")) {
												// 上传成功
												publishProgress(SEND_SUCCESS);
											} else {
												// 上传失败
												publishProgress(SEND_FAILED);
											}
										} 
										// Called whatever the outcome; mAvatarCallBack moves the
										// handling onto mHandler.
										mAvatarCallBack.onPostExecute(result);
									} catch(Exception e) {
										CwLog.e(e);
									}
								}
							};
							facade.addHttpEvent(event);
						}
							
					} 
					break;
				// Sends the new nickname as the second argument of setLoveDigest; a response such
				// as {"flag":0,...} containing flag":0 counts as success.
				case NICKNAME_SELECTED://修改用户昵称
					
					if(params != null) {
						ICwFacade cwFacade = params[0];
						if(cwFacade != null) {
							
							//---------------连接服务器,让op完成这件事-------------------
							IHttpEvent event = new IHttpEvent.Stub() {

								@Override
								public void onEvent(ICwHttpConnection httpConn)
										throws RemoteException {
									publishProgress(SENDING);
									
									String update_result = httpConn.setLoveDigest("", mInfo, "", 0, 0);
									if (update_result.contains("flag\":0")) {
										// 上传成功
										CwLog.d(
												isLog,"SettingAccount",
												"[UpdatePersonalInfoTask:doInBackground:update_result.length()!=0]");
										publishProgress(SEND_SUCCESS);
										Toast.makeText(SettingAccount.this, "修改昵称成功", Toast.LENGTH_LONG).show();
										// The visible nickname is changed through runOnUiThread,
										// and only after the server has reported success.
										runOnUiThread(new Runnable() {
											@Override
											public void run() {
												mAccountTV.setText(mInfo);
												
											}
										});
										
									} else {
										// 上传失败
										CwLog.d(
												isLog,"SettingAccount",
												"[UpdatePersonalInfoTask:doInBackground:update_result.length()=0]");
										publishProgress(SEND_FAILED);
									}
								}
							};
							cwFacade.addHttpEvent(event);
						}
					}
					break;
				}
			} catch (Exception e) {
				CwLog.e(e);
			}

			return false;
		}
		@Override
		protected void onPostExecute(Boolean result) {}
		
		/**
		 * Runs on the main thread: SENDING shows the progress bar and label, and either outcome
		 * hides them and shows a toast.
		 */
		@Override
		protected void onProgressUpdate(Integer... values) {
			
			try {
				// Only the first value is read, because each publishProgress call here passes
				// exactly one code.
				int state = values[0];
				switch (state) {
				case SENDING:
					mProgressBar.setVisibility(View.VISIBLE);
					mUpdateTV.setVisibility(View.VISIBLE);
					mUpdateTV.setText(getString(R.string.setting_personal_sending));
					break;
				case SEND_SUCCESS:
					mProgressBar.setVisibility(View.GONE);
					mUpdateTV.setVisibility(View.GONE);
					Toast.makeText(SettingAccount.this, getString(R.string.setting_personal_update_success), Toast.LENGTH_SHORT)
					.show();
					break;
				case SEND_FAILED:
					mProgressBar.setVisibility(View.GONE);
					mUpdateTV.setVisibility(View.GONE);
					Toast.makeText(SettingAccount.this, getString(R.string.setting_personal_update_failed), Toast.LENGTH_SHORT)
					.show();
					break;
				}
			} catch(Exception e) {
				CwLog.e(e, "SettingAccount", "[onProgressUpdate]");
			}
		}
		
	}
	
	// ------------更新信息后的回调--------------------:
	private ICallBack mAvatarCallBack = new ICallBack() {
		@Override
		public void onPostExecute(final Object obj) {
			mHandler.post(new Runnable() {
				@Override
				public void run() {
					try {
						String result = (String) obj;
						CwLog.d(true, "AVATAR_SELECTED", result);
						if (((updateInfoTask) mTask).getFlag() == updateInfoTask.AVATAR_SELECTED) {// 更换头像
							if (result.contains("成功")) {
								// RESULT_OK tells the activity that started this screen that the
								// avatar changed.
								setResult(RESULT_OK);
							} else
								Toast.makeText(
										SettingAccount.this,
										getResources().getString(R.string.update_avatar_fail),
										Toast.LENGTH_LONG).show();
						}
					} catch (Exception e) {
						CwLog.e(e, "SettingAccount",
								"[onPostExecute]");
					}
				}
			});
		}
	};
	
	/**--------------------
	 * 绑定任务
	 * ---------------------*/
	private class BindTask extends AsyncTask<ICwFacade, Integer, Boolean>{
		
		/**
		 * The constructor takes the value first and the type second, the reverse of the field
		 * order here.
		 */
		private String mType, mValue;
		
		public BindTask(String value, String type) {
			mType = type;
			mValue = value;
		}
		
		@Override
		protected Boolean doInBackground(ICwFacade... params) {
			if(params != null) {//连接服务器,让op给改变状态	
				try {
					ICwFacade cwFacade = params[0];
					if(cwFacade != null) {
	
						//---------------连接服务器,让op完成这件事-------------------
						IHttpEvent event = new IHttpEvent.Stub() {
	
							@Override
							public void onEvent(ICwHttpConnection httpConn)
									throws RemoteException {
								
							}
						};
						cwFacade.addHttpEvent(event);
					}
				}catch(Exception e) {
					CwLog.e(e);
				}
				
			}
			return null;
		}
		
	}
}
