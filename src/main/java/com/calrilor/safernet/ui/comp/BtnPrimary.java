/*
 * Compound button made of a card holding a title, built from an inflated layout and styled from
 * XML attributes. Those attributes set the title text, the title color (white by default), an
 * optional text appearance and the card color (blue by default). Touch listeners go to the title
 * rather than to the outer frame.
 */
package com.calrilor.safernet.ui.comp;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.res.TypedArray;
import android.os.Build;
import android.support.annotation.Nullable;
import android.support.v7.widget.CardView;
import android.util.AttributeSet;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.calrilor.safernet.R;

public class BtnPrimary extends FrameLayout {

    private CardView wrapper;
    private TextView title;

    public BtnPrimary(Context context) {
        super(context);
        setup(context, null);
    }

    public BtnPrimary(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        setup(context, attrs);
    }

    public BtnPrimary(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        setup(context, attrs);
    }

    @TargetApi(Build.VERSION_CODES.M)
    public BtnPrimary(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        setup(context, attrs);
    }


    @Override
    public void setOnTouchListener(OnTouchListener onTouchListener) {
        // The listener lands on the title view, so a touch must hit the title to reach it; the
        // frame itself gets no listener.
        title.setOnTouchListener(onTouchListener);
    }

    public void setTitle(String title) {
        this.title.setText(title);
    }

    private void setup(Context context, @Nullable AttributeSet attrs) {

        // Inflating into this view must come first, because the two findViewById calls below look
        // up children of the inflated layout.
        inflate(context, R.layout.z_mgr_btn_primary, this);

        this.title = (TextView) findViewById(R.id.btn_title);
        wrapper = (CardView) findViewById(R.id.wr);

        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.z_mgr_btn_primary);
        try {
            title.setText(a.getString(R.styleable.z_mgr_btn_primary_bp_title));

            int titleColor = a.getColor(R.styleable.z_mgr_btn_primary_bp_titleColor, 0xffffffff);
            title.setTextColor(titleColor);

            // -1 marks an unset attribute, in which case the title keeps the appearance given in
            // the layout.
            int txtAppearance = a.getResourceId(R.styleable.z_mgr_btn_primary_bp_textAppearance, -1);
            if (txtAppearance != -1) {
                // setTextAppearance(int) exists from API 23 on; older versions need the overload
                // that takes a Context.
                if (Build.VERSION.SDK_INT > 22) {
                    title.setTextAppearance(txtAppearance);
                } else {
                    title.setTextAppearance(context, txtAppearance);
                }
            }

            int color = a.getColor(R.styleable.z_mgr_btn_primary_bp_cardColor, 0xff0000ff);
            wrapper.setCardBackgroundColor(color);

        } catch (Exception e) {
            a.recycle();
        }

    }


}
