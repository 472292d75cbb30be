/*
 * Holds one calendar event, a date or a memorial, and moves it between components. It is written
 * to a Parcel and read back in a fixed field order. It is also converted to and from a DynamicItem
 * whose text carries the event fields as JSON under the key constants at the end of the class.
 * mTime is kept in seconds, derived either from a millisecond value or by parsing the start time
 * string, while mCreateTime holds milliseconds when parsed from a string. Conversion failures are
 * logged and give null rather than throwing.
 */
package com.meldeto.ui.activity.date;

import android.os.Parcel;
import android.os.Parcelable;

import com.meldeto.ui.Home.DynamicComment;
import com.meldeto.ui.Home.DynamicItem;
import com.meldeto.util.CwLog;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.json.JSONObject;

public class EventItem implements Parcelable {

	public final static int TYPE_DATE = 0;
	public final static int TYPE_MEMORIAL = 1;

	/**
	 * Events are dates unless setType says otherwise.
	 */
	private int mType = EventItem.TYPE_DATE;
	private String mId;
	private long mTime = 0;
	private String mTimeStr = "";
	private String mEndTimeStr = "";
	private int mRemindTime;
	private String mTitle = "";
	private String mLocation = "";
	private String mRepeatType = "";
	private String mCreateBy = "";
	private String mVisibilityType = "";
	private long mCreateTime;

	public void setType(int type) {
		mType = type;
	}

	public int getType() {
		return mType;
	}

	public void setCreateTime(long createTime) {
		mCreateTime = createTime;
	}

	public long getCreateTime() {
		return mCreateTime;
	}

	public void setCreateBy(String user) {
		mCreateBy = user;
	}

	/**
	 * Parses the "yyyy-MM-dd HH:mm:ss" form in the device's default time zone into milliseconds;
	 * null input is ignored, and an unparseable string leaves the previous value in place.
	 */
	public void setCreateTime(String timeStr) {
		if (timeStr == null) {
			return;
		}
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

		try {
			Date date = sdf.parse(timeStr);
			mCreateTime = date.getTime();
		} catch (ParseException e) {
			e.printStackTrace();
		}
	}

	public String getCreateBy() {
		return mCreateBy;
	}

	public void setTime(long time) {
		// Takes milliseconds and stores whole seconds, so 1500 becomes 1.
		mTime = time / 1000;
	}

	/**
	 * Stores the string first, then derives mTime in seconds from it; if parsing fails, the string
	 * is still replaced but mTime keeps its previous value.
	 */
	public void setTime(String timeStr) {
		mTimeStr = timeStr;
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

		try {
			Date date = sdf.parse(mTimeStr);
			mTime = (date.getTime()) / 1000;
		} catch (ParseException e) {
			e.printStackTrace();
		}

	}

	public void setEndTime(String timeStr) {
		mEndTimeStr = timeStr;
	}
	
	public String getEndTimeStr() {
		return mEndTimeStr;
	}

	public String getTimeStr() {
		return mTimeStr;
	}

	public long getTime() {
		return mTime;
	}

	public void setId(String id) {
		mId = id;
	}

	public String getId() {
		return mId;
	}

	public void setTitle(String title) {
		mTitle = title;
	}

	public String getTitle() {
		return mTitle;
	}

	public void setLocation(String location) {
		mLocation = location;
	}

	public String getLocation() {
		return mLocation;
	}

	public void setRemindTime(int time) {
		mRemindTime = time;
	}

	public int getRemindTime() {
		return mRemindTime;
	}

	public void setRepeatType(String repeatType) {
		mRepeatType = repeatType;
	}

	public String getRepeatType() {
		return mRepeatType;
	}

	public String getVisibility() {
		return mVisibilityType;
	}

