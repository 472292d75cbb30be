/*
 * Invitation record that carries its eleven fields, three int ids followed by eight strings. It
 * moves between Android components as a Parcelable and through Java serialization as a
 * Serializable. The Parcel constructor and writeToParcel form a matched pair, and CREATOR is the
 * entry point Android uses to rebuild instances from a Parcel.
 */
package com.meldeto.ui.activity.setting;

import android.os.Parcel;
import android.os.Parcelable;

import com.meldeto.util.CwLog;

import java.io.Serializable;

/**
 * 
 * <pre>
 * desc : 邀请实体
 * </pre>
 */
public class Invite implements Parcelable,Serializable {
	/**
	 * Fixed version id for Java serialization; changing it makes previously serialized Invite
	 * objects unreadable.
	 */
	private static final long serialVersionUID = 2518573541058632997L;
	private static final String LOGTAG = "Invite";
	private int mId;
	private int mFromId;
	private int mToId;
	private String mLetter;
	private String mItype;
	private String mCreateTime;
	private String mToEmail;
	private String mToMobile;
	private String mActivatecode;
	private String mStatus;
	private String mFromName;
	public Invite(){}
	/**
	 * Reads in exactly the order writeToParcel writes: the three ints, then the eight strings.
	 * Reordering either side without the other shifts every later field. A failing read is logged,
	 * and the fields not yet read keep their defaults of 0 or null.
	 */
	public Invite(Parcel pl){
		try {
			mId = pl.readInt();
			mFromId = pl.readInt();
			mToId = pl.readInt();
			mLetter = pl.readString();
			mItype = pl.readString();
			mCreateTime = pl.readString();
			mToEmail = pl.readString();
			mToMobile = pl.readString();
			mActivatecode = pl.readString();
			mStatus = pl.readString();
			mFromName = pl.readString();
		} catch (Exception e) {
			CwLog.e(e, LOGTAG, "");
		}
	}
	/**
	 * Stores each argument as given, nulls included.
	 */
	public Invite(int id,int fromId,int toId,String letter,String itype,String createtime,String toemail,String tomobile,String activatecode,String status,String fromname){
		try {
			mId = id;
			mFromId = fromId;
			mToId = toId;
			mLetter = letter;
			mItype = itype;
			mCreateTime = createtime;
			mToEmail = toemail;
			mToMobile = tomobile;
			mActivatecode = activatecode;
			mStatus = status;
			mFromName = fromname;
		} catch (Exception e) {
			CwLog.e(e, LOGTAG, "");
		}
	}
	public int getmId() {
		return mId;
	}
	public void setmId(int mId) {
		this.mId = mId;
	}
	public int getmFromId() {
		return mFromId;
	}
	public void setmFromId(int mFromId) {
		this.mFromId = mFromId;
	}
	public int getmToId() {
		return mToId;
	}
	public void setmToId(int mToId) {
		this.mToId = mToId;
	}
	public String getmLetter() {
		return mLetter;
	}
	public void setmLetter(String mLetter) {
		this.mLetter = mLetter;
	}
	public String getmItype() {
		return mItype;
	}
	public void setmItype(String mItype) {
		this.mItype = mItype;
	}
	public String getmCreateTime() {
		return mCreateTime;
	}
	public void setmCreateTime(String mCreateTime) {
		this.mCreateTime = mCreateTime;
	}
	public String getmToEmail() {
		return mToEmail;
	}
	public void setmToEmail(String mToEmail) {
		this.mToEmail = mToEmail;
	}
	public String getmToMobile() {
		return mToMobile;
	}
	public void setmToMobile(String mToMobile) {
		this.mToMobile = mToMobile;
	}
	public String getmActivatecode() {
		return mActivatecode;
	}
	public void setmActivatecode(String mActivatecode) {
		this.mActivatecode = mActivatecode;
	}
	public String getmStatus() {
		return mStatus;
	}
	public void setmStatus(String mStatus) {
		this.mStatus = mStatus;
	}
	public String getmFromName() {
		return mFromName;
	}
	public void setmFromName(String mFromName) {
		this.mFromName = mFromName;
	}
	@Override
	public int describeContents() {
		// 0 means the parcelled data holds no file descriptors.
		return 0;
	}
	
	/**
	 * Android calls createFromParcel to rebuild an Invite through the Parcel constructor, and
	 * newArray to allocate typed arrays of the requested size.
	 */
	public static final Parcelable.Creator<Invite> CREATOR = new Parcelable.Creator<Invite>() {
        public Invite createFromParcel(Parcel in) {
            return new Invite(in);
        }
        public Invite[] newArray(int size) {
            return new Invite[size];
        }
    };
	
	@Override
	public void writeToParcel(Parcel dest, int flags) {
		try {
			dest.writeInt(mId);
			dest.writeInt(mFromId);
			dest.writeInt(mToId);
			dest.writeString(mLetter);
			dest.writeString(mItype);
			dest.writeString(mCreateTime);
			dest.writeString(mToEmail);
			dest.writeString(mToMobile);
			dest.writeString(mActivatecode);
			dest.writeString(mStatus);
			dest.writeString(mFromName);
		} catch (Exception e) {
			CwLog.e(e, LOGTAG, "");
		}
	}
	
}
