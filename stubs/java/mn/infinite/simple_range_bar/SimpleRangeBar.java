// Stands in for mn.infinite.simple_range_bar.SimpleRangeBar, which no registry here serves: a bar of
// ticks (values srb_tickStart..srb_tickEnd, XML attrs declared in res/values/attrs_stubs.xml) with
// two pins dragged along it; the left pin stays before the right one. Each pin is labelled with
// its value, through the formatter when one is set.
package mn.infinite.simple_range_bar;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.View;

import com.calrilor.safernet.R;

/**
 * A view that lays tickCount evenly spaced ticks along a track. Index i has the value tickStart +
 * i, so tickStart 0 and tickEnd 10 give 11 ticks with indices 0..10, and there are always at least
 * 2 ticks. A touch down picks the nearer pin within three thumb radii. Each move snaps that pin to
 * the nearest tick, while the left pin stays at least one tick before the right one. Every tick
 * change tells the change listener, and lifting the finger tells the value listener. Labels pass
 * through the formatter, and the widest end label widens the margins at both ends of the track.
 */
public class SimpleRangeBar extends View {

    public interface OnRangeBarChangeListener {
        void onRangeChangeListener(SimpleRangeBar simpleRangeBar, int leftIndex, int rightIndex,
                                   String leftPinValue, String rightPinValue);
    }

    private final Paint trackPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint rangePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint labelPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final float density;
    private final float thumbRadius;
    private int tickStart;
    private int tickCount;
    private int leftIndex;
    private int rightIndex;
    /** -1 none, 0 left, 1 right. */
    private int movingThumb = -1;
    private OnRangeBarChangeListener changeListener;
    private OnRangeBarChangeListener valueListener;
    private IRangeBarFormatter formatter;

    public SimpleRangeBar(Context context) {
        this(context, null);
    }

    public SimpleRangeBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        density = context.getResources().getDisplayMetrics().density;
        thumbRadius = 10 * density;
        int tickEnd = 10;
        if (attrs != null) {
            TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.stubs_SimpleRangeBar);
            tickStart = a.getInt(R.styleable.stubs_SimpleRangeBar_srb_tickStart, 0);
            tickEnd = a.getInt(R.styleable.stubs_SimpleRangeBar_srb_tickEnd, tickEnd);
            a.recycle();
        }
        tickCount = Math.max(2, tickEnd - tickStart + 1);
        rightIndex = tickCount - 1;
        TypedValue accent = new TypedValue();
        boolean hasAccent = context.getTheme().resolveAttribute(android.R.attr.colorAccent, accent, true)
                && accent.type >= TypedValue.TYPE_FIRST_COLOR_INT && accent.type <= TypedValue.TYPE_LAST_COLOR_INT;
        rangePaint.setColor(hasAccent ? accent.data : 0xff0288d1);
        rangePaint.setStrokeWidth(4 * density);
        rangePaint.setStrokeCap(Paint.Cap.ROUND);
        trackPaint.setColor(0xffcfcfcf);
        trackPaint.setStrokeWidth(2 * density);
        labelPaint.setColor(0xff616161);
        labelPaint.setTextSize(12 * context.getResources().getDisplayMetrics().scaledDensity);
        labelPaint.setTextAlign(Paint.Align.CENTER);
    }

    /** Told while a pin is dragged onto another tick. */
    public void setOnRangeBarChangeListener(OnRangeBarChangeListener listener) {
        changeListener = listener;
    }

    /** Told the range a drag ended with. */
    public void setOnRangeValueListener(OnRangeBarChangeListener listener) {
        valueListener = listener;
    }

    public void setFormatter(IRangeBarFormatter formatter) {
        this.formatter = formatter;
        invalidate();
    }

    /** Places both pins without telling the listeners; indices outside the bar are ignored. */
    public void setRangePinsByIndices(int left, int right) {
        if (left < 0 || right >= tickCount || left > right) return;
        leftIndex = left;
        rightIndex = right;
        invalidate();
    }

    public boolean isThumbMoving() {
        return movingThumb >= 0;
    }

    public int getLeftIndex() {
        return leftIndex;
    }

    public int getRightIndex() {
        return rightIndex;
    }

    private String value(int index) {
        return String.valueOf(tickStart + index);
    }

    private String label(int index) {
        return formatter != null ? formatter.format(value(index)) : value(index);
    }

    /** Room at each end of the track for a pin and its label. */
    private float margin() {
        float label = Math.max(labelPaint.measureText(label(0)), labelPaint.measureText(label(tickCount - 1)));
        return Math.max(thumbRadius * 1.2f, label / 2);
    }

    private float trackLeft() {
        return getPaddingLeft() + margin();
    }

    private float trackWidth() {
        return getWidth() - getPaddingRight() - margin() - trackLeft();
    }

    private float tickX(int index) {
        return trackLeft() + trackWidth() * index / (tickCount - 1);
    }

    private int nearestIndex(float x) {
        float width = trackWidth();
        int index = Math.round((x - trackLeft()) / width * (tickCount - 1));
        return Math.max(0, Math.min(tickCount - 1, index));
    }

    private void notify(OnRangeBarChangeListener listener) {
        if (listener != null) {
            listener.onRangeChangeListener(this, leftIndex, rightIndex, value(leftIndex), value(rightIndex));
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (!isEnabled()) return false;
        float x = event.getX();
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                float toLeft = Math.abs(x - tickX(leftIndex));
                float toRight = Math.abs(x - tickX(rightIndex));
                if (Math.min(toLeft, toRight) > thumbRadius * 3) return false;
                // equal distances: the pin that can move that way
                movingThumb = toLeft < toRight || (toLeft == toRight && x < tickX(leftIndex)) ? 0 : 1;
                getParent().requestDisallowInterceptTouchEvent(true);
                invalidate();
                return true;
            case MotionEvent.ACTION_MOVE:
                if (movingThumb < 0) return false;
                int index = nearestIndex(x);
                if (movingThumb == 0) index = Math.min(index, rightIndex - 1);
                else index = Math.max(index, leftIndex + 1);
                if (index != (movingThumb == 0 ? leftIndex : rightIndex)) {
                    if (movingThumb == 0) leftIndex = index;
                    else rightIndex = index;
                    invalidate();
                    notify(changeListener);
                }
                return true;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                if (movingThumb < 0) return false;
                movingThumb = -1;
                invalidate();
                notify(valueListener);
                return true;
        }
        return false;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        Paint.FontMetrics fm = labelPaint.getFontMetrics();
        int h = (int) (fm.descent - fm.ascent + 4 * density + thumbRadius * 2) + getPaddingTop() + getPaddingBottom();
        setMeasuredDimension(getDefaultSize(getSuggestedMinimumWidth(), widthMeasureSpec), resolveSize(h, heightMeasureSpec));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        Paint.FontMetrics fm = labelPaint.getFontMetrics();
        float labelBase = getPaddingTop() - fm.ascent;
        float cy = labelBase + fm.descent + 4 * density + thumbRadius;
        canvas.drawLine(tickX(0), cy, tickX(tickCount - 1), cy, trackPaint);
        float lx = tickX(leftIndex);
        float rx = tickX(rightIndex);
        canvas.drawLine(lx, cy, rx, cy, rangePaint);
        for (int i = 0; i < 2; i++) {
            int index = i == 0 ? leftIndex : rightIndex;
            float x = i == 0 ? lx : rx;
            canvas.drawCircle(x, cy, movingThumb == i ? thumbRadius * 1.2f : thumbRadius, rangePaint);
            canvas.drawText(label(index), x, labelBase, labelPaint);
        }
    }
}
