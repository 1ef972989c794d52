/*
 * Stands for one cloud phone in the recents list and starts CloudPlayerActivity from there. From
 * its intent it reads a phone id, a task name, icon and screenshot bytes, a screenshot file path
 * and a method. It labels its task with these, shows the screenshot as a preview and launches the
 * player after the first layout pass. The preview is reloaded whenever a CloudPlayerActivity
 * pauses, through app-wide lifecycle callbacks, and whenever the recents key is seen. The static
 * MultiTaskCollector.taskMap links the phone id to this activity's task id from onCreate to
 * onDestroy.
 */
package com.sq.sdk.cloudgame.ui;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.ImageView;

import androidx.fragment.app.FragmentActivity;

import com.zallevan.client.launch.LaunchCost;
import com.zallevan.client.utils.notch.NotchScreenManager;
import com.sq.base.MultiTaskCollector;
import com.sq.sdk.cloudgame.Log;
import com.sq.sdk.cloudgame.callback.SystemKeyWatcher;
import com.sq.sdk.cloudgame.ui.help.UIHelper;
import com.sq.sdk.cloudgame.widget.helper.ViewHelper;
import com.galravex.cloudphone.R;

import java.io.File;

/**
 * 多任务展示模块 - 在多任务界面展示截屏
 */
public class MultiTaskActivity extends FragmentActivity {

    public ImageView screenshotView;
    public String userPhoneId;
    /**
     * Sent as the "method" extra to CloudPlayerActivity; when it is null or empty, onRestart does
     * not relaunch the player.
     */
    public String method;
    public Bundle extras;
    /**
     * When this path names an existing file, that file is preferred over defaultScreenshot as the
     * preview.
     */
    public String screenshotPath;
    /**
     * Both are decoded from intent byte arrays; taskIcon falls back to a bundled icon when none
     * was passed.
     */
    public Bitmap defaultScreenshot,taskIcon;
    /**
     * Its broadcast receiver is unregistered and cleared in onDestroy.
     */
    public SystemKeyWatcher recentListener;

