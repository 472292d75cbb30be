package com.meldeto.model.ugc;

import com.meldeto.ui.Home.DynamicComment;

import java.util.Date;

/**
 * A comment as the server sends it (comment/lists, comment/publish, firstAndLastComments).
 */
public class Comment {

	/** Comment id. */
	private long id;

	/** The commented post's gid. */
	private long gid;

	/** The author's uid. */
	private long uid;

	private String comment;

	private Date addTime;

	/**
	 * Copies the server fields into a local comment; its state is left as it is. The time is in
	 * seconds.
	 */
	public void toDynamicComment(DynamicComment dc) {
		dc.setCommentId(id);
		dc.setDynamicId(gid);
		dc.setPostId(String.valueOf(uid));
		dc.setContent(comment);
		if (addTime != null) {
			dc.setUpdateTime(addTime.getTime() / 1000);
		}
	}
}
