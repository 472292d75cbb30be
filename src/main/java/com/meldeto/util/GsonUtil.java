/*
 * Wraps one Gson that writes Date values as yyyy-MM-dd HH-mm-ss, with dashes in the time part.
 */
package com.meldeto.util;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

public class GsonUtil {
	public Gson gson;
	public GsonUtil() {
		gson = new GsonBuilder().setDateFormat("yyyy-MM-dd HH-mm-ss").create();
	}
	public String toJson(Object object) {
		return gson.toJson(object);
	}
}
