/*
 * Drives the SDK in two chained steps: onCreate starts init with this activity as both context and
 * listener, initSuccess starts login, and every callback rewrites the one TextView. Waiting texts
 * end in "…", which ExampleRun polls until a final text replaces them.
 */
package com.galravex.example;

import android.app.Activity;
import android.os.Bundle;
import android.widget.TextView;

import com.galravex.login.SDKLoginManager;
import com.galravex.login.bean.LoginBean;
import com.galravex.login.callback.ILoginCallback;
import com.galravex.statistics.SDKConfigure;
import com.galravex.statistics.listener.IInitCallback;

/**
 * The host game's Activity: inits the SDK with the app id, key and channel from its settings
 * (string resources app_id, app_key, channel_id), then logs the player in, and shows what the SDK
 * answered.
 */
public class ExampleActivity extends Activity implements IInitCallback, ILoginCallback {
    /**
     * Package-private so ExampleRun can read the screen; it is created in onCreate before init
     * starts, so the callbacks always have it.
     */
    TextView status;

    /**
     * Static so ExampleApplication and ExampleRun print with the same prefix to stdout.
     */
    static void report(String line) {
        System.out.println("[example] " + line);
    }

    /**
     * Resolves a string resource by name at run time; an unknown name yields identifier 0, and
     * getString then throws Resources.NotFoundException.
     */
    private String setting(String name) {
        return getString(getResources().getIdentifier(name, "string", getPackageName()));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        status = new TextView(this);
        status.setText("SDK init…");
        setContentView(status);
        String appId = setting("app_id");
        report("SDKConfigure.init(appId=" + appId + ", channel=" + setting("channel_id") + ")");
        // The activity is passed twice: as the Context and as the IInitCallback that receives
        // initSuccess or initError.
        SDKConfigure.init(this, appId, setting("app_key"), setting("channel_id"), true, this);
    }

    @Override
    public void initSuccess() {
        report("IInitCallback.initSuccess()");
        status.setText("SDK ready, logging in…");
        // Login runs only from here, so it never starts before init has succeeded.
        SDKLoginManager.INSTANCE.login(this, "1", setting("channel_id"), this);
    }

    @Override
    public void loginSuccess(LoginBean data) {
        report("ILoginCallback.loginSuccess(uid=" + data.getUid() + ", username=" + data.getUsername() + ")");
        // A final text without "…", which ends ExampleRun's wait loop.
        status.setText("Logged in: " + data.getUsername());
    }

    @Override
    public void loginDefeat(int code, String msg) {
        report("ILoginCallback.loginDefeat(" + code + ", " + msg + ")");
        status.setText("Login failed: " + msg);
    }

    @Override
    public void initError(int code, String message) {
        report("IInitCallback.initError(" + code + ", " + message + ")");
        status.setText("SDK init failed: " + message);
    }
}
