/*
 * Models one feed entry, a dynamic, with its text, type, pictures, location, like state, comment
 * count and first and last comments, and serialises it through Android Parcels. writeToParcel and
 * the Parcel constructor exchange the fields in one fixed order, including two nested
 * DynamicComment objects, so both must be edited together. The state is a bit set over DSTATE
 * values, tested by isRead and isReceive. The text may contain a "<LETTER>" marker, which
 * getLetterTitle and getLetterContent split on. Types come in two forms: the strings in
 * DYNAMIC_TYPE, held in mDynamicType, and the numeric UGC_TYPE codes.
 */
package com.meldeto.ui.Home;

import android.os.Parcel;
import android.os.Parcelable;

import com.meldeto.util.CwLog;

/**
 * 定义动态对象
 * 
 */
public class DynamicItem implements Parcelable {
	/**
	 * 动态的状态
	 * 
	 */
	public static final class DSTATE {
		/** 未初始化 */
		public static final int UNINITIALIZED = -2;
		/** 删除 */
		public static final int DELETE = -1;
		/** 新到达的动态 */
		public static final int NEW = 0;
		/** 待更新 */
		public static final int UPDATE = 1;
		/** 正在发送 */
		public static final int SENDING = 2;
		/** 发送成功 */
		public static final int SENDED = 4;
		/** 发送失败 */
		public static final int SENDFAILED = 8;
		/** 已收到 **/
		public static final int RECEIVED = 16;
		/** 草稿 **/
		public static final int DRAFT = 32;
		/** 已读 */
		public static final int READ = 64;
		/** 未读 */
		public static final int UNREAD = 128;
		/** 淘宝同步 */
		public static final int TAOBAO_LETTER = 256;
	}

	/**
	 * 动态的类型
	 * 
	 */
	public static final class DYNAMIC_TYPE {
		/** 初始化 **/
		public static final String TYPE_UNKOWN = "type_unknown";
		/** 日常记录 **/
		public static final String TYPE_DATE = "type_date";
		/** 图片动态类型 **/
		public static final String TYPE_PHOTO = "type_photo";
		/** 心情/状态动态类型 **/
		public static final String TYPE_SAYING = "type_text";
		/** 分享动态类型 **/
		public static final String TYPE_SHARE = "type_share";
		/** 系统欢迎动态类型 **/
		public static final String TYPE_WELCOME = "type_welcome";
		/**
		 * Its value "type_saying" differs from TYPE_SAYING, whose value is "type_text";
		 * comparisons against mDynamicType go by the string value, not by the constant's name.
		 */
		public static final String TYPE_HEART = "type_saying";
		/** 表白信 **/
		public static final String TYPE_LETTER = "type_letter";
		/** 定位tag **/
		public static final String TYPE_LOCATION = "type_location";
		/** 状态tag **/
		public static final String TYPE_STATE = "type_state";
	}

	/** LIKE_THIS_NONE 初始化赞的状态 */
	public static final int LIKE_THIS_NONE = 0;
	/**
	 * LIKE_THIS_BOTH (3) equals LIKE_THIS_ME (1) | LIKE_THIS_TA (2), so a bit test for either side
	 * also matches the both-liked state.
	 */
	public static final int LIKE_THIS_ME = 1;
	public static final int LIKE_THIS_TA = 2;	
	/** LIKE_THIS_BOTH 双方都赞了贴子 */
	public static final int LIKE_THIS_BOTH = 3;

	/**
	 * The numeric codes are not contiguous: 4, 7, 9, 10 and 12 are unassigned here, and LOCATION =
	 * 11 is declared last. They therefore can't be derived from declaration order.
	 */
	public static final int UGC_TYPE_DATE = 0;
	public static final int UGC_TYPE_PIC = 1;
	public static final int UGC_TYPE_NEWS = 2;
	// 情书
	public static final int UGC_TYPE_LOVELETTER = 3;
	// 心情
	public static final int UGC_TYPE_MOOD = 5;
	/**情侣相册*/
	public static final int UGC_TYPE_ALBUM =6;
	/**情书草稿*/
	public static final int UGC_TYPE_LOVELETTER_TMP = 8;
	/**欢迎*/
	public static final int UGC_TYPE_WELCOME=13;
	/**淘宝情书*/
	public static final int UGC_TYPE_LOVELETTER_TAOBAO=14;
	/**状态*/
	public static final int UGC_TYPE_STATE = 15;
	/**定位*/
	public static final int UGC_TYPE_LOCATION = 11;

