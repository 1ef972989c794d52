package com.galravex.lib.bean;

/**
 * A standby base URL for one DomainType (GMSDKUtil.putReserveDomainParameter).
 */
public class ReserveDomainParameter {
    private final String baseURL;

    public ReserveDomainParameter(String baseURL) {
        this.baseURL = baseURL;
    }

    public String getBaseURL() {
        return baseURL;
    }
}
