/*
 * Decodes a device from the "json" extra, asks the remote endpoint for that device's location
 * history and shows each entry as a two-line text row. A progress dialog opens when the request
 * starts and closes on success or failure. On failure the error text is put in the empty view,
 * which the list shows because it has no adapter.
 */
package com.calrilor.safernet;

import android.os.Bundle;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.google.gson.Gson;
import com.calrilor.safernet.dep.Bind;
import com.calrilor.safernet.dep.DepInjector;
import com.calrilor.safernet.model.response.DeviceListResponse;
import com.calrilor.safernet.tools.IResponseHandler;
import com.calrilor.safernet.tools.RemoteEndpointFactory;
import com.calrilor.safernet.tools.Utils;

import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * Lists the locations a device reported (extra "json": the DeviceListResponse.Device), in the
 * order the server sends them. No map renderer is bundled, so each location is a row.
 */
public class ZsafernetMapActivity extends SafernetBaseActivity {

    @Bind(R.id.toolbar_title)
    TextView title;
    @Bind(android.R.id.list)
    ListView list;
    @Bind(android.R.id.empty)
    TextView empty;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_zsafernet_map);
        DepInjector.bind(this);
        // The extra must hold a Device in JSON; without it Gson returns null and reading
        // nameCanonical below throws.
        final DeviceListResponse.Device device = new Gson().fromJson(getIntent().getStringExtra("json"), DeviceListResponse.Device.class);
        title.setText(device.nameCanonical);
        list.setEmptyView(empty);
        RemoteEndpointFactory.create(this).getDeviceLocations(device, new IResponseHandler<List<Object[]>>() {
            // Opened in onStarted and closed by both outcomes, which therefore rely on onStarted
            // having run first.
            Utils.ICloseable dialog;

            @Override
            public void onStarted() {
                dialog = Utils.showProgressDialog(ZsafernetMapActivity.this);
            }

            @Override
            public void onSuccess(List<Object[]> response) {
                dialog.close();
                List<String> rows = new ArrayList<>();
                // Each location: latitude, longitude, accuracy (m), time (ms), provider.
                for (Object[] location : response) {
                    // Element 2 (accuracy) is not shown; element 3 goes through Number because a
                    // JSON number may arrive as a Double or a Long, e.g. {51.5, -0.12, 20, t,
                    // "gps"} gives "51.5, -0.12" and then "gps" with t formatted as a date and
                    // time in the default locale.
                    rows.add(location[0] + ", " + location[1] + "\n" + location[4] + ", "
                            + DateFormat.getDateTimeInstance().format(new Date(((Number) location[3]).longValue())));
                }
                // simple_list_item_1 puts each row in one TextView, so the "\n" splits it over two
                // lines.
                list.setAdapter(new ArrayAdapter<>(ZsafernetMapActivity.this, android.R.layout.simple_list_item_1, rows));
            }

            @Override
            public void onFailure(int status, Throwable cause) {
                dialog.close();
                empty.setText(cause.getMessage());
            }
        });
    }
}
