/*
 * Shows one profile's devices and a header with device slots and daily usage, and sends the device
 * actions (rename, disconnect, delete, pause, internet on/off, locate, MDM) to the remote
 * endpoint. A refresh runs in two steps. load fetches the device list into response, then
 * loadUserBoard refreshes the stored login board, then draw builds the adapter and calls init to
 * redraw the header. init reads the board from Space.storage and the profile from valueBinder, so
 * the views must be bound first; startInit defers the work through initAction until onCreateView
 * has run. Successful row actions change the shared Device objects in place and call
 * adapter.notifyDataSetChanged.
 */
package com.calrilor.safernet.fr;

import android.animation.ObjectAnimator;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.AppCompatActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.google.gson.Gson;
import com.kyleduo.switchbutton.SwitchButton;
import com.tapadoo.alerter.Alerter;
import com.calrilor.safernet.R;
import com.calrilor.safernet.SafernetMgrParentControlMemberPanelActivity;
import com.calrilor.safernet.ZSafernetMgrMdmCtrlActivity;
import com.calrilor.safernet.ZsafernetMapActivity;
import com.calrilor.safernet.dep.Bind;
import com.calrilor.safernet.dep.DepInjector;
import com.calrilor.safernet.model.ProfileDto;
import com.calrilor.safernet.model.response.ApiBaseResponse;
import com.calrilor.safernet.model.response.DeviceListResponse;
import com.calrilor.safernet.model.response.LoginResponse;
import com.calrilor.safernet.model.response.UserDetailResponse;
import com.calrilor.safernet.tools.IRemoteEndpoint;
import com.calrilor.safernet.tools.IResponseHandler;
import com.calrilor.safernet.tools.RemoteEndpointFactory;
import com.calrilor.safernet.tools.Space;
import com.calrilor.safernet.tools.Utils;
import com.calrilor.safernet.ui.UIArrayAdapter;
import com.calrilor.safernet.ui.fr.AccountFragment;
import com.calrilor.safernet.ui.fr.ProfileDetailFragment;
import com.calrilor.safernet.ui.holder.DeviceBottomMenuHolder;

import java.text.MessageFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.concurrent.TimeUnit;

import me.zhanghai.android.materialprogressbar.MaterialProgressBar;

import net.cachapa.expandablelayout.ExpandableLayout;

/**
 * The host drives this fragment through onSelected and notifyProfileChanged. Each row's buttons
 * call the private handlers below, and each handler opens its own remote endpoint.
 */
public class ZMonitorFragment extends ProfileDetailFragment {


    //region ** View binding **
    @Bind(R.id.txt_usage)
    TextView txtUsage;

    /**
     * Animated in init to the share of the profile's daily allowance used today, or held at 100
     * when usage is unlimited.
     */
    @Bind(R.id.pbProgress)
    MaterialProgressBar pbUsage;

    @Bind(R.id.txt_total_device)
    TextView txtTotalDevice;

    @Bind(R.id.txt_active_device)
    TextView txtActiveDevice;

    /**
     * Shows response.devices through the adapter that draw builds again on every successful
     * refresh.
     */
    @Bind(android.R.id.list)
    ListView listView;

    /**
     * Pulling to refresh calls load. The spinner is started in load's onStarted and stopped once
     * the user-detail call returns, or when the device call fails.
     */
    @Bind(R.id.refresher)
    SwipeRefreshLayout refresher;
    //endregion

    private interface IAction {
        /**
         * Holds the init plus load that startInit defers; onCreateView runs it once the bound
         * views exist.
         */
        void doAction();
    }

    /**
     * The last successful device list. It is null before the first load and after clear, and
     * onSelected reloads while it is null or empty.
     */
    private DeviceListResponse response;
    /**
     * Built again by each draw. The remove and update handlers change its data and notify it
     * instead of rebuilding it.
     */
    private UIArrayAdapter<DeviceListResponse.Device> adapter;
    /**
     * Supplies the current ProfileDto. Row binding, init, getUsage and the endpoint calls read it,
     * so create must have set it before any of these run.
     */
    private SafernetMgrParentControlMemberPanelActivity.IValueBinder<ProfileDto> valueBinder;
    /**
     * Receives true whenever the device list leaves the idle scroll state.
     */
    private AccountFragment.IValueListener<Boolean> onTryToCollapseListener;


    /**
     * Created on first use in showDeviceBottomsSheet and reused afterwards.
     */
    private DeviceBottomMenuHolder bottomMenuHolder;

