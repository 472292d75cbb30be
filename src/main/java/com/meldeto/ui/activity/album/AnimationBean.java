/*
 * Holds one animation's description, large file and thumbnail file, and carries them across
 * processes as a Parcelable; the Parcel constructor reads the three strings in the order
 * writeToParcel writes them, so both must change together.
 */
package com.meldeto.ui.activity.album;

import android.graphics.Bitmap;
import android.os.Parcel;
import android.os.Parcelable;

/**
 * 
 * 动画实体类
 */
public class AnimationBean implements Parcelable {
	/** 动画描述 */
	private String mDescription;
	/** 动画资源文件 */
	private String mLargeFile;
	/** 动画缩略图文件 */
	private String mThumFile;
	// 原始的Bitmap
	private Bitmap mSourceBitmap;

	@Override
	public int describeContents() {
		// Zero: the parcel holds no file descriptors.
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(mDescription);
		dest.writeString(mLargeFile);
		dest.writeString(mThumFile);
	}

	public static final Parcelable.Creator<AnimationBean> CREATOR = new Parcelable.Creator<AnimationBean>() {
		@Override
		public AnimationBean createFromParcel(Parcel source) {
			return new AnimationBean(source);
		}

		@Override
		public AnimationBean[] newArray(int size) {
			return new AnimationBean[size];
		}
	};

	/**
	 * No-argument form for code that fills the bean through setters.
	 */
	public AnimationBean() {

	}

	public AnimationBean(Parcel parcel) {
		mDescription = parcel.readString();
		mLargeFile = parcel.readString();
		mThumFile = parcel.readString();
	}

	public String getmLargeFile() {
		return mLargeFile;
	}

	public void setmLargeFile(String mLargeFile) {
		this.mLargeFile = mLargeFile;
	}

	public String getmThumFile() {
		return mThumFile;
	}

	public void setmThumFile(String mThumFile) {
		this.mThumFile = mThumFile;
	}

	public String getmDescription() {
		return mDescription;
	}

	public void setmDescription(String mDescription) {
		this.mDescription = mDescription;
	}

}
