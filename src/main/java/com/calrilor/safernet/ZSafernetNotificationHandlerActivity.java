/*
 * Activity that only sets its notification-handler layout on creation and holds no state or logic.
 */
package com.calrilor.safernet;

import android.os.Bundle;

public class ZSafernetNotificationHandlerActivity extends SafernetBaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_zsafernet_notification_handler);
    }
}
