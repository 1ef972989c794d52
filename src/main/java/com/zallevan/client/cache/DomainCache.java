/*
 * Both values live as strings in the shared preferences from Utils: the backup list as JSON array
 * text, the worker domain as plain text; saves use apply, so writes finish asynchronously.
 */
package com.zallevan.client.cache;

import com.zallevan.client.utils.Utils;

import org.json.JSONArray;

import java.util.ArrayList;
import java.util.List;

/** Saved CPC domains: the backup top domains from the SDK config and the last worker domain that worked. */
public final class DomainCache {
    private static final DomainCache INSTANCE = new DomainCache();
    private static final String BAK = "BAK_TOP_DOMAIN_NAMES";
    private static final String WORKER = "AVAILABLE_WORKER_DOMAIN";

    public static DomainCache getInstance() {
        return INSTANCE;
    }

    public List<String> getBakTopDomainNames() {
        List<String> list = new ArrayList<>();
        try {
            // Nothing saved reads as "[]", an empty list; a parse error is logged and returns the
            // names read so far, none for bad JSON.
            JSONArray array = new JSONArray(Utils.getPreferences().getString(BAK, "[]"));
            for (int i = 0; i < array.length(); i++) {
                list.add(array.getString(i));
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return list;
    }

    /** A null list keeps the saved one. */
    public void saveBakTopDomainNames(JSONArray names) {
        if (names != null) {
            Utils.getPreferences().edit().putString(BAK, names.toString()).apply();
        }
    }

    public void saveAvailableWorkerDomain(String domain) {
        Utils.getPreferences().edit().putString(WORKER, domain).apply();
    }

    public String getAvailableWorkerDomain() {
        // An empty string means no worker domain has been saved.
        return Utils.getPreferences().getString(WORKER, "");
    }
}
