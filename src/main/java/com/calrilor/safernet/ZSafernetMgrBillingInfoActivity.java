/*
 * Shows billing information in three sections built from two-line rows (payment, address,
 * subscription), plus a billing-history list. Both are fetched together, and one shared progress
 * dialog closes only after both answers arrive. The subscription status decides whether the
 * package buttons or the resubscribe button is shown. Cancelling asks for confirmation, calls the
 * server, shows a green alert, then finishes with RESULT_OK. Changing package or resubscribing
 * opens a server-supplied URL in a browser and closes this screen. Adding devices opens the
 * change-package screen for a result, and a successful result reloads everything.
 */
package com.calrilor.safernet;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.TextView;
import android.widget.Toast;

import com.google.gson.Gson;
import com.tapadoo.alerter.Alerter;
import com.tapadoo.alerter.OnHideAlertListener;
import com.calrilor.safernet.dep.Bind;
import com.calrilor.safernet.dep.DepInjector;
import com.calrilor.safernet.dep.OnClick;
import com.calrilor.safernet.model.response.ApiBaseResponse;
import com.calrilor.safernet.model.response.BillingHistoryResponse;
import com.calrilor.safernet.model.response.BillingInformationResponse;
import com.calrilor.safernet.model.response.TryNowToPaidResponse;
import com.calrilor.safernet.tools.IRemoteEndpoint;
import com.calrilor.safernet.tools.IResponseHandler;
import com.calrilor.safernet.tools.RemoteEndpointFactory;
import com.calrilor.safernet.tools.Utils;

import java.text.SimpleDateFormat;
import java.util.Date;

public class ZSafernetMgrBillingInfoActivity extends SafernetBaseActivity {
    @Bind(R.id.toolbar_title)
    TextView mToolbar;
    @Bind(R.id.wr_payment_info)
    ViewGroup wrPaymentInfo;
    @Bind(R.id.wr_address_info)
    ViewGroup wrAddressInfo;
    @Bind(R.id.wr_bill_his)
    ViewGroup wrHistory;
    @Bind(R.id.wr_subs_info)
    ViewGroup wrSubsInfo;
    @Bind(R.id.chbox_terms)
    CheckBox chTerms;
    @Bind(R.id.wr_btn_pkg)
    View wrBtns;
    @Bind(R.id.wr_btn_re_subs)
    View wrBtnReSubs;

