/*
 * Robolectric tests that drive the parent control panel and the member panel it opens, through
 * clicks and waits on a fixed-size screen. Each test first sets up the shared API server from the
 * base class as it needs (plan, usage, stopped), then calls openPanel, so the panel's first load
 * already sees that state. The helpers find member rows by their title text and read each usage
 * ring's private fields by reflection. The tests then check the options menu, the all-profiles
 * internet switch and its freemium and failure paths, tab switching in the member panel, and
 * notification routing.
 */
package com.calrilor.safernet;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Paint;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.TextView;

import com.calrilor.safernet.tools.Space;
import com.calrilor.safernet.tools.Utils;
import com.calrilor.safernet.ui.comp.UIRecyclerListView;
import com.jackandphantom.circularprogressbar.CircleProgressbar;
import com.kyleduo.switchbutton.SwitchButton;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.lang.reflect.Field;
import java.time.LocalDate;
import java.time.ZoneId;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The parent control panel, reached from the launcher through the profile chooser's Dashboard;
 * the member panel it opens.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w411dp-h891dp")
public class ParentPanelTest extends AppTestBase {

    /** Logs in as the seeded parent from the launcher and opens the Dashboard; the members are listed. */
    static Activity openPanel() {
        Activity main = logIn();
        Host.waitForText(main, "Dashboard");
        Host.click(main, "Dashboard");
        // The Dashboard click starts a new activity that Host.next hands over. Waiting for a
        // member title makes sure the list has loaded before callers inspect rows.
        Activity panel = Host.next();
        Host.waitForText(panel, "Noah");
        return panel;
    }

    /** The row of the member list (or the member panel's strip) showing the title. */
    static View row(Activity activity, String title) {
        // The panel and the member panel both use lv_profiles, which is why the same lookup serves
        // both.
        UIRecyclerListView lv = activity.findViewById(R.id.lv_profiles);
        // Only the RecyclerView's laid-out children are scanned, so a row scrolled out of view is
        // not found. The error lists the texts that were visible.
        for (int i = 0; i < lv.getRecyclerView().getChildCount(); i++) {
            View row = lv.getRecyclerView().getChildAt(i);
            if (Host.find(row, title) != null) return row;
        }
        throw new AssertionError("no row " + title + " in " + Host.texts(lv));
    }

