// Stands in for com.balysv.materialmenu.MaterialMenuDrawable (material-menu), which no registry here
// serves: the toolbar's navigation icon, drawn as a burger that turns into a back arrow.
package com.balysv.materialmenu;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;

public class MaterialMenuDrawable extends Drawable {

    public enum Stroke {
        REGULAR(3), THIN(2), EXTRA_THIN(1);

        final int dp;

        Stroke(int dp) {
            this.dp = dp;
        }
    }

    /** BURGER is the start state; ARROW points back (left). */
    public enum IconState {
        BURGER, ARROW
    }

    private static final int SIZE_DP = 24;
    private static final long DURATION = 300;

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final float density;
    /** 0 draws the burger, 1 the arrow; values between morph one into the other. */
    private float transformation;
    private ValueAnimator animator;

    public MaterialMenuDrawable(Context context, int color, Stroke stroke) {
        density = context.getResources().getDisplayMetrics().density;
        paint.setColor(color);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeCap(Paint.Cap.SQUARE);
        paint.setStrokeWidth(stroke.dp * density);
    }

    public void animateIconState(IconState state) {
        float target = state == IconState.ARROW ? 1f : 0f;
        if (animator != null) animator.cancel();
        animator = ValueAnimator.ofFloat(transformation, target);
        animator.setDuration((long) (DURATION * Math.abs(target - transformation)));
        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator a) {
                transformation = (Float) a.getAnimatedValue();
                invalidateSelf();
            }
        });
        animator.start();
    }

    @Override
    public void draw(Canvas canvas) {
        Rect b = getBounds();
        float t = transformation;
        float w = 9 * density;   // half the icon's width
        float d = 6 * density;   // distance of the outer bars from the middle one
        float a = 6 * density;   // length of the arrow head along each axis
        canvas.save();
        canvas.translate(b.exactCenterX(), b.exactCenterY());
        // The arrow is built pointing right; half a turn makes it point back.
        canvas.rotate(180 * t);
        // top bar -> upper head stroke, middle bar -> shaft, bottom bar -> lower head stroke
        canvas.drawLine(lerp(-w, w - a, t), lerp(-d, -a, t), w, lerp(-d, 0, t), paint);
        canvas.drawLine(-w, 0, lerp(w, w - paint.getStrokeWidth() / 2, t), 0, paint);
        canvas.drawLine(lerp(-w, w - a, t), lerp(d, a, t), w, lerp(d, 0, t), paint);
        canvas.restore();
    }

    private static float lerp(float from, float to, float t) {
        return from + (to - from) * t;
    }

    @Override
    public int getIntrinsicWidth() {
        return (int) (SIZE_DP * density);
    }

    @Override
    public int getIntrinsicHeight() {
        return (int) (SIZE_DP * density);
    }

    @Override
    public void setAlpha(int alpha) {
        paint.setAlpha(alpha);
        invalidateSelf();
    }

    @Override
    public void setColorFilter(ColorFilter colorFilter) {
        paint.setColorFilter(colorFilter);
        invalidateSelf();
    }

    @Override
    public int getOpacity() {
        return PixelFormat.TRANSLUCENT;
    }
}
