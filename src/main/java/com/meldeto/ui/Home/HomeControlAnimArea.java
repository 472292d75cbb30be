/*
 * Runs the fan-out menu of the home screen's control corner: a switch button in the bottom-left
 * corner opens and closes four action buttons. The constructor works out each button's offset on a
 * quarter circle whose radius is half the screen width. It then builds the layout params and the
 * open and close AnimationSets, all indexed the same way as mViews. A click on the switch plays
 * the open animation, or queues a close event through MainScreen. When each animation ends, its
 * listener moves the button to its spread-out layout or hides it, and a flag set only by the
 * switch's animations blocks new toggles while one is playing.
 */
package com.meldeto.ui.Home;

import android.content.Intent;
import android.graphics.Rect;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.Interpolator;
import android.view.animation.RotateAnimation;
import android.view.animation.TranslateAnimation;
import android.widget.RelativeLayout;

import com.meldeto.R;
import com.meldeto.application.LayoutSettings;
import com.meldeto.events.IEvent;
import com.meldeto.ui.activity.MainScreen;
import com.meldeto.ui.activity.date.EditDateActivity;
import com.meldeto.util.CwLog;

/**
 * 编辑动画控制区域
 */
public class HomeControlAnimArea {
    /**
     * Gates the debug log in computeY.
     */
    private final boolean isLog = true;
    private final String LOGTAG = "[HomeControlAnimArea]";

    private Home mParentHome = null;
    // 动画相关控制变量
    private boolean mIsOpen = false;
    /**
     * Set and cleared only by mAnimationListener, which is attached to the switch's open and close
     * animations, so the flag tracks only the switch's 300 ms spin.
     */
    private boolean mIsAnimationPlaying = false;
    /**
     * Pixel offsets of each button from the collapsed corner spot, indexed like mViews; index 0 is
     * the switch and stays 0.
     */
    private int[] mFromXDeltas;
    private int[] mFromYDeltas;
    /**
     * Each array holds one set per entry of mViews at the same index.
     */
    private AnimationSet[] mOpenAnimations;
    private AnimationSet[] mCloseAnimations;

    // 指定位置参数
    private int INIT_MARGIN = 15;
    // 状态栏高度
    private int mStatusBarHeight = 0;
    private int mParentWidth = 0;
    private int mParentHeight = 0;
    private ViewGroup mParentViewGroup;

    private View mSwitchView;
    private View mNewSayingView;
    private View mNewPhotoView;
    private View mNewShareView;
    private View mNewDatingView;
    private View mNewLocationView;
    /**
     * This order fixes every index in the class: the animation arrays and listeners use index i,
     * and mFinalLayoutParamsSet uses i - 1.
     */
    private View[] mViews;

    // final动画的位置
    private RelativeLayout.LayoutParams[] mFinalLayoutParamsSet;
    /**
     * The collapsed spot in the bottom-left corner, shared by every button before it opens and
     * after it closes.
     */
    private RelativeLayout.LayoutParams mSwitchLayoutParams;
    private RelativeLayout.LayoutParams mSwitchLayoutParams0;
    // 页面
    private MainScreen mMainScreen = null;

