/*
 * Keeps DynamicItem objects that failed, keyed by their dynamic id, together with the CwHttpConn
 * given at construction, for a later resend pass. Adding ignores an id already present, so the
 * first item stored for an id stays, and removing matches only by id.
 */
package com.meldeto.service.http;

import com.meldeto.service.cwhttp.CwHttpConn;
import com.meldeto.ui.Home.DynamicItem;

import java.util.ArrayList;
import java.util.HashMap;

public class DynamicQueue {
	
	private HashMap<Long, DynamicItem> mFailedDynamicItems;
	private CwHttpConn mHttpConnection;
	
	public DynamicQueue(CwHttpConn httpConn) {
		this.mHttpConnection = httpConn;		
		this.mFailedDynamicItems = new HashMap<Long, DynamicItem>();
	}
	
	public void addFailedDynamicItem(DynamicItem dynamicItem) {
		if (!mFailedDynamicItems.containsKey(dynamicItem.getDynamicId()))
			mFailedDynamicItems.put(dynamicItem.getDynamicId(), dynamicItem);
	}
	
	public void removeFailedDynamicItem(DynamicItem dynamicItem) {
		if (mFailedDynamicItems.containsKey(dynamicItem.getDynamicId()))
			mFailedDynamicItems.remove(dynamicItem.getDynamicId());
	}
	
	public void resendFailedDynamicItems() {
		if (mHttpConnection == null || mFailedDynamicItems == null || mFailedDynamicItems.size() <= 0)
			return;
		
		// The loop runs over a copy of the values so entries can be removed from the map during it
		// without a ConcurrentModificationException.
		ArrayList<DynamicItem> dynamicList = new ArrayList<DynamicItem>();
		dynamicList.addAll(mFailedDynamicItems.values());
		
		for(DynamicItem dItem : dynamicList) {
			if (dItem.getState() == 8 && dItem != null) {
				try {
					if (dItem.getState() == 4 && mFailedDynamicItems.containsKey(dItem.getDynamicId()))
							mFailedDynamicItems.remove(dItem.getDynamicId());
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		} // end of for(DynamicItem dItem : dynamicList)
		
		dynamicList.clear();
	}
}
