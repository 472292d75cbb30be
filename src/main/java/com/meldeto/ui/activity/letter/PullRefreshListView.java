/*
 * A ListView with a pull-down refresh header and a tap-to-load footer. The header is hidden above
 * the list by a negative top padding equal to its measured height. While the first visible row is
 * row 0, touch moves grow that padding and move mState among DONE, PULL_TO_REFRESH and
 * RELEASE_TO_REFRESH. Lifting in RELEASE_TO_REFRESH enters REFRESHING and calls the refresh
 * listener. The caller then calls onHeadRefreshComplete to hide the header again. The footer stays
 * hidden until setShowFooterView gets a listener; a tap shows its spinner and calls that listener,
 * and onFooterRefreshComplete hides the spinner.
 */
package com.meldeto.ui.activity.letter;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;
import android.widget.AbsListView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.meldeto.R;
import com.meldeto.util.CwLog;

import java.util.Date;

/**
 * 下拉刷新的ListView，带有点击加载更多的尾部视图
 *
 */
public class PullRefreshListView extends ListView implements AbsListView.OnScrollListener {

	private final boolean isLog = true;
	private final String LOGTAG = "[PullRefreshListView]";

	/**
	 * Header states; they are not ordered. mState starts at DONE until a touch, setHeadStatus or
	 * onHeadRefreshComplete sets it.
	 */
	public static final int RELEASE_TO_REFRESH = 0;
	public static final int PULL_TO_REFRESH = 1;
	public static final int REFRESHING = 2;
	public static final int DONE = 3;

	private LinearLayout mHeadView;
	/**
	 * Index of the first visible row, kept by onScroll; pull handling in onTouchEvent runs only
	 * while it is 0.
	 */
	private int mFirstItemIndex;

	private RelativeLayout mFooterView;
	private TextView mFootTv;
	private ProgressBar mFooterPb;

	private ImageView mArrowImageView;
	private ProgressBar mHeadProgressBar;
	private TextView mTipsTextView;
	private TextView mLastUpdateTextView;

	private int mHeadContentWidth;
	/**
	 * Header height measured once in init; the hidden padding and every pull threshold are based
	 * on it.
	 */
	private int mHeadContentHeight;

	/**
	 * Touch Y where the current pull began; the pull distance is the current Y minus this.
	 */
	private int mStartY;
	private int mState = DONE;

	/**
	 * Set when the header enters RELEASE_TO_REFRESH through the PULL_TO_REFRESH branch of a move;
	 * the next PULL_TO_REFRESH render plays the reverse arrow rotation and clears it.
	 */
	private boolean mIsBack;
	/**
	 * Whether mStartY holds the start of the current gesture; cleared on lift, on cancel and in
	 * resetPull.
	 */
	private boolean mIsRecored;

	/**
	 * Turns the arrow to -180 degrees when the pull is far enough to release; mReverseAnimation
	 * turns it back to 0.
	 */
	private RotateAnimation mAnimation;
	private RotateAnimation mReverseAnimation;

	/**
	 * The view registers itself as its own scroll listener, so callers pass theirs to
	 * addOnScrollListener and get every event forwarded.
	 */
	private OnScrollListener mOnScrollListener;

	private IOnRefreshListener mRefreshListener;
	/**
	 * Called when the footer is tapped; kept apart from the header listener so both can be active.
	 */
	private IOnRefreshListener mFooterRefreshListener;

	private Context mContext;
	private LayoutInflater mInflater;

