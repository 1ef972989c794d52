package com.zallevan.client.request.cpc;

import android.content.Context;
import android.text.TextUtils;

import com.cylara.utils.Log;
import com.sq.api.ApiSdk;

public class HttpConfig {
    public static String workerDomain;

    /**
     * Constant order matters because ordinal() indexes domainNames: NEWTEST is 0, YYX is 1 and SQC
     * is 2. Reordering the constants, or adding one without a matching array entry, changes or
     * breaks the domain lookup.
     */
    public enum CloudEnv {
        NEWTEST("local"),
        YYX("pro"),
        SQC("pro_cluster");

        public String value;

        CloudEnv(String value) {
            this.value = value;
        }

        public String getValue() {
            return value;
        }
    };

    public static CloudEnv cloudEnv;
    public static boolean enableLog;
    public static String appId = "YOUR_APP_ID";
    public static String appSecret = null;
    public static String appKey = null;
    public static String userId = null;
    public static String token = null;
    /**
     * Holds exactly one entry per CloudEnv constant, by ordinal. Entries are replaced in place at
     * runtime and never copied.
     */
    public static String[] domainNames ={
        "https://test.cloud.example/cpc_pro",
        "https://prod.cloud.example/cpc_pro",
        "https://cluster.cloud.example/cpc_pro"
    };

    /**
     * @param cloudEnv REST service env
     * @param domainName REST domain names, one per env; empty entries keep the current one
     * @param appId app id
     * @param workerDomain worker domain
     * @param appKey app key
     * @param appSecret app secret
     * @param enableLog whether to enable logging
     * @param userId user id
     * @param token client token
     */
    public static void initConfig(Context context, CloudEnv cloudEnv, String[] domainName, String appId,String backLoggingToken,
                                  String workerDomain, String appKey, String appSecret, boolean enableLog,
                                  String userId, String token){
        // A new array is merged only when its length matches; otherwise it is ignored entirely.
        // Null or empty items keep the current value, so {"", "api.example", null} replaces only
        // index 1.
        if(domainName!=null&&domainNames.length==domainName.length){
            for(int i=0,len=domainName.length;i<len;i++){
                if(!TextUtils.isEmpty(domainName[i])){
                    domainNames[i] = domainName[i];
                }
            }
        }
        HttpConfig.cloudEnv = cloudEnv;

        HttpConfig.appId = appId;
        HttpConfig.workerDomain = workerDomain;
        HttpConfig.userId = userId;
        HttpConfig.token = token;
        HttpConfig.enableLog = enableLog;
        HttpConfig.appKey = appKey;
        HttpConfig.appSecret = appSecret;

        // context must be non-null; ApiSdk receives its application context.
        ApiSdk.init(context.getApplicationContext(), enableLog);
        Log.info("HttpConfig", "http initConfig enableLog "+enableLog);
        if(enableLog) {
            ApiSdk.LogSettings.getInstance().setLogLevel(2);
            ApiSdk.LogSettings.getInstance().setPrintLevel(2);
        }
        // Throws NullPointerException if cloudEnv was passed as null, after all fields are already
        // stored.
        android.util.Log.i("HttpConfig", " http initConfig "+userId+", "+enableLog+", "+appKey+", " +cloudEnv.getValue());
    }


    public static String getHttpDomain(){
        String env = domainNames[cloudEnv.ordinal()];
        String httpPrefix = "https://";
        if(env.startsWith("http")||env.startsWith(httpPrefix)){
            return env;
        }
        return httpPrefix+env.trim();
    }


    /**
     * Uses the same merge rule as initConfig. The client is reset only when the array's length
     * matched.
     */
    public static void updateHttpDomainNames(String[] domainNames){
        if(domainNames!=null&&HttpConfig.domainNames.length==domainNames.length){
            for(int i=0,len=domainNames.length;i<len;i++){
                if(!TextUtils.isEmpty(domainNames[i])){
                    HttpConfig.domainNames[i] = domainNames[i];
                }
            }
            HttpClientManager.getInstance().reset();
            Log.info("HttpConfig", "updateHttpDomainName success");
        }
    }

    /**
     * Returns false only when an exception is caught, for example a null cloudEnv. The client is
     * still reset when domainName is empty and nothing was replaced.
     */
    public static boolean updateHttpDomainNameWithCloudEnv(String domainName,CloudEnv cloudEnv){
        try {
            if(domainName!=null&&!TextUtils.isEmpty(domainName)) {
                HttpConfig.domainNames[cloudEnv.ordinal()] = domainName;
            }
            HttpClientManager.getInstance().reset();
            Log.info("HttpConfig", "updateHttpDomainNameWithCloudEnv success");
            return true;
        }catch (Exception e){
            Log.info("HttpConfig", "updateHttpDomainNameWithCloudEnv error: "+e.getMessage());
            return false;
        }
    }

    public static CloudEnv getCloudEnv(){
        return cloudEnv;
    }

    public static String getWorkerDomain(){
        return workerDomain;
    }


    public static boolean isEnableLog(){
        return enableLog;
    }


    public static String getAppId(){
        return appId;
    }

    public static void setAppSecret(String appSecret){
        HttpConfig.appSecret = appSecret;
    }

    public static String getAppSecret(){
        return appSecret;
    }

    public static String getAppKey(){
        return appKey;
    }

    public static String getUserId(){
        return userId;
    }
    public static String getToken(){
        return token;
    }


}
