package com.galberia.streamtorrentvideos.TorrentListModule;

/**
 * Removes one row on the main thread, and its item from the full list kept while searching.
 * `position` is only valid because the positions are removed highest first.
 */
class RemoveItemRunnable implements Runnable {
    final DeleteRunnable runnable;
    final int position;

    RemoveItemRunnable(DeleteRunnable deleteRunnable, int i) {
        runnable = deleteRunnable;
        position = i;
    }

    @Override
    public void run() {
        runnable.listener.owner.allTorrents.remove(runnable.listener.owner.torrents.remove(position));
        runnable.listener.owner.adapter.notifyItemRemoved(position);
    }
}
