/*
 * Robolectric tests that open AddTorrentDialogActivity with a VIEW intent for a .torrent file URI,
 * a bare path, a content URI or a magnet link, then check the shown name and size, what stream and
 * OK save, and the failure toast. Each test writes torrent bytes made by TestTorrents.create and
 * opens the dialog with open. It then waits for OK to be enabled before reading any views, since
 * OK stays off until the torrent has been read. The magnet test starts a seeder session, which
 * stopSeeder stops after the test.
 */
package com.galberia.streamtorrentvideos.TorrentListModule;

import static com.galberia.streamtorrentvideos.TestTorrents.create;
import static com.galberia.streamtorrentvideos.TestTorrents.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.frostwire.jlibtorrent.SessionManager;
import com.frostwire.jlibtorrent.TorrentInfo;
import com.galberia.streamtorrentvideos.R;
import com.galberia.streamtorrentvideos.TestTorrents;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayInputStream;
import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class AddTorrentDialogActivityTest {
    private final Context app = RuntimeEnvironment.getApplication();
    private final File data = new File(app.getCacheDir(), "data");
    /**
     * Stopping removes the session from the process-wide list of started sessions, so its torrent
     * cannot answer magnet lookups in later tests.
     */
    private SessionManager seeder;

    @After
    public void stopSeeder() {
        if (seeder != null) seeder.stop();
    }

    /**
     * Runs the activity through its full start lifecycle with an ACTION_VIEW intent that carries
     * the link as its data.
     */
    private AddTorrentDialogActivity open(String link) {
        return Robolectric.buildActivity(AddTorrentDialogActivity.class,
                new Intent(Intent.ACTION_VIEW, Uri.parse(link))).setup().get();
    }

    private static String text(AddTorrentDialogActivity dialog, int id) {
        return ((TextView) dialog.findViewById(id)).getText().toString();
    }

    private void assertShown(AddTorrentDialogActivity dialog, String name, long size) throws Exception {
        waitFor(() -> dialog.findViewById(R.id.btn_ok).isEnabled());
        assertEquals(name, text(dialog, R.id.tv_torr_name));
        // Formatted with the app's own formatFileSize, so the check does not depend on which unit
        // it picks.
        assertEquals(FileUtils.formatFileSize(app, size), text(dialog, R.id.tv_tor_size));
        assertTrue(dialog.findViewById(R.id.btn_stream).isEnabled());
    }

    @Test
    public void fileUriBarePathAndContentUriTorrentsShowNameAndSize() throws Exception {
        byte[] torrent = create(data, "Film.mp4", 40000);
        File file = new File(data, "film.torrent");
        TestTorrents.write(file, torrent);
        assertShown(open(Uri.fromFile(file).toString()), "Film.mp4", 40000);
        assertShown(open(file.getPath()), "Film.mp4", 40000);
        Uri content = Uri.parse("content://downloads/film");
        // The shadow content resolver serves the same bytes for this URI, so this case reads
        // through the resolver rather than from a file.
        shadowOf(app.getContentResolver()).registerInputStream(content, new ByteArrayInputStream(torrent));
        assertShown(open(content.toString()), "Film.mp4", 40000);
    }

    private static long timers() {
        // Counts live threads whose names start with Timer-, the default name java.util.Timer
        // gives its threads.
        return Thread.getAllStackTraces().keySet().stream().filter(t -> t.getName().startsWith("Timer-")).count();
    }

    @Test
    public void magnetLinkGetsTheTorrentFromAPeer() throws Exception {
        // Taken before the dialog opens, so the final wait tracks only the timers the dialog
        // starts.
        long timersBefore = timers();
        byte[] torrent = create(data, "Clip.mkv", 20000);
        // Magnet lookups poll the other started sessions of the process by info hash, so this
        // seeder is where the dialog gets the metadata.
        seeder = TestTorrents.seed(torrent, data);
        String hash = TorrentInfo.bdecode(torrent).infoHash().toHex();
        // Upper-case hex still matches, because the btih pattern is case-insensitive; dn decodes
        // to Early name, with the plus becoming a space.
        String magnet = "magnet:?xt=urn:btih:" + hash.toUpperCase() + "&dn=Early+name";
        assertEquals(AddTorrentDialogActivity.class.getName(), app.getPackageManager()
                .resolveActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(magnet)), 0).activityInfo.name);
        AddTorrentDialogActivity dialog = open(magnet);
        assertEquals("Early name", text(dialog, R.id.tv_torr_name));
        assertShown(dialog, "Clip.mkv", 20000);
        // Fewer than 10 DHT nodes: the bootstrap wait timed out, and its polling timer ends too.
        waitFor(() -> timers() == timersBefore);
    }

    @Test
    public void streamSavesTheTorrentAndListsItsFilesAndASavedOneShowsTheDuplicateDialog() throws Exception {
        byte[] torrent = create(data, "Show", 100, 200);
        File file = new File(data, "show.torrent");
        TestTorrents.write(file, torrent);
        AddTorrentDialogActivity dialog = open(Uri.fromFile(file).toString());
        waitFor(() -> dialog.findViewById(R.id.btn_ok).isEnabled());

        dialog.findViewById(R.id.btn_stream).performClick();
        // The first tap saves the torrent and shows a dialog; dismissing it makes the second tap's
        // dialog the latest one.
        ShadowDialog.getLatestDialog().dismiss();
        // A second tap lists the files of the torrent saved by the first.
        dialog.findViewById(R.id.btn_stream).performClick();
        assertTrue(ShadowDialog.getLatestDialog() instanceof TorrentFileDialog);
        ListView files = ShadowDialog.getLatestDialog().findViewById(R.id.list_view);
        assertEquals("2) part1.mp4", ((TorrentFile) files.getAdapter().getItem(1)).getName());
        String[] saved = app.getExternalFilesDir(null).list();
        assertEquals(1, saved.length);
        // Saved in the external files folder as the hex info hash, two underscores, digits and
        // .torrent.
        assertTrue(saved[0].matches(TorrentInfo.bdecode(torrent).infoHash().toHex() + "__\\d+\\.torrent"));

        // Saved already: the duplicate dialog shows and OK stays off.
        AddTorrentDialogActivity again = open(Uri.fromFile(file).toString());
        // Opening the same file again finds the saved copy, so an AlertDialog shows while OK stays
        // disabled.
        waitFor(() -> ShadowDialog.getLatestDialog() instanceof android.support.v7.app.AlertDialog);
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        assertFalse(again.findViewById(R.id.btn_ok).isEnabled());
    }

    @Test
    public void okWritesTheTorrentFileThatTheListShows() throws Exception {
        File file = new File(data, "a.torrent");
        TestTorrents.write(file, create(data, "Saved.mkv", 5000));
        AddTorrentDialogActivity dialog = open(Uri.fromFile(file).toString());
        waitFor(() -> dialog.findViewById(R.id.btn_ok).isEnabled());
        // OK finishes the dialog, and a list activity built afterwards reads the saved torrent
        // back.
        dialog.findViewById(R.id.btn_ok).performClick();
        assertTrue(dialog.isFinishing());

        TorrentInfoList list = Robolectric.buildActivity(TorrentInfoList.class).setup().get();
        assertEquals(1, list.torrents.size());
        assertEquals("Saved.mkv", list.torrents.get(0).getTitle());
    }

    @Test
    public void unreadableTorrentShowsTheErrorToast() throws Exception {
        // No file exists at this path, so reading the torrent fails.
        AddTorrentDialogActivity dialog = open(new File(data, "missing.torrent").getPath());
        waitFor(() -> ShadowToast.getTextOfLatestToast() != null);
        assertEquals(app.getString(R.string.failed_meta), ShadowToast.getTextOfLatestToast());
        assertFalse(((Button) dialog.findViewById(R.id.btn_ok)).isEnabled());
    }
}
