/*
 * Streams bytes from an asset or a file into a same-named file in a target directory, turning any
 * IOException into a logged false.
 */
package com.cylara.utils;

import android.content.Context;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Copies an asset or a file into a directory under its own name; returns false when it fails.
 */
public final class FileCopier {
    private FileCopier() { }

    public static boolean copyAsset(Context context, String assetName, File destDir) {
        try (InputStream in = context.getAssets().open(assetName)) {
            // An asset name with folders keeps them under destDir; copy creates the parent
            // folders.
            return copy(in, new File(destDir, assetName));
        } catch (IOException e) {
            Log.error("FileCopier", "copy asset " + assetName + ": " + e);
            return false;
        }
    }

    public static boolean copyFile(File src, File destDir) {
        try (InputStream in = new FileInputStream(src)) {
            return copy(in, new File(destDir, src.getName()));
        } catch (IOException e) {
            Log.error("FileCopier", "copy " + src + ": " + e);
            return false;
        }
    }

    private static boolean copy(InputStream in, File dest) throws IOException {
        dest.getParentFile().mkdirs();
        // An existing file at dest is overwritten; an IOException here is caught by the caller's
        // catch.
        try (OutputStream out = new FileOutputStream(dest)) {
            byte[] buf = new byte[8192];
            for (int n; (n = in.read(buf)) > 0; ) {
                out.write(buf, 0, n);
            }
        }
        return true;
    }
}
