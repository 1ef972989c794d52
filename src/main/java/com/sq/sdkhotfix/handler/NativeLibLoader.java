package com.sq.sdkhotfix.handler;

import android.content.Context;
import android.text.TextUtils;

import com.sq.base.pub.SdkUtils;
import com.sq.sdkhotfix.consts.SdkHotFixEventCode;
import com.sq.sdkhotfix.download.ThreadPool;
import com.sq.sdkhotfix.listener.IHotFixListener;

import java.io.File;
import java.util.Arrays;

/**
 * Handles native libraries stored under filesDir/soDirName/jni/<abi>/lib<name>.so for the device
 * ABI.
 */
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
        this.abi = SdkUtils.getCpuAbi(context);
    }

    /**
     * If isLoadSo is false, the .so files are copied into the private app dir, and the result is
     * reported as a SET code. If true, they are loaded and the result is reported as a LOAD code.
     * loadListener may get more than one callback.
     */
    public SdkHotFixEventCode loadSo(boolean isLoadSo, IHotFixListener loadListener) {
        SdkHotFixEventCode code;
        if (allSoFilesExist()) {
            String errMsg = "";
            if (!isLoadSo) {
                File dir = context.getDir(soDirName, Context.MODE_PRIVATE);
                for (String soName : soNames) {
                    String fileName = filesDir + "/" + soDirName + "/jni/" + abi + "/lib" + soName + ".so";
                    String destName = "lib" + soName + ".so";

                    File src = new File(fileName);
                    File dest = new File(dir, destName);

                    // An old copy is deleted first so that the copy writes a fresh file. The
                    // delete result is only logged.
                    if (dest.exists()) {
                        SdkUtils.logDebug("prepareToInternalStorage delete " + dest.delete());
                    }

                    //将SO文件复制到私有目录
                    boolean isSuccess = SdkUtils.copyFile(src.getAbsolutePath(), dest.getAbsolutePath());
                    if (!isSuccess) {
                        errMsg = "copyFile error:" + src.getAbsolutePath() + " to " + dest.getAbsolutePath();
                        // Stops at the first failed copy. Libraries copied before it stay in the
                        // private dir.
                        break;
                    }
                }
            } else {
                errMsg = loadSoFiles(loadListener);
            }

            if (!TextUtils.isEmpty(errMsg)) {
                code = isLoadSo ? SdkHotFixEventCode.HOT_FIX_LOAD_SO_FAIL : SdkHotFixEventCode.HOT_FIX_SET_SO_FAIL;
                SdkUtils.logDebug("loadFilesSo error:" + errMsg);
                if (loadListener != null) {
                    loadListener.onFixed(code, errMsg);
                }
            } else {
                code = isLoadSo ? SdkHotFixEventCode.HOT_FIX_LOAD_SO_SUCCESS : SdkHotFixEventCode.HOT_FIX_SET_SO_SUCCESS;
                SdkUtils.logDebug("loadFilesSo success");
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
     * Returns true only if every name has a file. An empty soNames array gives true.
     */
    public final boolean allSoFilesExist() {
        SdkUtils.logDebug("checkFileExist");
        for (String soName : soNames) {
            File file = new File(filesDir + "/" + soDirName + "/jni/" + abi + "/lib" + soName + ".so");
            if (!file.exists()) {
                SdkUtils.logDebug("so File not found:" + file.getAbsolutePath());
                return false;
            }
        }

        return true;
    }

    /**
     * Deletes the whole jni tree for all ABIs. Success is judged by rechecking the current ABI's
     * files.
     */
    public boolean clearSo() {
        SdkUtils.logDebug("clearSoInFiles");
        try {
            String dir = filesDir + "/" + soDirName + "/jni";
            File soZip = new File(dir);
            SdkUtils.deleteFile(soZip);

            // If soNames is empty, allSoFilesExist is always true, so this method always reports
            // failure.
            if (allSoFilesExist()) {
                SdkUtils.logDebug("so delete fail");
                return false;
            } else {
                SdkUtils.logDebug("so delete success");
                return true;
            }
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * Loads the library by name on the pool thread and reports through the listener, not through a
     * return value.
     */
    public final void loadLibByName(String soName, IHotFixListener loadListener) {
        SdkUtils.logDebug("loadLibsSo by name " + soName);
        ThreadPool.execute(() -> {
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
     * Only missing files are added to the returned message before it returns. Load errors happen
     * later on pool threads, after the string has already been built.
     */
    public final String loadSoFiles(IHotFixListener loadListener) {
        StringBuilder errMsg = new StringBuilder();
        SdkUtils.logDebug("loadFilesSo " + Arrays.toString(soNames));
        for (String soName : soNames) {
            File file = new File(filesDir + "/" + soDirName + "/jni/" + abi + "/lib" + soName + ".so");
            if (!file.exists()) {
                SdkUtils.logDebug("File not found " + soName);
                if (loadListener != null) {
                    loadListener.onFixed(SdkHotFixEventCode.HOT_FIX_SO_NOT_FOUND, "so File not found :" + soName);
                }
                errMsg.append("so File not found :").append(soName);
            } else {
                ThreadPool.execute(() -> {
                    try {
                        SdkUtils.logDebug("loadFilesSo " + file.getAbsolutePath());
                        System.load(file.getAbsolutePath());
                    } catch (UnsatisfiedLinkError e) {
                        e.printStackTrace();
                        file.delete();
                        loadLibByName(soName, loadListener);
                        e.printStackTrace();
                        errMsg.append(e.getMessage());
                    } catch (Exception e) {
                        e.printStackTrace();
                        errMsg.append(e.getMessage());
                    }
                });
            }
        }
        return errMsg.toString();
    }
}
