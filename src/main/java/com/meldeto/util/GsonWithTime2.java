package com.meldeto.util;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.sql.Timestamp;

public class GsonWithTime2 {
	public Gson gson;


	public GsonWithTime2() {
		// Timestamp fields go through TimestampTypeAdapter2. Other Date fields use a pattern with
		// a month name and AM/PM, both of which depend on the default locale.
		gson = new GsonBuilder()
	     .registerTypeAdapter(Timestamp.class, new TimestampTypeAdapter2())
	     .setDateFormat("MMM dd, yyyy hh:mm:ss a")
	     .create();
	}
	
	public String toJson(Object object) {
		return gson.toJson(object);
	}

	

}
