// Stand-in for the Baidu map SDK: the general listener type that BMapManager.init takes (the app passes null).
package com.baidu.mapapi;

public interface MKGeneralListener {
}
