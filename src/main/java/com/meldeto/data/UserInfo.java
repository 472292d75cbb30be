/*
 * Holds one user's profile and account fields as a mutable bean that can cross process boundaries
 * as a Parcelable and also be stored with Java serialization. Callers fill it through setters, and
 * writeToParcel and the Parcel constructor then move every field in one fixed sequence. The two
 * must list the fields in the same order and with the same read and write types, because Parcel
 * reads are purely positional. Fields start as empty strings or zero, and a failed unparcel leaves
 * the remaining fields at those defaults.
 */
package com.meldeto.data;

import android.os.Parcel;
import android.os.Parcelable;

import com.meldeto.util.CwLog;

import java.io.Serializable;

	public class UserInfo implements Parcelable, Serializable{
		/**
		 * Expected values for the bind state; setBindState stores any string and does not check it
		 * against these.
		 */
		public static final String BIND_ACTIVE = "active";
		public static final String BIND_AVAILABLE = "available";
		public static final String BIND_FROZEN = "frozen";
		/**
		 * 定制serialVersionUID
		 */
		private static final long serialVersionUID = 6024287833155160638L;
		private String mNickName = "";
		private String mUserId = "";
		private int mGender = 0;
		private String mPassWord = "";
		private String mEmail = "";
		private String mPhoneNum = "";
		private String mAddr = "";
		private String mSaying = "";
		private int mGuanhuai=0;
		private long mLastDownloadAvatar = 0;
		private String mLoginName = "";
		private String mBindState = "";
		private int mIsPhoneVerified = 0;
		private int mIsEmailVerified = 0;
		private String mUnreadLetterNum = "";
		/**
		 * mState and mLevel have no initializer, so like the other ints they start at 0.
		 */
		private int mState;
		private int mLevel;
		/**
		 * Lets Android rebuild instances from a Parcel; createFromParcel delegates to the Parcel
		 * constructor.
		 */
		public static final Creator<UserInfo> CREATOR = new Creator<UserInfo>(){
	        public UserInfo createFromParcel(Parcel source) {
	            return new UserInfo(source);
	        }

	        public UserInfo[] newArray(int size) {
	            return new UserInfo[size];
	        }
	    };
	    public UserInfo() {
	    }
	    /**
	     * Reads fields in exactly the order writeToParcel wrote them. For example, the long avatar
	     * time comes eighth, between address and saying, which is not the declaration order. Any
	     * exception is logged and swallowed, so the fields after the failing read keep their
	     * defaults and construction still succeeds. A string written as null comes back as null,
	     * not as an empty string.
	     */
	    public UserInfo(Parcel in) {
	    	try
	    	{
	    		mNickName = in.readString();
		        mUserId = in.readString();
		        mGender = in.readInt();
		        mPassWord = in.readString();
		        mEmail = in.readString();
		        mPhoneNum = in.readString();
		        mAddr = in.readString();
		        mLastDownloadAvatar = in.readLong();
		        mSaying = in.readString();
		        mState = in.readInt();
		        mGuanhuai = in.readInt();
		        mLevel = in.readInt();
		        mLoginName = in.readString();
		        mBindState = in.readString();
		        mIsPhoneVerified = in.readInt();
		        mIsEmailVerified = in.readInt();
		        mUnreadLetterNum = in.readString();
	    	}
	    	catch(Exception e)
	    	{
	    		CwLog.e(e);
	    	}
	        
	    }
	    public void setUnreadLetterNum(String unreadLetterNum)
	    {
	    	this.mUnreadLetterNum = unreadLetterNum;
	    }
	    public String getUnreadLetterNum()
	    {
	    	return mUnreadLetterNum;
	    }
		public int getIsEmailVerified() {
			return mIsEmailVerified;
		}
		public void setIsEmailVerified(int isEmailVerified) {
			mIsEmailVerified = isEmailVerified;
		}
		public int getIsPhoneVerified() {
			return mIsPhoneVerified;
		}
		public void setIsPhoneVerified(int isPhoneVerified) {
			mIsPhoneVerified = isPhoneVerified;
		}
		public void setBindState(String bindState) {
			mBindState = bindState;
		}
		public String getBindState() {
			return mBindState;
		}
		public void setLoginName(String loginName)
	    {
	    	mLoginName = loginName;
	    }
	    public String getLoginName()
	    {
	    	return this.mLoginName;
	    }
		public String getNickName() {
			return mNickName;
		}
		public void setNickName(String nickName) {
			this.mNickName = nickName;
		}
		public String getUserId() {
			return mUserId;
		}
		public void setUserId(String id) {
			this.mUserId = id;
		}
		public int getGender() {
	        return mGender;
	    }
	    public void setGender(int gender) {
	        this.mGender = gender;
	    }
		public String getPassWord() {
			return mPassWord;
		}
		public void setPassWord(String password) {
			this.mPassWord = password;
		}
		/**
		* 保存邮箱
		*/
		public void setEmail(String email)
		{
			mEmail = email;
		}
		public String getEmail()
		{
			return mEmail;
		}
		/**
		* 保存手机号码
		*/
		public void setPhoneNum(String phone)
		{
			mPhoneNum = phone;
		}
		public String getPhoneNum()
		{
			return mPhoneNum;
		}
		/**
		* 保存地址
		*/
		public void setAddr(String addr)
		{
			this.mAddr = addr;
		}
		public String getAddr()
		{
			return mAddr;
		}
		/**
		 * Sets the value that getLastDownloadAvatar returns.
		 */
		public void setLastAvatarTime(long time)
		{
			this.mLastDownloadAvatar = time;
		}
		public long getLastDownloadAvatar()
		{
			return mLastDownloadAvatar;
		}
		public void setSaying(String saying)
		{
			this.mSaying = saying;
		}
		public String getSaying()
		{
			return mSaying;
		}
		
		public void setState(int state)
	    {
	    	this.mState = state;
	    }
	    
		public int getState()
	    {
	    	return this.mState;
	    }
	    
	    public int getGuanhuai()
		{
			return mGuanhuai;
		}
		
		public void setGuanhuai(int guanhuai)
		{
			this.mGuanhuai = guanhuai;
		}
		
		public void setLevel(int level)
		{
			this.mLevel = level;
		}
		
		public int getLevel()
		{
			return this.mLevel;
		}
		
		
		/**
		 * Returns 0 because no file descriptors are marshalled.
		 */
		public int describeContents() {
			return 0;
		}
		/**
		 * A null destination is skipped, and write failures are logged and swallowed. A new field
		 * must be added at the same position here and in the Parcel constructor.
		 */
		public void writeToParcel(Parcel dest, int flags) {
			if (dest != null)
			{
				try
				{
					dest.writeString(mNickName);
					dest.writeString(mUserId);
					dest.writeInt(mGender);
					dest.writeString(mPassWord);
					dest.writeString(mEmail);
					dest.writeString(mPhoneNum);
					dest.writeString(mAddr);
					dest.writeLong(mLastDownloadAvatar);
					dest.writeString(mSaying);
		            dest.writeInt(mState);
					dest.writeInt(mGuanhuai);
					dest.writeInt(mLevel);
					dest.writeString(mLoginName);
					dest.writeString(mBindState);
					dest.writeInt(mIsPhoneVerified);
					dest.writeInt(mIsEmailVerified);
					dest.writeString(mUnreadLetterNum);
				}catch (Exception e)
		    	{	
		    		CwLog.e(e);
		    	}
			}
		}
	}
