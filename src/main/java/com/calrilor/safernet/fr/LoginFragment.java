/*
 * Login screen that authenticates through the remote endpoint and hands the result to a listener.
 * After DepInjector binds the two text fields, a saved username is restored, and when one exists
 * onShown runs 300 ms later: it focuses the password field, makes a best-effort token registration
 * call and stops an active VPN. The login button checks both fields, calls doLogin, stores the
 * returned LoginResponse together with the entered credentials and notifies the ILoginListener.
 * The forgot-password dialog leads to a reset request and a confirmation alert. Errors left in
 * storage under "login.show.err" are shown once on start, guarded by errShown.
 */
package com.calrilor.safernet.fr;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v7.app.AppCompatActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.Toast;

import com.calrilor.safernet.R;
import com.calrilor.safernet.SafernetCommandExecutorService;
import com.calrilor.safernet.SafernetMainActivity;
import com.calrilor.safernet.dep.Bind;
import com.calrilor.safernet.dep.DepInjector;
import com.calrilor.safernet.dep.OnClick;
import com.calrilor.safernet.dep.OnTextChanged;
import com.calrilor.safernet.model.response.ApiBaseResponse;
import com.calrilor.safernet.model.response.LoginResponse;
import com.calrilor.safernet.tools.ICommandExecutor;
import com.calrilor.safernet.tools.IRemoteEndpoint;
import com.calrilor.safernet.tools.IResponseHandler;
import com.calrilor.safernet.tools.RemoteEndpointFactory;
import com.calrilor.safernet.tools.Space;
import com.calrilor.safernet.tools.Utils;

import de.blinkt.openvpn.core.VpnStatus;

import java.lang.reflect.Type;

public class LoginFragment extends Fragment implements SafernetMainActivity.IToolbarBinder {
    @Bind(android.R.id.text1)
    EditText edtUserName;
    @Bind(android.R.id.text2)
    EditText edtPassword;
    /**
     * Set only through create, as a field rather than in the fragment arguments; onLoginSuccessful
     * calls it with no null check.
     */
    private ILoginListener loginListener;

    // Notified once a login attempt succeeds.
    public interface ILoginListener {
        void onSuccessfulLogin();
    }

    /**
     * Cache filled lazily by getmActivity.
     */
    private Activity mActivity;

    /**
     * Factory that builds the fragment and attaches the listener that onLoginSuccessful will call.
     */
    public static LoginFragment create(ILoginListener loginListener) {
        LoginFragment ret = new LoginFragment();
        ret.loginListener = loginListener;
        Utils.log("Creating Login Fragment ...");
        return ret;
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull final LayoutInflater inflater, @Nullable final ViewGroup container,
                             @Nullable final Bundle savedInstanceState) {
        final View view = inflater.inflate(R.layout.z_mgr_fr_login, container, false);
        // Must run before any use of edtUserName or edtPassword, since those fields are filled in
        // by this binding.
        DepInjector.bind(this, view);

        final String savedUsername = getSavedUsername();
        edtUserName.setText(savedUsername);

        // A saved username means the user has logged in here before, so the follow-up in onShown
        // runs only in that case; the post goes through edtPassword so it runs on that view's
        // message queue after the 300 ms delay.
        if (!Utils.isEmptyString(savedUsername)) {
            edtPassword.postDelayed(new Runnable() {
                @Override
                public void run() {
                    onShown();
                }
            }, 300);
        }

        final View wrToolbar = getActivity().findViewById(R.id.wr_toolbar);
        if (wrToolbar != null) {
            wrToolbar.setVisibility(View.GONE);
        }

        return view;
    }

    /**
     * Runs only from the delayed post in onCreateView. If VpnStatus reports an active VPN, a
     * STOP_VPN command is sent with empty pre and done hooks.
     */
    private void onShown() {
        edtPassword.requestFocus();
        registerFbToken();

        // if already connected, trigger the disconnect request
        if (VpnStatus.isVPNActive()) {
            runCmd(SafernetCommandExecutorService.CommandType.STOP_VPN, new ActiveProfileFragment.IAction() {
                @Override
                public void onPre() {
                }

                @Override
                public void onDone() {
                }
            });
        }
    }

