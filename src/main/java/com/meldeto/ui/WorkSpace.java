package com.meldeto.ui;

import android.content.Context;
import android.util.AttributeSet;

/**
 * The Space of the setting, letter, album, calendar and plan pages.
 */
public class WorkSpace extends Space {
	public WorkSpace(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
}
