/*
 * Checked exception with a fixed message, for torrent info that is missing or cannot be read.
 */
package com.galberia.streamtorrentvideos.Stream.exceptions;

public class TorrentInfoException extends Exception {

    public TorrentInfoException() {
        super("No torrent info could be found or read");
    }
}
