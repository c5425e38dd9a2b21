// Stand-in for Samsung Knox's com.samsung.android.knox.EnterpriseDeviceManager (a host service of
// Knox devices): hands out the device's application policy, one per application.
package com.samsung.android.knox;

import android.content.Context;

import com.samsung.android.knox.application.ApplicationPolicy;

public class EnterpriseDeviceManager {
    private static EnterpriseDeviceManager instance;

    private final Context context;
    private final ApplicationPolicy applicationPolicy;

    private EnterpriseDeviceManager(Context context) {
        this.context = context;
        this.applicationPolicy = new ApplicationPolicy(context);
    }

    public static synchronized EnterpriseDeviceManager getInstance(Context context) {
        Context app = context.getApplicationContext();
        if (instance == null || instance.context != app) {
            instance = new EnterpriseDeviceManager(app);
        }
        return instance;
    }

    public ApplicationPolicy getApplicationPolicy() {
        return applicationPolicy;
    }
}
