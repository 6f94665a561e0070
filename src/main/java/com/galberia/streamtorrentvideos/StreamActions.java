/*
 * Names the intent actions that TorrentService broadcasts locally at each stream stage, plus the
 * options-update action its receiver listens for.
 */
package com.galberia.streamtorrentvideos;

public class StreamActions {
    public static String ACTION_META = "STREAM_GETTING_META";
    public static String ACTION_PREPARED="STREAM_PREPARED";
    public static String ACTION_STARTED="STREAM_STARTED";
    public static String ACTION_READY="STREAM_READY";
    public static String ACTION_ERROR="STREAM_ERROR";
    public static String ACTION_STOPPED="STREAM_STOPPED";
    public static String ACTION_OPTIONS_UPDATE="com.galberia.streamtorrentvideos.options_update";
}
