package com.galravex.lib.network.net.domain;

/**
 * The base URLs of one domain set: the SDK API (init, credentials, account) and the two pay domains.
 */
public class DomainConfig {
    /**
     * The fields are final, so a set never changes once built. Replace the whole set through
     * DomainConfigFactory.setDomainConfig.
     */
    public final String baseURL;
    public final String baseURLPay;
    public final String baseURLUnionPay;

    public DomainConfig(String baseURL, String baseURLPay, String baseURLUnionPay) {
        this.baseURL = baseURL;
        this.baseURLPay = baseURLPay;
        this.baseURLUnionPay = baseURLUnionPay;
    }
}
