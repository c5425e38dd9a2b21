/*
 * Shows and edits one managed profile's account settings: internet on/off, daily usage limit,
 * timezone, age-range filter, off-time schedules, allow/block lists, blocked apps and silent
 * notification categories. When the page is selected, startLoading queues a loader that fetches
 * the profile detail, the allow/block list and the age ranges, then the silent categories, and
 * drawUi writes the results into views that are inflated once. Each settings row opens a
 * DialogPlus dialog through showDialog, often after a Utils.checkPlan confirmation. On success, an
 * edit patches the cached `response` and the bound ProfileDto, redraws, and calls onValueUpdated.
 * notifyProfileChanged clears `response`, and several callbacks check it, or compare the profile
 * ids, so that replies arriving late are dropped.
 */
package com.calrilor.safernet.ui.fr;

import android.animation.ObjectAnimator;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.widget.NestedScrollView;
import android.util.Pair;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.google.gson.Gson;
import com.kyleduo.switchbutton.SwitchButton;
import com.orhanobut.dialogplus.DialogPlus;
import com.orhanobut.dialogplus.ViewHolder;
import com.tapadoo.alerter.Alerter;
import com.calrilor.safernet.MgrAddMemberActivity;
import com.calrilor.safernet.R;
import com.calrilor.safernet.SafernetMgrParentControlMemberPanelActivity;
import com.calrilor.safernet.dep.Bind;
import com.calrilor.safernet.dep.DepInjector;
import com.calrilor.safernet.dep.OnClick;
import com.calrilor.safernet.model.ProfileDto;
import com.calrilor.safernet.model.request.SetProfileScheduleRuleReq;
import com.calrilor.safernet.model.response.AgeRangeFilterResponse;
import com.calrilor.safernet.model.response.ApiBaseResponse;
import com.calrilor.safernet.model.response.AppsRestrictionsResponse;
import com.calrilor.safernet.model.response.LoginResponse;
import com.calrilor.safernet.model.response.ProfileDetailResponse;
import com.calrilor.safernet.model.response.ProfileDetailResponse.ProfileDetail;
import com.calrilor.safernet.model.response.ProfileDetailResponse.Role;
import com.calrilor.safernet.model.response.ProfileDetailResponse.Schedule;
import com.calrilor.safernet.model.response.ProfileWhilteListResponse;
import com.calrilor.safernet.model.response.ScheduleChangeResponse;
import com.calrilor.safernet.model.response.SilentCatsAndAppBlockedResponse;
import com.calrilor.safernet.model.response.TimezoneListResponse;
import com.calrilor.safernet.tools.IRemoteEndpoint;
import com.calrilor.safernet.tools.IResponseHandler;
import com.calrilor.safernet.tools.RemoteEndpointFactory;
import com.calrilor.safernet.tools.Space;
import com.calrilor.safernet.tools.Utils;
import com.calrilor.safernet.ui.UIArrayAdapter;
import com.calrilor.safernet.ui.comp.TimePickerWheelView;
import com.calrilor.safernet.ui.comp.UIRecyclerListView;
import com.calrilor.safernet.ui.holder.AppWebRestrictionHolder;
import com.calrilor.safernet.ui.holder.CustomizeAgeFilterHolder;
import com.calrilor.safernet.ui.holder.MdmControllerHolder;
import com.calrilor.safernet.ui.holder.NotificationConfigHolder;
import com.calrilor.safernet.ui.holder.WhiteBlackListHolder;

import in.srain.cube.views.ptr.PtrDefaultHandler2;
import in.srain.cube.views.ptr.PtrFrameLayout;
import in.srain.cube.views.ptr.PtrUIHandlerHook;
import in.srain.cube.views.ptr.header.MaterialHeader;
import in.srain.cube.views.ptr.indicator.PtrIndicator;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.cachapa.expandablelayout.ExpandableLayout;

/**
 * Overrides onSelected, notifyProfileChanged and backHandled from ProfileDetailFragment, which the
 * hosting panel calls to drive loading and back handling.
 */
public class AccountFragment extends ProfileDetailFragment {
    private SwitchButton sbInet;
    private ExpandableLayout wrOfftimeList;
    private View mView;
    private UIRecyclerListView lvOfftimeSchedules;
    private ImageView imgOfftimeArrow;
    private TextView txtTimezone;
    private TextView txtCurrentDailyHourLimit, txtFilterLevel, txtAllowed, txtBlocked, txtAppsBlocked, txtSilentCats;
    private Schedule shDailyTime, shBedTime;
    /**
     * Built by setupOfftimeSchedules directly over the detail's schedules list, so adding to or
     * removing from that list shows up once the list view is told the data changed.
     */
    private UIArrayAdapter<Schedule> adapter;
    private IValueListener<ProfileDetail> onDetailChangedListener;
    /**
     * The profile detail drawn last. It is null while loading and after a profile change, and
     * handlers test it before patching fields or treating a reply as current.
     */
    private ProfileDetailResponse response;
    /**
     * Filled by reloadWhiteList from ProfileWhilteListResponse.split: index 0 holds items whose
     * action is "allow", index 1 those whose action is "block". It stays null until the first
     * successful reply, and it is handed to WhiteBlackListHolder through a binder.
     */
    private List<ProfileWhilteListResponse.WhiteListItem>[] whiteListItems;
    AppWebRestrictionHolder appWebRestrictionHolder = null;

    PtrFrameLayout refresher;
    WhiteBlackListHolder whiteBlackListHolder = null;
    NotificationConfigHolder notifConfigHolder;
    private View btnAddSchedule = null;

    /**
     * Supplied only by create. It returns the ProfileDto currently selected in the panel, which
     * the edit callbacks compare against the DTO they captured when the request was sent.
     */
    private SafernetMgrParentControlMemberPanelActivity.IValueBinder<ProfileDto> profileDtoBinder;
    /**
     * Set by onSelected before loading and cleared by the age-range failure or the silent-category
     * callbacks. While it is true, a pull to refresh does not start another load.
     */
    private boolean firstLoad = false;
    private CustomizeAgeFilterHolder customizeAgeFilterHolder = null;
    private MdmControllerHolder mdmControllerHolder;

    /**
     * Stores both callbacks directly in fields. They must be present before onCreateView runs,
     * because the view setup, the loaders and onValueUpdated call through them.
     */
    public static AccountFragment create(
            SafernetMgrParentControlMemberPanelActivity.IValueBinder<ProfileDto> profileDtoBinder,
            IValueListener<ProfileDetail> onDetailChangedListener) {
        // The fragment is created with its no-argument constructor, and nothing is placed in its
        // arguments bundle.
        AccountFragment fr = new AccountFragment();
        fr.profileDtoBinder = profileDtoBinder;
        fr.onDetailChangedListener = onDetailChangedListener;
        return fr;
    }

    public boolean ready() {
        // True only after drawUi has stored a response that carries a detail.
        return response != null && response.profileDetail != null;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        Utils.log("RESULT: " + resultCode + "," + resultCode + ",");

        if (resultCode == Activity.RESULT_OK) {
            // 222 matches the edit-profile launch and REQUEST_CODE_ENABLE_ADMIN the MDM launch in enableMdm.
            if (requestCode == 222) {
                if (data.hasExtra("profile-deleted")) {
                    data.getStringExtra("profileId");
                } else {
                    // The returned level is 1-based: level 1 selects the first entry of
                    // arr_filter_level, and level 3 selects index 2.
                    int filterLevel = data.getIntExtra("filter-level", -1);
                    final String filterLevelStr = getFragmentActivity()
                            .getResources()
                            .getStringArray(R.array.arr_filter_level)[filterLevel - 1];
                    txtFilterLevel.setText(filterLevelStr);
                    // Title and avatar are copied into the cached detail because
                    // onBtnEditProfileClicked serializes that detail for the next edit launch.
                    if (response != null && response.profileDetail != null) {
                        response.profileDetail.avatar = data.getStringExtra("avatar-url");
                        response.profileDetail.title = data.getStringExtra("title");
                    }
                }
            }
            else if (requestCode == MdmControllerHolder.REQUEST_CODE_ENABLE_ADMIN) {
                // After the device-admin screen returns OK, the MDM panel is shown again so its
                // state can be read afresh.
                onMdmControlClicked();
            }
        }
    }

    private void onBtnEditProfileClicked() {
        if (response != null && response.profileDetail != null) {
            Intent intent = new Intent(getFragmentActivity(), MgrAddMemberActivity.class);
            // The whole detail travels as JSON under the "profile" extra. The request is started
            // from the activity with code 222, so the result reaches this fragment's
            // onActivityResult only if the activity passes it on.
            intent.putExtra("profile", new Gson().toJson(response.profileDetail));
            getFragmentActivity().startActivityForResult(intent, 222);
        } else {
            // Reached before the first detail has loaded, or while a reload is in progress.
            Toast.makeText(getFragmentActivity(), "Data loading", Toast.LENGTH_LONG).show();
        }
    }