    /**
     * Offsets must be filled before initLayoutParams runs, because it reads mFromXDeltas and
     * mFromYDeltas.
     */
    public HomeControlAnimArea(Home parentHome, MainScreen mainScreen,
            ViewGroup parentView) {
        mParentViewGroup = parentView;
        mSwitchView = mParentViewGroup.findViewById(R.id.home_control_switch_iv);
        mNewSayingView = mParentViewGroup
                .findViewById(R.id.home_control_add_xinqing);
        mNewPhotoView = mParentViewGroup
                .findViewById(R.id.home_control_new_photo);
        mNewShareView = mParentViewGroup
                .findViewById(R.id.home_control_new_share);
        mNewDatingView = mParentViewGroup
                .findViewById(R.id.home_control_new_dating);
        mNewLocationView = mParentViewGroup
                .findViewById(R.id.home_control_new_location);
        mViews = new View[] { mSwitchView, mNewPhotoView, mNewShareView,
                mNewLocationView, mNewSayingView };

        mMainScreen = mainScreen;
        mParentHome = parentHome;

        // 初始化相关参数
        Rect frame = new Rect();
        // The top of the visible display frame gives the status bar height.
        mMainScreen.getWindow().getDecorView()
                .getWindowVisibleDisplayFrame(frame);
        mStatusBarHeight = frame.top;

        // 从LayoutSettings中获得屏幕尺寸
        mParentWidth = LayoutSettings.getInstance(mMainScreen).mScreenWidth;
        mParentHeight = LayoutSettings.getInstance(mMainScreen).mScreenHeight
                - mStatusBarHeight;
        int viewNum = mViews.length;
        mFromXDeltas = new int[viewNum];
        mFromYDeltas = new int[viewNum];
        mOpenAnimations = new AnimationSet[viewNum];
        mCloseAnimations = new AnimationSet[viewNum];
        mFromXDeltas[0] = 0;
        mFromYDeltas[0] = 0;

        int mScreenHeight = LayoutSettings.getInstance(mMainScreen).mScreenHeight;
        // For i = 1..4 the angle is (0.678 - i/6)·π, about 92°, 62°, 32° and 2°; on a 720 px width
        // the radius is 360, giving (x, y) of about (-12, 359), (168, 317), (305, 190) and (359,
        // 12), with the (int) cast truncating toward zero.
        for (int i = 1; i < viewNum; i++) {
            int x = (int) ((mParentWidth * 0.5)
                    * Math.cos(Math.PI * (0.678 - (i * 1.0 / 6))));
            int y = (int) ((mParentWidth * 0.5)
                    * Math.sin(Math.PI * (0.678 - (i * 1.0 / 6))));
            mFromXDeltas[i] = x;
            mFromYDeltas[i] = y;
        }
        // 位置更新
        initLayoutParams();
        // Every button starts stacked at the collapsed spot with the shared click listener; only
        // the switch stays visible.
        for (int i = 0; i < mViews.length; i++) {
            mViews[i].setOnClickListener(mClickListener);
            mViews[i].setFocusable(true);
            mViews[i].setClickable(true);

            mViews[i].setLayoutParams(mSwitchLayoutParams);
            mViews[i].setPadding(10, 10, 10, 10);

            if (i > 0) {
                mViews[i].setVisibility(View.GONE);
            }
        }

        // The switch is then given its own params, 10 px larger than the others.
        mViews[0].setLayoutParams(mSwitchLayoutParams0);
        // 动画初始化
        Interpolator interpolator = new AccelerateDecelerateInterpolator();
        // 初始化 switch view 打开动画
        AnimationSet animationSet = new AnimationSet(true);
        // 405° is one full turn plus 45°, and fill-after keeps the switch at 45° while the menu is
        // open.
        Animation startSwitchAnim = new RotateAnimation(0, 405,
                Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF,
                0.5f);
        startSwitchAnim.setAnimationListener(mAnimationListener);
        animationSet.addAnimation(startSwitchAnim);
        animationSet.setDuration(300L);
        animationSet.setInterpolator(interpolator);
        animationSet.setFillAfter(true);
        animationSet.setFillEnabled(true);
        mOpenAnimations[0] = animationSet;
        // 初始化其它按钮的打开动画
        for (int i = 1; i < viewNum; i++) {
            animationSet = new AnimationSet(true);
            // Each button spins four full turns as it flies out.
            Animation startSwitchAnim1 = new RotateAnimation(0, 1 * 1440,
                    Animation.RELATIVE_TO_SELF, 0.5f,
                    Animation.RELATIVE_TO_SELF, 0.5f);
            startSwitchAnim1.setFillAfter(true);
            animationSet.addAnimation(startSwitchAnim1);
            // The move goes from the corner to (x, -y); negative y moves the button up, so it ends
            // exactly where its final margins (x + margin, y + margin) place it.
            Animation animation = new TranslateAnimation(mFromXDeltas[0],
                    mFromXDeltas[i], mFromYDeltas[0], mFromYDeltas[i] * (-1));
            animation.setAnimationListener(new OpenAnimationListener(i));
            animation.setFillAfter(true);
            animationSet.addAnimation(animation);
            animationSet.setDuration(300L);
            animationSet.setInterpolator(interpolator);
            // Stagger gives start delays of 0, 10, 20 and 30 ms for i = 1..4.
            animationSet.setStartOffset((i - 1) * 10);
            animationSet.setFillEnabled(true);
            mOpenAnimations[i] = animationSet;
        }

        // 关闭动画初始化
        // switch view 关闭动画
        Animation closeSwitchAnim = new RotateAnimation(45, -360,
                Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF,
                0.5f);
        // Starts at 45° to match the open state and ends at -360°, spinning back past a full turn.
        closeSwitchAnim.setDuration(300L);
        closeSwitchAnim.setFillAfter(true);
        closeSwitchAnim.setFillEnabled(true);
        closeSwitchAnim.setInterpolator(interpolator);
        closeSwitchAnim.setAnimationListener(mAnimationListener);
        animationSet = new AnimationSet(true);
        animationSet.addAnimation(closeSwitchAnim);
        mCloseAnimations[0] = animationSet;
        for (int i = 1; i < viewNum; i++) {
            animationSet = new AnimationSet(true);
            Animation closeSwitchAnim1 = new RotateAnimation(0, -1 * 1440,
                    Animation.RELATIVE_TO_SELF, 0.5f,
                    Animation.RELATIVE_TO_SELF, 0.5f);
            closeSwitchAnim1.setFillAfter(true);
            animationSet.addAnimation(closeSwitchAnim1);
            // The button now sits at its final layout, so moving by (-x, +y) brings it back to the
            // corner spot.
            Animation animation = new TranslateAnimation(mFromXDeltas[0],
                    mFromXDeltas[i] * (-1), mFromYDeltas[0], mFromYDeltas[i]);
            animation.setFillAfter(true);
            animation.setAnimationListener(new CloseAnimationListener(i));
            animationSet.addAnimation(animation);
            animationSet.setDuration(300L);
            // Reverse stagger: i = 4 starts at 0 ms and i = 1 at 30 ms.
            animationSet.setStartOffset((viewNum - i - 1) * 10);
            animationSet.setInterpolator(interpolator);
            animationSet.setFillEnabled(true);
            mCloseAnimations[i] = animationSet;
        }
    }

