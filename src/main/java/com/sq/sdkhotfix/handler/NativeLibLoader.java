/*
 * Finds prebuilt native libraries for one ABI at files/<soDirName>/jni/<abi>/lib<name>.so and
 * either copies them into the app's private directory or loads them into the process. loadSo picks
 * the mode, first requiring every expected file to exist, and reports one final event code through
 * the listener and as its return value. Loading runs System.load on the HotFixUtils executor and
 * waits for every load; a library that fails to link is deleted and retried by plain name. clearSo
 * removes the whole jni tree.
 */
package com.sq.sdkhotfix.handler;

import android.content.Context;
import android.text.TextUtils;

import com.sq.base.pub.HotFixUtils;
import com.sq.sdkhotfix.consts.SdkHotFixEventCode;
import com.sq.sdkhotfix.listener.IHotFixListener;

import java.io.File;
import java.util.Arrays;
import java.util.concurrent.CountDownLatch;

public class NativeLibLoader {
    public final Context context;
    public final String filesDir;
    public final String soDirName;
    public final String[] soNames;
    public final String abi;

    public NativeLibLoader(Context context, String dirName, String[] soNames) {
        this.context = context;
        this.filesDir = context.getFilesDir().getAbsolutePath();
        this.soDirName = dirName;
        this.soNames = soNames;
        // Resolved once at construction; every path below uses it, so files under other ABI
        // folders are never looked at.
        this.abi = HotFixUtils.getAbiName(context);
    }

    /**
     * isLoadSo false copies the files and reports SET_SO codes; true loads them and reports
     * LOAD_SO codes. The final onFixed comes from here, but in load mode the listener may already
     * have had per-library events from loadSoFiles.
     */
    public SdkHotFixEventCode loadSo(boolean isLoadSo, IHotFixListener loadListener) {
        SdkHotFixEventCode code;
        if (allSoFilesExist()) {
            String errMsg = "";
            if (!isLoadSo) {
                File dir = context.getDir(soDirName, Context.MODE_PRIVATE);
                for (String soName : soNames) {
                    // With filesDir /data/x/files, soDirName fix, abi arm64-v8a and soName foo
                    // this is /data/x/files/fix/jni/arm64-v8a/libfoo.so, copied as libfoo.so into
                    // the app_fix directory.
                    String fileName = filesDir + "/" + soDirName + "/jni/" + abi + "/lib" + soName + ".so";
                    String destName = "lib" + soName + ".so";

                    File src = new File(fileName);
                    File dest = new File(dir, destName);

                    // The delete result is only logged; copyFile is attempted either way.
                    if (dest.exists()) {
                        HotFixUtils.logDebug("prepareToInternalStorage delete " + dest.delete());
                    }

                    //将SO文件复制到私有目录
                    boolean isSuccess = HotFixUtils.copyFile(src.getAbsolutePath(), dest.getAbsolutePath());
                    if (!isSuccess) {
                        errMsg = "copyFile error:" + src.getAbsolutePath() + " to " + dest.getAbsolutePath();
                        // Stops at the first failed copy, so later libraries are left as they
                        // were.
                        break;
                    }
                }
            } else {
                errMsg = loadSoFiles(loadListener);
            }

            // Any non-empty message counts as failure, including one that only records a link
            // error handed off to the by-name retry.
            if (!TextUtils.isEmpty(errMsg)) {
                code = isLoadSo ? SdkHotFixEventCode.HOT_FIX_LOAD_SO_FAIL : SdkHotFixEventCode.HOT_FIX_SET_SO_FAIL;
                HotFixUtils.logDebug("loadFilesSo error:" + errMsg);
                if (loadListener != null) {
                    loadListener.onFixed(code, errMsg);
                }
            } else {
                code = isLoadSo ? SdkHotFixEventCode.HOT_FIX_LOAD_SO_SUCCESS : SdkHotFixEventCode.HOT_FIX_SET_SO_SUCCESS;
                HotFixUtils.logDebug("loadFilesSo success");
                if (loadListener != null) {
                    loadListener.onFixed(code, "loadFilesSo success");
                }
            }
        } else {
            code = SdkHotFixEventCode.HOT_FIX_SO_NOT_FOUND;
            if (loadListener != null) {
                loadListener.onFixed(code, "so File not found");
            }
        }
        return code;
    }

