/*
 * Shows a MultiItemProgressDialog and drives it from a background task. showProgress first queues
 * work on the UI thread that replaces any existing dialog and wires its cancel button, then queues
 * the onShown notification, then starts the task on a new thread. The task reports progress
 * through updateProgress, which hops back to the UI thread. The dialog reference is shared between
 * these UI-thread runnables and is set to null on cancel.
 */
package com.galberia.streamtorrentvideos.TorrentListModule;

import android.app.Activity;
import android.app.Dialog;
import android.util.Log;
import android.view.View;

import com.galberia.streamtorrentvideos.R;

/**
 * Progress dialog manager.
 *
 */

public class ProgressDialogManager {

    private final Activity activity;

    /**
     * Replaced on every showProgress and cleared by the cancel button; only touched from UI-thread
     * runnables.
     */
    public MultiItemProgressDialog progressDialog;

    private boolean cancelled;

    /**
     * Cleared at the start of each showProgress; both callbacks fire only while it is non-null.
     */
    private Callback listener;

    public ProgressDialogManager(Activity activity) {
        this.activity = activity;
    }

    public void showProgress(final int total, Runnable runnable) {
        listener = null;
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Cancelling the old dialog first keeps at most one progress dialog on screen.
                Dialog previousDialog = progressDialog;
                if (previousDialog != null) {
                    previousDialog.cancel();
                }

                progressDialog = new MultiItemProgressDialog(activity);
                progressDialog.setTotal(total);
                progressDialog.show();
                // Resets the display to zero after show.
                progressDialog.updateProgress(0);

                progressDialog.findViewById(R.id.button).setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        // Dropping the reference makes later updateProgress calls no-ops instead
                        // of drawing on a dismissed dialog.
                        progressDialog.cancel();
                        progressDialog = null;
                        cancelled = true;
                        if (listener != null) {
                            listener.onCancel();
                        }
                    }
                });
            }

        });

        // Queued after the dialog-building runnable on the same UI thread, so onShown runs only
        // once the dialog exists.
        this.activity.runOnUiThread(new Runnable() {

            @Override
            public void run() {
                if (listener != null) {
                    listener.onShown();
                }
            }

        });

        // The task runs off the UI thread; a null runnable just shows the dialog.
        if (runnable != null) {
            Thread t = new Thread(runnable);
            t.start();
        }
    }

    public void updateProgress(final int progress) {
        Log.i("wfg_n",""+progress);
        // Callable from the worker thread: the value is captured and applied on the UI thread, and
        // the null check skips updates after cancel or before any showProgress.
        activity.runOnUiThread(new Runnable() {

            @Override
            public void run() {
                if (progressDialog != null) {
                    progressDialog.updateProgress(progress);
                    Log.i("wfg_nnn",""+progress);
                }
            }
        });
    }

    /**
     * onCancel is raised by the dialog's button, onShown after the dialog is built.
     */
    public interface Callback {

        void onCancel();

        void onShown();
    }
}
