/*
 * Runs one command handed in by intent, with no layout of its own, choosing the command from the
 * "type" extra in onCreate. A location request picks the newest cached fix among the enabled
 * providers and passes it, with its provider, to the remote endpoint, then reports the outcome in
 * a toast. A sync question shows a yes/no dialog: yes asks MdmHelper for an intent and starts it,
 * no reports the denial. Each outcome path calls finish, so the activity stays open only while its
 * dialog or request is pending.
 */
package com.calrilor.safernet;

import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.widget.Toast;

import com.calrilor.safernet.tools.IResponseHandler;
import com.calrilor.safernet.tools.MdmSyncMessageHander;
import com.calrilor.safernet.tools.RemoteEndpointFactory;
import com.calrilor.safernet.tools.Utils;
import com.calrilor.safernet.ui.fr.AccountFragment;
import com.calrilor.safernet.ui.holder.MdmHelper;

/**
 * Runs a command on this device without a screen of its own. Extra "type":
 * "get-device-location" sends the device's last known location; "mdm-sync-ask" asks extra
 * "question" and, on yes, starts enabling the device admin.
 */
public class ZSafernetCommandHandlerActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A missing or unknown type falls through to finish at once, so a stray intent leaves
        // nothing on screen.
        String type = getIntent().getStringExtra("type");
        if ("get-device-location".equals(type)) {
            sendLocation();
        } else if ("mdm-sync-ask".equals(type)) {
            ask(getIntent().getStringExtra("question"));
        } else {
            finish();
        }
    }

    private void sendLocation() {
        LocationManager lm = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
        Location location = null;
        String provider = null;
        try {
            // Only enabled providers are scanned, and the fix with the largest getTime wins: gps
            // at 1000 and network at 2000 keeps network and records "network" as the provider.
            for (String p : lm.getProviders(true)) {
                Location l = lm.getLastKnownLocation(p);
                if (l != null && (location == null || l.getTime() > location.getTime())) {
                    location = l;
                    provider = p;
                }
            }
        } catch (SecurityException e) {
            // A SecurityException ends the scan early, so location keeps only what earlier
            // providers gave, often null, which leads to the toast below.
            Utils.log("location", e);
        }
        if (location == null) {
            Toast.makeText(this, "The location of this device is not available", Toast.LENGTH_LONG).show();
            finish();
            return;
        }
        // finish runs in the callbacks, not here, so the activity waits for the server's reply
        // before closing.
        RemoteEndpointFactory.create(this).sendLocation(provider, location, true, new IResponseHandler<Void>() {
            @Override
            public void onStarted() {
            }

            @Override
            public void onSuccess(Void response) {
                Toast.makeText(ZSafernetCommandHandlerActivity.this, "Location sent", Toast.LENGTH_LONG).show();
                finish();
            }

            @Override
            public void onFailure(int status, Throwable cause) {
                Toast.makeText(ZSafernetCommandHandlerActivity.this, cause.getMessage(), Toast.LENGTH_LONG).show();
                finish();
            }
        });
    }

    private void ask(String question) {
        Utils.showConfirmDialog(this, "SaferNet", question, new Utils.IConfirmable() {
            @Override
            public void onConfirm() {
                // enableMdm hands back the intent to start; starting it before finish makes that
                // screen replace this one.
                MdmHelper.create(ZSafernetCommandHandlerActivity.this).enableMdm(new AccountFragment.IValueListener<Intent>() {
                    @Override
                    public void onValueChanged(Intent value) {
                        startActivity(value);
                        finish();
                    }
                });
            }
        }, new Utils.IConfirmable() {
            @Override
            public void onConfirm() {
                // Refusing is reported before closing, so a denial is never silently dropped.
                MdmSyncMessageHander.onMdmEnableDenied(ZSafernetCommandHandlerActivity.this);
                finish();
            }
        });
    }
}
