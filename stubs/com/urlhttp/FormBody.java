// Stand-in for the com.urlhttp HTTP client (no registry serves it): an
// application/x-www-form-urlencoded body; nested maps and lists are sent as JSON text.
package com.urlhttp;

import com.urlhttp.json.JsonConverter;

import java.nio.charset.StandardCharsets;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Map;

public final class FormBody {
    private FormBody() {
    }

    static String encode(Map<String, Object> params) {
        StringBuilder sb = new StringBuilder();
        if (params != null) {
            for (Map.Entry<String, Object> e : params.entrySet()) {
                Object v = e.getValue();
                if (v instanceof Map || v instanceof Collection) {
                    v = JsonConverter.objectToJson(v);
                }
                sb.append(sb.length() == 0 ? "" : "&").append(Request.urlEncode(e.getKey())).append('=').append(Request.urlEncode(v));
            }
        }
        return sb.toString();
    }

    public static class Builder {
        private final Map<String, Object> params = new LinkedHashMap<>();

        public Builder addParameter(Map<String, Object> params) {
            if (params != null) {
                this.params.putAll(params);
            }
            return this;
        }

        public RequestBody build() {
            return new RequestBody("application/x-www-form-urlencoded", encode(params).getBytes(StandardCharsets.UTF_8), null);
        }
    }
}
