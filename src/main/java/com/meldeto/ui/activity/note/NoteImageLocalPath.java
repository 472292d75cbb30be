/*
 * Keeps a map from note id to a local image path and converts the whole object to and from JSON
 * with Gson.
 */
package com.meldeto.ui.activity.note;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.util.HashMap;

/**
 * 
 * 类描述（日记的图片本地路径记录）： <br>
 */

public class NoteImageLocalPath {
	private HashMap<Long, String> mMap;

	public NoteImageLocalPath() {
		mMap = new HashMap<Long, String>();
	}

	/**
	 * Returns the live map, so changes made through it change this object.
	 */
	public HashMap<Long, String> getLocalPathMap() {
		return mMap;
	}

	public void setLocalPath(Long key, String value) {
		if (mMap != null) {
			mMap.put(key, value);
		}
	}

	/**
	 * Gson writes the mMap field, with the Long keys as strings.
	 */
	public String toJson() {
		Gson gson = new GsonBuilder().create();
		return gson.toJson(this);
	}

	public static NoteImageLocalPath buildFromJson(String json) {
		Gson gson = new GsonBuilder().create();
		return gson.fromJson(json, NoteImageLocalPath.class);
	}
}
