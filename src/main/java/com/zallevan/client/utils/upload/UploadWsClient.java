/*
 * Keeps one TLS WebSocket per userPhoneId that carries file uploads to a cloud device and brings
 * back storage and install results. openWebSocket signs the handshake query and connects. onOpen
 * then creates a LargeFileTransfer, registers it in UploadManager.transferClients and calls
 * listener.onReady. Binary frames that pass the transfer-packet check are handed to that transfer
 * object. JSON frames either start or fail an upload after a storage query, or report an install
 * result. onClose reconnects through scheduleReopen on the handler, and onError flips the per-id
 * certificate flag, so the next openTLS picks the other SSL context.
 */
package com.zallevan.client.utils.upload;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import com.zallevan.client.api.FileMimeType;
import com.zallevan.client.config.SdkInitConfig;
import com.zallevan.client.trace.UploadTracer;
import com.zallevan.client.utils.PackageInstallMessageUtils;
import com.zallevan.client.utils.ScreenMonitor;
import com.cylara.acsdk.adapter.JniNative;
import com.cylara.utils.Log;
import com.cylara.utils.StringUtils;
import com.galravex.cloudphone.R;

import java.io.File;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLHandshakeException;

import org.json.JSONObject;

import lombok.SneakyThrows;

public class UploadWsClient extends com.cylara.acsdk.transport.WebSocketClient {
    /**
     * May be null, and every call site checks for that. It receives onReady after each successful
     * open, and onError when reconnecting stops.
     */
    public Callback listener;
    /**
     * When false, onClose reports the error instead of reopening, and an already scheduled reSetup
     * returns without reconnecting. onError sets it back to true after a certificate failure.
     */
    public boolean reconnectEnabled = true;
    public String wsAddress;
    public String userPhoneId;
    /**
     * Runs the delayed reopen runnables. The constructor falls back to a main-looper handler when
     * none is passed.
     */
    public Handler handler;
    /**
     * Only an initial value, because handleReopen reloads it from config on every close.
     */
    public int maxRetryCount = SdkInitConfig.getConfigItem().uploadRetryCount;
    /**
     * Overwritten on every onClose with a value of at least 1100 ms, so this initial config value
     * only counts until the first close.
     */
    public long retryDelayMs = SdkInitConfig.getConfigItem().uploadRetryDelayed;
    /**
     * Counts closes handled by handleReopen. Only onOpen resets it to 0, so the budget spans a run
     * of consecutive failed attempts.
     */
    public int retryCount = 0;
    /**
     * Together with reopenRunnable, tracks the single reopen posted on the handler, so
     * scheduleReopen can cancel it before posting a new one.
     */
    public boolean reopenPending = false;
    public Runnable reopenRunnable;

    public UploadWsClient(String wsAddress, String userPhoneId, Handler handler, Callback listener) {
        super(wsAddress);
        this.userPhoneId = userPhoneId;
        this.listener = listener;
        if(null != handler)
            this.handler = handler;
        else
            this.handler = new Handler(Looper.getMainLooper());
    }

    /**
     * Static, so it is shared by every instance and keyed by userPhoneId. It is created lazily by
     * putUseOldCert and dropped entirely by clearCertMap.
     */
    public static Map<String,Boolean> useOldCertMap;
    /**
     * Creates the map on first use, so callers never need to initialise it. A later call for the
     * same id overwrites the earlier value.
     */
    public static void putUseOldCert(String userPhoneId, boolean enable){
        if(useOldCertMap == null)
            useOldCertMap = new HashMap<>();
        useOldCertMap.put(userPhoneId,enable);
    }

    /**
     * Returns false when the map does not exist or has no entry for the id, so an unknown id
     * always gets the context selected by false.
     */
    public static boolean useOldCert(String userPhoneId){
        if (useOldCertMap == null)
            return false;
        Boolean enable = useOldCertMap.get(userPhoneId);
        if(enable == null)
            return false;
        return enable;
    }

    /**
     * Empties the map and sets it to null; the next putUseOldCert builds a fresh one.
     */
    public static void clearCertMap(){
        if (useOldCertMap == null)
            return;
        useOldCertMap.clear();
        useOldCertMap = null;
    }

