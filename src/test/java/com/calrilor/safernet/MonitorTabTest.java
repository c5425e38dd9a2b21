/*
 * Exercises the member panel's Monitor tab against the test server. The panel is opened on a child
 * after a real login. The tests rename a device, switch its internet, pause protection, open the
 * map and the app control screen, and remove devices, then check the results either on screen
 * after reloading or in the server's db. page climbs from a known view to the tab's refresher
 * frame, row finds the list child containing a text, and reload switches to another member and
 * back so the panel loads this member again.
 */
package com.calrilor.safernet;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.calrilor.safernet.model.ProfileDto;
import com.calrilor.safernet.tools.Space;
import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.kyleduo.switchbutton.SwitchButton;

import net.cachapa.expandablelayout.ExpandableLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.LocalDate;
import java.time.ZoneId;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** The member panel's Monitor tab (ZMonitorFragment). */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h1000dp")
public class MonitorTabTest extends AppTestBase {

    /**
     * Logs in through the login screen, then opens the member panel on the child at that row of the
     * profile chooser with the intent the chooser's "Manage profile" sends.
     */
    static SafernetMgrParentControlMemberPanelActivityV1 openPanel(int row) {
        Activity login = logIn();
        Host.waitForText(login, "SaferNet Location Service");
        // Answering No to the location service question leaves the chooser showing.
        Host.click(login, "No");
        ProfileDto child = null;
        int i = 0;
        for (ProfileDto p : Space.storage.getActiveLoginResponse(login).profiles) {
            // Only profiles whose parent field is 0 are counted, and because of &&, i advances
            // only for those. With row 1, the second such profile is picked, which is Noah in
            // these tests.
            if (p.parent == 0 && i++ == row) child = p;
        }
        Intent intent = new Intent(login, SafernetMgrParentControlMemberPanelActivityV1.class);
        intent.putExtra("current", row);
        intent.putExtra("parentDto", new Gson().toJson(child));
        intent.putExtra("from-notif", false);
        return Host.launch(SafernetMgrParentControlMemberPanelActivityV1.class, intent);
    }

    /** Taps a view the user sees. */
    static void tap(View v) {
        // Fails instead of clicking a view the user could not see, since performClick would still
        // act on a hidden one.
        assertTrue("not shown: " + v, v.isShown());
        v.performClick();
        Host.idle();
    }

    static MaterialDialog dialog() {
        // The newest dialog, cast so the tests can reach its input field and its action buttons.
        return (MaterialDialog) ShadowDialog.getLatestDialog();
    }

    /** The Monitor page (its pull-to-refresh frame). */
    static View page(Activity panel) {
        View v = panel.findViewById(R.id.txt_total_device);
        while (v.getId() != R.id.refresher) v = (View) v.getParent();
        return v;
    }

    /**
     * Loads the member's data again from the server, as a user does by picking another member in
     * the panel's profile strip, waiting for that member's page to show the text, and picking this
     * member again.
     */
    static void reload(Activity panel, String other, String otherShows) {
        // The current member's name is read first, so it can be tapped again to come back.
        String member = ((TextView) panel.findViewById(R.id.txt_profile_name)).getText().toString();
        // The profile strip is opened only if it is collapsed.
        if (!((ExpandableLayout) panel.findViewById(R.id.slider)).isExpanded()) {
            tap(panel.findViewById(R.id.wr_profile_click_handler));
        }
        Host.waitForText(panel, other);
        Host.click(panel, other);
        // Waiting for the other member's text makes sure the switch really happened before
        // switching back.
        Host.waitForText(panel, otherShows);
        Host.click(panel, member);
    }

