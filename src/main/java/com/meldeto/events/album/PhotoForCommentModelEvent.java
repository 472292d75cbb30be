/*
 * Decodes a photo's local picture into a bitmap scaled for the screen width, and reports it, or
 * null, to the callback once per process call. The thumbnail file is tried first and the large
 * picture second. The album image directory is created beforehand if it is absent.
 */
package com.meldeto.events.album;

import android.graphics.Bitmap;

import com.meldeto.data.SystemInfos;
import com.meldeto.events.ICallBack;
import com.meldeto.events.IEvent;
import com.meldeto.ui.Home.DynamicItem;
import com.meldeto.util.BitmapManager;
import com.meldeto.util.CwLog;

import java.io.File;

public class PhotoForCommentModelEvent implements IEvent {

	private DynamicItem mPhoto;
	private BitmapManager mBitmapManager;
	private ICallBack callBack;
	private int mScreenW;

	public PhotoForCommentModelEvent(int screenW, BitmapManager bitmapManager,
			ICallBack callBack, DynamicItem photo) {
		this.callBack = callBack;
		this.mBitmapManager = bitmapManager;
		this.mPhoto = photo;
		this.mScreenW = screenW;
	}

	@Override
	public void process() {
		Bitmap bitmap;
		boolean delivered = false;
		try {
			File dirFile = new File(SystemInfos.getInstance()
					.getmLocalAlbumImages());
			if (!dirFile.exists())
				dirFile.mkdir();
			// prefer the thumbnail, fall back to the large picture
			File file = new File(mPhoto.getThumbPicFilePath());

			if (!file.exists()) {
				file = new File(mPhoto.getLargePicFilePath());
			}
			if (file.exists()) {
				int scal = 1;
				if (file.length() > 51200L) {
					scal = (int) Math.sqrt(file.length() / 1024L
							/ 50L);
				}
				if (scal < 1)
					scal = 1;
				bitmap = mBitmapManager.getBitmapByFile3(file, scal, mScreenW);
				if (bitmap != null && !bitmap.isRecycled()) {
					// Set before calling back so that, if the callback itself throws, the catch
					// block does not call it a second time.
					delivered = true;
					callBack.onPostExecute(bitmap);
				} else {
					// A failed decode is logged and the callback runs with null.
					CwLog.e(new Exception(
							"Bitmap is null when run a PhotoEvent!"));
					delivered = true;
					callBack.onPostExecute(null);
				}
			} else {
				delivered = true;
				callBack.onPostExecute(null);
			}

		} catch (Exception e) {
			// Exceptions are logged and the callback runs with null if it has not run yet.
			CwLog.e(e);
			if (!delivered)
				callBack.onPostExecute(null);
		}
	}

}
