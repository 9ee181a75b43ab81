/*
 * Animates a view's scale between 1 and a zoom factor as the view gains or loses focus.
 * onViewFocused marks the view selected and fetches its FocusAnimator. On first use the animator
 * is created with the factor chosen by the type code and cached in a view tag. The animator tracks
 * a focus level from 0 to 1 and eases it toward the target over 150 ms with accelerate-decelerate
 * timing.
 */
package com.zallalio.qa.appkey;

import android.animation.TimeAnimator;
import android.content.res.Resources;
import android.view.View;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.Interpolator;

import com.zallalio.qa.R;

//界面焦点状态
public class FocusUtils {

    static class FocusAnimator implements TimeAnimator.TimeListener {
        private static final int DURATION_MS = 150;
        private float mFocusLevel = 0.0F;
        private float mFocusLevelStart;
        private float mFocusLevelDelta;
        private final View mView;
        /**
         * Extra scale at full focus: a factor of 1.1 gives 0.1, so level 0.5 yields scale 1.05.
         */
        private final float mScaleDiff;
        private final TimeAnimator mAnimator = new TimeAnimator();
        private final Interpolator mInterpolator = new AccelerateDecelerateInterpolator();
        private final int mDuration;

        FocusAnimator(View view, float scale, int duration) {
            this.mView = view;
            this.mDuration = duration;
            this.mScaleDiff = scale - 1.0F;
            this.mAnimator.setTimeListener(this);
        }

        /**
         * Any running animation is stopped first, and a new one starts from the current level. If
         * focus is lost halfway through zooming in, the view shrinks back from that midpoint. No
         * animation starts when the level is already at the target.
         */
        void animateFocus(boolean select, boolean immediate) {
            this.endAnimation();
            float end = select ? 1.0F : 0.0F;
            if (immediate) {
                this.setFocusLevel(end);
            } else if (this.mFocusLevel != end) {
                this.mFocusLevelStart = this.mFocusLevel;
                this.mFocusLevelDelta = end - this.mFocusLevel;
                this.mAnimator.start();
            }

        }

        void setFocusLevel(float level) {
            this.mFocusLevel = level;
            float scale = 1.0F + this.mScaleDiff * this.mFocusLevel;
            this.mView.setScaleX(scale);
            this.mView.setScaleY(scale);
        }

        void endAnimation() {
            this.mAnimator.end();
        }

        public void onTimeUpdate(TimeAnimator animation, long totalTime, long deltaTime) {
            float fraction;
            // The fraction runs from 0 to 1 over mDuration and is clamped to 1 at the end. At
            // totalTime 75 it is 0.5, which the interpolator maps to 0.5, putting the level
            // halfway from start to target.
            if (totalTime >= this.mDuration) {
                fraction = 1.0F;
                this.mAnimator.end();
            } else {
                fraction = (float) ((double) totalTime / this.mDuration);
            }

            if (this.mInterpolator != null) {
                fraction = this.mInterpolator.getInterpolation(fraction);
            }

            float level = this.mFocusLevelStart + fraction * this.mFocusLevelDelta;
            this.setFocusLevel(level);
        }
    }

    private static FocusAnimator getOrCreateAnimator(int selector, View view) {
        // The zoom factor is fixed when the animator is first created; later calls with another
        // type code reuse it.
        FocusAnimator animator = (FocusAnimator) view.getTag(R.id.vs_lb_focus_animator);
        if (animator == null) {
            Resources res = view.getResources();
            animator = new FocusAnimator(view, getScale(res, selector), FocusAnimator.DURATION_MS);
            view.setTag(R.id.vs_lb_focus_animator, animator);
        }

        return animator;
    }

    public static void onViewFocused(int mFocusAnimationType, View view, boolean hasFocus) {
        view.setSelected(hasFocus);
        FocusUtils.FocusAnimator animator = getOrCreateAnimator(mFocusAnimationType, view);
        animator.animateFocus(hasFocus, false);
    }

    private static float getScale(Resources resources, int selector) {
        int resId = getResId(selector);
        return resources.getFraction(resId, 1, 1);
    }

    @SuppressWarnings("all")
    public static int getResId(int mFocusAnimationType) {
        int mResId = 0;
        switch (mFocusAnimationType) {
            case 5:
                mResId = R.fraction.vs_lb_focus_zoom_factor_xlarge;
                break;
            case 4:
                mResId = R.fraction.vs_lb_focus_zoom_factor_xsmall;
                break;
            case 3:
                mResId = R.fraction.vs_lb_focus_zoom_factor_large;
                break;
            case 1:
                mResId = R.fraction.vs_lb_focus_zoom_factor_small;
                break;
            case 2:
                mResId = R.fraction.vs_lb_focus_zoom_factor_medium;
        }
        return mResId;
    }
}
