// Stand-in for jlibtorrent written for this project (see SessionManager for why and how it works).
package com.frostwire.jlibtorrent;

import java.util.List;

/** The files of a torrent, laid end to end in the torrent's data. */
public class FileStorage {

    private final String[] paths;
    private final long[] sizes;
    private final long[] offsets;

    FileStorage(List<String> paths, List<Long> sizes) {
        this.paths = paths.toArray(new String[0]);
        this.sizes = new long[paths.size()];
        this.offsets = new long[paths.size()];
        for (int i = 0; i < this.sizes.length; i++) {
            this.sizes[i] = sizes.get(i);
            this.offsets[i] = i == 0 ? 0 : offsets[i - 1] + this.sizes[i - 1];
        }
    }

    public int numFiles() { return paths.length; }
    public String fileName(int index) { return paths[index].substring(paths[index].lastIndexOf('/') + 1); }
    public long fileSize(int index) { return sizes[index]; }
    /** Relative to the save folder; a multi-file torrent's files lie in a folder named after it. */
    public String filePath(int index) { return paths[index]; }
    public long fileOffset(int index) { return offsets[index]; }
}
