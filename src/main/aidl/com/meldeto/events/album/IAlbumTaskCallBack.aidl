package com.meldeto.events.album;

interface IAlbumTaskCallBack {
	void onPostExecute(String result);
}
