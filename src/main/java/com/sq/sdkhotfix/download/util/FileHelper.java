package com.sq.sdkhotfix.download.util;

import java.io.File;
import java.io.IOException;

public class FileHelper {
    /**
     * Also true when the directory already exists. False when a file has that name or mkdirs
     * fails.
     */
    public static boolean createDirIfAbsent(File dir) {
        return dir.isDirectory() || dir.mkdirs();
    }

    /** Creates the file and its missing parent directories; true when it exists as a file afterwards. */
    public static boolean createFileIfAbsent(File file) {
        if (file.isFile()) {
            return true;
        }
        File parent = file.getParentFile();
        try {
            // A failure in createNewFile is turned into false rather than thrown.
            return (parent == null || createDirIfAbsent(parent)) && file.createNewFile();
        } catch (IOException e) {
            return false;
        }
    }
}
