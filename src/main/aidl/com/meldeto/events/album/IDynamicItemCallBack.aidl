package com.meldeto.events.album;

import com.meldeto.ui.Home.DynamicItem;

interface IDynamicItemCallBack {
	void onPostExecute(in DynamicItem result);
}