    /**
     * Registered in onCreate and unregistered in onDestroy; pausing a CloudPlayerActivity
     * refreshes this task's preview from the screenshot file.
     */
    public Application.ActivityLifecycleCallbacks lifecycleCallbacks = new Application.ActivityLifecycleCallbacks() {
        @Override
        public void onActivityCreated(Activity activity, Bundle bundle) {
            com.sq.sdk.cloudgame.Log.i("MultiTaskActivity", "onActivityCreated " + activity);
        }

        @Override
        public void onActivityStarted(Activity activity) {

        }

        @Override
        public void onActivityResumed(Activity activity) {

        }

        // This runs for every activity in the application, but only a pausing CloudPlayerActivity
        // reloads this preview, so recents shows the screenshot file as it is when the player
        // leaves.
        @Override
        public void onActivityPaused(Activity activity) {
            com.sq.sdk.cloudgame.Log.i("MultiTaskActivity", "onActivityPaused " + activity);
            if (activity instanceof CloudPlayerActivity) {
                MultiTaskActivity.refreshScreenshot(MultiTaskActivity.this);
            }
        }

        @Override
        public void onActivityStopped(Activity activity) {

        }

        @Override
        public void onActivitySaveInstanceState(Activity activity, Bundle bundle) {

        }

        @Override
        public void onActivityDestroyed(Activity activity) {

        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {

        ViewHelper.hideNavigation(getWindow());
        super.onCreate(savedInstanceState);

        android.util.Log.i("MultiTaskActivity", "onCreate");
        setContentView(R.layout.unisdk_activity_multitask);
        NotchScreenManager.getInstance().setDisplayInNotch(this);
        screenshotView = findViewById(R.id.sq_multitask_cloud_phone_screen_shot);

        userPhoneId = getIntent().getStringExtra("userPhoneId");
        String taskName = getIntent().getStringExtra("taskName");
        screenshotPath = getIntent().getStringExtra("screenshotPath");
        method = getIntent().getStringExtra("method");
        // Keeps every intent extra, including those read above, and passes the whole set to each
        // player launch.
        extras = getIntent().getExtras();
        // An undecodable array gives a null bitmap, and any exception is only printed; either way
        // the field stays null and the fallbacks below apply.
        try{
            byte[] byteBitmapTaskIcon = getIntent().getByteArrayExtra("taskIcon");
            if(byteBitmapTaskIcon!=null && byteBitmapTaskIcon.length>0){
                taskIcon = BitmapFactory.decodeByteArray(byteBitmapTaskIcon, 0, byteBitmapTaskIcon.length);
                com.sq.sdk.cloudgame.Log.i("MultiTaskActivity"," get byteBitmapTaskIcon ");
            }
            byte[] byteBitmap = getIntent().getByteArrayExtra("screenshotPhoneDesktopBP");
            if(byteBitmap!=null && byteBitmap.length>0){
                defaultScreenshot = BitmapFactory.decodeByteArray(byteBitmap, 0, byteBitmap.length);
                com.sq.sdk.cloudgame.Log.i("MultiTaskActivity"," get byteBitmap ");
            }
        }catch (Exception e){
            e.printStackTrace();
        }
        // Paired with the unregister call at the end of onDestroy; without it the application
        // would keep a reference to this activity after it is destroyed.
        getApplication().registerActivityLifecycleCallbacks(lifecycleCallbacks);
        // 关联 task 和 userPhoneId
        MultiTaskCollector.getInstance();
        // The task id is stored as a string keyed by phone id; an empty phone id stores nothing.
        String taskId = String.valueOf(getTaskId());
        com.sq.base.pub.Log.i("MultiTaskCollector",
                "addNewTask before " + userPhoneId + ", " + taskId + MultiTaskCollector.taskMap.size());
        if (!TextUtils.isEmpty(userPhoneId)) {
            MultiTaskCollector.taskMap.put(userPhoneId, taskId);
            com.sq.base.pub.Log.i("MultiTaskCollector",
                    "addNewTask after " + MultiTaskCollector.taskMap.size());
        }
        // 应用名和应用图标
        com.sq.sdk.cloudgame.Log.i("MultiTaskActivity", "onCreate TaskDescription ");
        // The task label falls back to the phone id, which may itself be null.
        if (TextUtils.isEmpty(taskName)) {
            taskName = userPhoneId;
        }
        if (taskIcon == null) {
            taskIcon = UIHelper.getBitmapFromResId(this, R.mipmap.unisdk_ic_rocket);
        }

        // 应用名
        setTaskDescription(new ActivityManager.TaskDescription(taskName));
        // 应用图标
        setTaskDescription(new ActivityManager.TaskDescription(taskName, taskIcon));

        // Shows a preview at once, before the player is launched.
        updateScreenshot();
        // 监听布局完成，然后启动云手机并显示截屏
        screenshotView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                com.sq.sdk.cloudgame.Log.i("MultiTaskActivity", "onGlobalLayout done");
                screenshotView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                launchCloudPhone(method, extras);
                screenshotView.setVisibility(View.VISIBLE);
            }
        });
        // recents 列表里选中该 Activity，需要更新一下截屏
        recentListener = new SystemKeyWatcher(this, new SystemKeyWatcher.Listener() {
            @Override
            public void onRecentClick() {
                com.sq.sdk.cloudgame.Log.i("MultiTaskActivity", " onRecentClick notify to updateScreenshot ");
                MultiTaskActivity.refreshScreenshot(MultiTaskActivity.this);
            }

            @Override
            public void onHomeClick() {

            }
        });
    }

    /**
     * Builds the player intent with NEW_TASK and NO_ANIMATION flags. putExtras runs after
     * putExtra, so a "method" key inside extras overrides the method argument. extras must not be
     * null, because toString is called on it first.
     */
    public final void launchCloudPhone(String method, Bundle extras) {
        Log.i("MultiTaskActivity", "launchCloudPhone begin " + extras.toString());
        LaunchCost.traceCostInPartKey(extras, "UI_call_activity_begin");
        Intent intent = new Intent(this, CloudPlayerActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
        intent.putExtra("method", method);
        intent.putExtras(extras);
        startActivity(intent);
    }

    @Override
    public void onMultiWindowModeChanged(boolean isInMultiWindowMode) {
        super.onMultiWindowModeChanged(isInMultiWindowMode);
        com.sq.sdk.cloudgame.Log.i("MultiTaskActivity", "---- onMultiWindowModeChanged -----"+isInMultiWindowMode);

    }

    /**
     * Static entry used by the lifecycle callback and the recents listener; it reloads the preview
     * of the given instance.
     */
    public static void refreshScreenshot(MultiTaskActivity multiTaskActivity) {
        multiTaskActivity.updateScreenshot();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        android.util.Log.i("MultiTaskActivity", "onDestroy");
        // 注销 recents 监听广播
        if (recentListener != null) {
            // The receiver is unregistered once and then set to null, so a second pass cannot
            // unregister it again.
            BroadcastReceiver receiver = recentListener.receiver;
            if (receiver != null) {
                recentListener.context.unregisterReceiver(receiver);
                recentListener.receiver = null;
            }
        }

        // 清除task和userPhoneId的关联
        if (!TextUtils.isEmpty(userPhoneId)) {
            com.sq.sdk.cloudgame.Log.i("MultiTaskActivity", "onDestroy remove task ");
            MultiTaskCollector.getInstance();
            com.sq.base.pub.Log.i("MultiTaskCollector",
                    "removeTask before " + MultiTaskCollector.taskMap.size() + ", " + userPhoneId);
            if (!TextUtils.isEmpty(userPhoneId) && MultiTaskCollector.taskMap.size() != 0
                    && MultiTaskCollector.taskMap.containsKey(userPhoneId)) {
                MultiTaskCollector.taskMap.remove(userPhoneId);
            }
        }
        getApplication().unregisterActivityLifecycleCallbacks(lifecycleCallbacks);
    }

    @Override
    public void onPause() {
        super.onPause();
        com.sq.sdk.cloudgame.Log.i("MultiTaskActivity", "onPause");
    }

    @Override
    public void onResume() {
        super.onResume();
        com.sq.sdk.cloudgame.Log.i("MultiTaskActivity", "onResume");
    }

    @Override
    public void onStop() {
        super.onStop();
        com.sq.sdk.cloudgame.Log.i("MultiTaskActivity", "onStop");
    }

    /**
     * Coming back to this activity, for example from recents, relaunches the player with the same
     * method and extras; with no method the activity just keeps its preview.
     */
    @Override
    public void onRestart() {
        super.onRestart();
        com.sq.sdk.cloudgame.Log.i("MultiTaskActivity", "onRestart");
        if (TextUtils.isEmpty(method)||method==null) {
            com.sq.sdk.cloudgame.Log.i("MultiTaskActivity", "onRestart return line 133");
            return;
        }
        screenshotView.setVisibility(View.VISIBLE);
        launchCloudPhone(method, extras);
    }

    @Override
    public void onStart() {
        super.onStart();
        com.sq.sdk.cloudgame.Log.i("MultiTaskActivity", "onStart");
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        com.sq.sdk.cloudgame.Log.i("MultiTaskActivity", "onWindowFocusChanged hasFocus " + hasFocus);
    }

    /**
     * Picks the preview source in this order: an existing screenshot file, then defaultScreenshot,
     * otherwise the current image is left as it is.
     */
    public final void updateScreenshot() {
        if (screenshotView == null) {
            return;
        }
        android.util.Log.i("MultiTaskActivity", "updateScreenshot " + this.hashCode());
        try {
            // A null screenshotPath makes the File constructor throw, and the catch block below
            // applies the same fallback.
            File file = new File(screenshotPath);
            if (file.exists() && file.isFile()) {
                com.sq.sdk.cloudgame.Log.i("MultiTaskActivity", " --- set localScreenshot path ---" + file.getAbsolutePath());
                // ImageView skips a setImageURI call with the URI it already shows, so clearing it
                // first forces the file to be read from disk again.
                screenshotView.setImageURI(null);
                screenshotView.setImageURI(Uri.fromFile(file));
            } else {

                if(defaultScreenshot != null){
                    com.sq.sdk.cloudgame.Log.i("MultiTaskActivity"," --- setImageBitmap bitmap def---" + defaultScreenshot);
                    screenshotView.setImageBitmap(defaultScreenshot);
                }else{
                    com.sq.sdk.cloudgame.Log.i("MultiTaskActivity"," --- setImageResource without config ---");
                }
            }
        }catch (Exception e){
            e.printStackTrace();
            com.sq.sdk.cloudgame.Log.i("MultiTaskActivity"," --- setImageResource my default ---");
            if(defaultScreenshot != null){
                com.sq.sdk.cloudgame.Log.i("MultiTaskActivity"," --- setImageBitmap bitmap def---" + defaultScreenshot);
                screenshotView.setImageBitmap(defaultScreenshot);
            }else{
                com.sq.sdk.cloudgame.Log.i("MultiTaskActivity"," --- setImageResource without config ---");
            }
        }
        screenshotView.invalidate();

    }
}
