/*
 * Lets the user pick a title-bar colour style and set picture backgrounds for four screens, each
 * shown as a preview image. Clicking a preview records its slot in mCurrentBackground and opens a
 * bottom popup. A photo from the camera or a picture from the album returns through
 * onActivityResult, which decodes a downsampled bitmap and hands it to a worker thread. That
 * thread center-crops the bitmap to the screen's aspect ratio, writes it as a JPEG and posts
 * messages to mHandler, whose success path stores the path in LocalData and ThemeResource and
 * refreshes the preview. The popup's restore option puts a slot back to the placeholder image, and
 * onDestroy releases every preview bitmap.
 */
package com.meldeto.ui.activity.setting;

import android.app.ProgressDialog;
import android.content.ContentResolver;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.Toast;

import com.meldeto.R;
import com.meldeto.data.LocalData;
import com.meldeto.data.SystemInfos;
import com.meldeto.ui.Home.Home;
import com.meldeto.ui.activity.ICwActivity;
import com.meldeto.util.CwLog;
import com.meldeto.util.ResourceManager;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

// 主题设置
public class SettingTheme extends ICwActivity {

	private static final String LOGTAG = "SettingTheme";
	private static final boolean isLog = true;

	/**
	 * Request codes passed to startActivityForResult and matched against requestCode in
	 * onActivityResult.
	 */
	private final int RESULT_FROM_CAMERA = 101;
	private final int RESULT_FROM_ALBUM = 102;

	/**
	 * Message codes the save thread posts to mHandler: WAITE always comes first, then exactly one
	 * of SAVE_SUCCESS or SAVE_FAILED.
	 */
	private final int WAITE = 1; // 加载
	private final int SAVE_SUCCESS = 3;
	private final int SAVE_FAILED = 4;

	/**
	 * Slot identifiers kept in mCurrentBackground; each maps to one preview ImageView and one
	 * LocalData key (dongtai_background, chat_background, letter_background, memorial_background).
	 */
	private static final int DONGTAI_BG = 201;
	private static final int CHAT_BG = 202;
	private static final int LETTER_BG = 203;
	private static final int NOTE_BG = 204;

	/**
	 * Downsampled picture chosen by the user; before each new decode the previous one is recycled
	 * unless cropBitmap or saveBackgroundFromBitmap has already recycled it.
	 */
	private Bitmap mBitmap = null;
	/**
	 * Set by the click listener before the popup opens and read later by onActivityResult,
	 * cropBitmap, saveResult and setNull; it stays 0 until a preview is clicked, and with 0 no
	 * slot case matches anywhere.
	 */
	private int mCurrentBackground = 0; // 当前设置背景的类型
	private int mBackgroundWidth = 0; // 设置的背景的所要达到的宽
	private int mBackgroundHeight = 0; // 设置的背景的所要达到的高
	/**
	 * Assigned by saveBackgroundFromBitmap on the save thread and read by saveResult on the main
	 * thread; SAVE_SUCCESS is posted only after the assignment.
	 */
	private String mFilePath = "";    // 将被设置的图片路径

	private View mRoot;
	private View mTitleBar;
	private ViewGroup mTitleBarGroup; //标题栏背景
	private ImageView mCheckBoyColorImageView;// //男性风格
	private ImageView mCheckGirlColorImageView;//女性风格
	private ImageView mCancelButton; // 退出设置图标
	private TextView mTitleText; // 标题

	private ImageView mDongTaiImageView; // 首页背景
	private ImageView mChatImageView; // 聊天背景
	private ImageView mLetterImageView; // 密笺背景
	private ImageView mNoteImageView; // 备忘录背景

	private TextView mBoyColorTV;// 设置背景 ――> 男性风格
	private TextView mGirlColorTV; // 设置背景 ――> 女性风格

	private BitmapDrawable mBmd;

	private PopupWindow mGetImgDialog; // pop制作器

	private ProgressDialog mProgressDialog; // 进度条 用在保存背景的时候

	/** 本地SharePreference */
	private LocalData mLocalData;

	/**
	 * Created at the end of initView and nulled in onDestroy after recycleAll; every preview
	 * bitmap shown by this screen is loaded through it.
	 */
	private ResourceManager mResourceManager;

