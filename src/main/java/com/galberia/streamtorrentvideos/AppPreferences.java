/*
 * Builds the settings screen: the activity shows a PreferenceFragment loaded from app_preferences,
 * and refreshSummaries copies the stored values into the summaries. While the fragment is resumed,
 * its change listener checks each edited value and writes a default back in place of a bad one. It
 * also sends a local options-update broadcast for speed, port and remove-files changes. The
 * download folder comes from a file picker. On Lollipop and later, a folder that can't be written
 * is requested again as a document tree, and its URI becomes a path by matching the volume ID
 * against storage volumes found through reflection.
 */
package com.galberia.streamtorrentvideos;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.storage.StorageManager;
import android.preference.CheckBoxPreference;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.provider.DocumentFile;
import android.util.Log;
import android.widget.Toast;

import com.nononsenseapps.filepicker.Utils;

import java.io.File;
import java.lang.reflect.Array;
import java.lang.reflect.Method;
import java.util.List;
import java.util.Map;

public class AppPreferences extends android.support.v7.app.AppCompatActivity {
    /**
     * Holds the reset confirmation while it is open. It is static so the fragment's click listener
     * and the activity share it, and the activity's onPause dismisses it and sets it back to null.
     */
    static AlertDialog currentDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_preferences);

        getFragmentManager().beginTransaction().replace(android.R.id.content, new SettingsFragment()).commit();
    }

    public static class SettingsFragment extends PreferenceFragment implements SharedPreferences.OnSharedPreferenceChangeListener {

        /**
         * Request codes that tell onActivityResult which launch a result belongs to: the directory
         * picker uses the first and the document-tree request the second.
         */
        int filePickerRequestCode = 1929;
        int treeRequestCode = 1267;

        /**
         * Walks the stored entries rather than the preference list, so a key that was never stored
         * keeps the summary from its XML. Each known text key shows its value plus a hint; for
         * example, a stored download_speed of "250" becomes "250 KB/s: Enter 0 For Unlimited
         * Download Speed". The remove_files checkbox is checked only when the stored value equals
         * Boolean true.
         */
        public void refreshSummaries() {
            super.onResume();
            SharedPreferences pref = getPreferenceManager().getSharedPreferences();
            Preference p;
            Map<String, ?> map = pref.getAll();
            for (Map.Entry<String, ?> e : map.entrySet()) {
                if(e.getKey().equals("download_location")) {
                    p = findPreference("download_location");
                    p.setSummary(e.getValue().toString());
                } else if(e.getKey().equals("download_speed")) {
                    p = findPreference("download_speed");
                    p.setSummary(e.getValue().toString() + " KB/s: Enter 0 For Unlimited Download Speed");
                } else if(e.getKey().equals("upload_speed")) {
                    p = findPreference("upload_speed");
                    p.setSummary(e.getValue().toString() + " KB/s: Enter 0 For Unlimited Upload Speed");
                } else if(e.getKey().equals("port")) {
                    p = findPreference("port");
                    p.setSummary(e.getValue().toString() + ": Enter -1 For Random Port");
                } else if(e.getKey().equals("buffer_size")) {
                    p = findPreference("buffer_size");
                    p.setSummary(e.getValue().toString() + " MB: 1MB is minimum");
                } else if(e.getKey().equals("remove_files")) {
                    if(e.getValue().equals(true)) {
                        ((CheckBoxPreference) findPreference("remove_files")).setChecked(true);

                    } else {
                        ((CheckBoxPreference) findPreference("remove_files")).setChecked(false);
                    }
                }

            }
        }

        /**
         * commit writes synchronously, so refreshSummaries then sees the new path. Refreshing here
         * does not depend on the change listener, which is registered only between onResume and
         * onPause.
         */
        void saveDownloadLocation(String path) {
            SharedPreferences.Editor edit = getPreferenceManager().getSharedPreferences().edit();
            Log.e("test", path + "-------" + Uri.decode(path));
            edit.putString("download_location", path);
            edit.commit();
            refreshSummaries();
        }

        @TargetApi(Build.VERSION_CODES.JELLY_BEAN)
        @Override
        public void onActivityResult(int requestCode, int resultCode, Intent data) {
            if (requestCode == filePickerRequestCode && resultCode == Activity.RESULT_OK) {

                List<Uri> files = Utils.getSelectedFilesFromResult(data);

                for (Uri uri : files) {
                    File file = Utils.getFileForUri(uri);
                    String path = file.getAbsolutePath();
                    // A folder that can't be written, such as one on a removable card, is asked
                    // for as a document tree, which grants the access; its result is resolved to a
                    // path below.
                    if (!file.canWrite() && Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                        startActivityForResult(new Intent(Intent.ACTION_OPEN_DOCUMENT_TREE), treeRequestCode);
                        continue;
                    }
                    saveDownloadLocation(path);

                }
            } else if (requestCode == treeRequestCode && resultCode == Activity.RESULT_OK) {
                // null covers every failure inside getPathFromTreeIntent, including a missing URI
                // and a folder that is not a writable directory.
                String path = getPathFromTreeIntent(getActivity(), data);
                if (path != null && !path.equals("")) {
                    saveDownloadLocation(path);
                }
            }
        }

        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            // The XML must be loaded before the findPreference calls below, which would otherwise
            // find nothing.
            addPreferencesFromResource(R.xml.app_preferences);
            Preference myPref = findPreference("download_location");
            Preference proPref = findPreference("pro");
            // Opens the store listing through the market: scheme first. When no app handles that
            // scheme, startActivity throws ActivityNotFoundException and the web address is opened
            // instead. Returning false leaves the click unconsumed.
            proPref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                @Override
                public boolean onPreferenceClick(Preference preference) {
                    try {
                        startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=com.galberia.streamtorrentvideos.pro")));
                    } catch (ActivityNotFoundException anfe) {
                        startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("http://play.google.com/store/apps/details?id=com.galberia.streamtorrentvideos.pro")));
                    }

                    return false;
                }
            });
            myPref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                public boolean onPreferenceClick(Preference preference) {

                    Log.d("", "onPreferenceClick: ");
                    // Asks the picker for a single directory, lets the user create folders and
                    // starts at the external storage root. The choice comes back through
                    // onActivityResult under filePickerRequestCode.
                    Intent downloadi = new Intent(getActivity(), FilePickerActivity.class);
                    downloadi.putExtra(FilePickerActivity.EXTRA_ALLOW_MULTIPLE, false);
                    downloadi.putExtra(FilePickerActivity.EXTRA_ALLOW_CREATE_DIR, true);
                    downloadi.putExtra(FilePickerActivity.EXTRA_MODE, FilePickerActivity.MODE_DIR);
                    downloadi.putExtra(FilePickerActivity.EXTRA_START_PATH, Environment.getExternalStorageDirectory().getPath());
                    startActivityForResult(downloadi, filePickerRequestCode);

                    return false;
                }
            });

            myPref = findPreference("reset");
            myPref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                public boolean onPreferenceClick(Preference preference) {
                    currentDialog = new AlertDialog.Builder(getActivity())
                            .setTitle("Alert!")
                            .setMessage("Are you sure you want to reset the settings?")
                            .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                    // All six keys are written in one commit, with values the
                                    // change listener accepts as they are: buffer "5", speeds "0"
                                    // for unlimited, port "-1" for random, and remove_files off.
                                    SharedPreferences.Editor editor = getPreferenceManager().getSharedPreferences().edit();
                                    editor.putString("download_location", Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS).getPath());
                                    editor.putString("buffer_size", "5");
                                    editor.putString("download_speed", "0");
                                    editor.putString("upload_speed", "0");
                                    editor.putBoolean("remove_files", false);
                                    editor.putString("port", "-1");
                                    editor.commit();
                                    refreshSummaries();
                                }
                            })
                            .setNegativeButton(android.R.string.no, new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                }
                            })
                            .setIcon(android.R.drawable.ic_dialog_alert)
                            .show();
                    return false;
                }
            });

            myPref = findPreference("rate");
            myPref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                public boolean onPreferenceClick(Preference preference) {
                    // Same market-then-web fallback as the pro listing, pointing at this app's own
                    // listing.
                    try {
                        startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + "com.galberia.streamtorrentvideos")));
                    } catch (ActivityNotFoundException anfe) {
                        startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + "com.galberia.streamtorrentvideos")));
                    }

                    return false;
                }
            });

            myPref = findPreference("contact");
            myPref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                public boolean onPreferenceClick(Preference preference) {
                    Intent intent = new Intent(Intent.ACTION_SENDTO); // it's not ACTION_SEND
                    intent.setData(Uri.parse("mailto:")); // only email apps should handle this
                    intent.putExtra(Intent.EXTRA_EMAIL, new String[]{"support@studio.example"});
                    intent.putExtra(Intent.EXTRA_SUBJECT, "Stream Torrent Videos: Query");

                    // startActivity would throw ActivityNotFoundException when no app handles
                    // mailto, so in that case the click does nothing.
                    if (intent.resolveActivity(getActivity().getPackageManager()) != null) {
                        startActivity(intent);
                    }

                    return false;
                }
            });

            refreshSummaries();
        }


        @Override
        public void onPause() {
            super.onPause();
            // Paired with registration in onResume, so the checks run only while the fragment is
            // in the foreground. Values written at other times skip them.
            getPreferenceScreen().getSharedPreferences().unregisterOnSharedPreferenceChangeListener(this);
        }

        @Override
        public void onResume() {
            super.onResume();
            // Set up a listener whenever a key changes
            getPreferenceScreen().getSharedPreferences().registerOnSharedPreferenceChangeListener(this);
        }

        /**
         * Runs for each committed change while registered. A bad value is replaced by committing a
         * default, which calls this method again for the same key. The default passes the checks,
         * so the nesting stops after one level. Example: a port of "abc" is rewritten to "-1", the
         * nested call finds "-1" valid, and both calls go on to refresh summaries and send the
         * update broadcast.
         */
        public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {

            if (key.equals("download_location")) {
                // An empty download location falls back to the public Downloads directory.
                if (sharedPreferences.getString("download_location", "").equals("")) {
                    sharedPreferences.edit().putString("download_location", Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS).getPath()).commit();
                }
            } else if (key.equals("buffer_size")) {
                // A value that is not a whole number, or more than 3 characters, resets the buffer
                // to "5", so values of 1000 or more are not accepted.
                if (!sharedPreferences.getString("buffer_size", "").matches("-?\\d+") || sharedPreferences.getString("buffer_size", "").length() > 3) {
                    // For example, "12a" fails the pattern and "1000" has four characters, so both
                    // become "5".
                    sharedPreferences.edit().putString("buffer_size", "5").commit();
                }
            }

            if (key.equals("download_speed")) {
                // A value that is not a whole number, or more than 5 characters, resets the speed
                // to "0" (unlimited), which caps the input below 100000.
                if (!sharedPreferences.getString("download_speed", "").matches("-?\\d+") || sharedPreferences.getString("download_speed", "").length() > 5) {
                    sharedPreferences.edit().putString("download_speed", "0").commit();
                }
            } else if (key.equals("upload_speed")) {
                if (!sharedPreferences.getString("upload_speed", "").matches("-?\\d+") || sharedPreferences.getString("upload_speed", "").length() > 5) {
                    sharedPreferences.edit().putString("upload_speed", "0").commit();
                }
            } else if (key.equals("port")) {
                // An empty port, or one that is not a whole number such as "-", is corrected to "-1".
                if (!sharedPreferences.getString("port", "").matches("-?\\d+")) {
                    sharedPreferences.edit().putString("port", "-1").commit();
                }
            }
            // Summaries are rebuilt after the corrections, so the shown text matches what was
            // stored.
            refreshSummaries();

            // This runs after the checks above, so buffer_size holds a whole number of 1 to 3
            // characters here. For example, "0" or "-5" parses below 1 and is replaced by "1".
            if (key.equals("buffer_size") && Integer.parseInt(sharedPreferences.getString("buffer_size", "5")) < 1) {
                Toast.makeText(getActivity(), "1MB is minimum value.", Toast.LENGTH_LONG).show();
                // Committing "1" re-enters this method, where "1" passes every check.
                sharedPreferences.edit().putString("buffer_size", "1").commit();
                refreshSummaries();
            }
            // Only these four keys announce a change. A new buffer size or download location sends
            // no broadcast from here.
            if (key.equals("download_speed") || key.equals("upload_speed") ||
                    key.equals("port") || key.equals("remove_files")) {
                Intent intent = new Intent(StreamActions.ACTION_OPTIONS_UPDATE);
                LocalBroadcastManager.getInstance(getActivity()).sendBroadcast(intent);
            }
            Log.d("hj", "onPreferenceChange: " + key);
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Closes a reset dialog that is still open when the activity pauses, and drops the static
        // reference.
        if(currentDialog!=null) {
            currentDialog.dismiss();
            currentDialog = null;
        }
    }

    /**
     * Keeps only the read and write grant bits from the result's flags. It passes them to
     * takePersistableUriPermission, looked up by reflection on the ContentResolver, so the tree
     * grant persists. A writable directory is then resolved with getPathFromUri. Any throwable,
     * such as from a null URI, a missing method or a refused grant, ends in null.
     */
    public static String getPathFromTreeIntent(final Context ctx, final Intent data) {
        try {
            Uri treeUri = data.getData();
            Log.d("treeUri", treeUri.toString());
            int takeFlags = data.getFlags();
            takeFlags &= (Intent.FLAG_GRANT_READ_URI_PERMISSION
                    | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);

            ContentResolver cr = ctx.getContentResolver();
            Class<?> c = cr.getClass();
            Method m = c.getMethod("takePersistableUriPermission", new Class[]{Uri.class, int.class});
            m.invoke(cr, treeUri, takeFlags);

            if (treeUri != null) {
                final DocumentFile df = DocumentFile.fromTreeUri(ctx, treeUri);

                if (df.isDirectory()) {
                    if (df.canWrite()) {
                        return getPathFromUri(ctx, treeUri);
                    }
                }
            }
        } catch (Throwable e) {
        }
        return null;
    }

    // This gets the document ID from the uri for documents.
    private static String getDocumentId(Uri documentUri) {
        final List<String> paths = documentUri.getPathSegments();
        // Expects the segments tree, tree ID, document, document ID, so the fourth segment is
        // returned. Any other layout throws.
        if (paths.size() >= 4 && PATH_DOCUMENT.equals(paths.get(2))) {
            return paths.get(3);
        }
        throw new IllegalArgumentException("Invalid URI: " + documentUri);
    }

    // This gets the tree ID from the uri for trees.
    private static String getTreeId(Uri treeUri) {
        final List<String> paths = treeUri.getPathSegments();
        // Uri decodes each segment, so a path of /tree/primary%3AMovies gives tree and
        // primary:Movies, and primary:Movies is returned.
        if (paths.size() >= 2 && PATH_TREE.equals(paths.get(0))) {
            return paths.get(1);
        }
        throw new IllegalArgumentException("Invalid URI: " + treeUri);
    }

    // This gets the id of the storage volume, and doesn't include the actual directory.
    public static String getStorageId(Uri uri) {
        // inside content://com.android.externalstorage.documents/tree/xxx:yyy/document/xxxx:yyy   ...it gets the first xxx:yyy
        String id = getTreeId(uri);
        // For primary:Movies this gives primary, the volume name passed on to getVolumePath.
        String[] split = id.split(":");
        if (split.length > 0) {
            return split[0];
        }
        return null;
    }

    /**
     * Finds a volume's mount path by calling StorageManager.getVolumeList and the StorageVolume
     * getters through reflection. The name primary matches the primary volume, and any other name
     * is compared with each volume's UUID. Returns null when nothing matches or a reflective call
     * throws.
     */
    public static String getVolumePath(StorageManager sm, String volumeName) {
        try {
            Class<?> storageVolumeClazz = Class.forName("android.os.storage.StorageVolume");
            Method getVolumeList = sm.getClass().getMethod("getVolumeList");
            Method getUuid = storageVolumeClazz.getMethod("getUuid");
            Method getPath = storageVolumeClazz.getMethod("getPath");
            Method isPrimary = storageVolumeClazz.getMethod("isPrimary");
            Object result = getVolumeList.invoke(sm);

            final int length = Array.getLength(result);
            for (int i = 0; i < length; i++) {
                Object storageVolumeElement = Array.get(result, i);
                String uuid = (String) getUuid.invoke(storageVolumeElement);
                Boolean primary = (Boolean) isPrimary.invoke(storageVolumeElement);

                // primary volume?
                if (primary && PRIMARY_VOLUME_NAME.equals(volumeName)) {
                    return (String) getPath.invoke(storageVolumeElement);
                }

                // other volumes?
                if (uuid != null) {
                    if (uuid.equals(volumeName)) {
                        return (String) getPath.invoke(storageVolumeElement);
                    }
                }
            }

            // not found.
            return null;
        } catch (Exception ex) {
            return null;
        }
    }

    /**
     * Takes the second colon-separated part of the ID. For primary:Movies/Torrents this is
     * Movies/Torrents. For primary:, split drops the trailing empty string and leaves one element,
     * so File.separator, the volume root, is returned.
     */
    private static String getVolumeRelativePath(Uri treeUri, boolean isTree) {
        final String fullPath = isTree ? getTreeId(treeUri) : getDocumentId(treeUri);
        final String[] split = fullPath.split(":");
        if (split.length >= 2) {
            String path = split[1];
            if (path != null) {
                return path;
            }
            return File.separator;
        }
        return File.separator;
    }

    private static final String PRIMARY_VOLUME_NAME = "primary";
    private static final String PATH_TREE = "tree";
    private static final String PATH_DOCUMENT = "document";

    //get actual path from tree uri
    public static String getPathFromUri(Context ctx, Uri treeUri) {
        return resolveUriPath(ctx, treeUri, true);
    }

    /**
     * Joins the volume's mount path to the path inside it, first dropping one trailing separator
     * from each. Example: /storage/emulated/0/ with Movies/ gives /storage/emulated/0/Movies. A
     * relative path of / trims to empty and yields the volume path alone. An unknown volume
     * returns File.separator rather than null.
     */
    private static String resolveUriPath(Context ctx, Uri uri, boolean isTree) {
        if (uri == null) {
            return null;
        }

        StorageManager sm = (StorageManager) ctx.getSystemService(STORAGE_SERVICE);
        String fullPath;

        String volPath = getVolumePath(sm, getStorageId(uri));
        if (volPath == null) {
            return File.separator;
        }
        if (volPath.endsWith(File.separator)) {
            volPath = volPath.substring(0, volPath.length() - 1);
        }

        String relPath = getVolumeRelativePath(uri, isTree);
        if (relPath.endsWith(File.separator)) {
            relPath = relPath.substring(0, relPath.length() - 1);
        }

        if (relPath.length() > 0) {
            if (relPath.startsWith(File.separator)) {
                fullPath = volPath + relPath;
            } else {
                fullPath = volPath + File.separator + relPath;
            }
        } else {
            fullPath = volPath;
        }
        return fullPath;
    }
}
