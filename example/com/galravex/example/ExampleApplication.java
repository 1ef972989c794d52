package com.galravex.example;

import android.app.Application;

import com.galravex.statistics.SDKConfigure;

/** The host game's Application: the SDK's pre-init, as a game does it in onCreate. */
public class ExampleApplication extends Application {
    @Override
    public void onCreate() {
        super.onCreate();
        // Runs in Application.onCreate, before any Activity's onCreate reaches SDKConfigure.init.
        SDKConfigure.preInit(this);
        ExampleActivity.report("Application.onCreate: SDKConfigure.preInit done");
    }
}
