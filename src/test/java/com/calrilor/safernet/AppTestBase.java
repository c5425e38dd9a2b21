package com.calrilor.safernet;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ResolveInfo;

import com.calrilor.safernet.server.ApiServer;
import com.calrilor.safernet.tools.RemoteEndpoint;
import com.calrilor.safernet.tools.Space;
import com.calrilor.safernet.tools.StateSender;

import de.blinkt.openvpn.core.ConnectionStatus;
import de.blinkt.openvpn.core.OpenVPNService;
import de.blinkt.openvpn.core.VpnStatus;

import org.junit.After;
import org.junit.Before;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;
import java.util.List;

/** Each test gets a fresh API stand-in, seeded from its data file, and the app pointed at it. */
public abstract class AppTestBase {
    public static final String EMAIL = "parent@example.com";
    public static final String PASSWORD = "Secret123!";

    protected ApiServer server;

    @Before
    public void startServer() throws Exception {
        newProcess();
        // a spinner reports its selection after layout, as on a device (not at once)
        System.setProperty("robolectric.useRealSpinnerSelection", "true");
        server = new ApiServer(0).start();
        System.setProperty(RemoteEndpoint.API_URL_PROPERTY, server.apiUrl());
    }

    @After
    public void stopServer() {
        server.stop();
        System.clearProperty("robolectric.useRealSpinnerSelection");
    }

    /**
     * Robolectric keeps one class loader for the test class, so the statics a new app process
     * would start without (the stored login cache, state listeners, the running service, the
     * VPN's state) are reset here.
     */
    static void newProcess() throws Exception {
        Space.storage = new Space.Storage();
        ((List<?>) field(StateSender.class, "instances").get(null)).clear();
        field(SafernetCommandExecutorService.class, "instance").set(null, null);
        field(VpnStatus.class, "lastState").set(null, "NOPROCESS");
        field(VpnStatus.class, "lastLevel").set(null, ConnectionStatus.LEVEL_NOTCONNECTED);
        field(StateSender.class, "lastStatus").set(null, ConnectionStatus.UNKNOWN_LEVEL);
        field(OpenVPNService.class, "tunnel").set(null, null);
    }

    private static Field field(Class<?> cls, String name) throws Exception {
        Field f = cls.getDeclaredField(name);
        f.setAccessible(true);
        return f;
    }

    /** The app started from the launcher, with the service it starts. */
    public static Activity start() {
        Activity main = Host.launch(launcherIntent());
        Host.nextService();
        return main;
    }

    /** From the launcher, the seeded parent logs in; the profile chooser lists the children. */
    public static Activity logIn() {
        Activity main = start();
        Host.type(main, android.R.id.text1, EMAIL);
        Host.type(main, android.R.id.text2, PASSWORD);
        Host.click(main, "Log In");
        Host.waitForText(main, "Emma");
        return main;
    }

    /** The launcher intent the manifest declares, as the home screen sends it. */
    public static Intent launcherIntent() {
        Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage(RuntimeEnvironment.getApplication().getPackageName());
        ResolveInfo info = RuntimeEnvironment.getApplication().getPackageManager().queryIntentActivities(main, 0).get(0);
        return main.setClassName(info.activityInfo.packageName, info.activityInfo.name);
    }
}
