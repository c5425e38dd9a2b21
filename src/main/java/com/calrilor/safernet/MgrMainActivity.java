/*
 * Runs a login screen that leads into a VPN session. It shows either a login form or a content
 * panel, depending on whether the VPN is active, and restores a remembered username. Logins go
 * through a remote endpoint. Once logged in, the stored login response and profile decide what
 * comes next: the parent control panel, the profile chooser, or a remote bind of a child profile
 * that ends in starting the VPN. VPN state callbacks are re-posted through StatusUpdateHandler and
 * land in updateState, which drives the progress bar, toggle button and notice text. The static
 * lastState is reset whenever stored login data is wiped.
 */
package com.calrilor.safernet;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v7.widget.AppCompatEditText;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.google.gson.Gson;
import com.kyleduo.switchbutton.SwitchButton;
import com.calrilor.safernet.model.DeviceDto;
import com.calrilor.safernet.model.ProfileDto;
import com.calrilor.safernet.model.response.LoginResponse;
import com.calrilor.safernet.tools.ICommandExecutor;
import com.calrilor.safernet.tools.IRemoteEndpoint;
import com.calrilor.safernet.tools.IResponseHandler;
import com.calrilor.safernet.tools.RemoteEndpointFactory;
import com.calrilor.safernet.tools.Space;
import com.calrilor.safernet.tools.StartVpnFromStratchUtil;
import com.calrilor.safernet.tools.Utils;
import com.calrilor.safernet.ui.comp.BtnPrimary;

import de.blinkt.openvpn.core.ConnectionStatus;
import de.blinkt.openvpn.core.LogItem;
import de.blinkt.openvpn.core.OpenVPNService;
import de.blinkt.openvpn.core.ProfileManager;
import de.blinkt.openvpn.core.VpnStatus;

/**
 * The activity is the StateListener that StatusUpdateHandler calls back into. It is never added to
 * VpnStatus itself; only the anonymous mListener built in onCreate is registered.
 */
public class MgrMainActivity extends AbstractBaseActivity implements VpnStatus.StateListener {

    BtnPrimary btnToggle = null;

    private static final int DISCONNECT_FORCIBLY_REQ_CODE = 101;
    /**
     * Holds the state string from the previous updateState call. Being static, it outlives a
     * single activity instance, and it is cleared to "" together with the stored login in
     * onActivityResult.
     */
    private static String lastState = "";

    TextView notif;
    ProgressBar status;


    void updateUI() {
        updateUI(false);
    }

