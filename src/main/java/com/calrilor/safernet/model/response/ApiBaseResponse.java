package com.calrilor.safernet.model.response;

/**
 * Common part of the payloads: code 200 means the call succeeded; otherwise code and status
 * carry the failure and message its text.
 */
public class ApiBaseResponse {
    public int code;
    public int status;
    public String message;

    public boolean isSuccessful() {
        return code == 200;
    }
}
