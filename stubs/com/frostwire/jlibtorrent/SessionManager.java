/*
 * This package is a stand-in for the jlibtorrent library, written for this project. The real
 * library's jar only wraps a native library, and that native library is not available for Linux,
 * so it cannot run on a plain JVM or under Robolectric. The stand-in keeps the part of the
 * API that the app calls and does real work on real files: it parses .torrent files, checks
 * pieces against their SHA-1 hashes and downloads pieces. Its only "network" is the other started
 * SessionManagers in the same process: they are each other's peers, DHT nodes and magnet sources.
 */
package com.frostwire.jlibtorrent;

import java.io.File;
import java.io.IOException;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Holds torrents by info hash. While started, its worker thread copies the wanted pieces of each
 * resumed torrent from the other started sessions that hold the same torrent.
 */
public class SessionManager {

    /** The "network": every started session of this process. */
    private static final List<SessionManager> STARTED = new CopyOnWriteArrayList<>();
    private static final Pattern BTIH =
            Pattern.compile("xt=urn:btih:([0-9a-f]{40})", Pattern.CASE_INSENSITIVE);

    private final Map<Sha1Hash, TorrentHandle> torrents = new ConcurrentHashMap<>();
    private volatile boolean running;
    private volatile boolean dhtStarted;
    private volatile int downloadRateLimit;
    private Thread worker;
    /** Used by the worker only: bytes stored since windowStart (ms), for the rate limit. */
    private long windowStart;
    private long windowBytes;

    public synchronized void start() {
        if (running) {
            return;
        }
        running = true;
        STARTED.add(this);
        worker = new Thread(this::work, "SessionManager worker");
        worker.setDaemon(true);
        worker.start();
    }

    /** Leaves the network, ends the worker and drops all torrents; their files stay on disk. */
    public synchronized void stop() {
        if (!running) {
            return;
        }
        running = false;
        dhtStarted = false;
        STARTED.remove(this);
        worker.interrupt();
        try {
            worker.join(2000);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        for (TorrentHandle th : torrents.values()) {
            remove(th);
        }
    }

    public void startDht() {
        dhtStarted = true;
    }

    /** dhtNodes counts the other started sessions whose DHT is started. */
    public SessionStats stats() {
        long nodes = STARTED.stream().filter(peer -> peer != this && peer.dhtStarted).count();
        return new SessionStats(nodes);
    }

    /**
     * Polls the peers every 100 ms for the torrent with the link's btih info hash and returns it
     * bencoded; null on timeout or when the link has no 40 hex character btih hash.
     */
    public byte[] fetchMagnet(String uri, int timeoutSeconds, boolean extra) {
        Matcher m = BTIH.matcher(uri == null ? "" : uri);
        if (!m.find()) {
            return null;
        }
        Sha1Hash hash = Sha1Hash.fromHex(m.group(1));
        long deadline = System.currentTimeMillis() + timeoutSeconds * 1000L;
        while (true) {
            for (SessionManager peer : STARTED) {
                TorrentHandle th = peer == this ? null : peer.torrents.get(hash);
                if (th != null) {
                    return th.torrentFile().toEntry().bencode();
                }
            }
            if (System.currentTimeMillis() >= deadline) {
                return null;
            }
            try {
                Thread.sleep(100);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                return null;
            }
        }
    }

    /**
     * Adds the torrent, resumed, after checking which pieces are already in saveDir (so this
     * returns after reading the files). A torrent already in the session is kept as it is.
     * resumeFile and peers are ignored; null filePriorities means all NORMAL.
     */
    public void download(TorrentInfo ti, File saveDir, File resumeFile, Priority[] filePriorities,
                         List<TcpEndpoint> peers) {
        torrents.computeIfAbsent(ti.infoHash(), h -> new TorrentHandle(ti, saveDir, filePriorities));
    }

    public TorrentHandle find(Sha1Hash infoHash) {
        return torrents.get(infoHash);
    }

    /** Drops the torrent from the session; its files stay on disk. */
    public void remove(TorrentHandle th) {
        torrents.remove(th.torrentFile().infoHash(), th);
        th.markRemoved();
    }

    public void applySettings(SettingsPack sp) {
        downloadRateLimit = sp.downloadRateLimit();
    }

    private void work() {
        while (running) {
            for (TorrentHandle th : torrents.values()) {
                copyPieces(th);
            }
            try {
                Thread.sleep(25);
            } catch (InterruptedException e) {
                return;
            }
        }
    }

    /** Copies wanted pieces in order for up to 50 ms, so that changed priorities count soon. */
    private void copyPieces(TorrentHandle th) {
        long roundEnd = System.currentTimeMillis() + 50;
        for (int index : th.wantedPieces()) {
            if (!running || System.currentTimeMillis() > roundEnd || !withinRateLimit()) {
                return;
            }
            byte[] data = fromPeers(th.torrentFile(), index);
            try {
                if (data != null && th.storePiece(index, data)) {
                    windowBytes += data.length;
                }
            } catch (IOException e) {
                // Not stored, so the piece is still wanted next round.
            }
        }
    }

    /** Allows downloadRateLimit bytes per second; the last piece of a second may overshoot. */
    private boolean withinRateLimit() {
        long now = System.currentTimeMillis();
        if (now - windowStart >= 1000) {
            windowStart = now;
            windowBytes = 0;
        }
        return downloadRateLimit <= 0 || windowBytes < downloadRateLimit;
    }

    /** The piece from the first peer whose copy matches the piece hash; null if there is none. */
    private byte[] fromPeers(TorrentInfo ti, int index) {
        for (SessionManager peer : STARTED) {
            TorrentHandle th = peer == this ? null : peer.torrents.get(ti.infoHash());
            if (th != null && th.havePiece(index)) {
                byte[] data = th.readPiece(index);
                if (data != null && ti.pieceMatches(index, data)) {
                    return data;
                }
            }
        }
        return null;
    }
}
