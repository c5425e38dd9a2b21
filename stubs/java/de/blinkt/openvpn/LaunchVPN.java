// Stand-in for ics-openvpn's de.blinkt.openvpn.LaunchVPN (the device's VPN client): the screen
// that connects the profile named by EXTRA_KEY, using the password given in
// USER_INPUT_PW_FORSIBLY_REPLACE instead of asking for one.
package de.blinkt.openvpn;

import android.app.Activity;
import android.os.Bundle;

import de.blinkt.openvpn.core.OpenVPNService;
import de.blinkt.openvpn.core.ProfileManager;
import de.blinkt.openvpn.core.VpnStatus;

public class LaunchVPN extends Activity {
    public static final String EXTRA_KEY = "de.blinkt.openvpn.shortcutProfileUUID";
    public static final String EXTRA_PASSWORD = "USER_INPUT_PW_FORSIBLY_REPLACE";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        String uuid = getIntent().getStringExtra(EXTRA_KEY);
        VpnProfile profile = ProfileManager.get(this, uuid);
        if (profile == null) {
            VpnStatus.logInfo("No VPN profile " + uuid);
        } else {
            String password = getIntent().getStringExtra(EXTRA_PASSWORD);
            if (password != null) {
                profile.mPassword = password;
            }
            OpenVPNService.connect(this, profile);
        }
        finish();
    }
}
