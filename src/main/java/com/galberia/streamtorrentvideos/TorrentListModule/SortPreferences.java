/*
 * Persists the torrent list's sort type and direction in the private "torrentapp"
 * SharedPreferences, defaulting to type 0 and descending. The setters use apply, so reads see the
 * new value at once while the disk write happens asynchronously.
 */
package com.galberia.streamtorrentvideos.TorrentListModule;

import android.content.Context;
import android.content.SharedPreferences;

public class SortPreferences {
    private SharedPreferences prefs;

    public SortPreferences(Context context) {
        prefs = context.getSharedPreferences("torrentapp",
                Context.MODE_PRIVATE);
    }

    void setSortType(int sort_type) {
         prefs.edit().putInt("sort_type", sort_type).apply();
    }

    boolean isDescending() {
        return prefs.getBoolean("is_des", true);
    }

    int getSortType() {
        return prefs.getInt("sort_type", 0);
    }

    void setDescending(boolean isDesscending) {
         prefs.edit().putBoolean("is_des", isDesscending).apply();
    }

}
