/*
 * Plain holder for one note's fields with getters and setters and no checks, so string fields stay
 * null and numbers 0 until set.
 */
package com.meldeto.ui.activity.note;

/**
 * 
 * 类描述（每条日记）：
 */

public class NoteItem {
	private long mGid;
	private long mId;
	private String mImageUrl;
	private String mImgFilePath;
	private String mContent;
	private long mAddTime;
	private String mPublishId;

	/**
	 * Every setter stores its value as given, with no copying or validation.
	 */
	public long getmGid() {
		return mGid;
	}

	public void setmGid(long mGid) {
		this.mGid = mGid;
	}

	public long getmId() {
		return mId;
	}

	public void setmId(long mId) {
		this.mId = mId;
	}

	public String getmImageUrl() {
		return mImageUrl;
	}

	public void setmImageUrl(String mImageUrl) {
		this.mImageUrl = mImageUrl;
	}

	public String getmImgFilePath() {
		return mImgFilePath;
	}

	public void setmImgFilePath(String mImgFilePath) {
		this.mImgFilePath = mImgFilePath;
	}

	public String getmContent() {
		return mContent;
	}

	public void setmContent(String mContent) {
		this.mContent = mContent;
	}

	public long getmAddTime() {
		return mAddTime;
	}

	public void setmAddTime(long mAddTime) {
		this.mAddTime = mAddTime;
	}

	public String getmPublishId() {
		return mPublishId;
	}

	public void setmPublishId(String mPublishId) {
		this.mPublishId = mPublishId;
	}

}
