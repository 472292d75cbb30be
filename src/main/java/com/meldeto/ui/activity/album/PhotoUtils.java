/*
 * Album helpers: a rotation animation that restarts itself whenever it ends, and a lazily created
 * map from long to long.
 */
package com.meldeto.ui.activity.album;

import android.content.Context;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;

import com.meldeto.R;

import java.util.HashMap;
import java.util.Map;

public class PhotoUtils {
    private boolean isLog = true;
    private String LOGTAG = "[PhotoUtils]";

    /**
     * 开始旋转动画，结束后重新开始
     */
    public void startRotateAnimation(Context context, final View view) {
        if (view != null) {
            final Animation rotateAnim = AnimationUtils.loadAnimation(context,
                    R.anim.album_progress_anim);
            // Overrides any duration set in the animation resource.
            rotateAnim.setDuration(500);
            rotateAnim.setAnimationListener(new Animation.AnimationListener() {

                @Override
                public void onAnimationStart(Animation animation) {

                }

                @Override
                public void onAnimationRepeat(Animation animation) {

                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    // Starting the same animation again on each end keeps the view spinning with
                    // no fixed stop.
                    view.startAnimation(rotateAnim);
                }
            });
            view.startAnimation(rotateAnim);
        }
    }

    private Map<Long, Long> relationMap;

    /**
     * Builds the map on first call and returns that same instance after; creation is not
     * synchronized.
     */
    public Map<Long, Long> getRelationMap() {
        if (relationMap == null) {
            relationMap = new HashMap<Long, Long>();
        }
        return relationMap;
    }
}
