package com.calrilor.safernet.model;

/**
 * This device, as sent when binding it to a profile.
 */
public class DeviceDto {
    public String appVersion;
    public String name;
    public String vendor;
    public String profileId;
    public String clientId;
    public int osVersion;
}
