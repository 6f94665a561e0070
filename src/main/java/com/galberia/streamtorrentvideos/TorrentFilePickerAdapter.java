package com.galberia.streamtorrentvideos;

import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.nononsenseapps.filepicker.FilePickerFragment;

import java.io.File;

public class TorrentFilePickerAdapter extends FilePickerFragment {

    /**
     * Returns the text from the last dot of the whole path, dot included, or null without a dot; a
     * dot in a directory name also counts.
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
     * viewType 2 uses the checkable layout; 0 and any other type use the directory layout.
     */
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view;
        switch (viewType) {
            case 0:
                view = LayoutInflater.from(getActivity()).inflate(R.layout.longer_listitem_dir, parent, false);
                return new HeaderViewHolder(view);
            case 2:
                view = LayoutInflater.from(getActivity()).inflate(R.layout.longer_listitem_checkable, parent, false);
                return new CheckableViewHolder(view);
            default:
                view = LayoutInflater.from(getActivity()).inflate(R.layout.longer_listitem_dir, parent, false);
                return new DirViewHolder(view);
        }
    }

    @Override
    protected boolean isItemVisible(File file) {
        boolean isOk = super.isItemVisible(file);
        if (isOk) {
            if (!isDir(file)) {
                // only .torrent files are shown in modes 0 and 2
                if (this.mode == 0 || this.mode == 2) {
                    String extension = extensionOf(file);
                    if (extension == null || !".torrent".equalsIgnoreCase(extension)) {
                        isOk = false;
                    }
                }
            }
        }
        return isOk;
    }


}
