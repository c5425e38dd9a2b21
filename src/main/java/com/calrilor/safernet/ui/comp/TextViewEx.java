/*
 * TextView that reports visibility changes to one registered listener. setVisibility applies the
 * new value first and calls the listener only when it differs from the value held before, so
 * repeated calls with the same visibility stay silent.
 */
package com.calrilor.safernet.ui.comp;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.TextView;

/**
 * A TextView that tells a listener when setVisibility changes its visibility.
 */
public class TextViewEx extends TextView {

    private VisibilityListener visibilityListener;

    public TextViewEx(Context context) {
        super(context);
    }

    public TextViewEx(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setOnVisibilityChanged(VisibilityListener listener) {
        this.visibilityListener = listener;
    }

    @Override
    public void setVisibility(int visibility) {
        // Read before super changes it, since afterwards the previous value would be gone.
        int oldVisibility = getVisibility();
        super.setVisibility(visibility);
        if (visibilityListener != null && visibility != oldVisibility)
            visibilityListener.onVisibilityChanged(this, visibility, oldVisibility);
    }

    public interface VisibilityListener {
        void onVisibilityChanged(TextViewEx txt, int newVisibility, int oldVisibility);
    }
}
