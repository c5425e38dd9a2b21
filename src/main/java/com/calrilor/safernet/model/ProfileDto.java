package com.calrilor.safernet.model;

/**
 * A profile (member) of the account, as the server lists it. admin, parent and internet are 0/1
 * flags; dailyHours is the daily allowance in hours, usage today's usage in seconds.
 */
public class ProfileDto {
    public String profileId;
    public String title;
    public String avatar;
    public String timezone;
    public int admin;
    public int parent;
    public int internet;
    public double dailyHours;
    public String unlimitedUsage;
    public long usage;
    public Boolean selected;

    public boolean isAdmin() {
        return admin == 1;
    }

    public boolean isInternetOn() {
        return internet == 1;
    }

    public String getAvatarUrl() {
        return avatar;
    }

    public void setAvatarUrl(String avatarUrl) {
        this.avatar = avatarUrl;
    }
}
