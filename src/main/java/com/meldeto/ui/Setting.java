/*
 * Runs the settings page shown inside a WorkSpace of MainScreen. It binds profile widgets for both
 * partners (avatars, nicknames, gender, birthdays, signature, email binding) and routes each
 * settings row to another activity. Server requests are wrapped in IHttpEvent stubs and queued
 * with the ICwFacade's addHttpEvent; replies are handled inside the stub or passed to the
 * ICallBack fields. Changing an avatar is a chain of request codes handled by onActivityResult:
 * pick or capture, crop to 200x200, write the file, then upload. onServiceConnected loads the
 * digests once the facade is bound, and initOnSnapIn refreshes the widgets from SystemInfos each
 * time the page is shown.
 */
package com.meldeto.ui;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.app.DatePickerDialog.OnDateSetListener;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Bitmap.CompressFormat;
import android.graphics.BitmapFactory;
import android.graphics.BitmapFactory.Options;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.RemoteException;
import android.provider.MediaStore;
import android.text.format.Time;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnFocusChangeListener;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.TableRow;
import android.widget.TextView;
import android.widget.Toast;

import com.meldeto.R;
import com.meldeto.data.Apis;
import com.meldeto.data.LocalData;
import com.meldeto.data.SystemInfos;
import com.meldeto.events.DownloadAsyncTask;
import com.meldeto.events.ICallBack;
import com.meldeto.service.aidl.ICwFacade;
import com.meldeto.service.aidl.IHttpEvent;
import com.meldeto.service.aidl.http.ICwHttpConnection;
import com.meldeto.ui.activity.Login.MatchActivity;
import com.meldeto.ui.activity.MainScreen;
import com.meldeto.ui.activity.setting.SettingAbout;
import com.meldeto.ui.activity.setting.SettingAccount;
import com.meldeto.ui.activity.setting.SettingBindEmail;
import com.meldeto.ui.activity.setting.SettingBindEmail2;
import com.meldeto.ui.activity.setting.SettingBreakUp;
import com.meldeto.ui.activity.setting.SettingLoveData;
import com.meldeto.ui.activity.setting.SettingPrivacy;
import com.meldeto.ui.activity.setting.SettingSound;
import com.meldeto.ui.activity.setting.SettingTheme;
import com.meldeto.ui.activity.setting.ThemeResource;
import com.meldeto.util.CwLog;
import com.meldeto.util.ResourceManager;
import com.meldeto.util.UtilFuncs;
import com.meldeto.ui.Home.Home;
import com.umeng.fb.UMFeedbackService;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

import org.json.JSONObject;

/**
 * IPage implementation whose constructor needs the page layout to be present in mParentSpace,
 * because all of its views are looked up from there at construction.
 */
public class Setting implements IPage {

@Override
public void onPause() {
}

/**
 * Host activity, used for starting activities, resources and the facade; it also owns mHome, whose
 * shared round avatar bitmaps this page reads and replaces. destroy sets it to null.
 */
private MainScreen mContext;
/**
 * Container holding this page's layout; every view lookup goes through it, and both popups anchor
 * to it.
 */
private WorkSpace mParentSpace;

/**
 * Sends the love-data digest (anniversary list, nickname, birthday, relation, distance) as a
 * setLoveDigest request. The background step only queues an IHttpEvent, so the request runs
 * whenever the facade handles its queue, and the reply is only logged.
 */
class DigestTask extends AsyncTask<ICwFacade, Integer, Boolean> {

	/**
	 * Copied at construction, so the queued event sends a fixed snapshot rather than whatever
	 * LocalData holds when it finally runs.
	 */
	String mAnniStr, mName,mBirthday;
	int mRelation,mDistance;

	public DigestTask(String anni, String name, String birthday,
			int relation,int distance) {
		super();
		this.mAnniStr = anni;
		this.mName = name;
		this.mBirthday = birthday;
		this.mRelation = relation;
		this.mDistance = distance;
	}

	@Override
	protected Boolean doInBackground(ICwFacade... params) {
		// Only the first facade argument is used; a null array or a null facade queues nothing.
		if (params != null) {
			try {
				ICwFacade facade = params[0];
				if (facade != null) {
					IHttpEvent event = new IHttpEvent.Stub() {
						@Override
						public void onEvent(ICwHttpConnection connection)
								throws RemoteException {
							String result = connection
									.setLoveDigest(mAnniStr, mName,
											mBirthday, mRelation,
											mDistance);
							CwLog.d(true, "setLoveDigest", result);
						}
					};

					facade.addHttpEvent(event);
				}
			} catch (Exception e) {
				CwLog.e(e);
			}
		}

		// onPostExecute ignores the result, so this return value has no effect.
		return null;
	}

