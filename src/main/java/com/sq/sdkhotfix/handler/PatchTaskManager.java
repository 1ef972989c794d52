/*
 * Downloads a patch archive, unpacks it into a per-name folder under the app's files directory,
 * and reports each stage to an OnGetPatchTaskListener. startPatch builds a DownloadTask whose
 * listener either calls unzipPatch on success or ends the task on failure. Before unpacking, the
 * current patch folder is copied to a "_tmp" sibling. That copy is copied back if unzipping throws
 * and deleted if it succeeds. Paths come from the Context stored in PatchContextHolder, so that
 * holder must be initialised before any backup, restore or clean call.
 */
package com.sq.sdkhotfix.handler;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;
import android.webkit.URLUtil;

import com.sq.base.pub.CommonUtils;
import com.sq.base.pub.HotFixUtils;
import com.sq.sdkhotfix.bean.PatchTaskParam;
import com.sq.sdkhotfix.bean.PatchTaskResult;
import com.sq.sdkhotfix.download.CallbackDispatcher;
import com.sq.sdkhotfix.download.DownloadListener;
import com.sq.sdkhotfix.download.DownloadTask;
import com.sq.sdkhotfix.download.DownloadTaskManager;
import com.sq.sdkhotfix.download.util.FileUtils;
import com.sq.sdkhotfix.listener.OnGetPatchTaskListener;
import com.sq.sdkhotfix.listener.OnUnZipTaskListener;

import java.io.File;
import java.net.MalformedURLException;

/**
 * Patch fw 资源管理类
 */
public class PatchTaskManager {
    /**
     * Shared singleton, created lazily by getInstance; it is public, so other code can read or
     * replace it directly.
     */
    public static PatchTaskManager instance;

    /**
     * Appends "_tmp" to the absolute patch folder path, e.g. <filesDir>/fw becomes
     * <filesDir>/fw_tmp. It uses the holder's context, not a parameter, so PatchContextHolder.init
     * must have run first.
     */
    public final File getBackupPatchDir(String patchFileName) {
        File patchDir = getPatchDir(PatchContextHolder.getInstance().context, patchFileName);
        String patchDirPath = patchDir.getAbsolutePath();
        return new File(patchDirPath + "_tmp");
    }

    /**
     * Returns at once; validation, task creation and the download start all run inside the block
     * given to HotFixUtils.execute. Success continues through the download callback, and early
     * failures end the task here.
     */
    public final void startPatch(Context context,
                                 final String patchFileName,
                                 final PatchTaskParam patchTaskParam,
                                 final OnGetPatchTaskListener listener) {
        try {
            // make sure the download manager instance exists
            DownloadTaskManager.getInstance();
            // The holder must be initialised before the deferred work, because the backup, restore
            // and clean helpers read its context rather than the one passed in.
            PatchContextHolder.getInstance().init(context);
            HotFixUtils.execute(() -> {
                Exception finalException = null;
                PatchTaskResult patchTaskResult = new PatchTaskResult();
                try {
                    patchTaskResult.setPatchTaskParam(patchTaskParam);

                    // The task is built before the URL and MD5 checks, so createDownloadTask runs
                    // even for a bad parameter set. It also stores the task on patchTaskResult for
                    // the later unzip step.
                    final DownloadTask downloadTask = createDownloadTask(
                            context,
                            patchFileName,
                            patchTaskParam,
                            patchTaskResult,
                            listener);

                    // onTaskStart fires before validation, so a listener always sees a start,
                    // followed by onTaskEnd when the parameters are rejected.
                    if (listener != null) {
                        listener.onTaskStart(patchTaskResult);
                    }
                    // An empty URL or MD5 throws into the catch below. The task then ends with
                    // that exception and no download is started.
                    if (TextUtils.isEmpty(patchTaskParam.getDownloadUrl())) {
                        throw new MalformedURLException("download patch url is empty!");
                    }

                    if (TextUtils.isEmpty(patchTaskParam.getFileMd5())) {
                        throw new IllegalArgumentException("download patch pkg md5 is empty!");
                    }

                    // Nothing else happens here on success; the task's DownloadListener drives the
                    // rest of the flow from onFinish.
                    DownloadTaskManager.getInstance().start(downloadTask);

                } catch (Exception e) {
                    finalException = e;
                    e.printStackTrace();
                }

                // Only failures raised before the download starts reach this point. Later endings
                // come from the download callback or from notifyUnzipFinish.
                if (finalException != null) {
                    patchTaskResult.setFinalException(finalException);
                    notifyTaskEnd(patchTaskResult, listener);
                }
            });

        } catch (Exception e) {
            // Catches failures from the holder init or from handing work to HotFixUtils.execute;
            // the listener is not called in this case.
            e.printStackTrace();
        }
    }

