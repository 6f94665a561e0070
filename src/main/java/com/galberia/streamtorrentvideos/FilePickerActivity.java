package com.galberia.streamtorrentvideos;

import android.annotation.SuppressLint;
import android.os.Environment;

import java.io.File;

/**
 * Picker used by the download-location setting. A null start path falls back to the external
 * storage root.
 */
@SuppressLint("Registered")
public class FilePickerActivity extends b.a.a.a_2<File> {

    @Override
    protected b.a.a.b_2<File> a(String startPath, int mode, boolean allowMultiple, boolean allowCreateDir, boolean allowExistingFile, boolean singleClick) {
		b.a.a.b_2<File> adapter = new TorrentFilePickerAdapter();

        // When no specified root path provide default
        startPath = startPath == null ? Environment.getExternalStorageDirectory().getPath() : startPath;

		adapter.a(startPath, mode, allowMultiple, allowCreateDir, allowExistingFile, singleClick);
		return adapter;
	}

}