	@Override
	protected void onPostExecute(Boolean result) {

	}

}


/** *//**
* 当前设置的是否为自己的性别
*/
private boolean mIsMyGender = true;

/** *//**
* 当前设置的是否为自己的头像
*/
private boolean mIsSetMyAvatar = true;

/** *//** tag for log */
private static String LOGTAG = "[Setting]";

/** *//** is need to print log */
private static boolean isLog = true;

/** *//** local user id */
private String mUserId;

/** *//** local long type lastmodify time */
private long mLastModify;

/** *//** url */
private String address = "";

/** *//** the title bar text view */
private TextView mTitleText;

/** *//** the head image the user seted */
private ImageView mHeadImage;

/** *//** the path of cwimage the user seted */
private String mPath_avatar = "";

/** *//** the result code of edit */
private static final int RESULT_FROM_EDIT = 6;

/** *//** the result code of the invite list */
private static final int RESULT_FROM_INVITE_LIST = 5;

/** *//** the result code of break up */
private static final int RESULT_FROM_BREAK_UP = 3;

/** *//** the result code of confirm break up */
private static final int RESULT_FROM_CONFIRM_BREAK_UP = 4;

/** *//** the result code of cropimage */
public static final int RESULT_FROM_CROP = 322;

/** *//** the result code of snapin the camera */
public static final int RESULT_FROM_CAMERA = 321;

/** *//** the result code of pic */
public static final int RESULT_FROM_CONTENT = 320;


/** *//**
* 头像有更新
*/
public static final int UPDATE_AVATAR = 505;

/** *//** 更新纪念日 */
public static final int SETTING_LOVE_DATA = 506;

/**
 * Settings rows; all of them share mBtnClickListener, which tells them apart by view id.
 */
private TableRow mLoveDataTR;
private TableRow mPrivacyTR;
private TableRow mAboutTR;
private TableRow mFeedbackTR;
private TableRow mSoundTR;
private TableRow mThemeTR;
private TableRow mRelationTR;
private TableRow mRateTR;
private TableRow mInviteTR;

/**
 * Signature editor. Gaining focus empties it and switches mEditBtn to confirm mode; losing focus
 * switches the button back.
 */
private EditText mMyHeartStatus;


/**
 * True while the signature editor has focus; it decides whether mEditBtn commits the signature or
 * opens SettingAccount.
 */
private boolean mIsEditStatue=false;

private TextView mNickNameTV;
private TextView mHoneyNameTV;
/**
 * Title bar whose background onColorThemeUpdate tints.
 */
private ViewGroup mTitleBarGroup;
private ImageView mCancelBtn;
private Button mEditBtn;

/**
 * Order matters: initView must run before onColorThemeUpdate, which uses mTitleBarGroup and
 * mEditBtn. init supplies mUserId and mResourceManager, which the avatar code and destroy rely on.
 */
public Setting(WorkSpace parentLayout, MainScreen context) {
	mParentSpace = parentLayout;
	mContext = context;

	// 对页面进行初始化
	initView();
	init();
	onColorThemeUpdate();
}

private void init() {
	mUserId = LocalData.getInstance().getMyId();
	mResourceManager = new ResourceManager(mContext.getResources());
}

/**
 * Looks up every widget and attaches its listener. An exception stops the remaining lookups and is
 * only logged.
 */
private void initView() {
	try {
		//头像
		mMyAvatarIv = (ImageView) mParentSpace.findViewById(R.id.setting_head_me_avatar_iv);
		mMyAvatarIv.setOnClickListener(new OnClickListener() {	
			@Override
			public void onClick(View v) {
				// Records which partner's avatar the popup will change; RESULT_FROM_CROP reads
				// this flag to choose the image view and the file path.
				mIsSetMyAvatar=true;
				popChangeAvatarWindow();			
			}
		});
		mTaAvatarIv = (ImageView) mParentSpace.findViewById(R.id.setting_head_ta_avatar_iv);
		mTaAvatarIv.setOnClickListener(new OnClickListener() {	
			@Override
			public void onClick(View v) {
				mIsSetMyAvatar=false;
				popChangeAvatarWindow();	
			}
		});	

		//名字，性别，生日
		mMyNickNameEt = (EditText) mParentSpace.findViewById(R.id.setting_data_my_nickname);
		mTaNickNameEt = (EditText) mParentSpace.findViewById(R.id.setting_data_ta_nickname);
		mMyGenderTv= (TextView) mParentSpace.findViewById(R.id.setting_data_my_gender);
		mTaGenderTv= (TextView) mParentSpace.findViewById(R.id.setting_data_ta_gender);
		mMyBirthdayTv= (TextView) mParentSpace.findViewById(R.id.setting_data_my_birthday);
		mTaBirthdayTv= (TextView) mParentSpace.findViewById(R.id.setting_data_ta_birthday);
		
		mMyGenderTv.setOnClickListener(new OnClickListener() {					
			@Override
			public void onClick(View v) {
				// setGender stores which side is being edited; the gender popup then writes the
				// choice into the matching text view.
				setGender(true);				
			}
		});
		
		mTaGenderTv.setOnClickListener(new OnClickListener() {					
			@Override
			public void onClick(View v) {
				setGender(false);				
			}
		});
		mMyBirthdayTv.setOnClickListener(new OnClickListener() {					
			@Override
			public void onClick(View v) {
				setMyBirthday();				
			}
		});
		
		mTaBirthdayTv.setOnClickListener(new OnClickListener() {					
			@Override
			public void onClick(View v) {
				setTaBirthday();				
			}
		});
		// Saving sends both partners' edited fields in one queued request built by
		// updateAccountInfo.
		mSavePersonalBtn=(Button) mParentSpace.findViewById(R.id.setting_save_personal_information);
		mSavePersonalBtn.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				updateAccountInfo();				
			}
		});
		//绑定邮箱
		mBindEmailBtn=(Button)mParentSpace.findViewById(R.id.setting_bind_email_btn);
		mBindEmailText=(TextView)mParentSpace.findViewById(R.id.setting_bind_email_text);
		mBindTitle=(TextView)mParentSpace.findViewById(R.id.setting_bind_title);
		
		mCancelBtn = (ImageView) mParentSpace.findViewById(R.id.setting_cancel_btn);
		mEditBtn = (Button) mParentSpace.findViewById(R.id.setting_edit);
		mCancelBtn.setOnClickListener(mBtnClickListener);
		mEditBtn.setOnClickListener(mBtnClickListener);		

		mTitleText = (TextView) mParentSpace.findViewById(R.id.setting_title_textview);
		mTitleText.setText(mParentSpace.getResources().getString(
				R.string.setting));

		mHeadImage = (ImageView) mParentSpace
				.findViewById(R.id.setting_avatar_imageview);


		mLoveDataTR = (TableRow)mParentSpace.findViewById(R.id.setting_love_data_row);
		mPrivacyTR = (TableRow) mParentSpace.findViewById(R.id.setting_privacy_row);
		mSoundTR = (TableRow) mParentSpace.findViewById(R.id.setting_sound_row);
		mThemeTR = (TableRow) mParentSpace.findViewById(R.id.setting_theme_row);
		mRelationTR = (TableRow) mParentSpace.findViewById(R.id.setting_relation_row);
		mRateTR = (TableRow) mParentSpace.findViewById(R.id.setting_rate_row);
		mInviteTR = (TableRow) mParentSpace.findViewById(R.id.setting_invite_row);
		mAboutTR = (TableRow) mParentSpace.findViewById(R.id.setting_about_row);
		mFeedbackTR = (TableRow) mParentSpace.findViewById(R.id.setting_feedback_row);

		mMyHeartStatus=(EditText) mParentSpace.findViewById(R.id.setting_signature);
		mMyHeartStatus.setOnFocusChangeListener(new  OnFocusChangeListener() {
			
			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				if(hasFocus)
				{
					mMyHeartStatus.setText("");
					// The field is cleared so a fresh signature can be typed; commitSignature puts
					// the stored saying back if nothing new is entered.
					mEditBtn.setText(mContext.getResources().getString(R.string.confirm));
					mIsEditStatue=true;
				}else{
					mEditBtn.setText(mContext.getResources().getString(R.string.edit));
					mIsEditStatue=false;
				}
				
			}
		});
		
		

		mNickNameTV = (TextView) mParentSpace.findViewById(R.id.setting_nickname);
		mHoneyNameTV = (TextView) mParentSpace.findViewById(R.id.setting_honeyname);
		mTitleBarGroup = (ViewGroup) mParentSpace.findViewById(R.id.setting_titlebar);

		mLoveDataTR.setOnClickListener(mBtnClickListener);
		mPrivacyTR.setOnClickListener(mBtnClickListener);
		mAboutTR.setOnClickListener(mBtnClickListener);
		mFeedbackTR.setOnClickListener(mBtnClickListener);
		mThemeTR.setOnClickListener(mBtnClickListener);
		mSoundTR.setOnClickListener(mBtnClickListener);
		mRelationTR.setOnClickListener(mBtnClickListener);
		mInviteTR.setOnClickListener(mBtnClickListener);
		mRateTR.setOnClickListener(mBtnClickListener);
		
		//邮箱bind
		if(SystemInfos.getInstance().getUserMe().getEmail().equals(""))//没绑定
		{
			mBindTitle.setText(mContext.getResources().getString(R.string.setting_bind_info));
			mBindEmailBtn.setOnClickListener(new  OnClickListener() {
				
				@Override
				public void onClick(View v) {
					Intent intent=new Intent(mContext,SettingBindEmail.class);
					mContext.startActivity(intent);
					
				}
			});
			mBindEmailText.setVisibility(View.GONE);
			mBindEmailBtn.setVisibility(View.VISIBLE);
			
		}else{
			mBindTitle.setText("您已绑定邮箱：");
			mBindEmailText.setText(SystemInfos.getInstance().getUserMe().getEmail());
			mBindEmailText.setOnClickListener(new  OnClickListener() {
				
				@Override
				public void onClick(View v) {
					Intent intent=new Intent(mContext,SettingBindEmail2.class);
					mContext.startActivity(intent);	
				}
			});
			mBindEmailText.setVisibility(View.VISIBLE);
			mBindEmailBtn.setVisibility(View.GONE);
		}
	} catch (Exception e) {
		CwLog.e(e);
	}
}

