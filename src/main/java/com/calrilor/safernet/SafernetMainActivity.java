/*
 * Hosts one content frame whose fragment is chosen by state callbacks, moving through login, the
 * profile chooser and the active profile view. onResume hands iStateCallback to stateSender and
 * checks for a newer app version; the single activeProfileFragment instance receives every VPN
 * callback and forwarded event. onCreate starts SafernetCommandExecutorService and, for an intent
 * whose URI scheme is "safernet", opens the freemium note screen after a short delay. onPostResume
 * turns notification extras into a string map and opens the parent control panel for the profile
 * id in it. Profiles with parent == 1 go to the control panel activity, and any other value goes
 * to the active profile view.
 */
package com.calrilor.safernet;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.widget.Toolbar;
import android.text.format.DateUtils;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.TextView;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.calrilor.safernet.dep.Bind;
import com.calrilor.safernet.dep.DepInjector;
import com.calrilor.safernet.fr.ActiveProfileFragment;
import com.calrilor.safernet.fr.LoginFragment;
import com.calrilor.safernet.fr.ProfileChooserFragment;
import com.calrilor.safernet.model.ProfileDto;
import com.calrilor.safernet.model.response.AppVersionResponse;
import com.calrilor.safernet.model.response.LoginResponse;
import com.calrilor.safernet.tools.IRemoteEndpoint;
import com.calrilor.safernet.tools.IResponseHandler;
import com.calrilor.safernet.tools.IStateCallback;
import com.calrilor.safernet.tools.RemoteEndpointFactory;
import com.calrilor.safernet.tools.Space;
import com.calrilor.safernet.tools.Utils;
import com.calrilor.safernet.tools.evt.Event;
import com.calrilor.safernet.tools.evt.IEventListener;
import com.calrilor.safernet.ui.holder.IBackHandler;

import de.blinkt.openvpn.core.ConnectionStatus;

import java.util.HashMap;
import java.util.Map;

/**
 * Start Activity, checks if user previously logged-in or not
 */
public class SafernetMainActivity extends SafernetBaseActivity {

    /**
     * Fragments implementing this decide in pushFragments whether the toolbar wrapper shows; any
     * other fragment always gets a visible toolbar.
     */
    public interface IToolbarBinder {
        boolean hasToolbar();
    }

    /**
     * Created lazily by goToActiveProfileView and reused on later pushes, so VPN callbacks and
     * events keep reaching the same instance; null until the first time that view is shown.
     */
    private ActiveProfileFragment activeProfileFragment;


    /**
     * Only LOGOUT events act, sending the user to login; every other event type is ignored.
     */
    @Override
    public void onHandleEvent(Event event) {
        if (event.type == Event.Type.LOGOUT) {
            _onNeedForLogin();
        }
    }

    /**
     * Registered again on each onResume; its methods pick which fragment fills the content frame.
     */
    private IStateCallback iStateCallback = new IStateCallback() {
        @Override public void onVpnNotConnected(ConnectionStatus level) {
            if (null != activeProfileFragment)
                activeProfileFragment.onVpnNotConnected(level);
        }

        @Override public void onVpnConnected() {
            Utils.log("SAFER", "VPN connected");
            ProfileDto profileDto = Space.storage.getProfileDto(SafernetMainActivity.this);
            // Only a profile with parent == 0 moves to the active profile view; a parent profile
            // (parent == 1) works in the control panel activity, so a VPN start there is only
            // logged.
            if (null != profileDto && profileDto.parent == 0) {
                // An added fragment is told directly; a missing or replaced one is pushed again
                // instead.
                if (activeProfileFragment != null && activeProfileFragment.isAdded())
                    activeProfileFragment.onVpnConnected();
                else
                    goToActiveProfileView();
            } else {
                Utils.log("Parent started VPN");
            }
        }

        // The position of the selected profile in the stored login response is found by profileId,
        // but _onProfileSelected decides only by the profile's parent flag.
        @Override public void onProfileSelected(final ProfileDto profile) {
            Utils.log("SAFER", "onProfileSelected");
            Utils.log("profile: " + new Gson().toJson(profile));
            LoginResponse loginResponse = Space.storage.getActiveLoginResponse(getApplicationContext());
            int index = Utils.indexOf(loginResponse.profiles, new Utils.IFilter<ProfileDto>() {
                @Override public boolean accept(ProfileDto item) {
                    return Utils.in(item.profileId, profile.profileId);
                }
            });
            _onProfileSelected(index, profile);
        }

        @Override public void onNeedForLogin() {
            _onNeedForLogin();
        }

        // A saved login skips the login screen and goes straight to the profile chooser.
        @Override public void onSavedLoginFound() {

            _onLoginDone();
        }

        @Override public void onVpnDisconnected() {
            Utils.log("VPN disconnected");
            if (null != activeProfileFragment)
                activeProfileFragment.onVpnDisconnected();
        }

        // A pause always shows the active profile view, creating it if needed, whereas a
        // disconnect only notifies a fragment that already exists.
        @Override public void onVpnPaused() {
            Utils.log("VPN paused");
            goToActiveProfileView();
        }
    };

