package com.meldeto.events.album;

interface IAlbumDetailTaskCallBack {
	void onPostExecute(String result);
}
