/*
 * Lists a profile's off-time schedules, loads them from the remote endpoint and sends create,
 * edit, delete and enable/disable changes back. load fetches the detail for the bound profile,
 * keeps the response and builds the list adapter over its schedule list; notifyProfileChanged and
 * onSelected decide when to fetch again. Tapping a row or the add button opens a
 * DailyScheduleHolder dialog whose save or delete builds a SetProfileScheduleRuleReq, which
 * onDailyScheduleChanged posts before patching the in-memory list. The response field is the
 * shared state: null means no list is loaded, and replies that arrive while it is null are
 * ignored.
 */
package com.calrilor.safernet.ui.fr;

import android.app.Activity;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.FragmentManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.kyleduo.switchbutton.SwitchButton;
import com.orhanobut.dialogplus.DialogPlus;
import com.orhanobut.dialogplus.ViewHolder;
import com.tapadoo.alerter.Alerter;
import com.calrilor.safernet.R;
import com.calrilor.safernet.SafernetMgrParentControlMemberPanelActivity;
import com.calrilor.safernet.dep.Bind;
import com.calrilor.safernet.dep.DepInjector;
import com.calrilor.safernet.dep.OnClick;
import com.calrilor.safernet.model.ProfileDto;
import com.calrilor.safernet.model.request.SetProfileScheduleRuleReq;
import com.calrilor.safernet.model.response.ProfileDetailResponse;
import com.calrilor.safernet.model.response.ScheduleChangeResponse;
import com.calrilor.safernet.tools.IRemoteEndpoint;
import com.calrilor.safernet.tools.IResponseHandler;
import com.calrilor.safernet.tools.RemoteEndpointFactory;
import com.calrilor.safernet.tools.Utils;
import com.calrilor.safernet.ui.UIArrayAdapter;
import com.calrilor.safernet.ui.comp.BtnToggle;
import com.calrilor.safernet.ui.comp.TimePickerWheelView;

import java.util.List;

public class OffTimeFragment extends ProfileDetailFragment {

    /**
     * Told about the profile detail after each successful schedule change, from onValueUpdated.
     */
    private AccountFragment.IValueListener<ProfileDetailResponse.ProfileDetail> onDetailChangedListener;
    /**
     * Supplies the profile whose detail is fetched and which every rule request targets; it is
     * read at call time, not cached.
     */
    private SafernetMgrParentControlMemberPanelActivity.IValueBinder<ProfileDto> profileDtoBinder;
    @Bind(android.R.id.list)
    ListView lv;
    /**
     * Last successful detail reply. It is null before the first successful load, after a failed
     * one, and after the profile changes while this page is inactive.
     */
    private ProfileDetailResponse response;
    private UIArrayAdapter<ProfileDetailResponse.Schedule> adapter;
    /**
     * The editor dialog last shown; backHandled uses it to close an open editor.
     */
    DialogPlus dlg = null;
    private View mView;

    /**
     * Both bindings are kept in fields rather than in the arguments bundle; setBindings can
     * replace them later.
     */
    public static OffTimeFragment create(SafernetMgrParentControlMemberPanelActivity.IValueBinder<ProfileDto> profileDtoBinder, AccountFragment.IValueListener<ProfileDetailResponse.ProfileDetail> onDetailChangedListener) {
        OffTimeFragment fr = new OffTimeFragment();
        fr.profileDtoBinder = profileDtoBinder;
        fr.onDetailChangedListener = onDetailChangedListener;
        return fr;
    }

    public void setBindings(SafernetMgrParentControlMemberPanelActivity.IValueBinder<ProfileDto> profileDtoBinder, AccountFragment.IValueListener<ProfileDetailResponse.ProfileDetail> onDetailChangedListener) {
        this.profileDtoBinder = profileDtoBinder;
        this.onDetailChangedListener = onDetailChangedListener;
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // A view inflated earlier is returned again, so injection and the list adapter are kept
        // for the fragment's lifetime.
        if (mView != null)
            return mView;
        mView = inflater.inflate(R.layout.z_mgr_fr_off_time_list, container, false);
        // Fills the @Bind fields such as lv and wires the @OnClick methods; lv must be bound
        // before setup runs.
        DepInjector.bind(this, mView);
        return mView;
    }

