// Stands in for com.tapadoo.alerter.Alerter, which no registry here serves: a banner (icon and text
// on a coloured bar) laid over the top of the activity, sliding in, hiding itself after its duration
// or when swiped sideways, then calling the hide listener.
package com.tapadoo.alerter;

import android.app.Activity;
import android.support.v4.content.ContextCompat;
import android.support.v4.widget.TextViewCompat;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

public final class Alerter {

    private static final long ANIMATION = 300;

    private final LinearLayout alert;
    private final TextView text;
    private final ImageView icon;
    private final ViewGroup decor;
    private long duration = 3000;
    private OnHideAlertListener onHideListener;
    private boolean hidden;

    private final Runnable hideRunnable = new Runnable() {
        @Override
        public void run() {
            alert.animate().translationY(-alert.getHeight()).setDuration(ANIMATION).withEndAction(new Runnable() {
                @Override
                public void run() {
                    remove();
                }
            });
        }
    };

    private Alerter(Activity activity) {
        decor = (ViewGroup) activity.getWindow().getDecorView();
        float dp = activity.getResources().getDisplayMetrics().density;
        int pad = (int) (16 * dp);
        int statusBar = 0;
        int id = activity.getResources().getIdentifier("status_bar_height", "dimen", "android");
        if (id != 0) statusBar = activity.getResources().getDimensionPixelSize(id);

        alert = new LinearLayout(activity);
        alert.setTag(Alerter.class);
        alert.setOrientation(LinearLayout.HORIZONTAL);
        alert.setGravity(Gravity.CENTER_VERTICAL);
        alert.setPadding(pad, pad + statusBar, pad, pad);
        // The banner is made clickable only so touches stop at it instead of reaching the views
        // beneath; a tap does not hide it here, while the library's alert hides itself on a tap by
        // default.
        alert.setClickable(true);
        icon = new ImageView(activity);
        icon.setVisibility(View.GONE);
        LinearLayout.LayoutParams ilp = new LinearLayout.LayoutParams((int) (24 * dp), (int) (24 * dp));
        ilp.rightMargin = pad;
        alert.addView(icon, ilp);
        text = new TextView(activity);
        alert.addView(text, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
    }

    /** A new alert replaces any alert still shown on the activity. */
    public static Alerter create(Activity activity) {
        Alerter alerter = new Alerter(activity);
        for (int i = alerter.decor.getChildCount() - 1; i >= 0; i--) {
            if (alerter.decor.getChildAt(i).getTag() == Alerter.class) alerter.decor.removeViewAt(i);
        }
        return alerter;
    }

    public Alerter setText(String text) {
        this.text.setText(text);
        return this;
    }

    public Alerter setBackgroundColorRes(int colorRes) {
        alert.setBackgroundColor(ContextCompat.getColor(alert.getContext(), colorRes));
        return this;
    }

    public Alerter setIcon(int iconRes) {
        icon.setImageResource(iconRes);
        icon.setVisibility(View.VISIBLE);
        return this;
    }

    public Alerter setTextAppearance(int styleRes) {
        TextViewCompat.setTextAppearance(text, styleRes);
        return this;
    }

    public Alerter setDuration(long millis) {
        duration = millis;
        return this;
    }

    public Alerter setOnHideListener(OnHideAlertListener listener) {
        onHideListener = listener;
        return this;
    }

    /** A sideways drag moves and fades the banner; let go past a third of its width, it leaves. */
    public Alerter enableSwipeToDismiss() {
        alert.setOnTouchListener(new View.OnTouchListener() {
            float downX;

            @Override
            public boolean onTouch(View v, MotionEvent e) {
                float dx = e.getRawX() - downX;
                switch (e.getActionMasked()) {
                    case MotionEvent.ACTION_DOWN:
                        downX = e.getRawX();
                        alert.removeCallbacks(hideRunnable);
                        return true;
                    case MotionEvent.ACTION_MOVE:
                        alert.setTranslationX(dx);
                        alert.setAlpha(1 - Math.min(1f, Math.abs(dx) / alert.getWidth()));
                        return true;
                    case MotionEvent.ACTION_UP:
                    case MotionEvent.ACTION_CANCEL:
                        if (Math.abs(dx) > alert.getWidth() / 3f) {
                            alert.animate().translationX(Math.signum(dx) * alert.getWidth()).alpha(0)
                                    .setDuration(ANIMATION).withEndAction(new Runnable() {
                                        @Override
                                        public void run() {
                                            remove();
                                        }
                                    });
                        } else {
                            alert.animate().translationX(0).alpha(1).setDuration(ANIMATION);
                            alert.postDelayed(hideRunnable, duration);
                        }
                        return true;
                }
                return false;
            }
        });
        return this;
    }

    public Alerter show() {
        decor.addView(alert, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.TOP));
        // runs after the banner's first layout, when its height is known
        alert.post(new Runnable() {
            @Override
            public void run() {
                alert.setTranslationY(-alert.getHeight());
                alert.animate().translationY(0).setDuration(ANIMATION);
            }
        });
        alert.postDelayed(hideRunnable, ANIMATION + duration);
        return this;
    }

    private void remove() {
        if (hidden) return;
        hidden = true;
        alert.removeCallbacks(hideRunnable);
        if (alert.getParent() != null) decor.removeView(alert);
        if (onHideListener != null) onHideListener.onHide();
    }
}
