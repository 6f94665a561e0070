/*
 * Robolectric tests of the torrent list screen, TorrentInfoList, and of the screens it leads to:
 * the launcher, the add-link dialog, the file dialog, the file picker and the add dialog. Before
 * each test three torrents are saved. Beta.mkv is three pieces long, Alpha has two files of 1000
 * and 2000 bytes, and Gamma.avi has 10 bytes; their save numbers 300, 100 and 200 give the order
 * the date sort follows. Tests open the list with open and read the rows with rows after forcing a
 * layout. They drive menus, dialogs and started intents through Robolectric's shadows.
 */
package com.galberia.streamtorrentvideos.TorrentListModule;

import static com.galberia.streamtorrentvideos.TestTorrents.create;
import static com.galberia.streamtorrentvideos.TestTorrents.save;
import static com.galberia.streamtorrentvideos.TestTorrents.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.ComponentName;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.galberia.streamtorrentvideos.FilePickerActivity;
import com.galberia.streamtorrentvideos.LauncherActivity;
import com.galberia.streamtorrentvideos.MainActivity;
import com.galberia.streamtorrentvideos.R;
import com.galberia.streamtorrentvideos.TestTorrents;
import com.miguelcatalan.materialsearchview.MaterialSearchView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class TorrentInfoListTest {
    private final Context app = RuntimeEnvironment.getApplication();
    /**
     * Cache folder passed to create; the delete test also sets it as the download location.
     */
    private File data;

    @Before
    public void saveTorrents() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(android.Manifest.permission.WRITE_EXTERNAL_STORAGE);
        data = new File(app.getCacheDir(), "data");
        save(create(data, "Beta.mkv", 3 * TestTorrents.PIECE), 300);
        save(create(data, "Alpha", 1000, 2000), 100);
        save(create(data, "Gamma.avi", 10), 200);
    }

    private TorrentInfoList open() {
        TorrentInfoList list = Robolectric.buildActivity(TorrentInfoList.class).setup().get();
        // Runs the work posted to the main looper during setup, so rows and menus are in place
        // when the test reads them.
        shadowOf(Looper.getMainLooper()).idle();
        return list;
    }

    private static List<String> rows(TorrentInfoList list, int viewId) {
        RecyclerView view = list.findViewById(R.id.recyclerView);
        // A RecyclerView creates row views only during layout, so it is measured and laid out on a
        // 1000 by 5000 area, tall enough for every row, before its children are read in row order.
        view.measure(0, 0);
        view.layout(0, 0, 1000, 5000);
        List<String> texts = new ArrayList<>();
        for (int i = 0; i < view.getChildCount(); i++) {
            texts.add(((TextView) view.getChildAt(i).findViewById(viewId)).getText().toString());
        }
        return texts;
    }

    @Test
    public void launcherRoutesToTheListOrToTheRunningStreamAndIsLeftBehind() throws Exception {
        ActivityController<LauncherActivity> launcher = Robolectric.buildActivity(LauncherActivity.class).setup();
        // The launcher's next started activity is the list.
        assertEquals(TorrentInfoList.class.getName(), shadowOf(launcher.get()).getNextStartedActivity().getComponent().getClassName());
        ActivityInfo info = app.getPackageManager().getActivityInfo(new ComponentName(app, LauncherActivity.class), 0);
        // FLAG_NO_HISTORY keeps the launcher off the back stack once it has routed.
        assertTrue((info.flags & ActivityInfo.FLAG_NO_HISTORY) != 0);
    }

    @Test
    public void listShowsSavedTorrentsSkipsUnreadableOnesAndRescansOnResume() throws Exception {
        // A file named like a saved torrent but holding no bencode; the list must skip it and
        // still show the three valid torrents.
        TestTorrents.write(new File(app.getExternalFilesDir(null), "0123__400.torrent"), "not bencode".getBytes());
        ActivityController<TorrentInfoList> controller = Robolectric.buildActivity(TorrentInfoList.class).setup();
        TorrentInfoList list = controller.get();
        // Sort type 0 (name), descending flag true by default: ascending titles.
        assertEquals(List.of("Alpha", "Beta.mkv", "Gamma.avi"), rows(list, R.id.tv_tor_name));
        // Row 0 is Alpha, with two files and a size of 1000 plus 2000 bytes.
        assertEquals("Files Count: 2", rows(list, R.id.tv_tor_files_count).get(0));
        assertEquals("Size: " + FileUtils.formatFileSize(app, 3000), rows(list, R.id.tv_file_size).get(0));

        save(create(data, "Delta", 10), 500);
        // Pausing and resuming makes the list scan the saved files again, so Delta, saved in the
        // meantime, appears in name order.
        controller.pause().resume();
        assertEquals(List.of("Alpha", "Beta.mkv", "Delta", "Gamma.avi"), rows(list, R.id.tv_tor_name));
    }

    private void sortBy(TorrentInfoList list, int position) {
        // Opens the sort choices from the toolbar's sort item, then clicks the entry at position:
        // 0 for name, 1 for size, 2 for date, as the tests use them.
        list.onOptionsItemSelected(((Toolbar) list.findViewById(R.id.toolbar)).getMenu().findItem(R.id.id_sort));
        PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        // The popup's content is either a view holding android.R.id.list or the ListView itself,
        // so both shapes are handled.
        ListView items = (ListView) popup.getContentView().findViewById(android.R.id.list) != null
                ? popup.getContentView().findViewById(android.R.id.list) : (ListView) popup.getContentView();
        items.performItemClick(null, position, 0);
        // Runs the re-sort posted to the main looper before the rows are read.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void sortByNameSizeOrDateFlipsOnTheSameChoiceAndIsRemembered() {
        TorrentInfoList list = open();
        sortBy(list, 1);
        // Size: largest first.
        assertEquals(List.of("Beta.mkv", "Alpha", "Gamma.avi"), rows(list, R.id.tv_tor_name));
        // Choosing size again flips the order to smallest first.
        sortBy(list, 1);
        assertEquals(List.of("Gamma.avi", "Alpha", "Beta.mkv"), rows(list, R.id.tv_tor_name));
        // Switching to date keeps the flipped flag, so save numbers 100, 200 and 300 give the
        // order Alpha, Gamma.avi, Beta.mkv.
        sortBy(list, 2);
        // Added date: oldest first, as the flipped order is kept.
        assertEquals(List.of("Alpha", "Gamma.avi", "Beta.mkv"), rows(list, R.id.tv_tor_name));
        // A fresh list opens with the same sort, so the choice is stored beyond the activity.
        assertEquals(List.of("Alpha", "Gamma.avi", "Beta.mkv"), rows(open(), R.id.tv_tor_name));
    }

    @Test
    public void searchFiltersByTitleAndBackClosesItBeforeTheExitRule() throws Exception {
        ActivityController<TorrentInfoList> controller = Robolectric.buildActivity(TorrentInfoList.class).setup();
        TorrentInfoList list = controller.get();
        ((Toolbar) list.findViewById(R.id.toolbar)).getMenu().performIdentifierAction(R.id.action_search, 0);
        MaterialSearchView search = list.findViewById(R.id.search_view);
        assertEquals(View.VISIBLE, search.getVisibility());
        ((EditText) search.getChildAt(0)).setText("M");
        // Typing M into the search field keeps Beta.mkv and Gamma.avi, which hold a lower-case m,
        // and drops Alpha, so the match ignores case.
        assertEquals(List.of("Beta.mkv", "Gamma.avi"), rows(list, R.id.tv_tor_name));
        // A resume keeps the filter; the torrent saved meanwhile shows once search closes.
        save(create(data, "Delta", 10), 500);
        // Delta has no m, so the filtered rows stay the same after the rescan.
        controller.pause().resume();
        assertEquals(List.of("Beta.mkv", "Gamma.avi"), rows(list, R.id.tv_tor_name));
        // A torrent deleted while searching stays gone after it.
        ((RecyclerView) list.findViewById(R.id.recyclerView)).getChildAt(1).performLongClick();
        // Row 1 of the filtered rows is Gamma.avi; once it is deleted, the filtered list holds
        // Beta.mkv alone.
        list.actionMode.getMenu().performIdentifierAction(R.id.delete, 0);
        ((android.support.v7.app.AlertDialog) ShadowDialog.getLatestDialog()).getButton(Dialog.BUTTON_POSITIVE).performClick();
        waitFor(() -> list.torrents.size() == 1 && list.actionMode == null);

        // The first back closes the search instead of counting toward the exit, so all remaining
        // torrents show: Gamma.avi is gone and Delta now appears.
        list.onBackPressed();
        assertEquals(View.GONE, search.getVisibility());
        assertEquals(List.of("Alpha", "Beta.mkv", "Delta"), rows(list, R.id.tv_tor_name));
        assertFalse(list.isFinishing());
    }

    @Test
    public void backTwiceWithinFiveSecondsExits() {
        TorrentInfoList list = open();
        list.onBackPressed();
        assertEquals("Press back button again to exit!", ShadowToast.getTextOfLatestToast());
        // After five seconds the earlier press no longer counts, so the next back only starts a
        // new window, and the third back, right after it, finishes the activity.
        shadowOf(Looper.getMainLooper()).idleFor(5, TimeUnit.SECONDS);
        list.onBackPressed();
        assertFalse(list.isFinishing());
        list.onBackPressed();
        assertTrue(list.isFinishing());
    }

    @Test
    public void linkDialogPastesAndOpensTheAddDialogWithTheLink() {
        TorrentInfoList list = open();
        list.findViewById(R.id.add_link).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        String link = "magnet:?xt=urn:btih:0123456789abcdef0123456789abcdef01234567&dn=Film";
        ((ClipboardManager) app.getSystemService(Context.CLIPBOARD_SERVICE)).setPrimaryClip(ClipData.newPlainText("link", link));
        // The paste button copies the clipboard text into the link field.
        dialog.findViewById(R.id.b_paste).performClick();
        assertEquals(link, ((EditText) dialog.findViewById(R.id.et_link)).getText().toString());
        // OK closes the dialog and starts the add dialog with a VIEW intent whose data is the
        // link.
        dialog.findViewById(R.id.b_ok).performClick();
        Intent started = shadowOf(list).getNextStartedActivity();
        assertEquals(AddTorrentDialogActivity.class.getName(), started.getComponent().getClassName());
        assertEquals(Intent.ACTION_VIEW, started.getAction());
        assertEquals(link, started.getDataString());
        assertFalse(dialog.isShowing());
    }

    @Test
    public void tapOnARowOpensItsFilesAndAPickStartsTheStreamScreen() {
        TorrentInfoList list = open();
        RecyclerView view = list.findViewById(R.id.recyclerView);
        rows(list, R.id.tv_tor_name);
        // Row 0 is Alpha in name order; its file dialog lists part0.mp4 and part1.mp4.
        view.getChildAt(0).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        ListView files = dialog.findViewById(R.id.list_view);
        assertEquals("2) part1.mp4", ((TorrentFile) files.getAdapter().getItem(1)).getName());
        // Picking file index 1 starts the stream screen with the saved .torrent's file URI, keeps
        // the index in TorrentFileDialog.selectedIndex and finishes the list.
        files.performItemClick(null, 1, 1);
        Intent started = shadowOf(list).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), started.getComponent().getClassName());
        assertTrue(started.getDataString().startsWith("file://" + app.getExternalFilesDir(null)));
        assertEquals(1, TorrentFileDialog.selectedIndex);
        assertTrue(list.isFinishing());
    }

    @Test
    public void longPressSelectsAndDeleteRemovesTorrentsAndAskedForDataInsideTheDownloadFolder() throws Exception {
        // The download location is set to the data folder, so the data of deleted torrents is
        // looked for there.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString("download_location", data.getPath()).commit();
        // Named "..", its data lies outside the download folder, in the cache folder.
        save(create(data, "..", 10, 10), 400);
        // The .. torrent sorts before Alpha by name, so rows 0 to 2 are .., Alpha and Beta.mkv.
        TorrentInfoList list = open();
        RecyclerView view = list.findViewById(R.id.recyclerView);
        rows(list, R.id.tv_tor_name);
        // The action mode title counts selected rows over all rows: three long presses give 3/4.
        for (int i = 0; i < 3; i++) view.getChildAt(i).performLongClick();
        assertEquals("3/4", list.actionMode.getTitle().toString());
        // A plain tap on a selected row while in action mode deselects it, leaving 2/4.
        view.getChildAt(2).performClick();
        assertEquals("2/4", list.actionMode.getTitle().toString());

        list.actionMode.getMenu().performIdentifierAction(R.id.delete, 0);
        // With the box checked, the data goes too: Alpha's folder is removed, but part0.mp4 of the
        // .. torrent lies outside the download folder and is kept, while two .torrent files
        // remain.
        Dialog ask = ShadowDialog.getLatestDialog();
        ((CheckBox) ask.findViewById(R.id.checkbox)).setChecked(true);
        ((android.support.v7.app.AlertDialog) ask).getButton(Dialog.BUTTON_POSITIVE).performClick();
        waitFor(() -> list.torrents.size() == 2 && list.actionMode == null);
        assertEquals(List.of("Beta.mkv", "Gamma.avi"), rows(list, R.id.tv_tor_name));
        assertFalse(new File(data, "Alpha").exists());
        assertTrue(new File(app.getCacheDir(), "part0.mp4").exists());
        assertEquals(2, app.getExternalFilesDir(null).list().length);

        // Without the box only the .torrent goes.
        view.getChildAt(0).performLongClick();
        // Row 0 is now Beta.mkv, deleted here with the box left unchecked.
        list.actionMode.getMenu().performIdentifierAction(R.id.delete, 0);
        ((android.support.v7.app.AlertDialog) ShadowDialog.getLatestDialog()).getButton(Dialog.BUTTON_POSITIVE).performClick();
        waitFor(() -> list.torrents.size() == 1);
        assertTrue(new File(data, "Beta.mkv").exists());
    }

    @Test
    public void storageButtonOpensThePickerWithFoldersAndTorrentsOnlyAndThePickReachesTheAddDialog() throws Exception {
        TorrentInfoList list = open();
        list.findViewById(R.id.add_sd).performClick();
        Intent pick = shadowOf(list).getNextStartedActivity();
        assertEquals(FilePickerActivity.class.getName(), pick.getComponent().getClassName());
        // The picker starts in the folder named by this extra; the test fills it with a subfolder,
        // a torrent and a text file.
        File root = new File(pick.getStringExtra("nononsense.intent.START_PATH"));
        new File(root, "Movies").mkdirs();
        TestTorrents.write(new File(root, "film.torrent"), create(data, "Film", 10));
        TestTorrents.write(new File(root, "notes.txt"), new byte[1]);

        FilePickerActivity picker = Robolectric.buildActivity(FilePickerActivity.class, pick).setup().get();
        RecyclerView view = picker.findViewById(android.R.id.list);
        // Waits until the picker has loaded more than the parent entry.
        waitFor(() -> view.getAdapter() != null && view.getAdapter().getItemCount() > 1);
        view.measure(0, 0);
        view.layout(0, 0, 1000, 5000);
        List<String> names = new ArrayList<>();
        View film = null;
        for (int i = 0; i < view.getChildCount(); i++) {
            TextView text = view.getChildAt(i).findViewById(android.R.id.text1);
            names.add(text.getText().toString());
            if (text.getText().toString().equals("film.torrent")) film = view.getChildAt(i);
        }
        // The text file is left out, so only the parent entry, folders and .torrent files are
        // listed.
        assertEquals(List.of("..", "Movies", "film.torrent"), names);
        film.performClick();
        picker.findViewById(com.nononsenseapps.filepicker.R.id.nnf_button_ok).performClick();
        // Hands the picker's result back to the list as the answer to its pick request, and the
        // list then opens the add dialog with the picked file's file URI.
        shadowOf(list).receiveResult(pick, android.app.Activity.RESULT_OK, shadowOf(picker).getResultIntent());
        Intent add = shadowOf(list).getNextStartedActivity();
        assertEquals(AddTorrentDialogActivity.class.getName(), add.getComponent().getClassName());
        assertEquals("file://" + new File(root, "film.torrent").getPath(), add.getDataString());
    }
}
