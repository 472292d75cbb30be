package com.meldeto.common;

import android.content.Context;
import android.graphics.Bitmap;

import com.meldeto.util.CwLog;
import com.meldeto.util.HttpUtils;

import java.io.File;

/**
 * Owner of the one shared WebImageCache. getBitmap tries memory, then disk, then the network; a
 * download is written to the cache's disk file for the url before it is decoded.
 */
public class WebImage {
	private static final String LOGTAG = "[WebImage]";
	private static WebImageCache webImageCache;

	public static synchronized WebImageCache getWebImageCache() {
		if (webImageCache == null) {
			// The cache only makes its last folder level, so the parents are made here first.
			new File(WebImageCache.getDiskCachePath()).mkdirs();
			webImageCache = new WebImageCache();
		}
		return webImageCache;
	}

	/**
	 * Blocks on the network, so it is called off the UI thread. Returns null when nothing could be
	 * loaded.
	 */
	public static Bitmap getBitmap(String url, Context context, boolean isThumb) {
		Bitmap bitmap = null;
		try {
			bitmap = getWebImageCache().get(url, context, isThumb);
			if (bitmap == null) {
				HttpUtils.downloadFile(url, new File(WebImageCache.getFilePathV2(url.split("#")[0])));
				bitmap = getWebImageCache().get(url, context, isThumb);
			}
		} catch (Exception e) {
			CwLog.e(e, LOGTAG, url);
		}
		return bitmap;
	}
}
