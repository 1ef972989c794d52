package com.sq.sdk.cloudgame;

/** One business (product) the cloud SDK serves: the platform's login of its user and the service's address. */
public class BusinessInfo {
    public String serverToken;
    public String proId;
    public String memId;
    public String appLicenseId;
    public String domainName;
}
