package com.meldeto.common;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.widget.ImageView;

import com.meldeto.util.CwLog;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * ImageView that loads an image url in the background through WebImage. isThumb asks for the
 * down-sampled disk copy.
 */
public class SmartImageView extends ImageView {
	private static final ExecutorService threadPool = Executors.newFixedThreadPool(4);
	private static final Handler mainHandler = new Handler(Looper.getMainLooper());

	public boolean isThumb = false;
	private String mUrl;

	public SmartImageView(Context context) {
		super(context);
	}

	public SmartImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	static void execute(Runnable load) {
		threadPool.execute(load);
	}

	/**
	 * fallbackResource is shown when loading fails, loadingResource while it runs; either may be
	 * null. With a binder the load waits until binder.bind().
	 */
	public void setImageUrl(final String url, final Integer fallbackResource, Integer loadingResource, DeferredBinder binder) {
		try {
			mUrl = url;
			if (loadingResource != null) {
				setImageResource(loadingResource);
			}
			final boolean thumb = isThumb;
			Runnable load = new Runnable() {
				@Override
				public void run() {
					final Bitmap bitmap = WebImage.getBitmap(url, getContext(), thumb);
					mainHandler.post(new Runnable() {
						@Override
						public void run() {
							// Only the latest request of this view is shown.
							if (url == mUrl) {
								if (bitmap != null) {
									setImageBitmap(bitmap);
								} else if (fallbackResource != null) {
									setImageResource(fallbackResource);
								}
							}
						}
					});
				}
			};
			if (binder != null) {
				binder.add(load);
			} else {
				execute(load);
			}
		} catch (Exception e) {
			CwLog.e(e);
		}
	}
}
