package com.galberia.streamtorrentvideos.torrent;

/**
 * A progress report of the selected file.
 */
public class StreamStatus {

    /**
     * Percent (0..100) of the selected file's pieces that are downloaded.
     */
    public final float progress;

    public StreamStatus(float progress) {
        this.progress = progress;
    }
}
