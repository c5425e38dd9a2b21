// Stand-in for ics-openvpn's de.blinkt.openvpn.VpnProfile (the device's VPN client): a VPN profile
// with its name, id and server, as read from an .ovpn file by ConfigParser.
package de.blinkt.openvpn;

import java.util.UUID;

public class VpnProfile {
    public String mName;
    public String mServerName;
    public String mServerPort;
    /** The password given when the profile is launched; kept in memory only. */
    public transient String mPassword;
    private UUID mUuid;

    public VpnProfile(String name) {
        mUuid = UUID.randomUUID();
        mName = name;
    }

    public UUID getUUID() {
        return mUuid;
    }

    public String getUUIDString() {
        return mUuid.toString();
    }

    @Override
    public String toString() {
        return mName;
    }
}
