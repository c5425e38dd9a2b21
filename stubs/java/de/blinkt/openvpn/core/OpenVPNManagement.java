// Stand-in for ics-openvpn's de.blinkt.openvpn.core.OpenVPNManagement (the device's VPN client):
// the controls of a running tunnel.
package de.blinkt.openvpn.core;

public interface OpenVPNManagement {

    enum pauseReason {
        noNetwork,
        userPause,
        screenOff
    }

    interface PausedStateCallback {
        boolean shouldBeRunning();
    }

    void reconnect();

    void pause(pauseReason reason);

    void resume();

    /** Returns true when the tunnel was stopped. */
    boolean stopVPN(boolean replaceConnection);

    void networkChange(boolean sameNetwork);

    void setPauseCallback(PausedStateCallback callback);
}
