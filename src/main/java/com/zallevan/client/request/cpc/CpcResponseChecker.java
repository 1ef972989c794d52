package com.zallevan.client.request.cpc;

import com.zallevan.client.exception.AcsPlayerException;
import com.zallevan.client.exception.ForceCloseException;
import com.sq.api.core.HttpResponse;

import org.json.JSONObject;

/** Turns a CPC answer that is not a success into an exception; a business error forces the close. */
public final class CpcResponseChecker {
    public static void check(HttpResponse response) throws Exception {
        if (response == null) {
            // 5021100 when there is no response at all.
            throw new AcsPlayerException(5021100, "no response");
        }
        if (response.getStatusCode() != 200) {
            // The HTTP status becomes the error code: -1 when the call itself failed.
            throw new AcsPlayerException(response.getStatusCode(), String.valueOf(response.getError()));
        }
        JSONObject json = new JSONObject(response.getBodyByteString());
        if (!"1".equals(json.optString("code"))) {
            // Any code but "1" forces the close; a non-numeric code is reported as -1. A body that
            // isn't JSON throws a JSONException above instead.
            throw new ForceCloseException(json.optInt("code", -1), json.optString("message"), json.optString("code"), response.getBodyByteString());
        }
    }
}
