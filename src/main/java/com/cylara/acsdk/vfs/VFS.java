package com.cylara.acsdk.vfs;

import android.content.Context;
import android.content.res.AssetManager;

import java.io.File;

/**
 * The engine's packed library store (libvfs): a data file, from the app's assets under the ABI's
 * folder or from a directory it was unpacked to, that libraries are loaded or extracted from.
 */
public final class VFS {
    public static final String VFS_DAT = "acsdk.vfs";

    private long handle;

    public VFS(Context context, String abi, String datName) {
        // The store is read from the APK assets at "<abi>/<datName>", for example
        // "arm64-v8a/acsdk.vfs".
        handle = nativeOpen(context.getAssets(), abi + "/" + datName);
    }

    public VFS(Context context, File dir) {
        // With no asset manager, the path is the plain file dir/acsdk.vfs.
        handle = nativeOpen(null, new File(dir, VFS_DAT).getPath());
    }

    /** Loads each library of the store into the process, in order. */
    public void load(String[] paths) {
        for (String path : paths) {
            // The result of nativeLoad is not checked, so a library that fails does not stop the
            // rest from loading.
            nativeLoad(handle, path);
        }
    }

    /** Writes each library of the store into dir under its file name. */
    public void pick(String[] paths, File dir) {
        for (String path : paths) {
            // Only the last path segment is kept, so "lib/x/libfoo.so" is written to
            // dir/libfoo.so. Two paths that share a file name write to the same file.
            nativePick(handle, path, new File(dir, new File(path).getName()).getPath());
        }
    }

    public void clear() {
        nativeClose(handle);
        // Handle 0 marks the store as closed once clear has run.
        handle = 0;
    }

    private static native long nativeOpen(AssetManager assets, String path);

    private static native boolean nativeLoad(long handle, String path);

    private static native boolean nativePick(long handle, String path, String dest);

    private static native void nativeClose(long handle);
}
