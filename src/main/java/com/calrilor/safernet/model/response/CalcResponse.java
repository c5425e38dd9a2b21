package com.calrilor.safernet.model.response;

/**
 * The price of a plan: monthly and what is due today.
 */
public class CalcResponse extends ApiBaseResponse {
    public String monthPay;
    public String todayPay;
}
