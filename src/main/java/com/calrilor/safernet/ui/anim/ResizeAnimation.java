/*
 * Animates a view's layout height, and optionally its width, along a straight line between two
 * sizes over 300 ms by rewriting its layout params on each frame.
 */
package com.calrilor.safernet.ui.anim;

import android.view.View;
import android.view.animation.Animation;
import android.view.animation.Transformation;

public class ResizeAnimation extends Animation {
    private View mView;
    private float mToHeight, mToWidth;
    /**
     * A from-width of -1 means the width is left alone. Only mFromWidth gets this initializer, and
     * the constructor overwrites it anyway.
     */
    private float mFromHeight, mFromWidth = -1;

    public ResizeAnimation(View v, float fromWidth, float fromHeight, float toWidth, float toHeight) {
        mToHeight = toHeight;
        mToWidth = toWidth;
        mFromHeight = fromHeight;
        mFromWidth = fromWidth;
        mView = v;
        setDuration(300);
    }


    /**
     * Height-only form: passing -1 as both widths keeps the width untouched.
     */
    public static ResizeAnimation of(View v, float fromHeight, float toHeight) {
        return new ResizeAnimation(v, -1, fromHeight, -1, toHeight);
    }

    @Override
    protected void applyTransformation(float interpolatedTime, Transformation t) {
        // Linear step: going from 100 to 300 at interpolatedTime 0.25 gives 200 * 0.25 + 100 =
        // 150. The int cast below truncates, so 150.9 becomes 150.
        float height = (mToHeight - mFromHeight) * interpolatedTime + mFromHeight;
        if (mFromWidth != -1) {
            float width = (mToWidth - mFromWidth) * interpolatedTime + mFromWidth;
            mView.getLayoutParams().width = (int) width;
        }
        mView.getLayoutParams().height = (int) height;
        // Changing the layout params alone does not resize the view; requestLayout makes the new
        // size take effect on the next layout pass.
        mView.requestLayout();
    }
}
