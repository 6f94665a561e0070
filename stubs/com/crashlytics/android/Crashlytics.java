// Stand-in for Crashlytics: the crash reporting service can't be had here, so what the app logs
// goes to the Android log instead.
package com.crashlytics.android;

import android.util.Log;

import io.fabric.sdk.android.Kit;

public class Crashlytics extends Kit {
    private static volatile boolean started;

    @Override
    protected void onStart() {
        started = true;
    }

    /**
     * Keeps the exception in the log once Fabric has started this kit; before that it is dropped,
     * as nothing would report it.
     */
    public static void logException(Throwable throwable) {
        if (started) {
            Log.e("Crashlytics", "Logged exception", throwable);
        }
    }
}
