/*
 * In read mode the letter from the intent is shown with its picture and cannot be edited; in
 * create mode a fresh DynamicItem is filled. send checks the text and either calls publish
 * straight away or, when a "letter_url" is stored, first offers a choice in a dialog. publish
 * queues the upload on mCwFacade's HTTP queue, copies the server's reply into mLetter, and
 * saveLetter queues the database insert. View changes made from those callbacks go back through
 * runOnUiThread. Both ways of sending end with RESULT_OK for the caller; the Taobao way forwards
 * LetterTaobaoView's RESULT_OK.
 */
package com.meldeto.ui.activity.letter;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.os.RemoteException;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.meldeto.R;
import com.meldeto.data.LocalData;
import com.meldeto.data.SystemInfos;
import com.meldeto.events.DownloadAsyncTask;
import com.meldeto.events.ICallBack;
import com.meldeto.model.ugc.LoveLetterModel;
import com.meldeto.service.aidl.IDBEvent;
import com.meldeto.service.aidl.IDataBaseProcessor;
import com.meldeto.service.aidl.IHttpEvent;
import com.meldeto.service.aidl.http.ICwHttpConnection;
import com.meldeto.ui.Home.DynamicItem;
import com.meldeto.ui.activity.CwActivity;
import com.meldeto.util.CwLog;
import com.meldeto.util.UtilFuncs;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;

import org.json.JSONObject;

/**
 * Reads a love letter (extra "letter"; its caller has already marked it read) or, with "isCreate",
 * writes one. A written letter is published with its optional picture, or, when a Taobao gift is
 * on offer, may go through LetterTaobaoView and PostPayActivity instead.
 */
public class LetterContent extends CwActivity {
	private static final String LOGTAG = "[LetterContent]";
	/**
	 * Request codes that onActivityResult uses to tell the picture picker's result from the Taobao
	 * flow's result.
	 */
	private static final int REQUEST_PICTURE = 1;
	private static final int REQUEST_TAOBAO = 2;

