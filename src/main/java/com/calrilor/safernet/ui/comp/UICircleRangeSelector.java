/*
 * Draws a circular range selector: a stroked circle with evenly spaced radial ticks, two draggable
 * thumbs on the circle, and the clockwise arc or pie wedge from the start thumb to the end thumb.
 * The circle's center and radius are worked out in the first onDraw, so a setRange call made
 * earlier is stored as pending values and applied on that draw. Touches go from onTouchEvent
 * through actionDown, which picks the thumb whose hit box holds the finger, to calculatePosition,
 * which projects the finger onto the circle, rounds to a tick and lets an ISelectability reject
 * the move. The hold and invalid fields tie these steps together and also drive placing thumbs by
 * tapping after a range is rejected.
 */
package com.calrilor.safernet.ui.comp;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.RectF;
import android.support.annotation.Nullable;
import android.support.v7.widget.LinearLayoutCompat;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.widget.TextView;

import com.calrilor.safernet.R;
import com.calrilor.safernet.tools.Utils;

/**
 * A thumb value v is drawn at v times 360/tickCount degrees, counted from the 3 o'clock position
 * and growing clockwise because screen y grows downward; with 12 ticks a value of 3 lands at 90
 * degrees, the bottom of the circle.
 */
public class UICircleRangeSelector extends View {
    /**
     * Default sizes are used as raw pixels, both as getDimension fallbacks and in the branch
     * without attributes.
     */
    private static int DEF_THUMB_RADIUS = 15;
    private static int DEF_THUMB_BORDER_WIDTH = 5;
    private static String DEF_THUMB_BORDER_COLOR = "#26a69a";
    private static int DEF_BAR_UNSEL_WIDTH = 10;
    private static String DEF_BAR_UNSEL_COLOR = "#e0e0e0";
    private static String DEF_BAR_SEL_COLOR = "#26a69a";
    private static String DEF_TICK_COLOR = "#ff9800";

    private Paint paint;
    private Paint filler;

    private float barUnSelWidth;
    private int barUnSelColor;
    private float barSelWidth;
    private int barSelColor;
    private int tickCount;
    private Paint tickPaint;
    private float tickHeight;
    private int fillColor;
    private IThumbSelectionListener mThumbSelectionListener;
    private ISelectability mSelectability;
    private TextView txtDragging;
    private TextView txtNormal;
    /**
     * Set when setRange is rejected by mSelectability; while set, the selected arc is hidden,
     * drags are ignored and each tap places the next thumb until both are placed.
     */
    private boolean invalid;
    /**
     * The pending fields keep a setRange call made before the first draw; pendingStart of -1 means
     * nothing is pending.
     */
    private float pendingStart;
    private float pendingEnd;
    private double pendingStep;
    private boolean pendingAnimate;

    public void setThumbSelectionListener(IThumbSelectionListener mThumbSelectionListener) {
        this.mThumbSelectionListener = mThumbSelectionListener;
    }

    public void setSelectability(ISelectability selectability) {
        this.mSelectability = selectability;
    }

    public int getTickCount() {
        return tickCount;
    }

    private enum SelType {
        BAR, SECTOR;
    }

    private SelType selType = SelType.BAR;
    private boolean smooth = true;

    public UICircleRangeSelector(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        init(context, attrs);
    }