    /**
     * The guard keeps a second login fragment from replacing the current one when a LOGOUT event
     * and a need-for-login callback both arrive.
     */
    private void _onNeedForLogin() {
        Utils.log("SAFER", "Need login");
        if (!(currentFragment instanceof LoginFragment)) {
            pushFragments(LoginFragment.create(new LoginFragment.ILoginListener() {
                @Override public void onSuccessfulLogin() {
                    loginHandleCount = 0;
                    _onLoginDone();
                }
            }));
        }
    }

    /**
     * Builds a new chooser each time; pushFragments also clears the toolbar navigation icon for
     * this fragment type.
     */
    private void _onLoginDone() {
        pushFragments(ProfileChooserFragment.create(new ProfileChooserFragment.IProfileSelectionListener() {
            @Override public void onProfileSelected(final int position, final ProfileDto profileDto) {
                _onProfileSelected(position, profileDto);
            }

            @Override public void onLogout() {
                _onLogout();
            }
        }));
    }

    /**
     * Stored login data is cleared first, then the flow continues exactly as when the state
     * callback reports that a login is needed.
     */
    private void _onLogout() {
        Space.storage.clearLogin(SafernetMainActivity.this);
        iStateCallback.onNeedForLogin();
    }

    /**
     * Parent profiles open the control panel with request code 11, whose result onActivityResult
     * passes on to the current fragment; any other parent value shows the active profile view.
     */
    private void _onProfileSelected(int position, ProfileDto profileDto) {
        if (profileDto.parent == 1) {
            Intent intent = new Intent(SafernetMainActivity.this, SafernetMgrParentControlPanelActivity.class);
            startActivityForResult(intent, 11);
        } else {
            goToActiveProfileView();
        }
    }

    private int loginHandleCount = 0;

    /**
     * Results of requests the activity itself started, such as code 11, reach the fragment only
     * through this forwarding.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        Utils.log("RESULT: " + requestCode + "," + resultCode + "," + data);
        if (null != getCurrentFragment()) {
            getCurrentFragment().onActivityResult(requestCode, resultCode, data);
        }
    }

    /**
     * Cancelling returns to the profile chooser; selection and logout take the same paths as they
     * do from the chooser.
     */
    private void goToActiveProfileView() {
        if (activeProfileFragment == null) {
            activeProfileFragment = ActiveProfileFragment.create(new ActiveProfileFragment.ICancellable() {
                @Override public void onCancel() {
                    _onLoginDone();
                }

            }, new ProfileChooserFragment.IProfileSelectionListener() {
                @Override public void onProfileSelected(final int position, final ProfileDto profileDto) {
                    _onProfileSelected(position, profileDto);
                }

                @Override public void onLogout() {
                    _onLogout();
                }
            });
        }
        pushFragments(activeProfileFragment);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // onPostResume reads getIntent(), so storing the new intent makes it see the newest
        // launch's extras rather than the first one's.
        setIntent(intent);
        Utils.log("ON-New Intent-1: " + intent.getStringExtra("dataStr"));
        Utils.log("ON-New Intent-2: " + getIntent().getStringExtra("dataStr"));
    }

