// Declaration for aidl imports only; the interface itself is hand-written in IAlbumCallBack.java.
package com.meldeto.events.album;

interface IAlbumCallBack {
	void onPostExecute(in List result);
}
