package com.calrilor.safernet.model.response;

import java.util.List;

/**
 * A profile's devices and the pause lengths a parent may grant.
 */
public class DeviceListResponse extends ApiBaseResponse {
    public List<Device> devices;
    public List<PauseOption> pauseOptions;

    /**
     * A device. usageTime is today's usage in seconds, counted for usageDay ("yyyy-MM-dd");
     * removedAt is "yyyy-MM-dd HH:mm:ss" once it signed out; pauseStatus is "waiting" or "paused".
     */
    public static class Device {
        public String deviceId;
        public String type;
        public String nameCanonical;
        public String vendor;
        public int enabledDevice;
        public String removedAt;
        public String pauseStatus;
        public String devicePaused;
        public int minutes;
        public Integer internet;
        public long usageTime;
        public String usageDay;
        public boolean expanded;
    }

    public static class PauseOption {
        public String title;
        public int minutes;
    }
}
