/*
 * A ListView with a pull-to-refresh header and a load-more footer. init inflates both, measures
 * the header and hides its pull area behind a negative top padding. While the list sits at its
 * top, onTouchEvent moves the header through the four states in mState. After each change,
 * changeHeaderViewByState updates the arrow, progress bar, tip text and padding. Releasing in
 * RELEASE_TO_REFRESH calls the refresh listener, and the caller then calls onHeadRefreshComplete
 * to collapse the header. The footer is shown by setShowFooterView and loads more on a click or
 * when scrolling stops at the end. onFooterRefreshComplete hides its progress bar and keeps the
 * footer only while hasMore is true.
 */
package com.meldeto.ui.Home;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;
import android.widget.AbsListView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.meldeto.R;
import com.meldeto.ui.activity.letter.IOnRefreshListener;
import com.meldeto.util.CwLog;

import java.text.DateFormat;
import java.util.Date;

public class DynamicListView extends ListView implements AbsListView.OnScrollListener {

	private final boolean isLog = true;
	private final String LOGTAG = "[DynamicListView]";

	private ViewGroup mHeadView;
	private ViewGroup mPullHeadViewArea;
	private ViewGroup mTaInfoArea;

	private ViewGroup mDatingTipArea;

	private ImageView mArrowImageView;
	private ProgressBar mHeadProgressBar;
	private TextView mTipsTextView;
	private TextView mLastUpdateTextView;
	private LayoutInflater mInflater;
	private Context mContext;

	private RelativeLayout mFooterView;
	private ProgressBar mFooterPb;
	private IOnRefreshListener mFooterRefreshListener;

	private OnScrollListener mOnScrollListener;

	private RotateAnimation mAnimation;
	private RotateAnimation mReverseAnimation;

	private int mHeadContentWidth;
	private int mHeadContentHeight;
	/**
	 * True once mStartY holds the Y of the current gesture. Set on DOWN or the first MOVE at the
	 * top of the list, and cleared on UP.
	 */
	private boolean mIsRecored;
	private int mStartY;
	/**
	 * Updated from onScroll. The pull gesture is handled only while this is 0, meaning the header
	 * row is the first visible item.
	 */
	private int mFirstItemIndex;

	/**
	 * Set when the header enters RELEASE_TO_REFRESH, so a later drop back to PULL_TO_REFRESH plays
	 * the reverse arrow animation.
	 */
	private boolean mIsBack;

	public final static int RELEASE_TO_REFRESH = 0;
	public final static int PULL_TO_REFRESH = 1;
	public final static int REFRESHING = 2;
	public final static int DONE = 3;
	/**
	 * The header starts hidden, matching the negative padding set in init.
	 */
	private int mState = DONE;

	private IOnRefreshListener mRefreshListener;

