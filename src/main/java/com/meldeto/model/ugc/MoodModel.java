package com.meldeto.model.ugc;

import com.meldeto.ui.Home.DynamicItem;

/**
 * A mood post (ugcType 5), a welcome (13) or a state report (15, from mobile_text_ext/pub). For a
 * state report the text is the comma-joined state codes, and mobileExtType "2" marks a welcome.
 */
public class MoodModel extends UgcModel {

	public String mobileExtType = "";

	private String text = "";

	@Override
	public void toDynamicItem(DynamicItem di) {
		if (di != null) {
			super.toDynamicItem(di);
			di.setDynamicText(text);
		}
	}
}