/**
 * Shared click handler for the rows and the title buttons. snapCurrentSpaceInOnClick(1) is asked
 * first, and when it returns true the click does nothing here.
 */
private OnClickListener mBtnClickListener = new OnClickListener() {

	@Override
	public void onClick(View v) {
		try {
			if (!mContext.snapCurrentSpaceInOnClick(1)) {
				switch (v.getId()) {
				case R.id.setting_cancel_btn:
					snapOut();
					break;

				case R.id.setting_avatar_imageview: {
					Intent intent = new Intent(mContext, SettingAccount.class);
					mContext.startActivityForResult(intent, UPDATE_AVATAR);
					break;
				}
					
				// In edit mode the button confirms the signature; otherwise it opens
				// SettingAccount with UPDATE_AVATAR, and a RESULT_OK from there reloads the avatar
				// from disk.
				case R.id.setting_edit:
					if (mIsEditStatue)
					{	
						commitSignature();
					} else {
						Intent intent = new Intent(mContext,SettingAccount.class);
						mContext.startActivityForResult(intent, UPDATE_AVATAR);
					}
					break;

				case R.id.setting_rate_row: {
					Uri uri = Uri.parse("market://details?id=com.meldeto");
					Intent intent = new Intent(Intent.ACTION_VIEW, uri);

					mContext.startActivity(intent);
					break;
				}

				case R.id.setting_love_data_row: {
					Intent intent = new Intent(mContext, SettingLoveData.class);
					mContext.startActivityForResult(intent, SETTING_LOVE_DATA);
					break;
				}

				// When a partner is loaded, the row opens SettingBreakUp and expects a result;
				// when there is none, it opens MatchActivity without expecting a result.
				case R.id.setting_relation_row: {
					if(SystemInfos.getInstance().getUserTa() != null){
						Intent intent_relationship = new Intent();
						intent_relationship.setClass(mContext,
								SettingBreakUp.class);
						mContext.startActivityForResult(intent_relationship, MainScreen.FROM_SETTING_BREAKUP);
					}else{
						Intent intent_relationship = new Intent();
						intent_relationship.setClass(mContext,
								MatchActivity.class);
						mContext.startActivity(intent_relationship);
					}
										
					break;
				}

				case R.id.setting_theme_row: {
					Intent intent = new Intent(mContext, SettingTheme.class);
					mContext.startActivity(intent);
					break;
				}

				case R.id.setting_sound_row: {
					Intent intent = new Intent(mContext, SettingSound.class);
					mContext.startActivity(intent);
					break;
				}

				case R.id.setting_privacy_row: {
					Intent intent = new Intent(mContext, SettingPrivacy.class);
					mContext.startActivity(intent);
					break;
				}

				// Feedback is handed to the Umeng feedback screen, with its back button made
				// visible.
				case R.id.setting_feedback_row: {
					UMFeedbackService.setGoBackButtonVisible();
					UMFeedbackService.openUmengFeedbackSDK(mContext);
					break;
				}

				case R.id.setting_about_row: {
					Intent intent = new Intent(mContext, SettingAbout.class);
					mContext.startActivity(intent);
					break;
				}

				}

			}
		} catch (Exception e) {
			CwLog.e(e);
		}
	}
};

/**
 * snap out current Page
 */
private void snapOut() {
	try {
		mContext.snapSettingOut();
	} catch (Exception e) {
		CwLog.e(e);
	}
}

/**
 * Puts the local avatar file into mHeadImage, scaled to 200x200, or shows the boy or girl default
 * according to the user's own gender. It also records the file's modified time in mLastModify and
 * builds the thumbnail URL in address.
 */
private void initPersonalInfo() {
	try {

		// get file's last modified time
		String path = UtilFuncs.encodeAvatarPath(mUserId);

		File file = new File(path);
		// lastModified is in milliseconds; 0 is used when the file does not exist.
		if (file.exists()) {
			mLastModify = file.lastModified();
		} else {
			mLastModify = 0L;
		}
		CwLog.d(isLog, LOGTAG, "[Setting:initPersonalInfo:mLastModify=]"
				+ mLastModify);

		CwLog.d(isLog, LOGTAG, "[Setting:initPersonalInfo]");

		CwLog.d(isLog, LOGTAG, "[Setting:initPersonalInfo:mUserId=]" + mUserId);

		// get url
		address = Apis.getInstance().getAVATAR_URL() + mUserId + "_thumb";
		CwLog.d(isLog, LOGTAG, "[Setting:initPersonalInfo:url:]" + address);

		// set head image
		mPath_avatar = UtilFuncs.encodeAvatarPath(mUserId);

		File file_avatar = new File(mPath_avatar);
		// if have head map file then set it
		if (file_avatar.exists() && file_avatar.length() > 0) {
			Bitmap bitmap = UtilFuncs.compression(file_avatar, 1);

			bitmap = UtilFuncs.resizeImage(bitmap, 200, 200);

			mHeadImage.setImageBitmap(bitmap);
		}

		// set default image
		else {
			if (!SystemInfos.getInstance().isMeBoy()) {
				mHeadImage.setImageDrawable(mContext.getResources()
						.getDrawable(R.drawable.avatar_girl));
			} else {
				mHeadImage.setImageDrawable(mContext.getResources()
						.getDrawable(R.drawable.avatar_boy));
			}
		}
		mHeadImage.setOnClickListener(mBtnClickListener);
	} catch (Exception e) {
		CwLog.e(e, LOGTAG, "[initPersonalInfo]");
	}
}

/**
 * Downloads the user's avatar only when the server reports a newer one. The local millisecond time
 * is divided by 1000 so that both times are compared in seconds. For example, a server value of
 * 1700000100 against a local 1700000000000 ms (1700000000 s) is newer, so the download runs.
 */
private void updateAvatar() {
	try {
		CwLog.d(isLog, LOGTAG, "updateAvatar");
		File myAvatarFile = new File(UtilFuncs.encodeAvatarPath(mUserId));
		long localUpdateTime = myAvatarFile.lastModified();

		long lastUpdateTime = SystemInfos.getInstance().getMyLastAvatarTime();
		CwLog.d(isLog, LOGTAG, "updateAvatar::lastUpdateTime="
				+ lastUpdateTime);
		// A server time of -1 stops here without downloading; a value of 0 forces the download
		// below.
		if(lastUpdateTime==-1)
		{
			return;
		}
		boolean needUpdate;
		if ((lastUpdateTime > localUpdateTime / 1000)
				|| (SystemInfos.getInstance().getMyLastAvatarTime() == 0)) {
			needUpdate = true;
		} else {
			needUpdate = false;
		}
		// A missing local file gives lastModified 0, which forces the download even when the times
		// alone would not.
		if (localUpdateTime != 0 && !needUpdate) {
			return;
		}
		// The task writes the avatar path; on success its onPostExecute rebuilds the shared round
		// avatar.
		UpdateAvatarAsyncTask task = new UpdateAvatarAsyncTask(
				UtilFuncs.encodeAvatarPath(mUserId));
		task.execute(UtilFuncs.encodeAvatarUrl(mUserId));

	} catch (Exception e) {
		e.printStackTrace();
	}
}
private ImageView mMyAvatarIv;
private ImageView mTaAvatarIv;
private EditText mMyNickNameEt;
private EditText mTaNickNameEt;
private TextView mMyGenderTv;
private TextView mTaGenderTv;
/**
 * Birthday views show 生日: followed by the date. updateAccountInfo strips the first three
 * characters to get the date back, so the prefix must stay three characters long.
 */
