// Stand-in for ics-openvpn's de.blinkt.openvpn.core.ConnectionStatus (the device's VPN client):
// the connection levels VpnStatus reports to its state listeners.
package de.blinkt.openvpn.core;

public enum ConnectionStatus {
    LEVEL_CONNECTED,
    LEVEL_VPNPAUSED,
    LEVEL_CONNECTING_SERVER_REPLIED,
    LEVEL_CONNECTING_NO_SERVER_REPLY_YET,
    LEVEL_NONETWORK,
    LEVEL_NOTCONNECTED,
    UNKNOWN_LEVEL
}
