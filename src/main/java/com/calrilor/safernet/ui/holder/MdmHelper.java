/*
 * Wraps the Knox application policy and the Android device-admin APIs so other code can block,
 * unblock, start, stop and uninstall apps, toggle the store and browser, and read per-app usage
 * figures. Instances come only from the two create factories, which fill the context, Knox
 * manager, policy manager and admin component that the instance methods read. Blocking pairs two
 * Knox controls: the package goes on the prevent-start blacklist and its application state is
 * disabled, and the unblocking methods reverse both. Admin activation is not started here;
 * enableMdm hands a ready ACTION_ADD_DEVICE_ADMIN intent to a listener.
 */
package com.calrilor.safernet.ui.holder;

import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.support.v4.content.ContextCompat;

import com.google.gson.Gson;
import com.samsung.android.knox.EnterpriseDeviceManager;
import com.samsung.android.knox.application.AppInfoLastUsage;
import com.samsung.android.knox.license.KnoxEnterpriseLicenseManager;
import com.calrilor.safernet.MdmAdminReceiver;
import com.calrilor.safernet.R;
import com.calrilor.safernet.tools.Utils;
import com.calrilor.safernet.ui.fr.AccountFragment;

import java.util.Arrays;
import java.util.List;
import java.util.Map;

public class MdmHelper {

    /**
     * Knox manager through which every application-policy call goes, via getApplicationPolicy().
     */
    private EnterpriseDeviceManager mgr;
    /**
     * Platform policy manager, used with mdmAdmin to test, remove and request the device-admin
     * role.
     */
    private DevicePolicyManager mdm;
    /**
     * Admin component named in the activation intent and in the active-admin checks.
     */
    private ComponentName mdmAdmin;

    /**
     * Source of the package manager, the explanation string and the permission check.
     */
    private Context context;

    private void activateLicense() {
    }

    /**
     * Logs before and after the Knox activation call; the second log only means the call returned
     * without throwing.
     */
    public static void activateLicense(Context context) {
        Utils.log("licensing");
        KnoxEnterpriseLicenseManager.getInstance(context).activateLicense("YOUR_KNOX_LICENSE_KEY");
        Utils.log("licensed");

    }

    /**
     * Reports support by trying to load the license class by name, so a ClassNotFoundException
     * gives false; other errors from Class.forName are not caught and propagate.
     */
    public static boolean isKnoxSupported() {
        String LICENSE_CLASS = "com.sec.enterprise.knox.license.KnoxEnterpriseLicenseManager";
        boolean isKnoxSupported = false;
        try {
            Class.forName(LICENSE_CLASS);
            isKnoxSupported = true;
        } catch (ClassNotFoundException e) {
            isKnoxSupported = false;
        }
        return isKnoxSupported;
    }

    /**
     * True only while mdmAdmin is an active device admin on the policy manager.
     */
    public boolean isMdmEnabled() {
        return mdm.isAdminActive(mdmAdmin);
    }

    /**
     * Factory for callers that already hold a policy manager and admin component.
     */
    public static MdmHelper create(Context context, DevicePolicyManager mdm, ComponentName mdmAdmin) {
        MdmHelper helper = new MdmHelper();
        helper.context = context;
        helper.activateLicense();
        helper.mgr = EnterpriseDeviceManager.getInstance(context);
        helper.mdm = mdm;
        helper.mdmAdmin = mdmAdmin;
        return helper;
    }

    public void disableAdmin() {
        mdm.removeActiveAdmin(mdmAdmin);
    }

    /**
     * Factory that looks up the policy service itself and points the admin component at
     * MdmAdminReceiver.
     */
    public static MdmHelper create(Context context) {
        MdmHelper helper = new MdmHelper();
        helper.context = context;

        helper.activateLicense();
        helper.mgr = EnterpriseDeviceManager.getInstance(context);
        helper.mdm = (DevicePolicyManager) context.getSystemService(
                context.DEVICE_POLICY_SERVICE);
        helper.mdmAdmin = new ComponentName(context, MdmAdminReceiver.class);
        return helper;
    }

    /**
     * Reads only the Knox application state, so a package that is on the prevent-start blacklist
     * but still enabled reports as not blocked.
     */
    public boolean isBlocked(String pkgName) {
        return !mgr.getApplicationPolicy().getApplicationStateEnabled(pkgName);
    }

    /**
     * Undoes every block: it empties the prevent-start blacklist, then re-enables each package
     * Knox currently lists with a disabled state.
     */
    public void clear() {
        List<String> apps = mgr.getApplicationPolicy().
                getPackagesFromPreventStartBlackList();
        mgr.getApplicationPolicy().removePackagesFromPreventStartBlackList(
                apps);
        String[] statedApps = mgr.getApplicationPolicy().getApplicationStateList(false);
        mgr.getApplicationPolicy().setApplicationStateList(statedApps, true);
    }

    /**
     * Blacklists the packages first, then disables them; the list is converted to an array because
     * setApplicationStateList takes one.
     */
    public void addToBlocked(List<String> pkgNames) {
        mgr.getApplicationPolicy().addPackagesToPreventStartBlackList(pkgNames);
        mgr.getApplicationPolicy().setApplicationStateList(pkgNames.toArray(new String[0]), false);
        init();
    }

    public void disableMarket() {
        mgr.getApplicationPolicy().disableAndroidMarket();
    }

    public void enableMarket() {
        mgr.getApplicationPolicy().enableAndroidMarket();
    }


