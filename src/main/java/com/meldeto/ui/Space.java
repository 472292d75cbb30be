package com.meldeto.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.FrameLayout;

import com.meldeto.application.LayoutSettings;
import com.meldeto.ui.activity.MainScreen;

/**
 * A page container of MainScreen. snapOut slides it right until only SNAP_LEFT_WIDTH of it shows
 * beside the menu, snapOutAll puts it off the screen, snapIn slides it back. While the menu is
 * open, a touch on the part still showing closes the menu.
 */
public class Space extends FrameLayout {
	private static final long SNAP_DURATION = 300L;
	private MainScreen mMainScreen;
	private int mIndex;

	public Space(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setMainScreen(MainScreen mainScreen) {
		mMainScreen = mainScreen;
	}

	public void setIndex(int index) {
		mIndex = index;
	}

	public void snapIn() {
		slideTo(0);
	}

	public void snapOut() {
		LayoutSettings settings = LayoutSettings.getInstance(getContext());
		slideTo(settings.mScreenWidth - settings.getMenuLayoutParams().SNAP_LEFT_WIDTH);
	}

	/**
	 * Puts the space off the screen at once, ready to slide in over the menu.
	 */
	public void snapOutAll() {
		animate().cancel();
		setTranslationX(LayoutSettings.getInstance(getContext()).mScreenWidth);
	}

	private void slideTo(float x) {
		animate().translationX(x).setDuration(SNAP_DURATION);
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		if (ev.getAction() == MotionEvent.ACTION_DOWN && mMainScreen != null
				&& mMainScreen.snapCurrentSpaceInOnClick(mIndex)) {
			return true;
		}
		return super.onInterceptTouchEvent(ev);
	}
}
