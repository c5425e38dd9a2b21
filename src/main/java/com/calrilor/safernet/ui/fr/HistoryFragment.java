/*
 * Shows one profile's activity history as a pull-to-refresh list grouped under sticky day headers,
 * with paging, a text search, a category filter and per-row swipe actions (allow/block, remove).
 * Pulling down runs firstLoad and pulling up runs loadMore. Both hand the page, search text and
 * selectedCategory to the injected IHistoryDataBinder, and build or append feed the results into
 * the adapter. The flags loading, skipLoaderResult and terminated decide whether a response that
 * arrives is shown, discarded or replaced by a fresh reload. The fields itemClicked, swipedRow and
 * swipedPosition track the single row whose action buttons are open. Collaborators are set only
 * through create, and the @Bind views exist only after onCreateView has run DepInjector.bind and
 * setup.
 */
package com.calrilor.safernet.ui.fr;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Rect;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v7.app.AppCompatActivity;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.view.inputmethod.EditorInfo;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.google.gson.Gson;
import com.calrilor.safernet.R;
import com.calrilor.safernet.SafernetMgrHistoryLoadFullActivityV2;
import com.calrilor.safernet.SafernetMgrParentControlMemberPanelActivity;
import com.calrilor.safernet.SafernetMgrParentControlMemberPanelActivityV1;
import com.calrilor.safernet.dep.Bind;
import com.calrilor.safernet.dep.DepInjector;
import com.calrilor.safernet.dep.OnClick;
import com.calrilor.safernet.model.ProfileDto;
import com.calrilor.safernet.model.response.AgeRangeFilterResponse;
import com.calrilor.safernet.model.response.ApiBaseResponse;
import com.calrilor.safernet.model.response.ProfileActiviesResponse;
import com.calrilor.safernet.model.response.ProfileWhilteListResponse;
import com.calrilor.safernet.model.response.WhiteListItemAddResponse;
import com.calrilor.safernet.tools.IRemoteEndpoint;
import com.calrilor.safernet.tools.IResponseHandler;
import com.calrilor.safernet.tools.RemoteEndpointFactory;
import com.calrilor.safernet.tools.Space;
import com.calrilor.safernet.tools.Utils;
import com.calrilor.safernet.ui.UIArrayAdapter;
import com.calrilor.safernet.ui.adapter.StickyLVAdapter;
import com.calrilor.safernet.ui.comp.TextViewEx;

import in.srain.cube.views.ptr.PtrDefaultHandler2;
import in.srain.cube.views.ptr.PtrFrameLayout;
import in.srain.cube.views.ptr.PtrUIHandlerHook;
import in.srain.cube.views.ptr.header.MaterialHeader;
import in.srain.cube.views.ptr.indicator.PtrIndicator;
import in.srain.cube.views.ptr.util.PtrLocalDisplay;

import java.text.MessageFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import net.cachapa.expandablelayout.ExpandableLayout;

import se.emilsjolander.stickylistheaders.StickyListHeadersListView;

public class HistoryFragment extends ProfileDetailFragment {

    /**
     * Returns the filter handed to create.
     */
    public Utils.IFilter<ProfileActiviesResponse.ProfileActivity> getFilter() {
        return filter;
    }

    /**
     * Performs the actual page fetch for the list. firstLoad always passes page 1 and loadMore
     * passes the incremented page. searchCriteria is empty whenever the search panel is collapsed,
     * and selectedCategory may be null or the "All Categories" placeholder built in
     * drawCategories.
     */
    public interface IHistoryDataBinder {
        void load(int page, String searchCriteria, AgeRangeFilterResponse.Category selectedCategory, IResponseHandler<ProfileActiviesResponse> callback);
    }

    /**
     * Set by backHandled. Once true, every firstLoad and loadMore callback returns before touching
     * the views, so responses that arrive after leaving the screen are dropped. Nothing in this
     * class sets it back to false.
     */
    private boolean terminated = false;

    /**
     * Factory that injects the collaborators. type later decides the server type in _getType and
     * the plan feature label in onActivityItemMenuActionClicked, so it must be non-null for those
     * paths.
     */
    public static HistoryFragment create(
            Activity context, String type, AccountFragment.IValueListener<ProfileWhilteListResponse.WhiteListItem> whiteListItemIValueListener,
            SafernetMgrParentControlMemberPanelActivity.IValueBinder<ProfileDto> profileDtoBinder, Utils.IFilter<ProfileActiviesResponse.ProfileActivity> filter, IHistoryDataBinder dataBinder) {
        HistoryFragment fr = new HistoryFragment();
        fr.type = type;
        fr.profileDtoBinder = profileDtoBinder;
        fr.dataBinder = dataBinder;
        fr.filter = filter;
        fr.whiteListItemIValueListener = whiteListItemIValueListener;
        return fr;
    }

    /**
     * Only marks the fragment as terminated. It returns false, so the back press is still handled
     * elsewhere.
     */
    @Override
    public boolean backHandled() {
        terminated = true;
        return false;
    }

    /**
     * Empties the list right away. skipLoaderResult copies loading, so a request still in flight
     * for the old profile is not shown: its callback clears the flag and calls firstLoad again.
     * For example, if loading is true, skipLoaderResult becomes true and the pending firstLoad's
     * onSuccess restarts instead of calling build. When selected, the search text and spinner are
     * reset, and a refresh starts only if none is running.
     */
    @Override
    public void notifyProfileChanged(boolean selected) {
        if (adapter != null) {
            adapter.clear();
            adapter.notifyDataSetChanged();
        }

        skipLoaderResult = loading;
        if (selected) {
            txtSearch.setText("");
            if (catAdapter != null && catAdapter.getCount() > 0) {
                spCategories.setSelection(0);
            }
            if (!loading) {
                forceStart();
            }
        }
    }

    /**
     * autoRefresh drives the refresher's onRefreshBegin, which sets loading and calls firstLoad.
     * Before setup has bound the refresher, the call is queued in initLoader, which setup runs
     * once after its 200 ms delay.
     */
    private void forceStart() {
        if(refresher!=null){
            refresher.autoRefresh(true, true);
        } else {
            initLoader = new IInitLoader() {
                @Override
                public void load() {
                    refresher.autoRefresh(true, true);
                }
            };
        }
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // Reuses the cached view when the fragment is re-created, so bindings, adapter and loaded
        // rows survive and setup runs only once.
        if (mView != null) {
            return mView;
        }
        mView = inflater.inflate(R.layout.z_mgr_fr_account_history, container, false);
        // Binding must come before setup, because setup dereferences every @Bind field.
        DepInjector.bind(this, mView);
        setup();
        return mView;
    }

