package com.calrilor.safernet;

import android.Manifest;
import android.app.Activity;
import android.app.admin.DeviceAdminReceiver;
import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.location.Location;
import android.location.LocationManager;
import android.provider.Settings;
import android.view.View;
import android.widget.Spinner;

import com.calrilor.safernet.model.response.DeviceListResponse;
import com.calrilor.safernet.model.response.MdmInfoResponse;
import com.calrilor.safernet.tools.IResponseHandler;
import com.calrilor.safernet.tools.MdmSyncMessageHander;
import com.calrilor.safernet.tools.RemoteEndpointFactory;
import com.calrilor.safernet.tools.Space;
import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.samsung.android.knox.EnterpriseDeviceManager;
import com.samsung.android.knox.application.ApplicationPolicy;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowPackageManager;
import org.robolectric.shadows.ShadowToast;

import java.util.HashMap;
import java.util.Map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Device management (MDM, on the Knox stand-in) and location, on the child's device. The
 * device is Emma's Galaxy of the seed; other apps are installed on it through the package manager.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w400dp-h1600dp")
public class DeviceManagementTest extends AppTestBase {
    static final String DEVICE = "e7a1c2d3f4b50601";
    static final String YOUTUBE = "com.google.android.youtube";
    static final String CHROME = "com.android.chrome";
    static final String MAPS = "org.osm.maps";
    static final String TIKTOK = "com.zhiliaoapp.musically";

    @Before
    public void device() {
        Settings.Secure.putString(app().getContentResolver(), Settings.Secure.ANDROID_ID, DEVICE);
        IntentFilter web = new IntentFilter(Intent.ACTION_VIEW);
        web.addCategory(Intent.CATEGORY_DEFAULT);
        web.addCategory(Intent.CATEGORY_BROWSABLE);
        web.addDataScheme("http");
        install(CHROME, "Chrome", new String[0], web);
        install(YOUTUBE, "YouTube", new String[]{Manifest.permission.CAMERA});
        install(MAPS, "Maps", new String[]{Manifest.permission.ACCESS_FINE_LOCATION});
    }

    static Context app() {
        return RuntimeEnvironment.getApplication();
    }

    /** An app with a launcher activity (pkg.Main) and the permissions it asks for. */
    static void install(String pkg, String label, String[] permissions, IntentFilter... filters) {
        PackageInfo info = new PackageInfo();
        info.packageName = pkg;
        info.versionCode = 7;
        info.requestedPermissions = permissions;
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = pkg;
        info.applicationInfo.nonLocalizedLabel = label;
        ShadowPackageManager pm = shadowOf(app().getPackageManager());
        pm.installPackage(info);
        ComponentName main = new ComponentName(pkg, pkg + ".Main");
        pm.addActivityIfNotPresent(main);
        IntentFilter launcher = new IntentFilter(Intent.ACTION_MAIN);
        launcher.addCategory(Intent.CATEGORY_LAUNCHER);
        pm.addIntentFilterForActivity(main, launcher);
        for (IntentFilter f : filters) pm.addIntentFilterForActivity(main, f);
    }

    static DevicePolicyManager dpm() {
        return (DevicePolicyManager) app().getSystemService(Context.DEVICE_POLICY_SERVICE);
    }

    static ComponentName admin() {
        return new ComponentName(app(), MdmAdminReceiver.class);
    }

    static ApplicationPolicy knox() {
        return EnterpriseDeviceManager.getInstance(app()).getApplicationPolicy();
    }

    /** The server's record of this device. */
    JsonObject serverDevice() {
        synchronized (server) {
            for (JsonElement d : server.db().getAsJsonArray("devices")) {
                if (DEVICE.equals(d.getAsJsonObject().get("deviceId").getAsString())) return d.getAsJsonObject().deepCopy();
            }
        }
        throw new AssertionError("no device " + DEVICE);
    }

    boolean serverMdmEnabled() {
        return serverDevice().getAsJsonObject("mdm").get("enabled").getAsBoolean();
    }

    int pendingActions() {
        JsonObject d = serverDevice();
        return d.has("pendingActions") ? d.getAsJsonArray("pendingActions").size() : 0;
    }

    JsonObject serverApp(String pkg) {
        for (JsonElement a : serverDevice().getAsJsonArray("apps")) {
            if (pkg.equals(a.getAsJsonObject().get("pkdId").getAsString())) return a.getAsJsonObject();
        }
        return null;
    }

    /** The chooser's Device App Control button (a paid feature), with the dialog's app list shown. */
    Activity openMdmDialog() {
        server.setPlan("premium");
        Activity main = logIn();
        Host.click(main, "Device App Control");
        Host.waitForText(main, "YouTube");
        return main;
    }

    /** The block switch in the dialog's row of that app (on = allowed). */
    static View rowSwitch(Activity activity, String app) {
        View v = Host.find(activity.getWindow().getDecorView(), app);
        while (v.findViewById(R.id.sb_blocked) == null) v = (View) v.getParent();
        return v.findViewById(R.id.sb_blocked);
    }

