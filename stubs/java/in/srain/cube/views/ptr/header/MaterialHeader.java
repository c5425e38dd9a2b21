// Stands in for in.srain.cube.views.ptr.header.MaterialHeader of the load-more variant of
// ultra-ptr: a round material progress spinner for a PtrFrameLayout's header or footer. Its arc
// grows with the pull, spins through the colour scheme while loading and is cleared on reset.
package in.srain.cube.views.ptr.header;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.view.View;

import in.srain.cube.views.ptr.PtrFrameLayout;
import in.srain.cube.views.ptr.PtrUIHandler;
import in.srain.cube.views.ptr.indicator.PtrIndicator;

/**
 * A view that draws a shadowed disc with an arc. While pulled, both are scaled by how far this
 * side is pulled, and the arc lengthens and turns with the pull. While loading, the arc spins and
 * changes colour each turn. The refresh-begin, refresh-complete and position callbacks act only
 * for the frame given to setPtrFrameLayout, and only while that frame's active side matches
 * whether this view is its footer. onUIReset clears the state on every call.
 */
public class MaterialHeader extends View implements PtrUIHandler {

    private static final long TURN_MS = 1300;

    private final Paint discPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint arcPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF arc = new RectF();
    private final float density;
    private int[] colors = {Color.BLACK};
    private PtrFrameLayout frame;
    /** 0..1: how far this side is pulled towards its loading position. */
    private float percent;
    private boolean spinning;
    private long spinStart;

    public MaterialHeader(Context context) {
        this(context, null);
    }

    public MaterialHeader(Context context, AttributeSet attrs) {
        super(context, attrs);
        density = context.getResources().getDisplayMetrics().density;
        discPaint.setColor(0xfffafafa);
        discPaint.setShadowLayer(2 * density, 0, density, 0x44000000);
        arcPaint.setStyle(Paint.Style.STROKE);
        arcPaint.setStrokeCap(Paint.Cap.ROUND);
        arcPaint.setStrokeWidth(2.5f * density);
    }

    public void setColorSchemeColors(int[] colors) {
        if (colors != null && colors.length > 0) this.colors = colors;
        invalidate();
    }

    /** Binds this view to the frame whose header or footer it is; it follows only that frame. */
    public void setPtrFrameLayout(PtrFrameLayout frame) {
        this.frame = frame;
    }

    private boolean isActiveIn(PtrFrameLayout f) {
        return f == frame && f.isLoadingMore() == (f.getFooterView() == this);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int size = (int) (56 * density) + getPaddingTop() + getPaddingBottom();
        setMeasuredDimension(getDefaultSize(getSuggestedMinimumWidth(), widthMeasureSpec),
                resolveSize(size, heightMeasureSpec));
    }

    @Override
    public void onUIReset(PtrFrameLayout f) {
        percent = 0;
        spinning = false;
        invalidate();
    }

    @Override
    public void onUIRefreshBegin(PtrFrameLayout f) {
        if (!isActiveIn(f)) return;
        spinning = true;
        spinStart = SystemClock.uptimeMillis();
        invalidate();
    }

    @Override
    public void onUIRefreshComplete(PtrFrameLayout f) {
        if (!isActiveIn(f)) return;
        spinning = false;
        invalidate();
    }

    @Override
    public void onUIPositionChange(PtrFrameLayout f, boolean isUnderTouch, byte status, PtrIndicator indicator) {
        if (!isActiveIn(f) || getHeight() == 0) return;
        percent = Math.min(1f, Math.abs(indicator.getCurrentPosY()) / (float) getHeight());
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (percent == 0 && !spinning) return;
        float avail = getHeight() - getPaddingTop() - getPaddingBottom();
        float radius = Math.min(20 * density, avail / 2);
        if (radius <= 0) return;
        float cx = getPaddingLeft() + (getWidth() - getPaddingLeft() - getPaddingRight()) / 2f;
        float cy = getPaddingTop() + avail / 2;
        float scale = spinning ? 1 : percent;
        canvas.save();
        canvas.scale(scale, scale, cx, cy);
        canvas.drawCircle(cx, cy, radius, discPaint);
        float r = radius * 0.55f;
        arc.set(cx - r, cy - r, cx + r, cy + r);
        float start;
        float sweep;
        if (spinning) {
            long elapsed = SystemClock.uptimeMillis() - spinStart;
            int turn = (int) (elapsed / TURN_MS);
            float t = (elapsed % TURN_MS) / (float) TURN_MS;
            // the arc grows during the first half of a turn and shrinks during the second
            sweep = 20 + 250 * (t < 0.5f ? t * 2 : 2 - t * 2);
            start = turn * 110 + t * 360 + (t < 0.5f ? 0 : 250 * (t * 2 - 1));
            arcPaint.setColor(colors[turn % colors.length]);
            postInvalidateOnAnimation();
        } else {
            sweep = 270 * percent;
            start = -90 + 180 * percent;
            arcPaint.setColor(colors[0]);
        }
        canvas.drawArc(arc, start, sweep, false, arcPaint);
        canvas.restore();
    }
}
