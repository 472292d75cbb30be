// Declaration for aidl imports only; the interface itself is hand-written in IMapCallBack.java.
package com.meldeto.events.album;

interface IMapCallBack {
	void onPostExecute(in Map map);
}
