/*
 * Carries the billing reply: card and address fields in Billing, with the subscription nested
 * inside it.
 */
package com.calrilor.safernet.model.response;

/**
 * The account's card, billing address and subscription.
 */
public class BillingInformationResponse extends ApiBaseResponse {
    public Billing billing;

    public static class Billing {
        public String name;
        public String last4;
        public String exp_month;
        public String exp_year;
        public String cvv;
        public String address_country;
        public String address_line1;
        public String address_city;
        public String address_state;
        public String address_zip;
        public Subscription subscription;
    }

    /**
     * Plan, active and total device counts, status, period end and an amount already formatted for
     * display, all kept as the server sends them.
     */
    public static class Subscription {
        public String plan;
        public int active_device;
        public int total_device;
        public String status;
        public String current_period_end;
        public String amount_formatted;
    }
}
