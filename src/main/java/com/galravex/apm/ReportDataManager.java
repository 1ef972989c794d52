/*
 * Builds APM event payloads and hands them to an Aliyun or Tencent upload request, chosen by
 * mReportPlatform, or parks them in a local track-log table. reportSingleData wraps an event with
 * common device, app and user parameters. While init status is unknown, HTTP events are stored in
 * the database; otherwise a non-HTTP event, or an HTTP event whose status code passes
 * ReportFilterUtil, is sent at once. reportDataFromDB later drains the table, drops entries that
 * reportFilter or the status check reject, fills in a missing appid, clears the table and sends
 * the rest as one batch. One instance holds the blacklist, the cached app id, the refresh flag and
 * the StsTokenUploader used by every callback.
 */
package com.galravex.apm;

import android.text.TextUtils;

import com.urlhttp.json.JsonConverter;
import com.galravex.apm.bean.ApmOptions;
import com.galravex.lib.GMSDKUtil;
import com.galravex.lib.SDKContextHolder;
import com.galravex.lib.bean.InitParameter;
import com.galravex.lib.constant.DeviceInfoConstant;
import com.galravex.lib.constant.SDKConstant;
import com.galravex.lib.db.track.TrackLogEntity;
import com.galravex.lib.db.track.TrackLogSql;
import com.galravex.lib.network.net.AbsBaseRequest;
import com.galravex.lib.network.net.HttpConstant;
import com.galravex.lib.util.GMAppUtil;
import com.galravex.lib.util.deviceutils.GMAppVersionUtils;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

import apm.sdk.core.common.ApmInitStatus;
import apm.sdk.core.common.ApmLogger;
import apm.sdk.core.common.ApmNetStatus;
import apm.sdk.core.crash.upload.CrashLogUploadRequest;
import apm.sdk.core.report.filter.ReportFilterUtil;
import apm.sdk.core.upload.AliYunMultiCallback;
import apm.sdk.core.upload.AliYunRequest;
import apm.sdk.core.upload.AliYunSingleCallback;
import apm.upload.ApmTokenRequest;
import apm.upload.StsTokenUploader;
import apm.sdk.core.upload.TxCloudMultiCallback;
import apm.sdk.core.upload.TxCloudRequest;
import apm.sdk.core.upload.TxCloudSingleCallback;

/**
 * 上报数据管理
 */
public class ReportDataManager {
    /**
     * reportFilter resets this the first time it drops the STS token URL, so each time it is set
     * only one such request is skipped.
     */
    public boolean mIsRefreshToken = false;//true:表示刷新token,但过滤token的http请求不上报
    /**
     * Both send paths compare this with "aliyun" and "tencent"; any other value sends nothing.
     */
    public String mReportPlatform = "aliyun";//默认阿里云上报
    /**
     * checkBlackList matches these as substrings, so any URL containing one of them is filtered.
     */
    private final List<String> mBlackListUrls = new ArrayList<>();//不需上报的地址
    private String mAppId;//应用id
    /**
     * Passed into every upload callback, so single and batch uploads share one token helper.
     */
    private final StsTokenUploader mStsTokenUploader = new StsTokenUploader();//崩溃、http上报的帮助类

    private ReportDataManager() {
        // Filled once here; the list covers storage hosts and the stsToken and upolicy API paths.
        mBlackListUrls.add("aliyuncs.com");
        mBlackListUrls.add("tencentcs.com");
        mBlackListUrls.add("myqcloud.com");
        mBlackListUrls.add("/api/v1/app/stsToken");
        mBlackListUrls.add("/api/v1/app/upolicy");
    }

    /**
     * 公共参数
     */
    private void addBasicParams(Map<String, Object> paramMap) {
        if (paramMap == null) {
            paramMap = new LinkedHashMap<>();
        }
        paramMap.put("device", DeviceInfoConstant.getDeviceInfoV2(SDKContextHolder.getApplicationContext()));
        paramMap.put("sdk_ver", "1.4.3.2");
        paramMap.put("app_ver", GMAppVersionUtils.getVersionName(SDKContextHolder.getApplicationContext()));
        String appid = getReportAppId();
        if (!TextUtils.isEmpty(appid)) {
            paramMap.put("appid", appid);
            InitParameter initParameter = GMSDKUtil.getInitParameter(appid);
            if (initParameter != null) {
                if (!TextUtils.isEmpty(initParameter.getChannel())) {
                    paramMap.put("channel", initParameter.getChannel());
                }
            }
        }
        paramMap.put("app_package", HttpConstant.SDK_PACK_NAME);
        ApmOptions apmOptions = ApmManager.getApmOptions();
        paramMap.put("user_id", apmOptions != null ? toNullString(apmOptions.userId) : "");
        paramMap.put("server_id", apmOptions != null ? toNullString(apmOptions.serverId) : "");
        paramMap.put("is_front", GMAppUtil.isForeground ? 1 : 0);
        // Seconds since SDK start, by integer division: 12,750 ms elapsed gives 12.
        paramMap.put("use_time", (System.currentTimeMillis() - ApmManager.getStartSDKTime()) / 1000);
    }

