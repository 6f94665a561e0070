package com.galberia.streamtorrentvideos.torrent;

import com.frostwire.jlibtorrent.FileStorage;
import com.frostwire.jlibtorrent.Priority;
import com.frostwire.jlibtorrent.TorrentHandle;
import com.frostwire.jlibtorrent.TorrentInfo;
import com.galberia.streamtorrentvideos.Server.TorrentListener;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.io.RandomAccessFile;
import java.util.Timer;
import java.util.TimerTask;

/**
 * One streamed torrent. Only the selected file downloads: the pieces of its first bufferSize
 * bytes first, then the rest in order. A read of a piece that is not in yet moves that piece to
 * the front and waits for it.
 */
public class Torrent {

    private final TorrentHandle handle;
    private final TorrentListener listener;
    private final long bufferSize;
    /** Waiting reads wait on it; stop() wakes them. */
    private final Object pieceLock = new Object();
    private volatile int selectedFile = 0;
    private volatile boolean stopped = false;
    private Timer poller;

    public Torrent(TorrentHandle handle, TorrentListener listener, long bufferSize) {
        this.handle = handle;
        this.listener = listener;
        this.bufferSize = bufferSize;
    }

    public TorrentHandle getTorrentHandle() {
        return handle;
    }

    public String[] getFileNames() {
        FileStorage files = handle.torrentFile().files();
        String[] names = new String[files.numFiles()];
        for (int i = 0; i < names.length; i++) {
            names[i] = files.fileName(i);
        }
        return names;
    }

    public void setSelectedFile(int index) {
        selectedFile = index;
    }

    public int getSelectedFileIndex() {
        return selectedFile;
    }

    /**
     * Gives the selected file's pieces TOP_PRIORITY for its first bufferSize bytes (at least one
     * piece) and NORMAL for the rest, resumes the torrent, and then polls every 300 ms: each poll
     * reports progress, and the first poll that finds the whole buffer in calls onTorrentReady.
     */
    public synchronized void startDownload() {
        FileStorage files = handle.torrentFile().files();
        long size = files.fileSize(selectedFile);
        final int first = pieceAt(0);
        final int last = size == 0 ? first - 1 : pieceAt(size - 1);
        final int lastBuffer = pieceAt(Math.max(1, Math.min(bufferSize, size)) - 1);
        for (int piece = first; piece <= last; piece++) {
            handle.piecePriority(piece, piece <= lastBuffer ? Priority.TOP_PRIORITY : Priority.NORMAL);
        }
        handle.resume();
        listener.onStreamStarted(this);
        if (poller != null) {
            poller.cancel();
        }
        poller = new Timer("Torrent poller", true);
        poller.schedule(new TimerTask() {
            private boolean ready = false;

            @Override
            public void run() {
                int have = 0;
                boolean bufferIn = true;
                for (int piece = first; piece <= last; piece++) {
                    if (handle.havePiece(piece)) {
                        have++;
                    } else if (piece <= lastBuffer) {
                        bufferIn = false;
                    }
                }
                float progress = last < first ? 100f : 100f * have / (last - first + 1);
                listener.onStreamProgress(Torrent.this, new StreamStatus(progress));
                if (bufferIn && !ready) {
                    ready = true;
                    listener.onTorrentReady(Torrent.this);
                }
            }
        }, 0, 300);
    }

    /**
     * The selected file from offset on. Reads come from the file on disk and wait for the pieces
     * they need.
     */
    public InputStream getInputStream(long offset) {
        return new PieceInputStream(offset);
    }

    /**
     * Ends the poller; reads waiting for a piece then fail with an IOException.
     */
    public void stop() {
        stopped = true;
        synchronized (this) {
            if (poller != null) {
                poller.cancel();
            }
        }
        synchronized (pieceLock) {
            pieceLock.notifyAll();
        }
    }

    /**
     * The piece that holds this byte of the selected file.
     */
    private int pieceAt(long position) {
        TorrentInfo info = handle.torrentFile();
        return (int) ((info.files().fileOffset(selectedFile) + position) / info.pieceLength());
    }

    private void waitForPiece(int piece) throws IOException {
        if (handle.havePiece(piece)) {
            return;
        }
        handle.piecePriority(piece, Priority.TOP_PRIORITY);
        synchronized (pieceLock) {
            while (!handle.havePiece(piece)) {
                if (stopped) {
                    throw new IOException("Torrent stopped");
                }
                try {
                    pieceLock.wait(50);
                } catch (InterruptedException e) {
                    throw new InterruptedIOException();
                }
            }
        }
    }

    /**
     * Reads at most up to the end of the current piece, so each read waits for one piece only.
     */
    private class PieceInputStream extends InputStream {

        private final int file = selectedFile;
        private final long length;
        private long position;
        private RandomAccessFile data;

        PieceInputStream(long offset) {
            length = handle.torrentFile().files().fileSize(file);
            position = offset;
        }

        @Override
        public int read() throws IOException {
            byte[] b = new byte[1];
            return read(b, 0, 1) == -1 ? -1 : b[0] & 0xff;
        }

        @Override
        public int read(byte[] b, int off, int len) throws IOException {
            if (position >= length) {
                return -1;
            }
            if (len == 0) {
                return 0;
            }
            TorrentInfo info = handle.torrentFile();
            long absolute = info.files().fileOffset(file) + position;
            int piece = (int) (absolute / info.pieceLength());
            waitForPiece(piece);
            long pieceEnd = (long) (piece + 1) * info.pieceLength();
            int n = (int) Math.min(len, Math.min(pieceEnd - absolute, length - position));
            if (data == null) {
                data = new RandomAccessFile(new File(handle.savePath(), info.files().filePath(file)), "r");
            }
            data.seek(position);
            data.readFully(b, off, n);
            position += n;
            return n;
        }

        @Override
        public void close() throws IOException {
            if (data != null) {
                data.close();
            }
        }
    }
}