	public DynamicListView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}
	
	/**
	 * Any exception is only logged, so a failed inflate or lookup leaves the later fields null.
	 */
	private void init(final Context context) {
		try {
			mContext = context;

			mInflater = LayoutInflater.from(context);
			mHeadView = (ViewGroup) mInflater.inflate(
					R.layout.dynamic_head_view, null);
			mPullHeadViewArea = (ViewGroup) mHeadView
					.findViewById(R.id.dynamic_pull_head_view);
			mTaInfoArea = (ViewGroup) mHeadView
					.findViewById(R.id.home_tainfo_rl);

			mDatingTipArea = (ViewGroup) mHeadView
					.findViewById(R.id.home_dating_tip_ll);

			mArrowImageView = (ImageView) mPullHeadViewArea
					.findViewById(R.id.head_arrowImageView);

			mArrowImageView.setMinimumWidth(50);
			mArrowImageView.setMinimumHeight(50);
			mHeadProgressBar = (ProgressBar) mPullHeadViewArea
					.findViewById(R.id.head_progressBar);
			mTipsTextView = (TextView) mPullHeadViewArea
					.findViewById(R.id.listview_head_tips);
			mLastUpdateTextView = (TextView) mPullHeadViewArea
					.findViewById(R.id.listview_head_lastupdate);

			// The header is not laid out yet, so it is measured by hand before getMeasuredHeight
			// can return a real value.
			measureView(mPullHeadViewArea);

			measureView(mTaInfoArea);

			measureView(mDatingTipArea);

			measureView(mLastUpdateTextView);
			measureView(mTipsTextView);
			measureView(mArrowImageView);

			measureView(mHeadView);
			// Only the pull area's height is used, so the negative padding hides that area and
			// leaves the rest of the header in view.
			mHeadContentHeight = mPullHeadViewArea.getMeasuredHeight();
			mHeadContentWidth = mPullHeadViewArea.getMeasuredWidth();

			// Hide the pull-to-refresh area above the top edge
			mHeadView.setPadding(0, mHeadContentHeight * -1, 0, 0);
			mHeadView.invalidate();
			addHeaderView(mHeadView);
			setOnScrollListener(this);

			// Flips the arrow 180 degrees about its centre in 300 ms. fillAfter keeps it flipped
			// until clearAnimation runs; the reverse turn takes 500 ms.
			mAnimation = new RotateAnimation(0, -180,
					RotateAnimation.RELATIVE_TO_SELF, 0.5f,
					RotateAnimation.RELATIVE_TO_SELF, 0.5f);
			mAnimation.setInterpolator(new LinearInterpolator());
			mAnimation.setDuration(300);
			mAnimation.setFillAfter(true);

			mReverseAnimation = new RotateAnimation(-180, 0,
					RotateAnimation.RELATIVE_TO_SELF, 0.5f,
					RotateAnimation.RELATIVE_TO_SELF, 0.5f);
			mReverseAnimation.setInterpolator(new LinearInterpolator());
			mReverseAnimation.setDuration(500);
			mReverseAnimation.setFillAfter(true);

			//add footer
			mFooterView = (RelativeLayout)mInflater.inflate(
					R.layout.list_view_footer, null);
			mFooterPb = (ProgressBar)mFooterView.findViewById(R.id.listview_footer_pb);

			// The footer and its progress bar start hidden until setShowFooterView turns the
			// footer on.
			mFooterPb.setVisibility(View.GONE);
			addFooterView(mFooterView);
			mFooterView.setVisibility(View.GONE);
		} catch (Exception e) {
			CwLog.e(e);
		}
	}

	public ViewGroup getPullHeadArea() {
		return mPullHeadViewArea;
	}

	public ViewGroup getTaInfoArea() {
		return mTaInfoArea;
	}

	public ViewGroup getDatingTipsArea() {
		return mDatingTipArea;
	}

	public ViewGroup getHeadView() {
		return mHeadView;
	}

	/**
	 * The footer is shown only when isShow is true and a listener is given. In the else branch the
	 * footer is hidden, but a listener from an earlier call stays stored.
	 */
	public void setShowFooterView(boolean isShow, IOnRefreshListener refreshListener) {
		if(isShow == true && refreshListener != null){
			mFooterView.setVisibility(View.VISIBLE);
			mFooterRefreshListener = refreshListener;
			mFooterView.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {
					mFooterPb.setVisibility(View.VISIBLE);
					mFooterRefreshListener.onRefresh();
				}
			});
		}else{
			mFooterView.setVisibility(View.GONE);
		}
	}

	/**
	 * The progress bar is shown even when no footer listener has been set.
	 */
	public void refreshFooter(){
		mFooterPb.setVisibility(View.VISIBLE);
		if(mFooterRefreshListener != null){
			mFooterRefreshListener.onRefresh();
		}
	}

	/**
	 * Called by the owner after a footer load. hasMore decides whether the footer stays for
	 * another load, and the progress bar is hidden either way.
	 */
	public void onFooterRefreshComplete(boolean hasMore){
		try {
			if(!hasMore){
				mFooterView.setVisibility(View.GONE);
			}else{
				mFooterView.setVisibility(View.VISIBLE);
			}
			
			mFooterPb.setVisibility(View.GONE);
			mFooterView.invalidate();
		} catch (Exception e) {
			CwLog.e(e);
		}
	}

	/**
	 * 通知父布局，它的子布局占据的宽和高
	 * 
	 * @param child
	 */
	private void measureView(View child) {
		// A layout height above 0, such as 48, is measured EXACTLY at 48. WRAP_CONTENT or
		// FILL_PARENT are negative values, so they fall to UNSPECIFIED and the view takes its
		// natural height. Width is measured against a parent spec of 0.
		try {
			ViewGroup.LayoutParams p = child.getLayoutParams();
			if (p == null) {
				p = new ViewGroup.LayoutParams(
						ViewGroup.LayoutParams.FILL_PARENT,
						ViewGroup.LayoutParams.WRAP_CONTENT);
			}

			int childWidthSpec = ViewGroup.getChildMeasureSpec(0, 0, p.width);
			int lpHeight = p.height;
			int childHeightSpec;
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
		// Kept for onTouchEvent before the call is passed on to the optional outside listener.
		mFirstItemIndex = firstVisibleItem;
		if (mOnScrollListener != null) {
			mOnScrollListener.onScroll(view, firstVisibleItem, visibleItemCount, totalItemCount);
		}
	}

	/**
	 * Only one outside listener is kept, and a second call replaces the first.
	 */
	public void addOnScrollListener(OnScrollListener onScrollLitener) {
		mOnScrollListener = onScrollLitener;
	}

	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {

		switch (scrollState) {
		case OnScrollListener.SCROLL_STATE_IDLE:
			try {
				// When scrolling stops at the bottom of the list,
				// load more items through the footer
				CwLog.d(isLog, "Home", "scroll_state: idle lastPosition: " + view.getLastVisiblePosition() + " lastView:" + (view.getCount() - 2));
				// getCount includes the header and footer rows. With 10 items the count is 12, so
				// a last visible position of 10 (the last item) or 11 (the footer) starts a load.
				if (view.getLastVisiblePosition() == (view.getCount() - 2)
						|| (view.getLastVisiblePosition() > (view.getCount() - 2))) {
					// A hidden footer, for example after onFooterRefreshComplete(false), blocks
					// further loads.
					if (mFooterView.getVisibility() == View.VISIBLE) {
						// 检测更多的资讯
						((DynamicListView) view).refreshFooter();
					}
				}
			} catch (Exception e) {
				CwLog.e(e);
			}
			break;
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {

		// Away from the top, the pull state is left as it is, and only UP clears the recorded
		// start.
		if (mFirstItemIndex == 0) {
			switch (event.getAction()) {
			case MotionEvent.ACTION_DOWN:
				if (mFirstItemIndex == 0 && !mIsRecored) {
					mStartY = (int) event.getY();
					mIsRecored = true;
					CwLog.d(isLog, LOGTAG, "按下时的位置：mStartY=" + mStartY);
				}//head refresh
				break;
			case MotionEvent.ACTION_UP:
				// While REFRESHING, UP changes nothing and both flags stay set.
				if (mState != REFRESHING) {
					if (mState == DONE) {
						CwLog.d(isLog, LOGTAG, "什么都不做");
					} else if (mState == PULL_TO_REFRESH) {
						mState = DONE;
						changeHeaderViewByState();
						CwLog.d(isLog, LOGTAG, "由下拉刷新状态到刷新完成状态");
					} else if (mState == RELEASE_TO_REFRESH) {
						mState = REFRESHING;
						changeHeaderViewByState();
						onHeadRefresh();// 调用外部接口获取数据并刷新，Listview
					}
					mIsRecored = false;
					mIsBack = false;
				}
				break;
			case MotionEvent.ACTION_MOVE:
				int tempY = (int) event.getY();
				if (!mIsRecored && mFirstItemIndex == 0) {
					mIsRecored = true;
					mStartY = tempY;
				}
				CwLog.d(isLog, LOGTAG, "ACTION_MOVE: mStartY ="+mStartY+",tempY="+tempY);

				// The drag is scaled by a third and offset by the pull area's height. With a
				// height of 90 and a drag of 240: 80 - 90 = -10. That is at or above the threshold
				// of -90/5 = -18, so the header counts as pulled far enough.
				int padding = (tempY - mStartY) / 3 - mHeadContentHeight;

				if (mState != REFRESHING && mIsRecored) {
					// 可以松手去刷新了
					//When the state is RELEASE_TO_REFRESH
					if (mState == RELEASE_TO_REFRESH) {
						//Pulled back up too far
						//Back to PULL_TO_REFRESH state
						if (padding < (-1 * mHeadContentHeight) / 5
								&& tempY - mStartY > 0) {
							mState = PULL_TO_REFRESH;
							changeHeaderViewByState();
						}
					}
					// 上推到顶了
					else if (tempY - mStartY <= 0) {
						mState = DONE;
						changeHeaderViewByState();
					}
				}

				// 还没有到达显示松开刷新的时候,PULL_To_REFRESH状态
				if (mState == PULL_TO_REFRESH) {
					// 下拉到可以进入RELEASE_TO_REFRESH的状态
					if (padding >= (-1 * mHeadContentHeight) / 5) {
						CwLog.d(isLog, "[-----]", "aaa: "+padding+"---"+mHeadContentHeight);
						mState = RELEASE_TO_REFRESH;
						mIsBack = true;
						changeHeaderViewByState();
					}
				}
				// 上推到顶了
				else if (tempY - mStartY <= 0) {
					mState = DONE;
					changeHeaderViewByState();
				}

				// done状态下
				if (mState == DONE && tempY - mStartY > 0) {
					mState = PULL_TO_REFRESH;
					changeHeaderViewByState();
				}
				if (mState == PULL_TO_REFRESH) {
					//Vertical drop-down list
					mHeadView.setPadding(0, padding, 0 , 0);
					mHeadView.invalidate();
				}

				// 更新headView的size
				if (mState == RELEASE_TO_REFRESH) {
					// In the release state the header moves a fifth as far as the finger. With a
					// height of 90 and a drag of 240: -18 + 48 = 30. That is positive, so the
					// padding applied is 30/15 = 2.
					padding = (-1 * mHeadContentHeight) / 5 + (tempY - mStartY) / 5;
					if (padding < 0)
						mHeadView.setPadding(0, padding, 0, 0);
					else
						mHeadView.setPadding(0, padding/15, 0, 0);
					mHeadView.invalidate();
				}
				break;
			}
			return super.onTouchEvent(event);
		} else {
			if (event.getAction() == MotionEvent.ACTION_UP) {
				mIsRecored = false;
			}
			return super.onTouchEvent(event);
		}
	}

	public View GetFootView(){
		return mFooterView;
	}

	// 当状态改变的时候，调用该方法，以更新界面
	public void changeHeaderViewByState() {
		CwLog.d(isLog, LOGTAG, "changeHeaderViewByState():mState="+mState);
		switch (mState) {
		case RELEASE_TO_REFRESH:
			mArrowImageView.setVisibility(View.VISIBLE);
			mHeadProgressBar.setVisibility(View.GONE);
			mTipsTextView.setVisibility(View.VISIBLE);
			mArrowImageView.clearAnimation();
			mArrowImageView.startAnimation(mAnimation);

			mTipsTextView.setText(mContext.getResources().getString(
					R.string.release_to_refresh));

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

				mTipsTextView.setText(mContext.getResources().getString(
						R.string.pull_to_refresh));
			} else {
				mTipsTextView.setText(mContext.getResources().getString(
						R.string.pull_to_refresh));
			}

			break;

		case REFRESHING:
			// Padding 0 shows the whole pull area while loading.
			mHeadView.setPadding(0, 0, 0, 0);
			mHeadView.invalidate();

			mHeadProgressBar.setVisibility(View.VISIBLE);
			mArrowImageView.clearAnimation();
			mArrowImageView.setVisibility(View.GONE);
			mTipsTextView.setText(mContext.getResources().getString(
					R.string.refreshing));
			break;
		case DONE:
			// Hides the pull area again. clearAnimation drops the flipped pose kept by fillAfter,
			// and the arrow image is reset.
			mHeadView.setPadding(0, mHeadContentHeight * -1, 0, 0);//head_contentheight
			mHeadView.invalidate();

			mHeadProgressBar.setVisibility(View.GONE);
			mArrowImageView.clearAnimation();
			mArrowImageView.setImageResource(R.drawable.ic_pulltorefresh_arrow);
			mTipsTextView.setText(mContext.getResources().getString(
					R.string.pull_to_refresh));
			
			break;
		}
	}

	/**
	 * Changes only the state field. The header views update only when changeHeaderViewByState
	 * runs.
	 */
	public void setHeadStatus(int status) {
		this.mState = status;
	}

	public void setOnRefreshListener(IOnRefreshListener refreshListener) {
		mRefreshListener = refreshListener;
	}

	/**
	 * If the list has scrolled away from its first row, no listener is called, and the header
	 * stays REFRESHING until onHeadRefreshComplete.
	 */
	public void onHeadRefresh() {
		if (mRefreshListener != null && getFirstVisiblePosition() == 0) {
			mRefreshListener.onRefresh();
		}
	}

	/**
	 * Stamps the update time as a medium date with a short time, then collapses the header through
	 * the DONE branch.
	 */
	public void onHeadRefreshComplete() {
		mState = DONE;
		DateFormat df = DateFormat.getDateTimeInstance(DateFormat.MEDIUM, DateFormat.SHORT);
		mLastUpdateTextView.setText(mContext.getResources().getString(
				R.string.latest_update)
				+ df.format(new Date()));
		changeHeaderViewByState();
	}

	static class HeadLayoutParams {
		public static final int HeadHeight = 300;
	}
}
