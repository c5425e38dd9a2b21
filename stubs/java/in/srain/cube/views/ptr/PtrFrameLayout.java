// Stands in for in.srain.cube.views.ptr.PtrFrameLayout of the load-more variant of ultra-ptr (the
// served 1.0.11 has no Mode, footer or PtrDefaultHandler2): a frame around a content view that
// starts a refresh when pulled down past its header, and a load-more when pulled up past its footer.
// From XML its children are: content alone; header, content; or header, content, footer.
package in.srain.cube.views.ptr;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.view.animation.DecelerateInterpolator;

import java.util.ArrayList;
import java.util.List;

import in.srain.cube.views.ptr.indicator.PtrIndicator;

/**
 * A ViewGroup that moves a header, content and footer by one pull offset kept in its PtrIndicator
 * and steps through INIT, PREPARE, LOADING and COMPLETE. A vertical move past the touch slop
 * starts a drag through tryStartDrag, which picks the header side for a downward pull and the
 * footer side for an upward one, provided the mode and handler allow it. movePos then stores each
 * new offset, lays the children out from it and tells every UI handler. On release, a pull past
 * the refresh offset slides to the loading position and runs startLoading, which calls the
 * handler. Otherwise the frame slides back. refreshComplete runs the hook, slides back to 0 and
 * then resets to INIT. autoRefresh follows the same path without a touch.
 */
public class PtrFrameLayout extends ViewGroup {

    /** Which pulls are allowed. */
    public enum Mode {
        NONE, REFRESH, LOAD_MORE, BOTH
    }

    public static final byte PTR_STATUS_INIT = 1;
    public static final byte PTR_STATUS_PREPARE = 2;
    public static final byte PTR_STATUS_LOADING = 3;
    public static final byte PTR_STATUS_COMPLETE = 4;

    private static final long DURATION = 250;

    private View header;
    private View content;
    private View footer;
    private Mode mode = Mode.BOTH;
    private PtrDefaultHandler2 handler;
    private final List<PtrUIHandler> uiHandlers = new ArrayList<>();
    private PtrUIHandlerHook refreshCompleteHook;
    private PtrIndicator indicator = new PtrIndicator();
    private boolean pinContent;
    private boolean forceBackWhenComplete;
    private byte status = PTR_STATUS_INIT;
    /** The footer side is the one pulled or loading. */
    private boolean loadingMore;
    private boolean underTouch;
    private boolean dragging;
    private float downX;
    private float downY;
    private float lastY;
    private final int touchSlop;
    private ValueAnimator scroller;

    private final Runnable resetIfIdle = new Runnable() {
        @Override
        public void run() {
            if (status == PTR_STATUS_LOADING) return;
            status = PTR_STATUS_INIT;
            for (PtrUIHandler h : new ArrayList<>(uiHandlers)) h.onUIReset(PtrFrameLayout.this);
        }
    };

    private final Runnable startLoading = new Runnable() {
        @Override
        public void run() {
            status = PTR_STATUS_LOADING;
            for (PtrUIHandler h : new ArrayList<>(uiHandlers)) h.onUIRefreshBegin(PtrFrameLayout.this);
            if (handler == null) return;
            if (loadingMore) handler.onLoadMoreBegin(PtrFrameLayout.this);
            else handler.onRefreshBegin(PtrFrameLayout.this);
        }
    };

    public PtrFrameLayout(Context context) {
        this(context, null);
    }

