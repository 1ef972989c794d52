/*
 * Wraps a native real-time streaming engine behind a Java class. Static methods prepare the
 * runtime: genResources sets the shared rootDir and unpacks the bundled archive into it, and
 * loadLibraries loads the two native libraries. Each instance holds the handle returned by
 * createHRTSAEngine, and its native methods drive rooms, streams, frames and configuration. The
 * constructor and setInitConfig build their paths from rootDir, so genResources should run before
 * them. Any native method, including the constructor's call, throws UnsatisfiedLinkError until
 * loadLibraries has returned true.
 */
package com.huawei.rtsa;

import android.content.Context;
import android.os.Build;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.cylara.utils.AppEnv;
import com.cylara.utils.ShellRunner;
import com.cylara.utils.FileCopier;

import java.io.File;
import java.nio.ByteBuffer;

public final class IHRTSAEngine {

    public static final String LIB_RTSA_CONTROL = "librtsaControl.so";
    public static final String LIB_RTSA_P2P = "librtsap2p.so";
    /**
     * Shared by all instances and read by the constructor, clearResources and setInitConfig. It
     * stays empty until genResources runs, which always stores it with a trailing separator.
     */
    public static String rootDir = "";
    /**
     * Assigned once per instance from createHRTSAEngine and never reassigned.
     */
    public final long mNativeHandle;

    // 日志目录默认为 rootDir 下的 log
    public IHRTSAEngine(String appId, IHRTSAEventHandler handler) {
        // Uses the log subdirectory, the same one that clearResources deletes.
        this(appId, "log", handler);
    }

    /**
     * @param appId          Application的唯一标志
     * @param dirName        日志目录名（位于 rootDir 下）
     * @param eventInterface 消息回调接口
     */
    public IHRTSAEngine(String appId, String dirName, IHRTSAEventHandler eventInterface) {
        HRTSAEngineParam.HRTSACreateParam createParam = new HRTSAEngineParam.HRTSACreateParam();
        createParam.appId = appId;
        createParam.countryCode = "CN";
        // For example, rootDir "/data/app/" and dirName "log" give "/data/app/log".
        createParam.logPath = new File(rootDir, dirName).getAbsolutePath();
        createParam.logFilter = Log.DEBUG;
        createParam.logSize = 100;
        createParam.enableEventTracking = true;
        createParam.relayMode = 0;

        // The handler object is passed to native code together with the filled parameter object.
        mNativeHandle = createHRTSAEngine(createParam, eventInterface);
    }

    // 设置根目录，并把所需的资源文件拷贝解压出来
    public static void genResources(@Nullable Context context, @NonNull final String dir) {
        String tempDir;
        // Normalizes the trailing separator, so "/sdcard/rtsa" becomes "/sdcard/rtsa/" while
        // "/sdcard/rtsa/" or a path ending in a backslash is kept as is.
        if (dir.endsWith("/") || dir.endsWith("\\")) {
            tempDir = dir;
        } else {
            tempDir = dir + "/";
        }
        rootDir = tempDir;


        // With a null context only rootDir is updated and nothing is extracted.
        if (context != null && !rootDir.isEmpty()) {
            // 获取File资源
            // 1、拷贝压缩包到指定目录
            File internalFile = new File(rootDir, "rtsa.tar");
            // The asset must be copied before the tar command runs, because extraction reads the
            // copied archive. The archive is removed only after extraction.
            FileCopier.copyAsset(
                    context,
                    "rtsa.tar",
                    new File(rootDir)
            );
            // 2、解压压缩包

            ShellRunner.getInstance().run(
                    "tar -xvf " + internalFile.getAbsolutePath() + " -C " + rootDir
            );
            // 3、删除压缩包
            internalFile.delete();
        }

    }

    public static native void nativeClassInit();

    /**
     * @param rootPath 加载so 的地址 拿到 so 文件
     * @return 两个 so 文件都存在并已加载时返回 true
     */
    public static boolean loadLibraries(@NonNull String rootPath) {
        // Both files are checked before either is loaded, so a missing file means no library is
        // loaded and false is returned.
        File rtsaControl = new File(rootPath, LIB_RTSA_CONTROL);
        File rtsaP2p = new File(rootPath, LIB_RTSA_P2P);
        if (!rtsaControl.exists() || !rtsaP2p.exists()) {
            return false;
        }
        // The control library is loaded before the p2p library.
        System.load(rtsaControl.getAbsolutePath());
        System.load(rtsaP2p.getAbsolutePath());
        return true;
    }