    /**
     * A base size that initLayoutParams replaces with the value from computeByScaleWidth.
     */
    private int IMAGE_VIEW_SIZE = 70;

    /** 初始化各按钮的布局参数 */
    private void initLayoutParams() {
        // Overwrites IMAGE_VIEW_SIZE and INIT_MARGIN with their scaled values, so it runs once,
        // from the constructor. Any exception is logged and leaves the params unset.
        try {
            mFinalLayoutParamsSet = new RelativeLayout.LayoutParams[5];

            IMAGE_VIEW_SIZE = LayoutSettings.getInstance(mMainScreen)
                    .computeByScaleWidth(IMAGE_VIEW_SIZE);
            INIT_MARGIN = LayoutSettings.getInstance(mMainScreen)
                    .computeByScaleWidth(INIT_MARGIN);
            for (int i = 0; i < 4; i++) {
                RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(
                        IMAGE_VIEW_SIZE, IMAGE_VIEW_SIZE);
                // Slot i holds the open position of mViews[i + 1]; with the offsets above and a
                // margin of 15, the second button lands at left 183 and bottom 332.
                int left = mFromXDeltas[i + 1] + INIT_MARGIN;
                int bottom = mFromYDeltas[i + 1] + INIT_MARGIN;
                lp.addRule(RelativeLayout.ALIGN_PARENT_LEFT, RelativeLayout.TRUE);
                lp.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM,
                        RelativeLayout.TRUE);
                lp.leftMargin = left;
                lp.bottomMargin = bottom;
                mFinalLayoutParamsSet[i] = lp;
            }
            mSwitchLayoutParams = new RelativeLayout.LayoutParams(
                    IMAGE_VIEW_SIZE, IMAGE_VIEW_SIZE);
            mSwitchLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT,
                    RelativeLayout.TRUE);
            mSwitchLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM,
                    RelativeLayout.TRUE);
            mSwitchLayoutParams.leftMargin = INIT_MARGIN;
            mSwitchLayoutParams.bottomMargin = INIT_MARGIN;

            // Made 10 px larger than the other buttons so the switch stands out, anchored at the
            // same corner margin.
            mSwitchLayoutParams0 = new RelativeLayout.LayoutParams(
                    IMAGE_VIEW_SIZE + 10, IMAGE_VIEW_SIZE + 10);
            mSwitchLayoutParams0.addRule(RelativeLayout.ALIGN_PARENT_LEFT,
                    RelativeLayout.TRUE);
            mSwitchLayoutParams0.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM,
                    RelativeLayout.TRUE);
            mSwitchLayoutParams0.leftMargin = INIT_MARGIN;
            mSwitchLayoutParams0.bottomMargin = INIT_MARGIN;
        } catch (Exception e) {
            CwLog.e(e);
        }
    }

    /**
     * Computes (int) sqrt(2·w·x − x²) · 3/4, where w is mParentWidth; for w = 720 and x = 720 the
     * root is 720, so y = 540.
     */
    private int computeY(int x) {
        int y = (int) (Math.sqrt((x * 2 * mParentWidth) - (x * x))) * 3 / 4;
        if (isLog) {
            CwLog.d(isLog, "[HomeControlAnimArea]", "computeY:x=" + x + ",y="
                    + y);
        }
        return y;
    }

    /**
     * Attached only to the switch's two animations, so the action buttons' animations never touch
     * mIsAnimationPlaying.
     */
    private Animation.AnimationListener mAnimationListener = new Animation.AnimationListener() {
        @Override
        public void onAnimationStart(Animation animation) {
            mIsAnimationPlaying = true;
        }

        @Override
        public void onAnimationRepeat(Animation animation) {
        }

        @Override
        public void onAnimationEnd(Animation animation) {
            mIsAnimationPlaying = false;
        }
    };

    /**
     * Bound to the translate part of an open set; when it ends, it swaps the button from its
     * animated offset to real layout params at the same spot.
     */
    private class OpenAnimationListener implements Animation.AnimationListener {
        private int mIndex = 0;

        OpenAnimationListener(int index) {
            mIndex = index;
        }

        @Override
        public void onAnimationStart(Animation animation) {
        }

        @Override
        public void onAnimationRepeat(Animation animation) {
        }

        @Override
        public void onAnimationEnd(Animation animation) {
            // Index 0 is the switch, which has no final layout to apply.
            if (mIndex > 0 && mIndex < mViews.length) {
                View view = mViews[mIndex];

                RelativeLayout.LayoutParams lp = mFinalLayoutParamsSet[mIndex - 1];
                view.setLayoutParams(lp);
                view.setVisibility(View.VISIBLE);
                // Clearing the animation drops the fill-after translation, so the view is not
                // offset a second time on top of its new margins.
                view.setAnimation(null);
                view.invalidate();
            }
        }
    };

    /**
     * Hides a button once its close move reaches the corner.
     */
    private class CloseAnimationListener implements Animation.AnimationListener {
        private int mIndex = 0;

        CloseAnimationListener(int index) {
            mIndex = index;
        }

        @Override
        public void onAnimationStart(Animation animation) {

        }

        @Override
        public void onAnimationEnd(Animation animation) {
            if (mIndex > 0 && mIndex < mViews.length) {
                View view = mViews[mIndex];

                view.setVisibility(View.GONE);
                view.setAnimation(null);
                view.invalidate();
            }
        }

        @Override
        public void onAnimationRepeat(Animation animation) {

        }
    };

    /**
     * Each button is reset to the corner and made visible before its animation starts, so all four
     * fly out from the switch.
     */
    private void startOpenAnim() {
        try {
            for (int i = 0; i < mViews.length; i++) {
                View view = mViews[i];
                if (i > 0) {
                    view.setLayoutParams(mSwitchLayoutParams);
                    view.setVisibility(View.VISIBLE);
                }
                AnimationSet anim = mOpenAnimations[i];
                view.startAnimation(anim);
            }
        } catch (Exception e) {
            CwLog.e(e);
        }
    }

    /**
     * Each start is posted to the view's queue rather than run at once. Views hidden before are
     * made visible first, so the animation can be seen.
     */
    private void startCloseAnim() {
        try {
            for (int i = 0; i < mViews.length; i++) {
                final View view = mViews[i];
                final AnimationSet anim = mCloseAnimations[i];

                view.post(new Runnable() {
                    public void run() {
                        view.setVisibility(View.VISIBLE);
                        view.startAnimation(anim);
                    }
                });

            }
        } catch (Exception e) {
            CwLog.e(e);
        }
    }

    /**
     * Ignores clicks while the switch is spinning. Opening sets mIsOpen at once, while closing
     * clears it only when the queued event runs.
     */
    private void playSwitch() {
        if (!mIsAnimationPlaying) {
            if (!mIsOpen) {
                startOpenAnim();
                mIsOpen = true;
            } else {
                startClose();
            }
        }
    }

    /**
     * Every action closes the menu as well; if it is not open, startClose does nothing.
     */
    private View.OnClickListener mClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            final int id = v.getId();
            switch (id) {
            case R.id.home_control_switch_iv:
                playSwitch();
                break;
            case R.id.home_control_add_xinqing:
                Intent intent = new Intent();
                intent.setClass(mMainScreen, EditDateActivity.class);
                // Both flags stop a second copy of EditDateActivity from being stacked if one is
                // already running.
                intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP
                        | Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT);
                mMainScreen.startActivityForResult(intent, Home.RESULT_FROM_NEW_DYNAMIC);
                startClose();
                break;
            case R.id.home_control_new_photo:
                // Closes first, then asks Home to open the photo flow.
                startClose();
                mParentHome.openAddPhoto();
                break;
            case R.id.home_control_new_share:
                mParentHome.showMePopUpWindow();
                startClose();
                break;
            case R.id.home_control_new_dating:
                Intent intent1 = new Intent();
                intent1.setClass(mMainScreen, EditDateActivity.class);
                intent1.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP
                        | Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT);
                mMainScreen.startActivityForResult(intent1, Home.RESULT_FROM_NEW_DYNAMIC);
                startClose();
                break;
            case R.id.home_control_new_location:
                mParentHome.showTaPopUpWindow();
                startClose();
                break;
            default:
                break;
            }
        }
    };

    /**
     * 关闭
     */
    private void startClose() {
        // The close is handed to MainScreen.addEvent, so mIsOpen stays true until the event's
        // process() runs.
        if (mIsOpen) {
            IEvent event = new IEvent() {
                @Override
                public void process() {
                    startCloseAnim();
                    mIsOpen = false;
                }
            };
            mMainScreen.addEvent(event);
        }
    }

    /**
     * Can still report true after a close is requested, until the queued close event runs.
     */
    public boolean isOpen() {
        return mIsOpen;
    }

    /**
     * Public entry for closing the menu from outside; does nothing when the menu is already
     * closed.
     */
    public void close() {
        if (mIsOpen) {
            startClose();
        }
    }

}
