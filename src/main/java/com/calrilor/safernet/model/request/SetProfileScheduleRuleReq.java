package com.calrilor.safernet.model.request;

/**
 * Adds (type 0), updates (1) or deletes (2) an off-time schedule. day is one day key or a comma
 * list ("mon,wed"), start and end are "HH:mm".
 */
public class SetProfileScheduleRuleReq {
    public int type;
    public String id;
    public String title;
    public int active;
    public int enabled;
    public String day;
    public String start;
    public String end;
}
