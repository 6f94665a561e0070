/*
 * End-to-end tests of the streaming flow as a user meets it: a seeded torrent saved where the app
 * lists it, a tap on its row and a file pick that open MainActivity, and TorrentService, bound
 * through the shadow's bindService mapping, serving the chosen file over HTTP. Before each test
 * the download location is stored, and a two-file torrent named Movie is created, seeded and
 * saved; after each test every service built here is destroyed, the TorrentServer stream stopped
 * and the seeder stopped. Assertions read the service's fields and the activity's views, waiting
 * with waitFor, which idles the main looper.
 */
package com.galberia.streamtorrentvideos;

import static com.galberia.streamtorrentvideos.TestTorrents.waitFor;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.preference.PreferenceManager;
import android.support.v7.widget.RecyclerView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.VideoView;

import com.frostwire.jlibtorrent.SessionManager;
import com.galberia.streamtorrentvideos.Server.TorrentServer;
import com.galberia.streamtorrentvideos.TorrentListModule.TorrentInfoList;
import com.galberia.streamtorrentvideos.TorrentService.StreamState;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class StreamTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private final File seedDir = new File(app.getCacheDir(), "seed");
    private SessionManager seeder;
    /**
     * Every service built by service() goes here so the teardown destroys each one.
     */
    private final List<ServiceController<TorrentService>> services = new ArrayList<>();

    @Before
    public void seedAndSave() throws Exception {
        // commit writes synchronously, so the location is stored before any service or screen
        // reads it.
        PreferenceManager.getDefaultSharedPreferences(app).edit()
                .putString("download_location", new File(app.getCacheDir(), "downloads").getPath()).commit();
        // The sizes are 49252 and 81927 bytes, 131179 in all, nine pieces of 16384; part1.mp4
        // begins at byte 49252, inside piece 3, so that piece holds the end of part0.mp4 and the
        // start of part1.mp4.
        byte[] torrent = TestTorrents.create(seedDir, "Movie", 3 * TestTorrents.PIECE + 100, 5 * TestTorrents.PIECE + 7);
        seeder = TestTorrents.seed(torrent, seedDir);
        // Stored with millis 1 as the only saved torrent, so it is the first row of the list.
        TestTorrents.save(torrent, 1);
    }

    @After
    public void stop() {
        for (ServiceController<TorrentService> service : services) service.destroy();
        TorrentServer.getInstance().stopStream();
        seeder.stop();
    }

    /** Plays Android's part: the service that MainActivity starts and binds to. */
    private ServiceController<TorrentService> service() {
        ServiceController<TorrentService> service = Robolectric.buildService(TorrentService.class).create();
        // Maps the service's component to the binder from onBind, so a bindService call for
        // TorrentService reaches this instance.
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, TorrentService.class), service.get().onBind(null));
        services.add(service);
        return service;
    }

    /** A tap on the list's row and a pick of the file, as a user does; returns the stream screen it opens. */
    private ActivityController<MainActivity> pick(int file) {
        TorrentInfoList list = Robolectric.buildActivity(TorrentInfoList.class).setup().get();
        RecyclerView rows = list.findViewById(R.id.recyclerView);
        // Measure and layout let the RecyclerView create its row views; without them getChildAt(0)
        // would find no child.
        rows.measure(0, 0);
        rows.layout(0, 0, 1000, 1000);
        rows.getChildAt(0).performClick();
        Dialog files = ShadowDialog.getLatestDialog();
        ((ListView) files.findViewById(R.id.list_view)).performItemClick(null, file, file);
        // The stream screen is built from the intent the list started, so it gets the picked
        // torrent and file.
        return Robolectric.buildActivity(MainActivity.class, shadowOf(list).getNextStartedActivity()).setup();
    }

    /**
     * Asserts the status code before reading the body, so a wrong response fails here and not as a
     * byte mismatch.
     */
    private static byte[] get(String url, String range, int status) throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        if (range != null) connection.setRequestProperty("Range", range);
        assertEquals(status, connection.getResponseCode());
        try (InputStream in = connection.getInputStream()) {
            return TorrentService.readStream(in);
        }
    }

    @Test
    public void pickedFileStreamsToReadyAndIsServedWholeAndByRange() throws Exception {
        TorrentService service = service().get();
        MainActivity main = pick(1).get();
        // Opening the stream screen started TorrentService.
        assertEquals(TorrentService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
        waitFor(() -> service.state == StreamState.STREAM_READY);

        assertEquals("part1.mp4", ((TextView) main.findViewById(R.id.tv_file_name)).getText().toString());
        assertEquals(service.streamUrl, shadowOf((VideoView) main.findViewById(R.id.video_view)).getVideoURIString());
        byte[] file = Files.readAllBytes(new File(seedDir, "Movie/part1.mp4").toPath());
        // Without Range the whole file comes back with 200.
        assertArrayEquals(file, get(service.streamUrl, null, 200));
        // HTTP ranges include their end byte, so bytes=20000-40000 is 20001 bytes, hence the 40001
        // end.
        assertArrayEquals(Arrays.copyOfRange(file, 20000, 40001), get(service.streamUrl, "bytes=20000-40000", 206));
        // An open range from 81922 (the length minus 5) returns the last five bytes.
        assertArrayEquals(Arrays.copyOfRange(file, file.length - 5, file.length), get(service.streamUrl, "bytes=" + (file.length - 5) + "-", 206));

        NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        Notification notification = shadowOf(notifications).getNotification(service.notificationId);
        assertEquals("Downloading Video", notification.extras.getString(Notification.EXTRA_TITLE));

        // Starting the app again while the service runs opens the stream screen.
        LauncherActivity launcher = Robolectric.buildActivity(LauncherActivity.class).setup().get();
        assertEquals(MainActivity.class.getName(), shadowOf(launcher).getNextStartedActivity().getComponent().getClassName());
        // Built without the list's intent, the new screen still shows the stream the running
        // service holds.
        MainActivity reopened = Robolectric.buildActivity(MainActivity.class).setup().get();
        shadowOf(reopened.getMainLooper()).idle();
        assertEquals("Streaming 100%", ((TextView) reopened.findViewById(R.id.tv_status)).getText().toString());
    }

    @Test
    public void pauseResumeAndStopWorkAndASecondStreamFollows() throws Exception {
        ServiceController<TorrentService> first = service();
        ActivityController<MainActivity> stream = pick(0);
        MainActivity main = stream.get();
        waitFor(() -> first.get().state == StreamState.STREAM_READY);

        main.findViewById(R.id.btn_pause).performClick();
        // The first tap pauses the service and the status text follows; the second tap resumes it.
        assertTrue(first.get().paused);
        assertEquals("Paused 100%", ((TextView) main.findViewById(R.id.tv_status)).getText().toString());
        main.findViewById(R.id.btn_pause).performClick();
        assertFalse(first.get().paused);

        main.findViewById(R.id.btn_stop).performClick();
        // The shadow only records stopSelf, so the test destroys the service itself before
        // checking the screen and the running flag.
        assertTrue(shadowOf(first.get()).isStoppedBySelf());
        first.destroy();
        shadowOf(main.getMainLooper()).idle();
        assertEquals("Stream stopped.", ShadowToast.getTextOfLatestToast());
        assertTrue(main.isFinishing());
        assertFalse(TorrentService.running);
        stream.destroy();

        // A fresh service and a fresh pick check that a second stream starts after the first was
        // stopped.
        ServiceController<TorrentService> second = service();
        MainActivity again = pick(1).get();
        waitFor(() -> second.get().state == StreamState.STREAM_READY);
        assertEquals("part1.mp4", second.get().currentFileName);

        // Calls the error callback directly, with no torrent, to make the stream fail; the screen
        // shows a toast and finishes.
        second.get().onStreamError(null, new Exception("lost"));
        shadowOf(again.getMainLooper()).idle();
        assertEquals("Stream failed.", ShadowToast.getTextOfLatestToast());
        assertTrue(again.isFinishing());
    }

    @Test
    public void changedSettingsReachTheRunningStream() {
        service();
        // Opening the settings screen first, then changing the preferences, checks that the change
        // reaches the server.
        AppPreferences settings = Robolectric.buildActivity(AppPreferences.class).setup().get();
        shadowOf(settings.getMainLooper()).idle();
        PreferenceManager.getDefaultSharedPreferences(settings).edit()
                .putString("download_speed", "50").putString("upload_speed", "20")
                .putString("port", "6881").putBoolean("remove_files", true).commit();
        shadowOf(settings.getMainLooper()).idle();
        TorrentServer server = TorrentServer.getInstance();
        // Speeds are stored as strings and land on the server multiplied by 1000: "50" gives 50000
        // and "20" gives 20000; the port is used as given.
        assertEquals(50000, server.getOptions().maxDownloadSpeed);
        assertEquals(20000, server.getOptions().maxUploadSpeed);
        assertEquals(6881, server.getOptions().port);
        assertTrue(server.getOptions().removeFilesAfterStop);
    }
}
