package com.calrilor.safernet.model.response;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * The timezones a profile can be set to.
 */
public class TimezoneListResponse extends ApiBaseResponse {
    public Timezone[] timezones;

    public List<Timezone> getAsList() {
        return timezones == null ? new ArrayList<Timezone>() : new ArrayList<>(Arrays.asList(timezones));
    }

    /**
     * full is the label, e.g. "(UTC+01:00) Europe/Paris".
     */
    public static class Timezone {
        public String full;
    }
}
