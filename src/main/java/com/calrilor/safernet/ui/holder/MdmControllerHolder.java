/*
 * Shows and drives an on-device app-blocking dialog backed by the platform device-admin API, an
 * MdmHelper and a remote endpoint. show() first syncs: it collects the launchable apps, fetches
 * the server's list, uploads only apps the server lacks, stores the response and, after a short
 * delay, opens the dialog. showDialog() binds the views and wires the listeners, and then the
 * spinner fills the list through filter() and initAdapter(), which merge server-blocked apps with
 * local ones. Row switches record pending changes in uiCache, and submit sends them and then
 * rewrites the device block list through mdmHelper. A syncCancelled flag and a syncCanceller
 * handle are shared by all the sync callbacks so that a Cancel press stops the chain.
 */
package com.calrilor.safernet.ui.holder;

import android.Manifest;
import android.app.Activity;
import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.support.annotation.ColorRes;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.AppCompatSpinner;
import android.util.Base64;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.kyleduo.switchbutton.SwitchButton;
import com.orhanobut.dialogplus.DialogPlus;
import com.orhanobut.dialogplus.OnDismissListener;
import com.orhanobut.dialogplus.ViewHolder;
import com.calrilor.safernet.MdmAdminReceiver;
import com.calrilor.safernet.R;
import com.calrilor.safernet.dep.Bind;
import com.calrilor.safernet.dep.DepInjector;
import com.calrilor.safernet.dep.OnClick;
import com.calrilor.safernet.model.ProfileDto;
import com.calrilor.safernet.model.response.ApiBaseResponse;
import com.calrilor.safernet.model.response.MdmInfoResponse;
import com.calrilor.safernet.tools.IRemoteMdmController;
import com.calrilor.safernet.tools.IResponseHandler;
import com.calrilor.safernet.tools.RemoteEndpointFactory;
import com.calrilor.safernet.tools.Utils;
import com.calrilor.safernet.ui.UIArrayAdapter;
import com.calrilor.safernet.ui.fr.AccountFragment;

import java.io.ByteArrayOutputStream;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

public class MdmControllerHolder {

        public static final int REQUEST_CODE_ENABLE_ADMIN = 1111;

        /**
         * Set by each constructor call made with temporary false, so it holds the most recently
         * created such holder; nothing in this class resets it.
         */
        public static MdmControllerHolder instance;

        /**
         * Works without a holder instance: it asks DevicePolicyManager whether MdmAdminReceiver is
         * an active admin, the same test isAdmin() runs on the fields set up in the constructor.
         */
        public static boolean isMdmEnabled(Context context) {
            DevicePolicyManager mDPM = (DevicePolicyManager) context.getSystemService(
                    Context.DEVICE_POLICY_SERVICE);
            ComponentName mDeviceAdmin = new ComponentName(context, MdmAdminReceiver.class);
            return mDPM.isAdminActive(mDeviceAdmin);
        }

        private boolean isAdmin() {
            return mDPM.isAdminActive(mDeviceAdmin);
        }

        /**
         * Row model for the list, also filtered by types and converted to MdmApp payloads;
         * subclasses supply the icon and the uninstallable check. version keeps "~" until
         * something sets it, and permissions is transient, so serializers that honor the modifier
         * skip it.
         */
        public static abstract class App {
            public String name;
            public String packageName;
            public String version = "~";
            public transient List<String> permissions;
            public List<String> types = new LinkedList<>();

            public boolean blocked;

            /**
             * Requires permissions to be non-null; getInstalledApps assigns it before it calls
             * this or hasAnyPermission.
             */
            public boolean hasPermission(final String permission) {
                return permissions.contains(permission);
            }

            /**
             * Returns true at the first permission held, so an app holding only
             * ACCESS_FINE_LOCATION passes the (COARSE, FINE) check on the second element; with no
             * arguments the result is false.
             */
            public boolean hasAnyPermission(String... perms) {
                boolean found = false;
                for (String p : perms) {
                    if (hasPermission(p)) {
                        found = true;
                        break;
                    }
                }
                return found;
            }

            public boolean hasType(String type) {
                return types.contains(type);
            }

            /**
             * Appends a comma after every type, so ["c","l"] gives "c,l," and an empty list gives
             * "".
             */
            public String getTypes() {
                String retval = "";
                for (String type : types) {
                    retval += type + ",";
                }
                return retval;
            }

            public abstract Drawable loadIcon();

            public abstract boolean isUninstallable();
        }

