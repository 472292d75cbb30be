/*
 * Sets a decoded bitmap on an ImageView only while that view is still mapped to the same dynamic
 * item, so a result for a view since rebound to another item is dropped. The view update is posted
 * to the given Handler. In the posted Runnable, an optional holder's old background bitmap is
 * recycled first, and the view's map entry is removed after the image is set.
 */
package com.meldeto.events.album;

import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Handler;
import android.widget.ImageView;

import com.meldeto.events.ICallBack;
import com.meldeto.ui.Home.DynamicItem;
import com.meldeto.ui.activity.album.AlbumDetail;
import com.meldeto.util.BitmapManager;

import java.lang.ref.SoftReference;
import java.util.HashMap;

/**
 * 显示解码图片后的情况
 */
public class DecodeBitmapCallBack implements ICallBack
{
	/**
	 * A soft reference lets the view be collected while decoding runs; if it is cleared, the
	 * result is discarded.
	 */
	private SoftReference<ImageView> mImageViewReference;
	private DynamicItem mDynamicItem;
	private Handler mHandler;
	/**
	 * Shared with the code that built this callback. It is read on the calling thread and modified
	 * inside the posted Runnable.
	 */
	HashMap<ImageView, DynamicItem> mImageViewToDynamicMap;
	/**
	 * Null when built with the four-argument constructor, in which case no bitmap is recycled.
	 */
	private AlbumDetail.Holder mHolder;
	private BitmapManager mBitmapManager;
	
	public DecodeBitmapCallBack(DynamicItem dynamicItem,ImageView imageView,
			HashMap<ImageView, DynamicItem> imageViewToDynamicMap,Handler handler)
	{
		this.mDynamicItem = dynamicItem;
		this.mImageViewReference = new SoftReference<ImageView>(imageView);
		this.mHandler = handler;
		this.mImageViewToDynamicMap = imageViewToDynamicMap;
	}
	
	public DecodeBitmapCallBack(DynamicItem dynamicItem,ImageView imageView,
			HashMap<ImageView, DynamicItem> imageViewToDynamicMap,Handler handler,AlbumDetail.Holder holder,BitmapManager bitmapManager)
	{
		this.mDynamicItem = dynamicItem;
		this.mImageViewReference = new SoftReference<ImageView>(imageView);
		this.mHandler = handler;
		this.mImageViewToDynamicMap = imageViewToDynamicMap;
		this.mHolder = holder;
		this.mBitmapManager = bitmapManager;
	}
	
	@Override
	public void onPostExecute(Object obj)
	{
		// A non-Bitmap argument throws ClassCastException here; null is accepted and ignored.
		final Bitmap bmp = (Bitmap) obj;
		if (bmp != null)
		{
			final ImageView imageView = mImageViewReference.get();
			
			if (imageView != null && mImageViewToDynamicMap.containsKey(imageView))
			{
				DynamicItem dynamicItem = mImageViewToDynamicMap.get(imageView);
				// For example, a view rebound from item 7 to item 9 makes a late result for item 7
				// fail this check, so it is not shown.
				if (dynamicItem != null
						&& dynamicItem.getDynamicId() == mDynamicItem.getDynamicId())
				{
					
					mHandler.post(new Runnable()
					{
						@Override
						public void run()
						{
							//传入Holder时，先回收其背景图原有的Bitmap
							if(mHolder != null)
							{
								// Expects backgroundIv to hold a BitmapDrawable or nothing; any
								// other drawable type fails this cast.
								BitmapDrawable bDrawable = (BitmapDrawable) mHolder.backgroundIv.getDrawable();
								if(bDrawable != null && bDrawable.getBitmap() != null && !bDrawable.getBitmap().isRecycled())
								{
								   // The old background bitmap is recycled before the new bitmap
								   // is set on the view.
								   mBitmapManager.recycleBitmap(bDrawable.getBitmap());
								}
							}
							
							imageView.setImageBitmap(bmp);
							// 解码完成后，将ImageView从map中删除
							if (mImageViewToDynamicMap.containsKey(imageView))
							{
								mImageViewToDynamicMap.remove(imageView);
							}
						}
					});

				}
			}
		}

	}
}
