/*
 * Drives TorrentServer directly against a second jlibtorrent session that seeds a two-file
 * torrent, with the test itself registered as the listener. Each test sets TorrentOptions before
 * startStream; the callbacks store the prepared torrent, the stream URL and the stop in fields
 * that waitFor polls while it idles the main looper. After each test the stream is stopped,
 * options reset to defaults and the seeder stopped, since the server instance carries over between
 * tests.
 */
package com.galberia.streamtorrentvideos.Server;

import static com.galberia.streamtorrentvideos.TestTorrents.PIECE;
import static com.galberia.streamtorrentvideos.TestTorrents.waitFor;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.frostwire.jlibtorrent.SessionManager;
import com.frostwire.jlibtorrent.TorrentHandle;
import com.galberia.streamtorrentvideos.Stream.exceptions.DirectoryModifyException;
import com.galberia.streamtorrentvideos.Stream.exceptions.TorrentInfoException;
import com.galberia.streamtorrentvideos.TestTorrents;
import com.galberia.streamtorrentvideos.TorrentService;
import com.galberia.streamtorrentvideos.torrent.StreamStatus;
import com.galberia.streamtorrentvideos.torrent.Torrent;
import com.galberia.streamtorrentvideos.torrent.TorrentOptions;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.file.Files;
import java.util.Arrays;

/** The stream's rules, through TorrentServer as TorrentService uses it; a second session seeds. */
@RunWith(RobolectricTestRunner.class)
public class TorrentServerTest implements TorrentListener {
    private final File dir = RuntimeEnvironment.getApplication().getCacheDir();
    /**
     * seedDir holds the data the seeder serves; downloads is the save location the options give
     * the server.
     */
    private final File seedDir = new File(dir, "seed"), downloads = new File(dir, "downloads");
    private final TorrentServer server = TorrentServer.getInstance();
    private final File torrentFile = new File(dir, "show.torrent");
    /**
     * Written by the listener callbacks and read by the waitFor conditions.
     */
    private SessionManager seeder;
    private Torrent prepared;
    private String url;
    private boolean stopped;

    @Before
    public void seed() throws Exception {
        // part0.mp4 is piece 0; part1.mp4 is pieces 1 to 4.
        byte[] torrent = TestTorrents.create(seedDir, "Show", PIECE, 4 * PIECE);
        TestTorrents.write(torrentFile, torrent);
        seeder = TestTorrents.seed(torrent, seedDir);
        // Port and listener are set on the shared server before any stream starts, so every
        // callback of the test reaches this instance.
        server.setServerPort(0);
        server.start();
        server.addListener(this);
    }

    @After
    public void stop() {
        server.stopStream();
        // Default options go back on the shared server so a save location or file removal set here
        // does not reach the next test.
        server.setOptions(new TorrentOptions.Builder().build());
        seeder.stop();
    }

    /**
     * Tests pass PIECE for the buffer, and PIECE or 0 for the download speed, before any
     * startStream.
     */
    private void options(long buffer, int downloadSpeed, boolean removeFiles) {
        server.setOptions(new TorrentOptions.Builder().setSaveLocation(downloads).setBufferSize(buffer)
                .setMaxDownloadSpeed(downloadSpeed).setRemoveFilesAfterStop(removeFiles).build());
    }

    /**
     * Starts from a file URL, waits for onStreamPrepared, then picks index 1, part1.mp4 (pieces 1
     * to 4), and starts the download; the handle lets the test check which pieces have arrived.
     */
    private TorrentHandle streamSecondFile() throws Exception {
        server.startStream("file://" + torrentFile, null);
        waitFor(() -> prepared != null);
        prepared.setSelectedFile(1);
        prepared.startDownload();
        return prepared.getTorrentHandle();
    }

