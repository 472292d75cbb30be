package com.meldeto.common;

import android.graphics.Bitmap;

/**
 * Memory side of an image cache, keyed by image url.
 */
public interface BitmapMemCacheInterface {
	void cacheBitmapToMemory(String imgUrl, Bitmap bitmap);

	Bitmap getBitmapFromMemory(String url);
}