    @OnClick(fromTouch = false, value = 2131296380)
    void onRuleAddBtnClicked() {
        Utils.log("Header: clicked");
        // Position -1 makes onItemClicked open the editor with no schedule, which puts it in
        // create mode.
        onItemClicked(-1);
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    private void setup() {


        // Needs response and its profileDetail to be present; it is called only after a successful
        // load.
        adapter = new UIArrayAdapter<>(getFragmentActivity(), R.layout.z_mgr_fr_off_time_list_item, response.profileDetail.schedules);
        adapter.setProvider(new UIArrayAdapter.UIAdapterProvider<ProfileDetailResponse.Schedule>() {
            @Override
            public int[] getViewIds(int position, ProfileDetailResponse.Schedule current, View rowView) {
                // doLabel fetches views by index into this array: 0 title, 1 start, 2 end, 3
                // switch, 4 to 10 the seven day buttons, 11 the clickable area.
                return new int[]{
                        android.R.id.title, R.id.txt_schedule_start, R.id.txt_schedule_end, R.id.sb_daily_limit_toggler, R.id.btn_mon, R.id.btn_tue, R.id.btn_wed, R.id.btn_thu, R.id.btn_fri, R.id.btn_sat, R.id.btn_sun, R.id.clicker_daily_schedule
                };
            }

            @Override
            public void doLabel(final int position, UIArrayAdapter.UIViewHolder vh, View rowView, ViewGroup parent, final ProfileDetailResponse.Schedule current, List<ProfileDetailResponse.Schedule> items) {

                TextView title = (TextView) vh.getViewById(0);
                title.setText(current.title);
                TextView start = (TextView) vh.getViewById(1);
                String[] sch = current.getFirstValue();
                start.setText(sch[0]);
                TextView end = (TextView) vh.getViewById(2);
                end.setText(sch[1]);
                final SwitchButton sw = (SwitchButton) vh.getViewById(3);
                // Set without firing the listener, so binding or rebinding a row never sends a
                // request.
                sw.setCheckedImmediatelyNoEvent(current.enabled == 1);
                // Entry i of arr_days belongs to view index i + 4, so the array order must match
                // the button order; the lowercased name is the key for that day's times.
                String[] days = getFragmentActivity().getResources().getStringArray(R.array.arr_days);
                for (int i = 0; i < days.length; i++) {
                    String[] time = current.get(days[i].toLowerCase());
                    BtnToggle btn = (BtnToggle) vh.getViewById(i + 4);
                    // Row day buttons only display state: selected when that day has a time set.
                    btn.setStateChangeableFromTouch(false);
                    boolean on = current.isTimeSet(time);
                    Utils.log(current.id + "," + days[i] + "," + time[0] + "-" + time[1] + "," + on);
                    btn.setSelected(on);
                }

                // setOnCheckedChangeListener keeps a single listener, so each bind replaces the
                // one from the row's previous schedule.
                sw.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                    private boolean val;
                    private boolean checking = false;

                    @Override
                    public void onCheckedChanged(CompoundButton buttonView, final boolean isChecked) {
                        // Wait for the switch to settle, then send its final state once
                        if (!checking) {
                            checking = true;
                            // After 400 ms the switch's current state is read, not isChecked, so
                            // flips inside the window send one request; on, off, on within 400 ms
                            // sends enabled 1 once.
                            sw.postDelayed(new Runnable() {
                                @Override
                                public void run() {


                                    onTogglerStateChanged(sw, current, sw.isChecked(), "");
                                    checking = false;
                                }
                            }, 400);
                        }

                    }
                });
                View clicker = vh.getViewById(11);
                // The clickable area opens the editor for this row, just as an item click on the
                // list does.
                clicker.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        onItemClicked(position);
                    }
                });
            }


        });

        lv.setAdapter(adapter);

        lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                onItemClicked(position);
            }
        });
    }

    /**
     * Dialog content for creating or editing one schedule. setup works on a copy of the schedule;
     * save and delete hand a SetProfileScheduleRuleReq to valueListener and then close through
     * binder, which showDialog assigns.
     */
    public static class DailyScheduleHolder extends AccountFragment.DlgContentHolder {


        /**
         * Returns the schedule being edited, or null when a new one is being created.
         */
        AccountFragment.IValueBinder<ProfileDetailResponse.Schedule> valueBinder;

        /**
         * Receives the finished request; in this fragment it forwards to onDailyScheduleChanged.
         */
        AccountFragment.IValueListener<SetProfileScheduleRuleReq> valueListener;

        AccountFragment.IValueBinder<ProfileDetailResponse.ProfileDetail> valueBinderProfileDetail;

        FragmentManager fm;

        Activity activity;
        @Bind(R.id.tpv_start)
        TimePickerWheelView tpvStart;
        @Bind(R.id.tpv_end)

        TimePickerWheelView tpvEnd;

        @Bind({R.id.btn_mon, R.id.btn_tue, R.id.btn_wed, R.id.btn_thu, R.id.btn_fri, R.id.btn_sat, R.id.btn_sun})
        BtnToggle[] btns;

        DailyScheduleHolder(FragmentManager fm, Activity activity, AccountFragment.IValueBinder<ProfileDetailResponse.ProfileDetail> valueBinderProfileDetail, AccountFragment.IValueBinder<ProfileDetailResponse.Schedule> valueBinder, AccountFragment.IValueListener<SetProfileScheduleRuleReq> valueListener) {
            this.fm = fm;
            this.valueListener = valueListener;
            this.valueBinder = valueBinder;
            this.valueBinderProfileDetail = valueBinderProfileDetail;
            this.activity = activity;
        }

        private void _onPageSelected(int position) {

        }

        /**
         * Returns true, so showDialog always shows this holder and never its reasonForNotReady.
         */
        @Override
        public boolean ready() {

            return true;
        }

        private void _onPageUnselected(int position) {

        }

        @OnClick(value = {R.id.btn_del}, fromTouch = true)
        void onBtnDelClicked() {
            Utils.log("DEL");
            // Type 2 asks for deletion and only the id is filled in. The delete button is hidden
            // in create mode, so a schedule is present here.
            SetProfileScheduleRuleReq req = new SetProfileScheduleRuleReq();
            req.id = valueBinder.getValue().id;
            req.enabled = 0;
            req.type = 2;
            valueListener.onValueChanged(req);
            binder.dismiss();
        }

        @Bind(android.R.id.title)
        EditText title;

        private ProfileDetailResponse.Schedule schedule;

        @OnClick(value = {R.id.btn_save}, fromTouch = true)
        void onBtnSaveClicked() {

            // The title is trimmed, so a blank title keeps the dialog open and shows a toast
            // instead.
            String title = this.title.getText().toString().trim();
            if (Utils.isEmptyString(title)) {
                Toast.makeText(activity, "Please enter Schedule Name!", Toast.LENGTH_LONG).show();
            } else {
                Utils.log("SAVE");
                SetProfileScheduleRuleReq req = new SetProfileScheduleRuleReq();
                req.id = schedule.id;
                req.enabled = schedule.enabled;
                // Type 1 updates an existing schedule and keeps its enabled flag. An empty id, as
                // setup gives a new schedule, switches to type 0 with enabled 0, and the fragment
                // then appends the reply's schedule.
                req.type = 1;
                if (Utils.isEmptyString(req.id)) {
                    req.type = 0;
                    req.enabled = 0;
                }
                // Days come from the toggle states, not from the copy; the two wheels give one
                // start and end shared by all chosen days.
                req.day = getEnabledDayes();
                req.end = this.tpvEnd.getTime();
                req.start = this.tpvStart.getTime();
                req.title = title;
                valueListener.onValueChanged(req);
                binder.dismiss();
            }
        }


        /**
         * Joins the tags of the selected buttons with commas in btns order, then trims the last
         * comma; Mon, Wed and Fri give "mon,wed,fri", and none selected gives an empty string.
         */
        private String getEnabledDayes() {
            String ret = "";
            for (BtnToggle btn : btns) {
                if (btn.isSelected())
                    ret += (btn.getTag()) + ",";
            }
            if (!Utils.isEmptyString(ret))
                ret = ret.substring(0, ret.length() - 1);
            return ret;
        }

        @OnClick(value = {R.id.btn_cancel}, fromTouch = true)
        void onBtnCancelClicked() {
            // Closes the dialog without building a request.
            binder.dismiss();
            Utils.log("CANCEL");
        }

        /**
         * Only deselection acts: that day's time becomes 00:00-00:00 on the editor's copy of the
         * schedule, before any save. Selection changes nothing here, because the saved day list
         * comes from the toggle states.
         */
        private void onToggleStateChanged(BtnToggle btn, boolean enabledOnDay) {
            // The tag is the lowercased day name that setup put on the button.
            String day = (String) btn.getTag();
            if (!enabledOnDay)
                schedule.set(day, new String[]{"00:00", "00:00"});
        }

        private void _onValueChanged(boolean start, float value, boolean dragging) {

        }

        @Override
        protected void inflate() {
            Utils.log("1");
            // Uses context, which showDialog sets before calling this; the view is inflated
            // without a parent.
            this.view = LayoutInflater.from(context).inflate(R.layout.z_mgr_fr_off_time_editor, null, false);
            Utils.log("2");
        }

        @Override
        protected void setup(View container) {
            // Binds against the dialog's holder view, so it must run after the dialog has been
            // created.
            DepInjector.bind(this, container);

            String[] days = activity.getResources().getStringArray(R.array.arr_days);

            // A copy, so edits left unsaved do not reach the schedule the list shows.
            schedule = Utils.copy(valueBinder.getValue());
            // No schedule means create mode: enabled, empty id and title, 23:00-06:00 on mon to
            // fri and 00:00-00:00 on the other days; delete is hidden as there is nothing to
            // remove.
            if (schedule == null) {
                schedule = new ProfileDetailResponse.Schedule();
                schedule.id = "";
                schedule.enabled = 1;
                schedule.title = "";
                String onDays = "mon,tue,wed,thu,fri";
                for (int i = 0; i < days.length; i++) {
                    String day = days[i].toLowerCase();
                    schedule.set(day, new String[]{"00:00", "00:00"});
                }
                for (String day : onDays.split(",")) {
                    schedule.set(day, new String[]{"23:00", "06:00"});
                }
                view.findViewById(R.id.btn_del).setVisibility(View.GONE);
            }


            String[] value = schedule.getFirstValue();
            title.setText(schedule.title);
            // When the first pair is not set, the wheels keep the times they start with.
            if (schedule.isTimeSet(value)) {
                tpvStart.setTime(value[0]);
                tpvEnd.setTime(value[1]);
            }
            // Each button is looked up by the name btn_ plus the lowercased day, so arr_days
            // entries must lowercase to mon to sun; its tag is what getEnabledDayes and
            // onToggleStateChanged read.
            for (int i = 0; i < days.length; i++) {

                String day = days[i].toLowerCase();
                String[] times = schedule.get(day);
                boolean on = schedule.isTimeSet(times);

                int id = activity.getResources().getIdentifier("btn_" + day, "id", activity.getPackageName());
                Utils.log("id:" + id + ", day:" + day + ", val:(" + times[0] + "," + times[1] + ")");
                BtnToggle btn = (BtnToggle) view.findViewById(id);
                btn.setSelected(on);
                btn.setTag(day);
                btn.setStateChangedListener(new BtnToggle.IOnStateChangedListener() {
                    @Override
                    public void onStateChanged(BtnToggle btn, boolean selected) {
                        onToggleStateChanged(btn, selected);
                    }
                });
            }

            for (int i = 0; i < days.length; i++) {

                String day = days[i].toLowerCase();
                String[] times = schedule.get(day);
                boolean on = schedule.isTimeSet(times);

                int id = activity.getResources().getIdentifier("btn_" + day, "id", activity.getPackageName());
                BtnToggle btn = (BtnToggle) view.findViewById(id);
                btn.setSelected(on);
                btn.setTag(day);
                btn.setStateChangedListener(new BtnToggle.IOnStateChangedListener() {
                    @Override
                    public void onStateChanged(BtnToggle btn, boolean selected) {
                        onToggleStateChanged(btn, selected);
                    }
                });
            }

        }

    }

    /**
     * context must be set before inflate; setup gets the holder view only once the dialog exists;
     * binder is set after show, and the holder's buttons use it to close the dialog and hide the
     * keyboard.
     */
    private void showDialog(final AccountFragment.DlgContentHolder holder) {
        holder.context = getFragmentActivity();
        if (holder.ready()) {

            holder.inflate();
            int h = holder.getViewHeight();
            boolean exp = holder.expandable();
            dlg = DialogPlus.newDialog(getActivity())
                    .setCancelable(true)
                    .setExpanded(exp, h)
                    .setContentHolder(new ViewHolder(holder.getView()))
                    .create();
            holder.setup(dlg.getHolderView());
            dlg.show();
            holder.binder = new AccountFragment.IDialogBinder() {
                @Override
                public void dismiss() {
                    dlg.dismiss();
                    Utils.hideVirtualKeyBoard(mView);
                }

                @Override
                public void cancel() {
                    dlg.dismiss();
                    Utils.hideVirtualKeyBoard(mView);
                }
            };
        } else {
            // A holder that is not ready is not shown; its reason appears as a toast.
            Toast.makeText(getActivity(), holder.reasonForNotReady(), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Only a successful response replaces the list. A failure drops response, so the next
     * onSelected fetches again.
     */
    private void load() {
        IRemoteEndpoint endpoint = RemoteEndpointFactory.create(getActivity());
        // The bound profile is read now, so a load after a profile change asks about the new
        // profile.
        ProfileDto profileDto = profileDtoBinder.getBoundValue();
        endpoint.getProfileDetail(profileDto, new IResponseHandler<ProfileDetailResponse>() {

            @Override
            public void onStarted() {

            }

            @Override
            public void onSuccess(ProfileDetailResponse res) {
                if (res != null && res.isSuccessful()) {
                    OffTimeFragment.this.response = res;
                    OffTimeFragment.this.setup();
                } else {
                    // A null or unsuccessful reply goes down the failure path too, so it is logged
                    // and response is cleared.
                    onFailure(0, new Exception(res != null ? res.message : "Empty response"));
                }
            }

            @Override
            public void onFailure(int status, Throwable cause) {
                Utils.log("ERR", cause);
                response = null;
            }
        });
    }

    /**
     * Visible rows are cleared at once so the old profile's schedules are not shown. The active
     * page fetches right away; an inactive one only drops response, so its next onSelected
     * fetches.
     */
    @Override
    public void notifyProfileChanged(boolean active) {
        Utils.log(active + "," + response);
        if (adapter != null) {
            adapter.clear();
            adapter.notifyDataSetChanged();
        }
        if (active) {
            load();
        } else {
            response = null;
        }
    }

    @Override
    public void onSelected() {
        // Fetches only when no list is loaded; a loaded list is kept across selections.
        if (this.response == null)
            this.load();
    }

    /**
     * Shows a success banner, passes the changed detail to the listener and redraws the rows;
     * callers check response is present first.
     */
    private void onValueUpdated() {
        Alerter.create(getActivity())
                .setText("Profile configuration has been updated successfully.")
                .setBackgroundColorRes(R.color.mgr_green_selected)
                .setIcon(R.mipmap.ic_safer_check_w)
                .setTextAppearance(R.style.AlertText)
                .enableSwipeToDismiss()
                .show();
        onDetailChangedListener.onValueChanged(response.profileDetail);

        adapter.notifyDataSetChanged();

    }

    /**
     * schedule is the list item the dialog was opened on, or null for a new one, not the editor's
     * copy, so a successful reply changes the item the list shows.
     */
    private void onDailyScheduleChanged(final SetProfileScheduleRuleReq req, final ProfileDetailResponse.Schedule schedule) {
        Utils.log("REQ-TYPE: " + req.type);
        IRemoteEndpoint endpoint = RemoteEndpointFactory.create(getActivity());
        ProfileDto dto = profileDtoBinder.getBoundValue();
        endpoint.doUpdateProfileRule(dto, req, new IResponseHandler<ScheduleChangeResponse>() {
            @Override
            public void onStarted() {
            }

            @Override
            public void onSuccess(ScheduleChangeResponse res) {
                if (res == null || !res.isSuccessful()) {
                    onFailure(0, new Exception(res != null ? res.message : "Empty response"));
                    return;
                }
                // A profile change meanwhile dropped the list this change was made on.
                if (response == null) {
                    return;
                }
                // Type 2 removes the item, type 1 copies the server's schedule onto it with
                // Utils.fill, and type 0 appends the schedule object the server returned.
                if (req.type == 2) {
                    response.profileDetail.schedules.remove(schedule);
                } else if (req.type == 1) {
                    Utils.fill(res.schedule, schedule);
                } else {
                    response.profileDetail.schedules.add(res.schedule);
                }
                onValueUpdated();
            }

            @Override
            public void onFailure(int status, Throwable cause) {
                // A failure only shows its message; the list stays as it was and the dialog is
                // already closed.
                Toast.makeText(getActivity(), cause.getMessage(), Toast.LENGTH_LONG).show();
            }
        });


    }

    /**
     * Sends the schedule with its new enabled flag, its id, title and day list through
     * doSetProfileRule, separate from the editor's doUpdateProfileRule path.
     */
    private void onTogglerStateChanged(final SwitchButton sb, final ProfileDetailResponse.Schedule schedule, final boolean checked, String defaultTitle) {
        IRemoteEndpoint endpoint = RemoteEndpointFactory.create(getActivity());
        SetProfileScheduleRuleReq req = new SetProfileScheduleRuleReq();
        req.title = schedule != null ? schedule.title : defaultTitle;
        req.enabled = checked ? 1 : 0;
        req.id = schedule.id;
        req.day = schedule.getEnabledDayes();
        endpoint.doSetProfileRule(profileDtoBinder.getBoundValue(), req, new IResponseHandler<ScheduleChangeResponse>() {
            @Override
            public void onStarted() {
            }

            @Override
            public void onSuccess(ScheduleChangeResponse res) {
                // A profile change meanwhile dropped the list this change was made on.
                if (response == null) {
                    return;
                }
                // With no schedule, a new list item is filled from the reply and appended;
                // otherwise the existing item takes the reply's values.
                if (schedule == null) {
                    ProfileDetailResponse.Schedule schItem = new ProfileDetailResponse.Schedule();
                    Utils.fill(res.schedule, schItem);
                    response.profileDetail.schedules.add(schItem);
                } else
                    Utils.fill(res.schedule, schedule);
                onValueUpdated();
            }

            @Override
            public void onFailure(int status, Throwable cause) {
                // The switch goes back without firing its listener, so undoing it sends no second
                // request.
                sb.setCheckedNoEvent(!checked);
                Toast.makeText(getActivity(), cause.getMessage(), Toast.LENGTH_LONG).show();
            }
        });
    }

    private void onItemClicked(final int position) {
        Utils.log("Position :  " + position);
        ProfileDetailResponse.Schedule opened = null;
        if (position > -1) {
            // -1 from the add button leaves opened null; any other position takes the adapter's
            // item.
            opened = adapter.getItem(position);
        }
        final ProfileDetailResponse.Schedule schedule = opened;
        showDialog(new DailyScheduleHolder(getFragmentManager(), getFragmentActivity(), new AccountFragment.IValueBinder<ProfileDetailResponse.ProfileDetail>() {
            @Override
            public ProfileDetailResponse.ProfileDetail getValue() {
                // Gives null while no detail is loaded.
                return response != null ? response.profileDetail : null;
            }
        }, new AccountFragment.IValueBinder<ProfileDetailResponse.Schedule>() {
            @Override
            public ProfileDetailResponse.Schedule getValue() {
                return schedule;
            }
        }, new AccountFragment.IValueListener<SetProfileScheduleRuleReq>() {
            @Override
            public void onValueChanged(SetProfileScheduleRuleReq value) {
                onDailyScheduleChanged(value, schedule);
            }
        }));
    }


    @Override
    public boolean backHandled() {
        if (null != dlg && dlg.isShowing()) {
            dlg.dismiss();
            return true;
        } else
            return false;
    }
}
