// Stand-in for the Umeng update SDK: told when an update download ends (never, as no update is offered).
package com.umeng.update;

public interface UmengDownloadListener {
	void OnDownloadEnd(int result);
}
