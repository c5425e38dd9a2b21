/*
 * Shows one profile's activity history as a paged list grouped under sticky per-day headers. From
 * this list the user can expand an entry into its child rows, remove an entry, or clear all of it
 * on the server. After onCreate binds the views, onPostCreate reads the profile JSON and type from
 * the intent, setup wires the adapter, row binder and load-more footer, and load fetches page 1.
 * Each successful page passes through draw and createNodes into root and the data list, then into
 * the adapter, whose notifyDataSetChanged also swaps the list for the empty-state text. The footer
 * bumps page and loads again, and a failed load steps page back by one.
 */
package com.calrilor.safernet;

import android.app.Activity;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.AppCompatActivity;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.TranslateAnimation;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.google.gson.Gson;
import com.calrilor.safernet.dep.Bind;
import com.calrilor.safernet.dep.DepInjector;
import com.calrilor.safernet.dep.OnClick;
import com.calrilor.safernet.model.ProfileDto;
import com.calrilor.safernet.model.response.ApiBaseResponse;
import com.calrilor.safernet.model.response.ProfileActiviesResponse;
import com.calrilor.safernet.tools.IRemoteEndpoint;
import com.calrilor.safernet.tools.IResponseHandler;
import com.calrilor.safernet.tools.RemoteEndpointFactory;
import com.calrilor.safernet.tools.Utils;
import com.calrilor.safernet.ui.UIArrayAdapter;
import com.calrilor.safernet.wr.Node;
import com.calrilor.safernet.wr.Root;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import net.cachapa.expandablelayout.ExpandableLayout;

import se.emilsjolander.stickylistheaders.StickyListHeadersAdapter;
import se.emilsjolander.stickylistheaders.StickyListHeadersListView;

public class SafernetMgrHistoryLoadFullActivityV2 extends SafernetBaseActivity {


    /**
     * Drives the list footer, which shows either a load-more button or a spinner, never both, and
     * runs its IAction when the button is used.
     */
    public static class FooterHolder {


        @Bind(R.id.btn_loader)
        View btnLoader;

        @Bind(R.id.spin_kit)
        View uiLoader;

        /**
         * Callback that setup supplies; it advances the page counter and starts the next load.
         */
        private IAction action;


        FooterHolder(IAction action) {
            this.action = action;
        }

        /**
         * Binds the footer's views, then starts in spinner mode because the first page load is
         * already under way when setup calls this.
         */
        void hold(View view) {
            DepInjector.bind(this, view);
            btnLoader.setVisibility(View.GONE);
            uiLoader.setVisibility(View.VISIBLE);
        }


        /**
         * Hides the button before running the action, so the button can't start a second load
         * until complete restores it.
         */
        @OnClick(fromTouch = false, value = R.id.btn_loader)
        void onBtnLoaderClicked() {
            btnLoader.setVisibility(View.GONE);
            uiLoader.setVisibility(View.VISIBLE);
            action.onAction();
        }

        /**
         * Called by load when a request ends, whether it succeeded or failed, so the user can ask
         * for the next page again.
         */
        public void complete() {
            uiLoader.setVisibility(View.GONE);
            btnLoader.setVisibility(View.VISIBLE);

        }

    }


    /**
     * Adapter over the flat node list. Each row's header is its day, and every data change is
     * reported to onDataChanged with the new item count.
     */
    public static abstract class LoadFullAdapter extends UIArrayAdapter<ProfileActivityNode> implements StickyListHeadersAdapter {

        private Activity activity;

        public LoadFullAdapter(Activity context, int defaultLayoutResourceId, List<ProfileActivityNode> items) {
            super(context, defaultLayoutResourceId, items);
            activity = context;

        }

        /**
         * Header text is the yyyy-MM-dd prefix of the row's date, reformatted like "MMM d, yyyy"
         * in the default locale. If parsing fails, the raw prefix is shown instead.
         */
        @Override
        public View getHeaderView(int position, View convertView, ViewGroup parent) {
            ProfileActivityNode node = getItem(position);
            if (convertView == null) {
                convertView = activity.getLayoutInflater().inflate(R.layout.z_mgr_history_header, parent, false);
            }

            TextView title = (TextView) convertView.findViewById(android.R.id.title);
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault());

