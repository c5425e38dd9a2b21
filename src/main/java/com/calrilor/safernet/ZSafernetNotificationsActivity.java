/*
 * Shows the user's notifications as a paged list grouped under sticky day headers, with
 * pull-to-refresh, pull-up load-more, swipe-to-delete rows, a clear-all menu action, and a tap
 * that opens the member panel on the matching profile. onCreate schedules firstLoad(), which
 * fetches page 1 behind a progress dialog and hands it to draw(); draw() builds the adapter and
 * turns on both pull directions. Later pulls go through loadMore() and append(), which share the
 * page counter with refresh and clear-all. Deletions are two-step: removeNotif() records
 * removingPosition, and the shared swipe listener drops that row once the swipe has closed.
 */
package com.calrilor.safernet;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.daimajia.swipe.SwipeLayout;
import com.google.gson.Gson;
import com.calrilor.safernet.dep.Bind;
import com.calrilor.safernet.dep.DepInjector;
import com.calrilor.safernet.model.ProfileDto;
import com.calrilor.safernet.model.response.ApiBaseResponse;
import com.calrilor.safernet.model.response.LoginResponse;
import com.calrilor.safernet.model.response.NotificationListResponse;
import com.calrilor.safernet.tools.IRemoteEndpoint;
import com.calrilor.safernet.tools.IResponseHandler;
import com.calrilor.safernet.tools.RemoteEndpointFactory;
import com.calrilor.safernet.tools.Space;
import com.calrilor.safernet.tools.Utils;
import com.calrilor.safernet.ui.UIArrayAdapter;

import in.srain.cube.views.ptr.PtrDefaultHandler2;
import in.srain.cube.views.ptr.PtrFrameLayout;
import in.srain.cube.views.ptr.PtrUIHandlerHook;
import in.srain.cube.views.ptr.header.MaterialHeader;
import in.srain.cube.views.ptr.indicator.PtrIndicator;
import in.srain.cube.views.ptr.util.PtrLocalDisplay;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import se.emilsjolander.stickylistheaders.StickyListHeadersAdapter;
import se.emilsjolander.stickylistheaders.StickyListHeadersListView;

public class ZSafernetNotificationsActivity extends SafernetBaseActivity {
    @Bind(R.id.refresher)
    PtrFrameLayout refresher;
    @Bind(android.R.id.list)
    StickyListHeadersListView lv;
    @Bind(R.id.txt_no_activity)
    TextView txtNoNotification;
    @Bind(R.id.toolbar_title)
    TextView title;

    /**
     * Set true when a pull-to-refresh or load-more starts, and back to false by both
     * refresh-complete hooks installed in draw().
     */
    private boolean loading = false;
    /**
     * Stays null until draw() runs with the first page, so askToClearAll() and the visibility
     * checks in doLoad() test it before use.
     */
    StickyHeaderLvAdapter adapter = null;

    /**
     * -1 means no deletion is pending; removeNotif() stores the tapped row's position here and
     * onClose() consumes it.
     */
    private int removingPosition = -1;
    private SwipeLayout.SwipeListener swipeListener = new SwipeLayout.SwipeListener() {
        @Override
        public void onStartOpen(SwipeLayout layout) {
        }

        @Override
        public void onOpen(SwipeLayout layout) {
        }

        @Override
        public void onStartClose(SwipeLayout layout) {
        }

        @Override
        public void onClose(SwipeLayout layout) {
            // Only a close started by removeNotif() carries a position, so ordinary swipe closes
            // leave the list untouched.
            if (removingPosition != -1) {
                adapter.getData().remove(removingPosition);
                adapter.notifyDataSetChanged();
                // Reset so the next plain close of any row does not remove another item.
                removingPosition = -1;
            }
        }

        @Override
        public void onUpdate(SwipeLayout layout, int leftOffset, int topOffset) {
        }

        @Override
        public void onHandRelease(SwipeLayout layout, float xvel, float yvel) {
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_zsafernet_notifications);
        DepInjector.bind(this);
        title.setText("Notifications");
        // firstLoad() is posted on the title view to run 250 ms later on the UI thread instead of
        // inside onCreate().
        title.postDelayed(new Runnable() {

            @Override
            public void run() {
                firstLoad();
            }
        }, 250);
        txtNoNotification.setVisibility(View.GONE);
        // Both pull-to-refresh and load-more start disabled; draw() enables them with the first
        // page.
        refresher.setMode(PtrFrameLayout.Mode.NONE);
        // Stores 0 under the "ntf.cnt" key each time this screen is created.
        Space.storage.saveData(this, "ntf.cnt", 0);
    }

