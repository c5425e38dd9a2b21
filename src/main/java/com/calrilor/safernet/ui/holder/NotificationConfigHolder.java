/*
 * Shows a dialog in which a parent decides whether notifications arrive at all and which content
 * categories stay silent. hold must run first, since show uses the activity and inflated view it
 * stores. show opens the dialog, binds the views and calls setup, which fetches the silenced
 * category ids; a successful reply drives buildLv, which merges them with the role's categories
 * and the shared age-range data into the list. Saving sends the switch-off category ids and the
 * silent flag, then reports a NotificationConfig to the listener and closes the dialog.
 */
package com.calrilor.safernet.ui.holder;

import android.app.Activity;
import android.support.v7.app.AppCompatActivity;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.kyleduo.switchbutton.SwitchButton;
import com.orhanobut.dialogplus.DialogPlus;
import com.orhanobut.dialogplus.OnDismissListener;
import com.orhanobut.dialogplus.ViewHolder;
import com.calrilor.safernet.R;
import com.calrilor.safernet.dep.Bind;
import com.calrilor.safernet.dep.DepInjector;
import com.calrilor.safernet.dep.OnClick;
import com.calrilor.safernet.model.ProfileDto;
import com.calrilor.safernet.model.response.AgeRangeFilterResponse;
import com.calrilor.safernet.model.response.ProfileDetailResponse;
import com.calrilor.safernet.model.response.SilentNotificationConfigResponse;
import com.calrilor.safernet.tools.IRemoteEndpoint;
import com.calrilor.safernet.tools.IResponseHandler;
import com.calrilor.safernet.tools.RemoteEndpointFactory;
import com.calrilor.safernet.tools.Space;
import com.calrilor.safernet.tools.Utils;
import com.calrilor.safernet.ui.UIArrayAdapter;
import com.calrilor.safernet.ui.fr.AccountFragment;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

public class NotificationConfigHolder {

    /**
     * Result passed to onSavedListener: silent is true when the master switch is off, and catIds
     * holds the categories whose rows were deselected.
     */
    public static class NotificationConfig {
        public boolean silent;
        public List<Long> catIds;
    }

    @Bind(R.id.sb_receive_notifications)
    SwitchButton sbReceiveNotifications;

    @Bind(R.id.wr_loader)
    View wrLoader;

    private View mView;
    private Activity activity;
    private DialogPlus dlg;
    private AccountFragment.IValueBinder<ProfileDto> profileDtoIValueBinder;
    private AccountFragment.IValueListener<NotificationConfig> onSavedListener;
    private AccountFragment.IValueBinder<ProfileDetailResponse.ProfileDetail> profileDetailIValueBinder;

    /**
     * Starts true, goes false once the dialog shows and true again on dismiss; buildLv checks it
     * so a reply that arrives after closing leaves the views alone.
     */
    private boolean dismissed = true;

    @Bind(android.R.id.list)
    ListView lv;

    /**
     * Silenced ids from the last server reply; buildLv sets it before createData reads it to
     * deselect rows.
     */
    private List<Long> catIds;

    /**
     * Inflates the content once; later show calls reuse the same view.
     */
    public void hold(Activity activity) {
        this.activity = activity;
        mView = activity.getLayoutInflater().inflate(R.layout.z_mgr_notification_holder, null);
    }