	public void setVisibility(String visibility) {
		mVisibilityType = visibility;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {

		try {
			// The write order must match the reads in EventItem(Parcel).
			dest.writeString(mId);
			dest.writeInt(mType);
			dest.writeLong(mTime);
			dest.writeInt(mRemindTime);
			dest.writeString(mTimeStr);
			dest.writeString(mTitle);
			dest.writeString(mLocation);
			dest.writeString(mRepeatType);
			dest.writeString(mVisibilityType);
			dest.writeLong(mCreateTime);
			dest.writeString(mEndTimeStr);
			dest.writeString(mCreateBy);
		} catch (Exception e) {
			CwLog.e(e);
		}

	}

	public static final Parcelable.Creator<EventItem> CREATOR = new Parcelable.Creator<EventItem>() {

		@Override
		public EventItem createFromParcel(Parcel source) {
			return new EventItem(source);
		}

		@Override
		public EventItem[] newArray(int size) {
			return new EventItem[size];
		}
	};

	public EventItem() {

	}

	/**
	 * Fields are read in the order writeToParcel writes them; if a read throws, the error is
	 * logged and the remaining fields keep their initial values.
	 */
	public EventItem(Parcel parcel) {
		try {
			mId = parcel.readString();
			mType = parcel.readInt();
			mTime = parcel.readLong();
			mRemindTime = parcel.readInt();
			mTimeStr = parcel.readString();
			mTitle = parcel.readString();
			mLocation = parcel.readString();
			mRepeatType = parcel.readString();
			mVisibilityType = parcel.readString();
			mCreateTime = parcel.readLong();
			mEndTimeStr = parcel.readString();
			mCreateBy = parcel.readString();
		} catch (Exception e) {
			CwLog.e(e);
		}

	}

	public static DynamicItem ConvertDateToDynamic(EventItem date) {

		if (date != null) {
			try {
				DynamicItem dynamic = new DynamicItem();
				// A missing or non-numeric id makes parseInt throw, which the catch turns into a
				// null return.
				dynamic.setDynamicId(Integer.parseInt(date.getId()));
				dynamic.setPostId(date.getCreateBy());
				dynamic.setUpdateTime(date.getCreateTime());
				dynamic.setmCreateTime(date.getCreateTime());
				dynamic.setFirstComment(new DynamicComment());
				dynamic.setLastComment(new DynamicComment());
				JSONObject obj = new JSONObject();
				// mTime is already in seconds, so the JSON time field holds seconds.
				obj.put(EventItem.TIME, date.getTime());
				obj.put(EventItem.REMIND_TIME, date.getRemindTime());
				obj.put(EventItem.TIME_STRING, date.getTimeStr());
				obj.put(EventItem.TITLE, date.getTitle());
				obj.put(EventItem.LOCATION, date.getLocation());
				obj.put(EventItem.END_TIME, date.getEndTimeStr());
				obj.put(EventItem.REPEAT_TYPE, date.getRepeatType());
				obj.put(EventItem.VISIBILITY, date.getVisibility());

				dynamic.setDynamicText(obj.toString());
				dynamic.setDynamicType("type_date");
				// Overwrites the create time set above with the event time in seconds, so the
				// dynamic's create time ends up being the event time.
				dynamic.setmCreateTime(date.getTime());

				return dynamic;
			} catch (Exception e) {
				CwLog.e(e);
			}

		}

		return null;
	}

	static public EventItem ConvertDynamicToDate(DynamicItem dynamic) {
		try {

			if (dynamic != null) {
				// A dynamic of any other type gives null, and a null type throws and is also
				// turned into null by the catch.
				if (dynamic.getDynamicType().equals("type_date")) {
					EventItem date = new EventItem();
					date.setId(String.valueOf(dynamic.getDynamicId()));
					date.setCreateBy(dynamic.getPostId());
					date.setCreateTime(dynamic.getUpdateTime());
					String content = dynamic.getDynamicText();
					JSONObject obj = new JSONObject(content);
					// setTime(long) treats the value as milliseconds and divides by 1000. The
					// setTime(String) call below then recomputes mTime from the time string, so
					// this value survives only if that parse fails.
					date.setTime(obj.getLong(EventItem.TIME));
					date.setLocation(obj.getString(EventItem.LOCATION));
					date.setRemindTime(obj.getInt(EventItem.REMIND_TIME));
					date.setRepeatType(obj.getString(EventItem.REPEAT_TYPE));
					date.setTime(obj.getString(EventItem.TIME_STRING));
					date.setTitle(obj.getString(EventItem.TITLE));
					date.setVisibility(obj.getString(EventItem.VISIBILITY));
					// The end time is optional and defaults to an empty string, while every other
					// key read here is required and a missing one makes the whole conversion
					// return null.
					date.setEndTime(obj.optString(EventItem.END_TIME, ""));
					return date;
				}
			}
		} catch (Exception e) {
			CwLog.e(e);
		}
		return null;
	}

	/**
	 * JSON keys shared by both conversion methods; changing one stops ConvertDynamicToDate from
	 * reading text written under the old key.
	 */
	public static String TIME = "time";
	public static String REMIND_TIME = "remind_time";
	public static String TIME_STRING = "time_string";
	public static String END_TIME = "end_time";
	public static String TITLE = "title";
	public static String LOCATION = "location";
	public static String REPEAT_TYPE = "repeat_type";
	public static String VISIBILITY = "visibility";

}
