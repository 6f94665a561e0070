package com.galberia.streamtorrentvideos.torrent.utils;

import android.os.Handler;
import android.os.Looper;

public class ThreadUtils {

    private ThreadUtils() {
    }

    /**
     * Always posts, even when called on the main thread, so the runnable runs later.
     */
    public static void runOnUiThread(Runnable runnable) {
        new Handler(Looper.getMainLooper()).post(runnable);
    }
}
