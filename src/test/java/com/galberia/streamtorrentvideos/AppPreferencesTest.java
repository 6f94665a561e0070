/*
 * Robolectric tests of the AppPreferences settings screen. open builds and resumes the activity,
 * finds its PreferenceFragment and counts ACTION_OPTIONS_UPDATE broadcasts in updates. click
 * performs an item click on the list row whose preference has the key, and edit writes through the
 * fragment's own preferences. idle drains the main looper after each step, so posted work, dialogs
 * and local broadcasts land before the asserts. The tests cover summaries, value validation, the
 * reset dialog, folder picking through a picker or a document tree, and the store and mail
 * intents.
 */
package com.galberia.streamtorrentvideos;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.*;
import android.content.pm.*;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.preference.*;
import android.support.v4.content.*;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.*;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class AppPreferencesTest {
    private final Context app = RuntimeEnvironment.getApplication();
    private final SharedPreferences store = PreferenceManager.getDefaultSharedPreferences(app);
    private final String downloads = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS).getPath();
    /**
     * Count of options broadcasts; edit resets it to zero before each write.
     */
    private int updates;
    private ActivityController<AppPreferences> controller;
    private PreferenceFragment fragment;

    private Activity open() {
        // setup drives the activity to resumed; the idle that follows lets the fragment attach
        // before it is looked up.
        controller = Robolectric.buildActivity(AppPreferences.class).setup();
        idle();
        fragment = (PreferenceFragment) controller.get().getFragmentManager().findFragmentById(android.R.id.content);
        // Registered after setup, so broadcasts sent while the screen opens are not counted.
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                updates++;
            }
        }, new IntentFilter(StreamActions.ACTION_OPTIONS_UPDATE));
        return controller.get();
    }

    private void click(String key) {
        ListView list = fragment.getView().findViewById(android.R.id.list);
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            // Clicks by adapter position with a null view, which is enough for the preference's
            // click handling.
            if (key.equals(((Preference) list.getAdapter().getItem(i)).getKey())) list.performItemClick(null, i, i);
        }
        idle();
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private String summary(String key) {
        return fragment.findPreference(key).getSummary().toString();
    }

    private String stored(String key) {
        return store.getString(key, null);
    }

    // Commits through the screen's preferences; returns the options broadcasts sent.
    private int edit(String key, String value) {
        updates = 0;
        // Committing to the fragment's own preferences is what lets the screen's change listener
        // see the write; the idle then delivers what it posts.
        fragment.getPreferenceManager().getSharedPreferences().edit().putString(key, value).commit();
        idle();
        return updates;
    }

    @Test
    public void summariesComeFromStoredValues() {
        store.edit().putString("download_speed", "50").putString("port", "6881").putString("buffer_size", "20")
                .putString("download_location", "/sdcard/Movies").putBoolean("remove_files", true).commit();
        open();
        // Each summary is the stored value plus its unit and hint, e.g. "50" gives "50 KB/s: ...".
        assertEquals("50 KB/s: Enter 0 For Unlimited Download Speed", summary("download_speed"));
        assertEquals("6881: Enter -1 For Random Port", summary("port"));
        assertEquals("20 MB: 1MB is minimum", summary("buffer_size"));
        assertEquals("/sdcard/Movies", summary("download_location"));
        assertTrue(((CheckBoxPreference) fragment.findPreference("remove_files")).isChecked());
    }

    @Test
    public void editsAreValidatedWhileResumedAndOptionChangesAreBroadcast() {
        open();
        click("buffer_size");
        EditTextPreference buffer = (EditTextPreference) fragment.findPreference("buffer_size");
        // Entering "0" in the dialog is raised to the minimum "1", with a toast and a matching
        // summary.
        buffer.getEditText().setText("0");
        ((AlertDialog) buffer.getDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals("1", stored("buffer_size"));
        assertEquals("1MB is minimum value.", ShadowToast.getTextOfLatestToast());
        assertEquals("1 MB: 1MB is minimum", summary("buffer_size"));

        // An empty value, "1234" and "-" are each replaced by "5", and none of these buffer edits
        // sends an options broadcast.
        assertEquals(0, edit("buffer_size", ""));
        assertEquals("5", stored("buffer_size"));
        assertEquals(0, edit("buffer_size", "1234"));
        assertEquals("5", stored("buffer_size"));
        assertEquals(0, edit("buffer_size", "-"));
        assertEquals("5", stored("buffer_size"));
        // An empty location falls back to the public Downloads path.
        assertEquals(0, edit("download_location", ""));
        assertEquals(downloads, stored("download_location"));
        // A too-large speed is stored as "0" and does broadcast.
        assertTrue(edit("download_speed", "123456") > 0);
        assertEquals("0", stored("download_speed"));
        // An empty port and "-" both become "-1" and broadcast.
        assertTrue(edit("port", "") > 0);
        assertEquals("-1", stored("port"));
        assertTrue(edit("port", "-") > 0);
        assertEquals("-1", stored("port"));
        updates = 0;
        click("remove_files");
        assertTrue(store.getBoolean("remove_files", false));
        assertTrue(updates > 0);

        // Once paused, the screen no longer validates, so an empty buffer size stays stored as "".
        controller.pause();
        edit("buffer_size", "");
        assertEquals("", stored("buffer_size"));
    }

    @Test
    public void resetAsksAndYesWritesTheDefaults() {
        store.edit().putString("buffer_size", "9").putString("download_speed", "50").putString("upload_speed", "60")
                .putString("port", "6881").putBoolean("remove_files", true).putString("download_location", "/x").commit();
        open();
        click("reset");
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        // All six defaults are compared in one string, so a failure shows every value at once.
        assertEquals("5 0 0 -1 false " + downloads, stored("buffer_size") + " " + stored("download_speed") + " "
                + stored("upload_speed") + " " + stored("port") + " " + store.getBoolean("remove_files", true) + " " + stored("download_location"));
        assertEquals("5 MB: 1MB is minimum", summary("buffer_size"));
        assertFalse(((CheckBoxPreference) fragment.findPreference("remove_files")).isChecked());

        // The confirm dialog is opened again, and pausing the activity must dismiss it.
        click("reset");
        controller.pause();
        assertFalse(ShadowAlertDialog.getLatestAlertDialog().isShowing());
    }

    @Test
    public void downloadLocationOpensTheFolderPickerAndSavesThePickedFolder() throws Exception {
        Activity activity = open();
        click("download_location");
        Intent pick = shadowOf(activity).getNextStartedActivity();
        assertEquals(FilePickerActivity.class.getName(), pick.getComponent().getClassName());
        // The picker must get a mode extra of 1, allow folder creation and disallow multiple
        // choice.
        assertEquals(1, pick.getIntExtra("nononsense.intent.MODE", -1));
        assertTrue(pick.getBooleanExtra("nononsense.intent.ALLOW_CREATE_DIR", false));
        assertFalse(pick.getBooleanExtra("android.intent.extra.ALLOW_MULTIPLE", true));

        // A canceled pick leaves the location unset.
        shadowOf(activity).receiveResult(pick, Activity.RESULT_CANCELED, null);
        assertNull(stored("download_location"));
        // The canonical path makes the stored path compare equal to the folder's path.
        File folder = new File(Environment.getExternalStorageDirectory(), "Movies").getCanonicalFile();
        folder.mkdirs();
        // A content URI for the folder, in the form a picker returns.
        Uri uri = FileProvider.getUriForFile(app, "com.galberia.streamtorrentvideos.provider", folder);
        shadowOf(activity).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(uri));
        assertEquals(folder.getPath(), stored("download_location"));
        assertEquals(folder.getPath(), summary("download_location"));
    }

    /** Android's documents provider, for the tree the user picks: a writable folder. */
    public static class Documents extends ContentProvider {
        @Override public boolean onCreate() { return true; }
        @Override public String getType(Uri uri) { return null; }
        @Override public Uri insert(Uri uri, ContentValues values) { return null; }
        @Override public int delete(Uri uri, String selection, String[] args) { return 0; }
        @Override public int update(Uri uri, ContentValues values, String selection, String[] args) { return 0; }

        @Override
        public android.database.Cursor query(Uri uri, String[] columns, String selection, String[] args, String order) {
            // Answers any URI with a single row holding exactly the requested columns.
            android.database.MatrixCursor cursor = new android.database.MatrixCursor(columns);
            Object[] row = new Object[columns.length];
            for (int i = 0; i < columns.length; i++) {
                row[i] = columns[i].equals("mime_type") ? "vnd.android.document/directory" : columns[i].equals("flags") ? 8 : null;
            }
            cursor.addRow(row);
            return cursor;
        }
    }

    @Test
    public void anUnwritableFolderIsAskedForAsADocumentTreeResolvedToItsPath() {
        Activity activity = open();
        click("download_location");
        Intent pick = shadowOf(activity).getNextStartedActivity();
        // The folder "gone" is never created, so the screen asks for a document tree instead of
        // storing the path.
        File gone = new File(Environment.getExternalStorageDirectory(), "gone");
        shadowOf(activity).receiveResult(pick, Activity.RESULT_OK,
                new Intent().setData(FileProvider.getUriForFile(app, "com.galberia.streamtorrentvideos.provider", gone)));
        Intent tree = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_OPEN_DOCUMENT_TREE, tree.getAction());
        assertNull(stored("download_location"));

        Robolectric.setupContentProvider(Documents.class, "com.android.externalstorage.documents");
        // A volume with fsUuid "1234-ABCD" lets the tree id "1234-ABCD:Movies" (%3A decodes to
        // ':') resolve to the volume path plus "Movies", i.e. /storage/1234-ABCD/Movies.
        shadowOf(app.getSystemService(android.os.storage.StorageManager.class)).addStorageVolume(new StorageVolumeBuilder(
                "card", new File("/storage/1234-ABCD"), "Card", android.os.Process.myUserHandle(), "mounted").setFsUuid("1234-ABCD").build());
        Uri treeUri = Uri.parse("content://com.android.externalstorage.documents/tree/1234-ABCD%3AMovies");
        shadowOf(activity).receiveResult(tree, Activity.RESULT_OK, new Intent().setData(treeUri)
                .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION));
        assertEquals("/storage/1234-ABCD/Movies", stored("download_location"));
    }

    @Test
    public void rateProAndContactOpenTheStoreAndAMailApp() {
        Activity activity = open();
        click("rate");
        Intent rate = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, rate.getAction());
        assertEquals("market://details?id=com.galberia.streamtorrentvideos", rate.getDataString());
        click("pro");
        assertEquals("market://details?id=com.galberia.streamtorrentvideos.pro", shadowOf(activity).getNextStartedActivity().getDataString());

        click("contact");
        // With no app that handles mailto, the contact click starts nothing.
        assertNull(shadowOf(activity).getNextStartedActivity());
        ResolveInfo mailApp = new ResolveInfo();
        mailApp.activityInfo = new ActivityInfo();
        mailApp.activityInfo.packageName = mailApp.activityInfo.name = "com.example.mail";
        // Registering a handler for SENDTO mailto lets the next contact click start the mail
        // intent.
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:")), mailApp);
        click("contact");
        Intent mail = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_SENDTO, mail.getAction());
        assertEquals("mailto:", mail.getDataString());
        assertArrayEquals(new String[]{"support@studio.example"}, mail.getStringArrayExtra(Intent.EXTRA_EMAIL));
        assertEquals("Stream Torrent Videos: Query", mail.getStringExtra(Intent.EXTRA_SUBJECT));
    }
}
