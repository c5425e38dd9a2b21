package com.calrilor.safernet.model.response;

/**
 * The latest app version the server offers.
 */
public class AppVersionResponse extends ApiBaseResponse {
    public AppVersionResponseData version;

    public static class AppVersionResponseData {
        public int versionCode;
        public String description;
    }
}
