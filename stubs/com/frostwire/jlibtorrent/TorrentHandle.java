// Stand-in for jlibtorrent written for this project (see SessionManager for why and how it works).
package com.frostwire.jlibtorrent;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * One torrent in a session: which pieces are on disk, their priorities, and the piece I/O on the
 * files in the save folder. Its state is guarded by its own monitor.
 */
public class TorrentHandle {

    private final TorrentInfo info;
    private final File saveDir;
    private final boolean[] have;
    private final Priority[] priorities;
    /** {time in ms, bytes} of the pieces stored lately, for the download rate. */
    private final ArrayDeque<long[]> received = new ArrayDeque<>();
    private boolean paused;
    private boolean removed;

    /**
     * A piece starts with the highest priority of the files it overlaps. The files already in
     * saveDir are then checked piece by piece.
     */
    TorrentHandle(TorrentInfo info, File saveDir, Priority[] filePriorities) {
        this.info = info;
        this.saveDir = saveDir;
        have = new boolean[info.numPieces()];
        priorities = new Priority[info.numPieces()];
        Arrays.fill(priorities, Priority.IGNORE);
        FileStorage fs = info.files();
        long pieceLength = info.pieceLength();
        for (int f = 0; f < fs.numFiles(); f++) {
            Priority p = filePriorities == null ? Priority.NORMAL : filePriorities[f];
            long start = fs.fileOffset(f);
            long end = start + fs.fileSize(f);
            for (long i = start / pieceLength; start < end && i * pieceLength < end; i++) {
                if (p.compareTo(priorities[(int) i]) > 0) {
                    priorities[(int) i] = p;
                }
            }
        }
        for (int i = 0; i < have.length; i++) {
            byte[] data = readPiece(i);
            have[i] = data != null && info.pieceMatches(i, data);
        }
    }

    public TorrentInfo torrentFile() { return info; }
    public String savePath() { return saveDir.getAbsolutePath(); }
    public synchronized void pause() { paused = true; }
    public synchronized void resume() { paused = false; }
    public synchronized boolean havePiece(int index) { return have[index]; }
    public synchronized void piecePriority(int index, Priority priority) { priorities[index] = priority; }
    synchronized void markRemoved() { removed = true; }

    public synchronized TorrentStatus status() {
        while (!received.isEmpty() && received.peekFirst()[0] < System.currentTimeMillis() - 1000) {
            received.removeFirst();
        }
        long bytes = 0;
        for (long[] r : received) {
            bytes += r[1];
        }
        return new TorrentStatus((int) bytes);
    }

    /** The missing pieces to download, higher priority first, then lower index; none while paused. */
    synchronized List<Integer> wantedPieces() {
        List<Integer> wanted = new ArrayList<>();
        for (int i = 0; i < have.length && !paused && !removed; i++) {
            if (!have[i] && priorities[i] != Priority.IGNORE) {
                wanted.add(i);
            }
        }
        wanted.sort((a, b) -> priorities[a] != priorities[b]
                ? priorities[b].compareTo(priorities[a]) : Integer.compare(a, b));
        return wanted;
    }

    /** The piece's bytes from the files; null when a file is missing or too short. */
    byte[] readPiece(int index) {
        byte[] data = new byte[info.pieceSize(index)];
        try {
            transfer(index, data, false);
            return data;
        } catch (IOException e) {
            return null;
        }
    }

    /** Writes a verified piece and marks it, unless the torrent was paused or removed meanwhile. */
    synchronized boolean storePiece(int index, byte[] data) throws IOException {
        if (paused || removed || have[index]) {
            return false;
        }
        transfer(index, data, true);
        have[index] = true;
        received.addLast(new long[]{System.currentTimeMillis(), data.length});
        return true;
    }

    /** Copies between data and the parts of the files that the piece spans. */
    private void transfer(int index, byte[] data, boolean write) throws IOException {
        long start = (long) index * info.pieceLength();
        FileStorage fs = info.files();
        for (int f = 0; f < fs.numFiles(); f++) {
            long from = Math.max(start, fs.fileOffset(f));
            long to = Math.min(start + data.length, fs.fileOffset(f) + fs.fileSize(f));
            if (from >= to) {
                continue;
            }
            File file = new File(saveDir, fs.filePath(f));
            if (write) {
                file.getParentFile().mkdirs();
            }
            try (RandomAccessFile raf = new RandomAccessFile(file, write ? "rw" : "r")) {
                raf.seek(from - fs.fileOffset(f));
                if (write) {
                    raf.write(data, (int) (from - start), (int) (to - from));
                } else {
                    raf.readFully(data, (int) (from - start), (int) (to - from));
                }
            }
        }
    }
}
