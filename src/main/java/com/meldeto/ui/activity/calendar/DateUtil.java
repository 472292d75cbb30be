/*
 * Converts between day counts and dates, counted from a start date kept in local data (default
 * 2012/5/20). It also labels lunar and Gregorian festivals.
 */
package com.meldeto.ui.activity.calendar;

import android.content.Context;

import com.meldeto.data.LocalData;
import com.meldeto.util.CwLog;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

public class DateUtil {
	private String regTime = "2012/04/23";
	private SimpleDateFormat mFormat;
	private LocalData mlocalData;
	private Map<String, String> mFestivalMap;
	private Map<String, String> mChinaFestival;
	private String year;
	private String month;
	private String day;

	public DateUtil(Context ct) {
		mlocalData = LocalData.getLocalData(ct);
		year = mlocalData.getString("start_of_year", "2012");
		month = mlocalData.getString("start_of_month", "5");
		day = mlocalData.getString("start_of_day", "20");
		mFormat = new SimpleDateFormat("yyyy/MM/dd");
		// Builds e.g. "2012/5/20" with unpadded parts; getDistance and getDateInfo parse it with
		// the Date(String) constructor.
		regTime = year + "/" + month + "/" + day;
		mFestivalMap = new HashMap<String, String>();
		mChinaFestival = new HashMap<String, String>();
		mFestivalMap.put("1.1", "元旦节");
		mFestivalMap.put("2.14", "情人节");
		mFestivalMap.put("3.8", "妇女节");
		mFestivalMap.put("4.1", "愚人节");
		mFestivalMap.put("5.1", "劳动节");
		mFestivalMap.put("6.1", "儿童节");
		mFestivalMap.put("8.1", "建军节");
		mFestivalMap.put("9.10", "教师节");
		mFestivalMap.put("10.1", "国庆节");
		mFestivalMap.put("12.24", "平安夜");
		mFestivalMap.put("12.25", "圣诞节");
		mChinaFestival.put("正月初一", "春节");
		mChinaFestival.put("正月十五", "元宵节");
		mChinaFestival.put("五月初五", "端午节");
		mChinaFestival.put("七月初七", "七夕");
		mChinaFestival.put("八月十五", "中秋节");
		mChinaFestival.put("九月初九", "重阳节");
		mChinaFestival.put("十二月初八", "腊八节");
		mChinaFestival.put("十二月三十", "除夕");
	}

	/**
	 * Whole days since the start date, rounded down: 36 hours after it gives 1. A time before the
	 * start, or a parse failure, gives 0.
	 */
	public int getDistance(Date dnow) {
		int distance = 0;
		try {
			Date mRegTime = new Date(regTime);
			long diff = dnow.getTime() - mRegTime.getTime();
			if (diff >= 0) {
				distance = (int) (diff / (1000 * 60 * 60 * 24));
			}
		} catch (Exception e) {
			CwLog.e(e);
		}
		return distance;
	}

	public int getWeek(Date time) {
		Calendar c = Calendar.getInstance(Locale.SIMPLIFIED_CHINESE);
		c.setTime(time);
		// DAY_OF_WEEK runs from Sunday = 1, so this gives 0 for Sunday through 6 for Saturday.
		return c.get(Calendar.DAY_OF_WEEK) - 1;
	}

	
	/**
	 * Formats the date (totalDay - num) days before now, e.g. totalDay 10 and num 3 gives the date
	 * 7 days ago as yyyy/MM/dd; the long cast comes before the multiplication.
	 */
	public String calculateTime(int totalDay,int num){
		long distance=((long)(totalDay-num))*24*60*60*1000;
		long mtime=new Date().getTime();
		
		long realTime=mtime-distance;
		Date auDate=new Date(realTime);
		return mFormat.format(auDate);
	}
	public DateBean getDateInfo(int i) {
		DateBean mDateInfo = new DateBean();
		// Day offset in milliseconds, e.g. i = 2 adds 172800000.
		long dist = i * 24 * 60 * 60 * 1000L;
		long mtime = new Date(regTime).getTime() + dist;
		Date auDate = new Date(mtime);
		// Date.getYear counts from 1900, so 2012 is stored as "112".
		mDateInfo.setmYear(auDate.getYear() + "");
		mDateInfo.setmMonth((auDate.getMonth() + 1) + "");
		mDateInfo.setmDay((auDate.getDate()) + "");
		mDateInfo.setmDate(mFormat.format(auDate));
		mDateInfo.setmWeek(getWeek(auDate));
		// The lunar key is checked first, so a lunar festival wins over a Gregorian one on the
		// same day; the fallback key is unpadded, like "10.1".
		String key = FestivalUtil.getChinaDate(auDate);
		if (mChinaFestival.containsKey(key)) {
			mDateInfo.setmFestival(mChinaFestival.get(key));
		} else {
			int month = auDate.getMonth() + 1;
			int day = auDate.getDate();
			key = month + "." + day;
			if (mFestivalMap.containsKey(key)) {
				mDateInfo.setmFestival(mFestivalMap.get(key));
			}
		}
		return mDateInfo;
	}
}
