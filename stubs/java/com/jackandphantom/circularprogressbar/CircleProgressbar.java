// Stands in for com.jackandphantom.circularprogressbar.CircleProgressbar, which no registry here
// serves: a ring whose arc, from the top clockwise, shows a progress of 0..100, set at once or
// animated. XML: app:cpb_backgroundProgressColor, app:cpb_foregroundProgressColor,
// app:cpb_progressWidth (declared in res/values/attrs_stubs.xml).
package com.jackandphantom.circularprogressbar;

import android.animation.ValueAnimator;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.DecelerateInterpolator;

import com.calrilor.safernet.R;

public class CircleProgressbar extends View {

    private final Paint backgroundPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint foregroundPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF oval = new RectF();
    private float progress;
    private ValueAnimator animator;

    public CircleProgressbar(Context context) {
        this(context, null);
    }

    public CircleProgressbar(Context context, AttributeSet attrs) {
        super(context, attrs);
        float width = 4 * context.getResources().getDisplayMetrics().density;
        int background = 0xffe0e0e0;
        int foreground = 0xff4caf50;
        if (attrs != null) {
            TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.stubs_CircleProgressbar);
            background = a.getColor(R.styleable.stubs_CircleProgressbar_cpb_backgroundProgressColor, background);
            foreground = a.getColor(R.styleable.stubs_CircleProgressbar_cpb_foregroundProgressColor, foreground);
            width = a.getDimension(R.styleable.stubs_CircleProgressbar_cpb_progressWidth, width);
            a.recycle();
        }
        for (Paint p : new Paint[]{backgroundPaint, foregroundPaint}) {
            p.setStyle(Paint.Style.STROKE);
            p.setStrokeWidth(width);
        }
        foregroundPaint.setStrokeCap(Paint.Cap.ROUND);
        backgroundPaint.setColor(background);
        foregroundPaint.setColor(foreground);
    }

    public void setProgress(float progress) {
        if (animator != null) animator.cancel();
        this.progress = Math.max(0, Math.min(100, progress));
        invalidate();
    }

    public void setProgressWithAnimation(float progress, int duration) {
        if (animator != null) animator.cancel();
        animator = ValueAnimator.ofFloat(this.progress, Math.max(0, Math.min(100, progress)));
        animator.setDuration(duration);
        animator.setInterpolator(new DecelerateInterpolator());
        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator a) {
                CircleProgressbar.this.progress = (Float) a.getAnimatedValue();
                invalidate();
            }
        });
        animator.start();
    }

    public void setForegroundProgressColor(int color) {
        foregroundPaint.setColor(color);
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float inset = foregroundPaint.getStrokeWidth() / 2;
        float size = Math.min(getWidth() - getPaddingLeft() - getPaddingRight(),
                getHeight() - getPaddingTop() - getPaddingBottom());
        float left = getPaddingLeft() + (getWidth() - getPaddingLeft() - getPaddingRight() - size) / 2;
        float top = getPaddingTop() + (getHeight() - getPaddingTop() - getPaddingBottom() - size) / 2;
        oval.set(left + inset, top + inset, left + size - inset, top + size - inset);
        canvas.drawOval(oval, backgroundPaint);
        canvas.drawArc(oval, -90, 360 * progress / 100, false, foregroundPaint);
    }
}