    public void show(AccountFragment.IValueBinder<ProfileDto> profileDtoIValueBinder,
                     AccountFragment.IValueBinder<ProfileDetailResponse.ProfileDetail> profileDetailIValueBinder,
                     AccountFragment.IValueListener<NotificationConfig> onSavedListener) {
        this.profileDtoIValueBinder = profileDtoIValueBinder;
        this.onSavedListener = onSavedListener;
        this.profileDetailIValueBinder = profileDetailIValueBinder;

        // Dropping the adapter hides the previous rows, and save stays ignored until the new reply
        // has been built.
        adapter = null;
        if (lv != null) {
            lv.setAdapter(null);
        }

        View root = activity.findViewById(R.id.top_level_root);
        // Dialog height is 80% of the root view, for example 1000 px gives 800; with no root, or
        // one not yet laid out, it stays 0.
        int h = 0;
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
                        dismissed = true;
                    }
                })
                .create();
        dlg.show();
        dismissed = false;
        // Binding has to come before setup, which uses the switch and list right away.
        DepInjector.bind(this, mView);

        setup();
    }

    /**
     * Resets the master switch to off and enabled without firing its listener, so the previous
     * dialog's state does not carry over while loading.
     */
    private void setup() {
        sbReceiveNotifications.setCheckedNoEvent(false);
        sbReceiveNotifications.setEnabled(true);
        ProfileDto profile = profileDtoIValueBinder.getValue();

        IRemoteEndpoint endpoint = RemoteEndpointFactory.create(activity);
        endpoint.getUnnotifiedCategories(profile, new IResponseHandler<SilentNotificationConfigResponse>() {
            @Override
            public void onStarted() {
                showLoader();
            }

            @Override
            public void onSuccess(SilentNotificationConfigResponse response) {
                buildLv(response);
                hideLoader();
            }

            @Override
            public void onFailure(int status, Throwable cause) {
                hideLoader();
                Toast.makeText(activity, cause.getMessage(), Toast.LENGTH_LONG).show();
            }
        });


        // Flipping the master switch only redraws the rows, which then show all off while silent
        // or each category's own choice otherwise.
        sbReceiveNotifications.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                _onSbReceiveNotificationsCheckedChanged(isChecked);
            }
        });
    }

    private void _onSbReceiveNotificationsCheckedChanged(boolean isChecked) {
        if (adapter != null) adapter.notifyDataSetChanged();
    }

    /**
     * Null until buildLv runs; save treats null as not yet loaded.
     */
    UIArrayAdapter<AgeRangeFilterResponse.Category> adapter;

    @OnClick(value = R.id.btn_save, fromTouch = true)
    void onBtnSaveClicked() {
        // Nothing is sent while the list is still loading.
        if (adapter == null) return;
        // Only deselected rows are sent, so categories not listed here, such as those with ok
        // access, are never included. Each id string is parsed with Long.valueOf, so a non-numeric
        // id throws NumberFormatException.
        final List<Long> unnotifiedCategories = new LinkedList<>();

        for (AgeRangeFilterResponse.Category cat : adapter.getData()) {
            if (!cat.selected) {
                unnotifiedCategories.add(Long.valueOf(cat.id));
            }
        }

        IRemoteEndpoint endpoint = RemoteEndpointFactory.create(activity);
        endpoint.setUnnotifiedCategories(profileDtoIValueBinder.getValue(), !sbReceiveNotifications.isChecked(),
                unnotifiedCategories, new IResponseHandler<Void>() {
                    // Created in onStarted; onSuccess and onFailure close it and so rely on
                    // onStarted having run first.
                    Utils.ICloseable dialog = null;

                    @Override
                    public void onStarted() {
                        dialog = Utils.showProgressDialog((AppCompatActivity) activity);
                    }

                    @Override
                    public void onSuccess(Void aVoid) {
                        dialog.close();
                        onSaved(unnotifiedCategories);
                    }

                    @Override
                    public void onFailure(int status, Throwable cause) {
                        dialog.close();
                        Toast.makeText(activity, cause.getMessage(), Toast.LENGTH_LONG).show();
                    }
                });
    }

    /**
     * The silent flag is read from the switch again when the reply arrives, then the dialog is
     * closed as on cancel.
     */
    private void onSaved(List<Long> unnotifiedCategories) {
        NotificationConfig cfg = new NotificationConfig();
        cfg.catIds = unnotifiedCategories;
        cfg.silent = isSilentEnabled();
        onSavedListener.onValueChanged(cfg);
        onBtnCancelClicked();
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
     * Set true by createData when any listed category can still be toggled; buildLv uses it to
     * enable the master switch.
     */
    private boolean globalCfgEnabled = false;


    private boolean isSilentEnabled() {
      return  !sbReceiveNotifications.isChecked();
    }

    private void buildLv(SilentNotificationConfigResponse data) {
        if (dismissed) {
            return;
        }
        // A silent reply turns the master switch off, without firing its listener.
        sbReceiveNotifications.setCheckedNoEvent(!data.silent);

        this.catIds = data.catIds;

        List<AgeRangeFilterResponse.Category> adapterData = createData();

        // The master switch is enabled only when at least one row is toggleable.
        sbReceiveNotifications.setEnabled(globalCfgEnabled);

        adapter = new UIArrayAdapter<AgeRangeFilterResponse.Category>(
                activity, R.layout.z_mgr_app_web_notification_item,
                adapterData);

        adapter.setProvider(new UIArrayAdapter.UIAdapterProvider<AgeRangeFilterResponse.Category>() {
            @Override
            public int[] getViewIds(int position, AgeRangeFilterResponse.Category
                    current, View rowView) {

                // The order of these ids sets the indices 0, 1 and 2 that doLabel passes to
                // getViewById.
                return new int[]{
                        android.R.id.icon,
                        android.R.id.text1,
                        R.id.sb_receive_notifications
                };
            }

            @Override
            public void doLabel(final int position, UIArrayAdapter.UIViewHolder vh, View rowView,
                                ViewGroup parent, AgeRangeFilterResponse.Category current, List<AgeRangeFilterResponse.Category> items) {
                ImageView iv = vh.getViewById(0);
                iv.setVisibility(View.GONE);

                TextView title = vh.getViewById(1);
                title.setText(current.title);

                final SwitchButton sb = vh.getViewById(2);
                // Permanently blocked rows are disabled and shown on. Other rows show off while
                // silent, otherwise their selected value.
                if (!Utils.in(current.access, "BLOCKED_PERMANENTLY")) {
                    sb.setEnabled(true);
                    if (isSilentEnabled()) {
                        sb.setCheckedNoEvent(false);
                    } else {
                        sb.setCheckedNoEvent(current.selected);
                    }
                    // Outside silent mode a change flips the row's selected flag, which relies on
                    // switch and model staying in step; in silent mode the switch is set back to
                    // the opposite of the new state.
                    sb.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                        @Override
                        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {

                            if (!isSilentEnabled()) {
                                AgeRangeFilterResponse.Category cur = adapter.getItem(position);
                                cur.selected = !cur.selected;
                            } else {
                                sb.setChecked(!isChecked);
                            }
                        }
                    });
                } else {
                    sb.setEnabled(false);
                    sb.setCheckedNoEvent(true);
                }
            }
        });
        lv.setAdapter(adapter);
        // Tapping a row toggles it the same way, except while silent or when the category is
        // permanently blocked.
        lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                if (!isSilentEnabled()) {
                    AgeRangeFilterResponse.Category cur = adapter.getItem(position);
                    if (!Utils.in(cur.access, "BLOCKED_PERMANENTLY")) {
                        cur.selected = !cur.selected;
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        });
    }

    /**
     * Maps the role's categories by id, then takes the age range whose id matches the role id and
     * copies its categories.
     */
    private List<AgeRangeFilterResponse.Category> createData() {
        final Map<String, ProfileDetailResponse.Category> cats = new HashMap<>();

        for (ProfileDetailResponse.Category cat : profileDetailIValueBinder.getValue().role.categories) {
            cats.put(cat.id, cat);
        }

        final String roleId = profileDetailIValueBinder.getValue().role.roleId;


        AgeRangeFilterResponse.Range range = Utils.findFirst(Space.storage.ageRangeFilterResponse.ranges,
                new Utils.IFilter<AgeRangeFilterResponse.Range>() {
                    @Override
                    public boolean accept(AgeRangeFilterResponse.Range item) {
                        return Utils.in(roleId, item.id);
                    }
                });


        List<AgeRangeFilterResponse.Category> retval = range.categories;

        // deep copy so the shared storage entries are not modified
        Gson g = new Gson();
        String json = g.toJson(retval);
        retval = g.fromJson(json,
                new TypeToken<ArrayList<AgeRangeFilterResponse.Category>>() {
                }.getType());

        retval = Utils.filter(retval, new Utils.IFilter<AgeRangeFilterResponse.Category>() {
            @Override
            public boolean accept(AgeRangeFilterResponse.Category item) {
                // Access, title and description come from the role's category when one has the
                // same id.
                ProfileDetailResponse.Category c = cats.get(item.id);
                if (c != null) {
                    item.access = c.access;
                    item.title = c.title;
                    item.description = c.description;
                }

                // Rows start selected; a row without ok access whose id is in catIds is
                // deselected, for example id "12" with catIds [12] gives selected false.
                item.selected = true;
                if (!Utils.in(item.access, "ok", "OK", "Ok")) {
                    for (Long catId : catIds) {
                        if (Long.valueOf(item.id).equals(catId)) {
                            item.selected = false;
                            break;
                        }
                    }
                }

                // Only categories without ok access, in any of the three spellings, are kept in
                // the list.
                boolean keep = !Utils.in(item.access, "ok", "OK", "Ok");
                if (keep && !Utils.in(item.access, "BLOCKED_PERMANENTLY")) {
                    globalCfgEnabled = true;
                }
                if (Utils.in(item.access, "blocked", "BLOCKED")) {
                    item.sort = 1;
                } else {
                    item.sort = 0;
                }
                return keep;
            }
        });
        // false sorts before true, so silenced categories come first; Collections.sort is stable,
        // so each group keeps the range's order.
        Collections.sort(retval, new Comparator<AgeRangeFilterResponse.Category>() {
            @Override
            public int compare(AgeRangeFilterResponse.Category o1, AgeRangeFilterResponse.Category o2) {
                return Boolean.compare(o1.selected, o2.selected);
            }
        });
        return retval;
    }

    /**
     * Does nothing when no dialog exists or it is already closed, so save can call it too.
     */
    @OnClick(R.id.btn_cancel)
    void onBtnCancelClicked() {
        if (dlg != null && dlg.isShowing()) {
            dlg.dismiss();
        }
    }

}