            // The date must hold at least 10 characters; substring throws outside the try block
            // otherwise.
            String date = node.item.date.substring(0, 10);
            try {
                Date d = sdf.parse(date);

                SimpleDateFormat fmt = new SimpleDateFormat("MMM d, yyyy", Locale.getDefault());
                String formatted = fmt.format(d);

                title.setText(formatted);
            } catch (Exception e) {
                title.setText(date);
            }

            return convertView;
        }

        /**
         * Rows on the same day share the hash of their yyyy-MM-dd prefix, so they sit under one
         * sticky header. The clock part after the tenth character is ignored.
         */
        @Override
        public long getHeaderId(int position) {
            ProfileActivityNode node = getItem(position);
            String date = node.item.date.substring(0, 10);
            return date.hashCode();
        }


        /**
         * Positions at or beyond the data count belong to the footer and get -1.
         */
        @Override
        public long getItemId(int position) {
            return position < getCount() ? position : -1;
        }


        public abstract void onDataChanged(int size);


        /**
         * The base refresh runs first, so getCount already reflects the new data when
         * onDataChanged sees it.
         */
        @Override
        public void notifyDataSetChanged() {
            super.notifyDataSetChanged();
            onDataChanged(getCount());
        }
    }


    private interface IAction {
        void onAction();
    }

    @Bind(R.id.toolbar_title)
    TextView title;


    @Bind(R.id.refresher)
    SwipeRefreshLayout refresher;

    @Bind(R.id.txt_no_activity)
    TextView txtNoActivity;

    @Bind(android.R.id.list)
    StickyListHeadersListView lv;

    private LoadFullAdapter adapter;
    ProfileDto profile;

    /**
     * Parses the full stored timestamps that toShort receives.
     */
    private SimpleDateFormat src = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

    /**
     * Renders only the clock time, with an am/pm marker, for the short row label.
     */
    private SimpleDateFormat dest = new SimpleDateFormat("hh:mm a");

    /**
     * List positions whose remove button is currently slid out. doLabel checks this map so the
     * slide animation plays only when a row's expanded state actually changes, not on every
     * rebind.
     */
    private Map<Integer, ProfileActivityNode> swipes = new HashMap<Integer, ProfileActivityNode>();


    /**
     * Replaced in onPostCreate by the intent's "type" extra. That value is passed to the history
     * request and decides, in _getType, which kind is cleared or removed.
     */
    String type = "normal";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.z_mgr_activity_safernet_mgr_history_load_full);
        DepInjector.bind(this);

        title.setGravity(Gravity.LEFT);
        title.setText("Entourage");
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.z_mgr_notif_mnu, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.mnu_clear_all) {
            askToClearAll();
        }

        return super.onOptionsItemSelected(item);
    }


    /**
     * When nothing is loaded, only the empty-state text is toasted. Otherwise a confirm dialog
     * opens, and only the second of its three callbacks does anything, calling doClearAll.
     */
    private void askToClearAll() {

        if (adapter == null || adapter.getData().isEmpty()) {
            Toast.makeText(getApplicationContext(), txtNoActivity.getText().toString(), Toast.LENGTH_LONG).show();
            return;
        }
        Utils.showConfirmDialog(this, "", "Are you sure you want to clear all data?",
                R.color.z_mgr_text_color_normal, R.color.z_mgr_color_background, R.color.z_mgr_text_color_normal, "Yes", "No",
                new Utils.IConfirmable() {
                    @Override
                    public void onConfirm() {

                    }
                }, new Utils.IConfirmable() {
                    @Override
                    public void onConfirm() {
                        doClearAll();
                    }
                }, new Utils.IConfirmable() {
                    @Override
                    public void onConfirm() {
                    }
                });

    }


    /**
     * The adapter's refresh also calls onDataChanged(0), which hides the list and shows the
     * empty-state text.
     */
    private void onClearedAll() {
        adapter.getData().clear();
        adapter.notifyDataSetChanged();
    }

    private void doClearAll() {

        final AppCompatActivity activity = this;
        final String type = _getType();

        IRemoteEndpoint endpoint = RemoteEndpointFactory.create(getApplicationContext());
        // The progress dialog is opened in onStarted and closed on both success and failure. A
        // response that arrives but reports no success is routed to onFailure, so the dialog still
        // closes and the message is toasted.
        endpoint.doClearAllActivity(profile.profileId, type, new IResponseHandler<ApiBaseResponse>() {

            Utils.ICloseable dialog;

            @Override
            public void onStarted() {
                dialog = Utils.showProgressDialog(activity);
            }

            @Override
            public void onSuccess(ApiBaseResponse response) {
                if (response.isSuccessful()) {
                    dialog.close();
                    onClearedAll();
                } else {
                    onFailure(response.code, new Exception(response.message));
                }
            }

            @Override
            public void onFailure(int status, Throwable cause) {
                dialog.close();

                Toast.makeText(activity, cause.getMessage(), Toast.LENGTH_LONG).show();
            }
        });
    }

    /**
     * Runs after onCreate has bound the views. The profile and type must be set before setup and
     * load, because the request reads both.
     */
    @Override
    protected void onPostCreate(@Nullable Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);

        String json = getIntent().getStringExtra("profile");
        String type = getIntent().getStringExtra("type");

        this.type = type;

        profile = new Gson().fromJson(json, ProfileDto.class);
        setup();

        load(page);
    }

    /**
     * Inflates one child row per element of the node into parentView, showing the element's domain
     * and short time. Callers clear parentView first so that rebinding doesn't stack duplicates.
     */
    private void drawRows(ProfileActivityNode current, ViewGroup parentView) {

        List<Node> nodes = current.elements;

        for (Node node : nodes) {
            View row = getLayoutInflater().inflate(R.layout.z_mgr_activity_safernet_mgr_history_load_full_item_v22, parentView, false);

            TextView domain = (TextView) row.findViewById(android.R.id.text1);
            domain.setText(node.getDomain());

            TextView date = (TextView) row.findViewById(android.R.id.text2);
            date.setText(toShort(node.getDateTimeAsString()));

            parentView.addView(row);
        }
    }

    /**
     * Turns "yyyy-MM-dd HH:mm:ss" into "@ hh:mm a"; for example, a time part of 14:05:00 becomes
     * "@ 02:05 PM". Any input the parser rejects is returned as given.
     */
    private String toShort(String date) {
        try {
            Date srcDate = src.parse(date);

            date = "@ " + dest.format(srcDate);
        } catch (Exception ex) {
            // unparsable dates are returned unchanged
        }

        return date;
    }

    /**
     * Builds the adapter, the row binder and the footer, then attaches the adapter. The footer is
     * added before setAdapter, and the binder depends on the helpers above for child rows, time
     * labels and the remove button.
     */
    private void setup() {

        refresher.setColorSchemeColors(getResources().getIntArray(R.array.google_colors));

        adapter = new LoadFullAdapter(this, R.layout.z_mgr_activity_safernet_mgr_history_load_full_item_v2, new ArrayList<ProfileActivityNode>()) {
            @Override
            public void onDataChanged(int size) {
                // The list and the empty-state text are always in opposite visibility states,
                // chosen by whether any item is left.
                lv.setVisibility(size > 0 ? View.VISIBLE : View.GONE);
                txtNoActivity.setVisibility(size == 0 ? View.VISIBLE : View.GONE);
            }
        };


        adapter.setProvider(new UIArrayAdapter.UIAdapterProvider<ProfileActivityNode>() {

            @Override
            public int[] getViewIds(int position, ProfileActivityNode current, View rowView) {
                // The order of these ids sets the indexes used in doLabel: 0 domain, 1 date, 2
                // arrow, 3 expander, 4 child container, 5 remove button.
                return new int[]{android.R.id.text1, android.R.id.text2, R.id.btn_arrow, R.id.wr_item_expander, R.id.wr_item, R.id.btn_rm};
            }

            // Runs on every bind, so it redraws the row from current.expanded. An expanded row
            // rebuilds its child rows, opens at once, turns its arrow to 360 and, the first time,
            // slides the remove button out. A collapsed row closes, empties its children, turns
            // its arrow to 270 and slides the button back if it was out.
            @Override
            public void doLabel(final int position, UIArrayAdapter.UIViewHolder vh, View rowView, ViewGroup parent, final ProfileActivityNode current, List<ProfileActivityNode> items) {
                final View btnRm = vh.getViewById(5);

                TextView domain = (TextView) vh.getViewById(0);
                domain.setText(current.item.domain);

                final TextView date = (TextView) vh.getViewById(1);
                date.setText(toShort(current.item.date));

                final ImageView btnArrow = (ImageView) vh.getViewById(2);
                btnArrow.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Flips the row's state and refreshes the whole list; the next doLabel
                        // pass then applies the change.
                        current.expanded = !current.expanded;
                        adapter.notifyDataSetChanged();
                    }
                });

                final ExpandableLayout wrExpander = (ExpandableLayout) vh.getViewById(3);

                ViewGroup wrItems = (ViewGroup) vh.getViewById(4);

                if (current.expanded) {
                    wrItems.removeAllViews();
                    drawRows(current, wrItems);
                    wrExpander.expand(false);

                    btnArrow.animate().setDuration(200).setInterpolator(new AccelerateDecelerateInterpolator()).rotation(180 + 180).start();
                    // Guarded by swipes so that rebinding an already expanded row doesn't repeat
                    // the slide-out animation.
                    if (!swipes.containsKey(position)) {
                        swipes.put(position, current);
                        showBtnRm(position, current, date, btnRm);

                    }
                }

                if (!current.expanded) {
                    wrExpander.collapse(false);
                    wrItems.removeAllViews();

                    btnArrow.animate().setDuration(200).setInterpolator(new AccelerateDecelerateInterpolator()).rotation(270).start();
                    if (swipes.containsKey(position)) {
                        swipes.remove(position);
                        hideBtnRm(position, current, date, btnRm);
                    }
                }

                // Rows with no child elements get the circle icon instead of the down arrow.
                if (current.elements == null || current.elements.isEmpty()) {
                    btnArrow.setImageResource(R.mipmap.ic_safer_w_circle);
                } else {
                    btnArrow.setImageResource(R.mipmap.ic_safer_arrow_down);
                }
            }
        });

        View footer = getLayoutInflater().inflate(R.layout.z_mgr_lv_footer_loader, null, false);
        lv.addFooterView(footer, null, true);

        // Pre-increments page before loading; if the load fails, load sets page back to the value
        // it had before the tap.
        footerHolder = new FooterHolder(new IAction() {
            @Override
            public void onAction() {
                page++;

                load(page);
            }
        });

        footerHolder.hold(footer);

        lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

                if (view == footer) {
                    footerHolder.onBtnLoaderClicked();
                }
            }
        });

        lv.setAdapter(adapter);

        // Taps on data positions toggle that row. A tap on the footer, which sits past the data
        // count, starts a load only while the button is visible, so nothing happens while the
        // spinner shows.
        lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, final int position, long id) {
                if (position < adapter.getCount()) {
                    final ProfileActivityNode current = adapter.getItem(position);
                    onItemClicked(position, current);
                } else if (view == footer && footerHolder.btnLoader.getVisibility() == View.VISIBLE) {
                    footerHolder.onBtnLoaderClicked();
                }
            }
        });
    }


    FooterHolder footerHolder;

    int page = 1;

    Root<ProfileActivityNode> root = new Root<>();
    List<ProfileActivityNode> data = new LinkedList<>();


    /**
     * Same toggle as the arrow button: flip expanded, then rebind the list.
     */
    private void onItemClicked(int position, ProfileActivityNode node) {

        node.expanded = !node.expanded;
        adapter.notifyDataSetChanged();
    }

    /**
     * Shifts transitionView, the row's date label, left by the remove button's width to show the
     * button, or from that offset back to 0 to hide it. Because setFillAfter is set, the end
     * offset stays after the animation. If the button is not laid out yet, its width is 0 and the
     * label doesn't move.
     */
    private void animateBtnRm(final View transitionView, final View btnRm, boolean show) {

        int w = btnRm.getWidth();

        TranslateAnimation anim;

        if (!show) {
            anim = new TranslateAnimation(-w, 0, 0, 0);
        } else {
            anim = new TranslateAnimation(0, -w, 0, 0);
        }

        anim.setFillAfter(true);
        anim.setDuration(200);
        anim.setInterpolator(new AccelerateDecelerateInterpolator());
        transitionView.startAnimation(anim);
    }


    /**
     * While the button is hidden, a tap on it toggles the row instead of asking for removal.
     */
    private void hideBtnRm(final int position, final ProfileActivityNode current, final View transitionView, final View btnRm) {
        btnRm.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onItemClicked(position, current);
            }
        });
        animateBtnRm(transitionView, btnRm, false);
    }


    /**
     * While the button is shown, a tap on it opens the removal confirmation.
     */
    private void showBtnRm(final int position, final ProfileActivityNode current, final View transitionView, final View btnRm) {
        btnRm.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onRemoveBtnClicked(position, current, transitionView, btnRm);
            }
        });
        animateBtnRm(transitionView, btnRm, true);
    }


    /**
     * Drops the position from swipes before sliding back, so the map and the on-screen state agree
     * again.
     */
    private void swipeBack(int position, ProfileActivityNode node, View transitionView, View btnRm) {
        swipes.remove(position);
        hideBtnRm(position, node, transitionView, btnRm);
    }

    /**
     * The first and third callbacks both slide the button back without removing anything; only the
     * second sends the removal request.
     */
    private void onRemoveBtnClicked(final int position, final ProfileActivityNode node, final View transitionView, final View btnRm) {
        int negativeColor = R.color.z_mgr_text_color_normal;
        int color = R.color.mgr_red_2;

        String msg = "Are you sure to remove '" + node.getDomain() + "' from the list?";
        Utils.showConfirmDialog(this, "", msg,
                negativeColor, color, negativeColor, "Yes", "No",
                new Utils.IConfirmable() {
                    @Override
                    public void onConfirm() {
                        swipeBack(position, node, transitionView, btnRm);
                    }
                },
                new Utils.IConfirmable() {
                    @Override
                    public void onConfirm() {
                        doRemoveEntourage(position, node, transitionView, btnRm);
                    }
                },
                new Utils.IConfirmable() {
                    @Override
                    public void onConfirm() {
                        swipeBack(position, node, transitionView, btnRm);
                    }
                });
    }


    /**
     * Maps this.type to the request kind: "entourage_protect" when Utils.in accepts it against
     * "block"/"BLOCK", otherwise "entourage_activity".
     */
    private String _getType() {
        String type;

        if (Utils.in(this.type, new String[]{"block", "BLOCK"})) {
            type = "entourage_protect";
        } else {
            type = "entourage_activity";
        }

        return type;
    }

    private void doRemoveEntourage(final int position, final ProfileActivityNode node, final View transitionView, final View btnRm) {


        IRemoteEndpoint endpoint = RemoteEndpointFactory.create(this);

        // Sends only the yyyy-MM-dd part of the node's timestamp.
        String date = node.getDateTimeAsString().substring(0, 10);
        // Collects the node's id and each child's id with trailing commas; for example, an item
        // with id 7 and children 8 and 9 gives "7,8,9,".
        String activityIds = node.item.id + ",";

        if (node.elements != null) {
            for (Node n : node.elements) {
                activityIds += n.getId() + ",";
            }
        }

        final String type = _getType();

        // Cuts the final comma, so "7,8,9," becomes "7,8,9". At least the node's own "id," is
        // always present, so the cut never empties the string.
        activityIds = activityIds.substring(0, activityIds.length() - 1);

        final AppCompatActivity activity = this;
        // Same dialog handling as doClearAll: the dialog opens in onStarted, closes on either
        // outcome, and an unsuccessful response is handled as a failure.
        endpoint.doRemoveActivity(profile.profileId, node.item.domain, date, type, activityIds, new IResponseHandler<ApiBaseResponse>() {

            Utils.ICloseable dialog;

            @Override
            public void onStarted() {
                dialog = Utils.showProgressDialog(activity);
            }

            @Override
            public void onSuccess(ApiBaseResponse response) {
                if (response.isSuccessful()) {
                    dialog.close();
                    onRemoved(position, node, transitionView, btnRm);
                } else {
                    onFailure(response.code, new Exception(response.message));
                }
            }

            @Override
            public void onFailure(int status, Throwable cause) {
                dialog.close();
                Toast.makeText(activity, cause.getMessage(), Toast.LENGTH_LONG).show();
            }
        });


    }


    /**
     * The update waits 250 ms before running. The node leaves its group in root and its position
     * in data so the tree and the flat list stay aligned.
     */
    private void onRemoved(final int position, final ProfileActivityNode node, View transitionView, View btnRm) {

        lv.postDelayed(new Runnable() {
            @Override
            public void run() {

                root.nodes.get(node.getSuffix()).remove(node);
                // position is an int, so this removes by index, not by object; data must still
                // have the order it had when the row was bound.
                data.remove(position);
                adapter.notifyDataSetChanged();

            }
        }, 250);

    }


    /**
     * The page parameter shadows the field. The failure path sets the field explicitly from this
     * parameter.
     */
    private void load(final int page) {

        IRemoteEndpoint endpoint = RemoteEndpointFactory.create(this);

        final AppCompatActivity activity = this;

        endpoint.getProfileActivites(profile, type, page, true, new IResponseHandler<ProfileActiviesResponse>() {

            @Override
            public void onStarted() {
                // The refresher is enabled only while a request runs; onDone disables it again, so
                // it serves as a load indicator rather than a pull-to-refresh control.
                refresher.setEnabled(true);
                refresher.setRefreshing(true);
                txtNoActivity.setVisibility(View.GONE);

            }

            private void onDone() {
                refresher.setRefreshing(false);
                refresher.setEnabled(false);
            }

            @Override
            public void onSuccess(ProfileActiviesResponse response) {
                // The footer is restored before the outcome is checked. An unsuccessful response
                // also reaches onFailure, which calls complete a second time with the same effect.
                if (footerHolder != null) {
                    footerHolder.complete();
                }

                if (response.isSuccessful()) {
                    onDone();
                    draw(response);
                } else {
                    onFailure(response.status, new Exception(response.message));
                }
            }

            @Override
            public void onFailure(int status, Throwable cause) {
                onDone();
                // The page wasn't loaded, so the next footer tap asks for it again.
                SafernetMgrHistoryLoadFullActivityV2.this.page = page - 1;
                if (footerHolder != null) {
                    footerHolder.complete();
                }
                Toast.makeText(activity, cause.getMessage(), Toast.LENGTH_LONG).show();
            }
        });
    }


    /**
     * Wraps each returned activity in a ProfileActivityNode and adds it to root. An add that
     * throws is logged and skipped, so the rest of the page still goes in. data is then passed to
     * root.fill.
     */
    private void createNodes(ProfileActiviesResponse response) {


        for (ProfileActiviesResponse.ProfileActivity item : response.activities) {
            ProfileActivityNode node = new ProfileActivityNode(item);

            try {
                root.add(node);
            } catch (Exception e) {
                Utils.log("ERR", e);
            }
        }

        root.fill(data);
    }

    /**
     * Hands the same data list to the adapter and refreshes it, then sets the list and empty-state
     * visibility from the adapter's data.
     */
    private void draw(ProfileActiviesResponse response) {
        createNodes(response);
        adapter.setData(data);
        adapter.notifyDataSetChanged();

        if (adapter.getData().isEmpty()) {
            lv.setVisibility(View.GONE);
            txtNoActivity.setVisibility(View.VISIBLE);
        } else {
            lv.setVisibility(View.VISIBLE);
            txtNoActivity.setVisibility(View.GONE);
        }
    }


    /**
     * List item wrapping one server activity record. expanded is the per-row state that doLabel
     * and onItemClicked read and flip.
     */
    public static class ProfileActivityNode extends Node {

        public boolean expanded = false;
        public Boolean swiped;
        private ProfileActiviesResponse.ProfileActivity item;

        public ProfileActivityNode(ProfileActiviesResponse.ProfileActivity item) {
            super();
            this.item = item;
        }

        /**
         * Exchanges only the wrapped records. expanded and the elements stay with their nodes, and
         * a node of any other type is left untouched.
         */
        @Override
        public void swap(Node el) {
            if (el instanceof ProfileActivityNode) {
                ProfileActivityNode other = (ProfileActivityNode) el;
                ProfileActiviesResponse.ProfileActivity item = this.item;
                this.item = other.item;
                other.item = item;
            }
        }

        @Override
        public long getId() {
            return item.id;
        }

        @Override
        public String getDomain() {
            return item.domain;
        }

        /**
         * Parses the record's date as "yyyy-MM-dd HH:mm:ss" into epoch milliseconds. An unparsable
         * date is logged and gives -1.
         */
        @Override
        public long getDateTime() {
            long time;

            try {
                SimpleDateFormat src = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                Date dt = src.parse(item.date);

                time = dt.getTime();
            } catch (Exception e) {
                Utils.log("ERR", e);
                time = -1;
            }

            return time;
        }

        @Override
        public String getDateTimeAsString() {

            return item.date;
        }
    }
}
