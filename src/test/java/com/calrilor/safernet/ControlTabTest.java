/*
 * Robolectric tests drive the member panel's Control tab through the Host helper against a fake
 * server. They check that each setting made in the UI reaches the server and shows again after a
 * reload or a fresh launch. Each test starts from control(), which sets a paid plan and waits
 * until the tab's usage limit is drawn. The private helpers find views by their visible text, then
 * walk up the parents to the row, card or page that owns a given id. Several tests hold the server
 * object's lock so that their taps come before the server's answers.
 */
package com.calrilor.safernet;

import android.app.Activity;
import android.app.admin.DevicePolicyManager;
import android.content.Intent;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;
import android.widget.TextView;

import com.calrilor.safernet.ui.comp.TimePickerWheelView;
import com.calrilor.safernet.ui.comp.UIRecyclerListView;
import com.kyleduo.switchbutton.SwitchButton;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.Arrays;
import java.util.stream.Collectors;

import static com.calrilor.safernet.MonitorTabTest.openPanel;
import static com.calrilor.safernet.MonitorTabTest.tap;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The member panel's Control tab (AccountFragment). */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h1000dp")
public class ControlTabTest extends AppTestBase {

    /** Emma's Control tab on a paid account. */
    private Activity control() {
        // The plan is set before the panel opens, so the tab loads with the paid plan in place.
        server.setPlan("premium");
        Activity panel = openPanel(0);
        Host.click(panel, "Control");
        // Waiting for the limit text means the profile's data has arrived, so callers can act on
        // loaded controls.
        Host.waitForText(panel, "Current limit: 3 Hour(s)");
        return panel;
    }

    /** Loads Emma's profile again from the server (through Noah's). */
    private static void reload(Activity panel) {
        // The reload goes through another member and back, so the tab is rebuilt from the server's
        // data rather than from what is already on screen.
        MonitorTabTest.reload(panel, "Noah", "Teen (13-15)");
    }

    /** Turns a time wheel by that many rows (a negative count turns it back). */
    private static void turn(View wheel, int rows) {
        // The row height scales with the screen's scaledDensity; at a scaledDensity of 1 a row is
        // 18 * 1 * 2.2 = 39.6 px.
        float row = 18 * wheel.getResources().getDisplayMetrics().scaledDensity * 2.2f;
        // A positive row count drags upward (negative dy), and the drag is 10% longer than the
        // rows themselves; turn(wheel, -2) at density 1 drags down by 2 * 39.6 * 1.1 = 87.12 px.
        Host.drag(wheel, 0, -rows * row * 1.1f);
        // The condition holds at once, so this call only gives Host.waitFor its pass before the
        // first check.
        Host.waitFor(() -> true);
    }

    @Test
    public void aDailyLimitSetIsTheLimitStoredAndShown() {
        Activity panel = control();
        Host.click(panel, "Daily Usage Time");
        Host.waitForText(panel, "current limit: 3 Hour(s)");
        // Two rows back from 3 hours leaves 1 hour, and one minute row forward gives 30 minutes,
        // as the next check on "1 Hour(s), 30 Minute(s)" shows.
        turn(panel.findViewById(R.id.hour), -2);
        turn(panel.findViewById(R.id.minute), 1);
        Host.click(panel, "Save");
        Host.waitForText(panel, "Current limit: 1 Hour(s), 30 Minute(s)");

        reload(panel);
        Host.waitForText(panel, "Current limit: 1 Hour(s), 30 Minute(s)");
        Host.click(panel, "Daily Usage Time");
        // The wheel reopened after a reload must read the stored value, not the one left over from
        // the earlier edit.
        assertEquals("01:30", ((TimePickerWheelView) panel.findViewById(R.id.time_picker)).getTime());
        // Turning the no-limit switch on and saving stores an unlimited limit instead of the
        // wheel's time.
        tap(panel.findViewById(R.id.sb_no_limit));
        Host.click(panel, "Save");
        Host.waitForText(panel, "Current limit: Unlimited");

        reload(panel);
        Host.waitForText(panel, "Current limit: Unlimited");
        Host.click(panel, "Daily Usage Time");
        // The lowercase label in the editor still shows 1:30 after Unlimited is saved and
        // reloaded, so the last timed limit is kept next to the unlimited one.
        Host.waitForText(panel, "current limit: 1 Hour(s), 30 Minute(s)");
    }

