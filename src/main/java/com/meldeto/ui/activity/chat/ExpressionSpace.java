/*
 * onMeasure makes every child exactly as wide as this view and takes the tallest child's height.
 * onLayout then places child i at x = i × width, so page i is in view when scrollX is i × width.
 * Once a drag passes the touch slop, the gesture is taken from the children and followed with
 * scrollBy. On release, snapToScreen animates to a page through the Scroller, and computeScroll
 * moves the view one step per frame. mCurScreen is the page index shared by layout, touch handling
 * and the listener.
 */
package com.meldeto.ui.activity.chat;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.Scroller;

/**
 * Lays its child pages side by side, one screen wide each. A horizontal swipe moves to the
 * neighbouring page; the listener is told the new page index.
 */
public class ExpressionSpace extends ViewGroup {

	public interface IscreenChangeListener {
		void onScreenChanged(int currentScreen);
	}

	private final Scroller mScroller;
	private final int mTouchSlop;
	private IscreenChangeListener mListener;
	/**
	 * Only snapToScreen changes this, and it clamps the value to between 0 and the last child's
	 * index.
	 */
	private int mCurScreen = 0;
	/**
	 * mDownX is where the gesture began and gives the total swipe distance; mLastX is the previous
	 * move's x and gives the step for each scrollBy.
	 */
	private float mDownX;
	private float mLastX;

	public ExpressionSpace(Context context, AttributeSet attrs) {
		super(context, attrs);
		mScroller = new Scroller(context);
		mTouchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
	}

	public void setOnScreenChangeListener(IscreenChangeListener listener) {
		mListener = listener;
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		int width = MeasureSpec.getSize(widthMeasureSpec);
		int height = 0;
		for (int i = 0; i < getChildCount(); i++) {
			View child = getChildAt(i);
			child.measure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY), heightMeasureSpec);
			height = Math.max(height, child.getMeasuredHeight());
		}
		// resolveSize keeps the tallest child's height unless the parent's spec caps it or fixes
		// it.
		setMeasuredDimension(width, resolveSize(height, heightMeasureSpec));
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		int width = r - l;
		for (int i = 0; i < getChildCount(); i++) {
			View child = getChildAt(i);
			child.layout(i * width, 0, (i + 1) * width, child.getMeasuredHeight());
		}
		// After a size change, the offset is recomputed for the current page, so the same page
		// stays in view; for example, page 2 at a width of 480 gives scrollX 960.
		if (changed) {
			scrollTo(mCurScreen * width, 0);
		}
	}

	@Override
	public void computeScroll() {
		if (mScroller.computeScrollOffset()) {
			scrollTo(mScroller.getCurrX(), 0);
			postInvalidate();
		}
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		// The pages' grids get taps; a horizontal move past the touch slop becomes a swipe.
		switch (ev.getAction()) {
		case MotionEvent.ACTION_DOWN:
			// The down position is stored here as well, because onTouchEvent does not see the DOWN
			// event when a child takes it.
			mDownX = ev.getX();
			mLastX = mDownX;
			break;
		case MotionEvent.ACTION_MOVE:
			// Returning true takes the rest of the gesture, so the following MOVE and UP events go
			// to onTouchEvent.
			return Math.abs(ev.getX() - mDownX) > mTouchSlop;
		}
		return false;
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		switch (ev.getAction()) {
		case MotionEvent.ACTION_DOWN:
			mDownX = ev.getX();
			mLastX = mDownX;
			break;
		case MotionEvent.ACTION_MOVE:
			// If the finger moves 10 px to the left, mLastX minus x is 10, and the content scrolls
			// 10 px right, toward the next page.
			scrollBy((int) (mLastX - ev.getX()), 0);
			mLastX = ev.getX();
			break;
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
			// A swipe of a quarter page or more turns the page; a shorter one springs back.
			float dx = ev.getX() - mDownX;
			int target = mCurScreen;
			// The threshold uses integer division: at a width of 480 it is 120, so a dx of -150
			// moves to the next page and a dx of 100 stays on this one.
			if (dx <= -getWidth() / 4) {
				target++;
			} else if (dx >= getWidth() / 4) {
				target--;
			}
			snapToScreen(target);
			break;
		}
		return true;
	}

	private void snapToScreen(int screen) {
		// With no children, min gives -1 and max lifts it back to 0.
		screen = Math.max(0, Math.min(screen, getChildCount() - 1));
		int dx = screen * getWidth() - getScrollX();
		// The duration in milliseconds equals the distance in pixels, so a 480 px snap takes 480
		// ms.
		mScroller.startScroll(getScrollX(), 0, dx, 0, Math.abs(dx));
		invalidate();
		// The listener is told only when the page really changes, not when a swipe springs back.
		if (screen != mCurScreen) {
			mCurScreen = screen;
			if (mListener != null) {
				mListener.onScreenChanged(mCurScreen);
			}
		}
	}
}
