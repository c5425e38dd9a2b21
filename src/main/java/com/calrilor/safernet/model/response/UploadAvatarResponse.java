package com.calrilor.safernet.model.response;

/**
 * The avatar made from an uploaded picture.
 */
public class UploadAvatarResponse extends ApiBaseResponse {
    public Avatar avatar;

    public static class Avatar {
        public String id;
        public String fullPath;
    }
}
