/*
 * Lists the .torrent files stored in the app's external files folder. Each resume turns new files
 * into TorrentItem rows shown in a RecyclerView. Sorting is chosen from a popup and saved in
 * SortPreferences. Search filters the shown rows while a full copy waits in allTorrents. A tap
 * opens a file dialog, and a long press starts selection mode, whose action opens the delete
 * confirmation handled by DeleteConfirmListener, DeleteRunnable and deleteTorrent. New torrents
 * come from a link dialog or a file picker, and both pass a URI to AddTorrentDialogActivity.
 * Banner and interstitial ads are loaded alongside.
 */
package com.galberia.streamtorrentvideos.TorrentListModule;

import android.app.Activity;
import android.app.Dialog;
import android.content.ClipboardManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.StrictMode;
import android.preference.PreferenceManager;
import android.support.graphics.drawable.VectorDrawableCompat;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.provider.DocumentFile;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.view.ActionMode;
import android.support.v7.widget.DividerItemDecoration;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.PopupMenu;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.facebook.ads.AdSettings;
import com.facebook.ads.InterstitialAd;
import com.frostwire.jlibtorrent.FileStorage;
import com.frostwire.jlibtorrent.TorrentInfo;
import com.galberia.streamtorrentvideos.AppPreferences;
import com.galberia.streamtorrentvideos.FilePickerActivity;
import com.galberia.streamtorrentvideos.NoopHelper;
import com.galberia.streamtorrentvideos.R;
import com.galberia.streamtorrentvideos.storage.StorageHelper;
import com.github.clans.fab.FloatingActionButton;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.miguelcatalan.materialsearchview.MaterialSearchView;
import com.nononsenseapps.filepicker.Utils;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

public class TorrentInfoList extends AppCompatActivity implements TorrentListAdapter.OnTorrentClickListener {
    TorrentListAdapter adapter;
    /**
     * Rows currently shown; while searching it holds only the matches. After onResume creates it,
     * it is refilled in place and never reassigned.
     */
    ArrayList<TorrentItem> torrents;
    AdView adView;
    TextView sampleText;
    AddLinkDialog addLinkDialog;
    ActionMode actionMode;
    FloatingActionButton addLinkButton, addSdButton;
    /**
     * Set by the first back press and cleared 5 seconds later; a second press inside that window
     * exits.
     */
    Boolean exitPending = false;
    /**
     * Positions in torrents of the rows picked in selection mode, in tap order; DeleteRunnable
     * sorts them before deleting.
     */
    ArrayList<Integer> selectedPositions = new ArrayList<>();
    RecyclerView recyclerView;
    private Menu optionsMenu;
    /**
     * Read by the comparators at compare time; saved and loaded through the SortPreferences
     * descending accessors.
     */
    boolean sortAscending = true;
    ProgressDialogManager progressDialog;
    private boolean searching = false;
    /**
     * Copy of every item, taken when search opens; filtering reads from it, and closing search
     * restores torrents from it.
     */
    ArrayList<TorrentItem> allTorrents = new ArrayList<>();
    SortPreferences prefs;
    private InterstitialAd interstitialAd;





    /**
     * Maps the stored sort type to its popup item: 0 name, 1 size, 2 added date. Any other stored
     * value leaves itemId at the literal 2.
     */
    private int getSortMenuItemId() {
        int itemId = 2;
        switch (prefs.getSortType()) {
            case 0:
                itemId = R.id.sort_by_name;
                break;
            case 1:
                itemId = R.id.sort_by_size;
                break;
            case 2:
                itemId = R.id.sort_by_added_date;
                break;
        }
        return itemId;
    }