    @Test
    public void internetTimezoneAndFilterLevelReachTheServer() {
        Activity panel = control();
        SwitchButton inet = panel.findViewById(R.id.sb_inet_toggler);
        // Internet starts on, so the single tap turns it off, which the reload checks at the end.
        assertTrue(inet.isChecked());
        tap(inet);
        Host.waitForText(panel, "Profile configuration has been updated successfully.");

        Host.click(panel, "Timezone");
        Host.waitForText(panel, "(UTC+01:00) Europe/Paris");
        Host.clickItem(panel, "(UTC+01:00) Europe/Paris");
        Host.waitFor(() -> ((TextView) panel.findViewById(R.id.txt_timezone)).getText().toString().contains("Paris"));

        Host.click(panel, "Filter Level");
        Host.clickItem(panel, "Pre-teen (11-12)");
        Host.waitForText(panel, "Pre-teen (11-12)");

        Host.click(panel, "Customize");
        Host.waitForText(panel, "Customize Age Filter");
        Host.waitForText(panel, "Games");
        Host.clickItem(panel, "Games");
        Host.click(panel, "Save");
        // Changing one category of the chosen level marks the level text as customized.
        Host.waitForText(panel, "Pre-teen (11-12)/ Customized");

        reload(panel);
        Host.waitForText(panel, "Pre-teen (11-12)/ Customized");
        Host.waitForText(panel, "(UTC+01:00) Europe/Paris");
        // The switch is read from a fresh lookup because the reload may have redrawn the views.
        assertFalse(((SwitchButton) panel.findViewById(R.id.sb_inet_toggler)).isChecked());
        Host.click(panel, "Customize");
        Host.waitForText(panel, "Customize Age Filter");
        Host.waitForText(panel, "Games");
        View games = Host.find(panel.getWindow().getDecorView(), "Games");
        // the row shows Games blocked now
        assertTrue(((View) games.getParent()).findViewById(android.R.id.icon1).isShown());
    }

    /** The off-time schedule card with that name, swiping the row of cards to it. */
    private static View schedule(Activity panel, String name) {
        // The cards sit in a horizontal row, so a card may be off screen until the list is swiped.
        View list = panel.findViewById(R.id.lv_offtime_schedules);
        Host.waitForText(panel, "Dinner");
        // At most three swipes of half the list width each; the loop stops early once the name is
        // found.
        for (int i = 0; i < 3 && Host.find(list, name) == null; i++) {
            Host.drag(list, -list.getWidth() / 2f, 0);
            Host.waitFor(() -> true);
        }
        View v = Host.find(list, name);
        // The error lists every text in the list so a failing run shows which cards were there.
        if (v == null) throw new AssertionError("no schedule '" + name + "' in " + Host.texts(list));
        while (v.findViewById(R.id.sb_daily_limit_toggler) == null) v = (View) v.getParent();
        return v;
    }

    /** The open schedule editor. */
    private static View editor(Activity panel) {
        // The editor is taken as the parent of its "Off Time Schedule" title, which keeps lookups
        // inside the open editor.
        return (View) Host.find(panel.getWindow().getDecorView(), "Off Time Schedule").getParent();
    }

    /** Types the name in the open schedule editor. */
    private static void name(Activity panel, String name) {
        ((TextView) editor(panel).findViewById(android.R.id.title)).setText(name);
    }

