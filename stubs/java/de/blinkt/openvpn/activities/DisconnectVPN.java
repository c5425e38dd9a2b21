// Stand-in for ics-openvpn's de.blinkt.openvpn.activities.DisconnectVPN (the device's VPN client,
// in the fork the app uses): extra "pause" pauses the tunnel, "resume" resumes it, otherwise it is
// disconnected ("FORSIBLE_DISCONNECT") - at once with "NO_PASS_INPUT", else after asking the
// password the profile was launched with.
package de.blinkt.openvpn.activities;

import android.app.Activity;
import android.app.AlertDialog;
import android.os.Bundle;
import android.text.InputType;
import android.widget.EditText;
import android.widget.Toast;

import de.blinkt.openvpn.VpnProfile;
import de.blinkt.openvpn.core.OpenVPNManagement;
import de.blinkt.openvpn.core.OpenVPNService;

public class DisconnectVPN extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        OpenVPNManagement vpn = OpenVPNService.getManagement();
        if (getIntent().getBooleanExtra("pause", false)) {
            if (vpn != null) {
                vpn.pause(OpenVPNManagement.pauseReason.userPause);
            }
            done(RESULT_OK);
        } else if (getIntent().getBooleanExtra("resume", false)) {
            if (vpn != null) {
                vpn.resume();
            }
            done(RESULT_OK);
        } else if (getIntent().getBooleanExtra("NO_PASS_INPUT", false)) {
            disconnect();
        } else {
            askPassword();
        }
    }

    private void askPassword() {
        final EditText input = new EditText(this);
        input.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
        input.setHint("Password");
        new AlertDialog.Builder(this)
                .setTitle("Disconnect VPN")
                .setMessage("Enter the password to disconnect")
                .setView(input)
                .setPositiveButton("Disconnect", (dialog, which) -> {
                    VpnProfile profile = OpenVPNService.getRunningProfile();
                    String expected = profile == null ? null : profile.mPassword;
                    if (expected == null || expected.equals(input.getText().toString())) {
                        disconnect();
                    } else {
                        Toast.makeText(this, "Wrong password", Toast.LENGTH_LONG).show();
                        done(RESULT_CANCELED);
                    }
                })
                .setNegativeButton(android.R.string.cancel, (dialog, which) -> done(RESULT_CANCELED))
                .setOnCancelListener(dialog -> done(RESULT_CANCELED))
                .show();
    }

    private void disconnect() {
        OpenVPNManagement vpn = OpenVPNService.getManagement();
        if (vpn != null) {
            vpn.stopVPN(false);
        }
        done(RESULT_OK);
    }

    private void done(int result) {
        setResult(result);
        finish();
    }
}