    @Test
    public void devicesShowUsageAndTheirChangesReachTheServer() {
        server.setPlan("premium");
        // Today's date is taken in America/Chicago. Usage 5400 shows as 1 Hour(s), 30 Minute(s),
        // that is 5400 seconds, or 90 minutes.
        server.setUsage("e7a1c2d3f4b50601", LocalDate.now(ZoneId.of("America/Chicago")).toString(), 5400);
        SafernetMgrParentControlMemberPanelActivityV1 panel = openPanel(0);
        Host.waitForText(panel, "Usage: 1 Hour(s), 30 Minute(s)");
        // The same 90 minutes is measured against the device's 3-hour limit.
        Host.waitForText(panel, "1 Hour(s), 30 Minute(s) of 3 Hour(s)");

        tap(panel.findViewById(R.id.z_mgr_btn_edit));
        dialog().getInputEditText().setText("Emma's Phone");
        dialog().getActionButton(DialogAction.POSITIVE).performClick();
        Host.waitForText(panel, "Emma's Phone");

        SwitchButton inet = panel.findViewById(R.id.sb_device_inet);
        assertTrue(inet.isChecked());
        // Internet starts on. Turning it off is sent right away and confirmed by the message.
        tap(inet);
        Host.waitForText(panel, "Profile configuration has been updated successfully.");

        // Tapping the row first, so that tap's visibility check passes for the pause button.
        tap(panel.findViewById(R.id.wr_item));
        tap(panel.findViewById(R.id.z_mgr_btn_pause));
        Host.waitForText(panel, "30 minutes");
        Host.click(panel, "30 minutes");
        Host.waitForText(panel, "Waiting for response to pause protection.");

        // After loading the member again, the new name, the pending pause and the internet
        // switched off all remain, so each change was kept by the server.
        reload(panel, "Noah", "Noah's iPad");
        Host.waitForText(panel, "Emma's Phone");
        Host.waitForText(panel, "Waiting for response to pause protection.");
        assertFalse(((SwitchButton) panel.findViewById(R.id.sb_device_inet)).isChecked());
    }

    /** The row of the Monitor list that shows the text. */
    static View row(Activity panel, String text) {
        ListView list = page(panel).findViewById(android.R.id.list);
        for (int i = 0; i < list.getChildCount(); i++) {
            // Checks only the list's current children, so the row must be laid out.
            if (Host.find(list.getChildAt(i), text) != null) return list.getChildAt(i);
        }
        throw new AssertionError("no row '" + text + "' in " + Host.texts(list));
    }

    @Test
    public void locationOpensTheMapAndAppControlItsScreen() {
        server.setPlan("premium");
        SafernetMgrParentControlMemberPanelActivityV1 panel = openPanel(0);
        Host.waitForText(panel, "Emma's Galaxy");
        tap(panel.findViewById(R.id.wr_item));

        tap(panel.findViewById(R.id.z_mgr_btn_mappin));
        Activity map = Host.next();
        Host.waitForText(map, "Emma's Galaxy");
        // The map names the device and shows its coordinates.
        Host.waitForText(map, "41.8781, -87.6298");

        // The MDM button on the same row opens app control for that device.
        tap(panel.findViewById(R.id.z_mgr_btn_mdm));
        Activity mdm = Host.next();
        Host.waitForText(mdm, "Emma's Galaxy(samsung)");
        Host.waitForText(mdm, "YouTube");
    }

    @Test
    public void aConnectedDeviceIsSignedOutAndADisconnectedOneDeleted() {
        SafernetMgrParentControlMemberPanelActivityV1 panel = openPanel(1);
        Host.waitForText(panel, "Last seen on Dec 20, 2024");

        // the server refuses the sign-out (it no longer knows the iPad): the row stays
        JsonObject ipad = null;
        for (JsonElement e : server.db().getAsJsonArray("devices")) {
            if ("Noah's iPad".equals(e.getAsJsonObject().get("nameCanonical").getAsString())) ipad = e.getAsJsonObject();
        }
        // The iPad is taken out of the db under the server's lock and put back the same way after
        // the refused attempt, so the second sign-out succeeds.
        synchronized (server) {
            server.db().getAsJsonArray("devices").remove(ipad);
        }
        tap(row(panel, "Noah's iPad").findViewById(R.id.z_mgr_btn_remove));
        Host.click(panel, "Yes");
        // The refusal shows as a toast, and the row stays.
        Host.waitFor(() -> "Device not found".equals(ShadowToast.getTextOfLatestToast()));
        Host.assertShown(panel, "Noah's iPad");
        synchronized (server) {
            server.db().getAsJsonArray("devices").add(ipad);
        }

        tap(row(panel, "Noah's iPad").findViewById(R.id.z_mgr_btn_remove));
        Host.click(panel, "Yes");
        Host.waitFor(() -> !Host.texts(panel).contains("Noah's iPad"));

        tap(row(panel, "Family PC").findViewById(R.id.z_mgr_btn_remove));
        // Family PC asks for Confirm instead of Yes and is deleted.
        Host.click(panel, "Confirm");
        Host.waitFor(() -> !Host.texts(panel).contains("Family PC"));
        // signed out, the iPad is back as a disconnected device
        Host.waitForText(panel, "Noah's iPad");
        // The second text of the row is the "Last seen on" line, the form a disconnected device
        // shows.
        assertTrue(Host.texts(row(panel, "Noah's iPad")).get(1).startsWith("Last seen on"));
    }
}