    /**
     * Page number sent to the server, starting at 1; refresh and clear-all set it to 0 so that
     * loadMore()'s increment asks for page 1 again.
     */
    private int page = 1;

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.z_mgr_notif_mnu, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Only the clear-all item is handled, but every selection is reported as consumed.
        if (item.getItemId() == R.id.mnu_clear_all) {
            askToClearAll();
        }
        return true;
    }

    private void askToClearAll() {
        // With no list yet or an empty one, the empty-list text is toasted instead of asking for
        // confirmation.
        if (adapter == null || adapter.getData().isEmpty()) {
            Toast.makeText(getApplicationContext(), txtNoNotification.getText(), Toast.LENGTH_LONG).show();
            return;
        }
        // Of the three callbacks handed over, only the second does anything: it calls
        // doClearAll().
        Utils.showConfirmDialog(this, "", "Are you sure you want to clear all notifications?", R.color.z_mgr_text_color_normal, R.color.z_mgr_color_background, R.color.z_mgr_text_color_normal, "Yes", "No", new Utils.IConfirmable() {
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
     * Asks the server to clear every notification behind a progress dialog; the local list is
     * emptied only after a successful response.
     */
    private void doClearAll() {
        IRemoteEndpoint endpoint = RemoteEndpointFactory.create(getApplicationContext());
        endpoint.doClearAllNotifications(new IResponseHandler<ApiBaseResponse>() {
            Utils.ICloseable dialog = null;

            @Override
            public void onStarted() {
                dialog = Utils.showProgressDialog(ZSafernetNotificationsActivity.this);
            }

            @Override
            public void onSuccess(ApiBaseResponse response) {
                if (response.isSuccessful()) {
                    dialog.close();
                    onAllNotificationsCleared();
                } else {
                    // An unsuccessful response is routed through onFailure so the dialog is closed
                    // and the server message is toasted.
                    onFailure(response.code, new Exception(response.message));
                }
            }

            @Override
            public void onFailure(int status, Throwable cause) {
                dialog.close();
                Toast.makeText(getApplicationContext(), cause.getMessage(), Toast.LENGTH_LONG).show();
            }
        });
    }

    /**
     * With page at 0, the next load-more pull requests page 1, and append() then clears the list
     * before adding it.
     */
    private void onAllNotificationsCleared() {
        adapter.getData().clear();
        adapter.notifyDataSetChanged();
        page = 0;
        txtNoNotification.setVisibility(View.VISIBLE);
    }

    /**
     * Builds the member-panel intent: a tab index picked from the notification title, the position
     * of the notification's profile among member profiles, and the parent profile as JSON.
     */
    private void _onItemClicked(NotificationListResponse.NotificationData item) {
        Intent intent = new Intent(this, SafernetMgrParentControlMemberPanelActivityV1.class);
        intent.putExtra("from-notif", true);
        String type;
        if (Utils.isEmptyString(item.title)) {
            type = "";
        } else {
            type = item.title.toLowerCase();
        }
        // The title is lowered first, so a title "Blocked Access" becomes "blocked access" and
        // selects tab 2; any other title, or an empty one, selects tab 1.
        Space.storage.putExtra("notif-tab-index", !Utils.in(type, new String[]{"blocked access", "Blocked Access"}) ? 1 : 2);
        LoginResponse loginResponse = Space.storage.getActiveLoginResponse(this);
        // 0 for member, 1 for parent
        final ProfileDto parentProfile = Utils.findFirst(loginResponse.profiles, new Utils.IFilter<ProfileDto>() {
            @Override
            public boolean accept(ProfileDto item) {
                return item.parent == 1;
            }
        });

        // Member profiles in login order; "current" is an index into this filtered list, not into
        // all profiles.
        final List<ProfileDto> data = Utils.filter(loginResponse.profiles, new Utils.IFilter<ProfileDto>() {
            @Override
            public boolean accept(ProfileDto item) {
                return item.parent == 0;
            }
        });

        // Finds the member whose profileId equals the notification's profileId, comparing against
        // a one-element array.
        int position = Utils.indexOf(data, new Utils.IFilter<ProfileDto>() {
            @Override
            public boolean accept(ProfileDto member) {
                return Utils.in(item.profileId, new String[]{member.profileId});
            }
        });
        intent.putExtra("current", position);
        intent.putExtra("parentDto", new Gson().toJson(parentProfile));
        startActivity(intent);
    }

    /**
     * Wires the pull handlers, header and footer, then creates the adapter from the first page;
     * until this runs both pulls are disabled.
     */
    private void draw(NotificationListResponse response) {
        refresher.setPtrHandler(new PtrDefaultHandler2() {
            @Override
            public void onLoadMoreBegin(PtrFrameLayout frame) {
                loading = true;
                loadMore();
            }

            @Override
            public void onRefreshBegin(PtrFrameLayout frame) {
                loading = true;
                // Refresh resets page to 0 so loadMore() fetches page 1 and append() replaces the
                // list instead of adding to it.
                page = 0;
                loadMore();
            }
        });
        // Pull-down refresh and pull-up load-more are both enabled only from here on.
        refresher.setMode(PtrFrameLayout.Mode.BOTH);
        refresher.setRefreshCompleteHook(new PtrUIHandlerHook() {
            @Override
            public void run() {
                Utils.log("refresh completed");
                loading = false;
            }
        });
        // The cast requires the layout to declare a MaterialHeader as the frame's header.
        MaterialHeader header = (MaterialHeader) refresher.getHeaderView();
        int[] colors = getResources().getIntArray(R.array.google_colors);
        header.setColorSchemeColors(colors);
        header.setPtrFrameLayout(refresher);
        refresher.addPtrUIHandler(header);
        // The footer is built in code, 30 dp high with 10 dp of bottom padding, and shares the
        // header's colors.
        MaterialHeader footer = new MaterialHeader(this);
        footer.setColorSchemeColors(colors);
        footer.setLayoutParams(new PtrFrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, PtrLocalDisplay.dp2px(30)));
        footer.setPadding(0, 0, 0, PtrLocalDisplay.dp2px(10));
        footer.setPtrFrameLayout(refresher);
        refresher.setFooterView(footer);
        refresher.addPtrUIHandler(footer);
        refresher.setPinContent(true);
        refresher.setForceBackWhenComplete(true);

        // A second completion hook: this indicator also clears the loading flag when the refresh
        // UI completes.
        refresher.setPtrIndicator(new PtrIndicator() {
            @Override
            public void onUIRefreshComplete() {
                super.onUIRefreshComplete();
                Utils.log("refresh completed1");
                loading = false;
            }
        });

        // Anonymous subclass that supplies the sticky-header methods StickyListHeadersAdapter
        // needs on top of UIArrayAdapter's row binding.
        adapter = new StickyHeaderLvAdapter(this, R.layout.activity_zsafernet_notifications_item, response.data) {

            @Override
            public View getHeaderView(int position,
                                      View convertView,
                                      ViewGroup parent) {
                NotificationListResponse.NotificationData item = getItem(position);
                if (convertView == null) {
                    LayoutInflater inflater = getLayoutInflater();
                    convertView = inflater.inflate(R.layout.z_mgr_history_header, parent, false);
                }

                TextView title = (TextView) convertView.findViewById(android.R.id.title);
                // The header reads "Today" when the row's day string equals today formatted with
                // the same pattern; other days are reparsed and shown as "MMM d, yyyy" in the
                // default locale.
                final SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault());
                // The first ten characters are the day part of the "yyyy-MM-dd HH:mm:ss" value.
                // The date must be at least ten characters long.
                String date = item.date.substring(0, 10);
                final String today = sdf.format(new Date());
                if (Utils.in(today, new String[]{date})) {
                    title.setText("Today");
                } else {
                    try {
                        final Date d = sdf.parse(date);
                        SimpleDateFormat fmt = new SimpleDateFormat("MMM d, yyyy", Locale.getDefault());
                        title.setText(fmt.format(d));
                    } catch (final Exception e) {
                        title.setText(date);
                    }
                }
                return convertView;
            }

            @Override
            public long getHeaderId(int position) {
                // items are grouped by their day
                final NotificationListResponse.NotificationData item = getItem(position);
                // Rows whose day strings match get the same id and share one header.
                return item.date.substring(0, 10).hashCode();
            }
        };
        // The order of ids returned here fixes the indices doLabel() uses: 0 icon, 1 profile name,
        // 2 date, 3 title, 4 body, 5 and 6 the swipe wrappers, 7 delete button; reordering them
        // breaks binding.
        adapter.setProvider(new UIArrayAdapter.UIAdapterProvider<NotificationListResponse.NotificationData>() {
            @Override
            public int[] getViewIds(int position, NotificationListResponse.NotificationData current, View rowView) {
                return new int[]{
                        android.R.id.icon,  // image
                        R.id.txt_profile_name, // profile name
                        R.id.txt_date, // date
                        R.id.txt_title, // title
                        android.R.id.content, // body
                        R.id.wr_item, R.id.wr_row, // Swipeable item
                        R.id.btn_del// btn del
                };
            }

            @Override
            public void doLabel(final int position,
                                UIArrayAdapter.UIViewHolder vh, View rowView,
                                ViewGroup parent,
                                final NotificationListResponse.NotificationData current,
                                List<NotificationListResponse.NotificationData> items) {
                ImageView icon = (ImageView) vh.getViewById(0);
                Utils.loadPic(current.avatar, icon, ZSafernetNotificationsActivity.this);
                TextView profile = (TextView) vh.getViewById(1);
                profile.setText(current.profileName);
                TextView date = (TextView) vh.getViewById(2);
                // Reformats the server timestamp from "yyyy-MM-dd HH:mm:ss" into month, day and
                // 12-hour time.
                String dateStr = Utils.parseDate(current.date, "yyyy-MM-dd HH:mm:ss", "MMMM dd, h:mm a");
                date.setText(dateStr);
                TextView title = (TextView) vh.getViewById(3);
                title.setText(current.title);
                TextView body = (TextView) vh.getViewById(4);
                body.setText(current.body);

                // Index 7 is the delete button and index 5 the SwipeLayout; index 6 is not read
                // here.
                final View btn = vh.getViewById(7);
                final SwipeLayout swiper = (SwipeLayout) vh.getViewById(5);
                swiper.setShowMode(SwipeLayout.ShowMode.LayDown);
                swiper.setClickToClose(true);
                btn.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Uses the position captured when this row was bound.
                        removeNotif(position, adapter, swiper);
                    }
                });
                // Rows are recycled, so the swipe state is set from the item each time without
                // animation rather than left from a previous item.
                if (current.swiped) {
                    swiper.open(false);
                } else {
                    swiper.close(false);
                }

                // A tap seen while the row is open only records a timestamp; a tap on a closed row
                // opens the panel only if the item is not swiped and no open tap was recorded, and
                // it clears the record either way.
                swiper.setOnClickListener(new View.OnClickListener() {
                    long openClicked = 0;

                    @Override
                    public void onClick(View v) {
                        if (swiper.getOpenStatus() == SwipeLayout.Status.Open) {
                            openClicked = System.currentTimeMillis();
                        } else if (swiper.getOpenStatus() == SwipeLayout.Status.Close) {
                            if (!current.swiped && openClicked == 0) {
                                onItemClicked(current);
                            }
                            openClicked = 0;
                        }
                    }
                });
            }
        });
        lv.setAdapter(adapter);
    }

    /**
     * Builds the list if no adapter exists yet, otherwise merges the new page into the current
     * data.
     */
    private void append(NotificationListResponse response) {
        if (adapter == null) {
            draw(response);
        } else {
            // Page 1 comes again after a refresh or a clear-all, and replaces the list.
            if (page == 1) adapter.getData().clear();
            adapter.getData().addAll(response.data);
            adapter.notifyDataSetChanged();
        }
    }

    /**
     * Marks the row for removal and sends the delete request; removal from the list does not wait
     * for the server's answer, because the handler's callbacks take no action.
     */
    private void removeNotif(final int position, final UIArrayAdapter<NotificationListResponse.NotificationData> adapter, final SwipeLayout swiper) {
        removingPosition = position;
        final NotificationListResponse.NotificationData notif = adapter.getItem(position);
        final IRemoteEndpoint endpoint = RemoteEndpointFactory.create(getApplicationContext());
        endpoint.doRemoveNotification(notif, new IResponseHandler<ApiBaseResponse>() {
            @Override
            public void onStarted() {
            }

            @Override
            public void onSuccess(ApiBaseResponse response) {

            }

            @Override
            public void onFailure(final int status, final Throwable cause) {
            }
        });
        // the row is dropped from the list once the swipe has closed
        swiper.removeSwipeListener(swipeListener);
        // Removing before adding keeps a single registration of the shared listener on a recycled
        // row that is deleted more than once.
        swiper.addSwipeListener(swipeListener);
        // Closing with animation fires onClose(), which removes the row at removingPosition and
        // refreshes the list.
        swiper.close();
    }

    /**
     * Passes the tapped row's data to _onItemClicked(), which does the navigation.
     */
    private void onItemClicked(NotificationListResponse.NotificationData data) {
        _onItemClicked(data);
    }

    /**
     * Abstract because getHeaderView and getHeaderId are supplied by the anonymous subclass in
     * draw(); the two constructors accept the rows as an array or a list.
     */
    private abstract class StickyHeaderLvAdapter extends UIArrayAdapter<NotificationListResponse.NotificationData> implements StickyListHeadersAdapter {
        public StickyHeaderLvAdapter(Activity context, int defaultLayoutResourceId, NotificationListResponse.NotificationData[] items) {
            super(context, defaultLayoutResourceId, items);
        }

        public StickyHeaderLvAdapter(Activity context, int defaultLayoutResourceId, List<NotificationListResponse.NotificationData> items) {
            super(context, defaultLayoutResourceId, items);
        }
    }

    /**
     * Loads page 1 behind a blocking progress dialog and draws the list from it on success.
     */
    private void firstLoad() {
        page = 1;
        doLoad(new OnData() {
            @Override
            public void onLoaded(NotificationListResponse response) {
                draw(response);
            }
        }, true);
    }

    /**
     * Increments page before loading; if the returned page has null or empty data, page goes back
     * down, so with page at 2 an empty page 3 leaves page at 2 and the next pull asks for page 3
     * again.
     */
    private void loadMore() {
        page++;
        doLoad(new OnData() {
            @Override
            public void onLoaded(NotificationListResponse response) {
                append(response);
                if (response.data == null || response.data.isEmpty()) {
                    page--;
                }
            }
        }, false);
    }

    /**
     * Fetches the current page with a page size of 100; cb runs only for a successful response,
     * and needDialog chooses between a progress dialog and ending the pull animation.
     */
    private void doLoad(final OnData cb, final boolean needDialog) {
        final IRemoteEndpoint endpoint = RemoteEndpointFactory.create(this);
        endpoint.getNotificationsList(page, 100, new IResponseHandler<NotificationListResponse>() {

            Utils.ICloseable dialog = null;

            @Override
            public void onStarted() {
                // Hidden while the request runs; the checks after success or failure decide
                // whether it reappears.
                txtNoNotification.setVisibility(View.GONE);
                if (needDialog) {
                    dialog = Utils.showProgressDialog(ZSafernetNotificationsActivity.this);
                } else {
                    // For pulls, closing ends the refresher animation and shows the empty-list
                    // text; the adapter check after the callback then hides it again when rows
                    // exist.
                    dialog = new Utils.ICloseable() {
                        @Override
                        public void close() {
                            refresher.refreshComplete();
                            txtNoNotification.setVisibility(View.VISIBLE);
                        }
                    };
                }
            }

            @Override
            public void onSuccess(NotificationListResponse response) {
                if (response.isSuccessful()) {
                    dialog.close();
                    cb.onLoaded(response);

                } else {
                    // An unsuccessful response is treated as a failure with the server code and
                    // message, so the dialog still closes.
                    onFailure(response.code, new Exception(response.message));
                }
                // The empty-list text is shown only while the list is empty after a load.
                if (adapter != null) {
                    // Runs after cb, so it reflects the list as it stands once the new page has
                    // been drawn or merged.
                    txtNoNotification.setVisibility(adapter.getData().isEmpty() ? View.VISIBLE : View.GONE);
                }
            }

            @Override
            public void onFailure(final int status, final Throwable cause) {
                dialog.close();
                // Before the first page is drawn there is no adapter, so the empty-list text keeps
                // whatever visibility closing the dialog gave it.
                if (adapter != null) {
                    txtNoNotification.setVisibility(adapter.getData().isEmpty() ? View.VISIBLE : View.GONE);
                }
                Toast.makeText(ZSafernetNotificationsActivity.this, cause.getMessage(), Toast.LENGTH_LONG).show();
            }
        });
    }

    /**
     * Callback through which firstLoad() and loadMore() receive a successful page from doLoad().
     */
    interface OnData {
        void onLoaded(NotificationListResponse response);
    }
}
