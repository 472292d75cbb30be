/*
 * Calendar-event record parsed from JSON by GsonWithTime and rendered into a DynamicItem of type
 * "type_date". toDynamicItem needs dateTime and notifyTime set. If either is null, the method
 * throws before di is touched, and the exception is only printed, so di is left unchanged.
 */
package com.meldeto.model.ugc;

import com.meldeto.ui.Home.DynamicItem;
import com.meldeto.util.GsonWithTime;
import com.google.gson.Gson;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import org.json.JSONObject;

public class DateModel2 extends UgcModel2{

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
	 * Parses with GsonWithTime and returns null on any failure.
	 */
	public static DateModel2 buildFromJson(String jsonString){
		DateModel2 dm = null;
		try{
			Gson gson = (new GsonWithTime()).gson;
				dm = gson.fromJson(jsonString,DateModel2.class);
		}catch(Exception e){e.printStackTrace();}
		return dm;
	}
	
	@Override
	public void toDynamicItem(DynamicItem di){
		if(di != null){
			try{
				JSONObject json = new JSONObject();
				json.put(TIME,this.getDateTime().getTime());
				// The reminder lead is in whole minutes, truncated by the integer divisions:
				// dateTime 18:00 with notifyTime 17:45 gives 900,000 ms, then 900, then 15.
				long remindTime = this.getDateTime().getTime()-this.getNotifyTime().getTime();
				json.put(REMIND_TIME, remindTime/1000/60);
				// The pattern and Locale.CHINA are fixed; the device's default time zone still
				// applies.
				SimpleDateFormat sf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss",Locale.CHINA);
                String dateStr = sf.format(this.getDateTime());
                json.put(TIME_STRING,dateStr);
				json.put(TITLE,this.getTitle());
				// The location comes from address here, and no end-time key is written.
				json.put(LOCATION, this.getAddress());
				json.put(REPEAT_TYPE, "");
				json.put(VISIBILITY,"");
				
				// The three setters run only after every put has succeeded, and the superclass's
				// toDynamicItem runs last, after them.
				di.setDynamicText(json.toString());
				di.setDynamicType("type_date");
				// The creation time is set from dateTime in epoch milliseconds.
				di.setmCreateTime(this.getDateTime().getTime());
				super.toDynamicItem(di);
			}catch(Exception e){e.printStackTrace();}
		}
	}
}
