package com.calrilor.safernet.model.response;

import java.util.List;

/**
 * The avatars a profile can take; user_id is set on those the user uploaded.
 */
public class AvatarListResponse extends ApiBaseResponse {
    public List<Avatar> avatars;

    public static class Avatar {
        public String id;
        public String url;
        public String user_id;
    }
}
