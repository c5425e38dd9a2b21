/*
 * Shows a parent's control panel: a list of child profiles taken from the stored active login
 * response, a header switch that turns the parent profile's internet on or off, a count of
 * remaining device slots, and an options dialog. onInit builds the list from stored data through
 * init, then reload asks the server for fresh profiles, writes them into the stored login response
 * and runs init again. Internet toggles for a row or for the parent all go through
 * toggleProfileNet, which changes the local DTO only after a successful server response. The
 * parentProfile field is set by getData, so getData must run before drawHeader, toggleParentNet,
 * loadDailyUsages or opening a member panel use it.
 */
package com.calrilor.safernet;

import android.app.Activity;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.ActivityOptionsCompat;
import android.support.v4.view.ViewCompat;
import android.support.v7.widget.CardView;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.bumptech.glide.Glide;
import com.github.lzyzsd.circleprogress.DonutProgress;
import com.google.firebase.iid.FirebaseInstanceId;
import com.google.gson.Gson;
import com.jackandphantom.circularprogressbar.CircleProgressbar;
import com.kyleduo.switchbutton.SwitchButton;
import com.tapadoo.alerter.Alerter;
import com.calrilor.safernet.dep.Bind;
import com.calrilor.safernet.dep.DepInjector;
import com.calrilor.safernet.dep.OnClick;
import com.calrilor.safernet.fr.ActiveProfileFragment;
import com.calrilor.safernet.model.DeviceDto;
import com.calrilor.safernet.model.ProfileDto;
import com.calrilor.safernet.model.response.ApiBaseResponse;
import com.calrilor.safernet.model.response.LoginResponse;
import com.calrilor.safernet.model.response.ProfileListResponse;
import com.calrilor.safernet.tools.ICommandExecutor;
import com.calrilor.safernet.tools.IRemoteEndpoint;
import com.calrilor.safernet.tools.IResponseHandler;
import com.calrilor.safernet.tools.IStateCallback;
import com.calrilor.safernet.tools.RemoteEndpointFactory;
import com.calrilor.safernet.tools.Space;
import com.calrilor.safernet.tools.StartVpnFromStratchUtil;
import com.calrilor.safernet.tools.Utils;
import com.calrilor.safernet.ui.IUiDtoListener;
import com.calrilor.safernet.ui.UIArrayAdapter;
import com.calrilor.safernet.ui.comp.UIRecyclerListView;

import de.blinkt.openvpn.activities.DisconnectVPN;
import de.blinkt.openvpn.core.ConnectionStatus;
import de.blinkt.openvpn.core.VpnStatus;

