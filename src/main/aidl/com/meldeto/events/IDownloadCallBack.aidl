package com.meldeto.events;

interface IDownloadCallBack {
	void onPostExecute(String result);
}
