package com.calrilor.safernet.model.response;

/**
 * The domain entry the server created.
 */
public class WhiteListItemAddResponse extends ApiBaseResponse {
    public ProfileWhilteListResponse.WhiteListItem item;
}
