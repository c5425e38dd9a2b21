package com.calrilor.safernet.model.response;

import java.util.List;

/**
 * A page of a profile's web and app activity.
 */
public class ProfileActiviesResponse extends ApiBaseResponse {
    public List<ProfileActivity> activities;

    /**
     * One visit. status 1 means allowed (category tells why), else blocked (reason tells why);
     * date is "yyyy-MM-dd HH:mm:ss"; level 0 a row of the log, 1 a detail row under it; appName is
     * set on app rows.
     */
    public static class ProfileActivity {
        public long id;
        public String date;
        public int level;
        public int status;
        public String type;
        public String domain;
        public String name;
        public String appName;
        public String category;
        public String reason;
        public boolean swiped;
        public boolean expanded;
    }
}