        /**
         * Runs from the delayed step in onSyncCompleted, once the sync progress dialog has closed,
         * and opens the app list dialog.
         */
        private Utils.IConfirmable onSyncCompleted = new Utils.IConfirmable() {
            @Override
            public void onConfirm() {
                showDialog();
            }
        };
        /**
         * Attached to the Cancel button of the sync progress dialog. Setting syncCancelled makes
         * every later success or failure callback in tryToSync and startSyncing return without
         * acting, and cancel() stops the request whose handle the endpoint last reported, if any.
         */
        private Utils.IConfirmable onSyncCancellerBtn = new Utils.IConfirmable() {
            @Override
            public void onConfirm() {
                syncCancelled = true;
                Toast.makeText(activity, "Syncing cancelled!", Toast.LENGTH_LONG).show();
                if (syncCanceller != null) {
                    syncCanceller.cancel();
                }
            }
        };

        private View mView;
        private Activity activity;

        private DevicePolicyManager mDPM;
        private ComponentName mDeviceAdmin;

        private AccountFragment.IValueBinder<ProfileDto> profileDtoIValueBinder;

        /**
         * Reports the disabled state to the server first and removes the local device admin only
         * on success, so a failed call leaves the device admin active and shows the error in a
         * toast.
         */
        private void onDisableConfirmed() {
            IRemoteMdmController endpoint = RemoteEndpointFactory.createMdmController(activity);
            endpoint.setMdmState(true, false, new IResponseHandler<Void>() {
                Utils.ICloseable dialog = null;

                @Override
                public void onStarted() {
                    // onSuccess and onFailure close this dialog, so they depend on the endpoint
                    // calling onStarted before either of them.
                    dialog = Utils.showProgressDialog((AppCompatActivity) activity);
                }

                @Override
                public void onSuccess(Void response) {
                    dialog.close();
                    onDisabledRemoteSaved();
                }

                @Override
                public void onFailure(int status, Throwable cause) {
                    dialog.close();
                    Toast.makeText(activity, cause.getMessage(), Toast.LENGTH_LONG).show();
                }
            });
        }

        /**
         * Refreshing the adapter makes doLabel rerun for the visible rows, which disables their
         * switches and shows them as unblocked now that isAdmin() reports false.
         */
        private void onDisabledRemoteSaved() {
            mDPM.removeActiveAdmin(mDeviceAdmin);
            if (adapter != null) {
                adapter.notifyDataSetChanged();
            }
        }

        /**
         * Called when the admin switch is turned off. Yes goes on to the server call; No turns the
         * switch back on through setCheckedNoEvent, so _onSbAdminStateChanged is not entered
         * again. When mDPM is null nothing is asked and the switch stays off.
         */
        private void disableMdm() {
            if (mDPM != null) {
                ask("", "Are you sure to disable Device App Control (MDM)?", new Utils.IConfirmable() {
                    @Override
                    public void onConfirm() {
                        onDisableConfirmed();
                    }
                }, new Utils.IConfirmable() {
                    @Override
                    public void onConfirm() {
                        sbMdmAdmin.setCheckedNoEvent(true);
                    }
                });
            }
        }

        /**
         * Wraps Utils.showConfirmDialog with this screen's fixed colours and No/Yes labels; onNo
         * is the path that runs when the user declines.
         */
        private void ask(String title, String question, Utils.IConfirmable onYes, Utils.IConfirmable onNo) {
            @ColorRes int bgColor = R.color.z_mgr_color_background;
            @ColorRes int txtColor = R.color.z_mgr_text_color_normal;
            @ColorRes int btnColor = R.color.z_mgr_color_background;
            String no = "No";
            String yes = "Yes";
            Utils.showConfirmDialog(activity, title, question, bgColor, txtColor, btnColor, no, yes, onYes, onNo, true);
        }

        public static class SyncAppData {
            public String pkgId;
            public String name;
            public String types;
            public String version;
            public String iconData;
        }

        /**
         * dlg is set by showDialog and hide() only dismisses it, so this stays true from the first
         * shown dialog onward.
         */
        public boolean isShowing() {
            return dlg != null;
        }

        /**
         * A BitmapDrawable hands back its own bitmap; any other drawable is drawn into a new
         * ARGB_8888 bitmap of its intrinsic size. Drawables with no intrinsic size report -1, and
         * createBitmap rejects sizes below 1, so each dimension is clamped: a plain colour
         * drawable becomes a 1x1 bitmap.
         */
        public static Bitmap drawableToBitmap(Drawable drawable) {
            Bitmap bitmap;
            if (drawable instanceof BitmapDrawable) {
                bitmap = ((BitmapDrawable) drawable).getBitmap();
            } else {
                int w = drawable.getIntrinsicWidth();
                if (w <= 0) w = 1;
                int h = drawable.getIntrinsicHeight();
                if (h <= 0) h = 1;
                bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
                Canvas canvas = new Canvas(bitmap);
                drawable.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
                drawable.draw(canvas);
            }
            return bitmap;
        }

