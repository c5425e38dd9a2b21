// Stands in for com.weigan.loopview.LoopView, which no registry here serves: a wheel of strings that
// wraps around, dragged or flung vertically, settling with the chosen item on the middle row.
package com.weigan.loopview;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.DecelerateInterpolator;

import java.util.ArrayList;
import java.util.List;

public class LoopView extends View {

    private static final int VISIBLE_ITEMS = 5;

    private final Paint centerPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint outerPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint dividerPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final GestureDetector gestures;
    private final float itemHeight;

    private List<String> items = new ArrayList<>();
    private int selectedItem;
    /** How far the wheel is dragged from the selected item, in px; positive moves to later items. */
    private float offset;
    private ValueAnimator animator;
    private OnItemSelectedListener listener;

    public LoopView(Context context) {
        this(context, null);
    }

    public LoopView(Context context, AttributeSet attrs) {
        super(context, attrs);
        float sp = context.getResources().getDisplayMetrics().scaledDensity;
        float dp = context.getResources().getDisplayMetrics().density;
        centerPaint.setTextSize(18 * sp);
        centerPaint.setColor(0xff313131);
        centerPaint.setTextAlign(Paint.Align.CENTER);
        outerPaint.setTextSize(15 * sp);
        outerPaint.setColor(0xffafafaf);
        outerPaint.setTextAlign(Paint.Align.CENTER);
        dividerPaint.setColor(0xffd5d5d5);
        dividerPaint.setStrokeWidth(dp);
        itemHeight = 18 * sp * 2.2f;
        gestures = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onDown(MotionEvent e) {
                if (animator != null) animator.cancel();
                return true;
            }

            @Override
            public boolean onScroll(MotionEvent e1, MotionEvent e2, float dx, float dy) {
                offset += dy;
                invalidate();
                return true;
            }

            @Override
            public boolean onFling(MotionEvent e1, MotionEvent e2, float vx, float vy) {
                float target = offset - vy * 0.25f;
                settle(Math.round(target / itemHeight) * itemHeight, 600);
                return true;
            }
        });
    }

    public void setItems(List<String> items) {
        this.items = new ArrayList<>(items);
        if (selectedItem >= this.items.size()) selectedItem = 0;
        offset = 0;
        requestLayout();
        invalidate();
    }

    public void setListener(OnItemSelectedListener listener) {
        this.listener = listener;
    }

    public int getSelectedItem() {
        return selectedItem;
    }

    public void setCurrentPosition(int position) {
        if (position < 0 || position >= items.size()) return;
        if (animator != null) animator.cancel();
        selectedItem = position;
        offset = 0;
        invalidate();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (items.isEmpty()) return false;
        boolean handled = gestures.onTouchEvent(event);
        int action = event.getActionMasked();
        if ((action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL)
                && (animator == null || !animator.isStarted())) {
            settle(Math.round(offset / itemHeight) * itemHeight, 200);
        }
        getParent().requestDisallowInterceptTouchEvent(action == MotionEvent.ACTION_DOWN || action == MotionEvent.ACTION_MOVE);
        return handled;
    }

    /** Scrolls to a whole item, then makes it the selected one and tells the listener. */
    private void settle(float target, long duration) {
        if (animator != null) animator.cancel();
        animator = ValueAnimator.ofFloat(offset, target);
        animator.setDuration(duration);
        animator.setInterpolator(new DecelerateInterpolator());
        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator a) {
                offset = (Float) a.getAnimatedValue();
                invalidate();
            }
        });
        animator.addListener(new AnimatorListenerAdapter() {
            private boolean canceled;

            @Override
            public void onAnimationCancel(Animator a) {
                canceled = true;
            }

            @Override
            public void onAnimationEnd(Animator a) {
                if (canceled || items.isEmpty()) return;
                selectedItem = wrap(selectedItem + Math.round(offset / itemHeight));
                offset = 0;
                invalidate();
                if (listener != null) listener.onItemSelected(selectedItem);
            }
        });
        animator.start();
    }

    /**
     * Indices always wrap here, so with 5 items index -1 gives 4 and 5 gives 0; the library's
     * LoopView can be told to stop looping with setNotLoop, which this stub does not offer.
     */
    private int wrap(int index) {
        int n = items.size();
        return ((index % n) + n) % n;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        float textWidth = 0;
        for (String s : items) textWidth = Math.max(textWidth, centerPaint.measureText(s));
        int w = (int) (textWidth + itemHeight) + getPaddingLeft() + getPaddingRight();
        int h = (int) (itemHeight * VISIBLE_ITEMS) + getPaddingTop() + getPaddingBottom();
        setMeasuredDimension(resolveSize(w, widthMeasureSpec), resolveSize(h, heightMeasureSpec));
    }

    /**
     * Rows are drawn flat, fading and switching to the smaller grey paint as they move away from
     * the middle row; the library's LoopView draws them as if on a curved drum.
     */
    @Override
    protected void onDraw(Canvas canvas) {
        float cx = getWidth() / 2f;
        float cy = getHeight() / 2f;
        canvas.drawLine(0, cy - itemHeight / 2, getWidth(), cy - itemHeight / 2, dividerPaint);
        canvas.drawLine(0, cy + itemHeight / 2, getWidth(), cy + itemHeight / 2, dividerPaint);
        if (items.isEmpty()) return;
        int shift = (int) Math.floor(offset / itemHeight);
        float rest = offset - shift * itemHeight;
        int half = VISIBLE_ITEMS / 2 + 1;
        for (int i = -half; i <= half; i++) {
            float y = cy + i * itemHeight - rest;
            float distance = Math.abs(y - cy) / itemHeight;
            Paint p = distance < 0.5f ? centerPaint : outerPaint;
            int baseAlpha = Color.alpha(p.getColor());
            int alpha = (int) (baseAlpha * Math.max(0f, 1f - distance / (half + 0.5f)));
            int color = p.getColor();
            p.setAlpha(alpha);
            canvas.drawText(items.get(wrap(selectedItem + shift + i)), cx, y - (p.descent() + p.ascent()) / 2, p);
            p.setColor(color);
        }
    }
}
