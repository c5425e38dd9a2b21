/*
 * Robolectric tests that log in, open a screen from the profile chooser's menu and drive it
 * against the ApiServer the base class starts. The account test checks email validation, name and
 * phone edits that survive a relaunch, and that the edit buttons stay inert when loading fails.
 * The password test walks through the validation errors one at a time, and the legal and help
 * tests check which pages their WebViews load and both results of the update check.
 */
package com.calrilor.safernet;

import android.app.Activity;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.webkit.WebView;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;


import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

/** My account, legal information and help: the profile chooser's menu screens. */
@RunWith(RobolectricTestRunner.class)
public class AccountTest extends AppTestBase {

    /**
     * Starts from a logged-in chooser, taps the named menu item and returns the activity that item
     * started.
     */
    private static Activity openFromMenu(String item) {
        Activity chooser = NotificationsTest.loggedIn();
        Host.clickMenu(chooser, item);
        return Host.next();
    }

    /**
     * Opens the email dialog, types the address and confirms; idling lets the validation or the
     * server request run before the caller checks the outcome.
     */
    private static void enterEmail(Activity account, String email) {
        account.findViewById(R.id.btn_edt_email).performClick();
        MaterialDialog dialog = (MaterialDialog) ShadowDialog.getLatestDialog();
        dialog.getInputEditText().setText(email);
        dialog.getActionButton(DialogAction.POSITIVE).performClick();
        Host.idle();
    }

    private static void expectToast(String text) {
        // Polls instead of asserting once, so toasts shown only after a server answer are also
        // caught.
        Host.waitFor(() -> text.equals(ShadowToast.getTextOfLatestToast()));
    }

    @Test
    public void myAccountShowsTheDetailsAndChangesEmailAndNames() {
        Activity account = openFromMenu("My Account");
        Host.waitForText(account, "parent@example.com");
        Host.assertShown(account, "Alex", "Morgan", "+1 555 0100", "Total devices in package: 3", "You have 1 slot(s) remaining");

        // Three tries in order: a malformed address, the current address, then a new one that the
        // server accepts.
        enterEmail(account, "alex.example.com");
        expectToast("Enter a valid email");
        enterEmail(account, "parent@example.com");
        expectToast("Enter a different email");
        enterEmail(account, "alex@example.com");
        Host.waitForText(account, "Profile configuration has been updated successfully.");
        Host.assertShown(account, "alex@example.com");

        account.findViewById(R.id.btn_edt_g_info).performClick();
        Activity edit = Host.next();
        Host.assertShown(edit, "Alex", "Morgan", "+1 555 0100");
        // An empty last name must stop Save with a toast.
        Host.type(edit, R.id.edt_last_name, "");
        Host.click(edit, "Save");
        expectToast("Enter your last name");
        Host.type(edit, R.id.edt_last_name, "Rivera");
        Host.type(edit, R.id.edt_phone_number, "+1 555 0199");
        Host.click(edit, "Save");
        // Hands the edit screen's result back to the account screen, which must then show the new
        // last name and phone.
        Host.returnResult(account, edit);
        Host.assertShown(account, "Rivera", "+1 555 0199");

        // A fresh launch with the same intent loads the account again, showing that the edits
        // reached the server and not only the screen.
        Activity again = Host.launch(ZSafernetMgrUserInfoActivity.class, account.getIntent());
        Host.waitForText(again, "alex@example.com");
        Host.assertShown(again, "Alex", "Rivera", "+1 555 0199");
    }

    @Test
    public void editButtonsDoNothingWhileTheAccountIsNotLoaded() {
        Activity chooser = NotificationsTest.loggedIn();
        // With the server stopped the account never loads, so neither edit button may start an
        // activity.
        server.stop();
        Host.clickMenu(chooser, "My Account");
        Activity account = Host.next();
        Host.waitWhileBusy();
        account.findViewById(R.id.btn_edt_g_info).performClick();
        account.findViewById(R.id.btn_edt_email).performClick();
        assertNull(Host.nextIntent());
    }

