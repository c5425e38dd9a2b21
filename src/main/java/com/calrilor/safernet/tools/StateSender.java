/*
 * Forwards OpenVPN connection state and app-wide events to the StateSender instances currently
 * registered. A static initializer registers a single VpnStatus state listener when the class
 * loads. That listener stores the latest level and hands each update to every instance in a shared
 * static list. Instances join that list through doState or doEventListner and leave it only
 * through release. doState also reports the app's current login, pause and profile state at once.
 * The static sendLogout and sendNoNetwork methods broadcast events to registered instances that
 * have a listener.
 */
package com.calrilor.safernet.tools;

import android.app.Activity;

import com.calrilor.safernet.model.ProfileDto;
import com.calrilor.safernet.model.response.LoginResponse;
import com.calrilor.safernet.tools.evt.Event;
import com.calrilor.safernet.tools.evt.IEventListener;

import de.blinkt.openvpn.core.ConnectionStatus;
import de.blinkt.openvpn.core.VpnStatus;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class StateSender {

    private Activity activity;
    /**
     * A copy-on-write list lets the VPN listener iterate while activities add or remove
     * themselves; each loop sees a snapshot of the list.
     */
    private static List<StateSender> instances = new CopyOnWriteArrayList<>();
    private IEventListener listener;

    /**
     * Stays UNKNOWN_LEVEL until the first state update arrives from VpnStatus.
     */
    private static ConnectionStatus lastStatus = ConnectionStatus.UNKNOWN_LEVEL;

    public static synchronized ConnectionStatus getLastConnectionStatus() {
        return lastStatus;
    }

    static {
        Utils.log("add vpn listener");

        VpnStatus.addStateListener(new VpnStatus.StateListener() {
            @Override
            public void updateState(String state, String logmessage, int localizedResId, ConnectionStatus level) {
                synchronized (lastStatus) {
                    lastStatus = level;
                }

                // Each instance's failure is caught and logged so one broken callback does not
                // stop delivery to the rest.
                for (StateSender s :
                        instances) {
                    try {
                        s.onStateUpdated(state, level);
                    } catch (Exception e) {
                        Utils.log("ERR", e);
                    }
                }
            }

            @Override
            public void setConnectedVPN(String uuid) {

            }
        });
        Utils.log("add vpn registered");
    }

    /**
     * Instances without a callback ignore updates. A not-connected level reports a pause while the
     * pause window is open. Outside that window it reports a disconnect only when the stored run
     * state is 1.
     */
    private void onStateUpdated(String state, ConnectionStatus level) {
        if (callback != null) {
            if (level == ConnectionStatus.LEVEL_NOTCONNECTED) {
                if (isVpnPaused()) {
                    callback.onVpnPaused();
                } else if (isRun()) {
                    // RUN
                    callback.onVpnDisconnected();
                }
            } else if (level == ConnectionStatus.LEVEL_CONNECTED) {
                callback.onVpnConnected();
            } else {
                callback.onVpnNotConnected(level);
            }
        }
    }


    /**
     * "paused.vpn" holds a start and end time in milliseconds; the window includes start and
     * excludes end, so start 1000, end 5000 and now 5000 gives false.
     */
    private boolean isVpnPaused() {
        Object[] pause = Space.storage.read(activity, "paused.vpn", Object[].class);
        boolean paused = false;
        if (pause != null) {
            // Casting through Number accepts any numeric type stored for the two times.
            long start = ((Number) pause[0]).longValue();
            long end = ((Number) pause[1]).longValue();
            long now = System.currentTimeMillis();
            paused = start <= now && now < end;
        }
        return paused;
    }

    private boolean isRun() {
        // A missing value counts as not running; only exactly 1 counts as running.
        Integer state = Space.storage.read(activity, "state.value", Integer.class);
        return state != null && state == 1;
    }

    private IStateCallback callback;
    public StateSender(Activity activity) {
        this.activity = activity;
    }

    /**
     * The contains check keeps an instance from being listed twice when both doEventListner and
     * doState are called on it.
     */
    public void doEventListner(IEventListener listener) {
        this.listener = listener;
        if (!instances.contains(this))
            instances.add(this);
    }

    /**
     * Requires doEventListner to have set a listener first.
     */
    public void fire(Event event) {
        listener.onEvent(event);
    }

    /**
     * Checks run in order: no saved login asks for login, an open pause window reports a pause, a
     * stored profile is reported as selected. Otherwise the saved login is announced and an active
     * VPN reported as connected.
     */
    public void doState(IStateCallback callback) {
        this.callback = callback;
        if (!instances.contains(this))
            instances.add(this);

        LoginResponse response = Space.storage.getActiveLoginResponse(activity);
        if (response == null) {
            callback.onNeedForLogin();
        } else if (isVpnPaused()) {
            callback.onVpnPaused();
        } else {
            ProfileDto profile = Space.storage.getProfileDto(activity);
            if (profile != null) {
                callback.onProfileSelected(profile);
            } else {
                callback.onSavedLoginFound();
                boolean vpnConnected = VpnStatus.isVPNActive();
                if (vpnConnected)
                    callback.onVpnConnected();
            }
        }
    }

    /**
     * Until this is called the static list keeps a reference to this instance and its activity,
     * and updates keep reaching it.
     */
    public void release() {
        instances.remove(this);
    }

    public static void sendLogout() {

        Event evt = new Event(Event.Type.LOGOUT);

        for (StateSender s :
                instances) {
            try {
                if (s.listener != null)
                    s.listener.onEvent(evt);
            } catch (Exception e) {
                Utils.log("ERR", e);
            }
        }

    }

    public static void sendNoNetwork() {

        Event evt = new Event(Event.Type.NONETWORK);

        for (StateSender s :
                instances) {
            try {
                if (s.listener != null)
                    s.listener.onEvent(evt);
            } catch (Exception e) {
                Utils.log("ERR", e);
            }
        }
    }

}