    public static void clearResources() {
        if (!rootDir.isEmpty()) {
            // Removes only rootDir/log. A log directory created under a custom dirName is left in
            // place.
            ShellRunner.getInstance().run("rm -rf " + new File(rootDir, "log").getAbsolutePath());
        }
    }

    public static boolean available() {
        boolean available = false;
        // Returns true only on API level 25 (N_MR1) or higher with an armeabi-v7a or arm64-v8a
        // ABI. Anything else returns false.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N_MR1) {
            String arch = AppEnv.getLibCpuAbi();
            available = "armeabi-v7a".equals(arch) || "arm64-v8a".equals(arch);
        }
        return available;
    }

    /**
     * @param param 创建参数
     * @param event 消息回调接口
     * @return 引擎的 native 句柄
     */
    public static native long createHRTSAEngine(@NonNull HRTSAEngineParam.HRTSACreateParam param, @NonNull IHRTSAEventHandler event);

    public native int destory();

    /**
     * @param joinParam 加入房间的参数
     */
    public native int joinRoom(@NonNull HRTSAEngineParam.HRTSAJoinParam joinParam);

    public native int leaveRoom();

    public native int startLocalAudioStream();

    /**
     * @param streamType 流类型: 辅流 或者 主流
     */
    public native int startLocalVideoStream(int streamType);

    /**
     * @param userId 他人id
     * @return 开始播放他人的语音流
     */
    public native int startRemoteAudioStream(@NonNull String userId);

    /**
     * @param userId     他人id
     * @param streamType 流类型
     * @return 播放他人视频流
     */
    public native int startRemoteVideoStream(@NonNull String userId, int streamType);

    public native int stopLocalAudioStream();

    /**
     * @param streamType 流类型:  主流 辅流
     * @return 停止推流
     */
    public native int stopLocalVideoStream(int streamType);

    public native int stopRemoteAudioStream(@NonNull String userId);

    /**
     * 停止播放他人视频流
     *
     * @param userId     他人id
     * @param streamType 流类型
     */
    public native int stopRemoteVideoStream(@NonNull String userId, int streamType);

    /**
     * 发送视频数据给华为
     *
     * @param streamType 流类型
     * @param frameData  帧数据
     * @param option     视频帧配置
     * @return 错误码
     */
    public native int sendVideoFrameData(int streamType, @NonNull ByteBuffer frameData, @NonNull HRTSAEngineParam.HRTSAFrameVideoOption option);

    /**
     * 推音频数据
     */
    public native int sendAudioFrameData(@NonNull ByteBuffer frameData, @NonNull HRTSAEngineParam.HRTSAFrameAudioOption option);

    /**
     * @param userId     他人id
     * @param streamType 流类型  辅流 或者 主流
     * @return 要求我们将 关键帧上传
     */
    public native int requestKeyFrame(@NonNull String userId, int streamType);

    /**
     * 设置加密配置
     */
    public native int setEncryption(@NonNull HRTSAEngineParam.HRTSAEncryptionConfig config);

    /**
     * 初始化配置参数
     */

    public native int setInitConfig(@NonNull HRTSAEngineParam.HRTSAInitConfig config);

    /**
     * Convenience overload that passes a config with only cryptionMode set to 3 to the native
     * setEncryption.
     */
    public int setEncryption() {
        HRTSAEngineParam.HRTSAEncryptionConfig config = new HRTSAEngineParam.HRTSAEncryptionConfig();
        config.cryptionMode = 3;
        return setEncryption(config);
    }

    /**
     * @return 初始化配置参数
     */


    public int setInitConfig() {
        HRTSAEngineParam.HRTSAInitConfig config = new HRTSAEngineParam.HRTSAInitConfig();
        // Both paths resolve under rootDir, so they point at files extracted by genResources only
        // if it ran first.
        config.grsRootPath = new File(rootDir, "nk-grs").getAbsolutePath();
        config.caFilePath = new File(rootDir, "012-DigiCert-Global-Root-CA.cer").getAbsolutePath();
        return setInitConfig(config);
    }

}
