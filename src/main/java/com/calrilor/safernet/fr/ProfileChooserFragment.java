/*
 * Shows the signed-in account's child profiles from the stored login response and routes the
 * user's choices to other screens. setup fills the list with profiles whose parent is 0. It keeps
 * the first profile whose parent is 1 as the account's own profile and shows the network name.
 * Tapping a row passes through onItemClick, checkMdm and _onSelected to a two-way dialog. One way,
 * startVpn checks with the server that the device is usable and then calls onDeviceSignedIn. The
 * other way, onManageProfileClicked opens the manage screen with request code 11. Adding a profile
 * returns with code 100, and reload then rewrites the stored profiles and rebuilds the list
 * through setup.
 */
package com.calrilor.safernet.fr;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.support.v7.app.AppCompatActivity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.google.gson.Gson;
import com.calrilor.safernet.MgrAddMemberActivity;
import com.calrilor.safernet.R;
import com.calrilor.safernet.SafernetMgrParentControlMemberPanelActivityV1;
import com.calrilor.safernet.ZSafernetCommandHandlerActivity;
import com.calrilor.safernet.ZSafernetMgrBillingInfoActivity;
import com.calrilor.safernet.ZSafernetMgrLegalInfoActivity;
import com.calrilor.safernet.ZSafernetMgrUserInfoActivity;
import com.calrilor.safernet.ZSafernetNotificationsActivity;
import com.calrilor.safernet.dep.Bind;
import com.calrilor.safernet.dep.DepInjector;
import com.calrilor.safernet.dep.OnClick;
import com.calrilor.safernet.model.DeviceDto;
import com.calrilor.safernet.model.ProfileDto;
import com.calrilor.safernet.model.response.ApiBaseResponse;
import com.calrilor.safernet.model.response.LoginResponse;
import com.calrilor.safernet.model.response.ProfileListResponse;
import com.calrilor.safernet.tools.IRemoteEndpoint;
import com.calrilor.safernet.tools.IRemoteMdmController;
import com.calrilor.safernet.tools.IResponseHandler;
import com.calrilor.safernet.tools.MdmSyncMessageHander;
import com.calrilor.safernet.tools.RemoteEndpointFactory;
import com.calrilor.safernet.tools.Space;
import com.calrilor.safernet.tools.Utils;
import com.calrilor.safernet.ui.UIArrayAdapter;
import com.calrilor.safernet.ui.fr.AccountFragment;
import com.calrilor.safernet.ui.holder.MdmControllerHolder;
import com.calrilor.safernet.ui.holder.MdmHelper;

import java.util.List;

/**
 * Implements OnItemClickListener itself so the bound list can route row taps to onItemClick.
 */
public class ProfileChooserFragment extends Fragment implements AdapterView.OnItemClickListener {
    /**
     * Filled by DepInjector.bind in onCreateView, so it is null until the view has been created.
     */
    @Bind(android.R.id.list)
    ListView lv;

    /**
     * Created lazily by setupMdm, or taken from MdmControllerHolder.instance in onStop and
     * onActivityResult when nothing was created here.
     */
    private MdmControllerHolder mdmControllerHolder;
    /**
     * Cache of the host activity, filled by getMActivity and onCreateView.
     */
    private Activity mActivity;
    /**
     * Set only by create, and used without a null check by the logout button and onDeviceSignedIn,
     * so the fragment must be built through create.
     */
    private IProfileSelectionListener profileSelectionListener;
    @Bind(R.id.wr_btn_mdm_ctrl)
    View wrBtnMdmCtrl;
    /**
     * True while a confirmation dialog from this fragment is open; checkLocPermissions returns
     * early while it is set, so the location prompt is not stacked on another dialog.
     */
    private boolean asking = false;
    @Bind(R.id.txt_parent_name)
    TextView txtParentName;
    private Menu menu;
    /**
     * When non-null, onActivityResult hands the device admin result to this callback instead of to
     * the MDM holder.
     */
    private Utils.IConfirmable mdmAdminHandler;
    /**
     * The first profile with parent == 1, found by setup; the dashboard button passes it to
     * onDeviceSignedIn with position -1.
     */
    private ProfileDto parent;

