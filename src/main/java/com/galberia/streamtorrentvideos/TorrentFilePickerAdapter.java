/*
 * Narrows the file picker so that, when files can be picked, only files ending in .torrent appear
 * beside directories, and gives every row type a longer list-item layout. isItemVisible first asks
 * the parent picker, then applies the extension test to non-directories through extensionOf.
 */
package com.galberia.streamtorrentvideos;

import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.nononsenseapps.filepicker.FilePickerFragment;

import java.io.File;

public class TorrentFilePickerAdapter extends FilePickerFragment {

    /**
     * Returns the tail of the whole path from its last dot, dot included, so "/sdcard/a.torrent"
     * gives ".torrent"; a path with no dot gives null, which isItemVisible treats as not a
     * torrent.
     */
    private String extensionOf(File file) {
        String filename = file.getPath();
        int index = filename.lastIndexOf(".");
        if (index < 0) {
            return null;
        }
        return filename.substring(index);
    }

    /**
     * Checkable rows use the checkable layout; the header and any other type use the directory
     * layout.
     */
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view;
        switch (viewType) {
            case VIEWTYPE_HEADER:
                view = LayoutInflater.from(getActivity()).inflate(R.layout.longer_listitem_dir, parent, false);
                return new HeaderViewHolder(view);
            case VIEWTYPE_CHECKABLE:
                view = LayoutInflater.from(getActivity()).inflate(R.layout.longer_listitem_checkable, parent, false);
                return new CheckableViewHolder(view);
            default:
                view = LayoutInflater.from(getActivity()).inflate(R.layout.longer_listitem_dir, parent, false);
                return new DirViewHolder(view);
        }
    }

    @Override
    protected boolean isItemVisible(File file) {
        // The parent picker's own filter decides first; this method can only hide more items,
        // never show one the parent rejected.
        boolean isOk = super.isItemVisible(file);
        if (isOk) {
            if (!isDir(file)) {
                // only .torrent files are shown when picking files
                if (this.mode == MODE_FILE || this.mode == MODE_FILE_AND_DIR) {
                    String extension = extensionOf(file);
                    // The test ignores case, so "b.TORRENT" is also shown; directories, and files
                    // in any other mode, keep the parent's verdict.
                    if (extension == null || !".torrent".equalsIgnoreCase(extension)) {
                        isOk = false;
                    }
                }
            }
        }
        return isOk;
    }


}
