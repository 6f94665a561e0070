/*
 * Runs a foreground Android service that streams one torrent through the shared TorrentServer and
 * mirrors its progress in a single notification. onCreate turns saved preferences into
 * TorrentOptions, starts the server and registers this service as its listener; clients bind
 * through LocalBinder, call addTorrent, then selectFile once metadata has arrived. addTorrent and
 * the server callbacks move the state field through RETRIEVING_META, STREAM_PREPARED,
 * STREAM_STARTED and STREAM_READY, broadcasting the matching StreamActions intent locally and
 * retitling the notification. A one-second timer posts refreshes to the UI thread that read
 * streamProgress under lock, which onStreamProgress writes. An options-update broadcast rebuilds
 * the server options while running, and onDestroy stops the stream.
 */
package com.galberia.streamtorrentvideos;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.os.Binder;
import android.os.Build;
import android.os.Environment;
import android.os.IBinder;
import android.preference.PreferenceManager;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.Formatter;
import android.util.Log;
import android.widget.Toast;

import com.crashlytics.android.Crashlytics;
import com.frostwire.jlibtorrent.TorrentInfo;
import com.galberia.streamtorrentvideos.Server.TorrentListener;
import com.galberia.streamtorrentvideos.Server.TorrentServer;
import com.galberia.streamtorrentvideos.torrent.StreamStatus;
import com.galberia.streamtorrentvideos.torrent.Torrent;
import com.galberia.streamtorrentvideos.torrent.TorrentOptions;
import com.galberia.streamtorrentvideos.torrent.utils.ThreadUtils;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.Timer;
import java.util.TimerTask;

public class TorrentService extends Service implements TorrentListener {

    /**
     * Set true at the end of onCreate and false in onDestroy; being static, it reads the same from
     * any caller in the package.
     */
    static boolean running = false;
    /**
     * Written by addTorrent, selectFile, the listener callbacks and onDestroy; the timer reads it
     * to skip refreshes once the stream is stopped or errored.
     */
    public StreamState state = StreamState.UNKNOWN;
    /**
     * Filled by selectFile together with currentFileSize; until then progressText scales a size of
     * 0 and reads "0 B of 0 B".
     */
    public String currentFileName = "";
    public long currentFileSize = 0;
    public TorrentServer server;
    public String streamUrl = null;
    /**
     * Latest status from onStreamProgress; it stays null until the first update, and the timer
     * checks for that before reading progress.
     */
    public StreamStatus streamProgress;
    Timer updateTimer;
    NotificationCompat.Builder notificationBuilder;
    NotificationManager notificationManager;

    /**
     * Keeps the notification's progress bar indeterminate until onStreamReady clears it, after
     * which it shows real percentages.
     */
    boolean progressIndeterminate = true;
    /**
     * The same id is used for startForeground and every notify, so each update replaces the one
     * foreground notification.
     */
    int notificationId = 1929394959;

    /**
     * Guards streamProgress between the listener callback that writes it and the UI-thread refresh
     * that reads it.
     */
    private final Object lock = new Object();

    private final String logTag = TorrentService.class.getSimpleName();

