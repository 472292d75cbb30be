package com.meldeto.util;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Formats a date as "yyyy-MM-dd HH:mm:ss"; the album list shows its first 10 characters.
 */
public class DateUtil {

	public String formateDate(Date date) {
		return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(date);
	}
}