    @Test
    public void passwordChangeNeedsTheCurrentOneAStrongOneAndItsConfirmation() {
        Activity account = openFromMenu("My Account");
        Host.waitForText(account, "parent@example.com");
        account.findViewById(R.id.btn_password_reset).performClick();
        Activity edit = Host.next();
        // Each row holds the current, new and confirm entries and the expected toast; each row
        // breaks a single rule, and the last row fails only the server's check of the current
        // password.
        String[][] tries = {
                {"", "Sunshine1!", "Sunshine1!", "Please provide your current password"},
                {PASSWORD, "", "", "Please provide a new password"},
                {PASSWORD, "Sunshine12", "Sunshine12", "Please enter password with 1 digit, 1 uppercase letter, and 1 symbols, 8 character at least"},
                {PASSWORD, "Sunshine1!", "Sunshine2!", "Please confirm the new password"},
                {"Wrong123!", "Sunshine1!", "Sunshine1!", "Your current password is not correct"},
        };
        for (String[] t : tries) {
            Host.type(edit, R.id.edt_current, t[0]);
            Host.type(edit, R.id.edt_new, t[1]);
            Host.type(edit, R.id.edt_confirm, t[2]);
            Host.click(edit, "Save");
            expectToast(t[3]);
        }
        // Only the current field is retyped; new and confirm still hold the last row's matching
        // pair.
        Host.type(edit, R.id.edt_current, PASSWORD);
        Host.click(edit, "Save");
        Host.waitForText(edit, "Profile configuration has been updated successfully.");
        // A successful change closes the screen with RESULT_OK for the account screen.
        Host.waitFor(edit::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(edit).getResultCode());
        server.login(EMAIL, "Sunshine1!");
    }

    /** The address the WebView of the page the pager shows was asked to load. */
    private static String shownPage(ViewPager vp) {
        // The pager keeps neighbouring pages as children; the visible one is the child whose left
        // edge equals the pager's scroll offset.
        for (int i = 0; i < vp.getChildCount(); i++) {
            View page = vp.getChildAt(i);
            if (page.getLeft() == vp.getScrollX()) {
                return shadowOf((WebView) page.findViewById(R.id.webView)).getLastLoadedUrl();
            }
        }
        return null;
    }

    @Test
    public void legalInformationHasTermsAndPrivacyTabs() {
        Activity legal = openFromMenu("Legal Information");
        ViewPager vp = legal.findViewById(R.id.vp);
        Host.assertShown(legal, "Terms of Service", "Privacy Policy");
        // The first tab's page must load in the visible pager page without any tap.
        Host.waitFor(() -> "https://portal.example/terms".equals(shownPage(vp)));
        Host.click(legal, "Privacy Policy");
        Host.frames(legal, () -> "https://portal.example/privacy".equals(shownPage(vp)));
    }

    @Test
    public void helpOpensTheHelpCenterAndChecksForUpdates() {
        Activity help = openFromMenu("Help");
        Host.clickItem(help, "Help Center");
        Activity center = Host.next();
        // The help centre loads a page bundled in the app's assets.
        assertEquals("file:///android_asset/help-center.html", shadowOf((WebView) center.findViewById(R.id.webView)).getLastLoadedUrl());

        Host.clickItem(help, "Check For Updates");
        // With the server's default latest version, the app reports it is up to date and stays on
        // the help screen.
        Host.waitForText(help, "Your SaferNet application is up to date.\nVersion 1.0.14");

        // Raising the server's latest version makes the same menu item open the update screen with
        // the release notes.
        server.setLatestVersion(271, "Faster filtering and a new dashboard.");
        Host.clickItem(help, "Check For Updates");
        Activity update = Host.next();
        Host.waitForText(update, "Faster filtering and a new dashboard.");
        Host.assertShown(update, "New Version Available");
    }
}
