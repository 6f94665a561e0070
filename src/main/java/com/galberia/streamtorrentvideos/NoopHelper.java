/*
 * Holds static lifecycle hooks, one taking a Context, whose empty bodies let callers invoke them
 * with no effect.
 */
package com.galberia.streamtorrentvideos;

import android.content.Context;

/**
 * All four methods do nothing.
 */
public class NoopHelper {
    public static void initialize() {
    }

    public static void initialize(Context ctx) {
    }

    public static void release() {
    }

    public static void onStreamStarted() {
    }
}