    /**
     * Notification data comes either from the JSON in "dataStr", when "from-notification" is set,
     * or from all extras. Extras are then emptied so a later resume doesn't open the same
     * notification again.
     */
    @Override
    protected void onPostResume() {
        super.onPostResume();
        Utils.log("ON-Post-Resim: " + getIntent().getStringExtra("dataStr"));

        Map<String, String> data = null;
        if (getIntent().hasExtra("from-notification")) {
            String datastr = getIntent().getStringExtra("dataStr");
            data = new Gson().fromJson(datastr, new TypeToken<HashMap<String, String>>() {}.getType());
        }

        Bundle extra = getIntent().getExtras();
        // If "from-notification" is set but Gson returns null (for example, for a missing
        // "dataStr"), data stays null and this branch copies the extras instead.
        if (null != extra && null == data) {
            String typ = extra.getString("type");
            if (!Utils.isEmptyString(typ)) {
                onDirectedFromNotification();
            }
            Utils.log("BUNDLE: " + extra.toString());
            // Without the notification's data string, every extra is copied into the map.
            // Bundle.getString yields null for values that aren't strings, so such keys map to null.
            data = new HashMap<>();
            for (String k : extra.keySet()) {
                String vl = extra.getString(k);
                data.put(k, vl);
                Utils.log("K: " + k + " = " + vl);
            }
        }
        Utils.log("Data: " + new Gson().toJson(data));
        getIntent().replaceExtras(new Bundle());

        // An intent with no extras yields an empty map and nothing opens.
        if (null != data && !data.isEmpty()) {
            onNotificationData(data);
        }

    }

    private ProfileDto find(final String profileId) {
        LoginResponse loginResponse = Space.storage.getActiveLoginResponse(SafernetMainActivity.this);
        return loginResponse != null ? Utils.findFirst(loginResponse.profiles, new Utils.IFilter<ProfileDto>() {
            @Override public boolean accept(ProfileDto item) {
                return Utils.in(item.profileId, profileId);
            }
        }) : null;
    }

    private void onNotificationData(Map<String, String> data) {
        // Save selected tab info to be consumed by the control panel
        String type = data.get("type");
        // Tab index 2 for "blocked-access", 1 for any other type, including a missing one.
        Space.storage.putExtra("notif-tab-index", (Utils.in(type, "blocked-access") ? 2 : 1));
        String profileId = data.get("profile-id");
        onBtnManageProfileClicked(profileId);
    }

    /**
     * Nothing starts unless Utils.isEmptyString rejects the id; the two flags and the id tell the
     * control panel it was opened from a notification.
     */
    void onBtnManageProfileClicked(String profileId) {
        if (!Utils.isEmptyString(profileId)) {
            Intent intent = new Intent(getApplicationContext(), SafernetMgrParentControlPanelActivity.class);
            intent.putExtra("from-active-vpn", true);
            intent.putExtra("from-notif", true);
            intent.putExtra("profile-id", profileId);
            startActivity(intent);
        }
    }

    private void onDirectedFromNotification() {
        // Nothing so far
    }


    @Bind(R.id.txt_version)
    TextView txtVersion;