    /**
     * Returns false at the first missing file; an empty soNames array counts as all present.
     */
    public final boolean allSoFilesExist() {
        HotFixUtils.logDebug("checkFileExist");
        for (String soName : soNames) {
            File file = new File(filesDir + "/" + soDirName + "/jni/" + abi + "/lib" + soName + ".so");
            if (!file.exists()) {
                HotFixUtils.logDebug("so File not found:" + file.getAbsolutePath());
                return false;
            }
        }

        return true;
    }

    /**
     * Deletes the jni directory for every ABI, not only the current one. It reports success once
     * allSoFilesExist is false, which happens as soon as any one expected file is gone.
     */
    public boolean clearSo() {
        HotFixUtils.logDebug("clearSoInFiles");
        try {
            String jniPath = filesDir + "/" + soDirName + "/jni";
            File jniDir = new File(jniPath);
            HotFixUtils.deleteRecursively(jniDir);

            if (allSoFilesExist()) {
                HotFixUtils.logDebug("so delete fail");
                return false;
            } else {
                HotFixUtils.logDebug("so delete success");
                return true;
            }
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * Returns at once; the outcome reaches the caller only through the listener, on an executor
     * thread. UnsatisfiedLinkError is named because it is an Error, not an Exception.
     */
    public final void loadLibByName(String soName, IHotFixListener loadListener) {
        HotFixUtils.logDebug("loadLibsSo by name " + soName);
        HotFixUtils.execute(() -> {
            try {
                System.loadLibrary(soName);
                if (loadListener != null) {
                    loadListener.onFixed(SdkHotFixEventCode.HOT_FIX_LOAD_LIB_SO_SUCCESS, "loadLibsSo success :" + soName);
                }
            } catch (UnsatisfiedLinkError | Exception throwable) {
                throwable.printStackTrace();
                if (loadListener != null) {
                    loadListener.onFixed(SdkHotFixEventCode.HOT_FIX_LOAD_LIB_SO_FAIL, throwable.getMessage());
                }
            }
        });
    }

    /**
     * Missing files and the load errors of the pool threads are added to the returned message; it
     * returns once every load has run.
     */
    public final String loadSoFiles(IHotFixListener loadListener) {
        // A StringBuffer, since pool threads append to it concurrently.
        StringBuffer errMsg = new StringBuffer();
        // Counted down exactly once per name, either below for a missing file or in the finally
        // block, so await returns only after every name is handled; with no names it returns at
        // once.
        CountDownLatch loaded = new CountDownLatch(soNames.length);
        HotFixUtils.logDebug("loadFilesSo " + Arrays.toString(soNames));
        for (String soName : soNames) {
            File file = new File(filesDir + "/" + soDirName + "/jni/" + abi + "/lib" + soName + ".so");
            if (!file.exists()) {
                HotFixUtils.logDebug("File not found " + soName);
                if (loadListener != null) {
                    loadListener.onFixed(SdkHotFixEventCode.HOT_FIX_SO_NOT_FOUND, "so File not found :" + soName);
                }
                errMsg.append("so File not found :").append(soName);
                loaded.countDown();
            } else {
                HotFixUtils.execute(() -> {
                    try {
                        HotFixUtils.logDebug("loadFilesSo " + file.getAbsolutePath());
                        System.load(file.getAbsolutePath());
                    } catch (UnsatisfiedLinkError e) {
                        e.printStackTrace();
                        // The failing file is deleted and the library is retried through
                        // System.loadLibrary. That retry is also asynchronous and not awaited, so
                        // its result reaches only the listener, while the original link error
                        // still goes into errMsg.
                        file.delete();
                        loadLibByName(soName, loadListener);
                        e.printStackTrace();
                        errMsg.append(e.getMessage());
                    } catch (Exception e) {
                        e.printStackTrace();
                        errMsg.append(e.getMessage());
                    } finally {
                        loaded.countDown();
                    }
                });
            }
        }
        try {
            // An interrupt ends the wait early and its message is added, so the caller sees a
            // failure even though some loads may still be running.
            loaded.await();
        } catch (InterruptedException e) {
            errMsg.append(e.getMessage());
        }
        return errMsg.toString();
    }
}
