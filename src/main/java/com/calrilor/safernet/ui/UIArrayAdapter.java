/*
 * Array adapter that keeps its own item list and hands row inflation, view lookup and binding to a
 * UIAdapterProvider. getView either reuses a recycled row whose tag holds a UIViewHolder or, when
 * useNewRowUi is set, inflates a fresh row every time. A new holder stores the views found for the
 * provider's ids, keyed by their index in that id array. doLabel then fills in the row. A provider
 * must be set before any row is requested. Drop-down rows go through the same getView path.
 */
package com.calrilor.safernet.ui;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Filter;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class UIArrayAdapter<T> extends ArrayAdapter<T> {
    /**
     * All overridden accessors read this list. With the List constructor it is the same list given
     * to the base class; with the array constructor the two are separate copies.
     */
    private List<T> items;
    private Activity context;
    private UIAdapterProvider<T> provider;

    public List<T> getData() {
        return items;
    }

    /**
     * Replaces the list without notifying; callers need notifyDataSetChanged to refresh the view.
     */
    public void setData(List<T> data) {
        this.items = data;
    }

    @Override
    public int getCount() {
        // A null list counts as empty rather than failing.
        return items != null ? items.size() : 0;
    }

    @Override
    public UIArrayAdapter<T> clone() {
        // The copy shares the same items list and provider; useNewRowUi and any custom filter are
        // not carried over.
        UIArrayAdapter<T> copy = new UIArrayAdapter<T>(context, defaultLayoutResourceId, items);
        copy.setProvider(provider);
        return copy;
    }

    private boolean useNewRowUi;

    public boolean isUseNewRowUi() {
        return useNewRowUi;
    }

    public void setUseNewRowUi(boolean useNewRowUi) {
        this.useNewRowUi = useNewRowUi;
    }

    @Override
    public T getItem(int position) {
        return items.get(position);
    }

    @Override
    public void add(T object) {
        // Appends only to items and does not notify; add(object, true) also refreshes the view.
        items.add(object);
    }

    public void add(T object, boolean notify) {
        add(object);
        if (notify)
            notifyDataSetChanged();
    }

    @Override
    public void clear() {
        // Clears items, then the base class list; with the List constructor these are the same
        // list, so the second clear finds it empty.
        if (items != null)
            items.clear();
        super.clear();
    }

    public void setProvider(UIAdapterProvider<T> provider) {
        this.provider = provider;
    }

    public UIAdapterProvider<T> getUiProvider() {
        return provider;
    }

    public UIArrayAdapter(Activity context, int textViewResourceId,
                          T[] objects) {
        // The array is copied into one new list for the base class and another for items.
        super(context, textViewResourceId, new ArrayList<T>(Arrays.asList(objects)));
        this.defaultLayoutResourceId = textViewResourceId;
        this.context = context;
        items = new ArrayList<T>();
        for (int i = 0; i < objects.length; i++) {
            items.add(objects[i]);
        }
    }

    public UIArrayAdapter(Activity context, int textViewResourceId,
                          List<T> objects) {
        super(context, textViewResourceId, objects);
        this.defaultLayoutResourceId = textViewResourceId;
        this.context = context;
        items = objects;
    }

    /**
     * Maps keys to the views of one row; the keys are positions in the provider's getViewIds
     * array, not resource ids.
     */
    public static class UIViewHolder {
        public Object userObject;
        private Map<Integer, View> views = new HashMap<>();

        public String toString() {
            return views.toString();
        }

        /**
         * The cast is unchecked, so asking for the wrong view type fails where the result is
         * assigned; a missing key returns null.
         */
        public <T extends View> T getViewById(int id) {
            return (T) views.get(id);
        }

        public void putView(int id, View view) {
            views.put(id, view);
        }
    }

    public View getDropDownView(int position, View convertView, ViewGroup parent) {
        return getView(position, convertView, parent);
    }

    private int defaultLayoutResourceId;

    /**
     * Inflates a row the same way getView does but attaches no holder and binds no data.
     */
    public View createView(T item, int position) {
        LayoutInflater inflater = context.getLayoutInflater();
        View rowView = provider.doInflate(inflater, position, item, defaultLayoutResourceId);
        if (rowView == null)
            rowView = inflater.inflate(defaultLayoutResourceId, null, true);
        return rowView;
    }

    /**
     * With one view type, any recycled row can be offered for any position, so providers must
     * fully rebind each row in doLabel.
     */
    @Override
    public int getViewTypeCount() {
        return 1;
    }

    @Override
    public int getItemViewType(int position) {
        return 1;
    }


    private Filter filter;

    /**
     * Returns the custom filter if one is set, otherwise the built-in one.
     */
    @Override
    public Filter getFilter() {
        return filter == null ? super.getFilter() : filter;
    }

    public void setFilter(Filter filter) {
        this.filter = filter;
    }

    @Override
    public View getView(int position, View rowView, ViewGroup parent) {


        UIViewHolder holder = null;
        T current = items.get(position);
        // In the default mode a recycled row already carries the holder stored in its tag when it
        // was first inflated.
        if (!isUseNewRowUi()) {
            if (rowView == null) {
                LayoutInflater inflater = context.getLayoutInflater();
                rowView = provider.doInflate(inflater, position, current, defaultLayoutResourceId);
                if (rowView == null)
                    rowView = inflater.inflate(defaultLayoutResourceId, null, true);
                holder = provider.getViewHolder(position, current, rowView);
                rowView.setTag(holder);
            } else {
                holder = (UIViewHolder) rowView.getTag();
            }
        } else {
            // New-row mode ignores the recycled row and inflates and builds a holder for every
            // call, even when a row could be reused.
            LayoutInflater inflater = context.getLayoutInflater();
            rowView = provider.doInflate(inflater, position , current, defaultLayoutResourceId);
            if (rowView == null)
                rowView = inflater.inflate(defaultLayoutResourceId, null, true);
            holder = provider.getViewHolder(position, current, rowView);
            rowView.setTag(holder);
        }
        // The provider receives the full item list as well as the current item, so binding can
        // look at neighbouring rows.
        provider.doLabel(position, holder, rowView, parent, current, items);
        return rowView;
    }


    public static abstract class UIAdapterProvider<T> {
        /**
         * The default inflates the adapter's layout; an override that returns null also falls back
         * to that layout.
         */
        public View doInflate(LayoutInflater inflater, int position, T current, int defaultLayoutResourceId) {
            return inflater.inflate(defaultLayoutResourceId, null, true);
        }

        /**
         * Ids are stored by index: ids {a, b} put the view for a under key 0 and b under key 1. An
         * id absent from the row is stored as null.
         */
        public UIViewHolder getViewHolder(int position, T current, View rowView) {
            UIViewHolder viewHolder = new UIViewHolder();
            int[] ids = getViewIds(position, current, rowView);
            int index = 0;
            for (Integer newViewId : ids) {
                viewHolder.putView(index, rowView.findViewById(newViewId));
                index++;
            }
            return viewHolder;
        }

        /**
         * Called once per newly built row; its order fixes the keys used with getViewById in
         * doLabel.
         */
        public abstract int[] getViewIds(int position, T current, View rowView);

        /**
         * Called for every row shown, new or recycled, to bind current into the row's views.
         */
        public abstract void doLabel(int position, UIViewHolder holder, View convertViewRow, ViewGroup parent, T current, List<T> all);
    }
}
