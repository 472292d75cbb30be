// Declaration for aidl imports only; the interface itself is hand-written in IAlbumDetailCallBack.java.
package com.meldeto.events.album;

import com.meldeto.ui.Home.DynamicItem;

interface IAlbumDetailCallBack {
	void onPostExecute(in List<DynamicItem> list);
}