    @Override protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_safernet_main);
        // Runs after setContentView so the annotated txtVersion can be found in the inflated
        // layout.
        DepInjector.bind(this);

        txtVersion.setText("Version: 1.0.14 (270)");

        Intent intent = new Intent(this, SafernetCommandExecutorService.class);
        startService(intent);

        Utils.log("*****************************");
        Utils.log("ACTION: " + getIntent().getAction());
        Utils.log("DATA: " + getIntent().getData());
        Utils.log("DATA-STR: " + getIntent().getDataString());

        // Starts empty so an intent without a data URI never matches the scheme check.
        String schema = "";
        Uri uri = getIntent().getData();
        if (null != uri)
            schema = uri.getScheme();

        Utils.log("Schema: " + schema);
        Utils.log("*****************************");

        if (Utils.in(schema, "safernet")) {

            txtVersion.postDelayed(new Runnable() {
                @Override public void run() {
                    Intent intent = new Intent(SafernetMainActivity.this, ZSafernetFreemiumNoteActivity.class);
                    startActivity(intent);
                }
            }, 400L);
        }
    }

    @Override protected void onResume() {
        super.onResume();
        // Registration is repeated on each resume; the event listener forwards events only once
        // activeProfileFragment exists.
        stateSender.doState(iStateCallback);
        stateSender.doEventListner(new IEventListener() {
            @Override public void onEvent(Event result) {
                if (null != activeProfileFragment)
                    activeProfileFragment.onEvent(result);
            }
        });
        checkVersion();
    }

    /**
     * A missing stamp counts as 0, so the check runs. With a stamp five minutes old, 300000 ms is
     * under the 600000 ms limit and nothing is requested. No stamp is written here.
     */
    private void checkVersion() {
        String stamp = Space.storage.readData(SafernetMainActivity.this, "r-version.ch");
        long lastCheckStamp = Utils.isEmptyString(stamp) ? 0 : Long.valueOf(stamp);
        long now = System.currentTimeMillis();
        if (now - lastCheckStamp >= DateUtils.MINUTE_IN_MILLIS * 10) {
            doCheckVersion();
        }
    }

    /**
     * Asks only when a login response is stored; an unsuccessful response is routed to onFailure,
     * which does nothing.
     */
    private void doCheckVersion() {
        LoginResponse loginResponse = Space.storage.readActiveLoginResponse(SafernetMainActivity.this);
        if (null != loginResponse) {
            IRemoteEndpoint endpoint = RemoteEndpointFactory.create(getApplicationContext());
            endpoint.getAppVersion(new IResponseHandler<AppVersionResponse>() {
                @Override public void onStarted() {}

                @Override public void onSuccess(AppVersionResponse response) {
                    if (response.isSuccessful()) {
                        onVersionResponse(response);
                    } else {
                        onFailure(response.code, new Exception(response.message));
                    }
                }

                @Override public void onFailure(int statusCode, Throwable t) {
                }
            });
        }
    }

    private void onVersionResponse(AppVersionResponse response) {
        // Only a strictly newer server build opens the update screen, for example local code 5
        // against server code 6; equal codes do nothing.
        if (BuildConfig.VERSION_CODE < response.version.versionCode) {
            Intent intent = new Intent(this, ShowUpdateMessageActivity.class);
            intent.putExtra("json", new Gson().toJson(response.version));
            startActivity(intent);
        }
    }

    /**
     * Set by pushFragments as soon as a transaction is committed, before the fragment is actually
     * attached.
     */
    private Fragment currentFragment;

    public Fragment getCurrentFragment() {
        return currentFragment;
    }

    public void pushFragments(Fragment newContent) {
        if (newContent instanceof ProfileChooserFragment) {
            ((Toolbar) findViewById(R.id.toolbar)).setNavigationIcon(null);
        }
        hideVirtualKeyBoard();
        FragmentManager fragmentManager = getSupportFragmentManager();
        FragmentTransaction transaction = fragmentManager.beginTransaction();
        transaction.replace(R.id.content_frame, newContent);
        // Allowing state loss lets callbacks push fragments after the activity state was saved
        // without an exception, at the cost of that transaction possibly being lost.
        transaction.commitAllowingStateLoss();
        currentFragment = newContent;

        View wrToolbar = findViewById(R.id.wr_toolbar);
        if (newContent instanceof IToolbarBinder) {
            if (((IToolbarBinder) newContent).hasToolbar())
                wrToolbar.setVisibility(View.VISIBLE);
            else
                wrToolbar.setVisibility(View.GONE);
        } else
            wrToolbar.setVisibility(View.VISIBLE);
    }

    @Override public void onBackPressed() {
        // A back handler that returns true consumes the press; otherwise the default behaviour
        // runs.
        if (currentFragment instanceof IBackHandler) {
            IBackHandler backHandler = (IBackHandler) currentFragment;
            boolean handled = backHandler.onBackPressed();
            if (handled)
                return;
        }
        super.onBackPressed();
    }

    public void hideVirtualKeyBoard() {
        // With nothing focused there is no window token to use, so the keyboard is left as it is.
        View view = this.getCurrentFocus();
        if (view != null) {
            InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
        }
    }

}
