/*
 * Robolectric tests of where the launcher activity sends the user, depending on what storage
 * holds, the incoming link or notification extras, and the server's latest version. Each test
 * seeds the server and storage first, often through ChildDeviceTest's helpers (storeLogin, start,
 * started), then starts the app. It checks the intent that was started, or the text on screen, and
 * launches that intent by hand when it needs to follow the route further.
 */
package com.calrilor.safernet;

import android.app.Activity;
import android.app.Service;
import android.content.Intent;
import android.net.Uri;
import android.provider.Settings;
import android.widget.TextView;

import com.calrilor.safernet.tools.Space;

import de.blinkt.openvpn.LaunchVPN;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.util.concurrent.TimeUnit;

import static com.calrilor.safernet.ChildDeviceTest.app;
import static com.calrilor.safernet.ChildDeviceTest.nextOf;
import static com.calrilor.safernet.ChildDeviceTest.storeLogin;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/** The start and its routes by what is stored, links and notifications, the update message. */
@RunWith(RobolectricTestRunner.class)
public class StartRoutingTest extends AppTestBase {

    @Before
    public void deviceId() {
        // Runs before each test so the launcher never starts without an ANDROID_ID. The value is
        // shared with ChildDeviceTest.
        Settings.Secure.putString(app().getContentResolver(), Settings.Secure.ANDROID_ID, ChildDeviceTest.DEVICE_ID);
    }

    @Test
    public void launcherStartsTheServiceShowsTheVersionAndAsksForLogin() {
        Activity main = Host.launch(launcherIntent());
        assertEquals("Version: 1.0.14 (270)", ((TextView) main.findViewById(R.id.txt_version)).getText().toString());
        // Starting the launcher also starts the command executor service.
        Service service = Host.nextService();
        assertTrue(service instanceof SafernetCommandExecutorService);
        Host.waitForText(main, "Log In");
    }

    @Test
    public void storedLoginOpensTheChooser() {
        // A null title stores the login with no profile chosen for the device, so the chooser is
        // shown. A title stores that profile as the device's profile.
        storeLogin(server, null);
        Activity main = ChildDeviceTest.start();
        Host.waitForText(main, "Choose the profile for this device");
        Host.waitForText(main, "Noah");
    }

    @Test
    public void storedParentProfileOpensTheParentPanel() {
        storeLogin(server, "Alex");
        ChildDeviceTest.start();
        assertNotNull(ChildDeviceTest.started(SafernetMgrParentControlPanelActivity.class));
    }

    @Test
    public void storedAdminChildOpensProtectionWithTheManageLink() {
        // With the admin flag set, the child's protection screen offers the Manage profile link.
        ChildDeviceTest.serverProfile(server, "Noah").addProperty("admin", 1);
        storeLogin(server, "Noah");
        Activity main = ChildDeviceTest.start();
        // The VPN client's launch screen is started by hand so the connection comes up and the
        // main screen reports protection.
        Host.launch(ChildDeviceTest.started(LaunchVPN.class));
        Host.waitForText(main, "You are protected");
        assertEquals("Noah", ((TextView) main.findViewById(R.id.txt_profile_name)).getText().toString());
        Host.click(main, "Manage profile");
        Intent panel = ChildDeviceTest.started(SafernetMgrParentControlPanelActivity.class);
        // The panel is told it was opened from a running VPN.
        assertTrue(panel.getBooleanExtra("from-active-vpn", false));
    }

    @Test
    public void runningPauseOpensProtectionCountingDown() {
        storeLogin(server, "Emma");
        long now = System.currentTimeMillis();
        // The pause began one minute ago, ends 14 minutes from now and lasts 15. About 13:59 is
        // left, so the wait matches the prefix 13:5 whatever the seconds.
        Space.storage.saveData(app(), "paused.vpn", new Object[]{now - TimeUnit.MINUTES.toMillis(1), now + TimeUnit.MINUTES.toMillis(14), 15});
        Activity main = ChildDeviceTest.start();
        Host.waitForText(main, "Time Remaining: 13:5");
        Host.waitForText(main, "Start Protection");
        // During a pause, no VPN launch may be started.
        assertNull(nextOf(LaunchVPN.class));
    }