    private void init(Context context, AttributeSet attrs) {
        // Defaults of 12 ticks and a 20 pixel tick length, which the attributes may override.
        this.tickCount = 12;
        this.tickHeight = 20;
        invalid = false;
        pendingStart = -1;
        pendingAnimate = false;
        Utils.log("CONTEXT: " + (attrs != null ? attrs.getAttributeCount() : 0) + "," + context.getClass().getCanonicalName() + ":" + this.getId() + ":" + R.id.txt_demo_value1);
        this.paint = new Paint();
        paint.setAntiAlias(true);
        Seeker startThumbSeeker;
        Seeker endThumbSeeker;
        if (attrs != null) {
            TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.z_mgr_range, 0, 0);
            try {
                this.smooth = a.getBoolean(R.styleable.z_mgr_range_smoothTransition, smooth);
                this.fillColor = a.getColor(R.styleable.z_mgr_range_fillBackground,
                        Utils.getColor(android.R.color.transparent, context));
                this.tickCount = a.getInteger(R.styleable.z_mgr_range_tickCount, tickCount);
                int tColor = a.getColor(R.styleable.z_mgr_range_tickColor, Color.parseColor(DEF_TICK_COLOR));
                float tWeight = a.getDimension(R.styleable.z_mgr_range_tickWidth, 1);
                this.tickHeight = a.getDimension(R.styleable.z_mgr_range_tickHeight, tickHeight);

                this.tickPaint = new Paint();
                this.tickPaint.setAntiAlias(true);
                this.tickPaint.setStyle(Paint.Style.STROKE);
                this.tickPaint.setStrokeWidth(tWeight);
                this.tickPaint.setColor(tColor);

                this.barUnSelWidth = a.getDimension(R.styleable.z_mgr_range_barUnSelectedWidth, DEF_BAR_UNSEL_WIDTH);
                this.barUnSelColor = a.getColor(R.styleable.z_mgr_range_barUnSelectedColor, Color.parseColor(DEF_BAR_UNSEL_COLOR));
                this.barSelWidth = a.getDimension(R.styleable.z_mgr_range_barSelectedWidth, DEF_BAR_UNSEL_WIDTH);
                this.barSelColor = a.getColor(R.styleable.z_mgr_range_barSelectedColor, Color.parseColor(DEF_BAR_SEL_COLOR));

                float sTRadius = a.getDimension(R.styleable.z_mgr_range_startThumbRadius, DEF_THUMB_RADIUS);
                float sTBoderWidth = a.getDimension(R.styleable.z_mgr_range_startThumbBorderWidth, DEF_THUMB_BORDER_WIDTH);
                int sTBoderColor = a.getColor(R.styleable.z_mgr_range_startThumbBorderColor, Color.parseColor(DEF_THUMB_BORDER_COLOR));
                int sTFillColor = a.getColor(R.styleable.z_mgr_range_startThumbBackground, Color.parseColor(DEF_THUMB_BORDER_COLOR));
                float eTRadius = a.getDimension(R.styleable.z_mgr_range_endThumbRadius, DEF_THUMB_RADIUS);
                float eTBoderWidth = a.getDimension(R.styleable.z_mgr_range_endThumbBorderWidth, DEF_THUMB_BORDER_WIDTH);
                int eTBoderColor = a.getColor(R.styleable.z_mgr_range_endThumbBorderColor, Color.parseColor(DEF_THUMB_BORDER_COLOR));
                int eTFillColor = a.getColor(R.styleable.z_mgr_range_endThumbBackground, Color.parseColor(DEF_THUMB_BORDER_COLOR));
                // The integer is used as an index into SelType, so 0 gives BAR (stroked arc) and 1
                // gives SECTOR (filled wedge); any other value throws
                // ArrayIndexOutOfBoundsException.
                int st = a.getInteger(R.styleable.z_mgr_range_selType, 0);
                this.selType = SelType.values()[st];

                txtDragging = (TextView) findViewById(a.getResourceId(R.styleable.z_mgr_range_txtIdDragging, 0));
                prepareTextView(txtDragging);
                txtNormal = (TextView) findViewById(a.getResourceId(R.styleable.z_mgr_range_txtIdNormal, 0));
                prepareTextView(txtNormal);
                startThumbSeeker = new Seeker(sTRadius, sTBoderWidth, sTBoderColor, sTFillColor);
                endThumbSeeker = new Seeker(eTRadius, eTBoderWidth, eTBoderColor, eTFillColor);
            } finally {
                // Recycled in finally so the TypedArray is returned even when a lookup throws.
                a.recycle();
            }
        } else {
            this.fillColor = Utils.getColor(android.R.color.transparent, context);

            this.tickPaint = new Paint();
            this.tickPaint.setAntiAlias(true);
            this.tickPaint.setStyle(Paint.Style.STROKE);
            this.tickPaint.setStrokeWidth(1);
            this.tickPaint.setColor(Color.parseColor(DEF_TICK_COLOR));

            this.barUnSelWidth = DEF_BAR_UNSEL_WIDTH;
            this.barUnSelColor = Color.parseColor(DEF_BAR_UNSEL_COLOR);
            this.barSelWidth = DEF_BAR_UNSEL_WIDTH;
            this.barSelColor = Color.parseColor(DEF_BAR_SEL_COLOR);

            startThumbSeeker = new Seeker(DEF_THUMB_RADIUS, DEF_THUMB_BORDER_WIDTH, Color.parseColor(DEF_THUMB_BORDER_COLOR), Color.parseColor(DEF_THUMB_BORDER_COLOR));
            endThumbSeeker = new Seeker(DEF_THUMB_RADIUS, DEF_THUMB_BORDER_WIDTH, Color.parseColor(DEF_THUMB_BORDER_COLOR), Color.parseColor(DEF_THUMB_BORDER_COLOR));
        }
        // Index 0 is the start thumb and the last index the end thumb; getRange, drawing and the
        // animations all read them that way.
        this.seekers = new Seeker[]{startThumbSeeker, endThumbSeeker};
        this.paint.setStyle(Paint.Style.STROKE);
        this.paint.setStrokeWidth(this.barUnSelWidth);
        this.paint.setColor(this.barUnSelColor);

