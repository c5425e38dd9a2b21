/*
 * Horizontal row of tab buttons kept in step with a ViewPager. setViewPager builds one BtnRadio
 * per adapter page, titled from getPageTitle, and wires both directions: a tapped button moves the
 * pager to its page, and each page selection from the pager runs selectTab. selectTab moves the
 * highlight and tells the ITabSelectionListener. selectedIndex is -1 until a first tab is
 * selected, and btns stays null until setViewPager runs, so the methods that reach into btns need
 * that call first.
 */
package com.calrilor.safernet.ui.comp;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.os.Build;
import android.support.annotation.Nullable;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.calrilor.safernet.R;

public class TabLayout extends LinearLayout {
    private int DEFAULT_fgColor = Color.parseColor("#ccfdfd");
    private int DEFAULT_bgColor = Color.parseColor("#44ffdd");
    private int fgColor = DEFAULT_fgColor;
    private int bgColor = DEFAULT_bgColor;
    private BtnRadio[] btns = null;
    private int selectedIndex = -1;
    private ITabSelectionListener tabSelectionListener;

    public TabLayout(Context context) {
        super(context);
    }

    public TabLayout(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        setup(context, attrs);
    }

    public TabLayout(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        setup(context, attrs);
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public TabLayout(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        setup(context, attrs);
    }

    private void setup(Context context, AttributeSet attrs) {
        this.setOrientation(HORIZONTAL);

        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.TabLayout);
        try {
            // Missing values keep the defaults.
            this.fgColor = a.getColor(R.styleable.TabLayout_tl_fgColor, DEFAULT_fgColor);
            this.bgColor = a.getColor(R.styleable.TabLayout_tl_bgColor, DEFAULT_bgColor);
        } catch (Exception e) {
            a.recycle();
        }
    }

    public void setSelection(int position, boolean fireEvent) {
        // Clears the old highlight only when a different tab was selected. With fireEvent true,
        // the button's listener moves the pager, and any page change that follows comes back
        // through onPageSelected; the tab listener is not told directly here.
        if (selectedIndex > -1 && selectedIndex != position) btns[selectedIndex].setSelected(false, false);
        BtnRadio btn = btns[position];
        btn.setSelected(true, fireEvent);

        selectedIndex = position;
    }

    public void setTabVisibility(int flag, int ...positions){
        for(int position : positions){
            // Positions past the last tab are skipped; flag is a View visibility value such as
            // View.GONE.
            if(position < this.btns.length) this.btns[position].setVisibility(flag);
        }
    }

    public void setViewPager(final ViewPager vp, final boolean smoothScroll) {
        int cnt = vp.getAdapter().getCount();
        btns = new BtnRadio[cnt];
        for (int i = 0; i < cnt; i++) {


            CharSequence title = vp.getAdapter().getPageTitle(i);
            final BtnRadio btn = new BtnRadio(this.getContext());
            btns[i] = btn;
            btn.setTitle(title.toString());
            // The two color roles swap for the selected state: a selected tab uses fgColor as its
            // background and bgColor as its text, and an unselected tab the reverse.
            btn.setSelectedBackgroundColor(fgColor);
            btn.setNotSelectedBackgroundColor(bgColor);
            btn.setSelectedTextColor(bgColor);
            btn.setNotSelectedTextColor(fgColor);

            // A weight of 1.0 on every button splits the row's spare width equally among the tabs.
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT, 1.0f);
            btn.setLayoutParams(lp);
            this.addView(btn);
            final int pos = i;
            btn.setOnItemSelectionListener(new BtnRadio.OnItemSelectionListener() {
                @Override
                public void onChanged(BtnRadio view, boolean selected) {
                    // Before any tab has been selected, the tapped tab is selected here directly,
                    // so the index and the tab listener are set even if no page change follows.
                    if (selectedIndex == -1) {
                        selectTab(pos);
                    }
                    if (selected) vp.setCurrentItem(pos, smoothScroll);
                }
            });
            // Starts every button unselected, with the not-selected colors applied and no listener
            // fired.
            btn.setSelected(false, false);
        }
        vp.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }

            @Override
            public void onPageSelected(int position) {
                // selectTab tells the listener.
                selectTab(position);
            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }
        });
    }

    private void selectTab(int position) {
        // Unselects and reports the old tab first, so listeners see onUnSelected before
        // onSelected. Selecting the tab that is already selected reports both calls for the same
        // position.
        if (selectedIndex > -1) {
            BtnRadio btn = btns[selectedIndex];
            btn.setSelected(false, false);
            if (tabSelectionListener != null) tabSelectionListener.onUnSelected(selectedIndex);
        }

        btns[position].setSelected(true, false);
        selectedIndex = position;
        if (tabSelectionListener != null) tabSelectionListener.onSelected(selectedIndex);
    }

    public void setOnTabSelectionListener(ITabSelectionListener tabSelectionListener) {
        this.tabSelectionListener = tabSelectionListener;
    }

    public interface ITabSelectionListener {
        void onSelected(int position);
        void onUnSelected(int position);
    }
}