private TextView mMyBirthdayTv;
private TextView mTaBirthdayTv;
private Button mSavePersonalBtn;
private TextView mBindTitle;
private TextView mBindEmailText;
private Button mBindEmailBtn;

/**
 * Frees the bitmaps held by mResourceManager and drops the context; the page must not be used
 * after this.
 */
@Override
public void destroy() {
	try {
		mResourceManager.recycleAll();
		mResourceManager = null;
		mContext = null;
	} catch (Exception e) {
		CwLog.e(e);
	}

}

@Override
public void onStart() {

}

@Override
public void onStop() {

}

/**
 * mDialog is the avatar-source popup and mDialog2 the gender popup; each is dismissed before it is
 * replaced.
 */
private PopupWindow mDialog;
private PopupWindow mDialog2;
/**
 * mTask is reused for avatar uploads and signature requests; mSetSignatureCallBack only acts while
 * it is non-null.
 */
private AsyncTask<ICwFacade, Integer, Boolean> mTask;
private AsyncTask<ICwFacade,Integer,Boolean> mTask2;
private ResourceManager mResourceManager;
private AsyncTask<ICwFacade, Integer, Boolean> mDigestTask;

/**
 * Dispatches results by request code. Gallery and camera results both lead to a crop request; the
 * crop result is rounded, shown, saved and uploaded; UPDATE_AVATAR reloads the file from disk;
 * SETTING_LOVE_DATA rebuilds the digest from LocalData and sends it. Any other code is ignored.
 */
public void onActivityResult(int requestCode, int resultCode, Intent data) {
	Uri uri;
	switch (requestCode) {
	// This path does not check resultCode; a null Intent, as from a cancelled pick, is logged and
	// skipped.
	case RESULT_FROM_CONTENT:
		try {
			CwLog.d(isLog, LOGTAG,
					"[Setting_personal_info:onActivityResult:RESULT_FROM_CONTENT]");
			if (data != null) {
				ContentResolver resolver = mContext.getContentResolver();

				// 照片的原始资源地址
				uri = data.getData();
				Options options = null;
				options = new BitmapFactory.Options();

				// 只解码出outWidth,outHeight
				InputStream is = resolver.openInputStream(uri);

				// 为解析图片配置options
				BitmapFactory.Options opts = new BitmapFactory.Options();

				// 仅仅解码边缘图片的宽度和高度
				opts.outHeight = 200;
				// A bounds-only decode fills outHeight without allocating pixels. The stream is
				// then closed and reopened, because the first decode has consumed it.
				opts.inJustDecodeBounds = true;
				BitmapFactory.decodeStream(is, null, opts);
				is.close();
				opts.inJustDecodeBounds = false;

				// 计算缩放比
				int scale = opts.outHeight / 200 + 1;

				// decode configure
				Options options_picture = new BitmapFactory.Options();
				options_picture.inSampleSize = scale;

				is = resolver.openInputStream(uri);
				// The previous bitmap is recycled before the field is replaced, so its pixel
				// memory is released.
				if (mBitmap != null && !mBitmap.isRecycled()) {
					mBitmap.recycle();
				}
				CwLog.d(true, "decodeFile", "inSampleSize: " + scale);
				mBitmap = BitmapFactory.decodeStream(is, null, options_picture);
				is.close();
				// The scaled image is written to CwAvatar.png under the local file path, the same
				// file the camera writes to, so both paths crop the same location.
				mFile = saveBitmap(mBitmap);
				// Crop request: square 1:1 frame, 200x200 output, no face detection. return-data
				// makes the cropped bitmap come back in the result extras under data, which
				// RESULT_FROM_CROP reads.
				Intent intent = new Intent("com.android.camera.action.CROP");

				// 设置数据和类型
				intent.setDataAndType(Uri.fromFile(mFile), "image/*");
				// 允许裁剪
				intent.putExtra("crop", "true");

				// 裁剪框比例
				intent.putExtra("aspectX", 1);
				intent.putExtra("aspectY", 1);
				// 裁剪后输出大小
				intent.putExtra("outputX", 200);
				intent.putExtra("outputY", 200);

				intent.putExtra("noFaceDetection", true);

				// 告诉裁剪完成后切换到onActivityResult中
				intent.putExtra("return-data", true);
				mContext.startActivityForResult(intent, RESULT_FROM_CROP);
			} else {
				CwLog.e(isLog, LOGTAG,
						"[Setting_personal_info:RESULT_FROM_CONTENT:data is null]");
			}
		} catch (Exception e) {
			CwLog.e(e);
		}
		break;
	case RESULT_FROM_CAMERA:
		try {
			CwLog.d(isLog, LOGTAG,
					"[Setting_personal_info:onActivityResult:RESULT_FROM_CAMERA]");
			// A cancelled capture stops here. On success, the photo is already in CwAvatar.png,
			// because the capture intent was given that file as EXTRA_OUTPUT.
			if (resultCode != Activity.RESULT_OK) {
				break;
			}
			File mfile = new File(SystemInfos.getInstance().getLocalFilePath(),
					"CwAvatar.png");
			Intent intent = new Intent("com.android.camera.action.CROP");

			// 设置数据和类型
			intent.setDataAndType(Uri.fromFile(mfile), "image/*");
			// 允许裁剪
			intent.putExtra("crop", "true");

			// 裁剪框比例
			intent.putExtra("aspectX", 1);
			intent.putExtra("aspectY", 1);
			// 裁剪后输出大小
			intent.putExtra("outputX", 200);
			intent.putExtra("outputY", 200);

			intent.putExtra("noFaceDetection", true);

			// 告诉裁剪完成后切换到onActivityResult中
			intent.putExtra("return-data", true);

			mContext.startActivityForResult(intent, RESULT_FROM_CROP);

		} catch (Exception e) {
			CwLog.e(e);
		}
		break;
	case RESULT_FROM_CROP:
		try {
			CwLog.d(isLog, LOGTAG,
					"[Setting_personal_info:onActivityResult:RESULT_FROM_CROP]");
			String path;
			if (data != null) {
				Bundle resultBundle = data.getExtras();
				// The cropped bitmap arrives as the data parcelable, because the crop request set
				// return-data.
				mBitmap = resultBundle.getParcelable("data");
				// The user's own avatar is saved at the path for the user's id, and the partner's
				// at the path for ta. Both branches replace the round bitmaps in mHome, so the
				// home page shows the same image.
				if(mIsSetMyAvatar){
					mContext.mHome.mMyRoundAvatar = Home.getRoundedCornerBitmap( mBitmap);
					mMyAvatarIv.setImageBitmap(mContext.mHome.mMyRoundAvatar);
					path = UtilFuncs.encodeAvatarPath(SystemInfos.getInstance().getMyId());
				}else{
					mContext.mHome.mTaRoundAvatar = Home.getRoundedCornerBitmap( mBitmap);
					mTaAvatarIv.setImageBitmap(mContext.mHome.mTaRoundAvatar);
					path = UtilFuncs.encodeAvatarPath("ta");
				}
				
				File file = new File(path);
				try {
					file.createNewFile();
				} catch (IOException e) {
					CwLog.e(e, LOGTAG, "[onActivityResult:avatar]");
				}
				FileOutputStream out = null;
				try {
					out = new FileOutputStream(file);
				} catch (FileNotFoundException e) {
					CwLog.e(e, LOGTAG, "[onActivityResult:out]");
				}
				// Writes the cropped image as JPEG at quality 100; the same path is then given to
				// updateInfoTask for upload.
				mBitmap.compress(Bitmap.CompressFormat.JPEG, 100, out);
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
				mTask = new updateInfoTask(path);
				// Without a facade the upload is skipped and only logged; the image stays saved
				// locally.
				if (mContext.getCwFacade() != null) {
					mTask.execute(mContext.getCwFacade());
				} else {
					CwLog.e(isLog, LOGTAG,
							"[Setting_personal_info:RESULT_FROM_CROP:mCwFacade is null]");
				}

			} else {
				CwLog.e(isLog, LOGTAG,
						"[Setting_personal_info:onActivityResult:RESULT_FROM_CROP:data is null]");
			}
		} catch (Exception e) {
			CwLog.e(e);
		}
		break;

	// SettingAccount returns RESULT_OK after changing the avatar; the file at the user's avatar
	// path is decoded, resized to 200x200 and rounded into mHome's shared bitmap.
	case UPDATE_AVATAR:
		try {
			if (resultCode == Activity.RESULT_OK) {
				mPath_avatar = UtilFuncs.encodeAvatarPath(mUserId);

				File file_avatar = new File(mPath_avatar);
				if(file_avatar.exists() && file_avatar.length()>0)
				{
					Bitmap bitmap = UtilFuncs.compression(file_avatar, 1);

					bitmap = UtilFuncs.resizeImage(bitmap, 200, 200);
					mContext.mHome.mMyRoundAvatar = Home.getRoundedCornerBitmap(bitmap);
					mMyAvatarIv.setImageBitmap(mContext.mHome.mMyRoundAvatar);

				}
				

				
			}

		} catch (Exception e) {
			CwLog.e(e);
		}
		break;
	// Builds a bracketed list of anniversaries from LocalData keys. Each non-empty date becomes an
	// entry with a fixed type: anni_1 gives 4, love_date 1, anni_2 2, anni_3 3, anni_4 5, anni_5
	// 6, and anni_6 8.
	case SETTING_LOVE_DATA :{
		try {
			LocalData localData = LocalData.getInstance();
			StringBuffer stringBuffer = new StringBuffer();
			stringBuffer.append("[");
			String str=localData.getString("anni_1", "");

			if(!str.equals(""))
			{
				stringBuffer.append("{type:4,happenTime:\""+str+"\"},");
			}
			
			str=localData.getString("love_date", "");

			if(!str.equals(""))
			{
				stringBuffer.append("{type:1,happenTime:\""+str+"\"},");
			}
			
			str=localData.getString("anni_2", "");

			if(!str.equals(""))
			{
				stringBuffer.append("{type:2,happenTime:\""+str+"\"},");
			}
			
			str=localData.getString("anni_3", "");

			if(!str.equals(""))
			{
				stringBuffer.append("{type:3,happenTime:\""+str+"\"},");
			}
			
			str=localData.getString("anni_4", "");

			if(!str.equals(""))
			{
				stringBuffer.append("{type:5,happenTime:\""+str+"\"},");
			}
			
			str=localData.getString("anni_5", "");

			if(!str.equals(""))
			{
				stringBuffer.append("{type:6,happenTime:\""+str+"\"},");
			}
			
			str=localData.getString("anni_6", "");

			if(!str.equals(""))
			{
				stringBuffer.append("{type:8,happenTime:\""+str+"\"}");
			}
		
			stringBuffer.append("]");
			String anniStr = "";
			// With no entries the buffer holds only [], which is 2 characters, so the length test
			// sends an empty string instead. Any single entry makes the buffer far longer than 5.
			if(stringBuffer.length()>5)
			{
				anniStr = stringBuffer.toString();
			}
			// Nickname, birthday, relation and distance also come from LocalData, and the integers
			// default to 0. mPageDigestCallBack refreshes relation, distance and love_date there.
			String name = localData.getMyNickName();
			String birthday = localData.getString("birthday", "");
			int relation = localData.getInt("relation", 0);
			int distance = localData.getInt("distance", 0);
			mDigestTask = new DigestTask(anniStr, name, birthday, relation, distance);
			mDigestTask.execute(mContext.getFacade());
		}catch(Exception e)
		{
			CwLog.e(e);
		}
	
		break;
	}
	}
}

