package com.calrilor.safernet.model.response;

import java.util.List;

/**
 * The profile's role after a filter level change, with the access of each customized category.
 */
public class AgeRangeFilterChangeResponse extends ApiBaseResponse {
    public Role role;

    public static class Role {
        public List<Category> categories;
    }

    public static class Category {
        public String catId;
        public String access;
    }
}
