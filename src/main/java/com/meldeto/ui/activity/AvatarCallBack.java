package com.meldeto.ui.activity;

import com.meldeto.events.ICallBack;
import com.meldeto.util.CwLog;

import java.io.File;

/**
 * Callback of an avatar download. The download hands over the path of the file it wrote;
 * onPostExe gets Boolean true when that file holds data.
 */
public abstract class AvatarCallBack implements ICallBack {
	private String mId;

	public String getmId() {
		return mId;
	}

	@Override
	public void onPostExecute(Object result) {
		try {
			File file = new File((String) result);
			onPostExe(Boolean.valueOf(file.length() > 0));
		} catch (Exception e) {
			CwLog.e(e);
		}
	}

	public abstract void onPostExe(Object result);
}
