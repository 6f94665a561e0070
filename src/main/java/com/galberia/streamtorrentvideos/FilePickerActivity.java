/*
 * Supplies the library's picker activity with a File-based fragment: getFragment creates a
 * TorrentFilePickerAdapter, uses the external storage root when no start path is given, and passes
 * every picker setting through setArgs before returning it.
 */
package com.galberia.streamtorrentvideos;

import android.annotation.SuppressLint;
import android.os.Environment;

import com.nononsenseapps.filepicker.AbstractFilePickerActivity;
import com.nononsenseapps.filepicker.AbstractFilePickerFragment;

import java.io.File;

@SuppressLint("Registered")
public class FilePickerActivity extends AbstractFilePickerActivity<File> {

    @Override
    protected AbstractFilePickerFragment<File> getFragment(String startPath, int mode, boolean allowMultiple, boolean allowCreateDir, boolean allowExistingFile, boolean singleClick) {
		AbstractFilePickerFragment<File> adapter = new TorrentFilePickerAdapter();

        // When no specified root path provide default
        startPath = startPath == null ? Environment.getExternalStorageDirectory().getPath() : startPath;

		adapter.setArgs(startPath, mode, allowMultiple, allowCreateDir, allowExistingFile, singleClick);
		return adapter;
	}

}
