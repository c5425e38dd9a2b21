package com.calrilor.safernet.model.response;

import com.calrilor.safernet.model.ProfileDto;

import java.util.List;

/**
 * The account's profiles, with the account's current plan.
 */
public class ProfileListResponse extends ApiBaseResponse {
    public List<ProfileDto> profiles;
    public String planId;
}
