/*
 * Exercises the device app control screen against the test server's JSON database. The screen is
 * reached either through the Monitor tab's MDM button or by launching it with a serialized device.
 * Each test then drives the app filter, the global and per-row switches and the buttons, and reads
 * server.db() to check what was saved. Helpers find a list row from a text inside it, collect the
 * list's texts in order, and look an app up by id across every device.
 */
package com.calrilor.safernet;

import android.app.Activity;
import android.content.Intent;
import android.support.v7.widget.AppCompatSpinner;
import android.view.View;
import android.widget.ListView;

import com.calrilor.safernet.model.response.DeviceListResponse;
import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** A device's apps on the device app control (MDM) screen, from the member panel's Monitor tab. */
@RunWith(RobolectricTestRunner.class)
public class MdmCtrlTest extends AppTestBase {
    /**
     * Device id matched against deviceId in the server's devices array. Its screen lists YouTube,
     * TikTok and Google Play Store.
     */
    private static final String GALAXY = "e7a1c2d3f4b50601";

    /** The control screen of the first child's phone, from the Monitor tab's MDM button. */
    private static Activity fromMonitorTab() {
        Activity chooser = NotificationsTest.loggedIn();
        Intent intent = new Intent(chooser, SafernetMgrParentControlMemberPanelActivityV1.class);
        // Row 0 of the chooser. Unlike MonitorTabTest.openPanel, the intent carries only this
        // index and no serialized profile.
        intent.putExtra("current", 0);
        Activity panel = Host.launch(SafernetMgrParentControlMemberPanelActivityV1.class, intent);
        Host.waitForText(panel, "Emma's Galaxy");
        panel.findViewById(R.id.z_mgr_btn_mdm).performClick();
        return Host.next();
    }

    /** The control screen with the intent the Monitor tab sends for that device. */
    private Activity open(Activity any, String deviceId) {
        // Scans every device and keeps the last one whose deviceId matches.
        JsonObject device = null;
        for (JsonElement e : server.db().getAsJsonArray("devices")) {
            if (e.getAsJsonObject().get("deviceId").getAsString().equals(deviceId)) device = e.getAsJsonObject();
        }
        Intent intent = new Intent(any, ZSafernetMgrMdmCtrlActivity.class);
        // Round-tripping through DeviceListResponse.Device keeps only the fields that class
        // declares, so the extra holds the model's own JSON form of the device.
        intent.putExtra("device-json", new Gson().toJson(new Gson().fromJson(device, DeviceListResponse.Device.class)));
        return Host.launch(ZSafernetMgrMdmCtrlActivity.class, intent);
    }

    private static View row(Activity mdm, String app) {
        // The view showing the app name sits inside the row layout. The loop climbs until the
        // parent is the ListView, so the returned view is the whole row, the one holding the
        // sb_blocked switch.
        View v = Host.find(mdm.findViewById(android.R.id.list), app);
        while (!(v.getParent() instanceof ListView)) v = (View) v.getParent();
        return v;
    }

    private static List<String> shownApps(Activity mdm) {
        // Texts come in list order, so each app name is followed by its usage text, for example
        // YouTube then 1 Hour(s).
        return Host.texts(mdm.findViewById(android.R.id.list));
    }

    /**
     * Searches the apps array of every device and returns the db's own JsonObject, so later reads
     * see what a save wrote. It returns null once the app is gone, which the uninstall check waits
     * on.
     */
    private JsonObject app(long id) {
        for (JsonElement d : server.db().getAsJsonArray("devices")) {
            for (JsonElement a : d.getAsJsonObject().getAsJsonArray("apps")) {
                if (a.getAsJsonObject().get("id").getAsLong() == id) return a.getAsJsonObject();
            }
        }
        return null;
    }

