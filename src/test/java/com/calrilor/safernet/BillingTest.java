/*
 * Robolectric tests of the billing screen reached from the chooser's menu, each with the ApiServer
 * set to a plan before the screen loads. The server's default plan leads to the unpaid path, with
 * the freemium note and browser upgrade links. The premium plan leads to adding a device on the
 * change-package screen with live price updates, and the family plan to cancelling and then seeing
 * only re-subscribe.
 */
package com.calrilor.safernet;

import android.app.Activity;
import android.content.Intent;
import android.support.v4.content.ContextCompat;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.CheckBox;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.util.Locale;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

/** Billing, change package and the freemium gate (on billing's Add Devices). */
@RunWith(RobolectricTestRunner.class)
public class BillingTest extends AppTestBase {

    /**
     * The billing address appearing marks the billing data as loaded.
     */
    private static Activity billing() {
        Activity chooser = NotificationsTest.loggedIn();
        Host.clickMenu(chooser, "Billing Information");
        Activity billing = Host.next();
        Host.waitForText(billing, "12 Elm Street");
        return billing;
    }

    /** The page the app opened in the browser. */
    private static String browsed() {
        // A one-element array lets the polling lambda store the intent it finds, since a lambda
        // can only capture effectively final locals.
        Intent[] intent = new Intent[1];
        Host.waitFor(() -> (intent[0] = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null);
        // Browser links are checked as ACTION_VIEW intents, and the page address is their data.
        assertEquals(Intent.ACTION_VIEW, intent[0].getAction());
        return intent[0].getDataString();
    }

    @Test
    public void unpaidAccountSeesNoPaymentAndMeetsTheFreemiumNoteOnAddDevices() {
        Activity billing = billing();
        // Masked digits with no ending, a blank expiry and a zero amount are what this unpaid
        // account shows.
        Host.assertShown(billing, "**** **** **** ", "~ / ~", "US", "Springfield", "IL", "62701", "2 of 3", "active", "$0.00");

        // With nothing paid, cancelling only raises a toast and billing stays open for the next
        // steps.
        Host.click(billing, "Cancel Subscription");
        Host.click(billing, "Yes");
        Host.waitFor(() -> "There is no paid subscription to cancel".equals(ShadowToast.getTextOfLatestToast()));

        Host.click(billing, "Add Devices");
        Activity note = Host.next();
        assertEquals(ZSafernetFreemiumNoteActivity.class, note.getClass());
        WebView page = note.findViewById(R.id.webView);
        Host.waitFor(() -> "file:///android_asset/freemium-note.html".equals(shadowOf(page).getLastLoadedUrl()));
        // The page's JavaScript binding reports which feature led to the note.
        assertEquals("Add Device(s)", ((ZSafernetFreemiumNoteActivity.WebAppInterface) shadowOf(page).getJavascriptInterface("binding")).getFeature());
        Host.click(note, "Try now");
        assertEquals(server.origin() + "/billing/upgrade", browsed());

        // On an unpaid account Change Package also opens the upgrade page, then closes billing.
        Host.click(billing, "Change Package");
        assertEquals(server.origin() + "/billing/upgrade", browsed());
        Host.waitFor(billing::isFinishing);
    }

    /** What the shown "Pay today" row of the change-package screen reads. */
    private static String payToday(Activity change) {
        // The label's parent row holds the amount view, so the amount read is the one next to the
        // visible label.
        View row = (View) Host.find(change.getWindow().getDecorView(), "Pay today").getParent();
        return ((TextView) row.findViewById(R.id.o_txt_today_pay)).getText().toString();
    }

    @Test
    public void paidAccountAddsADeviceOnTheChangePackageScreen() {
        server.setPlan("premium");
        Activity billing = billing();
        // The expected dates are today and 30 days on, in the screen's medium pattern and the
        // default locale.
        DateTimeFormatter medium = DateTimeFormatter.ofPattern("MMM dd, yyyy", Locale.getDefault());
        Host.assertShown(billing, "**** **** **** 4242", "12 / " + (LocalDate.now().getYear() + 3), "2 of 10", "$12.99",
                LocalDate.now().plusDays(30).format(medium), LocalDate.now().format(medium), "paid");

        Host.click(billing, "Add Devices");
        Activity change = Host.next();
        assertEquals(ZSafernetChangePackageActivity.class, change.getClass());
        Host.waitForText(change, "Your current package");
        Host.assertShown(change, "3 Device Included", "$ 4.99", "5 Device Included", "$ 7.99", "10 Device Included", "$ 12.99",
                "Add $1.99 for each device added to my package", "$ 12.99 Package");
        // No device added yet, so nothing is due today.
        assertEquals("$ 0.00", payToday(change));

        // Each + adds one device at $1.99: $12.99 + $1.99 = $14.98 in total and $1.99 due today; -
        // takes both back.
        Host.click(change, "+");
        Host.waitForText(change, "$ 14.98");
        assertEquals("$ 1.99", payToday(change));
        Host.click(change, "-");
        Host.waitFor(() -> !Host.texts(change).contains("$ 14.98"));
        assertEquals("$ 0.00", payToday(change));
        Host.click(change, "+");
        Host.waitForText(change, "$ 14.98");
        Host.clickItem(change, "10 Device Included"); // the selected plan keeps its count
        // 11 is the plan's 10 devices plus the one added.
        Host.assertShown(change, "11", "$ 1.99");
        String agree = "I agree to the terms of service and authorize charging my card ending in 4242.";
        CheckBox terms = (CheckBox) Host.find(change.getWindow().getDecorView(), agree);
        Host.click(change, "Save");
        // Save with the terms unticked turns the agreement text red.
        assertEquals(ContextCompat.getColor(change, R.color.mgr_red_2), terms.getCurrentTextColor());
        Host.click(change, agree);
        Host.click(change, "Save");
        Host.waitForText(change, "Your SaferNet subscription has been updated successfully.");
        // After the result, billing must show 11 devices, the new price and one billing history
        // row.
        Host.returnResult(billing, change);
        Host.waitForText(billing, "2 of 11");
        Host.assertShown(billing, "$14.98");
        Host.waitWhileBusy();
        assertEquals(1, ((ViewGroup) billing.findViewById(R.id.wr_bill_his)).getChildCount());
    }

    @Test
    public void cancelledSubscriptionOffersOnlyReSubscribe() {
        server.setPlan("family");
        Activity billing = billing();
        Host.click(billing, "Cancel Subscription");
        Host.click(billing, "Yes");
        // Cancelling a paid plan confirms with a message and closes billing.
        Host.waitForText(billing, "Your SaferNet subscription has been successfully cancelled.");
        Host.waitFor(billing::isFinishing);

        Activity again = Host.launch(ZSafernetMgrBillingInfoActivity.class, billing.getIntent());
        Host.waitForText(again, "canceled");
        // A cancelled plan hides Change Package, and Re-subscribe opens the same upgrade page.
        assertFalse(Host.texts(again).contains("Change Package"));
        Host.click(again, "Re-subscribe");
        assertEquals(server.origin() + "/billing/upgrade", browsed());
    }
}