import java.io.Serializable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class SafernetMgrParentControlPanelActivity extends SafernetBaseActivity {
    /**
     * Holds only child profiles, because getData filters out the parent before the adapter is
     * built.
     */
    @Bind(R.id.lv_profiles)
    UIRecyclerListView lvProfiles;
    @Bind(R.id.wr_item_lv)
    View wrParentLv;
    /**
     * Changes made by code use setCheckedNoEvent, so they do not reach the listener that opens the
     * confirm dialog; only user flips do.
     */
    @Bind(R.id.btn_parent_net_toggler)
    SwitchButton swParentNetToggler;
    @Bind(R.id.txt_parent_name)
    TextView txtParentName;
    /**
     * Filled by drawCount from the login response's device counts.
     */
    @Bind(R.id.txt_member_count)
    TextView txtMemberCount;
    /**
     * First profile with parent == 1, set on every getData call; stays null when the list has no
     * parent, and is replaced by the DTO returned after a successful parent toggle.
     */
    private ProfileDto parentProfile;
    /**
     * Null until init runs; each successful profile fetch replaces it with a new adapter.
     */
    private UIArrayAdapter<ProfileDto> lvProfilesAdapter;

    /**
     * Set by checkIfFromNotif: true when the profile named by a notification was not in the list,
     * false once that profile's panel was opened.
     */
    private boolean needCheck = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.z_mgr_parent_control_panel);
        // Runs after setContentView because the @Bind fields are looked up by id in the inflated
        // layout.
        DepInjector.bind(this);
    }

    @OnClick(R.id.btn_opt)
    void onBtnOptionsClicked() {
        showOptionsMenu();
    }

    private void showOptionsMenu() {
        // each entry is "label|menu item id name"
        String[] optionsData = {
                "Add Profile|mnu_add_profile",
                "My Account|mnu_my_profile",
                "Billing Information|mnu_billing_info",
                "Help|mnu_help_center",
                "Legal Information|mnu_legal_info",
                "Notifications|mnu_notifications",
                "Log Out|mnu_logout"
        };



        // Labels are kept in the same order as optionsData, so the position the dialog reports
        // indexes straight back into optionsData.
        String [] options=new String[optionsData.length];


        // split takes a regex, so the pipe is escaped; "Log Out|mnu_logout" gives part 0 "Log Out"
        // and part 1 "mnu_logout".
        for (int i = 0; i < optionsData.length; i++)
            options[i]=optionsData[i].split("\\|")[0];
        Utils.showOptionsDialog(this, "Options", options, "Close", R.color.z_mgr_text_color_normal, new Utils.ItemsListener() {
            @Override
            public void onItemSelected(int position, CharSequence text) {
                // Part 1 is the menu id name, resolved to a resource id in onMenuSelected.
                String id = optionsData[position].split("\\|")[1];
                onMenuSelected(id);
            }
        });
    }


    private void onMenuSelected(String id) {
        // getIdentifier returns 0 for a name with no such id, which matches no branch in
        // onOptionsItemSelected and ends in the "Not implemented" toast.
        int resId = getResources().getIdentifier(id, "id", getPackageName());
        onOptionsItemSelected(resId);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Returns true without adding any items, so the action bar menu is empty and the options
        // come from the dialog instead.
        return true;
    }

    /**
     * Calls onPre, makes sure the command executor exists, then sends the LOGOUT_PW command;
     * onDone runs on success, on failure and also when execute throws, so the caller always
     * continues.
     */
    private void doDisconnect(final ActiveProfileFragment.IAction action) {
        action.onPre();

        final ICommandExecutor executor = RemoteEndpointFactory.lookup(getActivity());


        executor.createIfNotExist(getActivity(), new IResponseHandler<Boolean>() {
            @Override
            public void onStarted() {
            }

            @Override
            public void onSuccess(Boolean response) {
                try {
                    executor.execute(SafernetCommandExecutorService.CommandType.LOGOUT_PW, null);
                } catch (Exception e) {
                    Utils.log("ERR1", e);
                    VpnStatus.logException(e);
                }
                action.onDone();
            }

            @Override
            public void onFailure(int status, Throwable cause) {
                Utils.log("ERR2", cause);
                action.onDone();
            }
        });


    }


    /**
     * Hands control back to the caller with RESULT_OK and a logout extra set to true, used when a
     * VPN session was active.
     */
    private void doSignoutOnDeviceFromVpn() {
        Intent data = new Intent();
        data.putExtra("logout", true);
        setResult(RESULT_OK, data);
        finish();
    }

    /**
     * Clears the stored login, then starts the main screen with CLEAR_TOP, which removes the
     * activities above an existing main screen from the stack before this one finishes with
     * RESULT_CANCELED.
     */
    private void doSignoutOnDevice() {

        Space.storage.clearLogin(getApplicationContext());

        Intent intent = new Intent(this, SafernetMainActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(intent);

        setResult(RESULT_CANCELED);
        finish();
    }

    void onBtnSignoutClicked() {
        // With an active VPN the activity only finishes after the disconnect command reports back
        // through onDone; without one the stored login is cleared at once.
        if (VpnStatus.isVPNActive()) {
            final ProfileDto profile = Space.storage.getProfileDto(getActivity());
            final String clientId = Space.storage.getClientId(getActivity());
            final LoginResponse activeLoginResponse = Space.storage.getActiveLoginResponse(getActivity());

            doDisconnect(new ActiveProfileFragment.IAction() {
                @Override
                public void onPre() {

                }

                @Override
                public void onDone() {
                    doSignoutOnDeviceFromVpn();
                }
            });
        } else {
            doSignoutOnDevice();
        }

    }

    private void goToAddProfile() {
        Intent intent = new Intent(getActivity(), MgrAddMemberActivity.class);
        // Request code 10 makes onActivityResult reload the profiles when the result is RESULT_OK.
        startActivityForResult(intent, 10);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Menu items and dialog choices share the int overload below.
        return onOptionsItemSelected(item.getItemId());
    }

    /**
     * Maps a resource id to a screen or action; ids it does not handle end in a toast, and it
     * returns true in every case.
     */
    private boolean onOptionsItemSelected(int id) {

        if (id == R.id.mnu_settings) {
            onBtnManageProfileClicked();
        } else if (id == R.id.mnu_add_profile) {
            goToAddProfile();
        } else if (id == R.id.mnu_logout) {
            onBtnSignoutClicked();
        } else if (id == R.id.mnu_billing_info) {
            Intent intent=new Intent(getActivity(), ZSafernetMgrBillingInfoActivity.class);
            startActivity(intent);
        } else if (id == R.id.mnu_my_profile) {
            Intent intent=new Intent(getActivity(), ZSafernetMgrUserInfoActivity.class);
            startActivity(intent);
        } else if (id == R.id.mnu_legal_info) {
            Intent intent=new Intent(getActivity(), ZSafernetMgrLegalInfoActivity.class);
            startActivity(intent);
        } else if (id == R.id.mnu_notifications) {
            Intent intent=new Intent(getActivity(), ZSafernetNotificationsActivity.class);
            startActivity(intent);
        } else if (id == R.id.mnu_help_center) {
            Utils.showHelp(this);
        }
        else {
            Toast.makeText(getActivity(), "Not implemented", Toast.LENGTH_LONG).show();
        }
        return true;
    }

    /**
     * Opens another instance of this screen with from-active-vpn set, which makes onBackPressed
     * keep the saved profile.
     */
    void onBtnManageProfileClicked() {
        Intent intent = new Intent(getActivity(), SafernetMgrParentControlPanelActivity.class);
        intent.putExtra("from-active-vpn", true);
        startActivity(intent);
    }

    /**
     * Returns this activity, used wherever a Context or Activity is passed.
     */
    private Activity getActivity() {
        return this;
    }


    @Override
    protected void onStart() {
        super.onStart();
        // Runs on every start, so the push token is sent again each time the screen becomes
        // visible.
        registerFbToken();
    }

    @Override
    protected boolean hasToggleBotton() {
        return true;
    }

    /**
     * Sends the parent profile's id and the Firebase token together with the stored client id;
     * returns without a call when there is no stored login or no profile with parent == 1.
     * getToken can return null before a token exists, and that value is passed on as is.
     */
    private void registerFbToken(){
        IRemoteEndpoint remoteEndpoint = RemoteEndpointFactory.create(this);
        String clientId = Space.storage.getClientId(this);

        LoginResponse loginResponse = Space.storage.readActiveLoginResponse(this);
        if(loginResponse == null){
            return;
        }

        List<ProfileDto> data = loginResponse.profiles;
        ProfileDto parent = Utils.findFirst(data, new Utils.IFilter<ProfileDto>() {
            @Override
            public boolean accept(ProfileDto item) {
                return item.parent == 1;
            }
        });
        if(parent == null){
            return;
        }

        String profileId = parent.profileId;

        String token = FirebaseInstanceId.getInstance().getToken();

        remoteEndpoint.doFirebaseTokenRegister(clientId, profileId, token);
    }

    private void startVpnIfNot() {
        if (!VpnStatus.isVPNActive()) {
            // The progress dialog kept here is closed by bind's callback once the VPN reports it
            // is connected.
            progressCloser = Utils.showProgressDialog(this);

            StartVpnFromStratchUtil startVpn = StartVpnFromStratchUtil.create(this);
            startVpn.startVPNFromStratch();
        }
    }

    private Utils.ICloseable progressCloser;

    /**
     * Registers this device, built from the current stored profile, with the server, then closes
     * the progress dialog opened by startVpnIfNot.
     */
    private void bind() {
        IRemoteEndpoint remoteEndpoint = RemoteEndpointFactory.create(this);
        ProfileDto currentProfile = Space.storage.getProfileDto(this);
        DeviceDto deviceDto = Space.storage.createDeviceDto(currentProfile, this);

        remoteEndpoint.doBind(deviceDto, new IResponseHandler<Void>() {
            @Override
            public void onStarted() {
            }

            @Override
            public void onSuccess(Void response) {
                if (progressCloser != null) {
                    progressCloser.close();
                }
            }

            @Override
            public void onFailure(int status, Throwable cause) {
                progressCloser.close();
            }

        });
    }

    private void _onVpnConnected() {
        // Posting to the switch's message queue runs bind on the UI thread after the current
        // callback returns.
        swParentNetToggler.post(new Runnable() {
            @Override
            public void run() {
                bind();
            }
        });
    }

    /**
     * Only the connected event does work, by starting bind; every other state change is ignored.
     */
    private IStateCallback iStateCallback = new IStateCallback() {
        @Override
        public void onVpnConnected() {
            _onVpnConnected();
        }

        @Override
        public void onVpnDisconnected() {

        }

        @Override
        public void onProfileSelected(ProfileDto profile) {

        }

        @Override
        public void onNeedForLogin() {

        }

        @Override
        public void onSavedLoginFound() {

        }

        @Override
        public void onVpnPaused() {

        }

        @Override
        public void onVpnNotConnected(ConnectionStatus vpnLevel) {

        }
    };


    @Override
    protected void onResume() {
        super.onResume();

        // drawCount runs first and finishes the screen when no login is stored.
        drawCount();

        // A list with rows is refreshed from storage so changes made in other screens show up; an
        // empty or missing adapter is left for init.
        if (lvProfilesAdapter != null && lvProfilesAdapter.getCount() > 0) {
            List<ProfileDto> data = getData();
            lvProfilesAdapter.setData(data);
            lvProfiles.notifyDataChanged();
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        stateSender.release();
    }

    @OnClick(R.id.btn_add_member)
    void onBtnAddMemberClicked() {
        onAddMemberClicked();
    }

    @Override
    public void onBackPressed() {
        // The saved profile is dropped unless this screen was opened from
        // onBtnManageProfileClicked with from-active-vpn set.
        if (!getIntent().getBooleanExtra("from-active-vpn", false))
            Space.storage.unsaveProfile(this);

        setResult(RESULT_OK);
        finish();
    }

    /**
     * Opens the VPN disconnect screen with request code 100; a RESULT_OK answer makes
     * onActivityResult finish this screen.
     */
    private void stopVpn() {
        Intent intent = new Intent(this, DisconnectVPN.class);
        intent.putExtra("FORSIBLE_DISCONNECT", true);
        intent.putExtra("NO_PASS_INPUT", true);
        startActivityForResult(intent, 100);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Code 10 (add member or member panel) reloads the list, code 100 (disconnect) finishes;
        // any other result is ignored.
        if (resultCode == RESULT_OK) {
            if (requestCode == 10) {
                reload();
            } else if (requestCode == 100) {
                finish();
            }
        }
    }

    private void onAddMemberClicked() {
        Intent intent = new Intent(this, MgrAddMemberActivity.class);
        startActivityForResult(intent, 10);
    }

    /**
     * Reads the profiles from the stored login response, sets parentProfile to the first one with
     * parent == 1 and returns the ones with parent == 0. The predicate also sets selected to null
     * on each profile it is given, which setValue treats as selected. For profiles [A parent 1, B
     * parent 0, C parent 0] parentProfile becomes A and the list holds B and C.
     */
    private List<ProfileDto> getData() {
        List<ProfileDto> data = Space.storage.getActiveLoginResponse(this).profiles;
        parentProfile = Utils.findFirst(data, new Utils.IFilter<ProfileDto>() {
            @Override
            public boolean accept(ProfileDto item) {
                return item.parent == 1;
            }
        });

        return Utils.filter(data, new Utils.IFilter<ProfileDto>() {
            @Override
            public boolean accept(ProfileDto item) {
                item.selected = null;
                return item.parent == 0;
            }
        });

    }

    /**
     * Builds a new adapter from getData and wires the row, switch and click listeners; it runs
     * again after every successful getProfiles, replacing the previous adapter and listeners.
     */
    @SuppressWarnings("unchecked")
    private void init() {
        List<ProfileDto> data = getData();

        lvProfilesAdapter = new UIArrayAdapter<ProfileDto>(this, R.layout.z_mgr_parent_profile_item, data);

        lvProfilesAdapter.setProvider(new UIArrayAdapter.UIAdapterProvider<ProfileDto>() {


            @Override
            public int[] getViewIds(int position, ProfileDto current, View rowView) {
                // Positions in this array are the indexes setValue passes to getViewById, such as
                // 0 for the progress ring and 5 for the card; the zeros at 2 and 4 are slots
                // setValue does not read.
                return new int[]{
                        R.id.val_progress,
                        R.id.profile_image,
                        0,
                        R.id.txt_profile_name,
                        0,
                        R.id.wr_item,
                        R.id.txt_admin
                };
            }

            @Override
            public void doLabel(final int position, UIArrayAdapter.UIViewHolder vh, View rowView, ViewGroup parent, ProfileDto current, List<ProfileDto> items) {


                // A new holder is made for each bind of a row and keeps no state between binds.
                ItemViewDtoHolder holder = new ItemViewDtoHolder();
                holder.hold(SafernetMgrParentControlPanelActivity.this, vh);
                holder.setValue(current, position, new UIRecyclerListView.OnItemClickListener<ProfileDto>() {
                            @Override
                            public void onItemClicked(int position, final ProfileDto item) {
                                if (item.parent == 1)
                                    return;



                                // Flips the stored state: internet 1 gives 0 and 0 gives 1.
                                int newNetState = Math.abs(item.internet - 1);

                                toggleProfileNet(item, newNetState, new IUiDtoListener<ProfileDto>() {
                                    @Override
                                    public void onChanged(ProfileDto dto) {
                                        // Only the clicked row is redrawn, after the server has
                                        // accepted the change.
                                        lvProfiles.notifyDataChanged(position);
                                    }
                                });
                            }
                        }
                );
            }
        });

        lvProfiles.setAdapter(lvProfilesAdapter);
        lvProfiles.setOnItemClickListener(new UIRecyclerListView.OnItemClickListener<ProfileDto>() {
            @Override
            public void onItemClicked(int position, ProfileDto item) {
                // A normal row tap opens the member panel with fromNotif false, which allows the
                // shared-element transition.
                _onItemClicked(position, false);
            }
        });

        drawCount();
        drawHeader();

        swParentNetToggler.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // Each flip made by the user goes through the plan check and then a confirm dialog
                // before any request is sent.
                askToToggleINet(isChecked);
            }
        });


        // Runs last so that lvProfilesAdapter already holds the list the notification's profile id
        // is searched in.
        checkIfFromNotif();
    }

    private void checkIfFromNotif() {

        // Logs every extra of the launching intent, key by key, between separator lines.
        if (getIntent() != null && getIntent().getExtras() != null) {
            Iterator<String> keys = getIntent().getExtras().keySet().iterator();

            Utils.log("==============================");
            while (keys.hasNext()) {
                String k = keys.next();
                Serializable v = getIntent().getSerializableExtra(k);
                Utils.log(k + " = " + v);
            }
            Utils.log("==============================");
        }


        if (getIntent().hasExtra("from-notif")) {
            final boolean show = getIntent().getBooleanExtra("from-notif", false);
            final String profileId = getIntent().getStringExtra("profile-id");
            // Finds the row whose profileId matches the notification's profile-id extra; -1 means
            // no such row.
            int position = Utils.indexOf(lvProfilesAdapter.getData(), new Utils.IFilter<ProfileDto>() {
                @Override
                public boolean accept(ProfileDto item) {
                    return Utils.in(item.profileId, new String[]{profileId});
                }
            });
            if (position != -1) {
                needCheck = false;
                // The extra is removed so the panel does not open again when init runs after the
                // next profile fetch.
                getIntent().removeExtra("from-notif");
                _onItemClicked(position, show);
            } else {
                needCheck = true;
            }
        }
    }

    /**
     * Opens the member panel for a row, passing its position, the parent profile as JSON and the
     * notification flag.
     */
    private void _onItemClicked(int position, boolean fromNotif) {
        Utils.log("TTTTT-NOOOTIF: " + fromNotif);
        Intent intent = new Intent(this, SafernetMgrParentControlMemberPanelActivityV1.class);
        intent.putExtra("current", position);
        intent.putExtra("parentDto", new Gson().toJson(parentProfile));
        intent.putExtra("from-notif", fromNotif);

        // On SDK 16 and above a normal tap starts with a scene transition from the list using
        // startActivity, so no result comes back; a notification launch or an older device uses
        // request code 10, and RESULT_OK then reloads the list.
        if (Build.VERSION.SDK_INT > 15 && !fromNotif) {
            ActivityOptionsCompat options = ActivityOptionsCompat.
                    makeSceneTransitionAnimation(this, lvProfiles, ViewCompat.getTransitionName(lvProfiles));
            startActivity(intent, options.toBundle());
        } else
            startActivityForResult(intent, 10);
    }

    @Override
    protected void onInit() {
        // The list is first built from stored data so it shows at once, then reload fetches from
        // the server and builds it again.
        init();
        reload();
    }

    private void _onForceLogout() {
        finish();
    }

    private void onAlert(String text) {
        Alerter.create(this)
                .setText(text)
                .setBackgroundColorRes(R.color.mgr_green_selected)
                .setIcon(R.mipmap.ic_safer_check_w)
                .setTextAppearance(R.style.AlertText)
                .enableSwipeToDismiss()
                .show();
    }

    /**
     * Picks the question and success text from the target state; Yes sends the parent toggle and
     * shows the alert only after it succeeds, No puts the switch back without firing the listener.
     */
    private void _askToToggleINet(final boolean checked) {
        String question;
        String notif;

        if (checked) {
            question = "Do you want to turn on all profiles' internet access?";
            notif = "Successfully turned on all profiles' internet access";
        } else {
            question = "Do you want to turn off all profiles' internet access?";
            notif = "Successfully turned off all profiles' internet access";
        }
        final String notifText = notif;

        Utils.showConfirmDialog(SafernetMgrParentControlPanelActivity.this, "",
                question,
                R.color.z_mgr_color_background,
                R.color.gray_btn_bg_color,
                "No", "Yes",
                new Utils.IConfirmable() {
                    @Override
                    public void onConfirm() {
                        toggleParentNet(new Utils.IConfirmable() {
                            @Override
                            public void onConfirm() {
                                onAlert(notifText);
                            }
                        });
                    }
                },
                new Utils.IConfirmable() {
                    @Override
                    public void onConfirm() {
                        swParentNetToggler.setCheckedNoEvent(!checked);
                    }
                }
        );
    }

    private void askToToggleINet(final boolean checked) {
        // The plan check gates the feature; on refusal the switch goes back to its previous state
        // without firing the listener.
        Utils.checkPlan("All Profiles' Internet On/Off", this, new Utils.IConfirmable() {
            @Override
            public void onConfirm() {
                _askToToggleINet(checked);
            }
        }, new Utils.IConfirmable() {
            @Override
            public void onConfirm() {
                swParentNetToggler.setCheckedNoEvent(!checked);
            }
        });

    }

    /**
     * Finishes with RESULT_CANCELED when no login is stored; otherwise shows totalDevice minus
     * activeDevice, so 5 and 3 give "You have 2 slot(s) remaining", and a missing userBoard gives
     * 0.
     */
    private void drawCount() {
        LoginResponse loginResponse = Space.storage.getActiveLoginResponse(getApplicationContext());
        if (loginResponse == null) {
            setResult(RESULT_CANCELED);
            finish();
        } else {
            int cnt = 0;
            if (loginResponse.userBoard != null) {
                cnt = loginResponse.userBoard.totalDevice - loginResponse.userBoard.activeDevice;
            }

            String cntStr = String.format("You have %s slot(s) remaining", cnt);
            txtMemberCount.setText(cntStr);
        }
    }

    private void drawHeader() {
        // The switch acts on the parent profile, so it can't be used when the list has none.
        swParentNetToggler.setEnabled(parentProfile != null);
        if (parentProfile != null) {
            boolean parentNetOn = parentProfile.isInternetOn();
            swParentNetToggler.setCheckedNoEvent(parentNetOn);
        }
    }

    /**
     * The new state is worked out from the stored parentProfile.internet and not from the switch.
     * After success the header is redrawn, the profiles are fetched again and the callback runs.
     */
    private void toggleParentNet(final Utils.IConfirmable cb) {
        int net = Math.abs(parentProfile.internet - 1);
        toggleProfileNet(parentProfile, net, new IUiDtoListener<ProfileDto>() {
            @Override
            public void onChanged(ProfileDto dto) {
                parentProfile = dto;
                drawHeader();
                getProfiles(null);

                cb.onConfirm();
            }
        });
    }

    private void reload() {
        getProfiles(null);
    }

    /**
     * Matches each listed profile to its entry in the map by profileId and sets usage from the
     * first element; profiles without an entry keep their old usage. The map is saved to
     * usage.dat, the rows are redrawn and the active login response is stored again as read.
     */
    private void onUsageLoaded(Map<String, Object[]> usages) {

        List<ProfileDto> profiles = lvProfilesAdapter.getData();

        for (ProfileDto p : profiles) {
            Object[] usage = usages.get(p.profileId);
            if (usage == null) continue;

            p.usage = ((Number) usage[0]).longValue();
        }

        Space.storage.saveData(this, "usage.dat", usages);



        lvProfiles.notifyDataChanged();

        LoginResponse lr = Space.storage.getActiveLoginResponse(this);
        Space.storage.setActiveLoginResponse(lr, this);
    }

    /**
     * Requests per-profile usage for the current parentProfile; a null map is sent to onFailure,
     * which only logs.
     */
    private void loadDailyUsages(){
        final IRemoteEndpoint remoteEndpoint = RemoteEndpointFactory.create(this);
        remoteEndpoint.getDailyUsages(parentProfile, new IResponseHandler<Map<String, Object[]>>() {
            @Override
            public void onStarted() {
            }

            @Override
            public void onSuccess(Map<String, Object[]> usages) {
                if(usages != null){
                    onUsageLoaded(usages);
                }else{
                    onFailure(-1, new Exception("[ USAGES ] No data retreived"));
                }
            }

            @Override
            public void onFailure(int status, Throwable cause) {
                Utils.log("ERR", cause);
            }
        });
    }

    /**
     * On success writes the fetched profiles into the stored login response and runs init again;
     * without a stored login nothing changes. On failure shows the error text and then requests
     * the daily usages.
     */
    private void getProfiles(final IUiDtoListener<Object> listener) {
        final IRemoteEndpoint remoteEndpoint = RemoteEndpointFactory.create(this);
        remoteEndpoint.getProfiles(new IResponseHandler<ProfileListResponse>() {
            @Override
            public void onStarted() {
            }

            @Override
            public void onSuccess(ProfileListResponse response) {
                LoginResponse loginResponse = Space.storage.getActiveLoginResponse(SafernetMgrParentControlPanelActivity.this);
                if (loginResponse != null) {
                    loginResponse.profiles = response.profiles;
                    Space.storage.setActiveLoginResponse(loginResponse, SafernetMgrParentControlPanelActivity.this);
                    init();
                }

            }

            @Override
            public void onFailure(int status, Throwable cause) {
                Toast.makeText(SafernetMgrParentControlPanelActivity.this, cause.getMessage(), Toast.LENGTH_LONG).show();

                loadDailyUsages();
            }
        });
    }

    /**
     * Asks the server to set a profile's internet state to newNetState.
     */
    private void toggleProfileNet(final ProfileDto dto, final int newNetState,
                                  final IUiDtoListener<ProfileDto> listener) {
        IRemoteEndpoint remoteEndpoint = RemoteEndpointFactory.create(this);
        remoteEndpoint.doSetInternetProfile(dto, newNetState, new IResponseHandler<ApiBaseResponse>() {
            @Override
            public void onStarted() {
            }

            @Override
            public void onSuccess(ApiBaseResponse response) {
                // Local state changes and the listener fires only on a successful response.
                // Otherwise it goes through onFailure.
                if (response != null && response.isSuccessful()) {
                    dto.internet = newNetState;
                    listener.onChanged(dto);
                } else if (response != null) {
                    // A response that is not successful is handled like a transport failure with
                    // its code and message; a null response runs neither branch, so no toast
                    // appears and the listener is not called.
                    onFailure(response.code, new Exception(response.message));
                }
            }

            @Override
            public void onFailure(int status, Throwable cause) {
                Toast.makeText(SafernetMgrParentControlPanelActivity.this, cause.getMessage(), Toast.LENGTH_LONG).show();
                // The parent profile is unchanged, so this puts the header switch back.
                drawHeader();
            }
        });
    }

    /**
     * Fills one row from a ProfileDto, keeping the activity for Glide and color lookups.
     */
    public static class ItemViewDtoHolder {
        UIArrayAdapter.UIViewHolder vh;
        Activity activity;


        void hold(Activity activity, UIArrayAdapter.UIViewHolder vh) {
            this.vh = vh;
            this.activity = activity;
        }

        // view indexes refer to the positions in the provider's getViewIds array
        void setValue(ProfileDto dto, int position, UIRecyclerListView.OnItemClickListener<ProfileDto> netStatusClickListener) {
            // Index 1 is the profile image in the provider's array; the avatar is loaded into it
            // by Glide.
            ImageView profile = (ImageView) vh.getViewById(1);
            Glide.with(activity).load(dto.getAvatarUrl()).into(profile);


            TextView profileName = (TextView) vh.getViewById(3);
            profileName.setText(dto.title.trim());
            // The parent row gets a " (parent)" suffix after the trimmed title.
            if (dto.parent == 1) {
                profileName.setText(dto.title.trim() + " (parent)");
            }


            int bgColor;
            int frColor;
            int prColor;


            // Card, text and progress colors depend on internet state and selection, and a null
            // selected counts as selected. For example internet off with selected null gives a
            // white card, normal text and a light red ring.
            CardView wr = (CardView) vh.getViewById(5);
            if (dto.isInternetOn()) {
                if (dto.selected == null || dto.selected) {
                    bgColor = R.color.mgr_white;
                    frColor = R.color.z_mgr_text_color_normal;
                    prColor = R.color.z_mgr_color_background;
                } else {
                    bgColor = R.color.z_mgr_color_background_dark;
                    frColor = R.color.mgr_white;
                    prColor = R.color.mgr_white;
                }
            } else {

                if (dto.selected == null || dto.selected) {
                    bgColor = R.color.mgr_white;
                    frColor = R.color.z_mgr_text_color_normal;
                    prColor = R.color.mgr_red_light;
                } else {
                    bgColor = R.color.z_mgr_color_background_dark;
                    frColor = R.color.mgr_white;
                    prColor = R.color.mgr_red_light;
                }
            }
            // The same variables are reused to turn the color resource ids into color values.
            bgColor = Utils.getColor(bgColor, activity);
            frColor = Utils.getColor(frColor, activity);
            prColor = Utils.getColor(prColor, activity);
            wr.setCardBackgroundColor(bgColor);

            profileName.setTextColor(frColor);

            View progressView = vh.getViewById(0);

            // Usage is measured against a daily limit in seconds; dailyHours 2 gives ttl 7200, and
            // usage 3600 gives 50 percent. The result is clamped to 0 to 100, so usage 9000 shows
            // 100. With ttl 0 and positive usage the ratio is infinite and is clamped to 100.
            long ttl = (long) (dto.dailyHours * 3600);
            float usagePercent = (float) (100d * ((double) dto.usage / ttl));
            if (usagePercent > 100) {
                usagePercent = 100;
            } else if (usagePercent < 0) {
                usagePercent = 0;
            }

            boolean animate = true;

            // An unlimitedUsage value of "1" overrides the ratio with a full green ring.
            if (Utils.in(dto.unlimitedUsage, new String[]{"1"})) {
                prColor = Utils.getColor(R.color.mgr_green_selected, activity);
                usagePercent = 100;
            }

            // The layout can hold either progress widget; only the CircleProgressbar branch
            // animates, over 500 ms.
            if (progressView instanceof DonutProgress) {
                DonutProgress progress = (DonutProgress) vh.getViewById(0);

                progress.setProgress((int) usagePercent);
                progress.setFinishedStrokeColor(prColor);
            } else if (progressView instanceof CircleProgressbar) {

                CircleProgressbar progress = (CircleProgressbar) vh.getViewById(0);
                if (animate)
                    progress.setProgressWithAnimation(usagePercent, 500);
                else progress.setProgress(usagePercent);

                progress.setForegroundProgressColor(prColor);

            }

            // Index 6 is the admin label; INVISIBLE keeps its space in the row, and white text is
            // used only when selected is false.
            TextView admin = (TextView) vh.getViewById(6);
            if (dto.isAdmin()){
                admin.setVisibility(View.VISIBLE);
                if (dto.selected == null || dto.selected){

                }
                else {
                    admin.setTextColor(Utils.getColor(R.color.mgr_white, activity));
                }
            }
            else admin.setVisibility(View.INVISIBLE);
        }
    }

}