    /**
     * The login form appears only when the VPN is inactive and forced is false; every other case
     * shows the content panel. For example, onLoginSuccessful passes true, so content shows before
     * any connection exists. notif is hidden only in the login branch; the content branch leaves
     * its visibility as it was.
     */
    void updateUI(boolean forced) {

        View wrLogin = findViewById(R.id.wr_login);
        View wrContent = findViewById(R.id.container);
        if (!VpnStatus.isVPNActive() && !forced) {
            notif.setVisibility(View.GONE);
            wrContent.setVisibility(View.GONE);
            wrLogin.setVisibility(View.VISIBLE);

        } else {

            wrLogin.setVisibility(View.GONE);
            wrContent.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Hides both panels at once; updateState uses this while Utils.isLoading() reports true.
     */
    void noViewDisplay() {

        View wrLogin = findViewById(R.id.wr_login);
        View wrContent = findViewById(R.id.container);
        wrLogin.setVisibility(View.GONE);
        wrContent.setVisibility(View.GONE);
    }

    @Override
    public int getContentLayoutResId() {

        return R.layout.z_mgr_activity_main;
    }


    private void saveUsername(String username) {
        Space.storage.saveData(this, "un.dat", username);
    }

    private String getSaveUsername() {
        return Space.storage.readData(this, "un.dat");
    }

    /**
     * The flag is stored as "1" or an empty string, and getRememberState reads any non-empty value
     * as true.
     */
    private void saveRememberState(boolean save) {
        Space.storage.saveData(this, "rmbr.dat", save ? "1" : "");
    }

    private boolean getRememberState() {
        String state = Space.storage.readData(this, "rmbr.dat");
        return !Utils.isEmptyString(state);
    }

    private SwitchButton sbRememberMe;

    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        status = (ProgressBar) findViewById(R.id.txt_status);
        notif = (TextView) findViewById(R.id.txt_profile_bound);

        // populate the username field if have any saved data
        EditText edtUserName = (EditText) findViewById(android.R.id.text1);
        final String savedUsername = getSaveUsername();

        sbRememberMe = (SwitchButton) findViewById(R.id.sb_remember_me);
        // The saved switch value is applied before the listener is attached, so restoring it does
        // not write rmbr.dat again.
        sbRememberMe.setCheckedImmediatelyNoEvent(getRememberState());
        sbRememberMe.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                saveRememberState(isChecked);
            }
        });

        // The text is filled in before the TextWatcher is added, so restoring the name does not
        // trigger a save.
        edtUserName.setText(savedUsername);

        edtUserName.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {

                // The username is saved on every edit only while the switch is on. Turning the
                // switch off later does not clear the name already stored.
                if (sbRememberMe.isChecked()) {
                    String val = edtUserName.getText().toString();
                    saveUsername(val);
                }
            }
        });


        // When a name was restored, focus moves to the password field after 300 ms, posted through
        // the view.
        if (!Utils.isEmptyString(savedUsername)) {
            final EditText edtPass = (EditText) findViewById(android.R.id.text2);

            edtPass.postDelayed(new Runnable() {
                public void run() {
                    edtPass.requestFocus();
                }
            }, 300);
        }


        btnToggle = (BtnPrimary) findViewById(android.R.id.button1);

        btnToggle.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                toggle();
            }
        });


        findViewById(R.id.btn_login).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onLoginClick();
            }
        });

        // The handler must exist before the listener below is registered, because the listener
        // forwards every callback to it. Because Handler is built with its no-argument
        // constructor, it delivers to the Looper of the thread running onCreate.
        statusUpdateHandler = new StatusUpdateHandler(this);
        if (mListener == null) {
            // State and connected-VPN callbacks are not handled here. They are repackaged as
            // Messages so that updateState and setConnectedVPN run through statusUpdateHandler.
            VpnStatus.addStateListener(mListener = new VpnStatus.StateListener() {
                @Override
                public void updateState(String state, String logmessage, int localizedResId, ConnectionStatus level) {
                    statusUpdateHandler.handle(state, logmessage, localizedResId, level);
                }

                @Override
                public void setConnectedVPN(String uuid) {
                    statusUpdateHandler.handle(uuid);
                }
            });

            // Ignores every log item. It is kept in mLogListener so onDestroy can remove the same
            // object.
            VpnStatus.addLogListener(mLogListener = new VpnStatus.LogListener() {

                @Override
                public void newLog(LogItem logItem) {
                }
            });
        }

        checkLogin();

        TextView version = (TextView) findViewById(R.id.txt_version);
        String verText = "Version: 1.0.14 (270)";
        version.setText(verText);

        // Only makes sure the command executor exists; all three callbacks do nothing.
        // doDisconnect repeats this call before sending its command.
        final ICommandExecutor executor = RemoteEndpointFactory.lookup(this);

        executor.createIfNotExist(this, new IResponseHandler<Boolean>() {
            public void onStarted() {

            }

            public void onSuccess(Boolean response) {

            }

            public void onFailure(int status, Throwable cause) {

            }
        });
    }

    private void drawActiveProfile() {
        onBound(false);
    }


    /**
     * Chooses the starting screen. An active VPN shows content and the bound profile. With a
     * stored username, a parent profile (parent == 1) replays doLogin with the stored credentials,
     * another saved profile is drawn directly, and no profile opens the chooser. Without a stored
     * username, the login form shows.
     */
    private void checkLogin() {
        LoginResponse loginResponse = Space.storage.getActiveLoginResponse(this);
        if (VpnStatus.isVPNActive()) {

            updateUI();
            drawActiveProfile();
        } else {

            if (loginResponse != null && !Utils.isEmptyString(loginResponse.username)) {

                Utils.log("Close login UI");

                ProfileDto profileDto = Space.storage.getProfileDto(this);
                Utils.log(new Gson().toJson(profileDto));
                if (profileDto != null && profileDto.parent == 1) {

                    updateUI(true);
                    doLogin(loginResponse.username, loginResponse.password);
                } else {

                    updateUI(true);
                    if (profileDto != null) drawActiveProfile();
                    else showProfileChooser(loginResponse);
                }
            } else {

                Utils.log("Open login UI");
                updateUI(false);
            }
        }
    }

    /**
     * The progress dialog is created in onStarted and closed in both onSuccess and onFailure, so
     * the endpoint must call onStarted first. A response that is not successful is sent to
     * onFailure with status -1 and the server message. The typed credentials are copied onto the
     * response so that checkLogin can replay this call later from storage.
     */
    private void doLogin(final String username, final String password) {

        IRemoteEndpoint remoter = RemoteEndpointFactory.create(this);
        remoter.doLogin(username, password, new IResponseHandler<LoginResponse>() {

            Utils.ICloseable dialog;

            @Override
            public void onStarted() {

                dialog = Utils.showProgressDialog(MgrMainActivity.this);
            }

            @Override
            public void onSuccess(LoginResponse response) {

                dialog.close();

                if (response.isSuccessful()) {
                    response.password = password;
                    response.username = username;
                    onLoginSuccessful(response);
                } else {
                    onFailure(-1, new Exception(response.message));
                }
            }

            @Override
            public void onFailure(int status, Throwable cause) {

                dialog.close();

                Toast.makeText(MgrMainActivity.this, "Error!: " + cause.getMessage(), Toast.LENGTH_LONG).show();
                Utils.log("ERR ON LOGIN", cause);
            }
        });
    }


    /**
     * Checks the e-mail field first, then the password. Only the first empty field is reported and
     * given focus, and the keyboard is hidden only when both are filled.
     */
    private void onLoginClick() {
        AppCompatEditText email = (AppCompatEditText) findViewById(android.R.id.text1);
        AppCompatEditText password = (AppCompatEditText) findViewById(android.R.id.text2);

        String username = email.getText().toString();

        if (Utils.isEmptyString(username)) {
            Toast.makeText(this, "Enter e-mail address!", Toast.LENGTH_LONG).show();
            email.requestFocus();
        } else {

            String pass = password.getText().toString();

            if (Utils.isEmptyString(pass)) {
                Toast.makeText(this, "Enter password!", Toast.LENGTH_LONG).show();
                password.requestFocus();
            } else {

                Utils.hideVirtualKeyBoard(password);
                doLogin(username, pass);
            }
        }
    }


    @Override
    protected void onResume() {
        super.onResume();
        Intent startVPN = new Intent(this, OpenVPNService.class).setAction(OpenVPNService.START_SERVICE);
    }

    @Override
    protected void onPause() {

        super.onPause();
    }

    private VpnStatus.StateListener mListener;
    private VpnStatus.LogListener mLogListener;

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The VPN status is global: it would keep this screen and go on updating it.
        VpnStatus.removeStateListener(mListener);
        VpnStatus.removeLogListener(mLogListener);
    }

    /**
     * Clears the typed password, then stores the login response before reading "active.profile". A
     * saved profile is reused directly; without one, the chooser opens.
     */
    private void onLoginSuccessful(LoginResponse loginResponse) {

        AppCompatEditText password = (AppCompatEditText) findViewById(android.R.id.text2);
        password.setText("");

        updateUI(true);

        Space.storage.setActiveLoginResponse(loginResponse, this);


        ProfileDto saved = Space.storage.read(this, "active.profile", ProfileDto.class);
        if (saved != null) {
            onProfileSelected(saved);
        } else {
            showProfileChooser(loginResponse);
        }
    }

    /**
     * Request 100 is the chooser, which returns "selected-index". Request 101 wipes the stored
     * login and profile but keeps the activity open. Request 11 returns from the parent panel to
     * the chooser. Any result other than RESULT_OK, whatever the request code, wipes the same
     * stored data and finishes the activity.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {

        super.onActivityResult(requestCode, resultCode, data);

        Utils.log("req: " + requestCode + ", res: " + resultCode);

        if (resultCode == Activity.RESULT_OK) {
            if (requestCode == 100) {
                int selectedIndex = data.getIntExtra("selected-index", -1);
                onProfileSelected(selectedIndex);
            } else
            if (requestCode == DISCONNECT_FORCIBLY_REQ_CODE) {
                Space.storage.saveData(this, "active.login", null);
                Space.storage.saveData(this, "active.profile", null);
                Space.storage.setActiveLoginResponse(null, this);
                lastState = "";
            } else
            if (requestCode == 11) {
            /* Parent mode */
                LoginResponse loginResponse = Space.storage.getActiveLoginResponse(this);
                showProfileChooser(loginResponse);
            }
        } else {
            Space.storage.saveData(this, "active.login", null);
            Space.storage.saveData(this, "active.profile", null);
            Space.storage.setActiveLoginResponse(null, this);
            lastState = "";
            finish();
        }
    }

    /**
     * Needs a stored ProfileDto, because its title and avatar URL are read without a null check.
     * After drawing them, it starts the VPN if none is active; otherwise it goes straight to the
     * connected UI.
     */
    private void onBound(boolean toggle) {
        status.setVisibility(View.VISIBLE);
        notif.setVisibility(View.VISIBLE);
        notif.setText(R.string.txt_on_bound_profile);

        ProfileDto profile = Space.storage.getProfileDto(this);
        TextView profileName = (TextView) findViewById(R.id.txt_profile_name);
        profileName.setText(profile.title);

        ImageView avatar = (ImageView) findViewById(android.R.id.icon1);
        Utils.loadPic(profile.getAvatarUrl(), avatar, this);

        boolean vpnStatus = VpnStatus.isVPNActive();
        Utils.log("ON-BOUND: vpn: " + vpnStatus);


        if (!VpnStatus.isVPNActive()) {
            startVpn();
        } else {

            onVpnConnected();
        }
    }


    /**
     * A parent profile opens the control panel with request code 11, and its result comes back
     * through onActivityResult. A child profile is bound remotely using a DeviceDto built from it.
     * Success leads to onBound; failure shows a toast and the login form.
     */
    private void onProfileSelected(ProfileDto profileDto) {
        DeviceDto device = Space.storage.createDeviceDto(profileDto, this);

        if (profileDto.parent == 1) {
            /* Parent profile */
            Intent intent = new Intent(this, SafernetMgrParentControlPanelActivity.class);
            startActivityForResult(intent, 11);
        } else {
            /* Child profile */
            IRemoteEndpoint remoter = RemoteEndpointFactory.create(this);
            remoter.doBind(device, new IResponseHandler<Void>() {

                Utils.ICloseable dialog;

                @Override
                public void onStarted() {
                    status.setVisibility(View.VISIBLE);
                    btnToggle.setTitle("Connecting ...");
                }

                @Override
                public void onSuccess(Void response) {

                    onBound(true);
                }

                @Override
                public void onFailure(int status, Throwable cause) {
                    Toast.makeText(MgrMainActivity.this, "Error!: " + cause.getMessage(), Toast.LENGTH_LONG).show();
                    updateUI(false);
                }
            });
        }
    }


    /**
     * The index comes from the chooser result and selects from the profiles of the stored login
     * response, in the same order.
     */
    private void onProfileSelected(int selectedIndex) {

        LoginResponse loginResponse = Space.storage.getActiveLoginResponse(this);
        ProfileDto dto = loginResponse.profiles.get(selectedIndex);
        onProfileSelected(dto);
    }

    private void showProfileChooser(LoginResponse loginResponse) {
        Intent intent = new Intent(this, ProfileChooserActivity.class);
        startActivityForResult(intent, 100);
    }


    /**
     * Makes sure the executor exists, then sends LOGOUT_PW with a null payload. Errors from
     * sending are logged and passed to VpnStatus.logException; a failure to create the executor is
     * only logged.
     */
    private void doDisconnect() {
        final ICommandExecutor executor = RemoteEndpointFactory.lookup(this);

        executor.createIfNotExist(this, new IResponseHandler<Boolean>() {
            public void onStarted() {

            }

            public void onSuccess(Boolean response) {
                try {
                    executor.execute(SafernetCommandExecutorService.CommandType.LOGOUT_PW, null);


                } catch (Exception e) {
                    Utils.log("ERR1", e);
                    VpnStatus.logException(e);
                }
            }

            @Override
            public void onFailure(int status, Throwable cause) {
                Utils.log("ERR2", cause);
            }
        });
    }

    /**
     * Uses the same isVPNActive check as updateUI: an active VPN is logged out through the
     * executor, otherwise a new VPN start is requested.
     */
    private void toggle() {

        if (VpnStatus.isVPNActive()) {

            doDisconnect();
        } else {

            startVpn();
        }
    }


    private void startVpn() {
        final StartVpnFromStratchUtil util = StartVpnFromStratchUtil.create(this);
        util.startVPNFromStratch();
    }

    private boolean stopVpnRequested = false;

    /**
     * Puts the screen into the connected state: the spinner is hidden, and the toggle is enabled
     * and titled "Log Out" so the next click goes to doDisconnect.
     */
    private void onVpnConnected() {

        status.setVisibility(View.GONE);
        btnToggle.setEnabled(true);
        btnToggle.setTitle("Log Out");
        notif.setVisibility(View.VISIBLE);
        notif.setText(R.string.txt_on_informed);
    }


    /**
     * Called through StatusUpdateHandler.
     */
    @Override
    public void updateState(String state, String logmessage, int localizedResId, ConnectionStatus level) {

        Utils.log("LOG:" + logmessage);
        // The trailing boolean is true only for a change from CONNECTED to NOPROCESS. It is logged
        // and not used elsewhere.
        Utils.log("STATE:" + state + "," + lastState + "," + level + "," +
                (Utils.in(state, new String[]{"NOPROCESS"}) && Utils.in(lastState, new String[]{"CONNECTED"})));

        status.setVisibility(View.VISIBLE);

        // On NOTCONNECTED while Utils.isLoading() is true, both panels are hidden and the method
        // returns early, so lastState keeps its earlier value.
        if (level == ConnectionStatus.LEVEL_NOTCONNECTED) {

            if (Utils.isLoading()) {
                noViewDisplay();
                return;
            }

            Integer vpnState = Space.storage.read(this, "vpn.state.value", Integer.class);

            // The null check comes before unboxing the stored Integer. Resetting the value to 0
            // makes the switch to the login form happen only once per time the flag is set to 1.
            if (vpnState != null && vpnState == 1) {
                Space.storage.saveData(this, "vpn.state.value", 0);

                updateUI();
                EditText edtPass = (EditText) findViewById(android.R.id.text2);
                edtPass.requestFocus();
            }
        } else {

            // CONNECTED shows the logged-in controls. Any other level that is not NOTCONNECTED,
            // such as LEVEL_CONNECTING, disables the toggle and shows a placeholder title until
            // the connection settles.
            if (level == ConnectionStatus.LEVEL_CONNECTED) {

                onVpnConnected();
            } else {

                btnToggle.setEnabled(false);
                btnToggle.setTitle(" ... ");
            }
        }

        lastState = state;

        // The spinner, made visible at the start of the method, is hidden again for NONETWORK,
        // NOTCONNECTED and CONNECTED. Every other level leaves it showing.
        if (Utils.in(level, new ConnectionStatus[]{
                ConnectionStatus.LEVEL_NONETWORK,
                ConnectionStatus.LEVEL_NOTCONNECTED})) {

            status.setVisibility(View.GONE);
        } else {

            if (Utils.in(level, new ConnectionStatus[]{
                    ConnectionStatus.LEVEL_CONNECTED})) {

                status.setVisibility(View.GONE);
            }
        }
    }

    @Override
    public void setConnectedVPN(String uuid) {
    }


    private StatusUpdateHandler statusUpdateHandler;

    /**
     * Carries VPN callbacks across threads by wrapping them in Messages. what 100 holds
     * Object[]{state, logmessage, localizedResId, level}, and what 101 holds a uuid String.
     * handleMessage unpacks each Message in the same order and calls the listener given to the
     * constructor.
     */
    public static class StatusUpdateHandler extends Handler {
        private VpnStatus.StateListener mlistener;

        public StatusUpdateHandler(VpnStatus.StateListener mlistener) {
            this.mlistener = mlistener;
        }

        public void handle(String uuid) {
            Message msg = new Message();
            msg.what = 101;
            msg.obj = uuid;
            sendMessage(msg);
        }

        public void handle(String state, String logmessage, int localizedResId, ConnectionStatus level) {

            Object[] args = new Object[]{
                    state,
                    logmessage,
                    localizedResId,
                    level};

            Message msg = new Message();
            msg.what = 100;
            msg.obj = args;

            sendMessage(msg);
        }

        public void handleMessage(Message msg) {

            if (msg.what == 100) {
                Object[] args = (Object[]) msg.obj;

                // The indices and casts must match the array built in handle. The boxed Integer at
                // index 2 is unboxed back to int here.
                mlistener.updateState((String) args[0], (String) args[1], (Integer) args[2], (ConnectionStatus) args[3]);
            } else {
                if (msg.what == 101) {
                    mlistener.setConnectedVPN((String) msg.obj);
                }
            }
        }
    }


    /**
     * Returns the ProfileManager obtained through getInstance with this activity as context.
     */
    private ProfileManager getPM() {
        return ProfileManager.getInstance(this);
    }
}