    /**
     * Must run before connect so the chosen SSL context is set through setTls. Any exception is
     * printed and swallowed, so openWebSocket still goes on to connect.
     */
    private void openTLS() {
        try {
            boolean use = useOldCert(userPhoneId);
            Log.info("UploadWsClient","== openTLS == useOldCert:" + use);
            String pwd = "YOUR_KEY_PASSWORD";
            SSLContext tlsContext = JniNative.getSslContext(use);
            setTls(tlsContext, pwd);

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Only an SSLHandshakeException whose message contains CertPathValidatorException changes
     * anything. String.valueOf turns a null message into "null" instead of throwing.
     */
    @Override
    public void onError(Exception e) {
        super.onError(e);
        if (e instanceof SSLHandshakeException){
            if (String.valueOf(e.getMessage()).contains("CertPathValidatorException")) {
                //连接失败
                boolean useOldCert = useOldCert(userPhoneId);
                // For example, a stored false becomes true, so the reopen that follows the close
                // builds its TLS setup from the other context.
                useOldCert = !useOldCert; //反向切换
                putUseOldCert(userPhoneId,useOldCert);
                reconnectEnabled = true;
            }
        }
    }

    /**
     * The reply arrives later as a queryStorage action in onMessage. Returns true only after
     * sendText; an empty pkgName, a closed socket or an exception all give false.
     */
    public boolean queryCloudStorage(String pkgName) {
        try {
            if (TextUtils.isEmpty(pkgName)) {
                return false;
            }
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("action", "queryStorage");
            jsonObject.put("userPhoneId", userPhoneId);
            jsonObject.put("pkgName", pkgName);
            Log.info("UploadWsClient", "queryCloudStorage on Upload socket isConnected " + isOpen() + " json: " + jsonObject.toString());
            if (isOpen()) {
                sendText(jsonObject.toString());
                return true;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    public boolean openWebSocket(String address) {
        // Stored before anything else so reSetup can reconnect to the same address later. The
        // assignment and openTLS happen even when the address is empty.
        wsAddress = address;
        openTLS();
        HashMap<String, String> map = new HashMap<>(10);
        // 建立连接时随机生成一个token字符串
        map.put("token", StringUtils.randomAlphanumeric(10));
        map.put("t", "" + System.currentTimeMillis());
        // The signed string is t, then token, then the constant suffix, joined by "&". Changing
        // the order or separator changes the SHA-256 sign sent alongside them.
        String verifyParams = map.get("t") + "&" + map.get("token") + "&YOUR_SIGN_SALT";
        String signStr = com.cylara.utils.HashUtils.sha256(verifyParams);
        map.put("sign", signStr);
        if (!TextUtils.isEmpty(address)) {
            connect(String.format("wss://%s/setup/lfts", address), map);
            Log.info("UploadWsClient", "wsclient open go ");
            return true;
        } else {
            Log.info("UploadWsClient", "wsclient open  wsAddress is null");
            return false;
        }
    }

    /**
     * Runs after every successful (re)connect.
     */
    @Override
    public void onOpen() {
        Log.info("UploadWsClient", "onKnockImpl ");

        // Resetting here gives each new connection the full retry budget for its next drop.
        retryCount = 0;
        // A new transfer object is built on every open and replaces any earlier entry for this
        // userPhoneId in transferClients.
        com.cylara.lfts.LargeFileTransfer client = new com.cylara.lfts.LargeFileTransfer(com.cylara.utils.AppEnv.getContext(), null, 1000, SdkInitConfig.getConfigItem().uploadFileTimeoutPeriod) {
            @Override
            public boolean sendPacket(ByteBuffer msg) {
                try {
                    com.cylara.acsdk.transport.WebSocketClient webSocketClient = UploadManager.uploadClients.get(getUserPhoneId(UploadWsClient.this));
                    if (null != webSocketClient) {
                        webSocketClient.sendBinary(msg);
                        return true;
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                return false;
            }

            @Override
            public void onSuccess(String fileId, String fid, String fileName) {
                super.onSuccess(fileId, fid, fileName);
                try {
                    UploadModel model = UploadManager.getTasks(getUserPhoneId(UploadWsClient.this)).get(fileId);
                    if (null != model) {
                        UploadManager.updateProgress(100, model);
                    }
                    Bundle bundle = new Bundle();
                    bundle.putAll(com.zallevan.client.launch.LaunchSession.getInstance().getBundle());
                    bundle.putString("pkgName", model == null ? fid : model.pkgName);
                    UploadTracer.getInstance().traceUpload(bundle, bundle.getString("pkgName"), 0, "success", fileName);
                    Log.info("UploadWsClient", "onSuccess: " + fileId + ", " + fid + ", " + fileName + "," + UploadManager.getRecords(getUserPhoneId(UploadWsClient.this)));
                } catch (Exception e) {
                    e.printStackTrace();
                }

            }

            @Override
            public void onFailure(String fileId, String fileName, long size, String message, Exception e) {
                super.onFailure(fileId, fileName, size, message, e);
                Log.info("UploadWsClient", "onFailure: " + fileId + ", " + fileName + ", " + size + ", " + e);
                try {
                    UploadModel model = UploadManager.getTasks(getUserPhoneId(UploadWsClient.this)).get(fileId);
                    if (null != model) {
                        String errorStr = "[10001] " + com.cylara.utils.AppEnv.getContext().getString(R.string.streamsdk_ui_upload_app_failed);
                        // When the failure message reports a lack of space, the text gets the
                        // space-not-enough wording before the generic failure text. Both carry the
                        // [10001] prefix.
                        if (PackageInstallMessageUtils.isSpaceNotEnough(e.getMessage())) {
                            errorStr = "[10001] " + com.cylara.utils.AppEnv.getContext().getString(R.string.streamsdk_ui_upload_space_not_enough) + "，" + com.cylara.utils.AppEnv.getContext().getString(R.string.streamsdk_ui_upload_app_failed);
                        }

                        UploadManager.setState(model, errorStr, UploadState.FAILED);
                        UploadManager.onUploadFailed(model.id, model.pkgName, errorStr);
                        Bundle bundle = new Bundle();
                        bundle.putAll(com.zallevan.client.launch.LaunchSession.getInstance().getBundle());
                        bundle.putString("pkgName", model.pkgName);
                        UploadTracer.getInstance().traceUpload(bundle, bundle.getString("pkgName"), 10001, "onFailure :: " + e.getMessage(), model.toString());
                        UploadManager.notifyCloudApp(model.pkgName, model, model.toJson().toString());
                    }
                } catch (Exception excep) {
                    excep.printStackTrace();
                }
            }

            @Override
            public void onProgress(String pkgName, String filePath, float progress, float speed) {
                super.onProgress(pkgName, filePath, progress, speed);
                try {
                    UploadModel model = UploadManager.getTasks(getUserPhoneId(UploadWsClient.this)).get(pkgName);
                    if (null != model) {
                        // Speed is divided by 8 and rounded HALF_UP to two decimals. For example,
                        // 1000 becomes 125.00, and 333 becomes 41.625, which rounds to 41.63.
                        model.speed = (new BigDecimal(speed / 8).setScale(2, RoundingMode.HALF_UP)).floatValue();
                        // Progress is a fraction. For example, 0.375 is passed on as 37.5.
                        UploadManager.updateProgress(progress * 100, model);
                    }
                } catch (Exception excep) {
                    excep.printStackTrace();
                }
            }
        };

        UploadManager.transferClients.put(userPhoneId, client);
        if (null != listener) {
            listener.onReady();
        }
    }

    @Override
    public void onBinaryMessage(ByteBuffer msg) {
        try {
            // The byte order is set before reading the header. getShort(0) is an absolute read
            // that leaves the position alone, so receive gets the whole frame.
            msg.order(ByteOrder.BIG_ENDIAN);
            // The first two bytes decide routing. A frame that fails the check is dropped
            // silently.
            boolean isKeepAlive = com.cylara.lfts.LargeFileTransfer.isTransferPacket(msg.getShort(0));
            if (isKeepAlive) {
                com.cylara.lfts.LargeFileTransfer client = UploadManager.transferClients.get(userPhoneId);
                if (null != client) {
                    client.receive(msg);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onMessage(JSONObject root) {
        super.onMessage(root);
        Log.info("UploadWsClient", " onMessageImpl = " + root);
        String pkgName = null;
        String task = null;
        try {
            switch (task = root.optString("action")) {
                case "queryStorage": { //查询云机剩余容量
                    pkgName = root.optString("pkgName");
                    JSONObject dataJson = root.optJSONObject("data");
                    // Checks active tasks first, then recorded ones. If neither has the package,
                    // it fails with code 10005 and does not upload.
                    UploadModel uploadModel = UploadManager.findTask(userPhoneId, pkgName);
                    if (uploadModel == null) {
                        uploadModel = UploadManager.findRecordedTask(userPhoneId,pkgName);
                    }
                    if (uploadModel == null) {
                        Log.error("UploadWsClient", "get upload Model error");
                        //没找到对应的上传任务，此app安装失败
                        String failMsg = "[10005] " + com.cylara.utils.AppEnv.getContext().getString(R.string.streamsdk_ui_upload_app_failed);

                        UploadManager.onTaskFailed(failMsg, pkgName, null, null);
                        break;
                    }
                    // A missing data object is not treated as a failure, and the upload starts
                    // anyway.
                    if (dataJson == null) {
                        // 查询总存储容量及剩余容量失败，继续安装apk
                        Log.error("UploadWsClient", "queryStorage dataJson is null");
                        UploadManager.startUpload(userPhoneId, uploadModel);

                    } else {
                        long total_storage = dataJson.optLong("total_storage", -1);
                        long avail_storage = dataJson.optLong("avail_storage", -1);
                        try {
                            String availStr;
                            // Below 1048576 bytes (1 MB) the value is shown in KB. For example,
                            // 524288 gives "512.00KB" and 157286400 gives "150.00MB".
                            if (avail_storage < 1048576) {
                                availStr = String.format("%.2fKB", (double) avail_storage / 1024);
                            } else {
                                availStr = String.format("%.2fMB", (double) avail_storage / 1024 / 1024);
                            }
                            Log.info("UploadWsClient", "queryStorage total = " + String.format("%.2f", (double) total_storage / 1024 / 1024) + "MB" + ", avail = " + availStr);
                            //只有查询剩余容量不失败才判断剩余容量够不够
                            if (avail_storage == -1) {
                                Log.error("UploadWsClient", "queryStorage avail is -1");
                                //查询剩余可用内存失败,继续安装
                                UploadManager.startUpload(userPhoneId, uploadModel);
                            } else {

                                Log.info("UploadWsClient", "queryStorage uploadModel1 = " + uploadModel);
                                File file = new File(uploadModel.path);
                                if (file.exists()) {
                                    long upLoadFileSize = file.length();
                                    long ratio = 0;
                                    // APK files use uploadApkSizeRatio and all other types use
                                    // uploadFileSizeRatio.
                                    if (uploadModel.type == FileMimeType.APK) {
                                        ratio = SdkInitConfig.getConfigItem().uploadApkSizeRatio;
                                    } else {
                                        ratio = SdkInitConfig.getConfigItem().uploadFileSizeRatio;
                                    }
                                    //安装文件后占用的存储，是apk的若干倍(apk解包后)
                                    final long expectStorage = upLoadFileSize * ratio;
                                    // Fails when either the expected footprint exceeds free space
                                    // or free space is below the configured floor. For example, a
                                    // 50 MB file with ratio 3 expects 150 MB, so 120 MB free fails
                                    // with "120.00MB" in the message.
                                    if (expectStorage > avail_storage || avail_storage < SdkInitConfig.getConfigItem().uploadMinimumAvailableStorage) {
                                        //此apk安装失败，systemSpace not enough
                                        String errorStr = "[10001] " + String.format(com.cylara.utils.AppEnv.getContext().getString(R.string.streamsdk_ui_install_app_failed_space_not_enough), availStr);
                                        UploadManager.onTaskFailed(errorStr, pkgName, null, uploadModel);
                                        UploadManager.updateState(userPhoneId, pkgName, UploadState.FAILED);
                                        //管理端上传上报
                                        Bundle bundle = new Bundle();
                                        bundle.putAll(com.zallevan.client.launch.LaunchSession.getInstance().getBundle());
                                        bundle.putString("pkgName", uploadModel.pkgName);
                                        bundle.putLong("avail", avail_storage);
                                        bundle.putLong("fileSize", upLoadFileSize);
                                        UploadTracer.getInstance().traceUpload(bundle, bundle.getString("pkgName"), 10001, errorStr, uploadModel.toString());
                                    } else {
                                        // 存储剩余容量可以继续安装
                                        UploadManager.startUpload(userPhoneId, uploadModel);
                                    }
                                } else {
                                    // 上传文件不存在，安装失败
                                    String failMsg = "[10005] " + com.cylara.utils.AppEnv.getContext().getString(R.string.streamsdk_ui_upload_app_failed);
                                    UploadManager.onTaskFailed(failMsg, pkgName, null, uploadModel);

                                }

                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }

                    break;
                }

                // A result of success, rejected or fail is handled. Any other value is neither
                // installed nor failed, but still reaches the notification and
                // notifyInstalling(false) at the end.
                case "installApk": {
                    String failMessage = null;
                    String stdout = null;
                    String stderr = null;
                    JSONObject extendMessage = new JSONObject();
                    String result = root.optString("result");
                    boolean installSuccess = false;
                    pkgName = root.optString("pkgName");
                    UploadModel uploadModel = UploadManager.findTask(userPhoneId, pkgName);

                    if ("success".equals(result)) {
                        installSuccess = true;
                    } else if ("rejected".equals(result)) {
                        failMessage = com.cylara.utils.AppEnv.getContext().getString(R.string.streamsdk_ui_install_app_failed);
                    } else if ("fail".equals(result)) {
                        // When stderr is empty, stdout is used instead. The failed code extracted
                        // from it is appended to the message and also decides whether the cloud
                        // copy is deleted.
                        stdout = root.optString("stdout");
                        stderr = root.optString("stderr");
                        if (TextUtils.isEmpty(stderr)) {
                            stderr = stdout;
                        }
                        failMessage = com.cylara.utils.AppEnv.getContext().getString(R.string.streamsdk_ui_install_app_fail);
                        String installFailedCode = PackageInstallMessageUtils.getInstallFailedCode(stderr);
                        if (!TextUtils.isEmpty(installFailedCode)) {
                            failMessage += installFailedCode;
                        }
                        Log.info("UploadWsClient", String.format(" handleInstallFailed  , stdout is %s  , stderr is %s ", stdout, stderr));
                        if (PackageInstallMessageUtils.shouldDeleteUploadedFile(installFailedCode)) {
                            Log.info("UploadWsClient", String.format(" deleteCloudCacheFile  , installFailedCode is %s  , root is %s ", installFailedCode, root));
                            // If the reply lacks filename, deleteCloudCacheFile throws here. That
                            // skips onTaskFailed and the notifications below and lands in the
                            // outer catch.
                            deleteCloudCacheFile(root);
                        }
                    }
                    if (installSuccess) {
                        try {
                            if (null == uploadModel) {
                                // Without an active task, the extend message comes from the first
                                // recorded JSON entry with the same pkgName. If none matches, it
                                // stays an empty object.
                                List<String> apkJson = UploadManager.getRecords(userPhoneId);
                                for (String s : apkJson) {
                                    JSONObject jsonObject = new JSONObject(s);
                                    if (pkgName.equals(jsonObject.optString("pkgName"))) {
                                        extendMessage = jsonObject;
                                        break;
                                    }
                                }
                            } else {
                                extendMessage = uploadModel.toJson();
                            }
                            // On success notifyCloudApp runs here and again at the end of the
                            // case, and the cloud copy is deleted.
                            UploadManager.notifyCloudApp(pkgName, uploadModel, extendMessage.toString());
                            deleteCloudCacheFile(root);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        UploadManager.onInstalled(uploadModel);
                        UploadManager.removeTask(userPhoneId, pkgName);
                    } else if ("rejected".equals(result) || "fail".equals(result)) {
                        UploadManager.onTaskFailed(failMessage, pkgName, extendMessage, uploadModel);
                    }
                    // Prefers the task's JSON. Otherwise it uses extendMessage, which stays empty
                    // unless the success path found a record.
                    String extend = uploadModel == null ? extendMessage.toString() : uploadModel.toJson().toString();
                    UploadManager.notifyCloudApp(pkgName, uploadModel, extend);
                    UploadManager.notifyInstalling(false);
                    break;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * True only when the screen is interactive and was turned on less than 1000 ms ago. For
     * example, on at 10000 and closed at 10400 gives true, so onClose reopens without counting a
     * retry.
     */
    private boolean isScreenOnRecently() {
        boolean isScreenOn = ScreenMonitor.getInstance().isScreenInteractive();
        long lastScreenOnTime = ScreenMonitor.getInstance().getScreenOnTime();
        long currMills = System.currentTimeMillis();
        Log.debug("UploadWsClient", "isScreenOn " + isScreenOn + " lastScreenOnTime:" + lastScreenOnTime + " currMills:" + currMills);
        return isScreenOn && currMills - lastScreenOnTime < 1000L;
    }

    /**
     * 请求云端删除已上传的缓存文件
     */
    @SneakyThrows
    private void deleteCloudCacheFile(JSONObject root) {
        if (root != null) {
            String filename = root.getString("filename");
            //删除云端缓存文件（服务器返回上传的文件名）
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("action", "deleteFile");
            jsonObject.put("filename", filename);
            Log.info("UploadWsClient", "deleteCloudCacheFile " + jsonObject.toString());
            sendText(jsonObject.toString());
        }
    }

    /**
     * Static accessor that the anonymous transfer callbacks in onOpen use to reach userPhoneId.
     */
    public static String getUserPhoneId(UploadWsClient client) {
        return client.userPhoneId;
    }

    /**
     * Wraps the message as data {action: _sdk2cloudapp, message} inside an extend_message
     * envelope. boxid is added only when userPhoneId is non-empty. It sends through connection
     * directly and prints any exception.
     */
    public void sendExtendMessage(String expandMessage) {
        try {
            JSONObject jsonData = new JSONObject();
            jsonData.putOpt("action", "_sdk2cloudapp");
            jsonData.putOpt("message", expandMessage);

            JSONObject root = new JSONObject();
            root.putOpt("action", "extend_message");
            if (!TextUtils.isEmpty(getUserPhoneId(UploadWsClient.this))) {
                root.putOpt("boxid", getUserPhoneId(UploadWsClient.this));
            }
            root.putOpt("data", jsonData);

            connection.send(root.toString());
            Log.info("UploadWsClient", "sendExtendMessage on uploadWsClient socket " + root.toString());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Tells the transfer object the channel closed before any reconnect decision.
     */
    @Override
    public void onClose(int reason, String remote) {
        super.onClose(reason, remote);
        Log.info("UploadWsClient", " ===onCloseImpl=== " + reason + ", reason " + remote + ", usePhoneId " + userPhoneId);
        com.cylara.lfts.LargeFileTransfer webSocketClient = UploadManager.transferClients.get(userPhoneId);
        if (null != webSocketClient) {
            webSocketClient.onChannelClosed();
        }
        // A configured delay of 1000 ms or less becomes 1100. For example, 500 gives 1100 and 3000
        // stays 3000.
        retryDelayMs = SdkInitConfig.getConfigItem().uploadRetryDelayed <=1000? 1100:SdkInitConfig.getConfigItem().uploadRetryDelayed;
        // Order matters: first a disabled reconnect reports the error, then a recent screen-on
        // reopens without using the budget, and otherwise handleReopen counts the attempt.
        if (!reconnectEnabled) {
            Log.info("UploadWsClient", "onConnectFailed no Reopen");
            if (null != listener) {
                listener.onError(reason + ":" + remote);
            }
            return;
        }

        if (isScreenOnRecently()) {
            Log.info("UploadWsClient", "Reopen from screen off");
            scheduleReopen();
            return;
        }

        handleReopen(reason, remote);
    }

    /**
     * The count is incremented before the comparison. With a max of 3, closes 1 to 3 schedule a
     * reopen and the 4th reports listener.onError.
     */
    private void handleReopen(int reason, String remote) {
        maxRetryCount = SdkInitConfig.getConfigItem().uploadRetryCount;
        retryCount++;
        Log.info("UploadWsClient", "Reopen " + retryCount + " / " + maxRetryCount + " Delayed " + retryDelayMs + "ms userPhoneId " + userPhoneId);
        if (retryCount <= maxRetryCount) {
            scheduleReopen();
        } else {
            Log.info("UploadWsClient", "onConnectFailed " + retryCount + " / " + maxRetryCount);
            if (null != listener) {
                listener.onError(reason + ":" + remote);
            }
        }

    }

    /**
     * Keeps at most one reopen pending by cancelling the previous runnable before posting a new
     * one after retryDelayMs.
     */
    public void scheduleReopen() {
        if (reopenPending) {
            handler.removeCallbacks(reopenRunnable);
        }

        reopenPending = true;
        reopenRunnable = () -> reSetup();
        handler.postDelayed(reopenRunnable, retryDelayMs);
    }

    /**
     * Checks reconnectEnabled when the runnable actually runs, not when it was scheduled. It
     * closes and nulls any old connection before opening a new one with the stored wsAddress.
     */
    private void reSetup() {
        if(!reconnectEnabled){
            Log.info("UploadWsClient", "reSetup need not");
            reopenPending = false;
            return;
        }
        if (connection != null) {
            try {
                connection.close();
            } catch (Exception e) {
                Log.error("UploadWsClient", "client.close() " + e.getMessage());
            } finally {
                connection = null;
            }
        }
        openWebSocket(wsAddress);
        reopenPending = false;
    }

    /**
     * Implemented by the owner of this client. onReady fires after each successful open, and
     * onError fires when reconnecting stops.
     */
    public interface Callback {
        void onReady();

        void onError(String errMsg);
    }

}
