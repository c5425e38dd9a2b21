/*
 * Carries the account holder's contact fields and user board, as parsed from the user detail
 * request.
 */
package com.calrilor.safernet.model.response;

/**
 * The account holder's details.
 */
public class UserDetailResponse extends ApiBaseResponse {
    public User user;

    public static class User {
        public String email;
        public String firstName;
        public String lastName;
        public String phoneNumber;
        public LoginResponse.UserBoard userBoard;
    }
}
