package com.sq.base;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/** Maps each cloud phone's userPhoneId to the id of the task its multi-task activity runs in. */
public class MultiTaskCollector {
    private static final MultiTaskCollector instance = new MultiTaskCollector();
    public static final Map<String, String> taskMap = new ConcurrentHashMap<>();

    public static MultiTaskCollector getInstance() {
        return instance;
    }
}