    /**
     * Copies the "_tmp" backup back over the patch folder. Exceptions are printed and swallowed,
     * so callers get no success signal.
     */
    public final void restorePatchDir(String patchFileName) {
        try {

            File backupDir = getBackupPatchDir(patchFileName);
            File toDir = getPatchDir(PatchContextHolder.getInstance().context, patchFileName);
            // The callback logs each source and destination pair and returns true for every one of
            // them.
            FileUtils.copy(backupDir, toDir, (src, dst) -> {
                CommonUtils.log("cp-sqSdkHotfix", "restorePatchDir onReplace: " + src.getAbsolutePath() + " -> " + dst.getAbsolutePath());
                return true;
            });
            CommonUtils.log("cp-sqSdkHotfix", "restorePatchDir success");

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Deletes the "_tmp" backup recursively after a successful unzip; any exception is printed and
     * ignored.
     */
    public final void cleanBackupPatchDir(String patchFileName) {
        try {
            File backupDir = getBackupPatchDir(patchFileName);
            HotFixUtils.deleteRecursively(backupDir);
            CommonUtils.log("cp-sqSdkHotfix", "cleanBackupPatchDir success: " + backupDir.getAbsolutePath());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public final void notifyUnzipFinish(PatchTaskResult patchTaskResult,
                                        OnGetPatchTaskListener listener) {
        // Posted through CallbackDispatcher, onUnzipFinish runs before onTaskEnd, so listeners see
        // the unzip result first. Both are skipped when the listener is null.
        CallbackDispatcher.post(() -> {
            if (listener != null) {
                listener.onUnzipFinish(patchTaskResult,
                        patchTaskResult.getZipFilePath(),
                        patchTaskResult.getUnZipDirPath(),
                        patchTaskResult.getFinalException());
                listener.onTaskEnd(patchTaskResult);
            }
        });
    }

    /**
     * Decorator that logs each event under the "cp-sqSdkHotfix" tag and then forwards it to
     * delegate. A null delegate is allowed and leaves only the logging.
     */
    public static class ListenerWrapper implements OnGetPatchTaskListener {
        public ListenerWrapper(OnGetPatchTaskListener delegate) {
            this.delegate = delegate;
        }

        public OnGetPatchTaskListener delegate;

        @Override
        public void onDownloadError(PatchTaskResult patchTaskResult, DownloadTask task, Throwable ex) {
            // task and ex are dereferenced for logging before the delegate check, so both must be
            // non-null here.
            CommonUtils.log("cp-sqSdkHotfix", "onDownloadError", task.getUrl(), ex.getMessage(), "isFastDownload:", task.isFastDownloadByCheckSum());
            if (delegate != null) {
                delegate.onDownloadError(patchTaskResult, task, ex);
            }
        }

        @Override
        public void onDownloadFinish(PatchTaskResult patchTaskResult, DownloadTask task, boolean isSuccess) {
            CommonUtils.log("cp-sqSdkHotfix", "onDownloadFinish", task.getUrl(), isSuccess, "isFastDownload:", task.isFastDownloadByCheckSum());
            if (delegate != null) {
                delegate.onDownloadFinish(patchTaskResult, task, isSuccess);
            }
        }

        @Override
        public void onDownloadStart(PatchTaskResult patchTaskResult, DownloadTask task) {
            CommonUtils.log("cp-sqSdkHotfix", "onDownloadStart", task.getUrl());
            if (delegate != null) {
                delegate.onDownloadStart(patchTaskResult, task);
            }
        }

        @Override
        public void onTaskEnd(PatchTaskResult patchTaskResult) {
            CommonUtils.log("cp-sqSdkHotfix", "onTaskEnd end");
            if (delegate != null) {
                delegate.onTaskEnd(patchTaskResult);
            }
        }

        @Override
        public void onTaskStart(PatchTaskResult patchTaskResult) {
            Log.d("cp-sqSdkHotfix", "onTaskStart");
            if (delegate != null) {
                delegate.onTaskStart(patchTaskResult);
            }
        }

        @Override
        public void onUnZipStart(PatchTaskResult patchTaskResult, String zipFilePath, String unZipDirPath) {
            CommonUtils.log("cp-sqSdkHotfix", "onUnZipStart", zipFilePath, unZipDirPath);
            if (delegate != null) {
                delegate.onUnZipStart(patchTaskResult, zipFilePath, unZipDirPath);
            }
        }

        @Override
        public void onUnzipFinish(PatchTaskResult patchTaskResult, String zipFilePath, String unZipDirPath, Throwable ex) {
            if (ex == null) {
                // On success it logs the unzip folder's entry names, or null when the path string
                // is empty.
                CommonUtils.log("cp-sqSdkHotfix", "onUnzipFinish, sdk patch pkg unzip files：", !TextUtils.isEmpty(unZipDirPath) ? (new File(unZipDirPath)).list() : null);
            } else {
                CommonUtils.log("cp-sqSdkHotfix", "onUnzipFinish", zipFilePath, unZipDirPath, ex);
            }
            if (delegate != null) {
                delegate.onUnzipFinish(patchTaskResult, zipFilePath, unZipDirPath, ex);
            }
        }

        /**
         * Progress events are forwarded without logging.
         */
        @Override
        public void onDownloadProgress(PatchTaskResult patchTaskResult, DownloadTask task, int progress) {
            if (delegate != null) {
                delegate.onDownloadProgress(patchTaskResult, task, progress);
            }
        }
    }

    /**
     * get patch task instance
     *
     * @return PatchTaskManager
     */
    public static synchronized PatchTaskManager getInstance() {
        // Synchronized, so concurrent first calls create only one instance.
        if (instance == null) {
            instance = new PatchTaskManager();
        }
        return instance;
    }

    /**
     * The URL and MD5 come from patchTaskResult's stored param, while the retry settings come from
     * the patchTaskParam argument. startPatch passes the same object for both. For example, the
     * URL .../patch.zip saves to <cacheDir>/sdk_patch_download/patch.zip.
     */
    public final DownloadTask createDownloadTask(final Context context, final String patchFileName,
                                                 PatchTaskParam patchTaskParam,
                                                 final PatchTaskResult patchTaskResult,
                                                 final OnGetPatchTaskListener listener) {

        final String destDir = null;
        PatchTaskParam taskParam = patchTaskResult.getPatchTaskParam();
        String downloadUrl = taskParam.getDownloadUrl();
        String targetFileMd5 = taskParam.getFileMd5();
        // The file name is guessed from the URL. If that gives an empty string, the expected MD5
        // string is used as the saved file name instead.
        String fileNameToSave = URLUtil.guessFileName(downloadUrl, "", "");
        if (TextUtils.isEmpty(fileNameToSave)) {
            fileNameToSave = taskParam.getFileMd5();
        }
        File cachePatchDir = null;
        // destDir is null, so the folder used is "sdk_patch_download" under the context's cache
        // directory, created if it is absent.
        if (!TextUtils.isEmpty(destDir)) {
            cachePatchDir = new File(destDir);
        } else {
            cachePatchDir = context.getCacheDir();
            cachePatchDir = new File(cachePatchDir, "sdk_patch_download");
            if (!cachePatchDir.exists()) {
                cachePatchDir.mkdirs();
            }
        }
        String downPath = new File(cachePatchDir, fileNameToSave).getAbsolutePath();

        // The retry count is passed through unchanged. A non-positive interval is clamped, e.g.
        // -500 becomes 0.
        int retry = patchTaskParam.getDownloadRetryCount();
        long interval = patchTaskParam.getDownloadRetryInterval();
        if (interval <= 0) {
            interval = 0;
        }

        // Adapts DownloadListener events to OnGetPatchTaskListener, attaching the shared
        // patchTaskResult to each call.
        DownloadListener callback = new DownloadListener() {
            @Override
            public void onStart(final DownloadTask downloadTask) {
                if (listener != null) {
                    listener.onDownloadStart(patchTaskResult, downloadTask);
                }
            }

            @Override
            public void onProgress(final DownloadTask downloadTask, final int progress) {
                if (listener != null) {
                    listener.onDownloadProgress(patchTaskResult, downloadTask, progress);
                }
            }

            // This is the only place the download outcome is branched on. Success hands over to
            // unzipPatch, and failure records the task's exception and ends the task.
            @Override
            public void onFinish(final DownloadTask downloadTask, final boolean isSuccess) {
                if (listener != null) {
                    listener.onDownloadFinish(patchTaskResult, downloadTask, isSuccess);
                }
                if (isSuccess) {
                    unzipPatch(context, patchFileName, patchTaskResult, listener);
                } else {
                    patchTaskResult.setFinalException(downloadTask.getException());
                    notifyTaskEnd(patchTaskResult, listener);
                }
            }

            // onSuccess and onCancel only log; the task's outcome is not acted on here.
            @Override
            public void onSuccess(DownloadTask task) {
                CommonUtils.log("cp-sqSdkHotfix", "onSuccess: " + task.getUrl());
            }

            @Override
            public void onCancel(DownloadTask task) {
                CommonUtils.log("cp-sqSdkHotfix", "onCancel: " + task.getUrl());
            }

            // Only forwards the error; this callback neither ends the task nor sets the final
            // exception.
            @Override
            public void onError(final DownloadTask downloadTask, final Throwable ex) {
                if (listener != null) {
                    listener.onDownloadError(patchTaskResult, downloadTask, ex);
                }
            }
        };

        DownloadTask downloadTask = null;
        if (TextUtils.isEmpty(downPath)) {

            String fileName = URLUtil.guessFileName(downloadUrl, "", "");
            File cacheDir = null;

            cacheDir = PatchContextHolder.getInstance().context.getCacheDir();
            if (!cacheDir.exists()) {
                try {
                    cacheDir.mkdirs();
                } catch (Exception e) {
                    e.printStackTrace();
                }
                if (!cacheDir.exists()) {
                    cacheDir = PatchContextHolder.getInstance().context.getCacheDir();
                }
            }
            String cachePath = cacheDir.getAbsoluteFile() + "/download";
            File file = new File(cachePath, fileName);
            downPath = file.getAbsolutePath();
        }
        // The expected MD5 is given both to the constructor and to setTargetFileMd5. Connect and
        // read timeouts are 30000 ms (30 s each), SSL verification is on, and there is no proxy or
        // extra headers.
        downloadTask = new DownloadTask(targetFileMd5, downloadUrl, downPath, callback);
        downloadTask.setRetryCount(retry);
        downloadTask.setSslVerify(true);
        downloadTask.setProxy(null);
        downloadTask.setConnectTimeout(30000);
        downloadTask.setReadTimeout(30000);
        downloadTask.setHeaders(null);
        downloadTask.setSaveRecord(true);
        downloadTask.setTargetFileMd5(targetFileMd5);
        downloadTask.setEnableFastDownload(true);

        // Retries are switched on through the static helper, and the clamped interval is written
        // straight to the task field.
        DownloadTask.setRetryEnabled(downloadTask, true);
        downloadTask.retryInterval = interval;
        // Stored so unzipPatch can later read the downloaded file's path from patchTaskResult.
        patchTaskResult.setDownloadTask(downloadTask);
        return downloadTask;
    }

    public final void notifyTaskEnd(PatchTaskResult patchTaskResult,
                                    OnGetPatchTaskListener listener) {
        // Fires onTaskEnd alone, posted through CallbackDispatcher; used for failures where no
        // unzip result exists.
        CallbackDispatcher.post(() -> {
            if (listener != null) {
                listener.onTaskEnd(patchTaskResult);
            }
        });
    }

    /**
     * The zip path is the download task's target file and the destination is
     * <filesDir>/<patchName>. Both are recorded on the result before the work is handed to
     * HotFixUtils.execute.
     */
    public final void unzipPatch(final Context context, final String patchName,
                                 final PatchTaskResult patchTaskResult,
                                 final OnGetPatchTaskListener listener) {
        try {
            String zipFilePath = patchTaskResult.getDownloadTask().getTargetFilePath();
            String unZipDirPath = getPatchDir(context, patchName).getAbsolutePath();
            patchTaskResult.setZipFilePath(zipFilePath);
            patchTaskResult.setUnZipDirPath(unZipDirPath);
            HotFixUtils.execute(() -> {
                Exception finalEx = null;
                try {
                    if (listener != null) {
                        listener.onUnZipStart(patchTaskResult, zipFilePath, unZipDirPath);
                    }
                    // The backup must come before the cache clear and the unzip so the old
                    // contents can be restored. Its boolean result is ignored, and it swallows its
                    // own exceptions.
                    backupPatchDir(patchName);
                    PatchCacheManager.getInstance().clear(patchName);
                    HotFixUtils.unzip(zipFilePath, unZipDirPath);
                } catch (Exception ex) {
                    CommonUtils.logException("cp-sqSdkHotfix", "executeUnZipPatchPkgTask: ", ex);
                    finalEx = ex;
                }
                // Only one of the two runs: a failure copies the backup back, while success
                // deletes it.
                if (finalEx != null) {
                    restorePatchDir(patchName);
                } else {
                    cleanBackupPatchDir(patchName);
                }
                // The result's exception is only overwritten on failure, and notifyUnzipFinish
                // then fires both onUnzipFinish and onTaskEnd.
                if (finalEx != null) {
                    patchTaskResult.setFinalException(finalEx);
                }
                notifyUnzipFinish(patchTaskResult, listener);
            });
        } catch (Exception e) {
            // Catches failures before the hand-off, such as a missing download task on the result;
            // no listener callback is made then.
            e.printStackTrace();
        }
    }

    /**
     * unZip zipFilePath into the patch dir of name
     *
     * @param context
     * @param name
     * @param zipFilePath
     * @param listener
     */
    public void unzipPatchPkg(final Context context,
                              final String name,
                              final String zipFilePath,
                              final OnUnZipTaskListener listener) {
        // A null context or empty name is reported through onUnZipError and returns before any
        // file work or holder init.
        if (context == null) {
            if (listener != null) {
                listener.onUnZipError("context is null");
            }
            HotFixUtils.logError("executeUnZipPatchPkgTask: context is null");
            return;
        }
        if (TextUtils.isEmpty(name)) {
            if (listener != null) {
                listener.onUnZipError("configName is Empty");
            }
            HotFixUtils.logError("executeUnZipPatchPkgTask: configName is Empty");
            return;
        }

        try {
            // Initialises the holder because backupPatchDir, restorePatchDir and
            // cleanBackupPatchDir read paths from it, not from this context.
            PatchContextHolder.getInstance().init(context);
            final String dstDirPath = getPatchDir(context, name).getAbsolutePath();
            HotFixUtils.execute(() -> {
                Exception finalEx = null;
                try {
                    if (listener != null) {
                        listener.onUnZipStart(zipFilePath, dstDirPath);
                    }
                    backupPatchDir(name);
                    PatchCacheManager.getInstance().clear(name);
                    HotFixUtils.unzip(zipFilePath, dstDirPath);
                } catch (Exception ex) {
                    CommonUtils.logException("cp-sqSdkHotfix", "executeUnZipPatchPkgTask: ", ex);
                    finalEx = ex;
                }
                if (finalEx != null) {
                    restorePatchDir(name);
                } else {
                    cleanBackupPatchDir(name);
                }
                if (listener != null) {
                    // The success flag is derived as finalEx == null, so exceptions inside the
                    // deferred work are reported here rather than through onUnZipError.
                    listener.onUnzipFinish(zipFilePath, dstDirPath, finalEx == null, finalEx);
                }
            });
        } catch (Exception ex) {
            ex.printStackTrace();
            // Only failures before the hand-off, such as holder init or submission, reach
            // onUnZipError from this catch.
            if (listener != null) {
                listener.onUnZipError("executeUnZipPatchPkgTask: " + ex.getMessage());
            }
        }

    }

    public final boolean backupPatchDir(String name) {
        try {
            File to = getBackupPatchDir(name);
            // The backup folder is emptied first so stale files from an earlier backup do not mix
            // with the new copy.
            FileUtils.clearDir(to);
            File from = getPatchDir(PatchContextHolder.getInstance().context, name);
            // Returns the copy result, or false if any step throws.
            return FileUtils.copy(from, to, null);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }


    public final File getPatchDir(Context context, String name) {
        // The patch folder is the name placed directly under the files directory, e.g. "fw" gives
        // <filesDir>/fw.
        return new File(context.getFilesDir(), (name));
    }
}
