package com.galberia.streamtorrentvideos.Server;

import android.util.Log;

import com.frostwire.jlibtorrent.FileStorage;
import com.frostwire.jlibtorrent.Priority;
import com.frostwire.jlibtorrent.SessionManager;
import com.frostwire.jlibtorrent.SettingsPack;
import com.frostwire.jlibtorrent.TorrentHandle;
import com.frostwire.jlibtorrent.TorrentInfo;
import com.galberia.streamtorrentvideos.Stream.exceptions.DirectoryModifyException;
import com.galberia.streamtorrentvideos.Stream.exceptions.TorrentInfoException;
import com.galberia.streamtorrentvideos.TorrentService;
import com.galberia.streamtorrentvideos.torrent.StreamStatus;
import com.galberia.streamtorrentvideos.torrent.Torrent;
import com.galberia.streamtorrentvideos.torrent.TorrentOptions;
import com.galberia.streamtorrentvideos.torrent.utils.ThreadUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import fi.iki.elonen.NanoHTTPD;

/**
 * One per process: owns the torrent session (created once, kept for the life of the process) and
 * a local HTTP server that streams the selected file of the current torrent. Listener callbacks
 * run on the main thread.
 */
public class TorrentServer {

    private static final String TAG = TorrentServer.class.getSimpleName();
    private static TorrentServer instance;

    private final List<TorrentListener> listeners = new CopyOnWriteArrayList<>();
    private TorrentOptions options;
    private SessionManager session;
    private HttpServer httpServer;
    private int serverPort = 0;
    private volatile Torrent currentTorrent;
    /**
     * Goes up whenever the current torrent is stopped; a posted event of an older generation is
     * dropped instead of reaching the listeners.
     */
    private volatile int generation = 0;

    private TorrentServer() {
    }

    public static synchronized TorrentServer getInstance() {
        if (instance == null) {
            instance = new TorrentServer();
        }
        return instance;
    }

    public synchronized TorrentOptions getOptions() {
        if (options == null) {
            options = new TorrentOptions.Builder().build();
        }
        return options;
    }

    /**
     * Applies at once to the running session: rate limits, connection limit and listen port.
     */
    public synchronized void setOptions(TorrentOptions options) {
        this.options = options;
        if (session != null) {
            session.applySettings(settings(options));
        }
    }

    /**
     * Port of the HTTP server for the next start(); 0 picks any free port.
     */
    public synchronized void setServerPort(int port) {
        serverPort = port;
    }

    /**
     * Starts the session (first time only) and the HTTP server on 127.0.0.1; an HTTP server that
     * is already alive is kept.
     */
    public synchronized void start() {
        session();
        if (httpServer != null && httpServer.isAlive()) {
            return;
        }
        httpServer = new HttpServer(serverPort);
        try {
            httpServer.start(NanoHTTPD.SOCKET_READ_TIMEOUT, true);
        } catch (IOException e) {
            Log.e(TAG, "HTTP server did not start", e);
        }
    }

    public void addListener(TorrentListener listener) {
        if (!listeners.contains(listener)) {
            listeners.add(listener);
        }
    }

    public Torrent getCurrentTorrent() {
        return currentTorrent;
    }

