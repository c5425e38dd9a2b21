/*
 * Wraps a horizontal RecyclerView in a RelativeLayout and feeds it from a UIArrayAdapter through
 * an inner RecyclerView adapter, which reuses that adapter's items, row views and labelling. setup
 * either builds the RecyclerView itself with a horizontal linear layout manager, or inflates a
 * given layout and takes the view with id rv. In both cases it can add side padding and gaps
 * between items. clear, notifyDataChanged, getItem and setOnItemClickListener fetch the wrapper
 * back from the RecyclerView, so setAdapter has to run first. Each setAdapter call creates a fresh
 * wrapper, so a click listener has to be set again afterwards.
 */
package com.calrilor.safernet.ui.comp;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Rect;
import android.support.annotation.DimenRes;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;
import android.view.ContextThemeWrapper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import com.calrilor.safernet.R;
import com.calrilor.safernet.tools.Utils;
import com.calrilor.safernet.ui.UIArrayAdapter;

import java.util.List;

public class UIRecyclerListView extends RelativeLayout {
    /**
     * Adds the spacing as a right-side gap after each item except the last. Example: with three
     * items and a 16 px offset, positions 0 and 1 get right 16 and position 2 gets 0; with the
     * matching 16 px side padding, every edge and gap is 16 px.
     */
    private static class ItemOffsetDecoration extends RecyclerView.ItemDecoration {

        private int mItemOffset;

        public ItemOffsetDecoration(int itemOffset) {
            mItemOffset = itemOffset;
        }

        public ItemOffsetDecoration(@NonNull Context context, @DimenRes int itemOffsetId) {
            this(context.getResources().getDimensionPixelSize(itemOffsetId));
        }

        @Override
        public void getItemOffsets(Rect outRect, View view,
                                   RecyclerView parent, RecyclerView.State state) {
            super.getItemOffsets(outRect, view, parent, state);


            // The last item is found by comparing with the state's item count for the current
            // layout pass.
            int count = state.getItemCount();
            int childPosition = parent.getChildAdapterPosition(view);

            if (childPosition == count - 1) {
                outRect.set(0, 0, 0, 0);
            } else {
                outRect.set(0, 0, mItemOffset, 0);
            }
        }
    }

    /**
     * Catches IndexOutOfBoundsException from a layout pass and logs it instead of letting it
     * propagate, so that pass ends early.
     */
    public static class WrapContentLinearLayoutManager extends LinearLayoutManager {
        public WrapContentLinearLayoutManager(Context context) {
            super(context);
        }

        public WrapContentLinearLayoutManager(Context context, int orientation, boolean reverseLayout) {
            super(context, orientation, reverseLayout);
        }

        public WrapContentLinearLayoutManager(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
            super(context, attrs, defStyleAttr, defStyleRes);
        }

        @Override
        public void onLayoutChildren(RecyclerView.Recycler recycler, RecyclerView.State state) {
            try {
                super.onLayoutChildren(recycler, state);
            } catch (IndexOutOfBoundsException e) {
                Utils.log("ERR", e);
            }
        }
    }

    /**
     * Pairs the row view with the UIArrayAdapter view holder the provider built for it, which
     * onBindViewHolder hands back to doLabel.
     */
    private class VH extends RecyclerView.ViewHolder {
        private UIArrayAdapter.UIViewHolder vh;

        public VH(View itemView, UIArrayAdapter.UIViewHolder vh) {
            super(itemView);

            this.vh = vh;


        }
    }

    public interface OnItemClickListener<T> {
        void onItemClicked(int newPosition, T item);
    }

    /**
     * Both fields are assigned from outside after construction; with no delegator the list shows
     * zero items.
     */
    private class RecyclerViewAdapter<T> extends RecyclerView.Adapter<VH> {
        private UIArrayAdapter<T> delegator;
        private OnItemClickListener<T> mOnItemClickListener;

