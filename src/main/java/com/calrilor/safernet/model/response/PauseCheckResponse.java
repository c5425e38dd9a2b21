package com.calrilor.safernet.model.response;

/**
 * How long this device may pause its protection.
 */
public class PauseCheckResponse extends ApiBaseResponse {
    public PauseData data;

    public static class PauseData {
        public int minutes;
    }
}
