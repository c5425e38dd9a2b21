/*
 * On/off button drawn as a card with a title, whose card and text colors follow the state. The
 * view intercepts every touch and treats a finger lifted inside its bounds as a tap, which flips
 * the state through setSelected when touch changes are allowed. setSelected repaints and tells the
 * IOnStateChangedListener whether the change came from a tap or from code. The starting state
 * comes from an XML attribute and is on when that attribute is missing.
 */
package com.calrilor.safernet.ui.comp;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.res.TypedArray;
import android.os.Build;
import android.support.v7.widget.CardView;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.calrilor.safernet.R;
import com.calrilor.safernet.dep.Bind;
import com.calrilor.safernet.dep.DepInjector;
import com.calrilor.safernet.dep.OnClick;
import com.calrilor.safernet.tools.Utils;

public class BtnToggle extends RelativeLayout {

    @Bind(R.id.wr) CardView wr;
    @Bind(R.id.btn_title) TextView title;
    private boolean state = true;
    private int onBgColor;
    private int offBgColor;
    private int onColor;
    private int offColor;
    private IOnStateChangedListener mStateListener;
    private boolean stateChangeableFromTouch = true;

    @OnClick(fromTouch = true, value = R.id.wr, timeout = 200) void onClick(View v){
        // With stateChangeableFromTouch false, taps do nothing and only code can change the state.
        if(stateChangeableFromTouch) setSelected(!state);
    }

    // Inside a DialogPlus every view with an id gets a click listener, which takes the touch from
    // the card: the toggle takes the whole touch itself, and lifting the finger on it is the tap.
    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        return true;
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        // Only an up event inside the view counts. With a width of 200, lifting at x = 199 is a
        // tap and lifting at x = 200 is not, so sliding off the button cancels the tap.
        if (ev.getActionMasked() == MotionEvent.ACTION_UP && ev.getX() >= 0 && ev.getX() < getWidth()
                && ev.getY() >= 0 && ev.getY() < getHeight())
            onClick(wr);
        // Consuming every event, including the down, keeps the rest of the gesture coming here so
        // that the up event arrives.
        return true;
    }

    public BtnToggle(Context context) {
        super(context);
        setup(context, null);
    }

    public BtnToggle(Context context, AttributeSet attrs) {
        super(context, attrs);
        setup(context, attrs);
    }

    public BtnToggle(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        setup(context, attrs);
    }

    @TargetApi(Build.VERSION_CODES.M)
    public BtnToggle(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        setup(context, attrs);
    }

    private void setup(Context context, AttributeSet attrs) {
        inflate(context, R.layout.z_mgr_btn_toggle, this);
        // Runs before the attribute reads, which use the title field right away.
        DepInjector.bind(this, this);
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.z_mgr_btn_toggle);
        try{

            String title = a.getString(R.styleable.z_mgr_btn_toggle_bt_title);
            this.title.setText(title);

            this.onBgColor = a.getColor(R.styleable.z_mgr_btn_toggle_bt_onBackground, 0xff0000ff);
            this.offBgColor = a.getColor(R.styleable.z_mgr_btn_toggle_bt_offBackground, 0xffffff00);

            this.onColor = a.getColor(R.styleable.z_mgr_btn_toggle_bt_onTextColor, 0xffffffff);
            this.offColor = a.getColor(R.styleable.z_mgr_btn_toggle_bt_offTextColor, 0xff000000);

            String state = a.getString(R.styleable.z_mgr_btn_toggle_bt_state);
            // A missing state attribute counts as "1", so the toggle starts on.
            if(Utils.isEmptyString(state)) state = "1";

            // Only the number 1 means on: "0" and "2" both give off. A non-numeric value makes
            // Integer.valueOf throw, and the finally block still recycles the array.
            this.state = Integer.valueOf(state) == 1;

        } finally {
            a.recycle();
        }
    }

    @Override
    public boolean isSelected() {
        return state;
    }

    public void setStateChangedListener(IOnStateChangedListener listener) {
        this.mStateListener = listener;
    }

    public void setStateChangeableFromTouch(boolean stateChangeableFromTouch){
        this.stateChangeableFromTouch = stateChangeableFromTouch;
    }

    @Override
    public void setSelected(boolean on) {
        this.state = on;

        wr.setCardBackgroundColor(on ? onBgColor : offBgColor);
        title.setTextColor(on ? onColor : offColor);

        // The listener is told even when the state does not change, for example when
        // setSelected(true) is called on a toggle that is already on.
        if(mStateListener != null)
            mStateListener.onStateChanged(this, on);
    }

    public interface IOnStateChangedListener {
        void onStateChanged(BtnToggle btn, boolean on);
    }
}
