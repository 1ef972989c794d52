/*
 * Holds one app's log-upload credentials as two separate field sets, one per Platform, and
 * reportPlatform says which set is filled. Each constructor fills only its own platform's fields
 * plus apmUrl, and the other set stays null. AbsBaseRequest.sendLogs picks the key id, secret and
 * token by reportPlatform, so the flag and the filled set must agree.
 */
package com.galravex.lib.bean;

/**
 * One app's upload credentials for the cloud log service that takes its statistics and APM events
 * (GMSDKUtil.putStatisticParameter): Aliyun SLS (project, logstores, STS key) or Tencent CLS
 * (region, topics, temporary secret).
 */
public class StatisticsParameter {
    /**
     * With ALI, sendLogs sends the x-acs-security-token header and an Authorization starting with
     * "LOG "; with TENCENT it sends X-Cls-Token and "CLS ".
     */
    public enum Platform { ALI, TENCENT }

    private Platform reportPlatform;
    private String apmUrl;
    private String aliYunSecurityToken;
    private String aliYunAccessKeyId;
    private String aliYunAccessKeySecret;
    private String aliYunProject;
    private String aliYunLogStore;
    private String aliYunLogStoreApm;
    private String aliYunEndpoint;
    /**
     * Stored as the string given; nothing in this class parses or checks it.
     */
    private String aliYunExpiration;
    private String tencentToken;
    private String tencentRegion;
    private String tencentTopicId;
    private String tencentTopicIdApm;
    private String tencentSecretId;
    private String tencentSecretKey;

    /**
     * This takes ten parameters and the Tencent one takes eight, so the overloads never clash.
     * Here every tencent field stays null.
     */
    public StatisticsParameter(Platform platform, String securityToken, String accessKeyId, String accessKeySecret,
                               String project, String logStore, String logStoreApm, String endpoint, String expiration,
                               String apmUrl) {
        this.reportPlatform = platform;
        this.aliYunSecurityToken = securityToken;
        this.aliYunAccessKeyId = accessKeyId;
        this.aliYunAccessKeySecret = accessKeySecret;
        this.aliYunProject = project;
        this.aliYunLogStore = logStore;
        this.aliYunLogStoreApm = logStoreApm;
        this.aliYunEndpoint = endpoint;
        this.aliYunExpiration = expiration;
        this.apmUrl = apmUrl;
    }

    /**
     * Here every aliYun field stays null, and apmUrl is the only field the two constructors share.
     */
    public StatisticsParameter(Platform platform, String token, String region, String topicId, String topicIdApm,
                               String secretId, String secretKey, String apmUrl) {
        this.reportPlatform = platform;
        this.tencentToken = token;
        this.tencentRegion = region;
        this.tencentTopicId = topicId;
        this.tencentTopicIdApm = topicIdApm;
        this.tencentSecretId = secretId;
        this.tencentSecretKey = secretKey;
        this.apmUrl = apmUrl;
    }

    /**
     * setReportPlatform changes only the flag. Switching it without setting the other platform's
     * fields leaves sendLogs with a null key id, secret and token. The other setters replace one
     * credential in place, and the next sendLogs that reads this object uses the new value.
     */
    public Platform getReportPlatform() { return reportPlatform; }
    public void setReportPlatform(Platform reportPlatform) { this.reportPlatform = reportPlatform; }
    public void setApmUrl(String apmUrl) { this.apmUrl = apmUrl; }
    public String getAliYunSecurityToken() { return aliYunSecurityToken; }
    public void setAliYunSecurityToken(String v) { aliYunSecurityToken = v; }
    public String getAliYunAccessKeyId() { return aliYunAccessKeyId; }
    public void setAliYunAccessKeyId(String v) { aliYunAccessKeyId = v; }
    /**
     * sendLogs uses this secret as the HMAC-SHA1 key over the request body. The access key id goes
     * before the Base64 digest in the Authorization header.
     */
    public String getAliYunAccessKeySecret() { return aliYunAccessKeySecret; }
    public void setAliYunAccessKeySecret(String v) { aliYunAccessKeySecret = v; }
    public String getAliYunProject() { return aliYunProject; }
    public void setAliYunProject(String v) { aliYunProject = v; }
    public String getAliYunLogStore() { return aliYunLogStore; }
    public String getAliYunLogStoreApm() { return aliYunLogStoreApm; }
    public void setAliYunLogStoreApm(String v) { aliYunLogStoreApm = v; }
    public String getAliYunEndpoint() { return aliYunEndpoint; }
    public void setAliYunEndpoint(String v) { aliYunEndpoint = v; }
    public void setAliYunExpiration(String v) { aliYunExpiration = v; }
    public String getTencentToken() { return tencentToken; }
    public void setTencentToken(String v) { tencentToken = v; }
    public String getTencentRegion() { return tencentRegion; }
    public void setTencentRegion(String v) { tencentRegion = v; }
    public String getTencentTopicId() { return tencentTopicId; }
    public String getTencentTopicIdApm() { return tencentTopicIdApm; }
    public void setTencentTopicIdApm(String v) { tencentTopicIdApm = v; }
    public String getTencentSecretId() { return tencentSecretId; }
    public void setTencentSecretId(String v) { tencentSecretId = v; }
    public String getTencentSecretKey() { return tencentSecretKey; }
    public void setTencentSecretKey(String v) { tencentSecretKey = v; }
}
