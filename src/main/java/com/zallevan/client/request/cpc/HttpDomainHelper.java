/*
 * Decides which REST domain the SDK should use and repairs HttpConfig's domain table when the
 * current one fails. checkWorkerDomainAvailable runs on a TaskExecutor thread and tries several
 * fallbacks in order. It starts with the given or configured domain, confirmed by DNS and by a
 * HEAD probe when it differs from the configured one. It then tries the last working domain stored
 * in DomainCache. Last, it finds a resolvable backup top domain and uses it to request a new
 * worker domain over HTTP. Each accepted domain is written into HttpConfig for the current
 * environment, and outcomes reach the listener as "success" or a JSON {code, message} string. The
 * singleton also keeps a PlayerFragment and Bundle for other callers, and a failure counter shared
 * across checks.
 */
package com.zallevan.client.request.cpc;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.text.TextUtils;

import com.zallevan.client.api.IRequestListener;
import com.zallevan.client.api.dispatch.HttpApiDispatch;
import com.zallevan.client.cache.DomainCache;
import com.zallevan.client.exception.ForceCloseException;
import com.zallevan.client.player.CloudAppClientInternal;
import com.zallevan.client.player.SdkConfigCache;
import com.cylara.acsdk.widget.PlayerFragment;
import com.cylara.utils.Log;
import com.cylara.utils.TaskExecutor;
import com.galravex.cloudphone.R;

import java.net.HttpURLConnection;
import java.net.URL;
import java.util.List;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONException;
import org.json.JSONObject;

public final class HttpDomainHelper {

    /**
     * checkDomain tests the network before DNS, so an offline device reports NOT_NETWORK rather
     * than RESOLVE_FAIL.
     */
    public enum RespType {
        RESOLVE_SUCCESS,
        NOT_NETWORK,
        RESOLVE_FAIL
    }

    /**
     * INSTANCE is created when Holder is first initialized, which the JVM does once, so every
     * getInstance call returns the same object.
     */
    public static class Holder {
        public static final HttpDomainHelper INSTANCE = new HttpDomainHelper();

        public static HttpDomainHelper getInstance() {
            return INSTANCE;
        }
    }
    public static HttpDomainHelper getInstance() {
        return Holder.getInstance();
    }

    /**
     * Counts checks in which no backup top domain resolved. Nothing in this class resets it. It
     * picks the error code: with a limit of 3, the first three such failures report 5021306, and
     * later ones report 5021307.
     */
    public int topDomainFailCount;

    public PlayerFragment playerFragment;
    public Bundle args;
    /**
     * check to see if there is an available network
     */
    public boolean isNetworkAvailable(Context context) {
        ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetInfo = connectivityManager.getActiveNetworkInfo();
        return activeNetInfo != null && activeNetInfo.isConnected();
    }

    public boolean isDomainResolvable(String domainName) {
        try {
            if (domainName == null || domainName.isEmpty()) {
                Log.info("DomainHelper", "Domain is null or empty");
                return false;
            }
            String httpPre = "http://";
            if(domainName.startsWith(httpPre)||domainName.startsWith("https://")){
                URL url = new URL(domainName);
                domainName = url.getHost();
            }else{
                domainName = domainName.trim();
            }
            java.net.InetAddress address = java.net.InetAddress.getByName(domainName);
            Log.info("DomainHelper", "isDomainResolvable : "+address.getHostAddress());
            return !address.getHostAddress().isEmpty();
        }catch (Exception e){
            Log.error("DomainHelper", "isDomainResolvable failed "+domainName+", "+e.getMessage());
            e.printStackTrace();
            return false;
        }
    }

    /**
     * Returns "" rather than throwing if building the JSON fails.
     */
    public static String createErrorMsg(int errCode, String errMsg){
        JSONObject tmpObj = new JSONObject();
        try {
            tmpObj.put("code",errCode);
            tmpObj.put("message",errMsg);
            return tmpObj.toString();
        } catch (JSONException e) {
            Log.info("DomainHelper", "createErrorMsg "+e.getMessage());
            return "";
        }
    }

    public RespType checkDomain(Context context, String domain) {
        if (!isNetworkAvailable(context)) {
            return RespType.NOT_NETWORK;
        }

        if (!isDomainResolvable(domain)) {
            return RespType.RESOLVE_FAIL;
        }

        return RespType.RESOLVE_SUCCESS;
    }