	/** 动态最后一次的更新时间 */
	private long mLastUpdateTime = 0;
	/** 动态创建的时间 **/
	private long mCreateTime;
	/** 服务器分配的动态ID */
	private long mDynamicId = -1;
	/** 发布动态的post id */
	private String mPostId = "";
	/** 对象接收者的post id */
	private String mToId="";
	/** 动态的文本描述 */
	private String mDynamicText = "";
	/** 动态的类型 */
	private String mDynamicType = DYNAMIC_TYPE.TYPE_UNKOWN;
	/** 动态所属的相册ID */
	private long mAlbumId = -1;

	/** 缩略图的URL */
	private String mThumbPicUrl = "";
	/**
	 * This field is public, and it is neither written to the Parcel nor read back nor shown in
	 * toString, so after a parcel round trip it is empty again.
	 */
	public String mSource="";
	private String mThumbPicFilePath = "";
	/** 大图的URL */
	private String mLargePicUrl = "";
	private String mLargePicFilePath = ""; // 大图的本地文件路径

	/** 评论条数 */
	private int mCommentNum = 0;
	/** 赞的状态 */
	private int mLoveThis = LIKE_THIS_NONE;
	private double mLatitude = 0; // 纬度
	private double mLongitude = 0; // 经度

	// 情书分组
	private int mGroupId = 0;
	/** 第一条评论 */
	private DynamicComment mFirstComment;
	/** 最后一条评论 */
	private DynamicComment mLastComment;

	/** 动态的状态，按位组合DSTATE中的值 */
	private int mState = DSTATE.UNINITIALIZED;
	/** 照片ID */
	private long mPhotoId=-1;

	/**
	 * Leaves every field at its declared default, so mState stays UNINITIALIZED and mCreateTime
	 * stays 0 until set.
	 */
	public DynamicItem() {
	}

	/**
	 * Create time, receiver, pictures, album, location, group, photo id and state keep their
	 * declared defaults.
	 */
	public DynamicItem(long updateTime, long dynamicId, String postId, String dynamicText, String dynamicType,
			int commentNum, int likeThis, DynamicComment firComment, DynamicComment lastComment) {
		this.mLastUpdateTime = updateTime;
		this.mDynamicId = dynamicId;
		this.mPostId = postId;
		this.mDynamicText = dynamicText;
		this.mDynamicType = dynamicType;
		this.mCommentNum = commentNum;
		this.mLoveThis = likeThis;
		this.mFirstComment = firComment;
		this.mLastComment = lastComment;
	}

