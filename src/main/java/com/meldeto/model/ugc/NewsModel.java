package com.meldeto.model.ugc;

import com.meldeto.ui.Home.DynamicItem;

/**
 * A shared post (ugcType 2) from news/publish: text and an optional picture.
 */
public class NewsModel extends UgcModel {

	private String text = "";

	private String picUrl = "";

	private String thumbUrl = "";

	@Override
	public void toDynamicItem(DynamicItem di) {
		if (di != null) {
			super.toDynamicItem(di);
			di.setDynamicText(text);
			di.setLargePicUrl(picUrl);
			di.setThumbPicUrl(thumbUrl);
		}
	}
}
