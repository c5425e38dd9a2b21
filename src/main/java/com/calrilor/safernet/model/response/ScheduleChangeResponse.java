package com.calrilor.safernet.model.response;

/**
 * The off-time schedule as saved.
 */
public class ScheduleChangeResponse extends ApiBaseResponse {
    public ProfileDetailResponse.Schedule schedule;
}
