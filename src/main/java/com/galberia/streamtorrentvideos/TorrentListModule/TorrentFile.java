/*
 * Holds a file name and a size, which FileUtils.formatFileSize treats as bytes; there are no
 * setters.
 */
package com.galberia.streamtorrentvideos.TorrentListModule;

public class TorrentFile {

    private String name;
    private long size;

    public TorrentFile(String name, long size) {
        this.name = name;
        this.size = size;
    }

    public String getName() {
        return name;
    }

    public long getSize() {
        return size;
    }
}
