package com.meldeto.util;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.sql.Timestamp;

public class GsonWithTime {
	public Gson gson;


	public GsonWithTime() {
		// Timestamp fields go through TimestampTypeAdapter2. Other Date fields use the pattern the
		// server sends.
		gson = new GsonBuilder()
	     .registerTypeAdapter(Timestamp.class, new TimestampTypeAdapter2())
	     .setDateFormat("yyyy-MM-dd HH:mm:ss")
	     .create();
	}
	
	public String toJson(Object object) {
		return gson.toJson(object);
	}

	

}
