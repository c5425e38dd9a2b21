package com.calrilor.safernet.model.response;

import java.util.List;

/**
 * Whether blocked-category notifications are on, and the categories left out of them.
 */
public class SilentNotificationConfigResponse extends ApiBaseResponse {
    public boolean silent;
    public List<Long> catIds;
}
