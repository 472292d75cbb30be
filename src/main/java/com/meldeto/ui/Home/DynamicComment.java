/*
 * Holds one comment on a dynamic item as plain fields with getters and setters, and lets it cross
 * Android component boundaries as a Parcelable. writeToParcel writes the six fields in a fixed
 * order, and the Parcel constructor, reached through CREATOR, reads them back in that same order,
 * so the two must change together. Fields that are never set keep their defaults: -1 for both ids,
 * empty post id and content, 0 for the time and -99 for the state.
 */
package com.meldeto.ui.Home;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * 定义动态的评论对象
 * 
 */
public class DynamicComment implements Parcelable {
	/** 评论的ID */
	private long mCommentId = -1;
	/** 评论发布者的post id */
	private String mPostId = "";
	/** 所评论的动态的ID */
	private long mDynamicId = -1;
	/** 评论的时间戳 */
	private long mUpdateTime = 0;

	/** 评论的文本描述 */
	private String mContent = "";

	/** 评论项的状态 */
	private int mState = -99;

	public DynamicComment() {
	}

	/**
	 * dynamicid is an int that is widened into the long field, so an id above Integer.MAX_VALUE
	 * has to be set through setDynamicId instead.
	 */
	public DynamicComment(long commentid, String postid, int dynamicid, long updatetime, String content, int state) {
		this.mCommentId = commentid;
		this.mPostId = postid;
		this.mDynamicId = dynamicid;
		this.mUpdateTime = updatetime;
		this.mContent = content;
		this.mState = state;
	}

	/**
	 * Reads the fields in exactly the order writeToParcel writes them; adding, removing or
	 * reordering a field on only one side shifts every later read.
	 */
	public DynamicComment(Parcel source) {
		mCommentId = source.readLong();
		mPostId = source.readString();
		mDynamicId = source.readLong();
		mUpdateTime = source.readLong();
		mContent = source.readString();
		mState = source.readInt();
	}

	public void setState(int state) {
		mState = state;
	}

	public int getState() {
		return mState;
	}

	public void setContent(String content) {
		mContent = content;
	}

	public String getContent() {
		return mContent;
	}

	public void setUpdateTime(long updateTime) {
		mUpdateTime = updateTime;
	}

	public long getUpdateTime() {
		return mUpdateTime;
	}

	public void setDynamicId(long dynamicId) {
		mDynamicId = dynamicId;
	}

	public long getDynamicId() {
		return mDynamicId;
	}

	public long getCommentId() {
		return mCommentId;
	}

	public void setCommentId(long commentId) {
		mCommentId = commentId;
	}

	public String getPostId() {
		return mPostId;
	}

	public void setPostId(String postId) {
		mPostId = postId;
	}

	/**
	 * 定义CommentState状态表示
	 * 
	 */
	public static class CommentState {
		/** 新到达的评论 */
		public static int NEW = 100;
		/** 被阅读过的评论 **/
		public static int READ = 101;
		/** 删除的评论 */
		public static int DELETE = 102;
	}

	@Override
	public int describeContents() {
		// Returns 0 because no file descriptors are written into the parcel.
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int arg1) {
		dest.writeLong(mCommentId);
		dest.writeString(mPostId);
		dest.writeLong(mDynamicId);
		dest.writeLong(mUpdateTime);
		dest.writeString(mContent);
		dest.writeInt(mState);
	}

	/**
	 * The Parcel framework uses this to rebuild comments, for example when DynamicItem calls
	 * readParcelable; newArray only allocates null slots.
	 */
	public static final Parcelable.Creator<DynamicComment> CREATOR = new Parcelable.Creator<DynamicComment>() {
		public DynamicComment createFromParcel(Parcel source) {
			return new DynamicComment(source);
		}

		public DynamicComment[] newArray(int size) {
			return new DynamicComment[size];
		}
	};

}
