// Stand-in for the Baidu map SDK: reverse geocoding result (address and the places nearby).
package com.baidu.mapapi;

import java.util.ArrayList;

public class MKAddrInfo {
	public String strAddr;
	public ArrayList<MKPoiInfo> poiList;
}
