// Stand-in for ics-openvpn's de.blinkt.openvpn.core.ProfileManager (the device's VPN client): the
// VPN profiles, kept as JSON in the app's SharedPreferences ("VPNList").
package de.blinkt.openvpn.core;

import android.content.Context;
import android.content.SharedPreferences;

import com.google.gson.Gson;

import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;

import de.blinkt.openvpn.VpnProfile;

public class ProfileManager {
    private static final String PREFS = "VPNList";
    private static final String LIST_KEY = "vpnlist";
    private static final String LAST_CONNECTED_KEY = "lastConnectedProfile";
    private static final String PROFILE_PREFIX = "vp_";
    private static final Gson GSON = new Gson();

    private static ProfileManager instance;

    private final SharedPreferences prefs;
    private final Map<String, VpnProfile> profiles = new LinkedHashMap<>();

    private ProfileManager(SharedPreferences prefs) {
        this.prefs = prefs;
        for (String uuid : prefs.getStringSet(LIST_KEY, Collections.<String>emptySet())) {
            VpnProfile profile = GSON.fromJson(prefs.getString(PROFILE_PREFIX + uuid, null), VpnProfile.class);
            if (profile != null) {
                profiles.put(uuid, profile);
            }
        }
    }

    private static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    /** One manager per preferences store; it reads the stored profiles when first asked for. */
    public static synchronized ProfileManager getInstance(Context context) {
        SharedPreferences prefs = prefs(context);
        // A new manager, which reads the stored profiles again, is built whenever the preferences
        // object differs; ics-openvpn's ProfileManager builds its instance only once.
        if (instance == null || instance.prefs != prefs) {
            instance = new ProfileManager(prefs);
        }
        return instance;
    }

    public static VpnProfile get(Context context, String uuid) {
        return uuid == null ? null : getInstance(context).profiles.get(uuid);
    }

    public static VpnProfile getLastConnectedProfile(Context context) {
        return get(context, prefs(context).getString(LAST_CONNECTED_KEY, null));
    }

    public static void setConnectedVpnProfile(Context context, VpnProfile profile) {
        prefs(context).edit().putString(LAST_CONNECTED_KEY, profile.getUUIDString()).apply();
        VpnStatus.setConnectedVPN(profile.getUUIDString());
    }

    public Collection<VpnProfile> getProfiles() {
        return profiles.values();
    }

    public void addProfile(VpnProfile profile) {
        profiles.put(profile.getUUIDString(), profile);
    }

    /**
     * Each profile is kept here as a JSON string in SharedPreferences; ics-openvpn's
     * ProfileManager writes each profile to a file of its own instead.
     */
    public void saveProfile(Context context, VpnProfile profile) {
        prefs(context).edit().putString(PROFILE_PREFIX + profile.getUUIDString(), GSON.toJson(profile)).apply();
    }

    public void saveProfileList(Context context) {
        prefs(context).edit().putStringSet(LIST_KEY, new HashSet<>(profiles.keySet())).apply();
    }
}
