/*
 * Starts Fabric with Crashlytics when the application process is created, before any activity.
 */
package com.galberia.streamtorrentvideos;

import android.app.Application;

import com.crashlytics.android.Crashlytics;

import io.fabric.sdk.android.Fabric;

public class MainApplication extends Application {
    @Override
    public void onCreate() {
        super.onCreate();
        Fabric.with(this, new Crashlytics());
    }
}