/** *//**
* 拍照弹出框
*/
void popChangeAvatarWindow() {
	try {
		if (mDialog != null && mDialog.isShowing()) {
			mDialog.dismiss();
		}
		LayoutInflater inflater = LayoutInflater.from(mContext);
		// 引入窗口配置文件
		View view = inflater.inflate(R.layout.letter_dialog_background, null);

		// 创建PopupWindow对象
		mDialog = new PopupWindow(view, ViewGroup.LayoutParams.WRAP_CONTENT,
				ViewGroup.LayoutParams.WRAP_CONTENT);

		// 显示窗口
		mDialog.showAtLocation(mParentSpace, Gravity.BOTTOM, // 在底部显示
				0, 0);
		// button take photo
		Button btn_take_photo = (Button) view
				.findViewById(R.id.avatar_take_photo);
		// button select album
		Button btn_select_album = (Button) view
				.findViewById(R.id.avatar_album);
		// button cancel
		View btn_cancel = view
				.findViewById(R.id.letter_dialog_cancle);

		btn_cancel.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				mDialog.dismiss();
			}
		});
		btn_take_photo.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				mDialog.dismiss();
				Intent intent = new Intent(
						"android.media.action.IMAGE_CAPTURE");
				File file = new File(SystemInfos.getInstance()
						.getLocalFilePath(), "CwAvatar.png");
				Uri photo_uri = Uri.fromFile(file);
				intent.putExtra(MediaStore.EXTRA_OUTPUT, photo_uri);
				mContext.startActivityForResult(intent, RESULT_FROM_CAMERA);
			}
		});
		btn_select_album.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				mDialog.dismiss();
				Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
				intent.setType("image/*");
				mContext.startActivityForResult(intent, RESULT_FROM_CONTENT);
			}
		});

	} catch (Exception e) {
		CwLog.e(e, LOGTAG, "popChangeAvatarWindow");
	}

}
/** *//**
* 选择性别弹出框
*/
void popChangeGenderWindow() {
	try {
		LayoutInflater inflater = LayoutInflater.from(mContext);
		// 引入窗口配置文件
		View view = inflater.inflate(R.layout.letter_dialog_background, null);

		// 创建PopupWindow对象
		if (mDialog2 != null && mDialog2.isShowing()) {
			mDialog2.dismiss();
		}
		mDialog2 = new PopupWindow(view, ViewGroup.LayoutParams.WRAP_CONTENT,
				ViewGroup.LayoutParams.WRAP_CONTENT);

		// 显示窗口
		mDialog2.showAtLocation(mParentSpace, Gravity.BOTTOM, // 在底部显示
				0, 0);
		TextView tvTitle= (TextView) view
		.findViewById(R.id.title);
		tvTitle.setText("请选择性别");
		
		Button btnMale = (Button) view
				.findViewById(R.id.avatar_take_photo);
		btnMale.setText("男");
		
		Button btnFemale = (Button) view
				.findViewById(R.id.avatar_album);
	 btnFemale.setText("女");
		// button cancel
		View btnCancle = view
				.findViewById(R.id.letter_dialog_cancle);

		btnCancle.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				mDialog2.dismiss();
			}
		});
		btnMale.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				mDialog2.dismiss();
				isSetGender=true;
				if(mIsMyGender)
				{
					mMyGenderTv.setText("男");
				}
				else
				{
					mTaGenderTv.setText("男");
				}
			}
		});
		btnFemale.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				mDialog2.dismiss();
				isSetGender=true;
				if(mIsMyGender)
				{
					mMyGenderTv.setText("女");
				}
				else
				{
					mTaGenderTv.setText("女");
				}
			}
		});

	} catch (Exception e) {
		CwLog.e(e, LOGTAG, "popChangeAvatarWindow");
	}

}

