/*
 * Robolectric tests of the app on a child's device, with a fixed ANDROID_ID written before each
 * test. Helpers tap through the chooser, catch the activities the app starts (the VPN launch and
 * disconnect screens) and start them to stand in for the system. They pump the main looper against
 * real time while HTTP answers arrive, and read or edit the ApiServer's JSON db directly. Several
 * tests seed stored state through Space.storage before starting, and checks on the server's
 * records run after the app has reported to it.
 */
package com.calrilor.safernet;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.provider.Settings;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.TextView;

import com.calrilor.safernet.model.ProfileDto;
import com.calrilor.safernet.model.response.LoginResponse;
import com.calrilor.safernet.server.ApiServer;
import com.calrilor.safernet.tools.Space;
import com.calrilor.safernet.tools.Utils;
import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import de.blinkt.openvpn.LaunchVPN;
import de.blinkt.openvpn.activities.DisconnectVPN;
import de.blinkt.openvpn.core.OpenVPNService;
import de.blinkt.openvpn.core.VpnStatus;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.time.LocalDate;
import java.time.ZoneId;
import java.util.concurrent.TimeUnit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The child's device, from the login screen to protection, pause, log out, boot and the command service. */
@RunWith(RobolectricTestRunner.class)
public class ChildDeviceTest extends AppTestBase {
    /**
     * The id serverDevice matches the server's device records against.
     */
    static final String DEVICE_ID = "5f3c9a7e1b2d4c60";

    /** The device's own id (ANDROID_ID), which a real device always has. */
    @Before
    public void deviceId() {
        // Written before each test, so the app reports this id and serverDevice can find the
        // record.
        Settings.Secure.putString(app().getContentResolver(), Settings.Secure.ANDROID_ID, DEVICE_ID);
    }

    /**
     * The Robolectric application, used as the context for storage, broadcasts and the
     * started-activity queue.
     */
    static Context app() {
        return RuntimeEnvironment.getApplication();
    }

    /** On the chooser: the child's row, Start protection; the host runs the VPN the app launches. */
    static Intent protect(Activity main, String child) {
        // Selecting the row makes Start protection apply to that profile.
        Host.clickItem(main, child);
        Host.click(main, "Start protection");
        // Starting the LaunchVPN intent here brings up the VPN as the system would; the intent is
        // returned so callers can read its extras, such as the VPN password.
        Intent launch = started(LaunchVPN.class);
        Host.launch(launch);
        Host.waitForText(main, "You are protected");
        return launch;
    }

