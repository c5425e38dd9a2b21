package com.calrilor.safernet;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.provider.Settings;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;

import com.calrilor.safernet.model.ProfileDto;
import com.calrilor.safernet.tools.Space;
import com.google.gson.Gson;

import de.blinkt.openvpn.core.OpenVPNService;
import de.blinkt.openvpn.core.VpnStatus;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/**
 * The screens nothing in the app starts, each opened with an intent as the manifest allows
 * (after a login through the login screen where it needs one).
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w400dp-h1600dp")
public class UnstartedScreensTest extends AppTestBase {

    /** This device's own id (ANDROID_ID), which a real device always has. */
    @Before
    public void deviceId() {
        Settings.Secure.putString(app().getContentResolver(), Settings.Secure.ANDROID_ID, "3c4d5e6f708192a3");
    }

    static Context app() {
        return RuntimeEnvironment.getApplication();
    }

    /** The stored profile with that title, as JSON (the form the screens' extras carry). */
    static String profile(String title) {
        for (ProfileDto p : Space.storage.getActiveLoginResponse(app()).profiles) {
            if (p.title.equals(title)) return new Gson().toJson(p);
        }
        throw new AssertionError(title);
    }

    /**
     * MgrMainActivity logs in, ProfileChooserActivity lists every profile, the picked child is
     * bound and the VPN connects; Log Out asks the VPN password and, once disconnected, the login
     * form is back.
     */
    @Test
    public void mgrMainLogsInPicksProfileAndTogglesVpn() {
        MgrMainActivity main = Host.launch(MgrMainActivity.class, new Intent(app(), MgrMainActivity.class));
        Host.nextService();
        Host.type(main, android.R.id.text1, EMAIL);
        Host.type(main, android.R.id.text2, PASSWORD);
        Host.click(main, "Log In");
        Host.waitFor(() -> Space.storage.getActiveLoginResponse(main) != null);
        Activity chooser = Host.next();
        assertTrue(Host.texts(chooser).containsAll(java.util.Arrays.asList("Alex", "Emma", "Noah")));
        Host.clickItem(chooser, "Emma");
        Host.returnResult(main, chooser);
        Host.waitForText(main, "Emma");
        Host.next(); // the VPN client's launch screen connects the profile
        Host.waitForText(main, main.getString(R.string.txt_on_informed));

        Host.click(main, "Log Out");
        Activity disconnect = Host.next();
        Host.waitForText(disconnect, "Enter the password to disconnect");
        Host.typeInDialog(disconnect, OpenVPNService.getRunningProfile().mPassword);
        Host.click(disconnect, "Disconnect");
        Host.waitFor(() -> !VpnStatus.isVPNActive() && main.findViewById(R.id.wr_login).isShown());
    }

    /**
     * A stored login with no profile picked yet gets the profile chooser; a bind that fails
     * says so and shows the login form again.
     */
    @Test
    public void mgrMainOffersTheChooserToAStoredLoginAndShowsTheLoginAfterAFailedBind() {
        logIn();
        MgrMainActivity main = Host.launch(MgrMainActivity.class, new Intent(app(), MgrMainActivity.class));
        Activity chooser = Host.next();
        assertEquals(ProfileChooserActivity.class, chooser.getClass());
        server.stop();
        Host.clickItem(chooser, "Emma");
        Host.returnResult(main, chooser);
        Host.waitFor(() -> main.findViewById(R.id.wr_login).isShown());
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Error!: "));
    }

    /** With Remember me on, the typed e-mail is there on the next start of the screen. */
    @Test
    public void mgrMainRemembersTheEmail() {
        MgrMainActivity first = Host.launch(MgrMainActivity.class, new Intent(app(), MgrMainActivity.class));
        first.findViewById(R.id.sb_remember_me).performClick();
        Host.type(first, android.R.id.text1, EMAIL);
        first.finish();
        MgrMainActivity again = Host.launch(MgrMainActivity.class, new Intent(app(), MgrMainActivity.class));
        assertEquals(EMAIL, ((EditText) again.findViewById(android.R.id.text1)).getText().toString());
        assertTrue(((android.widget.CompoundButton) again.findViewById(R.id.sb_remember_me)).isChecked());
    }

    /** The five-button member panel on Emma: account, off time, devices, history, blocked. */
    @Test
    public void memberPanelButtonsShowTheMembersPages() {
        logIn();
        Intent intent = new Intent(app(), SafernetMgrParentControlMemberPanelActivity.class)
                .putExtra("current", 1) // Emma in the stored profile list (Alex, Emma, Noah)
                .putExtra("parentDto", profile("Alex"));
        Activity panel = Host.launch(SafernetMgrParentControlMemberPanelActivity.class, intent);
        Host.waitForText(panel, "Current limit: 3 Hour(s)");
        Host.click(panel, "Off Time");
        Host.waitForText(panel, "Dinner");
        Host.click(panel, "Devices");
        Host.waitForText(panel, "Emma's Galaxy");
        Host.click(panel, "History");
        Host.waitForText(panel, "khanacademy.org");
        Host.click(panel, "Blocked");
        Host.waitForText(panel, "roblox.com");
        // the parent has only the history pages, and a second tap on its row keeps the page
        ViewPager pages = panel.findViewById(R.id.vp_item_details);
        ParentPanelTest.row(panel, "Alex (parent)").performClick();
        assertEquals(3, pages.getCurrentItem());
        ParentPanelTest.row(panel, "Alex (parent)").performClick();
        assertEquals(3, pages.getCurrentItem());
    }

    /** The first full-history screen lists the profile's activity under day headers. */
    @Test
    public void fullHistoryListsActivityByDay() {
        logIn();
        Intent intent = new Intent(app(), SafernetMgrHistoryLoadFullActivity.class)
                .putExtra("profile", profile("Emma")).putExtra("type", "normal");
        Activity history = Host.launch(SafernetMgrHistoryLoadFullActivity.class, intent);
        Host.waitForText(history, "khanacademy.org");
        assertTrue(Host.texts(history).containsAll(java.util.Arrays.asList("Jan 14, 2025", "youtube.com", "Jan 13, 2025", "Load more")));
    }

    /**
     * A tap on the footer while a page loads starts no second load, and a failed load gives
     * the Load more button back.
     */
    @Test
    public void fullHistoryFooterLoadsOnePageAtATimeAndComesBackAfterAFailure() throws Exception {
        server.setPageSize(1);
        logIn();
        Intent intent = new Intent(app(), SafernetMgrHistoryLoadFullActivity.class)
                .putExtra("profile", profile("Emma")).putExtra("type", "normal");
        Activity history = Host.launch(SafernetMgrHistoryLoadFullActivity.class, intent);
        Host.waitForText(history, "Load more");
        View footer = (View) Host.find(history.getWindow().getDecorView(), "Load more").getParent();
        ListView list = (ListView) footer.getParent();
        list.performItemClick(footer, list.getPositionForView(footer), -1);
        list.performItemClick(footer, list.getPositionForView(footer), -1);
        Host.waitForText(history, "Load more");
        Thread.sleep(500);
        Host.idle();
        assertEquals(2, Host.texts(list).stream().filter(t -> t.contains(".")).count());

        server.stop();
        Host.click(history, "Load more");
        Host.waitForText(history, "Load more");
    }

    /** The off-time list shows the schedules of the profile in its extra. */
    @Test
    public void offTimeListShowsTheProfilesSchedules() {
        logIn();
        Intent intent = new Intent(app(), SafernetOfftimeListActivity.class).putExtra("profile-json", profile("Noah"));
        Activity list = Host.launch(SafernetOfftimeListActivity.class, intent);
        Host.waitForText(list, "Bedtime");
    }

    /** The parent log's toolbar arrow goes back. */
    @Test
    public void parentLogArrowGoesBack() {
        Activity log = Host.launch(SafernetParentLogActivity.class, new Intent(app(), SafernetParentLogActivity.class));
        ViewGroup toolbar = log.findViewById(R.id.toolbar);
        for (int i = 0; i < toolbar.getChildCount(); i++) {
            if (toolbar.getChildAt(i) instanceof android.widget.ImageButton) toolbar.getChildAt(i).performClick();
        }
        assertTrue(log.isFinishing());
    }

    /** The notification handler shows its screen to a logged-in user and sends others to log in. */
    @Test
    public void notificationHandlerNeedsALogin() {
        Host.launch(ZSafernetNotificationHandlerActivity.class, new Intent(app(), ZSafernetNotificationHandlerActivity.class));
        assertEquals(SafernetMainActivity.class.getName(), Host.nextIntent().getComponent().getClassName());
        logIn();
        Activity handler = Host.launch(ZSafernetNotificationHandlerActivity.class, new Intent(app(), ZSafernetNotificationHandlerActivity.class));
        assertTrue(Host.texts(handler).contains("Notification"));
    }
}