    @Test
    public void offTimeSchedulesAreToggledAddedEditedAndDeleted() {
        Activity panel = control();
        Host.waitForText(panel, "Dinner");
        SwitchButton dinner = schedule(panel, "Dinner").findViewById(R.id.sb_daily_limit_toggler);
        assertFalse(dinner.isChecked());
        tap(dinner);
        Host.waitForText(panel, "Profile configuration has been updated successfully.");

        // a day turned off in the editor and then cancelled stays on
        tap(schedule(panel, "Dinner").findViewById(R.id.clicker_daily_schedule));
        // A drag of zero length acts as a touch, which toggles Friday without any swipe.
        Host.drag(editor(panel).findViewById(R.id.btn_fri), 0, 0);
        Host.click(panel, "Cancel");
        Host.waitFor(() -> !Host.texts(panel).contains("Off Time Schedule"));
        tap(schedule(panel, "Dinner").findViewById(R.id.clicker_daily_schedule));
        // Friday is still selected after Cancel, so the cancelled toggle was never stored.
        assertTrue(editor(panel).findViewById(R.id.btn_fri).isSelected());
        Host.click(panel, "Cancel");
        Host.waitFor(() -> !Host.texts(panel).contains("Off Time Schedule"));

        Host.click(panel, "Add");
        Host.click(panel, "Save");
        // Save with an empty name is refused with a toast and adds nothing.
        assertEquals("Please enter Schedule Name!", ShadowToast.getTextOfLatestToast());
        name(panel, "Homework");
        Host.click(panel, "Save");
        schedule(panel, "Homework");

        tap(schedule(panel, "Homework").findViewById(R.id.clicker_daily_schedule));
        name(panel, "Study");
        Host.drag(editor(panel).findViewById(R.id.btn_fri), 0, 0); // a touch: Friday off
        Host.click(panel, "Save");
        Host.waitForText(panel, "Study");

        reload(panel);
        assertTrue(((SwitchButton) schedule(panel, "Dinner").findViewById(R.id.sb_daily_limit_toggler)).isChecked());
        // The card shows 11:00 PM to 06:00 AM on Monday to Thursday, so the edit that turned
        // Friday off was stored along with the new name.
        assertTrue(Host.texts(schedule(panel, "Study")).containsAll(Arrays.asList("11:00 PM", "06:00 AM", "Mo,Tu,We,Th")));

        tap(schedule(panel, "Study").findViewById(R.id.clicker_daily_schedule));
        Host.click(panel, "Delete");
        Host.waitFor(() -> !Host.texts(panel).contains("Study"));
        reload(panel);
        Host.waitForText(panel, "Dinner");
        // After Study is deleted and the data reloaded, two schedules are left.
        assertEquals(2, ((UIRecyclerListView) panel.findViewById(R.id.lv_offtime_schedules)).getAdapter().getItemCount());

        // the first of three rows deleted, the list shows the two left
        Host.click(panel, "Add");
        name(panel, "Homework");
        Host.click(panel, "Save");
        schedule(panel, "Homework");
        tap(schedule(panel, "School nights").findViewById(R.id.clicker_daily_schedule));
        Host.click(panel, "Delete");
        Host.waitFor(() -> !Host.texts(panel).contains("School nights"));
        // Only the two names of interest are kept from the list's texts, and their order must be
        // Dinner then Homework.
        assertEquals(Arrays.asList("Dinner", "Homework"), Host.texts(panel.findViewById(R.id.lv_offtime_schedules)).stream()
                .filter(t -> t.equals("Dinner") || t.equals("Homework")).collect(Collectors.toList()));
    }

    @Test
    public void changesTheServerRefusesAreNotShownAsSaved() {
        // The profile is taken off the server's data after the tab has loaded, so the UI still
        // holds it.
        Activity panel = control();
        Host.waitForText(panel, "Dinner");
        // Emma is removed on another device meanwhile
        server.db().getAsJsonArray("profiles").remove(ChildDeviceTest.serverProfile(server, "Emma"));

        Host.click(panel, "Filter Level");
        Host.clickItem(panel, "Pre-teen (11-12)");
        Host.waitFor(() -> "Profile not found".equals(ShadowToast.getTextOfLatestToast()));
        // The refused level change leaves the level text at its old value instead of the one just
        // picked.
        assertEquals("Child (8-10)/ Customized", ((TextView) panel.findViewById(R.id.txt_filter_level)).getText().toString());

        // The toast is reset so the next wait sees only the delete's own refusal.
        ShadowToast.reset();
        tap(schedule(panel, "Dinner").findViewById(R.id.clicker_daily_schedule));
        Host.click(panel, "Delete");
        Host.waitFor(() -> "Profile not found".equals(ShadowToast.getTextOfLatestToast()));
        // The card is still found, so the refused delete did not remove it on screen.
        schedule(panel, "Dinner");
        assertFalse(Host.texts(panel).contains("Profile configuration has been updated successfully."));
    }

