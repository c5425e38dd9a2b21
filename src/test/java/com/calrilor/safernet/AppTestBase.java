package com.calrilor.safernet;

import android.content.Intent;
import android.content.pm.ResolveInfo;

import com.calrilor.safernet.server.ApiServer;

import org.junit.After;
import org.junit.Before;
import org.robolectric.RuntimeEnvironment;

/** Each test gets a fresh API stand-in, seeded from its data file, and the app pointed at it. */
public abstract class AppTestBase {
    public static final String EMAIL = "parent@example.com";
    public static final String PASSWORD = "Secret123!";

    protected ApiServer server;

    @Before
    public void startServer() throws Exception {
        server = new ApiServer(0).start();
        System.setProperty("safernet.api.url", server.apiUrl());
    }

    @After
    public void stopServer() {
        server.stop();
    }

    /** The launcher intent the manifest declares, as the home screen sends it. */
    public static Intent launcherIntent() {
        Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage(RuntimeEnvironment.getApplication().getPackageName());
        ResolveInfo info = RuntimeEnvironment.getApplication().getPackageManager().queryIntentActivities(main, 0).get(0);
        return main.setClassName(info.activityInfo.packageName, info.activityInfo.name);
    }
}
