package com.galberia.streamtorrentvideos;

import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import java.io.File;

public class TorrentFilePickerAdapter extends b.a.a.e {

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
    public RecyclerView.c0 a(ViewGroup parent, int viewType) {
        View view;
        switch (viewType) {
            case 0:
                view = LayoutInflater.from(getActivity()).inflate(R.layout.longer_listitem_dir, parent, false);
                return new b.a.a.b_2.g(view);
            case 2:
                view = LayoutInflater.from(getActivity()).inflate(R.layout.longer_listitem_checkable, parent, false);
                return new b.a.a.b_2.e(view);
            default:
                view = LayoutInflater.from(getActivity()).inflate(R.layout.longer_listitem_dir, parent, false);
                return new b.a.a.b_2.f(view);
        }
    }

    @Override
    protected boolean g_4(File file) {
        boolean isOk = super.g_4(file);
        if (isOk) {
            if (!b(file)) {
                // only .torrent files are shown in modes 0 and 2
                if (this.d == 0 || this.d == 2) {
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
