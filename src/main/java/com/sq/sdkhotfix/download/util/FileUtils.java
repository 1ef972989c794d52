package com.sq.sdkhotfix.download.util;

import com.sq.base.pub.HotFixUtils;

import java.io.File;

public class FileUtils {
    /** Decides whether dst, which already exists, is replaced by src. */
    public interface OnReplace {
        boolean onReplace(File src, File dst);
    }

    /**
     * Copies the file or directory tree from into to. An existing target file is replaced only
     * when onReplace (if given) agrees. False when from is missing or a copy failed.
     */
    public static boolean copy(File from, File to, OnReplace onReplace) {
        // Directories are merged into to. Files already in to that from lacks are kept.
        if (from.isDirectory()) {
            if (!FileHelper.createDirIfAbsent(to)) {
                return false;
            }
            File[] children = from.listFiles();
            boolean ok = true;
            // listFiles gives null on an I/O error. That is treated as an empty directory and
            // still counts as copied.
            for (File child : children == null ? new File[0] : children) {
                // &= keeps copying the other children after one fails, and the result reports any
                // failure.
                ok &= copy(child, new File(to, child.getName()), onReplace);
            }
            return ok;
        }
        if (!from.isFile()) {
            return false;
        }
        if (to.exists() && onReplace != null && !onReplace.onReplace(from, to)) {
            // A declined replace is not a failure. The existing file is left as it was.
            return true;
        }
        return HotFixUtils.copyFile(from.getAbsolutePath(), to.getAbsolutePath());
    }

    /** Empties the directory, keeping the directory itself. */
    public static void clearDir(File dir) {
        File[] children = dir.listFiles();
        if (children != null) {
            for (File child : children) {
                HotFixUtils.deleteRecursively(child);
            }
        }
    }
}
