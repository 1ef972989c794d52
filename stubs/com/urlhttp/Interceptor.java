// Stand-in for the com.urlhttp HTTP client (no registry serves it): a step around each call, as
// registered with URLHttpClient.Builder.addInterceptor.
package com.urlhttp;

import java.io.IOException;

public interface Interceptor {
    Response intercept(Chain chain) throws IOException;

    interface Chain {
        Request request();

        Response proceed(Request request) throws IOException;
    }
}