    /** Admin enabled / disabled: the receiver's toast, and the state is reported to the server. */
    @Test
    public void adminReceiverToastsAndReportsEachChange() {
        logIn();
        new MdmAdminReceiver().onReceive(app(), new Intent(DeviceAdminReceiver.ACTION_DEVICE_ADMIN_DISABLED));
        assertEquals("Vendor Device App Control (MDM): Disabled", ShadowToast.getTextOfLatestToast());
        Host.waitFor(() -> !serverMdmEnabled());
        new MdmAdminReceiver().onReceive(app(), new Intent(DeviceAdminReceiver.ACTION_DEVICE_ADMIN_ENABLED));
        assertEquals("Vendor Device App Control (MDM): enabled", ShadowToast.getTextOfLatestToast());
        Host.waitFor(this::serverMdmEnabled);
    }

    /**
     * The MDM dialog syncs the apps the server lacks, lists them with those the server blocks,
     * filters by type, and Submit sends the block changes and applies them through Knox.
     */
    @Test
    public void mdmDialogSyncsListsFiltersAndSubmitsBlocks() {
        shadowOf(dpm()).setActiveAdmin(admin());
        Activity main = openMdmDialog();
        assertTrue(serverApp(CHROME) != null && serverApp(MAPS) != null);
        assertTrue(Host.texts(main).containsAll(java.util.Arrays.asList("Chrome", "Maps", "TikTok", "YouTube")));

        Spinner filter = main.findViewById(R.id.sp_app_filter);
        filter.setSelection(1); // Browsers
        Host.waitFor(() -> !Host.texts(main).contains("YouTube"));
        assertTrue(Host.texts(main).contains("Chrome") && !Host.texts(main).contains("Maps"));
        filter.setSelection(0);
        Host.waitForText(main, "YouTube");

        rowSwitch(main, "YouTube").performClick();
        Host.click(main, "Submit");
        Host.waitFor(() -> serverApp(YOUTUBE).get("blocked").getAsBoolean());
        Host.waitFor(() -> !knox().getApplicationStateEnabled(YOUTUBE));
        assertFalse(knox().getApplicationStateEnabled(TIKTOK));
        Host.waitFor(() -> !Host.texts(main).contains("Submit"));
    }

    /** Switching admin off asks first; No keeps it, Yes reports it and removes the admin; Submit then asks for MDM. */
    @Test
    public void turningAdminOffAsksAndReports() {
        shadowOf(dpm()).setActiveAdmin(admin());
        Activity main = openMdmDialog();
        View adminSwitch = main.findViewById(R.id.sb_mdm_admin);
        adminSwitch.performClick();
        Host.waitForText(main, "Are you sure to disable Device App Control (MDM)?");
        Host.click(main, "No");
        assertTrue(dpm().isAdminActive(admin()) && ((android.widget.Checkable) adminSwitch).isChecked());

        adminSwitch.performClick();
        Host.click(main, "Yes");
        Host.waitFor(() -> !dpm().isAdminActive(admin()));
        assertFalse(serverMdmEnabled());
        Host.click(main, "Submit");
        assertEquals("Please activate MDM!", ShadowToast.getTextOfLatestToast());
    }

    /**
     * A pushed sync with admin on uploads this device's apps and icons, and blocks / allows
     * apps through Knox as the server lists them.
     */
    @Test
    public void pushedSyncSyncsAppsAndIconsAndAppliesBlocks() {
        logIn();
        shadowOf(dpm()).setActiveAdmin(admin());
        knox().setApplicationStateList(new String[]{YOUTUBE}, false); // blocked before, allowed on the server
        new MdmSyncMessageHander(app()).handle("{\"enabled\":true}");
        Host.waitFor(() -> serverDevice().getAsJsonArray("icons").size() == 3 && serverApp(MAPS) != null);
        Host.waitFor(() -> !knox().getApplicationStateEnabled(TIKTOK));
        assertTrue(knox().getApplicationStateEnabled(YOUTUBE));
    }

    /** An app sync the server refuses (it does not know the device) goes on to the next app, to the end. */
    @Test
    public void refusedAppSyncGoesOnToTheEnd() {
        logIn();
        synchronized (server) {
            server.db().getAsJsonArray("devices").remove(serverDevice());
        }
        Space.storage.saveData(app(), "mdm.sync.dat", null);
        new MdmSyncMessageHander(app()).handle(null);
        Host.waitFor(() -> Boolean.FALSE.equals(Space.storage.read(app(), "mdm.sync.dat", Boolean.class)));
    }