    @Test
    public void bufferPiecesComeFirstThenTheRestInOrderAndAReadMovesItsPieceAhead() throws Exception {
        options(PIECE, PIECE, false);
        TorrentHandle handle = streamSecondFile();
        // With a one-piece buffer, the stream is ready once piece 1, the first of part1.mp4, is
        // in, and piece 4 is still missing.
        waitFor(() -> url != null);
        assertTrue(handle.havePiece(1));
        assertFalse(handle.havePiece(4));

        HttpURLConnection tail = (HttpURLConnection) new URL(url).openConnection();
        // Offset 3 * PIECE + 10 in part1.mp4 is 4 * PIECE + 10 in the torrent, since part0.mp4
        // fills piece 0, so this read lies in piece 4 and runs to the file's end at 4 * PIECE.
        tail.setRequestProperty("Range", "bytes=" + (3 * PIECE + 10) + "-");
        byte[] file = Files.readAllBytes(new File(seedDir, "Show/part1.mp4").toPath());
        try (InputStream in = tail.getInputStream()) {
            assertArrayEquals(Arrays.copyOfRange(file, 3 * PIECE + 10, 4 * PIECE), TorrentService.readStream(in));
        }
        // 206 shows the Range header was honoured.
        assertEquals(206, tail.getResponseCode());
        // The read pulled piece 4 ahead of piece 3, and piece 0 belongs to the unselected
        // part0.mp4.
        assertTrue(handle.havePiece(4));
        assertFalse(handle.havePiece(3));
        assertFalse(handle.havePiece(0));
    }

    @Test
    public void unreadableTorrentsAndAnUnmakeableFolderAreRefused() throws Exception {
        options(PIECE, 0, false);
        File garbage = new File(dir, "garbage.torrent");
        // A bencoded dictionary whose info entry is an integer, not a dictionary, so it parses as
        // bencode but is no torrent.
        TestTorrents.write(garbage, "d4:infoi1ee".getBytes());
        // One file URL to a missing file and one plain path to the bad file; each must throw
        // TorrentInfoException, and fail(path) names the one that did not.
        for (String path : new String[]{"file://" + new File(dir, "missing.torrent"), garbage.getPath()}) {
            try {
                server.startStream(path, null);
                fail(path);
            } catch (TorrentInfoException expected) {
            }
        }
        // The save location sits under a regular file, so the folder cannot be made; the torrent
        // itself is valid, so only the folder can cause the DirectoryModifyException.
        server.setOptions(new TorrentOptions.Builder().setSaveLocation(new File(garbage, "sub")).build());
        try {
            server.startStream(torrentFile.getPath(), null);
            fail();
        } catch (DirectoryModifyException expected) {
        }
    }

    @Test
    public void stopDeletesTheFilesWhenAskedAndForgetsTheListeners() throws Exception {
        // removeFiles is true, so stopping must delete what was downloaded.
        options(PIECE, 0, true);
        streamSecondFile();
        waitFor(() -> url != null);
        server.stopStream();
        waitFor(() -> stopped);
        assertFalse(new File(downloads, "Show").exists());
        // Only the torrent's own folder goes; the save location itself stays.
        assertTrue(downloads.isDirectory());

        // Cleared so any later onStreamPrepared call would show up here.
        prepared = null;
        server.startStream(torrentFile.getPath(), null);
        waitFor(() -> server.getCurrentTorrent() != null);
        // The pause and idle give a pending callback time to reach the main looper; prepared
        // staying null shows stopStream dropped this listener.
        Thread.sleep(100);
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(prepared);
    }

    @Override
    public void onStreamPrepared(Torrent torrent) {
        prepared = torrent;
    }

    @Override
    public void onStreamReady(String url) {
        this.url = url;
    }

    @Override
    public void onStreamStopped() {
        stopped = true;
    }

    /**
     * The remaining callbacks are not needed by these tests and do nothing.
     */
    @Override
    public void onStreamStarted(Torrent torrent) {
    }

    @Override
    public void onStreamError(Torrent torrent, Exception e) {
    }

    @Override
    public void onStreamProgress(Torrent torrent, StreamStatus status) {
    }

    @Override
    public void onTorrentReady(Torrent torrent) {
    }
}