	public PullRefreshListView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}

	/**
	 * 初始化视图
	 * 
	 * @param context
	 */
	private void init(Context context) {
		// Any exception during setup is logged and swallowed, and views not yet assigned stay
		// null.
		try {
			mContext = context;
			mInflater = LayoutInflater.from(context);

			// 实例化ListView头部视图
			mHeadView = (LinearLayout) mInflater.inflate(
					R.layout.list_view_head, null);

			mArrowImageView = (ImageView) mHeadView
					.findViewById(R.id.head_arrowImageView);
			mArrowImageView.setMinimumWidth(50);
			mArrowImageView.setMinimumHeight(50);
			mHeadProgressBar = (ProgressBar) mHeadView
					.findViewById(R.id.head_progressBar);
			mTipsTextView = (TextView) mHeadView
					.findViewById(R.id.listview_head_tips);
			mLastUpdateTextView = (TextView) mHeadView
					.findViewById(R.id.listview_head_lastupdate);

			// The header is measured before any layout pass so that its height is known for the
			// hiding padding.
			measureView(mHeadView);

			mHeadContentHeight = mHeadView.getMeasuredHeight();
			mHeadContentWidth = mHeadView.getMeasuredWidth();

			// 设置ListView头部视图到顶部
			mHeadView.setPadding(0, -1 * mHeadContentHeight, 0, 0);
			mHeadView.invalidate();

			// The header is added during construction, before any adapter can be set.
			addHeaderView(mHeadView);

			// 设置ListView滚动监听器
			setOnScrollListener(this);

			// 滚动动画
			mAnimation = new RotateAnimation(0, -180f, Animation.RELATIVE_TO_SELF,
					0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
			mAnimation.setInterpolator(new LinearInterpolator());
			mAnimation.setDuration(300);
			// Fill-after keeps the arrow at its end angle once the rotation finishes.
			mAnimation.setFillAfter(true);

			mReverseAnimation = new RotateAnimation(-180f, 0,
					Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF,
					0.5f);
			mReverseAnimation.setInterpolator(new LinearInterpolator());
			mReverseAnimation.setDuration(500);
			mReverseAnimation.setFillAfter(true);

			// 实例化ListView尾部视图
			mFooterView = (RelativeLayout) mInflater.inflate(R.layout.list_view_footer, null);
			mFooterPb = (ProgressBar) mFooterView.findViewById(R.id.listview_footer_pb);
			mFooterPb.setVisibility(View.GONE);
			mFootTv = (TextView) mFooterView.findViewById(R.id.list_view_footer_tv);
			// The footer stays a row of the list but starts as GONE, so it takes no space until
			// setShowFooterView shows it.
			addFooterView(mFooterView);
			// 默认不显示
			mFooterView.setVisibility(View.GONE);

		} catch (Exception e) {
			CwLog.e(e);
		}
	}

	/**
	 * 设置尾部视图的文本：可以自定义刷新或加载的文本
	 * @param text
	 */
	public void setFootText(String text) {
		mFootTv.setText(text);
	}
	
	/**
	 * 设置尾部视图的文本：默认刷新文本
	 */
	public void setFootText() {
		mFootTv.setText(mContext.getResources().getString(
				R.string.footer_text_more));
	}

	/**
	 * 显示尾部视图
	 * @param isShow
	 * @param refreshListener
	 */
	public void setShowFooterView(boolean isShow,
			final IOnRefreshListener refreshListener) {
		// The footer is shown only when both the flag is true and a listener is given; any other
		// case hides the footer and its spinner.
		if (isShow && refreshListener != null) {
			setFootText();
			mFootTv.postInvalidate();
			mFooterView.setVisibility(View.VISIBLE);

			mFooterRefreshListener = refreshListener;

			// Each call replaces the click handler. A tap shows the spinner, which stays until
			// onFooterRefreshComplete hides it.
			mFooterView.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					mFooterPb.setVisibility(View.VISIBLE);
					mFooterRefreshListener.onRefresh();
				}
			});
		} else {
			mFooterPb.setVisibility(View.GONE);
			mFooterView.setVisibility(View.GONE);
			mFootTv.postInvalidate();
		}
	}
	
	/**
	 * 尾部视图完成刷新
	 */
	public void onFooterRefreshComplete(boolean hasNoMoreData) {
		try {
			// Both branches restore the default text. Only when more data remains is the footer
			// forced visible, so with true it keeps its current visibility.
			if (hasNoMoreData) {
				setFootText();
				mFootTv.postInvalidate();
			} else {
				setFootText();
				mFootTv.postInvalidate();
				mFooterView.setVisibility(View.VISIBLE);
			}

			mFooterPb.setVisibility(View.GONE);
	
		} catch (Exception e) {
			CwLog.e(e);
		}
	}

	/**
	 * 通知给出headView的宽度和高度
	 * @param child
	 */
	private void measureView(View child) {
		try {
			ViewGroup.LayoutParams p = child.getLayoutParams();
			// A view inflated with a null root has no layout params, so it falls back to full
			// width and content height.
			if (p == null) {
				p = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT,
						ViewGroup.LayoutParams.WRAP_CONTENT);
			}
	
			// A parent spec of 0 is UNSPECIFIED with size 0, so the width is not limited by a
			// parent.
			int childWidthSpec = ViewGroup.getChildMeasureSpec(0, 0 + 0, p.width);
			int lpHeight = p.height;
			int childHeightSpec;
			// A positive layout height is measured exactly. Any other value is measured
			// UNSPECIFIED, so the view reports its natural height.
			if (lpHeight > 0) {
				childHeightSpec = MeasureSpec.makeMeasureSpec(lpHeight,
						MeasureSpec.EXACTLY);
			} else {
				childHeightSpec = MeasureSpec.makeMeasureSpec(0,
						MeasureSpec.UNSPECIFIED);
			}
			child.measure(childWidthSpec, childHeightSpec);

		} catch (Exception e) {
			CwLog.e(e);
		}
	}

	@Override
	public void onScroll(AbsListView view, int firstVisibleItem,
			int visibleItemCount, int totalItemCount) {
		// Recorded here so that onTouchEvent can tell whether the list is at its top.
		mFirstItemIndex = firstVisibleItem;

		if (mOnScrollListener != null) {
			mOnScrollListener.onScroll(view, firstVisibleItem, visibleItemCount,
					totalItemCount);
		}
	}

	public void addOnScrollListener(OnScrollListener scrollListener) {
		this.mOnScrollListener = scrollListener;
	}

	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {
		if (mOnScrollListener != null) {
			mOnScrollListener.onScrollStateChanged(view, scrollState);
		}
	}

	/**
	 * Does nothing while REFRESHING, so a running refresh keeps its header. Otherwise it returns
	 * to DONE, redrawing only if the state changed, and clears the gesture data.
	 */
	private void resetPull() {
		if (mState != REFRESHING) {
			if (mState != DONE) {
				mState = DONE;
				changeHeaderViewByState();
			}
			mStartY = 0;
			mIsRecored = false;
			mIsBack = false;
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// Starts as true, so when an exception is logged the event is still reported as consumed.
		boolean result = true;
		try {
			// Away from the top, events go straight to super; only a lift or cancel resets the pull.
			if (mFirstItemIndex == 0) {
				int tempY = 0;
				switch (event.getAction()) {
				case MotionEvent.ACTION_DOWN:
					// The start point is recorded only once per gesture.
					if (mFirstItemIndex == 0 && !mIsRecored) {
						mStartY = (int) event.getY();
						mIsRecored = true;
					}
					break;
				case MotionEvent.ACTION_MOVE:
					tempY = (int) event.getY();

					// If the down happened away from the top, the first move made at the top
					// becomes the start, so the distance counts from there.
					if (!mIsRecored && mFirstItemIndex == 0) {
						mIsRecored = true;
						mStartY = tempY;
					}

					// Example with a header height of 100: a distance of 95 from DONE or
					// PULL_TO_REFRESH reaches 0.9 × 100 = 90 and switches to RELEASE_TO_REFRESH.
					// From RELEASE_TO_REFRESH, a distance of 50 falls below 100 and returns to
					// PULL_TO_REFRESH.
					if (mState != REFRESHING && mIsRecored) {
						if (mState == RELEASE_TO_REFRESH) {

							if (((tempY - mStartY) < mHeadContentHeight)
									&& ((tempY - mStartY) > 0)) {
								mState = PULL_TO_REFRESH;
								changeHeaderViewByState();
							}

						}
						// 往上推回到了顶部
						else if ((tempY - mStartY) <= 0) {
							mState = DONE;
							changeHeaderViewByState();
						}
						// 下拉足够距离，可以松手去刷新了
						else if ((tempY - mStartY) >= (mHeadContentHeight * 0.9)) {
							mState = RELEASE_TO_REFRESH;
							changeHeaderViewByState();
						}
					}

					if (mState == PULL_TO_REFRESH) {

						// 可以松手去刷新了
						if ((tempY - mStartY) >= mHeadContentHeight
								&& mHeadContentHeight > 70) {
							mState = RELEASE_TO_REFRESH;
							mIsBack = true;
							changeHeaderViewByState();
						}
					}
					// 往上推回到了顶部
					else if ((tempY - mStartY) <= 0) {
						mState = DONE;
						changeHeaderViewByState();
					}

					// done状态下
					if (mState == DONE && (tempY - mStartY) > 0) {
						mState = PULL_TO_REFRESH;
						changeHeaderViewByState();
					}

					// 更新headView的size
					if (mState == PULL_TO_REFRESH) {
						// The header shows as much as has been pulled: with a height of 100 and a
						// distance of 40, the padding is -60 and 40 px are visible.
						mHeadView.setPadding(0, -1 * mHeadContentHeight
								+ (tempY - mStartY), 0, 0);
						mHeadView.invalidate();
					}

					// 更新headView的paddingTop
					if (mState == RELEASE_TO_REFRESH) {
						// Past the threshold the header slides down by a fifth of the overshoot:
						// with a height of 100 and a distance of 150, the padding is 10.
						mHeadView.setPadding(0, (tempY - mStartY - mHeadContentHeight) / 5, 0, 0);
						mHeadView.invalidate();
					}
					break;
				case MotionEvent.ACTION_UP:
					// On lift a partial pull collapses to DONE, and a release-ready pull becomes
					// REFRESHING and calls the listener. The gesture data is kept while
					// refreshing.
					if (mState != REFRESHING) {
						if (mState == PULL_TO_REFRESH) {
							mState = DONE;
							changeHeaderViewByState();
						}
						if (mState == RELEASE_TO_REFRESH) {
							mState = REFRESHING;
							changeHeaderViewByState();
							onHeadRefresh();
						}
						mStartY = 0;
						mIsRecored = false;
						mIsBack = false;
					}

					break;
				case MotionEvent.ACTION_CANCEL:
					resetPull();
					break;
				}
			} else if (event.getAction() == MotionEvent.ACTION_UP
					|| event.getAction() == MotionEvent.ACTION_CANCEL) {
				resetPull();
			}
			// The list still gets every event, so normal scrolling and item taps work alongside
			// the pull.
			result = super.onTouchEvent(event);
		} catch (Exception e) {
			CwLog.e(e);
		}

		return result;
	}

	/**
	 * 此方法是根据状态来更换箭头符号和文字.
	 */
	private void changeHeaderViewByState() {
		// Each state sets the arrow, spinner and tip text. REFRESHING and DONE also set the
		// padding, which shows the full header or hides it.
		switch (mState) {
		case RELEASE_TO_REFRESH:
			mArrowImageView.setVisibility(View.VISIBLE);
			mHeadProgressBar.setVisibility(View.GONE);
			mTipsTextView.setVisibility(View.VISIBLE);

			mArrowImageView.clearAnimation();
			mArrowImageView.startAnimation(mAnimation);

			mTipsTextView.setText(mContext.getResources().getString( R.string.listview_release_to_refresh));
			break;
		case PULL_TO_REFRESH:
			mHeadProgressBar.setVisibility(View.GONE);
			mTipsTextView.setVisibility(View.VISIBLE);
			mArrowImageView.clearAnimation();
			mArrowImageView.setVisibility(View.VISIBLE);
			// 是由RELEASE_To_REFRESH状态转变来的
			if (mIsBack) {
				mIsBack = false;
				mArrowImageView.clearAnimation();
				mArrowImageView.startAnimation(mReverseAnimation);
				mTipsTextView.setText(mContext.getResources().getString( R.string.listview_pull_to_refresh));
			} else {
				mTipsTextView.setText(mContext.getResources().getString( R.string.listview_pull_to_refresh));
			}
			break;

		case REFRESHING:
			// A zero padding keeps the whole header visible while the refresh runs.
			mHeadView.setPadding(0, 0, 0, 0);
			mHeadView.invalidate();

			mHeadProgressBar.setVisibility(View.VISIBLE);
			mArrowImageView.clearAnimation();
			mArrowImageView.setVisibility(View.GONE);
			mTipsTextView.setText(mContext.getResources().getString( R.string.listview_refreshing));
			break;
		case DONE:
			mHeadView.setPadding(0, -1 * mHeadContentHeight, 0, 0);
			mHeadView.invalidate();

			mHeadProgressBar.setVisibility(View.GONE);
			mArrowImageView.clearAnimation();
			// The arrow image is set again so that the next pull starts from it.
			mArrowImageView.setImageResource(R.drawable.ic_pulltorefresh_arrow);
			mTipsTextView.setText(mContext.getResources().getString( R.string.listview_pull_to_refresh));
			break;
		}
	}

	public void setOnRefreshListener(IOnRefreshListener refreshListener) {
		this.mRefreshListener = refreshListener;
	}
	
	/**
	 * 头部刷新事件触发
	 */
	public void onHeadRefresh() {
		if (mRefreshListener != null) {
			mRefreshListener.onRefresh();
		}
	}
	
	/**
	 * 设置头部视图状态
	 */
	public void setHeadStatus(int status) {
		// Any status value is applied, and the refresh listener is called whatever the status is.
		// For example, REFRESHING shows the spinner and starts a refresh from code.
		this.mState = status;
		changeHeaderViewByState();
		
		scrollTo(0, 0);
		invalidate();
		
		onHeadRefresh();
	}

	/**
	 * 头部视图刷新完成
	 */
	public void onHeadRefreshComplete() {
		// Without this call the state stays REFRESHING, and touches can never start a new pull.
		// The time is shown in the device's locale format.
		mState = DONE;
		mLastUpdateTextView.setText(mContext.getResources().getString(
				R.string.listview_latest_update)
				+ new Date().toLocaleString());
		changeHeaderViewByState();
	}
	
	/**
	 * 修复视图位置：恢复初始状态
	 */
	public void fixHead() {
		// Only the padding is reset; mState keeps its value.
		mHeadView.setPadding(0, -1 * mHeadContentHeight, 0, 0);
		mHeadView.invalidate();
	}
	
	/**
	 * 获得尾部视图
	 */
	public RelativeLayout getFootView() {
		return this.mFooterView;
	}
}
