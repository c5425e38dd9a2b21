/*
 * Shows a dialog that loads one profile's app restrictions from a remote endpoint, lists them,
 * lets the user toggle rows, and submits only the toggled rows. hold must run first so that show
 * has an activity and a content view; show then builds the dialog, binds the annotated views into
 * mView and starts the fetch in setup. The updates map and the dismissed flag are shared between
 * the list's click handler, the save path and the dismiss listener. Saving passes through
 * Utils.checkPlan, sends each toggled app's new access value, hands the server's returned list to
 * the caller's listener and closes the dialog.
 */
package com.calrilor.safernet.ui.holder;

import android.app.Activity;
import android.support.v7.app.AppCompatActivity;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.orhanobut.dialogplus.DialogPlus;
import com.orhanobut.dialogplus.OnDismissListener;
import com.orhanobut.dialogplus.ViewHolder;
import com.calrilor.safernet.R;
import com.calrilor.safernet.dep.Bind;
import com.calrilor.safernet.dep.DepInjector;
import com.calrilor.safernet.dep.OnClick;
import com.calrilor.safernet.model.ProfileDto;
import com.calrilor.safernet.model.response.ApiBaseResponse;
import com.calrilor.safernet.model.response.AppsRestrictionsResponse;
import com.calrilor.safernet.tools.IRemoteEndpoint;
import com.calrilor.safernet.tools.IResponseHandler;
import com.calrilor.safernet.tools.RemoteEndpointFactory;
import com.calrilor.safernet.tools.Utils;
import com.calrilor.safernet.ui.UIArrayAdapter;
import com.calrilor.safernet.ui.fr.AccountFragment;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class AppWebRestrictionHolder {

    /**
     * Rebuilt on every show; onBtnCancelClicked dismisses whichever instance is current.
     */
    private DialogPlus dlg;
    private Activity activity;
    private View mView;
    @Bind(android.R.id.list)
    ListView lv;
    private AccountFragment.IValueBinder<ProfileDto> profileDtoIValueBinder;
    @Bind(R.id.wr_loader)
    View wrLoader;
    private AccountFragment.IValueListener<List<AppsRestrictionsResponse.AppRestriction>> onSavedListener;
    /**
     * Starts true so buildLv does nothing before the first show; show sets it false and the
     * dismiss listener sets it true again, so a fetch that completes after the dialog closes
     * builds no list.
     */
    private boolean dismissed = true;
    UIArrayAdapter<AppsRestrictionsResponse.AppRestriction> adapter;
    /**
     * Keyed by list position, with the row's item as the value; an entry means the row has been
     * tapped an odd number of times. For example, tapping row 3 twice adds and then removes key 3,
     * so nothing is sent for it.
     */
    private Map<Integer, AppsRestrictionsResponse.AppRestriction> updates = new HashMap<Integer, AppsRestrictionsResponse.AppRestriction>();

    /**
     * The view is inflated once here and reused by every later show, so the same bound views serve
     * each dialog.
     */
    public void hold(Activity activity) {
        this.activity = activity;
        mView = activity.getLayoutInflater().inflate(R.layout.z_mgr_app_web_restriction, null);
    }

    /**
     * lv is only set once DepInjector.bind has run, so on the first call this check skips the
     * reset; on later calls it clears the old rows before the new fetch fills them.
     */
    public void show(AccountFragment.IValueBinder<ProfileDto> profileDtoIValueBinder
            , AccountFragment.IValueListener<List<AppsRestrictionsResponse.AppRestriction>> onSavedListener) {
        this.profileDtoIValueBinder = profileDtoIValueBinder;
        this.onSavedListener = onSavedListener;
        if (lv != null) {
            lv.setAdapter(null);
        }
        // h is 80% of the root's height, truncated to an int, and stays 0 when top_level_root is
        // not found. For example, a root 1000 px tall gives h = 800.
        int h = 0;
        View root = activity.findViewById(R.id.top_level_root);
        if (root != null) {
            h = (int) (0.8 * root.getHeight());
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
                        // Whether the dialog is closed by cancel, back or a successful save,
                        // pending toggles are dropped here, so reopening starts with none.
                        dismissed = true;
                        updates.clear();
                    }
                })
                .create();
        dlg.show();
        dismissed = false;
        // Must come before setup, because showLoader and buildLv use lv and wrLoader.
        DepInjector.bind(this, mView);
        setup();
    }

    /**
     * The loader covers the list from onStarted until the response arrives; on success the list is
     * built before the loader is hidden, and on failure only the error message is shown.
     */
    private void setup() {
        ProfileDto profile = profileDtoIValueBinder.getValue();
        IRemoteEndpoint endpoint = RemoteEndpointFactory.create(activity);
        endpoint.getAppsRestrictions(profile, new IResponseHandler<List<AppsRestrictionsResponse.AppRestriction>>() {
            @Override
            public void onStarted() {
                showLoader();
            }

            @Override
            public void onSuccess(List<AppsRestrictionsResponse.AppRestriction> data) {
                buildLv(data);
                hideLoader();
            }

            @Override
            public void onFailure(int statusCode, Throwable cause) {
                hideLoader();
                Toast.makeText(activity, cause.getMessage(), Toast.LENGTH_LONG).show();
            }
        });
    }

    @OnClick(value = R.id.btnSave, fromTouch = true)
    void onBtnSaveClicked() {
        // The updates check runs only after checkPlan calls onConfirm, so an empty set is reported
        // only once the plan check passes.
        Utils.checkPlan("Allowed/Blocked Apps", activity, new Utils.IConfirmable() {
            @Override
            public void onConfirm() {
                if (updates.isEmpty()) {
                    Toast.makeText(activity, "No updates to submit", Toast.LENGTH_LONG).show();
                } else {
                    saveRestrictions();
                }
            }
        });

    }

    /**
     * Clears the pending toggles, passes the saved list to the caller, then dismisses the dialog,
     * which clears updates once more through the dismiss listener.
     */
    private void onSaved(List<AppsRestrictionsResponse.AppRestriction> apps) {
        updates.clear();
        onSavedListener.onValueChanged(apps);
        onBtnCancelClicked();
    }

    private void saveRestrictions(final List<Long> ids, final List<AppsRestrictionsResponse.AppRestriction> apps) {
        IRemoteEndpoint endpoint = RemoteEndpointFactory.create(activity);
        ProfileDto profile = profileDtoIValueBinder.getValue();
        endpoint.saveAppsRestrictions(profile, ids, new IResponseHandler<ApiBaseResponse>() {
            Utils.ICloseable dialog = null;

            @Override
            public void onStarted() {
                dialog = Utils.showProgressDialog((AppCompatActivity) activity);
            }

            @Override
            public void onSuccess(ApiBaseResponse response) {
                dialog.close();
                onSaved(apps);
            }

            @Override
            public void onFailure(int statusCode, Throwable cause) {
                dialog.close();
                Toast.makeText(activity, cause.getMessage(), Toast.LENGTH_LONG).show();
            }
        });
    }

    /**
     * Sends a map from appId to the new access value. For example, a row for which
     * Utils.in(access, 1) is true is sent as false. Because the map is keyed by appId, two rows
     * with the same appId produce a single entry.
     */
    private void saveRestrictions() {
        IRemoteEndpoint endpoint = RemoteEndpointFactory.create(activity);
        ProfileDto profile = profileDtoIValueBinder.getValue();
        Map<Long, Boolean> values = new HashMap<Long, Boolean>();
        // each pending update flips the app's current access state
        for (Map.Entry<Integer, AppsRestrictionsResponse.AppRestriction> update : updates.entrySet()) {
            boolean isChecked = Utils.in(update.getValue().access, 1);
            boolean isAccess = !isChecked;
            values.put(update.getValue().appId, isAccess);
        }

        endpoint.saveAppsRestrictions(profile, values, new IResponseHandler<List<AppsRestrictionsResponse.AppRestriction>>() {
            // Assigned in onStarted; onSuccess and onFailure both close it, so they depend on
            // onStarted having been called first.
            Utils.ICloseable dialog = null;

            @Override
            public void onStarted() {
                dialog = Utils.showProgressDialog((AppCompatActivity) activity);
            }

            @Override
            public void onSuccess(List<AppsRestrictionsResponse.AppRestriction> response) {
                dialog.close();
                // The caller receives the list from the server response, not the local items with
                // the toggles applied.
                onSaved(response);
            }

            @Override
            public void onFailure(int statusCode, Throwable cause) {
                dialog.close();
                Toast.makeText(activity, cause.getMessage(), Toast.LENGTH_LONG).show();
            }
        });
    }

    /**
     * The list and the loader are swapped so that only one of them is visible at a time.
     */
    private void showLoader() {
        lv.setVisibility(View.GONE);
        wrLoader.setVisibility(View.VISIBLE);
    }

    private void hideLoader() {
        wrLoader.setVisibility(View.GONE);
        lv.setVisibility(View.VISIBLE);
    }

    /**
     * Skipped if the dialog was dismissed while the fetch was running.
     */
    private void buildLv(List<AppsRestrictionsResponse.AppRestriction> data) {
        if (!dismissed) {


            adapter = new UIArrayAdapter<AppsRestrictionsResponse.AppRestriction>(activity, R.layout.z_mgr_app_web_restriction_item,
                    data
            );
            adapter.setProvider(new UIArrayAdapter.UIAdapterProvider<AppsRestrictionsResponse.AppRestriction>() {
                @Override
                public int[] getViewIds(int position, AppsRestrictionsResponse.AppRestriction current, View view) {
                    // doLabel reads views by their index in this array, so 0 is the icon, 1 the
                    // name, 2 and 3 the two state icons and 4 the category text; reordering it
                    // breaks those casts.
                    return new int[]{android.R.id.icon, android.R.id.text1, android.R.id.icon1, android.R.id.icon2, android.R.id.text2};
                }

                @Override
                public void doLabel(int position, UIArrayAdapter.UIViewHolder viewHolder, View rowView, ViewGroup parent, AppsRestrictionsResponse.AppRestriction current, List<AppsRestrictionsResponse.AppRestriction> items) {
                    ImageView icon = (ImageView) viewHolder.getViewById(0);
                    TextView text1 = (TextView) viewHolder.getViewById(1);
                    ImageView icon1 = (ImageView) viewHolder.getViewById(2);
                    ImageView icon2 = (ImageView) viewHolder.getViewById(3);
                    TextView text2 = (TextView) viewHolder.getViewById(4);

                    text2.setVisibility(View.VISIBLE);
                    text1.setText(current.name);
                    text2.setText(current.toCategoryStr());
                    boolean checked = Utils.in(current.access, 1);
                    // a pending, unsaved change shows the toggled state
                    if(updates.containsKey(position)){
                        checked = !checked;
                    }
                    // Only one of the two state icons is shown: icon2 when the row is checked,
                    // icon1 when it is not.
                    if (checked) {
                        icon1.setVisibility(View.GONE);
                        icon2.setVisibility(View.VISIBLE);
                    } else {
                        icon2.setVisibility(View.GONE);
                        icon1.setVisibility(View.VISIBLE);
                    }
                    if (!Utils.isEmptyString(current.iconUrl)) {
                        Utils.loadPic(current.iconUrl, icon, activity);
                    }
                }
            });
            lv.setAdapter(adapter);
            lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    // A tap toggles the position's entry in updates instead of changing the item
                    // itself, so the server data stays as loaded until a save.
                    AppsRestrictionsResponse.AppRestriction cur = adapter.getItem(position);
                    if(updates.containsKey(position)){
                        updates.remove(position);
                    } else {
                        updates.put(position, cur);
                    }
                    // Redraws the rows so that doLabel picks up the changed updates.
                    adapter.notifyDataSetChanged();
                }
            });
        }
    }

    /**
     * Also called by onSaved after a successful save; dismissing triggers the listener, which
     * discards pending toggles.
     */
    @OnClick(R.id.btnCancel)
    void onBtnCancelClicked() {
        if (dlg != null && dlg.isShowing()) {
            dlg.dismiss();
        }
    }
}
