/*
 * Plain holder for one day's year, month, day, date text, weekday and festival name; it has only
 * setters.
 */
package com.meldeto.ui.activity.calendar;

/**
 * One calendar day as DateUtil.getDateInfo describes it.
 */
public class DateBean {

	/**
	 * Year, month and day are kept as strings, exactly as the setters receive them.
	 */
	private String mYear;

	private String mMonth;

	private String mDay;

	/** yyyy/MM/dd */
	private String mDate;

	/** 0 = Sunday ... 6 = Saturday */
	private int mWeek;

	/**
	 * Stays null unless setmFestival is called.
	 */
	private String mFestival;

	public void setmYear(String year) {
		mYear = year;
	}

	public void setmMonth(String month) {
		mMonth = month;
	}

	public void setmDay(String day) {
		mDay = day;
	}

	public void setmDate(String date) {
		mDate = date;
	}

	public void setmWeek(int week) {
		mWeek = week;
	}

	public void setmFestival(String festival) {
		mFestival = festival;
	}
}
