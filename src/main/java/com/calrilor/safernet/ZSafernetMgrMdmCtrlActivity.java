/*
 * Shows one managed device's apps, lets the user switch MDM and per-app blocking, and sends the
 * pending changes to the server on save. onCreate parses the device from the intent's JSON extra
 * and binds the views. setup then wires the listeners and downloads the MDM information, which
 * onInfoDownloaded stores and filterApps turns into the list adapter. Every switch edit is
 * recorded in the shared MdmChangedValues, which onBtnSaveClicked converts into an MdmSaveValues
 * payload. Tapping a row opens a details dialog whose buttons send run-state or uninstall actions
 * and merge the answer back into that row's app.
 */
package com.calrilor.safernet;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.AppCompatSpinner;
import android.util.Pair;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.google.gson.Gson;
import com.kyleduo.switchbutton.SwitchButton;
import com.calrilor.safernet.dep.Bind;
import com.calrilor.safernet.dep.DepInjector;
import com.calrilor.safernet.dep.OnClick;
import com.calrilor.safernet.model.AppUsage;
import com.calrilor.safernet.model.response.DeviceListResponse;
import com.calrilor.safernet.model.response.LoginResponse;
import com.calrilor.safernet.model.response.MdmInfoResponse;
import com.calrilor.safernet.tools.IRemoteMdmController;
import com.calrilor.safernet.tools.IResponseHandler;
import com.calrilor.safernet.tools.RemoteEndpointFactory;
import com.calrilor.safernet.tools.Space;
import com.calrilor.safernet.tools.Utils;
import com.calrilor.safernet.ui.UIArrayAdapter;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import net.cachapa.expandablelayout.ExpandableLayout;

public class ZSafernetMgrMdmCtrlActivity extends SafernetBaseActivity {

    @Bind(R.id.txt_device_name)
    TextView txtDeviceName;
    @Bind(R.id.sp_app_filter)
    AppCompatSpinner spFilter;
    @Bind(R.id.sb_mdm_admin)
    SwitchButton sbMdmAdmin;
    @Bind(R.id.sb_mdm_global)
    SwitchButton sbMdmAppsGlobal;
    @Bind(android.R.id.list)
    ListView lvApps;
    @Bind(R.id.wr_loader)
    View wrLoader;
    @Bind(R.id.wr_mdm_admin)
    View wrMdmAdmin;
    @Bind(R.id.toolbar_title)
    TextView toolbarTitle;

    /**
     * Parsed in onCreate from the device-json extra; its deviceId drives the download, and the
     * whole object is passed to setMdmStates on save.
     */
    private DeviceListResponse.Device device;
    /**
     * Rebuilt by every filterApps call and null until the MDM information arrives, which the admin
     * listener and onGlobalOptionChanged check before using it.
     */
    private UIArrayAdapter<MdmInfoResponse.MdmApp> adapter;
    /**
     * Assigned only when the device does not explicitly report MDM as unsupported; filterApps does
     * nothing while it is null.
     */
    private MdmInfoResponse mdmInfoResponse;

