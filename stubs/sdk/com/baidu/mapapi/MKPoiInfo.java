// Stand-in for the Baidu map SDK: one place in a search result.
package com.baidu.mapapi;

public class MKPoiInfo {
	public int ePoiType;
	public String name;
	public String address;
	public GeoPoint pt;
}
