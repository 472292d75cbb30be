/*
 * Lets the user write a note, optionally attach one picture from the camera or the gallery, and
 * send it to the server through mCwFacade. Opening the camera or gallery first fixes mTempPicPath
 * to a new file name. The returned image is shrunk and written to that path by an event queued on
 * mProcessor, and the bitmap is then posted to mHandler, which shows it in the thumbnail view.
 * Saving starts an AddNoteTask that only queues an HTTP event; the server reply comes back through
 * mCallBack on the UI thread, which closes the progress dialog, reads the new note id and on
 * success returns the note to the caller with RESULT_OK.
 */
package com.meldeto.ui.activity.note;

import android.app.AlertDialog;
import android.app.Dialog;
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
import android.os.Looper;
import android.os.Message;
import android.os.RemoteException;
import android.provider.MediaStore;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Toast;

import com.meldeto.R;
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

import java.io.File;
import java.io.FileNotFoundException;
import java.io.InputStream;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 新建日记
 */
public class NoteAddActivity extends CwActivity {
	private static final String LOGTAG = "[NoteAddActivity]";

	/**
	 * The request codes let onActivityResult route camera and gallery results to their own
	 * handlers, so the two values must differ.
	 */
	private static final int NOTE_REQUEST_FOR_CAPTURE = 3001;

	private static final int NOTE_REQUEST_FOR_ALBUM = 3002;

	/**
	 * Operation codes for AddNoteTask; this class only ever passes TYPE_ADD_NOTE.
	 */
	public static final int TYPE_ADD_NOTE = 0;
	public static final int TYPE_EDIT_NOTE = 1;
	public static final int TYPE_DELETE_NOTE = 2;

	private ImageView mCancelBtn;

	private ImageView mAddBtn;



	private EditText mContentET;

	private ImageView mHeadImage;

	private ImageView mCaptureBtn;
	private ImageView mPictureBtn;
	private ImageView mThumbPicIv;

	/**
	 * Passed as the first argument to every CwLog.d call in this class.
	 */
	private boolean isLog = true;

	/**
	 * Holds the latest save task; mCallBack casts it back to AddNoteTask, so it must only hold
	 * that type.
	 */
	private AsyncTask<ICwFacade, Integer, Boolean> mTask;

	private EventProcessor mProcessor;

	private ResourceManager mResourceManager;

	/**
	 * The what code MyHandler acts on; the message obj carries the Bitmap to show.
	 */
	private final int HANDLE_UPDATE_THUMB_PIC_IV = 4001;



	/**
	 * One dialog id shared by showDialog, dismissDialog and onCreateDialog, so all three must use
	 * this value.
	 */
	private final int PROGRESS = 5;

	/**
	 * Path of the note's picture, empty meaning none. It gets a fresh name each time the camera or
	 * gallery is opened and goes back to empty when that pick is cancelled or fails, and saveNote
	 * and the success dialog treat any non-empty value as an attached picture.
	 */
	private String mTempPicPath = "";

