package com.meldeto.common;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.meldeto.util.CwLog;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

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
				byte[] data = download(url);
				if (data != null) {
					FileOutputStream out = new FileOutputStream(WebImageCache.getFilePathV2(url.split("#")[0]));
					out.write(data);
					out.close();
					bitmap = getWebImageCache().get(url, context, isThumb);
					if (bitmap == null) {
						bitmap = BitmapFactory.decodeByteArray(data, 0, data.length);
						if (bitmap != null) {
							getWebImageCache().cacheBitmapToMemory(url, bitmap);
						}
					}
				}
			}
		} catch (Exception e) {
			CwLog.e(e, LOGTAG, url);
		}
		return bitmap;
	}

	private static byte[] download(String url) throws Exception {
		HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
		conn.setConnectTimeout(10000);
		conn.setReadTimeout(20000);
		try {
			if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) {
				return null;
			}
			InputStream in = conn.getInputStream();
			ByteArrayOutputStream bos = new ByteArrayOutputStream();
			byte[] buf = new byte[4096];
			int len;
			while ((len = in.read(buf)) != -1) {
				bos.write(buf, 0, len);
			}
			in.close();
			return bos.toByteArray();
		} finally {
			conn.disconnect();
		}
	}
}
