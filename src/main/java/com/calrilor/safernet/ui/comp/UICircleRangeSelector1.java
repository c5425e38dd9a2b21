/*
 * Draws a fixed circle centred in the view's padded area, plus two round seekers that can be
 * dragged along its rim. The first draw computes and caches the circle, then places an unset start
 * seeker at the top and an unset end seeker at the bottom. A touch-down inside a seeker's hit
 * rectangle selects that seeker. Each move then projects the finger onto the rim and redraws. A
 * release or cancel projects one last time, rebuilds that seeker's hit rectangle and clears the
 * selection.
 */
package com.calrilor.safernet.ui.comp;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import in.srain.cube.views.ptr.util.PtrLocalDisplay;

public class UICircleRangeSelector1 extends View {

    private Paint paint;

    private float seekerRadius;



    /**
     * Circle centre and radius, set once on the first draw from the size and padding at that
     * moment; later size changes do not recompute them.
     */
    private PointF mCenter = null;
    private float mRadius = -1;

    private Seeker eSeeker;
    private Seeker sSeeker;
    /**
     * Seeker picked by the current touch-down, or null when the gesture started off both seekers;
     * move and up events act only while it is set.
     */
    private Seeker mSelectedSeeker;

    /**
     * A center of (-1,-1) means the seeker is not placed yet. bound stays null until stop() first
     * runs, and until then in() finds no hit.
     */
    private class Seeker {
        Paint paint;
        Paint stroke;
        float mCenterX = -1;
        float mCenterY = -1;
        float mRadius;

        RectF bound = null;

        private boolean moving=false;

        /**
         * Builds two anti-aliased paints for the same circle: a fill, and an outline of the given
         * width; draw() paints the fill first so the outline stays on top.
         */
        Seeker(float r, int strokeWithd, int strokeColor, int fillColor) {
            this.mRadius = r;

            paint = new Paint();
            paint.setAntiAlias(true);
            paint.setColor(fillColor);

            paint.setStyle(Paint.Style.FILL);

            stroke = new Paint();
            stroke.setAntiAlias(true);
            stroke.setStyle(Paint.Style.STROKE);
            stroke.setColor(strokeColor);
            stroke.setStrokeWidth(strokeWithd);
        }

        /**
         * Counts as unset only while both coordinates are still -1, so a seeker at x = -1 with a
         * real y still counts as set.
         */
        public boolean isSet(){
            return  mCenterY != -1 || mCenterX != -1;
        }

        public boolean in(float x, float y) {
            return bound != null && bound.contains(x, y);
        }

        /**
         * Changes only the drawn centre; the hit rectangle keeps the old position until stop()
         * rebuilds it.
         */
        public void move(float x, float y) {
            mCenterX = x;
            mCenterY = y;
            moving=true;
        }

        public void stop(){
            moving=false;
            // The hit box is the square around the circle, so touches in its corners also count.
            // Example: centre (300, 20) and radius 240 give (60, -220, 540, 260).
            bound = new RectF(mCenterX - mRadius, mCenterY - mRadius, mCenterX + mRadius, mCenterY + mRadius);
        }

        public void draw(Canvas canvas) {
            canvas.drawCircle(mCenterX, mCenterY, mRadius, paint);
            canvas.drawCircle(mCenterX, mCenterY, mRadius, stroke);
        }
    }

    private void init(Context context, AttributeSet attrs) {
        paint = new Paint();
        paint.setAntiAlias(true);

        // Seeker radius is 80 dp and outline width is 5 dp, both passed through
        // PtrLocalDisplay.dp2px.
        this.seekerRadius = PtrLocalDisplay.dp2px(80);
        int seekerStrokWithd = PtrLocalDisplay.dp2px(5);

        // ARGB colours: the start seeker has a green outline and red fill, the end seeker a blue
        // outline and black fill.
        this.sSeeker = new Seeker(seekerRadius, seekerStrokWithd, 0xff00ff00, 0xffff0000);
        this.eSeeker = new Seeker(seekerRadius, seekerStrokWithd, 0xff0000ff, 0xff000000);
    }

    public UICircleRangeSelector1(Context context) {
        super(context);
        init(context, null);
    }