    /**
     * Sets both callbacks straight on the new instance rather than through fragment arguments.
     */
    public static ZMonitorFragment create(SafernetMgrParentControlMemberPanelActivity.IValueBinder<ProfileDto> valueBinder, AccountFragment.IValueListener<Boolean> onTryToCollapseListener) {
        ZMonitorFragment retval = new ZMonitorFragment();
        retval.valueBinder = valueBinder;
        retval.onTryToCollapseListener = onTryToCollapseListener;
        return retval;
    }

    /**
     * The root view is kept after the first inflate. Later onCreateView calls return it, so
     * binding and listener setup happen only once per instance.
     */
    View mView;
    /**
     * Set by startInit when it is called before the view exists. It is then run from onCreateView.
     */
    private IAction initAction = null;

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        if (mView != null) {
            return mView;
        }
        mView = inflater.inflate(R.layout.z_mgr_fr_monitor, container, false);
        // This fills the @Bind fields from the inflated view, and must come before any field such
        // as refresher is used.
        DepInjector.bind(this, mView);
        refresher.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                load();
            }
        });
        refresher.setColorSchemeColors(getFragmentActivity().getResources().getIntArray(R.array.google_colors));
        // Runs the init and load that startInit deferred because no view existed yet.
        if (initAction != null) {
            initAction.doAction();
        }
        return mView;
    }
    /**
     * The position that the bottom-sheet remove action passes to askToRemove.
     */
    private int selectedPosition;
    /**
     * Needs a non-null response. It wires every row's controls through the adapter provider, adds
     * the list listeners, and ends with init so the header matches the new data.
     */
    private void draw() {
        adapter = new UIArrayAdapter<>(getFragmentActivity(), R.layout.z_mgr_fr_devices_list_item, response.devices);
        adapter.setUseNewRowUi(true);
        adapter.setProvider(new UIArrayAdapter.UIAdapterProvider<DeviceListResponse.Device>() {
            @Override
            public int[] getViewIds(int position, DeviceListResponse.Device current, View rowView) {
                return new int[]{
                        android.R.id.text1,
                        android.R.id.text2,
                        R.id.z_mgr_btn_edit,
                        R.id.z_mgr_btn_remove,
                        android.R.id.icon,
                        R.id.z_mgr_btn_pause,
                        R.id.txt_pause_status,
                        R.id.txt_usage,
                        R.id.sb_device_inet,
                        R.id.z_mgr_btn_mappin,
                        R.id.z_mgr_btn_mdm
                };
            }

            @Override
            public void doLabel(final int position,
                                UIArrayAdapter.UIViewHolder vh,
                                final View rowView,
                                ViewGroup parent,
                                final DeviceListResponse.Device current,
                                List<DeviceListResponse.Device> items) {

                // The icon is set only when a nonzero resource comes back and the layout has an
                // icon view.
                int resId = Utils.getDeviceIcon(current.type);
                ImageView icon = (ImageView) vh.getViewById(4);
                if (resId != 0 && icon != null) {
                    icon.setImageResource(resId);
                }

                TextView device = (TextView) vh.getViewById(0);
                device.setText(current.nameCanonical);

                TextView profile = (TextView) vh.getViewById(1);
                // The second line shows the profile title. Disconnected rows overwrite it below
                // with the "Last seen" date.
                profile.setText(valueBinder.getBoundValue().title);

                View btnEdit = vh.getViewById(2);
                btnEdit.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        _edit(current);
                    }
                });

                View btnRemove = vh.getViewById(3);
                btnRemove.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        askToRemove(position, current);
                    }
                });

                ImageView btnPause = (ImageView) vh.getViewById(5);

                //region: pause protection stuff starts here
                boolean pausable = false;
                SwitchButton sbInet = (SwitchButton) vh.getViewById(8);

                // An enabledDevice of 0 marks a disconnected device. doInflate gives such a row
                // the disconnected layout, and here it gets no pause, expand, map or MDM wiring.
                if (current.enabledDevice == 0) {
                    // disable pause protection
                    btnPause.setVisibility(View.GONE);
                    btnPause.setOnClickListener(null);

                    String removedDate = current.removedAt;
                    // If removedAt is null or does not match the server pattern, the exception is
                    // swallowed and the raw string is shown as it is.
                    SimpleDateFormat serverFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                    SimpleDateFormat shownFormat = new SimpleDateFormat("MMM dd, yyyy");
                    try {
                        Date d = serverFormat.parse(removedDate);
                        removedDate = shownFormat.format(d);
                    } catch (Exception e) {
                    }
                    String lastSeen = MessageFormat.format("Last seen on {0}", removedDate);
                    profile.setText(lastSeen);
                    // Clears the listener so a recycled switch cannot call back for a disconnected
                    // device.
                    sbInet.setOnCheckedChangeListener(null);
                } else {

                    //region: expand - collapse
                    final View wr = rowView.findViewById(R.id.wr_item);
                    // A tap toggles the button area with animation and stores the result on the
                    // device. The block below uses that stored state to restore the row without
                    // animation after recycling.
                    final ExpandableLayout wrButtons = (ExpandableLayout) rowView.findViewById(R.id.wr_buttons);
                    wr.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            wrButtons.toggle(true);
                            current.expanded = wrButtons.isExpanded();
                        }
                    });
                    if (current.expanded) {
                        if (!wrButtons.isExpanded()) {
                            wrButtons.expand(false);
                        }
                    } else {
                        if (wrButtons.isExpanded()) {
                            wrButtons.collapse(false);
                        }
                    }
                    //endregion

                    //region: pause status stuff for the device
                    String type = "";
                    // The type is lowercased for the checks below, and stays empty when the device
                    // has no type.
                    if (!Utils.isEmptyString(current.type)) {
                        type = current.type.toLowerCase();
                    }
                    TextView txtPauseStatus = (TextView) vh.getViewById(6);
                    boolean paused = false;
                    // A "waiting" status shows a waiting message and counts as paused, so the
                    // pause button stays hidden.
                    if (Utils.in(current.pauseStatus, new String[]{"waiting"})) {
                        btnPause.setVisibility(View.GONE);
                        btnPause.setOnClickListener(null);

                        txtPauseStatus.setVisibility(View.VISIBLE);
                        txtPauseStatus.setText("Waiting for response to pause protection.");
                        paused = true;
                    } else if (Utils.in(current.pauseStatus, new String[]{"paused"}) && !Utils.in(current.devicePaused, new String[]{"0"})) {
                        String txt = String.format("Protection Paused for %s Minute(s).", current.minutes);
                        txtPauseStatus.setText(txt);
                        txtPauseStatus.setVisibility(View.VISIBLE);
                        btnPause.setVisibility(View.GONE);
                        btnPause.setOnClickListener(null);
                        paused = true;
                    } else {
                        txtPauseStatus.setVisibility(View.GONE);
                        btnPause.setVisibility(View.GONE);
                        btnPause.setOnClickListener(null);
                    }

                    // The pause button is offered only when the device is not already paused and
                    // its lowercased type is in this list. For example, "IPHONE" becomes "iphone"
                    // and qualifies, while "linux" gets no button.
                    if (!paused && Utils.in(type, new String[]{"android", "android_phone", "android_tablet", "win", "windows", "iphone", "ipad", "mac", "imac"})) {
                        txtPauseStatus.setVisibility(View.GONE);
                        btnPause.setVisibility(View.VISIBLE);
                        btnPause.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                showPauseOptions(current);
                            }
                        });
                        pausable = true;
                    } else {
                        btnPause.setVisibility(View.GONE);
                        btnPause.setOnClickListener(null);
                    }

                    if (!paused) {
                        txtPauseStatus.setVisibility(View.GONE);
                    }
                    //endregion

                    //region: device internet on|off stuff
                    sbInet.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                        @Override
                        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                            onDeviceInetChanged(sbInet, isChecked, current);
                        }
                    });
                    // A checked switch means internet equals 1; a null or any other value leaves
                    // it unchecked.
                    sbInet.setCheckedImmediatelyNoEvent(current.internet != null && Utils.in(current.internet, new Integer[]{1}));
                    //endregion

                    //region: request location from map
                    ImageView btnMapPin = (ImageView) vh.getViewById(9);
                    btnMapPin.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            _requestLocation(current);
                        }
                    });
                    // The type is uppercased again here, and only the Android and Apple phone and
                    // tablet types listed get the map pin.
                    btnMapPin.setVisibility(Utils.in(type.toUpperCase(), new String[]{"ANDROID_PHONE", "ANDROID", "ANDROID_TABLET", "IPHONE", "IPAD", "IPOD"}) ? View.VISIBLE : View.GONE);
                    //endregion

                    //region: MDM Button stuff
                    View btnMdm = vh.getViewById(10);
                    btnMdm.setVisibility(View.VISIBLE);
                    btnMdm.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            onBtnMdmClicked(position, current);
                        }
                    });
                    //endregion
                }

                // Admin profiles never see the pause button. Otherwise it is shown again only if
                // the checks above found the device pausable, which disconnected rows never are.
                if (valueBinder.getBoundValue().isAdmin()) {
                    btnPause.setVisibility(View.GONE);
                } else {
                    if (pausable) {
                        btnPause.setVisibility(View.VISIBLE);
                    }
                }

                TextView txtUsage = (TextView) vh.getViewById(7);
                // An empty string from getUsageStr falls back to "0m".
                String usageStr = getUsageStr(current);
                if (Utils.isEmptyString(usageStr)) {
                    usageStr = "0m";
                }
                txtUsage.setText("Usage: " + usageStr);
            }

            @Override
            public View doInflate(LayoutInflater inflater, int position, DeviceListResponse.Device current, int defaultLayoutResourceId) {
                // Disconnected devices use their own layout, and all other devices use the
                // adapter's default row layout.
                return current.enabledDevice == 0 ?
                        super.doInflate(inflater, position, current, R.layout.z_mgr_fr_devices_list_item_disconnected) :
                        super.doInflate(inflater, position, current, defaultLayoutResourceId);
            }
        });
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

            }
        });
        // Any scroll state other than idle asks the host to collapse.
        listView.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
                if (scrollState != SCROLL_STATE_IDLE) {
                    tryToCollapse();
                }
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
            }
        });

        // Redraws the header now that the device list, and so the summed usage, is available.
        init();
    }

    /**
     * Gson serializes the whole device, and the JSON is passed with its list position to the MDM
     * screen under the extras "device-json" and "device-pos".
     */
    private void onBtnMdmClicked(int position, DeviceListResponse.Device device) {
        String json = new Gson().toJson(device);
        Intent i = new Intent(getFragmentActivity(), ZSafernetMgrMdmCtrlActivity.class);
        i.putExtra("device-json", json);
        i.putExtra("device-pos", position);
        startActivity(i);
    }

    private void tryToCollapse() {
        onTryToCollapseListener.onValueChanged(true);
    }


    /**
     * Each bottom-sheet action hides the sheet first, then calls the same handler a row button
     * would call for that device.
     */
    private void showDeviceBottomsSheet(final DeviceListResponse.Device device, View rowView) {

        if (bottomMenuHolder == null) {
            bottomMenuHolder = new DeviceBottomMenuHolder(getFragmentActivity());
        }

        bottomMenuHolder.show(device, rowView, valueBinder, new DeviceBottomMenuHolder.IButtomCallback() {
            @Override
            public void edit() {
                bottomMenuHolder.hide();
                _edit(device);
            }

            @Override
            public void remove() {
                bottomMenuHolder.hide();
                askToRemove(selectedPosition, device);
            }

            @Override
            public void pause() {
                bottomMenuHolder.hide();
                showPauseOptions(device);
            }

            @Override
            public void toggle(SwitchButton sbInet, boolean checked) {
                bottomMenuHolder.hide();
                onDeviceInetChanged(sbInet, checked, device);
            }

            @Override
            public void requestLocation() {
                bottomMenuHolder.hide();
                _requestLocation(device);
            }
        });
    }


    /**
     * The progress dialog opens in onStarted and is closed in both outcomes. On success the map
     * screen opens; on failure the error message is shown as a toast.
     */
    private void requestLocation(final DeviceListResponse.Device device) {
        IRemoteEndpoint endpoint = RemoteEndpointFactory.create(getFragmentActivity());
        final AppCompatActivity activity = (AppCompatActivity) getFragmentActivity();
        endpoint.doRequestLocation(device, new IResponseHandler<Void>() {

            Utils.ICloseable dialog = null;

            @Override
            public void onStarted() {
                dialog = Utils.showProgressDialog(activity);
            }

            @Override
            public void onSuccess(Void response) {
                dialog.close();
                onLocationRequested(device);
            }

            @Override
            public void onFailure(int status, Throwable cause) {
                dialog.close();
                Toast.makeText(activity, cause.getMessage(), Toast.LENGTH_LONG).show();
            }
        });
    }

    /**
     * If the device's id equals this install's stored client id, the request stops with a toast.
     * Otherwise the plan check must confirm before the location is requested; the decline callback
     * does nothing.
     */
    private void _requestLocation(final DeviceListResponse.Device device) {
        final String deviceId = Space.storage.getClientId(getFragmentActivity());
        if (Utils.in(deviceId, new String[]{device.deviceId})) {
            Toast.makeText(getFragmentActivity(), "This is you", Toast.LENGTH_LONG).show();
            return;
        }
        Utils.checkPlan(true, "Request Location", getFragmentActivity(), new Utils.IConfirmable() {
            @Override
            public void onConfirm() {
                requestLocation(device);
            }
        }, new Utils.IConfirmable() {
            @Override
            public void onConfirm() {

            }
        });
    }

    //region: user requested for device location
    private void onLocationRequested(final DeviceListResponse.Device device) {
        // The map screen receives the Gson JSON of the device under the extra "json".
        Intent i = new Intent(getFragmentActivity(), ZsafernetMapActivity.class);
        String json = new Gson().toJson(device);
        i.putExtra("json", json);
        startActivity(i);
    }
    //endregion

    private void _onDeviceInetChanged(final boolean checked, final SwitchButton sb, final DeviceListResponse.Device device) {
        IRemoteEndpoint endpoint = RemoteEndpointFactory.create(getFragmentActivity());
        endpoint.doDeviceInetChange(device, checked, new IResponseHandler<ApiBaseResponse>() {

            Utils.ICloseable dialog;

            @Override
            public void onStarted() {
                dialog = Utils.showProgressDialog((AppCompatActivity) getFragmentActivity());
            }

            @Override
            public void onSuccess(ApiBaseResponse response) {
                if (response.isSuccessful()) {
                    dialog.close();
                    // abs(internet - 1) flips the local flag, so 1 becomes 0 and 0 becomes 1.
                    // Notifying the adapter then rebinds the switch from the new value.
                    device.internet = Math.abs(device.internet - 1);
                    adapter.notifyDataSetChanged();
                    onValueUpdated();
                } else {
                    onFailure(response.code, new Exception(response.message));
                }
            }

            @Override
            public void onFailure(int status, Throwable cause) {
                dialog.close();
                Toast.makeText(getFragmentActivity(), cause.getMessage(), Toast.LENGTH_LONG).show();
                // Undoes the user's toggle with the no-event setter so the revert does not send
                // another request.
                sb.setCheckedNoEvent(!checked);
            }
        });
    }

    /**
     * The plan check must confirm before the change is sent. If declined, the switch is set back
     * after 250 ms through the switch's own post queue, without firing its listener.
     */
    private void onDeviceInetChanged(final SwitchButton sb, final boolean checked, final DeviceListResponse.Device device) {
        Utils.checkPlan(true, "Device Internet On/Off", getFragmentActivity(), new Utils.IConfirmable() {
            @Override
            public void onConfirm() {
                _onDeviceInetChanged(checked, sb, device);
            }
        }, new Utils.IConfirmable() {
            @Override
            public void onConfirm() {
                sb.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        sb.setCheckedNoEvent(!checked);
                    }
                }, 250);
            }
        });
    }

    /**
     * Usage counts only when the device's usageDay equals today's string for this profile, and
     * negative values become 0. For example, 5400 seconds recorded on an earlier day shows as zero
     * usage.
     */
    private String getUsageStr(DeviceListResponse.Device device) {
        long usage = device.usageTime;
        if (device.usageTime <= 0) {
            usage = 0;
        }
        String today = Utils.today(valueBinder.getBoundValue());
        String day = device.usageDay;
        if (!Utils.in(today, new String[]{day})) {
            usage = 0;
        }
        return Utils.toTimeFormatShort(usage);
    }

    /**
     * Titles keep the order of pauseOptions, so the index chosen in the dialog also indexes
     * pauseOptions.
     */
    private CharSequence[] getPauseOptionsAsArrays() {
        CharSequence[] retval = new CharSequence[response.pauseOptions.size()];
        int i = 0;
        for (DeviceListResponse.PauseOption opt : response.pauseOptions) {
            retval[i++] = opt.title;
        }
        return retval;
    }

    private void _showPauseOptions(final DeviceListResponse.Device device) {
        CharSequence[] items = getPauseOptionsAsArrays();
        int colorRes = R.color.z_mgr_text_color_normal;
        Utils.showOptionsDialog(getActivity(), "Pause SaferNet VPN for:", items, "Close", colorRes, new Utils.ItemsListener() {
            @Override
            public void onItemSelected(final int position, CharSequence text) {
                // The request is posted 200 ms later on a header view. The minutes are read from
                // response when the runnable runs, not when the item was chosen.
                txtActiveDevice.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        int minutes = response.pauseOptions.get(position).minutes;
                        setPausePermission(device, minutes);
                    }
                }, 200);
            }
        });
    }

    //region: show device pause options
    private void showPauseOptions(final DeviceListResponse.Device device) {
        _showPauseOptions(device);
    }
    //endregion

    //region: on device value updated
    private void onValueUpdated() {
        Alerter.create(getFragmentActivity())
                .setText("Profile configuration has been updated successfully.")
                .setBackgroundColorRes(R.color.mgr_green_selected)
                .setIcon(R.mipmap.ic_safer_check_w)
                .setTextAppearance(R.style.AlertText)
                .enableSwipeToDismiss()
                .show();
    }
    //endregion

    //region: pause VPN protection on the device for specified amount of minutes
    private void _setPausePermission(final DeviceListResponse.Device device, final int minutes) {
        IRemoteEndpoint endpoint = RemoteEndpointFactory.create(getFragmentActivity());
        endpoint.setPausePermission(device, minutes, new IResponseHandler<ApiBaseResponse>() {

            Utils.ICloseable dialog;

            @Override
            public void onStarted() {
                dialog = Utils.showProgressDialog((AppCompatActivity) getFragmentActivity());
            }

            @Override
            public void onSuccess(ApiBaseResponse response) {

                if (response.isSuccessful()) {
                    dialog.close();

                    //region: Update data-set
                    onSetPausePermission(device);

                    //endregion
                } else {
                    onFailure(response.code, new Exception(response.message));
                }
            }

            @Override
            public void onFailure(int status, Throwable cause) {
                dialog.close();
                Toast.makeText(getFragmentActivity(), cause.getMessage(), Toast.LENGTH_LONG).show();
            }
        });
    }

    private void setPausePermission(final DeviceListResponse.Device device, final int minutes) {
        _setPausePermission(device, minutes);
    }

    /**
     * Marks the pause as waiting only in the local copy. The rebind then shows the waiting text
     * and hides the pause button until a reload brings the server state.
     */
    private void onSetPausePermission(final DeviceListResponse.Device device) {
        onValueUpdated();
        device.pauseStatus = "waiting";
        adapter.notifyDataSetChanged();
    }
    //endregion

    //region: MGR refresh user detail
    private void onUserDetailLoaded(final UserDetailResponse response) {

        if (response.user != null && response.user.userBoard != null) {
            LoginResponse loginResponse = Space.storage.getActiveLoginResponse(getFragmentActivity());
            loginResponse.userBoard = response.user.userBoard;
            Space.storage.setActiveLoginResponse(loginResponse, getFragmentActivity());
        }
        draw();
    }

    /**
     * The second step of a refresh. Success and failure both stop the spinner and draw the device
     * list that load already stored, and a failure also shows a toast.
     */
    private void loadUserBoard() {
        IRemoteEndpoint endpoint = RemoteEndpointFactory.create(getActivity());
        endpoint.getUserDetail(new IResponseHandler<UserDetailResponse>() {

            @Override
            public void onStarted() {
            }

            @Override
            public void onSuccess(final UserDetailResponse response) {
                refresher.setRefreshing(false);
                onUserDetailLoaded(response);
            }

            @Override
            public void onFailure(int status, Throwable cause) {
                refresher.setRefreshing(false);
                Toast.makeText(getFragmentActivity(), cause.getMessage(), Toast.LENGTH_LONG).show();
                draw();
            }
        });
    }
    //endregion

    //region: load profile devices
    private void load() {
        IRemoteEndpoint endpoint = RemoteEndpointFactory.create(getActivity());
        endpoint.getProfileDevices(valueBinder.getBoundValue(), new IResponseHandler<DeviceListResponse>() {
            @Override
            public void onStarted() {
                refresher.setRefreshing(true);
            }

            @Override
            public void onSuccess(DeviceListResponse res) {
                if (res == null || !res.isSuccessful()) {
                    onFailure(res == null ? 0 : res.status, new Exception(res == null ? null : res.message));
                    return;
                }
                // response is replaced only on success, so a failed refresh keeps the list already
                // on screen.
                response = res;
                loadUserBoard();
            }

            @Override
            public void onFailure(int status, Throwable cause) {
                refresher.setRefreshing(false);
                Toast.makeText(getFragmentActivity(), cause.getMessage(), Toast.LENGTH_LONG).show();
            }
        });
    }
    //endregion

    //region: edit device info
    private void onEdited(String newName, DeviceListResponse.Device device) {
        device.nameCanonical = newName;
        adapter.notifyDataSetChanged();
    }

    //region: edit device info API call
    private void doEdit(final String newName, final DeviceListResponse.Device device) {
        ProfileDto profile = valueBinder.getBoundValue();
        IRemoteEndpoint endpoint = RemoteEndpointFactory.create(getFragmentActivity());
        endpoint.doUpdateDevice(profile, device, newName, new IResponseHandler<ApiBaseResponse>() {


            @Override
            public void onStarted() {
            }

            @Override
            public void onSuccess(ApiBaseResponse response) {
                onEdited(newName, device);
            }

            @Override
            public void onFailure(int status, Throwable cause) {
                Toast.makeText(getFragmentActivity(), cause.getMessage(), Toast.LENGTH_LONG).show();
            }
        });
    }
    //endregion

    private void _edit(final DeviceListResponse.Device device) {
        // The dialog starts with the current name, and an empty input is ignored without any
        // request.
        Utils.showInputDialog(getFragmentActivity(), "Edit device name", device.nameCanonical, "Enter device name here", 3, 100, new Utils.InputCallback() {
            @Override
            public void onInput(Utils.ICloseable dialog, String input) {
                if (!Utils.isEmptyString(input)) {
                    doEdit(input, device);
                }
            }
        });
    }
    //endregion

    //region: remove device info
    private void onRemoved(int position, DeviceListResponse.Device device) {
        adapter.getData().remove(position);
        adapter.notifyDataSetChanged();

        // update active devices count
        LoginResponse loginResponse = Space.storage.getActiveLoginResponse(getActivity());
        if (loginResponse.userBoard != null) {
            loginResponse.userBoard.activeDevice = loginResponse.userBoard.activeDevice - 1;
        }
        Space.storage.setActiveLoginResponse(loginResponse, getActivity());
        init();
    }

    /**
     * Signs the device out of the profile with the profile id, device id and stored login token.
     * Only a successful body removes the row locally.
     */
    private void doRemove(final int position, final DeviceListResponse.Device device) {
        IRemoteEndpoint endpoint = RemoteEndpointFactory.create(getFragmentActivity());
        ProfileDto profile = valueBinder.getBoundValue();
        LoginResponse loginResponse = Space.storage.getActiveLoginResponse(getFragmentActivity());
        endpoint.doSignout(profile.profileId, device.deviceId, loginResponse.token, new IResponseHandler<ApiBaseResponse>() {


            @Override
            public void onStarted() {
            }

            @Override
            public void onSuccess(ApiBaseResponse response) {
                if (response.isSuccessful()) {
                    onRemoved(position, device);
                } else {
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
     * After a delete the whole list is reloaded from the server instead of the row being removed
     * locally.
     */
    private void onDeviceDeleted(int position) {
        load(); //reload devices
    }

    /**
     * Permanently deletes a disconnected device. onSuccess reloads without checking the response
     * body, and a failure only shows a toast.
     */
    private void doDeleteDevice(final int position, final DeviceListResponse.Device device) {
        IRemoteEndpoint endpoint = RemoteEndpointFactory.create(getFragmentActivity());
        ProfileDto profile = valueBinder.getBoundValue();
        endpoint.doDeleteDevice(profile, device, new IResponseHandler<ApiBaseResponse>() {


            @Override
            public void onStarted() {
            }

            @Override
            public void onSuccess(ApiBaseResponse response) {
                onDeviceDeleted(position);
            }

            @Override
            public void onFailure(int status, Throwable cause) {
                Toast.makeText(getFragmentActivity(), cause.getMessage(), Toast.LENGTH_LONG).show();
            }
        });
    }

    /**
     * Disconnected devices get a red delete confirmation. Connected ones get a disconnect
     * confirmation in which only the second of the three callbacks acts, by calling doRemove.
     */
    private void askToRemove(final int position, final DeviceListResponse.Device device) {
        int color = Utils.getColor(R.color.mgr_red_2, getFragmentActivity());
        if (device.enabledDevice == 0) {
            Utils.showConfirmDialog(getFragmentActivity(),
                    "Device remove",
                    "Are you sure want to remove this device from your device list?",
                    color,
                    new Utils.IConfirmable() {
                        @Override
                        public void onConfirm() {
                            doDeleteDevice(position, device);
                        }
                    });
        } else {
            Utils.showConfirmDialog(getFragmentActivity(),
                    "",
                    "Are you sure you want to disconnect this device?",
                    R.color.z_mgr_text_color_normal,
                    R.color.z_mgr_color_background,
                    R.color.z_mgr_text_color_normal,
                    "Yes",
                    "no",
                    new Utils.IConfirmable() {
                        @Override
                        public void onConfirm() {

                        }
                    },
                    new Utils.IConfirmable() {
                        @Override
                        public void onConfirm() {
                            doRemove(position, device);
                        }
                    },
                    new Utils.IConfirmable() {
                        @Override
                        public void onConfirm() {

                        }
                    });
        }
    }
    //endregion

    @Override
    public void onSelected() {
        // Reloads when no device list is held or it is empty. When the views are bound it also
        // redraws the header, so init may run twice here.
        super.onSelected();
        if (response == null || response.devices.isEmpty()) {
            startInit();
        }
        if (txtUsage != null) {
            init();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    /**
     * Usage counts as unlimited when unlimitedUsage is empty or equals "1".
     */
    private boolean isUnlimited() {
        return Utils.isEmptyString(valueBinder.getBoundValue().unlimitedUsage) || Utils.in(valueBinder.getBoundValue().unlimitedUsage, new String[]{"1"});
    }

    /**
     * Sums today's usage over all devices, cutting each device to whole minutes before adding it
     * back as seconds. For example, 125 s counts as 120 s and 59 s counts as 0.
     */
    private long getUsage() {
        long ret = 0;
        if (response == null || response.devices == null) {
            return ret;
        }

        String today = Utils.today(valueBinder.getBoundValue());
        for (DeviceListResponse.Device d : response.devices) {
            if (Utils.in(today, new String[]{d.usageDay})) {
                long usage = d.usageTime;
                // truncate to whole minutes
                long minutes = TimeUnit.SECONDS.toMinutes(usage);
                long seconds = TimeUnit.MINUTES.toSeconds(minutes);
                ret += seconds;
            }
        }
        return ret;
    }

    /**
     * Needs bound views, a stored login response with a userBoard, and a bound profile. The free
     * slot count is totalDevice minus activeDevice; with 3 of 3 used it is 0, so the "no room"
     * text stays.
     */
    private void init() {
        LoginResponse login = Space.storage.getActiveLoginResponse(getActivity());
        LoginResponse.UserBoard board = login.userBoard;
        String devCnt = String.format("Total devices in package: %s", board.totalDevice);
        int room = board.totalDevice - board.activeDevice;

        String actCnt = "You have no room to protect a device";
        if (room > 0) {
            actCnt = String.format("You have %s slot(s) remaining", room);
        }
        txtTotalDevice.setText(devCnt);
        txtActiveDevice.setText(actCnt);

        // dailyHours is converted to seconds, so 1.5 hours gives 5400.
        long allowance = (long) (valueBinder.getBoundValue().dailyHours * 3600.0);


        Utils.log("b-usage: " + valueBinder.getBoundValue().usage);
        long devicesUsage = getUsage();
        Utils.log("d-usage: " + devicesUsage);

        // Shows the larger of the profile's own usage and the summed device usage, so neither
        // source can lower the total.
        long usage = Math.max(valueBinder.getBoundValue().usage, devicesUsage);

        String allowanceText = Utils.toTimeFormat(allowance);
        String usageText = Utils.toTimeFormat(usage);

        String usageStr = String.format("%s of %s", usageText, allowanceText);
        // For example, 2700 s used of 5400 s gives 50 percent. The unlimited branch below replaces
        // this value.
        float percent = (float) (100.0 * ((double) usage / allowance));
        int progressTintColor;
        if (isUnlimited()) {
            usageStr = String.format("%s of %s", usageText, "Unlimited");
            progressTintColor = Utils.getColor(R.color.mgr_green_selected, getFragmentActivity());
            // Unlimited profiles show a full green bar and "Unlimited" as the allowance.
            percent = 100F;
        } else {
            progressTintColor = Utils.getColor(R.color.z_mgr_color_background, getFragmentActivity());
        }
        pbUsage.setProgressTintList(ColorStateList.valueOf(progressTintColor));
        // Each call animates the bar from 0 up to the rounded percent over 200 ms.
        ObjectAnimator animator = ObjectAnimator.ofInt(pbUsage, "progress", 0, Math.round(percent));
        animator.setInterpolator(new AccelerateDecelerateInterpolator());
        animator.setDuration(200);
        animator.start();

        txtUsage.setText(usageStr);
    }

    /**
     * Called before the view exists, it stores the work in initAction for onCreateView to run.
     * Otherwise it redraws the header and starts a load at once.
     */
    private void startInit() {
        if (mView == null) {
            initAction = new IAction() {
                @Override
                public void doAction() {
                    init();
                    load();
                }
            };
            return;
        }
        init();
        load();
    }

    @Override
    public void notifyProfileChanged(boolean activePage) {
        if (activePage) {
            startInit();
        } else {
            clear();
        }
    }

    /**
     * Clearing response makes the next onSelected call startInit.
     */
    private void clear() {
        response = null;
    }
}
