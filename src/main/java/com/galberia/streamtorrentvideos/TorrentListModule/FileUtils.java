/*
 * Static helpers for the app's external files directory path, writing bytes to a file, short file
 * size text and converting dp to pixels.
 */
package com.galberia.streamtorrentvideos.TorrentListModule;

import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;
import android.text.format.Formatter;
import android.util.DisplayMetrics;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

public class FileUtils {

    public static String getExternalFilesDirPath(Activity context) {
        return context.getExternalFilesDir(null).getPath();
    }

    /**
     * Creates or replaces the file with the given bytes.
     */
    public static void writeByteArrayToFile(File file, byte[] data) throws IOException {
        // Try-with-resources closes the stream even when write throws; opening a FileOutputStream
        // this way truncates any existing content first.
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(data);
        }
    }

    public static String formatFileSize(Context context, long size) {
        return Formatter.formatShortFileSize(context, size);
    }

    public static int dpToPx(Context context, int dp) {
        Resources res = context.getResources();
        DisplayMetrics dm = res.getDisplayMetrics();
        // Scales by the screen's horizontal physical dpi over 160, e.g. xdpi 320 with dp 10 gives
        // 10 * 2.0 = 20.0 px.
        float px = dp * (dm.xdpi / 160.0F);
        // Rounds to the nearest whole pixel, so 10.6 becomes 11.
        return Math.round(px);
    }
}