    public boolean isUrlAccessible(String domain, String url){
        HttpURLConnection connection = null;
        try {
            if(TextUtils.isEmpty(url)){
                url = "/sc/cp//clientapi/cp/v1/user/device/checkIsMaintenance";
            }
            if (domain == null || domain.isEmpty()) {
                Log.info("DomainHelper", "isUrlAccessible Domain is null or empty");
                return false;
            }
            String apiUrl = domain+url;
            String httpPre = "http";
            if(!domain.startsWith(httpPre)){
                apiUrl = "https://"+domain+url;
            }
            Log.info("DomainHelper", "isUrlAccessible apiUrl is "+apiUrl);
            URL url_real = new URL(apiUrl);
            connection = (HttpURLConnection) url_real.openConnection();
            if(connection instanceof HttpsURLConnection){
                // HTTPS connections get the SDK's SSL configuration before connecting.
                com.sq.api.core.ssl.SslHelper.getInstance().configure((HttpsURLConnection)connection);
            }
            // 设置连接超时和读取超时的时间
            connection.setConnectTimeout(SdkConfigCache.configItem.httpTimeout);
            // Both timeouts come from SdkConfigCache.configItem, which must already be loaded.
            connection.setReadTimeout(SdkConfigCache.configItem.httpReadTimeout);
            // 设置请求方法为 HEAD
            connection.setRequestMethod("HEAD");
            // 设置 HTTP 请求头
            connection.setRequestProperty("Content-Type", "application/json");
            connection.setRequestProperty("Accept", "application/json");
            connection.setRequestProperty("Charset", "UTF-8");
            connection.setDoOutput(false); // 不需要写入请求体
            connection.setDoInput(true); // 需要读取响应数据
            // 连接
            connection.connect();

              // 处理响应
                int responseCode = connection.getResponseCode();
              Log.info("DomainHelper", "isUrlAccessible responseCode is "+responseCode);
            return responseCode != HttpURLConnection.HTTP_NOT_FOUND;
        }catch (Exception e){
            Log.info("DomainHelper", "isUrlAccessible failed "+e.getMessage());
            return false;
        }finally {
            if (connection != null) {
                // 断开连接
                connection.disconnect();
            }
        }
    }

