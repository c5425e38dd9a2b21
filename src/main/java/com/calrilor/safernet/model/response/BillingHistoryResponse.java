/*
 * Holds the account's past charges, each with its creation time, object and amount as strings.
 */
package com.calrilor.safernet.model.response;

import java.util.List;

/**
 * Past charges of the account.
 */
public class BillingHistoryResponse extends ApiBaseResponse {
    public List<BillingHistory> historyItems;

    public static class BillingHistory {
        public String created;
        public String object;
        public String amount;
    }
}
