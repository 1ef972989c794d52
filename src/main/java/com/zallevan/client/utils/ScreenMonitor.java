/*
 * Tracks whether the device screen is on or off through a lazily created singleton that registers
 * one ScreenStateReceiver for screen-on and screen-off broadcasts. The receiver records the latest
 * state and timestamps, then forwards each change to its listeners. register must run before any
 * state is recorded. unregister detaches the receiver and drops every listener, so listeners must
 * be added again after a later register. Direct queries of the power service and the system
 * timeout setting are also offered.
 */
package com.zallevan.client.utils;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.PowerManager;
import android.provider.Settings;

import com.cylara.utils.Log;
import com.cylara.utils.AppEnv;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class ScreenMonitor {
    public static String TAG = "ScreenMonitor";
    public static ScreenMonitor instance;
    /**
     * Guards against registering twice and against unregistering a receiver that is not
     * registered.
     */
    public boolean registered;

    public ScreenStateReceiver receiver = new ScreenStateReceiver();

    public boolean isScreenInteractive() {
        PowerManager pm = (PowerManager) AppEnv.getContext().getSystemService(Context.POWER_SERVICE);

        return pm.isInteractive();
    }

    public boolean hasScreenOffTimeout() {

        // The setting is in milliseconds and -1 is the fallback when it is absent, so absent, zero
        // or negative values give false, while 30000 gives true.
        int timeout = Settings.System.getInt(AppEnv.getContext().getContentResolver(), Settings.System.SCREEN_OFF_TIMEOUT, -1);
        if (timeout > 0) {

            return true;
        } else {

            return false;
        }
    }

    public void addOnScreenOffOnListener(OnScreenStateListener listener) {
        receiver.addOnScreenOffOnListener(listener);
    }

    /**
     * Synchronized so that concurrent first calls create only one instance.
     */
    public static synchronized ScreenMonitor getInstance() {
        if (instance == null) {
            instance = new ScreenMonitor();
        }
        return instance;
    }

    public void unregister() {
        try {
            if (registered) {
                AppEnv.getContext().unregisterReceiver(receiver);
                registered = false;
            }
            // Runs even when not registered, but if unregisterReceiver throws, both this step and
            // the flag reset are skipped.
            receiver.clearListeners();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public long getScreenOnTime() {
        // Gives 0 until the first SCREEN_ON broadcast, because onTime starts at 0.
        return receiver == null ? 0 : receiver.getOnTime();
    }

    public void register() {
        if (registered) {
            return;
        }
        try {
            if (receiver == null) {
                receiver = new ScreenStateReceiver();
            }
            IntentFilter filter = new IntentFilter();
            filter.addAction(Intent.ACTION_SCREEN_ON);
            filter.addAction(Intent.ACTION_SCREEN_OFF);
            // The flag is set only after registration returns, so a failed attempt can be retried
            // by calling register again.
            AppEnv.getContext().registerReceiver(receiver, filter);
            registered = true;
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static String getTag() {
        return TAG;
    }

    public interface OnScreenStateListener {
        /**
         * 当屏幕状态改变时，就会被调用
         * @param isScreenOn true：屏幕打开
         *                   false: 屏幕关闭
         */
         void onScreenStateChanged(boolean isScreenOn);
    }

    public static class ScreenStateReceiver extends BroadcastReceiver {
        public Boolean screenOn = null;

        public long onTime = 0;// time of the last SCREEN_ON broadcast; screenOn stays null until the first broadcast
        public long offTime = 0;

        public List<OnScreenStateListener> mListener;
        public boolean isScreenOn() {
            // A state that no broadcast has set yet counts as on; isStateKnown tells the two cases
            // apart.
            return screenOn == null || screenOn;
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (Intent.ACTION_SCREEN_ON.equals(action)) {
                screenOn = true;
                onTime = System.currentTimeMillis();
                // State and time are updated before listeners run, so a listener that queries the
                // receiver sees the new values.
                notifyListeners(true);
                Log.info(getTag(), "Screen ON time:" + onTime);
            } else if (Intent.ACTION_SCREEN_OFF.equals(action)) {
                screenOn = false;
                offTime = System.currentTimeMillis();
                notifyListeners(false);
                Log.info(getTag(), "Screen OFF time:" + offTime);
            }
        }

        public void addOnScreenOffOnListener(OnScreenStateListener l){
            // The list is created on first use and accepts duplicates, so a listener added twice
            // is notified twice and each remove call drops only one entry.
            if(mListener == null) mListener = new ArrayList<OnScreenStateListener>();
            try {
                mListener.add(l);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        public void removeListener(OnScreenStateListener l){
            if (mListener != null) {
                try {
                    mListener.remove(l);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }

        private void notifyListeners(boolean isScreenOn){
            if(mListener == null) return;
            // Iterating a copy lets listeners add or remove listeners during notification, and
            // removing a null entry here leaves mListener unchanged.
            List<OnScreenStateListener> copy = new ArrayList<OnScreenStateListener>(mListener);
            Iterator<OnScreenStateListener> iterator = copy.iterator();
            while (iterator.hasNext()){
                OnScreenStateListener next = iterator.next();
                if(next == null) {  // just for safe
                    iterator.remove();
                    continue;
                }
                next.onScreenStateChanged(isScreenOn);
            }
        }

        public long getOnTime() {
            return onTime;
        }

        public void clearListeners() {
            if (mListener != null) {
                // Nulling instead of clearing means the next add starts a fresh list.
                mListener = null;
            }
        }
        public boolean isStateKnown() {
            return screenOn != null;
        }
    }
}
