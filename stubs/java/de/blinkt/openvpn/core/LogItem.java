// Stand-in for ics-openvpn's de.blinkt.openvpn.core.LogItem (the device's VPN client): one line of
// the VPN log handed to VpnStatus log listeners.
package de.blinkt.openvpn.core;

public class LogItem {
    private final long logtime = System.currentTimeMillis();
    private final String message;

    public LogItem(String message) {
        this.message = message;
    }

    @Override
    public String toString() {
        return logtime + " " + message;
    }
}
