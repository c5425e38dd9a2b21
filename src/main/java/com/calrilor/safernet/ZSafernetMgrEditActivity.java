/*
 * Edits the account in one of two modes chosen by the integer "type" extra. Mode 1 shows the name
 * and phone form, filled from intent extras, and mode 2 shows the password change form. Save sends
 * the tap to the matching validator, which checks fields in order, stops at the first problem with
 * a toast, and otherwise calls the remote endpoint. Each request opens a progress dialog on start
 * and closes it on success or failure, where a failure only shows a toast. On success an alert is
 * shown and, 400 ms later, the activity finishes with RESULT_OK, returning the new name and phone
 * in mode 1.
 */
package com.calrilor.safernet;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.tapadoo.alerter.Alerter;
import com.calrilor.safernet.dep.Bind;
import com.calrilor.safernet.dep.DepInjector;
import com.calrilor.safernet.dep.OnClick;
import com.calrilor.safernet.model.response.ApiBaseResponse;
import com.calrilor.safernet.tools.IRemoteEndpoint;
import com.calrilor.safernet.tools.IResponseHandler;
import com.calrilor.safernet.tools.RemoteEndpointFactory;
import com.calrilor.safernet.tools.Utils;

public class ZSafernetMgrEditActivity extends SafernetBaseActivity {

