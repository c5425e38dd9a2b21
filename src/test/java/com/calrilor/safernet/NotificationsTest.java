/*
 * Checks the parent's notifications reached from the profile chooser's menu, with the test
 * server's notifications array as the data. The tests cover the count badge on the menu icon, the
 * date-grouped rows, the panel and tab a row opens, swipe-to-delete, Clear All with its question,
 * and pull-to-refresh. The badge is read by drawing its layer onto a Canvas that records text
 * instead of painting. loggedIn is also used by MdmCtrlTest to reach the chooser.
 */
package com.calrilor.safernet;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;

import com.calrilor.safernet.tools.Space;
import com.calrilor.safernet.tools.Utils;
import com.daimajia.swipe.SwipeLayout;

import androidx.test.platform.app.InstrumentationRegistry;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

/** The parent's notifications, from the profile chooser's menu. */
@RunWith(RobolectricTestRunner.class)
public class NotificationsTest extends AppTestBase {

    static Activity loggedIn() {
        Activity activity = logIn();
        // The location service question comes after login, and answering No leaves the chooser
        // ready.
        Host.waitForText(activity, "SaferNet Location Service");
        Host.click(activity, "No"); // the location permission question
        return activity;
    }

    /** The notification list, opened from the chooser's menu, with its rows loaded. */
    private static Activity openList(Activity chooser) {
        Host.clickMenu(chooser, "Notifications");
        Activity list = Host.next();
        // Waiting for a known row means the list has loaded.
        Host.waitForText(list, "Noah tried to open fortnite.com");
        return list;
    }

    private static MenuItem badgeItem(Activity chooser) {
        return ((Toolbar) chooser.findViewById(R.id.toolbar)).getMenu().findItem(R.id.ic_notif_cnt);
    }

    /** The texts the badge layer of the menu's notification icon draws. */
    private static List<String> badge(MenuItem item) {
        List<String> drawn = new ArrayList<>();
        // The layer is given a 96 by 96 area and drawn onto a Canvas whose drawText only records.
        // A count of 2 yields the list ["2"].
        Drawable layer = ((LayerDrawable) item.getIcon()).findDrawableByLayerId(R.id.ic_ntf_count);
        layer.setBounds(0, 0, 96, 96);
        layer.draw(new Canvas() {
            @Override
            public void drawText(String text, float x, float y, Paint paint) {
                drawn.add(text);
            }
        });
        return drawn;
    }

    private static SwipeLayout row(Activity list, String text) {
        // Climbs from the text to the enclosing SwipeLayout, the row that can be swiped open.
        View v = Host.find(list.getWindow().getDecorView(), text);
        while (!(v instanceof SwipeLayout)) v = (View) v.getParent();
        return (SwipeLayout) v;
    }

    @Test
    public void badgeCountsThemAndEachOpensItsMemberOnTheTabItsTitleAsksFor() {
        Space.storage.saveData(RuntimeEnvironment.getApplication(), Utils.NOTIF_CNT_NM, 2); // as two pushed ones count
        Activity chooser = loggedIn();
        Host.waitFor(() -> badgeItem(chooser).isVisible());
        // The stored count of 2 is what the badge draws.
        assertEquals(List.of("2"), badge(badgeItem(chooser)));

        Activity list = openList(chooser);
        List<String> texts = Host.texts(list);
        // Rows are grouped under date headers and show their time. Any expected text that is
        // missing fails with the full list of texts.
        for (String t : new String[]{"Jan 14, 2025", "Jan 13, 2025", "January 14, 11:12 AM", "Off time started", "School nights began on Emma's Galaxy"}) {
            if (!texts.contains(t)) throw new AssertionError(t + " not in " + texts);
        }

        Host.click(list, "Noah tried to open fortnite.com");
        Activity panel = Host.next();
        Host.waitForText(panel, "Noah");
        assertEquals(2, ((ViewPager) panel.findViewById(R.id.vp_item_details)).getCurrentItem()); // Protect, for "Blocked Access"
        // The list stays beneath the panel it started, so the next row is tapped there.
        Host.click(list, "Off time started");
        panel = Host.next();
        Host.waitForText(panel, "Emma");
        assertEquals(1, ((ViewPager) panel.findViewById(R.id.vp_item_details)).getCurrentItem()); // Control

        InstrumentationRegistry.getInstrumentation().callActivityOnPause(chooser);
        InstrumentationRegistry.getInstrumentation().callActivityOnResume(chooser); // back on the chooser
        // Pausing and resuming the chooser makes it read the count again. After the list has been
        // seen, the badge item is hidden.
        Host.waitFor(() -> !badgeItem(chooser).isVisible());
    }

    @Test
    public void swipedRowIsDeletedAndClearAllAsksFirst() {
        Activity chooser = loggedIn();
        Activity list = openList(chooser);
        // each avatar that comes in binds the rows again, which closes an open row
        for (String text : new String[]{"Noah tried to open fortnite.com", "Emma tried to open roblox.com", "School nights began on Emma's Galaxy"}) {
            ImageView avatar = row(list, text).findViewById(android.R.id.icon);
            // Waits until each row's avatar has loaded, so no later rebind closes the swiped row.
            Host.waitFor(() -> avatar.getDrawable() != null);
        }

        SwipeLayout row = row(list, "Noah tried to open fortnite.com");
        // Dragging left by half the row's width opens it, and the row is then checked until its
        // status is Open.
        Host.drag(row, -row.getWidth() / 2f, 0);
        Host.frames(list, () -> row.getOpenStatus() == SwipeLayout.Status.Open);
        row.findViewById(R.id.btn_del).performClick();
        Host.frames(list, () -> !Host.texts(list).contains("Noah tried to open fortnite.com"));
        // A fresh list instance loads from the server, so the missing row proves the deletion was
        // saved there. It is finished before the first list is used again.
        Activity again = Host.launch(ZSafernetNotificationsActivity.class, new Intent(chooser, ZSafernetNotificationsActivity.class));
        Host.waitForText(again, "Emma tried to open roblox.com");
        assertFalse(Host.texts(again).contains("Noah tried to open fortnite.com"));
        again.finish();

        Host.clickMenu(list, "Clear All");
        // No keeps the rows, and Yes empties the list and shows the empty text. On an empty list,
        // Clear All only shows that text as a toast.
        Host.click(list, "No");
        Host.waitForText(list, "Emma tried to open roblox.com");
        Host.clickMenu(list, "Clear All");
        Host.click(list, "Yes");
        Host.waitForText(list, "You have no notifications");
        assertFalse(Host.texts(list).contains("Emma tried to open roblox.com"));
        Host.clickMenu(list, "Clear All");
        assertEquals("You have no notifications", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void pullingDownLoadsTheListAgain() {
        Activity chooser = loggedIn();
        Activity list = openList(chooser);
        server.db().getAsJsonArray("notifications").remove(1); // Noah's, gone on the server
        // Dragging the refresher down 400 pixels triggers the reload.
        Host.drag(list.findViewById(R.id.refresher), 0, 400);
        Host.waitFor(() -> !Host.texts(list).contains("Noah tried to open fortnite.com"));
        List<String> texts = Host.texts(list);
        // Emma's row appears exactly once, so the reload replaces the rows instead of adding to
        // them, and the list is not shown as empty.
        assertEquals(1, texts.stream().filter("Emma tried to open roblox.com"::equals).count());
        assertFalse(texts.contains("You have no notifications"));
    }
}
