// Stand-in for Samsung Knox's com.samsung.android.knox.application.ApplicationPolicy (a host
// service of Knox devices): app block and allow lists, app states, the market and browser
// switches, app figures, start, stop and uninstall, over the packages installed on the device.
// The policy lives in memory.
package com.samsung.android.knox.application;

import android.app.ActivityManager;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class ApplicationPolicy {
    private static final String MARKET = "com.android.vending";

    private final Context context;
    private final Set<String> preventStart = new LinkedHashSet<>();
    private final Set<String> disabled = new HashSet<>();
    /** Run states set by startApp / stopApp; other packages follow the running processes. */
    private final Map<String, Boolean> runStates = new HashMap<>();
    private final Map<String, Long> lastLaunch = new HashMap<>();

    public ApplicationPolicy(Context context) {
        this.context = context;
    }

    private List<String> installedPackages() {
        List<String> packages = new ArrayList<>();
        for (ApplicationInfo info : context.getPackageManager().getInstalledApplications(0)) {
            packages.add(info.packageName);
        }
        return packages;
    }

    private ApplicationInfo info(String pkg) {
        try {
            return context.getPackageManager().getApplicationInfo(pkg, 0);
        } catch (PackageManager.NameNotFoundException e) {
            return null;
        }
    }

    public boolean getApplicationStateEnabled(String pkg) {
        return !disabled.contains(pkg);
    }

    /** Returns the packages that were not on the list yet. */
    public List<String> addPackagesToPreventStartBlackList(List<String> pkgs) {
        List<String> added = new ArrayList<>();
        for (String pkg : pkgs) {
            if (preventStart.add(pkg)) {
                added.add(pkg);
            }
        }
        return added;
    }

    public boolean removePackagesFromPreventStartBlackList(List<String> pkgs) {
        return preventStart.removeAll(pkgs);
    }

    public List<String> getPackagesFromPreventStartBlackList() {
        return new ArrayList<>(preventStart);
    }

    /** Returns the packages whose state changed. */
    public String[] setApplicationStateList(String[] pkgs, boolean enable) {
        List<String> changed = new ArrayList<>();
        for (String pkg : pkgs) {
            if (enable ? disabled.remove(pkg) : disabled.add(pkg)) {
                changed.add(pkg);
            }
        }
        return changed.toArray(new String[0]);
    }

    /** Enabled: the installed packages not disabled; disabled: every disabled package. */
    public String[] getApplicationStateList(boolean enabled) {
        if (!enabled) {
            return disabled.toArray(new String[0]);
        }
        List<String> packages = installedPackages();
        packages.removeAll(disabled);
        return packages.toArray(new String[0]);
    }

    public void disableAndroidMarket() {
        setApplicationStateList(new String[]{MARKET}, false);
    }

    public void enableAndroidMarket() {
        setApplicationStateList(new String[]{MARKET}, true);
    }

    /** The browsers are the packages that open web links. */
    private String[] browsers() {
        Set<String> packages = new LinkedHashSet<>();
        Intent web = new Intent(Intent.ACTION_VIEW, Uri.parse("http://"));
        for (ResolveInfo info : context.getPackageManager().queryIntentActivities(web, 0)) {
            packages.add(info.activityInfo.packageName);
        }
        return packages.toArray(new String[0]);
    }

    public void disableAndroidBrowser() {
        setApplicationStateList(browsers(), false);
    }

    public void enableAndroidBrowser() {
        setApplicationStateList(browsers(), true);
    }

    public boolean isApplicationRunning(String pkg) {
        Boolean state = runStates.get(pkg);
        if (state != null) {
            return state;
        }
        ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        List<ActivityManager.RunningAppProcessInfo> processes = am.getRunningAppProcesses();
        if (processes != null) {
            for (ActivityManager.RunningAppProcessInfo process : processes) {
                if (pkg.equals(process.processName)
                        || (process.pkgList != null && Arrays.asList(process.pkgList).contains(pkg))) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * An app can measure only its own process: for this app the Java heap in use, in bytes; 0 for
     * other packages or when not running.
     */
    public long getApplicationMemoryUsage(String pkg) {
        if (!context.getPackageName().equals(pkg) || !isApplicationRunning(pkg)) {
            return 0;
        }
        Runtime runtime = Runtime.getRuntime();
        return runtime.totalMemory() - runtime.freeMemory();
    }

    /**
     * For this app the share of CPU time, in percent, its process has used since it started (from
     * /proc); 0 for other packages or when it cannot be read.
     */
    public long getApplicationCpuUsage(String pkg) {
        if (!context.getPackageName().equals(pkg)) {
            return 0;
        }
        try (BufferedReader stat = new BufferedReader(new FileReader("/proc/self/stat"));
             BufferedReader uptime = new BufferedReader(new FileReader("/proc/uptime"))) {
            String line = stat.readLine();
            // Fields after the command name: utime, stime are fields 14 and 15, starttime 22 (ticks).
            String[] f = line.substring(line.lastIndexOf(')') + 2).split(" ");
            double cpuTicks = Long.parseLong(f[11]) + Long.parseLong(f[12]);
            double startTicks = Long.parseLong(f[19]);
            double upTicks = Double.parseDouble(uptime.readLine().split(" ")[0]) * 100;
            return upTicks > startTicks ? Math.round(100 * cpuTicks / (upTicks - startTicks)) : 0;
        } catch (IOException | RuntimeException e) {
            return 0;
        }
    }

    /** Code, data (cache included) and total sizes in bytes; a directory the app cannot read counts 0. */
    public long getApplicationCodeSize(String pkg) {
        ApplicationInfo info = info(pkg);
        if (info == null || info.sourceDir == null) {
            return 0;
        }
        long size = new File(info.sourceDir).length();
        if (info.splitSourceDirs != null) {
            for (String split : info.splitSourceDirs) {
                size += new File(split).length();
            }
        }
        return size;
    }

    public long getApplicationDataSize(String pkg) {
        ApplicationInfo info = info(pkg);
        return info == null || info.dataDir == null ? 0 : size(new File(info.dataDir));
    }

    public long getApplicationCacheSize(String pkg) {
        ApplicationInfo info = info(pkg);
        return info == null || info.dataDir == null ? 0 : size(new File(info.dataDir, "cache"));
    }

    public long getApplicationTotalSize(String pkg) {
        return getApplicationCodeSize(pkg) + getApplicationDataSize(pkg);
    }

    private static long size(File file) {
        File[] children = file.listFiles();
        if (children == null) {
            return file.isFile() ? file.length() : 0;
        }
        long size = 0;
        for (File child : children) {
            size += size(child);
        }
        return size;
    }

    /** Every installed package with its last launch through startApp (0 when none). */
    public AppInfoLastUsage[] getAllAppLastUsage() {
        List<AppInfoLastUsage> usages = new ArrayList<>();
        for (String pkg : installedPackages()) {
            AppInfoLastUsage usage = new AppInfoLastUsage();
            usage.packageName = pkg;
            Long time = lastLaunch.get(pkg);
            usage.lastLaunchTime = time == null ? 0 : time;
            usages.add(usage);
        }
        return usages.toArray(new AppInfoLastUsage[0]);
    }

    /** A disabled or prevent-start-listed package is not started. */
    public boolean startApp(String pkg, String className) {
        if (disabled.contains(pkg) || preventStart.contains(pkg)) {
            return false;
        }
        try {
            context.startActivity(new Intent(Intent.ACTION_MAIN)
                    .setClassName(pkg, className)
                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
        } catch (ActivityNotFoundException e) {
            return false;
        }
        runStates.put(pkg, true);
        lastLaunch.put(pkg, System.currentTimeMillis());
        return true;
    }

    public boolean stopApp(String pkg) {
        ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        am.killBackgroundProcesses(pkg);
        runStates.put(pkg, false);
        return true;
    }

    /**
     * An app cannot remove another package by itself, so the removal goes to the system's
     * uninstall screen, which asks the user; keepData is not offered there.
     */
    public boolean uninstallApplication(String pkg, boolean keepData) {
        if (info(pkg) == null) {
            return false;
        }
        context.startActivity(new Intent(Intent.ACTION_DELETE, Uri.parse("package:" + pkg))
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
        return true;
    }
}
