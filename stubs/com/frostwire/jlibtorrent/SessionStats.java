// Stand-in for jlibtorrent written for this project (see SessionManager for why and how it works).
package com.frostwire.jlibtorrent;

public class SessionStats {

    private final long dhtNodes;

    SessionStats(long dhtNodes) { this.dhtNodes = dhtNodes; }

    public long dhtNodes() { return dhtNodes; }
}
