/*
 * Compares the device's API level with a given level, with a shortcut for Lollipop (API 21).
 */
package com.galberia.streamtorrentvideos.TorrentListModule;

import android.os.Build;

/**
 * SDK version checks.
 *
 */
public class SdkVersionChecker {
    public static boolean isAtLeastLollipop() {
        return isAtLeastSdk(Build.VERSION_CODES.LOLLIPOP);
    }

    public static boolean isAtLeastSdk(int version) {
        return Build.VERSION.SDK_INT >= version;
    }
}
