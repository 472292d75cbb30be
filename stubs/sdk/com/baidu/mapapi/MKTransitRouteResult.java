// Stand-in for the Baidu map SDK: route result type named by MKSearchListener (the app never requests routes).
package com.baidu.mapapi;

public class MKTransitRouteResult {
}
