// Stand-in for the com.urlhttp HTTP client (no registry serves it): a JSON object body.
package com.urlhttp;

import com.urlhttp.json.JsonConverter;

import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;

public final class JsonBody {
    private JsonBody() {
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
            return new RequestBody("application/json; charset=utf-8", JsonConverter.objectToJson(params).getBytes(StandardCharsets.UTF_8), null);
        }
    }
}