    /**
     * Pending edits for the whole screen: the admin switch state plus every app touched by a row
     * switch or the global switch.
     */
    private MdmChangedValues changedValues = new MdmChangedValues();


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_zsafernet_mgr_mdm_ctrl);
        // resolve device
        Gson gson = new Gson();
        String json = getIntent().getStringExtra("device-json");
        // The code below dereferences the parsed device, so the intent has to carry this extra.
        device = gson.fromJson(json, DeviceListResponse.Device.class);
        // inject
        DepInjector.bind(this);
        // setup
        this.setup();
    }

    /**
     * The order matters here. The admin switch gets its starting state before its listener is
     * attached, so that change fires no event. The download starts last, once every listener is in
     * place.
     */
    private void setup() {
        // ui
        this.wrMdmAdmin.setVisibility(View.GONE);
        // init
        this.changedValues.setEnabled(true);
        this.sbMdmAdmin.setCheckedImmediately(true);
        this.hideLoader();
        this.toolbarTitle.setText("Device App Control (MDM)");
        // resolve dev
        this.txtDeviceName.setText(String.format("%s(%s)", device.nameCanonical, device.vendor));
        // events
        this.spFilter.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // Every selection rebuilds the list; until the download finishes, filterApps
                // returns without effect.
                filterApps();
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });
        // admin mdm listener
        this.sbMdmAdmin.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // Records the admin state for save and redraws the rows, since each row's switch
                // is editable only while isAdmin is true.
                changedValues.setEnabled(isChecked);
                if(adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        });
        // global listener
        this.sbMdmAppsGlobal.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                onGlobalOptionChanged(isChecked);
            }
        });
        // download mdm
        final AppCompatActivity activity = this;
        // The controller is built from the application context, while the handler below uses the
        // activity for its dialog and toast.
        IRemoteMdmController mdmController = RemoteEndpointFactory.createMdmController(this.getApplicationContext());
        mdmController.getMdmInformation(device.deviceId, true, new IResponseHandler<MdmInfoResponse>() {
            // Set in onStarted and closed in both outcomes, so the controller has to call
            // onStarted before onSuccess or onFailure.
            private Utils.ICloseable dialog = null;
            @Override
            public void onStarted() {
                this.dialog = Utils.showProgressDialog(activity);
            }

            @Override
            public void onSuccess(MdmInfoResponse response) {
                this.dialog.close();
                onInfoDownloaded(response);
            }

            @Override
            public void onFailure(int status, Throwable cause) {
                this.dialog.close();
                Toast.makeText(activity, cause.getMessage(), Toast.LENGTH_LONG).show();
            }
        });
    }

    /**
     * With no adapter yet, the switch is flipped back without an event, so the UI does not show a
     * change that was never applied. Otherwise each app in the current, possibly filtered, list
     * gets blocked set to the opposite of the switch and is recorded by package id. For example,
     * switching on unblocks every shown app, while apps hidden by the spinner keep their state.
     */
    private void onGlobalOptionChanged(boolean isChecked) {
        if(this.adapter == null) {
            // returning it.
            sbMdmAppsGlobal.setCheckedNoEvent(!isChecked);
        } else {
            // updating this.
            List<MdmInfoResponse.MdmApp> apps = adapter.getData();
            for(MdmInfoResponse.MdmApp app: apps) {
                app.blocked = !isChecked;
                changedValues.apps.put(app.pkdId, app);
            }
            // notify.
            this.adapter.notifyDataSetChanged();
        }
    }

    /**
     * A null response or null device info is replaced with empty objects, and a null supported
     * flag counts as supported. Only an explicit false shows the alert, whose confirm button
     * leaves the screen.
     */
    private void onInfoDownloaded(MdmInfoResponse response) {
        if(response == null) {
            response = new MdmInfoResponse();
        }
        if(response.deviceInfo == null) {
            response.deviceInfo = new MdmInfoResponse.MdmDevice();
        }
        if(response.deviceInfo.supported != null && !response.deviceInfo.supported.booleanValue()) {
            Utils.showAlert(this, "",
                    String.format("The device '%s' does not support MDM functionalities!", device.nameCanonical),
                    new Utils.IConfirmable() {
                        @Override
                        public void onConfirm() {
                            onBackPressed();
                        }
                    });
        } else {
            this.mdmInfoResponse = response;
            // Set without an event; the pending value takes the server's, so a save that leaves
            // the switch alone keeps MDM as the server has it.
            this.sbMdmAdmin.setCheckedNoEvent(response.deviceInfo.enabled);
            this.changedValues.setEnabled(response.deviceInfo.enabled);
            this.filterApps();
            this.checkDeviceInfo();
        }
    }

    /**
     * Syncs the admin switch without firing its listener and shows the wrMdmAdmin block only while
     * the server reports MDM as disabled.
     */
    private void checkDeviceInfo() {
        this.sbMdmAdmin.setCheckedImmediatelyNoEvent(this.mdmInfoResponse.deviceInfo.enabled);
        if(!this.mdmInfoResponse.deviceInfo.enabled) {
            this.wrMdmAdmin.setVisibility(View.VISIBLE);
        } else {
            this.wrMdmAdmin.setVisibility(View.GONE);
        }
    }

    /**
     * Rows read the switch itself, not changedValues, to decide whether their own switches are
     * editable.
     */
    private boolean isAdmin() {
        return this.sbMdmAdmin.isChecked();
    }

    /**
     * Tab 0 keeps the full list. Tabs 1 to 4 keep the apps carrying the type string at that index
     * of the array, and tab 4 also keeps apps with no types at all; for example, tab 2 keeps the
     * apps for which hasType("c") is true. The result is sorted by name, ignoring case, and
     * wrapped in a new adapter that replaces the old one on the list view.
     */
    private void filterApps() {
        if(mdmInfoResponse != null) {
            List<MdmInfoResponse.MdmApp> filtered = mdmInfoResponse.apps;
            final int tab = this.spFilter.getSelectedItemPosition();
            if(tab > 0) {
                final String type = new String[]{"All", "b", "c", "l", "default"}[tab];
                filtered = Utils.filter(mdmInfoResponse.apps, new Utils.IFilter<MdmInfoResponse.MdmApp>() {
                    @Override
                    public boolean accept(MdmInfoResponse.MdmApp item) {
                        return (tab == 4 && item.types.isEmpty()) || item.hasType(type);
                    }
                });
            }
            // sort
            Collections.sort(filtered, new Comparator<MdmInfoResponse.MdmApp>() {
                @Override
                public int compare(MdmInfoResponse.MdmApp o1, MdmInfoResponse.MdmApp o2) {
                    return o1.name.compareToIgnoreCase(o2.name);
                }
            });
            // bind
            adapter = new UIArrayAdapter<MdmInfoResponse.MdmApp>(this, R.layout.z_mgr_mdm_app_item_2, filtered);
            adapter.setProvider(new UIArrayAdapter.UIAdapterProvider<MdmInfoResponse.MdmApp>() {
                @Override
                public int[] getViewIds(int position, MdmInfoResponse.MdmApp current, View rowView) {
                    return new int[] { android.R.id.icon, android.R.id.text1, android.R.id.text2, R.id.sb_blocked, R.id.wr_item};
                }

                @Override
                public void doLabel(int position, UIArrayAdapter.UIViewHolder vh, View rowView, ViewGroup parent, final MdmInfoResponse.MdmApp current, List<MdmInfoResponse.MdmApp> items) {
                    // views are looked up by their index in getViewIds
                    TextView name = (TextView) vh.getViewById(1);
                    name.setText(current.getName());
                    TextView pkg = (TextView) vh.getViewById(2);
                    AppUsage usage = current.appUsage;
                    if(usage == null) {
                        usage = new AppUsage();
                    }
                    // A missing usage counts as a fresh AppUsage, and its duration is divided by
                    // 1000 with integer division, so 90500 becomes 90 before formatting.
                    String usageStr = Utils.toTimeFormatShort((usage.duration / 1000));
                    pkg.setText(usageStr);
                    ImageView icon = (ImageView) vh.getViewById(0);
                    loadIcon(current, icon);
                    SwitchButton sb = (SwitchButton) vh.getViewById(3);
                    // While admin is off, the switch is disabled and shown checked whatever the
                    // app's blocked flag is. While admin is on, checked means not blocked, so an
                    // app with blocked true gets an unchecked switch.
                    boolean admin = isAdmin();
                    sb.setEnabled(admin);
                    sb.setCheckedImmediatelyNoEvent(!admin || !current.blocked);
                    // Attached after the silent state change above, so binding a row never records
                    // a change; only a user toggle reaches changedValues.
                    sb.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                        @Override
                        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                            // Unchecked means blocked. The redraw keeps the other rows in step
                            // with the shared app objects.
                            current.blocked = !isChecked;
                            // chApp puts the app by package id, as the global switch does, so the
                            // app's latest state is sent on save.
                            changedValues.chApp(current);
                            adapter.notifyDataSetChanged();
                        }
                    });
                    Utils.log("USAGE: " + new Gson().toJson(current.appUsage));
                    // event
                    View wrItem = vh.getViewById(4);
                    wrItem.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            onItemClicked(current);
                        }
                    });
                }
            });
            // set-adaper
            this.lvApps.setAdapter(adapter);
        }
    }

    private void undrawDetailsRows(final ExpandableLayout rowExpanded) {
        rowExpanded.postDelayed(new Runnable() {
            @Override
            public void run() {
            }
        }, rowExpanded.getDuration() + 50);
    }

    /**
     * Builds label/value pairs from the app's usage, with one-element "DIV" entries marking
     * dividers, inflates one row per entry into a vertical layout and shows that layout in a
     * dialog. An empty stoppedAt means the app counts as running, which leaves out the Stopped at
     * row and makes the first button stop the app; otherwise that button starts it. The Un-install
     * button appears only when the app is uninstallable.
     */
    private void drawDetailsRows(final ExpandableLayout rowExpanded, final MdmInfoResponse.MdmApp app) {
        AppUsage usage = app.appUsage;
        if(usage == null) {
            usage = new AppUsage();
        }
        List<String[]> details = new LinkedList<>();
        // A missing launch time is shown as "~" rather than left blank.
        details.add(new String[]{ "Launched at: ", Utils.isEmptyString(usage.launchedAt)? "~": usage.launchedAt});
        details.add(new String[]{ "Duration: ", Utils.toTimeFormatShort(usage.duration / 1000)});
        boolean running = Utils.isEmptyString(usage.stoppedAt);
        details.add(new String[]{ "State: ", running? "RUNNING": "STOPPED"});
        if(!running) {
            details.add(new String[]{"Stopped at: ", usage.stoppedAt});
        }
        details.add(new String[]{"DIV"});
        details.add(new String[]{ "Cpu Usage: ", String.valueOf(usage.cpu)});
        details.add(new String[]{ "Memory Usage: ", Utils.humanReadableByteCount(usage.mem)});
        details.add(new String[]{"DIV"});
        details.add(new String[]{ "Total Size: ", Utils.humanReadableByteCount(usage.totalSize)});
        details.add(new String[]{ "Data Size: ", Utils.humanReadableByteCount(usage.dataSize)});
        details.add(new String[]{ "Cache Size: ", Utils.humanReadableByteCount(usage.cacheSize)});
        LinearLayout wrRows = new LinearLayout(this);
        wrRows.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        wrRows.setOrientation(LinearLayout.VERTICAL);
        for(int i = 0; i < details.size(); i++) {
            String[] values = details.get(i);
            // Divider entries hold one element, so values[1] is read only in the other branch.
            if(Utils.in("DIV", values[0])) {
                // UI: vRow
                View vRow = this.getLayoutInflater().inflate(R.layout.z_mgr_divider, wrRows, false);
                wrRows.addView(vRow);
            } else {
                // UI: vRow
                View vRow = this.getLayoutInflater().inflate(R.layout.z_mgr_mdm_app_item_2_detail_row, wrRows, false);
                wrRows.addView(vRow);
                // ui
                TextView title = (TextView) vRow.findViewById(android.R.id.text1);
                title.setText(values[0]);
                TextView value = (TextView) vRow.findViewById(android.R.id.text2);
                value.setText(values[1]);
            }
        }
        String title = String.format("[ %s ] App Details", app.name);
        String btnRun;
        Utils.IConfirmable onBtnRun;
        if(running) {
            btnRun = "Stop App";
            onBtnRun = new Utils.IConfirmable() {
                @Override
                public void onConfirm() {
                    sendRunState(false, app);
                }
            };
        } else {
            btnRun = "Start App";
            onBtnRun = new Utils.IConfirmable() {
                @Override
                public void onConfirm() {
                    sendRunState(true, app);
                }
            };
        }
        if(app.uninstallable) {
            Utils.showDialog(this, title, wrRows, btnRun, R.color.z_mgr_color_background, onBtnRun,
                    "Un-install", R.color.z_mgr_color_background, new Utils.IConfirmable() {
                        @Override
                        public void onConfirm() {
                            sendUninstall(app);
                        }
                    },
                    "Close", R.color.z_mgr_text_color_normal, new Utils.IConfirmable() {
                        @Override
                        public void onConfirm() {
                        }
                    });
        } else {
            Utils.showDialog(this, title, wrRows, btnRun, R.color.z_mgr_color_background, onBtnRun,
                    "Close", R.color.z_mgr_text_color_normal, new Utils.IConfirmable() {
                        @Override
                        public void onConfirm() {
                        }
                    });
        }
    }

    /**
     * Sends a run-state action for the app's package id with the wanted state. A successful answer
     * is merged into the same app object, so its row redraws with the new values.
     */
    private void sendRunState(boolean start, final MdmInfoResponse.MdmApp app) {
        IRemoteMdmController client = RemoteEndpointFactory.createMdmController(this);
        Map<String, Object> params = new HashMap<>();
        params.put("action-type", "run-state");
        params.put("state", start);
        params.put("pkg-id", app.pkdId);
        client.sendAppAction(app, params, new IResponseHandler<MdmInfoResponse.MdmApp>() {
            private Utils.ICloseable dialog = null;
            @Override
            public void onStarted() {
                this.dialog = Utils.showProgressDialog(ZSafernetMgrMdmCtrlActivity.this);
            }

            @Override
            public void onSuccess(MdmInfoResponse.MdmApp response) {
                this.dialog.close();
                onActionResponse(app, response);
            }

            @Override
            public void onFailure(int status, Throwable cause) {
                this.dialog.close();
                Toast.makeText(ZSafernetMgrMdmCtrlActivity.this, cause.getMessage(), Toast.LENGTH_LONG).show();
            }
        });
    }

    /**
     * Merges in place, so the adapter's list, which holds this same object, shows the new state
     * after the redraw.
     */
    private void onActionResponse(MdmInfoResponse.MdmApp srcApp, MdmInfoResponse.MdmApp resApp) {
        srcApp.merge(resApp);
        this.adapter.notifyDataSetChanged();
    }

    /**
     * Follows the same flow as sendRunState, but with an uninstall action and no state value.
     */
    private void sendUninstall(final MdmInfoResponse.MdmApp app) {
        IRemoteMdmController client = RemoteEndpointFactory.createMdmController(this);
        Map<String, Object> params = new HashMap<>();
        params.put("action-type", "uninstall");
        params.put("pkg-id", app.pkdId);
        client.sendAppAction(app, params, new IResponseHandler<MdmInfoResponse.MdmApp>() {
            private Utils.ICloseable dialog = null;
            @Override
            public void onStarted() {
                this.dialog = Utils.showProgressDialog(ZSafernetMgrMdmCtrlActivity.this);
            }

            @Override
            public void onSuccess(MdmInfoResponse.MdmApp response) {
                this.dialog.close();
                onActionResponse(app, response);
            }

            @Override
            public void onFailure(int status, Throwable cause) {
                this.dialog.close();
                Toast.makeText(ZSafernetMgrMdmCtrlActivity.this, cause.getMessage(), Toast.LENGTH_LONG).show();
            }
        });
    }

    private void onItemClicked(MdmInfoResponse.MdmApp item) {
        this.drawDetailsRows(null, item);
    }

    /**
     * Loads the app's picture into the row icon; the completion callback does nothing.
     */
    private void loadIcon(MdmInfoResponse.MdmApp app, ImageView icon) {
        Utils.loadPic(app, icon, this, new Utils.IConfirmable() {
            @Override
            public void onConfirm() {

            }
        });
    }


    private void hideLoader() {
        this.wrLoader.setVisibility(View.GONE);
        this.lvApps.setVisibility(View.VISIBLE);
    }

    private void showLoader() {
        this.lvApps.setVisibility(View.GONE);
        this.wrLoader.setVisibility(View.VISIBLE);
    }

    /**
     * The request is skipped only when no admin state is recorded and no app was touched.
     * Otherwise it copies the admin state, turns the changed apps into an id-to-blocked map and
     * adds the requester's client id and login username before sending. The active login response
     * has to exist, because its username is read directly.
     */
    @OnClick(R.id.btn_save)
    void onBtnSaveClicked() {
        if(this.changedValues.enabled == null && this.changedValues.getApps().isEmpty()) {
            // no changes, so no action.
        } else {
            MdmSaveValues values = new MdmSaveValues();
            values.enabled = this.changedValues.enabled;
            values.apps = this.changedValues.getAppsStatesAsMap();
            values.requesterDeviceId = Space.storage.getClientId(this);
            LoginResponse login = Space.storage.getActiveLoginResponse(this);
            values.requesterProfileName = login.username;
            values.requesterProfileId = "";
            IRemoteMdmController endpoint = RemoteEndpointFactory.createMdmController(this);
            final AppCompatActivity activity = this;
            endpoint.setMdmStates(this.device, values, new IResponseHandler<Void>() {
                private Utils.ICloseable dialog = null;
                @Override
                public void onStarted() {
                    this.dialog = Utils.showProgressDialog(activity);
                }

                @Override
                public void onSuccess(Void response) {
                    this.dialog.close();
                    onSaved();
                }

                @Override
                public void onFailure(int status, Throwable ex) {
                    this.dialog.close();
                    Toast.makeText(activity, ex.getMessage(), Toast.LENGTH_LONG).show();
                }
            });
        }
    }

    /**
     * Once the alert is confirmed, onBtnCancelClicked runs 250 ms later. It is posted on a view,
     * so it runs on the UI thread.
     */
    private void onSaved() {
        String message = "MDM configuration is saved successfully!";
        String button = "Close";
        Utils.showAlert(this, "", message, button, new Utils.IConfirmable() {
            @Override
            public void onConfirm() {
                sbMdmAdmin.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        onBtnCancelClicked();
                    }
                }, 250);
            }
        });
    }

    @OnClick(R.id.btn_cancel)
    void onBtnCancelClicked() {
        this.onBackPressed();
    }

    /**
     * Body of the save request: enabled is the pending admin state, and apps maps each changed
     * app's numeric id to its blocked flag.
     */
    public static class MdmSaveValues {
        public Boolean enabled;
        public Map<Long, Boolean> apps;
        public String requesterProfileName;
        public String requesterProfileId;
        public String requesterDeviceId;
    }

    /**
     * Apps are keyed by package id, so toggling one app several times keeps a single entry holding
     * its latest state.
     */
    private static class MdmChangedValues {

        private Boolean enabled;
        private Map<String, MdmInfoResponse.MdmApp> apps = new HashMap<>();

        public void setEnabled(Boolean enabled) {
            this.enabled = enabled;
        }

        public void chApp(MdmInfoResponse.MdmApp app) {
            this.apps.put(app.pkdId, app);
        }

        /**
         * Returns a new list of the stored app objects in the HashMap's iteration order.
         */
        public List<MdmInfoResponse.MdmApp> getApps() {
            List<MdmInfoResponse.MdmApp> retval = new ArrayList<>(this.apps.size());
            for(Map.Entry<String, MdmInfoResponse.MdmApp> entry: this.apps.entrySet()) {
                retval.add(entry.getValue());
            }
            return retval;
        }

        /**
         * Re-keys the changed apps by their numeric id, with the blocked flag as the value; for
         * example, a blocked app with id 7 gives the pair (7, true).
         */
        public Map<Long, Boolean> getAppsStatesAsMap() {
            return Utils.getAsMap(this.getApps(), new Utils.IFinder<MdmInfoResponse.MdmApp, Pair<Long, Boolean>>() {
                @Override
                public Pair<Long, Boolean> find(MdmInfoResponse.MdmApp mdmApp) {
                    return Pair.create(mdmApp.id, mdmApp.blocked);
                }
            });
        }
    }
}
