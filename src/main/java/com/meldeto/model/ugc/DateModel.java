/*
 * Calendar-event record that Gson fills from JSON and that renders itself into a DynamicItem.
 * toDynamicItem packs the time, reminder offset, formatted time, optional end time, title and
 * location into a JSONObject keyed by the static name constants. It stores that JSON as the item's
 * text with type "type_date", then hands the item to the superclass.
 */
package com.meldeto.model.ugc;

import com.meldeto.ui.Home.DynamicItem;
import com.meldeto.ui.activity.date.EventItem;
import com.meldeto.util.GsonWithTime;
import com.google.gson.Gson;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import org.json.JSONObject;

public class DateModel extends UgcModel{

	/**
	 * These are the key names in the JSON text that toDynamicItem writes. They are public and not
	 * final, so reassigning one changes the key that every later call writes.
	 */
	public static String TIME="time"; 
	public static String REMIND_TIME = "remind_time"; 
	public static String TIME_STRING = "time_string";
	public static String TITLE = "title"; 
	public static String LOCATION = "location"; 
	public static String REPEAT_TYPE = "repeat_type";
	public static String VISIBILITY = "visibility";
    private String title;
    private String address;
    private Date dateTime;
    private Date notifyTime;
    private int islatest = 0;//是否为最新
    private Date endTime;
    public String mobileExtType;
	
    
    
	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public String getAddress() {
		return address;
	}

	public void setAddress(String address) {
		this.address = address;
	}

	public Date getDateTime() {
		return dateTime;
	}

	public void setDateTime(Date dateTime) {
		this.dateTime = dateTime;
	}

	public Date getNotifyTime() {
		return notifyTime;
	}

	public void setNotifyTime(Date notifyTime) {
		this.notifyTime = notifyTime;
	}

	public int getIslatest() {
		return islatest;
	}

	public void setIslatest(int islatest) {
		this.islatest = islatest;
	}

	public Date getEndTime() {
		return endTime;
	}

	public void setEndTime(Date endTime) {
		this.endTime = endTime;
	}
	
	/**
	 * Any parse exception is printed and null is returned, so callers must check for null.
	 */
	public static DateModel buildFromJson(String jsonString){
		DateModel dm = null;
		try{
			Gson gson = (new GsonWithTime()).gson;
				dm = gson.fromJson(jsonString,DateModel.class);
		}catch(Exception e){e.printStackTrace();}
		return dm;
	}
	
	@Override
	public void toDynamicItem(DynamicItem di){
		if(di != null){
			try{
				JSONObject json = new JSONObject();
				// dateTime and notifyTime must both be set. A null one throws before anything is
				// written to di; the exception is printed and di is left unchanged.
				json.put(TIME,this.getDateTime().getTime());
				// The reminder is the lead before dateTime in whole minutes, truncated by integer
				// division: dateTime 10:00 with notifyTime 09:30 gives 1,800,000 ms, so 30. A
				// notifyTime after dateTime gives a negative value.
				long remindTime = this.getDateTime().getTime()-this.getNotifyTime().getTime();
				json.put(REMIND_TIME, remindTime/1000/60);
				// The pattern and Locale.CHINA are fixed, but the device's default time zone still
				// applies.
				SimpleDateFormat sf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss",Locale.CHINA);
                String dateStr = sf.format(this.getDateTime());
                json.put(TIME_STRING,dateStr);
                if (this.getEndTime() != null) {
                    json.put(EventItem.END_TIME, sf.format(this.getEndTime()));
                }
				json.put(TITLE,this.getTitle());
				// The location key takes mobileExtType, not address.
				json.put(LOCATION, mobileExtType);
				json.put(REPEAT_TYPE, "");
				json.put(VISIBILITY,"");
				
				di.setDynamicText(json.toString());
				di.setDynamicType("type_date");
				// The item's creation time is the event time in epoch milliseconds, not addTime.
				di.setmCreateTime(this.getDateTime().getTime());
				super.toDynamicItem(di);
			}catch(Exception e){e.printStackTrace();}
		}
	}
}
