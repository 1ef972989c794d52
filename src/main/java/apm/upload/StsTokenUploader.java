/*
 * Requests a short-lived upload credential for the "apm" module, decrypts and parses the reply,
 * and writes it into the main app's StatisticsParameter for whichever report platform applies. All
 * follow-up work runs inside the success callback, so nothing changes until the request sent at
 * the end of requestStsToken answers. The report platform held in ReportDataManager is shared
 * state: it is overwritten only when the token carries a non-empty platform. After storing
 * credentials, the callback marks APM init as done, triggers reporting of stored data, and then
 * either deletes local crash logs or uploads them, depending on the crash permission.
 */
package apm.upload;

import android.text.TextUtils;

import com.urlhttp.json.JsonConverter;
import com.galravex.apm.ApmManager;
import com.galravex.apm.ReportDataManager;
import com.galravex.apm.bean.StsToken;
import xcrash.XCrash;
import com.galravex.lib.GMSDKUtil;
import com.galravex.lib.bean.StatisticsParameter;
import com.galravex.lib.constant.SDKConstant;
import com.galravex.lib.network.net.AbsBaseRequest;
import com.galravex.lib.network.net.bean.ResponseBean;
import com.galravex.lib.util.EncryptUtils;

import apm.sdk.core.common.ApmCrashStatus;
import apm.sdk.core.common.ApmInitStatus;
import apm.sdk.core.common.ApmLogger;
import apm.sdk.core.crash.ApmLogHelper;
import apm.sdk.core.crash.upload.CrashLogUploadRequest;
import apm.sdk.core.crash.file.CrashFileCleaner;
import apm.sdk.core.crash.file.CrashFileComparator;
import apm.sdk.core.crash.file.CrashFileFilter;

import java.io.File;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.Map;

public class StsTokenUploader {


    public interface StsTokenType {

        void onSuccess();

        void onFailure();
    }


