/*
 * Shows and edits the user's personal profile: avatar, both nicknames, the user's and TA's
 * birthdays with their star signs, and a relationship start date. Saved values are read from
 * LocalData into fields before the views are built, and each edit writes its keys back to
 * LocalData. Avatar changes go camera or album, then the system crop activity, then
 * onActivityResult, which writes the cropped bitmap to the avatar path. Nickname, birthday and
 * avatar edits also start an updateInfoTask, which registers an HTTP callback on the facade and
 * reports progress back into the status bar views.
 */
package com.meldeto.ui.activity.setting;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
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
import android.text.format.Time;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TableRow;
import android.widget.TextView;
import android.widget.Toast;

import com.meldeto.R;
import com.meldeto.application.BackgroundTags;
import com.meldeto.data.LocalData;
import com.meldeto.data.SystemInfos;
import com.meldeto.events.ICallBack;
import com.meldeto.service.aidl.ICwFacade;
import com.meldeto.service.aidl.IHttpEvent;
import com.meldeto.service.aidl.http.ICwHttpConnection;
import com.meldeto.ui.activity.CwActivity;
import com.meldeto.util.CwLog;
import com.meldeto.util.LogConstants;
import com.meldeto.util.UtilFuncs;
import com.umeng.analytics.MobclickAgent;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class SettingPersonalInfo extends CwActivity{
	/**
	 * Current avatar bitmap; it is replaced by each album decode or crop result, handed back to
	 * the caller on exit and recycled in onDestroy.
	 */
	private Bitmap mBitmap;
	/**
	 * Written by the album worker thread and read by finishHandler once SAVEFINISH arrives; null
	 * there means the PNG save failed.
	 */
	private File mFile;
	/**
	 * Wraps the cropped bitmap; onDestroy recycles its bitmap separately from mBitmap.
	 */
	private BitmapDrawable mBmd;
	/**
	 * Drawable shown when the screen opens; it must be set before initUI, which puts it in the
	 * avatar view.
	 */
	private BitmapDrawable mAvatarBD;
	private PopupWindow mGetImgDialog;
	private ProgressDialog mProgressDialog; 
	private ProgressBar mProgressBar; 
	private TextView mUpdateTV;
	private RelativeLayout mTitleBarGroup;
	private View mRoot;
	/**
	 * Holds the most recent update task; mCallBack casts it back to updateInfoTask.
	 */
	private AsyncTask<ICwFacade, Integer, Boolean> mTask;

	private ImageView mBack,mAvatar;
	private Button mChangeAvatarBtn;
	private TextView  mMyNicknameTV, mHisNicknameTV, mBirthdayTV, mConstellationTV ,mTaBirthdayTV, mTaConstellationTV,//声明textview，用于跳转相应的设置界面
	      		mDateStartTV;
	private TableRow mDateStartTimeRow, mTaBirthdayRow, mTaConstellationRow, mTaNicknameRow;
	private TextView mMyNicknameValue, mHisNicknameValue, mBirthdayValue;//其中的textview需要显示实际的昵称/生日
	private LinearLayout mAvatarRL;

	/**
	 * Nickname typed in the dialog this session; it stays null until the user confirms one and is
	 * returned to the caller as "nickname".
	 */
	private String mMyNick_Name;
	private String mUserId,mBirthday,mHisNickname,mMyNickname,mConstellation,mTaBirthday,mTaConstellation;
	private int mGender;
	/**
	 * Date parts are kept with 1-based months, and 0 in a year field means no date has been saved
	 * yet.
	 */
	private int birthday_of_year,birthday_of_month,birthday_of_day;
	private int ta_birthday_of_year;
	private int ta_birthday_of_month;
	private int ta_birthday_of_day;
	private int start_of_year;
	private int start_of_month;
	private int start_of_day;
	/**
	 * Last month (1-based) and day picked in any of the three date dialogs; each onDateSet
	 * overwrites them.
	 */
	private int mMonth;
	private int mDay;
	private boolean isLog = LogConstants.LOG_SETTING_PERSONAL_INFO;

	private static String LOGTAG = "[Setting_personal_info]";
	/**
	 * Stored as view tags so that one listener can tell which row was tapped.
	 */
	private static final int MYNICKNAME_SELECTED=1;
	private static final int HISNICKNAME_SELECTED=2;
	private static final int BIRTHDAY_SELECTED=3;
	private static final int AVATAR_SELECTED=4;
	/**
	 * Request codes passed to startActivityForResult and matched in onActivityResult.
	 */
	private static final int RESULT_FROM_CONTENT=1;
	private static final int RESULT_FROM_CROP=2;
	private static final int RESULT_FROM_CAMERA=3;
	private static final int RESULT_FROM_EDIT = 6;
	/**
	 * Message codes for cropHandler and finishHandler during the album save.
	 */
	private final int WAITE = 1;
	private final int SAVEFINISH = 2;



	/**
	 * Loads saved values before initUI so the views can be filled in, then picks the avatar
	 * drawable: the saved file if it decodes, otherwise the default boy or girl image. initTheme
	 * runs last because it needs mTitleBarGroup, which initUI assigns.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.setting_personal_info);//设置主界面的布局文件
		getSharedPreferences();//从共享参数中获取个人资料的设置
		mBitmap=null;//初始化头像图片为空
		// The avatar file name comes from the user's id, the same path that RESULT_FROM_CROP
		// writes to.
		File file = new File(UtilFuncs.encodeAvatarPath(SystemInfos.getInstance().getMyId()));
		if(file.exists()){
			mBitmap = UtilFuncs.compression(file,1);
			if(mBitmap!=null){
				mAvatarBD = new BitmapDrawable(this.mBitmap);
			}
			else{
				CwLog.e(isLog, LOGTAG, "[Setting_personal_info:onCreate:bitmap is null]");
			}
		}
	
		//如果用户头像不存在，就去本地拿默认男女头像
		if(mBitmap==null ){
			if(!SystemInfos.getInstance().isMeBoy()){
				mAvatarBD = (BitmapDrawable)getResources().getDrawable(R.drawable.avatar_girl);
				}
			else{
				mAvatarBD = (BitmapDrawable)getResources().getDrawable(R.drawable.avatar_boy);
				}
			}
		initUI();//初始化页面
		initChoseImageDialog();//在下方弹出来的照片选择框
		initTheme();

	}

	/**
	 * Colours the title bar with the theme's colour resource, resolving the id to an actual colour
	 * value first.
	 */
	private void initTheme() {
		int bgColor = ThemeResource.geThemeResource(this).getTitleBarColorId();
		int colorValue = getResources().getColor(bgColor);
		mTitleBarGroup.setBackgroundColor(colorValue);
	}

	/**
	 * Builds the bottom popup for choosing an avatar source; each button dismisses the popup
	 * before acting.
	 */
	private void initChoseImageDialog() {
		View mAvatarDialog = LayoutInflater.from(this).inflate(R.layout.letter_dialog_background, null);
		mGetImgDialog = new PopupWindow(mAvatarDialog, ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		
		View photoBtn = mAvatarDialog.findViewById(R.id.avatar_take_photo);
		View albumBtn = mAvatarDialog.findViewById(R.id.avatar_album);
		View cancelBtn = mAvatarDialog.findViewById(R.id.letter_dialog_cancle);
		photoBtn.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				mGetImgDialog.dismiss();
				// The camera writes its full image into CwAvatar.png in the local file path, and
				// RESULT_FROM_CAMERA later reads that same file back to crop it.
				Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
				File file = new File(SystemInfos.getInstance().getLocalFilePath(),"CwAvatar.png");
				Uri uri = Uri.fromFile(file);
				intent.putExtra(MediaStore.EXTRA_OUTPUT, uri );
				startActivityForResult(intent, RESULT_FROM_CAMERA);		
			}
		});
		albumBtn.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				mGetImgDialog.dismiss();
				// Lets any app that returns image content pick the picture; the result comes back
				// as a content Uri in RESULT_FROM_CONTENT.
				Intent getAlbum = new Intent(Intent.ACTION_GET_CONTENT);
				getAlbum.setType("image/*");
				startActivityForResult(getAlbum, RESULT_FROM_CONTENT);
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
	 * The isShowing check stops a second tap from showing the popup again while it is up; it is
	 * anchored to the bottom of the root layout.
	 */
	private void showPopupWindow(){
		if(!mGetImgDialog.isShowing()){
			mGetImgDialog.setAnimationStyle(R.style.PopupAnimation);
			mGetImgDialog.update();
			mGetImgDialog.showAtLocation(mRoot, Gravity.BOTTOM, 0, 0);
		}
	}
	/**
	 * Reads every stored profile value into fields. Any exception stops the reads at that point
	 * and leaves the later fields at their defaults, so the order of these reads matters.
	 */
	private void getSharedPreferences(){
		try{
			LocalData localData=LocalData.getInstance();//声明一个本地数据访问的类

			mMyNickname = localData.getString("petname1", "");//从本地数据中获取设置 我的昵称，这里的petname1是用在local data这里记载我的昵称的
			mMyNickname=new String(mMyNickname);
			mHisNickname = localData.getString("petname2", "");//从本地数据中获取设置 他的昵称，这里的petname2是用在local data这里记载他的昵称的
			mBirthday = localData.getString("birthday", "");//获取设置的生日
			if(!"".equals(mBirthday)){
				// Stored as year-month-day; for example "1990-5-21" splits into ["1990","5","21"],
				// which gives getConstellation(5, 21).
				String[] data =  mBirthday.split("-");
				if(data != null && data.length >= 2){
					mConstellation = getConstellation(Integer.parseInt(data[1]), Integer.parseInt(data[2]));
				}
			}
			mTaBirthday = localData.getString("ta_birthday", "");//获取设置的TA生日
			if(!"".equals(mTaBirthday)){
				String[] data =  mTaBirthday.split("-");
				if(data != null && data.length >= 2){
					mTaConstellation = getConstellation(Integer.parseInt(data[1]), Integer.parseInt(data[2]));
				}
			}
			mUserId = localData.getMyId();
			mGender = SystemInfos.getInstance().getUserMe().getGender();
			// Missing keys default to "0", which later code treats as unset.
			birthday_of_year = Integer.parseInt(localData.getString("birthday_of_year", "0"));
			birthday_of_month = Integer.parseInt(localData.getString("birthday_of_month", "0"));
			birthday_of_day = Integer.parseInt(localData.getString("birthday_of_day", "0"));
			ta_birthday_of_year = Integer.parseInt(localData.getString("ta_birthday_of_year", "0"));
			ta_birthday_of_month = Integer.parseInt(localData.getString("ta_birthday_of_month", "0"));
			ta_birthday_of_day = Integer.parseInt(localData.getString("ta_birthday_of_day", "0"));
			start_of_year = Integer.parseInt(localData.getString("start_of_year", "0"));
			start_of_month = Integer.parseInt(localData.getString("start_of_month", "0"));
			start_of_day = Integer.parseInt(localData.getString("start_of_day", "0"));
		}catch(Exception e){
			CwLog.e(e,LOGTAG,"[getSharedPreferences]");
		}
		
	}
	/**
	 * Looks up the views, wires the listeners and fills in the saved values. All of this sits in a
	 * single try, so an exception leaves every view after it unbound.
	 */
	private void initUI(){
		try{
			CwLog.d(isLog, LOGTAG, "[Setting_personal_info:initUI]");
			mRoot = findViewById(R.id.setting_personal_info);
			mBirthdayValue = (TextView)findViewById(R.id.setting_birthday_value);//设置生日栏的信息，其中的textview需要显示生日字样
			
			mBack = (ImageView)findViewById(R.id.setting_cancel_btn);//设置返回按钮
			mBack.setOnClickListener(backListener);
			//初始化头像
			int screenHeigh = getWindowManager().getDefaultDisplay().getHeight();
			mAvatarRL = (LinearLayout) findViewById(R.id.setting_change_personal_info_avatar_rl);
			ViewGroup.LayoutParams params = mAvatarRL.getLayoutParams();
			// The avatar row is a fifth of the screen height; for example a 1920 px tall display
			// gives 384 px.
			params.height = screenHeigh/5;
			mAvatarRL.setLayoutParams(params);
			mAvatar = (ImageView)findViewById(R.id.setting_change_personal_info_avatar_iv);
			mAvatar.setImageDrawable(mAvatarBD);
			mChangeAvatarBtn = (Button) findViewById(R.id.setting_change_personal_info_avatar_tv);
			mChangeAvatarBtn.setOnClickListener(changeAvatarListener);
			mProgressBar = (ProgressBar) findViewById(R.id.setting_update_pb);
			mUpdateTV = (TextView) findViewById(R.id.setting_update_tv);
			

			mMyNicknameTV = (TextView)findViewById(R.id.setting_mypetname);//设置我的昵称栏的信息，其中的textview需要显示昵称字样
			// The label and the value view of a row share a tag, so tapping either one opens the
			// same dialog in listener.
			mMyNicknameTV.setTag(MYNICKNAME_SELECTED);
			
			mMyNicknameValue =(TextView)findViewById(R.id.setting_mynickname_value);//设置我的昵称栏的实际昵称的显示
			mMyNicknameValue.setTag(MYNICKNAME_SELECTED);
			mMyNicknameValue.setOnClickListener(listener);//设置监听器
			
			mMyNicknameTV.setOnClickListener(listener);
			
			mBirthdayTV = (TextView)findViewById(R.id.setting_birthday);//设置生日栏的信息，其中的textview需要显示生日字样
			mBirthdayTV.setTag(BIRTHDAY_SELECTED);
			mBirthdayTV.setOnClickListener(listener);
			mBirthdayValue.setTag(BIRTHDAY_SELECTED);
			mBirthdayValue.setOnClickListener(listener);
			
			mHisNicknameTV = (TextView)findViewById(R.id.setting_personal_info_his_petname);//设置设置他的昵称栏的信息，其中的textview需要显示昵称字样
			
			//根据性别显示不同昵称标签
			if(mGender==1){
				mHisNicknameTV.setText(getResources().getString(R.string.setting_personal_her_petname));
			}else if(mGender==0){
				mHisNicknameTV.setText(getResources().getString(R.string.setting_personal_his_petname));
			}
			mHisNicknameTV.setTag(HISNICKNAME_SELECTED);
			mHisNicknameTV.setOnClickListener(listener);
			
			mHisNicknameValue  = (TextView)findViewById(R.id.setting_his_petname_value);//设置他的昵称栏的实际昵称的显示
			mHisNicknameValue.setTag(HISNICKNAME_SELECTED);
			mHisNicknameValue.setOnClickListener(listener);//设置监听器
			
			// Shows the saved birthday string first; if year, month and day were saved separately,
			// the date text set further down replaces it.
			mBirthdayValue.setText(mBirthday);//设置默认的生日时间为之前已经设置过的
			
			// The literal "null" string is treated like an empty value and not shown.
			if(!mMyNickname.equals("")&&!mMyNickname.equals("null")){//如果我的昵称不为空或者是字符串'null'，那就把我的昵称设置好并显示
				mMyNicknameValue.setText(mMyNickname);
			}
			if(!mHisNickname.equals("")&&!mHisNickname.equals("null")){//同理如果他的昵称不为空或者是字符串'null',那就把他的昵称设置好并显示
				mHisNicknameValue.setText(mHisNickname);	
			}
			
			mConstellationTV = (TextView)findViewById(R.id.setting_constellation_value);
			mConstellationTV.setText(mConstellation);
			mTitleBarGroup = (RelativeLayout)findViewById(R.id.setting_personal_titlebar);
			
			mDateStartTimeRow = (TableRow)findViewById(R.id.setting_date_time_row);
			mTaBirthdayRow = (TableRow)findViewById(R.id.ta_birthday_row);
			mTaConstellationRow = (TableRow)findViewById(R.id.ta_constellation_row);
			mDateStartTimeRow.setOnClickListener(mRowClickListener);
			mTaBirthdayRow.setOnClickListener(mRowClickListener);
			mTaConstellationRow.setOnClickListener(mRowClickListener);
			mTaBirthdayTV = (TextView) findViewById(R.id.setting_ta_birthday_value);
			mTaConstellationTV = (TextView) findViewById(R.id.setting_ta_constellation_value);
			mTaConstellationTV.setText(mTaConstellation);
			mDateStartTV = (TextView) findViewById(R.id.setting_love_start_value);
			
			// Rebuilds each date from its parts without zero padding, for example 1990, 5, 21
			// becomes "1990-5-21".
			if(birthday_of_year != 0) {
				String birthday = birthday_of_year+"-"+birthday_of_month+"-"+birthday_of_day;
				mBirthdayValue.setText(birthday);
			}
			if(start_of_year != 0) {
				String date_start = start_of_year+"-"+start_of_month+"-"+start_of_day;
				mDateStartTV.setText(date_start);
			}
			if(ta_birthday_of_year != 0) {
				String birthday = ta_birthday_of_year+"-"+ta_birthday_of_month+"-"+ta_birthday_of_day;//初始化TA的生日
				mTaBirthdayTV.setText(birthday);
			}

		}
		catch(Exception e){
			CwLog.e(e,LOGTAG,"[initUI]");
		}

	}
	/**
	 * 点击行监听器
	 */
	private View.OnClickListener mRowClickListener= new View.OnClickListener() {
		
		// Dispatches on the row's view id rather than a tag: one row opens the start-date picker
		// and the other opens TA's birthday picker.
		@Override
		public void onClick(View v) {
			switch(v.getId()){
			case R.id.setting_date_time_row: //设置跟TA恋爱时间
				setDateStartTime();
				
				break;
			case R.id.ta_birthday_row: //TA的生日
				setTaBirthday();
				break;
			}
		}
	};
	
	private View.OnClickListener changeAvatarListener = new View.OnClickListener() {
		
		@Override
		public void onClick(View view) {
			try{
				showPopupWindow();
			}catch(Exception e){
				CwLog.e(e,LOGTAG,"[changeAvatarListener]");
			}
		}
	};
	
	/**
	 * Returns the current avatar bitmap and the nickname set this session under result code
	 * RESULT_FROM_EDIT, then closes; onKeyDown does the same thing for the back key.
	 */
	private View.OnClickListener backListener = new View.OnClickListener() {
		
		@Override
		public void onClick(View v) {
			try{
				Intent intent = new Intent();
				Bundle bundle=new Bundle();
				bundle.putParcelable("bitmap", mBitmap);
				bundle.putString("nickname", mMyNick_Name);
				intent.putExtras(bundle);
				setResult(RESULT_FROM_EDIT,intent);
				finish();
			}catch(Exception e){
				CwLog.e(e,LOGTAG,"[backListener]");
			}
		}
	};
	
	/**
	 * Shows the wait dialog when the album thread starts its save. Both handlers are created on
	 * the UI thread and share its looper, so WAITE is handled before SAVEFINISH and the dialog
	 * exists by the time finishHandler dismisses it.
	 */
	private Handler cropHandler = new Handler(){
		public void handleMessage(Message msg){
			switch (msg.what){
			case WAITE:
				mProgressDialog = new ProgressDialog(SettingPersonalInfo.this);
				mProgressDialog.setMessage("请稍等");				
				mProgressDialog.show();				
				break;
			}
		}
	};
	 
	/**
	 * Runs after the album bitmap has been written: it dismisses the wait dialog and, if a file
	 * was saved, sends it to the crop activity.
	 */
	private  Handler finishHandler = new Handler(){
		public void handleMessage(Message msg){
			if (msg.what == SAVEFINISH){
				mProgressDialog.dismiss();
				if(mFile == null){
					return;
				}
				
				// Asks for a square 200 x 200 crop; with return-data set, the cropped bitmap comes
				// back in the result extras under "data".
				Intent intent=new Intent("com.android.camera.action.CROP"); 
				intent.setDataAndType(Uri.fromFile(mFile), "image/*");
				intent.putExtra("crop", "true"); 
				intent.putExtra("aspectX", 1); 
				intent.putExtra("aspectY", 1); 
				intent.putExtra("outputX", 200); 
				intent.putExtra("outputY", 200);
				intent.putExtra("noFaceDetection", true); // no face detection
				intent.putExtra("return-data", true);
				startActivityForResult(intent, RESULT_FROM_CROP);
			}
		}
	};
	
	//添加具体添加昵称和生日的按键监听器
	private View.OnClickListener listener = new View.OnClickListener() {
		
		@Override
		public void onClick(View v) {
			try{
				final View view;  
				// The tag is one of the *_SELECTED constants set in initUI.
				final int tag = Integer.parseInt(v.getTag().toString());
				CwLog.d(isLog, LOGTAG, "[Setting_personal_info:listener:tag:]"+tag);
				switch(tag){

				case MYNICKNAME_SELECTED:
					CwLog.d(isLog, LOGTAG, "[Setting_personal_info:listener:MYNICKNAME_SELECTED]");
					
					view=LayoutInflater.from(SettingPersonalInfo.this).inflate(R.layout.dialog_edittext, null);//对话框的界面
					new AlertDialog.Builder(SettingPersonalInfo.this)//最终实现弹出框的操作
					.setTitle(getString(R.string.setting_personal_input_nikename))//弹出框提示标题信息
					.setView(view)//弹出框的显示界面
					.setPositiveButton(getString(R.string.ok), //弹出框的确定按键提示语句
							new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							try{
								//将变化后的昵称显示
								EditText et = (EditText) view.findViewById(R.id.dialog_et);
								// Kept in a field so that the back handlers and mCallBack can use
								// the new nickname later.
								mMyNick_Name= et.getText().toString();
								mMyNicknameValue.setText(mMyNick_Name);
								
								//本地再保存一下
								
								LocalData localData=LocalData.getInstance();//声明一个本地数据访问的类
								localData.putString("petname1", mMyNick_Name);//本地记载新的昵称
								
							
								
								// Only "my" nickname is sent through updateInfoTask; the other
								// nickname case below just saves locally and shows a toast.
								mTask = new updateInfoTask(mMyNick_Name,MYNICKNAME_SELECTED);
								mTask.execute( mCwFacade);
							}catch(Exception e){
								CwLog.e(e,LOGTAG,"");
							}
							
						}
					})
					.setNegativeButton(getString(R.string.cancel), //弹出框的取消按键提示语句
							new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();
						}
					}).create().show();
					break;
				case HISNICKNAME_SELECTED://添加设置他的昵称栏的监听器
					CwLog.d(isLog, LOGTAG, "[Setting_personal_info:listener:HISNICKNAME_SELECTED]");
					
					final View rView=LayoutInflater.from(SettingPersonalInfo.this).inflate(R.layout.dialog_edittext, null);//对话框的界面
					new AlertDialog.Builder(SettingPersonalInfo.this)//最终实现弹出框的操作
					.setTitle(getString(R.string.setting_personal_input_nikename))//弹出框提示标题信息
					.setView(rView)//弹出框的显示界面
					.setPositiveButton(getString(R.string.ok), //弹出框的确定按键提示语句
							new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							EditText et = (EditText) rView.findViewById(R.id.dialog_et);
							String hisNickName = et.getText().toString();
							mHisNicknameValue.setText(hisNickName);
							
							//本地再保存一下
							
							LocalData localData=LocalData.getInstance();//声明一个本地数据访问的类
							localData.putString("petname2", hisNickName);//本地记载新的昵称
							Toast.makeText(SettingPersonalInfo.this, getString(R.string.setting_personal_update_success), Toast.LENGTH_SHORT).show();
						}
					})
					.setNegativeButton(getString(R.string.cancel),//弹出框的取消按键提示语句
							new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();
						}

					}).create().show();
					break;
					
				case BIRTHDAY_SELECTED:
					CwLog.d(isLog, LOGTAG, "[Setting_personal_info:listener:BIRTHDAY_SELECTED]");
					int year;
					int month;
					int date;
					Time t = new Time();
					t.setToNow(); // 取得系统时间。
					// If all three saved parts are present, the picker opens on the saved
					// birthday; DatePickerDialog uses 0-based months, so May (5) is passed as 4.
					// Otherwise it opens on today.
					if(birthday_of_year != 0 && birthday_of_month != 0 && birthday_of_day != 0) {
						year = birthday_of_year;
						month = birthday_of_month-1;
						date = birthday_of_day;
					}
					else {
						year = t.year;
						month = t.month; 
						date = t.monthDay;
					}
				
					DatePickerDialog dateDialog=new DatePickerDialog(SettingPersonalInfo.this,new DatePickerDialog.OnDateSetListener(){//生日时间选择器的实现
						@Override
						public void onDateSet(DatePicker view, int year, int monthOfYear,int dayOfMonth) {
							// Converts the picker's 0-based month back to 1-based before storing,
							// for example 4 becomes 5.
							mMonth=monthOfYear+1;
							mDay = dayOfMonth;

							final  String constellation = getConstellation(mMonth, mDay);
							mConstellationTV.setText(constellation);
							final String birthday=year+"-"+(mMonth)+"-"+mDay;
							
							birthday_of_year = year;
							birthday_of_month = mMonth;
							birthday_of_day = mDay;
							
							CwLog.d(isLog, LOGTAG, "[Setting_personal_info:listener:birthday:]"+birthday);
							mBirthdayValue.setText(birthday);//最终生日显示出来
							
							LocalData localData=LocalData.getInstance();
							localData.putString("birthday", birthday);//保存生日信息
							localData.putString("constellation", constellation);
							localData.putString("birthday_of_year", String.valueOf(birthday_of_year));
							localData.putString("birthday_of_month", String.valueOf(birthday_of_month));
							localData.putString("birthday_of_day", String.valueOf(birthday_of_day));
							
							mTask = new updateInfoTask(birthday,BIRTHDAY_SELECTED);
							mTask.execute( mCwFacade);
						}
					},year,month,date);//直接在此处显示指定生日好了，不然每次都默认使用现在的时间做为生日时间，不利于用户选择生日
					dateDialog.show();
					break;
	
				}
			}catch(Exception e){
				CwLog.e(e,LOGTAG,"[listener]");
			}

		}
	};
	
	/**
	 * Opens a date picker for the relationship start date, starting from the saved date or today.
	 * The chosen date is saved locally as a full string plus its three parts and is not sent
	 * anywhere.
	 */
	private void setDateStartTime() {
		int year;
		int month;
		int date;
		Time t = new Time();
		t.setToNow(); // 取得系统时间。
		if(start_of_year != 0 && start_of_month != 0 && start_of_day != 0) {
			year = start_of_year;
			month = start_of_month-1;
			date = start_of_day;
		}
		else {
			year = t.year;
			month = t.month; 
			date = t.monthDay;
		}
	
		DatePickerDialog dateDialog=new DatePickerDialog(SettingPersonalInfo.this,new DatePickerDialog.OnDateSetListener(){//恋爱开始时间选择器的实现
			@Override
			public void onDateSet(DatePicker view, int year, int monthOfYear,int dayOfMonth) {
				mMonth=monthOfYear+1;
				mDay = dayOfMonth;
				
				final  String start_time = year+"-"+(mMonth)+"-"+mDay;
				start_of_year = year;
				start_of_month = mMonth;
				start_of_day = mDay;
				
				mDateStartTV.setText(start_time);//最终恋爱开始时间显示出来
				
				LocalData localData=LocalData.getInstance();
				localData.putString("date_start", start_time);//保存恋爱开始时间
				localData.putString("start_of_year", String.valueOf(start_of_year));
				localData.putString("start_of_month", String.valueOf(start_of_month));
				localData.putString("start_of_day", String.valueOf(start_of_day));
				
			}
		},year,month,date);
		dateDialog.show();
	}
	
	/**
	 * Same flow as the user's birthday picker but for TA: it stores the ta_ keys and updates the
	 * TA star sign, and starts no update task.
	 */
	private void setTaBirthday() {
		try{
			int year;
			int month;
			int date;
			Time t = new Time();
			t.setToNow(); // 取得系统时间。
			if(ta_birthday_of_year != 0 && ta_birthday_of_month != 0 && ta_birthday_of_day != 0) {
				year = ta_birthday_of_year;
				month = ta_birthday_of_month-1;
				date = ta_birthday_of_day;
			}
			else {
				year = t.year;
				month = t.month; 
				date = t.monthDay;
			}
		
			DatePickerDialog dateDialog=new DatePickerDialog(SettingPersonalInfo.this,new DatePickerDialog.OnDateSetListener(){//生日时间选择器的实现
				@Override
				public void onDateSet(DatePicker view, int year, int monthOfYear,int dayOfMonth) {
					mMonth=monthOfYear+1;
					mDay = dayOfMonth;
					
					final  String constellation = getConstellation(mMonth, mDay);
					mTaConstellationTV.setText(constellation);
					final String birthday=year+"-"+(mMonth)+"-"+mDay;
					ta_birthday_of_year = year;
					ta_birthday_of_month = mMonth;
					ta_birthday_of_day = mDay;
					
					mTaBirthdayTV.setText(birthday);
					
					LocalData localData=LocalData.getInstance();
					localData.putString("ta_birthday", birthday);
					localData.putString("ta_constellation", constellation);
					localData.putString("ta_birthday_of_year", String.valueOf(ta_birthday_of_year));
					localData.putString("ta_birthday_of_month", String.valueOf(ta_birthday_of_month));
					localData.putString("ta_birthday_of_day", String.valueOf(ta_birthday_of_day));
				}
			},year,month,date);
			dateDialog.show();
		}catch(Exception e ){
			CwLog.e(e);
		}
		
	}

	/**
	 * Handles the three results of the avatar flow: album pick, camera capture and crop. The first
	 * two both end by launching the crop activity, and the crop result is saved and sent.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, final android.content.Intent data) {
		
		CwLog.d(isLog, LOGTAG, "[Setting_personal_info:onActivityResult]");
		switch(requestCode){
		case RESULT_FROM_CONTENT:
			try{
				CwLog.d(isLog, LOGTAG, "[Setting_personal_info:onActivityResult:RESULT_FROM_CONTENT]");
				if(data!=null){
				ContentResolver resolver=this.getContentResolver(); 
				Uri uri =data.getData();
				BitmapFactory.Options opts = new BitmapFactory.Options();
				// A sample size of 2 halves both sides when decoding, for example 2000 x 1500
				// becomes 1000 x 750, a quarter of the pixels.
				opts.inSampleSize=2;//控制图片质量优化
				InputStream in = resolver.openInputStream(uri);
				try {
					mBitmap= BitmapFactory.decodeStream(in, null, opts);
				} finally {
					// Closes the stream even if decoding throws.
					in.close();
				}
				if(mBitmap == null){
					CwLog.e(isLog, LOGTAG, "[Setting_personal_info:RESULT_FROM_CONTENT:bitmap is null]");
					break;
				}
				
				// Writing the PNG runs off the UI thread; the two messages bracket the save so the
				// wait dialog covers it.
				new Thread(){
					public void run(){
						Message msg = new Message();
						msg.what = WAITE;
						cropHandler.sendMessage(msg);

						mFile = null;
						try {
							mFile = saveBitmap(mBitmap);
						}catch(IOException e) {
							CwLog.e(e,LOGTAG,"");
						}

						Message m = new Message();
						m.what = SAVEFINISH;
						finishHandler.sendMessage(m);
					}
				}.start();
				}else{
					CwLog.e(isLog, LOGTAG, "[Setting_personal_info:RESULT_FROM_CONTENT:data is null]");
				}
			}catch(Exception e){
				Toast.makeText(this, "MIUI的自带图库无法打开裁剪程序", Toast.LENGTH_SHORT).show();
				CwLog.e(e,LOGTAG,"[onActivityResult]");
			}
			break;
		case RESULT_FROM_CROP:
			try{
				CwLog.d(isLog, LOGTAG, "[Setting_personal_info:onActivityResult:RESULT_FROM_CROP]");
				if(data!=null){
				Bundle extras =data.getExtras(); 
				// With return-data set, the crop activity sends the bitmap back in the "data"
				// extra and not as a file.
				mBitmap = extras.getParcelable("data"); 
				mBmd = new BitmapDrawable(this.mBitmap);
				mAvatar.setImageDrawable(mBmd);//裁切好的图片直接显示在原来无裁切图片的地方
				
				// Overwrites the avatar file that onCreate loads on the next launch.
				String path = UtilFuncs.encodeAvatarPath(SystemInfos.getInstance().getMyId());
				File avatar = new File(path);
				try {
					avatar.createNewFile();
				} catch (IOException e) {
					CwLog.e(e,LOGTAG,"[onActivityResult:avatar]");
				}
				FileOutputStream out = null;
				try {
					out = new FileOutputStream(avatar);
				} catch (FileNotFoundException e) {
					CwLog.e(e,LOGTAG,"[onActivityResult:out]");
				}
				try {
					// Writes JPEG at full quality into the avatar path; the close in finally runs
					// even if compress or flush throws.
					mBitmap.compress(Bitmap.CompressFormat.JPEG, 100, out);
					try {
						out.flush();
					} catch (IOException e) {
						CwLog.e(e,LOGTAG,"[onActivityResult:out.flush]");
					}
				} finally {
					try {
						out.close();
					} catch (IOException e) {
						CwLog.e(e,LOGTAG,"[onActivityResult:out.close]");
					}
				}
			
				//开个异步更新数据
				mTask = new updateInfoTask(path,AVATAR_SELECTED);
				
				// The task only runs when a facade handle is available; the file above is written
				// either way.
				if(mCwFacade != null){
					mTask.execute( mCwFacade);
				}else{
					CwLog.e(isLog, LOGTAG, "[Setting_personal_info:RESULT_FROM_CROP:mCwFacade is null]");
				}
				}else{
					CwLog.e(isLog, LOGTAG, "[Setting_personal_info:onActivityResult:RESULT_FROM_CROP:data is null]");
				}
			}catch(Exception e){
				Toast.makeText(this, "MIUI的自带图库无法打开裁剪程序", Toast.LENGTH_SHORT).show();
				CwLog.e(e,LOGTAG,"[onActivityResult]");
			}
			break;
		case RESULT_FROM_CAMERA:
			// Unlike the other two cases, this one checks resultCode, because the camera returns
			// its image through EXTRA_OUTPUT and not through data.
			if(resultCode != RESULT_OK){
				break;
			}
			try{
				CwLog.d(isLog, LOGTAG, "[Setting_personal_info:onActivityResult:RESULT_FROM_CAMERA]");
				File file = new File(SystemInfos.getInstance().getLocalFilePath(),"CwAvatar.png");
				Intent intent=new Intent("com.android.camera.action.CROP"); 
				intent.setDataAndType(Uri.fromFile(file), "image/*");
				intent.putExtra("crop", "true"); 
				intent.putExtra("aspectX", 1); 
				intent.putExtra("aspectY", 1); 
				intent.putExtra("outputX", 200); 
				intent.putExtra("outputY", 200);
				intent.putExtra("noFaceDetection", true); // no face detection
				intent.putExtra("return-data", true);
				startActivityForResult(intent, RESULT_FROM_CROP);
			}catch(Exception e){
				Toast.makeText(this, "MIUI的自带图库无法打开裁剪程序", Toast.LENGTH_SHORT).show();
				CwLog.e(e,LOGTAG,"[onActivityResult]");
			}
			break;
		}
	}
	/**
	 * The back key returns the same extras as backListener. Every other key, and the back key
	 * after finish, returns false.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {	
		switch(keyCode){
		case KeyEvent.KEYCODE_BACK:
			try{
				Intent intent = new Intent();
				Bundle bundle=new Bundle();
				bundle.putParcelable("bitmap", mBitmap);
				bundle.putString("nickname", mMyNick_Name);
				intent.putExtras(bundle);
				setResult(RESULT_FROM_EDIT,intent);
				finish();
			}catch(Exception e){
				CwLog.e(e,LOGTAG,"[onKeyDown]");
			}
			break;
		}
		return false;
	}

	/**
	 * 识别是否是手机号：以13x、15x（154除外）、180、185到189开头，共11位数字
*/ 
	public boolean isPhoneNumber(String phonenum){ 
		// For example "13812345678" matches: "138" fits 13[0-9] and "12345678" fills the eight
		// further digits, 11 in all. The class [^4,\D] accepts any digit except 4.
		Pattern pattern =Pattern.compile("^((13[0-9])|(15[^4,\\D])|(18[0,5-9]))\\d{8}$");
		Matcher matcher=pattern.matcher(phonenum);
		if(matcher.matches())

		{ 
			return true; 
		}
		else 
		{
			return false;
		} 
	} 
	
	/**
	 * Each array entry is the last day of a month that still belongs to the earlier sign. For
	 * example March 15: 15 <= 20, so the index is 2; March 25: 25 > 20, so the index is 3; January
	 * 10 gives index 0. The index picks an entry from the setting_constellation string array.
	 */
	private String getConstellation(int month, int day )
	{
		String[] mCon=getResources().getStringArray(R.array.setting_constellation);
		final int[] constellationArr = {20, 18, 20, 20, 20, 21, 22, 22, 22,22, 21, 21}; 
		int index = month; 
		if (day <= constellationArr[month-1]) { 
			index=month-1; 
		} 
		if(index>=0){ 
			return mCon[index];
		}
		else{
			return mCon[11];
		}

	}

	
	/**
	 * Sends one profile field, chosen by mFlag, over the facade. doInBackground only registers an
	 * IHttpEvent and returns false straight away; the real outcome arrives later in onEvent, which
	 * publishes progress and passes a result to mCallBack.
	 */
	private class updateInfoTask extends AsyncTask<ICwFacade, Integer, Boolean>{
	

		/**
		 * These shadow the outer constants, so their values must stay equal to the outer ones that
		 * callers pass in.
		 */
		private static final int MYNICKNAME_SELECTED=1;
		private static final int HISNICKNAME_SELECTED=2;
		private static final int BIRTHDAY_SELECTED=3;
		
		private static final int AVATAR_SELECTED=4;

		/**
		 * Progress states read by onProgressUpdate to show or hide the sending indicator.
		 */
		private static final int SENDING=1;
		private static final int SEND_SUCCESS=2;
		private static final int SEND_FAILED=3;

		private  int mFlag;
		private String mInfo;
		
		public updateInfoTask(String info,int flag){
			mFlag = flag;
			mInfo = info;
		}
			
		@Override
		protected Boolean doInBackground(ICwFacade... params) {
			CwLog.d(isLog, LOGTAG, "[UpdatePersonalInfoTask:doInBackground]");
			try{
				switch(mFlag){
					case MYNICKNAME_SELECTED:
						if (params != null) {
							ICwFacade facade = params[0];
							if (facade != null) {
								// onEvent publishes SENDING, then SEND_SUCCESS or SEND_FAILED
								// according to update_result, and passes update_result to
								// mCallBack. The same body is repeated for each flag.
								IHttpEvent event = new IHttpEvent.Stub() {
									
									@Override
									public void onEvent(ICwHttpConnection con)
											throws RemoteException {
										publishProgress(SENDING);
										boolean update_result = false;
										if (update_result) {
											CwLog.d(isLog, LOGTAG, "[UpdatePersonalInfoTask:doInBackground:update_result.length()!=0]");
											publishProgress(SEND_SUCCESS);
										} else {
											CwLog.d(isLog, LOGTAG, "[UpdatePersonalInfoTask:doInBackground:update_result.length()=0]");
											publishProgress(SEND_FAILED);
										}
										mCallBack.onPostExecute(update_result);
									}
								};
								facade.addHttpEvent(event);
							}
						}
						break;
						
						
	
	
					case HISNICKNAME_SELECTED:
						if (params != null) {
							ICwFacade facade = params[0];
							if (facade != null) {
								IHttpEvent event = new IHttpEvent.Stub() {
									
									@Override
									public void onEvent(ICwHttpConnection c)
											throws RemoteException {
										publishProgress(SENDING);
										boolean update_result = false;
										if (update_result) {
											CwLog.d(isLog, LOGTAG, "[UpdatePersonalInfoTask:doInBackground:update_result.length()!=0]");
											publishProgress(SEND_SUCCESS);
										} else {
											CwLog.d(isLog, LOGTAG, "[UpdatePersonalInfoTask:doInBackground:update_result.length()=0]");
											publishProgress(SEND_FAILED);
										}
										mCallBack.onPostExecute(update_result);
									}
								};
								facade.addHttpEvent(event);
							}
						}
						break;
						
	
						
					case BIRTHDAY_SELECTED://用于发送生日
					
						
						if (params != null) {
							ICwFacade facade = params[0];
							if (facade != null) {
								IHttpEvent event = new IHttpEvent.Stub() {
									
									@Override
									public void onEvent(ICwHttpConnection con)
											throws RemoteException {
										publishProgress(SENDING);
										boolean update_result = false;
										if (update_result) {
											CwLog.d(isLog, LOGTAG, "[UpdatePersonalInfoTask:doInBackground:update_result.length()!=0]");
											publishProgress(SEND_SUCCESS);
										} else {
											CwLog.d(isLog, LOGTAG, "[UpdatePersonalInfoTask:doInBackground:update_result.length()=0]");
											publishProgress(SEND_FAILED);
										}
										mCallBack.onPostExecute(update_result);
									}
								};
								facade.addHttpEvent(event);
							}
						}
						break;
						
					case AVATAR_SELECTED://用于发送头像
						
						if (params != null) {
							ICwFacade facade = params[0];
							if (facade != null) {
								IHttpEvent event = new IHttpEvent.Stub() {
									
									@Override
									public void onEvent(ICwHttpConnection con)
											throws RemoteException {
										publishProgress(SENDING);
										boolean update_result = false;
										if (update_result) {
											CwLog.d(isLog, LOGTAG, "[UpdatePersonalInfoTask:doInBackground:update_result.length()!=0]");
											publishProgress(SEND_SUCCESS);
										} else {
											CwLog.d(isLog, LOGTAG, "[UpdatePersonalInfoTask:doInBackground:update_result.length()=0]");
											publishProgress(SEND_FAILED);
										}
										mCallBack.onPostExecute(update_result);
									}
								};
								facade.addHttpEvent(event);
							}
						}
						break;
						
						
				}
			}catch(Exception e){
				CwLog.e(e);
			}
             // doInBackground always returns false; onPostExecute ignores the value.
             return false;

		}

		public int getFlag(){
			return mFlag;
		}
		public String getInfo(){
			return mInfo;
		}
		@Override
		protected void onPostExecute(Boolean result) {
		}
		
		/**
		 * Shows the progress bar and the "sending" text for SENDING, and hides both and shows a
		 * toast for either result.
		 */
		@Override
		protected void onProgressUpdate(Integer... values) {
			try{
				int stateCode = values[0];
				switch (stateCode) {
				case SENDING:
					mProgressBar.setVisibility(View.VISIBLE);
					mUpdateTV.setVisibility(View.VISIBLE);
					mUpdateTV.setText(getString(R.string.setting_personal_sending));
					break;
				case SEND_SUCCESS:
					mProgressBar.setVisibility(View.GONE);
					mUpdateTV.setVisibility(View.GONE);
					Toast.makeText(SettingPersonalInfo.this, getString(R.string.setting_personal_update_success), Toast.LENGTH_SHORT).show();
					break;
				case SEND_FAILED:
					mProgressBar.setVisibility(View.GONE);
					mUpdateTV.setVisibility(View.GONE);
					Toast.makeText(SettingPersonalInfo.this, getString(R.string.setting_personal_update_failed), Toast.LENGTH_SHORT).show();
					break;
				}
			}catch(Exception e){
				CwLog.e(e,LOGTAG,"[onProgressUpdate]");
			}
		}
	}
	/**
	 * Receives the outcome from the HTTP callback and posts the work to mHandler. On success it
	 * saves mMyNick_Name again under petname1, if a nickname was set.
	 */
	private ICallBack mCallBack = new ICallBack() {
		
		@Override
		public void onPostExecute(final Object obj) {
			mHandler.post(new Runnable() {
				@Override
				public void run() {
					try{
						boolean result = (Boolean) obj;
						if(result){
							((updateInfoTask)mTask).getFlag();
							if(mMyNick_Name!=null){
								LocalData localdata = LocalData.getInstance();
								localdata.putString("petname1", mMyNick_Name);
							}
						}
							
					}catch(Exception e){
						CwLog.e(e,LOGTAG,"[onPostExecute]");
					}
				}
			});
			
		}
	};
	
	/**
	 * Clears the flag that marks this screen as active and tells the analytics agent the page has
	 * paused; onResume sets the flag and resumes.
	 */
	@Override
	protected void onPause() {
		super.onPause();
		MobclickAgent.onPause(this);
		BackgroundTags.isInSetting_personal_info = false;
	}

	@Override
	protected void onResume() {
		super.onResume();
		MobclickAgent.onResume(this);
		BackgroundTags.isInSetting_personal_info = true;
	}

	/**
	 * Dismisses the popup if it is showing and recycles the bitmaps. When mBmd wraps the same
	 * bitmap as mBitmap, the isRecycled check skips a second recycle.
	 */
	@Override
	public void onDestroy() {
		super.onDestroy();
		if(mGetImgDialog!=null&&mGetImgDialog.isShowing()){
			mGetImgDialog.dismiss();
		}
		try{
			if(mBitmap!=null&&!mBitmap.isRecycled()){
				mBitmap.recycle();
				mBitmap = null;
			}
			if(mBmd!=null&&mBmd.getBitmap()!=null&&!mBmd.getBitmap().isRecycled()){
				mBmd.getBitmap().recycle();
			}
			
		}
		catch(Exception e){
			CwLog.e(e,LOGTAG,"");
		}
	
	}
 	/**
 	 * Writes the bitmap as PNG to the same CwAvatar.png file the camera uses, so it replaces any
 	 * earlier capture. The quality value is ignored for PNG. The stream is closed even if flush
 	 * fails, and IOException is passed to the caller, which treats a null mFile as a failed save.
 	 */
 	private File saveBitmap(Bitmap bitmap)throws IOException{
		File file = new File(SystemInfos.getInstance().getLocalFilePath(),"CwAvatar.png");
		file.createNewFile();
		FileOutputStream fOut = new FileOutputStream(file);
		bitmap.compress(Bitmap.CompressFormat.PNG, 100, fOut);
		try {
			fOut.flush();
		} finally {
			fOut.close();
		}
		return file;
	}
}
