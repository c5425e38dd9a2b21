package com.calrilor.safernet.model.response;

/**
 * The page where a free account is upgraded.
 */
public class TryNowToPaidResponse extends ApiBaseResponse {
    public String url;
}