    @Test
    public void changesMadeJustBeforeAnotherMemberIsPickedStayWithTheirMember() {
        Activity panel = control();
        tap(schedule(panel, "Dinner").findViewById(R.id.clicker_daily_schedule));
        // Holding the server's lock makes the switch to the other member happen before the
        // delete's answer arrives.
        synchronized (server) { // the server answers the delete only once Noah is picked
            Host.click(panel, "Delete");
            tap(panel.findViewById(R.id.wr_profile_click_handler));
            Host.waitForText(panel, "Noah");
            Host.click(panel, "Noah");
        }
        Host.waitForText(panel, "Bedtime");
        // The delete went to the profile it was made on, not to the member picked meanwhile.
        assertFalse(ChildDeviceTest.serverProfile(server, "Emma").get("schedules").toString().contains("Dinner"));

        // Noah's new level, answered only once Emma is picked again, is not drawn as hers
        Host.waitForText(panel, "Teen (13-15)");
        synchronized (server) {
            Host.click(panel, "Filter Level");
            Host.clickItem(panel, "Pre-teen (11-12)");
            Host.click(panel, "Emma"); // the member list stays open
        }
        // The wait ends once the server's record for the other member holds roleId 3, so the level
        // change was stored for the member it was made on.
        Host.waitFor(() -> "3".equals(ChildDeviceTest.serverProfile(server, "Noah").get("roleId").getAsString()));
        Host.waitForText(panel, "Current limit: 3 Hour(s)");
        Host.waitFor(() -> true);
        // The late answer does not change the level text of the member now shown.
        assertEquals("Child (8-10)/ Customized", ((TextView) panel.findViewById(R.id.txt_filter_level)).getText().toString());
    }

    /** The page of the websites dialog (its allowed or blocked tab) that lists the domain. */
    private static View domains(Activity panel, String domain) {
        View v = Host.find(panel.getWindow().getDecorView(), domain);
        while (v.findViewById(R.id.txt_domain) == null) v = (View) v.getParent();
        return v;
    }

    /** Adds the domain on that page of the websites dialog. */
    private static void add(View page, String domain) {
        ((TextView) page.findViewById(R.id.txt_domain)).setText(domain);
        // The page's button1 sends the typed domain; the wait below holds until the page's list
        // shows it.
        tap(page.findViewById(android.R.id.button1));
        Host.waitFor(() -> Host.find(page.findViewById(android.R.id.list), domain) != null);
    }

    /** Removes the domain from that page of the websites dialog. */
    private static void remove(View page, String domain) {
        View row = Host.find(page, domain);
        while (row.findViewById(R.id.wr_item_click_handler) == null) row = (View) row.getParent();
        tap(row.findViewById(R.id.wr_item_click_handler));
        Host.waitFor(() -> Host.find(page, domain) == null);
    }

