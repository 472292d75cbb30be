package com.meldeto.ui;

import android.content.Context;
import android.util.AttributeSet;

/**
 * The Space of the menu and of the home page.
 */
public class HomeSpace extends Space {
	public HomeSpace(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
}
