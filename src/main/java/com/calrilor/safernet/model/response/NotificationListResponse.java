package com.calrilor.safernet.model.response;

import java.util.List;

/**
 * A page of the parent's notifications.
 */
public class NotificationListResponse extends ApiBaseResponse {
    public List<NotificationData> data;

    /**
     * One notification about a member; date is "yyyy-MM-dd HH:mm:ss"; id names it for removal.
     */
    public static class NotificationData {
        public String id;
        public String title;
        public String body;
        public String date;
        public String avatar;
        public String profileName;
        public String profileId;
        public boolean swiped;
    }
}