	// 标记图片是否为默认资源图片的 tag key，在 initSetting 中赋值
	private int IS_NULL = 0;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// initView must run first: initSetting needs mLocalData, mResourceManager and the views it
		// finds, and initTheme needs mTitleBarGroup.
		super.onCreate(savedInstanceState);
		setContentView(R.layout.setting_theme);
		initView();
		initSetting();
		this.initTheme();
	}

	/**
	 * <p>
	 * Description: 初始化界面
	 * </p>
	 */
	private void initView() {
		try {
			mLocalData = LocalData.getLocalData(this);
			
			mCancelButton = (ImageView) findViewById(R.id.setting_cancel_btn);
			mTitleText = (TextView) findViewById(R.id.setting_title_textview);
			mTitleText.setText(getResources()
					.getString(R.string.setting_theme));
			mBoyColorTV = (TextView) findViewById(R.id.setting_theme_boy_color);
			mGirlColorTV = (TextView) findViewById(R.id.setting_theme_girl_color);
			mDongTaiImageView = (ImageView) findViewById(R.id.setting_select_dongtai_image);
			mChatImageView = (ImageView) findViewById(R.id.setting_select_chat_image);
			mLetterImageView = (ImageView) findViewById(R.id.setting_select_letter_image);
			mNoteImageView = (ImageView) findViewById(R.id.setting_select_note_image);

			mTitleBarGroup = (ViewGroup) findViewById(R.id.setting_theme_titlebar);
			mCheckBoyColorImageView = (ImageView) findViewById(R.id.setting_theme_boy_color_check);
			mCheckGirlColorImageView = (ImageView) findViewById(R.id.setting_theme_girl_color_check);
			
			mRoot = findViewById(R.id.setting_theme_root);
			mTitleBar = findViewById(R.id.setting_theme_titlebar);
			
			// All seven clickable views share mViewClickListener, which tells them apart by view
			// id.
			mCancelButton.setOnClickListener(mViewClickListener);
			mBoyColorTV.setOnClickListener(mViewClickListener);
			mGirlColorTV.setOnClickListener(mViewClickListener);
			mDongTaiImageView.setOnClickListener(mViewClickListener);
			mChatImageView.setOnClickListener(mViewClickListener);
			mLetterImageView.setOnClickListener(mViewClickListener);
			mNoteImageView.setOnClickListener(mViewClickListener);
			
			// The popup is built once here and reused by showPopupWindow for every slot.
			initChoseImageDialog();

			mResourceManager = new ResourceManager(this.getResources());
		} catch (Exception e) {
			CwLog.e(e);
		} catch (OutOfMemoryError e) {
			CwLog.e(isLog, LOGTAG, e.getMessage());
		}
	}

	private void initTheme(){
		// ThemeResource supplies a colour resource id, which getColor turns into the actual
		// colour; checkBoyColor and checkGirlColor call this again after switching so the title
		// bar changes at once.
		int bgColor = ThemeResource.geThemeResource(this).getTitleBarColorId();
		int color = this.getResources().getColor(bgColor);
		mTitleBarGroup.setBackgroundColor(color);
	}
	
	/** 初始化背景图片信息 */
	private void initSetting() {
		try {
			// The default is pink, so a missing value and a stored pink both show the girl check
			// mark; any other string, not only blue, shows the boy one.
			String themeColor = mLocalData.getString("theme_color",
					"pink");
			if ("pink".equals(themeColor)) {
				mCheckGirlColorImageView.setVisibility(View.VISIBLE);
				mCheckBoyColorImageView.setVisibility(View.INVISIBLE);
			} else {
				mCheckBoyColorImageView.setVisibility(View.VISIBLE);
				mCheckGirlColorImageView.setVisibility(View.INVISIBLE);
			}

			// View.setTag(int, Object) needs a resource id as key, and this key must be set before
			// the setTag calls below and before recycleImageView reads it.
			IS_NULL = R.id.is_null;

			// For each of the four slots an empty stored path means no custom background: the
			// preview gets the shared placeholder and is tagged true so recycleImageView hands it
			// back to mResourceManager.
			String localPath = "";
			localPath = mLocalData.getString(
					"dongtai_background", "");
			if (!"".equals(localPath)) {
				mDongTaiImageView.setImageBitmap(mResourceManager
						.getBitmapByFilePath(localPath, 4));
			} else {
				mDongTaiImageView.setImageBitmap(mResourceManager
						.getBitmapByResId(R.drawable.setting_theme_select_image));
				mDongTaiImageView.setTag(IS_NULL, true);
			}

			localPath = mLocalData.getString(
					"chat_background", "");
			if (!"".equals(localPath)) {
				mChatImageView.setImageBitmap(mResourceManager
						.getBitmapByFilePath(localPath, 4));
			} else {
				mChatImageView.setImageBitmap(mResourceManager
						.getBitmapByResId(R.drawable.setting_theme_select_image));
				mChatImageView.setTag(IS_NULL, true);
			}

			localPath = mLocalData.getString(
					"letter_background", "");
			if (!"".equals(localPath)) {
				mLetterImageView.setImageBitmap(mResourceManager
						.getBitmapByFilePath(localPath, 4));
			} else {
				mLetterImageView.setImageBitmap(mResourceManager
						.getBitmapByResId(R.drawable.setting_theme_select_image));
				mLetterImageView.setTag(IS_NULL, true);
			}

			localPath = mLocalData.getString(
					"memorial_background", "");
			if (!"".equals(localPath)) {
				mNoteImageView.setImageBitmap(mResourceManager
						.getBitmapByFilePath(localPath, 4));
			} else {
				mNoteImageView.setImageBitmap(mResourceManager
						.getBitmapByResId(R.drawable.setting_theme_select_image));
				mNoteImageView.setTag(IS_NULL, true);
			}
		} catch (Exception e) {
			CwLog.e(e);
		} catch (OutOfMemoryError e) {
			CwLog.e(isLog, LOGTAG, e.getMessage());
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Dismissed first so the popup window does not stay attached after the activity is gone.
		if(mGetImgDialog != null && mGetImgDialog.isShowing())
				mGetImgDialog.dismiss();
		
		// These run before recycleAll and the nulling of mResourceManager, because previews tagged
		// true are released through it.
		recycleImageView(mDongTaiImageView);
		recycleImageView(mChatImageView);
		recycleImageView(mLetterImageView);
		recycleImageView(mNoteImageView);
		
		// 回收用过的图片
		if (mBmd != null  && !mBmd.getBitmap().isRecycled()) {
			mBmd.getBitmap().recycle();
		}
		mResourceManager.recycleAll();
		mResourceManager = null;
	}

	private View.OnClickListener mViewClickListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			// The four preview clicks only record the slot and open the popup; the change itself
			// happens later in onActivityResult or setNull.
			switch (v.getId()) {
			case R.id.setting_cancel_btn: // 退出设置图标
				finish();
				break;
			case R.id.setting_theme_girl_color: // 设置背景 ――> 女性风格
				checkGirlColor();
				break;
			case R.id.setting_theme_boy_color: // 设置背景 ――> 男性风格
				checkBoyColor();
				break;
			case R.id.setting_select_dongtai_image: // 显示 PopupWindow ：设置首页背景
				mCurrentBackground = DONGTAI_BG;
				showPopupWindow();
				break;
			case R.id.setting_select_chat_image: // 显示 PopupWindow ：设置聊天背景
				mCurrentBackground = CHAT_BG;
				showPopupWindow();
				break;
			case R.id.setting_select_letter_image: // 显示 PopupWindow ：设置密笺背景
				mCurrentBackground = LETTER_BG;
				showPopupWindow();
				break;
			case R.id.setting_select_note_image: // 显示 PopupWindow ：设置备忘录背景
				mCurrentBackground = NOTE_BG;
				showPopupWindow();
				break;
			}
		}
	};

	/** 切换为男性风格（蓝色） */
	private void checkBoyColor() {
		try {
			mCheckBoyColorImageView.setVisibility(View.VISIBLE);
			mCheckGirlColorImageView.setVisibility(View.INVISIBLE);
			// The choice is persisted, ThemeResource is told (false for this style), then
			// initTheme reads the colour back from ThemeResource.
			mLocalData.putString("theme_color", "blue");
			ThemeResource.geThemeResource(this).setTitleBarColor(false);
			initTheme();
		} catch (Exception e) {
			CwLog.e(e);
		}
	}

	/** 切换为女性风格（粉色） */
	private void checkGirlColor() {
		try {
			mCheckGirlColorImageView.setVisibility(View.VISIBLE);
			mCheckBoyColorImageView.setVisibility(View.INVISIBLE);
			// Same steps as checkBoyColor with pink and true.
			mLocalData.putString("theme_color", "pink");
			ThemeResource.geThemeResource(this).setTitleBarColor(true);
			initTheme();
		} catch (Exception e) {
			CwLog.e(e);
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		CwLog.d(isLog, LOGTAG, "[SettingTheme:onActivityResult]");
		// Only RESULT_OK is processed; any other result code is logged and the slot keeps its
		// background.
		switch (resultCode) {
		case RESULT_OK:
			switch (requestCode) {
			case RESULT_FROM_CAMERA:
				try {
					CwLog.d(isLog, LOGTAG,
							"[SettingTheme:onActivityResult:RESULT_FROM_CAMERA]");
					// 获取摄像头图片需要对原图进行剪切
					mBackgroundWidth = mRoot.getMeasuredWidth();
					// Target height is the root view minus the title bar, and two thirds of that
					// for the home slot. Example: root 1200 and title bar 100 give 1100, and the
					// home slot gets 1100 / 3 * 2 = 366 * 2 = 732 with integer division.
					mBackgroundHeight = mRoot.getMeasuredHeight() - mTitleBar.getMeasuredHeight();
					if (mCurrentBackground == DONGTAI_BG) {
						mBackgroundHeight = mBackgroundHeight / 3 * 2;
					}
					CwLog.d(isLog, LOGTAG, "camera crop: " + mBackgroundWidth + "--" + mBackgroundHeight);
					
					String imageUrl = SystemInfos.getInstance().getLocalFilePath()
							+ "/temp_background.png";
					
					// The take-photo listener told the camera to write to this file; if it does
					// not exist the branch ends with no message and no dialog.
					File file = new File(imageUrl);
					if (file.exists()) {
						// 如果图片存在第一步先取图片的高度，为了获取压缩比例。
						BitmapFactory.Options options = new BitmapFactory.Options();
						options.outHeight = mBackgroundHeight;
						// Bounds-only decode: fills outHeight with the image height without
						// allocating pixels, replacing the value set just above.
						options.inJustDecodeBounds = true;
						BitmapFactory.decodeFile(imageUrl, options);

						options.inJustDecodeBounds = false;
						// Sample factor is the integer height ratio plus one. Example: a
						// 3000-pixel-tall photo with target 732 gives 3000 / 732 + 1 = 4 + 1 = 5.
						// A target height of 0 makes this division throw, which the catch below
						// logs.
						int be = options.outHeight / mBackgroundHeight + 1;

						BitmapFactory.Options options2 = new BitmapFactory.Options();
						options2.inSampleSize = be;
						
						// 第二步 根据比例裁剪图片
						if (mBitmap != null && !mBitmap.isRecycled()) {
							mBitmap.recycle();
						}
						CwLog.d(true, "decodeFile", "inSampleSize: " + be);
						// The previous mBitmap is recycled just above so two decoded pictures are
						// not held at the same time.
						mBitmap = mResourceManager.getBitmapByFile(file, be);

						// Cropping, compressing and writing run off the main thread; the thread
						// reaches the UI only through mHandler.
						new Thread() {
							@Override
							public void run() {
								Message msg1 = new Message();
								msg1.what = WAITE;
								mHandler.sendMessage(msg1);
								// saved stays false if saveBackgroundFromBitmap throws, so
								// SAVE_FAILED is still sent and the progress dialog is dismissed.
								boolean saved = false;
								try {
									saved = saveBackgroundFromBitmap(mBitmap);
								} catch (Exception e) {
									CwLog.e(e, LOGTAG, "");
								}
								Message msg2 = new Message();
								if (saved) {
									msg2.what = SAVE_SUCCESS;
								} else {
									msg2.what = SAVE_FAILED;
								}
								mHandler.sendMessage(msg2);

							};
						}.start();
					}
				} catch (Exception e) {
					CwLog.e(e, LOGTAG, "[onActivityResult]");
				} catch (OutOfMemoryError e) {
					CwLog.e(isLog, LOGTAG, e.getMessage());
				}
				break;
			case RESULT_FROM_ALBUM:
				try {
					CwLog.d(isLog, LOGTAG,
							"[SettingTheme:onActivityResult:RESULT_FROM_CONTENT]");
					Uri uri = null;
					// The picker may return no Intent; then only an error is logged and nothing
					// changes.
					if (data != null) {
						ContentResolver cr = getContentResolver();
						uri = data.getData();
						
						/* 设置图片大小 */
						mBackgroundHeight = mRoot.getMeasuredHeight();

						// Unlike the camera branch, the sampling target here is the full root
						// height with no title-bar or home-slot adjustment; cropBitmap recomputes
						// the exact crop size later.
						InputStream is = cr.openInputStream(uri);

						BitmapFactory.Options options = new BitmapFactory.Options();
						options.outHeight = mBackgroundHeight;

						/** 读取图片的边缘 */
						options.inJustDecodeBounds = true;
						BitmapFactory.decodeStream(is, null, options);
						// A stream consumed by the bounds pass cannot be read again, so it is
						// closed and the URI opened anew below.
						is.close();

						options.inJustDecodeBounds = false;
						// Example: root height 1200 and a 2400-pixel-tall image give 2400 / 1200 +
						// 1 = 3.
						int be = options.outHeight / mBackgroundHeight + 1;
						BitmapFactory.Options options2 = new BitmapFactory.Options();
						options2.inSampleSize = be;
						is = cr.openInputStream(uri);
						if (mBitmap != null && !mBitmap.isRecycled()) {
							mBitmap.recycle();
						}
						CwLog.d(true, "decodeFile", "inSampleSize: " + be);
						// Here options2 goes straight to BitmapFactory, so be is applied as its
						// inSampleSize.
						mBitmap = BitmapFactory.decodeStream(is, null, options2);
						is.close();
						// Same save thread as in the camera branch.
						new Thread() {
							@Override
							public void run() {
								Message msg1 = new Message();
								msg1.what = WAITE;
								mHandler.sendMessage(msg1);
								boolean saved = false;
								try {
									saved = saveBackgroundFromBitmap(mBitmap);
								} catch (Exception e) {
									CwLog.e(e, LOGTAG, "");
								}
								Message msg2 = new Message();
								if (saved) {
									msg2.what = SAVE_SUCCESS;
								} else {
									msg2.what = SAVE_FAILED;
								}
								mHandler.sendMessage(msg2);

							};
						}.start();
					} else {
						CwLog.e(isLog,
								LOGTAG,
								"[SettingTheme:RESULT_FROM_ALBUM:data is null]");
					}
				} catch (Exception e) {
					CwLog.e(e, LOGTAG, "[onActivityResult]");
				} catch (OutOfMemoryError e) {
					CwLog.e(isLog, LOGTAG, e.getMessage());
				}
				break;
			}
			break;
		default:
			try {
				CwLog.d(isLog, LOGTAG, "result: " + resultCode);
			} catch (Exception e) {
				CwLog.e(e, LOGTAG, "[onActivityResult]");
			} catch (OutOfMemoryError e) {
				CwLog.e(isLog, LOGTAG, e.getMessage());
			}
			break;
		}

	}

	/**
	 * Created as a field initialiser on the main thread, so messages are handled there; WAITE and
	 * the result come from the same thread in order, so mProgressDialog exists before either
	 * dismiss.
	 */
	private Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case WAITE:
				mProgressDialog = new ProgressDialog(SettingTheme.this);
				mProgressDialog.setMessage("请稍等");
				mProgressDialog.show();
				break;
			case SAVE_SUCCESS:
				// saveResult reads mFilePath and mCurrentBackground, persists the new path and
				// reloads that slot's preview from the saved file.
				saveResult();
				mProgressDialog.dismiss();
				Toast.makeText(SettingTheme.this, "设置背景成功", Toast.LENGTH_SHORT)
						.show();
				break;
			case SAVE_FAILED:
				// On failure nothing is persisted and the slot keeps its previous preview.
				mProgressDialog.dismiss();
				Toast.makeText(SettingTheme.this, "设置背景失败", Toast.LENGTH_SHORT)
						.show();
				break;
			}
		}
	};

	/**
	 * <p>
	 * Description: 选择图片pop
	 * </p>
	 */
	private void initChoseImageDialog() {
		// Builds the picker popup at full width and content height, with take-photo, album,
		// restore and cancel actions.
		View mAvatarDialog = LayoutInflater.from(SettingTheme.this).inflate(
				R.layout.letter_dialog_background, null);
		mGetImgDialog = new PopupWindow(mAvatarDialog,
				ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		View takePhotoBtn = mAvatarDialog
				.findViewById(R.id.avatar_take_photo);
		View albumBtn = mAvatarDialog.findViewById(R.id.avatar_album);
		View cancelBtn = mAvatarDialog
				.findViewById(R.id.letter_dialog_cancle);
		View nullBtn = mAvatarDialog.findViewById(R.id.avatar_null);
		// The restore option is made visible here; it calls setNull for the slot in
		// mCurrentBackground.
		nullBtn.setVisibility(View.VISIBLE);
		nullBtn.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				setNull();
			}
		});
		takePhotoBtn.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				mGetImgDialog.dismiss();
				Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
				// onActivityResult checks this same path for the camera result; the camera app
				// writes the full photo there.
				File file = new File(SystemInfos.getInstance()
						.getLocalFilePath(), "temp_background.png");
				Uri imageUri = Uri.fromFile(file);
				intent.putExtra(MediaStore.EXTRA_OUTPUT, imageUri);
				startActivityForResult(intent, RESULT_FROM_CAMERA);
			}
		});
		albumBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				mGetImgDialog.dismiss();
				// ACTION_GET_CONTENT limited to image types; the chosen image comes back as a URI
				// in data.getData().
				Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
				intent.setType("image/*");
				startActivityForResult(intent, RESULT_FROM_ALBUM);
			}
		});
		cancelBtn.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				mGetImgDialog.dismiss();
			}
		});

	}

	/** 显示 PopupWindow 。 */
	private void showPopupWindow() {
		// Shown only when not already open, anchored to the bottom of mRoot.
		if (!mGetImgDialog.isShowing()) {
			mGetImgDialog.setAnimationStyle(R.style.PopupAnimation);
			mGetImgDialog.update();
			mGetImgDialog.showAtLocation(mRoot, Gravity.BOTTOM, 0, 0);
		}
	}

	/**
	 * <p>
	 * Description: 裁剪并保存背景图片
	 * </p>
	 * 
	 * @param tempBitmap
	 * @return true, if the background was saved
	 */
	private boolean saveBackgroundFromBitmap(Bitmap tempBitmap) {
		boolean saved = false;
		Bitmap bitmap;
		try {
			// cropBitmap returns null for a null input or a failed crop; then nothing is written
			// and false is returned.
			bitmap = cropBitmap(tempBitmap);
			if (bitmap != null) {
				// The timestamp gives every save a new file name; mFilePath is assigned before the
				// write, so it holds the new name even when writing fails.
				mFilePath = SystemInfos.getInstance().getLocalThemePath()
						+ "/" + System.currentTimeMillis() + "_background.jpg";
				File avatar_old = new File(mFilePath);

				if (avatar_old.exists()) {
					avatar_old.delete();
				}

				try {
					avatar_old.createNewFile();
				} catch (IOException e) {
					CwLog.e(e, LOGTAG, "[onActivityResult:avatar]");
				}
				FileOutputStream out = null;
				// If opening the stream fails, out stays null and compress throws, which the outer
				// catch logs, leaving saved false.
				try {
					out = new FileOutputStream(avatar_old);
				} catch (FileNotFoundException e) {
					CwLog.e(e, LOGTAG, "[onActivityResult:out]");
				} 
				// Quality 100 is the JPEG maximum; a flush or close failure below also turns the
				// result to false.
				boolean written = bitmap.compress(Bitmap.CompressFormat.JPEG, 100, out);
				try {
					out.flush();
				} catch (IOException e) {
					written = false;
					CwLog.e(e, LOGTAG, "[onActivityResult:out.flush]");
				}
				try {
					out.close();
				} catch (IOException e) {
					written = false;
					CwLog.e(e, LOGTAG, "[onActivityResult:out.close]");
				}
				// The cropped bitmap is released once written; when cropBitmap returned the source
				// itself, this also recycles mBitmap.
				bitmap.recycle();
				saved = written;
			}
		} catch (Exception e) {
			CwLog.e(e);
		} catch (OutOfMemoryError e) {
			CwLog.e(isLog, LOGTAG, e.getMessage());
		}
		return saved;
	}

	/**
	 * 对图片进行裁剪
	 * 
	 * @param bitmap
	 * @return
	 */
	private Bitmap cropBitmap(Bitmap bitmap) {
		Bitmap bm = null;
		if (bitmap == null)
			return bm;
		try {
			// Target size is the root view minus the title bar, except that the home slot takes
			// Home.HeadViewBgHeight as its height.
			mBackgroundWidth = mRoot.getMeasuredWidth();
			mBackgroundHeight = mRoot.getMeasuredHeight() - mTitleBar.getMeasuredHeight();
			
			if (mCurrentBackground == DONGTAI_BG) {
				mBackgroundHeight = Home.HeadViewBgHeight;
			}

			int w = bitmap.getWidth();
			int h = bitmap.getHeight();

			int x = 0;
			int y = 0;
			// Center crop to the target aspect ratio: a source wider than the target keeps its
			// full height and trims both sides, otherwise it keeps full width and trims top and
			// bottom. Example: source 1200x1600 and target 720x1000 give 0.75 against 0.72, so w =
			// (int)(1600 * 0.72) = 1152 and x = (1200 - 1152) / 2 = 24.
			double temp1 = w * 1.0 / h;
			double temp2 = mBackgroundWidth * 1.0 / mBackgroundHeight;
			if (temp1 > temp2) {
				w = (int) (h * temp2);
				x = (bitmap.getWidth() - w) / 2;
			} else {
				h = (int) (w / temp2);
				y = (bitmap.getHeight() - h) / 2;
			}
			// createBitmap may return the source itself when the region is the whole bitmap, which
			// the checks below tell apart.
			bm = Bitmap.createBitmap(bitmap, x, y, w, h, null, false);

			// The source is recycled only once a usable crop exists that is not the source itself;
			// if the crop fails, the source is left alone.
			if (bm == bitmap) {
				CwLog.d(isLog, LOGTAG, "cropBitmap kept the source bitmap");
			} else if (bm != null && !bm.isRecycled()) {
				// 回收
				bitmap.recycle();
			} else {
				CwLog.e(isLog, LOGTAG, "cropBitmap failed!");
			}
		} catch (Exception e) {
			CwLog.e(e);
		} catch (OutOfMemoryError e) {
			CwLog.e(isLog, LOGTAG, e.getMessage());
		}
		return bm;
	}

	/**恢复默认主题*/
	private void setNull() {
		try {
			// Each case releases the slot's preview through mResourceManager, clears the stored
			// path in LocalData and ThemeResource, shows the placeholder and tags it true; with
			// mCurrentBackground still 0 nothing changes.
			switch (mCurrentBackground) {
			case DONGTAI_BG:
				recycleImageView(mDongTaiImageView, mBmd);
				mLocalData.putString("dongtai_background", "");
				ThemeResource.geThemeResource(SettingTheme.this).setHomeBgFilePath("");
				mDongTaiImageView.setImageBitmap(mResourceManager
						.getBitmapByResId(R.drawable.setting_theme_select_image));
				mDongTaiImageView.setTag(IS_NULL, true);
				break;
			case CHAT_BG:
				recycleImageView(mChatImageView, mBmd);
				mLocalData.putString("chat_background", "");
				ThemeResource.geThemeResource(SettingTheme.this).setChatBgFilePath("");
				mChatImageView.setImageBitmap(mResourceManager
						.getBitmapByResId(R.drawable.setting_theme_select_image));
				mChatImageView.setTag(IS_NULL, true);
				break;
			case LETTER_BG:
				recycleImageView(mLetterImageView, mBmd);
				mLocalData.putString("letter_background", "");				
				ThemeResource.geThemeResource(SettingTheme.this).setLetterBgFilePath("");
				mLetterImageView.setImageBitmap(mResourceManager
						.getBitmapByResId(R.drawable.setting_theme_select_image));
				mLetterImageView.setTag(IS_NULL, true);
				break;
			case NOTE_BG:
				recycleImageView(mNoteImageView, mBmd);
				mLocalData.putString("memorial_background", "");				
				ThemeResource.geThemeResource(SettingTheme.this).setNoteBgFilePath("");
				mNoteImageView.setImageBitmap(mResourceManager
						.getBitmapByResId(R.drawable.setting_theme_select_image));
				mNoteImageView.setTag(IS_NULL, true);
				break;
			}
		} catch (Exception e) {
			CwLog.e(e);
		}

	}
	
	private void saveResult() {
		try {
			// Each case releases the old preview, stores mFilePath under the slot's key and in
			// ThemeResource, then loads the new preview from that file.
			switch (mCurrentBackground) {
			case DONGTAI_BG:
				recycleImageView(mDongTaiImageView, mBmd);
				mLocalData.putString("dongtai_background",
						mFilePath);
				ThemeResource.geThemeResource(SettingTheme.this).setHomeBgFilePath(mFilePath);
				mDongTaiImageView.setImageBitmap(mResourceManager.getBitmapByFilePath(mFilePath, 4));
				break;
			case CHAT_BG:
				recycleImageView(mChatImageView, mBmd);
				mLocalData.putString("chat_background",
						mFilePath);
				ThemeResource.geThemeResource(SettingTheme.this).setChatBgFilePath(mFilePath);
				mChatImageView.setImageBitmap(mResourceManager.getBitmapByFilePath(mFilePath, 4));
				break;
			case LETTER_BG:
				recycleImageView(mLetterImageView, mBmd);
				mLocalData.putString("letter_background",
						mFilePath);
				ThemeResource.geThemeResource(SettingTheme.this).setLetterBgFilePath(mFilePath);
				mLetterImageView.setImageBitmap(mResourceManager.getBitmapByFilePath(mFilePath, 4));
				break;
			case NOTE_BG:
				recycleImageView(mNoteImageView, mBmd);
				mLocalData.putString("memorial_background",
						mFilePath);
				ThemeResource.geThemeResource(SettingTheme.this).setNoteBgFilePath(mFilePath);
				mNoteImageView.setImageBitmap(mResourceManager.getBitmapByFilePath(mFilePath,4));
				break;
			}
		} catch (Exception e) {
			CwLog.e(e);
		} catch (OutOfMemoryError e) {
			CwLog.e(isLog, LOGTAG, e.getMessage());
		}
	}
	
	/**
	 * Always releases through mResourceManager; the bitmap parameter is only reassigned locally,
	 * so the caller's mBmd field is not changed.
	 */
	private void recycleImageView(ImageView imageView, BitmapDrawable bitmap) {
		try {
			if (imageView != null && imageView.getDrawable() != null) {
				bitmap = (BitmapDrawable) imageView.getDrawable();
				if (bitmap != null && bitmap.getBitmap() != null
						&& !bitmap.getBitmap().isRecycled())
					mResourceManager.recycleBitmap(bitmap.getBitmap());
			}
		} catch (Exception e) {
			CwLog.e(e);
		}
	}
	
	/**
	 * The IS_NULL tag decides the release: no tag or false recycles the bitmap directly, true
	 * hands it to mResourceManager and resets the tag to false. A drawable that is not a
	 * BitmapDrawable makes the cast throw, which is caught and logged.
	 */
	private void recycleImageView(ImageView imageView) {
		try {
			if (imageView != null && imageView.getDrawable() != null) {
				BitmapDrawable bitmap = (BitmapDrawable) imageView.getDrawable();
				if (bitmap != null && bitmap.getBitmap() != null
						&& !bitmap.getBitmap().isRecycled()){
					if(imageView.getTag(IS_NULL) == null)
						bitmap.getBitmap().recycle();
					else if((Boolean)imageView.getTag(IS_NULL)){
						this.mResourceManager.recycleBitmap(bitmap.getBitmap());
						imageView.setTag(IS_NULL, false);
					}else{
						bitmap.getBitmap().recycle();
					}
				}
			}
		} catch (Exception e) {
			CwLog.e(e);
		}
	}
}