    /**
     * Returns the first backup top domain, in list order, that passes checkDomain. Returns "" when
     * the list is null or empty or when none resolve. Each item costs a DNS lookup, so this runs
     * only on the worker thread.
     */
    private String findBakTopDomainName(Context context){
        Log.info("DomainHelper", "findBakTopDomainName begin ");
        List<String> list = DomainCache.getInstance().getBakTopDomainNames();
        String bakTopDomainName = "";
        if(list!=null&&!list.isEmpty()){
            for(String elem:list){
                if(RespType.RESOLVE_SUCCESS==checkDomain(context, elem)){
                    bakTopDomainName = elem;
                    Log.info("DomainHelper", "success to findBakTopDomainName: "+bakTopDomainName);
                    break;
                }
            }
        }
        return bakTopDomainName;
    }
    // domain first by HttpConfig.getHttpDomain()
    public synchronized void checkWorkerDomainAvailable(int checkCount, Context context, String domain, String userId, IRequestListener listener){
        Log.info("DomainHelper", "checkWorkerDomainAvailable begin "+" IS_CPC_API "+CloudAppClientInternal.Settings.IS_CPC_API);
        // When the CPC API is off, this reports success at once on the caller's thread, and
        // listener must be non-null here.
        if(!CloudAppClientInternal.Settings.IS_CPC_API){
            listener.onSuccess("success");
            return;
        }
        TaskExecutor.getInstance().execute(new Runnable() {
            @Override
            public void run() {
                String domainName = domain;
                // An empty domain falls back to the configured one, which then counts as the same
                // worker domain.
                if(TextUtils.isEmpty(domainName)){
                    domainName = HttpConfig.getHttpDomain();
                }
                HttpDomainHelper.RespType respType = HttpDomainHelper.getInstance().checkDomain(context, domainName);
                Log.info("DomainHelper", "checkWorkerDomainAvailable respType "+respType+" fromCall "+checkCount+" domain "+domainName);
                if(respType.equals(HttpDomainHelper.RespType.NOT_NETWORK)){
                    // 网络不可用
                    // 网络错误提示
                    Log.info("DomainHelper", " checkWorkerDomainAvailable NOT NETWORK fail , fromCall "+checkCount);
                    if(listener!=null) {
                        listener.onError(createErrorMsg(5021305, context.getString(R.string.streamsdk_network_unavailable)));
                    }
                    return;
                }
                if(HttpDomainHelper.RespType.RESOLVE_SUCCESS==respType) {
                    // getHttpDomain always carries a scheme, so a bare host passed in never
                    // matches and is HEAD-probed before being adopted.
                    boolean isSameWorkerDomain = HttpConfig.getHttpDomain().equals(domainName);
                    Log.info("DomainHelper", " checkWorkerDomainAvailable RESOLVE_SUCCESS success , fromCall "+checkCount +", isSameWorkerDomain "+isSameWorkerDomain);
                    if(!isSameWorkerDomain){
                        // 域名解析成功，再次连接地址看看是否可用
                        boolean isWorkerUrlAccessible = HttpDomainHelper.getInstance().isUrlAccessible(
                                domainName,null
                        );
                        Log.info("DomainHelper", "checkWorkerDomainAvailable isNewWorkerUrlAccessible "+isWorkerUrlAccessible);
                        if(isWorkerUrlAccessible){
                            // An accessible new domain becomes the current environment's domain
                            // and is cached for the local fallback. This path returns without
                            // requesting SDK init config.
                            HttpConfig.updateHttpDomainNameWithCloudEnv(domainName, HttpConfig.getCloudEnv());
                            DomainCache.getInstance().saveAvailableWorkerDomain(domainName);
                            if(listener!=null){
                                listener.onSuccess("success");
                            }
                            return;
                        }else{
                            // A domain that resolves but fails the probe is handled as a resolve
                            // failure, so the local cached domain is tried next.
                            respType = HttpDomainHelper.RespType.RESOLVE_FAIL;
                        }

                    }
                    Log.info("DomainHelper", "checkWorkerDomainAvailable double check respType "+respType+", isSameWorkerDomain "+isSameWorkerDomain);
                    if(HttpDomainHelper.RespType.RESOLVE_SUCCESS==respType){
                        // Init config is requested only on the first call, so retries with
                        // checkCount above 0 do not repeat it.
                        if(checkCount==0) {
                            // 首次调用接口初始化
                            HttpApiDispatch.reqSdkInitConfig();
                        }
                        if(listener!=null){
                            listener.onSuccess("success");
                        }
                        return;
                    }
                }
                if(HttpDomainHelper.RespType.RESOLVE_FAIL==respType){
                    // 域名解析失败，则尝试读取上一次可用的配置域名看看是否可用
                    String localAvailableWorkerDomain = DomainCache.getInstance().getAvailableWorkerDomain();
                    // With no cached domain, the configured domain is checked again.
                    if(TextUtils.isEmpty(localAvailableWorkerDomain)){
                        localAvailableWorkerDomain = HttpConfig.getHttpDomain();
                    }
                    Log.info("DomainHelper", "checkWorkerDomainAvailable localAvailableWorkerDomain "+localAvailableWorkerDomain);
                    // The cached domain is accepted on DNS alone, without a HEAD probe.
                    if(!TextUtils.isEmpty(localAvailableWorkerDomain)&&HttpDomainHelper.RespType.RESOLVE_SUCCESS==HttpDomainHelper.getInstance().checkDomain(context,localAvailableWorkerDomain)){
                        // 如果可用则将当前使用的配置域名替换
                        HttpConfig.updateHttpDomainNameWithCloudEnv(localAvailableWorkerDomain, HttpConfig.getCloudEnv());
                        Log.info("DomainHelper", "checkWorkerDomainAvailable success to update worker domain by local available "+localAvailableWorkerDomain+" fromCall "+checkCount);
                        if(listener!=null){
                            listener.onSuccess("success");
                        }
                        return;
                    }
                    //读取上一次可用的配置域名也失败
                    Log.info("DomainHelper", "checkWorkerDomainAvailable fail, try to get new worker domain by top backup domain , fromCall "+checkCount);
                    // The new-worker request needs a userId, so without one the chain ends here
                    // with an error.
                    if (TextUtils.isEmpty(userId)) {
                        // 不重试
                        Log.info("DomainHelper", "checkWorkerDomainAvailable not to do, the userId is NULL , fromCall "+checkCount);
                        if(listener!=null){
                            listener.onError(createErrorMsg(5021001, context.getString(R.string.streamsdk_dialog_msg_not_userid)));
                        }
                        return;
                    }
                    // 找到可用的备用顶级域名
                    String bakTopDomainName = HttpDomainHelper.getInstance().findBakTopDomainName(context);
                    if(TextUtils.isEmpty(bakTopDomainName)){
                        Log.info("DomainHelper", "checkWorkerDomainAvailable fail, findBakTopDomainName is NULL , fromCall "+checkCount);
                        // 不重试
                        if(topDomainFailCount < SdkConfigCache.configItem.cbTopDomainNameUnavailableLimitCount){
                            if(listener!=null){
                                listener.onError(createErrorMsg(5021306, context.getString(R.string.streamsdk_dialog_core_fatal)));
                            }

                        }else{
                            if(listener!=null){
                                listener.onError(createErrorMsg(5021307, context.getString(R.string.streamsdk_dialog_api_msg_connect_failed)));
                            }
                        }
                        topDomainFailCount++;
                        return;
                    }
                    // 使用查到的个备用顶级域名更新配置
                    boolean isUpdateBakDomainToHttpCfg = HttpConfig.updateHttpDomainNameWithCloudEnv(bakTopDomainName, HttpConfig.getCloudEnv());
                    Log.info("DomainHelper", "checkWorkerDomainAvailable bakTopDomainName: "+bakTopDomainName +", isUpdateBakDomainToHttpCfg: "+isUpdateBakDomainToHttpCfg+", fromCall "+checkCount);
                    if(isUpdateBakDomainToHttpCfg) {
                        try {
                            // Retry count and interval come from SdkConfigCache. The call blocks
                            // this executor thread across the retries.
                            String newWorkerDomainName = httpReqNewWorkerDomainName(userId, 0, SdkConfigCache.configItem.httpApiGetNewWorkerDomainFailRetryMaxCount, SdkConfigCache.configItem.httpApiGetNewWorkerDomainFailRetryInterval);
                            if (TextUtils.isEmpty(newWorkerDomainName)) {
                                Log.info("DomainHelper", "reqGetUserWorkerDomainByBakTopDomainName fail, newWorkerDomain is NULL , fromCall "+checkCount);
                                // ForceCloseException carries its own code and message to the
                                // catch below.
                                throw new ForceCloseException(5021307, context.getString(R.string.streamsdk_dialog_api_msg_connect_failed));
                            }
                            if (HttpDomainHelper.getInstance().checkDomain(context, newWorkerDomainName) != HttpDomainHelper.RespType.RESOLVE_SUCCESS) {
                                Log.info("DomainHelper", "reqGetUserWorkerDomainByBakTopDomainName fail, newWorkerDomain is not available , fromCall "+checkCount+", "+newWorkerDomainName);
                                throw new ForceCloseException(5021307, context.getString(R.string.streamsdk_dialog_api_msg_connect_failed));
                            }
                            // The new worker domain replaces the backup top domain in HttpConfig
                            // and is cached for the local fallback next time.
                            boolean isUpdateNewWorkerToHttpCfg = HttpConfig.updateHttpDomainNameWithCloudEnv(newWorkerDomainName, HttpConfig.getCloudEnv());
                            DomainCache.getInstance().saveAvailableWorkerDomain(newWorkerDomainName);
                            Log.info("DomainHelper", "checkWorkerDomainAvailable success, newWorkerDomain: "+newWorkerDomainName+", isUpdateNewWorkerToHttpCfg "+isUpdateNewWorkerToHttpCfg+", fromCall "+checkCount);
                            // 再次初始化配置查看新换的worker能否连接成功
                            HttpApiDispatch.reqSdkInitConfig();
                            if(listener!=null){
                                listener.onSuccess("success");
                            }
                        }catch (Exception e){
                            // 错误解决办法为：返回错误码和错误描述。
                            HttpClientManager.getInstance().reset();
                            if(listener!=null){
                                String errMsg = context.getString(R.string.streamsdk_dialog_api_msg_connect_failed);
                                int errCode = 5021307;
                                if(e instanceof ForceCloseException){
                                    errCode = ((ForceCloseException) e).getErrCode();
                                    errMsg = ((ForceCloseException) e).getErrMsg();
                                }
                                listener.onError(createErrorMsg(errCode, errMsg));
                            }
                        }
                    } else if(listener!=null){
                        listener.onError(createErrorMsg(5021307, context.getString(R.string.streamsdk_dialog_api_msg_connect_failed)));
                    }
                }
            }
        });
    }