    /**
     * With a null info the torrent is read from path (a bare path or a "file://" one). Any current
     * torrent is stopped first. The torrent is then added in the background with every file
     * ignored until one is selected, and onStreamPrepared (or onStreamError) follows.
     */
    public void startStream(String path, TorrentInfo info) throws TorrentInfoException, DirectoryModifyException {
        final TorrentInfo torrentInfo = info != null ? info : readTorrent(path);
        final TorrentOptions streamOptions = getOptions();
        final File saveDir = new File(streamOptions.saveLocation);
        if (!saveDir.isDirectory() && !saveDir.mkdirs()) {
            throw new DirectoryModifyException();
        }
        final int streamGeneration;
        synchronized (this) {
            stopCurrent();
            streamGeneration = generation;
        }
        final Dispatcher dispatcher = new Dispatcher(streamGeneration);
        new Thread(() -> {
            try {
                Priority[] priorities = new Priority[torrentInfo.numFiles()];
                Arrays.fill(priorities, Priority.IGNORE);
                SessionManager s = session();
                s.download(torrentInfo, saveDir, null, priorities, null);
                Torrent torrent = new Torrent(s.find(torrentInfo.infoHash()), dispatcher, streamOptions.bufferSize);
                synchronized (TorrentServer.this) {
                    if (streamGeneration != generation) {
                        return;
                    }
                    currentTorrent = torrent;
                }
                dispatcher.onStreamPrepared(torrent);
            } catch (Exception e) {
                dispatcher.onStreamError(null, e);
            }
        }, "TorrentServer startStream").start();
    }

    /**
     * Stops the current torrent if there is one, tells the listeners and then forgets them: a
     * listener must add itself again for a later stream.
     */
    public void stopStream() {
        final List<TorrentListener> stopped;
        synchronized (this) {
            stopCurrent();
            stopped = new ArrayList<>(listeners);
            listeners.clear();
        }
        ThreadUtils.runOnUiThread(() -> {
            for (TorrentListener listener : stopped) {
                listener.onStreamStopped();
            }
        });
    }

    /**
     * Ends the current torrent's poller and waiting reads, removes it from the session and, when
     * the options say so, deletes its files.
     */
    private synchronized void stopCurrent() {
        generation++;
        Torrent torrent = currentTorrent;
        currentTorrent = null;
        if (torrent == null) {
            return;
        }
        torrent.stop();
        session.remove(torrent.getTorrentHandle());
        if (getOptions().removeFilesAfterStop) {
            deleteFiles(torrent.getTorrentHandle());
        }
    }

    /**
     * Deletes each file, then its parent folders while they are empty, up to but not including
     * the save folder.
     */
    private static void deleteFiles(TorrentHandle handle) {
        File saveDir = new File(handle.savePath());
        FileStorage files = handle.torrentFile().files();
        for (int i = 0; i < files.numFiles(); i++) {
            File file = new File(saveDir, files.filePath(i));
            file.delete();
            File dir = file.getParentFile();
            while (dir != null && !dir.equals(saveDir) && dir.delete()) {
                dir = dir.getParentFile();
            }
        }
    }

    private synchronized SessionManager session() {
        if (session == null) {
            session = new SessionManager();
            session.start();
            session.startDht();
            session.applySettings(settings(getOptions()));
        }
        return session;
    }

    private static SettingsPack settings(TorrentOptions options) {
        return new SettingsPack()
                .downloadRateLimit(options.maxDownloadSpeed)
                .uploadRateLimit(options.maxUploadSpeed)
                .connectionsLimit(options.maxConnections)
                .listenInterfaces("0.0.0.0:" + (options.port < 0 ? 0 : options.port));
    }

    private static TorrentInfo readTorrent(String path) throws TorrentInfoException {
        try (InputStream in = new FileInputStream(path.startsWith("file://") ? path.substring(7) : path)) {
            return TorrentInfo.bdecode(TorrentService.readStream(in));
        } catch (Exception e) {
            throw new TorrentInfoException();
        }
    }

    /**
     * http://127.0.0.1:<port>/<URL-encoded name of the selected file>
     */
    private String streamUrl(Torrent torrent) {
        String name = torrent.getFileNames()[torrent.getSelectedFileIndex()];
        try {
            name = URLEncoder.encode(name, "UTF-8").replace("+", "%20");
        } catch (UnsupportedEncodingException e) {
            throw new AssertionError(e);
        }
        HttpServer http = httpServer;
        return "http://127.0.0.1:" + (http != null ? http.getListeningPort() : serverPort) + "/" + name;
    }

    private interface Event {
        void send(TorrentListener listener);
    }

