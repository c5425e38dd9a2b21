/*
 * Time picker made of an hour wheel, a minute wheel and an AM/PM wheel; the AM/PM wheel's
 * container is shown only in 12-hour mode. setup inflates and binds the wheels, fills default
 * items and then applies XML attributes, so the other methods rely on setup having run. Minute
 * items come from a min/max/step triple kept in minuteData, and getTime and setTime use that same
 * triple to convert between wheel positions and "hour:minute" values. In 24-hour mode a listener
 * on the hour wheel narrows the minutes to 00 while hour 24 is selected.
 */
package com.calrilor.safernet.ui.comp;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.weigan.loopview.LoopView;
import com.weigan.loopview.OnItemSelectedListener;
import com.calrilor.safernet.R;
import com.calrilor.safernet.dep.Bind;
import com.calrilor.safernet.dep.DepInjector;
import com.calrilor.safernet.tools.Utils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;

public class TimePickerWheelView extends FrameLayout {

    private boolean is24h = true;

    private OnItemSelectedListener listener = new OnItemSelectedListener() {

        // Saved minute options from before hour 24 was picked; setMinuteOption replaces minuteData
        // with a new object, so this reference keeps the old min, max and step.
        TimeViewData minData;

        @Override
        public void onItemSelected(int position) {

            // hour 24 only allows minute 00; restore the previous minute options afterwards
            if (position == 24) {
                minData = minuteData;

                setMinuteOption(0, 0, 1);

            } else if (minData != null) {

                setMinuteOption(minData.min, minData.max, minData.step);

                minData = null;
            }
        }
    };

    /**
     * Must match the minute wheel's items, because a minute is read back as min + position * step.
     */
    private TimeViewData minuteData = new TimeViewData();

    @Bind(android.R.id.title) TextView title;
    @Bind(R.id.hour) LoopView hour;
    @Bind(R.id.minute) LoopView minute;
    @Bind(R.id.conversion) LoopView conversion;
    @Bind(R.id.wr_item) View wrConversion;

    public TimePickerWheelView(Context context) {
        super(context);
    }

    public TimePickerWheelView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setup(context, attrs);
    }

    public TimePickerWheelView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        setup(context, attrs);
    }

    @TargetApi(23)
    public TimePickerWheelView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        setup(context, attrs);
    }

    public void setTitle(String title) {
        this.title.setText(title);
    }

    public boolean is24H() {
        return is24h;
    }

    /**
     * 24-hour mode lists 00 to 24 (25 entries, so position equals hour); 12-hour mode lists 01 to
     * 12, where position 0 means hour 1.
     */
    public void setIs24H(boolean is24) {

        this.is24h = is24;
        if (is24h) {
            wrConversion.setVisibility(GONE);
            hour.setItems(getItems(getContext(), 0, 24));
            hour.setListener(listener);

        } else {
            wrConversion.setVisibility(VISIBLE);
            int pos = hour.getSelectedItem();
            // Positions 12 and up do not exist in the 12-entry list, so they fall back to the
            // first entry.
            if (pos > 11)
                pos = 0;
            hour.setItems(getItems(getContext(), 1, 12));
            hour.setCurrentPosition(pos);
            // Without the listener, hour changes in 12-hour mode neither narrow nor restore the
            // minute options.
            hour.setListener(null);
        }
    }

    public int getMinuteStep() {
        return minuteData.step;
    }

    /**
     * For example min 0, max 30, step 5 gives 00, 05, ... 30, which is 7 items.
     */
    public void setMinuteOption(int min, int max, int step) {
        minuteData = new TimeViewData();
        minuteData.step = step;
        minuteData.min = min;
        minuteData.max = max;
        minute.setItems(getItems(getContext(), min, max, step));
    }

    /**
     * Defaults are filled before the attributes are read so that setIs24H finds a populated hour
     * wheel; tp_is24h defaults to false.
     */
    private void setup(Context context, AttributeSet attrs) {
        inflate(context, R.layout.z_mgr_timepicker, this);
        DepInjector.bind(this, this);


        hour.setItems(getItems(context, 1, 12));//Hour
        setMinuteOption(0, 59, 1);//Minute
        conversion.setItems(Arrays.asList(new String[]{"AM", "PM"}));//conversion

        if (attrs != null) {
            TypedArray typedArray = context.obtainStyledAttributes(attrs, R.styleable.TimePickerWheelView);
            try {
                String title = typedArray.getString(R.styleable.TimePickerWheelView_tp_title);
                setTitle(title);
                setIs24H(typedArray.getBoolean(R.styleable.TimePickerWheelView_tp_is24h, false));
            } finally {
                typedArray.recycle();
            }
        }
    }

    private List<String> getItems(Context context, int min, int max, int step) {
        List<String> retval = new ArrayList<>();
        for (int i = min; i <= max; i += step) {
            String v = "" + i;
            // Values below 10 get a leading zero, so 5 becomes "05".
            if (i < 10)
                v = "0" + i;

            retval.add(v);
        }
        return retval;
    }

    private List<String> getItems(Context context, int min, int max) {
        return getItems(context, min, max, 1);
    }

    public String getTime() {

        // The hour is a wheel position; the minute wheel lists min, min + step ... max.
        int h = hour.getSelectedItem();
        int m = minuteData.min + minute.getSelectedItem() * getMinuteStep();

        // Position 0 here is "01", hence the increment; conversion index 1 is PM. Position 2 with
        // PM gives 3 + 12 = 15, position 11 with AM gives 12 and then 0, and 12 PM stays 12.
        if (!is24H()) {

            h++;

            int c = conversion.getSelectedItem();
            Utils.log("TIIIIMEEE-1: " + h + "," + c);
            if (c > 0 && h != 12)
                h += 12;
            else if (c == 0 && h == 12) {
                h = 0;
            }
        }


        String r = Utils.time(h, m);
        Utils.log("TIIIIMEEE: " + r);
        return r;
    }

    public void setTime(String time) {

        String[] items = time.split(":");
        String h = items[0];
        String m = items[1];

        int minuteValue = Integer.valueOf(m).intValue();
        // Integer division: with min 0 and step 5, minute 07 selects position 1, which shows 05.
        minute.setCurrentPosition((minuteValue - minuteData.min) / getMinuteStep());

        int hourValue = Integer.valueOf(h).intValue();
        if (!is24H()) {
            Calendar cal = Calendar.getInstance();
            cal.setTimeInMillis(0);
            cal.set(Calendar.HOUR_OF_DAY, hourValue);
            cal.set(Calendar.MINUTE, minuteValue);

            int dh = cal.get(Calendar.HOUR);// 0,1..11
            int c = cal.get(Calendar.AM_PM);
            Utils.log(time + "," + hourValue + "," + dh);
            // 15:00 gives 3*1-1 = 2 (item 03, PM); 09:00 gives -1, then 8 (item 09); 00:00 and
            // 12:00 give dh 0, so position 11 (item 12).
            hourValue = (dh * c) - 1;
            if (hourValue < 0) {
                hourValue = dh - 1;
                if (dh == 0)
                    hourValue = 11;
            }
            hour.setCurrentPosition(hourValue);
            conversion.setCurrentPosition(c);
        } else {
            hour.setCurrentPosition(hourValue);
            // Calling the listener directly applies the hour-24 restriction, or restores saved
            // minutes, for the new hour.
            listener.onItemSelected(hourValue);
        }
    }


    private static class TimeViewData {
        public int min;
        public int max;
        public int step = 1;
    }
}
