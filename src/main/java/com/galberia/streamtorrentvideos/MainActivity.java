/*
 * Couples the screen to TorrentService through a bound connection and local broadcasts. The
 * connection stores the service in the shared service field, the receiver reacts to stream events,
 * and refresh draws the views from the service's public fields. Every update goes through refresh,
 * which does nothing until the service field is set. The receiver is registered in onCreate before
 * the bind request, and onDestroy unregisters it and unbinds.
 */
package com.galberia.streamtorrentvideos;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.VideoView;

import com.galberia.streamtorrentvideos.TorrentListModule.TorrentFileDialog;

/**
 * Stream screen. Opened with a torrent's file URI it starts TorrentService, hands it the torrent
 * and selects TorrentFileDialog.selectedIndex once the torrent is prepared. Opened without data (by
 * the launcher or the notification) it only binds to the running service. It follows the service's
 * broadcasts and plays the stream URL when the stream is ready.
 */
public class MainActivity extends AppCompatActivity {
    /**
     * Set when the connection is made and cleared on disconnect; the click handlers and refresh
     * check it for null before use.
     */
    TorrentService service;
    /**
     * Holds bindService's result so that unbindService runs at most once, although both the stop
     * button and onDestroy call unbind.
     */
    private boolean bound = false;
    private TextView fileNameText, statusText;
    private VideoView videoView;
    private Button pauseButton;
    /**
     * Built with the activity on the main thread, so refreshTask runs on the main looper and may
     * touch the views.
     */
    private final Handler handler = new Handler();

    private final ServiceConnection connection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            service = ((TorrentService.LocalBinder) binder).getService();
            Uri data = getIntent().getData();
            // A service that already has a stream is not handed the torrent again.
            if (data != null && service.state == TorrentService.StreamState.UNKNOWN) {
                service.addTorrent(data.toString());
            } else if (service.state == TorrentService.StreamState.STREAM_READY) {
                play();
            }
            refresh();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            service = null;
        }
    };

    private final BroadcastReceiver streamReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (StreamActions.ACTION_PREPARED.equals(action)) {
                // The file chosen in the dialog is read only when the torrent is prepared, so a
                // selection made before that point is the one used.
                service.selectFile(TorrentFileDialog.selectedIndex);
            } else if (StreamActions.ACTION_READY.equals(action)) {
                play();
            } else if (StreamActions.ACTION_ERROR.equals(action) || StreamActions.ACTION_STOPPED.equals(action)) {
                Toast.makeText(MainActivity.this, StreamActions.ACTION_ERROR.equals(action) ? "Stream failed." : "Stream stopped.", Toast.LENGTH_LONG).show();
                // The return skips refresh, because the activity is already finishing.
                finish();
                return;
            }
            refresh();
        }
    };

    /**
     * Refreshes the progress every second, as the service broadcasts no progress.
     */
    private final Runnable refreshTask = new Runnable() {
        @Override
        public void run() {
            refresh();
            // Reposting itself makes a one-second loop; onPause removes the pending run, so the
            // loop stops while the screen is hidden.
            handler.postDelayed(this, 1000);
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        fileNameText = (TextView) findViewById(R.id.tv_file_name);
        statusText = (TextView) findViewById(R.id.tv_status);
        videoView = (VideoView) findViewById(R.id.video_view);
        pauseButton = (Button) findViewById(R.id.btn_pause);
        pauseButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Pausing without a current torrent would do nothing useful, so the click is
                // ignored.
                if (service == null || service.server.getCurrentTorrent() == null) return;
                if (service.paused) {
                    service.resume();
                    videoView.start();
                } else {
                    service.pause();
                    videoView.pause();
                }
                refresh();
            }
        });
        findViewById(R.id.btn_stop).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (service == null) return;
                // The service ends once no client is bound; its onDestroy broadcasts ACTION_STOPPED.
                service.shutdown();
                // Dropping this client's binding after shutdown is what lets the service end.
                unbind();
            }
        });

        IntentFilter filter = new IntentFilter();
        // ACTION_META and ACTION_STARTED have no branch in the receiver; they fall through to
        // refresh, so the status text changes on those events too.
        for (String action : new String[]{StreamActions.ACTION_META, StreamActions.ACTION_PREPARED, StreamActions.ACTION_STARTED,
                StreamActions.ACTION_READY, StreamActions.ACTION_ERROR, StreamActions.ACTION_STOPPED}) {
            filter.addAction(action);
        }
        LocalBroadcastManager.getInstance(this).registerReceiver(streamReceiver, filter);

        Intent serviceIntent = new Intent(this, TorrentService.class);
        // With torrent data, startService keeps the service alive beyond the binding and
        // BIND_AUTO_CREATE creates it. Flag 0 only attaches if the service already runs, so a
        // launch without data never creates one.
        if (getIntent().getData() != null) {
            startService(serviceIntent);
            bound = bindService(serviceIntent, connection, BIND_AUTO_CREATE);
        } else {
            bound = bindService(serviceIntent, connection, 0);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Runs the first refresh at once; refreshTask then repeats every second.
        handler.post(refreshTask);
    }

    @Override
    protected void onPause() {
        super.onPause();
        handler.removeCallbacks(refreshTask);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        LocalBroadcastManager.getInstance(this).unregisterReceiver(streamReceiver);
        unbind();
    }

    private void unbind() {
        if (bound) {
            unbindService(connection);
            bound = false;
        }
    }

    private void play() {
        videoView.setVideoURI(Uri.parse(service.streamUrl));
        videoView.start();
    }

    /**
     * Shows the file name, the state and, once downloading, the progress of the selected file.
     */
    private void refresh() {
        if (service == null) return;
        fileNameText.setText(service.currentFileName);
        String status = stateText(service.state);
        // The int cast truncates any fraction, e.g. 42.9 shows as "Buffering 42%".
        if (service.streamProgress != null) {
            status += " " + (int) service.streamProgress.progress + "%";
        }
        statusText.setText(status);
        pauseButton.setText(service.paused ? R.string.resume : R.string.pause);
    }

    private String stateText(TorrentService.StreamState state) {
        // Paused wins over the state, so a paused ready stream shows "Paused", not "Streaming".
        if (service.paused) return "Paused";
        switch (state) {
            case RETRIEVING_META:
                return "Getting metadata";
            case STREAM_PREPARED:
                return "Prepared";
            case STREAM_STARTED:
                return "Buffering";
            case STREAM_READY:
                return "Streaming";
            case STREAM_STOPPED:
                return "Stopped";
            // Covers UNKNOWN and any other state not listed.
            default:
                return "Waiting for the stream";
        }
    }
}
