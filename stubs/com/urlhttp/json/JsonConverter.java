// Stand-in for the com.urlhttp HTTP client (no registry serves it): JSON to and from objects,
// handed on to Gson.
package com.urlhttp.json;

import com.google.gson.Gson;

public final class JsonConverter {
    private static final Gson GSON = new Gson();

    private JsonConverter() {
    }

    public static String objectToJson(Object object) {
        return GSON.toJson(object);
    }

    /** Parses into the type the reference captured; an open type gives plain maps, lists and values. */
    public static <T> T jsonToObject(String json, TypeReference<T> typeReference) {
        java.lang.reflect.Type type = typeReference.getType();
        return GSON.fromJson(json, type == null ? Object.class : type);
    }
}