    // 尝试重新获取worker domain
    private String httpReqNewWorkerDomainName(String userId,int reqCount, int reqMaxCount, long retryReqInterval) throws InterruptedException {
        try {
            Bundle bundle = new Bundle();
            bundle.putString("userId",userId);
            return HttpApiDispatch.reqGetUserWorkerDomainByBakTopDomainName(bundle);
        }catch (Exception e){
            // 访问失败
            Log.info("DomainHelper", "httpReqNewWorkerDomainName fail, userId: "+userId+", retryCount: "+reqCount+", maxCount: "+reqMaxCount+", onceWait: "+retryReqInterval);
            if(-1!=reqCount&&reqCount<reqMaxCount){
                Thread.sleep(retryReqInterval);
                return httpReqNewWorkerDomainName(userId, reqCount+1, reqMaxCount, retryReqInterval);
            }
            return "";
        }
    }

    /**
     * Stores a new Bundle built from arg, so later puts into the caller's bundle do not change it;
     * a null arg stays null.
     */
    public void setPlayerFragment(PlayerFragment playerFragment, Bundle arg) {
        this.playerFragment = playerFragment;
        this.args = arg == null ? null : new Bundle(arg);
    }

    public PlayerFragment getPlayerFragment() {
        return playerFragment;
    }

    public Bundle getBundle() {
        return args;
    }
}