        @Override
        public VH onCreateViewHolder(ViewGroup parent, int viewType) {

            // getItemViewType returns the position, so the view type received here is the row's
            // position and each row view is built for its own item; holders are reused only for
            // that same position.
            final int position = viewType;
            final T current = delegator.getItem(position);


            View itemView = delegator.createView(current, position);
            UIArrayAdapter.UIViewHolder vh = delegator.getUiProvider().getViewHolder(position, current, itemView);
            return new VH(itemView, vh);
        }

        @Override
        public void onBindViewHolder(final VH holder, final int position) {

            // Labelling goes through the delegator's provider, with the full data list passed
            // along.
            final T current = delegator.getItem(position);
            List<T> items = delegator.getData();
            delegator.getUiProvider().doLabel(position, holder.vh, holder.itemView, (ViewGroup) holder.itemView.getParent(), current, items);

            // Clicks are taken only from a child with id wr_item_click_handler; rows without one
            // get no click listener, only a log line.
            View vClickHdlr = holder.itemView.findViewById(R.id.wr_item_click_handler);
            if (vClickHdlr != null) {
                vClickHdlr.setClickable(true);
                // The click reports the holder's current adapter position, which follows rows that
                // shifted after a removal, and the item captured at bind time.
                vClickHdlr.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (mOnItemClickListener != null) {
                            mOnItemClickListener.onItemClicked(holder.getAdapterPosition(), current);
                        }
                    }
                });
            } else {
                Utils.log("No click handler found");
            }
        }

        @Override
        public int getItemCount() {
            int count = 0;
            if (delegator != null) {
                count = delegator.getCount();
            }
            return count;
        }

        /**
         * One view type per position keeps RecyclerView from handing a row built for one item to
         * another item.
         */
        @Override
        public int getItemViewType(int position) {
            return position;
        }
    }

    private RecyclerView rv;

    public UIRecyclerListView(Context context) {
        super(context);
    }

    public UIRecyclerListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setup(context, attrs);
    }

    public UIRecyclerListView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        setup(context, attrs);
    }

    public RecyclerView getRecyclerView() {
        return rv;
    }

    /**
     * Reads two styleable values, the item spacing and a layout resource; the TypedArray is
     * recycled in finally even if reading throws.
     */
    private void setup(Context context, @Nullable AttributeSet attrs) {
        // -1 means no spacing attribute was given. Any dimension of 0 or more enables the side
        // padding and the item gaps.
        float space = -1;
        int layoutId = 0;

        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.z_mgr_recycler_lv);
        try {
            space = a.getDimension(R.styleable.z_mgr_recycler_lv_rl_itemSpacing, space);
            layoutId = a.getResourceId(R.styleable.z_mgr_recycler_lv_rl_layout, layoutId);

        } finally {
            a.recycle();
        }

        // With no layout attribute, the RecyclerView is built here under the
        // horizontalRecyclerView theme, filling the width and wrapping its height.
        if (layoutId == 0) {
            ContextThemeWrapper ctw = new ContextThemeWrapper(context, R.style.horizontalRecyclerView);
            RecyclerView rv = new RecyclerView(ctw);

            RelativeLayout.LayoutParams rlp = new RelativeLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT);

            rv.setLayoutParams(rlp);
            // With clipping off, items scroll into the side padding instead of being cut at its
            // edge.
            rv.setClipToPadding(false);

            if (space > -1) {
                // The dimension is truncated to whole pixels, so 12.7 px becomes 12.
                int realSpace = (int) space;
                {


                    rv.setPadding(realSpace, 0, realSpace, 0);

                    ItemOffsetDecoration itemOffsetDecoration = new ItemOffsetDecoration(realSpace);
                    rv.addItemDecoration(itemOffsetDecoration);
                }
            }

            // Gives the built view the platform list id, which findViewById with android.R.id.list
            // would return.
            rv.setId(android.R.id.list);
            addView(rv);

            this.rv = rv;

            LinearLayoutManager layoutManager = new WrapContentLinearLayoutManager(context, LinearLayoutManager.HORIZONTAL, false);
            rv.setLayoutManager(layoutManager);

            rv.setHorizontalScrollBarEnabled(true);


        } else {

            // Inflates the given layout into this view under the same theme; that layout must
            // contain a RecyclerView with id rv, and this branch sets no layout manager on it.
            ContextThemeWrapper ctw = new ContextThemeWrapper(context, R.style.horizontalRecyclerView);

            inflate(ctw, layoutId, this);

            this.rv = (RecyclerView) findViewById(R.id.rv);
            if (space > -1) {
                int realSpace = (int) space;
                {
                    this.rv.setPadding(realSpace, 0, realSpace, 0);
                }

                ItemOffsetDecoration itemOffsetDecoration = new ItemOffsetDecoration(realSpace);
                this.rv.addItemDecoration(itemOffsetDecoration);
            }

            this.rv.setHorizontalScrollBarEnabled(true);
        }


    }

    public RecyclerView.Adapter getAdapter() {
        return rv.getAdapter();
    }

    /**
     * Replaces any current adapter with a new wrapper around mAdapter, and the wrapper starts with
     * no click listener.
     */
    public <T> void setAdapter(UIArrayAdapter<T> mAdapter) {
        RecyclerViewAdapter wrAdapter = new RecyclerViewAdapter();
        wrAdapter.delegator = mAdapter;
        this.rv.setAdapter(wrAdapter);
    }

    /**
     * Removes from the delegator's backing list and reports a single removal, so later rows shift
     * down one position with animation. Example: removing 2 from five items moves items 3 and 4 to
     * positions 2 and 3. Does nothing when no adapter is set.
     */
    public void removeAt(int position) {
        RecyclerViewAdapter wrAdapter = (RecyclerViewAdapter) rv.getAdapter();
        if (wrAdapter != null) {
            wrAdapter.delegator.getData().remove(position);
            wrAdapter.notifyItemRemoved(position);
        }
    }

    /**
     * Empties the wrapped adapter, then refreshes both adapters through notifyDataChanged; an
     * adapter must already be set.
     */
    public void clear() {
        RecyclerViewAdapter wrAdapter = (RecyclerViewAdapter) rv.getAdapter();
        wrAdapter.delegator.clear();
        notifyDataChanged();
    }

    public void smoothScrollTo(int position) {
        this.rv.smoothScrollToPosition(position);
    }


    /**
     * The wrapped adapter's own observers are told first, then the RecyclerView rebinds every row.
     */
    public void notifyDataChanged() {
        RecyclerViewAdapter wrAdapter = (RecyclerViewAdapter) rv.getAdapter();

        if (wrAdapter.delegator != null) {
            wrAdapter.delegator.notifyDataSetChanged();
        }
        wrAdapter.notifyDataSetChanged();
    }

    /**
     * Refreshes the wrapped adapter fully but rebinds only the row at position.
     */
    public void notifyDataChanged(int position) {
        RecyclerViewAdapter wrAdapter = (RecyclerViewAdapter) rv.getAdapter();

        wrAdapter.delegator.notifyDataSetChanged();

        wrAdapter.notifyItemChanged(position);
    }


    /**
     * The cast is unchecked, so T is whatever the caller expects; a mismatch fails only as a
     * ClassCastException where the result is used.
     */
    public <T> T getItem(int position) {

        RecyclerViewAdapter<T> wrAdapter = (RecyclerViewAdapter<T>) rv.getAdapter();
        return wrAdapter.delegator.getItem(position);
    }

    /**
     * Stores the listener on the current wrapper, so this must follow setAdapter; clicks report
     * the item bound to the clicked row.
     */
    public <T> void setOnItemClickListener(OnItemClickListener<T> mOnItemClickListener) {
        RecyclerViewAdapter<T> wrAdapter = (RecyclerViewAdapter<T>) rv.getAdapter();

        wrAdapter.mOnItemClickListener = mOnItemClickListener;
    }
}
