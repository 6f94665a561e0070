/*
 * Robolectric tests that check two app behaviours through the log entries ShadowLog records: a
 * failed torrent add in TorrentService is reported under the crash-reporting tag, and the torrent
 * list screen loads a banner and an interstitial and destroys the interstitial. Each test drives
 * its component through a Robolectric controller and destroys it at the end.
 */
package com.galberia.streamtorrentvideos;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.galberia.streamtorrentvideos.Server.TorrentServer;
import com.galberia.streamtorrentvideos.Stream.exceptions.TorrentInfoException;
import com.galberia.streamtorrentvideos.TorrentListModule.TorrentInfoList;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLog;

import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;

@RunWith(RobolectricTestRunner.class)
public class AppServicesTest {
    /**
     * TorrentServer.getInstance hands every test the same object, so its stream is stopped after
     * each test to keep one test's stream out of the next.
     */
    @After
    public void stopStream() {
        TorrentServer.getInstance().stopStream();
    }

    /**
     * Keeps only the message text of each entry under tag, in logging order, so assertions compare
     * plain strings and can count repeats.
     */
    private static List<String> logs(String tag) {
        return ShadowLog.getLogsForTag(tag).stream().map(item -> item.msg).collect(Collectors.toList());
    }

    @Test
    public void exceptionsTheAppLogsReachCrashReporting() {
        ServiceController<TorrentService> controller = Robolectric.buildService(TorrentService.class).create();
        TorrentService service = controller.get();
        // The URL points at a file that does not exist, so reading the torrent fails inside the
        // service.
        service.addTorrent("file:///no/such.torrent");
        List<ShadowLog.LogItem> reports = ShadowLog.getLogsForTag("Crashlytics");
        // Exactly one report with a TorrentInfoException attached: the failure is logged once,
        // with its cause.
        assertEquals(1, reports.size());
        assertTrue(reports.get(0).throwable instanceof TorrentInfoException);
        // No stream began, so the state stays where a fresh service starts.
        assertEquals(TorrentService.StreamState.UNKNOWN, service.state);
        controller.destroy();
    }

    @Test
    public void theListLoadsTheBannerAndTheInterstitialAndDestroysItOnExit() {
        // Permission is granted before setup so the screen starts as it does for a user who
        // already allowed storage access.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(android.Manifest.permission.WRITE_EXTERNAL_STORAGE);
        ActivityController<TorrentInfoList> controller = Robolectric.buildActivity(TorrentInfoList.class).setup();
        // Runs the work posted to the main looper so the ad loads have logged before the logs are
        // read.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(List.of("loadAd: no fill"), logs("AdView"));
        assertEquals(List.of("loadAd YOUR_PLACEMENT_ID: no fill"), logs("InterstitialAd"));
        // The first back press does not finish the screen; only after the second is it finishing,
        // with the interstitial destroyed once.
        controller.get().onBackPressed();
        controller.get().onBackPressed();
        assertTrue(controller.get().isFinishing());
        assertEquals(1, Collections.frequency(logs("InterstitialAd"), "destroy YOUR_PLACEMENT_ID"));
        controller.pause().stop().destroy();
        // Destroying the activity logs a second destroy for the same placement.
        assertEquals(2, Collections.frequency(logs("InterstitialAd"), "destroy YOUR_PLACEMENT_ID"));
    }
}