    @Test
    public void filteredBlockedAndAllowedAppsAreSavedForTheDevice() {
        Activity mdm = fromMonitorTab();
        Host.waitForText(mdm, "YouTube");
        // With no filter, all three apps show in this order, each followed by its usage.
        assertEquals(List.of("Google Play Store", "0 Minute(s)", "TikTok", "0 Minute(s)", "YouTube", "1 Hour(s)"), shownApps(mdm));
        assertTrue(Host.texts(mdm).contains("Emma's Galaxy(samsung)"));
        assertTrue(row(mdm, "YouTube").findViewById(R.id.sb_blocked).isEnabled());

        AppCompatSpinner filter = mdm.findViewById(R.id.sp_app_filter);
        filter.setSelection(1); // Browsers
        // Idling lets the spinner's selection callback run before the list is read.
        Host.idle();
        assertEquals(List.of("YouTube", "1 Hour(s)"), shownApps(mdm));
        filter.setSelection(4); // Other
        Host.idle();
        assertEquals(List.of("Google Play Store", "0 Minute(s)"), shownApps(mdm));
        filter.setSelection(2); // Camera
        Host.idle();
        assertEquals(List.of("TikTok", "0 Minute(s)"), shownApps(mdm));
        mdm.findViewById(R.id.sb_mdm_global).performClick(); // allow all shown
        // Back to position 0, all apps. The global switch has touched only TikTok, the one app the
        // Camera filter showed.
        filter.setSelection(0);
        Host.idle();
        row(mdm, "YouTube").findViewById(R.id.sb_blocked).performClick();

        Host.click(mdm, "Save");
        Host.waitForText(mdm, "MDM configuration is saved successfully!");
        // 401 is YouTube, blocked by its row switch. 402 is TikTok, allowed by allow-all under the
        // Camera filter. 403 is Play Store, untouched and saved as allowed.
        assertTrue(app(401).get("blocked").getAsBoolean());
        assertFalse(app(402).get("blocked").getAsBoolean());
        assertFalse(app(403).get("blocked").getAsBoolean());
        // The save also leaves an mdmRequest object on the device. Since MDM is not switched off
        // on the server here, as it is in the next test, its enabled flag is true.
        JsonObject request = null;
        for (JsonElement d : server.db().getAsJsonArray("devices")) {
            if (d.getAsJsonObject().get("deviceId").getAsString().equals(GALAXY)) request = d.getAsJsonObject().getAsJsonObject("mdmRequest");
        }
        assertTrue(request.get("enabled").getAsBoolean());
        Host.click(mdm, "Close");
        // Close ends the screen, and isFinishing turns true once finish has been called.
        Host.waitFor(mdm::isFinishing);
    }

    @Test
    public void mdmOffOnTheServerStaysOffAndARowBlockedAfterAllowAllIsSaved() {
        // galaxy is the db's own object. Turning its MDM off before login makes the screen load
        // with MDM off, and the later asserts read what the save wrote into it.
        JsonObject galaxy = null;
        for (JsonElement d : server.db().getAsJsonArray("devices")) {
            if (d.getAsJsonObject().get("deviceId").getAsString().equals(GALAXY)) galaxy = d.getAsJsonObject();
        }
        galaxy.getAsJsonObject("mdm").addProperty("enabled", false);
        Activity chooser = NotificationsTest.loggedIn();
        Activity mdm = open(chooser, GALAXY);
        Host.waitForText(mdm, "TikTok");
        Host.click(mdm, "Save");
        Host.waitForText(mdm, "MDM configuration is saved successfully!");
        // Saving without touching anything keeps MDM off in the request.
        assertFalse(galaxy.getAsJsonObject("mdmRequest").get("enabled").getAsBoolean());
        Host.click(mdm, "Close");

        // open reads the db again, so the second screen starts from the state just saved.
        Activity again = open(chooser, GALAXY);
        Host.waitForText(again, "TikTok");
        // The admin switch is set, then allow all, then Play Store's row is blocked. The save must
        // keep that later per-row block over the global allow, so 403 ends up blocked.
        again.findViewById(R.id.sb_mdm_admin).performClick();
        again.findViewById(R.id.sb_mdm_global).performClick(); // allow all
        row(again, "Google Play Store").findViewById(R.id.sb_blocked).performClick();
        Host.click(again, "Save");
        Host.waitForText(again, "MDM configuration is saved successfully!");
        assertTrue(app(403).get("blocked").getAsBoolean());
    }

    @Test
    public void detailsStartAnAppAndUninstallOneAndAnUnsupportedDeviceIsRefused() {
        Activity chooser = NotificationsTest.loggedIn();
        Activity mdm = open(chooser, GALAXY);
        Host.waitForText(mdm, "YouTube");
        Host.click(mdm, "YouTube");
        // Tapping an app's name opens its details. YouTube shows as STOPPED with its stop time and
        // offers no Un-install; details.toString() lists every text if that check fails.
        Host.waitForText(mdm, "[ YouTube ] App Details");
        List<String> details = Host.texts(mdm);
        assertTrue(details.toString(), details.contains("STOPPED") && details.contains("2025-01-14 17:02:10") && !details.contains("Un-install"));
        Host.click(mdm, "Start App");
        // Start App clears stoppedAt in YouTube's usage on the server, and Stop App below sets it
        // again. Each action is followed by waitWhileBusy before the next tap.
        Host.waitFor(() -> app(401).getAsJsonObject("appUsage").get("stoppedAt") == null);
        Host.waitWhileBusy();
        Host.click(mdm, "YouTube");
        Host.waitForText(mdm, "RUNNING");
        Host.click(mdm, "Stop App");
        Host.waitFor(() -> app(401).getAsJsonObject("appUsage").get("stoppedAt") != null);
        Host.waitWhileBusy();

        Host.click(mdm, "TikTok");
        // TikTok's details do offer Un-install, and using it removes app 402 from the device on
        // the server.
        Host.click(mdm, "Un-install");
        Host.waitFor(() -> app(402) == null);

        // Noah's iPad is refused with a message naming it, and Confirm closes the screen.
        Activity ipad = open(chooser, "9b8c7d6e5f4a3b21");
        Host.waitForText(ipad, "The device 'Noah's iPad' does not support MDM functionalities!");
        Host.click(ipad, "Confirm");
        Host.waitFor(ipad::isFinishing);
    }
}