private Bitmap mBitmap;

private File mFile;

/**
 * Writes bm as PNG at quality 100 to CwAvatar.png under the local file path and returns that file.
 * createNewFile has no effect when the file already exists, and the FileOutputStream truncates it.
 * The stream is closed even if flush throws.
 */
private File saveBitmap(Bitmap bm) throws IOException {
	File file = new File(SystemInfos.getInstance().getLocalFilePath(),
			"CwAvatar.png");

	file.createNewFile();

	FileOutputStream fos = new FileOutputStream(file);

	bm.compress(CompressFormat.PNG, 100, fos);

	try {
		fos.flush();
	} finally {
		fos.close();
	}

	return file;
}

/**
 * Refreshes the fields from SystemInfos and mHome each time the page is shown, which discards
 * unsaved edits and resets isSetGender. Partner fields are set only when a partner exists;
 * otherwise they keep their earlier text.
 */
@Override
public void initOnSnapIn() {

	try {
		isSetGender=false;
		Bitmap bitmap =mContext.mHome.mMyRoundAvatar;

		if (bitmap != null) {
			mMyAvatarIv.setImageBitmap(bitmap);
		}
		bitmap =mContext.mHome.mTaRoundAvatar;
		
		if (bitmap != null) {
			mTaAvatarIv.setImageBitmap(bitmap);
		}

		mMyNickNameEt.setText(SystemInfos.getInstance().getMyNickName());
		mTaNickNameEt.setText(SystemInfos.getInstance().getTaNickName());
		if(SystemInfos.getInstance().isMeBoy())
		{
			mMyGenderTv.setText("男");	
		}else{
			mMyGenderTv.setText("女");	
		}
		if(SystemInfos.getInstance().getUserTa() != null){
			// Gender 1 is shown as 男 and any other value as 女, the same mapping updateAccountInfo
			// uses when sending.
			if(SystemInfos.getInstance().getUserTa().getGender() == 1){
				mTaGenderTv.setText("男");
			}else{
				mTaGenderTv.setText("女");
			}
		}
		
		// An empty birthday leaves the view's placeholder text, which updateAccountInfo recognises
		// and sends as empty.
		if( SystemInfos.getInstance().getUserMe().getBirthday().length()>0){
			mMyBirthdayTv.setText("生日:" + SystemInfos.getInstance().getUserMe().getBirthday());	
		}
		if(SystemInfos.getInstance().getUserTa() != null
				&& SystemInfos.getInstance().getUserTa().getBirthday().length()>0){
			mTaBirthdayTv.setText("生日:" + SystemInfos.getInstance().getUserTa().getBirthday());	
		}

		mMyHeartStatus.setText(SystemInfos.getInstance().getMySaying());

		mNickNameTV.setText(mContext.getResources()
				.getString(R.string.nickname) +"："+ SystemInfos.getInstance().getUserMe().getName());
		
		mHoneyNameTV.setText(mContext.getResources().getString(R.string.login_account)+"："+ SystemInfos.getInstance().getUserMe().getEmail());

	} catch (Exception e) {
		CwLog.e(e);
	}
}

/**
 * Queues a digest, page-digest or signature request. Results reach mDigestCallBack,
 * mPageDigestCallBack or mSetSignatureCallBack, not onPostExecute.
 */
class SetSignatureTask extends AsyncTask<ICwFacade, Integer, Boolean> {
	String mSaying;
	boolean mIsUpdateSaying;
	public String mErrorStr;

	public SetSignatureTask(String saying, boolean isUpdateSaying) {
		super();
		mSaying = saying;
		mIsUpdateSaying = isUpdateSaying;
	}

	@Override
	protected Boolean doInBackground(ICwFacade... params) {
		if (params != null) {
			try {
				ICwFacade facade = params[0];
				if (facade != null) {
					IHttpEvent event = new IHttpEvent.Stub() {
						@Override
						public void onEvent(ICwHttpConnection connection)
								throws RemoteException {
							// mSaying selects the request: "set" fetches the digest and "page" the
							// page digest. Any other value is a new signature, published as a mood.
							if(mSaying.equals("set")){
								String result = connection.digest();
								mDigestCallBack.onPostExecute(result);
							}else if(mSaying.equals("page")){
								String result = connection.pageDigest();
								mPageDigestCallBack.onPostExecute(result);
							}else{
								String result = connection.pubMood(mSaying);
								// Success means the reply contains 成功; a null reply counts as
								// failure.
								mSetSignatureCallBack.onPostExecute(result != null && result.contains("成功"));
							}
						}
					};
					facade.addHttpEvent(event);
				}
			} catch (Exception e) {
				CwLog.e(e);
			}
		}

		return null;
	}

	@Override
	protected void onPostExecute(Boolean result) {
	}

}

private void commitSignature() {
	// mIsSendingSignature blocks a second commit while one is being handled; it is cleared once
	// the commit has been handled.
	if (!mIsSendingSignature) {
		mIsSendingSignature = true;
		// A non-empty signature that differs from the stored saying is sent; otherwise the editor
		// is reset to the stored saying. In both cases the keyboard is hidden and focus is
		// dropped, which fires the focus listener and returns mEditBtn to edit mode.
		String myHeartStatus = mMyHeartStatus.getText().toString();
		String mySaying = SystemInfos.getInstance().getMySaying();
		if (!myHeartStatus.equals(mySaying)
				&& !"".equals(myHeartStatus)) {
			mTask = new SetSignatureTask(myHeartStatus, true);
			mTask.execute(mContext.getFacade());
		} else {
			mMyHeartStatus.setText(mySaying);
		}
		InputMethodManager imm = (InputMethodManager) mContext
				.getSystemService(Context.INPUT_METHOD_SERVICE);
		imm.hideSoftInputFromWindow(mMyHeartStatus
				.getWindowToken(), 0);
		mMyHeartStatus.clearFocus();
		mParentSpace.findFocus();	
		mIsSendingSignature = false;
	}
}
/**
 * Called once the facade is available. It queues the user digest and the page digest, which
 * refresh the love-day counter, the user and partner records and the avatar. It overwrites mTask,
 * the field that mSetSignatureCallBack checks.
 */
public void onServiceConnected() {
	try {
		mTask = new SetSignatureTask("set", true);
		mTask.execute(mContext.getFacade());
		mTask2 = new SetSignatureTask("page", true);
		mTask2.execute(mContext.getFacade());
	} catch (Exception e) {
		CwLog.e(e);
	}
}

/**
 * 签名输入框的编辑动作监听，完成时提交签名
 */
class MyStatusWatcher implements TextView.OnEditorActionListener {

