/*
 * Shows a two-row help menu: the first row opens the help center screen and the other row asks the
 * server for the latest app version. The version request shows a progress dialog while it runs,
 * closes it on either outcome and toasts the message on failure. On success the installed
 * BuildConfig.VERSION_CODE is compared with the server's versionCode. A newer server version opens
 * the update screen with the version data as JSON, and otherwise an up-to-date alert appears.
 */
package com.calrilor.safernet;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.google.gson.Gson;
import com.tapadoo.alerter.Alerter;
import com.calrilor.safernet.dep.Bind;
import com.calrilor.safernet.dep.DepInjector;
import com.calrilor.safernet.model.response.AppVersionResponse;
import com.calrilor.safernet.tools.IRemoteEndpoint;
import com.calrilor.safernet.tools.IResponseHandler;
import com.calrilor.safernet.tools.RemoteEndpointFactory;
import com.calrilor.safernet.tools.Utils;
import com.calrilor.safernet.ui.UIArrayAdapter;

import java.util.List;

public class ZSafernetMgrHelpMenuActivity extends SafernetBaseActivity {

    @Bind(android.R.id.list)
    ListView list;
    @Bind(R.id.toolbar_title)
    TextView title;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_zsafernet_mgr_help_menu);
        DepInjector.bind(this);
        setTitle("");
        this.title.setText("Help");
        setup();
    }

    private void setup() {
        // The row labels are fixed and their order decides what onItemClicked does, so reordering
        // them swaps the two actions.
        UIArrayAdapter<String> adapter = new UIArrayAdapter<>(this, R.layout.z_mgr_activity_safernet_mgr_help_action_item,
                new String[]{"Help Center", "Check For Updates"});

        adapter.setProvider(new UIArrayAdapter.UIAdapterProvider<String>() {
            @Override
            public int[] getViewIds(int position, String current, View rowView) {
                return new int[]{android.R.id.text1};
            }

            // Sets the row's text view to the item string itself.
            @Override
            public void doLabel(int position, UIArrayAdapter.UIViewHolder viewHolder, View rowView, ViewGroup parent, String current, List<String> items) {
                TextView title = (TextView) viewHolder.getViewById(0);
                title.setText(current);
            }
        });

        list.setAdapter(adapter);
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                onItemClicked(position);
            }
        });
    }

    private void onItemClicked(int pos) {
        // Any position other than 0 runs the update check, so an added third row would also
        // trigger it.
        if (pos == 0) {
            goToHelpCenter();
        } else {
            checkForUpdates();
        }
    }

    private void checkForUpdates() {
        // The endpoint is built from the application context, while the dialog and toast use the
        // activity captured below.
        IRemoteEndpoint endpoint = RemoteEndpointFactory.create(getApplicationContext());

        final AppCompatActivity activity = this;

        endpoint.getAppVersion(new IResponseHandler<AppVersionResponse>() {
            Utils.ICloseable dialog = null;

            @Override
            public void onStarted() {
                dialog = Utils.showProgressDialog(activity);
            }

            @Override
            public void onSuccess(AppVersionResponse response) {
                if (response.isSuccessful()) {
                    dialog.close();

                    ZSafernetMgrHelpMenuActivity.this.onVersionResponse(response);
                } else {
                    // The failure status here comes from response.code; both paths close the
                    // dialog inside onFailure.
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

    private void onVersionResponse(AppVersionResponse response) {
        // Only a strictly greater server versionCode opens the update screen: installed 14 against
        // server 15 opens it, while 15 against 15 or 16 against 15 shows the up-to-date alert.
        if (BuildConfig.VERSION_CODE < response.version.versionCode) {
            Intent intent = new Intent(this, ShowUpdateMessageActivity.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            // The version object travels as a Gson JSON string under the "json" extra.
            intent.putExtra("json", new Gson().toJson(response.version));
            startActivity(intent);
        } else {
            Alerter.create(this)
                    .setText("Your SaferNet application is up to date.\nVersion 1.0.14")
                    .setBackgroundColorRes(R.color.z_mgr_color_background)
                    .setIcon(R.mipmap.ic_safer_check_w)
                    .setTextAppearance(R.style.AlertText)
                    .enableSwipeToDismiss()
                    .show();
        }
    }

    private void goToHelpCenter() {
        Intent intent = new Intent(this, ZSafernetMgrHelpCenterActivity.class);
        startActivity(intent);
    }
}