    @Bind(R.id.toolbar_title)
    TextView toolbarTitle;
    @Bind(R.id.wr_general_info)
    ViewGroup wrGeneralInfoForm;
    @Bind(R.id.edt_first_name)
    EditText edtFirstName;
    @Bind(R.id.edt_last_name)
    EditText edtLastName;
    @Bind(R.id.wr_password)
    ViewGroup wrPassResetForm;
    @Bind(R.id.edt_current)
    EditText edtCurrent;
    @Bind(R.id.edt_new)
    EditText edtNew;
    @Bind(R.id.edt_confirm)
    EditText edtConfirm;
    @Bind(R.id.edt_phone_number)
    EditText edtPhoneNumber;
    /**
     * Form mode read from the "type" extra; a missing extra gives -1, which matches neither branch
     * in setup or onBtnSaveClicked, so Save does nothing and both forms keep their layout
     * visibility.
     */
    private int type = 0;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_zsafernet_mgr_edit);
        DepInjector.bind(this);

        toolbarTitle.setText("Edit My Account");

        type = getIntent().getIntExtra("type", -1);
        setup();
    }

    // type 1 edits the general info, type 2 changes the password
    private void setup(){
        // Hides the password form and fills the general form from the "first-name", "last-name"
        // and "phone-number" extras, the same keys the result intent uses on success.
        if (type == 1) {
            wrPassResetForm.setVisibility(View.GONE);
            wrGeneralInfoForm.setVisibility(View.VISIBLE);
            String firstName = getIntent().getStringExtra("first-name");
            String lastName = getIntent().getStringExtra("last-name");
            String phone = getIntent().getStringExtra("phone-number");

            edtFirstName.setText(firstName);
            edtLastName.setText(lastName);
            edtPhoneNumber.setText(phone);

            // Puts the cursor after the last character of the first name; a 4-character name puts
            // the selection at index 4.
            edtFirstName.setSelection(firstName.length());

        } else if (type == 2) {
            wrGeneralInfoForm.setVisibility(View.GONE);
            wrPassResetForm.setVisibility(View.VISIBLE);
        }
    }

    @OnClick(R.id.btn_cancel)
    void onBtnCancelClicked(){
        // Closes without a result intent, so the caller sees RESULT_CANCELED and no extras.
        setResult(RESULT_CANCELED);
        finish();
    }

    /**
     * Checks first name, last name and phone in that order; only the first empty field is
     * reported, and the request is sent only when all three pass Utils.isEmptyString.
     */
    private void doValidateGeneralInfoAndSubmit() {
        String firstName = edtFirstName.getText().toString();
        if (Utils.isEmptyString(firstName)) {
            Toast.makeText(this, "Enter your first name", Toast.LENGTH_LONG).show();
        } else {
            String lastName = edtLastName.getText().toString();
            if (Utils.isEmptyString(lastName)) {
                Toast.makeText(this, "Enter your last name", Toast.LENGTH_LONG).show();
            } else {
                String phone = edtPhoneNumber.getText().toString();

                if (Utils.isEmptyString(phone)) {
                    Toast.makeText(this, "Enter your phone", Toast.LENGTH_LONG).show();
                } else {
                    IRemoteEndpoint endpoint = RemoteEndpointFactory.create(this);
                    endpoint.doUpdateUserInfo(firstName, lastName, phone, new IResponseHandler<ApiBaseResponse>() {
                        // Holds the progress dialog from onStarted; both onSuccess and onFailure
                        // close it, so onStarted has to run before either.
                        Utils.ICloseable closeable = null;

                        @Override
                        public void onStarted() {
                            closeable = Utils.showProgressDialog(ZSafernetMgrEditActivity.this);
                        }

                        @Override
                        public void onSuccess(ApiBaseResponse response) {
                            // A reply with isSuccessful false is routed through onFailure with its
                            // status and message, so server rejections and transport errors share
                            // the same dialog close and toast.
                            if (response.isSuccessful()) {
                                closeable.close();
                                _onEdtGeneralInfoSuccess();
                            } else {
                                onFailure(response.status, new Exception(response.message));
                            }
                        }

                        @Override
                        public void onFailure(int status, Throwable cause) {
                            closeable.close();
                            Toast.makeText(ZSafernetMgrEditActivity.this, cause.getMessage(), Toast.LENGTH_LONG).show();
                        }
                    });
                }
            }
        }
    }



    /**
     * Shows the update alert, then after 400 ms returns the field values as they are at that
     * moment, under the same keys setup reads, so the caller gets the saved values back.
     */
    private void _onEdtGeneralInfoSuccess(){
        onValueUpdated();

        // postDelayed on a view only uses that view's message queue; the 400 ms delay keeps the
        // alert on screen before finish().
        edtPhoneNumber.postDelayed(new Runnable() {
            @Override
            public void run() {
                Intent intent = new Intent();
                intent.putExtra("first-name", edtFirstName.getText().toString());
                intent.putExtra("last-name", edtLastName.getText().toString());
                intent.putExtra("phone-number", edtPhoneNumber.getText().toString());
                setResult(RESULT_OK, intent);
                finish();
            }
        }, 400);

    }

    private void onValueUpdated(){
        Alerter.create(this)
                .setText("Profile configuration has been updated successfully.")
                .setBackgroundColorRes(R.color.mgr_green_selected)
                .setIcon(R.mipmap.ic_safer_check_w)
                .setTextAppearance(R.style.AlertText)
                .enableSwipeToDismiss()
                .show();

    }

    /**
     * Any type other than 1 or 2 ignores the tap.
     */
    @OnClick(R.id.btn_save)
    void onBtnSaveClicked(){
        if (type == 1) {
            doValidateGeneralInfoAndSubmit();
        } else if (type == 2) {
            doValidatePasswordFormAndSubmit();
        }
    }

    /**
     * Checks in order: current password present, new password present, Utils.isPasswordEnough,
     * then Utils.in with the confirmation and the new password; the first failing check shows its
     * toast and no request is sent.
     */
    private void doValidatePasswordFormAndSubmit() {
        String current = edtCurrent.getText().toString();
        String newPass = edtNew.getText().toString();
        String passConfirm = edtConfirm.getText().toString();

        if(Utils.isEmptyString(current)){
            Toast.makeText(this, "Please provide your current password", Toast.LENGTH_LONG).show();
        } else if (Utils.isEmptyString(newPass)) {
            Toast.makeText(this, "Please provide a new password", Toast.LENGTH_LONG).show();
        } else if (!Utils.isPasswordEnough(newPass)) {
            Toast.makeText(this, "Please enter password with 1 digit, 1 uppercase letter, and 1 symbols, 8 character at least", Toast.LENGTH_LONG).show();
        } else if (!Utils.in(passConfirm, newPass)) {
            Toast.makeText(this, "Please confirm the new password", Toast.LENGTH_LONG).show();
        } else {
            // Only the current and new passwords are sent; the confirmation stays on the device.
            IRemoteEndpoint endpoint = RemoteEndpointFactory.create(this);
            endpoint.doUpdatePassword(current, newPass, new IResponseHandler<ApiBaseResponse>() {
                Utils.ICloseable dialog;
                @Override
                public void onStarted() {
                    dialog = Utils.showProgressDialog(ZSafernetMgrEditActivity.this);
                }

                @Override
                public void onSuccess(ApiBaseResponse response) {
                    // Same split as the general-info handler: an unsuccessful reply reuses
                    // onFailure to close the dialog and toast the message.
                    if(response.isSuccessful()){
                        dialog.close();

                        onPasswordReset();
                    }else{
                        onFailure(response.status, new Exception(response.message));
                    }
                }

                @Override
                public void onFailure(int status, Throwable cause) {
                    dialog.close();
                    Toast.makeText(ZSafernetMgrEditActivity.this, cause.getMessage(), Toast.LENGTH_LONG).show();
                }
            });
        }
    }

    /**
     * Unlike the general-info path, finishes with RESULT_OK and no extras, after the same 400 ms
     * alert delay.
     */
    private void onPasswordReset() {
        onValueUpdated();
        edtPhoneNumber.postDelayed(new Runnable() {
            @Override
            public void run() {
                setResult(RESULT_OK);
                finish();
            }
        }, 400);
    }
}
