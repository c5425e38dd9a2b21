/*
 * Shows the signed-in profile's protection state and drives the VPN pause, resume and logout flows
 * from the menu and the on-screen button. Each onResume runs check(), which does one of three
 * things: it reflects the live VPN status, or it binds the device through the remote endpoint and
 * then starts the VPN, or it shows a once-per-second countdown for a stored pause. Status
 * callbacks from outside (onVpnConnected, onVpnNotConnected, onVpnDisconnected) are posted through
 * doRun to UIHandler before they touch any views. A pause is stored under "paused.vpn" as [start,
 * end, minutes], and isVpnPaused reads it back to decide both menu visibility and what the button
 * does. Instances must come from create(), because that is the only place cancellable and
 * profileSelectionListener are set.
 */
package com.calrilor.safernet.fr;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v7.app.AppCompatActivity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.google.firebase.iid.FirebaseInstanceId;
import com.calrilor.safernet.MgrAddMemberActivity;
import com.calrilor.safernet.R;
import com.calrilor.safernet.SafernetCommandExecutorService;
import com.calrilor.safernet.SafernetMgrParentControlPanelActivity;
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
import com.calrilor.safernet.model.response.PauseCheckResponse;
import com.calrilor.safernet.tools.ICommandExecutor;
import com.calrilor.safernet.tools.IRemoteEndpoint;
import com.calrilor.safernet.tools.IResponseHandler;
import com.calrilor.safernet.tools.RemoteEndpointFactory;
import com.calrilor.safernet.tools.Space;
import com.calrilor.safernet.tools.StartVpnFromStratchUtil;
import com.calrilor.safernet.tools.StateSender;
import com.calrilor.safernet.tools.Utils;
import com.calrilor.safernet.tools.evt.Event;
import com.calrilor.safernet.tools.evt.IEventListener;
import com.calrilor.safernet.ui.comp.BtnPrimary;
import com.calrilor.safernet.ui.holder.IBackHandler;

import de.blinkt.openvpn.core.ConnectionStatus;
import de.blinkt.openvpn.core.VpnStatus;

import java.util.concurrent.TimeUnit;

/**
 * Always returns false from onBackPressed, so this fragment never claims the back press.
 */
public class ActiveProfileFragment extends Fragment implements IBackHandler {

    @Bind(R.id.pb_loading)
    ProgressBar pbStatus;
    @Bind(android.R.id.icon1)
    ImageView icon;
    @Bind(android.R.id.button1)
    BtnPrimary btnSignout;

    @Bind(R.id.txt_manage_profile)
    View btnManageProfiles;

    @Bind(R.id.txt_profile_bound)
    TextView txtStatusInfo;

    @Bind(R.id.txt_profile_name)
    TextView txtProfileName;

    /**
     * Created in setup() during onCreateView; doRun needs it, so the public status callbacks must
     * not be called before the view exists.
     */
    private UIHandler uiHandler;

    /**
     * Set only by create(); called when this screen should be left, after a cancel with no stored
     * profile or after the device-limit error.
     */
    private ICancellable cancellable;
    private boolean cancelled = false;

    private View mView;

    private AppCompatActivity activity;

    /**
     * Non-null once doLogout has registered a logout listener; onVpnDisconnected uses that to
     * finish the logout, and onResume releases and clears it.
     */
    private StateSender sender = null;

    /**
     * Set false in onResume and read by onBound, which skips starting the VPN when it is true.
     */
    private boolean paused = false;
    /**
     * Set by startVpnFromPaused to end the countdown loop in displayPauseInfo, and cleared again
     * when the VPN reports connected.
     */
    private boolean resume = false;

    /**
     * Captured from the options-menu callbacks, so it stays null until the menu has been built;
     * normalizeMenu checks for that.
     */
    private Menu menu;

    private Activity mActivity;

    private ProfileChooserFragment.IProfileSelectionListener profileSelectionListener;