    @Override
    @Nullable
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // view is inflated once and reused
        if (mView != null) {
            return mView;
        }

        mView = inflater.inflate(R.layout.z_mgr_fr_account_details, container, false);

        refresher = (PtrFrameLayout) mView.findViewById(R.id.refresher);
        // Must run after `refresher` is found, because setupRefresher configures that view.
        setupRefresher();

        txtAppsBlocked = (TextView) mView.findViewById(R.id.txt_apps_restricted);
        txtSilentCats = (TextView) mView.findViewById(R.id.txt_silent_cat_names);

        txtCurrentDailyHourLimit = (TextView) mView.findViewById(R.id.txt_daily_time_limit);
        txtFilterLevel = (TextView) mView.findViewById(R.id.txt_filter_level);
        txtAllowed = (TextView) mView.findViewById(R.id.txt_white_listed);
        txtBlocked = (TextView) mView.findViewById(R.id.txt_black_listed);
        txtTimezone = (TextView) mView.findViewById(R.id.txt_timezone);

        sbInet = (SwitchButton) mView.findViewById(R.id.sb_inet_toggler);
        // Starts unchecked without firing the listener, so no request is sent. drawUi later sets
        // the real state the same way.
        sbInet.setCheckedImmediatelyNoEvent(false);
        sbInet.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(final CompoundButton buttonView, final boolean isChecked) {
                // Every user toggle goes through the plan check in doInetChanged before any
                // request is made.
                doInetChanged(sbInet, isChecked);
            }
        });

        // off time list expand/collapse
        View offtimeClicker = mView.findViewById(R.id.wr_off_time);
        offtimeClicker.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                goToOfftimeList();
            }
        });

        // lv
        lvOfftimeSchedules = (UIRecyclerListView) mView.findViewById(R.id.lv_offtime_schedules);

        btnAddSchedule = mView.findViewById(R.id.btn_add_offtime);
        btnAddSchedule.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Position -1 with a null schedule means a new schedule. onDailyScheduleChanged
                // uses the -1 to refresh the whole list instead of a single row.
                _onOfftimeScheduleClicked(-1, null);
            }
        });

        // With checkFreemium true, a tap first runs the plan check for the named feature and only
        // then opens the dialog. The listener receives the unlimited flag and the hours as a
        // double.
        initToggler(R.id.clicker_daily_time_limit, true, "Daily Usage Time", new DailyTimeLimitHolder(new IValueListener<Pair<Boolean, Double>>() {
            @Override
            public void onValueChanged(Pair<Boolean, Double> value) {
                onDailyTimeLimitChanged(value.first, value.second);
            }
        }, new IValueBinder<ProfileDetail>() {
            @Override
            public ProfileDetail getValue() {
                return response != null ? response.profileDetail : null;
            }
        }));

        // The two-argument initToggler passes checkFreemium false, so the timezone dialog opens
        // without a plan check.
        initToggler(R.id.clicker_timezone, new TimezoneContentHolder(new IValueListener<TimezoneListResponse.Timezone>() {
            @Override
            public void onValueChanged(TimezoneListResponse.Timezone value) {
                onTimezoneChanged(value);
            }
        }, new IValueBinder<ProfileDetail>() {
            @Override
            public ProfileDetail getValue() {
                return response == null ? null : response.profileDetail;
            }
        }));


        // The DTO binder lets FilterLevelHolder narrow the range list for admin profiles. The
        // listener receives the range's full-list position together with the range.
        initToggler(R.id.clicker_filter_level, true, "Profile Age Range Filter",
                new FilterLevelHolder(new IValueBinder<ProfileDto>() {
                    @Override
                    public ProfileDto getValue() {
                        return profileDtoBinder.getBoundValue();
                    }
                }, new IValueListener<Pair<Integer, AgeRangeFilterResponse.Range>>() {
                    @Override
                    public void onValueChanged(Pair<Integer, AgeRangeFilterResponse.Range> value) {
                        onFilterLevelChanged(value);
                    }
                }));


        mView.findViewById(R.id.btn_filter_customize)
                .setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        onBtnFilterCustomizeClicked();
                    }
                });

        mView.findViewById(R.id.clicker_app_restriction)
                .setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        onAppWebRestrictionClicked();
                    }
                });

        mView.findViewById(R.id.clicker_notification_config)
                .setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        onNotificationConfigurationClicked();
                    }
                });


        initToggler(R.id.clicker_wlist, true, "Allowed/Blocked Websites",
                whiteBlackListHolder = new WhiteBlackListHolder(getFragmentManager(), new IValueListener<Pair<Boolean, ProfileWhilteListResponse.WhiteListItem>>() {

                    @Override
                    public void onValueChanged(Pair<Boolean, ProfileWhilteListResponse.WhiteListItem> value) {
                        onValueUpdated();
                        reloadWhiteList();
                    }
                }, profileDtoBinder, new SafernetMgrParentControlMemberPanelActivity.IValueBinder<List<ProfileWhilteListResponse.WhiteListItem>[]>() {
                    @Override
                    public List<ProfileWhilteListResponse.WhiteListItem>[] getBoundValue() {
                        return whiteListItems;
                    }
                }));


        View mdmClicker = mView.findViewById(R.id.clicker_mdm);
        mdmClicker.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onMdmControlClicked();
            }
        });

        // Picks up a loader queued by startLoading before the fragment was attached, 200 ms after
        // the first inflation. Setting the field to null stops this runnable from starting the
        // same loader twice.
        mView.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (initLoader != null) {
                    initLoader.load();
                    initLoader = null;
                }
            }
        }, 200);

        final NestedScrollView sp = (NestedScrollView) mView.findViewById(R.id.page_scroller);
        if (sp != null) {
            // tracks whether a finger is down, so only user-driven scrolls collapse the slider
            final Map<String, Boolean> touches = new HashMap<>();
            sp.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    if (event.getAction() == MotionEvent.ACTION_UP ||
                            event.getAction() == MotionEvent.ACTION_CANCEL) {
                        touches.clear();
                    } else {
                        // Any event other than up or cancel marks a finger as down. The "t" key is
                        // only a flag, and an empty map means no touch.
                        touches.put("t", true);
                    }
                    // Returning false leaves the touch to NestedScrollView, so scrolling itself is
                    // not affected.
                    return false;
                }
            });

            sp.setOnScrollChangeListener(new NestedScrollView.OnScrollChangeListener() {
                @Override
                public void onScrollChange(NestedScrollView v, int scrollX, int scrollY, int oldScrollX, int oldScrollY) {
                    // Collapses the activity's slider only when the vertical offset changed while
                    // a finger was down. A fling that continues after ACTION_UP has already
                    // cleared the map, so it does not collapse the slider.
                    if (scrollY != oldScrollY && !touches.isEmpty()) {
                        tryToCollapse();
                    }
                }
            });
        }

        return mView;
    }

    private void onMdmControlClicked() {
        // The holder is created once and reused on later taps. Its listener is handed the Intent
        // to launch.
        if (mdmControllerHolder == null) {
            mdmControllerHolder = new MdmControllerHolder(getFragmentActivity());
        }
        mdmControllerHolder.show(new IValueListener<Intent>() {
            @Override
            public void onValueChanged(Intent value) {
                enableMdm(value);
            }
        });
    }

    private void enableMdm(Intent intent) {
        // The panel is hidden before the admin screen starts. An OK result with
        // REQUEST_CODE_ENABLE_ADMIN comes back through onActivityResult, which reopens the panel.
        mdmControllerHolder.hide();
        getFragmentActivity().startActivityForResult(intent, MdmControllerHolder.REQUEST_CODE_ENABLE_ADMIN);
    }

    private void tryToCollapse() {
        // The slider belongs to the hosting activity and is looked up there by id. The instanceof
        // test also covers a missing view, because findViewById then returns null.
        View v = getFragmentActivity().findViewById(R.id.slider);
        if (v instanceof ExpandableLayout) {
            ExpandableLayout slider = (ExpandableLayout) v;
            if (slider.isExpanded()) {
                slider.collapse(true);
            }
        }
    }

    private void onNotificationConfigurationClicked() {
        // Both values are required: the dialog reads the cached detail, and
        // drawSilentCatsAndAppsBlocked takes category titles from the stored age ranges.
        if (response == null || Space.storage.ageRangeFilterResponse == null || Space.storage.ageRangeFilterResponse.ranges == null) {
            Toast.makeText(getFragmentActivity(), "Waiting for data...", Toast.LENGTH_LONG).show();
        } else {
            if (notifConfigHolder == null) {
                // hold is called only once, with the first activity, when the holder is created.
                notifConfigHolder = new NotificationConfigHolder();
                notifConfigHolder.hold(getFragmentActivity());
            }
            notifConfigHolder.show(new IValueBinder<ProfileDto>() {
                @Override
                public ProfileDto getValue() {
                    return profileDtoBinder.getBoundValue();
                }
            }, new IValueBinder<ProfileDetail>() {
                @Override
                public ProfileDetail getValue() {
                    return response.profileDetail;
                }
            }, new IValueListener<NotificationConfigHolder.NotificationConfig>() {
                @Override
                public void onValueChanged(NotificationConfigHolder.NotificationConfig value) {
                    onValueUpdated();
                    onSilentNotifSaved(value);
                }
            });
        }
    }

    private void onSilentNotifSaved(NotificationConfigHolder.NotificationConfig value) {
        // Only the silent fields are set, so drawSilentCatsAndAppsBlocked skips the blocked-apps
        // text, whose list is null.
        SilentCatsAndAppBlockedResponse res = new SilentCatsAndAppBlockedResponse();
        res.silentCatIds = value.catIds;
        res.silent = value.silent;
        drawSilentCatsAndAppsBlocked(res);
    }

    /**
     * Body of the app restriction action, run only after Utils.checkPlan confirms in
     * onAppWebRestrictionClicked.
     */
    private void _onAppWebRestrictionClicked() {

        if (appWebRestrictionHolder == null) {
            appWebRestrictionHolder = new AppWebRestrictionHolder();
            appWebRestrictionHolder.hold(getFragmentActivity());
        }

        appWebRestrictionHolder.show(new IValueBinder<ProfileDto>() {
            @Override
            public ProfileDto getValue() {
                return profileDtoBinder.getBoundValue();
            }
        }, new IValueListener<List<AppsRestrictionsResponse.AppRestriction>>() {
            @Override
            public void onValueChanged(List<AppsRestrictionsResponse.AppRestriction> value) {
                onValueUpdated();
                onAppBlockedListSaved(value);
            }
        });
    }

    private void onAppWebRestrictionClicked() {
        Utils.checkPlan("Allowed/Blocked Apps", getFragmentActivity(), new Utils.IConfirmable() {
            @Override
            public void onConfirm() {
                _onAppWebRestrictionClicked();
            }
        });

    }

    private void onAppBlockedListSaved(List<AppsRestrictionsResponse.AppRestriction> value) {
        // Only `apps` is set, so the silent-category text is left as it is.
        SilentCatsAndAppBlockedResponse res = new SilentCatsAndAppBlockedResponse();
        res.apps = value;
        drawSilentCatsAndAppsBlocked(res);
    }

    /**
     * Reachable from outside this class. The list is fetched again only once the allow/block
     * dialog holder exists.
     */
    public void onWhitelistItemAction(ProfileWhilteListResponse.WhiteListItem item) {
        onValueUpdated();
        if (whiteBlackListHolder != null) {
            reloadWhiteList();
        }
    }

    /**
     * The deferred body of a load. startLoading sets it, and it runs either at once or from the
     * runnable posted in onCreateView.
     */
    private interface IInitLoader {
        void load();
    }

    private IInitLoader initLoader;

    /**
     * Returns after a toast when the detail is missing, and returns silently when there are no
     * schedules. In both cases no adapter is set, so goToOfftimeList calls this again on the next
     * tap instead of toggling the list.
     */
    private void setupOfftimeSchedules() {

        if (response.profileDetail == null) {
            Toast.makeText(getFragmentActivity(), "Data loading ...", Toast.LENGTH_SHORT).show();
            return;
        }

        if (response.profileDetail.schedules == null || response.profileDetail.schedules.isEmpty()) {
            return;
        }

        adapter = new UIArrayAdapter<Schedule>(getFragmentActivity(), R.layout.z_mgr_fr_off_time_list_item, response.profileDetail.schedules);
        adapter.setProvider(new UIArrayAdapter.UIAdapterProvider<Schedule>() {
            @Override
            public int[] getViewIds(int position, Schedule current, View rowView) {
                // The order of these ids fixes the indexes read through getViewById below: 0
                // title, 1 start, 2 end, 3 switch, 4 days, 5 row clicker.
                return new int[]{
                        android.R.id.title,
                        R.id.txt_schedule_start,
                        R.id.txt_schedule_end,
                        R.id.sb_daily_limit_toggler,
                        R.id.days,
                        R.id.clicker_daily_schedule
                };
            }

            @Override
            public void doLabel(final int position, UIArrayAdapter.UIViewHolder vh, View rowView, ViewGroup parent, final Schedule current, List<Schedule> items) {

                TextView title = (TextView) vh.getViewById(0);
                title.setText(current.title);

                TextView start = (TextView) vh.getViewById(1);
                // Index 0 holds the start time and index 1 the end time, each turned into 12-hour
                // form by Utils.time12.
                String[] sch = current.getFirstValue();
                Utils.log(current.title + "," + sch[0] + "," + sch[1]);
                start.setText(Utils.time12(sch[0]));

                TextView end = (TextView) vh.getViewById(2);
                end.setText(Utils.time12(sch[1]));

                final SwitchButton sw = (SwitchButton) vh.getViewById(3);

                // Set without firing an event, so binding a row does not send a request. A new
                // listener is attached on each bind.
                sw.setCheckedImmediatelyNoEvent(current.active == 1);
                sw.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

                    private boolean val;
                    private boolean checking = false;


                    @Override
                    public void onCheckedChanged(final CompoundButton buttonView, final boolean isChecked) {

                        // debounce quick toggles, the final switch state is sent once
                        if (!checking) {
                            checking = true;
                            sw.postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    // Reads the switch at the moment the runnable fires rather
                                    // than the isChecked argument. For example, on, off and on
                                    // again within 400 ms sends one update with active 1.
                                    onTogglerStateChanged(sw, current, sw.isChecked(), "");
                                    checking = false;
                                }
                            }, 400);
                        }
                    }
                });

                TextView vDays = (TextView) vh.getViewById(4);
                vDays.setText(current.getEnabledDayes(true, 2));

                View clicker = vh.getViewById(5);
                clicker.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Both this clicker and the list's item listener open the same
                        // plan-checked editor with the row position.
                        _onOfftimeScheduleClicked(position, current);
                    }
                });
            }
        });

        lvOfftimeSchedules.setAdapter(adapter);

        lvOfftimeSchedules.setOnItemClickListener(new UIRecyclerListView.OnItemClickListener<Schedule>() {
            @Override
            public void onItemClicked(int position, Schedule item) {
                _onOfftimeScheduleClicked(position, item);
            }
        });

        // Runs after the adapter is set, so the line above the list matches the schedules just
        // bound.
        setupCurrentSchedule();
    }

    private void setupCurrentSchedule() {
        // Today's day name in the profile's timezone, lower-cased before it is passed to isSet and
        // get.
        final String today = Utils.getToday(profileDtoBinder.getBoundValue().timezone).toLowerCase();
        // The first schedule that has today set wins, and later matches are ignored.
        Schedule schedule = Utils.findFirst(response.profileDetail.schedules, new Utils.IFilter<Schedule>() {
            @Override
            public boolean accept(Schedule item) {
                return item.isSet(today);
            }
        });

        TextView txtCurrentSchedule = (TextView) mView.findViewById(R.id.txt_current_schedule);


        if (schedule != null) {
            String[] value = schedule.get(today);
            String start = Utils.time12(value[0]);
            String end = Utils.time12(value[1]);
            // Shown as the schedule title followed by its 12-hour start and end times, separated
            // by " | ".
            txtCurrentSchedule.setText(schedule.title + ": " + start + " | " + end);
        } else {
            txtCurrentSchedule.setText("No schedule for today");
        }
    }

    /**
     * Builds the schedule editor from OffTimeFragment around the fixed schedule, which is null for
     * a new one. Its saved request is routed to onDailyScheduleChanged together with the original
     * row position.
     */
    private void __onOfftimeScheduleClicked(final int position, final Schedule schedule) {

        final OffTimeFragment.DailyScheduleHolder holder = new OffTimeFragment.DailyScheduleHolder(getFragmentManager(), getFragmentActivity(), new IValueBinder<ProfileDetail>() {
            @Override
            public ProfileDetail getValue() {
                return response != null ? response.profileDetail : null;
            }
        }, new IValueBinder<Schedule>() {
            @Override
            public Schedule getValue() {
                return schedule;
            }
        }, new IValueListener<SetProfileScheduleRuleReq>() {
            @Override
            public void onValueChanged(SetProfileScheduleRuleReq value) {
                onDailyScheduleChanged(position, value, schedule);
            }
        });

        showDialog(holder);
    }

    /**
     * Forwards any number of confirm callbacks to Utils.checkPlan.
     */
    private void checkPlan(String feature, Context context, Utils.IConfirmable... callbacks) {
        Utils.checkPlan(feature, context, callbacks);
    }

    private void _onOfftimeScheduleClicked(final int position, final Schedule schedule) {

        // The first callback opens the editor. The second one has an empty body.
        checkPlan("Off Time Schedule", getFragmentActivity(), new Utils.IConfirmable() {
            @Override
            public void onConfirm() {
                __onOfftimeScheduleClicked(position, schedule);
            }
        }, new Utils.IConfirmable() {
            @Override
            public void onConfirm() {
            }
        });


    }

    /**
     * The DTO captured here is compared, on reply, with the profile bound at that moment.
     */
    private void onDailyScheduleChanged(final int position, final SetProfileScheduleRuleReq req, final Schedule schedule) {

        Utils.log("REQ-TYPE: " + req.type);


        IRemoteEndpoint endpoint = RemoteEndpointFactory.create(getActivity());
        final ProfileDto dto = profileDtoBinder.getBoundValue();
        endpoint.doUpdateProfileRule(dto, req, new IResponseHandler<ScheduleChangeResponse>() {

            @Override
            public void onStarted() {

            }

            @Override
            public void onSuccess(ScheduleChangeResponse response) {
                // An unsuccessful reply goes through the same failure path as a network error, so
                // it also produces a toast.
                if (response == null || !response.isSuccessful()) {
                    onFailure(-1, new Exception(response != null ? response.message : "No response"));
                    return;
                }
                // A profile change meanwhile dropped the list this change was made on.
                if (AccountFragment.this.response == null || !Utils.in(dto.profileId, profileDtoBinder.getBoundValue().profileId)) {
                    return;
                }
                // type 2: delete, type 1: update, otherwise: add
                if (req.type == 2) {
                    // The row is removed by object from the shared list, which the adapter reads
                    // directly.
                    AccountFragment.this.response.profileDetail.schedules.remove(schedule);
                } else {
                    if (req.type == 1) {
                        // Utils.fill merges the returned schedule into the row's existing object,
                        // so the adapter sees the new values at the same position.
                        Utils.fill(response.schedule, schedule);
                    } else {
                        // A new schedule is appended at the end of the list.
                        AccountFragment.this.response.profileDetail.schedules.add(response.schedule);
                    }
                }
                onValueUpdated();

                // lv
                if (lvOfftimeSchedules.getAdapter() != null) {
                    // position -1 comes from the add button and a delete shifts the rows after
                    // it, so both refresh the whole list. An edited row refreshes only that
                    // position.
                    if (position != -1 && req.type != 2) {
                        lvOfftimeSchedules.notifyDataChanged(position);
                    } else {
                        lvOfftimeSchedules.notifyDataChanged();
                    }
                }
                // The edited schedule may be the one covering today, so the summary line is
                // recomputed.
                setupCurrentSchedule();

            }

            @Override
            public void onFailure(int status, Throwable cause) {
                Toast.makeText(getFragmentActivity(), cause.getMessage(), Toast.LENGTH_LONG).show();
            }
        });
    }

    /**
     * Animates the arrow from its current angle to the target over 200 ms with ease-in-out, so a
     * tap during an animation starts from wherever the arrow has reached.
     */
    private void rotateArrow(float toRotation) {
        if (imgOfftimeArrow == null) {
            imgOfftimeArrow = (ImageView) mView.findViewById(R.id.img_arrow_offtime);
        }
        float rotation = imgOfftimeArrow.getRotation();
        AccelerateDecelerateInterpolator interpolator =
                new AccelerateDecelerateInterpolator();
        ObjectAnimator animator = ObjectAnimator.ofFloat(imgOfftimeArrow, "rotation", rotation, toRotation);
        animator.setDuration(200);
        animator.setInterpolator(interpolator);
        animator.start();
    }

    private void goToOfftimeList() {

        if (wrOfftimeList == null) {
            wrOfftimeList = (ExpandableLayout) mView.findViewById(R.id.wr_z_mgr_vertical_recycler_lv);
        }
        // The first tap only builds the list. Because it does not toggle, the expanded state and
        // the arrow are left as the layout set them.
        if (this.lvOfftimeSchedules.getAdapter() == null) {
            setupOfftimeSchedules();
        } else {
            final float toRotation;
            if (this.wrOfftimeList.isExpanded()) {
                // An expanded list is about to collapse, so the arrow turns to 270. A collapsed
                // list is about to expand, so it turns to 360.
                toRotation = 270;
            } else {
                toRotation = 360;
            }
            this.wrOfftimeList.toggle(true);
            rotateArrow(toRotation);
        }
    }

    private void _doInetChanged(final boolean checked) {

        IRemoteEndpoint endpoint = RemoteEndpointFactory.create(getFragmentActivity());
        final ProfileDto profileDto = profileDtoBinder.getBoundValue();
        // 1 means internet on and 0 means off. The value is written to the DTO only after the
        // server accepts it.
        final int state = checked ? 1 : 0;
        endpoint.doSetInternetProfile(profileDto, checked ? 1 : 0, new IResponseHandler<ApiBaseResponse>() {
            @Override
            public void onStarted() {

            }

            @Override
            public void onSuccess(ApiBaseResponse response) {
                if (response != null) {
                    if (response.isSuccessful()) {
                        profileDto.internet = state;
                        onValueUpdated();
                    } else {
                        onFailure(response.status, new Exception(response.message));
                    }
                } else {
                    onFailure(-1, new Exception("No data"));
                }
            }

            @Override
            public void onFailure(int status, Throwable cause) {

                // Reverts the switch without firing an event, so the revert does not send a second
                // request.
                sbInet.setCheckedImmediatelyNoEvent(!checked);
                Toast.makeText(getFragmentActivity(), cause.getMessage(), Toast.LENGTH_LONG).show();
            }
        });
    }

    private void doInetChanged(final SwitchButton sb, final boolean checked) {

        // When the plan check confirms, the request is sent. The second callback puts the switch
        // back.
        checkPlan("Profile Internet On/Off", getFragmentActivity(), new Utils.IConfirmable() {

            @Override
            public void onConfirm() {
                _doInetChanged(checked);
            }
        }, new Utils.IConfirmable() {
            @Override
            public void onConfirm() {
                sb.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        // Puts the switch back to the state it had before the tap, after 250 ms
                        // and without firing an event.
                        sb.setCheckedNoEvent(!checked);
                    }
                }, 250);
            }
        });

    }

    private void _onDailyTimeLimitChanged(final boolean unlimited, final double limit) {

        if (response != null && response.profileDetail != null) {
            // Skips the request when nothing changed. For example, with dailyHours 2.5 and
            // unlimitedUsage "0", saving 2.5 hours with no-limit off sends nothing.
            if (Utils.in(limit, response.profileDetail.dailyHours) && Utils.in(unlimited,
                    Utils.in(response.profileDetail.unlimitedUsage, "1"))) {
                return;
            }
        }


        IRemoteEndpoint endpoint = RemoteEndpointFactory.create(getActivity());
        final ProfileDto dto = profileDtoBinder.getBoundValue();
        endpoint.doSetProfileConfig(dto, unlimited, limit, new IResponseHandler<ApiBaseResponse>() {
            @Override
            public void onStarted() {

            }

            @Override
            public void onSuccess(ApiBaseResponse res) {
                // A profile change meanwhile dropped the detail this limit was set on.
                if (!Utils.in(dto.profileId, profileDtoBinder.getBoundValue().profileId)) {
                    return;
                }
                if (res != null && res.isSuccessful()) {
                    if (response != null && response.profileDetail != null) {
                        // Both the detail and the bound DTO are updated, so the next dialog and
                        // the panel read the new limit. The unlimited flag is stored as "1" or
                        // "0".
                        response.profileDetail.dailyHours = limit;
                        profileDtoBinder.getBoundValue().dailyHours = limit;
                        response.profileDetail.unlimitedUsage = unlimited ? "1" : "0";
                        profileDtoBinder.getBoundValue().unlimitedUsage = response.profileDetail.unlimitedUsage;
                    }
                    // The hours are turned into seconds. For example, 2.5 becomes 9000, which
                    // Utils.toTimeFormat renders.
                    String dailyStr = Utils.toTimeFormat((long) (3600 * limit));
                    if (unlimited) {
                        dailyStr = "Unlimited";
                    }
                    txtCurrentDailyHourLimit.setText("Current limit: " +
                            dailyStr);
                    onValueUpdated();
                } else {
                    onFailure(-1, new Exception("No response"));
                }
            }

            @Override
            public void onFailure(int status, Throwable cause) {

            }
        });
    }

    private void onDailyTimeLimitChanged(final boolean unlimited, final double limit) {
        checkPlan("Daily Usage Time", getFragmentActivity(), new Utils.IConfirmable() {
            @Override
            public void onConfirm() {
                _onDailyTimeLimitChanged(unlimited, limit);
            }
        });
    }

    private void onTimezoneChanged(final TimezoneListResponse.Timezone timezone) {
        if (response != null && response.profileDetail != null) {
            String tz = response.profileDetail.timeZone;
            // Timezones are compared by full name, ignoring case. Picking the current one sends no
            // request.
            if (tz.equalsIgnoreCase(timezone.full)) {
                return;
            }
        }


        IRemoteEndpoint endpoint = RemoteEndpointFactory.create(getActivity());
        endpoint.doSetProfileConfig(profileDtoBinder.getBoundValue(), timezone, new IResponseHandler<ApiBaseResponse>() {
            @Override
            public void onStarted() {

            }

            @Override
            public void onSuccess(ApiBaseResponse res) {
                if (res != null && res.isSuccessful()) {
                    if (response != null && response.profileDetail != null) {
                        // The cached detail gets the new name, so the next dialog opens showing it
                        // in its header.
                        response.profileDetail.timeZone = timezone.full;
                    }
                    txtTimezone.setText(timezone.full);
                    onValueUpdated();
                } else {
                    onFailure(-1, new Exception("No response"));
                }
            }

            @Override
            public void onFailure(int status, Throwable cause) {
                Toast.makeText(getActivity(), cause.getMessage(), Toast.LENGTH_LONG).show();
            }
        });
    }

    /**
     * Sends a type 1 (update) rule with only title, active flag and id, which is how a row switch
     * changes a schedule's active state.
     */
    private void onTogglerStateChanged(final SwitchButton sb, final Schedule schedule, final boolean checked, String defaultTitle) {

        IRemoteEndpoint endpoint = RemoteEndpointFactory.create(getActivity());

        final SetProfileScheduleRuleReq req = new SetProfileScheduleRuleReq();
        // defaultTitle is used only when there is no schedule. The list rows pass an empty string.
        req.title = schedule != null ? schedule.title : defaultTitle;
        req.active = checked ? 1 : 0;
        req.id = schedule.id;
        req.type = 1;

        endpoint.doUpdateProfileRule(profileDtoBinder.getBoundValue(), req, new IResponseHandler<ScheduleChangeResponse>() {
            @Override
            public void onStarted() {

            }

            @Override
            public void onSuccess(ScheduleChangeResponse response) {
                // A profile change meanwhile dropped the list this change was made on.
                if (AccountFragment.this.response == null) {
                    return;
                }
                // A null schedule appends a new Schedule filled from the reply. Otherwise the
                // reply is merged into the existing object.
                if (schedule == null) {
                    Schedule schItem = new Schedule();
                    Utils.fill(response.schedule, schItem);
                    AccountFragment.this.response.profileDetail.schedules.add(schItem);
                } else {
                    Utils.fill(response.schedule, schedule);
                }
                // The full redraw also rebuilds the off-time adapter through
                // setupOfftimeSchedules, so the switch is bound again from the updated schedule.
                drawUi(AccountFragment.this.response);
                onValueUpdated();
            }

            @Override
            public void onFailure(int status, Throwable cause) {
                // The switch goes back without an event, so the failure does not trigger another
                // debounced request.
                sb.setCheckedNoEvent(!checked);
                Toast.makeText(getActivity(), cause.getMessage(), Toast.LENGTH_LONG).show();
            }
        });
    }

    @Override
    public void onSelected() {
        super.onSelected();
        // Loads only when nothing is cached, that is on the first selection or after
        // notifyProfileChanged. Setting firstLoad first keeps a pull to refresh from starting a
        // second load.
        if (response == null) {
            firstLoad = true;
            startLoading();
        }
        if (mView != null) {
            // The filter controls are reset on each selection once the view exists.
            doFilterLevelUiNormalize();
        }
    }

    private void startLoading() {
        // Clearing the cached data makes the loader's first drawUi(null) show "~" placeholders
        // until the detail arrives.
        response = null;
        shDailyTime = null;
        shBedTime = null;
        whiteListItems = null;

        initLoader = new IInitLoader() {
            @Override
            public void load() {
                // Placeholders are drawn first. The requests below then run side by side, and each
                // one fills its own views.
                drawUi(response);

                IRemoteEndpoint endpoint = RemoteEndpointFactory.create(getActivity());
                final ProfileDto profileDto = profileDtoBinder.getBoundValue();
                endpoint.getProfileDetail(profileDto, new IResponseHandler<ProfileDetailResponse>() {
                    @Override
                    public void onStarted() {
                        // Starts the pull-to-refresh spinner. It is stopped by the age-range
                        // failure or by the silent-category callbacks, not by this request.
                        refresher.autoRefresh();
                    }

                    @Override
                    public void onSuccess(ProfileDetailResponse response) {
                        // An unsuccessful reply leaves the placeholders in place.
                        if (response != null && response.isSuccessful()) {
                            drawUi(response);
                        }
                    }

                    @Override
                    public void onFailure(int status, Throwable cause) {
                    }
                });

                // The allow/block counts load independently of the detail.
                reloadWhiteList();

                endpoint.getAgeRangeFilterList(new IResponseHandler<AgeRangeFilterResponse>() {
                    @Override
                    public void onStarted() {

                    }

                    @Override
                    public void onSuccess(AgeRangeFilterResponse response) {
                        // Silent categories are requested only after the age ranges are stored.
                        // Its callbacks are what end firstLoad and the spinner. A failed answer is
                        // not stored, as the other screens would take it for the loaded ranges.
                        if (response != null && response.isSuccessful()) {
                            Space.storage.ageRangeFilterResponse = response;
                            loadSilentCatsAppBlocked();
                        } else {
                            onFailure(-1, new Exception("No response"));
                        }
                    }

                    @Override
                    public void onFailure(int status, Throwable cause) {
                        firstLoad = false;
                        refresher.refreshComplete();
                    }
                });
            }
        };

        // When the fragment is not attached yet, the loader stays in initLoader for the runnable
        // posted in onCreateView.
        if (isAdded()) {
            initLoader.load();
        }
    }

    /**
     * Also called after the filter level changes, because the silent-category titles depend on the
     * current ranges.
     */
    private void loadSilentCatsAppBlocked() {
        IRemoteEndpoint endpoint = RemoteEndpointFactory.create(getFragmentActivity());
        endpoint.getSilentCatsAndAppBlockedList(profileDtoBinder.getBoundValue(), new IResponseHandler<SilentCatsAndAppBlockedResponse>() {
            @Override
            public void onStarted() {

            }

            @Override
            public void onSuccess(SilentCatsAndAppBlockedResponse response) {
                // Clears firstLoad and stops the spinner on both success and failure, so a later
                // pull to refresh can reload.
                firstLoad = false;
                refresher.refreshComplete();

                if (response != null) {
                    drawSilentCatsAndAppsBlocked(response);
                }
            }

            @Override
            public void onFailure(int status, Throwable cause) {
                firstLoad = false;
                refresher.refreshComplete();
            }
        });
    }

    private void drawSilentCatsAndAppsBlocked(SilentCatsAndAppBlockedResponse response) {

        // Each part is drawn only when its list is present, which lets the save handlers update
        // one text and leave the other.
        if (response.apps != null) {
            // the blocked apps by name
            List<String> names = new ArrayList<>();
            for (AppsRestrictionsResponse.AppRestriction app : response.apps) {
                // Any app whose access is not 1 counts as blocked. For example, A with access 1
                // and B with access 0 gives "B".
                if (!Utils.in(app.access, 1)) {
                    names.add(app.name);
                }
            }
            txtAppsBlocked.setText(TextUtils.join(", ", names));
        }

        if (response.silentCatIds != null) {
            // the categories left out of notifications by title, or none at all while silent
            Map<Long, String> titles = new HashMap<>();
            // Maps every category of every stored range by id to its title. For example,
            // silentCatIds [3, 7] are shown as the titles of categories 3 and 7, joined with ", ".
            for (AgeRangeFilterResponse.Range range : Space.storage.ageRangeFilterResponse.ranges) {
                for (AgeRangeFilterResponse.Category cat : range.categories) {
                    titles.put(Long.valueOf(cat.id), cat.title);
                }
            }
            List<String> names = new ArrayList<>();
            for (Long id : response.silentCatIds) {
                names.add(titles.get(id));
            }
            txtSilentCats.setText(response.silent ? "Notifications off" : TextUtils.join(", ", names));
        }

    }

    /**
     * Fetches the profile's list and keeps only the two split lists. The summary is redrawn only
     * on a successful reply.
     */
    private void reloadWhiteList() {
        IRemoteEndpoint endpoint = RemoteEndpointFactory.create(getActivity());
        endpoint.getProfileWhilteList(profileDtoBinder.getBoundValue(), new IResponseHandler<ProfileWhilteListResponse>() {
            @Override
            public void onStarted() {

            }

            @Override
            public void onSuccess(ProfileWhilteListResponse response) {
                if (response != null && response.isSuccessful()) {
                    // The first filter fills index 0 and the second fills index 1, matching the
                    // reads in drawWhiteListSum.
                    AccountFragment.this.whiteListItems = response.split(new Utils.IFilter<ProfileWhilteListResponse.WhiteListItem>() {
                        @Override
                        public boolean accept(ProfileWhilteListResponse.WhiteListItem item) {
                            return "allow".equals(item.action);
                        }
                    }, new Utils.IFilter<ProfileWhilteListResponse.WhiteListItem>() {

                        @Override
                        public boolean accept(ProfileWhilteListResponse.WhiteListItem item) {
                            return "block".equals(item.action);
                        }
                    });

                    drawWhiteListSum();
                }
            }

            @Override
            public void onFailure(int status, Throwable cause) {

            }
        });
    }

    @Override
    public void notifyProfileChanged(boolean active) {
        // With `response` set to null, callbacks that test it drop their results. An inactive page
        // reloads later, because onSelected finds nothing cached.
        response = null;
        if (active) {
            startLoading();
        }
        if (mView != null) {
            doFilterLevelUiNormalize();
        }
    }

    /**
     * Makes the filter row clickable and shows the customize button on every call.
     */
    private void doFilterLevelUiNormalize() {
        ProfileDto boundValue = profileDtoBinder.getBoundValue();
        View filterLevelClickHandler = mView.findViewById(R.id.clicker_filter_level);

        View filterLevelCustomizeClickHandler = mView.findViewById(R.id.btn_filter_customize);

        filterLevelClickHandler.setClickable(true);
        filterLevelCustomizeClickHandler.setVisibility(View.VISIBLE);
    }

    private void drawWhiteListSum() {
        // index 0: allowed items, index 1: blocked items
        int allowed = whiteListItems[0].size();
        int blocked = whiteListItems[1].size();

        // Each count is passed as the first MessageFormat argument of its string resource. For
        // example, 3 allowed items fill ppt_white_list with 3.
        String pptW = MessageFormat.format(getString(R.string.ppt_white_list), allowed);
        txtAllowed.setText(pptW);
        String pptB = MessageFormat.format(getString(R.string.ppt_black_list), blocked);
        txtBlocked.setText(pptB);
    }

    private void drawUi(Schedule daily, Schedule bedtime) {

    }

    private void drawUi(ProfileDetailResponse response) {

        // Stored before anything else, so ready(), the dialog binders and the edit handlers see
        // the new detail, or see null.
        this.response = response;
        Utils.log("RES: " + new Gson().toJson(response));

        if (response == null) {
            txtCurrentDailyHourLimit.setText("~");
            txtFilterLevel.setText("~");
            txtTimezone.setText("~");
            txtAllowed.setText("~");
            txtBlocked.setText("~");
            // Set without an event, so clearing the switch does not send an internet request.
            sbInet.setCheckedNoEvent(false);
            // Removing the adapter also makes the next tap on the off-time row rebuild the list.
            lvOfftimeSchedules.setAdapter(null);
            lvOfftimeSchedules.notifyDataChanged();
            drawUi(null, null);
            return;
        }

        ProfileDetail detail = response.profileDetail;

        try {
            ProfileDto profileDto = profileDtoBinder.getBoundValue();
            // Copies the detail into the bound DTO. Any exception is swallowed, so the rest of the
            // page is still drawn.
            Utils.fill(detail, profileDto);
        } catch (Exception e) {
        }

        String dailyStr = Utils.toTimeFormat((long) (3600 * detail.dailyHours));
        // An empty flag or "1" means unlimited. For example, dailyHours 1.5 with unlimitedUsage
        // "0" shows the result of Utils.toTimeFormat(5400).
        if (Utils.isEmptyString(detail.unlimitedUsage) || Utils.in(detail.unlimitedUsage, "1")) {
            dailyStr = "Unlimited";
        }
        txtCurrentDailyHourLimit.setText("Current limit: " +
                dailyStr);

        Role role = null;

        if (detail.role != null) {
            role = detail.role;
        }

        Schedule shDailyLimit = null, shBedTimeLimit = null;

        if (role != null) {
            txtFilterLevel.setText(role.title);
            // A role that carries its own categories is shown with "/ Customized" after its title.
            if (role.categories != null && !role.categories.isEmpty()) {
                txtFilterLevel.setText(role.title + "/ Customized");
            }

        } else {
            txtFilterLevel.setText("");
        }

        txtTimezone.setText(response.profileDetail.timeZone);

        sbInet.setCheckedNoEvent(response.profileDetail.internet == 1);

        drawUi(shDailyLimit, shBedTimeLimit);

        // Each draw rebuilds the off-time adapter from the new detail's schedules.
        setupOfftimeSchedules();
    }

    /**
     * Redraws from the cached response, which shows "/ Customized" when the role has categories,
     * and reloads the silent-category text.
     */
    private void onFilterLevelCustomized(ProfileDetailResponse.Role value) {
        onValueUpdated();
        drawUi(response);
        loadSilentCatsAppBlocked();
    }

    private void _onBtnFilterCustomizeClicked() {

        // The customize dialog needs the stored ranges and a role on the detail. The role's id is
        // read below as the current level.
        if (Space.storage.ageRangeFilterResponse == null || response == null || response.profileDetail == null
                || response.profileDetail.role == null) {
            Toast.makeText(getFragmentActivity(), "Waiting for data loading ...", Toast.LENGTH_LONG).show();
            return;
        }

        // The holder is created and hold is called only on the first opening, 200 ms after the
        // tap.
        mView.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (customizeAgeFilterHolder == null) {
                    customizeAgeFilterHolder = new CustomizeAgeFilterHolder();
                    customizeAgeFilterHolder.hold(getFragmentActivity());
                }
                // roleId is parsed as a decimal integer and passed as the current filter level.
                int currentFilterLevel = Integer.valueOf(response.profileDetail.role.roleId);
                customizeAgeFilterHolder.show(currentFilterLevel, new IValueBinder<ProfileDto>() {

                    @Override
                    public ProfileDto getValue() {
                        return profileDtoBinder.getBoundValue();
                    }
                }, new IValueBinder<ProfileDetailResponse.Role>() {
                    @Override
                    public Role getValue() {
                        return response.profileDetail.role;
                    }
                }, new IValueListener<ProfileDetailResponse.Role>() {
                    @Override
                    public void onValueChanged(ProfileDetailResponse.Role value) {
                        onFilterLevelCustomized(value);
                    }
                });
            }
        }, 200);
    }

    private void onBtnFilterCustomizeClicked() {

        Utils.checkPlan("Age Range Filter Customization", getFragmentActivity(), new Utils.IConfirmable() {
            @Override
            public void onConfirm() {
                _onBtnFilterCustomizeClicked();
            }
        });
    }

    /**
     * Keeps the cached role in step with the level just accepted, so the next customize dialog
     * starts from it.
     */
    private void setFilterLevel(AgeRangeFilterResponse.Range range) {
        txtFilterLevel.setText(range.title);
        // A detail without a role gets one, since the server now holds this level for the profile.
        if (response.profileDetail.role == null) {
            response.profileDetail.role = new Role();
        }
        response.profileDetail.role.title = range.title;
        response.profileDetail.role.roleId = range.id;
    }

    private void onFilterLevelChanged(Pair<Integer, AgeRangeFilterResponse.Range> val) {
        final AgeRangeFilterResponse.Range range = val.second;
        // Choosing a range whose id is "custom" does nothing. Customization goes through the
        // separate customize button.
        if (Utils.in(range.id, "custom")) {
            return;
        }

        // The placeholder stays until the reply: a successful one has setFilterLevel write the
        // range title, a failed one draws the held level again.
        txtFilterLevel.setText(" ... ");

        final IRemoteEndpoint endpoint = RemoteEndpointFactory.create(getActivity());

        final ProfileDto dto = profileDtoBinder.getBoundValue();
        // The position is 0-based and the level is 1-based. For example, position 0 sends level 1,
        // the same numbering that arr_filter_level uses in onActivityResult.
        endpoint.doSetFilterLevel(dto, val.first + 1, new IResponseHandler<ApiBaseResponse>() {

            @Override
            public void onStarted() {

            }

            @Override
            public void onSuccess(ApiBaseResponse response) {
                // A profile change meanwhile dropped the detail this level was set on.
                if (AccountFragment.this.response == null || !Utils.in(dto.profileId, profileDtoBinder.getBoundValue().profileId)) {
                    return;
                }
                if (response != null && response.isSuccessful()) {
                    setFilterLevel(range);
                    onValueUpdated();
                    // Silent categories are reloaded because the level change can change the
                    // category set.
                    loadSilentCatsAppBlocked();
                } else {
                    onFailure(-1, new Exception(response != null ? response.message : "No response"));
                }
            }

            @Override
            public void onFailure(int status, Throwable cause) {
                // The held level is drawn again in place of the placeholder.
                drawUi(AccountFragment.this.response);
                Toast.makeText(getFragmentActivity(), cause.getMessage(), Toast.LENGTH_LONG).show();
            }
        });

    }


    /**
     * The most recently shown dialog. backHandled dismisses it when it is showing.
     */
    DialogPlus dlg = null;

    /**
     * The contract used by showDialog. It sets `context`, checks ready, calls inflate, reads the
     * view, height and expandable, shows the dialog, calls setup with its holder view, and only
     * then assigns `binder`. Code inside setup therefore cannot use binder; only later clicks can.
     */
    public static class DlgContentHolder {

        protected IDialogBinder binder;
        protected Context context;
        protected View view;

        protected void inflate() {
        }

        /**
         * The default reads the current height of the inflated view.
         */
        protected int getViewHeight() {
            return view.getHeight();
        }

        protected boolean expandable() {
            return false;
        }

        public boolean ready() {
            return true;
        }

        protected View getView() {
            return view;
        }

        protected Object getValue() {
            return null;
        }

        protected void setup(View container) {
        }

        public String reasonForNotReady() {
            // The message depends on Utils.isLoading: one text while loading, another when the
            // setting is missing.
            return Utils.isLoading() ? context.getString(R.string.z_mgr_loading) :
                    context.getString(R.string.z_mgr_cfg_not_set);
        }

    }


    /**
     * An inner class rather than a static one, because onSetNolimit loads its animations through
     * the fragment's getFragmentActivity.
     */
    public class DailyTimeLimitHolder extends DlgContentHolder {

        private IValueListener<Pair<Boolean, Double>> valueListener;
        private IValueBinder<ProfileDetail> valueBinder;
        @Bind(R.id.time_picker)
        TimePickerWheelView picker;

        @Bind(R.id.sb_no_limit)
        SwitchButton sbNoLimit;

        @OnClick(fromTouch = true, value = R.id.btn_save)
        void onBtnSaveClicked() {

            String time = picker.getTime();
            // With no limit checked, the stored hours are sent instead of the picker value, so
            // only the unlimited flag changes.
            if (sbNoLimit.isChecked()) {
                time = getDailyHoursAsTime();
            }
            // The "H:MM" string is split into hours and minutes.
            int[] hm = Utils.time(time, ":");
            int h = hm[0];
            int m = hm[1];
            // Hours are h plus m/60 of an hour. For example, h=2 and m=30 give 2 + 0.5 = 2.5.
            double mm = m / 60.0;
            double hours = h + mm;
            Utils.log(sbNoLimit.isChecked() + ", " + hours);
            // The listener receives the unlimited flag first and the hours second. The dialog
            // closes right after, before the request completes.
            valueListener.onValueChanged(new Pair<>(sbNoLimit.isChecked(), hours));
            binder.dismiss();
        }

        @OnClick(R.id.btn_cancel)
        void onBtnCancelClicked() {
            binder.cancel();
        }

        DailyTimeLimitHolder(IValueListener<Pair<Boolean, Double>> valueListener, IValueBinder<ProfileDetail> valueBinder) {
            this.valueListener = valueListener;
            this.valueBinder = valueBinder;
        }

        @Override
        public boolean ready() {
            // The dialog opens only once a profile detail is loaded. Otherwise showDialog shows
            // reasonForNotReady.
            return valueBinder.getValue() != null;
        }


        @Override
        protected void inflate() {
            view = LayoutInflater.from(context).inflate(R.layout.z_mgr_fr_account_daily_time_limit, null, false);
        }

        @Override
        protected int getViewHeight() {
            int panelHeight = 0;
            if (context instanceof SafernetMgrParentControlMemberPanelActivity) {
                panelHeight = ((SafernetMgrParentControlMemberPanelActivity) context).getHeight();
            }

            // Uses 60% of the panel height. When the context is another activity, the height is 0.
            return (int) (panelHeight * 0.6);
        }

        @Override
        protected void setup(View container) {
            // Binding must come first, because setup() uses picker and sbNoLimit.
            DepInjector.bind(this, container);
            setup();
        }


        private void onSetNolimit(boolean unlimited) {
            Animation anim;
            // When turning the limit off, the picker fades out and becomes invisible only when the
            // animation ends. When turning it on, it is made visible before fading in.
            if (unlimited) {
                anim = AnimationUtils.loadAnimation(getFragmentActivity(), R.anim.vanish_out);
                anim.setAnimationListener(new Animation.AnimationListener() {
                    @Override
                    public void onAnimationStart(Animation animation) {

                    }

                    @Override
                    public void onAnimationEnd(Animation animation) {
                        picker.setVisibility(View.INVISIBLE);

                    }

                    @Override
                    public void onAnimationRepeat(Animation animation) {

                    }
                });
            } else {
                anim = AnimationUtils.loadAnimation(getFragmentActivity(), R.anim.show);
                picker.setVisibility(View.VISIBLE);
            }


            picker.startAnimation(anim);
        }


        /**
         * Converts stored hours to "H:MM". For example, 2.5 gives 9000 seconds, so h = 2 and m =
         * (9000 - 7200) / 60 = 30, which Utils.time(2, 30) formats.
         */
        private String getDailyHoursAsTime() {
            long seconds = (long) (3600 * valueBinder.getValue().dailyHours);
            int h = (int) (seconds / 3600);
            int m = (int) ((seconds - (h * 3600)) / 60);

            return Utils.time(h, m);
        }

        private void setup() {
            picker.setMinuteOption(0, 30, 30);

            TextView txtCurrentLimit = (TextView) view.findViewById(R.id.txt_current_limit);


            boolean unlimited = Utils.in(valueBinder.getValue().unlimitedUsage, "1");
            long seconds = (long) (3600 * valueBinder.getValue().dailyHours);

            String dailyLimitValue = Utils.toTimeFormat(seconds);

            txtCurrentLimit.setText("current limit: " +
                    dailyLimitValue);

            String time = getDailyHoursAsTime();

            picker.setTime(time);
            picker.setTitle("");

            // Set without firing an event, so opening the dialog does not run the show or hide
            // animation.
            sbNoLimit.setCheckedImmediatelyNoEvent(unlimited);
            sbNoLimit.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    DailyTimeLimitHolder.this.onSetNolimit(isChecked);
                }
            });

            // The picker's first visibility matches the stored flag without animation.
            picker.setVisibility(unlimited ? View.INVISIBLE : View.VISIBLE);
        }

    }


    /**
     * Static, so it depends only on the binder and listener it is given. It fetches the timezone
     * list every time the dialog is inflated.
     */
    public static class TimezoneContentHolder extends DlgContentHolder {

        private ListView lv;
        View loaderView;

        private IValueListener<TimezoneListResponse.Timezone> valueListener;
        private IValueBinder<ProfileDetail> valueBinder;

        TimezoneContentHolder(IValueListener<TimezoneListResponse.Timezone> valueListener, IValueBinder<ProfileDetail> valueBinder) {
            this.valueListener = valueListener;
            this.valueBinder = valueBinder;
        }

        @Override
        protected int getViewHeight() {
            int panelHeight = 0;
            if (context instanceof SafernetMgrParentControlMemberPanelActivity) {
                panelHeight = ((SafernetMgrParentControlMemberPanelActivity) context).getHeight();
            }

            return (int) (panelHeight * 0.6);
        }

        @Override
        protected void inflate() {

            view = LayoutInflater.from(context).inflate(R.layout.z_mgr_fr_account_timezone, null, false);
            lv = (ListView) view.findViewById(android.R.id.list);
            loaderView = view.findViewById(R.id.pr_loader);

            // The list is fetched from inflate, because this holder does not override setup(View).
            setup();
        }

        private void setup() {

            TextView tz = (TextView) view.findViewById(R.id.txt_timezone);
            // The header shows the profile's current timezone before the list arrives.
            tz.setText(valueBinder.getValue().timeZone);


            IRemoteEndpoint endpoint = RemoteEndpointFactory.create(context);
            endpoint.getTimezoneList(new IResponseHandler<TimezoneListResponse>() {
                @Override
                public void onStarted() {
                    loaderView.setVisibility(View.VISIBLE);
                }

                @Override
                public void onSuccess(TimezoneListResponse response) {
                    loaderView.setVisibility(View.GONE);
                    if (response != null && response.isSuccessful()) {
                        build(response);
                    } else {
                        onFailure(-1, new Exception("No response"));
                    }
                }

                @Override
                public void onFailure(int status, Throwable cause) {
                    loaderView.setVisibility(View.GONE);
                    Toast.makeText(context, cause.getMessage(), Toast.LENGTH_LONG).show();
                }
            });
        }

        private void build(TimezoneListResponse response) {

            List<TimezoneListResponse.Timezone> list = response.getAsList();
            // The context is cast to Activity. showDialog sets it from getActivity().
            final UIArrayAdapter<TimezoneListResponse.Timezone> adapter = new UIArrayAdapter<TimezoneListResponse.Timezone>((Activity) context, android.R.layout.simple_list_item_1, list);
            adapter.setProvider(new UIArrayAdapter.UIAdapterProvider<TimezoneListResponse.Timezone>() {
                @Override
                public int[] getViewIds(int position, TimezoneListResponse.Timezone current, View rowView) {
                    return new int[]{android.R.id.text1};
                }

                @Override
                public void doLabel(int position, UIArrayAdapter.UIViewHolder viewHolder, View rowView, ViewGroup parent, TimezoneListResponse.Timezone current, List<TimezoneListResponse.Timezone> items) {
                    TextView text = (TextView) viewHolder.getViewById(0);
                    text.setText(current.full);
                }
            });

            lv.setAdapter(adapter);
            lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    TimezoneListResponse.Timezone timeZone = adapter.getItem(position);
                    // The chosen timezone goes to onTimezoneChanged, which skips the request when
                    // it equals the current one. The dialog closes at once.
                    valueListener.onValueChanged(timeZone);
                    binder.dismiss();
                }
            });

        }
    }

    /**
     * Lists the stored age ranges. Admin profiles see only ranges with id "5" or "6".
     */
    private class FilterLevelHolder extends DlgContentHolder {

        ListView lv;
        IValueListener<Pair<Integer, AgeRangeFilterResponse.Range>> valueListener;
        IValueBinder<ProfileDto> profileDtoBinder;
        private UIArrayAdapter<AgeRangeFilterResponse.Range> adapter;
        private int selectedPosition;

        FilterLevelHolder(IValueBinder<ProfileDto> profileDtoBinder, IValueListener<Pair<Integer, AgeRangeFilterResponse.Range>> valueListener) {
            this.valueListener = valueListener;
            this.profileDtoBinder = profileDtoBinder;
        }

        @Override
        protected void inflate() {

            view = LayoutInflater.from(context).inflate(R.layout.z_mgr_fr_account_filter_level, null, false);
            lv = (ListView) view.findViewById(android.R.id.list);
            lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

                    // filtered lists keep the item's position in the full list
                    AgeRangeFilterResponse.Range range = adapter.getItem(position);
                    // A position of -1 marks an unfiltered list, where the adapter position is
                    // already the full-list index.
                    if (range.position != -1) {
                        valueListener.onValueChanged(new Pair<Integer, AgeRangeFilterResponse.Range>(range.position, range));
                    } else {
                        valueListener.onValueChanged(new Pair<>(position, range));
                    }
                    binder.dismiss();
                }
            });
            setup();
        }

        private void setup() {
            // The list is built from the result of Utils.copy applied to the stored age ranges.
            AgeRangeFilterResponse res = Utils.copy(Space.storage.ageRangeFilterResponse);

            List<AgeRangeFilterResponse.Range> data = res.ranges;

            if (profileDtoBinder.getValue().isAdmin()) {
                data = Utils.filter(data, new Utils.IFilter<AgeRangeFilterResponse.Range>() {
                    // pos counts accept calls, so each kept range records how many ranges came
                    // before it. For example, in ranges with ids 1 to 6 in that order, "5" gets 4
                    // and "6" gets 5, which are sent as levels 5 and 6.
                    int pos = 0;

                    @Override
                    public boolean accept(AgeRangeFilterResponse.Range item) {
                        item.position = pos++;
                        return Utils.in(item.id, "5", "6");
                    }
                });
            }

            adapter = new UIArrayAdapter<AgeRangeFilterResponse.Range>((Activity) context, android.R.layout.simple_list_item_1, data);
            adapter.setProvider(new UIArrayAdapter.UIAdapterProvider<AgeRangeFilterResponse.Range>() {
                @Override
                public int[] getViewIds(int position, AgeRangeFilterResponse.Range current, View rowView) {
                    return new int[]{
                            android.R.id.text1
                    };
                }

                @Override
                public void doLabel(int position, UIArrayAdapter.UIViewHolder viewHolder, View rowView, ViewGroup parent, AgeRangeFilterResponse.Range current, List<AgeRangeFilterResponse.Range> items) {
                    TextView txt = (TextView) viewHolder.getViewById(0);
                    txt.setText(current.title);
                }
            });
            lv.setAdapter(adapter);
        }

        @Override
        public boolean ready() {
            // The dialog needs the age ranges that the loader stores in Space.storage.
            return Space.storage.ageRangeFilterResponse != null;
        }

        @Override
        protected Object getValue() {
            return selectedPosition;
        }
    }

    /**
     * Handed to holders once their dialog is shown. In showDialog, both methods dismiss the dialog
     * and hide the keyboard.
     */
    public interface IDialogBinder {
        void dismiss();

        void cancel();
    }

    /**
     * A single-method callback through which dialogs and holders report a chosen or saved value.
     */
    public interface IValueListener<T> {
        void onValueChanged(T value);
    }

    /**
     * Lets holders read a current value, such as the detail or the DTO, at the moment they need it
     * rather than when they are created.
     */
    public interface IValueBinder<T> {
        T getValue();
    }


    private void initToggler(int clickerId, final DlgContentHolder holder) {
        initToggler(clickerId, false, "", holder);
    }

    /**
     * Wires a row click to a dialog. With checkFreemium, the dialog opens only from the plan
     * check's confirm callback.
     */
    private void initToggler(int clickerId, final boolean checkFreemium, final String feature, final DlgContentHolder holder) {
        mView.findViewById(clickerId)
                .setOnClickListener(new View.OnClickListener() {
                                        @Override
                                        public void onClick(View v) {
                                            if (checkFreemium) {
                                                checkPlan(feature, getFragmentActivity(), new Utils.IConfirmable() {
                                                    @Override
                                                    public void onConfirm() {
                                                        showDialog(holder);
                                                    }
                                                });
                                            } else {
                                                showDialog(holder);
                                            }
                                        }
                                    }
                );
    }


    /**
     * Shows the green success banner, passes the cached detail to the listener given to create,
     * copies unlimitedUsage into the bound DTO, and saves the active login response again.
     * Exceptions in the copy and save step are ignored.
     */
    private void onValueUpdated() {
        final Alerter alerter = Alerter.create(getActivity())
                .setText("Profile configuration has been updated successfully.")
                .setBackgroundColorRes(R.color.mgr_green_selected)
                .setIcon(R.mipmap.ic_safer_check_w)
                .setTextAppearance(R.style.AlertText)
                .enableSwipeToDismiss();

        alerter.show();

        // Reads the cached detail, so this is called only after a reply that left `response` set.
        onDetailChangedListener.onValueChanged(response.profileDetail);
        try {
            LoginResponse loginResponse = Space.storage.getActiveLoginResponse(getFragmentActivity());
            ProfileDto profileDto = profileDtoBinder.getBoundValue();
            profileDto.unlimitedUsage = response.profileDetail.unlimitedUsage;
            Space.storage.setActiveLoginResponse(loginResponse, getFragmentActivity());
        } catch (Exception ignored) {

        }
    }

    @Override
    public boolean backHandled() {
        // Consumes back only while a dialog is showing.
        if (dlg != null && dlg.isShowing()) {
            dlg.dismiss();
            return true;
        }
        return false;
    }

    private void showDialog(final DlgContentHolder holder) {

        // The context is set before ready, because ready, reasonForNotReady and inflate may use
        // it.
        holder.context = getActivity();
        if (holder.ready()) {
            holder.inflate();

            int h = holder.getViewHeight();
            boolean exp = holder.expandable();

            // The holder's height and expanded choice are passed to DialogPlus, and its inflated
            // view becomes the content.
            dlg = DialogPlus.newDialog(getActivity())
                    .setCancelable(true)
                    .setExpanded(exp, h)
                    .setContentHolder(new ViewHolder(holder.getView()))
                    .create();

            dlg.show();

            // setup runs after show, against the dialog's holder view. The binder is assigned
            // after it.
            holder.setup(dlg.getHolderView());
            holder.binder = new IDialogBinder() {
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
            Toast.makeText(getActivity(), holder.reasonForNotReady(), Toast.LENGTH_LONG).show();
        }
    }


    /**
     * Toggles the given ExpandableLayout with animation when the clicked view is tapped.
     */
    private void initToggler(int clickerId, final ExpandableLayout toggler) {

        mView.findViewById(clickerId)
                .setOnClickListener(new View.OnClickListener() {
                                        @Override
                                        public void onClick(View v) {
                                            toggler.toggle(true);
                                        }
                                    }
                );
    }

    public void onMdmEnabled() {
        // Reopens the MDM panel 300 ms later, posted on a view of this fragment.
        txtAppsBlocked.postDelayed(new Runnable() {
            @Override
            public void run() {
                onMdmControlClicked();
            }
        }, 300);
    }


    private void setupRefresher() {
        refresher.setPtrHandler(new PtrDefaultHandler2() {

            @Override
            public void onLoadMoreBegin(PtrFrameLayout frame) {
            }

            @Override
            public void onRefreshBegin(PtrFrameLayout frame) {
                // A pull reloads through notifyProfileChanged(true), unless the first load is
                // still running.
                if (!firstLoad) {
                    notifyProfileChanged(true);
                }
            }
        });
        refresher.setRefreshCompleteHook(new PtrUIHandlerHook() {
            @Override
            public void run() {

            }
        });
        MaterialHeader header = (MaterialHeader) refresher.getHeaderView();
        // The header spinner cycles through the colors in google_colors.
        int[] colors = getResources().getIntArray(R.array.google_colors);
        header.setColorSchemeColors(colors);
        header.setPtrFrameLayout(refresher);
        refresher.addPtrUIHandler(header);
        refresher.setPinContent(true);
        refresher.setForceBackWhenComplete(true);
        refresher.setPtrIndicator(new PtrIndicator() {

            @Override
            public void onUIRefreshComplete() {
                super.onUIRefreshComplete();
            }
        });
        // Only pull-down refresh is enabled. onLoadMoreBegin has an empty body.
        refresher.setMode(PtrFrameLayout.Mode.REFRESH);
    }
}
