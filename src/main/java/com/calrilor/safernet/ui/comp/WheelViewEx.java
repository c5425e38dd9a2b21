/*
 * Builds a one-row picker from an inflated layout holding a top line, a bottom line and a
 * ListView. When attributes are given, setup sets the line heights and colours, works out a row
 * height, sizes the ListView to exactly that height and attaches a UIArrayAdapter of strings from
 * the entries array. A touch listener and a scroll listener then snap the list so a row's top
 * aligns with the list's top. A release schedules a snap after 400 ms, a fling sets skip so that
 * delayed snap is dropped, and the scroll coming to rest snaps to the first visible row. The two
 * listeners share the press position in loc, the release Y in upY, and skip.
 */
package com.calrilor.safernet.ui.comp;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.os.Build;
import android.util.AttributeSet;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.calrilor.safernet.R;
import com.calrilor.safernet.ui.UIArrayAdapter;

import java.util.LinkedList;
import java.util.List;

public class WheelViewEx extends FrameLayout {
    /**
     * Colour used for both lines when their colour attributes are absent.
     */
    private int DEFAULT_COLOR = Color.parseColor("#00796b");

    private View topLine;

    private View bottomLine;
    private ListView lv;


    public WheelViewEx(Context context) {
        super(context);
        setup(context, null);
    }

    public WheelViewEx(Context context, AttributeSet attrs) {
        super(context, attrs);
        setup(context, attrs);
    }

    public WheelViewEx(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        setup(context, attrs);
    }

    @TargetApi(Build.VERSION_CODES.M)
    public WheelViewEx(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        setup(context, attrs);
    }


    /**
     * Rounds to the nearest pixel by adding 0.5 before truncating: 50 dp at density 2.625 is
     * 131.25, plus 0.5 gives 131.75, which truncates to 131.
     */
    public int dipToPx(float dips) {
        return (int) (dips * getResources().getDisplayMetrics().density + 0.5f);
    }