    /**
     * Reapplies the speed, port and remove-files preferences to the running server, while buffer
     * size and save location carry over from its current options; changes to those two preferences
     * are read only in onCreate.
     */
    BroadcastReceiver optionsReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getAction().equals(StreamActions.ACTION_OPTIONS_UPDATE)) {
                SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(TorrentService.this);
                // Speeds are stored as strings and multiplied by 1000, so "50" becomes 50000 and
                // the default "0" stays 0; a non-numeric string throws NumberFormatException here.
                Integer download_speed = Integer.valueOf(sp.getString("download_speed", "0"))*1000;
                Integer upload_speed = Integer.valueOf(sp.getString("upload_speed", "0"))*1000;
                Integer port = Integer.parseInt(sp.getString("port", "-1"));
                Boolean remove_files = sp.getBoolean("remove_files", false);

                if (server != null) {
                    TorrentOptions.Builder options=new TorrentOptions.Builder();
                    // Buffer size and save location are copied from the current options so they
                    // survive the rebuilt option set.
                    options.setBufferSize(server.getOptions().bufferSize);
                    options.setSaveLocation(new File(server.getOptions().saveLocation));
                    options.setRemoveFilesAfterStop(remove_files);
                    options.setMaxDownloadSpeed(download_speed);
                    options.setMaxUploadSpeed(upload_speed);
                    options.setPort(port);
                    server.setOptions(options.build());
                    Log.d(logTag, "onReceive: ");
                    Log.d(logTag, "opt:Port "+server.getOptions().port+" DownloadSpeed "+server.getOptions().maxDownloadSpeed+" UploadSpeed "+server.getOptions().maxUploadSpeed+" Location "+server.getOptions().saveLocation+" conn "+server.getOptions().maxConnections);
                }
            }
        }
    };

    public void resume() {
        if (server != null) {
            // Requires the server to hold a current torrent, as getCurrentTorrent is dereferenced
            // directly; notificationBuilder comes from onCreate.
            server.getCurrentTorrent().getTorrentHandle().resume();
            paused = false;
            Log.d(logTag, "resume: ");
            // Other states keep the "Streaming Paused" title set by pause.
            if (state == StreamState.STREAM_STARTED) {
                notificationBuilder.setContentTitle("Buffering Video");
                updateNotification();
            } else if (state == StreamState.STREAM_READY) {
                notificationBuilder.setContentTitle("Downloading Video");
                updateNotification();
            }

        }
    }

    /**
     * Used by onStreamError; stopping the service leads to onDestroy's cleanup once no client
     * remains bound.
     */
    public void shutdown() {
        stopSelf();
    }

    /**
     * Counts onStreamStarted calls, used only in its log line.
     */
    int startCount = 0;

    /**
     * A client is binding to the service with bindService()
     */
    @Override
    public IBinder onBind(Intent intent) {
        // Hands back the LocalBinder, through which a bound client gets this instance and calls
        // its methods directly.
        return binder;
    }

    @Override
    public void onCreate() {
        super.onCreate();

        final IntentFilter filter = new IntentFilter();
        filter.addAction(StreamActions.ACTION_OPTIONS_UPDATE);
        // Only in-process broadcasts through LocalBroadcastManager reach this receiver; onDestroy
        // unregisters it.
        LocalBroadcastManager.getInstance(this).registerReceiver(optionsReceiver, filter);
        notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);

        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(TorrentService.this);
        String download_location = sp.getString("download_location", Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS).getPath());
        Log.d(logTag, "onStartCommand: "+download_location);
        String location = download_location.replaceFirst("file://", "");
        Integer download_speed = Integer.valueOf(sp.getString("download_speed", "0"))*1000;
        Integer upload_speed = Integer.valueOf(sp.getString("upload_speed", "0"))*1000;
        Boolean remove_files = sp.getBoolean("remove_files", false);
        Integer port = Integer.parseInt(sp.getString("port", "-1"));

        // Request buffer size in bytes
        Long b_size = (Long.parseLong(sp.getString("buffer_size", "15"))*1024)*1024;
        // The buffer preference is in megabytes: the default "15" gives 15 × 1024 × 1024 =
        // 15728640 bytes.
        TorrentOptions.Builder options=new TorrentOptions.Builder();

        options.setBufferSize(b_size);
        options.setSaveLocation(new File(location));
        options.setRemoveFilesAfterStop(remove_files);
        options.setMaxDownloadSpeed(download_speed);
        options.setMaxUploadSpeed(upload_speed);
        options.setPort(port);
        // Options are applied to the shared server before it starts and before this service
        // registers as its listener.
        server = TorrentServer.getInstance();
        server.setOptions(options.build());

            WifiManager wm = (WifiManager) getApplicationContext().getSystemService(WIFI_SERVICE);
            String ip = Formatter.formatIpAddress(wm.getConnectionInfo().getIpAddress());
            server.setServerPort(0);
            server.start();
        // From here the server's progress and stage callbacks arrive on this service's
        // TorrentListener methods.
        server.addListener(this);

         Intent notifyIntent = new Intent(this, MainActivity.class);
        // Android O and later need a channel before posting; the builder below uses the same
        // channel id, at minimum importance.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel("com.galberia.streamtorrentvideosNotificationChannel",
                    "Vault", NotificationManager.IMPORTANCE_MIN);
            notificationManager.createNotificationChannel(channel);
        }

        // Tapping the notification opens MainActivity.
        final PendingIntent intent = PendingIntent.getActivity(this, 0, notifyIntent,0);

        notificationBuilder = new NotificationCompat.Builder(this, "com.galberia.streamtorrentvideosNotificationChannel")
                .setSmallIcon(R.drawable.img_notification)
                .setContentTitle("Downloading Metadata")
                .setContentText("0B of 0B , 0Kb/s")
                .setProgress(100, 0, progressIndeterminate)
                .setContentIntent(intent);

        // Promotes the service to the foreground with the initial "Downloading Metadata"
        // notification, indeterminate bar and zero sizes.
        startForeground(notificationId, notificationBuilder.build());

        updateTimer=new Timer();
        // Every second, starting at once, posts a refresh to the UI thread; errored or stopped
        // states skip posting at the source.
        updateTimer.scheduleAtFixedRate(new TimerTask() {
            @Override
            public void run() {
                if (state==StreamState.STREAM_ERROR||state==StreamState.STREAM_STOPPED)
                    return;
                ThreadUtils.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // A refresh posted just before onDestroy finds the service stopped.
                        if (state == StreamState.STREAM_STOPPED) return;
                        synchronized (lock) {
                            // Before any progress arrives only the text changes, to 0 B of the
                            // file size plus the download rate; afterwards the bar moves too, e.g.
                            // 40 percent of a 200 MiB file reads "80.0 MiB of 200.0 MiB".
                            if (streamProgress == null && server.getCurrentTorrent() != null) {
                                notificationBuilder.setContentText(progressText(0) + " , " + formatSize(server.getCurrentTorrent().getTorrentHandle().status().downloadPayloadRate(), false) + "/s");
                            } else if (streamProgress != null && server.getCurrentTorrent() != null) {
                                notificationBuilder.setContentText(progressText(streamProgress.progress) + " , " + formatSize(server.getCurrentTorrent().getTorrentHandle().status().downloadPayloadRate(), false) + "/s");
                                notificationBuilder.setProgress(100, (int) streamProgress.progress, progressIndeterminate);
                            }
                            // Posted even with no current torrent, re-showing the builder's last
                            // content.
                            notificationManager.notify(notificationId, notificationBuilder.build());
                        }
                    }

                });

            }
        }, 0, 1000);

            running = true;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // The timer is cancelled first, and the state set to stopped before stopForeground, so
        // neither the timer nor a refresh it already posted reposts the notification.
        if (updateTimer!=null)
            updateTimer.cancel();
        LocalBroadcastManager.getInstance(this).unregisterReceiver(optionsReceiver);
        Log.d(logTag, "onDestroy: ");
        running = false;
        // Clearing paused and setting the stopped state here also makes any still-queued timer
        // refresh return early.
        paused = false;
        state = StreamState.STREAM_STOPPED;
        // Listeners get ACTION_STOPPED here as well as from onStreamStopped.
        LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent(StreamActions.ACTION_STOPPED));
        server.stopStream();
        stopForeground(true);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        super.onStartCommand(intent, flags, startId);
        // Not sticky: if the system kills the service it is not recreated until started again; the
        // work is driven by bound clients, not start intents.
        return START_NOT_STICKY;
    }


    /**
     * getService is package-private, so only code in this package can reach the service instance
     * through the binder.
     */
    public class LocalBinder extends Binder {
        TorrentService getService() {
            return TorrentService.this;
        }
    }

    private final IBinder binder = new LocalBinder();

    /**
     * Reads until end of stream in 1024-byte chunks and returns every byte; an empty stream gives
     * an empty array, and closing the stream is left to the caller.
     */
    public static byte[] readStream(InputStream is) throws IOException {
        ByteArrayOutputStream bo = new ByteArrayOutputStream();
        int i;
        byte[] b = new byte[1024];
        while ((i = is.read(b)) != -1) {
            bo.write(b, 0, i);
        }
        return bo.toByteArray();
    }

    /**
     * A content: path is read and bdecoded here so the server gets parsed torrent info; any other
     * path goes to startStream with null info, as does a content: path whose read or decode failed
     * and was only logged.
     */
    public void addTorrent(String path) {
        TorrentInfo torrentInfo = null;
        if (path.startsWith("content:")) {
            // yes this is really uri
            Uri uri = Uri.parse(path);
            try (InputStream dataIn = getContentResolver().openInputStream(uri)) {
                byte[] data = readStream(dataIn);
                // An empty file leaves torrentInfo null instead of bdecoding zero bytes.
                if (data.length > 0) {
                    torrentInfo = TorrentInfo.bdecode(data);
                }
            } catch (Exception e) {
                Crashlytics.logException(e);
            }
        }
        try {
            server.startStream(path, torrentInfo);
            // State moves to RETRIEVING_META and ACTION_META is sent only if startStream returns
            // normally; a thrown failure is logged and state stays as it was.
            state = StreamState.RETRIEVING_META;
            LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent(StreamActions.ACTION_META));
        } catch (Exception e) {
            Crashlytics.logException(e);
        }

    }


    public void selectFile(int fileIndex) {
        // Expects metadata to be present and fileIndex to be valid for both the name array and the
        // file storage, which are indexed unchecked.
        currentFileName = server.getCurrentTorrent().getFileNames()[fileIndex];
        currentFileSize = server.getCurrentTorrent().getTorrentHandle().torrentFile().files().fileSize(fileIndex);
        String filePath=server.getCurrentTorrent().getTorrentHandle().savePath()+"/"+server.getCurrentTorrent().getTorrentHandle().torrentFile().files().filePath(fileIndex);
        server.getCurrentTorrent().setSelectedFile(fileIndex);
        // The name and size recorded above feed progressText, so the notification that follows
        // starts at 0 B of this file's size.
        server.getCurrentTorrent().startDownload();
        notificationBuilder.setContentText(progressText(0) + " , " + formatSize(server.getCurrentTorrent().getTorrentHandle().status().downloadPayloadRate(), false) + "/s");
        notificationBuilder.setContentTitle("Buffering Video");
        updateNotification();
        // State changes only after the notification is updated.
        state = StreamState.STREAM_STARTED;
    }

    @Override
    public void onStreamPrepared(Torrent t) {
        // Metadata is ready; the notification now asks for a file, which the client picks by
        // calling selectFile.
        state = StreamState.STREAM_PREPARED;
        Log.d(logTag, "onStreamPrepared: ");
        LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent(StreamActions.ACTION_PREPARED));
        if (notificationBuilder != null) {
            notificationBuilder.setContentTitle("Select a video file to start stream.");
            updateNotification();
        }

    }

    @Override
    public void onStreamStarted(Torrent t) {
        // Re-marks STREAM_STARTED, which selectFile already set, and broadcasts ACTION_STARTED
        // without touching the notification.
        state = StreamState.STREAM_STARTED;
        Log.d(logTag, "onStreamStarted: " + startCount++);
        LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent(StreamActions.ACTION_STARTED));
    }

    @Override
    public void onStreamError(Torrent t, Exception e) {
        // Marking the state stopped halts timer refreshes; then ACTION_ERROR goes out and the
        // service shuts down.
        state = StreamState.STREAM_STOPPED;
        Log.d(logTag, "onStreamError: ");
        LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent(StreamActions.ACTION_ERROR));
        shutdown();
    }

    /**
     * Set by pause and cleared by resume and onDestroy.
     */
    boolean paused = false;

    /**
     * resume restores the title based on state.
     */
    public void pause() {
        if (server != null) {
            // Like resume, requires the server to hold a current torrent.
            server.getCurrentTorrent().getTorrentHandle().pause();
            paused = true;
            Log.d(logTag, "pause: ");
            if (notificationBuilder != null) {
                notificationBuilder.setContentTitle("Streaming Paused");
                updateNotification();
            }
        }
    }

    @Override
    public void onStreamReady(String url) {
        // Stores the URL clients play from and switches the bar to determinate percentages before
        // announcing ACTION_READY.
        streamUrl = url;
        state = StreamState.STREAM_READY;
        progressIndeterminate = false;
        updateNotification();
        Log.d(logTag, "onStreamReady: ");

        Intent intent = new Intent(StreamActions.ACTION_READY);
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
        notificationBuilder.setContentTitle("Downloading Video");
        updateNotification();
        Toast.makeText(this, "Stream Ready.", Toast.LENGTH_LONG).show();
    }

    @Override
    public void onStreamProgress(Torrent stream, StreamStatus status) {
        synchronized (lock) {
            // Only the reference is swapped under lock; the timer's refresh reads progress from
            // whichever status it finds there.
            streamProgress = status;
        }
    }

    String progressText(float progress) {
        // Turns a 0–100 percentage into bytes of the selected file, e.g. 25 on a 4096-byte file
        // gives 1024, shown as "1.0 KiB of 4.0 KiB".
        return formatSize((long) (currentFileSize * (progress / 100)), false) + " of " + formatSize(currentFileSize, false);
    }

    @Override
    public void onStreamStopped() {
        state = StreamState.STREAM_STOPPED;
        Log.d(logTag, "onStreamStopped: ");
        LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent(StreamActions.ACTION_STOPPED));
    }

    void updateNotification() {
        // Reposts the builder's current content under the shared id; both the builder and the
        // manager must have been set by onCreate.
        notificationManager.notify(notificationId, notificationBuilder.build());
    }

    public String formatSize(long bytes, boolean si) {
        // Binary mode divides by 1024 and appends "i" to the prefix, si mode divides by 1000;
        // values below one unit, negatives included, print as plain bytes.
        int unit = si ? 1000 : 1024;
        if (bytes < unit) {
            return bytes + " B";
        }
        // exp picks the largest unit not above the value, e.g. 1536 bytes gives exp 1, prefix "Ki"
        // and "1.5 KiB"; the prefix string reaches exa.
        int exp = (int) (Math.log(bytes) / Math.log(unit));
        String pre = (si ? "kMGTPE" : "KMGTPE").charAt(exp - 1) + (si ? "" : "i");
        return String.format("%.1f %sB", bytes / Math.pow(unit, exp), pre);
    }

    @Override
    public void onTorrentReady(Torrent t) {}

    /**
     * Stream lifecycle stages held in state; the timer skips refreshes in STREAM_ERROR and
     * STREAM_STOPPED.
     */
    public enum StreamState {
        UNKNOWN,
        RETRIEVING_META,
        STREAM_PREPARED,
        STREAM_STARTED,
        STREAM_READY,
        STREAM_ERROR,
        STREAM_STOPPED
    }
}
