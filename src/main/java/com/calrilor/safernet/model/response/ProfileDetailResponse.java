package com.calrilor.safernet.model.response;

import java.util.ArrayList;
import java.util.List;

/**
 * One profile with its filter role and off-time schedules.
 */
public class ProfileDetailResponse extends ApiBaseResponse {
    public ProfileDetail profileDetail;

    public static class ProfileDetail {
        public String profileId;
        public String title;
        public String avatar;
        public String email;
        public String password;
        public int admin;
        public int parent;
        public int internet;
        public double dailyHours;
        public String unlimitedUsage;
        public String timeZone;
        public Role role;
        public List<Schedule> schedules = new ArrayList<>();
    }

    public static class Role {
        public String roleId;
        public String title;
        public List<Category> categories = new ArrayList<>();
    }

    public static class Category {
        public String id;
        public String title;
        public String description;
        public String access;
    }

    /**
     * An off-time schedule: per day key ("mon".."sun") a {start, end} pair in "HH:mm"; a day
     * with 00:00-00:00 (or none) is off.
     */
    public static class Schedule {
        private static final String[] DAYS = {"mon", "tue", "wed", "thu", "fri", "sat", "sun"};

        public String id;
        public String title;
        public int active;
        public int enabled;
        public String[] mon;
        public String[] tue;
        public String[] wed;
        public String[] thu;
        public String[] fri;
        public String[] sat;
        public String[] sun;

        /** The day's {start, end}, 00:00-00:00 when the day has none. */
        public String[] get(String day) {
            String[] v;
            switch (day) {
                case "mon": v = mon; break;
                case "tue": v = tue; break;
                case "wed": v = wed; break;
                case "thu": v = thu; break;
                case "fri": v = fri; break;
                case "sat": v = sat; break;
                case "sun": v = sun; break;
                default: throw new IllegalArgumentException("day: " + day);
            }
            return v != null && v.length > 1 ? v : new String[]{"00:00", "00:00"};
        }

        public void set(String day, String[] v) {
            switch (day) {
                case "mon": mon = v; break;
                case "tue": tue = v; break;
                case "wed": wed = v; break;
                case "thu": thu = v; break;
                case "fri": fri = v; break;
                case "sat": sat = v; break;
                case "sun": sun = v; break;
                default: throw new IllegalArgumentException("day: " + day);
            }
        }

        public boolean isTimeSet(String[] v) {
            return v != null && v.length > 1 && !("00:00".equals(v[0]) && "00:00".equals(v[1]));
        }

        public boolean isSet(String day) {
            return isTimeSet(get(day));
        }

        /** The times of the first day (Mon to Sun) that has any, else 00:00-00:00. */
        public String[] getFirstValue() {
            for (String day : DAYS) {
                if (isSet(day)) {
                    return get(day);
                }
            }
            return new String[]{"00:00", "00:00"};
        }

        /** The set days as a comma list of keys, e.g. "mon,wed". */
        public String getEnabledDayes() {
            return getEnabledDayes(false, 3);
        }

        /**
         * The set days joined with commas, each cut to len letters and, when cap, capitalized:
         * (true, 2) gives "Mo,We".
         */
        public String getEnabledDayes(boolean cap, int len) {
            StringBuilder sb = new StringBuilder();
            for (String day : DAYS) {
                if (isSet(day)) {
                    String d = day.substring(0, Math.min(len, day.length()));
                    if (cap) {
                        d = Character.toUpperCase(d.charAt(0)) + d.substring(1);
                    }
                    if (sb.length() > 0) {
                        sb.append(',');
                    }
                    sb.append(d);
                }
            }
            return sb.toString();
        }
    }
}