    /**
     * This stub reads no XML attributes. The library's frame reads its ptr_ attributes here, such
     * as the header and content ids, the resistance and the close durations.
     */
    public PtrFrameLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        int n = getChildCount();
        if (n == 1) {
            content = getChildAt(0);
        } else if (n >= 2) {
            header = getChildAt(0);
            content = getChildAt(1);
            if (n >= 3) footer = getChildAt(2);
        }
        // header and footer are drawn over a pinned content
        if (header != null) bringChildToFront(header);
        if (footer != null) bringChildToFront(footer);
    }

    public View getHeaderView() {
        return header;
    }

    public View getFooterView() {
        return footer;
    }

    public void setFooterView(View view) {
        if (footer != null) {
            removeView(footer);
            if (footer instanceof PtrUIHandler) uiHandlers.remove(footer);
        }
        footer = view;
        addView(view);
    }

    public void setMode(Mode mode) {
        this.mode = mode;
    }

    public void setPtrHandler(PtrDefaultHandler2 handler) {
        this.handler = handler;
    }

    public void addPtrUIHandler(PtrUIHandler uiHandler) {
        if (!uiHandlers.contains(uiHandler)) uiHandlers.add(uiHandler);
    }

    public void setRefreshCompleteHook(PtrUIHandlerHook hook) {
        refreshCompleteHook = hook;
    }

    public void setPtrIndicator(PtrIndicator ptrIndicator) {
        ptrIndicator.convertFrom(indicator);
        indicator = ptrIndicator;
    }

    /** The content stays in place while the header or footer slides over it. */
    public void setPinContent(boolean pinContent) {
        this.pinContent = pinContent;
        layoutChildren();
    }

    /** On completion the frame slides back even while a finger still holds it. */
    public void setForceBackWhenComplete(boolean force) {
        forceBackWhenComplete = force;
    }

    /** True while the footer side (load-more) is pulled or loading. */
    public boolean isLoadingMore() {
        return loadingMore;
    }

    public void autoRefresh() {
        autoRefresh(true, true);
    }

    /**
     * Slides the header (isHeader) or the footer into view and starts loading: at once, or when
     * the slide has ended.
     */
    public void autoRefresh(boolean atOnce, boolean isHeader) {
        if (status != PTR_STATUS_INIT || (isHeader ? header : footer) == null) return;
        loadingMore = !isHeader;
        status = PTR_STATUS_PREPARE;
        int target = isHeader ? indicator.getHeaderHeight() : -indicator.getFooterHeight();
        scrollTo(target, atOnce ? null : startLoading);
        if (atOnce) startLoading.run();
    }

    /**
     * In this stub completion happens at once. The library's frame waits until a minimum loading
     * time has passed since loading began.
     */
    public void refreshComplete() {
        if (status != PTR_STATUS_LOADING) return;
        status = PTR_STATUS_COMPLETE;
        if (refreshCompleteHook != null) refreshCompleteHook.run();
        for (PtrUIHandler h : new ArrayList<>(uiHandlers)) h.onUIRefreshComplete(this);
        indicator.onUIRefreshComplete();
        // held by a finger: the frame slides back on release unless forced
        if (underTouch && !forceBackWhenComplete) return;
        scrollTo(0, resetIfIdle);
    }

    private boolean canRefresh() {
        return (mode == Mode.REFRESH || mode == Mode.BOTH) && header != null && content != null
                && handler != null && handler.checkCanDoRefresh(this, content, header);
    }

    private boolean canLoadMore() {
        return (mode == Mode.LOAD_MORE || mode == Mode.BOTH) && footer != null && content != null
                && handler != null && handler.checkCanDoLoadMore(this, content, footer);
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        int action = ev.getActionMasked();
        if (action == MotionEvent.ACTION_DOWN) {
            underTouch = true;
        } else if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) {
            underTouch = false;
            if (status == PTR_STATUS_COMPLETE && indicator.getCurrentPosY() != 0 && !dragging) {
                scrollTo(0, resetIfIdle);
            }
        }
        return super.dispatchTouchEvent(ev);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                downX = ev.getX();
                downY = lastY = ev.getY();
                dragging = false;
                return false;
            case MotionEvent.ACTION_MOVE:
                return tryStartDrag(ev);
            default:
                return false;
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                downX = ev.getX();
                downY = lastY = ev.getY();
                dragging = false;
                return isEnabled();
            case MotionEvent.ACTION_MOVE:
                if (!dragging && !tryStartDrag(ev)) return true;
                float pos = indicator.getCurrentPosY() + (ev.getY() - lastY) / indicator.getResistance();
                lastY = ev.getY();
                movePos(loadingMore ? (int) Math.min(0, pos) : (int) Math.max(0, pos));
                return true;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                if (dragging) {
                    dragging = false;
                    onRelease();
                }
                return true;
        }
        return false;
    }

    private boolean tryStartDrag(MotionEvent ev) {
        if (dragging) return true;
        if (!isEnabled() || status != PTR_STATUS_INIT) return false;
        float dy = ev.getY() - downY;
        if (Math.abs(dy) <= touchSlop || Math.abs(dy) < Math.abs(ev.getX() - downX)) return false;
        if (dy > 0 ? canRefresh() : canLoadMore()) {
            dragging = true;
            loadingMore = dy < 0;
            status = PTR_STATUS_PREPARE;
            lastY = ev.getY();
            getParent().requestDisallowInterceptTouchEvent(true);
        }
        return dragging;
    }

    private void onRelease() {
        if (status == PTR_STATUS_PREPARE && indicator.isOverOffsetToRefresh()) {
            scrollTo(loadingMore ? -indicator.getFooterHeight() : indicator.getHeaderHeight(), null);
            startLoading.run();
        } else if (status != PTR_STATUS_LOADING) {
            scrollTo(0, resetIfIdle);
        }
    }

    private void scrollTo(int target, final Runnable then) {
        if (scroller != null) scroller.cancel();
        if (indicator.getCurrentPosY() == target) {
            if (then != null) then.run();
            return;
        }
        scroller = ValueAnimator.ofInt(indicator.getCurrentPosY(), target);
        scroller.setDuration(DURATION);
        scroller.setInterpolator(new DecelerateInterpolator());
        scroller.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator a) {
                movePos((Integer) a.getAnimatedValue());
            }
        });
        scroller.addListener(new AnimatorListenerAdapter() {
            private boolean canceled;

            @Override
            public void onAnimationCancel(Animator a) {
                canceled = true;
            }

            @Override
            public void onAnimationEnd(Animator a) {
                if (!canceled && then != null) then.run();
            }
        });
        scroller.start();
    }

    private void movePos(int pos) {
        indicator.setCurrentPos(pos);
        // while a layout is pending, that pass places the children: laying them out here would
        // drop the layout a child asked for
        if (!isLayoutRequested()) layoutChildren();
        for (PtrUIHandler h : new ArrayList<>(uiHandlers)) h.onUIPositionChange(this, underTouch, status, indicator);
        invalidate();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            if (child.getVisibility() != GONE) measureChildWithMargins(child, widthMeasureSpec, 0, heightMeasureSpec, 0);
        }
        if (header != null) {
            MarginLayoutParams lp = (MarginLayoutParams) header.getLayoutParams();
            indicator.setHeaderHeight(header.getMeasuredHeight() + lp.topMargin + lp.bottomMargin);
        }
        if (footer != null) {
            MarginLayoutParams lp = (MarginLayoutParams) footer.getLayoutParams();
            indicator.setFooterHeight(footer.getMeasuredHeight() + lp.topMargin + lp.bottomMargin);
        }
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        layoutChildren();
    }

    private void layoutChildren() {
        int pos = indicator.getCurrentPosY();
        int top = getPaddingTop();
        int bottom = getMeasuredHeight() - getPaddingBottom();
        if (header != null) place(header, top + Math.max(pos, 0) - header.getMeasuredHeight());
        if (content != null) place(content, top + (pinContent ? 0 : pos));
        if (footer != null) place(footer, bottom + Math.min(pos, 0));
    }

    /** Lays a child out with its top margin below y. */
    private void place(View child, int y) {
        MarginLayoutParams lp = (MarginLayoutParams) child.getLayoutParams();
        int left = getPaddingLeft() + lp.leftMargin;
        int top = y + lp.topMargin;
        child.layout(left, top, left + child.getMeasuredWidth(), top + child.getMeasuredHeight());
    }

    @Override
    protected boolean checkLayoutParams(ViewGroup.LayoutParams p) {
        return p instanceof LayoutParams;
    }

    @Override
    protected ViewGroup.LayoutParams generateDefaultLayoutParams() {
        return new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
    }

    @Override
    protected ViewGroup.LayoutParams generateLayoutParams(ViewGroup.LayoutParams p) {
        return new LayoutParams(p);
    }

    @Override
    public ViewGroup.LayoutParams generateLayoutParams(AttributeSet attrs) {
        return new LayoutParams(getContext(), attrs);
    }

    public static class LayoutParams extends MarginLayoutParams {

        public LayoutParams(Context c, AttributeSet attrs) {
            super(c, attrs);
        }

        public LayoutParams(int width, int height) {
            super(width, height);
        }

        public LayoutParams(ViewGroup.LayoutParams source) {
            super(source);
        }
    }
}
