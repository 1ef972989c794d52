package com.sq.xcrash;

import java.io.File;

/** The crash tombstones (files ending in ".xcrash") that the crash capture wrote into logDir. */
public class TombstoneManager {
    public static String logDir;

    public static File[] getAllTombstones() {
        File[] files = logDir == null ? null : new File(logDir).listFiles((dir, name) -> name.endsWith(".xcrash"));
        return files == null ? new File[0] : files;
    }
}
