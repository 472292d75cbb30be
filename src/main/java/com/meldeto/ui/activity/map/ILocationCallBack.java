/*
 * Callback contract with three events: a deny and a permit, each carrying a message, with the
 * permit also carrying a location type, plus location data.
 */
package com.meldeto.ui.activity.map;

import com.meldeto.service.xmpp.CwMessage;

public interface ILocationCallBack {

	abstract void onLocationDeny(CwMessage msg);
	abstract void onLocationPermit(CwMessage msg,int locationType);
	abstract void onLocationData(Object data);
	
}