    /**
     * 判断在不需要上报黑名单内
     */
    private boolean checkBlackList(String url) {
        // A null or empty URL is never treated as blacklisted.
        if (mBlackListUrls.isEmpty() || TextUtils.isEmpty(url)) {
            return false;
        }
        for (String blackUrl : mBlackListUrls) {
            if (url.contains(blackUrl)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Order of resolution: the cached value, then the default app id, then the main app id; once a
     * non-empty id is cached it is never read again.
     */
    private String getReportAppId() {
        if (!TextUtils.isEmpty(mAppId)) {
            return mAppId;
        }
        // Called for its side effect of loading the default init parameters before DEFAULT_APP_ID
        // is read.
        GMSDKUtil.getDefaultInitParams();//加载默认初始化参数
        mAppId = SDKConstant.INSTANCE.getDEFAULT_APP_ID();

        // If both ids are empty, mAppId stays empty and the next call tries again.
        if (TextUtils.isEmpty(mAppId)) {
            mAppId = SDKConstant.INSTANCE.getMAIN_APP_ID();//使用主应用id
        }

        return mAppId;
    }

    /*
     * json填充appid
     * */
    private String putAppId2Json(String json) {
        // Any appid already in the JSON is overwritten; channel is added only when the init
        // parameters hold a non-empty one.
        String appid = getReportAppId();
        JSONObject jsonObject;
        try {
            jsonObject = new JSONObject(json);
            jsonObject.put("appid", appid);
            InitParameter initParameter = GMSDKUtil.getInitParameter(appid);
            if (initParameter != null) {
                if (!TextUtils.isEmpty(initParameter.getChannel())) {
                    jsonObject.put("channel", initParameter.getChannel());
                }
            }
            json = jsonObject.toString();
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return json;
    }

    /**
     * string不为null
     */
    private String toNullString(String str) {
        // Both null and "" become the literal string "null".
        if (TextUtils.isEmpty(str)) {
            return "null";
        }
        return str;
    }

    /**
     * 删除缓存数据
     */
    public void deleteAllDataForDB() {
        TrackLogSql.INSTANCE.delete();
    }

    /**
     * 上报数据库缓存的事件
     */
    public void reportDataFromDB() {
        List<TrackLogEntity> list = TrackLogSql.INSTANCE.query();
        if (list != null && !list.isEmpty()) {
            List<String> paramsList = new ArrayList<>();
            for (TrackLogEntity entity : list) {
                String paramJson = entity.getParamJson();
                // A null result leaves status 0, url null and appId null, and those values then go
                // through the filters.
                Object[] eventStatus = getEventStatus(paramJson);
                String reportAppId = null;
                int status = 0;
                String url = null;
                if (eventStatus != null) {
                    status = (int) eventStatus[0];
                    url = (String) eventStatus[1];
                    reportAppId = (String) eventStatus[2];
                }

                // An entry is kept only if reportFilter lets it through and ReportFilterUtil
                // accepts its status code; reportFilter may also clear mIsRefreshToken here.
                if (!reportFilter(url) && ReportFilterUtil.INSTANCE.isReport(status)) {
                    // optString gives "" for an absent appid, so such entries get the current app
                    // id added.
                    if (TextUtils.isEmpty(reportAppId)) {
                        paramJson = putAppId2Json(paramJson);
                    }
                    paramsList.add(paramJson);
                    ApmLogger.trace("db上报：" + url);
                } else {
                    ApmLogger.trace("db过滤：" + url);
                }
            }
            // The table is cleared after the scan whether or not anything was kept, so filtered
            // entries are discarded rather than retried.
            TrackLogSql.INSTANCE.delete();
            if (!paramsList.isEmpty()) {
                ApmLogger.trace("reportMultiData:" + paramsList);
                if ("aliyun".equals(get().mReportPlatform)) {
                    AbsBaseRequest request = new AliYunRequest();
                    request.setCallBack(new AliYunMultiCallback(mStsTokenUploader));
                    request.sendAliYunPostRequest(paramsList);
                } else if ("tencent".equals(get().mReportPlatform)) {
                    AbsBaseRequest request = new TxCloudRequest();
                    request.setCallBack(new TxCloudMultiCallback(mStsTokenUploader));
                    request.sendTxCloudPostRequest(paramsList);
                }
            }
        }
    }

    /**
     * 过滤不需要上报的请求
     */
    public boolean reportFilter(String url) {
        // Checks run in order and the first match wins: network permission, then blacklist, then
        // token refresh.
        if (ApmManager.netStatus() == ApmNetStatus.NO_PERMISSION) {//没有网络分析权限，不上报
            ApmLogger.log("reportFilter,没有网络分析权限,url:" + url);
            return true;
        } else if (checkBlackList(url)) {
            ApmLogger.log("reportFilter,在黑名单不上报,url:" + url);
            return true;
        } else if (ApmTokenRequest.STS_TOKEN_URL.equals(url) && mIsRefreshToken) {//刷新token,不上报
            mIsRefreshToken = false;
            ApmLogger.log("reportFilter,刷新token不上报,url:" + url);
            return true;
        }
        return false;
    }

    /**
     * 崩溃上报：立即上传
     * http请求上报：
     * 需要立即上传：成功上报
     * 需要缓存：本地数据库
     */
    public void reportSingleData(final String eventType, Map<String, Object> eventContent, final StsTokenUploader.StsTokenType callback) {
        // LinkedHashMap keeps insertion order: event_type, event_content, then the basic
        // parameters.
        Map<String, Object> paramMap = new LinkedHashMap<>();
        paramMap.put("event_type", eventType);
        paramMap.put("event_content", eventContent);
        addBasicParams(paramMap);
        // Non-HTTP events skip this branch, so events such as crashes are never queued in the
        // database.
        if ("http_request".equals(eventType) && ApmManager.initStatus() == ApmInitStatus.UNKNOWN) {
            //初始化状态未知时，http请求先存储到数据库
            String json = JsonConverter.objectToJson(paramMap);
            ApmLogger.log("保存到db:" + json);
            TrackLogSql.INSTANCE.insert(json);
            // The map is emptied once its JSON has been stored.
            paramMap.clear();
        } else if (!"http_request".equals(eventType) || ReportFilterUtil.INSTANCE.isReport(CrashLogUploadRequest.getStatusCode(eventContent))) {//非http请求或http请求符合上报条件，需要立即上报
            ApmLogger.trace("reportSingleData:" + paramMap);
            if ("aliyun".equals(get().mReportPlatform)) {
                AbsBaseRequest request = new AliYunRequest();
                request.setCallBack(new AliYunSingleCallback(mStsTokenUploader, callback));
                // Single sends always pass the main app id and false, unlike the batch path.
                request.sendAliYunPostRequest(paramMap, false, SDKConstant.INSTANCE.getMAIN_APP_ID());
            } else if ("tencent".equals(get().mReportPlatform)) {
                AbsBaseRequest request = new TxCloudRequest();
                request.setCallBack(new TxCloudSingleCallback(mStsTokenUploader, callback));
                request.sendTxCloudPostRequest(paramMap, false, SDKConstant.INSTANCE.getMAIN_APP_ID());
            }
        }
    }

    /**
     * 解析状态码、url和appid，json为空或解析失败时返回null
     */
    private Object[] getEventStatus(String paramJson) {
        if (TextUtils.isEmpty(paramJson)) {
            return null;
        }
        String url = null;
        int statusCode = 0;
        String appId = null;
        try {
            JSONObject jsonObject = new JSONObject(paramJson);
            JSONObject eventContent = jsonObject.optJSONObject("event_content");
            if (eventContent != null) {
                // optInt and optString give 0 and "" when the fields are absent.
                statusCode = eventContent.optInt("status_code");
                url = eventContent.optString("url");
            }
            appId = jsonObject.optString("appid");
        } catch (JSONException e) {
            e.printStackTrace();
            return null;
        }

        // Index 0 is the Integer status, index 1 the url and index 2 the appId; reportDataFromDB
        // casts by these positions.
        return new Object[]{statusCode, url, appId};
    }

    public void release() {

    }

    public void startStsTokenRequest() {
        // Delegates to the shared uploader that the callbacks also use.
        mStsTokenUploader.requestStsToken();
    }

    /*
     * 单例模式
     * */
    public static final class InstanceHolder {
        /**
         * Holder idiom: the JVM creates the instance when get() first touches this class, and
         * class initialization is thread-safe.
         */
        public static final ReportDataManager instance = new ReportDataManager();
    }

    public static ReportDataManager get() {
        return InstanceHolder.instance;
    }
}
