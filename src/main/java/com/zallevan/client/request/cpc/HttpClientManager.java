package com.zallevan.client.request.cpc;

/**
 * The CPC HTTP client's base URL. Each call opens its own connection to the worker domain in force
 * (HttpConfig), so after a domain change there is no client left to drop: reset has nothing to do.
 */
public final class HttpClientManager {
    private static final HttpClientManager INSTANCE = new HttpClientManager();

    public static HttpClientManager getInstance() {
        return INSTANCE;
    }

    public String baseUrl() {
        String domain = HttpConfig.getHttpDomain();
        // Drops one trailing slash so CLIENT_API's leading "/" isn't doubled: "host/" gives
        // "host".
        return domain.endsWith("/") ? domain.substring(0, domain.length() - 1) : domain;
    }

    public void reset() {
    }
}