        /**
         * PNG is lossless, so the quality value of 100 has no effect; Base64.DEFAULT inserts line
         * breaks into longer output. The string is what onIconLoadFailed uploads.
         */
        public static String toBase64(App app) {
            Drawable icon = app.loadIcon();
            Bitmap b = drawableToBitmap(icon);
            ByteArrayOutputStream bao = new ByteArrayOutputStream();
            b.compress(Bitmap.CompressFormat.PNG, 100, bao);
            return Base64.encodeToString(bao.toByteArray(), Base64.DEFAULT);
        }

        /**
         * Drops from the local list every app the server already reports, matching on pkdId, and
         * sends only what is left. For example, local [a, b, c] against server [b] uploads [a, c].
         * The break right after remove(i) means each server entry removes at most one local entry.
         * On success the chain continues unless the user cancelled; on failure the shared progress
         * dialog is closed.
         */
        private void startSyncing(final Utils.ICloseableInteractive dialog, List<MdmInfoResponse.MdmApp> apps, final MdmInfoResponse response) {
            if (response != null && response.apps != null) {
                for (MdmInfoResponse.MdmApp serverApp : response.apps) {
                    for (int i = 0; i < apps.size(); i++) {
                        MdmInfoResponse.MdmApp localApp = apps.get(i);
                        if (Utils.in(localApp.pkdId, new String[]{serverApp.pkdId})) {
                            apps.remove(i); // on server side
                            break;
                        }
                    }
                }
            }

            IRemoteMdmController endpoint = RemoteEndpointFactory.createMdmController(activity);

            endpoint.syncApps(apps, true, new IResponseHandler<Void>() {
                @Override
                public void onStarted(ICancellable cancellable) {
                    syncCanceller = cancellable;
                }

                @Override
                public void onStarted() {
                }

                @Override
                public void onSuccess(Void res) {
                    if (!syncCancelled) {
                        tryToSyncAppData(dialog, response);
                    }
                }

                @Override
                public void onFailure(int status, Throwable cause) {
                    if (!syncCancelled) {
                        dialog.close();
                        Toast.makeText(activity, cause.getMessage(), Toast.LENGTH_LONG).show();
                    }
                }
            });
        }

        /**
         * Handle of whichever sync request is running; show() clears it before a new sync begins.
         */
        private IResponseHandler.ICancellable syncCanceller;

        /**
         * Builds the MdmApp list of launchable apps before any request goes out. The interactive
         * progress dialog, created in onStarted, is passed through startSyncing to
         * onSyncCompleted, which is the step that closes it on success.
         */
        private void tryToSync() {
            final List<MdmInfoResponse.MdmApp> apps = getInstalledAppsId(mdmHelper);

            IRemoteMdmController endpoint = RemoteEndpointFactory.createMdmController(activity);

            AppCompatActivity context = (AppCompatActivity) activity;

            endpoint.getMdmInformation(null, true, new IResponseHandler<MdmInfoResponse>() {
                Utils.ICloseableInteractive dialog = null;

                @Override
                public void onStarted(ICancellable cancellable) {
                    syncCanceller = cancellable;
                }

                @Override
                public void onStarted() {
                    @ColorRes int pColor = R.color.z_mgr_color_background;
                    dialog = Utils.showProgressDialogInteractive(context, "Syncing with SaferNet server ...", "Cancel", pColor, onSyncCancellerBtn);
                }

                @Override
                public void onSuccess(MdmInfoResponse response) {
                    if (!syncCancelled) {
                        startSyncing(dialog, apps, response);
                    }
                }

                @Override
                public void onFailure(int status, Throwable cause) {
                    if (!syncCancelled) {
                        dialog.close();
                        Toast.makeText(activity, cause.getMessage(), Toast.LENGTH_LONG).show();
                    }
                }
            });
        }

        /**
         * Cleared only by show(); once Cancel sets it, no callback of the current sync continues
         * the chain or touches the progress dialog.
         */
        private boolean syncCancelled = false;

