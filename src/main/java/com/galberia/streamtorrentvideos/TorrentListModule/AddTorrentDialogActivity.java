/*
 * Dialog-style activity that takes a torrent link from a VIEW intent, loads its metadata on a
 * background HandlerThread, then lets the user save the .torrent or stream one of its files.
 * onCreate shows a magnet's dn name at once and posts loadTorrentInfo to the worker. On success
 * the result goes back to the main looper, where the duplicate check runs before the size, name
 * and buttons are set. The torrentInfo field is written by the worker and read on the UI thread,
 * and the code enables OK and Stream only after it is set. Saved files are named from the hex info
 * hash plus a millisecond stamp, which is what isAlreadyAdded matches. onStop tears everything
 * down and closes the activity.
 */
package com.galberia.streamtorrentvideos.TorrentListModule;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.frostwire.jlibtorrent.FileStorage;
import com.frostwire.jlibtorrent.SessionManager;
import com.frostwire.jlibtorrent.SessionStats;
import com.frostwire.jlibtorrent.TorrentInfo;
import com.galberia.streamtorrentvideos.NoopHelper;
import com.galberia.streamtorrentvideos.R;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

public class AddTorrentDialogActivity extends Activity {

    /**
     * Raw link from the intent data. For file: links loadTorrentInfo replaces it with the plain
     * path. Without ACTION_VIEW it stays null, so loadTorrentInfo throws on startsWith and the
     * worker shows the failed-metadata toast.
     */
    public String torrentUri;
    /**
     * Background looper thread that keeps file reads and the magnet fetch off the UI thread.
     * workerHandler posts to it.
     */
    private HandlerThread fetchThread;
    private Handler workerHandler;
    private TextView nameText;
    private TextView sizeText;
    private ProgressBar progressBar;
    private Button okButton;
    private Button streamButton;
    /**
     * Null until fetchMetadata runs for a magnet link.
     */
    private SessionManager sessionManager;
    /**
     * Null until loading succeeds. It is written on the worker thread and read by the posted UI
     * update and both button handlers.
     */
    TorrentInfo torrentInfo = null;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A window feature has to be requested before setContentView; Android throws if content is
        // already set.
        getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.torrent_info_layout);
        // Paired with NoopHelper.release in onDestroy.
        NoopHelper.initialize(this);

        findViewById(R.id.btn_cancel).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });
        okButton = (Button) findViewById(R.id.btn_ok);
        streamButton = (Button) findViewById(R.id.btn_stream);

        streamButton.setOnClickListener(streamClick);

        okButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // A null result, from a duplicate or a failed write, is ignored; the activity
                // closes either way.
                saveTorrentFile(torrentInfo);
                finish();
            }
        });


        fetchThread = new HandlerThread("fetchThread");
        // A freshly built thread is always NEW, so it is started here. getLooper then blocks until
        // the thread's looper exists.
        if (fetchThread.getState() == Thread.State.NEW) {
            fetchThread.start();
        }
        workerHandler = new Handler(fetchThread.getLooper());

        nameText = (TextView) findViewById(R.id.tv_torr_name);
        sizeText = (TextView) findViewById(R.id.tv_tor_size);
        progressBar = (ProgressBar) findViewById(R.id.progressBar);

        Intent intent = getIntent();
        String action = intent.getAction();

        if (action != null) {
            if (action.equals(Intent.ACTION_VIEW)) {
                Uri intentData = intent.getData();
                torrentUri = intentData.toString();
                // Shows a provisional name before the metadata arrives: for
                // "magnet:?xt=urn:btih:ABC&dn=My+Film" the decoded dn is "My Film".
                if (torrentUri.startsWith("magnet")) {
                    try {
                        nameText.setText(getDisplayName(torrentUri));
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        }


        workerHandler.post(new Runnable() {
            @Override
            public void run() {
                try {
                    // Three outcomes. Metadata posts the UI update to the main looper. Null closes
                    // the activity. An exception shows the failure toast and hides the spinner,
                    // leaving the buttons untouched.
                    torrentInfo = loadTorrentInfo(torrentUri);

                    if (torrentInfo != null) {
                        new Handler(getMainLooper()).post(new Runnable() {
                            @Override
                            public void run() {
                                progressBar.setVisibility(View.GONE);
                                // For a duplicate, isAlreadyAdded has already shown its dialog, so
                                // the name, size and buttons keep their initial state.
                                if(isAlreadyAdded()) return;

                                sizeText.setText(FileUtils.formatFileSize(getApplicationContext(), torrentInfo.totalSize()));
                                nameText.setText(torrentInfo.name());
                                okButton.setEnabled(true);
                                streamButton.setEnabled(true);

                            }
                        });


                    } else {
                        // Null means the link matched no known form, or a content or file read
                        // gave zero bytes.
                        finish();
                        Toast.makeText(AddTorrentDialogActivity.this, "Error", Toast.LENGTH_SHORT).show();
                        finish();

                    }
                } catch (
                        final Exception e
                        )

                {
                    e.printStackTrace();
                    runOnUiThread(new Runnable() {
                        public void run() {
                            Toast.makeText(getApplicationContext(), getString(R.string.failed_meta), Toast.LENGTH_LONG).show();
                            progressBar.setVisibility(View.GONE);
                        }
                    });
                }
            }
        });

    }

    /**
     * The .torrent saved by the first Stream tap; later taps list its files again.
     */
    private File savedFile;

    /**
     * Saves the .torrent first so its path can be passed on. Labels number files from 1, e.g. "1)
     * movie.mkv". Nothing opens when the save fails.
     */
    View.OnClickListener streamClick = new View.OnClickListener() {
        @Override
        public void onClick(View v) {

            // The first save is reused. A second save would find the first file's hash in the
            // folder, and isAlreadyAdded would then reject it as a duplicate.
            if (savedFile == null) savedFile = saveTorrentFile(torrentInfo);
            // Null when the torrent was already added or the write failed.
            if (savedFile == null) return;
            ArrayList<TorrentFile> torrentFiles = new ArrayList<>();
            FileStorage fileStorage = torrentInfo.files();
            int numFiles = fileStorage.numFiles();
            for (int i = 0; i < numFiles; i++) {
                String fileName = fileStorage.fileName(i);
                // Files are added in storage order, so list position i is file index i in the
                // torrent.
                torrentFiles.add(new TorrentFile((i + 1) + ") " + fileName, fileStorage.fileSize(i)));
            }
            // The dialog receives the saved file's absolute path, not the original link.
            new TorrentFileDialog(AddTorrentDialogActivity.this, torrentFiles,savedFile.getAbsolutePath()).show();
        }
    };

    @Override
    protected void onDestroy() {
        super.onDestroy();
        NoopHelper.release();
    }

    @Override
    protected void onStop() {
        // Stops the magnet session, drops every queued worker runnable (a null token matches all),
        // then quits the looper. The final finish means the dialog never survives leaving the
        // foreground.
        super.onStop();
        if (sessionManager != null) {
            sessionManager.stop();
        }
        if (workerHandler != null) {
            workerHandler.removeCallbacksAndMessages(null);
        }
        if (fetchThread != null) {
            fetchThread.quit();
        }
        finish();
    }

    /**
     * Returns the decoded dn value, "" for a bare "dn", or null when there is no query or no dn
     * key.
     */
    public static String getDisplayName(String uri) {
        return getQueryParam(uri, "dn");
    }

    private TorrentInfo loadTorrentInfo(String torrentUri) throws Exception {
        byte[] data = null;
        if (torrentUri.startsWith("magnet")) {

            data = fetchMetadata(Uri.parse(torrentUri));
            return TorrentInfo.bdecode(data);
        } else if (torrentUri.startsWith("content:")) {
            ContentResolver contentResolver = getContentResolver();
            Uri uri = Uri.parse(torrentUri);
            // try-with-resources closes the content stream even when reading throws.
            try (InputStream inputStream = contentResolver.openInputStream(uri)) {
                data = readStream(inputStream);
                if (data.length > 0) {
                    return TorrentInfo.bdecode(data);
                }
            } catch (IOException ignore) {
                throw new Exception();
            } catch (IllegalArgumentException ignored) {
                throw new Exception();
            }

        } else if (torrentUri.startsWith("file")) {

            Uri uri = Uri.parse(torrentUri);
            File torrentFile = new File(uri.getPath());
            // Keeps the decoded filesystem path in the field in place of the file: URI.
            this.torrentUri=uri.getPath();

            FileInputStream inputStream = null;
            try {
                inputStream = new FileInputStream(torrentFile);
                data = readStream(inputStream);
                inputStream.close();
                if (data.length > 0) {
                    return TorrentInfo.bdecode(data);
                }
            } catch (IOException ignore) {
                throw new Exception();
            } catch (IllegalArgumentException ignored) {
                throw new Exception();
            }

        } else if (torrentUri.endsWith(".torrent")) {
            File torrentFile = new File(torrentUri);

            FileInputStream inputStream = null;
            try {
                inputStream = new FileInputStream(torrentFile);
                data = readStream(inputStream);
                inputStream.close();
                if (data.length > 0) {
                    return TorrentInfo.bdecode(data);
                }
            } catch (IOException ignore) {
                throw new Exception();
            } catch (IllegalArgumentException ignored) {
                throw new Exception();
            }
        }
        return null;
    }


    /**
     * Uses the support-library AlertDialog. OK only cancels this dialog and leaves the activity
     * open.
     */
    private void showDuplicateDialog() {

        android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this);
        builder.setTitle(getString(R.string.error));
        builder.setPositiveButton(getString(R.string.txt_ok), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.cancel();
            }
        });
        builder.setMessage(getString(R.string.duplicate_msg));
        builder.show();
    }

    /**
     * Copies the whole stream in chunks of up to 1024 bytes until read returns -1; a 2500-byte
     * file typically arrives as 1024, 1024 and 452. The stream is not closed here, so callers
     * close it.
     */
    public byte[] readStream(InputStream is) throws IOException {
        ByteArrayOutputStream bo = new ByteArrayOutputStream();
        byte[] buff = new byte[1024];
        int len = 0;
        while ((len = is.read(buff)) != -1) {
            bo.write(buff, 0, len);
        }

        return bo.toByteArray();
    }

    /**
     * A file is a duplicate when its name contains the hex info hash, which saveTorrentFile puts
     * at the front of every name. torrentInfo must already be loaded. The loop does not stop at
     * the first match.
     */
    private boolean isAlreadyAdded() {

        File externalAppStore = new File(FileUtils.getExternalFilesDirPath(this));

        File[] files = externalAppStore.listFiles();
        boolean duplicate = false;

        for (File child : files) {
            if (child.getName().contains(torrentInfo.infoHash().toHex())) {
                showDuplicateDialog();
                duplicate = true;
            }
        }
        return duplicate;
    }

    /**
     * Waits up to 10 s for at least 10 DHT nodes, then fetches with a 30 s limit. A bootstrap
     * timeout is only logged and ends the polling, and the fetch is still tried. The session is
     * kept in a field so onStop can stop it mid-fetch.
     */
    byte[] fetchMetadata(Uri uri) {
        // A link without a scheme is rejected before any session is started.
        if (uri == null || uri.getScheme() == null) {
            throw new IllegalArgumentException("Can't decode link");
        }
        // Each call builds its own session.
        sessionManager = new SessionManager();

        final CountDownLatch latch = new CountDownLatch(1);

        sessionManager.start();
        sessionManager.startDht();

        // Wait (up to 10 seconds) until the DHT knows at least 10 nodes
        final Timer timer = new Timer();
        // First poll runs immediately, then every 1000 ms. Reaching the node threshold releases
        // the latch and cancels the timer from inside its own task.
        timer.schedule(new TimerTask() {
            @Override
            public void run() {
                SessionStats sessionStats = sessionManager.stats();
                if (sessionStats.dhtNodes() >= 10) {
                    latch.countDown();
                    timer.cancel();
                }
            }
        }, 0, 1000);

        try {
            boolean bootstrapped = latch.await(10, TimeUnit.SECONDS);
            if (!bootstrapped) {
                throw new Exception("DHT bootstrap timeout");
            }

        } catch (InterruptedException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Needed in the timeout case. After a successful countdown the timer is already cancelled,
        // and a second cancel has no effect.
        timer.cancel();

        byte[] data = sessionManager.fetchMagnet(uri.toString(), 30, true);

        // The session is stopped after every fetch, so each magnet pays the DHT bootstrap wait
        // again.
        sessionManager.stop();
        return data;
    }

    /**
     * Splits on '?', then '&', then '='. Only the text between the first and second '=' is taken
     * as the value. Only "dn" and "xt" yield anything. dn returns the first match at once. xt
     * keeps the last value containing "btih", minus "urn:btih:", so "xt=urn:btih:ABC" gives "ABC".
     * Every pair is logged.
     */
    private static String getQueryParam(String uri, String s) {
        try {
            String[] pairs = uri.split("\\?");
            String result = null;
            if (pairs.length > 1) {
                String query = pairs[1];
                for (String pair : query.split("&")) {
                    String[] split = pair.split("=");
                    String key = URLDecoder.decode(split[0], "UTF-8");
                    String value = "";
                    if (split.length > 1) {
                        value = URLDecoder.decode(split[1], "UTF-8");

                    }
                    if (s.equals(key) && key.equals("dn")) {
                        return value;
                    }
                    if (s.equals(key) && s.equals("xt")) {
                        if (value.contains("btih")) {
                            result = value.replace("urn:btih:", "");
                        }
                    }
                    Log.i("xxx" + key, value);
                }
            }
            return result;
        } catch (UnsupportedEncodingException ex) {
            // UTF-8 is a charset every JVM must support, so this exception cannot occur in
            // practice.
            throw new AssertionError(ex);
        }
    }

    /**
     * Writes the decoded info re-bencoded to "<hex hash>__<millis>.torrent". Returns null when the
     * torrent is a duplicate, after its dialog is shown, or when anything thrown during the write
     * is caught.
     */
    private File saveTorrentFile(TorrentInfo ti) {
        if(isAlreadyAdded()) return null;
        File saveFile = null;
        try {
            File torrentFile = getTorrentFile(ti.infoHash().toHex() + "__" + System.currentTimeMillis());
            FileUtils.writeByteArrayToFile(torrentFile, ti.toEntry().bencode());
            saveFile = torrentFile;
        } catch (Throwable e) {
            e.printStackTrace();
        }
        return saveFile;
    }

    /**
     * Places the name in the app's external files directory, the same folder isAlreadyAdded scans,
     * and appends ".torrent".
     */
    File getTorrentFile(String name) {
        return new File(FileUtils.getExternalFilesDirPath(this), name + ".torrent");
    }

}
