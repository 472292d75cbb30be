/*
 * Holds one photo's ids, URLs, owner, description, add time, like and comment counts, comment id
 * bounds and dynamic id, and passes them between processes as a Parcelable. writeToParcel and the
 * Parcel constructor must keep the same field order: two ints, five strings, then five ints. A
 * Parcel reads values by position, so any change to one must be matched in the other. CREATOR
 * rebuilds beans through that constructor.
 */
package com.meldeto.ui.activity.album;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * 照片实体类
 * 
 * 
 */
public class PhotoBean implements Parcelable{
	/** 照片ID */
	private int mPhotoId;
	/** 照片所属相册ID */
	private int mAid;
	/** 照片缩略图URL */
	private String mThumbUrl;
	/** 照片URL */
	private String mUrl;
	/** 照片所有者id */
	private String mOwnerId;
	/** 照片描述 */
	private String mDescription;
	
	/** 照片添加时间 */
	private String mAddTime;
	/** 照片顶数量 */
	private int mLike;
	/** 照片评论总数 */
	private int mCommentCount;
	/** 照片评论第一条评论 */
	private int mFirstCommentId;
	/** 照片评论最后评论 */
	private int mLastCommentId;
	
	/** 动态ID */
	private int mDynamicId;

	public PhotoBean() {

	}

	/**
	 * Arguments follow field declaration order; the two comment id parameters share their field
	 * names, so the this prefix is what tells them apart.
	 */
	public PhotoBean(int photoId, int aid, String thumbUrl, String url,
			String ownerId, String description, String addTime, int like,
			int commentCount, int mFirstCommentId, int mLastCommentId, int dynamicId) {
		super();
		this.mPhotoId = photoId;
		this.mAid = aid;
		this.mThumbUrl = thumbUrl;
		this.mUrl = url;
		this.mOwnerId = ownerId;
		this.mDescription = description;
		this.mAddTime = addTime;
		this.mLike = like;
		this.mCommentCount = commentCount;
		this.mFirstCommentId = mFirstCommentId;
		this.mLastCommentId = mLastCommentId;
		this.mDynamicId = dynamicId;
	}

	public int getmFirstCommentId() {
		return mFirstCommentId;
	}

	public void setmFirstCommentId(int mFirstCommentId) {
		this.mFirstCommentId = mFirstCommentId;
	}

	public int getmLastCommentId() {
		return mLastCommentId;
	}

	public void setmLastCommentId(int mLastCommentId) {
		this.mLastCommentId = mLastCommentId;
	}

	public PhotoBean(Parcel parcel) {
		// 对象从Parcel中读出数据
		if (parcel != null){
			mPhotoId = parcel.readInt();
			mAid = parcel.readInt();
			mThumbUrl = parcel.readString();
			mUrl = parcel.readString();
			mOwnerId = parcel.readString();
			mDescription = parcel.readString();
			mAddTime = parcel.readString();
			mLike = parcel.readInt();
			mCommentCount = parcel.readInt();
			mFirstCommentId = parcel.readInt();
			mLastCommentId = parcel.readInt();
			mDynamicId = parcel.readInt();
		}
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		// This order is the wire format; a new field must go at the same position in the Parcel
		// constructor, or every later field reads the wrong value.
		dest.writeInt(mPhotoId);
		dest.writeInt(mAid);
		dest.writeString(mThumbUrl);
		dest.writeString(mUrl);
		dest.writeString(mOwnerId);
		dest.writeString(mDescription);
		dest.writeString(mAddTime);
		dest.writeInt(mLike);
		dest.writeInt(mCommentCount);
		dest.writeInt(mFirstCommentId);
		dest.writeInt(mLastCommentId);
		dest.writeInt(mDynamicId);
	}
	
	/**
	 * Lets Parcel readers rebuild single beans and arrays of them.
	 */
	public static final Parcelable.Creator<PhotoBean> CREATOR = new Creator<PhotoBean>() {

		@Override
		public PhotoBean createFromParcel(Parcel source) {
			return new PhotoBean(source);
		}

		@Override
		public PhotoBean[] newArray(int size) {
			// Returns an array of nulls of the requested length for the reader to fill.
			return new PhotoBean[size];
		}
	};

	public int getmPhotoId() {
		return mPhotoId;
	}

	public void setmPhotoId(int mPhotoId) {
		this.mPhotoId = mPhotoId;
	}

	public int getmAid() {
		return mAid;
	}

	public void setmAid(int mAid) {
		this.mAid = mAid;
	}

	public String getmThumbUrl() {
		return mThumbUrl;
	}

	public void setmThumbUrl(String mThumbUrl) {
		this.mThumbUrl = mThumbUrl;
	}

	public String getmUrl() {
		return mUrl;
	}

	public void setmUrl(String mUrl) {
		this.mUrl = mUrl;
	}

	public String getmOwnerId() {
		return mOwnerId;
	}

	public void setmOwnerId(String mOwnerId) {
		this.mOwnerId = mOwnerId;
	}

	public String getmDescription() {
		return mDescription;
	}

	public void setmDescription(String mDescription) {
		this.mDescription = mDescription;
	}

	public String getmAddTime() {
		return mAddTime;
	}

	public void setmAddTime(String mAddTime) {
		this.mAddTime = mAddTime;
	}

	public int getmLike() {
		return mLike;
	}

	public void setmLike(int mLike) {
		this.mLike = mLike;
	}

	public int getmCommentCount() {
		return mCommentCount;
	}

	public void setmCommentCount(int mCommentCount) {
		this.mCommentCount = mCommentCount;
	}

	public int getmDynamicId() {
		return mDynamicId;
	}

	public void setmDynamicId(int mDynamicId) {
		this.mDynamicId = mDynamicId;
	}

	@Override
	public int describeContents() {
		// Zero: the parcel holds no file descriptors.
		return 0;
	}

	@Override
	public String toString() {
		// Lists every field, URLs and owner id included, so log output carries all of them.
		return "PhotoBean [mPhotoId=" + mPhotoId + ", mAid=" + mAid
				+ ", mThumbUrl=" + mThumbUrl + ", mUrl=" + mUrl + ", mOwnerId="
				+ mOwnerId + ", mDescription=" + mDescription + ", mAddTime="
				+ mAddTime + ", mLike=" + mLike + ", mCommentCount="
				+ mCommentCount + ", mFirstCommentId=" + mFirstCommentId
				+ ", mLastCommentId=" + mLastCommentId + ", mDynamicId="
				+ mDynamicId + "]";
	}
	
	

}