    @OnClick(R.id.btn_load_full)
    void onBtnLoadFullClicked() {
        // The bound profile travels as JSON together with the raw type string, so the full-history
        // screen can rebuild the same query.
        String profileDtoJson = new Gson().toJson(profileDtoBinder.getBoundValue());

        Intent intent = new Intent(getFragmentActivity(), SafernetMgrHistoryLoadFullActivityV2.class);
        intent.putExtra("profile", profileDtoJson);
        intent.putExtra("type", type);
        startActivity(intent);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.z_mgr_notif_mnu, menu);
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Only the clear-all item is acted on; the call still passes to super so other items keep
        // their default handling.
        if (item.getItemId() == R.id.mnu_clear_all) {
            askToClearAll();
        }
        return super.onOptionsItemSelected(item);
    }

    private void askToClearAll() {

        // When the list is empty, the empty-state label text is shown as a toast.
        if (adapter == null || adapter.getData().isEmpty()) {
            Toast.makeText(getFragmentActivity(), txtNoActivity.getText().toString(), Toast.LENGTH_LONG).show();
        }

        // Of the three callbacks, only the second does any work, and it calls doClearAll.
        Utils.showConfirmDialog(getFragmentActivity(), "", "Are you sure you want to clear all data?", R.color.z_mgr_text_color_normal, R.color.z_mgr_color_background, R.color.z_mgr_text_color_normal, "Yes", "No", new Utils.IConfirmable() {
            @Override
            public void onConfirm() {
                //ignore
            }
        }, new Utils.IConfirmable() {
            @Override
            public void onConfirm() {
                doClearAll();
            }
        }, new Utils.IConfirmable() {
            @Override
            public void onConfirm() {
                //ignore;
            }
        });
    }

    /**
     * dataStore is the list the adapter was built over. Clearing both and notifying triggers
     * onDataChangedNotified with count 0, which hides the toolbar menu and shows the empty label.
     */
    private void onClearedAll() {
        this.dataStore.clear();
        this.adapter.clear();
        this.adapter.notifyDataSetChanged();
    }

    /**
     * Maps the fragment type to the server's type name. "block" or "BLOCK" yields "protect", and
     * any other value yields "activity". onActivityItemMenuActionClicked uses its own,
     * case-insensitive check that also accepts "blocked".
     */
    private String _getType() {
        String type = this.type;
        if (Utils.in(type, "block", "BLOCK")) {
            type = "protect";
        } else {
            type = "activity";
        }
        return type;
    }

    /**
     * Asks the server to clear every entry of the mapped type for the bound profile. onStarted
     * opens a progress dialog that both outcomes close. A response that is not isSuccessful is
     * routed into onFailure with its code and message, so the user sees the server message as a
     * toast.
     */
    private void doClearAll() {

        String type = _getType();


        IRemoteEndpoint endpoint = RemoteEndpointFactory.create(getFragmentActivity());
        String profileId = profileDtoBinder.getBoundValue().profileId;

        // Captured once, before the request, and cast to AppCompatActivity, which the progress
        // dialog helper requires; the host activity must therefore be an AppCompatActivity.
        final AppCompatActivity ctx = (AppCompatActivity) getFragmentActivity();
        endpoint.doClearAllActivity(profileId, type, new IResponseHandler<ApiBaseResponse>() {
            Utils.ICloseable dialog;

            @Override
            public void onStarted() {
                this.dialog = Utils.showProgressDialog(ctx);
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
                Toast.makeText(ctx, cause.getMessage(), Toast.LENGTH_LONG).show();
            }
        });

    }

    private void onClearAllClicked() {
        askToClearAll();
    }

    /**
     * Only the V1 member panel activity hosts the toolbar menu. Other hosts are left untouched.
     * The listener returns false, so the click is not consumed.
     */
    private void setToolbarMenu(boolean hasMenu) {
        if (getFragmentActivity() instanceof SafernetMgrParentControlMemberPanelActivityV1) {
            SafernetMgrParentControlMemberPanelActivityV1 act = (SafernetMgrParentControlMemberPanelActivityV1) getFragmentActivity();
            act.setHasMenu(hasMenu, new MenuItem.OnMenuItemClickListener() {
                @Override
                public boolean onMenuItemClick(MenuItem item) {
                    if (item.getItemId() == R.id.mnu_clear_all) {
                        onClearAllClicked();
                    }
                    return false;
                }
            });
        }
    }

    private void setup() {
        txtNoActivity.setOnVisibilityChanged(new TextViewEx.VisibilityListener(){

            @Override
            public void onVisibilityChanged(TextViewEx txt, int newVisibility, int oldVisibility) {

            }
        });

        // PtrDefaultHandler2 handles both pull-down and pull-up. Each sets loading before its
        // request, which notifyProfileChanged and onSelected read to avoid starting a second load.
        refresher.setPtrHandler(new PtrDefaultHandler2() {
            @Override
            public void onLoadMoreBegin(PtrFrameLayout frame) {
                loading = true;
                loadMore();
            }

            @Override
            public void onRefreshBegin(PtrFrameLayout frame) {
                loading = true;
                firstLoad();
            }
        });

        // loading is cleared both here and in the indicator's onUIRefreshComplete below, so either
        // completion path releases the flag.
        refresher.setRefreshCompleteHook(new PtrUIHandlerHook() {
            @Override
            public void run() {
                Utils.log("refresh completed");
                loading = false;
            }
        });

        // The header declared in the layout must be a MaterialHeader for this cast to succeed.
        // Header and footer share the google_colors palette.
        MaterialHeader header = (MaterialHeader) refresher.getHeaderView();
        int[] colors = getResources().getIntArray(R.array.google_colors);
        header.setColorSchemeColors(colors);
        header.setPtrFrameLayout(refresher);
        refresher.addPtrUIHandler(header);

        // The footer for pull-up loading is built in code and registered as a UI handler, so it
        // animates like the header.
        MaterialHeader footer = new MaterialHeader(getContext());
        footer.setColorSchemeColors(colors);
        // The footer spans the full width and is 30 dp tall with 10 dp bottom padding.
        footer.setLayoutParams(new PtrFrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, PtrLocalDisplay.dp2px(30)));
        footer.setPadding(0, 0, 0, PtrLocalDisplay.dp2px(10));
        footer.setPtrFrameLayout(refresher);
        refresher.setFooterView(footer);
        refresher.addPtrUIHandler(footer);

        refresher.setPinContent(true);
        refresher.setForceBackWhenComplete(true);

        // Subclasses the default indicator only to reset loading when the refresh UI finishes.
        refresher.setPtrIndicator(new PtrIndicator() {
            @Override
            public void onUIRefreshComplete() {
                super.onUIRefreshComplete();
                Utils.log("refresh completed1");
                loading = false;
            }
        });

        // Built over dataStore. Its row layout is z_mgr_fr_account_history_rv_item, with detail
        // rows swapped in by the provider's doInflate.
        adapter = new StickyLVAdapter<ProfileActiviesResponse.ProfileActivity>(getFragmentActivity(), R.layout.z_mgr_fr_account_history_rv_item, dataStore) {
            @Override
            public void onDataChangedNotified(int count) {
                setToolbarMenu(count > 0);

                txtNoActivity.setVisibility(count == 0 ? View.VISIBLE : View.GONE);
            }

            @Override
            public View getHeaderView(int position, View convertView, ViewGroup parent) {
                // Rows are grouped by the first ten characters of item.date, parsed as yyyy-MM-dd
                // and shown as "MMM d, yyyy" in the default locale. If parsing fails, the raw
                // ten-character text is shown. The substring call sits outside the try, so
                // item.date must be at least ten characters long.
                ProfileActiviesResponse.ProfileActivity item = getItem(position);

                if (convertView == null) {
                    convertView = getFragmentActivity().getLayoutInflater().inflate(R.layout.z_mgr_history_header, parent, false);
                }

                TextView title = (TextView) convertView.findViewById(android.R.id.title);
                SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault());
                String date = item.date.substring(0, 10);
                try {
                    Date d = sdf.parse(date);
                    SimpleDateFormat fmt = new SimpleDateFormat("MMM d, yyyy", Locale.getDefault());
                    title.setText(fmt.format(d));
                } catch (Exception e) {
                    title.setText(date);
                }
                return convertView;
            }

            // The id is the hash of the same ten-character day string, so consecutive rows from
            // the same day share one sticky header.
            @Override
            public long getHeaderId(int position) {
                ProfileActiviesResponse.ProfileActivity item = getItem(position);
                String date = item.date.substring(0, 10);
                return date.hashCode();
            }
        };

        this.adapter.setUseNewRowUi(true);
        this.adapter.setProvider(new UIArrayAdapter.UIAdapterProvider<ProfileActiviesResponse.ProfileActivity>() {


            // Both formatters use the default locale and are shared by every row this provider
            // binds.
            private SimpleDateFormat src = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
            private SimpleDateFormat dest = new SimpleDateFormat("hh:mm a");

            // Turns a "yyyy-MM-dd HH:mm:ss" value into "@ " plus a twelve-hour "hh:mm a" time. An
            // hour of 15 and minute of 05 become "@ 03:05" followed by the locale's PM marker.
            // Text that fails to parse is returned unchanged, without the "@ ".
            private String toShort(String date) {
                try {


                    Date srcDate = src.parse(date);
                    String ret = dest.format(srcDate);
                    date = "@ " + ret;
                } catch (Exception ex) {

                }
                return date;
            }

            @Override
            public View doInflate(LayoutInflater inflater, int position, ProfileActiviesResponse.ProfileActivity current, int defaultLayoutResourceId) {
                // Level 0 rows use the default layout, and level 1 detail rows inserted by
                // showDetailItems use the second-level layout.
                if (current.level == 0) {
                    return super.doInflate(inflater, position, current, defaultLayoutResourceId);
                } else {
                    return super.doInflate(inflater, position, current, R.layout.z_mgr_fr_account_history_rv_item_level_2);
                }

            }

            // The order of these ids is a contract with doLabel, which reads views by index.
            // Top-level rows: 0 domain, 1 profile name, 2 date, 3 wr_item, 4 allowed, 5 blocked, 6
            // icon, 7 expander, 8 category. Detail rows put the category at 6. Reordering either
            // array breaks doLabel.
            @Override
            public int[] getViewIds(int position, ProfileActiviesResponse.ProfileActivity current, View convertView) {
                if (current.level != 0) {
                    return new int[]{
                            R.id.txt_domain,
                            R.id.txt_profile_name,
                            R.id.txt_date,
                            R.id.wr_item,
                            R.id.wr_allowed,
                            R.id.wr_blocked,
                            R.id.txt_category_name,
                    };
                } else {
                    return new int[]{
                            R.id.txt_domain,
                            R.id.txt_profile_name,
                            R.id.txt_date,
                            R.id.wr_item,
                            R.id.wr_allowed,
                            R.id.wr_blocked,
                            android.R.id.icon,
                            R.id.wr_expander,
                            R.id.txt_category_name

                    };
                }
            }

            @Override
            public void doLabel(final int position, UIArrayAdapter.UIViewHolder holder, View rowView, ViewGroup parent, final ProfileActiviesResponse.ProfileActivity current, List<ProfileActiviesResponse.ProfileActivity> items) {

                TextView catSpecial = null;
                if (current.level == 0) {
                    // For top-level rows, the category label is index 8 of the first id array.
                    catSpecial = (TextView) holder.getViewById(8);
                    View wrItem = holder.getViewById(3);
                    View wrBtnAction = wrItem.findViewById(R.id.wr_btn_action);
                    // Re-applies the swipe offset from the item's swiped flag. A recycled view
                    // therefore shows the state of the item it now holds: shifted left by the
                    // action wrapper's width, or back at 0.
                    if (wrBtnAction != null) {
                        int w = wrBtnAction.getWidth();
                        if (current.swiped) {
                            wrItem.setTranslationX(-w);
                        } else {
                            wrItem.setTranslationX(0);
                        }
                    }

                    ImageView expander = (ImageView) holder.getViewById(6);


                    View wrExpander = holder.getViewById(7);
                    // Rows with an appName get no expander and no click handler. Only domain rows
                    // can be expanded into per-day detail rows.
                    if (!Utils.isEmptyString(current.appName)) {
                        wrExpander.setOnClickListener(null);
                        wrExpander.setVisibility(View.GONE);
                    } else {
                        wrExpander.setVisibility(View.VISIBLE);
                        wrExpander.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                // If this row's actions are open, the tap closes them instead.
                                // toggle with fromClick true also clears itemClicked, swipedRow
                                // and swipedPosition.
                                if (current.swiped) {
                                    toggle(itemClicked, swipedRow, true);
                                } else {
                                    // expanded flips immediately, before the detail request
                                    // returns, so the icon changes at once. Collapsing removes the
                                    // level 1 rows that follow this position.
                                    if (!current.expanded) {
                                        loadDetailItems(position, current);
                                    } else {
                                        removeDetailItems(position, current);
                                    }
                                    current.expanded = !current.expanded;
                                    adapter.notifyDataSetChanged();
                                }
                            }
                        });

                    }

                    if (current.expanded) {
                        expander.setImageResource(R.mipmap.ic_safer_minus_l);
                    } else {
                        expander.setImageResource(R.mipmap.ic_safer_add_l);
                    }
                } else {
                    // Detail rows keep their category label at index 6 of the shorter id array.
                    catSpecial = (TextView) holder.getViewById(6);
                }
                View allowed = holder.getViewById(4);
                View blocked = holder.getViewById(5);

                ImageView icon;
                // Status 1 means allowed, and any other value shows the blocked wrapper. The icon
                // is looked up inside whichever wrapper is visible.
                if (current.status != 1) {
                    allowed.setVisibility(View.GONE);
                    blocked.setVisibility(View.VISIBLE);
                    icon = (ImageView) blocked.findViewById(android.R.id.icon1);
                } else {
                    blocked.setVisibility(View.GONE);
                    allowed.setVisibility(View.VISIBLE);
                    icon = (ImageView) allowed.findViewById(android.R.id.icon1);
                }

                // A result of 0 means no icon is known for the type. The ImageView is then left as
                // it was, which on a recycled row is the previous item's icon.
                int typeResId = Utils.getDeviceIcon(current.type);
                if (typeResId != 0) {
                    icon.setImageResource(typeResId);
                }


                // Blocked rows show the block reason, and allowed rows show the category.
                if (current.status != 1) {
                    catSpecial.setText(current.reason);
                } else {
                    catSpecial.setText(current.category);
                }
                if (current.level == 0) {


                    // Indexes 0 to 2 are the domain, name and date views in both layouts, so both
                    // branches bind them the same way.
                    TextView domain = (TextView) holder.getViewById(0);
                    domain.setText(current.domain);

                    TextView category = (TextView) holder.getViewById(1);
                    category.setText(current.name);

                    TextView date = (TextView) holder.getViewById(2);
                    date.setText(toShort(current.date));

                } else { //level 1
                    TextView domain = (TextView) holder.getViewById(0);
                    domain.setText(current.domain);

                    TextView profile = (TextView) holder.getViewById(1);
                    profile.setText(current.name);

                    TextView date = (TextView) holder.getViewById(2);
                    date.setText(toShort(current.date));
                }
            }
        });
        // The delayed runnable runs any load queued by forceStart or onSelected before the
        // refresher existed, then clears initLoader so it runs only once.
        lv.setAdapter(adapter);
        lv.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (initLoader != null) {
                    initLoader.load();
                    initLoader = null;
                }
            }
        }, 200);


        // A tap on a row opens or closes its swipe actions.
        lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
                onActivityItemClicked(position, view);
            }
        });
        // Any scroll that starts moving collapses the host activity's slider panel, if one is
        // open.
        lv.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView absListView, int newState) {
                if (newState != SCROLL_STATE_IDLE) {
                    tryToCollapse();
                }
            }

            @Override
            public void onScroll(AbsListView absListView, int firstVisibleItem, int visibleItemCount, int totalItemCount) {

            }
        });
    }


    /**
     * Returns early when this row's wr_item is the row that is already swiped. Otherwise it checks
     * whether the touch point falls inside the expander's on-screen rectangle and only logs the
     * result.
     */
    private void onMaskClicked(View rowView, float x, float y, final ProfileActiviesResponse.ProfileActivity item) {
        View wrItem = rowView.findViewById(R.id.wr_item);
        if (wrItem == swipedRow) {
            return;
        }

        final View wrExpander = rowView.findViewById(R.id.wr_expander);
        Rect r = new Rect();
        wrExpander.getGlobalVisibleRect(r);
        boolean contains = r.contains((int) x, (int) y);
        Utils.log(r.toString() + ",in:" + contains + "x=" + (int) x + ",y=" + (int) y);

    }


    /**
     * Set by notifyProfileChanged while a load is in flight. The next firstLoad or loadMore
     * callback consumes it, resetting it to false, and restarts with firstLoad instead of showing
     * results for the previous profile.
     */
    private boolean skipLoaderResult = false;
    /**
     * The list handed to the adapter's constructor; onClearedAll clears it together with the
     * adapter.
     */
    private List<ProfileActiviesResponse.ProfileActivity> dataStore = new ArrayList<>();

    /**
     * Position 0 is always the "All Categories" placeholder added by drawCategories.
     */
    private UIArrayAdapter<AgeRangeFilterResponse.Category> catAdapter;

    /**
     * True from the start of a pull-down or pull-up until the refresh-complete hook or indicator
     * resets it.
     */
    private boolean loading = false;

    /**
     * Null until the spinner first reports a selection. It is passed to the data binder as-is, and
     * the placeholder item has only a title.
     */
    private AgeRangeFilterResponse.Category selectedCategory = null;


    /**
     * The slider lives in the host activity. It is collapsed only when it is an ExpandableLayout
     * that is currently expanded.
     */
    private void tryToCollapse() {
        View v = getFragmentActivity().findViewById(R.id.slider);
        if (v instanceof ExpandableLayout) {
            ExpandableLayout slider = (ExpandableLayout) v;
            if (slider.isExpanded()) {
                slider.collapse(true);
            }
        }
    }

    /**
     * Serves categories from the shared Space.storage cache when present. Otherwise it fetches
     * them and caches only a successful response. Failures are silent and leave the spinner
     * without an adapter, so the next onSelected tries again.
     */
    private void loadCategories() {

        if (Space.storage.ageRangeFilterResponse != null) {
            drawCategories(Space.storage.ageRangeFilterResponse);
            return;
        }
        IRemoteEndpoint endpoint = RemoteEndpointFactory.create(getFragmentActivity());
        endpoint.getAgeRangeFilterList(new IResponseHandler<AgeRangeFilterResponse>() {
            @Override
            public void onStarted() {

            }

            @Override
            public void onSuccess(AgeRangeFilterResponse response) {

                if (response.isSuccessful()) {
                    Space.storage.ageRangeFilterResponse = response;
                    drawCategories(response);
                } else {
                    onFailure(response.status, new Exception(response.message));
                }
            }

            @Override
            public void onFailure(int status, Throwable cause) {

            }
        });
    }

    /**
     * Merges categories from all age ranges, keyed by id, so a category listed under several
     * ranges appears once, and the last one seen wins. The list is then sorted by title and the
     * placeholder is prepended. Ranges A{1 "News", 2 "Games"} and B{2 "Games"} give "All
     * Categories", "Games", "News". String.compareTo is case-sensitive, so titles starting with
     * upper case sort before those starting with lower case.
     */
    private void drawCategories(AgeRangeFilterResponse response) {

        Map<String, AgeRangeFilterResponse.Category> categories = new HashMap<>();
        for (AgeRangeFilterResponse.Range range : response.ranges) {
            for (AgeRangeFilterResponse.Category cat : range.categories) {
                categories.put(cat.id, cat);
            }
        }
        List<AgeRangeFilterResponse.Category> data = new ArrayList<>(categories.size());
        Iterator<String> keys = categories.keySet().iterator();
        while (keys.hasNext()) {
            String k = keys.next();
            data.add(categories.get(k));
        }
        Collections.sort(data, new Comparator<AgeRangeFilterResponse.Category>() {
            @Override
            public int compare(AgeRangeFilterResponse.Category o1, AgeRangeFilterResponse.Category o2) {
                return o1.title.compareTo(o2.title);
            }
        });


        AgeRangeFilterResponse.Category allCat = new AgeRangeFilterResponse.Category();
        allCat.title = "All Categories";
        data.add(0, allCat);

        catAdapter = new UIArrayAdapter<AgeRangeFilterResponse.Category>(getFragmentActivity(), R.layout.z_mgr_category_sel, data);
        catAdapter.setProvider(new UIArrayAdapter.UIAdapterProvider<AgeRangeFilterResponse.Category>() {
            @Override
            public int[] getViewIds(int position, AgeRangeFilterResponse.Category current, View convertView) {
                return new int[]{
                        android.R.id.title,
                };
            }

            @Override
            public void doLabel(int position, UIArrayAdapter.UIViewHolder holder, View rowView, ViewGroup parent, AgeRangeFilterResponse.Category current, List<AgeRangeFilterResponse.Category> items) {
                TextView txt = (TextView) holder.getViewById(0);
                txt.setText(current.title);
                txt.setGravity(Gravity.LEFT);
            }
        });
        // The spinner reports its initial selection once it is laid out. onCategorySelected only
        // records that first choice, because selectedCategory is still null.
        spCategories.setAdapter(catAdapter);
        spCategories.setOnItemSelectedListener(getCategorySpItemSelectedListener());

        // Returns true only for the listed search-like actions. Short-circuiting means
        // onTextSearch runs just for those, and "|| true" keeps the result true whatever it
        // returns. Any other action returns false so the default handling applies.
        txtSearch.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView textView, int actionId, KeyEvent keyEvent) {
                return Utils.in(actionId,
                        EditorInfo.IME_ACTION_SEARCH, EditorInfo.IME_ACTION_GO, EditorInfo.IME_ACTION_DONE,
                        EditorInfo.IME_ACTION_SEND, EditorInfo.IME_NULL) && (onTextSearch() || true);
            }
        });


    }

    /**
     * A new listener is created each time because onBtnSearchClicked detaches it and reattaches it
     * later.
     */
    private AdapterView.OnItemSelectedListener getCategorySpItemSelectedListener() {
        return new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int position, long id) {
                onCategorySelected(position);
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {

            }
        };
    }

    /**
     * Hides the keyboard, then waits 200 ms before firstLoad. firstLoad reads the search text at
     * that moment and, since the panel is expanded, sends it as the criteria.
     */
    private boolean onTextSearch() {
        Utils.hideVirtualKeyBoard(txtSearch);
        mView.postDelayed(new Runnable() {
            @Override
            public void run() {
                firstLoad();
            }
        }, 200);
        return true;
    }

    /**
     * Toggles the search panel. When it opens, the spinner is reset to position 0 with its
     * listener detached, so the reset does not trigger a reload. The listener is reattached 10 ms
     * later, and selectedCategory keeps its previous value. When the panel closes, later loads
     * send empty criteria, because firstLoad and loadMore check isExpanded.
     */
    @OnClick(R.id.btn_search)
    void onBtnSearchClicked() {
        wrSearch.toggle(true);
        if (wrSearch.isExpanded()) {
            spCategories.setOnItemSelectedListener(null);
            spCategories.setSelection(0);
            spCategories.postDelayed(new Runnable() {
                                         @Override
                                         public void run() {
                                             spCategories.setOnItemSelectedListener(getCategorySpItemSelectedListener());
                                         }
                                     }
                    , 10);
            txtSearch.requestFocus();
            txtSearch.setText("");
        } else {
            Utils.hideVirtualKeyBoard(txtSearch);
        }
    }

    /**
     * Reloads page 1 after a 200 ms delay only when a category was already chosen. The very first
     * selection callback just stores the category. The stored value is updated right away, so the
     * delayed firstLoad sees the new category.
     */
    private void onCategorySelected(int position) {
        Utils.hideVirtualKeyBoard(txtSearch);
        if (selectedCategory != null) {
            mView.postDelayed(new Runnable() {
                @Override
                public void run() {
                    firstLoad();
                }
            }, 200);
        }
        selectedCategory = catAdapter.getItem(position);
    }

    /**
     * Fetches the entries for this domain on the row's day (the first ten characters of date),
     * using the raw fragment type rather than _getType. A progress dialog is shown meanwhile. On
     * success the results are inserted below the row as level 1 rows; a non-successful response is
     * turned into onFailure, which closes the dialog and toasts the message.
     */
    private void loadDetailItems(final int position, final ProfileActiviesResponse.ProfileActivity item) {
        IRemoteEndpoint endpoint = RemoteEndpointFactory.create(getFragmentActivity());
        ProfileDto profile = profileDtoBinder.getBoundValue();
        String date = item.date.substring(0, 10);
        endpoint.getProfileActivityDetails(profile, item.domain, date, type, new IResponseHandler<ProfileActiviesResponse>() {
            Utils.ICloseable dialog = null;

            @Override
            public void onStarted() {
                dialog = Utils.showProgressDialog((AppCompatActivity) getFragmentActivity());
            }

            @Override
            public void onSuccess(ProfileActiviesResponse response) {
                if (response.isSuccessful()) {
                    dialog.close();
                    showDetailItems(position, item, response.activities);
                } else {
                    onFailure(response.status, new Exception(response.message));
                }
            }

            @Override
            public void onFailure(int status, Throwable cause) {
                dialog.close();
                Toast.makeText(getFragmentActivity(), cause.getMessage(), Toast.LENGTH_LONG).show();
            }
        });

    }

    /**
     * Collects the indices of the detail rows that directly follow position, stopping at the next
     * level 0 row. They are removed from the highest index down, so earlier indices stay valid.
     * With the parent at 2, details at 3 and 4 and a top-level row at 5, the removals are [3, 4],
     * and 4 is removed before 3. pos is an int, so remove(int) deletes by index, not by object.
     */
    private void removeDetailItems(int position, ProfileActiviesResponse.ProfileActivity item) {
        List<ProfileActiviesResponse.ProfileActivity> data = adapter.getData();
        List<Integer> removals = new LinkedList<Integer>();

        int i = 0;
        for (i = position + 1; i < data.size(); i++) {
            ProfileActiviesResponse.ProfileActivity row = data.get(i);
            Utils.log(row.domain + "," + i + ", " + row.level);
            if (row.level == 0) {
                break;
            } else {
                removals.add(i);
            }
        }

        int last = removals.size() - 1;
        for (i = 0; i < removals.size(); i++) {
            int pos = removals.get(last - i);
            data.remove(pos);
        }
        adapter.notifyDataSetChanged();


    }

    /**
     * Marks every detail row as level 1 so doInflate and doLabel use the second-level layout, then
     * inserts them right after the parent. If the list shrank while the request was running,
     * addAll at a position beyond the list size throws, and the insert is silently skipped.
     */
    private void showDetailItems(int position, ProfileActiviesResponse.ProfileActivity item, List<ProfileActiviesResponse.ProfileActivity> details) {
        List<ProfileActiviesResponse.ProfileActivity> data = adapter.getData();
        for (int i = 0; i < details.size(); i++) {
            details.get(i).level = 1;
        }
        try {
            data.addAll(position + 1, details);
            adapter.notifyDataSetChanged();
        } catch (Exception ex) {
            //ignore
        }
    }

    /**
     * A deferred start of the refresher, queued by forceStart or onSelected before setup has bound
     * the views. setup's delayed runnable runs it once and clears it.
     */
    private IInitLoader initLoader;

    /**
     * Sends itemClicked's domain with the "allow" or "block" action to the domain list. On success
     * the returned item is forwarded to whiteListItemIValueListener. Start and failure show
     * nothing. itemClicked must still be set when this runs.
     */
    private void doWhiteList(final String action) {

        IRemoteEndpoint endpoint = RemoteEndpointFactory.create(getFragmentActivity());

        ProfileDto profileDto = profileDtoBinder.getBoundValue();

        ProfileWhilteListResponse.WhiteListItem item = new ProfileWhilteListResponse.WhiteListItem();
        item.domain = this.itemClicked.domain;
        item.action = action;
        endpoint.doAddDomain(profileDto, item, new IResponseHandler<WhiteListItemAddResponse>() {
            @Override
            public void onStarted() {

            }

            @Override
            public void onSuccess(WhiteListItemAddResponse response) {
                whiteListItemIValueListener.onValueChanged(response.item);
            }

            @Override
            public void onFailure(int status, Throwable cause) {

            }
        });
    }


    /**
     * A non-empty appName marks an app entry rather than a website, which decides between the app
     * and domain actions.
     */
    private boolean isAppItem() {
        return !Utils.isEmptyString(this.itemClicked.appName);
    }

    /**
     * Copies the log id and app name out of itemClicked before the request, so the callbacks do
     * not depend on itemClicked later. The progress dialog closes on both success and failure, and
     * failure also toasts the message.
     */
    private void doAppAction(String action) {
        IRemoteEndpoint endpoint = RemoteEndpointFactory.create(getFragmentActivity());


        final long logId = this.itemClicked.id;
        final String appName = this.itemClicked.appName;
        ProfileDto profile = profileDtoBinder.getBoundValue();

        final AppCompatActivity activity = (AppCompatActivity) getFragmentActivity();
        endpoint.doBlockOrAllowApp(action, logId, appName, profile, new IResponseHandler<Void>() {
            Utils.ICloseable dialog = null;

            @Override
            public void onStarted() {
                dialog = Utils.showProgressDialog(activity);
            }

            @Override
            public void onSuccess(Void response) {
                dialog.close();
            }

            @Override
            public void onFailure(int status, Throwable cause) {
                dialog.close();
                Toast.makeText(activity, cause.getMessage(), Toast.LENGTH_LONG).show();
            }
        });
    }

    private void doBlockApp() {
        doAppAction("block");

    }

    private void doAllowApp() {
        doAppAction("allow");
    }


    /**
     * Offers the opposite of the row's current state. Status 1 (allowed) offers "Block", and any
     * other status offers "Allow", with a red or background-colored confirm. App rows go to the
     * app endpoint and websites to the domain list. MessageFormat fills {0} with the domain, so
     * status 0 with domain d gives "Allow d?". The first callback clears the swipe state, and cb
     * carries the action.
     */
    private void _onActivityItemMenuActionClicked() {


        final String msg;
        Utils.IConfirmable cb;
        int color;
        if (this.itemClicked.status != 1) {
            msg = "Allow {0}?";
            cb = new Utils.IConfirmable() {
                @Override
                public void onConfirm() {
                    if (isAppItem()) {
                        doAllowApp();
                    } else {
                        confirmToWhitelist.onConfirm();
                    }
                }
            };

            color = R.color.z_mgr_color_background;
        } else {
            msg = "Block {0}?";

            cb = new Utils.IConfirmable() {
                @Override
                public void onConfirm() {
                    if (isAppItem()) {
                        doBlockApp();
                    } else {
                        confirmToBlacklist.onConfirm();
                    }
                }
            };
            color = R.color.mgr_red_2;
        }

        String message = MessageFormat.format(msg, itemClicked.domain);

        int negativeColor = R.color.z_mgr_text_color_normal;

        Utils.showConfirmDialog(getFragmentActivity(), "", message, negativeColor, color, "Yes", "No", new Utils.IConfirmable() {
            @Override
            public void onConfirm() {
                itemClicked = null;
                swipedRow = null;
                swipedPosition = -1;
            }
        }, cb);
    }


    /**
     * Domain-list actions kept as fields so both confirm branches of
     * _onActivityItemMenuActionClicked can reuse them.
     */
    private Utils.IConfirmable confirmToWhitelist = new Utils.IConfirmable() {
        @Override
        public void onConfirm() {
            doWhiteList("allow");
        }
    };
    private Utils.IConfirmable confirmToBlacklist = new Utils.IConfirmable() {
        @Override
        public void onConfirm() {
            doWhiteList("block");
        }
    };


    /**
     * The row whose action buttons are open. It is set in onActivityItemClicked and read by every
     * action handler. It is cleared when the swipe is closed by a tap, by the cancel callbacks, or
     * after a removal.
     */
    private ProfileActiviesResponse.ProfileActivity itemClicked = null;


    /**
     * Chooses the plan feature name from the type: a lowercase "blocked" or "block" means the
     * allow-list feature, and anything else the block-list feature. Utils.checkPlan then either
     * continues to the confirm dialog or runs the second callback, which clears the swipe state.
     * type.toLowerCase requires a non-null type.
     */
    private void onActivityItemMenuActionClicked() {

        String feature = "Add to Blocked Websites";
        if (Utils.in(this.type.toLowerCase(), "blocked", "block")) {
            feature = "Add to Allowed Websites";
        }
        Utils.checkPlan(feature, getFragmentActivity(), new Utils.IConfirmable() {
            @Override
            public void onConfirm() {
                _onActivityItemMenuActionClicked();
            }
        }, new Utils.IConfirmable() {
            @Override
            public void onConfirm() {
                itemClicked = null;
                swipedRow = null;
                swipedPosition = -1;
            }
        });

    }

    /**
     * Does nothing unless a row is selected. Of the three callbacks, the first clears the swipe
     * state and the second starts the server removal.
     */
    private void onItemDeleteClicked() {
        if (itemClicked != null) {
            int negativeColor = R.color.z_mgr_text_color_normal;
            int color = R.color.mgr_red_2;
            String msg = "Are you sure to remove '" + itemClicked.domain + "' from the list?";
            Utils.showConfirmDialog(getFragmentActivity(), "", msg, negativeColor, color, negativeColor, "Yes", "No", new Utils.IConfirmable() {
                @Override
                public void onConfirm() {
                    itemClicked = null;
                    swipedRow = null;
                    swipedPosition = -1;
                }
            }, new Utils.IConfirmable() {
                @Override
                public void onConfirm() {
                    onDomainRmConfirmed();
                }
            }, new Utils.IConfirmable() {
                @Override
                public void onConfirm() {
                    //Ignore

                }
            });
        }
    }

    /**
     * Detail rows are removed before the parent, because they follow it and removing them leaves
     * swipedPosition pointing at the parent. With the parent at 2 and details at 3 and 4, the
     * details go first and then index 2.
     */
    private void onRemoved() {
        removeDetailItems(swipedPosition, itemClicked);
        adapter.getData().remove(swipedPosition);
        adapter.notifyDataSetChanged();
        itemClicked = null;
        swipedRow = null;
        swipedPosition = -1;
    }

    /**
     * Removes this domain's entries for the row's day and the mapped type on the server. Only a
     * successful response removes the row locally through onRemoved. A non-successful response
     * closes the dialog and is shown as a toast through onFailure.
     */
    private void onDomainRmConfirmed() {
        ProfileDto profile = profileDtoBinder.getBoundValue();

        IRemoteEndpoint endpoint = RemoteEndpointFactory.create(getFragmentActivity());

        String type = this._getType();

        String date = this.itemClicked.date.substring(0, 10);

        endpoint.doRemoveActivity(profile.profileId, itemClicked.domain, date, type, null, new IResponseHandler<ApiBaseResponse>() {
            Utils.ICloseable dialog = null;

            @Override
            public void onStarted() {
                dialog = Utils.showProgressDialog((AppCompatActivity) getFragmentActivity());
            }

            @Override
            public void onSuccess(ApiBaseResponse response) {
                if (response.isSuccessful()) {
                    dialog.close();
                    onRemoved();
                } else {
                    dialog.close();
                    onFailure(response.code, new Exception(response.message));
                }
            }

            @Override
            public void onFailure(int status, Throwable cause) {
                Toast.makeText(getFragmentActivity(), cause.getMessage(), Toast.LENGTH_LONG).show();
            }
        });
    }

    /**
     * The view and adapter position of the row whose actions are open; -1 means none.
     */
    private View swipedRow = null;
    private int swipedPosition = -1;


    /**
     * Slides the row's wr_item left by the combined width of the remove and action buttons to
     * reveal them, or slides it back and hides them once the animation ends. If btnRm is 80 px and
     * btnAction 120 px wide, opening animates from 0 to -200. Each button first closes the row
     * with fromClick false, which keeps itemClicked for the action that follows, and then runs its
     * action. Only a close with fromClick true clears the swipe state.
     */
    private void toggle(final ProfileActiviesResponse.ProfileActivity item, View rowView, boolean fromClick) {
        View wrItem = rowView.findViewById(R.id.wr_item);
        final TextView btnAction = (TextView) rowView.findViewById(R.id.btn_action);
        final View wrAction = rowView.findViewById(R.id.wr_btn_action);

        if (btnAction != null) {
            // The label and color match the action _onActivityItemMenuActionClicked offers:
            // "Allow?" for blocked rows and "Block?" for allowed ones.
            if (item.status != 1) {
                btnAction.setText("Allow?");
                btnAction.setTextColor(Utils.getColor(R.color.z_mgr_color_background, getFragmentActivity()));
            } else {
                btnAction.setText("Block?");
                btnAction.setTextColor(Utils.getColor(R.color.mgr_red_2, getFragmentActivity()));
            }
            btnAction.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    toggle(item, swipedRow, false);
                    onActivityItemMenuActionClicked();
                }
            });

            final View btnRm = rowView.findViewById(R.id.btn_rm);
            btnRm.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    toggle(item, swipedRow, false);
                    onItemDeleteClicked();
                }
            });

            int w = btnRm.getWidth() + btnAction.getWidth();

            TranslateAnimation anim = null;
            if (!item.swiped) {
                anim = new TranslateAnimation(0, -w, 0, 0);
                btnAction.setVisibility(View.VISIBLE);
                btnRm.setVisibility(View.VISIBLE);
            } else {
                anim = new TranslateAnimation(-w, 0, 0, 0);
                anim.setAnimationListener(new Animation.AnimationListener() {
                    @Override
                    public void onAnimationStart(Animation animation) {

                    }

                    @Override
                    public void onAnimationEnd(Animation animation) {
                        btnAction.setVisibility(View.GONE);
                        btnRm.setVisibility(View.GONE);
                    }

                    @Override
                    public void onAnimationRepeat(Animation animation) {

                    }
                });
                if (fromClick) {
                    swipedRow = null;
                    swipedPosition = -1;
                    itemClicked = null;
                }
            }
            // fillAfter keeps the row drawn at its end offset after the animation. The flipped
            // swiped flag lets doLabel restore the same offset when the view is recycled.
            anim.setFillAfter(true);
            anim.setDuration(400);
            anim.setInterpolator(new AccelerateDecelerateInterpolator());
            wrItem.startAnimation(anim);
            item.swiped = !item.swiped;
        }
    }

    /**
     * If another row is open and scrolled off screen, its view cannot be animated, so only its
     * flag is flipped and doLabel draws it closed when it is bound again. If it is visible and is
     * a different row, it is animated closed. Then the tapped row becomes the tracked one and is
     * toggled. Tapping an already open row skips the first close, and toggle then closes it and
     * clears the state.
     */
    private void onActivityItemClicked(int position, View rowView) {
        if (swipedRow != null) {
            int first = lv.getFirstVisiblePosition();
            int last = lv.getLastVisiblePosition();
            if (!(first <= swipedPosition && swipedPosition <= last)) {
                if (itemClicked != null) {
                    itemClicked.swiped = !itemClicked.swiped;
                }
            } else {
                if (swipedPosition != position) {
                    toggle(itemClicked, swipedRow, false);
                }
            }
        }
        swipedPosition = position;
        swipedRow = rowView;
        itemClicked = adapter.getItem(position);
        toggle(itemClicked, rowView, true);


    }

    private void createAdapter(Activity context) {
    }

    /**
     * Finishes the pull-down animation, adds each activity and notifies the adapter once. The list
     * or the empty label is then shown depending on the row count. If the view has not been
     * created, count stays 0 and the empty label is shown.
     */
    private void build(ProfileActiviesResponse response) {
        int count = 0;
        List<ProfileActiviesResponse.ProfileActivity> activities = response.activities;
        if (mView != null) {
            refresher.refreshComplete();
            for (ProfileActiviesResponse.ProfileActivity p : activities) {
                adapter.add(p, false);
            }
            adapter.notifyDataSetChanged();
            count = adapter.getData().size();
        }

        if (count > 0) {
            txtNoActivity.setVisibility(View.GONE);
            lv.setVisibility(View.VISIBLE);
        } else {
            lv.setVisibility(View.GONE);
            txtNoActivity.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Same as build but for load-more pages. A null activities list adds nothing, and the refresh
     * is completed only when the adapter exists.
     */
    private void append(ProfileActiviesResponse response) {

        if (response.activities != null) {
            for (ProfileActiviesResponse.ProfileActivity act : response.activities) {
                adapter.add(act, false);
            }

            adapter.notifyDataSetChanged();
            Utils.log("AdapterNotified");
        }
        int count = 0;
        if (adapter != null) {
            refresher.refreshComplete();
            count = adapter.getData().size();


        }
        if (count > 0) {
            txtNoActivity.setVisibility(View.GONE);
            lv.setVisibility(View.VISIBLE);
        } else {
            lv.setVisibility(View.GONE);
            txtNoActivity.setVisibility(View.VISIBLE);
        }


    }

    /**
     * 1-based page counter. firstLoad resets it to 1, and loadMore increments it before each
     * request.
     */
    private int page = 1;

    /**
     * An empty list falls back to firstLoad. Otherwise the next page is requested: after pages 1
     * and 2, page becomes 3. Search text is sent only while the search panel is expanded.
     */
    private void loadMore() {
        if (adapter == null || adapter.getCount() == 0) {
            firstLoad();
            return;
        }
        page++;
        String criteria = txtSearch.getText().toString().trim();
        if (!wrSearch.isExpanded()) {
            criteria = "";
        }
        dataBinder.load(page, criteria, selectedCategory, new IResponseHandler<ProfileActiviesResponse>() {
            @Override
            public void onStarted() {

                // Only the empty label is hidden; existing rows stay so the new page can be
                // appended below them.
                txtNoActivity.setVisibility(View.GONE);

            }

            @Override
            public void onSuccess(ProfileActiviesResponse response) {
                Utils.log("terminated: " + terminated);
                if (terminated) {
                    return;
                }
                refresher.refreshComplete();


                Utils.log("skipLoaderResult: " + skipLoaderResult);
                // A pending skip discards this page and reloads from page 1 for the new profile.
                if (skipLoaderResult) {
                    skipLoaderResult = false;
                    firstLoad();
                } else {
                    append(response);
                }
            }

            @Override
            public void onFailure(int status, Throwable cause) {
                if (terminated) {
                    return;
                }
                refresher.refreshComplete();

                if (skipLoaderResult) {
                    skipLoaderResult = false;
                    firstLoad();
                } else {
                    Toast.makeText(getFragmentActivity(), cause.getMessage(), Toast.LENGTH_LONG).show();
                }
            }
        });
    }

    /**
     * Restarts from page 1 with the current search text (only if the panel is expanded) and the
     * current category. onStarted clears the existing rows, so the list is empty while the request
     * runs.
     */
    private void firstLoad() {
        this.page = 1;
        String criteria = txtSearch.getText().toString().trim();
        if (!wrSearch.isExpanded()) {
            criteria = "";
        }
        dataBinder.load(this.page, criteria, selectedCategory, new IResponseHandler<ProfileActiviesResponse>() {
            @Override
            public void onStarted() {

                if (adapter != null) {
                    adapter.clear();
                    adapter.notifyDataSetChanged();
                }

                txtNoActivity.setVisibility(View.GONE);

            }

            @Override
            public void onSuccess(ProfileActiviesResponse response) {
                if (terminated) {
                    return;
                }
                // build completes the refresh on success. On failure the refresh is completed
                // here, unless a skip is pending, in which case the load restarts for the new
                // profile.
                if (!skipLoaderResult) {
                    build(response);
                } else {
                    skipLoaderResult = false;
                    firstLoad();
                }
            }

            @Override
            public void onFailure(int status, Throwable cause) {
                if (terminated) {
                    return;
                }
                if (!skipLoaderResult) {
                    refresher.refreshComplete();
                    Toast.makeText(getFragmentActivity(), cause.getMessage(), Toast.LENGTH_LONG).show();
                } else {
                    skipLoaderResult = false;
                    firstLoad();
                }

            }
        });
    }


    /**
     * An array adapter whose subclasses must report how many row view types exist and which type
     * each position uses, so the list can recycle rows per type.
     */
    abstract class ItemTypeAdapter<T> extends UIArrayAdapter<T> {

        public ItemTypeAdapter(Activity context, int defaultLayoutResourceId, T[] data) {
            super(context, defaultLayoutResourceId, data);
        }

        public ItemTypeAdapter(Activity context, int defaultLayoutResourceId, List<T> data) {
            super(context, defaultLayoutResourceId, data);
        }

        @Override
        public abstract int getViewTypeCount();

        @Override
        public abstract int getItemViewType(int position);
    }

    /**
     * When the list is empty and nothing is loading, it starts a refresh, or queues one if the
     * views are not bound yet; the queued version also loads categories. Categories are loaded
     * whenever the spinner has no adapter. The toolbar menu is then synced with the current row
     * count.
     */
    @Override
    public void onSelected() {
        if (this.adapter == null || this.adapter.getCount() == 0) {
            if (!this.loading) {
                if(refresher!=null){
                    refresher.autoRefresh();
                } else {
                    initLoader = new IInitLoader() {
                        @Override
                        public void load() {
                            refresher.autoRefresh();
                            __loadCategories();
                        }
                    };
                }

            }
        }
        if(spCategories!=null){
            if(spCategories.getAdapter()==null){
                __loadCategories();
            }
        }
        if(adapter!=null){
            setToolbarMenu(adapter.getCount()>0);
        }
    }

    /**
     * Uses the cached category response when present; otherwise loadCategories fetches it and
     * caches it.
     */
    private void __loadCategories(){
        AgeRangeFilterResponse catResponse = Space.storage.ageRangeFilterResponse;
        if(catResponse==null){
            loadCategories();
        } else {
            drawCategories(catResponse);
        }
    }

    /**
     * Null until setup builds it, which is why several methods check it before use.
     */
    StickyLVAdapter<ProfileActiviesResponse.ProfileActivity> adapter = null;
    @Bind(R.id.rv)
    StickyListHeadersListView lv;

    @Bind(R.id.refresher)
    PtrFrameLayout refresher;
    @Bind(R.id.txt_no_activity)
    TextViewEx txtNoActivity;
    private View mView;
    private AccountFragment.IValueListener<ProfileWhilteListResponse.WhiteListItem> whiteListItemIValueListener;

    private IHistoryDataBinder dataBinder;

    private Utils.IFilter<ProfileActiviesResponse.ProfileActivity> filter;

    private String type;

    private SafernetMgrParentControlMemberPanelActivity.IValueBinder<ProfileDto> profileDtoBinder;


    @Bind(R.id.txt_search)
    EditText txtSearch;
    /**
     * The expandable search panel. Its expanded state decides whether firstLoad and loadMore send
     * the typed search text.
     */
    @Bind(R.id.wr_item)
    ExpandableLayout wrSearch;
    @Bind(R.id.sp_categories)
    Spinner spCategories;

    /**
     * A single deferred action, stored in initLoader until the refresher has been bound.
     */
    private interface IInitLoader {
        void load();
    }
}
