/*
 * Pairs the bitmaps and descriptions of an album's current and previous animation, as filled in by
 * AnimManager.getExeAnimBean.
 */
package com.meldeto.ui.activity.album;

import android.graphics.Bitmap;

/**
 * 记录AnimationBean拥有的图片文件转换成的Bitmap
 *
 */
public class AnimBean {
	private Bitmap mCurrentMap;	//当前背景图
	/**
	 * Either bitmap may be null when its image file is missing or cannot be loaded.
	 */
	private Bitmap mPreBitmap;
	private String mPath;
	/**
	 * Descriptions copied from the previous and current AnimationBean.
	 */
	private String mPreDescription;
	private String mCurrDescription;
	boolean isPalyed=false;
	
	public String getmPath() {
		return mPath;
	}

	public void setmPath(String mPath) {
		this.mPath = mPath;
	}

	public Bitmap getmPreBitmap() {
		return mPreBitmap;
	}

	public void setmPreBitmap(Bitmap mPreBitmap) {
		this.mPreBitmap = mPreBitmap;
	}

	public Bitmap getmCurrentMap() {
		return mCurrentMap;
	}

	public void setmCurrentMap(Bitmap mCurrentMap) {
		this.mCurrentMap = mCurrentMap;
	}

	public String getmCurrDescription() {
		return mCurrDescription;
	}

	public void setmCurrDescription(String mCurrDescription) {
		this.mCurrDescription = mCurrDescription;
	}

	public String getmPreDescription() {
		return mPreDescription;
	}

	public void setmPreDescription(String mPreDescription) {
		this.mPreDescription = mPreDescription;
	}

	
}
