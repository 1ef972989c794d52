/*
 * Turns JSON object text into plain Java maps and lists, so callers read answers without org.json
 * types. getMap parses the text and hands the root to toMap, which walks its keys and passes each
 * value through value. That method recurses into nested objects and arrays.
 */
package com.galravex.lib.network.utils;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public final class JsonUtils {
    private JsonUtils() {
    }

    /** A JSON object as a map (nested objects and arrays as maps and lists); bad JSON gives an empty map. */
    public static Map<String, Object> getMap(String json) {
        try {
            return toMap(new JSONObject(json));
        } catch (Exception e) {
            // A parse failure, such as text whose root is an array, ends here with an empty map
            // instead of an exception.
            return new LinkedHashMap<>();
        }
    }

    private static Map<String, Object> toMap(JSONObject o) {
        // LinkedHashMap keeps the keys in the order keys() yields them.
        Map<String, Object> map = new LinkedHashMap<>();
        for (Iterator<String> keys = o.keys(); keys.hasNext(); ) {
            String k = keys.next();
            map.put(k, value(o.opt(k)));
        }
        return map;
    }

    private static Object value(Object v) {
        if (v instanceof JSONObject) {
            return toMap((JSONObject) v);
        }
        if (v instanceof JSONArray) {
            JSONArray a = (JSONArray) v;
            List<Object> list = new ArrayList<>();
            for (int i = 0; i < a.length(); i++) {
                list.add(value(a.opt(i)));
            }
            return list;
        }
        // Numbers, strings and booleans pass through as org.json typed them; only the
        // JSONObject.NULL sentinel becomes a real null.
        return v == JSONObject.NULL ? null : v;
    }
}