    /**
     * Same two steps as removeFromBlocked: off the blacklist, then re-enabled.
     */
    public void addToAllowed(List<String> pkgNames) {
        mgr.getApplicationPolicy().removePackagesFromPreventStartBlackList(pkgNames);
        mgr.getApplicationPolicy().setApplicationStateList(pkgNames.toArray(new String[0]), true);
        init();
    }

    public void removeFromBlocked(List<String> pkgNames) {
        mgr.getApplicationPolicy().removePackagesFromPreventStartBlackList(pkgNames);
        mgr.getApplicationPolicy().setApplicationStateList(pkgNames.toArray(new String[0]), true);
        init();
    }


    public void disableBrowsers() {
        mgr.getApplicationPolicy().disableAndroidBrowser();
    }

    public void enableBrowsers() {
        mgr.getApplicationPolicy().enableAndroidBrowser();
    }

    public void init() {
    }

    private MdmHelper() {

    }

    public boolean isAppRunning(String pkgId) {
        return mgr.getApplicationPolicy().isApplicationRunning(pkgId);
    }

    /**
     * These usage and size getters pass the Knox values through unchanged, in whatever units Knox
     * reports.
     */
    public long getMemoryUsage(String pkgId) {
        return mgr.getApplicationPolicy().getApplicationMemoryUsage(pkgId);
    }

    public long getCpuUsage(String pkgId) {
        return mgr.getApplicationPolicy().getApplicationCpuUsage(pkgId);
    }

    public long getTotalSize(String pkg) {
        return mgr.getApplicationPolicy().getApplicationTotalSize(pkg);
    }

    public long getDataSize(String pkg) {
        return mgr.getApplicationPolicy().getApplicationDataSize(pkg);
    }

    public long getCodeSize(String pkg) {
        return mgr.getApplicationPolicy().getApplicationCodeSize(pkg);
    }

    public long getCacheSize(String pkg) {
        return mgr.getApplicationPolicy().getApplicationCacheSize(pkg);
    }

    /**
     * Builds a map from package name to last launch time: the finder supplies each key and convert
     * supplies each value. The result is also logged as JSON.
     */
    public Map<String, Long> getLastLaunchTime() {
        AppInfoLastUsage[] usages = mgr.getApplicationPolicy().getAllAppLastUsage();
        Map<String, Long> retval = Utils.toConvertedMap(Arrays.asList(usages), new Utils.IFinder<AppInfoLastUsage, String>() {
            @Override
            public String find(AppInfoLastUsage t) {
                return t.packageName;
            }

            @Override
            public Long convert(AppInfoLastUsage appInfoLastUsage) {
                return appInfoLastUsage.lastLaunchTime;
            }
        });
        Utils.log("USAGES: " + new Gson().toJson(retval));
        return retval;
    }

    /**
     * Any package that isSystemApp does not confirm as a system app counts as uninstallable,
     * including one whose lookup fails.
     */
    public boolean isUninstallable(String pkg) {
        return !isSystemApp(pkg);
    }

    /**
     * Falls back to false when the package lookup throws, for example when the package is not
     * installed.
     */
    private boolean isSystemApp(String pkg) {
        PackageManager packageManager = context.getPackageManager();
        boolean isSystem = false;
        try {
            PackageInfo pi = packageManager.getPackageInfo(pkg, 0);
            isSystem = (pi.applicationInfo.flags & ApplicationInfo.FLAG_SYSTEM) != 0;
        } catch (Exception e) {
            Utils.log("ERR",e);
        }
        return isSystem;
    }


    /**
     * Blocked packages are skipped, so only apps still enabled are stopped.
     */
    public void stopApp(String pkgId) {
        if (!isBlocked(pkgId)) {
            mgr.getApplicationPolicy().stopApp(pkgId);
        }
    }

    /**
     * Unblocks the app first, then starts its launcher activity. getLaunchIntentForPackage returns
     * null for a package with no launcher entry, and the resulting exception is only logged, so
     * such an app ends up unblocked but not started.
     */
    public void runApp(String pkgId) {
        if (isBlocked(pkgId)) {
            addToAllowed(Arrays.asList(pkgId));
        }
        try {
            PackageManager manager = context.getPackageManager();
            Intent i = manager.getLaunchIntentForPackage(pkgId);
            String className = i.getComponent().getClassName();
            mgr.getApplicationPolicy().startApp(pkgId, className);
        } catch (Exception anfe) {
            Utils.log("ERR",anfe);
        }
    }

    public void uninstallApp(String pkgId) {
        mgr.getApplicationPolicy().uninstallApplication(pkgId, false);
    }

    public void enableMdm(AccountFragment.IValueListener<Intent> mdmEnablerIntentListener) {
        // Build the intent that asks the user to enable our admin.
        Intent intent = new Intent(DevicePolicyManager.ACTION_ADD_DEVICE_ADMIN);
        intent.putExtra(DevicePolicyManager.EXTRA_DEVICE_ADMIN,
                mdmAdmin);
        intent.putExtra(DevicePolicyManager.EXTRA_ADD_EXPLANATION,
                context.getString(R.string.mdm_notice));

        // The intent is only handed to the listener; nothing is launched here.
        mdmEnablerIntentListener.onValueChanged(intent);
    }

    /**
     * Checks that this app holds the Knox MDM_APP_MGMT permission; pkg is used only in the log
     * message.
     */
    public boolean isMdmPermissionEnabled(String pkg) {
        //to check knox TNC is accepted or not
        if (ContextCompat.checkSelfPermission(context, "android.permission.sec.MDM_APP_MGMT")
                != PackageManager.PERMISSION_GRANTED) {
            Utils.log(pkg + ",Please accept the KNOX terms and conditions");
            return false;
        }
        return true;
    }
}
