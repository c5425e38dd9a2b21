// Stand-in for Samsung Knox's com.samsung.android.knox.application.AppInfoLastUsage (a host
// service of Knox devices): when a package was last launched.
package com.samsung.android.knox.application;

public class AppInfoLastUsage {
    public String packageName;
    /** Epoch milliseconds; 0 when no launch is known. */
    public long lastLaunchTime;
}
