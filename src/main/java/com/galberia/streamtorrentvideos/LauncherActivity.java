/*
 * Routes the user on each resume: it opens MainActivity when TorrentService.running is set and the
 * TorrentInfoList screen otherwise. Its other lifecycle methods only log.
 */
package com.galberia.streamtorrentvideos;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import com.galberia.streamtorrentvideos.TorrentListModule.TorrentInfoList;

public class LauncherActivity extends android.support.v7.app.AppCompatActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.d(""+getClass().getSimpleName(), "onCreate");
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        Log.d(""+getClass().getSimpleName(), "onNewIntent");
    }

    @Override
    protected void onResume() {
        super.onResume();
        Log.d(""+getClass().getSimpleName(), "onResume");
        // Because this check runs in onResume, every return to this activity routes again using
        // the current value of the flag.
        if(TorrentService.running) {
            Intent streamActivity = new Intent(this, MainActivity.class);
            startActivity(streamActivity);
        } else {
            startActivity(new Intent(this, TorrentInfoList.class));
        }
    }
}
