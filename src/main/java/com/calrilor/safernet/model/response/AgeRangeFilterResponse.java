package com.calrilor.safernet.model.response;

import java.util.List;

/**
 * The filter levels (age ranges), each with its web categories.
 */
public class AgeRangeFilterResponse extends ApiBaseResponse {
    public List<Range> ranges;

    public static class Range {
        public String id;
        public String title;
        /** Index in the full list when shown in a filtered one; -1 when unset. */
        public int position = -1;
        public List<Category> categories;
    }

    /**
     * A web category. access is its saved state ("OK", "BLOCKED", "BLOCKED_PERMANENTLY"),
     * tmpState the state being edited, null while unedited.
     */
    public static class Category {
        public String id;
        public String title;
        public String description;
        public String access;
        public boolean selected;
        public int sort;
        public String tmpState;

        public String getTmpState() {
            return tmpState;
        }

        public void setTmpState(String tmpState) {
            this.tmpState = tmpState;
        }

        /** Starts editing from the saved access. */
        public void setTmpState() {
            this.tmpState = access;
        }
    }
}
