/*
 * Starts an OpenVPN connection by choosing a profile: the last connected one, else the first
 * stored one, else a config imported from the app's assets. Importing opens the asset on the
 * calling thread, parses it in an AsyncTask, then registers and saves the result on the main
 * thread before starting it. Every path ends in startVPN, which only connects when Space.storage
 * can supply a ProfileDto. That ProfileDto's title also renames the VPN profile.
 */
package com.calrilor.safernet.tools;

import android.content.Context;
import android.content.res.AssetManager;
import android.os.AsyncTask;
import android.util.Log;

import com.calrilor.safernet.model.ProfileDto;

import de.blinkt.openvpn.VpnProfile;
import de.blinkt.openvpn.core.ConfigParser;
import de.blinkt.openvpn.core.ProfileManager;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

public class StartVpnFromStratchUtil {
    private Context context;

    /**
     * The context set here is used by every later step: the profile manager, the asset manager and
     * Space.storage all take it.
     */
    public static StartVpnFromStratchUtil create(Context context) {
        StartVpnFromStratchUtil result = new StartVpnFromStratchUtil();
        result.context = context;
        return result;
    }


    private ProfileManager getPM() {
        return ProfileManager.getInstance(context);
    }

    /**
     * Reads the whole config with ConfigParser, then converts it into a VpnProfile; on an
     * IOException or parse error the failure is logged and null is returned.
     */
    private VpnProfile doImport(InputStream inputStream) {
        ConfigParser parser = new ConfigParser();
        VpnProfile profile = null;
        try {
            final InputStreamReader reader = new InputStreamReader(inputStream);
            Log.e("OVPN", "Parsing");
            parser.parseConfig(reader);
            Log.e("OVPN", "Parsed");
            Log.e("OVPN", "Converting ...");
            profile = parser.convertProfile();
            Log.e("OVPN", "Converted");
        } catch (IOException | ConfigParser.ConfigParseError e) {
            Log.e("OVPN", "ERR", e);
        }

        return profile;
    }


    /**
     * The asset name is built from ovpn, so the value "release" opens "client-release.ovpn"; if
     * opening fails the stack trace is printed and the task still runs with a null stream.
     */
    private void loadAndAddDefaultProfile() {
        AssetManager am = context.getAssets();
        String ovpn = null;
        InputStream inputStream = null;
        try {
            ovpn = "release";
            Utils.log("OVPN-FILE: " + ovpn);
            inputStream = am.open("client-" + ovpn + ".ovpn");
        } catch (IOException e) {
            e.printStackTrace();
        }

        // async loading task
        AsyncTask<InputStream, Void, VpnProfile> task = new AsyncTask<InputStream, Void, VpnProfile>() {
            @Override
            protected VpnProfile doInBackground(InputStream... params) {
                return doImport(params[0]);
            }


            @Override
            protected void onPostExecute(VpnProfile vp) {
                Log.e("OVPN", "starting VPN: " + vp);
                ProfileManager pm = getPM();
                pm.addProfile(vp);
                pm.saveProfile(context, vp);
                pm.saveProfileList(context);

                startVPN(vp);
            }
        };
        task.execute(inputStream);
    }

    /**
     * Here we start seq. to start VPN client
     *
     */
    public void startVPNFromStratch() {

        // Preference order: last connected profile, then the first in the manager's list, then a
        // fresh import, which starts the VPN itself once its background task finishes.
        VpnProfile vp = ProfileManager.getLastConnectedProfile(context);
        Utils.log("VPN:" + vp);
        if (vp == null) {
            if (getPM().getProfiles().isEmpty()) { // should be load once
                //i.e. avoid creation if profile already there but not loaded into the memory
                Utils.log("VPN: loading");
                loadAndAddDefaultProfile();
                return;
            } else {
                // The collection is copied into an array only to take element 0, so which profile
                // wins depends on the order the manager's collection returns.
                VpnProfile[] profiles = new VpnProfile[getPM().getProfiles().size()]; // array of loaded profiles
                getPM().getProfiles().toArray(profiles);
                vp = profiles[0];
                Utils.log("VPN: choosing: " + vp);
            }
        }
        Log.e("OVPN", "vp: " + vp);
        startVPN(vp);
    }

    private void startVPN(final VpnProfile vp) {
        // If no ProfileDto is held yet, one is restored from the stored "active.profile" entry
        // through createDeviceDto, and the check is repeated afterwards.
        if (Space.storage.getProfileDto(context) == null) {
            ProfileDto profile = Space.storage.read(context, "active.profile", ProfileDto.class);
            if (profile != null) {
                Space.storage.createDeviceDto(profile, context);
            }
        }
        if (Space.storage.getProfileDto(context) != null) {
            // A title of "Home" gives the name "[ Home ]"; the renamed profile is saved before
            // connecting so the stored copy carries the new name.
            vp.mName = "[ " + Space.storage.getProfileDto(context).title + " ]";
            getPM().saveProfile(context, vp);
            Utils.startVPN(vp, context);
        } else
            Utils.log("Need to login and bind");
    }

}
