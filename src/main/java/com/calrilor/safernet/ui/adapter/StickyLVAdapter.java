/*
 * Array adapter for a StickyListHeaders list: subclasses supply the header id and header view for
 * each position. Each notifyDataSetChanged call is followed by onDataChangedNotified with the
 * adapter's current item count, so a subclass can react to the new size.
 */
package com.calrilor.safernet.ui.adapter;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;

import com.calrilor.safernet.ui.UIArrayAdapter;

import java.util.List;

import se.emilsjolander.stickylistheaders.StickyListHeadersAdapter;

public abstract class StickyLVAdapter<T> extends UIArrayAdapter<T> implements StickyListHeadersAdapter {


    public StickyLVAdapter(Activity context, int defaultLayoutResourceId, T[] objects) {
        super(context, defaultLayoutResourceId, objects);
    }

    public StickyLVAdapter(Activity context, int defaultLayoutResourceId, List<T> values) {
        super(context, defaultLayoutResourceId, values);
    }


    public abstract void onDataChangedNotified(int cnt);

    @Override
    public void notifyDataSetChanged() {
        super.notifyDataSetChanged();
        // Called after the super call, so getCount already reflects the changed data.
        onDataChangedNotified(this.getCount());
    }

    @Override
    public abstract long getHeaderId(int position);

    @Override
    public abstract View getHeaderView(int position, View convertView, ViewGroup parent);

}