    /**
     * A pushed sync with admin off asks the user (mdm-sync-ask); Yes starts enabling the
     * device admin, No reports MDM as not enabled.
     */
    @Test
    public void pushedSyncWithAdminOffAsksTheUser() {
        logIn();
        String sync = "{\"enabled\":true,\"requesterProfileName\":\"Alex\"}";
        new MdmSyncMessageHander(app()).handle(sync);
        Activity ask = Host.next();
        Host.waitForText(ask, "The SaferNet admin 'Alex' wants to activate");
        Host.click(ask, "Yes");
        Intent enable = Host.nextIntent();
        assertEquals(DevicePolicyManager.ACTION_ADD_DEVICE_ADMIN, enable.getAction());
        assertEquals(admin(), enable.getParcelableExtra(DevicePolicyManager.EXTRA_DEVICE_ADMIN));

        new MdmSyncMessageHander(app()).handle(sync);
        Host.click(Host.next(), "No");
        Host.waitFor(() -> !serverMdmEnabled());
    }

    /** Pushed app actions: run-state starts the app through Knox and is reported back; uninstall goes to the system. */
    @Test
    public void pushedActionsRunOrUninstallAndReportBack() {
        logIn();
        // the parent's device control asks to start YouTube on this device
        MdmInfoResponse.MdmApp youtube = new MdmInfoResponse.MdmApp();
        youtube.id = 401L;
        youtube.deviceId = DEVICE;
        Map<String, Object> run = new HashMap<>();
        run.put("action-type", "run-state");
        run.put("pkg-id", YOUTUBE);
        run.put("state", true);
        RemoteEndpointFactory.createMdmController(app()).sendAppAction(youtube, run, new IResponseHandler<MdmInfoResponse.MdmApp>() {
            @Override public void onStarted() { }
            @Override public void onSuccess(MdmInfoResponse.MdmApp response) { }
            @Override public void onFailure(int code, Throwable throwable) { }
        });
        Host.waitFor(() -> pendingActions() == 1);

        new MdmSyncMessageHander(app()).handleAction(new Gson().toJson(run));
        assertEquals(new ComponentName(YOUTUBE, YOUTUBE + ".Main"), Host.nextIntent().getComponent());
        Host.waitFor(() -> pendingActions() == 0);

        new MdmSyncMessageHander(app()).handleAction("{\"action-type\":\"uninstall\",\"pkg-id\":\"" + MAPS + "\"}");
        Intent delete = Host.nextIntent();
        assertEquals(Intent.ACTION_DELETE, delete.getAction());
        assertEquals("package:" + MAPS, delete.getDataString());
    }

    /** MdmActivity's switches: device admin on asks the system to enable it, off removes it; browsers blocked and allowed. */
    @Test
    public void mdmActivitySwitchesAdminAndBrowsers() {
        Activity mdm = Host.launch(MdmActivity.class, new Intent(app(), MdmActivity.class));
        Host.click(mdm, "Device administrator");
        assertEquals(DevicePolicyManager.ACTION_ADD_DEVICE_ADMIN, Host.nextIntent().getAction());
        shadowOf(dpm()).setActiveAdmin(admin()); // the user agreed
        Host.click(mdm, "Device administrator");
        assertFalse(dpm().isAdminActive(admin()));

        Host.click(mdm, "Block browsers");
        assertFalse(knox().getApplicationStateEnabled(CHROME));
        Host.click(mdm, "Block browsers");
        assertTrue(knox().getApplicationStateEnabled(CHROME));
    }

    /** The chooser's Location Tracking sends this device's location; the map screen lists the device's locations. */
    @Test
    public void locationTrackingSendsTheLocationAndTheMapListsIt() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        LocationManager lm = (LocationManager) app().getSystemService(Context.LOCATION_SERVICE);
        Location here = new Location(LocationManager.GPS_PROVIDER);
        here.setLatitude(48.8566);
        here.setLongitude(2.3522);
        here.setTime(System.currentTimeMillis());
        shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        shadowOf(lm).setLastKnownLocation(LocationManager.GPS_PROVIDER, here);

        Activity main = logIn();
        Host.clickMenu(main, "Location Tracking");
        Activity handler = Host.next();
        Host.waitFor(() -> "Location sent".equals(ShadowToast.getTextOfLatestToast()));
        assertTrue(handler.isFinishing());

        DeviceListResponse.Device device = new DeviceListResponse.Device();
        device.deviceId = DEVICE;
        device.nameCanonical = "Emma's Galaxy";
        Activity map = Host.launch(ZsafernetMapActivity.class, new Intent(app(), ZsafernetMapActivity.class).putExtra("json", new Gson().toJson(device)));
        Host.waitForText(map, "48.8566, 2.3522");
        assertTrue(Host.texts(map).toString().contains("41.8781, -87.6298"));
    }

    /** Without a known location the user is told so. */
    @Test
    public void unknownLocationIsReported() {
        Host.launch(ZSafernetCommandHandlerActivity.class, new Intent(app(), ZSafernetCommandHandlerActivity.class).putExtra("type", "get-device-location"));
        assertEquals("The location of this device is not available", ShadowToast.getTextOfLatestToast());
    }
}
