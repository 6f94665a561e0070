/*
 * Deletes every selected torrent, highest position first, and reports progress after each one.
 * Each row removal is posted to the main looper. After the loop, the action mode is finished on
 * the UI thread, and that callback clears the selection.
 */
package com.galberia.streamtorrentvideos.TorrentListModule;

import android.os.Handler;

import java.util.Collections;

class DeleteRunnable implements Runnable {
    final DeleteConfirmListener listener;

    DeleteRunnable(DeleteConfirmListener deleteConfirmListener) {
        listener = deleteConfirmListener;
    }

    @Override
    public void run() {
        final boolean deleteFiles = listener.deleteFilesBox.isChecked();
        // Highest positions first so earlier removals do not shift later ones
        Collections.sort(listener.owner.selectedPositions);
        Collections.reverse(listener.owner.selectedPositions);
        int count = 0;
        for (final int position : listener.owner.selectedPositions) {
            listener.owner.deleteTorrent(position, listener.deleteFilesBox.isChecked());
            Handler handler = new Handler(listener.owner.getMainLooper());
            count++;
            listener.owner.progressDialog.updateProgress(count);
            // Posted rather than run here, so torrents, allTorrents and the adapter change on the
            // main thread.
            handler.post(new RemoveItemRunnable(this, position));
        }
        listener.owner.runOnUiThread(new FinishActionModeRunnable(this));
    }
}
