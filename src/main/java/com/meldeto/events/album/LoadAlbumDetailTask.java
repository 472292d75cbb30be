/*
 * Loads a picture file into the holder's background image off the UI thread. The supplied
 * placeholder bitmap is shown first, then replaced by the decoded bitmap, or by null when decoding
 * fails.
 */
package com.meldeto.events.album;

import android.graphics.Bitmap;
import android.os.AsyncTask;

import com.meldeto.service.aidl.ICwFacade;
import com.meldeto.ui.activity.album.AlbumDetail;
import com.meldeto.util.BitmapManager;
import com.meldeto.util.CwLog;

import java.io.File;

public class LoadAlbumDetailTask extends AsyncTask<Void, Void, Bitmap> {

	private AlbumDetail.Holder mHolder;
	private BitmapManager mBitmapManager;
	private ICwFacade mCwFacade;
	private Bitmap mLoadBitMap;
	private File mSourceFile;
	private int mScreenW;

	public LoadAlbumDetailTask(File sourceFile, AlbumDetail.Holder holder,
			BitmapManager bitmapManager, int screenW, ICwFacade cwFacade,
			Bitmap loadBitMap) {
		mSourceFile = sourceFile;
		mHolder = holder;
		mBitmapManager = bitmapManager;
		mScreenW = screenW;
		mCwFacade = cwFacade;
		mLoadBitMap = loadBitMap;
	}

	@Override
	protected void onPreExecute() {
		super.onPreExecute();
		mHolder.backgroundIv.setImageBitmap(mLoadBitMap);
	}

	@Override
	protected Bitmap doInBackground(Void... params) {
		Bitmap bitmap = null;
		try {
			if (mSourceFile.exists()) {
				// files over 50 KB are sampled down
				int scal = 1;
				// Integer math: a 200 KB file gives 204800/1024/50 = 4 and sqrt 4 = 2, while an 80
				// KB file gives 1; files of 51200 bytes or less keep 1.
				if (mSourceFile.length() > 51200L) {
					scal = (int) Math.sqrt(mSourceFile.length() / 1024L
							/ 50L);
				}
				if (scal < 1)
					scal = 1;
				bitmap = mBitmapManager.getBitmapByFile3(mSourceFile, scal,
						mScreenW);
			}
			if (bitmap != null && !bitmap.isRecycled()) {
				return bitmap;
			}
		} catch (Exception e) {
			CwLog.e(e);
		}
		// A missing file, a recycled bitmap or a caught exception all reach here, and
		// onPostExecute then clears the image.
		return null;
	}

	@Override
	protected void onPostExecute(Bitmap result) {
		super.onPostExecute(result);
		mHolder.backgroundIv.setImageBitmap(result);
	}
}
