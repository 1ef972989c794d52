package com.galravex.cloudphone.base.network;

import com.galravex.cloudphone.util.CloudPhoneUrlConstant;
import com.urlhttp.Interceptor;
import com.urlhttp.Request;
import com.urlhttp.Response;

import java.io.IOException;

/**
 * When the SDK server can't be reached, sends the request again to each standby address in turn;
 * the first that answers becomes the SDK's address.
 */
public class StandbyDomainInterceptor implements Interceptor {
    @Override
    public Response intercept(Chain chain) throws IOException {
        Request request = chain.request();
        try {
            return chain.proceed(request);
        } catch (IOException e) {
            String base = CloudPhoneUrlConstant.baseUrl;
            // Requests to other hosts fail exactly as they would without this interceptor.
            if (!request.url.startsWith(base)) {
                throw e;
            }
            for (String standby : CloudPhoneUrlConstant.standbyUrls) {
                try {
                    // The path after the base is kept: with base "B/" and standby "S/", "B/login"
                    // becomes "S/login". Standbys therefore need the same trailing slash.
                    Response response = chain.proceed(request.newBuilder().url(standby + request.url.substring(base.length())).build());
                    // Later requests go straight to this standby; nothing here switches back.
                    CloudPhoneUrlConstant.baseUrl = standby;
                    return response;
                } catch (IOException next) {
                    e = next;
                }
            }
            // With no standbys the original error is rethrown; otherwise the last standby's error
            // is.
            throw e;
        }
    }
}