    @Test
    public void appsNotificationsAndWebsitesReachTheServer() {
        Activity panel = control();
        Host.waitForText(panel, "TikTok");
        Host.waitForText(panel, "Social Networks");

        Host.click(panel, "Allowed/Blocked Apps");
        Host.waitForText(panel, "Minecraft");
        Host.clickItem(panel, "Minecraft");
        Host.click(panel, "Save");
        // The apps line lists the allowed apps in order, with the new one added last.
        Host.waitForText(panel, "TikTok, Minecraft");

        synchronized (server) {
            // while the list still loads, the top switch and Save take the tap and send nothing
            Host.click(panel, "Notifications");
            Host.waitForText(panel, "Receive notifications");
            tap(panel.findViewById(R.id.sb_receive_notifications));
            Host.click(panel, "Save");
        }
        // The loader is hidden once the notification settings have loaded; only after that do taps
        // count.
        Host.waitFor(() -> panel.findViewById(R.id.wr_loader).getVisibility() == View.GONE);
        // Because the tap made during loading sent nothing, this one tap turns notifications off.
        tap(panel.findViewById(R.id.sb_receive_notifications));
        Host.click(panel, "Save");
        Host.waitForText(panel, "Notifications off");

        Host.click(panel, "Allowed/Blocked Websites");
        Host.waitForText(panel, "khanacademy.org");
        View allowed = domains(panel, "khanacademy.org");
        TextView field = allowed.findViewById(R.id.txt_domain);
        field.setText("no spaces allowed.x");
        tap(allowed.findViewById(android.R.id.button1));
        // String.valueOf turns a missing toast into the text "null", so the check does not fail on
        // null before a toast appears.
        Host.waitFor(() -> String.valueOf(ShadowToast.getTextOfLatestToast()).contains("Enter a valid domain"));
        // a refused domain stays in the field, which takes a correction
        assertTrue(field.isEnabled());
        assertEquals("no spaces allowed.x", field.getText().toString());
        add(allowed, "wikipedia.org");
        remove(allowed, "khanacademy.org");
        Host.click(panel, "Blocked");
        View blocked = domains(panel, "roblox.com");
        add(blocked, "tiktok.com");
        remove(blocked, "roblox.com");

        // the member panel opened again loads everything anew
        Activity again = Host.launch(SafernetMgrParentControlMemberPanelActivityV1.class, panel.getIntent());
        Host.click(again, "Control");
        Host.waitForText(again, "TikTok, Minecraft");
        Host.waitForText(again, "Notifications off");
        Host.click(again, "Allowed/Blocked Websites");
        Host.waitForText(again, "wikipedia.org");
        Host.waitForText(again, "tiktok.com");
        // The removed domains are gone from both pages after the fresh load.
        assertFalse(Host.texts(again).contains("khanacademy.org"));
        assertFalse(Host.texts(again).contains("roblox.com"));

        // picking Noah, the dialog lists his domains, no longer Emma's
        again.onBackPressed();
        // Back closes the websites dialog before the member picker is opened.
        tap(again.findViewById(R.id.wr_profile_click_handler));
        Host.waitForText(again, "Noah");
        Host.click(again, "Noah");
        // The other member's page shows zero blocked sites, so the domains added before went only
        // to the first member.
        Host.waitForText(again, "Blocked websites: 0");
        Host.click(again, "Allowed/Blocked Websites");
        Host.waitForText(again, "wikipedia.org");
        assertFalse(Host.texts(again).contains("tiktok.com"));
        // on this second show the Add button still sends the domain
        add(domains(again, "wikipedia.org"), "scratch.mit.edu");
        // The server record of the member now picked holds the new domain.
        assertTrue(ChildDeviceTest.serverProfile(server, "Noah").get("sites").toString().contains("scratch.mit.edu"));
    }

    @Test
    public void notificationsAndCustomizeTappedBeforeTheDataWaitForIt() {
        server.setPlan("premium");
        Activity panel = openPanel(0);
        synchronized (server) { // the server answers nothing meanwhile
            Host.click(panel, "Control");
            // The notification settings are tapped while the server is held, so the tab's data has
            // not arrived.
            tap(panel.findViewById(R.id.clicker_notification_config));
        }
        assertEquals("Waiting for data...", ShadowToast.getTextOfLatestToast());
        // Once the lock is released, the data loads and the tab fills in as usual.
        Host.waitForText(panel, "Current limit: 3 Hour(s)");
        Host.waitForText(panel, "Social Networks");

        // Noah picked, and Customize tapped before his data has come
        tap(panel.findViewById(R.id.wr_profile_click_handler));
        Host.waitForText(panel, "Noah");
        synchronized (server) {
            Host.click(panel, "Noah");
            tap(panel.findViewById(R.id.btn_filter_customize));
            // The main looper runs its tasks due within the next 300 ms while the server is still
            // held.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
        }
        // The Customize tap gets its own waiting toast while the other member's data is still
        // loading.
        assertEquals("Waiting for data loading ...", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void appControlOpensItsDialog() {
        // the app runs on Emma's phone, which has an id (ANDROID_ID) as every real device has
        Settings.Secure.putString(RuntimeEnvironment.getApplication().getContentResolver(), Settings.Secure.ANDROID_ID, "e7a1c2d3f4b50601");
        Activity panel = control();
        Host.click(panel, "Device App Control");
        // The dialog opens with its administrator switch, which the next tap turns on.
        Host.waitForText(panel, "Device administrator");
        // the administrator switch turned on asks the system to make the app a device admin
        tap(panel.findViewById(R.id.sb_mdm_admin));
        Intent asked = Host.nextIntent();
        // A missing intent is compared as null, so the check fails with a message instead of
        // throwing.
        assertEquals(DevicePolicyManager.ACTION_ADD_DEVICE_ADMIN, asked == null ? null : asked.getAction());
    }
}
