package com.calrilor.safernet.model.response;

import java.util.List;

/**
 * The categories a profile is not notified about and its app restrictions.
 */
public class SilentCatsAndAppBlockedResponse extends ApiBaseResponse {
    public boolean silent;
    public List<Long> silentCatIds;
    public List<AppsRestrictionsResponse.AppRestriction> apps;
}
