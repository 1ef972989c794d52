package com.zallevan.client.request.cpc.openapi;

import com.sq.api.core.HttpResponse;

import org.json.JSONObject;

/** An OpenAPI answer wraps its payload: a success gives the "data" part, anything else the body as it came. */
public final class OpenApiResponseParser {
    public static String parseBody(HttpResponse response) {
        String body = response.getBodyByteString();
        try {
            JSONObject json = new JSONObject(body);
            // Needs code "1" and a data key; a body that isn't JSON, or any other code, comes back
            // unchanged.
            if ("1".equals(json.optString("code")) && json.has("data")) {
                // A data object or array comes back as its JSON text.
                return String.valueOf(json.get("data"));
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return body;
    }
}