    /** The next activity of that class the app started, passing over others; null when there is none. */
    static Intent nextOf(Class<?> cls) {
        Intent i;
        // Drains the started-activity queue, so intents of other classes ahead of the match are
        // consumed and no longer seen by later calls.
        while ((i = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null) {
            if (i.getComponent() != null && i.getComponent().getClassName().equals(cls.getName())) return i;
        }
        return null;
    }

    static Intent started(Class<?> cls) {
        // The holder array lets the polling lambda hand back the intent it found.
        Intent[] found = new Intent[1];
        Host.waitFor(() -> (found[0] = nextOf(cls)) != null);
        return found[0];
    }

    /** Runs the main looper for about a second of real time, while background answers come in. */
    static void settle() {
        // 20 rounds of 50 ms on the looper plus 50 ms of real sleep move both clocks about a
        // second, so HTTP threads can answer and their posted callbacks run.
        for (int i = 0; i < 20; i++) {
            shadowOf(android.os.Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            sleep(50);
        }
    }

    static void sleep(long ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
            // Interruption fails the test instead of being ignored.
            throw new AssertionError(e);
        }
    }

    static View row(Activity activity, String text) {
        View v = Host.find(activity.getWindow().getDecorView(), text);
        while (!(v.getParent() instanceof AdapterView)) v = (View) v.getParent();
        return v;
    }

    /** Taps an item of the toolbar's menu, which must be shown. */
    static void menu(Activity activity, int id) {
        Menu menu = ((Toolbar) activity.findViewById(R.id.toolbar)).getMenu();
        // Fails when the item is hidden, so a test cannot use an action that is not reachable in
        // the menu.
        assertTrue(menu.findItem(id).isVisible());
        // Runs the item's action as a tap would; idling then lets the work it posts run.
        menu.performIdentifierAction(id, 0);
        Host.idle();
    }

    /** A login stored as the login screen stores it, and the profile of that title as the chosen one. */
    static void storeLogin(ApiServer server, String profileTitle) {
        // The server's own login answer is stored, so the saved ids match the server's data;
        // username and password are filled in as the login screen does.
        LoginResponse login = new Gson().fromJson(server.login(EMAIL, PASSWORD), LoginResponse.class);
        login.username = EMAIL;
        login.password = PASSWORD;
        Space.storage.saveData(app(), "active.login", login);
        for (ProfileDto p : login.profiles) {
            // A profile is stored only when its title matches; a null title matches none and
            // leaves no chosen profile.
            if (p.title.equals(profileTitle)) Space.storage.saveData(app(), "active.profile", p);
        }
    }

    /**
     * Returns the live object in the server's db, so tests can change it in place before the app
     * reads it, as with the admin flag.
     */
    static JsonObject serverProfile(ApiServer server, String title) {
        for (JsonElement e : server.db().getAsJsonArray("profiles")) {
            if (title.equals(e.getAsJsonObject().get("title").getAsString())) return e.getAsJsonObject();
        }
        // A missing profile fails with its title as the message.
        throw new AssertionError(title);
    }

    static JsonObject serverDevice(ApiServer server) {
        for (JsonElement e : server.db().getAsJsonArray("devices")) {
            if (DEVICE_ID.equals(e.getAsJsonObject().get("deviceId").getAsString())) return e.getAsJsonObject();
        }
        // Null while the app has not registered the device yet, which callers wait on.
        return null;
    }

    /**
     * Counts the server's stored notifications with this title, so repeats show up.
     */
    private int notices(String title) {
        int n = 0;
        for (JsonElement e : server.db().getAsJsonArray("notifications")) {
            if (title.equals(e.getAsJsonObject().get("title").getAsString())) n++;
        }
        return n;
    }

    @Test
    public void forgotPasswordSendsTheResetLink() {
        Activity main = start();
        Host.type(main, android.R.id.text1, EMAIL);
        Host.click(main, "Forgot password?");
        Host.click(main, "Reset password");
        Host.waitForText(main, "A link to reset your password has been sent to your e-mail address.");
        // The server stamps the account when the reset request arrives.
        assertNotNull(server.db().getAsJsonObject("account").get("passwordResetAt"));
    }

    @Test
    public void chooserLogOutReturnsToLoginWithTheEmailRemembered() {
        Activity main = logIn();
        Host.click(main, "Log Out");
        // Back on the login screen: the button reappears, the email stays filled in and the stored
        // login is cleared.
        Host.waitFor(() -> main.findViewById(R.id.btn_login) != null);
        assertEquals(EMAIL, ((TextView) main.findViewById(android.R.id.text1)).getText().toString());
        assertNull(Space.storage.readActiveLoginResponse(main));
    }

    @Test
    public void chooserListsTheChildrenAndOpensEachScreen() {
        // The admin flag set on the server before login makes the chooser mark that row.
        serverProfile(server, "Noah").addProperty("admin", 1);
        Activity main = logIn();
        assertTrue(Host.texts(row(main, "Noah")).contains("(Admin)"));
        assertFalse(Host.texts(row(main, "Emma")).contains("(Admin)"));
        // The account holder's own name is not listed among the profiles.
        assertNull(Host.find(main.findViewById(android.R.id.list), "Alex"));
        ImageView avatar = row(main, "Emma").findViewById(android.R.id.icon);
        // Avatars load in the background, so the test waits for the drawable.
        Host.waitFor(() -> avatar.getDrawable() != null);

        Host.clickItem(main, "Emma");
        Host.click(main, "Manage profile");
        Intent manage = Host.nextIntent();
        assertEquals(SafernetMgrParentControlMemberPanelActivityV1.class.getName(), manage.getComponent().getClassName());
        // The chosen profile goes to the manage screen as JSON in the parentDto extra.
        assertEquals("Emma", new Gson().fromJson(manage.getStringExtra("parentDto"), ProfileDto.class).title);

        Host.click(main, "Dashboard");
        assertEquals(SafernetMgrParentControlPanelActivity.class.getName(), Host.nextIntent().getComponent().getClassName());
        // Dashboard stores the chosen profile with parent set to 1.
        assertEquals(1, Space.storage.read(main, "active.profile", ProfileDto.class).parent);

        // Each menu item id paired with the activity class it must start.
        Object[][] items = {
                {R.id.mnu_add_profile, MgrAddMemberActivity.class}, {R.id.mnu_billing_info, ZSafernetMgrBillingInfoActivity.class},
                {R.id.mnu_my_profile, ZSafernetMgrUserInfoActivity.class}, {R.id.mnu_legal_info, ZSafernetMgrLegalInfoActivity.class},
                {R.id.mnu_help_center, ZSafernetMgrHelpMenuActivity.class}, {R.id.mnu_notifications, ZSafernetNotificationsActivity.class},
                {R.id.mnu_loc_track, ZSafernetCommandHandlerActivity.class}, {R.id.mnu_settings, SafernetMgrParentControlPanelActivity.class}};
        for (Object[] item : items) {
            menu(main, (Integer) item[0]);
            assertEquals(((Class<?>) item[1]).getName(), Host.nextIntent().getComponent().getClassName());
        }
    }

    @Test
    public void memberAddedFromTheChooserIsListed() {
        Activity main = logIn();
        menu(main, R.id.mnu_add_profile);
        Activity editor = Host.next();
        Host.type(editor, R.id.mgr_edt_name, "Mia");
        MemberEditorTest.avatar(editor, 1).performClick();
        Host.click(editor, "Save");
        Host.returnResult(main, editor);
        AdapterView<?> list = main.findViewById(android.R.id.list);
        // The list must grow to three entries with the new member last.
        Host.waitFor(() -> list.getCount() == 3 && "Mia".equals(((ProfileDto) list.getItemAtPosition(2)).title));
    }

    @Test
    public void startProtectionConnectsAndReportsTheTunnel() {
        Activity main = logIn();
        protect(main, "Emma");
        assertEquals("Emma", Space.storage.read(main, "active.profile", ProfileDto.class).title);
        // Once protected, the screen no longer offers Manage profile.
        assertNull(Host.find(main.getWindow().getDecorView(), "Manage profile"));
        // Waits for the device record and its tunnelIp, which appear only after the app reports
        // the connection.
        Host.waitFor(() -> serverDevice(server) != null && serverDevice(server).has("tunnelIp"));
        assertEquals("10.8.0.2", serverDevice(server).get("tunnelIp").getAsString());
        assertEquals("127.0.0.1", serverDevice(server).get("serverIp").getAsString());
    }

    @Test
    public void deviceLimitReachedGoesBackToTheChooser() {
        server.setPlan("perdevice");
        // A stored login with a chosen profile skips the login screen; with the perdevice plan the
        // server answers with the device-count error, and no VPN may be launched.
        storeLogin(server, "Emma");
        Activity main = start();
        Host.waitForText(main, "Device count is reached!");
        Host.click(main, "Close");
        Host.waitForText(main, "Choose the profile for this device");
        assertNull(nextOf(LaunchVPN.class));
    }

    @Test
    public void logOutAsksThePasswordThenDisconnectsAndSignsOut() {
        Activity main = logIn();
        // The VPN password travels in the launch intent's extra, and it is what the disconnect
        // screen asks for.
        String vpnPassword = protect(main, "Emma").getStringExtra(LaunchVPN.EXTRA_PASSWORD);

        menu(main, R.id.mnu_logout);
        Activity ask = Host.launch(started(DisconnectVPN.class));
        Host.typeInDialog(ask, "wrong");
        Host.click(ask, "Disconnect");
        assertEquals("Wrong password", ShadowToast.getTextOfLatestToast());
        // A wrong password leaves the VPN running.
        assertTrue(VpnStatus.isVPNActive());

        menu(main, R.id.mnu_logout);
        ask = Host.launch(started(DisconnectVPN.class));
        Host.typeInDialog(ask, vpnPassword);
        Host.click(ask, "Disconnect");
        Host.waitFor(() -> main.findViewById(R.id.btn_login) != null);
        // The server must mark the device disabled; settle then gives any late restart time to
        // show up before the checks that none happened.
        Host.waitFor(() -> serverDevice(server).get("enabledDevice").getAsInt() == 0);
        settle();
        assertFalse(VpnStatus.isVPNActive());
        assertNull(nextOf(LaunchVPN.class));
    }

    @Test
    public void childPausesWithThePasswordThenResumes() {
        Activity main = logIn();
        protect(main, "Emma");
        Host.click(main, "Pause protection");
        Host.waitForText(main, "Pause SaferNet VPN for:");
        // A non-admin pause asks for the account password before disconnecting.
        Host.click(main, "30 minutes");
        Host.waitForText(main, "Enter " + EMAIL + "'s password");
        Host.typeInDialog(main, PASSWORD);
        Host.click(main, "OK");
        Host.launch(started(DisconnectVPN.class));
        Host.waitFor(() -> !VpnStatus.isVPNActive());
        Object[] paused = Space.storage.read(main, "paused.vpn", Object[].class);
        // paused.vpn holds the start and end times in ms as its first two entries; their
        // difference is the chosen 30 minutes.
        assertEquals(TimeUnit.MINUTES.toMillis(30), ((Number) paused[1]).longValue() - ((Number) paused[0]).longValue());
        Host.waitFor(() -> "paused".equals(serverDevice(server).get("pauseStatus").getAsString()));

        Host.click(main, "Start Protection");
        Host.launch(started(LaunchVPN.class));
        Host.waitForText(main, "You are protected");
        // Starting protection again removes the stored pause.
        assertNull(Space.storage.read(main, "paused.vpn", Object[].class));
    }

    @Test
    public void adminPicksAPauseThatEndsByItself() {
        serverProfile(server, "Noah").addProperty("admin", 1);
        Activity main = logIn();
        protect(main, "Noah");
        Host.click(main, "Pause protection");
        // An admin profile's pause asks for no password.
        Host.click(main, "15 minutes");
        Host.launch(started(DisconnectVPN.class));
        Host.waitFor(() -> !VpnStatus.isVPNActive());
        // The third entry of the stored pause holds the minutes picked.
        assertEquals(15, ((Number) Space.storage.read(main, "paused.vpn", Object[].class)[2]).intValue());

        // Fifteen looper minutes fire the scheduled resume, which launches the VPN again.
        shadowOf(android.os.Looper.getMainLooper()).idleFor(Duration.ofMinutes(15));
        Host.launch(started(LaunchVPN.class));
        Host.waitForText(main, "You are protected");
    }

    @Test
    public void usageIsSentEveryMinute() {
        // the usage day is the child's day in the profile's time zone, here not the device's
        String zone = LocalDate.now(ZoneId.of("Pacific/Kiritimati")).equals(LocalDate.now()) ? "Etc/GMT+12" : "Pacific/Kiritimati";
        serverProfile(server, "Emma").addProperty("timezone", "(UTC) " + zone);
        Activity main = logIn();
        protect(main, "Emma");
        // One looper minute fires the usage timer that starts the count.
        shadowOf(android.os.Looper.getMainLooper()).idleFor(Duration.ofMinutes(1));
        Host.waitFor(() -> Utils.getUsage(main) != null && Utils.getUsage(main).start > 0);
        long started = Utils.getUsage(main).start;
        // usage is measured on the wall clock, which does not move with the looper
        sleep(1500);
        shadowOf(android.os.Looper.getMainLooper()).idleFor(Duration.ofMinutes(1));
        Host.waitFor(() -> serverDevice(server).get("usageTime").getAsLong() > 0);
        assertEquals(LocalDate.now(ZoneId.of(zone)).toString(), serverDevice(server).get("usageDay").getAsString());
        // the app counts afresh once the server's answer is in, before the next minute's usage
        Host.waitFor(() -> Utils.getUsage(main).start > started);

        // a send the server refuses (it does not know the device for a while) goes with the next one
        JsonObject device = serverDevice(server);
        synchronized (server) {
            // With the record gone the next send is refused, and the app must keep that usage for
            // a later send.
            server.db().getAsJsonArray("devices").remove(device);
        }
        sleep(2500);
        shadowOf(android.os.Looper.getMainLooper()).idleFor(Duration.ofMinutes(1));
        settle();
        synchronized (server) {
            // Reset to 0, so the value checked afterwards comes only from the sends made after the
            // record returns, the refused one included.
            device.addProperty("usageTime", 0);
            server.db().getAsJsonArray("devices").add(device);
        }
        shadowOf(android.os.Looper.getMainLooper()).idleFor(Duration.ofMinutes(1));
        Host.waitFor(() -> serverDevice(server).get("usageTime").getAsLong() >= 2);
    }

    @Test
    public void droppedTunnelIsRestartedAndTheParentToldOnce() {
        Activity main = logIn();
        protect(main, "Emma");
        // Two drops in a row: each time the tunnel is restarted, while the notice count must stay
        // at one.
        for (int i = 0; i < 2; i++) {
            OpenVPNService.getManagement().stopVPN(false);
            Host.launch(started(LaunchVPN.class));
            Host.waitFor(() -> VpnStatus.isVPNActive());
            Host.waitFor(() -> notices("Protection turned off") == 1);
        }
        // settle gives any late second notice time to reach the server before the count is
        // checked.
        settle();
        assertEquals(1, notices("Protection turned off"));
    }

    /** The device restarts (no service, no tunnel, the stored state kept) and tells the app it has booted. */
    static void reboot() throws Exception {
        // Resets the statics a new process would start without, while stored data is kept.
        newProcess();
        // Cleared so the next started service can only be the one the boot broadcast starts.
        shadowOf(RuntimeEnvironment.getApplication()).clearStartedServices();
        app().sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        // the service is created as it is started, before its binding reports back
        for (int i = 0; i < 100 && shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedService() == null; i++) {
            // Runs main-looper tasks one at a time, at most 100, until the boot receiver has
            // started the service.
            shadowOf(android.os.Looper.getMainLooper()).runOneTask();
        }
        assertEquals(SafernetCommandExecutorService.class, Host.nextService().getClass());
    }

    @Test
    public void bootRestartsTheVpnOnlyWhenItWasMeantToBeUp() throws Exception {
        Activity main = logIn();
        protect(main, "Emma");
        reboot();
        Host.launch(started(LaunchVPN.class));
        Host.waitFor(VpnStatus::isVPNActive);

        // A stored state of 0 marks the VPN as not meant to be up, so after reboot nothing may
        // launch.
        Space.storage.saveData(app(), "state.value", 0);
        reboot();
        settle();
        assertNull(nextOf(LaunchVPN.class));
        assertFalse(VpnStatus.isVPNActive());
    }

    @Test
    public void dailyVersionCheckCountsFromTheUpdateScreensStamp() {
        // A null title stores the login with no chosen profile.
        storeLogin(server, null);
        server.setLatestVersion(271, "Faster filtering.");
        // A stamp one hour old is within a day, so creating the service must not show the update.
        Space.storage.saveData(app(), "r-version.ch", "" + (System.currentTimeMillis() - TimeUnit.HOURS.toMillis(1)));
        Robolectric.buildService(SafernetCommandExecutorService.class).create();
        settle();
        assertNull(nextOf(ShowUpdateMessageActivity.class));

        // a day later: the stamp is read against the wall clock, which does not move with the looper
        Space.storage.saveData(app(), "r-version.ch", "" + (System.currentTimeMillis() - TimeUnit.HOURS.toMillis(25)));
        shadowOf(android.os.Looper.getMainLooper()).idleFor(Duration.ofDays(2));
        Intent update = started(ShowUpdateMessageActivity.class);
        // The update screen receives the server's answer as JSON, which carries the new version
        // number.
        assertTrue(update.getStringExtra("json").contains("271"));
    }
}
