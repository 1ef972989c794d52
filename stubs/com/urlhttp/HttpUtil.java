// Stand-in for the com.urlhttp HTTP client (no registry serves it): the success rule for the
// business code that the SDK's servers put in their JSON answers.
package com.urlhttp;

public final class HttpUtil {
    public static final int SUCCEED_CODE = 200;

    private HttpUtil() {
    }

    public static boolean isSucceedRequestWithCode(int code) {
        return code == SUCCEED_CODE;
    }
}