    /**
     * Calls action.onPre first, then makes sure the executor exists before executing the command.
     * action.onDone runs on both the success and failure paths, and also when execute throws,
     * because the catch block falls through to it.
     */
    private void runCmd(final SafernetCommandExecutorService.CommandType command, final ActiveProfileFragment.IAction action) {
        action.onPre();
        final ICommandExecutor executor = RemoteEndpointFactory.lookup(getActivity());
        executor.createIfNotExist(getActivity(), new IResponseHandler<Boolean>() {
                    @Override
                    public void onStarted() {
                    }

                    @Override
                    public void onSuccess(Boolean response) {
                        try {
                            // The command is sent with a null second argument; any exception is
                            // logged to both Utils and VpnStatus.
                            executor.execute(command, null);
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
                }
        );
    }

    /**
     * Best-effort call: the client id comes from storage and is sent with two empty strings, and
     * any exception is dropped so the login screen is not affected.
     */
    private void registerFbToken() {
        try {
            final IRemoteEndpoint endpoint = RemoteEndpointFactory.create(getmActivity());
            final String deviceId = Space.storage.getClientId(getActivity());
            endpoint.doFirebaseTokenRegister(deviceId, "", "");
        } catch (Exception ex) {
        }
    }

    /**
     * Validates the username before the password. On the first empty field it shows a toast,
     * focuses that field and returns without sending a request.
     */
    @OnClick(R.id.btn_login)
    private void onLoginClick() {

        final String username = edtUserName.getText().toString();
        if (Utils.isEmptyString(username)) {
            Toast.makeText(getActivity(), "Enter e-mail address!", Toast.LENGTH_LONG).show();
            edtUserName.requestFocus();
            return;
        }

        final String pass = edtPassword.getText().toString();
        if (Utils.isEmptyString(pass)) {
            Toast.makeText(getActivity(), "Enter password!", Toast.LENGTH_LONG).show();
            edtPassword.requestFocus();
            return;
        }

        // The keyboard is hidden before the request so the progress dialog opened in onStarted is
        // not covered.
        Utils.hideVirtualKeyBoard(edtPassword);
        doLogin(username, pass);
    }

    @OnTextChanged(android.R.id.text1)
    void onUserNameChanged(final CharSequence text) {
        final String val = edtUserName.getText().toString();
        saveUsername(val);
    }

    @OnClick(R.id.btn_forgot)
    void onForgotPasswordClicked() {
        final String email = edtUserName.getText().toString();
        Utils.showInputDialog(getActivity(), "Forgot your password?", email, "E-mail address", "Reset password", new Utils.InputCallback() {
            @Override
            public void onInput(final Utils.ICloseable dialog, final String input) {
                resetPassword(input);
            }
        });
    }

    /**
     * The email argument is not used; the alert shows a fixed string resource and confirming it
     * does nothing.
     */
    private void onResetPassword(String email) {
        Utils.showAlert(getActivity(), getString(R.string.reset_notif), new Utils.IConfirmable() {
            @Override
            public void onConfirm() {

            }
        });
    }

    /**
     * The parser always returns null, so onSuccess always receives null and only triggers the
     * alert. A failure callback with status 200 is also treated as success, so it shows the same
     * alert instead of a toast.
     */
    private void resetPassword(final String email) {
        final IRemoteEndpoint endpoint = RemoteEndpointFactory.create(getActivity());
        endpoint.doResetPassword(email, new IResponseHandler<ApiBaseResponse>() {
            @Override
            public void onStarted() {
            }

            @Override
            public void onSuccess(final ApiBaseResponse response) {
                onResetPassword(email);
            }

            @Override
            public void onFailure(final int status, final Throwable cause) {
                if (status == 200) {
                    onSuccess(null);
                } else {
                    Toast.makeText(getActivity(), cause.getMessage(), Toast.LENGTH_LONG).show();
                }
            }

            @Override
            public Parser<ApiBaseResponse> getParser() {
                return new Parser<ApiBaseResponse>() {
                    @Override
                    public ApiBaseResponse parse(String data, Type clazz) {
                        return null;
                    }
                };
            }
        });
    }

    /**
     * Stores "1" or an empty string under "rmbr.dat". Unchecking also clears the stored username;
     * checking saves the current field text.
     */
    void onSbRememberMeCheckChanged(final boolean isChecked) {
        Utils.log("isChecked: " + isChecked);
        saveRememberState(isChecked);

        if (!isChecked) {
            saveUsername("");
        } else {
            final String val = edtUserName.getText().toString();
            saveUsername(val);
        }
    }

    private void doLogin(final String username, final String password) {
        final IRemoteEndpoint remoter = RemoteEndpointFactory.create(getActivity());
        remoter.doLogin(username, password, new IResponseHandler<LoginResponse>() {
            // Set in onStarted; the later callbacks assume onStarted already ran, because they
            // call dialog.close.
            Utils.ICloseable dialog;

            @Override
            public void onStarted() {
                dialog = Utils.showProgressDialog((AppCompatActivity) getActivity());
            }

            @Override
            public void onSuccess(final LoginResponse response) {
                // An unsuccessful response goes through onFailure with the response's own status
                // and message, so the dialog is closed and a toast shown in one place.
                if (response.isSuccessful()) {
                    dialog.close();
                    // The entered credentials are attached to the response before it is stored, so
                    // the stored login keeps the username and password along with the server data.
                    response.password = password;
                    response.username = username;
                    LoginFragment.this.onLoginSuccessful(response);
                } else {
                    onFailure(response.status, new Exception(response.message));
                }
            }

            @Override
            public void onFailure(final int status, final Throwable cause) {
                dialog.close();
                Toast.makeText(getActivity(), "Error!: " + cause.getMessage(), Toast.LENGTH_LONG).show();
            }
        });
    }

    @Override
    public void onStart() {
        super.onStart();
        Utils.log("on-start: " + this);

        // The stored error is cleared before the dialog is posted, so it is shown at most once
        // even if onStart runs again. The 200 ms post waits for the view to settle, and errShown
        // stops a second dialog while one is still open.
        final String err = Space.storage.readData(getActivity(), "login.show.err");
        // The context is taken now rather than inside the delayed runnable, so the runnable does
        // not have to call getActivity after the delay.
        final Context context = getmActivity();
        if (!Utils.isEmptyString(err)) {
            Space.storage.saveData(context, "login.show.err", "");
            edtPassword.postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (!errShown) {
                        errShown = true;
                        Utils.log("on-start-1");
                        Utils.showError(context, err, new Utils.IDismissable() {
                            @Override
                            public void onDismiss() {
                                errShown = false;
                            }
                        });
                        Utils.log("on-start-2");
                    }
                }
            }, 200);
        }
    }

    /**
     * Returns the first non-null Activity seen and keeps it, so later calls still return it after
     * getActivity would return null.
     */
    private Activity getmActivity() {
        if (mActivity == null) {
            mActivity = getActivity();
        }
        return mActivity;
    }

    /**
     * Clears the password field before storing the login response and notifying the listener.
     */
    private void onLoginSuccessful(final LoginResponse loginResponse) {
        edtPassword.setText("");
        Space.storage.setActiveLoginResponse(loginResponse, getmActivity());
        loginListener.onSuccessfulLogin();
    }

    private String getSavedUsername() {
        return Space.storage.readData(getActivity(), "un.dat");
    }

    private void saveUsername(final String username) {
        Space.storage.saveData(getActivity(), "un.dat", username);
    }

    private void saveRememberState(final boolean save) {
        Space.storage.saveData(getActivity(), "rmbr.dat", save ? "1" : "");
    }

    /**
     * True from the moment an error dialog is shown until it is dismissed; read and written only
     * inside the onStart runnable.
     */
    private boolean errShown = false;

    /**
     * Reports true even though onCreateView hides the wr_toolbar view when it exists.
     */
    @Override
    public boolean hasToolbar() {
        return true;
    }
}