    /**
     * Returns at once without a result; the work happens asynchronously in the callback set below.
     */
    public void requestStsToken() {
        // LinkedHashMap keeps the body keys in insertion order.
        Map<String, Object> paramsMap = new LinkedHashMap<>();
        paramsMap.put("module", "apm");
        AbsBaseRequest tokenRequest = new ApmTokenRequest();
        tokenRequest.setCallBack(new AbsBaseRequest.CallBack() {
            @Override
            public void onRequestSuccess(Object data) {
                ResponseBean responseBean = (ResponseBean) data;
                // Base handling runs first, even when the response turns out to be empty.
                super.onRequestSuccess(responseBean);
                // An empty response or missing payload ends here with no state change, so the init
                // status stays as it was.
                if (responseBean == null || responseBean.getData() == null) {
                    return;
                }
                // The payload is an AES-encrypted string whose decrypted text is parsed as JSON
                // into StsToken on the next line.
                String decodeContent = EncryptUtils.decryptForAES("YOUR_APM_AES_KEY", (String) responseBean.getData());
                StsToken stsToken = JsonConverter.jsonToObject(decodeContent, new StsTokenTypeReference(this));
                // A null parse result skips everything below, including the DONE status and the
                // crash-log handling.
                if (stsToken != null) {
                    ApmLogger.log("startStsTokenRequest,onRequestSuccess,stsToken:" + stsToken.toString());
                    // A null or empty platform keeps the previously stored value, which then
                    // decides the branch below.
                    if (!TextUtils.isEmpty(stsToken.platform)) {
                        ReportDataManager.get().mReportPlatform = stsToken.platform;
                    }
                    // Looked up once; each branch either updates this existing object in place or
                    // builds and registers a new one.
                    StatisticsParameter statisticsParameter = GMSDKUtil.INSTANCE.getStatisticParameter(SDKConstant.INSTANCE.getMAIN_APP_ID());
                    // Only "aliyun" and "tencent" are handled; any other value leaves the
                    // parameters untouched but still reaches the DONE status.
                    if ("aliyun".equals(ReportDataManager.get().mReportPlatform)) {
                        if (statisticsParameter != null) {
                            statisticsParameter.setReportPlatform(StatisticsParameter.Platform.ALI);
                            statisticsParameter.setAliYunAccessKeyId(stsToken.accessKeyId);
                            statisticsParameter.setAliYunAccessKeySecret(stsToken.accessKeySecret);
                            statisticsParameter.setAliYunSecurityToken(stsToken.securityToken);
                            statisticsParameter.setAliYunProject(stsToken.project);
                            statisticsParameter.setAliYunEndpoint(stsToken.endpoint);
                            statisticsParameter.setAliYunLogStoreApm(stsToken.logStore);
                            statisticsParameter.setAliYunExpiration(stsToken.expiration);
                            statisticsParameter.setApmUrl("https://" + statisticsParameter.getAliYunProject() + "." + statisticsParameter.getAliYunEndpoint());
                        } else {
                            String url = "https://" + stsToken.project + "." + stsToken.endpoint;
                            statisticsParameter = new StatisticsParameter(StatisticsParameter.Platform.ALI, stsToken.securityToken, stsToken.accessKeyId, stsToken.accessKeySecret, stsToken.project, "", stsToken.logStore, stsToken.endpoint, stsToken.expiration, url);
                            // Registered under the main app id so later lookups, including the
                            // crash upload below, find it.
                            GMSDKUtil.INSTANCE.putStatisticParameter(SDKConstant.INSTANCE.getMAIN_APP_ID(), statisticsParameter);
                        }
                    } else if ("tencent".equals(ReportDataManager.get().mReportPlatform)) {
                        if (statisticsParameter != null) {
                            statisticsParameter.setReportPlatform(StatisticsParameter.Platform.TENCENT);
                            // The tencent path reads the nested credentials object, so that object
                            // must be present in the token.
                            statisticsParameter.setTencentSecretId(stsToken.credentials.tmpSecretId);
                            statisticsParameter.setTencentSecretKey(stsToken.credentials.tmpSecretKey);
                            statisticsParameter.setTencentToken(stsToken.credentials.token);
                            statisticsParameter.setTencentRegion(stsToken.endpoint);
                            statisticsParameter.setTencentTopicIdApm(stsToken.logStore);
                            statisticsParameter.setApmUrl("https://" + statisticsParameter.getTencentRegion());
                        } else {
                            String url = "https://" + stsToken.endpoint;
                            statisticsParameter = new StatisticsParameter(StatisticsParameter.Platform.TENCENT, stsToken.credentials.token, stsToken.endpoint, "", stsToken.logStore, stsToken.credentials.tmpSecretId, stsToken.credentials.tmpSecretKey, url);
                            GMSDKUtil.INSTANCE.putStatisticParameter(SDKConstant.INSTANCE.getMAIN_APP_ID(), statisticsParameter);
                        }
                    }
                    // Set only after the credentials are stored, so the database report that
                    // follows uses them.
                    ApmManager.setInitStatus(ApmInitStatus.DONE);
                    ReportDataManager.get().reportDataFromDB();
                    // 根据崩溃上报权限处理本地崩溃日志
                    if (ApmManager.crashStatus() == ApmCrashStatus.NO_PERMISSION) {
                        // Deletes local logs with these three suffixes instead of uploading them.
                        CrashFileCleaner.clean(new String[]{".java.xcrash", ".native.xcrash", ".anr.xcrash"});
                    } else if (ApmManager.crashStatus() == ApmCrashStatus.HAS_PERMISSION) {
                        // The same three suffixes as the clean call, used to pick crash files from
                        // the xCrash log directory.
                        String[] crashSuffixes = {".java.xcrash", ".native.xcrash", ".anr.xcrash"};
                        String logDir = XCrash.getLogDir();
                        File[] crashFiles;
                        // A null path, a missing or non-directory path, or a failed listing all
                        // end as an empty array, so the length check below skips the upload.
                        if (logDir == null) {
                            crashFiles = new File[0];
                        } else {
                            File logDirFile = new File(logDir);
                            if (logDirFile.exists() && logDirFile.isDirectory()) {
                                crashFiles = logDirFile.listFiles(new CrashFileFilter(crashSuffixes));
                                if (crashFiles == null) {
                                    crashFiles = new File[0];
                                } else {
                                    // Sorted before being handed to the upload callback; the order
                                    // is whatever CrashFileComparator defines.
                                    Arrays.sort(crashFiles, new CrashFileComparator());
                                }
                            } else {
                                crashFiles = new File[0];
                            }
                        }
                        if (crashFiles.length > 0) {
                            if (crashFiles.length != 0) {
                                // Read again because a branch above may have registered a new
                                // parameter object.
                                StatisticsParameter crashStatisticsParameter = GMSDKUtil.INSTANCE.getStatisticParameter(SDKConstant.INSTANCE.getMAIN_APP_ID());
                                Map<String, Object> crashParams = new LinkedHashMap<>();
                                // "false" for exactly one file, "true" for two or more.
                                crashParams.put("multi", crashFiles.length == 1 ? "false" : "true");
                                // The tencent temporary keys are sent whichever platform is
                                // active; both become empty strings when no parameter is
                                // registered.
                                crashParams.put("tmp_secretid",
                                        crashStatisticsParameter != null ? crashStatisticsParameter.getTencentSecretId() : "");
                                crashParams.put("tmp_secretkey",
                                        crashStatisticsParameter != null ? crashStatisticsParameter.getTencentSecretKey() : "");
                                AbsBaseRequest uploadRequest = new CrashLogUploadRequest();
                                // The callback receives the sorted file array, so what happens to
                                // the files after the upload is decided there.
                                uploadRequest.setCallBack(new CrashLogUploadCallBack(ApmLogHelper.INSTANCE.helper.uploader, crashFiles));
                                uploadRequest.sendPostJsonRequest(crashParams);
                            }
                        }
                    }
                }
            }

            @Override
            public void onRequestDefeat(ResponseBean data) {
                // A failed token request only reaches base handling; the init status and crash
                // files are left unchanged.
                super.onRequestDefeat(data);
            }
        });

        tokenRequest.sendPostJsonRequest(paramsMap);
    }
}
