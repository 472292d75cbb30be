package com.meldeto.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.LinearLayout;

/**
 * The home page's left panel (leftPanel1). Home only looks it up; the opening and closing is done
 * by HomeControlAnimArea.
 */
public class Panel extends LinearLayout {
	public Panel(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
}
