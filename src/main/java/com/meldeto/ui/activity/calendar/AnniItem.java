/*
 * Anniversary item that can be passed in a Parcel; writeToParcel and the Parcel constructor handle
 * the fields in the same order: id, type, time, title.
 */
package com.meldeto.ui.activity.calendar;

import android.os.Parcel;
import android.os.Parcelable;

import com.meldeto.util.CwLog;

public class AnniItem implements Parcelable {
	/** 纪念日的id */
	public long mPageId;
	/** 纪念日的类型 */
	public int mType;

	public String mHappenTime = "";

	public String mTitle = "";

	public AnniItem() {
	}

	/**
	 * Reads in the order writeToParcel writes; on failure it logs, and fields not yet read keep
	 * their defaults.
	 */
	public AnniItem(Parcel on) {

		try {
			mPageId = on.readLong();
			mType = on.readInt();
			mHappenTime = on.readString();
			mTitle = on.readString();
		} catch (Exception e) {
			CwLog.e(e);
		}
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeLong(mPageId);
		dest.writeInt(mType);
		dest.writeString(mHappenTime);
		dest.writeString(mTitle);
	}

	/**
	 * Parcelable requires this static field to rebuild items and arrays.
	 */
	public static final Parcelable.Creator<AnniItem> CREATOR = new Parcelable.Creator<AnniItem>() {
		public AnniItem createFromParcel(Parcel on) {
			return new AnniItem(on);
		}

		public AnniItem[] newArray(int size) {
			return new AnniItem[size];
		}
	};

}
