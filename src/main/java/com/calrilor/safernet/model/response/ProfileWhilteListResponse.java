package com.calrilor.safernet.model.response;

import com.calrilor.safernet.tools.Utils;

import java.util.ArrayList;
import java.util.List;

/**
 * The domains a profile has allowed or blocked.
 */
public class ProfileWhilteListResponse extends ApiBaseResponse {
    public List<WhiteListItem> items;

    /**
     * One list per filter, holding the items that filter accepts, in order.
     */
    @SafeVarargs
    public final List<WhiteListItem>[] split(Utils.IFilter<WhiteListItem>... filters) {
        @SuppressWarnings("unchecked")
        List<WhiteListItem>[] retval = new List[filters.length];
        for (int i = 0; i < filters.length; i++) {
            retval[i] = new ArrayList<>();
            if (items != null) {
                for (WhiteListItem item : items) {
                    if (filters[i].accept(item)) {
                        retval[i].add(item);
                    }
                }
            }
        }
        return retval;
    }

    /**
     * A domain and its action, "allow" or "block".
     */
    public static class WhiteListItem {
        public String domain;
        public String action;
    }
}