	/**
	 * Image URL from the server reply; it is returned to the caller only when a picture path is
	 * set.
	 */
	private String mImgUrl = "";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.note_add_new);
		// initView must run first because initPersonalInfo writes into mHeadImage, which initView
		// looks up.
		initView();
		initPersonalInfo();

	}

	private void initView() {
		mContentET = (EditText) findViewById(R.id.note_content_et);
		mCancelBtn = (ImageView) findViewById(R.id.note_title_back);
		mAddBtn = (ImageView) findViewById(R.id.note_commit);

		mCaptureBtn = (ImageView) findViewById(R.id.note_capture_btn);
		mPictureBtn = (ImageView) findViewById(R.id.note_picture_btn);
		mThumbPicIv = (ImageView) findViewById(R.id.note_thumb_pic_iv);
		mCancelBtn.setOnClickListener(mViewClickListener);
		mAddBtn.setOnClickListener(mViewClickListener);
		mHeadImage = (ImageView) findViewById(R.id.home_new_share_head_iv);


		mCaptureBtn.setOnClickListener(mViewClickListener);
		mPictureBtn.setOnClickListener(mViewClickListener);
		mThumbPicIv.setOnClickListener(mViewClickListener);

		mProcessor = new EventProcessor("NoteAddActivity");
		mResourceManager = new ResourceManager(getResources());

		// Bound to the main looper so bitmaps produced by queued events are applied to views on
		// the UI thread.
		mHandler = new MyHandler(Looper.getMainLooper());

	}

	private View.OnClickListener mViewClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {

			// Clicks that UtilFuncs.isFastDoubleClick reports as too quick are dropped, so a
			// double tap on commit does not start two saves.
			if (!UtilFuncs.isFastDoubleClick()) {
				switch (v.getId()) {
				case R.id.note_title_back:
					finish();

					break;
				case R.id.note_commit:

					saveNote();

					break;

				case R.id.note_capture_btn:
					// 图片采集按钮
					startCaptureImage();
					break;
				case R.id.note_picture_btn:
					// 从相册选择图片
					startChoosePicFromAlbum();
					break;
				case R.id.note_thumb_pic_iv:
					// 查看大图片按钮
					onClickThumbPicIv();
					break;
				default:
					break;
				}
			}
		}
	};

	private void saveNote() {
		try {
			// The text check compares against exactly "", so whitespace-only text counts as
			// content.
			if ("".equals(mContentET.getText().toString())
					&& "".equals(mTempPicPath)) {
				popAlert(getResources().getString(
						R.string.note_empty_note_alert));
			} else {
				// A still-running earlier task is cancelled before mTask is replaced.
				if (mTask != null
						&& mTask.getStatus() == AsyncTask.Status.RUNNING) {
					mTask.cancel(true);

				}
				showDialog(PROGRESS);
				String content = mContentET.getText().toString();
				mTask = new AddNoteTask(TYPE_ADD_NOTE, content, mTempPicPath);

				// mCwFacade is passed as the task's only parameter; when it is null,
				// doInBackground queues nothing.
				mTask.execute(mCwFacade);

			}
		} catch (Exception e) {
			CwLog.e(e);
		}
	}

	/**
	 * Any app answering ACTION_GET_CONTENT for images may return the pick. The target path is
	 * fixed before launch so onResultFromChoosePic knows where to write.
	 */
	private void startChoosePicFromAlbum() {
		Intent intent = new Intent();

		intent.setType("image/*");
		intent.setAction(Intent.ACTION_GET_CONTENT);
		initTempPicPath();
		this.startActivityForResult(intent, NOTE_REQUEST_FOR_ALBUM);
	}

	/**
	 * The millisecond clock in the name keeps successive picks from reusing a file.
	 */
	private void initTempPicPath() {
		mTempPicPath = SystemInfos.getInstance().getmLocalAlbumImages()
				+ "/note_tmp_pic_" + System.currentTimeMillis() + ".png";
	}

	/**
	 * The camera writes its photo straight into mTempPicPath through EXTRA_OUTPUT. Any old file at
	 * that path is deleted and an empty one created before its Uri is handed over, and a failure
	 * here is only logged, so no capture starts.
	 */
	private void startCaptureImage() {
		try {
			Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
			initTempPicPath();
			File photo = new File(mTempPicPath);
			if (photo.exists()) {
				photo.delete();
			}

			photo.createNewFile();
			Uri uri = Uri.fromFile(photo);

			intent.putExtra(MediaStore.EXTRA_OUTPUT, uri);
			this.startActivityForResult(intent, NOTE_REQUEST_FOR_CAPTURE);
		} catch (Exception e) {
			CwLog.e(e);
		}

	}

	/**
	 * Nothing happens when no path is set or the file has not been written yet.
	 */
	private void onClickThumbPicIv() {
		try {
			if (!"".equals(mTempPicPath)) {
				File file = new File(mTempPicPath);
				if (file.exists()) {
					Intent intent = new Intent(Intent.ACTION_VIEW);
					intent.setDataAndType(Uri.fromFile(file), "image/*");
					startActivity(intent);
				}
			}
		} catch (Exception e) {
			CwLog.e(e);
		}
	}

	/**
	 * On RESULT_OK this queues an event that compresses the photo in place; any other result for
	 * this code deletes the file and clears the path.
	 */
	private void onResultFromCapture(int requestCode, int resultCode, Intent data) {

		if (requestCode == NOTE_REQUEST_FOR_CAPTURE
				&& resultCode == RESULT_OK) {

			IEvent captureEvent = new IEvent() {

				@Override
				public void process() {
					File file = new File(mTempPicPath);
					if (file.exists()) {
						int scale = 1;
						long length = file.length();
						// 超过128K时按比例压缩
						long mMaxSize = 131072L;
						if (length > mMaxSize) {
							scale = (int) Math.sqrt(length / mMaxSize) + 1;
						}

						Bitmap bitmap = mResourceManager.getBitmapByFile(file,
								scale);
						// The re-encoded bitmap overwrites the camera's file at the same path, at
						// quality 90.
						boolean saveResult = UtilFuncs.saveBitmapToFile(bitmap,
								mTempPicPath, 90);
						if (saveResult) {
							File file2 = new File(mTempPicPath);
							CwLog.d(isLog,
									LOGTAG,
									"源文件大小：" + (length / 1024) + "K,压缩比："
											+ scale + ",压缩后大小："
											+ (file2.length() / 1024) + "K");
							// The bitmap goes to MyHandler so the thumbnail is updated on the main
							// looper.
							Message msg = mHandler.obtainMessage();
							msg.what = HANDLE_UPDATE_THUMB_PIC_IV;
							msg.obj = bitmap;
							msg.sendToTarget();
						} else {
							CwLog.e(new Exception(
									"saveBitmapToFile failed! mTempPicPath="
											+ mTempPicPath));
						}

					}

				}
			};
			mProcessor.addEvent(captureEvent);

		} else if (requestCode == NOTE_REQUEST_FOR_CAPTURE) {
			// A cancelled capture leaves no picture.
			new File(mTempPicPath).delete();
			mTempPicPath = "";
		}
	}

	/**
	 * On a usable pick this queues an event that decodes the image from its content uri and saves
	 * a copy to mTempPicPath; otherwise the path is cleared.
	 */
	private void onResultFromChoosePic(int requestCode, int resultCode,
			final Intent data) {
		// A cancelled pick, or one that returns no uri, is skipped and leaves no picture.
		if (requestCode == NOTE_REQUEST_FOR_ALBUM && resultCode == RESULT_OK
				&& data != null && data.getData() != null) {


			IEvent event = new IEvent() {
				@Override
				public void process() {

					ContentResolver resolver = NoteAddActivity.this
							.getContentResolver();
					// 照片的原始资源地址

					Uri uri = data.getData();

					CwLog.d(isLog, LOGTAG,
							"[onResultFromChoosePic::Event::process][uri="
									+ uri.toString() + "]");
					BitmapFactory.Options opts = new BitmapFactory.Options();

					try {
						InputStream is = resolver.openInputStream(uri);
						// inSampleSize 4 decodes at a quarter of each side, so a 4000×3000 image
						// comes out about 1000×750, one sixteenth of the pixels.
						opts.inSampleSize = 4;
						Bitmap bitmap = BitmapFactory.decodeStream(is, null,
								opts);
						UtilFuncs.closeQuietly(is);
						// Later steps read this saved copy at mTempPicPath, not the picked uri.
						boolean saveResult = UtilFuncs.saveBitmapToFile(bitmap,
								mTempPicPath, 90);
						if (saveResult) {
							Message msg = mHandler.obtainMessage();
							msg.what = HANDLE_UPDATE_THUMB_PIC_IV;
							msg.obj = bitmap;
							msg.sendToTarget();
						} else {
							CwLog.e(new Exception(
									"saveBitmapToFile failed! mTempPicPath="
											+ mTempPicPath));
							// Clearing the path makes saveNote treat the note as having no
							// picture.
							mTempPicPath = "";
						}
					} catch (FileNotFoundException e) {
						e.printStackTrace();
						mTempPicPath = "";
					}

				}
			};
			mProcessor.addEvent(event);
		} else {
			mTempPicPath = "";
		}
	}

	/**
	 * Results are routed by request code; any other code is only passed to super.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		CwLog.d(isLog, LOGTAG, "[onActivityResult][requestCode=" + requestCode
				+ "][resultCode=" + resultCode + "]");
		switch (requestCode) {
		case NOTE_REQUEST_FOR_CAPTURE:
			onResultFromCapture(requestCode, resultCode, data);
			break;
		case NOTE_REQUEST_FOR_ALBUM:
			onResultFromChoosePic(requestCode, resultCode, data);
			break;
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * One-button modal alert that the back key cannot cancel; its button just closes it.
	 */
	private void popAlert(String msg) {
		try {
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setMessage(msg).setCancelable(false).setPositiveButton(
					"确定", new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int id) {

						}
					});

			AlertDialog alert = builder.create();
			alert.show();
		} catch (Exception e) {
			CwLog.e(e);
		}
	}

	/**
	 * Shows the user's own avatar file, resized to 200×200, when it exists and is non-empty.
	 * Otherwise it picks the girl or boy default by isMeBoy, and errors are only logged, leaving
	 * whatever the layout shows.
	 */
	private void initPersonalInfo() {
		// 初始化头像
		{
			try {
				String mPath_avatar = UtilFuncs.encodeAvatarPath(SystemInfos
						.getInstance().getMyId());
				File avatarFile = new File(mPath_avatar);
				if (avatarFile.exists() && avatarFile.length() > 0) {

					Bitmap bitmap = UtilFuncs.compression(avatarFile, 1);
					mHeadImage.setImageBitmap(UtilFuncs.resizeImage(bitmap,
							200, 200));
				} else {
					if (!SystemInfos.getInstance().isMeBoy()) {
						mHeadImage.setImageDrawable(getResources().getDrawable(
								R.drawable.avatar_girl));
					} else {
						mHeadImage.setImageDrawable(getResources().getDrawable(
								R.drawable.avatar_boy));
					}
				}
			} catch (Exception e) {
				CwLog.e(e, LOGTAG, "[initPersonalInfo]");
			}
		}
	}

	/**
	 * 发表新日记任务
	 */

	class AddNoteTask extends AsyncTask<ICwFacade, Integer, Boolean> {

		private String mError;
		public int mType;
		private final String tag = "[AddNoteTask]";

		private String mContent;

		private String mFilePath;

		public AddNoteTask(int type, String content, String filePath) {
			mType = type;
			mContent = content;
			mFilePath = filePath;
		}

		@Override
		protected Boolean doInBackground(ICwFacade... params) {
			Boolean bret = false;
			try {
				if (params != null) {
					ICwFacade facade = params[0];
					if (facade != null) {
						IHttpEvent event = new IHttpEvent.Stub() {
							@Override
							public void onEvent(ICwHttpConnection httpConn)
									throws RemoteException {
								// mContent and mFilePath were captured when the task was built, so
								// edits made after pressing commit are not sent.
								String result = httpConn.notePublish(mContent,
										mFilePath);
								// onEvent is not guaranteed to run on the main thread, so
								// mCallBack moves its work there with runOnUiThread.
								mCallBack.onPostExecute(result);
							}
						};
						facade.addHttpEvent(event);
					}
				} else {
					CwLog.d(isLog, tag, "doInBackground:mCwFacade is null");
				}
			} catch (Exception e) {
				CwLog.e(e);
			}
			return bret;
		}

		@Override
		protected void onPostExecute(Boolean result) {

		}

		public String getError() {
			return mError;
		}

	}

	/**
	 * Id of the created note. It stays 0 until a reply with a gid is parsed, and a value above 0
	 * is what counts as success.
	 */
	private long mNoteId;

	/** 回调接口 **/
	private ICallBack mCallBack = new ICallBack() {
		@Override
		public void onPostExecute(Object obj) {
			final String result = (String) obj;
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					try {
						// dismissDialog throws when the dialog was never shown; the exception is
						// ignored so the reply is still handled.
						dismissDialog(PROGRESS);
					} catch (Exception e) {
					}

					// An empty or unparseable reply leaves mNoteId unchanged, and a missing gid
					// sets it to -1, so without an earlier success both cases end in the failure
					// toast.
					if (("").equals(result)) {
						((AddNoteTask) mTask).getError();

					} else {
						try {
							JSONObject rootJSON = new JSONObject(result);

							mNoteId = rootJSON.optLong("gid", -1);
							mImgUrl = rootJSON.optString("imageUrl", "");

						} catch (JSONException e) {
							e.printStackTrace();
						}
					}
					if (mNoteId > 0) {

						AlertDialog.Builder builder = new AlertDialog.Builder(
								NoteAddActivity.this);

						builder.setMessage(
								getResources().getString(
										R.string.note_add_success))
								.setCancelable(false)
								.setPositiveButton("确定",
										new DialogInterface.OnClickListener() {
											@Override
											public void onClick(
													DialogInterface dialog,
													int id) {

												// The result carries the id and the text read at
												// this moment, plus url and path only when a picture
												// path is set.
												Intent intent = new Intent();
												intent.putExtra("id", mNoteId);
												intent.putExtra("content",
														mContentET.getText()
																.toString());
												if (!mTempPicPath.equals("")) {
													intent.putExtra("url",
															mImgUrl);
													intent.putExtra("path",
															mTempPicPath);

												}

												setResult(RESULT_OK, intent);
												finish();

											}
										});

						AlertDialog alert = builder.create();
						alert.show();
					} else {
						Toast.makeText(
								NoteAddActivity.this,
								getResources().getString(
										R.string.note_add_fail), Toast.LENGTH_LONG).show();
					}

				}
			});
		}
	};

	/**
	 * Each update recycles the thumbnail's previous bitmap before showing the new one.
	 */
	class MyHandler extends Handler {

		public MyHandler(Looper looper) {
			super(looper);
		}

		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {

			case HANDLE_UPDATE_THUMB_PIC_IV:
				Bitmap bitmap = (Bitmap) msg.obj;

				// The cast assumes the view's drawable is either null or a BitmapDrawable.
				BitmapDrawable bitmapDrawable = (BitmapDrawable) mThumbPicIv
						.getDrawable();
				if (bitmapDrawable != null
						&& !bitmapDrawable.getBitmap().isRecycled()) {
					bitmapDrawable.getBitmap().recycle();// 释放资源，防止内存溢出
				}

				if (bitmap != null) {
					mThumbPicIv.setImageBitmap(bitmap);
					mThumbPicIv.invalidate();// 通知系统，这里的View需要更新
					mThumbPicIv.setVisibility(View.VISIBLE);
				}
				break;
			}
			super.handleMessage(msg);
		}
	}

	/**
	 * Recycles the thumbnail bitmap when the activity is torn down.
	 */
	@Override
	protected void onDestroy() {
		try {
			BitmapDrawable bitmapDrawable = (BitmapDrawable) mThumbPicIv
					.getDrawable();
			if (bitmapDrawable != null
					&& !bitmapDrawable.getBitmap().isRecycled()) {
				bitmapDrawable.getBitmap().recycle();// 释放资源，防止内存溢出
			}
		} catch (Exception e) {
			CwLog.e(e);
		}

		super.onDestroy();
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		switch (id) {
		case PROGRESS:
			try {
				ProgressDialog dialog = new ProgressDialog(this);
				dialog.setMessage(getResources().getString(
						R.string.date_saving));
				return dialog;
			} catch (Exception e) {
				CwLog.e(e);
			}
		}
		return null;
	}

}
