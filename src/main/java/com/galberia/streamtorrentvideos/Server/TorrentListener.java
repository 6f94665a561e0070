package com.galberia.streamtorrentvideos.Server;

import com.galberia.streamtorrentvideos.torrent.StreamStatus;
import com.galberia.streamtorrentvideos.torrent.Torrent;

/**
 * Stream events of the TorrentServer. The server calls its listeners on the main thread.
 */
public interface TorrentListener {

    /**
     * The torrent is added to the session; its files can be listed and one selected.
     */
    void onStreamPrepared(Torrent torrent);

    /**
     * The selected file started downloading.
     */
    void onStreamStarted(Torrent torrent);

    /**
     * The torrent could not be added; torrent is null then.
     */
    void onStreamError(Torrent torrent, Exception e);

    /**
     * The buffer of the selected file is in and url serves the file over HTTP.
     */
    void onStreamReady(String url);

    void onStreamProgress(Torrent torrent, StreamStatus status);

    void onStreamStopped();

    /**
     * The buffer of the selected file is in; onStreamReady follows with the URL.
     */
    void onTorrentReady(Torrent torrent);
}
