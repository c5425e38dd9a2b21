package com.calrilor.safernet.model.response;

import com.calrilor.safernet.model.AppUsage;

import org.spongycastle.util.encoders.Base64;

import java.util.List;

/**
 * A device's MDM state and its apps.
 */
public class MdmInfoResponse {
    public MdmDevice deviceInfo;
    public List<MdmApp> apps;

    /**
     * supported is null when unknown; enabled tells whether the device admin is on.
     */
    public static class MdmDevice {
        public Boolean supported;
        public boolean enabled;
    }

    /**
     * An app on a device. formattedName is the name in Base64; types is a comma list of the
     * kinds it has ("b" browser, "c" camera, "l" location).
     */
    public static class MdmApp {
        public Long id;
        public String deviceId;
        public String os;
        public String pkdId;
        public String version;
        public String name;
        public String formattedName;
        public String types;
        public boolean blocked;
        public boolean uninstallable;
        public AppUsage appUsage;

        /** name, or when that is missing the name decoded from formattedName. */
        public String getName() {
            if (name != null && !name.isEmpty() || formattedName == null) {
                return name;
            }
            return new String(Base64.decode(formattedName));
        }

        public boolean hasType(String type) {
            if (types != null) {
                for (String t : types.split(",")) {
                    if (t.trim().equals(type)) {
                        return true;
                    }
                }
            }
            return false;
        }

        /** Takes the state the server reports for this app. */
        public void merge(MdmApp other) {
            if (other == null) {
                return;
            }
            blocked = other.blocked;
            uninstallable = other.uninstallable;
            if (other.version != null) {
                version = other.version;
            }
            if (other.types != null) {
                types = other.types;
            }
            if (other.appUsage != null) {
                appUsage = other.appUsage;
            }
        }
    }
}
