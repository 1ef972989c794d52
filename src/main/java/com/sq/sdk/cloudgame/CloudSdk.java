package com.sq.sdk.cloudgame;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import com.cylara.utils.ContextHolder;
import com.sq.sdk.cloudgame.ui.MultiTaskActivity;
import com.cylara.utils.TaskExecutor;
import com.zallevan.client.api.CloudAppClient;
import com.zallevan.client.api.IRequestListener;
import com.zallevan.client.api.dispatch.HttpApiDispatch;
import com.zallevan.client.player.CloudAppClientInternal;
import com.zallevan.client.request.IRequest;
import com.zallevan.client.utils.AccessDomainStore;

import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/**
 * The cloud SDK's front: init with the business, start a cloud phone on the player screen, and
 * the cloud phone's restart, screenshots and stop, handed on to the streaming client
 * (com.zallevan.client: its launch, HttpApiDispatch and CloudAppClient).
 */
public class CloudSdk implements ICloudSdkApi {
    public static final String VERSION = "1.0.0";
    private static final String TAG = "CloudSdk";
    private static final CloudSdk INSTANCE = new CloudSdk();

    private final Handler main = new Handler(Looper.getMainLooper());
    /** The cloud phone's screens now open: the player and its recents face. */
    private final List<Activity> screens = new ArrayList<>();
    private Application application;
    private SdkConfig sdkConfig;
    private StartConfig startConfig;

    private final Application.ActivityLifecycleCallbacks screenTracker = new Application.ActivityLifecycleCallbacks() {
        @Override
        public void onActivityCreated(Activity activity, Bundle bundle) {
            if (activity.getClass().getName().startsWith("com.sq.sdk.cloudgame.ui.")) {
                screens.add(activity);
            }
        }

        @Override
        public void onActivityDestroyed(Activity activity) {
            screens.remove(activity);
        }

        @Override
        public void onActivityStarted(Activity activity) {
        }

        @Override
        public void onActivityResumed(Activity activity) {
        }

        @Override
        public void onActivityPaused(Activity activity) {
        }

        @Override
        public void onActivityStopped(Activity activity) {
        }

        @Override
        public void onActivitySaveInstanceState(Activity activity, Bundle bundle) {
        }
    };

    public static CloudSdk getInstance() {
        return INSTANCE;
    }

    public String getVersion() {
        return VERSION;
    }

    /** The settings init was given (null before init and after fini). */
    public SdkConfig getSdkConfig() {
        return sdkConfig;
    }

    /** The settings of the cloud phone last started. */
    public StartConfig getStartConfig() {
        return startConfig;
    }

    /** The region of the cloud phone last started (0 before any); it reads storage, so not on the main thread. */
    public Long getCurrentDeviceRegionId() {
        return application == null ? 0L : SpConst.getRegionId(application);
    }

    /** Answers 200 to the config's listener once the SDK holds the business to serve, 400 without one. */
    public void init(Activity activity, SdkConfig config) {
        if (application != null) {
            application.unregisterActivityLifecycleCallbacks(screenTracker);
        }
        application = activity.getApplication();
        application.registerActivityLifecycleCallbacks(screenTracker);
        ContextHolder.init(application);
        CloudAppClientInternal.setPlatformCpc(config.cloudEnv != SdkConfig.CloudEnv.SQC);
        boolean ready = config.businessInfo != null;
        sdkConfig = ready ? config : null;
        Log.i(TAG, "init " + config.cloudEnv + " ready " + ready);
        if (config.sdkInitListener != null) {
            main.post(() -> config.sdkInitListener.onInitResult(ready ? 200 : 400, ready ? "init success" : "no business info"));
        }
    }

    /**
     * Opens the cloud phone's recents face, which opens the player in a task of its own; nothing
     * happens before init.
     */
    public void start(Activity activity, StartConfig config) {
        if (sdkConfig == null || activity == null) {
            Log.w(TAG, "start before init");
            return;
        }
        startConfig = config;
        SpConst.putRegionId(activity, config.regionId);
        // the cloud phone's own API domain, as the page that started it gave it
        if (!TextUtils.isEmpty(config.domainName)) {
            AccessDomainStore.saveAvailableDomain(IRequest.getEnv(), config.domainName);
        }
        Intent intent = new Intent(activity, MultiTaskActivity.class);
        intent.putExtras(config.toBundle());
        intent.putExtra("method", "start");
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_DOCUMENT | Intent.FLAG_ACTIVITY_MULTIPLE_TASK);
        activity.startActivity(intent);
    }

    /** Leaves the cloud phone: the streaming client stops and the screens close. */
    public void stop(Context context) {
        CloudAppClient.stop();
        for (Activity screen : new ArrayList<>(screens)) {
            screen.finish();
        }
    }

    /** Restarts the cloud phone (bundle: accessToken, secretKey, userId, userPhoneId). */
    public void reboot(Bundle bundle) {
        message(0, rebootProgress(-1));
        String before = CloudAppClientInternal.lastRebootResult;
        HttpApiDispatch.reqReboot(bundle);
        // the dispatcher keeps the server's answer as the client's last reboot result
        TaskExecutor.getInstance().execute(() -> {
            for (int i = 0; i < 300 && CloudAppClientInternal.lastRebootResult == before; i++) {
                try {
                    Thread.sleep(100);
                } catch (InterruptedException e) {
                    return;
                }
            }
            String result = CloudAppClientInternal.lastRebootResult;
            boolean done = false;
            try {
                done = result != before && "1".equals(new JSONObject(result).optString("code"));
            } catch (Exception e) {
                Log.w(TAG, "reboot " + result);
            }
            message(0, rebootProgress(done ? 1 : 0));
        });
    }

    /** status -1: restarting, 1: restarted, 0: refused. */
    private static String rebootProgress(int status) {
        return "{\"message\":{\"action\":\"reboot_progress\",\"status\":" + status + "}}";
    }

    /** Orders the cloud phone to upload its screenshots as the bundle says. */
    public void notifyScreenshot(Bundle bundle, ScreenshotCallback callback) {
        if (!bundle.containsKey("pkgName") && startConfig != null) {
            bundle.putString("pkgName", startConfig.pkgName);
        }
        HttpApiDispatch.reqNotifyScreenshot(bundle, new IRequestListener() {
            @Override
            public void onSuccess(String body) {
                main.post(() -> callback.onResult(200, body));
            }

            @Override
            public void onError(String error) {
                main.post(() -> callback.onResult(-1, error));
            }
        });
    }

    /** Ends the SDK: the cloud phone is left and init must run again. */
    public void fini() {
        if (application != null) {
            stop(application);
            application.unregisterActivityLifecycleCallbacks(screenTracker);
        }
        sdkConfig = null;
        startConfig = null;
    }

    /** A message to the host: to the started cloud phone's listener, or before a start to the init listener. */
    void message(int code, String msg) {
        main.post(() -> {
            if (startConfig != null && startConfig.listener != null) {
                startConfig.listener.onMessage(code, msg);
            } else if (sdkConfig != null && sdkConfig.sdkInitListener != null) {
                sdkConfig.sdkInitListener.onMessage(code, msg);
            }
        });
    }
}
