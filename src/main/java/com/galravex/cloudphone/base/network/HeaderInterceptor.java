/*
 * Fills in default headers on each request in the HTTP chain. A name registered by addHeader is
 * added only where the request lacks it, so the caller's own value wins.
 */
package com.galravex.cloudphone.base.network;

import com.urlhttp.Interceptor;
import com.urlhttp.Request;
import com.urlhttp.Response;

import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.Map;

/** Adds its fixed headers to every request that doesn't carry a header of that name. */
public class HeaderInterceptor implements Interceptor {
    /**
     * Keeps the order names were added, with one value per name; adding a name again replaces its
     * value.
     */
    private final Map<String, String> headers = new LinkedHashMap<>();

    public void addHeader(String name, String value) {
        headers.put(name, value);
    }

    @Override
    public Response intercept(Chain chain) throws IOException {
        Request request = chain.request();
        Request.Builder builder = request.newBuilder();
        for (Map.Entry<String, String> header : headers.entrySet()) {
            if (!request.headers.containsKey(header.getKey())) {
                builder.addHeader(header.getKey(), header.getValue());
            }
        }
        return chain.proceed(builder.build());
    }
}
