/*
 * Callback that accepts any result and does nothing with it.
 */
package com.meldeto.events.album;

import com.meldeto.events.ICallBack;

public class LoadPictureCallBack implements ICallBack {

	@Override
	public void onPostExecute(Object obj) {
	}

}