    @Test
    public void safernetLinkOpensTheFreemiumNote() {
        storeLogin(server, null);
        Intent link = new Intent(Intent.ACTION_VIEW, Uri.parse("safernet://paid")).setPackage(app().getPackageName());
        link.setClassName(app(), SafernetMainActivity.class.getName());
        Host.launch(link);
        // The paid link makes the main activity start the freemium note, which then finishes by
        // itself.
        Activity note = Host.launch(ChildDeviceTest.started(ZSafernetFreemiumNoteActivity.class));
        Host.waitFor(note::isFinishing);
    }

    @Test
    public void notificationOpensTheParentPanelOnThatMemberAndTab() {
        storeLogin(server, null);
        Intent notification = launcherIntent().putExtra("type", "blocked-access").putExtra("profile-id", "103");
        Host.launch(notification);
        Intent panel = ChildDeviceTest.started(SafernetMgrParentControlPanelActivity.class);
        // The member id travels to the parent panel, which passes it on with from-notif to the
        // member panel. Profile id 103 resolves to Noah, on tab 2.
        assertEquals("103", panel.getStringExtra("profile-id"));
        Host.launch(panel);
        Intent member = ChildDeviceTest.started(SafernetMgrParentControlMemberPanelActivityV1.class);
        assertTrue(member.getBooleanExtra("from-notif", false));
        Activity memberPanel = Host.launch(member);
        Host.waitFor(() -> "Noah".contentEquals(((TextView) memberPanel.findViewById(R.id.txt_profile_name)).getText()));
        assertEquals(2, ((android.support.v4.view.ViewPager) memberPanel.findViewById(R.id.vp_item_details)).getCurrentItem());
    }

    /** A notification that carries its data as one JSON string, tapped on a new start and on the open app. */
    @Test
    public void notificationDataStringOpensThatMemberAlsoOnTheOpenApp() {
        storeLogin(server, null);
        Intent notification = launcherIntent().putExtra("from-notification", "1")
                .putExtra("dataStr", "{\"type\":\"blocked-access\",\"profile-id\":\"103\"}");
        // The controller is kept so a second notification can reach the same running activity
        // through newIntent.
        ActivityController<SafernetMainActivity> main = Robolectric.buildActivity(SafernetMainActivity.class, notification).setup();
        assertEquals("103", ChildDeviceTest.started(SafernetMgrParentControlPanelActivity.class).getStringExtra("profile-id"));

        // Pausing, delivering the new intent and resuming copies a tap on an open app. The panel
        // must then get the new profile id, 102.
        main.pause().newIntent(launcherIntent().putExtra("from-notification", "1")
                .putExtra("dataStr", "{\"type\":\"activity\",\"profile-id\":\"102\"}")).resume();
        assertEquals("102", ChildDeviceTest.started(SafernetMgrParentControlPanelActivity.class).getStringExtra("profile-id"));
    }

    @Test
    public void newerVersionShowsTheUpdateMessage() {
        storeLogin(server, null);
        // Server version 271 is newer than the app's 270 shown on the launcher, so an update
        // message is due.
        server.setLatestVersion(271, "Faster filtering.");
        // an hour since the last update message: Main checks (every 10 minutes), the service not (daily)
        Space.storage.saveData(app(), "r-version.ch", "" + (System.currentTimeMillis() - TimeUnit.HOURS.toMillis(1)));
        ChildDeviceTest.start();
        Intent update = ChildDeviceTest.started(ShowUpdateMessageActivity.class);

        Activity message = Host.launch(update);
        Host.waitForText(message, "Faster filtering.");
        // Showing the message resets the stored time to now, within a minute.
        assertTrue(System.currentTimeMillis() - Long.parseLong(Space.storage.readData(app(), "r-version.ch")) < 60000);
        Host.click(message, "Yes");
        // Yes opens the store page of this package and closes the message.
        assertEquals("market://details?id=" + app().getPackageName(), Host.nextIntent().getDataString());
        assertTrue(message.isFinishing());

        // The same intent again: No only closes it.
        message = Host.launch(update);
        Host.waitForText(message, "New Version Available");
        Host.click(message, "No");
        assertTrue(message.isFinishing());
    }
}