    /**
     * These fields are not stored in the fragment arguments, so an instance re-created by the
     * framework through the empty constructor has both of them null.
     */
    public static ActiveProfileFragment create(ICancellable cancellable, ProfileChooserFragment.IProfileSelectionListener profileSelectionListener) {
        ActiveProfileFragment ret = new ActiveProfileFragment();
        ret.cancellable = cancellable;
        ret.profileSelectionListener = profileSelectionListener;
        return ret;
    }

    @Override
    public boolean onBackPressed() {
        return false;
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.z_mgr_fr_active_profile_1, container, false);
        // Fills the @Bind view fields from the inflated layout, so it must run before setup() uses
        // them.
        DepInjector.bind(this, view);

        pbStatus.setVisibility(View.GONE);

        setup();

        mActivity = getActivity();

        // setVisibility looks ids up inside this view, so the view must be stored before onResume
        // calls check().
        this.mView = view;

        // Overrides the VISIBLE that setup() may have set; the button reappears only when check()
        // finds a stored pause, or when schedule() runs.
        btnSignout.setVisibility(View.GONE);

        return view;
    }

    @OnClick(R.id.txt_manage_profile)
    void onBtnManageProfileClicked() {

        Intent intent = new Intent(getActivity(), SafernetMgrParentControlPanelActivity.class);
        intent.putExtra("from-active-vpn", true);
        startActivity(intent);
    }

    /**
     * Counts the device as online whenever any active network info exists; uses mActivity, so it
     * works only after onCreateView.
     */
    private boolean isNetworkConnected() {
        ConnectivityManager cm = (ConnectivityManager) mActivity.getSystemService(Context.CONNECTIVITY_SERVICE);
        return cm.getActiveNetworkInfo() != null;
    }

    /**
     * Offline, this only shows a toast. Online, it runs the LOGOUT_PW command, and the signout
     * listener is registered in onPre so it is already in place before the command is sent. The
     * stored login response must be non-null, because its token is read.
     */
    private void doLogout() {
        final ProfileDto profile = Space.storage.getProfileDto(getActivity());
        if (isNetworkConnected()) {
            final String clientId = Space.storage.getClientId(getActivity());
            final LoginResponse activeLogin = Space.storage.getActiveLoginResponse(getActivity());
            doDisconnect(new IAction() {
                @Override
                public void onPre() {
                    regSignoutListener(profile, clientId, activeLogin.token);
                }

                @Override
                public void onDone() {
                }
            });
        } else {
            Toast.makeText(getActivity(), "No network", Toast.LENGTH_LONG).show();
        }
    }

    @OnClick(android.R.id.button1)
    void onBtnSignoutClicked() {
        onMnuLogoutClicked(false);
    }

    /**
     * The flag separates the menu's Log out (true) from the on-screen button (false). Paused and
     * menu: log out. Paused and button (titled "Start Protection"): resume the VPN. Not paused
     * with the VPN active: log out either way. Not paused with the VPN inactive: cancel the screen
     * if there is no profile, otherwise start the VPN.
     */
    private void onMnuLogoutClicked(boolean doLogout) {
        if (isVpnPaused()) {
            if (doLogout) {
                doLogout();
            } else {
                startVpnFromPaused();
            }
        } else {
            final ProfileDto profile = Space.storage.getProfileDto(getActivity());

            if (VpnStatus.isVPNActive()) {
                doLogout();
            } else {
                if (profile == null) {
                    cancelled = true;
                    cancellable.onCancel();
                } else {
                    startVpn();
                }
            }
        }
    }


    private void doSignoutOnDevice() {
    }

    /**
     * Keeps the activity and a new StateSender in fields. Any event releases the sender, but only
     * a LOGOUT event calls the server signout with the captured profile, client id and token. The
     * sender field itself stays set, so onVpnDisconnected can still see it until onResume clears
     * it.
     */
    private void regSignoutListener(ProfileDto profileDto, String clientId, String token) {
        activity = (AppCompatActivity) getActivity();
        sender = new StateSender(activity);

        IEventListener listener = new IEventListener() {
            @Override
            public void onEvent(Event event) {
                if (event.type == Event.Type.LOGOUT) {
                    doSignout(profileDto, clientId, token);
                }
                sender.release();
            }
        };
        sender.doEventListner(listener);

    }

    @Override
    public void onStop() {
        super.onStop();
    }

    /**
     * Re-runs check() every time the screen becomes visible, so the status text and button always
     * follow the current VPN and pause state.
     */
    @Override
    public void onResume() {
        super.onResume();
        paused = false;
        check();
        Utils.log("OnResming");

        // Drops any logout listener left over from an earlier attempt before a new one can be
        // registered.
        if (sender != null) {
            sender.release();
            sender = null;
        }

        updateNotifCnt();
    }

    /**
     * Waits 300 ms before refreshing the badge, and skips the refresh if the fragment has lost its
     * activity during that time.
     */
    private void updateNotifCnt() {
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {

                Activity act = getActivity();
                if (act != null) {
                    Utils.setNotifCount(menu, act);
                }
            }
        }, 300);
    }

    /**
     * Called when the countdown has run past the pause end, so the pause item is shown again once
     * isVpnPaused turns false.
     */
    private void normalizeMenu() {
        if (menu != null) {
            if (isVpnPaused()) {
                setVisibility(false, R.id.mnu_request_pause);
            } else {
                setVisibility(true, R.id.mnu_request_pause);
            }
        }
    }

    /**
     * Uses the activity field that regSignoutListener set. A failed request goes through onSuccess
     * as well, so the device-side step runs whatever the server answers.
     */
    private void doSignout(ProfileDto profileDto, String clientId, String token) {
        IRemoteEndpoint endpoint = RemoteEndpointFactory.create(activity);

        endpoint.doSignout(profileDto.profileId, clientId, token, new IResponseHandler<ApiBaseResponse>() {
            @Override
            public void onStarted() {
            }

            @Override
            public void onSuccess(ApiBaseResponse response) {
                doSignoutOnDevice();
            }

            @Override
            public void onFailure(int status, Throwable cause) {

                onSuccess(null);
            }
        });
    }

    private void doDisconnect(final IAction action) {
        runCmd(SafernetCommandExecutorService.CommandType.LOGOUT_PW, action);
    }

    /**
     * Order matters: onPre runs synchronously before the executor is looked up or created, and the
     * command is sent only after createIfNotExist reports success. Whichever callback arrives ends
     * with onDone, even if execute throws, since that exception is caught and logged.
     */
    private void runCmd(final SafernetCommandExecutorService.CommandType type, final IAction action) {
        action.onPre();
        final ICommandExecutor executor = RemoteEndpointFactory.lookup(getActivity());
        executor.createIfNotExist(getActivity(), new IResponseHandler<Boolean>() {
            @Override
            public void onStarted() {
            }

            @Override
            public void onSuccess(Boolean response) {
                try {
                    executor.execute(type, null);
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
     * View updates sit in a catch-all block, so a missing view or string does not stop the menu
     * item from being shown.
     */
    private void _onVpnConnected() {
        resume = false;
        if (!isDetached()) {
            try {
                pbStatus.setVisibility(View.GONE);
                txtStatusInfo.setText(getString(R.string.txt_on_informed));
                btnSignout.setTitle("Log Out");
                btnSignout.setVisibility(View.GONE);
            } catch (Exception e) {

            }
            setVisibility(true, R.id.mnu_request_pause);
        }
    }

    /**
     * The network check runs as well as the level test. For example, LEVEL_CONNECTING on a working
     * network shows "Waiting for server response...", while a missing network shows the
     * disconnected text whatever the level is.
     */
    public void onVpnNotConnected(final ConnectionStatus level) {
        Utils.log("NoVPN: " + level);
        doRun(new Runnable() {
            @Override
            public void run() {
                pbStatus.setVisibility(View.VISIBLE);
                if (level == ConnectionStatus.LEVEL_NONETWORK || !isNetworkConnected()) {
                    txtStatusInfo.setText("Your internet connection is disconnected");
                } else {
                    txtStatusInfo.setText("Waiting for server response...");
                }
                btnSignout.setVisibility(View.GONE);
            }
        });
    }

    public void onVpnDisconnected() {
        Utils.log("NoVPN: disconnected");
        // The disconnect doLogout asked for (sender set) ends in the log out, which also clears
        // "state.value" so the service does not start the VPN again.
        if (sender != null) {
            doRun(new Runnable() {
                @Override
                public void run() {
                    profileSelectionListener.onLogout();
                }
            });
        }
    }

    public void onVpnConnected() {
        doRun(new Runnable() {
            @Override
            public void run() {
                _onVpnConnected();
            }
        });
    }

    /**
     * Wraps the runnable as a Message object so UIHandler runs it on the looper it was created on,
     * letting status callbacks from other threads update the views.
     */
    private void doRun(Runnable runnable) {
        Message msg = new Message();
        msg.obj = runnable;
        uiHandler.sendMessage(msg);
    }

    /**
     * With no stored profile it returns before setHasOptionsMenu, so the menu code, which
     * dereferences the profile, is never reached, and no push token is registered. Both admin and
     * non-admin profiles get an options menu; only admins see the manage-profiles view.
     */
    private void setup() {
        cancelled = false;
        uiHandler = new UIHandler();
        ProfileDto profile = Space.storage.getProfileDto(getActivity());
        if (profile != null) {
            Utils.loadPic(profile.getAvatarUrl(), icon, getActivity());
            txtProfileName.setText(profile.title);
            btnSignout.setTitle("Cancel");
            btnSignout.setVisibility(View.VISIBLE);
        } else {
            doSignoutOnDevice();
            return;
        }

        if (profile.isAdmin()) {
            setHasOptionsMenu(true);
            btnManageProfiles.setVisibility(View.VISIBLE);
        } else {
            setHasOptionsMenu(true);
            btnManageProfiles.setVisibility(View.GONE);
            btnSignout.setVisibility(View.VISIBLE);
        }

        registerFbToken();
    }

    void onBtnLogoutClicked() {
        onBtnSignoutClicked();
    }

    /**
     * Request code 100; onActivityResult only logs the result.
     */
    private void goToAddProfile() {
        Intent intent = new Intent(getActivity(), MgrAddMemberActivity.class);
        startActivityForResult(intent, 100);
    }


    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        Utils.log("Result: " + requestCode + ", " + resultCode);
    }

    /**
     * Ids that are not found in the fragment's view are skipped, so calling this with an absent id
     * does nothing.
     */
    private void setVisibility(boolean visible, int... ids) {
        int visibility = visible ? View.VISIBLE : View.GONE;
        for (int id : ids) {
            View v = mView.findViewById(id);
            if (v != null) {
                v.setVisibility(visibility);
            }
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        this.menu = menu;
        prepareMenu(inflater);
    }

    /**
     * Admin profiles get the admin settings menu and other profiles get the pause menu; the pause
     * item's visibility follows the stored pause window.
     */
    private void prepareMenu(MenuInflater inflater) {
        ProfileDto profile = Space.storage.getProfileDto(getActivity());
        if (profile.isAdmin()) {
            inflater.inflate(R.menu.z_mgr_settings_admin, menu);
        } else {
            inflater.inflate(R.menu.z_mgr_settings_pause, menu);
        }
        if (isVpnPaused()) {
            setVisibility(false, R.id.mnu_request_pause);
        } else {
            setVisibility(true, R.id.mnu_request_pause);
        }
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        super.onPrepareOptionsMenu(menu);
        this.menu = menu;

        updateNotifCnt();
    }

    /**
     * Admins choose a duration in a dialog first. Other profiles send 0, and requestPause then
     * uses the minute count returned by the server.
     */
    private void _onPauseMenuItemClicked(int position) {
        ProfileDto profileDto = Space.storage.getProfileDto(getActivity());
        if (profileDto.isAdmin()) {
            showPauseOptions(null);
        } else {
            requestPause(0);
        }
    }

    private void onPauseMenuItemClicked(final int position) {
        // No minute count is passed on; the admin dialog or the server picks the duration.
        _onPauseMenuItemClicked(position);
    }

    /**
     * The label array and arr_pause_minutes are indexed by the same position, so both must list
     * their entries in the same order and have the same length. A null cb sends the choice
     * straight to requestPause; otherwise the choice goes to cb, as in the password path.
     */
    private void showPauseOptions(final IOptions cb) {
        CharSequence[] items = getActivity().getResources().getStringArray(R.array.arr_pause_options);
        int colorRes = R.color.z_mgr_text_color_normal;
        Utils.showOptionsDialog(getActivity(), "Pause SaferNet VPN for:", items, "Close", colorRes, new Utils.ItemsListener() {
            @Override
            public void onItemSelected(final int position, CharSequence text) {
                // The choice is handled 200 ms later, posted on the profile name view's queue.
                txtProfileName.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        int[] minutes = getActivity().getResources().getIntArray(R.array.arr_pause_minutes);
                        if (cb != null) {
                            cb.onOption(minutes[position]);
                        } else {
                            requestPause(minutes[position]);
                        }
                    }
                }, 200);
            }
        });
    }

    /**
     * The stored pause record is not cleared here, so isVpnPaused stays true until the stored end
     * time passes; setting resume is what stops the countdown text.
     */
    private void startVpnFromPaused() {
        resume = true;
        txtStatusInfo.postDelayed(new Runnable() {
            @Override
            public void run() {
                setVisibility(true, R.id.mnu_request_pause);
                btnSignout.setTitle("Log Out");
            }
        }, 100);
        startVpn();
    }

    /**
     * Saves [now, end, minute]; for example, minute 15 at now=1,000,000 gives end=1,900,000. With
     * minute 0, end equals now, and isVpnPaused is false straight away. It then sends PAUSE_VPN to
     * the local executor and reports the pause to the server, ignoring both results.
     */
    private void schedule(final int minute) {
        btnSignout.setTitle("Start Protection");
        btnSignout.setVisibility(View.VISIBLE);
        txtStatusInfo.postDelayed(new Runnable() {
            @Override
            public void run() {
                setVisibility(false, R.id.mnu_request_pause);
                btnSignout.setTitle("Start Protection");
                btnSignout.setVisibility(View.VISIBLE);
            }
        }, 500);

        long now = System.currentTimeMillis();
        long end = now + TimeUnit.MINUTES.toMillis(minute);
        Space.storage.saveData(getActivity(), "paused.vpn", new Object[]{now, end, minute});

        final ProfileDto profile = Space.storage.getProfileDto(getActivity());
        final ICommandExecutor executor = RemoteEndpointFactory.lookup(getActivity());
        executor.createIfNotExist(getActivity(), new IResponseHandler<Boolean>() {
            @Override
            public void onStarted() {
            }

            @Override
            public void onSuccess(Boolean response) {
                executor.execute(SafernetCommandExecutorService.CommandType.PAUSE_VPN, null);
            }

            @Override
            public void onFailure(int status, Throwable cause) {
            }
        });
        IRemoteEndpoint endpoint = RemoteEndpointFactory.create(getActivity());
        endpoint.doPauseAndResume(profile, minute, true, new IResponseHandler<Object>() {
            @Override
            public void onStarted() {
            }

            @Override
            public void onSuccess(Object response) {

            }

            @Override
            public void onFailure(int status, Throwable cause) {

            }
        });
    }

    /**
     * The window is half-open: with start 1,000,000 and end 1,900,000, now=1,899,999 is paused but
     * 1,900,000 is not. Casting to Number accepts whichever numeric type the storage reads back.
     */
    private boolean isVpnPaused() {
        Object arr[] = Space.storage.read(getActivity(), "paused.vpn", Object[].class);
        if (arr != null) {
            long start = ((Number) arr[0]).longValue();
            long end = ((Number) arr[1]).longValue();

            long now = System.currentTimeMillis();
            return start <= now && now < end;
        }
        return false;
    }


    /**
     * On success it pauses for response.data.minutes, the server's value, not the requested
     * minute. An unsuccessful body is sent to onFailure with its own code. A 500 status leads, 250
     * ms later, to the password path, and any other status shows the cause's message. The dialog
     * field is set in onStarted, so that callback must come before the others.
     */
    private void requestPause(final int minute) {
        if (isVpnPaused()) {
            Toast.makeText(getActivity(), "Safernet protection already paused", Toast.LENGTH_LONG).show();
        } else {
            IRemoteEndpoint endpoint = RemoteEndpointFactory.create(getActivity());
            endpoint.getPauseInfo(minute, new IResponseHandler<PauseCheckResponse>() {

                Utils.ICloseable dialog;

                @Override
                public void onStarted() {
                    dialog = Utils.showProgressDialog((AppCompatActivity) getActivity());
                }

                @Override
                public void onSuccess(PauseCheckResponse response) {
                    if (response.isSuccessful()) {
                        dialog.close();
                        doPauseVpn(response.data.minutes);
                    } else {
                        onFailure(response.code, new Exception(response.message));
                    }
                }

                @Override
                public void onFailure(int status, Throwable cause) {
                    dialog.close();
                    if (status == 500) {
                        txtProfileName.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                onNoPermission();
                            }
                        }, 250);
                    } else {
                        Toast.makeText(getActivity(), cause.getMessage(), Toast.LENGTH_LONG).show();
                    }
                }
            });
        }
    }

    /**
     * Chains three steps: pick a duration, enter the account password, then onPass retries the
     * pause check with that password.
     */
    private void onNoPermission() {
        showPauseOptions(new IOptions() {
            @Override
            public void onOption(final int minute) {
                showPasswordInput(new IInput() {
                    @Override
                    public void onInput(String val) {
                        onPass(minute, val);
                    }
                });
            }
        });
    }

    /**
     * Unlike requestPause, a successful answer pauses for the locally chosen minute. Any failure
     * closes the progress dialog and shows the message.
     */
    private void onPass(final int minute, String val) {
        IRemoteEndpoint endpoint = RemoteEndpointFactory.create(getActivity());
        endpoint.getPauseInfo(minute, val, new IResponseHandler<ApiBaseResponse>() {

            Utils.ICloseable dialog;

            @Override
            public void onStarted() {
                dialog = Utils.showProgressDialog((AppCompatActivity) getActivity());
            }

            @Override
            public void onSuccess(ApiBaseResponse response) {
                if (response.isSuccessful()) {
                    dialog.close();
                    doPauseVpn(minute);
                } else {
                    onFailure(response.code, new Exception(response.message));
                }
            }

            @Override
            public void onFailure(int status, Throwable cause) {
                dialog.close();
                Toast.makeText(getActivity(), cause.getMessage(), Toast.LENGTH_LONG).show();
            }
        });
    }

    /**
     * The prompt names the active login's username. Empty input is dropped without calling cb, so
     * the pause does not go ahead.
     */
    private void showPasswordInput(final IInput cb) {
        LoginResponse activeLoginResponse = Space.storage.getActiveLoginResponse(getActivity());
        String username = activeLoginResponse.username;
        Utils.showInputDialog(getActivity(), "Enter " + username + "'s password", new Utils.InputCallback() {
            @Override
            public void onInput(Utils.ICloseable dialog, String input) {
                if (!Utils.isEmptyString(input)) {
                    cb.onInput(input);
                }
            }
        }).setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {

            }
        });
    }


    /**
     * schedule runs in onPre, so the pause record and the "Start Protection" button exist before
     * the STOP_VPN command is sent.
     */
    private void doPauseVpn(final int minutes) {
        runCmd(SafernetCommandExecutorService.CommandType.STOP_VPN, new IAction() {
            @Override
            public void onPre() {
                schedule(minutes);
            }

            @Override
            public void onDone() {

            }
        });
    }

    /**
     * Returns true for every item. Any other nonzero id shows a "Not implemented" toast.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.mnu_settings) {
            onBtnManageProfileClicked();
        } else if (item.getItemId() == R.id.mnu_add_profile) {
            goToAddProfile();
        } else if (item.getItemId() == R.id.mnu_logout) {
            onMnuLogoutClicked(true);
        } else if (item.getItemId() == R.id.mnu_billing_info) {
            Intent intent = new Intent(getActivity(), ZSafernetMgrBillingInfoActivity.class);
            startActivity(intent);
        } else if (item.getItemId() == R.id.mnu_my_profile) {

            Intent intent = new Intent(getActivity(), ZSafernetMgrUserInfoActivity.class);
            startActivity(intent);
        } else if (item.getItemId() == R.id.mnu_legal_info) {
            Intent intent = new Intent(getActivity(), ZSafernetMgrLegalInfoActivity.class);
            startActivity(intent);
        } else if (item.getItemId() == R.id.mnu_notifications || item.getItemId() == R.id.ic_notif_cnt) {
            Intent intent = new Intent(getActivity(), ZSafernetNotificationsActivity.class);
            startActivity(intent);
        } else if (item.getItemId() == R.id.mnu_request_pause) {
            onPauseMenuItemClicked(0);
        } else if (item.getItemId() == R.id.mnu_help_center) {
            Utils.showHelp(getActivity());
        } else if (item.getItemId() != 0) {
            Toast.makeText(getActivity(), "Not implemented", Toast.LENGTH_LONG).show();
        }
        return true;
    }

    @OnClick(R.id.vg_pause_vpn)
    void onBtnPauseVpnClicked() {
        onPauseMenuItemClicked(0);
    }

    /**
     * Sends the client id, the profile id and the current Firebase instance token to the server;
     * nothing is sent without a stored profile.
     */
    private void registerFbToken() {
        IRemoteEndpoint endpoint = RemoteEndpointFactory.create(getActivity());
        final String deviceId = Space.storage.getClientId(getActivity());
        ProfileDto profile = Space.storage.getProfileDto(getActivity());
        if (profile != null) {
            String profileId = profile.profileId;

            String token = FirebaseInstanceId.getInstance().getToken();

            endpoint.doFirebaseTokenRegister(deviceId, profileId, token);
        }
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    /**
     * Keeps at least 5 s between the start of the bind and the VPN start. For example, a bind
     * taking 1,200 ms delays the start by 3,800 ms, while one taking 6,000 ms starts the VPN at
     * once.
     */
    private void onBound(long duration) {
        if (paused) {
            Utils.log("Detached");
        } else {
            long delayMax = 5000;
            if (duration < delayMax) {
                long delay = delayMax - duration;

                txtStatusInfo.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        startVpn();
                    }
                }, delay);
            } else {
                startVpn();
            }
        }
    }

    /**
     * Only status 601 is handled: an error dialog, then cancellable.onCancel 200 ms after it is
     * dismissed. Other failures leave the screen as it is.
     */
    private void onBoundFailed(int status) {
        if (status == 601) {
            Utils.showError(getActivity(), "Device count is reached!", new Utils.IDismissable() {
                @Override
                public void onDismiss() {
                    txtStatusInfo.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            cancellable.onCancel();
                        }
                    }, 200);

                }
            });
        }
    }

    /**
     * Does nothing if the VPN is already active; failures to start are only logged.
     */
    private void startVpn() {
        Utils.log("STARTING VPN");
        if (!VpnStatus.isVPNActive()) {
            try {
                StartVpnFromStratchUtil util = StartVpnFromStratchUtil.create(getActivity());
                util.startVPNFromStratch();
            } catch (Exception e) {
                Utils.log("ERR", e);
            }
        }
    }


    /**
     * With the VPN on, the status text follows the last connection status, and a missing network
     * posts the no-network text afterwards, which then wins. With the VPN off and no pause stored,
     * the device is bound and then onBound starts the VPN. With a pause stored, the "Start
     * Protection" button is shown and the countdown begins one second later.
     */
    private void check() {

        boolean vpnOn = VpnStatus.isVPNActive();

        final ConnectionStatus status = StateSender.getLastConnectionStatus();
        if (vpnOn) {
            if (status == ConnectionStatus.LEVEL_CONNECTED) {
                onVpnConnected();
            } else {
                onVpnNotConnected(status);
            }
            if (!isNetworkConnected()) {
                onVpnNotConnected(ConnectionStatus.LEVEL_NONETWORK);
            }
        } else {
            if (!isNetworkConnected()) {
                onVpnNotConnected(ConnectionStatus.LEVEL_NONETWORK);
            }
            boolean pausedVpn = isVpnPaused();
            if (!pausedVpn) {
                setVisibility(true, R.id.mnu_request_pause);
                // bind now.
                IRemoteEndpoint remoter = RemoteEndpointFactory.create(getActivity());

                DeviceDto device = Space.storage.getDeviceDto(getActivity());

                Utils.log("BINDING");

                remoter.doBind(device, new IResponseHandler<Void>() {
                    Utils.ICloseable dialog;
                    private long startTime;

                    @Override
                    public void onStarted() {
                        pbStatus.setVisibility(View.VISIBLE);
                        startTime = System.currentTimeMillis();
                    }

                    @Override
                    public void onSuccess(Void response) {
                        long end = System.currentTimeMillis();
                        onBound(end - startTime);
                    }

                    @Override
                    public void onFailure(int status, Throwable cause) {

                        onBoundFailed(status);
                    }
                });
            } else {
                setVisibility(false, R.id.mnu_request_pause);
                btnSignout.setTitle("Start Protection");
                btnSignout.setVisibility(View.VISIBLE);
                // The handler passes itself to displayPauseInfo so that each tick can schedule the
                // next message with what 100.
                new Handler() {
                    @Override
                    public void handleMessage(Message msg) {
                        if (msg.what == 100) {
                            displayPauseInfo(this);
                        }
                    }
                }.sendEmptyMessageDelayed(100, 1000);

            }
        }
    }


    /**
     * For example, 125,400 ms remaining gives 125 s, so m=2 and s=5. After the end time, for
     * example at -59 s, m truncates to 0 but s is -59, so normalizeMenu runs instead of the text
     * update. The loop keeps rescheduling every second while the record exists and resume is
     * false; an exception ends it, because the reschedule sits inside the try.
     */
    private void displayPauseInfo(Handler handler) {
        try {
            Object[] arr = Space.storage.read(getActivity(), "paused.vpn", Object[].class);
            if (arr != null && !resume) {
                long end = ((Number) arr[1]).longValue();
                long now = System.currentTimeMillis();
                long remain = end - now;
                long seconds = TimeUnit.MILLISECONDS.toSeconds(remain);

                int m = (int) (seconds / 60L);
                int s = (int) (seconds % 60L);
                if (m < 0 || s < 0) {
                    normalizeMenu();
                } else {
                    String remaining = Utils.time(m, s);
                    txtStatusInfo.setText("Safernet protection has been paused. \nTime Remaining: " + remaining);
                }
                handler.sendEmptyMessageDelayed(100, 1000);
            }
        } catch (Exception e) {

        }
    }

    /**
     * Only NONETWORK events are handled; any exception from the view update is swallowed.
     */
    public void onEvent(Event event) {
        try {
            if (event.type == Event.Type.NONETWORK) {
                onVpnNotConnected(ConnectionStatus.LEVEL_NONETWORK);
            }
        } catch (Exception e) {

        }
    }

    public interface ICancellable {
        void onCancel();
    }

    /**
     * runCmd calls onPre before it sends the command, and onDone after the executor reports back.
     */
    public interface IAction {
        void onPre();

        void onDone();
    }

    /**
     * Runs Runnable payloads posted by doRun and ignores any other message.
     */
    private class UIHandler extends Handler {


        @Override
        public void handleMessage(Message msg) {
            if (msg.obj instanceof Runnable) {
                Runnable runnable = (Runnable) msg.obj;
                runnable.run();
            }
        }
    }

    /**
     * Receives the minute value from arr_pause_minutes at the chosen position.
     */
    public interface IOptions {
        void onOption(int minute);
    }

    /**
     * Called only with non-empty input from the password dialog.
     */
    public interface IInput {
        void onInput(String val);
    }
}
