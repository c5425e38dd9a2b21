/*
 * Selectable button whose background and title colors switch between a not-selected pair and a
 * selected pair, set from XML attributes or from setters. Taps on an inner click area go to
 * handleClick, which either flips the state (TOGGLE) or only selects (GROUP). Both paths end in
 * setSelected, which repaints and, when asked, tells the OnItemSelectionListener. Selection set
 * from outside through setSelected(boolean) never fires the listener.
 */
package com.calrilor.safernet.ui.comp;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.res.TypedArray;
import android.os.Build;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.calrilor.safernet.R;
import com.calrilor.safernet.tools.Utils;

public class BtnRadio extends RelativeLayout {

    private boolean selected;
    private OnItemSelectionListener onItemSelectedListener;
    /**
     * GROUP is the default, so a button built in code without attributes can be selected by a tap
     * but never unselected by one.
     */
    private Type type = Type.GROUP;
    private TextView title;
    private LinearLayout wr;
    /**
     * Index 0 holds the not-selected color and index 1 the selected one, matching the selected ? 1
     * : 0 lookup in setSelected. Without attributes both entries stay 0 until the setters fill
     * them.
     */
    private int[] bgColors = new int[2];
    private int[] textColors = new int[2];
    private LinearLayout wrClickHandler;

    public void setOnItemSelectionListener(OnItemSelectionListener onItemSelectionListener) {
        this.onItemSelectedListener = onItemSelectionListener;
    }

    public enum Type {
        TOGGLE(1), GROUP(0);
        private int value;

        Type(int value) {
            this.value = value;
        }

        /**
         * Maps the XML int back to a constant by position: 0 gives GROUP and 1 gives TOGGLE, the
         * same numbers as each constant's value.
         */
        static Type valueOf(int value) {
            Type[] types = new Type[]{GROUP, TOGGLE};
            return types[value];
        }
    }

    public BtnRadio(Context context) {
        super(context);
        this.selected = false;
        setup(context, null);
    }

    public BtnRadio(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.selected = false;
        setup(context, attrs);
    }

    public BtnRadio(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        this.selected = false;
        setup(context, attrs);
    }

    @TargetApi(Build.VERSION_CODES.M)
    public BtnRadio(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        this.selected = false;
        setup(context, attrs);
    }

    private void setup(Context context, AttributeSet attrs) {
        inflate(context, R.layout.z_mgr_radio_btn, this);
        wr = (LinearLayout) findViewById(R.id.wr);
        wrClickHandler = (LinearLayout) findViewById(R.id.wr_item_click_handler);
        wrClickHandler.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                handleClick();
            }
        });
        title = (TextView) findViewById(R.id.txt_title);
        // Without attributes, as when built in code, the colors, type and selection keep their
        // field defaults.
        if (attrs != null) {
            TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.z_mgr_btn);

            try {
                setTitle(a.getString(R.styleable.z_mgr_btn_br_title));

                int selectedBackgroundColor = a.getColor(R.styleable.z_mgr_btn_br_selectedBackground, 0xff000000);
                int notSelectedBackgroundColor = a.getColor(R.styleable.z_mgr_btn_br_background, 0xffffffff);
                bgColors = new int[]{notSelectedBackgroundColor, selectedBackgroundColor};

                int notSelectedTextColor = a.getColor(R.styleable.z_mgr_btn_br_textColor, 0xff000000);
                int selectedTextColor = a.getColor(R.styleable.z_mgr_btn_br_selectedTextColor, 0xffffffff);
                textColors = new int[]{notSelectedTextColor, selectedTextColor};

                // An absent type attribute reads as 0, so GROUP is the default here too.
                this.type = Type.valueOf(a.getInt(R.styleable.z_mgr_btn_br_type, 0));

                this.selected = a.getBoolean(R.styleable.z_mgr_btn_br_selected, false);

                // Applies the colors for the initial state without firing the listener.
                setSelected(this.selected);

            } catch (Exception e) {
                Utils.log("ERR", e);
                a.recycle();
            }
        }
    }


    public void setTextAppearance(int txtAppearence) {
        if (Build.VERSION.SDK_INT > 22) {
            title.setTextAppearance(txtAppearence);
        } else {
            title.setTextAppearance(getContext(), txtAppearence);
        }
    }


    private void handleClick() {
        if (type == Type.TOGGLE) {
            setSelected(!selected, true);
        } else if (type == Type.GROUP) {
            // A selected GROUP button ignores taps; something outside it, such as the tab row, has
            // to unselect it.
            if (!selected) {
                setSelected(true, true);
            }
        }
    }

    public void setSelected(boolean selected, boolean fireEvent) {
        this.selected = selected;
        // Example: selected true gives i = 1, which picks bgColors[1] and textColors[1], the
        // selected pair.
        int i = selected ? 1 : 0;
        int bgColor = bgColors[i];
        int textColor = textColors[i];

        wr.setBackgroundColor(bgColor);
        title.setTextColor(textColor);
        wr.invalidate();

        if (fireEvent && onItemSelectedListener != null) {
            onItemSelectedListener.onChanged(this, selected);
        }
    }

    @Override
    public boolean isSelected() {
        return this.selected;
    }

    @Override
    public void setSelected(boolean selected) {
        setSelected(selected, false);
    }

    /**
     * Each color setter stores its slot and shows the color right away, whatever the current
     * state. The next setSelected call repaints with the pair for that state.
     */
    public void setNotSelectedTextColor(int clr) {
        this.textColors[0] = clr;
        title.setTextColor(clr);
    }

    public void setNotSelectedBackgroundColor(int clr) {
        this.bgColors[0] = clr;
        wr.setBackgroundColor(clr);
        wr.invalidate();
    }

    public void setSelectedTextColor(int clr) {
        this.textColors[1] = clr;
        title.setTextColor(clr);
    }

    public void setSelectedBackgroundColor(int clr) {
        this.bgColors[1] = clr;
        wr.setBackgroundColor(clr);
        wr.invalidate();
    }

    public void setTitle(String title) {
        this.title.setText(title);
    }



    public interface OnItemSelectionListener {
        void onChanged(BtnRadio view,  boolean selected);
    }


}
