/*
 * Lets the user switch subscription plan and choose extra devices, gets a price quote from the
 * server and submits the change. 200 ms after creation, load fetches the plan list. When the
 * "load-billing-info" extra is true it then fetches billing data for the card's last four digits
 * and the current plan id; otherwise these come from the "last4" and "my-plan-id" extras. draw
 * splits the plans into list rows and a "perdevice" entry whose amount prices each added device.
 * It then wires an adapter in which the selected row opens an order panel. Counter taps change the
 * row's selection.deviceCount and call calc, which asks the server for monthly and today pay. The
 * save button, once the terms box is checked, sends the change; on success the screen finishes
 * with RESULT_OK.
 */
package com.calrilor.safernet;

import android.os.Build;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.text.Html;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.tapadoo.alerter.Alerter;
import com.tapadoo.alerter.OnHideAlertListener;
import com.calrilor.safernet.dep.Bind;
import com.calrilor.safernet.dep.DepInjector;
import com.calrilor.safernet.dep.OnClick;
import com.calrilor.safernet.model.response.ApiBaseResponse;
import com.calrilor.safernet.model.response.BillingInformationResponse;
import com.calrilor.safernet.model.response.CalcResponse;
import com.calrilor.safernet.model.response.PlanListResponse;
import com.calrilor.safernet.tools.IRemoteEndpoint;
import com.calrilor.safernet.tools.IResponseHandler;
import com.calrilor.safernet.tools.RemoteEndpointFactory;
import com.calrilor.safernet.tools.Utils;
import com.calrilor.safernet.ui.UIArrayAdapter;

import java.util.List;

import net.cachapa.expandablelayout.ExpandableLayout;

public class ZSafernetChangePackageActivity extends SafernetBaseActivity {
    /**
     * Card digits shown in each order panel's terms text, taken from an extra or from the billing
     * response.
     */
    private String last4;
    /**
     * The single row currently marked selected. The click handler clears the previous one before
     * replacing it.
     */
    private PlanListResponse.PlanListResponseData selectedPlan;
    private UIArrayAdapter<PlanListResponse.PlanListResponseData> adapter;

    @Bind(R.id.toolbar_title)
    TextView title;

    @Bind(android.R.id.list)
    ListView lv;