    /**
     * Uses the platform conversion, which applies the user's font scale, and truncates toward
     * zero.
     */
    public int spToPx(float sp) {
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, sp, getContext().getResources().getDisplayMetrics());
    }

    /**
     * Press x and y in the list's coordinates, -1 until the first press; only the y is read, to
     * tell the drag direction.
     */
    final int[] loc = new int[]{-1, -1};

    private int[] getLoc(View v) {
        int[] r = new int[2];
        v.getLocationInWindow(r);

        return r;
    }

    /**
     * The resource-only overload exists from API 23; older versions need the Context overload.
     */
    private void setTextAppearance(TextView txt, int textAppearance) {
        if (Build.VERSION.SDK_INT > 22) {
            txt.setTextAppearance(textAppearance);
        } else {
            txt.setTextAppearance(getContext(), textAppearance);
        }
    }

    /**
     * The float height is truncated to whole pixels, and the width always matches the parent.
     */
    private void setViewHeight(View v, float h) {
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, (int) h);
        v.setLayoutParams(lp);
        v.requestLayout();
    }

    private void setup(final Context context, AttributeSet attrs) {
        inflate(context, R.layout.z_mgr_wheel_view_ex, this);
        topLine = findViewById(R.id.top_line);
        bottomLine = findViewById(R.id.bottom_line);
        lv = (ListView) findViewById(android.R.id.list);

        int height = dipToPx(50);
        // With null attrs, no styling, row height or adapter is applied; only the listeners below
        // are installed.
        if (attrs != null) {
            TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.WheelView);
            try {
                float topH = a.getDimension(R.styleable.WheelView_wv_topLineHeight, dipToPx(2));
                int topColor = a.getColor(R.styleable.WheelView_wv_topLineColor, DEFAULT_COLOR);
                setViewHeight(topLine, topH);
                float bottomH = a.getDimension(R.styleable.WheelView_wv_bottomLineHeight, dipToPx(2));
                int bottomColor = a.getColor(R.styleable.WheelView_wv_bottomLineColor, DEFAULT_COLOR);
                setViewHeight(bottomLine, bottomH);

                topLine.setBackgroundColor(topColor);
                bottomLine.setBackgroundColor(bottomColor);

                final int textAppearance = a.getResourceId(R.styleable.WheelView_wv_textAppearance, R.style.WheelViewTextAppearance);


                // A one-element array, so the provider, created before the row height is known,
                // can read the value assigned later.
                final int[] rowHeight = new int[1];

                int entriesResId = a.getResourceId(R.styleable.WheelView_wv_entries, 0);
                UIArrayAdapter<String> adapter = null;
                if (entriesResId != 0) {
                    String[] entries = getResources().getStringArray(entriesResId);
                    // The context is cast to Activity, so when attributes are present this view
                    // must be created from an Activity context.
                    adapter = new UIArrayAdapter<String>((Activity) context, R.layout.z_mgr_wheel_text_ex, entries);
                } else {
                    adapter = new UIArrayAdapter<String>((Activity) context, R.layout.z_mgr_wheel_text_ex, new LinkedList<String>());
                }

                adapter.setProvider(new UIArrayAdapter.UIAdapterProvider<String>() {

                    @Override
                    public int[] getViewIds(int position, String current, View rowView) {
                        // The two ids are read back by index in doLabel: 0 for the text and 1 for
                        // its LinearLayout container.
                        return new int[]{android.R.id.title, android.R.id.content};
                    }

                    @Override
                    public void doLabel(int position, UIArrayAdapter.UIViewHolder vh, View rowView, ViewGroup parent, String current, List<String> strings) {

                        TextView title = (TextView) vh.getViewById(0);
                        title.setText(current);

                        if (textAppearance != 0) {
                            setTextAppearance(title, textAppearance);
                        }

                        LinearLayout wr = (LinearLayout) vh.getViewById(1);

                        // Each row's container is forced to the computed row height, so each row
                        // matches the list's one-row height.
                        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, rowHeight[0]);
                        wr.setLayoutParams(lp);
                        wr.requestLayout();
                        wr.setGravity(Gravity.CENTER);

                    }
                });

                // A throwaway row with empty text, styled like real rows, used only to measure the
                // text's height and padding.
                View row = adapter.createView("", 0);
                TextView title = (TextView) row.findViewById(android.R.id.title);

                setTextAppearance(title, textAppearance);

                int textH = title.getHeight();
                int padTop = title.getPaddingTop();
                int padBottom = title.getPaddingBottom();

                // The row height is the larger of this text height and wv_rowHeight, which
                // defaults to 50 dp. Example: text 40 px high with 8 px padding above and below
                // gives 56; against a 150 px attribute the row is 150, against 40 px it is 56.
                int th = textH + padTop + padBottom;

                float h = a.getDimension(R.styleable.WheelView_wv_rowHeight, height);
                if (th > h) {
                    rowHeight[0] = th;
                } else {
                    rowHeight[0] = (int) h;
                }
                // The ListView is sized to a single row, so one entry shows at a time.
                LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, rowHeight[0]);
                lv.setLayoutParams(lp);
                lv.requestLayout();

                lv.setAdapter(adapter);
            } finally {
                a.recycle();
            }
        }

        lv.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent evt) {
                // Only the press Y matters later, where it is compared with the release Y.
                if (evt.getAction() == MotionEvent.ACTION_DOWN) {
                    loc[0] = (int) evt.getX();
                    loc[1] = (int) evt.getY();
                }

                if (evt.getAction() == MotionEvent.ACTION_UP) {
                    upY = (int) evt.getY();


                    // The snap waits 400 ms so that a fling can start and set skip first. delta is
                    // press Y minus release Y. Example: a press at 300 and release at 360 give -60
                    // and a snap to the first visible row; a release at 240 gives 60 and a snap to
                    // the next row.
                    lv.postDelayed(new Runnable() {
                        private int current = 0;

                        @Override
                        public void run() {


                            if (skip) {
                                Log.e("MY-APP", "skipped fix");
                            } else {
                                int delta = loc[1] - upY;
                                int f = lv.getFirstVisiblePosition();
                                if (delta < 0) {//scroll up
                                    snapTo(f);

                                } else {//scroll down
                                    snapTo(f + 1);

                                }
                            }


                        }
                    }, 400);

                }

                // Returning false leaves the event to the ListView, so normal scrolling still
                // happens.
                return false;
            }
        });
        lv.setOnScrollListener(new AbsListView.OnScrollListener() {
            private int current = 0;
            private boolean adjusting = false;

            @Override
            public void onScrollStateChanged(AbsListView absListView, int scrollState) {
                Log.e("MY-APP", scrollState + "," + lv.getScrollY());
                // A fling sets skip so the delayed release snap does nothing; the idle state
                // clears it again.
                if (scrollState == SCROLL_STATE_FLING) {
                    skip = true;

                }

                if (scrollState == SCROLL_STATE_IDLE) {
                    skip = false;
                    int f = lv.getFirstVisiblePosition();
                    // Snaps only when the first visible row differs from the one last settled on;
                    // both branches snap to that row and record it. Because current starts at 0,
                    // coming to rest with row 0 first does not snap.
                    if (current != f) {
                        int delta = loc[1] - upY;
                        if (delta < 0) {
                            snapTo(f);
                            current = f;

                        } else {
                            snapTo(f);
                            current = f;
                        }

                    }

                }
            }

            @Override
            public void onScroll(AbsListView absListView, int firstCell, int cellCount, int itemCount) {
                // Index of the last visible row, used only for the log line.
                int last = firstCell + cellCount - 1;
                Log.e("MY-APP", firstCell + "," + last + "," + cellCount + "," + itemCount);

            }
        });

    }

    /**
     * Set during a fling and cleared when scrolling stops; read by the delayed snap after a
     * release.
     */
    private boolean skip = false;

    /**
     * Release Y of the last touch, -1 until the first release.
     */
    private int upY = -1;

    /**
     * Scrolls over 200 ms until row pos sits with its top at offset 0 from the list's top.
     */
    private void snapTo(int pos) {
        lv.smoothScrollToPositionFromTop(pos, 0, 200);
    }
}
