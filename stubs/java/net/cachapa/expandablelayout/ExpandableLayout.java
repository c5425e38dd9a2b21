// Stands in for net.cachapa.expandablelayout.ExpandableLayout, which no registry here serves: a frame
// that shows its children at a fraction of their height, opening and closing with an animation.
// XML: app:el_expanded (start open, default false), app:el_duration (ms, default 300);
// declared in res/values/attrs_stubs.xml.
package net.cachapa.expandablelayout;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.widget.FrameLayout;

import com.calrilor.safernet.R;

public class ExpandableLayout extends FrameLayout {

    public interface OnExpansionUpdateListener {
        /** state is one of COLLAPSED, COLLAPSING, EXPANDING, EXPANDED. */
        void onExpansionUpdate(float expansionFraction, int state);
    }

    public static final int COLLAPSED = 0;
    public static final int COLLAPSING = 1;
    public static final int EXPANDING = 2;
    public static final int EXPANDED = 3;

    private int duration = 300;
    private float expansion;
    private int state;
    private ValueAnimator animator;
    private OnExpansionUpdateListener listener;

    public ExpandableLayout(Context context) {
        this(context, null);
    }

    public ExpandableLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        if (attrs != null) {
            // Only el_duration and el_expanded are read here; the library also reads el_parallax
            // and android:orientation and can open its width instead of its height, whereas
            // onMeasure in this stub always scales the height and keeps the full width.
            TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.stubs_ExpandableLayout);
            duration = a.getInt(R.styleable.stubs_ExpandableLayout_el_duration, duration);
            expansion = a.getBoolean(R.styleable.stubs_ExpandableLayout_el_expanded, false) ? 1 : 0;
            a.recycle();
        }
        state = expansion == 0 ? COLLAPSED : EXPANDED;
        setVisibility(expansion == 0 ? GONE : VISIBLE);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        int height = getMeasuredHeight();
        setMeasuredDimension(getMeasuredWidth(), Math.round(height * expansion));
    }

    public int getDuration() {
        return duration;
    }

    public boolean isExpanded() {
        return state == EXPANDING || state == EXPANDED;
    }

    public void toggle(boolean animate) {
        if (isExpanded()) collapse(animate);
        else expand(animate);
    }

    public void expand(boolean animate) {
        setExpanded(true, animate);
    }

    public void collapse(boolean animate) {
        setExpanded(false, animate);
    }

    public void setOnExpansionUpdateListener(OnExpansionUpdateListener listener) {
        this.listener = listener;
    }

    private void setExpanded(final boolean expand, boolean animate) {
        if (expand == isExpanded()) return;
        final float target = expand ? 1 : 0;
        if (animator != null) animator.cancel();
        if (!animate) {
            setExpansion(target, expand);
            return;
        }
        state = expand ? EXPANDING : COLLAPSING;
        animator = ValueAnimator.ofFloat(expansion, target);
        animator.setInterpolator(new AccelerateDecelerateInterpolator());
        animator.setDuration(duration);
        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator a) {
                setExpansion((Float) a.getAnimatedValue(), expand);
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
                if (!canceled) setExpansion(target, expand);
            }
        });
        animator.start();
    }

    private void setExpansion(float fraction, boolean expanding) {
        int newState = fraction == (expanding ? 1 : 0) ? (expanding ? EXPANDED : COLLAPSED)
                : (expanding ? EXPANDING : COLLAPSING);
        if (fraction == expansion && newState == state) return;
        expansion = fraction;
        state = newState;
        setVisibility(fraction == 0 ? GONE : VISIBLE);
        requestLayout();
        if (listener != null) listener.onExpansionUpdate(fraction, state);
    }
}
