package com.cylara.acsdk.core;

import com.cylara.utils.ContextHolder;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/** Engine configuration on the Java side: the config directory and the order ports are tried in. */
public final class AcsConfig {
    private AcsConfig() { }

    /** The directory the engine keeps its config (profile.json) in, under the app's files. */
    public static String getConfigDir() {
        File dir = new File(ContextHolder.getContext().getFilesDir(), "acsdk");
        // The path is returned whether or not mkdirs succeeded.
        dir.mkdirs();
        return dir.getPath();
    }

    /** The port entries ordered by their private "port", lowest first; the first one is used first. */
    public static JSONArray sortPorts(JSONArray ports) {
        List<JSONObject> list = new ArrayList<>();
        // A null array gives an empty result, and entries that are not objects are dropped.
        for (int i = 0; ports != null && i < ports.length(); i++) {
            JSONObject port = ports.optJSONObject(i);
            if (port != null) {
                list.add(port);
            }
        }
        // optInt makes a missing port 0, so it sorts first. List.sort is stable, so equal ports
        // keep their input order. Example: 443, none, 80 gives none, 80, 443.
        list.sort((a, b) -> Integer.compare(a.optInt("port"), b.optInt("port")));
        // A new array; the input is left untouched.
        return new JSONArray(list);
    }
}
