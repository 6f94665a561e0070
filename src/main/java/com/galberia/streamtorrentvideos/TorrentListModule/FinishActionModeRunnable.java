/*
 * Ends the owner's selection mode if one is open; ending it fires onDestroyActionMode, which
 * clears the selection flags and positions.
 */
package com.galberia.streamtorrentvideos.TorrentListModule;

class FinishActionModeRunnable implements Runnable {
    final DeleteRunnable runnable;

    FinishActionModeRunnable(DeleteRunnable deleteRunnable) {
        runnable = deleteRunnable;
    }

    @Override
    public void run() {
        if (runnable.listener.owner.actionMode != null)
            runnable.listener.owner.actionMode.finish();
    }
}
