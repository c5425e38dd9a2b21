/*
 * Wraps a two-pin range bar with a title taken from XML attributes, and shows pin values through
 * Utils.time. Every pin change goes straight to the range listener after adjacent pins are pushed
 * apart. A second value listener receives the settled indices only once the thumb stops moving,
 * found by a chain of delayed checks. setRange replaces indices outside 0..48 with defaults before
 * moving the pins.
 */
package com.calrilor.safernet.ui.comp;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.calrilor.safernet.R;
import com.calrilor.safernet.tools.Utils;

import mn.infinite.simple_range_bar.IRangeBarFormatter;
import mn.infinite.simple_range_bar.SimpleRangeBar;

public class TimeSelector extends RelativeLayout {

    /**
     * Called on every change; mRangeValueListener is called only for the settled range.
     */
    private IRangeListener mRangeListener;
    private IRangeListener mRangeValueListener;

    public interface IRangeListener {
        void onChange(TimeSelector view, int leftIndex, int rightIndex);
    }

    private TextView title;
    private SimpleRangeBar ranger;
    /**
     * Milliseconds between checks of whether the thumb is still moving.
     */
    private long checkDelay = 2000;

    public TimeSelector(Context context) {
        super(context);
        setup(context, null);
    }

    public TimeSelector(Context context, AttributeSet attrs) {
        super(context, attrs);
        setup(context, attrs);
    }

    public TimeSelector(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        setup(context, attrs);
    }

    @TargetApi(23)
    public TimeSelector(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        setup(context, attrs);
    }

    private void setup(Context context, AttributeSet attrs) {

        inflate(context, R.layout.z_mgr_time_selector, this);

        ranger = (SimpleRangeBar) findViewById(R.id.ranger);
        title = (TextView) findViewById(android.R.id.title);

        TypedArray typedArray = context.obtainStyledAttributes(attrs, R.styleable.z_mgr_time_selector);
        try {
            title.setText(typedArray.getString(R.styleable.z_mgr_time_selector_ts_title));
        } finally {
            typedArray.recycle();
        }

        ranger.setOnRangeBarChangeListener(new SimpleRangeBar.OnRangeBarChangeListener() {

            // True while a delayed check chain is running, so further changes during a drag do not
            // start more chains.
            private boolean checkPending = false;

            @Override
            public void onRangeChangeListener(SimpleRangeBar simpleRangeBar, int left, int right, String leftPinValue, String rightPinValue) {
                int l = left;
                // When the pins are adjacent and the left one is above index 0, the left pin moves
                // back one step, so 5 and 6 become 4 and 6; 0 and 1 stay as they are.
                if ((left + 1) == right && left > 0) {
                    l = left - 1;
                    simpleRangeBar.setRangePinsByIndices(l, right);
                }

                if (mRangeListener != null) {
                    // Receives the adjusted left index, not the raw one.
                    mRangeListener.onChange(TimeSelector.this, l, right);
                }

                if (!checkPending) {

                    postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            check();
                        }
                    }, checkDelay);
                    checkPending = true;
                }
            }

            // reports the final range once the thumb has stopped moving
            private void check() {

                boolean moving = ranger.isThumbMoving();
                // Clearing checkPending once the thumb stops lets the next change start a new chain.
                checkPending = moving;
                if (moving) {

                    // Rechecks every checkDelay while the thumb moves, so the settled report comes
                    // up to that long after release.
                    postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            check();
                        }
                    }, checkDelay);

                } else {

                    if (mRangeValueListener != null) {
                        // Indices are read from the bar at report time, not taken from the change
                        // that started the chain.
                        mRangeValueListener.onChange(TimeSelector.this, ranger.getLeftIndex(), ranger.getRightIndex());
                    }
                }

            }
        });

        // Value callbacks from the bar do nothing; settled values come from the polling above.
        ranger.setOnRangeValueListener(new SimpleRangeBar.OnRangeBarChangeListener() {
            @Override
            public void onRangeChangeListener(SimpleRangeBar simpleRangeBar, int left, int right, String leftPinValue, String rightPinValue) {
            }
        });


        ranger.setFormatter(new IRangeBarFormatter() {
            @Override
            public String format(String value) {
                // A pin value that is not an integer string makes Integer.valueOf throw
                // NumberFormatException.
                return Utils.time(Integer.valueOf(value));
            }
        });

    }

    public int[] getRangeValues() {

        return new int[]{ranger.getLeftIndex(), ranger.getRightIndex()};
    }

    public void setOnRangeListener(IRangeListener l) {
        this.mRangeListener = l;
    }

    public void setRangeValueListener(IRangeListener l) {
        this.mRangeValueListener = l;
    }

    /**
     * Returns val if it lies in st..end inclusive, otherwise def.
     */
    private int in(int val, int st, int end, int def) {
        if (st <= val && val <= end)
            return val;
        return def;
    }

    public void setRange(int start, int end) {
        Utils.log("[range]: [" + start + ", " + end + "]");
        // Out-of-range input is replaced rather than moved to the nearest bound: start -3 becomes
        // 0 and end 50 becomes 48.
        start = in(start, 0, 48, 0);
        end = in(end, 0, 48, 48);
        ranger.setRangePinsByIndices(start, end);
    }

    public void setTitle(String ttl) {
        title.setText(ttl);
    }
}