	/**
	 * Reads the fields in the same order writeToParcel writes them. If any read throws, the
	 * exception is printed and swallowed, and every field not yet read keeps its default, for
	 * example mState staying UNINITIALIZED.
	 */
	public DynamicItem(Parcel source) {
		try {
			mLastUpdateTime = source.readLong();
			mCreateTime = source.readLong();
			mDynamicId = source.readLong();
			mPostId = source.readString();
			mToId=source.readString();
			mDynamicText = source.readString();
			mDynamicType = source.readString();
			mAlbumId = source.readLong();
			mThumbPicUrl = source.readString();
			mThumbPicFilePath = source.readString();
			mLargePicUrl = source.readString();
			mLargePicFilePath = source.readString();
			mCommentNum = source.readInt();
			mLoveThis = source.readInt();
			mPhotoId = source.readLong();
			mLatitude = source.readDouble();
			mLongitude = source.readDouble();
			// Both comments are always present in the stream because writeToParcel puts empty
			// comments in place of null ones, so a parcelled item comes back with non-null default
			// comments.
			mFirstComment = (DynamicComment) source.readParcelable(DynamicComment.class.getClassLoader());
			mLastComment = (DynamicComment) source.readParcelable(DynamicComment.class.getClassLoader());
			mGroupId = source.readInt();
			mState = source.readInt();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public void setLatitude(double e6Latitude) {
		this.mLatitude = e6Latitude;
	}

	public double getLatitude() {
		return this.mLatitude;
	}

	public void setLongitude(double e6Longitude) {
		this.mLongitude = e6Longitude;
	}

	public double getLongitude() {
		return this.mLongitude;
	}

	/**
	 * A coordinate of exactly 0 on either axis counts as no location; for example, latitude 0 with
	 * longitude 120 returns false.
	 */
	public boolean hasLocationInfo() {
		return mLongitude != 0 && mLatitude != 0;
	}

	public void setState(int state) {
		mState = state;
	}

	public int getState() {
		return mState;
	}

	public long getPhotoId() {
		return mPhotoId;
	}

	public void setPhotoId(long photoId) {
		this.mPhotoId = photoId;
	}

	public long getUpdateTime() {
		return mLastUpdateTime;
	}

	public void setUpdateTime(long updateTime) {
		mLastUpdateTime = updateTime;
	}

	public long getmCreateTime() {
		return mCreateTime;
	}

	public void setmCreateTime(long mCreateTime) {
		this.mCreateTime = mCreateTime;
	}

	public long getDynamicId() {
		return mDynamicId;
	}

	public void setDynamicId(long dynamicId) {
		mDynamicId = dynamicId;
	}

	public String getPostId() {
		return mPostId;
	}

	public void setPostId(String postId) {
		mPostId = postId;
	}
	
	public String getmToId() {
		return mToId;
	}

	public void setmToId(String mToId) {
		this.mToId = mToId;
	}
	public String getDynamicText() {
		return mDynamicText;
	}

	/**
	 * With the marker present, i is the index of its first occurrence; every marker is then
	 * removed and the first i characters are kept, which is the text before the first marker. For
	 * example, "Hi<LETTER>body" gives i = 2 and returns "Hi". Without the marker, at most the
	 * first 8 characters are returned. A null text throws inside the try, is logged, and "" is
	 * returned.
	 */
	public String getLetterTitle(){
		String slice = "";
		try {
			if (mDynamicText.contains("<LETTER>")) {
				int i = mDynamicText.indexOf("<LETTER>");
				slice = mDynamicText.replace ("<LETTER>", "").substring(0,i);
			} else {
				int length = mDynamicText.length();
				if(length > 8) {
					slice = mDynamicText.substring(0,8);
				}else {
					slice = mDynamicText ;
				}
			}
		} catch (Exception e) {
			CwLog.e(e);
		}
		return slice;
	}
	/**
	* 获取情书正文
	* 
	* @return 标志"<LETTER>"之后的文字，没有标志时返回全部文本
	*
	*/
	public String getLetterContent(){
		// Because every marker is removed before the cut at i, later markers disappear too:
		// "A<LETTER>B<LETTER>C" gives i = 1, then "ABC", then "BC". As in getLetterTitle, a null
		// text is logged and "" is returned.
		String mletterContent = "";
		try {
			if (mDynamicText.contains("<LETTER>")) {
				int i = mDynamicText.indexOf("<LETTER>");
				mletterContent = mDynamicText.replace ("<LETTER>", "").substring(i);
			} else {
				mletterContent = mDynamicText ;
			}
		} catch (Exception e) {
			CwLog.e(e);
		}
		return mletterContent;
	}
	

	public void setDynamicText(String dynamicText) {
		mDynamicText = dynamicText;
	}

	public String getDynamicType() {
		return mDynamicType;
	}

	public void setDynamicType(String dynamicType) {
		mDynamicType = dynamicType;
	}

	public int getCommentNum() {
		return mCommentNum;
	}

	public void setCommentNum(int commentNum) {
		mCommentNum = commentNum;
	}

	public int getLoveThis() {
		return mLoveThis;
	}

	public void setLoveThis(int likeThis) {
		mLoveThis = likeThis;
	}

	/**
	 * @return 相册Id
	 */
	public long getAlbumId() {
		return mAlbumId;
	}

	public void setAlbumId(long albumId) {
		mAlbumId = albumId;
	}

	public String getThumbPicUrl() {
		return mThumbPicUrl;
	}

	public void setThumbPicUrl(String thumbPicUrl) {
		mThumbPicUrl = thumbPicUrl;
	}

	public String getThumbPicFilePath() {
		return mThumbPicFilePath;
	}

	public void setThumbPicFilePath(String mThumbPicFilePath) {
		this.mThumbPicFilePath = mThumbPicFilePath;
	}

	public String getLargePicUrl() {
		return mLargePicUrl;
	}

	public void setLargePicUrl(String largePicUrl) {
		mLargePicUrl = largePicUrl;
	}

	public String getLargePicFilePath() {
		return mLargePicFilePath;
	}

	public void setLargePicFilePath(String mLargePicFilePath) {
		this.mLargePicFilePath = mLargePicFilePath;
	}

	public DynamicComment getFirstComment() {
		return mFirstComment;
	}

	public void setFirstComment(DynamicComment dynamicComment) {
		mFirstComment = dynamicComment;
	}

	public DynamicComment getLastComment() {
		return mLastComment;
	}

	public void setLastComment(DynamicComment recentComment) {
		mLastComment = recentComment;
	}

	@Override
	public int describeContents() {
		// Returns 0 because no file descriptors are written into the parcel.
		return 0;
	}

	public int getmGroupId() {
		return mGroupId;
	}

	public void setmGroupId(int mGroupId) {
		this.mGroupId = mGroupId;
	}

	/**
	 * The field order in this method is the wire format that the Parcel constructor reads back.
	 */
	@Override
	public void writeToParcel(Parcel dest, int parcelableFlags) {
		dest.writeLong(mLastUpdateTime);
		dest.writeLong(mCreateTime);
		dest.writeLong(mDynamicId);
		dest.writeString(mPostId);
		dest.writeString(mToId);
		dest.writeString(mDynamicText);
		dest.writeString(mDynamicType);

		dest.writeLong(mAlbumId);

		dest.writeString(mThumbPicUrl);
		dest.writeString(mThumbPicFilePath);
		dest.writeString(mLargePicUrl);
		dest.writeString(mLargePicFilePath);

		dest.writeInt(mCommentNum);
		dest.writeInt(mLoveThis);
		dest.writeLong(mPhotoId);
		dest.writeDouble(mLatitude);
		dest.writeDouble(mLongitude);

		// Null comments are replaced with empty DynamicComment objects on this instance itself, so
		// after writing, getFirstComment and getLastComment no longer return null. The checks
		// below then always pass, and both comments are always written, which the reader depends
		// on because it reads two.
		if (mFirstComment == null) {
			mFirstComment = new DynamicComment();
		}
		if (mLastComment == null) {
			mLastComment = new DynamicComment();
		}
		if (mFirstComment != null) {
			dest.writeParcelable(mFirstComment, parcelableFlags);
			if (mLastComment != null) {
				dest.writeParcelable(mLastComment, parcelableFlags);
			}
		}
		dest.writeInt(mGroupId);
		dest.writeInt(mState);
	}

	/**
	 * The Parcel framework uses this to rebuild items through the Parcel constructor; newArray
	 * only allocates null slots.
	 */
	public static final Parcelable.Creator<DynamicItem> CREATOR = new Parcelable.Creator<DynamicItem>() {
		public DynamicItem createFromParcel(Parcel source) {
			return new DynamicItem(source);
		}

		public DynamicItem[] newArray(int size) {
			return new DynamicItem[size];
		}
	};

	/**
	 * This tests the READ bit only, and other DSTATE bits in mState do not affect the result.
	 * Negative states (UNINITIALIZED, DELETE) count as not read.
	 */
	public boolean isRead() {
		if (mState >= 0 && (mState & DSTATE.READ) == DSTATE.READ) {
			return true;
		} else {
			return false;
		}
	}

	public boolean isReceive() {
		// This applies the same bit test to RECEIVED. An mState of 80 (16 | 64) makes both
		// isReceive and isRead true, while 64 alone is read but not received.
		if (mState >= 0 && (mState & DSTATE.RECEIVED) == DSTATE.RECEIVED) {
			return true;
		} else {
			return false;
		}
	}

	@Override
	public String toString() {
		// Only some fields appear here; pictures, location, album, comments, comment count, like
		// state and mCreateTime are left out.
		return "DynamicItem [mLastUpdateTime=" + mLastUpdateTime + ", mDynamicId=" + mDynamicId + ", mPostId=" + mPostId + ", mDynamicText="+ mDynamicText+", mDynamicType="+mDynamicType+", mGroupId="+mGroupId+", mToId="+mToId+", mState="+mState+", mPhotoId="+mPhotoId+"]";
	}

}
