// Stand-in for jlibtorrent written for this project (see SessionManager for why and how it works).
package com.frostwire.jlibtorrent;

public class TorrentStatus {

    private final int downloadPayloadRate;

    TorrentStatus(int downloadPayloadRate) { this.downloadPayloadRate = downloadPayloadRate; }

    /** Piece bytes stored during the last second. */
    public int downloadPayloadRate() { return downloadPayloadRate; }
}
