// Stand-in for ics-openvpn's de.blinkt.openvpn.core.OpenVPNService (the device's VPN client): holds
// the one tunnel of the device and is bindable with START_SERVICE. The stand-in tunnel opens no
// network connection; it reports the states a real connection to the profile's server goes
// through, on the main thread as the VPN thread's reports would arrive.
package de.blinkt.openvpn.core;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;

import java.util.Locale;

import de.blinkt.openvpn.VpnProfile;

public class OpenVPNService extends Service {
    public static final String START_SERVICE = "de.blinkt.openvpn.START_SERVICE";

    /**
     * The address an OpenVPN server set up the usual way ("server 10.8.0.0 255.255.255.0",
     * topology subnet) gives its first client.
     */
    private static final String TUNNEL_IP = "10.8.0.2";

    private static Tunnel tunnel;

    private final IBinder binder = new IOpenVPNServiceInternal.Stub() {
    };

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    /** Starts a tunnel to the profile's server, replacing the running one. */
    public static synchronized OpenVPNManagement connect(Context context, VpnProfile profile) {
        if (tunnel != null) {
            tunnel.stopVPN(true);
        }
        tunnel = new Tunnel(context.getApplicationContext(), profile);
        tunnel.reconnect();
        return tunnel;
    }

    /** The running tunnel, or null when there is none. */
    public static synchronized OpenVPNManagement getManagement() {
        return tunnel;
    }

    public static synchronized VpnProfile getRunningProfile() {
        return tunnel == null ? null : tunnel.profile;
    }

    private static synchronized boolean isRunning(Tunnel t) {
        return tunnel == t;
    }

    private static final class Tunnel implements OpenVPNManagement {
        private final Handler main = new Handler(Looper.getMainLooper());
        private final Context context;
        private final VpnProfile profile;
        private volatile boolean paused;
        private PausedStateCallback pauseCallback;

        Tunnel(Context context, VpnProfile profile) {
            this.context = context;
            this.profile = profile;
        }

        private void report(final String state, final String message, final ConnectionStatus level) {
            main.post(() -> VpnStatus.updateState(state, message, 0, level));
        }

        /**
         * The stand-in server answers at once, so the connecting report is already past the
         * server's reply. The connected report carries openvpn's "SUCCESS,tunnel ip,server,port".
         */
        @Override
        public void reconnect() {
            paused = false;
            report("CONNECTING", "", ConnectionStatus.LEVEL_CONNECTING_SERVER_REPLIED);
            main.post(() -> {
                if (isRunning(this) && !paused) {
                    ProfileManager.setConnectedVpnProfile(context, profile);
                    VpnStatus.updateState("CONNECTED",
                            "SUCCESS," + TUNNEL_IP + "," + profile.mServerName + "," + profile.mServerPort,
                            0, ConnectionStatus.LEVEL_CONNECTED);
                }
            });
        }

        /** Reported as openvpn names the reasons: USERPAUSE, SCREENOFF, NONETWORK. */
        @Override
        public void pause(pauseReason reason) {
            paused = true;
            report(reason.name().toUpperCase(Locale.ROOT), "", ConnectionStatus.LEVEL_VPNPAUSED);
        }

        @Override
        public void resume() {
            if (paused && (pauseCallback == null || pauseCallback.shouldBeRunning())) {
                reconnect();
            }
        }

        /** A replaced tunnel ends silently; otherwise the VPN process is gone. */
        @Override
        public boolean stopVPN(boolean replaceConnection) {
            synchronized (OpenVPNService.class) {
                if (tunnel == this) {
                    tunnel = null;
                }
            }
            paused = false;
            if (!replaceConnection) {
                report("NOPROCESS", "No process running.", ConnectionStatus.LEVEL_NOTCONNECTED);
            }
            return true;
        }

        @Override
        public void networkChange(boolean sameNetwork) {
            if (!sameNetwork && !paused) {
                reconnect();
            }
        }

        @Override
        public void setPauseCallback(PausedStateCallback callback) {
            pauseCallback = callback;
        }
    }
}
