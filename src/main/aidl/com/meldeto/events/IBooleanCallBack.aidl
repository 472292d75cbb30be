package com.meldeto.events;

interface IBooleanCallBack {
	void onPostExecute(boolean result);
}
