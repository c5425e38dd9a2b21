/*
 * Shows the signed-in user's account screen. On start it fetches the user detail from the remote
 * endpoint and draws general, security, password and device rows, and it lets the user change the
 * login email or open the edit screen. The fetched response is cached in a field and changed in
 * place when edits succeed, so later redraws and dialogs read the updated values. The fetch runs
 * only while that field is null, and the email and general-info edit handlers return early until
 * the first successful load has called draw.
 */
package com.calrilor.safernet;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.tapadoo.alerter.Alerter;
import com.calrilor.safernet.dep.Bind;
import com.calrilor.safernet.dep.DepInjector;
import com.calrilor.safernet.dep.OnClick;
import com.calrilor.safernet.model.response.ApiBaseResponse;
import com.calrilor.safernet.model.response.UserDetailResponse;
import com.calrilor.safernet.tools.IRemoteEndpoint;
import com.calrilor.safernet.tools.IResponseHandler;
import com.calrilor.safernet.tools.RemoteEndpointFactory;
import com.calrilor.safernet.tools.Space;
import com.calrilor.safernet.tools.Utils;

public class ZSafernetMgrUserInfoActivity extends SafernetBaseActivity {
    @Bind(R.id.wr_general_info) ViewGroup wrGeneralInfo;
    @Bind(R.id.wr_device_info) ViewGroup wrDeviceInfo;
    @Bind(R.id.wr_security_info) ViewGroup wrSecurityInfo;
    @Bind(R.id.wr_password_info) ViewGroup wrPasswordInfo;
    @Bind(R.id.toolbar_title) TextView toolbarTitle;

