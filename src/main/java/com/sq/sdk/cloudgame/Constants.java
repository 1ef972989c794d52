/*
 * Holds one shared, mutable JSON settings object, which getConfig returns as the same instance.
 */
package com.sq.sdk.cloudgame;

import org.json.JSONObject;

/** The cloud SDK's settings. */
public class Constants {
    public static JSONObject config = new JSONObject();

    public static JSONObject getConfig() {
        return config;
    }
}
