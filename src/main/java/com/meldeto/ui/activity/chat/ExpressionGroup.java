/*
 * Builds a five-page expression panel inside a given container. Each page of the ExpressionSpace
 * holds its own GridView, which is handed to an Expression with a page index from 0 to 4 and the
 * shared callback. The ExpressionSpace reports page changes to a listener that highlights the
 * matching one of five indicator images. show and hide toggle the container's visibility, and
 * destroy releases the callback and each Expression.
 */
package com.meldeto.ui.activity.chat;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.ImageView;

import com.meldeto.R;
import com.meldeto.util.CwLog;

public class ExpressionGroup {
	private Activity mContext;
	private Expression.IExpCallBack mCallBack;
	private GridView mGridView0;
	private GridView mGridView1;
	private GridView mGridView2;
	private GridView mGridView3;
	private GridView mGridView4;
	private ViewGroup mParentViewGroup;
	private ViewGroup mExpVg0;
	private ViewGroup mExpVg1;
	private ViewGroup mExpVg2;
	private ViewGroup mExpVg3;
	private ViewGroup mExpVg4;
	private ExpressionSpace mExpressionSpace;

	private Expression mExpression0;
	private Expression mExpression1;
	private Expression mExpression2;
	private Expression mExpression3;
	private Expression mExpression4;

	private ImageView mIndicatorTv0;
	private ImageView mIndicatorTv1;
	private ImageView mIndicatorTv2;
	private ImageView mIndicatorTv3;
	private ImageView mIndicatorTv4;

	/**
	 * Resets all five indicators to the plain drawable, then marks only the current page; a page
	 * number outside 0 to 4 leaves none marked.
	 */
	private ExpressionSpace.IscreenChangeListener mScreenChangeListener = new ExpressionSpace.IscreenChangeListener() {

		@Override
		public void onScreenChanged(int currentScreen) {
			mIndicatorTv0.setImageResource(R.drawable.pop_button_001);
			mIndicatorTv1.setImageResource(R.drawable.pop_button_001);
			mIndicatorTv2.setImageResource(R.drawable.pop_button_001);
			mIndicatorTv3.setImageResource(R.drawable.pop_button_001);
			mIndicatorTv4.setImageResource(R.drawable.pop_button_001);
			switch (currentScreen) {
			case 0:
				mIndicatorTv0.setImageResource(R.drawable.pop_button_001_2);
				break;
			case 1:
				mIndicatorTv1.setImageResource(R.drawable.pop_button_001_2);
				break;
			case 2:
				mIndicatorTv2.setImageResource(R.drawable.pop_button_001_2);
				break;
			case 3:
				mIndicatorTv3.setImageResource(R.drawable.pop_button_001_2);
				break;
			case 4:
				mIndicatorTv4.setImageResource(R.drawable.pop_button_001_2);
				break;
			}
		}
	};

	/**
	 * With any null argument it logs and returns early, leaving every field null; show and hide
	 * need a group built past this check, since only destroy catches exceptions.
	 */
	public ExpressionGroup(Activity context, ViewGroup parentView,
			Expression.IExpCallBack iCallBack) {
		try {
			if (context == null || parentView == null || iCallBack == null) {
				CwLog.e(new Exception("the parameters contains null"));
				return;
			}
			mContext = context;
			mParentViewGroup = parentView;
			mCallBack = iCallBack;

			mExpressionSpace = (ExpressionSpace) parentView
					.findViewById(R.id.expression_space);
			mExpressionSpace.setOnScreenChangeListener(mScreenChangeListener);
			mExpVg0 = (ViewGroup) mExpressionSpace
					.findViewById(R.id.expression_space1);
			mExpVg1 = (ViewGroup) mExpressionSpace
					.findViewById(R.id.expression_space2);
			mExpVg2 = (ViewGroup) mExpressionSpace
					.findViewById(R.id.expression_space3);
			mExpVg3 = (ViewGroup) mExpressionSpace
					.findViewById(R.id.expression_space4);
			mExpVg4 = (ViewGroup) mExpressionSpace
					.findViewById(R.id.expression_space5);
			// Each page container has its own child with the same grid id, so each lookup is
			// scoped to that container; a search from the whole panel would return the first match
			// for all five pages.
			mGridView0 = (GridView) mExpVg0.findViewById(R.id.Expression_GridView);
			mGridView1 = (GridView) mExpVg1.findViewById(R.id.Expression_GridView);
			mGridView2 = (GridView) mExpVg2.findViewById(R.id.Expression_GridView);
			mGridView3 = (GridView) mExpVg3.findViewById(R.id.Expression_GridView);
			mGridView4 = (GridView) mExpVg4.findViewById(R.id.Expression_GridView);
			mIndicatorTv0 = (ImageView) parentView
					.findViewById(R.id.expression_indicator0);
			mIndicatorTv1 = (ImageView) parentView
					.findViewById(R.id.expression_indicator1);
			mIndicatorTv2 = (ImageView) parentView
					.findViewById(R.id.expression_indicator2);
			mIndicatorTv3 = (ImageView) parentView
					.findViewById(R.id.expression_indicator3);
			mIndicatorTv4 = (ImageView) parentView
					.findViewById(R.id.expression_indicator4);

			// The page index is passed to Expression, and all five pages share one callback.
			mExpression0 = new Expression(mContext, mGridView0, mCallBack, 0);
			mExpression1 = new Expression(mContext, mGridView1, mCallBack, 1);
			mExpression2 = new Expression(mContext, mGridView2, mCallBack, 2);
			mExpression3 = new Expression(mContext, mGridView3, mCallBack, 3);
			mExpression4 = new Expression(mContext, mGridView4, mCallBack, 4);
		} catch (Exception e) {
			CwLog.e(e);
		}
	}

	public void show() {
		mParentViewGroup.setVisibility(View.VISIBLE);
	}

	public void hide() {
		mParentViewGroup.setVisibility(View.GONE);

	}

	/**
	 * One Expression that throws stops the rest from being destroyed, because a single catch
	 * covers the whole sequence.
	 */
	public void destroy() {
		try {
			mContext = null;
			mCallBack = null;
			mExpression0.destroy();
			mExpression1.destroy();
			mExpression2.destroy();
			mExpression3.destroy();
			mExpression4.destroy();
		} catch (Exception e) {
			CwLog.e(e);
		}
	}
}