        /**
         * Stores the response for initAdapter, fills the progress bar, and 500 ms later closes the
         * dialog and opens the list. The no-argument Handler uses the calling thread's Looper, so
         * this has to run on a thread that has one, such as the main thread.
         */
        private void onSyncCompleted(final Utils.ICloseableInteractive dialog, MdmInfoResponse response) {
            this.mdmInfoResponse = response;
            dialog.setProgress(false, 100, 100);
            dialog.setMessage("Syncing completed successfully!");

            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    dialog.close();
                    onSyncCompleted.onConfirm();
                }
            }, 500);
        }

        /**
         * Passes straight through to onSyncCompleted; icon data goes to the server separately,
         * from onIconLoadFailed, when a row's icon fails to load.
         */
        private void tryToSyncAppData(Utils.ICloseableInteractive dialog, MdmInfoResponse response) {
            onSyncCompleted(dialog, response);
        }

        private DialogPlus dlg;

        /**
         * Starts as true, becomes false once dlg is shown, and is set back to true by the dismiss
         * listener; hide() reads it before calling dismiss.
         */
        private boolean dismissed = true;
        private AccountFragment.IValueListener<Intent> mdmEnablerIntentListener;

        /**
         * Entry point from the caller: keeps the listener for the admin switch, clears the cancel
         * state and drops the cached app list so that filter() scans the apps again. When
         * MdmHelper.isKnoxSupported() returns false, only a toast appears and no dialog is built.
         */
        public void show(AccountFragment.IValueListener<Intent> mdmEnablerIntentListener) {
            this.mdmEnablerIntentListener = mdmEnablerIntentListener;
            syncCancelled = false;
            syncCanceller = null;
            installedApps = null;
            if (MdmHelper.isKnoxSupported()) {
                tryToSync();
            } else {
                Toast.makeText(activity, "MDM is not supported on this device", Toast.LENGTH_LONG).show();
            }
        }

        /**
         * The content height is 80% of the top_level_root height, so a 1000 px root gives 800 px;
         * if that view is missing, h stays 0. The same inflated mView is reused each time this
         * runs.
         */
        private void showDialog() {
            View root = activity.findViewById(R.id.top_level_root);
            int h = 0;
            if (root != null) {
                h = (int) (root.getHeight() * 0.8);
            }

            dlg = DialogPlus.newDialog(activity)
                    .setContentHolder(new ViewHolder(mView))
                    .setCancelable(true)
                    .setExpanded(false, h)
                    .setContentHeight(h)
                    .setGravity(Gravity.CENTER)
                    .setContentBackgroundResource(android.R.color.transparent)
                    .setOnDismissListener(new OnDismissListener() {
                        @Override
                        public void onDismiss(DialogPlus dialog) {
                            dismissed = true;
                            hide();
                        }
                    })
                    .create();

            dlg.show();
            // Cleared only after show(), so from this point hide() will dismiss the dialog.
            dismissed = false;

            // Fills the @Bind fields from mView and wires the @OnClick methods; setup() uses
            // sbMdmAdmin and spFilter, so it has to come after this.
            DepInjector.bind(this, mView);

            setup();
        }


        /**
         * These fields are null until the first showDialog binds them; onResume, filter and the
         * loader methods all rely on that having happened.
         */
        @Bind(android.R.id.list)
        ListView lv;
        @Bind(R.id.sp_app_filter)
        AppCompatSpinner spFilter;
        @Bind(R.id.wr_loader)
        View wrLoader;
        @Bind(R.id.sb_mdm_admin)
        SwitchButton sbMdmAdmin;

        /**
         * Takes the first matching type in the order browser, camera, location and returns 0, 1 or
         * 2, and returns 10 for anything else; an app with both camera and location therefore
         * scores 1.
         */
        private int getAppScore(App app) {
            if (app.hasType("browser")) {
                return 0;
            } else if (app.hasType("camera")) {
                return 1;
            } else if (app.hasType("location")) {
                return 2;
            }
            return 10;
        }

        private UIArrayAdapter<App> adapter;
        private List<App> installedApps;

        /**
         * Spinner position 0 shows every app. Positions 1 to 3 keep the "b", "c" or "l" tags that
         * getInstalledApps assigns, so position 2 keeps camera apps. Position 4 keeps untagged
         * apps plus any tagged "default". A position of 5 or more would index past arr. The
         * installed list is scanned once per show() and reused on each spinner change.
         */
        private void filter() {
            if (installedApps == null) {
                installedApps = getInstalledApps(activity, mdmHelper);
            }
            final int tab = spFilter.getSelectedItemPosition();
            List<App> filtered = installedApps;
            if (tab > 0) {
                final String[] arr = new String[]{"All", "b", "c", "l", "default"};
                final String type = arr[tab];
                filtered = Utils.filter(installedApps, new Utils.IFilter<App>() {
                    @Override
                    public boolean accept(App item) {
                        if (tab == arr.length - 1 && item.types.isEmpty()) return true;
                        return item.hasType(type);
                    }
                });
            }
            initAdapter(filtered);
        }

        private MdmInfoResponse mdmInfoResponse;

        /**
         * Encodes the app's local icon and uploads it under its package name, and ignores the
         * result either way. For rows built from server data, loadIcon returns this app's own
         * launcher icon, so that is what gets sent.
         */
        private void onIconLoadFailed(App app) {
            IRemoteMdmController endpoint = RemoteEndpointFactory.createMdmController(activity);
            String base64 = toBase64(app);

            endpoint.uploadIconData(app.packageName, base64, true, new IResponseHandler<ApiBaseResponse>() {
                @Override
                public void onStarted() {
                }

                @Override
                public void onSuccess(ApiBaseResponse response) {
                }

                @Override
                public void onFailure(int status, Throwable cause) {
                }
            });
        }

        /**
         * With a sync response, every server app marked blocked becomes a row, including apps not
         * installed here, and any local app with the same package name is left out in its favour.
         * The remaining local apps follow, and all rows are then sorted by name, ignoring case.
         * For example, local [A, B] and server-blocked [B, X] give A (local), B (server), X
         * (server). Server rows are added whatever the spinner filter is.
         */
        private void initAdapter(List<App> apps) {
            List<App> data;
            if (mdmInfoResponse != null && mdmInfoResponse.apps != null) {
                data = new LinkedList<>();
                Map<String, App> mApps = new HashMap<>();
                for (App a : apps) {
                    mApps.put(a.packageName, a);
                }

                for (final MdmInfoResponse.MdmApp mApp : mdmInfoResponse.apps) {
                    if (mApp.blocked) {
                        App app = new App() {
                            @Override
                            public Drawable loadIcon() {
                                // Build.VERSION_CODES.KITKAT_WATCH is API 20, so this branch
                                // covers API 21 and up, where Context.getDrawable(int) exists;
                                // older versions go through Resources.
                                if (Build.VERSION.SDK_INT > Build.VERSION_CODES.KITKAT_WATCH) {
                                    return activity.getDrawable(R.mipmap.ic_launcher);
                                } else {
                                    return activity.getResources().getDrawable(R.mipmap.ic_launcher);
                                }
                            }

                            @Override
                            public boolean isUninstallable() {
                                return mdmHelper == null ? true : mdmHelper.isUninstallable(mApp.pkdId);
                            }
                        };
                        app.blocked = mApp.blocked;
                        app.packageName = mApp.pkdId;
                        app.name = mApp.name;
                        if (mApp.types != null) {
                            // Splitting the server's comma list and skipping empty pieces turns
                            // "c,l," back into ["c","l"], the same form getTypes() produces.
                            for (String type : mApp.types.split(",")) {
                                if (!Utils.isEmptyString(type)) {
                                    app.types.add(type);
                                }
                            }
                        }
                        app.version = mApp.version;
                        data.add(app);

                        if (mApps.containsKey(mApp.pkdId)) {
                            mApps.remove(mApp.pkdId);
                        }
                    }
                }
                for (Map.Entry<String, App> e : mApps.entrySet()) {
                    data.add(e.getValue());
                }
            } else {
                // Without a response, the given list is sorted in place; with spinner position 0
                // that list is installedApps itself.
                data = apps;
            }

            Collections.sort(data, new Comparator<App>() {
                @Override
                public int compare(App o1, App o2) {
                    return o1.name.compareToIgnoreCase(o2.name);
                }
            });
            // A new adapter is built on every filter() call and replaces the previous one on the
            // ListView.
            adapter = new UIArrayAdapter<App>(activity, R.layout.z_mgr_mdm_app_item, data);
            adapter.setProvider(new UIArrayAdapter.UIAdapterProvider<App>() {
                @Override
                public int[] getViewIds(int position, App current, View rowView) {
                    // The array order defines the indexes doLabel passes to getViewById: 0 icon, 1
                    // name, 2 package, 3 block switch.
                    return new int[]{android.R.id.icon, android.R.id.text1, android.R.id.text2, R.id.sb_blocked};
                }

                @Override
                public void doLabel(int position, UIArrayAdapter.UIViewHolder vh, View rowView, ViewGroup parent, final App current, List<App> items) {
                    // views are looked up by their index in getViewIds()
                    TextView name = (TextView) vh.getViewById(1);
                    name.setText(current.name);

                    TextView pkg = (TextView) vh.getViewById(2);
                    pkg.setText(current.packageName);

                    ImageView icon = (ImageView) vh.getViewById(0);
                    Utils.loadPic(current, icon, activity, new Utils.IConfirmable() {
                        @Override
                        public void onConfirm() {
                            onIconLoadFailed(current);
                        }
                    });

                    SwitchButton sb = (SwitchButton) vh.getViewById(3);
                    // Without device admin the switch is disabled and shows the app as not
                    // blocked, whatever app.blocked holds.
                    boolean admin = isAdmin();
                    sb.setEnabled(admin);
                    boolean notBlocked = !admin ? true : isAppNotBlocked(current);
                    // Set without an event, so that binding a reused row does not count as a user
                    // toggle in uiCache; the listener set below then replaces the one from this
                    // row's previous binding, so it applies to this row's app.
                    sb.setCheckedImmediatelyNoEvent(notBlocked);


                    sb.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                        @Override
                        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                            onAppStateChanged(current, isChecked);
                        }
                    });
                }
            });

            lv.setAdapter(adapter);
        }

        /**
         * Reached through onMdmAdminEnabled and uses mdmHelper without a null check, so it needs
         * MdmHelper.isKnoxSupported() to have been true when the holder was built. The license is
         * activated only when the helper reports the permission as not enabled, and the server is
         * then told the state with a second argument of true.
         */
        private void onMdmEnabled() {
            if (!mdmHelper.isMdmPermissionEnabled("test")) {
                MdmHelper.activateLicense(activity);
            }

            IRemoteMdmController endpoint = RemoteEndpointFactory.createMdmController(activity);

            endpoint.setMdmState(true, true, new IResponseHandler<Void>() {
                Utils.ICloseable dialog = null;

                @Override
                public void onStarted() {
                    // As in onDisableConfirmed, the success and failure paths close the dialog
                    // created here.
                    dialog = Utils.showProgressDialog((AppCompatActivity) activity);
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

        /**
         * Holds the pending switch changes of the open dialog, keyed by package name. Each
         * handleApp call flips app.blocked and toggles the package's presence in the map, so an
         * app switched twice is absent again and back to its original blocked value; only apps
         * flipped an odd number of times reach the server.
         */
        private static class UiValueCache {
            private Map<String, App> apps = new HashMap<>();

            public boolean browsersBlocked;

            private MdmInfoResponse.MdmApp toMdmApp(App a) {
                return Utils.toMdmApp(a);
            }

            /**
             * Converts the pending apps, in map order, for the syncApps call in onSubmitClicked.
             */
            List<MdmInfoResponse.MdmApp> getApps() {
                List<MdmInfoResponse.MdmApp> retval = new LinkedList<>();
                for (Map.Entry<String, App> entry : apps.entrySet()) {
                    MdmInfoResponse.MdmApp mApp = toMdmApp(entry.getValue());
                    retval.add(mApp);
                }
                return retval;
            }

            public List<String> getAppsIds() {
                List<String> retval = new LinkedList<>();
                for (Map.Entry<String, App> entry : apps.entrySet()) {
                    retval.add(entry.getKey());
                }
                return retval;
            }

            void handleApp(App app, boolean allowed) {
                app.blocked = !app.blocked;
                if (apps.containsKey(app.packageName)) {
                    apps.remove(app.packageName);
                } else {
                    apps.put(app.packageName, app);
                }
            }

            /**
             * Run by setup() each time the dialog opens, so pending changes from an earlier dialog
             * are never submitted.
             */
            public void reset() {
                apps.clear();
                browsersBlocked = false;
                mdmEnabled = false;
            }

            public boolean mdmEnabled;
        }

        private MdmHelper helper;

        /**
         * The admin switch takes its state before its listener is attached, so this first sync
         * does not start an enable or disable. Android spinners normally report their initial
         * selection once laid out, and that report is what first fills the list through filter().
         */
        private void setup() {
            sbMdmAdmin.setCheckedImmediatelyNoEvent(isAdmin());

            spFilter.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                @Override
                public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                    filter();
                }

                @Override
                public void onNothingSelected(AdapterView<?> parent) {

                }
            });

            uiCache.reset();

            sbMdmAdmin.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    _onSbAdminStateChanged(isChecked);
                }
            });

            hideLoader();
        }

        private UiValueCache uiCache = new UiValueCache();

        @OnClick(R.id.btn_cancel)
        void onCancelClicked() {
            hide();
        }

        /**
         * Runs after the server accepts the changes. The device list is cleared and refilled with
         * every row in the current adapter marked blocked, not just the changed rows; after a
         * spinner filter that means only the filtered subset. Browsers are then disabled or
         * enabled according to uiCache.browsersBlocked, which reset() sets back to false.
         */
        private void onAppsStateSaved() {
            mdmHelper.clear();

            List<String> blockedApps = new LinkedList<>();
            for (App app : adapter.getData()) {
                if (app.blocked) {
                    blockedApps.add(app.packageName);
                }
            }
            mdmHelper.addToBlocked(blockedApps);


            if (uiCache.browsersBlocked) {
                mdmHelper.disableBrowsers();
            } else {
                mdmHelper.enableBrowsers();
            }


            hide();
        }

        /**
         * Requires device admin; only the toggled apps from uiCache go to the server, and the
         * local block list is rewritten only after it succeeds.
         */
        @OnClick(value = R.id.btn_submit, fromTouch = true)
        void onSubmitClicked() {
            if (!isAdmin()) {
                Toast.makeText(activity, "Please activate MDM!", Toast.LENGTH_LONG).show();
            } else {
                List<MdmInfoResponse.MdmApp> apps = uiCache.getApps();
                IRemoteMdmController endpoint = RemoteEndpointFactory.createMdmController(activity);
                endpoint.syncApps(apps, true, new IResponseHandler<Void>() {
                    Utils.ICloseable dialog = null;

                    @Override
                    public void onStarted() {
                        dialog = Utils.showProgressDialog((AppCompatActivity) activity);
                    }

                    @Override
                    public void onSuccess(Void response) {
                        dialog.close();
                        onAppsStateSaved();
                    }

                    @Override
                    public void onFailure(int status, Throwable cause) {
                        dialog.close();
                        Toast.makeText(activity, cause.getMessage(), Toast.LENGTH_LONG).show();
                    }
                });
            }
        }

        private MdmHelper mdmHelper;

        /**
         * Registers the new holder as the static instance.
         */
        public MdmControllerHolder(Activity activity) {
            this(activity, false);
        }

        /**
         * With temporary set, the holder is not stored in the static instance. mdmHelper stays null
         * without Knox, and the apps then report themselves as uninstallable.
         */
        public MdmControllerHolder(Activity activity, boolean temporary) {
            // The dialog view is inflated once here and reused for every showDialog; mdmHelper
            // stays null when MdmHelper.isKnoxSupported() is false.
            this.activity = activity;
            mView = activity.getLayoutInflater().inflate(R.layout.z_mgr_mdm_holder, null);

            mDPM = (DevicePolicyManager) activity.getSystemService(Context.DEVICE_POLICY_SERVICE);
            mDeviceAdmin = new ComponentName(activity, MdmAdminReceiver.class);
            if (MdmHelper.isKnoxSupported()) {
                mdmHelper = MdmHelper.create(activity, mDPM, mDeviceAdmin);
            }

            if (!temporary) {
                instance = this;
            }
        }

        /**
         * handleApp flips the App from its own blocked value, so the switch's checked state does
         * not decide the outcome.
         */
        private void onAppStateChanged(App app, boolean checked) {
            uiCache.handleApp(app, checked);
        }

        private boolean isAppNotBlocked(App app) {
            return !app.blocked;
        }

        /**
         * Off always asks for confirmation before disabling; on does nothing when this app is
         * already the device admin, which is the case setup() and onResume produce by setting the
         * switch without events.
         */
        private void _onSbAdminStateChanged(boolean isChecked) {
            if (!isChecked) {
                disableMdm();
            } else if (!isAdmin()) {
                // The caller's listener starts the system prompt that makes this app the device
                // admin.
                mdmHelper.enableMdm(mdmEnablerIntentListener);
            }
        }

        /**
         * A checked switch means browsers are allowed, so unchecked stores browsersBlocked as true
         * for onAppsStateSaved.
         */
        private void _onWebBrowserStateChanged(boolean isChecked) {
            uiCache.browsersBlocked = !isChecked;
        }

        /**
         * Collects every package with an activity that can view a plain http web address.
         * MATCH_ALL includes handlers that are not the default, so any app able to open web links
         * is counted as a browser.
         */
        private static List<String> getInstalledBrowsers(Context context) {
            List<String> retval = new LinkedList<>();

            PackageManager pm = context.getPackageManager();
            Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.setData(Uri.parse("http://www.google.com"));
            List<ResolveInfo> list = pm.queryIntentActivities(intent, PackageManager.MATCH_ALL);
            if (list != null) {
                for (ResolveInfo info : list) {
                    retval.add(info.activityInfo.packageName);
                }
            }

            return retval;
        }

        /**
         * Uses the same Utils.toMdmApp conversion as UiValueCache, so the uploaded list has the
         * same shape that submit sends.
         */
        private List<MdmInfoResponse.MdmApp> getInstalledAppsId(MdmHelper mdmHelper) {
            List<App> apps = getInstalledApps(activity, mdmHelper);
            List<MdmInfoResponse.MdmApp> retval = new LinkedList<>();

            for (App app : apps) {
                MdmInfoResponse.MdmApp mApp = uiCache.toMdmApp(app);
                retval.add(mApp);
            }

            return retval;
        }

        /**
         * Makes one App per launcher activity, skipping this app's own package and the system
         * Settings package. A browser gets only the "b" tag; any other app gets "c" for CAMERA and
         * "l" for either location permission, so a map app with camera and fine location ends up
         * as ["c","l"]. version stays "~" when the package lookup fails.
         */
        public static List<App> getInstalledApps(final Context context, final MdmHelper mdmHelper) {
            PackageManager pm = context.getPackageManager();
            Intent mainIntent = new Intent(Intent.ACTION_MAIN, null);
            mainIntent.addCategory(Intent.CATEGORY_LAUNCHER);

            List pkgAppsList = pm.queryIntentActivities(mainIntent, 0);

            List<String> installedBrowsers = getInstalledBrowsers(context);

            List<App> retval = new LinkedList<>();
            for (final Object obj : pkgAppsList) {
                ResolveInfo info = (ResolveInfo) obj;
                if (info != null && info.activityInfo != null && info.activityInfo.applicationInfo != null) {
                    final String pkg = info.activityInfo.applicationInfo.packageName;
                    if (pkg.equals("com.calrilor.safernet")
                            || pkg.equals("com.android.settings")
                            ) {
                        continue;
                    }
                    App app = new App() {
                        private Drawable icon;

                        @Override
                        public Drawable loadIcon() {
                            // The icon is loaded on the first call and kept on this App, so
                            // scrolling back to a row reuses it.
                            if (icon == null) {
                                icon = info.activityInfo.applicationInfo.loadIcon(context.getPackageManager());
                            }
                            return icon;
                        }

                        @Override
                        public boolean isUninstallable() {
                            return mdmHelper == null ? true : mdmHelper.isUninstallable(pkg);
                        }
                    };

                    try {
                        PackageInfo pkgInfo = pm.getPackageInfo(pkg, 0);
                        app.version = "" + pkgInfo.versionCode;
                    } catch (Exception e) {

                    }

                    app.name = info.activityInfo.applicationInfo.loadLabel(pm).toString();
                    app.packageName = pkg;

                    app.permissions = getPermissions(pkg, context);    // list of permissions

                    if (installedBrowsers.contains(pkg)) {
                        app.types.add("b");
                    } else {
                        if (app.hasPermission(Manifest.permission.CAMERA)) {
                            app.types.add("c");
                        }

                        if (app.hasAnyPermission(Manifest.permission.ACCESS_COARSE_LOCATION,
                                Manifest.permission.ACCESS_FINE_LOCATION)) {
                            app.types.add("l");
                        }
                    }


                    retval.add(app);
                }

            }
            return retval;
        }

        /**
         * requestedPermissions is null for an app that requests none, so the loop throws and the
         * catch logs it and returns the empty list; a failed package lookup ends the same way.
         */
        private static List<String> getPermissions(String pkg, Context context) {
            List<String> retval = new LinkedList<>();

            try {
                PackageInfo packageInfo = context.getPackageManager().getPackageInfo(pkg, PackageManager.GET_PERMISSIONS);
                for (int i = 0; i < packageInfo.requestedPermissions.length; i++) {
                    String permission = packageInfo.requestedPermissions[i];
                    retval.add(permission);
                }
            } catch (Exception e) {
                Utils.log("ERR", e);
            }

            return retval;
        }

        private void showLoader() {
            lv.setVisibility(View.GONE);
            wrLoader.setVisibility(View.VISIBLE);
        }

        private void hideLoader() {
            wrLoader.setVisibility(View.GONE);
            lv.setVisibility(View.VISIBLE);
        }

        /**
         * Dropping installedApps makes the next filter() scan the apps again, even when the dialog
         * was already closed.
         */
        public void hide() {
            installedApps = null;
            // Not again from the dialog's own dismiss listener.
            if (dlg != null && !dismissed) {
                dlg.dismiss();
            }
        }

        /**
         * Meant for the activity's resume, for example after the system admin prompt returns. It
         * sets the admin switch without firing its listener and refreshes the rows so their
         * switches pick up the admin state; the bound views have to exist, so showDialog must have
         * run once.
         */
        public void onResume() {
            sbMdmAdmin.setCheckedNoEvent(isAdmin());
            if (adapter != null) {
                adapter.notifyDataSetChanged();
            }
        }

        public boolean isMdmAdmin() {
            return isAdmin();
        }

        /**
         * Hook for the caller once the device admin has been granted; it activates the license if
         * needed and reports the enabled state to the server.
         */
        public void onMdmAdminEnabled() {
            onMdmEnabled();
        }
    }