    /**
     * Id of the user's current plan. draw pre-selects the matching row, and that row shows the "my
     * package" label.
     */
    private String myPlanId = "";
    /**
     * Kept so that a billing response arriving after the plan list can redraw the rows with the
     * new last4 and myPlanId.
     */
    private PlanListResponse planList;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_zsafernet_mgr_change_package_selection);
        DepInjector.bind(this);
        title.setText("Change Package");

        // When true, last4 and myPlanId are fetched from the server after the plan list rather
        // than read from extras.
        final boolean loadBillingInfo = getIntent().getBooleanExtra("load-billing-info", false);
        // load is posted, so it runs after onCreate has returned. The extras read just below are
        // therefore already set by the time draw uses them.
        title.postDelayed(new Runnable() {
            @Override
            public void run() {
                load(loadBillingInfo);
            }
        }, 200);

        if (!loadBillingInfo) {
            last4 = getIntent().getStringExtra("last4");
            myPlanId = getIntent().getStringExtra("my-plan-id");
        }




    }

    /**
     * Fetches billing data with a progress dialog. A null or unsuccessful response is sent to
     * onFailure, with the server code or -1 and a "No response" message. The dialog is closed
     * before onResponse runs.
     */
    private void loadBillingInfo() {
        IRemoteEndpoint endpoint = RemoteEndpointFactory.create(this);
        final AppCompatActivity activity = this;
        endpoint.getBillingInfo(new IResponseHandler<BillingInformationResponse>() {
            Utils.ICloseable dialog = null;

            @Override
            public void onStarted() {
                dialog = Utils.showProgressDialog(activity);
            }

            @Override
            public void onSuccess(BillingInformationResponse response) {
                if (response == null || !response.isSuccessful()) {
                    if (response != null) {
                        onFailure(response.code, new Exception(response.message));
                    }
                    else {
                        onFailure(-1, new Exception("No response"));
                    }
                }
                else {
                    dialog.close();
                    onResponse(response);
                }
            }

            @Override
            public void onFailure(int status, Throwable cause) {
               dialog.close();
               showError(cause.getMessage());
            }
        });
    }

    /**
     * Card last4 and current plan id from billing. They are used when rows are labeled and when
     * the terms text is built, so the plans already drawn are drawn again with them.
     */
    private void onResponse(BillingInformationResponse response) {
        last4 = response.billing.last4;
        myPlanId = response.billing.subscription.plan;
        if (planList != null) draw(planList);
    }

    /**
     * Unlike a plan-list failure, which only shows a toast, a billing failure shows an alert whose
     * confirmation closes the whole screen.
     */
    private void showError(String error) {
        Utils.showAlert(this, "Download Error", error, new Utils.IConfirmable() {
            @Override
            public void onConfirm() {
                finish();
            }
        });
    }

    /**
     * Lets the anonymous response handlers reach the activity, since inside them "this" is the
     * handler.
     */
    private AppCompatActivity getActivity() {
        return this;
    }

    /**
     * Shows a progress dialog while the plan list loads. On success it stores the list and draws
     * it; on failure it only shows a toast.
     */
    private void load(final boolean loadBillingInfo) {
        IRemoteEndpoint endpoint = RemoteEndpointFactory.create(getApplicationContext());
        endpoint.getPlanList(new IResponseHandler<PlanListResponse>() {
            Utils.ICloseable dialog;

            @Override
            public void onStarted() {
                dialog = Utils.showProgressDialog(getActivity());
            }

            @Override
            public void onSuccess(PlanListResponse response) {
                if (response.isSuccessful()) {
                    dialog.close();
                    planList = response;
                    draw(response);
                } else {
                    onFailure(response.code, new Exception(response.message));
                }

                // Sits outside the success check, so billing data is requested after the plan-list
                // reply whether or not that reply succeeded.
                if (loadBillingInfo) {
                    loadBillingInfo();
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
     * Sends the chosen plan with its extra and total device counts and the pay strings from the
     * last quote. For example, a plan with 3 included devices and a count of 5 sends 2 added and 5
     * total.
     */
    private void doSave(PlanListResponse.PlanListResponseData data) {
        IRemoteEndpoint endpoint = RemoteEndpointFactory.create(getActivity());
        int addDeviceCnt = data.selection.deviceCount - data.device;
        int totalDevice = data.selection.deviceCount;
        String monthlyPay = data.selection.monthlyPay;
        String todayPay = data.selection.todayPay;
        String planId = data.id;
        final AppCompatActivity activity = this;


        endpoint.doChangeSubsPlan(addDeviceCnt, totalDevice, monthlyPay, todayPay, planId, new IResponseHandler<ApiBaseResponse>() {
            Utils.ICloseable dialog;

            @Override
            public void onStarted() {
                dialog = Utils.showProgressDialog(activity);
            }

            @Override
            public void onSuccess(ApiBaseResponse response) {
                if (response.isSuccessful()) {
                    // onSaved closes the progress dialog before the success alert appears.
                    onSaved(dialog);


                } else {
                    onFailure(response.code, new Exception(response.message));
                }
            }

            @Override
            public void onFailure(int status, Throwable cause) {
               dialog.close();
                Toast.makeText(activity, cause.getMessage(), Toast.LENGTH_LONG).show();

            }
        });
    }

    /**
     * Shows a green alert for 2000 ms that can also be swiped away. When the alert hides, the
     * activity returns RESULT_OK and finishes.
     */
    private void onValueUpdated(Utils.ICloseable closeable) {
        closeable.close();
        Alerter.create(this)
                .setText("Your SaferNet subscription has been updated successfully.")
                .setBackgroundColorRes(R.color.mgr_green_selected)
                .setIcon(R.mipmap.ic_safer_check_w)
                .setTextAppearance(R.style.AlertText)
                .enableSwipeToDismiss()
                .setDuration(2000)
                .setOnHideListener(new OnHideAlertListener() {
                    @Override
                    public void onHide() {
                        setResult(RESULT_OK);
                        finish();
                    }
                })
                .show();
    }

    private void onSaved(Utils.ICloseable dialog) {
        onValueUpdated(dialog);
    }


    /**
     * The filter callback does two jobs. It pre-selects the user's current plan, setting its count
     * to the included devices and recording it as selectedPlan. It also drops the "perdevice"
     * entry from the rows.
     */
    private void draw(PlanListResponse response) {
        List<PlanListResponse.PlanListResponseData> plans = Utils.filter(response.plans, new Utils.IFilter<PlanListResponse.PlanListResponseData>() {
            @Override
            public boolean accept(PlanListResponse.PlanListResponseData item) {
                if (Utils.in(item.id, myPlanId)) {
                    item.selection.init(item.device);
                    item.selection.selected = true;
                    selectedPlan = item;
                }
                return !Utils.in(item.id, "perdevice");
            }
        });

        // The "perdevice" entry is not a row; its amount only prices added devices, here and in
        // every order panel.
        perDeviceData = Utils.findFirst(response.plans, new Utils.IFilter<PlanListResponse.PlanListResponseData>() {
            @Override
            public boolean accept(PlanListResponse.PlanListResponseData item) {
                return Utils.in(item.id, "perdevice");
            }
        });

        int color = Utils.getColor(R.color.z_mgr_color_background, this);
        // The color is masked to its low 24 bits to drop alpha for the #RRGGBB style. The amount
        // is scaled by 0.01, so 299 becomes 2.99 before formatMoney.
        String dPrice = String.format("<html>Add <span style='color: #%06X;'>$%s</span> for each device added to my package</html>", (0xffffff & color), Utils.formatMoney(perDeviceData.amount * 0.01));
        // The two-argument Html.fromHtml exists from API 24, which is the first level above M.
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.M) {
            txtPerDevicePrice.setText(Html.fromHtml(dPrice, Html.FROM_HTML_MODE_LEGACY));
        } else {
            txtPerDevicePrice.setText(Html.fromHtml(dPrice));
        }


        adapter = new UIArrayAdapter<PlanListResponse.PlanListResponseData>(getActivity(), R.layout.activity_zsafernet_mgr_change_package_selection_item, plans);
        adapter.setUseNewRowUi(true);
        adapter.setProvider(new UIArrayAdapter.UIAdapterProvider<PlanListResponse.PlanListResponseData>() {

            @Override
            public int[] getViewIds(int position, PlanListResponse.PlanListResponseData current, View rowView) {
                // Order matters: vh.getViewById(n) below indexes this array. 0 is included, 1
                // price, 2 count, 3 increase, 4 decrease, 5 item wrapper, 6 counter wrapper, 7
                // order panel, 8 my-package label.
                return new int[] {
                        R.id.txt_device_included, R.id.txt_price, R.id.txt_count, R.id.btn_increase, R.id.btn_decrease, R.id.wr_item, R.id.wr_counter, R.id.wr_order, R.id.txt_my_package
                };
            }

            // Runs for each row bind, and rows may be recycled for other plans. The order panel's
            // save action and all selection-dependent views are therefore set again on every call.
            @Override
            public void doLabel(int position, UIArrayAdapter.UIViewHolder vh, View rowView, ViewGroup parent, final PlanListResponse.PlanListResponseData current, List<PlanListResponse.PlanListResponseData> items) {

                // One OrderViewHolder is created per row view and kept in userObject, so its view
                // binding and checkbox listener are set only once.
                if (vh.userObject == null) {
                    OrderViewHolder calcVh = new OrderViewHolder(ZSafernetChangePackageActivity.this, rowView);
                    vh.userObject = calcVh;
                }
                ((OrderViewHolder)vh.userObject).onSaveAction = new Utils.IConfirmable() {
                    @Override
                    public void onConfirm() {
                        doSave(current);
                    }
                };
                ((OrderViewHolder)vh.userObject).drawCalc(current, perDeviceData, last4);
                final ExpandableLayout wrOrder = vh.getViewById(7);

                // Opens a selected row's panel 250 ms later and requests a quote for it. The
                // isExpanded check keeps later binds from repeating this.
                if (current.selection.selected && !wrOrder.isExpanded()) {
                    wrOrder.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            wrOrder.expand(true);
                            calc(current);
                        }
                    }, 250);

                }


                // Deselected rows collapse at once, without animation.
                if (!current.selection.selected && wrOrder.isExpanded()) {
                    wrOrder.collapse(false);
                }

                // The device counter is visible only on the selected row.
                View wrCounter = vh.getViewById(6);
                if (current.selection.selected && wrCounter.getVisibility() == View.GONE) {
                    wrCounter.setVisibility(View.VISIBLE);
                }

                else if (!current.selection.selected && wrCounter.getVisibility() == View.VISIBLE) {
                    wrCounter.setVisibility(View.GONE);
                }

                View wr = vh.getViewById(5);
                wr.setSelected(current.selection.selected);
                wr.setActivated(current.selection.selected);

                TextView cnt = vh.getViewById(2);
                TextView included = vh.getViewById(0);
                TextView price = vh.getViewById(1);

                cnt.setText("" + current.selection.deviceCount);
                included.setText("" + current.device + " Device Included");

                TextView urPkg = vh.getViewById(8);
                // Marks the row that matches the user's current plan.
                urPkg.setVisibility(Utils.in(current.id, myPlanId) ? View.VISIBLE : View.GONE);

                price.setText("$ " + Utils.formatMoney(current.amount * 0.01));
                View btnIncrease = vh.getViewById(3);
                View btnDecrease = vh.getViewById(4);

                btnIncrease.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The count has no upper limit here; each tap requests a new quote through
                        // calc.
                        current.selection.deviceCount ++;
                        calc(current);


                    }
                });

                btnDecrease.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The count never drops below the included devices. For example, with 2
                        // included and a count of 2, it stays at 2 but calc still runs and redraws
                        // the row.
                        if (current.selection.deviceCount > current.device) {
                            current.selection.deviceCount --;
                        }
                        if (current.selection.deviceCount >= current.device) {
                            calc(current);
                        }

                    }
                });
            }

        });

        lv.setAdapter(adapter);
        lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

                // Deselects the previous row, and gives a newly chosen row a fresh selection reset
                // to its included count. Tapping the row that is already selected keeps its count.
                PlanListResponse.PlanListResponseData current = adapter.getItem(position);

                if (selectedPlan != null && selectedPlan != current) {
                    selectedPlan.selection.selected = false;
                }
                if (!current.selection.selected) {
                    current.selection = new PlanListResponse.DataSelection().init(current.device);
                }

                current.selection.selected = true;
                selectedPlan = current;
                adapter.notifyDataSetChanged();
            }
        });
    }

    /**
     * With no added devices, no request is made. The row is only redrawn, and drawCalc then uses
     * the package price as the monthly pay and zero as today's pay.
     */
    private void calc(PlanListResponse.PlanListResponseData current) {
        int addCnt = current.selection.deviceCount - current.device;
        if (addCnt == 0) {
            if (!current.selection.selected) {
                current.selection = new PlanListResponse.DataSelection().init(current.device);
            }
            adapter.notifyDataSetChanged();
        }
        else {
            doCalc(current);
        }
    }

    @Bind(R.id.txt_per_device_price)
    TextView txtPerDevicePrice;
    /**
     * The "perdevice" plan found by draw. Its amount is multiplied by the added count in each
     * order panel.
     */
    private PlanListResponse.PlanListResponseData perDeviceData;


    /**
     * Asks the server to price the added devices for this plan. The returned monthly and today pay
     * strings are stored on the row's selection, which doSave later sends.
     */
    private void doCalc(final PlanListResponse.PlanListResponseData data) {
        IRemoteEndpoint endpoint = RemoteEndpointFactory.create(this);
        int addDevCnt = data.selection.deviceCount - data.device;
        final AppCompatActivity activity = this;
        endpoint.getCalculateSubscriptionPlan(addDevCnt, data.id, new IResponseHandler<CalcResponse>() {
            Utils.ICloseable dialog = null;

            @Override
            public void onStarted() {
                dialog = Utils.showProgressDialog(activity);
            }

            @Override
            public void onSuccess(CalcResponse response) {
                if (response.isSuccessful()) {
                    dialog.close();
                    data.selection.monthlyPay = response.monthPay;
                    data.selection.todayPay = response.todayPay;
                    adapter.notifyDataSetChanged();
                } else {
                    onFailure(response.code, new Exception(response.message));
                }
            }

            @Override
            public void onFailure(int status, Throwable cause) {
                dialog.close();
                Toast.makeText(activity, cause.getMessage(), Toast.LENGTH_LONG).show();
            }
        });


    }

    /**
     * Holds the order panel's views inside one list row. The adapter replaces onSaveAction on each
     * bind, so a save always targets the plan the row is showing.
     */
    public static class OrderViewHolder {

        @Bind(R.id.o_txt_pkg_nm)
        TextView pkgName;

        @Bind(R.id.o_txt_pkg_price)
        TextView pkgPrice;

        @Bind(R.id.o_txt_monthly_pay)
        TextView monthlyPay;

        @Bind(R.id.o_txt_device_included)
        TextView deviceIncluded;

        @Bind(R.id.o_txt_additional_device_count)
        TextView addDeviceCnt;

        @Bind(R.id.o_txt_additional_device_price)
        TextView addDevicePrice;

        @Bind(R.id.o_txt_today_pay)
        TextView todayPay;

        @Bind(R.id.o_chbox_terms)
        CheckBox chBoxTerms;

        Utils.IConfirmable onSaveAction;

        OrderViewHolder(final AppCompatActivity ctx, View view) {
            DepInjector.bind(this, view);
            this.ctx = ctx;
            // Checking the terms box turns its text back to black after a red warning.
            chBoxTerms.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    if (isChecked) {
                        chBoxTerms.setTextColor(Utils.getColor(R.color.mgr_black, ctx));
                    }
                }
            });
        }

        AppCompatActivity ctx;

        /**
         * An unchecked terms box only turns the text red; the save action runs only when the box
         * is checked.
         */
        @OnClick(R.id.o_btn_save)
        void onBtnSaveClicked() {
            if (!chBoxTerms.isChecked()) {
                chBoxTerms.setTextColor(Utils.getColor(R.color.mgr_red_2, ctx));
            }

            else  {
                doSave();
            }
        }

        private void doSave() {
            onSaveAction.onConfirm();
        }

        void drawCalc (PlanListResponse.PlanListResponseData data, PlanListResponse.PlanListResponseData perdevice, String cardLast4) {
            String terms = String.format(ctx.getString(R.string.frmt_terms), cardLast4);
            chBoxTerms.setText(terms);
            String price = "$ " + Utils.formatMoney( data.amount * 0.01);
            pkgPrice.setText(price);
            String nm = price + " Package";
            pkgName.setText(nm);
            String included = String.format("%s Device Included", data.device);
            deviceIncluded.setText(included);

            // For example, 3 included devices and a count of 5 give 2 added devices. With a
            // perdevice amount of 500, that is formatMoney(10.0).
            int addDevCnt = data.selection.deviceCount - data.device;

            addDeviceCnt.setText("" + addDevCnt);
            addDevicePrice.setText("$ " + Utils.formatMoney(addDevCnt * perdevice.amount * 0.01));
            // With no additions, monthlyPay becomes the package price string, which already
            // carries "$ ", and nothing is due today. The other branch adds that prefix to the
            // server value.
            if (addDevCnt == 0) {
                data.selection.monthlyPay = price;
                data.selection.todayPay = Utils.formatMoney(0);
                monthlyPay.setText(data.selection.monthlyPay);
            }
            else {
                monthlyPay.setText("$ " + data.selection.monthlyPay);
            }
            // todayPay holds either the server value or formatMoney(0); in both cases it is shown
            // with the "$ " prefix added here.
            todayPay.setText("$ " + data.selection.todayPay);


        }


    }
}