    /**
     * Set only by draw after a successful fetch. Null means nothing is loaded yet, which makes
     * onStart fetch again.
     */
    private UserDetailResponse response;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_zsafernet_mgr_user_info);
        DepInjector.bind(this);
        toolbarTitle.setText("My Account");
    }

    @Override
    protected void onStart() {
        super.onStart();
        // The guard stops a refetch each time the activity comes back to the foreground, for
        // example after the edit screen finishes. A failed load leaves the field null, so the next
        // start retries.
        if (response == null) {
            loadMyProfile();
            Utils.log("onStart");
        }
    }
    private void doValidateEmailAndSubmit(final String newEmail) {
        if (!Utils.isEmail(newEmail)) {
            Toast.makeText(this, "Enter a valid email", Toast.LENGTH_LONG).show();
        } else if (Utils.in(response.user.email, newEmail)) {
            Toast.makeText(this, "Enter a different email", Toast.LENGTH_LONG).show();
        } else {
            IRemoteEndpoint endpoint = RemoteEndpointFactory.create(this);
            endpoint.doUpdateLoginEmail(newEmail, new IResponseHandler<ApiBaseResponse>() {
                private Utils.ICloseable dialog = null;
                @Override
                public void onStarted() {
                    dialog = Utils.showProgressDialog(ZSafernetMgrUserInfoActivity.this);
                }

                @Override
                public void onSuccess(ApiBaseResponse response) {
                    // A response that arrives but reports failure is sent to onFailure, so the
                    // progress dialog is closed and the server message shown by the same path.
                    if (response.isSuccessful()) {
                        dialog.close();
                        onEmailUpdated(newEmail);
                    } else onFailure(response.status, new Exception(response.message));
                }

                @Override
                public void onFailure(int status, Throwable cause) {
                    dialog.close();
                    Toast.makeText(ZSafernetMgrUserInfoActivity.this, cause.getMessage(), Toast.LENGTH_LONG).show();
                }
            });
        }
    }

    private void onValueUpdated() {
        Alerter.create(this)
                .setText("Profile configuration has been updated successfully.")
                .setBackgroundColorRes(R.color.mgr_green_selected)
                .setIcon(R.mipmap.ic_safer_check_w)
                .setTextAppearance(R.style.AlertText)
                .enableSwipeToDismiss()
                .show();
    }

    /**
     * Updates the local copies of the email without refetching: the persisted username file, the
     * cached response and the security row.
     */
    private void onEmailUpdated(final String email) {
        onValueUpdated();
        saveUsername(email);
        response.user.email = email;
        setRow("Login E-mail address", response.user.email, wrSecurityInfo);
    }

    private void saveUsername(String username) {
        Space.storage.saveData(this, "un.dat", username);
    }

    @OnClick(R.id.btn_edt_email)
    void onBtnEdtEmailClicked() {
        // Nothing to edit until the user detail has loaded.
        if (response == null) return;
        // The field is prefilled with the current login email, and each submitted input goes
        // through doValidateEmailAndSubmit.
        Utils.showInputDialog(this, "Reset Password", response.user.email, "Enter login email", "Save", new Utils.InputCallback() {
            @Override
            public void onInput(Utils.ICloseable ifDialog, String input) {
                doValidateEmailAndSubmit(input);
            }
        });
    }

    @OnClick(R.id.btn_password_reset)
    void onBtnPasswordResetClicked() {
        Intent intent = new Intent(this, ZSafernetMgrEditActivity.class);
        intent.putExtra("type", 2);
        // onActivityResult does not handle request code 11, so returning from this screen redraws
        // nothing.
        startActivityForResult(intent, 11);
    }

    @OnClick(R.id.btn_edt_g_info)
    void onBtnEditGeneralInfoClicked() {
        if (response == null) return;
        Intent intent = new Intent(this, ZSafernetMgrEditActivity.class);
        intent.putExtra("type", 1);
        intent.putExtra("first-name", response.user.firstName);
        intent.putExtra("last-name", response.user.lastName);
        intent.putExtra("phone-number", response.user.phoneNumber);
        // Request code 10 pairs with onActivityResult, which reads back the same three extra keys.
        startActivityForResult(intent, 10);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only request 10 with RESULT_OK is applied, so a cancelled edit leaves the cached values
        // untouched. The edited values are written into the cached response and the view is
        // redrawn rather than refetched.
        if (resultCode == RESULT_OK && requestCode == 10) {
            final String firstName = data.getStringExtra("first-name");
            final String lastName = data.getStringExtra("last-name");
            final String phoneNumber = data.getStringExtra("phone-number");

            response.user.firstName = firstName;
            response.user.lastName = lastName;
            response.user.phoneNumber = phoneNumber;

            draw(response);
        }
    }

    /**
     * Inflates and appends a new title/value row. It is used for the general section, which draw
     * clears and rebuilds.
     */
    private void addRow(final String title, final String val, ViewGroup parent) {
        View row = getLayoutInflater().inflate(R.layout.z_mgr_two_line_text, parent, false);
        TextView titleView = row.findViewById(android.R.id.text1);
        TextView textView = row.findViewById(android.R.id.text2);

        titleView.setText(title);
        textView.setText(val);
        parent.addView(row);
    }

    /**
     * Unlike addRow, this writes into the first text1 and text2 views found inside an existing
     * container, so repeated calls overwrite instead of append.
     */
    private void setRow(final String title, final String val, ViewGroup wr) {
        TextView titleView = wr.findViewById(android.R.id.text1);
        TextView textView = wr.findViewById(android.R.id.text2);

        titleView.setText(title);
        textView.setText(val);
    }

    private void draw(UserDetailResponse response) {
        this.response = response;
        // Clearing first stops a redraw from onActivityResult from duplicating the three rows.
        wrGeneralInfo.removeAllViews();
        addRow("First Name", response.user.firstName, wrGeneralInfo);
        addRow("Last Name", response.user.lastName, wrGeneralInfo);
        addRow("Phone Number", response.user.phoneNumber, wrGeneralInfo);

        setRow("Login E-mail address", response.user.email, wrSecurityInfo);
        setRow("Password", "********** ", wrPasswordInfo);

        // For example, a totalDevice of 5 and an activeDevice of 3 give "You have 2 slot(s)
        // remaining". If active exceeds total, the negative number is shown as is.
        int remaining = response.user.userBoard.totalDevice - response.user.userBoard.activeDevice;
        String deviceText = String.format("You have %d slot(s) remaining", remaining);
        setRow("Total devices in package: " + response.user.userBoard.totalDevice, deviceText, wrDeviceInfo);
    }

    private void loadMyProfile() {
        IRemoteEndpoint endpoint = RemoteEndpointFactory.create(this);
        endpoint.getUserDetail(new IResponseHandler<UserDetailResponse>() {
            private Utils.ICloseable dialog = null;

            @Override
            public void onStarted() {
                dialog = Utils.showProgressDialog(ZSafernetMgrUserInfoActivity.this);
            }

            @Override
            public void onSuccess(UserDetailResponse resp) {
                // Failure payloads go through onFailure, so there is a single place that closes
                // the dialog and reports errors.
                if (resp.isSuccessful()) {
                    dialog.close();
                    draw(resp);
                } else onFailure(resp.status, new Exception(resp.message));
            }

            @Override
            public void onFailure(int status, Throwable cause) {
                dialog.close();
                Toast.makeText(ZSafernetMgrUserInfoActivity.this, cause.getMessage(), Toast.LENGTH_LONG).show();
            }
        });
    }
}