    /**
     * Current sort: 0 name, 1 size, 2 added date, as used by sortTorrents.
     */
    private int sortMode ;
    /**
     * Shows the sort popup anchored at sampleText, with the current type checked. If a choice
     * keeps the same type, sortAscending flips. Both values are then saved, the toolbar icon is
     * swapped and the shown rows are re-sorted. For example, with size active, picking size again
     * reverses the order, while picking name switches to name in the current direction.
     */
    private void showSortMenu() {
        // Captured before the popup opens, so the click handler can tell whether the same type was
        // picked again.
        int previousSortMode = sortMode;
        PopupMenu popup = new PopupMenu(this, sampleText);
        popup.getMenuInflater().inflate(R.menu.popup_menu, popup.getMenu());
        // A failure to find or check the item is only logged, so the popup still opens.
        try {
            popup.getMenu().findItem(getSortMenuItemId()).setChecked(true);
        } catch (Exception e) {
            e.printStackTrace();
        }
        popup.show();
        popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
            public boolean onMenuItemClick(MenuItem item) {
                switch (item.getItemId()) {
                    case R.id.sort_by_name:
                        sortMode = 0;
                        break;
                    case R.id.sort_by_added_date:
                        sortMode = 2;
                        break;
                    case R.id.sort_by_size:
                        sortMode = 1;
                        break;
                }
                // Choosing the current sort mode again flips the order
                if (previousSortMode == sortMode) {
                    sortAscending = !sortAscending;
                }
                // Saving sortAscending through setDescending matches onResume, which loads
                // sortAscending from isDescending.
                prefs.setDescending(sortAscending);
                prefs.setSortType(sortMode);
                // The icon follows the direction: ic_desending while sortAscending is true,
                // is_iscending otherwise.
                if (sortAscending) {
                    VectorDrawableCompat drawble = VectorDrawableCompat.create(getResources(), R.drawable.ic_desending, getTheme());
                    optionsMenu.findItem(R.id.id_sort).setIcon(drawble);
                } else {
                    VectorDrawableCompat drawble = VectorDrawableCompat.create(getResources(), R.drawable.is_iscending, getTheme());
                    optionsMenu.findItem(R.id.id_sort).setIcon(drawble);
                }
                sortTorrents();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }

                return false;
            }
        });

    }


    /**
     * Sorts torrents in place, so while searching only the filtered rows are ordered. An unknown
     * sortMode leaves the order unchanged.
     */
    private void sortTorrents() {
        switch (sortMode) {
            case 0:
                Collections.sort(torrents, new NameComparator());
                break;
            case 1:
                Collections.sort(torrents, new SizeComparator());
                break;
            case 2:
                Collections.sort(torrents, new AddedDateComparator());
                break;
        }
    }

    /**
     * Creates the ad object only once, so repeated calls reuse the same instance. After that, loadAd
     * is called whenever isAdLoaded returns false.
     */
    void loadInterstitialAd() {
        if (interstitialAd == null) {
            interstitialAd = new InterstitialAd(this, "YOUR_PLACEMENT_ID");
            AdSettings.addTestDevice("YOUR_TEST_DEVICE_HASH");
        }

        if (!interstitialAd.isAdLoaded()) {
            interstitialAd.loadAd();
        }
    }

    /**
     * Releases the interstitial if one was made; called before exiting from the back button.
     */
    void destroyInterstitialAd() {
        if (interstitialAd != null) {
            interstitialAd.destroy();
        }
    }

    /**
     * Builds a delete confirmation that cannot be cancelled, with a checkbox for also removing the
     * downloaded data. Only Yes starts deletion, through DeleteConfirmListener, which later reads
     * the checkbox.
     */
    public void showDeleteDialog() {
        View view = View.inflate(this, R.layout.checkbox,null);
        final CheckBox cbox = (CheckBox) view.findViewById(R.id.checkbox);
        cbox.setText(getString(R.string.delete_items_too));
        cbox.setOnCheckedChangeListener(new CheckBox.OnCheckedChangeListener() {
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
            }
        });
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(getString(R.string.delete_title));
        builder.setMessage(getString(R.string.delete_download));
        builder.setView(view);
        builder.setCancelable(false);
        builder.setPositiveButton(getString(R.string.btn_yes), new DeleteConfirmListener(this, cbox));
        builder.setNegativeButton(getString(R.string.btn_no), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                dialog.cancel();
            }
        });
        builder.show();
    }

    /**
     * Shared by both floating buttons and dispatched on the view id.
     */
    private View.OnClickListener onAddClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            Intent i;
            switch (v.getId()) {
                case R.id.add_link:
                    // A new dialog is made on each click and kept in addLinkDialog.
                    addLinkDialog = new AddLinkDialog(TorrentInfoList.this);
                    addLinkDialog.show();
                    break;

                case R.id.add_sd:


                    i = new Intent(TorrentInfoList.this, FilePickerActivity.class);

                    // Sets up the picker for a single file, with no folder creation, starting at the
                    // external storage root.
                    i.putExtra(FilePickerActivity.EXTRA_ALLOW_MULTIPLE, false);
                    i.putExtra(FilePickerActivity.EXTRA_ALLOW_CREATE_DIR, false);
                    i.putExtra(FilePickerActivity.EXTRA_MODE, FilePickerActivity.MODE_FILE);

                    i.putExtra(FilePickerActivity.EXTRA_START_PATH, Environment.getExternalStorageDirectory().getPath());


                    // The result comes back to onActivityResult, which matches this request code.
                    startActivityForResult(i, filePickerRequestCode);
                    break;
            }
        }
    };
    /**
     * Read at click time, so declaring it after the listener above does not matter.
     */
    int filePickerRequestCode=505;

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == filePickerRequestCode && resultCode == RESULT_OK) {
            if (!data.getBooleanExtra(FilePickerActivity.EXTRA_ALLOW_MULTIPLE, false)) {
                Uri uri = data.getData();
                File file = Utils.getFileForUri(uri);
                Uri u = Uri.fromFile(file);
                openTorrentLink(u.toString());
            } else {
                ArrayList<String> paths = data.getStringArrayListExtra(FilePickerActivity.EXTRA_PATHS);

                // A missing path list adds nothing.
                if (paths != null) {
                    for (String s : paths) {
                        Uri u=Uri.parse(s);
                        File file = Utils.getFileForUri(u);
                        Uri uri = Uri.fromFile(file);
                        openTorrentLink(uri.toString());
                    }
                }
            }
        }
    }

    @Override
    public void onBackPressed() {
        // While searching, back only closes the search, and closing restores the full list.
        if (searching) {
            searchView.closeSearch();
        } else {
            if (!exitPending) {
                exitPending = true;
                Toast.makeText(this, "Press back button again to exit!", Toast.LENGTH_SHORT).show();
                Handler handler = new Handler();
                // Clears the flag after 5000 ms, so presses further apart each just show the
                // toast.
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        exitPending = false;
                    }
                }, 5000);
            } else {
                destroyInterstitialAd();
                finish();
            }
        }
    }

    /**
     * Wires the views, preferences, add buttons, progress dialog and search listeners, and starts
     * ad loading; the list itself is filled in onResume.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_torrent_info_list);

        adView = (AdView) findViewById(R.id.adView);

        // Lifts StrictMode thread checks on API levels above Gingerbread, so disk and network work
        // on the main thread is not flagged.
        if (android.os.Build.VERSION.SDK_INT > android.os.Build.VERSION_CODES.GINGERBREAD) {
            StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
            StrictMode.setThreadPolicy(policy);
        }
        prefs=new SortPreferences(getApplicationContext());
        sampleText = (TextView) findViewById(R.id.tv_sample);
        searchView = (MaterialSearchView) findViewById(R.id.search_view);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        toolbar.setTitle(getString(R.string.torrent_list));
        addLinkButton = (FloatingActionButton) findViewById(R.id.add_link);
        addSdButton = (FloatingActionButton) findViewById(R.id.add_sd);
        addLinkButton.setOnClickListener(onAddClickListener);
        addSdButton.setOnClickListener(onAddClickListener);

        // Used by DeleteConfirmListener and DeleteRunnable to show deletion progress.
        progressDialog = new ProgressDialogManager(this);
        recyclerView = (RecyclerView) findViewById(R.id.recyclerView);

        // Without an item animator, removals and changes redraw with no animation.
        recyclerView.setItemAnimator(null);
        LinearLayoutManager layoutManager = new LinearLayoutManager(this);
        layoutManager.setOrientation(LinearLayoutManager.VERTICAL);
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.addItemDecoration(new DividerItemDecoration(this, DividerItemDecoration.VERTICAL));

        // Opening search copies the full list into allTorrents. Closing copies it back into
        // torrents, sorts it and refreshes the view.
        searchView.setOnSearchViewListener(new MaterialSearchView.SearchViewListener() {
            @Override
            public void onSearchViewShown() {
                searching = true;
                allTorrents.clear();
                allTorrents.addAll(torrents);
                Log.i("search_)", "open");
            }

            @Override
            public void onSearchViewClosed() {
                searching = false;
                torrents.clear();
                torrents.addAll(allTorrents);
                sortTorrents();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
                Log.i("search_)", "close");
            }
        });

        searchView.setOnQueryTextListener(new MaterialSearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String query) {
                return false;
            }

            // Text changes outside an open search are ignored. Otherwise torrents is refilled with
            // the allTorrents items whose title contains the text, ignoring case; for example,
            // "ab" keeps the title "The Abyss". Matches keep the order allTorrents had when search
            // opened.
            @Override
            public boolean onQueryTextChange(String newText) {
                Log.i("search_)", "change");
                Log.i("vallls", "" + searching);
                if (!searching) {
                    return false;
                }
                searching = true;
                ArrayList<TorrentItem> filteredValues = new ArrayList<>();

                for (TorrentItem torrent : allTorrents) {
                    if (torrent.getTitle().toLowerCase().contains(newText.toLowerCase())) {
                        filteredValues.add(torrent);
                    }
                }
                Log.i("xxxtset", filteredValues.size() + " ss");
                Log.i("size_is", "" + filteredValues.size());
                // Refilled in place, so torrents stays the same list object given to the adapter
                // in onResume.
                torrents.clear();
                torrents.addAll(filteredValues);

                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }


                return false;
            }
        });

        // Loads the banner ad; the interstitial is created and loaded just below.
        AdRequest adRequest = new AdRequest.Builder().build();
        adView.loadAd(adRequest);

        loadInterstitialAd();

    }

    /**
     * Set in onCreate and looked up again in onCreateOptionsMenu.
     */
    private MaterialSearchView searchView;

    /**
     * Keeps the menu so showSortMenu can change the sort icon, and attaches the search view to the
     * search action item.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.torrent_main_options, menu);
        optionsMenu = menu;

        searchView = (MaterialSearchView) findViewById(R.id.search_view);
        MenuItem item = menu.findItem(R.id.action_search);

        searchView.setMenuItem(item);
        return true;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        NoopHelper.initialize();
        if (interstitialAd != null) {
            interstitialAd.destroy();
        }
    }

    /**
     * Sort opens the popup and settings starts AppPreferences; the superclass result is always
     * returned.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        switch (id) {
            case R.id.id_sort:
                showSortMenu();
                break;
            case R.id.settings:
                startActivity(new Intent(this, AppPreferences.class));
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Scans the app's external files folder for stored .torrent files not yet listed. Each one is
     * decoded into a TorrentItem with its file list and added. The sort settings are then
     * reloaded, the list re-sorted and the view refreshed. This runs on every resume, so files
     * stored while away appear on return, and isAlreadyAdded stops earlier items from being added
     * twice.
     */
    @Override
    protected void onResume() {
        super.onResume();
        NoopHelper.initialize(this);
        // Asks for storage write permission when it is missing; the scan below runs without
        // waiting for the answer.
        if (ContextCompat.checkSelfPermission(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED)
            ActivityCompat.requestPermissions(this, new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE}, 0);
        // Created only on the first resume; later resumes add to the same list.
        if (torrents == null)
            torrents = new ArrayList<>();
        String downloadPath = FileUtils.getExternalFilesDirPath(this);
        File torrentFiles = new File(downloadPath);
        ArrayList<TorrentItem> pendingTorrents = new ArrayList<>();
        if (torrentFiles.exists()) {

            for (File file : torrentFiles.listFiles()) {
                if (isAlreadyAdded(file.getName())) continue;
                try {


                    // Stored torrent files are named <hash>__<number>.torrent
                    if (file.getName().contains("__")) {
                        String[] args = file.getName().split("__");
                        // For example, "abc__1234.torrent" gives hash "abc" and added millis 1234.
                        // A non-numeric part after "__" throws, and the catch skips that file.
                        Long addedMillis = Long.parseLong(args[1].replace(".torrent", ""));

                        // readTorrentInfo returns null for an empty or undecodable file. The next
                        // call on it then throws, and the catch skips that file.
                        TorrentInfo torrentInfo = readTorrentInfo(file);
                        TorrentItem item = new TorrentItem();
                        item.setFilesCount(torrentInfo.numFiles());
                        item.setSize(torrentInfo.totalSize());
                        item.setTitle(torrentInfo.name());
                        item.setDate(addedMillis);
                        item.setHash(args[0]);
                        item.setPath(file.getAbsolutePath());
                        item.setName(file.getName());

                        ArrayList<TorrentFile> files = new ArrayList<>();

                        FileStorage fs = torrentInfo.files();
                        int numFiles = fs.numFiles();


                        // Labels are numbered from 1, so file 0 named a.mp4 gets the label "1)
                        // a.mp4".
                        for (int j = 0; j < numFiles; j++) {

                            String path = fs.fileName(j);
                            String label = (j + 1) + ") " + path;
                            long fileSize = fs.fileSize(j);
                            files.add(new TorrentFile(label, fileSize));
                        }

                        item.files = files;
                        pendingTorrents.add(item);
                    }

                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            // New items are appended and then the whole list is re-sorted. Earlier and new items
            // therefore end up in one ordering. While searching they go to the full list, and
            // show when search closes.
            (searching ? allTorrents : torrents).addAll(pendingTorrents);

            Log.d("resume", "onResume: " + torrents.size());

            // Paired with showSortMenu, which saves sortAscending through setDescending.
            sortMode = prefs.getSortType();
            sortAscending = prefs.isDescending();
            sortTorrents();
            // The adapter over torrents is created once; later resumes only refresh it.
            if (recyclerView.getAdapter() == null) {
                adapter = new TorrentListAdapter(this, this, torrents);
                recyclerView.setAdapter(adapter);
            }
            adapter.notifyDataSetChanged();
        }

    }

    /**
     * Case-insensitive match on the stored file name, in the full list while searching. Returns
     * false while torrents is still null.
     */
    private boolean isAlreadyAdded(String name) {
        if (torrents == null) return false;
        boolean check = false;
        for (TorrentItem item : searching ? allTorrents : torrents) {
            if (item.getName().equalsIgnoreCase(name)) {
                check = true;
                break;
            }
        }
        return check;
    }

    /**
     * Flips one row's selected flag and its entry in selectedPositions, starting selection mode on
     * the first call. It then titles the mode as selected/total, such as "2/10", and redraws that
     * row.
     */
    private void toggleSelection(int position) {
        if (actionMode == null)
            actionMode = startSupportActionMode(new SelectionActionModeCallback());
        TorrentItem torrent = torrents.get(position);
        if (torrent.isSelected()) {
            torrent.setSelected(false);
            // The Object cast removes the value rather than the element at that index; with list
            // [7] and position 7, remove by index would go out of range.
            selectedPositions.remove((Object) position);
        } else {
            torrent.setSelected(true);
            selectedPositions.add(position);
        }
        if (actionMode != null)
            actionMode.setTitle(selectedPositions.size() + "/" + torrents.size());
        adapter.notifyItemChanged(position);
    }

    /**
     * Each comparator reads sortAscending at call time and negates the TorrentItem comparison for
     * the other direction.
     */
    private class NameComparator implements Comparator<TorrentItem> {

        @Override
        public int compare(TorrentItem o1, TorrentItem o2) {
            if (sortAscending)
                return o1.compareByTitle(o2);
            else
                return o1.compareByTitle(o2) * -1;
        }
    }

    /**
     * Orders by compareBySize, using the same direction rule as NameComparator.
     */
    private class SizeComparator implements Comparator<TorrentItem> {

        @Override
        public int compare(TorrentItem o1, TorrentItem o2) {
            if (sortAscending)
                return o1.compareBySize(o2);
            else
                return o1.compareBySize(o2) * -1;
        }
    }

    /**
     * Orders by compareByDate, negated when sortAscending is false.
     */
    private class AddedDateComparator implements Comparator<TorrentItem> {

        @Override
        public int compare(TorrentItem o1, TorrentItem o2) {
            if (sortAscending)
                return o1.compareByDate(o2);
            else
                return o1.compareByDate(o2) * -1;
        }
    }
    /**
     * Outside selection mode, a tap opens TorrentFileDialog with the item's file list and .torrent
     * path; inside it, a tap toggles the row.
     */
    @Override
    public void onItemClick(int position) {
        if (actionMode == null) {
            TorrentFileDialog dialog = new TorrentFileDialog(this, torrents.get(position).files, torrents.get(position).getPath());
            dialog.setTitle("Stream Video File");
            dialog.show();
        } else toggleSelection(position);
    }

    /**
     * Both branches toggle, so a long press always selects or deselects and starts selection mode
     * when needed.
     */
    @Override
    public void onItemLongClick(int position) {
        if (actionMode != null) {
            toggleSelection(position);
        } else toggleSelection(position);
    }

    /**
     * Reads the whole file into memory before decoding. Returns null when the file is empty or
     * reading or decoding fails.
     */
    private TorrentInfo readTorrentInfo(File file) {
        try {
            FileInputStream fileInputStream = new FileInputStream(file);
            byte[] rawBytes = readStreamBytes(fileInputStream);
            fileInputStream.close();
            if (rawBytes.length > 0) {
                return TorrentInfo.bdecode(rawBytes);
            }
        } catch (IOException | IllegalArgumentException e) {
            e.printStackTrace();
        }

        return null;
    }

    /**
     * Copies the stream in chunks of up to 1024 bytes until read returns -1; a 2500-byte file
     * might arrive as 1024, 1024 and 452. Closing the stream is left to the caller.
     */
    public static byte[] readStreamBytes(InputStream input) throws IOException {
        ByteArrayOutputStream output = new ByteArrayOutputStream();
        byte[] buffer = new byte[1024];

        int bytesRead;
        while ((bytesRead = input.read(buffer)) != -1) {
            output.write(buffer, 0, bytesRead);
        }

        return output.toByteArray();
    }

    /**
     * Deletes every file in the stored-torrent folder whose name contains the hash of the item at
     * position, so that index must still point at the intended item. With deleteDownload set, each
     * match is first decoded to find its payload under the download location and remove it. A
     * failure there is logged, and the .torrent file is deleted anyway.
     */
    void deleteTorrent(int position, boolean deleteDownload) {

        String downloadPath = FileUtils.getExternalFilesDirPath(this);
        File file = new File(downloadPath);
        File[] listFiles = file.listFiles();
        for (File f : listFiles) {
            if (f.getName().contains(torrents.get(position).getHash())) {
                if (deleteDownload) {
                    try {
                        FileInputStream fileInputStream = new FileInputStream(f);
                        byte[] rawBytes = readStreamBytes(fileInputStream);
                        fileInputStream.close();
                        if (rawBytes.length > 0) {
                            TorrentInfo torrentInfo = TorrentInfo.bdecode(rawBytes);
                            String baseLocation = PreferenceManager.getDefaultSharedPreferences(this).getString("download_location", Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS).getPath()).replaceFirst("file://", "");
                            String downloadLocation = baseLocation + "/" + torrentInfo.name();
                            File downloadFile = new File(downloadLocation);
                            // Deletes only a payload that resolves strictly inside the base
                            // folder; a torrent name such as "../x" resolves outside and is left
                            // alone.
                            if (isInsideFolder(new File(baseLocation + "/"), downloadFile)) {
                                deleteFile(downloadFile);
                            }
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                f.delete();

            }
        }
    }

    /**
     * Compares canonical paths, so ".." and links are resolved first. The separator suffix stops
     * "/data/dl2/f" from matching the base "/data/dl", and the base itself returns false.
     */
    private static boolean isInsideFolder(File base, File file) throws IOException {
        String basePath = base.getCanonicalPath();
        String filePath = file.getCanonicalPath();
        String prefix = basePath.endsWith(File.separator) ? basePath : basePath + File.separator;
        return !filePath.equals(basePath) && filePath.startsWith(prefix);
    }

    /**
     * Tries a plain delete first, then falls back to StorageHelper.resolveFile. Returns false when
     * that gives null or when its delete returns false.
     */
    public boolean deleteFile(File file) {
        if (file.delete()) return true;
        DocumentFile documentFile = StorageHelper.resolveFile(this, file);
        return !(documentFile == null || !documentFile.delete());
    }

    /**
     * In the selection-mode toolbar, every action item opens the delete dialog, and ending the
     * mode clears all selection state.
     */
    private class SelectionActionModeCallback implements ActionMode.Callback {

        @Override
        public boolean onCreateActionMode(ActionMode mode, Menu menu) {
            mode.getMenuInflater().inflate(R.menu.download_menu, menu);
            return true;
        }

        @Override
        public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
            return false;
        }

        @Override
        public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
            showDeleteDialog();
            return true;
        }

        /**
         * Runs whenever the mode ends, including through FinishActionModeRunnable after a delete.
         * Setting actionMode to null makes the next tap open files again.
         */
        @Override
        public void onDestroyActionMode(ActionMode mode) {
            for (TorrentItem item : torrents) {
                item.setSelected(false);
            }
            selectedPositions.clear();
            adapter.notifyDataSetChanged();
            actionMode = null;
        }
    }


     /**
      * Both the link dialog and the file picker hand their URI here, and AddTorrentDialogActivity
      * receives it as ACTION_VIEW data.
      */
     void openTorrentLink(String url) {
        Intent i = new Intent(this, AddTorrentDialogActivity.class);
        i.setAction(Intent.ACTION_VIEW);
        i.setData(Uri.parse(url));
        startActivity(i);
    }

    /**
     * Dialog for typing or pasting a link; OK passes the text to openTorrentLink unchanged.
     */
    class AddLinkDialog extends Dialog implements android.view.View.OnClickListener {
        public Button okButton;
        public Button cancelButton;
        public Button pasteButton;
        EditText linkField;

        public AddLinkDialog(Activity activity) {
            super(activity);
        }
        protected void onCreate(Bundle bundle){
            super.onCreate(bundle);
            requestWindowFeature(Window.FEATURE_NO_TITLE);
            setContentView(R.layout.dialog_link);
            okButton = (Button) findViewById(R.id.b_ok);
            cancelButton = (Button) findViewById(R.id.b_cancel);
            pasteButton = (Button) findViewById(R.id.b_paste);
            okButton.setOnClickListener(this);
            cancelButton.setOnClickListener(this);
            pasteButton.setOnClickListener(this);
            linkField = (EditText) findViewById(R.id.et_link);
            // Copies the current window attributes and widens the dialog to the full screen width.
            WindowManager.LayoutParams layoutParams = new WindowManager.LayoutParams();
            layoutParams.copyFrom(getWindow().getAttributes());
            layoutParams.width = WindowManager.LayoutParams.MATCH_PARENT;
            layoutParams.height = WindowManager.LayoutParams.WRAP_CONTENT;
            getWindow().setAttributes(layoutParams);

        }

        public void onClick(View view) {
            switch (view.getId()) {
                case R.id.b_cancel:
                    dismiss();
                    break;
                case R.id.b_ok:
                    openTorrentLink(linkField.getText().toString());
                    dismiss();
                    break;
                // Paste fills the field with the first clipboard item's text, and only when a
                // primary clip with at least one item exists.
                case R.id.b_paste:
                    ClipboardManager clipboardManager = (ClipboardManager) getSystemService(CLIPBOARD_SERVICE);
                    if (clipboardManager.hasPrimaryClip())
                        if (clipboardManager.getPrimaryClip().getItemCount() > 0)
                            linkField.setText(clipboardManager.getPrimaryClip().getItemAt(0).getText());
                    break;
            }
        }
    }
}
