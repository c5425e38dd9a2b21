package com.calrilor.safernet.ui.adapter;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;

import com.calrilor.safernet.tools.Utils;

/**
 * Holds one lazily created fragment per page. The page count is fixed at construction.
 */
public abstract class ViewPagerFragmentAdapter extends FragmentPagerAdapter {

    private Fragment[] fragments;

    public ViewPagerFragmentAdapter(FragmentManager fm, int cnt) {
        super(fm);
        this.fragments = new Fragment[cnt];
    }


    /**
     * Matches only the exact canonical class name, so a subclass of fragmentClass is not found. Returns null
     * when no such page has been created yet.
     */
    public Fragment getFragment(Class<?> fragmentClass) {
        String name = fragmentClass.getCanonicalName();

        for (Fragment f : this.fragments) {
            // pages that were never shown have no fragment yet
            if (f == null) {
                continue;
            }
            if (Utils.in(f.getClass().getCanonicalName(), new String[]{name})) {
                return f;
            }
        }

        return null;
    }

    @Override
    public Fragment getItem(int position) {
        // Caches each fragment on first request, so getItem returns the same instance for that
        // position from then on.
        Fragment fr = fragments[position];
        if (fr == null) {
            fr = create(position);
            fragments[position] = fr;
        }
        return fr;
    }

    public abstract Fragment create(int position);

    @Override
    public int getCount() {
        return this.fragments.length;
    }
}