    /**
     * Holds the last billing-info response passed to draw.
     */
    private BillingInformationResponse billingInfo;
    /**
     * Counts how many of the two load requests have answered, whether they succeeded or failed. It
     * is reset to 0 at the start of each load.
     */
    private int loaded = 0;
    /**
     * Progress dialog shared by both load requests. Other actions use their own dialogs.
     */
    Utils.ICloseable dialog = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_zsafernet_mgr_billing_info);
        DepInjector.bind(this);

        mToolbar.setText("Billing Information");

        // The package buttons stay hidden until a successful billing-info response decides which
        // buttons to show.
        wrBtns.setVisibility(View.GONE);

        mToolbar.postDelayed(new Runnable() {
            @Override
            public void run() {
                // The first load runs 200 ms after creation, posted on the toolbar view.
                loadBillingInfo();
            }
        }, 200);
    }

    @Override
    protected void onStart() {
        super.onStart();

    }

    private void addRow(String title, String val, ViewGroup parent) {
        addRow(title, val, parent, true);
    }

    /**
     * The row is inflated without being attached to parent, so the single addView call below is
     * what adds it. Passing hasSeparator as false hides the divider, which the code does for the
     * last row of a section.
     */
    private void addRow(String title, String val, ViewGroup parent, boolean hasSeparator) {
        View row = getLayoutInflater().inflate(R.layout.z_mgr_two_line_text, parent, false);

        if (!hasSeparator) {
            View sp = row.findViewById(R.id.separator);
            if (sp != null) {
                sp.setVisibility(View.GONE);
            }
        }

        TextView titleView = (TextView) row.findViewById(android.R.id.text1);
        TextView textView = (TextView) row.findViewById(android.R.id.text2);

        titleView.setText(title);
        textView.setText(val);

        parent.addView(row);
    }

    /**
     * One history row: created is shown through getMediumDate, object becomes the status, and
     * amount gets a "$" prefix, so "9.99" is shown as "$9.99".
     */
    private void addHisRow (BillingHistoryResponse.BillingHistory item, ViewGroup parent) {
        View row = getLayoutInflater().inflate(R.layout.z_mgr_billing_his_item, parent, false);

        TextView date = (TextView) row.findViewById(android.R.id.title);
        TextView status = (TextView) row.findViewById(android.R.id.text1);
        TextView amount = (TextView) row.findViewById(android.R.id.text2);

        date.setText(getMediumDate(item.created));
        status.setText(item.object);
        amount.setText(String.format("$%s", item.amount));

        parent.addView(row);
    }

    private void draw(BillingHistoryResponse response) {
        // A null response or list leaves any rows already on screen unchanged. Otherwise the list
        // is cleared first, so a reload does not duplicate rows.
        if (response == null || response.historyItems == null) {

            return;
        }

        wrHistory.removeAllViews();
        for (BillingHistoryResponse.BillingHistory item: response.historyItems) {
            addHisRow(item, wrHistory);
        }
    }

    /**
     * Also stores the response for the add-devices flow. Each section is emptied before it is
     * rebuilt.
     */
    private void draw(BillingInformationResponse response) {

        billingInfo = response;
        wrPaymentInfo.removeAllViews();
        addRow("Cardholder name", response.billing.name , wrPaymentInfo);
        addRow("Card Number", "**** **** **** " + response.billing.last4, wrPaymentInfo);

        // If either expiry field is empty, "~ / ~" is shown. Otherwise the month is zero-padded,
        // so "3" and "27" give "03 / 27".
        if (Utils.isEmptyString(response.billing.exp_month)
            || Utils.isEmptyString(response.billing.exp_year)) {

            addRow("Month / Year"
                    , String.format("%s / %s", "~", "~")
                    , wrPaymentInfo
            );
        } else {
            int month = Integer.valueOf(response.billing.exp_month);
            int year = Integer.valueOf(response.billing.exp_year);

            addRow("Month / Year"
                    , String.format("%02d / %d", month, year)
                    , wrPaymentInfo
            );
        }
        addRow("CVV", response.billing.cvv , wrPaymentInfo);

        wrAddressInfo.removeAllViews();
        addRow("Country", response.billing.address_country, wrAddressInfo);
        addRow("Street", response.billing.address_line1, wrAddressInfo);
        addRow("City", response.billing.address_city, wrAddressInfo);
        addRow("State", response.billing.address_state, wrAddressInfo);
        addRow("Postal Code", response.billing.address_zip, wrAddressInfo, false);

        wrSubsInfo.removeAllViews();
        addRow("Devices", response.billing.subscription.active_device + " of " + response.billing.subscription.total_device, wrSubsInfo);
        addRow("Status", response.billing.subscription.status, wrSubsInfo);
        addRow("Next Billing Date", getMediumDate(response.billing.subscription.current_period_end), wrSubsInfo);
        addRow("Monthly Amount", "$" + response.billing.subscription.amount_formatted, wrSubsInfo, false);

        // Both spellings "cancelled" and "canceled" count as cancelled and show only the
        // resubscribe button. Any other status shows the package buttons instead.
        if (Utils.in(response.billing.subscription.status, new String[] {"cancelled", "canceled"})) {
            wrBtns.setVisibility(View.GONE);
            wrBtnReSubs.setVisibility(View.VISIBLE);
        } else {
            wrBtnReSubs.setVisibility(View.GONE);
            wrBtns.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Converts a "MM/dd/yyyy" string to "MMM dd, yyyy" in the default locale. If parsing throws,
     * the error is logged and the input is returned unchanged.
     */
    private String getMediumDate(String val) {
        SimpleDateFormat sdf = new SimpleDateFormat("MM/dd/yyyy");

        try {
            Date date = sdf.parse(val);

            SimpleDateFormat mediumFormat = new SimpleDateFormat("MMM dd, yyyy");
            Utils.log(val + ":" + mediumFormat.format(date));

            val = mediumFormat.format(date);
        } catch (Exception e) {
            Utils.log("ERR", e);
        }

        return val;
    }

    // The progress dialog stays until both billing info and history have answered
    private void closeIfOk() {
        if (loaded >= 2) dialog.close();
    }

    /**
     * Starts the info and history requests one after the other without waiting. Each handler
     * increments loaded exactly once, on success or on failure, so whichever answers second closes
     * the dialog.
     */
    private void loadBillingInfo() {
        IRemoteEndpoint endpoint = RemoteEndpointFactory.create(this);

        loaded = 0;
        // The dialog is opened here rather than in onStarted because both requests share it.
        dialog = Utils.showProgressDialog(this);

        endpoint.getBillingInfo(new IResponseHandler<BillingInformationResponse>() {
            @Override
            public void onStarted() {
            }

            @Override
            public void onSuccess(BillingInformationResponse response) {
                if (response.isSuccessful()) {
                    loaded++;
                    closeIfOk();
                    draw(response);
                } else {
                    // An unsuccessful response is routed to onFailure. The increment happens
                    // there, not in the success branch, so it is still counted only once.
                    onFailure(response.status, new Exception(response.message));
                }
            }

            @Override
            public void onFailure(int status, Throwable cause) {
                loaded++;
                closeIfOk();
                Toast.makeText(ZSafernetMgrBillingInfoActivity.this, cause.getMessage(), Toast.LENGTH_LONG).show();

                // After any failure the package buttons are hidden.
                wrBtns.setVisibility(View.GONE);
            }
        });


        endpoint.getBillingHistory(new IResponseHandler<BillingHistoryResponse>() {
            @Override
            public void onStarted() {
            }

            @Override
            public void onSuccess(BillingHistoryResponse response) {
                if (response.isSuccessful()) {
                    loaded++;
                    closeIfOk();
                    draw(response);
                } else {
                    // Same routing as for billing info, so loaded still rises once for this
                    // request.
                    onFailure(response.status, new Exception(response.message));
                }
            }

            @Override
            public void onFailure(int status, Throwable cause) {
                loaded++;
                closeIfOk();
                Toast.makeText(ZSafernetMgrBillingInfoActivity.this, cause.getMessage(), Toast.LENGTH_LONG).show();

                wrBtns.setVisibility(View.GONE);
            }
        });
    }

    @OnClick(R.id.btn_re_subs)
    void onBtnReSubsClicked() {
        // Resubscribing uses the same server-URL flow as changing the package.
        onBtnChangePkgClicked();
    }

    @OnClick(R.id.btn_subs_cancel)
    void onBtnSubsCancelClicked() {
        askToCancelSubs();
    }

    private void askToCancelSubs() {
        // The first callback runs doCancelSubs. The second callback is empty, so that choice only
        // closes the dialog.
        Utils.showConfirmDialog(this
                , "Confirm"
                , "Are you sure want to cancel your SaferNet subscription?"
                , R.color.z_mgr_color_background
                , R.color.z_mgr_text_color_normal
                , "No"
                , "Yes"
                , new Utils.IConfirmable() {
                    @Override
                    public void onConfirm() {
                        doCancelSubs();
                    }
                }
                , new Utils.IConfirmable() {
                    @Override
                    public void onConfirm() {

                    }
                }
                , true
        );
    }

    /**
     * Cancels the subscription behind its own progress dialog. An unsuccessful response goes
     * through onFailure, which shows a toast and keeps the screen open.
     */
    private void doCancelSubs() {
        IRemoteEndpoint endpoint = RemoteEndpointFactory.create(this);

        endpoint.doCancelSubscription(new IResponseHandler<ApiBaseResponse>() {
            Utils.ICloseable dialog = null;

            @Override
            public void onStarted() {
                dialog = Utils.showProgressDialog(ZSafernetMgrBillingInfoActivity.this);
            }

            @Override
            public void onSuccess(ApiBaseResponse response) {
                if (response.isSuccessful()) {
                    onValueUpdated(dialog, "Your SaferNet subscription has been successfully cancelled.");
                } else {
                    onFailure(response.code, new Exception(response.message));
                }
            }

            @Override
            public void onFailure(int status, Throwable cause) {
                dialog.close();
                Toast.makeText(ZSafernetMgrBillingInfoActivity.this, cause.getMessage(), Toast.LENGTH_LONG).show();
            }
        });
    }

    /**
     * Closes the given dialog and shows a green alert for 2000 ms. Once the alert hides, whether
     * by timeout or swipe, the activity returns RESULT_OK and finishes.
     */
    private void onValueUpdated(Utils.ICloseable closeable, String text) {
        closeable.close();

        Alerter.create(ZSafernetMgrBillingInfoActivity.this)
                .setText(text)
                .setBackgroundColorRes(R.color.mgr_green_selected)
                .setIcon(R.mipmap.ic_safer_check_w)
                .setTextAppearance(R.style.AlertText)
                .enableSwipeToDismiss()
                .setDuration(2000)
                .setOnHideListener(new OnHideAlertListener() {
                    @Override
                    public void onHide() {
                        ZSafernetMgrBillingInfoActivity.this.setResult(RESULT_OK);
                        ZSafernetMgrBillingInfoActivity.this.finish();
                    }
                })
                .show();
    }

    @OnClick(R.id.btn_add_devices)
    void onBtnAddDevicesClicked() {


        // The intent is built only when Utils.checkPlan calls onConfirm.
        Utils.checkPlan("Add Device(s)", this, new Utils.IConfirmable() {
            @Override
            public void onConfirm() {
                Intent intent = new Intent(ZSafernetMgrBillingInfoActivity.this, ZSafernetChangePackageActivity.class);


                // Needs billingInfo from a successful load, since it is null until draw() runs.
                intent.putExtra("last4", billingInfo.billing.last4);
                // Passes the card's last four digits and the current plan id to the change-package
                // screen.
                intent.putExtra("my-plan-id", billingInfo.billing.subscription.plan);

                // Request code 102 is what onActivityResult matches to trigger a reload.
                startActivityForResult(intent, 102);
            }
        });
    }

    @OnClick(R.id.btn_change_pkg)
    void onBtnChangePkgClicked() {
        IRemoteEndpoint endpoint = RemoteEndpointFactory.create(this);
        // Same request-and-dialog pattern as the cancel flow, but success opens the returned URL.
        endpoint.tryNowToPaid(new IResponseHandler<TryNowToPaidResponse>() {
            Utils.ICloseable dialog = null;

            @Override
            public void onStarted() {
                dialog = Utils.showProgressDialog(ZSafernetMgrBillingInfoActivity.this);
            }

            @Override
            public void onSuccess(TryNowToPaidResponse response) {
                if (response.isSuccessful()) {
                    dialog.close();
                    ZSafernetMgrBillingInfoActivity.this.onTryNowSucceeded(response);
                } else {
                    onFailure(response.code, new Exception(response.message));
                }
            }

            @Override
            public void onFailure(int status, Throwable cause) {
                dialog.close();
                Toast.makeText(ZSafernetMgrBillingInfoActivity.this, cause.getMessage(), Toast.LENGTH_LONG).show();
            }
        });
    }

    private void onTryNowSucceeded(TryNowToPaidResponse response) {
        String url = response.url;
        if (!url.startsWith("http")) {
            String sep = "";

            if (!url.startsWith("/")) {
                sep = "/";
            }

            Uri uri = Uri.parse("https://app.example/api/");

            url = uri.getScheme() + "://" + uri.getHost() + sep + url;
        }

        Uri webpage = Uri.parse(url);
        Intent intent = new Intent(Intent.ACTION_VIEW, webpage);
        startActivity(intent);

        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                ZSafernetMgrBillingInfoActivity.this.finish();
            }
        }, 300);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Only RESULT_OK for request 102 reloads billing info and history. Every other result is
        // ignored.
        if (resultCode == RESULT_OK) {
            switch (requestCode) {
                case 102:
                    loadBillingInfo();

                    break;
            }
        }
    }
}