    /**
     * Runs the event for every listener on the main thread, unless the stream of that
     * generation was stopped by then.
     */
    private void post(final int eventGeneration, final Event event) {
        ThreadUtils.runOnUiThread(() -> {
            if (eventGeneration == generation) {
                for (TorrentListener listener : listeners) {
                    event.send(listener);
                }
            }
        });
    }

    /**
     * The listener a Torrent reports to: it posts each event to the server's listeners, and adds
     * onStreamReady with the stream URL after onTorrentReady.
     */
    private class Dispatcher implements TorrentListener {

        private final int streamGeneration;

        Dispatcher(int streamGeneration) {
            this.streamGeneration = streamGeneration;
        }

        @Override
        public void onStreamPrepared(Torrent torrent) {
            post(streamGeneration, l -> l.onStreamPrepared(torrent));
        }

        @Override
        public void onStreamStarted(Torrent torrent) {
            post(streamGeneration, l -> l.onStreamStarted(torrent));
        }

        @Override
        public void onStreamError(Torrent torrent, Exception e) {
            post(streamGeneration, l -> l.onStreamError(torrent, e));
        }

        @Override
        public void onStreamReady(String url) {
            post(streamGeneration, l -> l.onStreamReady(url));
        }

        @Override
        public void onStreamProgress(Torrent torrent, StreamStatus status) {
            post(streamGeneration, l -> l.onStreamProgress(torrent, status));
        }

        @Override
        public void onStreamStopped() {
            post(streamGeneration, TorrentListener::onStreamStopped);
        }

        @Override
        public void onTorrentReady(Torrent torrent) {
            post(streamGeneration, l -> l.onTorrentReady(torrent));
            String url = streamUrl(torrent);
            post(streamGeneration, l -> l.onStreamReady(url));
        }
    }

    /**
     * Serves the current torrent's selected file for any path: 200 with the whole file, or 206 for
     * a "bytes=start-" or "bytes=start-end" range. The body waits for pieces not downloaded yet.
     */
    private class HttpServer extends NanoHTTPD {

        private final Pattern range = Pattern.compile("bytes=(\\d+)-(\\d*)");

        HttpServer(int port) {
            super("127.0.0.1", port);
        }

        @Override
        protected boolean useGzipWhenAccepted(Response response) {
            return false;
        }

        @Override
        public Response serve(IHTTPSession request) {
            Torrent torrent = currentTorrent;
            if (torrent == null) {
                return newFixedLengthResponse(Response.Status.NOT_FOUND, MIME_PLAINTEXT, "No stream");
            }
            FileStorage files = torrent.getTorrentHandle().torrentFile().files();
            int index = torrent.getSelectedFileIndex();
            long length = files.fileSize(index);
            String mimeType = getMimeTypeForFile(files.fileName(index));
            String rangeHeader = request.getHeaders().get("range");
            Matcher m = range.matcher(rangeHeader == null ? "" : rangeHeader.trim());
            Response response;
            if (!m.matches()) {
                response = newFixedLengthResponse(Response.Status.OK, mimeType, torrent.getInputStream(0), length);
            } else {
                long start = Long.parseLong(m.group(1));
                long end = m.group(2).isEmpty() ? length - 1 : Math.min(Long.parseLong(m.group(2)), length - 1);
                if (start >= length || end < start) {
                    response = newFixedLengthResponse(Response.Status.RANGE_NOT_SATISFIABLE, MIME_PLAINTEXT, "");
                    response.addHeader("Content-Range", "bytes */" + length);
                    return response;
                }
                response = newFixedLengthResponse(Response.Status.PARTIAL_CONTENT, mimeType,
                        torrent.getInputStream(start), end - start + 1);
                response.addHeader("Content-Range", "bytes " + start + "-" + end + "/" + length);
            }
            response.addHeader("Accept-Ranges", "bytes");
            return response;
        }
    }
}
