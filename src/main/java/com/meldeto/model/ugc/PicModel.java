package com.meldeto.model.ugc;

import com.meldeto.ui.Home.DynamicItem;

/**
 * A photo post (ugcType 1), as upload/mobile_pub_pic and the photo lists return it.
 */
public class PicModel extends UgcModel {

	private String picUrl = "";

	private String thumbUrl = "";

	private String desc = "";

	/** The album's gid. */
	private long album;

	@Override
	public void toDynamicItem(DynamicItem di) {
		if (di != null) {
			super.toDynamicItem(di);
			di.setLargePicUrl(picUrl);
			di.setThumbPicUrl(thumbUrl);
			di.setDynamicText(desc);
			di.setAlbumId(album);
		}
	}
}
