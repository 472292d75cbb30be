package com.meldeto.ui.activity.calendar;

import android.icu.util.ChineseCalendar;

import java.util.Calendar;
import java.util.Date;

/**
 * The Chinese lunar date of a day, written the way DateUtil's lunar festival table is keyed:
 * "正月初一", "八月十五", "十二月三十"; a leap month gets the prefix "闰".
 */
public class FestivalUtil {

	private static final String[] MONTHS = { "正", "二", "三", "四", "五", "六", "七", "八", "九", "十",
			"十一", "十二" };

	private static final String[] DIGITS = { "一", "二", "三", "四", "五", "六", "七", "八", "九", "十" };

	public static String getChinaDate(Date date) {
		ChineseCalendar cal = new ChineseCalendar();
		cal.setTime(date);
		String month = MONTHS[cal.get(Calendar.MONTH)] + "月";
		if (cal.get(ChineseCalendar.IS_LEAP_MONTH) == 1) {
			month = "闰" + month;
		}
		return month + dayName(cal.get(Calendar.DAY_OF_MONTH));
	}

	/** 1 → 初一, 10 → 初十, 15 → 十五, 20 → 二十, 21 → 廿一, 30 → 三十 */
	private static String dayName(int day) {
		switch (day) {
			case 10:
				return "初十";
			case 20:
				return "二十";
			case 30:
				return "三十";
			default:
				String[] tens = { "初", "十", "廿" };
				return tens[day / 10] + DIGITS[day % 10 - 1];
		}
	}
}
