package com.calrilor.safernet.model.response;

import java.util.List;

/**
 * Apps that can be allowed or blocked for a profile.
 */
public class AppsRestrictionsResponse extends ApiBaseResponse {

    /**
     * One app; access 1 means allowed.
     */
    public static class AppRestriction {
        public Long appId;
        public String name;
        public String iconUrl;
        public Integer access;
        public List<String> categories;

        /** The app's categories joined with ", ", or "" when it has none. */
        public String toCategoryStr() {
            StringBuilder sb = new StringBuilder();
            if (categories != null) {
                for (String c : categories) {
                    if (sb.length() > 0) {
                        sb.append(", ");
                    }
                    sb.append(c);
                }
            }
            return sb.toString();
        }
    }
}