	@Override
	public boolean onEditorAction(TextView v, int actionId,
			KeyEvent event) {
		try {
			// The listed actions commit the signature and report the event as consumed; any other
			// action returns false, so the editor keeps its default handling.
			if (actionId == EditorInfo.IME_ACTION_DONE
					|| actionId == EditorInfo.IME_ACTION_SEND
					|| actionId == EditorInfo.IME_FLAG_NO_ENTER_ACTION) {
				commitSignature();
				return true;
			}
		} catch (Exception e) {
			CwLog.e(e);
		}
		return false;
	}
}

@Override
public void clearOnSnapOut() {
}

private boolean mIsSendingSignature = false;

/**
 * Tints the title bar with the theme's color. The edit button gets the blue background only when
 * the theme's color id is boy_bg_color, and the pink one otherwise. onResume reruns this when
 * ThemeResource reports a title bar change.
 */
private void onColorThemeUpdate() {
	try {
		ThemeResource tr = ThemeResource.geThemeResource(mContext);
		int titlebarBg = tr.getTitleBarColorId();
		int color = mContext.getResources().getColor(titlebarBg);
		mTitleBarGroup.setBackgroundColor(color);
		if (titlebarBg == R.color.boy_bg_color) {
			mEditBtn.setBackgroundResource(R.drawable.setting_blue_button_bg);
		} else {
			mEditBtn.setBackgroundResource(R.drawable.setting_pink_button_bg);
		}
	
	} catch (Exception e) {
		CwLog.e(e);
	}
}
/**
 * Queues one event that reads the editors when it runs, not when it is queued. It turns gender
 * text into 1 for 男 and 0 otherwise, cleans up the birthdays, sends updateMyInfo and updateTaInfo,
 * and copies the names and genders into SystemInfos. updateInfoTask also calls it after a partner
 * avatar upload, so that the new URL is sent.
 */
private void updateAccountInfo(){
	try{
		IHttpEvent event = new IHttpEvent.Stub() {

			@Override
			public void onEvent(ICwHttpConnection conn)throws RemoteException{
				try{

					if (conn != null) {
						String genderStr=mMyGenderTv.getText().toString();
						int gender=0;
						if(genderStr.equals("男"))
						{
							gender=1;
						}							
						String myBirthday = mMyBirthdayTv.getText().toString();
						// The placeholder 您的生日 means no date was picked and is sent as empty;
						// otherwise substring(3) turns 生日:1990-5-1 into 1990-5-1.
						if(myBirthday.equals("您的生日")){
							myBirthday = "";
						}else if(myBirthday.length() > 0){
							myBirthday = myBirthday.substring(3);
						}
						conn.updateMyInfo(SystemInfos.getInstance().getUserMe().getHeadUrl(),mMyNickNameEt.getText().toString(),gender,myBirthday);	
						SystemInfos.getInstance().getUserMe().setGender(gender);
						SystemInfos.getInstance().getUserMe().setName(mMyNickNameEt.getText().toString());
				
						String taGenderStr=mTaGenderTv.getText().toString();
						int taGender=0;
						if(taGenderStr.equals("男"))
						{
							taGender=1;
						}							

						SystemInfos.getInstance().getUserTa().setGender(taGender);
						SystemInfos.getInstance().getUserTa().setName(mTaNickNameEt.getText().toString());

						
						// The partner's head URL comes from LocalData, where updateInfoTask stores
						// the URL returned by a partner avatar upload.
						String taHeadUrl=	LocalData.getLocalData(mContext).getString("ta_avatar_url", "");
						String taBirthday = mTaBirthdayTv.getText().toString();
						if(taBirthday.equals("对方的生日")){
							taBirthday = "";
						}else if(taBirthday.length() > 0){
							taBirthday = taBirthday.substring(3);
						}
						String mTaResult = conn.updateTaInfo(taHeadUrl, mTaNickNameEt.getText().toString(), taGender, taBirthday);	
						// The partner avatar URL is written back to LocalData only when the reply
						// contains 成功.
						if(mTaResult.contains("成功")){
							LocalData.getInstance().putString("ta_avatar_url", taHeadUrl);   
						}
						
						isSetGender=false;
					}
					
					

				}catch(Exception e){
					CwLog.e(e);
				}
			}
		};		
		mContext.getCwFacade().addHttpEvent(event);
		
	}catch(Exception e){
		CwLog.e(e);
	}
}

/**
 * Reapplies the theme colors only when ThemeResource flags a title bar change, then rebuilds the
 * email row, since the bind activities may have changed the email.
 */
@Override
public void onResume() {
	ThemeResource tr = ThemeResource.geThemeResource(mContext);
	if (tr.isTitleBarUpdate()) {
		onColorThemeUpdate();
	}
	try {
		//邮箱bind
		if(SystemInfos.getInstance().getUserMe().getEmail().equals(""))//没绑定
		{
			mBindTitle.setText(mContext.getResources().getString(R.string.setting_bind_info));
			mBindEmailBtn.setOnClickListener(new  OnClickListener() {
				
				@Override
				public void onClick(View v) {
					Intent intent=new Intent(mContext,SettingBindEmail.class);
					mContext.startActivity(intent);
					
				}
			});
			
			mBindEmailBtn.setVisibility(View.VISIBLE);
			mBindEmailText.setVisibility(View.GONE);
		}else{
			mBindTitle.setText("您已绑定邮箱：");
			mBindEmailText.setText(SystemInfos.getInstance().getUserMe().getEmail());
			mBindEmailText.setOnClickListener(new  OnClickListener() {
				
				@Override
				public void onClick(View v) {
		
					Intent intent=new Intent(mContext,SettingBindEmail2.class);
					mContext.startActivity(intent);		
				}
			});
			mBindEmailText.setVisibility(View.VISIBLE);
			
			mBindEmailBtn.setVisibility(View.GONE);
		}
	} catch (Exception e) {
		CwLog.e(e);
	} 
}
/**
 * Uploads the avatar file at mInfo through a queued event. The user's own avatar uses
 * uploadAvatar, and a 成功 reply shows a toast. The partner avatar uses uploadAvatarPic; on 成功, the
 * URL in the reply's data field is stored as ta_avatar_url and updateAccountInfo resends the
 * partner's info with it.
 */
private class updateInfoTask extends AsyncTask<ICwFacade, Integer, Boolean> {

	private String mInfo;
	private int mFlag;

	public updateInfoTask(String info) {
		mInfo = info;
	}

	@Override
	protected Boolean doInBackground(ICwFacade... params) {
		CwLog.d(isLog, LOGTAG, "[UpdatePersonalInfoTask:doInBackground]");
		if (params != null) {
			try {
				ICwFacade facade = params[0];
				if (facade != null) {

					IHttpEvent event = new IHttpEvent.Stub() {

						@Override
						public void onEvent(ICwHttpConnection conn)
								throws RemoteException {
							try {
								if (conn != null) {									
									String avatarResultString = null;
									// mIsSetMyAvatar is read when the queued event runs, so it
									// must not change between the crop and that moment.
									if(mIsSetMyAvatar){
										avatarResultString = conn.uploadAvatar(mInfo);
									}else{
										avatarResultString = conn.uploadAvatarPic(mInfo);
										if(avatarResultString.contains("成功")){
											JSONObject avatarData = new JSONObject(avatarResultString);
											String avatarUrl = avatarData.getString("data");
											if(avatarUrl.length() > 0){
												LocalData.getInstance().putString("ta_avatar_url", avatarUrl);  
												updateAccountInfo();
											}
											return;
										}
									}
									CwLog.d(true, "[setTaAvatar]",avatarResultString);
									if(avatarResultString!= null){
										
										if(avatarResultString.contains("成功")){
											Toast.makeText(mContext, "更新头像成功", Toast.LENGTH_LONG).show();
										}
									}
								}
							} catch (Exception e) {
								CwLog.e(e);
							}
						}
					};
					// 添加http Event 监听器
					facade.addHttpEvent(event);
				}
			} catch (Exception e) {
				CwLog.e(e);
			}
		}
		return false;
	}