    public UICircleRangeSelector1(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context, attrs);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        if (mCenter == null) {
            int w = getWidth();
            int h = getHeight();

            int pl = getPaddingLeft();
            int pr = getPaddingRight();
            int pt = getPaddingTop();
            int pb = getPaddingBottom();

            int usableWidth = w - (pl + pr);
            int usableHeight = h - (pt + pb);

            // Math.min is halved with integer division before becoming a float, so an odd size
            // truncates. Example: width 600, height 400 and padding 20 all round give a usable 560
            // by 360, radius 180 and centre (300, 200).
            float radius = (Math.min(usableWidth, usableHeight) / 2);
            int cx = pl + (usableWidth / 2);
            int cy = pt + (usableHeight / 2);

            mCenter = new PointF(cx, cy);
            mRadius = radius;
        }

        // The shared paint's colour, style and width are set again on every draw; the track is a 3
        // dp blue outline.
        int strokeWidth = PtrLocalDisplay.dp2px(3);

        paint.setColor(0xff0000ff);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(strokeWidth);
        canvas.drawCircle(mCenter.x, mCenter.y, mRadius, paint);


        // With centre (300, 200) and radius 180, the start seeker goes to (300, 20) and the end
        // seeker to (300, 380).
        if (!sSeeker.isSet()) {
            float y = mCenter.y - mRadius;
            sSeeker.move(mCenter.x, y);
        }


        if(!eSeeker.isSet()){
            float y = mCenter.y + mRadius;
            eSeeker.move(mCenter.x, y);
        }

        sSeeker.draw(canvas);
        eSeeker.draw(canvas);


    }

    private boolean actionDown(MotionEvent event) {
        boolean handled = false;
        float x = event.getX();
        float y = event.getY();
        // The start seeker is tested first, so it wins where both hit rectangles overlap. The
        // other seeker's bound is rebuilt from its current centre. The selected seeker jumps to
        // the raw touch point, not onto the rim, and the next move or up event projects it.
        if (sSeeker.in(x, y)) {
            eSeeker.stop();

            sSeeker.move(x, y);


            handled = true;
            mSelectedSeeker = sSeeker;


        } else if (eSeeker.in(x, y)) {
            sSeeker.stop();
            eSeeker.move(x, y);


            handled = true;
            mSelectedSeeker = eSeeker;
        } else {
            mSelectedSeeker = null;
        }
        return handled;
    }

    private boolean actionMove(MotionEvent event) {


        boolean handled = false;
        if (mSelectedSeeker != null) {
            calculatePosition(event);
            handled = true;
        }
        return handled;
    }

    private void calculatePosition(MotionEvent event) {
        float x = event.getX();
        float y = event.getY();

        // atan2 gives the touch's angle around the centre; screen y grows downward, so positive
        // angles lie below it. Example: centre (300, 200), radius 180 and touch (400, 200) give
        // angle 0 and destination (480, 200); touch (300, 500) gives pi/2 and (300, 380).
        float angle = (float) Math.atan2(y - mCenter.y, x - mCenter.x);


        float destX = mCenter.x +  (float) (mRadius * Math.cos(angle));
        float destY = mCenter.y  +  (float) (mRadius * Math.sin(angle));




        mSelectedSeeker.move(destX, destY);
        // Seekers are drawn only in onDraw, so this redraw shows the new position.
        invalidate();
    }

    private boolean actionUp(MotionEvent event) {
        boolean handled = false;
        if (mSelectedSeeker != null) {
            calculatePosition(event);
            // stop() must follow the last move, so the hit rectangle matches the released position
            // for the next touch-down.
            mSelectedSeeker.stop();
            mSelectedSeeker = null;
            handled = true;

        }
        return handled;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        boolean handled = false;
        // The parent is asked not to intercept on every event. On MOVE with no seeker selected,
        // that request is withdrawn again.
        getParent().requestDisallowInterceptTouchEvent(true);
        // If DOWN returns false, the framework sends no more events of that gesture here, so moves
        // only arrive after a seeker was hit. CANCEL takes the UP path, so it also snaps the
        // seeker to the rim at the cancel point.
        switch (event.getAction()) {

            case MotionEvent.ACTION_DOWN:
                handled = actionDown(event);
                break;
            case MotionEvent.ACTION_CANCEL:
            case MotionEvent.ACTION_UP:
                handled = actionUp(event);
                break;
            case MotionEvent.ACTION_MOVE:
                if (mSelectedSeeker == null) {
                    getParent().requestDisallowInterceptTouchEvent(false);
                }
                handled = actionMove(event);

                break;

            default:
                break;
        }

        return handled;
    }


}
