/*
 * Builds the same panel layout as ExpressionGroup but with two pages, each driven by an
 * Expression2 over the first or second ExpressionRes2 set (15 and 12 entries). Taps on either grid
 * reach the supplied callback as bracketed codes, and page changes from the ExpressionSpace
 * highlight one of two indicators.
 */
package com.meldeto.ui.activity.chat;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.ImageView;

import com.meldeto.R;
import com.meldeto.util.CwLog;

public class ExpressionGroup2 {
    private Activity mContext;
    private Expression.IExpCallBack mCallBack;
    private GridView mGridView0;
    private GridView mGridView1;
    private ViewGroup mParentViewGroup;
    private ViewGroup mExpVg0;
    private ViewGroup mExpVg1;
    private ExpressionSpace mExpressionSpace;

    private Expression2 mExpression0;
    private Expression2 mExpression1;

    private ImageView mIndicatorTv0;
    private ImageView mIndicatorTv1;

    /**
     * Only screens 0 and 1 have an indicator; any other value leaves both unmarked.
     */
    private ExpressionSpace.IscreenChangeListener mScreenChangeListener = new ExpressionSpace.IscreenChangeListener() {

        @Override
        public void onScreenChanged(int currentScreen) {
            mIndicatorTv0.setImageResource(R.drawable.pop_button_001);
            mIndicatorTv1.setImageResource(R.drawable.pop_button_001);
            switch (currentScreen) {
            case 0:
                mIndicatorTv0.setImageResource(R.drawable.pop_button_001_2);
                break;
            case 1:
                mIndicatorTv1.setImageResource(R.drawable.pop_button_001_2);
                break;
            }
        }

    };

    /**
     * Null arguments are logged and the constructor returns early with every field null; show and
     * hide need a group built past this check.
     */
    public ExpressionGroup2(Activity context, ViewGroup parentView,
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
            // Lookups are scoped to each page container because both containers hold a child with
            // the same grid id.
            mGridView0 = (GridView) mExpVg0
                    .findViewById(R.id.Expression_GridView);
            mGridView1 = (GridView) mExpVg1
                    .findViewById(R.id.Expression_GridView);
            mIndicatorTv0 = (ImageView) parentView
                    .findViewById(R.id.expression_indicator0);
            mIndicatorTv1 = (ImageView) parentView
                    .findViewById(R.id.expression_indicator1);

            // Pages 0 and 1 select the two sets in Expression2.loadExpression, and each
            // Expression2 creates its own ResourceManager for cell bitmaps.
            mExpression0 = new Expression2(mContext, mGridView0, mCallBack, 0);
            mExpression1 = new Expression2(mContext, mGridView1, mCallBack, 1);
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
     * If the first Expression2 throws, the second is not destroyed; the exception is only logged.
     */
    public void destroy() {
        try {
            mContext = null;
            mCallBack = null;
            mExpression0.destroy();
            mExpression1.destroy();
        } catch (Exception e) {
            CwLog.e(e);
        }
    }
}