    /** A member's usage ring as drawn: its progress (0..100) or its paint. */
    private static Object ring(Activity activity, String title, String part) {
        CircleProgressbar ring = row(activity, title).findViewById(R.id.val_progress);
        try {
            // The part is a private field name of CircleProgressbar, such as progress or
            // foregroundPaint. A wrong name becomes an AssertionError, so callers and lambdas need
            // no checked exception.
            Field f = CircleProgressbar.class.getDeclaredField(part);
            f.setAccessible(true);
            return f.get(ring);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    private static int ringColor(Activity activity, String title) {
        // Only works with the paint field: the cast fails for any other part.
        return ((Paint) ring(activity, title, "foregroundPaint")).getColor();
    }

    private static void options(Activity panel, String item) {
        panel.findViewById(R.id.btn_opt).performClick();
        // Lets the popup show before its item is clicked by text.
        Host.idle();
        Host.click(panel, item);
    }

    @Test
    public void panelListsMembersWithUsageRingsAndRemainingSlots() {
        // Set before openPanel so the panel's first load already has today's usage for that
        // profile id.
        server.setUsage("e7a1c2d3f4b50601", LocalDate.now(ZoneId.of("America/Chicago")).toString(), 5400);
        Activity panel = openPanel();
        Host.waitForText(panel, "You have 1 slot(s) remaining");
        assertFalse(Host.texts(panel.findViewById(R.id.lv_profiles)).contains("Alex"));
        // The wait covers usage arriving after the list is shown. The field comes back as a boxed
        // Float, so it is compared with 50f as a Float.
        Host.waitFor(() -> ring(panel, "Emma", "progress").equals(50f));   // 1.5 h of 3
        // Both sides are Float, so assertEquals(Object, Object) matches. A double literal would
        // not equal a Float.
        assertEquals(100f, ring(panel, "Noah", "progress"));  // unlimited
        assertEquals(Utils.getColor(R.color.mgr_green_selected, panel), ringColor(panel, "Noah"));
        // Back ends with RESULT_OK, while Log Out at the end of the next test ends with
        // RESULT_CANCELED. The result code is what tells the two exits apart.
        panel.onBackPressed();
        assertTrue(panel.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(panel).getResultCode());
    }

    @Test
    public void optionsOpenTheirScreensAndLogOutReturnsToLogin() {
        Activity panel = openPanel();
        // Each pair is a menu label and the activity class that label must start. The label
        // doubles as the failure message.
        String[][] items = {
                {"Add Profile", MgrAddMemberActivity.class.getName()},
                {"My Account", ZSafernetMgrUserInfoActivity.class.getName()},
                {"Billing Information", ZSafernetMgrBillingInfoActivity.class.getName()},
                {"Help", ZSafernetMgrHelpMenuActivity.class.getName()},
                {"Legal Information", ZSafernetMgrLegalInfoActivity.class.getName()},
                {"Notifications", ZSafernetNotificationsActivity.class.getName()}};
        for (String[] item : items) {
            options(panel, item[0]);
            assertEquals(item[0], item[1], Host.nextIntent().getComponent().getClassName());
        }
        options(panel, "Log Out");
        assertTrue(panel.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(panel).getResultCode());
        // Log Out must also clear the stored login, not just close the panel.
        assertNull(Space.storage.getActiveLoginResponse(panel));
        Activity login = Host.launch(Host.nextIntent());
        Host.waitForText(login, "Log In");
    }

    @Test
    public void allProfilesInternetSwitchTurnsEveryProfileOffAndOn() {
        // Without a paid plan the switch opens the freemium note instead, as the unpaid test
        // shows.
        server.setPlan("premium");
        Activity panel = openPanel();
        // The ring colour shows each profile's internet state: the background colour when on,
        // light red when off.
        int on = Utils.getColor(R.color.z_mgr_color_background, panel);
        int off = Utils.getColor(R.color.mgr_red_light, panel);
        assertEquals(on, ringColor(panel, "Emma"));
        SwitchButton sw = panel.findViewById(R.id.btn_parent_net_toggler);
        assertTrue(sw.isChecked());
        sw.performClick();
        // Answering No leaves the switch checked.
        Host.click(panel, "No");
        assertTrue(sw.isChecked());
        sw.performClick();
        Host.waitForText(panel, "Do you want to turn off all profiles' internet access?");
        Host.click(panel, "Yes");
        Host.waitForText(panel, "Successfully turned off all profiles' internet access");
        // The colour changes only after the server has answered, hence a wait rather than an
        // assert.
        Host.waitFor(() -> ringColor(panel, "Emma") == off);
        assertFalse(sw.isChecked());
        sw.performClick();
        Host.click(panel, "Yes");
        Host.waitForText(panel, "Successfully turned on all profiles' internet access");
        Host.waitFor(() -> ringColor(panel, "Emma") == on);
    }

    @Test
    public void allProfilesSwitchGoesBackWhenTheServerCannotBeReached() {
        server.setPlan("premium");
        Activity panel = openPanel();
        SwitchButton sw = panel.findViewById(R.id.btn_parent_net_toggler);
        // Stopped before the click, so the turn-off request fails and the switch must flip back to
        // checked.
        server.stop();
        sw.performClick();
        Host.click(panel, "Yes");
        Host.waitFor(sw::isChecked);
    }

    @Test
    public void unpaidAccountMeetsTheFreemiumNoteAndTheSwitchGoesBack() {
        Activity panel = openPanel();
        SwitchButton sw = panel.findViewById(R.id.btn_parent_net_toggler);
        sw.performClick();
        // On the default unpaid account, the switch starts the freemium note, naming the feature
        // in its extra, and stays on.
        Intent note = Host.nextIntent();
        assertEquals(ZSafernetFreemiumNoteActivity.class.getName(), note.getComponent().getClassName());
        assertEquals("All Profiles' Internet On/Off", note.getStringExtra("feature"));
        assertTrue(sw.isChecked());
    }

    @Test
    public void memberPanelSwitchesProfilesAndTabsAndOpensTheEditor() {
        Activity panel = openPanel();
        row(panel, "Emma").performClick();
        Activity member = Host.next();
        TextView name = member.findViewById(R.id.txt_profile_name);
        ViewPager pages = member.findViewById(R.id.vp_item_details);
        assertEquals("Emma", name.getText().toString());
        // Page indices: 0 is the first page, 1 is Control, 2 is the tab a blocked-access
        // notification opens, and 3 is Activity.
        assertEquals(0, pages.getCurrentItem());
        Host.click(member, "Activity");
        assertEquals(3, pages.getCurrentItem());
        // Clear All is an Activity-page menu item; the asserts below check that it goes away on
        // the other tabs.
        Host.waitFor(() -> Host.texts(member).contains("Clear All"));
        Host.clickMenu(member, "Clear All");
        Host.waitForText(member, "Are you sure you want to clear all data?");
        Host.click(member, "No");
        Host.click(member, "Monitor");
        assertFalse(Host.texts(member).contains("Clear All"));
        Host.click(member, "Control");
        assertEquals(1, pages.getCurrentItem());
        assertFalse(Host.texts(member).contains("Clear All"));

        // The profile header opens a strip of profiles in the member panel. Picking another one
        // keeps the current tab, page 1.
        member.findViewById(R.id.wr_profile_click_handler).performClick();
        Host.waitFor(() -> Host.texts(member.findViewById(R.id.lv_profiles)).contains("Noah"));
        row(member, "Noah").performClick();
        assertEquals("Noah", name.getText().toString());
        assertEquals(1, pages.getCurrentItem());

        // The editor opens filled in with the member shown at that moment.
        member.findViewById(R.id.add_profile).performClick();
        Activity editor = Host.next();
        assertEquals("Noah", ((TextView) editor.findViewById(R.id.mgr_edt_name)).getText().toString());
    }

    @Test
    public void notificationOpensTheMemberPanelOnItsTab() {
        openPanel();
        // openPanel comes first so a login is stored. The launcher intent with notification extras
        // then starts the parent panel (skipped here) and after it the member panel.
        Host.launch(launcherIntent().putExtra("type", "blocked-access").putExtra("profile-id", "103"));
        Host.next();
        Activity member = Host.next();
        assertEquals("Noah", ((TextView) member.findViewById(R.id.txt_profile_name)).getText().toString());
        assertEquals(2, ((ViewPager) member.findViewById(R.id.vp_item_details)).getCurrentItem());
    }
}