    /**
     * Factory that keeps the listener on the new instance; the listener is a plain field, not part
     * of the fragment arguments.
     */
    public static ProfileChooserFragment create(IProfileSelectionListener profileSelectionListener) {
        ProfileChooserFragment retval = new ProfileChooserFragment();
        retval.profileSelectionListener = profileSelectionListener;
        return retval;
    }

    public interface IProfileSelectionListener {
        void onProfileSelected(int pos, ProfileDto item);
        void onLogout();
    }

    /**
     * Returns the cached activity, falling back to getActivity while the cache is null; a null
     * result is not cached, so a later call tries again.
     */
    private Activity getMActivity() {
        if (mActivity == null) {
            mActivity = getActivity();
        }
        return mActivity;
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.z_mgr_activity_profile_chooser, container, false);
        // Binding must run before any use of lv, wrBtnMdmCtrl or txtParentName, including the call
        // to setup below.
        DepInjector.bind(this, view);
        lv.setOnItemClickListener(this);
        mActivity = getActivity();

        setHasOptionsMenu(true);
        setup();

        // Runs the location check 200 ms later on the view's message queue instead of during view
        // creation.
        view.postDelayed(new Runnable() {
            @Override
            public void run() {
                checkLocPermissions();
            }
        }, 200);

        return view;
    }

    private void checkLocPermissions() {
        // Skips the check while a dialog is already open, which also covers the window between the
        // prompt opening and the user answering it.
        if(asking) {
            return;
        }

        final Activity activity = getMActivity();
        // Prompts only when neither fine nor coarse location is granted; either one alone is
        // enough to skip the dialog.
        if (ActivityCompat.checkSelfPermission(activity, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED &&
                ActivityCompat.checkSelfPermission(activity, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {

            // A stored "location-ask.dat" flag suppresses the prompt when true; a missing value is
            // read as false, so the prompt is shown.
            Boolean result = Space.storage.read(getMActivity(), "location-ask.dat", Boolean.class);
            if (result == null) {
                result = false;
            }

            if (!result) {
                asking = true;
                // Both dialog callbacks clear asking; only the confirm path requests both location
                // permissions, with request code 111, through the activity.
                Utils.showConfirmDialog(activity, "SaferNet Location Service", "SaferNet requires permission to access the location of this device. \nDo you authorize this permission?", new Utils.IConfirmable() {
                            @Override
                            public void onConfirm() {
                                asking = false;
                                ActivityCompat.requestPermissions(activity,
                                        new String[]{
                                                Manifest.permission.ACCESS_FINE_LOCATION,
                                                Manifest.permission.ACCESS_COARSE_LOCATION},
                                        111);
                            }
                        },
                        new Utils.IConfirmable() {
                            @Override
                            public void onConfirm() {
                                asking = false;
                            }
                        });
            }
        }
    }

    /**
     * Creates the holder once and keeps it for later clicks.
     */
    private void setupMdm() {
        if(mdmControllerHolder == null) {
            mdmControllerHolder = new MdmControllerHolder(getMActivity());
        }
    }

    @OnClick(R.id.btn_mdm_ctrl)
    void onBtnMdmCtrlClicked() {
        // The MDM holder is shown only after Utils.checkPlan confirms the plan for this feature.
        Utils.checkPlan("Device App Controll (MDM)", getMActivity(), new Utils.IConfirmable() {
            @Override
            public void onConfirm() {
                setupMdm();
                mdmControllerHolder.show(new AccountFragment.IValueListener<Intent>() {
                    @Override
                    public void onValueChanged(Intent value) {
                        // REQUEST_CODE_ENABLE_ADMIN matches the MDM branch in onActivityResult.
                        getMActivity().startActivityForResult(value, MdmControllerHolder.REQUEST_CODE_ENABLE_ADMIN);
                    }
                });
            }
        });
    }

    @OnClick(R.id.btn_logout)
    void onBtnLogoutClicked() {
        profileSelectionListener.onLogout();
    }

    @OnClick(R.id.btn_board)
    void onBtnDashboradClicked() {
        // Position -1 marks the account's own profile rather than a row of the list.
        onDeviceSignedIn(-1, this.parent);
    }

    private void setup() {
        // The MDM control button is shown only on devices where MdmHelper reports Knox support.
        wrBtnMdmCtrl.setVisibility(MdmHelper.isKnoxSupported() ? View.VISIBLE : View.GONE);
        // Builds the screen from the stored login response rather than from a network call, so it
        // also serves as the rebuild step after onProfilesLoaded.
        List<ProfileDto> data = Space.storage.readActiveLoginResponse(getMActivity()).profiles;

        parent = Utils.findFirst(data, new Utils.IFilter<ProfileDto>() {
            @Override
            public boolean accept(ProfileDto item) {
                return item.parent == 1;
            }
        });

        LoginResponse loginResponse = Space.storage.getActiveLoginResponse(getMActivity());
        // For a username "alex" this produces "alex's network".
        String networkName = String.format("%s's network", loginResponse.username);
        txtParentName.setText(networkName);

        // Keeps only profiles with parent == 0; a profile with any other parent value appears in
        // neither the list nor the parent field.
        data = Utils.filter(data, new Utils.IFilter<ProfileDto>() {
            @Override
            public boolean accept(ProfileDto item) {
                return item.parent == 0;
            }
        });

        UIArrayAdapter<ProfileDto> adapter = new UIArrayAdapter<ProfileDto>(getMActivity(), R.layout.z_mgr_profile_chooser_list_item, data);
        adapter.setProvider(new UIArrayAdapter.UIAdapterProvider<ProfileDto>() {
            @Override
            public int[] getViewIds(int position, ProfileDto current, View rowView) {
                // The order of these ids sets the indices used by getViewById in doLabel: 0 is the
                // icon, 1 is the title and 2 is the admin label.
                return new int[] {
                        android.R.id.icon , /* img: Icon */
                        android.R.id.title, /* lbl: title */
                        android.R.id.text1 /* lbl: is Admin */ };
            }

            @Override
            public void doLabel(int position, UIArrayAdapter.UIViewHolder vh, View rowView, ViewGroup parent, ProfileDto current, List<ProfileDto> items) {
                ImageView icon = (ImageView) vh.getViewById(0);
                TextView title = (TextView) vh.getViewById(1);
                String url = current.getAvatarUrl();
                Utils.loadPic(url, icon, getMActivity());
                title.setText(current.title);
                TextView admin = (TextView) vh.getViewById(2);
                // Both branches set the text, so a recycled row view never keeps the "(Admin)"
                // label from an earlier profile.
                if (current.isAdmin()) {
                    admin.setText("(Admin)");
                } else {
                    admin.setText("");
                }
            }
        });

        lv.setAdapter(adapter);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.z_mgr_settings, menu);
        // Keeps the menu so updateNotifCnt can update the notification count on it later.
        this.menu = menu;
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        super.onPrepareOptionsMenu(menu);
        this.menu = menu;
        // Refreshes the count whenever the menu is prepared again.
        updateNotifCnt();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Unknown ids show a "Not implemented" toast; the method returns true in every case, so
        // each item counts as handled.
        if(item.getItemId() == R.id.mnu_settings) {
            onBtnDashboradClicked();
        } else if(item.getItemId() == R.id.mnu_add_profile) {
            goToAddProfile();
        } else if(item.getItemId() == R.id.mnu_logout) {
            onBtnLogoutClicked();
        } else if(item.getItemId() == R.id.mnu_billing_info) {
            Intent intent = new Intent(getMActivity(), ZSafernetMgrBillingInfoActivity.class);
            startActivity(intent);
        } else if(item.getItemId() == R.id.mnu_my_profile) {
            Intent intent = new Intent(getMActivity(), ZSafernetMgrUserInfoActivity.class);
            startActivity(intent);
        } else if(item.getItemId() == R.id.mnu_legal_info) {
            Intent intent = new Intent(getMActivity(), ZSafernetMgrLegalInfoActivity.class);
            startActivity(intent);
        } else if(item.getItemId() == R.id.mnu_help_center) {
            Utils.showHelp(getActivity());
        } else if(item.getItemId() == R.id.mnu_notifications || item.getItemId() == R.id.ic_notif_cnt) {
            Intent intent = new Intent(getActivity(), ZSafernetNotificationsActivity.class);
            startActivity(intent);
        } else if(item.getItemId() == R.id.mnu_loc_track) {
            Intent intent = new Intent(getMActivity(), ZSafernetCommandHandlerActivity.class);
            // The "type" extra tells ZSafernetCommandHandlerActivity to fetch the device location.
            intent.putExtra("type", "get-device-location");
            startActivity(intent);
        } else {
            Toast.makeText(getMActivity(), "Not implemented", Toast.LENGTH_LONG).show();
        }
        return true;
    }

    private void goToAddProfile() {
        Intent intent = new Intent(getMActivity(), MgrAddMemberActivity.class);
        // Uses the fragment's own startActivityForResult, unlike the 11 and device admin requests,
        // which go through the activity.
        startActivityForResult(intent, 100);
    }

    /**
     * Replaces only the profiles of the stored login response, writes the response back, and
     * rebuilds the list and header through setup.
     */
    private void onProfilesLoaded(ProfileListResponse response, Context context) {
        LoginResponse login = Space.storage.getActiveLoginResponse(context);
        login.profiles = response.profiles;
        Space.storage.setActiveLoginResponse(login, context);
        setup();
    }

    private void reload() {
        final Context context = getMActivity();
        IRemoteEndpoint endpoint = RemoteEndpointFactory.create(context);
        // A response that arrives but is not successful is sent to onFailure, so the user sees its
        // message as a toast.
        endpoint.getProfiles(new IResponseHandler<ProfileListResponse>() {
            Utils.ICloseable dialog = null;

            @Override
            public void onStarted() {

            }

            @Override
            public void onSuccess(ProfileListResponse response) {
                if(response.isSuccessful()) {
                    onProfilesLoaded(response, context);
                }
                else {
                    onFailure(response.status, new Exception(response.message));
                }
            }

            @Override
            public void onFailure(int status, Throwable cause) {
                Toast.makeText(getContext(), cause.getMessage(), Toast.LENGTH_LONG).show();
            }
        });
    }

    @Override
    public void onStop() {
        super.onStop();
        // Picks up the shared holder instance when this fragment never created one, so a later
        // admin result has a holder to use.
        if(mdmControllerHolder == null) {
            mdmControllerHolder = MdmControllerHolder.instance;
        }
    }

    /**
     * Code 11 comes from the manage-profile screen and may carry a "logout" extra.
     * REQUEST_CODE_ENABLE_ADMIN comes from the MDM admin request.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        Utils.log("Result: " + requestCode + ", " + resultCode);
        // Logout runs only for an OK result with request code 11 and a "logout" extra of true;
        // cancelled results or a missing extra leave the session alone.
        if (resultCode == Activity.RESULT_OK && requestCode == 11 && data != null) {
            boolean logout = data.getBooleanExtra("logout", false);
            if (logout) {
                onBtnLogoutClicked();
            }
        }
        if (resultCode == Activity.RESULT_OK && requestCode == 100) {
            reload();
        }
        // The admin request is handled whatever the result code, because the holder checks
        // isMdmAdmin itself.
        if(requestCode == MdmControllerHolder.REQUEST_CODE_ENABLE_ADMIN) {
            if(mdmAdminHandler != null) {
                mdmAdminHandler.onConfirm();
            } else {
                if(mdmControllerHolder == null) {
                    mdmControllerHolder = MdmControllerHolder.instance;
                }
                // If the holder's dialog is still up it is resumed, so it can show the new admin
                // state.
                boolean showing = mdmControllerHolder.isShowing();
                Utils.log("SHOWING: " + showing + ", isNull: " + (mdmControllerHolder != null));

                if(showing) {
                    mdmControllerHolder.onResume();
                }

                // The enable step runs only once the device admin is actually granted.
                if(mdmControllerHolder.isMdmAdmin()) {
                    mdmControllerHolder.onMdmAdminEnabled();
                }
            }
        }
    }

    /**
     * Creates and stores a DeviceDto for the chosen profile with the flag set to true, then tells
     * the listener; this runs for a list row and for the own profile at position -1.
     */
    private void onDeviceSignedIn(int position, ProfileDto profile){
        Space.storage.createDeviceDto(profile, true, getMActivity());
        profileSelectionListener.onProfileSelected(position, profile);
    }

    /**
     * Sets asking and shows a Yes/No dialog; the second callback runs cb[0], while the first and
     * third run cb[1] only when a second callback was passed, so callers must pass at least one.
     */
    private void ask(String title, String msg, final Utils.IConfirmable... cb) {
        int bgColor = Utils.getColor(R.color.z_mgr_color_background, getMActivity());
        asking = true;
        Utils.showConfirmDialog(getMActivity(), title, msg,
                R.color.z_mgr_text_color_normal, R.color.z_mgr_color_background, R.color.z_mgr_text_color_normal,
                "Yes", "No",
                new Utils.IConfirmable() {
                    @Override
                    public void onConfirm() {
                        asking = false;
                        if(cb.length > 1) {
                            cb[1].onConfirm();
                        }
                    }
                }, new Utils.IConfirmable() {
                    @Override
                    public void onConfirm() {
                        asking = false;
                        cb[0].onConfirm();
                    }
                },
                new Utils.IConfirmable() {
                    @Override
                    public void onConfirm() {
                        asking = false;
                        if(cb.length > 1) {
                            cb[1].onConfirm();
                        }
                    }
                });
    }

    /**
     * Builds a DeviceDto with the flag false and asks the server whether that device is usable;
     * only a successful answer leads to onDeviceSignedIn with the flag true.
     */
    private void startVpn(final int position, final ProfileDto profile) {
        IRemoteEndpoint endpoint = RemoteEndpointFactory.create(getMActivity());
        final DeviceDto device = Space.storage.createDeviceDto(profile, false, getMActivity());

        endpoint.getDeviceUsable(device, new IResponseHandler<ApiBaseResponse>() {
            Utils.ICloseable closeable;

            @Override
            public void onStarted() {
                // The progress dialog opened here is closed in both onSuccess and onFailure.
                closeable = Utils.showProgressDialog((AppCompatActivity) getMActivity());
            }

            @Override
            public void onSuccess(ApiBaseResponse response) {
                if (response != null) {
                    if (response.isSuccessful()) {
                        closeable.close();
                        onDeviceSignedIn(position, profile);
                    } else {
                        onFailure(response.status, new Exception(response.message));
                    }
                }
                else {
                    // A null response is reported as status -1 with the message "Network error".
                    onFailure(-1, new Exception("Network error"));
                }
            }

            @Override
            public void onFailure(int status, final Throwable cause) {
                Utils.log("ERR", cause);
                closeable.close();
                // The toast is posted 200 ms after the progress dialog is closed.
                lv.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        Toast.makeText(getMActivity(), cause.getMessage(), Toast.LENGTH_LONG).show();
                    }
                }, 200);
            }
        });
    }

    private void onProfileItemClicked(final int position, final ProfileDto profile) {
        int bgColor = R.color.z_mgr_color_background;
        // The first callback starts protection through startVpn, the second opens the manage
        // screen, and the third does nothing.
        Utils.showConfirmDialog(getMActivity(), "", "Would you like to manage the profile '" + profile.title + "' or start protection?",
                bgColor, bgColor, R.color.z_mgr_text_color_normal,
                "Manage profile", "Start protection", new Utils.IConfirmable() {
                    @Override
                    public void onConfirm() {
                        startVpn(position, profile);
                    }
                }, new Utils.IConfirmable() {
                    @Override
                    public void onConfirm() {
                        onManageProfileClicked(position, profile);
                    }
                }, new Utils.IConfirmable() {
                    @Override
                    public void onConfirm() {

                    }
                });
    }

    /**
     * Sends the row position, the profile as Gson JSON and from-notif set to false, then starts
     * the screen through the activity with request code 11, which onActivityResult checks for the
     * logout extra.
     */
    private void onManageProfileClicked(int position, ProfileDto profile) {
        Intent intent = new Intent(getMActivity(), SafernetMgrParentControlMemberPanelActivityV1.class);
        intent.putExtra("current", position);
        intent.putExtra("parentDto", new Gson().toJson(profile));
        intent.putExtra("from-notif", false);
        getMActivity().startActivityForResult(intent, 11);
    }

    /**
     * A null item from the adapter is ignored, so no dialog is shown for it.
     */
    private void _onSelected(final int position, final ProfileDto profile) {
        IRemoteEndpoint endpoint = RemoteEndpointFactory.create(getMActivity());

        if(profile != null) {
            onProfileItemClicked(position, profile);
        }
    }

    @Override
    public void onItemClick(final AdapterView<?> parent, View view, final int position, long id) {
        // The selection step is wrapped as a callback and passed to checkMdm, which runs it at
        // once, so a tap opens the dialog without delay.
        Utils.IConfirmable cb = new Utils.IConfirmable() {
            @Override
            public void onConfirm() {
                checkMdm(new Utils.IConfirmable() {
                    @Override
                    public void onConfirm() {
                        // The profile is read from the adapter only when the callback runs, using
                        // the tapped position.
                        ProfileDto profile = (ProfileDto) parent.getItemAtPosition(position);
                        _onSelected(position, profile);
                    }
                });
        }};
        cb.onConfirm();
    }

    /**
     * Runs the callback right away with no check of its own.
     */
    private void checkMdm(Utils.IConfirmable cb) {
        cb.onConfirm();
    }

    /**
     * Uses the same request code as the MDM button, so the result goes to the
     * REQUEST_CODE_ENABLE_ADMIN branch of onActivityResult.
     */
    private void enableMdm(Intent intent) {
        getMActivity().startActivityForResult(intent, MdmControllerHolder.REQUEST_CODE_ENABLE_ADMIN);
    }

    private void startSilentSyncing(Utils.IConfirmable onDone) {
        // On Knox devices where the permission probe fails, the Knox license is activated before
        // the MDM state is set.
        if(MdmHelper.isKnoxSupported() && !(MdmHelper.create(getMActivity()).isMdmPermissionEnabled("test-check-chooser-fr"))) {
            MdmHelper.activateLicense(getMActivity());
        }
        final AppCompatActivity appCompatActivity = (AppCompatActivity)getMActivity();
        IRemoteMdmController mdmController = RemoteEndpointFactory.createMdmController(appCompatActivity);
        // The progress dialog opened in onStarted is closed on both success and failure.
        mdmController.setMdmState(true, true, new IResponseHandler<Void>() {
            Utils.ICloseable dialog = null;

            @Override
            public void onStarted() {
                dialog = Utils.showProgressDialog(appCompatActivity);
            }

            @Override
            public void onSuccess(Void response) {
                dialog.close();
            }

            @Override
            public void onFailure(int status, Throwable cause) {
                dialog.close();
            }
        });

        // Syncing starts right after the request is sent, without waiting for setMdmState to
        // answer.
        MdmSyncMessageHander syncher = new MdmSyncMessageHander(getMActivity());
        syncher.startSyncing();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Refreshes the notification count each time the fragment comes back to the foreground.
        updateNotifCnt();
    }

    private void updateNotifCnt() {
        // Updates the menu count 300 ms later through a Handler on the calling thread's looper.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                Utils.setNotifCount(menu, getMActivity());
            }
        }, 300);
    }
}
