/*
 * Runs when Yes is pressed in the delete confirmation. It closes the dialog and passes a
 * DeleteRunnable to the owner's progress dialog, sized by the count of selected rows. It keeps the
 * checkbox so the runnable can read it.
 */
package com.galberia.streamtorrentvideos.TorrentListModule;

import android.content.DialogInterface;
import android.widget.CheckBox;

class DeleteConfirmListener implements DialogInterface.OnClickListener {
    final TorrentInfoList owner;
    final CheckBox deleteFilesBox;

    DeleteConfirmListener(TorrentInfoList torrentInfoList, CheckBox cbox) {
        owner = torrentInfoList;
        deleteFilesBox = cbox;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        dialog.cancel();
        final Runnable runnable = new DeleteRunnable(this);
        owner.progressDialog.showProgress(owner.selectedPositions.size(), runnable);
    }
}
