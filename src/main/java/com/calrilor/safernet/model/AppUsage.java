package com.calrilor.safernet.model;

/**
 * Usage of one app on a device: duration in ms, launch/stop times, cpu share and sizes in bytes.
 */
public class AppUsage {
    public long duration;
    public String launchedAt;
    public String stoppedAt;
    public double cpu;
    public long mem;
    public long totalSize;
    public long dataSize;
    public long cacheSize;
}