	/**
	 * In read mode, the letter from the intent. In create mode, a new item that publish fills from
	 * the server's reply and saveLetter stores; it is also passed on to LetterTaobaoView.
	 */
	private DynamicItem mLetter;
	/** The picture picked for a new letter, as a local file. */
	private String mImagePath;
	private EditText mContentEt;
	private RelativeLayout mContentRl;
	private ProgressDialog mProgressDialog;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		try {
			setContentView(R.layout.letter_text);
			// The default is true, so an intent without this extra opens an empty letter for
			// writing.
			boolean isCreate = getIntent().getBooleanExtra("isCreate", true);
			mLetter = getIntent().getParcelableExtra("letter");
			ImageView backBtn = (ImageView) findViewById(R.id.letter_bar_back_button);
			TextView barTv = (TextView) findViewById(R.id.letter_bar_send_letter_tv);
			ImageView pictureBtn = (ImageView) findViewById(R.id.letter_content_menu_setting_iv);
			mContentEt = (EditText) findViewById(R.id.letter_content);
			mContentRl = (RelativeLayout) findViewById(R.id.letter_content_rl);
			backBtn.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					finish();
				}
			});
			if (isCreate) {
				mLetter = new DynamicItem();
				barTv.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						send();
					}
				});
				pictureBtn.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
						intent.setType("image/*");
						startActivityForResult(intent, REQUEST_PICTURE);
					}
				});
			} else {
				barTv.setText(mLetter.getLetterTitle());
				mContentEt.setText(mLetter.getLetterContent());
				// Without focus the text can be read but not edited.
				mContentEt.setFocusable(false);
				pictureBtn.setVisibility(View.GONE);
				showPicture();
			}
		} catch (Exception e) {
			CwLog.e(e, LOGTAG, "[onCreate]");
		}
	}

	/**
	 * The picture is looked for where sent letters keep theirs; otherwise it is downloaded there.
	 */
	private void showPicture() {
		try {
			String url = mLetter.getLargePicUrl();
			if (UtilFuncs.isStrNullOrEmpty(url)) {
				return;
			}
			// The file name is the part of the URL after its last slash, the same name saveLetter
			// gives a sent letter's picture, so a letter sent from this device is found without
			// downloading it.
			final String path = SystemInfos.getInstance().getmLocalLetterImages() + File.separator
					+ url.substring(url.lastIndexOf("/") + 1);
			if (new File(path).exists()) {
				setPicture(path);
			} else {
				new DownloadAsyncTask(path, new ICallBack() {
					@Override
					public void onPostExecute(Object result) {
						// setPicture touches a view, so it is posted to the main thread.
						runOnUiThread(new Runnable() {
							@Override
							public void run() {
								setPicture(path);
							}
						});
					}
				}).execute(url);
			}
		} catch (Exception e) {
			CwLog.e(e);
		}
	}

	private void setPicture(String path) {
		// decodeFile gives null for a missing or unreadable file, for example after a failed
		// download; the background then stays as it was.
		Bitmap bitmap = BitmapFactory.decodeFile(path);
		if (bitmap != null) {
			mContentRl.setBackgroundDrawable(new BitmapDrawable(getResources(), bitmap));
		}
	}

	private void send() {
		try {
			final String text = mContentEt.getText().toString();
			if (text.length() == 0) {
				Toast.makeText(this, R.string.letter_content_is_null, Toast.LENGTH_SHORT).show();
				return;
			}
			// The letter is addressed to the partner; the name is its title.
			final String title = SystemInfos.getInstance().getTaNickName();
			// An empty value means no gift is on offer, so the letter is published without asking.
			final String taobaoUrl = LocalData.getInstance().getString("letter_url", "");
			if (taobaoUrl.length() == 0) {
				publish(title, text);
				return;
			}
			// A Taobao gift is on offer: send the letter alone, or with the gift at its price.
			final Dialog dialog = new Dialog(this);
			dialog.setContentView(R.layout.letter_dialog_send);
			((TextView) dialog.findViewById(R.id.letter_send_taobao_price)).setText(
					String.valueOf(LocalData.getInstance().getFloat("letter_price", 0)));
			View.OnClickListener choice = new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// Every button closes the dialog; the cancel button matches neither branch and
					// sends nothing.
					dialog.dismiss();
					if (v.getId() == R.id.letter_send_now) {
						publish(title, text);
					} else if (v.getId() == R.id.letter_send_taobao) {
						sendWithTaobao(title, text, taobaoUrl);
					}
				}
			};
			dialog.findViewById(R.id.letter_send_now).setOnClickListener(choice);
			dialog.findViewById(R.id.letter_send_taobao).setOnClickListener(choice);
			dialog.findViewById(R.id.letter_dialog_send_cancel).setOnClickListener(choice);
			dialog.show();
		} catch (Exception e) {
			CwLog.e(e);
		}
	}

	private void publish(final String title, final String text) {
		try {
			// The progress dialog stays up until the worker posts its outcome back to the main
			// thread.
			mProgressDialog = ProgressDialog.show(this, null, getString(R.string.letter_processing));
			mCwFacade.addHttpEvent(new IHttpEvent.Stub() {
				@Override
				public void onEvent(ICwHttpConnection httpConn) throws RemoteException {
					boolean sent = false;
					try {
						// mImagePath is null when no picture was picked, and the letter is then
						// sent as text only.
						String ret = httpConn.pubLoveLetter(title, text, null, DynamicItem.UGC_TYPE_LOVELETTER, mImagePath);
						// Success depends on the reply containing the marker text and on its
						// "data" field parsing into a model; toDynamicItem copies that model into
						// mLetter before it is stored.
						if (ret != null && ret.contains("成功")) {
							LoveLetterModel model = LoveLetterModel.loveLetterModel(new JSONObject(ret).getString("data"));
							if (model != null) {
								model.toDynamicItem(mLetter);
								saveLetter();
								sent = true;
							}
						}
					} catch (Exception e) {
						CwLog.e(e);
					}
					// The Runnable needs a final copy of the outcome.
					final boolean success = sent;
					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							mProgressDialog.dismiss();
							Toast.makeText(LetterContent.this, success ? R.string.letter_success_send : R.string.letter_error_send,
									Toast.LENGTH_SHORT).show();
							if (success) {
								// Returning RESULT_OK tells the caller that a letter was sent.
								setResult(RESULT_OK);
								finish();
							}
						}
					});
				}
			});
		} catch (Exception e) {
			CwLog.e(e);
		}
	}

	/**
	 * Stores the sent letter; its picture moves to the letter images under the server's file name.
	 */
	private void saveLetter() throws RemoteException {
		mCwFacade.addDBEvent(new IDBEvent.Stub() {
			@Override
			public void onEvent(IDataBaseProcessor dbProcessor) throws RemoteException {
				// The picture URL comes from the server's reply, which toDynamicItem copied into
				// mLetter.
				String picUrl = mLetter.getLargePicUrl();
				if (mImagePath != null && !UtilFuncs.isStrNullOrEmpty(picUrl)) {
					// The picked picture is moved to the name showPicture later looks for.
					new File(mImagePath).renameTo(new File(SystemInfos.getInstance().getmLocalLetterImages(),
							picUrl.substring(picUrl.lastIndexOf("/") + 1)));
				}
				// The letter is stored whether or not it has a picture.
				dbProcessor.insertDynamic(mLetter);
			}
		});
	}

	private void sendWithTaobao(String title, String text, String taobaoUrl) {
		Intent intent = new Intent(this, LetterTaobaoView.class);
		intent.putExtra("url", taobaoUrl);
		intent.putExtra("taobao_id", LocalData.getInstance().getInt("letter_id", 0));
		intent.putExtra("title", title);
		intent.putExtra("content", text);
		intent.putExtra("gid", (String) null);
		intent.putExtra("state", DynamicItem.UGC_TYPE_LOVELETTER_TAOBAO);
		intent.putExtra("image_path", mImagePath);
		// The Taobao flow gets the same DynamicItem that publish would fill.
		intent.putExtra("letter", mLetter);
		startActivityForResult(intent, REQUEST_TAOBAO);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		try {
			if (requestCode == REQUEST_PICTURE && data != null && data.getData() != null) {
				BitmapFactory.Options opt = new BitmapFactory.Options();
				// A sample size of 2 decodes at half the width and height, so a 4000×3000 picture
				// becomes 2000×1500, a quarter of the pixels.
				opt.inSampleSize = 2;
				InputStream in = getContentResolver().openInputStream(data.getData());
				Bitmap bitmap;
				try {
					bitmap = BitmapFactory.decodeStream(in, null, opt);
				} finally {
					// The stream is closed even if decoding throws.
					in.close();
				}
				// Each picked picture overwrites this one file; after sending, saveLetter moves it
				// to the letter images.
				String path = SystemInfos.getInstance().getLocalFilePath() + File.separator + "letter_picture.jpg";
				FileOutputStream out = new FileOutputStream(path);
				// The picture is saved again as JPEG at quality 100.
				bitmap.compress(Bitmap.CompressFormat.JPEG, 100, out);
				out.close();
				mImagePath = path;
				mContentRl.setBackgroundDrawable(new BitmapDrawable(getResources(), bitmap));
			} else if (requestCode == REQUEST_TAOBAO && resultCode == RESULT_OK) {
				setResult(RESULT_OK);
				finish();
			}
		} catch (Exception e) {
			CwLog.e(e);
		}
	}
}