        this.filler = new Paint();
        this.filler.setStyle(Paint.Style.FILL);
        this.filler.setAntiAlias(true);
        this.filler.setColor(this.fillColor);
    }

    /**
     * Gives a non-null label wrap-content LinearLayoutCompat layout params and asks for a new
     * layout.
     */
    private void prepareTextView(TextView txt) {
        if (txt != null) {
            txt.setLayoutParams(new LinearLayoutCompat.LayoutParams(LinearLayoutCompat.LayoutParams.WRAP_CONTENT, LinearLayoutCompat.LayoutParams.WRAP_CONTENT));
            txt.requestLayout();
            if (txt.getParent() != null) {
            }
        }
    }

    public UICircleRangeSelector(Context context) {
        this(context, null);
    }

    public UICircleRangeSelector(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    /**
     * Cancels any running animation on this thumb before starting a new one. On Android, cancel
     * also ends the old animator, so its listener still reports its own value.
     */
    private void startAnimationForSeeker(final boolean start, final float value, float stepDegree, final Seeker s) {
        if (s.animator != null) {
            s.animator.cancel();
            s.animator = null;
        }
        float degree = stepDegree * value;
        // Every animated thumb starts at 0 degrees (3 o'clock) and sweeps clockwise to its target;
        // value 3 with 12 ticks sweeps from 0 to 90 degrees.
        ValueAnimator animator = ValueAnimator.ofFloat(0, degree);
        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                float iDegree = (float) animation.getAnimatedValue();
                double radian = Math.toRadians(iDegree);
                float[] startPos = getPositionAtDegree(radian);
                // The final value is stored from the first frame, so getRange already reports the
                // target while the thumb travels; stop() each frame keeps the hit box under the
                // moving thumb.
                s.move(startPos[0], startPos[1], value);
                s.stop();
                invalidate();
            }
        });
        animator.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                if (mThumbSelectionListener != null) {
                    mThumbSelectionListener.onValueChanged(start, value, false);
                }
            }
        });
        // Waits 200 ms, then runs for 400 ms with easing at both ends.
        animator.setStartDelay(200);
        animator.setDuration(400);
        animator.setInterpolator(new AccelerateDecelerateInterpolator());
        animator.start();
        s.animator = animator;
    }

    public boolean isRangeInvalid() {
        return invalid;
    }

    /**
     * Values are in tick units. The call is dropped silently when tickCount is below 1, is
     * rejected (marking the range invalid) when mSelectability refuses it, and is deferred until
     * the first draw when the geometry is not known yet.
     */
    public void setRange(float startTickValue, float endTickValue, boolean animated) {
        Utils.log("SETTING: " + startTickValue + "," + endTickValue + "," + this.tickCount);
        if (this.tickCount >= 1) {
            if (mSelectability != null) {
                boolean selectable = mSelectability.canSelect(startTickValue, endTickValue);
                if (!selectable) {
                    invalid = true;
                    // Returns without invalidate, so the old thumbs stay on screen until the next
                    // redraw hides the arc.
                    hold = -1;
                    return;
                }
            }
            double stepDegree = div(360d, this.tickCount);

            if (animated) {
                if (mCenter != null) {
                    this.pendingAnimate = false;
                    drawFromRangeAnimation(startTickValue, endTickValue, stepDegree);
                } else {
                    this.pendingAnimate = true;
                    this.pendingEnd = endTickValue;
                    this.pendingStart = startTickValue;
                    this.pendingStep = stepDegree;
                }
            } else {
                if (mCenter != null) {
                    drawFromRange(startTickValue, endTickValue, stepDegree);
                } else {
                    this.pendingAnimate = false;
                    this.pendingEnd = endTickValue;
                    this.pendingStart = startTickValue;
                    this.pendingStep = stepDegree;
                }
            }
        }
        // Leaving -2 behind stops onDraw from resetting the thumbs to their default spots.
        hold = -1;
        invalidate();
    }

    /**
     * Both thumbs animate at once, each from 3 o'clock to its own target.
     */
    private void drawFromRangeAnimation(float startTickValue, float endTickValue, double stepDegree) {
        Seeker sSeeker = seekers[0];
        Seeker eSeeker = seekers[seekers.length - 1];
        startAnimationForSeeker(true, startTickValue, (float) stepDegree, sSeeker);
        startAnimationForSeeker(false, endTickValue, (float) stepDegree, eSeeker);

    }

    private void drawFromRange(float startTickValue, float endTickValue, double stepDegree) {
        Seeker sSeeker = seekers[0];
        Seeker eSeeker = seekers[seekers.length - 1];
        // With 12 ticks stepDegree is 30, so a start value of 2 becomes 60 degrees, converted to
        // radians for the cos/sin lookup.
        double radian = Math.toRadians(startTickValue * stepDegree);
        float[] startPos = getPositionAtDegree(radian);

        radian = Math.toRadians(endTickValue * stepDegree);
        float[] endPos = getPositionAtDegree(radian);

        sSeeker.move(startPos[0], startPos[1], startTickValue);
        eSeeker.move(endPos[0], endPos[1], endTickValue);

        // stop() rebuilds the hit boxes at the new spots; without it the thumbs could not be
        // grabbed where they are drawn.
        sSeeker.stop();
        eSeeker.stop();
    }

    private double div(double src, double divider) {
        return src / divider;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        Seeker s = seekers[0];
        Seeker e = seekers[seekers.length - 1];
        // Geometry is computed on the first draw only, once the view has a size.
        if (mCenter == null) {
            int w = getWidth();
            int h = getHeight();

            int pl = getPaddingLeft();
            int pr = getPaddingRight();
            int pt = getPaddingTop();
            int pb = getPaddingBottom();

            int usableWidth = w - (pl + pr);
            int usableHeight = h - (pt + pb);
            // Integer math: a 300 by 201 view with no padding gives a radius of 100 and a center
            // of (150, 100).
            float radius = Math.min(usableWidth, usableHeight) / 2;
            int cx = pl + (usableWidth / 2);
            int cy = pt + (usableHeight / 2);
            this.mCenter = new PointF(cx, cy);
            // Insets the track so the bar and the larger thumb fit inside the view; with radius
            // 100, bar width 10 and thumb radius 15 the track radius is 75.
            this.mRadius = radius - Math.max(barSelWidth, barUnSelWidth) - Math.max(s.mRadius, e.mRadius);
            // The pending range is applied before anything is drawn, so it shows up in this same
            // frame.
            if (pendingStart != -1) {
                if (pendingAnimate) {
                    drawFromRangeAnimation(pendingStart, pendingEnd, pendingStep);
                } else {
                    drawFromRange(pendingStart, pendingEnd, pendingStep);
                }
            }
        }

        if (this.tickCount > 0) {
            double step = div(360d, this.tickCount);
            // Each tick runs inward from the track by tickHeight, starting at 0 degrees and
            // stepping clockwise.
            float innerRadius = this.mRadius - tickHeight;
            for (int i = 0; i < this.tickCount; i++) {
                double degree = Math.toRadians(i * step);
                float[] edge = getPositionAtDegree(degree);
                float[] pos = getPositionAtDegree(degree, innerRadius);
                canvas.drawLine(edge[0], edge[1], pos[0], pos[1], tickPaint);
            }
        }

        canvas.drawCircle(mCenter.x, mCenter.y, mRadius, paint);
        // Before any range is set or any touch happens, the thumbs are spread evenly: with two
        // thumbs, the start sits at 0 degrees and the end at 180, both with value -1. This repeats
        // on every draw until hold changes.
        if (hold == -2) {
            double stepDegree = div(360d, this.seekers.length);
            for (int i = 0; i < seekers.length; i++) {
                float radian = (float) Math.toRadians(i * stepDegree);
                float[] pos = getPositionAtDegree(radian);
                seekers[i].move(pos[0], pos[1], -1);
                seekers[i].stop();
            }
        }

        double sAngle = getAngleAtPosition(s.mCenterX, s.mCenterY);
        double eAngle = getAngleAtPosition(e.mCenterX, e.mCenterY);

        RectF oval = new RectF(mCenter.x - mRadius, mCenter.y - mRadius,
                mCenter.x + mRadius, mCenter.y + mRadius);


        Paint selPaint = new Paint();
        selPaint.setAntiAlias(true);
        selPaint.setColor(barSelColor);
        selPaint.setStrokeWidth(barSelWidth);
        // atan2 angles lie in (-PI, PI]; a negative difference is wrapped so the arc always runs
        // clockwise from start to end. Start at 135 degrees and end at -135 gives -270, which
        // becomes 90 degrees of sweep.
        double sweep = eAngle - sAngle;
        if (eAngle < sAngle) {
            sweep = (Math.PI * 2) - Math.abs(sweep);
        }

        if (!invalid) {
            if (selType == SelType.BAR) {
                selPaint.setStyle(Paint.Style.STROKE);
                canvas.drawArc(oval, (float) Math.toDegrees(sAngle), (float) Math.toDegrees(sweep), false, selPaint);
            } else {
                selPaint.setStyle(Paint.Style.FILL_AND_STROKE);
                // useCenter true closes the arc through the center, giving a pie wedge.
                canvas.drawArc(oval, (float) Math.toDegrees(sAngle), (float) Math.toDegrees(sweep), true, selPaint);
            }
        }
        for (int i = 0; i < seekers.length; i++) {
            Seeker seeker = seekers[i];
            // Thumbs still at their -1 sentinel coordinates are not drawn.
            if (seeker.isSet()) {
                seeker.draw(canvas);
            }
        }
    }

    private float deg(float radian) {
        return (float) Math.toDegrees(radian);
    }

    /**
     * Returns true while the range is invalid, so the rest of the gesture, including ACTION_UP,
     * comes here for tap placement. Otherwise it returns whether a thumb was hit, and false makes
     * Android stop sending this gesture to the view.
     */
    private boolean actionDown(MotionEvent event) {
        boolean retVal = true;
        if (!invalid) {
            this.hold = -1;
            float x = event.getX();
            float y = event.getY();
            for (int i = 0; i < seekers.length; i++) {
                Seeker seeker = seekers[i];
                if (seeker.in(x, y)) {
                    this.hold = i;
                    break;
                }
            }
            // The listener gets isNewSelection as true, since it is only called when a thumb was
            // hit.
            this.holding = this.hold > -1;
            if (this.holding && this.mThumbSelectionListener != null) {
                this.mThumbSelectionListener.onSelectionChanged(hold == 0, holding);
            }
            retVal = this.holding;
        }
        return retVal;
    }

    /**
     * Returns -2 before any range or touch, -1 when no thumb is held, else 0 for start or 1 for
     * end.
     */
    public int getSelectedThumbIndex() {
        return hold;
    }

    /**
     * Values are tick indices, or degrees when tickCount is 0, or -1 for the default spread, or
     * whatever setRange was given.
     */
    public float[] getRange() {
        Seeker seeker = seekers[0];
        Seeker eSeeker = seekers[seekers.length - 1];
        return new float[]{seeker.value, eSeeker.value};
    }

    private boolean actionMove(MotionEvent event) {
        if (holding) {
            calculatePosition(event, true);
        }
        return this.holding;
    }

    /**
     * The angle is in radians, and the point lies on the track radius; mCenter must already be
     * set.
     */
    private float[] getPositionAtDegree(double degree) {
        return getPositionAtDegree(degree, this.mRadius);
    }

    private float[] getPositionAtDegree(double degree, float radius) {
        return new float[]{this.mCenter.x + (float) (radius * Math.cos(degree)),
                this.mCenter.y + (float) (radius * Math.sin(degree))};
    }

    /**
     * Returns radians in (-PI, PI], with 0 at 3 o'clock and positive angles clockwise on screen.
     */
    private double getAngleAtPosition(float x, float y) {
        return Math.atan2(y - mCenter.y, x - mCenter.x);
    }

    /**
     * Linear scan of every tick for the smallest straight-line distance; tickCount must be above
     * zero or mPoint stays null. On a tie the lower index wins because the test is strict. The
     * index is returned as the third float.
     */
    private float[] getNearestTickPos(float x, float y) {
        double step = div(360d, this.tickCount);
        float val = -1;
        float[] mPoint = null;
        int index = 0;
        for (int i = 0; i < this.tickCount; i++) {
            double degree = Math.toRadians(i * step);
            float[] edge = getPositionAtDegree(degree);
            float d = (float) Math.sqrt(Math.pow(edge[1] - y, 2) + Math.pow(edge[0] - x, 2));
            if (d < val || val < 0) {
                val = d;
                mPoint = edge;
                index = i;
            }
        }
        return new float[]{mPoint[0], mPoint[1], index};
    }

    /**
     * hold must be a valid thumb index here, because seekers[hold] is read directly.
     */
    private void calculatePosition(MotionEvent event, boolean dragging) {
        float x = event.getX();
        float y = event.getY();
        double degree = getAngleAtPosition(x, y);
        float[] pos = getPositionAtDegree(degree);
        Seeker seeker = seekers[hold];
        float tickIndex;
        // Not smooth: the thumb jumps to the nearest tick. Smooth with ticks: the thumb follows
        // the finger but its value is still the nearest tick index. No ticks: the value is the raw
        // angle.
        if (this.tickCount > 0 && !this.smooth) {
            pos = getNearestTickPos(pos[0], pos[1]);
            tickIndex = pos[2];
        } else if (this.tickCount > 0) {
            tickIndex = getNearestTickPos(pos[0], pos[1])[2];
        } else {
            // Without ticks the value is in degrees, within (-180, 180].
            tickIndex = (float) Math.toDegrees(degree);
        }
        // Snapshot of the position and value so a rejected move can be undone.
        float[] mPos = new float[]{seeker.mCenterX, seeker.mCenterY, seeker.value};
        seeker.move(pos[0], pos[1], tickIndex);
        if (this.mSelectability != null) {
            float[] range = getRange();
            boolean selectable = mSelectability.canSelect(range[0], range[1]);
            if (!selectable) {
                // A rejected move restores the thumb and skips both the listener and the redraw.
                seeker.move(mPos[0], mPos[1], mPos[2]);
                return;
            }
        }

        if (this.mThumbSelectionListener != null) {
            this.mThumbSelectionListener.onValueChanged(hold == 0, tickIndex, dragging);
        }
        invalidate();
        requestLayout();
    }

    /**
     * The hit box is refreshed only here, by stop(), and not on every move. In smooth mode the
     * thumb is pulled onto the nearest tick on release, unless there are no ticks or the thumb
     * is still unplaced because its placement was rejected.
     */
    private void onActionUp(MotionEvent event) {
        // Passes dragging as false, so the listener learns this is the final value.
        calculatePosition(event, false);
        holding = false;
        if (this.smooth && this.tickCount > 0 && seekers[hold].isSet()) {
            float[] pos = getNearestTickPos(seekers[hold].mCenterX, seekers[hold].mCenterY);
            seekers[hold].move(pos[0], pos[1], pos[2]);
        }
        // Builds the hit box at the final spot so the thumb can be grabbed there next time.
        seekers[hold].stop();
    }

    /**
     * A held thumb just finishes its drag. After a rejected setRange, hold is -1 and each release
     * advances it: the first tap moves the start thumb to the touch, and the second moves the end
     * thumb and clears invalid.
     */
    private boolean actionUp(MotionEvent event) {
        boolean retVal = false;
        Utils.log("HOLD: " + hold + ",invalid: " + invalid + ",sHold: " + holding);
        if (holding) {
            retVal = true;
            onActionUp(event);
        } else {
            if (invalid) {
                hold++;
            }
            if (hold < seekers.length) {
                onActionUp(event);
                if (hold + 1 >= seekers.length) {
                    invalid = false;
                }
            } else {
                invalid = false;
            }
        }
        return retVal;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        boolean retVal = false;
        // Claims the whole touch stream so a scrolling parent cannot take it mid-drag.
        getParent().requestDisallowInterceptTouchEvent(true);
        int action = event.getAction();
        switch (action) {
            case MotionEvent.ACTION_DOWN:
                retVal = actionDown(event);
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                retVal = actionUp(event);
                break;
            case MotionEvent.ACTION_MOVE:
                if (!invalid) {
                    if (!holding) {
                        // When no thumb is held, the parent may intercept again, for example to
                        // scroll.
                        getParent().requestDisallowInterceptTouchEvent(false);
                    }
                    retVal = actionMove(event);
                }
                break;
        }
        return retVal;
    }

    private Seeker[] seekers;
    private PointF mCenter = null;
    private float mRadius = -1;
    private boolean holding = false;
    /**
     * -2 means the default spread is still shown, -1 means no thumb is held, and 0 or 1 is the
     * held thumb's index.
     */
    private int hold = -2;

    /**
     * One thumb: its center on the track, its value, its square hit box and its own fill and
     * border paints.
     */
    private class Seeker {

        /**
         * -1 coordinates mark a thumb that has never been placed.
         */
        float mCenterX = -1;
        float mCenterY = -1;
        float value;
        RectF boundary = null;
        float mRadius;
        Paint paint;
        Paint stroke;
        /**
         * Kept so a new animation can cancel the previous one on this thumb.
         */
        private Animator animator;

        Seeker(float radius, float strokeWidth, int strokeColor, int fillColor) {
            this.mRadius = radius;
            this.paint = new Paint();
            this.paint.setAntiAlias(true);
            this.paint.setColor(fillColor);
            this.paint.setStyle(Paint.Style.FILL);
            this.stroke = new Paint();
            this.stroke.setAntiAlias(true);
            this.stroke.setStyle(Paint.Style.STROKE);
            this.stroke.setColor(strokeColor);
            this.stroke.setStrokeWidth(strokeWidth);
        }

        public boolean isSet() {
            return this.mCenterX != -1 || this.mCenterY != -1;
        }

        /**
         * boundary stays null until stop() has run at least once; until then nothing hits.
         */
        public boolean in(float x, float y) {
            // Checks the touch against the hit box from the last stop(), not against the drawn
            // circle.
            return this.boundary != null && this.boundary.contains(x, y);
        }

        public void move(float x, float y, float value) {
            this.mCenterX = x;
            this.mCenterY = y;
            this.value = value;
        }

        /**
         * Square hit box with sides twice the radius; radius 15 at (150, 25) covers x 135 to 165
         * and y 10 to 40.
         */
        public void stop() {
            this.boundary = new RectF(mCenterX - mRadius, mCenterY - mRadius,
                    mCenterX + mRadius, mCenterY + mRadius);
        }

        public void draw(Canvas canvas) {
            // Fill first, then the border, so the border stays visible over the fill.
            canvas.drawCircle(this.mCenterX, this.mCenterY, mRadius, paint);
            canvas.drawCircle(this.mCenterX, this.mCenterY, mRadius, stroke);
        }
    }

    public interface IThumbSelectionListener {
        /**
         * onSelectionChanged fires when a thumb is grabbed. onValueChanged fires with dragging
         * true for each accepted move, and false on release and when an animation ends.
         */
        void onSelectionChanged(boolean isStart, boolean isNewSelection);

        void onValueChanged(boolean isStart, float value, boolean dragging);
    }

    public interface ISelectability {
        /**
         * Consulted by setRange and by each drag step; returning false rejects the range, marking
         * it invalid in setRange and undoing the move during a drag.
         */
        boolean canSelect(float start, float end);
    }
}
