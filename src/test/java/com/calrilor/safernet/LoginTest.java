/*
 * Drives the login screen through the start and logIn helpers and checks three outcomes: the
 * parent reaches the chooser listing both children, a wrong password brings an error toast, and an
 * empty e-mail is refused.
 */
package com.calrilor.safernet;

import android.app.Activity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;

/** From the launcher, the login screen; logging in reaches the profile chooser. */
@RunWith(RobolectricTestRunner.class)
public class LoginTest extends AppTestBase {

    @Test
    public void seededParentLogsInAndSeesChildProfiles() {
        Activity activity = logIn(); // the chooser shows "Emma"
        Host.waitForText(activity, "Noah");
    }

    @Test
    public void wrongPasswordIsRefused() {
        Activity activity = start();
        Host.type(activity, android.R.id.text1, EMAIL);
        Host.type(activity, android.R.id.text2, "wrong");
        Host.click(activity, "Log In");
        // The refusal is awaited, unlike the empty-field check below. String.valueOf turns a toast
        // not yet shown into "null", so contains never throws.
        Host.waitFor(() -> String.valueOf(ShadowToast.getTextOfLatestToast()).contains("Wrong e-mail or password"));
    }

    @Test
    public void emptyEmailAsksForIt() {
        Activity activity = start();
        Host.click(activity, "Log In");
        assertEquals("Enter e-mail address!", ShadowToast.getTextOfLatestToast());
    }
}
