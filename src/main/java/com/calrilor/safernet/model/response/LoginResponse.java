package com.calrilor.safernet.model.response;

import com.calrilor.safernet.model.ProfileDto;

import java.util.List;

/**
 * The logged-in account: its token, plan, profiles and device counts. username and password are
 * set locally before the login is stored.
 */
public class LoginResponse extends ApiBaseResponse {
    public String token;
    public String planId;
    public String username;
    public String password;
    public List<ProfileDto> profiles;
    public UserBoard userBoard;

    public static class UserBoard {
        public int totalDevice;
        public int activeDevice;
    }
}
