package com.galberia.streamtorrentvideos.storage;

import android.content.Context;
import android.support.v4.provider.DocumentFile;

import java.io.File;

/**
 * Storage access for files that File.delete can't remove, such as a folder holding a torrent's files.
 */
public class StorageHelper {

    /**
     * Returns the DocumentFile for the file, or null when it doesn't exist. Its delete removes a
     * folder with its contents.
     */
    public static DocumentFile resolveFile(Context context, File file) {
        return file.exists() ? DocumentFile.fromFile(file) : null;
    }
}
