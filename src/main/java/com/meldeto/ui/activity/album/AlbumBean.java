/*
 * Holds one album's data and can be sent through a Parcel. It carries the id, subject,
 * description, creation time, cover URL and cover file, photo count, and the current and previous
 * animation image paths. writeToParcel and the Parcel constructor must keep the same field order.
 * Getters and setters are plain field access. AnimManager updates mAnimFile each time it picks a
 * new animation.
 */
package com.meldeto.ui.activity.album;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * 相册实体类
 * 
 */
public class AlbumBean implements Parcelable{
	private String mAlbumId="";
	private String mSubject="";
	private String mDescription="";
	private String mCreatetime="";
	private String mCover="";
	/**
	 * Cover image file, kept apart from mCover, which the constructor docs describe as the cover
	 * URL.
	 */
	private String mCoveFile="";
	private int mPhotoCount=0;
	private String mAnimFile="";	//记录最新的动画主图路径
	/**
	 * Previous animation image path; carried through parcels like the other fields.
	 */
	private String mPreAnimFile="";
	
    /**
     * Rebuilds beans through the Parcel constructor and allocates typed arrays for parcel readers.
     */
    public static final Parcelable.Creator<AlbumBean> CREATOR
    = new Creator<AlbumBean>() {
		@Override
		public AlbumBean createFromParcel(Parcel source) {
			return new AlbumBean(source);
		}
		@Override
		public AlbumBean[] newArray(int size) {
			return new AlbumBean[size];
		}
    };
	
	/**
	 * alumbId,subject,description,createtime为空字符串,photoCount为0
	 */
	public AlbumBean() {
		// mCoveFile, mAnimFile and mPreAnimFile are not set here and keep their empty-string
		// initializers.
		this.mAlbumId = "";
		this.mSubject = "";
		this.mDescription = "";
		this.mCreatetime = "";
		this.mPhotoCount = 0;
		this.mCover = "";
	}
	
	public AlbumBean(Parcel parcel){
		// Reads in exactly the order writeToParcel writes; changing one without the other shifts
		// every later field. A null parcel leaves all field initializers in place.
		if(parcel != null){
			this.mAlbumId = parcel.readString();
			this.mSubject = parcel.readString();
			this.mDescription = parcel.readString();
			this.mCreatetime = parcel.readString();
			this.mCover = parcel.readString();
			this.mCoveFile = parcel.readString();
			this.mPhotoCount = parcel.readInt();
			this.mAnimFile = parcel.readString();
			this.mPreAnimFile = parcel.readString();
		}
	}

	/**
	 * 
	 * @param albumId 相册ID
	 * @param subject 相册名称
	 * @param description 相册描述
	 * @param createtime 相册创建时间
	 * @param cover 相册封面URL
	 * @param photoCount 相册包含的照片个数
	 * @param animFile 最新的动画主图路径
	 * @param preAnimFile 上一个动画主图路径
	 */
	public AlbumBean(String albumId, String subject, String description,
			String createtime, String cover, String mCoveFile,
			int photoCount, String animFile, String preAnimFile) {
		this.mAlbumId = albumId;
		this.mSubject = subject;
		this.mDescription = description;
		this.mCreatetime = createtime;
		this.mCover = cover;
		this.mCoveFile = mCoveFile;
		this.mPhotoCount = photoCount;
		this.mAnimFile = animFile;
		this.mPreAnimFile = preAnimFile;
	}

	@Override
	public String toString() {
		// Leaves out the cover file and both animation paths.
		return "AlbumBean mAlbumId=" + mAlbumId + ", mSubject="
				+ mSubject + ", mDescription=" + mDescription
				+ ", mCreatetime=" + mCreatetime + ", mCover=" + mCover
				+ ", mPhotoCount=" + mPhotoCount;
	}

	public String getmAlbumId() {
		return mAlbumId;
	}

	public void setmAlbumId(String albumId) {
		this.mAlbumId = albumId;
	}

	public String getmSubject() {
		return mSubject;
	}

	public void setmSubject(String subject) {
		this.mSubject = subject;
	}

	public String getmDescription() {
		return mDescription;
	}

	public void setmDescription(String description) {
		this.mDescription = description;
	}
	public String getmCoveFile() {
		return mCoveFile;
	}

	public void setmCoveFile(String mCoveFile) {
		this.mCoveFile = mCoveFile;
	}
	public String getmCreatetime() {
		return mCreatetime;
	}

	public void setmCreatetime(String createtime) {
		this.mCreatetime = createtime;
	}

	public int getmPhotoCount() {
		return mPhotoCount;
	}

	public void setmPhotoCount(int photoCount) {
		this.mPhotoCount = photoCount;
	}

	public String getmAnimFile() {
		return mAnimFile;
	}

	public void setmAnimFile(String animFile) {
		this.mAnimFile = animFile;
	}

	public String getmCover() {
		return mCover;
	}

	
	public void setmCover(String cover) {
		this.mCover = cover;
	}

	public String getmPreAnimFile() {
		return mPreAnimFile;
	}

	public void setmPreAnimFile(String preAnimFile) {
		this.mPreAnimFile = preAnimFile;
	}


	@Override
	public int describeContents() {
		// Returns 0 because no file descriptors are written.
		return 0;
	}


	@Override
	public void writeToParcel(Parcel dest, int flags) {
		// Order: id, subject, description, create time, cover, cover file, photo count, animation
		// file, previous animation file.
		dest.writeString(mAlbumId);
		dest.writeString(mSubject);
		dest.writeString(mDescription);
		dest.writeString(mCreatetime);
		dest.writeString(mCover);
		dest.writeString(mCoveFile);
		dest.writeInt(mPhotoCount);
		dest.writeString(mAnimFile);
		dest.writeString(mPreAnimFile);
	}
}