	@Override
	protected void onPostExecute(Boolean result) {
	}

	public int getFlag() {
		return mFlag;
	}

	public String getInfo() {
		return mInfo;
	}

}
/**
 * On a 成功 reply, the mUser string in the data object replaces the partner in SystemInfos, and
 * distance, relation and love_date are cached in LocalData for the love-data digest. optInt and
 * optString give 0 or an empty string when a key is missing.
 */
private ICallBack mPageDigestCallBack = new ICallBack() {

	@Override
	public void onPostExecute(Object obj) {
		try {
			String result = (String) obj;
			CwLog.d(true, "mPageDigestCallBack", result);
			if (result != null) {
				if (result.contains("成功")) {
					JSONObject jdata = new JSONObject(result);
					JSONObject data = jdata.getJSONObject("data");
					SystemInfos.getInstance().setUserTa(data.getString("mUser"));
					LocalData.getInstance().putInt("distance", data.optInt("distance"));
					LocalData.getInstance().putInt("relation", data.optInt("relation"));
					LocalData.getInstance().putString("love_date", data.optString("love_date"));
				}
			}
		} catch (Exception e) {
			CwLog.e(e);
		}
	}
};
/**
 * Clears the in-flight flag. On success it stores the editor text as the user's saying; on failure
 * it puts the stored saying back into the editor.
 */
private ICallBack mSetSignatureCallBack = new ICallBack() {

	@Override
	public void onPostExecute(Object obj) {
		try {
			mIsSendingSignature = false;
			if (mTask != null) {
				boolean result = (Boolean) obj;
				if (result) {
					SystemInfos.getInstance().setMySaying(mMyHeartStatus.getText().toString());
					mContext.getHandler().post(new Runnable() {
						@Override
						public void run() {
						}
					});
				} else {
					mMyHeartStatus.setText(SystemInfos.getInstance().getMySaying());
					mContext.getHandler().post(new Runnable() {
						@Override
						public void run() {
						}
					});
				}
			}
		} catch (Exception e) {
			CwLog.e(e);
		}
	}
};
/**
 * Set when a gender is picked in the popup; cleared on snap-in and after updateAccountInfo has
 * sent.
 */
private boolean isSetGender=false;
/**
 * On a 成功 reply, love_days is read, defaulting to -1 when missing. Values below -1 stop before
 * anything is stored; otherwise the value is cached as a string and the user record is replaced.
 * The UI step runs on the main thread: a value of 0 or more is shown as in 在一起 100 天 for 100, and
 * then updateAvatar runs.
 */
private ICallBack mDigestCallBack = new ICallBack() {

	@Override
	public void onPostExecute(Object obj) {
		try {
			String result = (String) obj;
			CwLog.d(true, "mDigestCallBack", result);
			if (result != null) {
				if (result.contains("成功")) {
					JSONObject jdata = new JSONObject(result);
					JSONObject data = jdata.getJSONObject("data");
					final int loveDay = data.optInt("love_days", -1);
					if(loveDay < -1){
						return;
					}
					LocalData.getInstance().putString("love_days",String.valueOf(loveDay));
					SystemInfos.getInstance().setUserMe(data.getString("user"));
					mContext.runOnUiThread(new Runnable() {
						@Override
						public void run() {
							if(loveDay >= 0){
								mContext.mHome.mHomeTaInfoTaSayingTv.setText("在一起 " + String.valueOf(loveDay) + " 天");
							}
							updateAvatar();
						}
					});
				}
			}
		} catch (Exception e) {
			CwLog.e(e);
		}
	}
};


/**
 * Download task that writes to the given path. On success it decodes the file, resizes it to
 * 200x200 and rounds it into mHome's shared avatar, then sets the image view on the UI thread.
 */
class UpdateAvatarAsyncTask extends DownloadAsyncTask {

	UpdateAvatarAsyncTask(String filePath) {
		super(filePath);
	}
	@Override
	protected void onPostExecute(Boolean result) {
		if (result) {
			File myAvatarFile = new File(UtilFuncs.encodeAvatarPath(mUserId));
			if (myAvatarFile.exists() && myAvatarFile.length() > 0) {
				Bitmap myBitmap = UtilFuncs.compression(myAvatarFile, 1);
				Bitmap bitmap = UtilFuncs.resizeImage(myBitmap,
						200, 200);
				if (bitmap != null) {
					mContext.mHome.mMyRoundAvatar = Home.getRoundedCornerBitmap(bitmap);
					mContext.runOnUiThread(new Runnable(){
							@Override
							public void run() {
								mMyAvatarIv.setImageBitmap(mContext.mHome.mMyRoundAvatar);
								
							}
						});
					
				}
			}
			}
		}
	}

/**
 * Opens a date picker that starts at today. The picked date is shown as 生日:year-month-day, with
 * the 0-based month shifted up by one and no zero padding, so month 0, day 5 of 1995 becomes
 * 1995-1-5. It is copied into the partner record only when a partner exists.
 */
private void setTaBirthday() {
	try {
		final Time time = new Time();
		time.setToNow();
		int mYear = time.year;
		int mMonth = time.month;
		int mDay = time.monthDay;

		DatePickerDialog dialog = new DatePickerDialog(
				mContext,new OnDateSetListener() {

					@Override
					public void onDateSet(DatePicker view, int year,
							int monthOfYear, int dayOfMonth) {
						String birthday = year + "-" + (monthOfYear + 1) + "-"
								+ dayOfMonth;
						mTaBirthdayTv.setText("生日:"+birthday);
						if(SystemInfos.getInstance().getUserTa() != null){
							SystemInfos.getInstance().getUserTa().setBirthday(birthday);
						}
						
					}
				},

				mYear, mMonth, mDay);
		dialog.show();
	} catch (Exception e) {
		CwLog.e(e);
	}
}
/**
 * Same as setTaBirthday, but for the user's own record, which is updated on every pick.
 */
private void setMyBirthday() {
	try {
		final Time time = new Time();
		time.setToNow();
		int mYear = time.year;
		int mMonth = time.month;
		int mDay = time.monthDay;

		DatePickerDialog dialog = new DatePickerDialog(
				mContext,new OnDateSetListener() {

					@Override
					public void onDateSet(DatePicker view, int year,
							int monthOfYear, int dayOfMonth) {
						String birthday = year + "-" + (monthOfYear + 1) + "-"
								+ dayOfMonth;
						mMyBirthdayTv.setText("生日:"+birthday);
						SystemInfos.getInstance().getUserMe().setBirthday(birthday);				
					}
				},

				mYear, mMonth, mDay);
		dialog.show();
	} catch (Exception e) {
		CwLog.e(e);
	}
}
/**
 * 更改性别
 */
private void setGender(boolean isMyGender) {
	try {	
		mIsMyGender=isMyGender;
		popChangeGenderWindow();
	} catch (Exception e) {
		CwLog.e(e);
	}
}
}
