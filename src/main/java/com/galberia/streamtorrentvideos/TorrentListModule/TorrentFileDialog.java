package com.galberia.streamtorrentvideos.TorrentListModule;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Point;
import android.net.Uri;
import android.os.Bundle;
import android.view.Display;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ListView;

import com.galberia.streamtorrentvideos.MainActivity;
import com.galberia.streamtorrentvideos.NoopHelper;
import com.galberia.streamtorrentvideos.R;

import java.util.ArrayList;

public class TorrentFileDialog extends Dialog {
    private Activity activity;
    ArrayList<TorrentFile> files;
    /**
     * Static, so one value is shared by every instance. It holds the 0-based position, so tapping
     * "3) film.mkv" stores 2.
     */
    public static int selectedIndex;

    private String filePath;
    public TorrentFileDialog(Activity context,ArrayList<TorrentFile> torrentFiles,String filePath) {
        super(context);
        activity=context;
        files=torrentFiles;
        this.filePath=filePath;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getWindow() != null) {
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD
                    | WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED
                    | WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON
                    | WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON
                    | WindowManager.LayoutParams.FLAG_ALLOW_LOCK_WHILE_SCREEN_ON);

        }
        if (!SdkVersionChecker.isAtLeastLollipop()) {
            getWindow().setBackgroundDrawableResource(R.color.whiteC);
            WindowManager.LayoutParams params = new WindowManager.LayoutParams();
            params.copyFrom(getWindow().getAttributes());
            params.width = getScreenWidth(activity)-FileUtils.dpToPx(activity,40);
            params.height = WindowManager.LayoutParams.WRAP_CONTENT;
            params.gravity= Gravity.CENTER;
            getWindow().setAttributes(params);
        }
        setContentView(R.layout.select_torrent_file_dialog);
        findViewById(R.id.btn_cancel).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Cancel closes only the dialog; the host activity stays open.
                TorrentFileDialog.this.cancel();
            }
        });

        ListView listView=(ListView) findViewById(R.id.list_view);
        listView.setAdapter(new TorrentFileAdapter(activity,files));
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {

                Intent intent=new Intent(activity,MainActivity.class);
                // CLEAR_TASK with NEW_TASK clears the activities already in the task, so
                // MainActivity starts on its own.
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK|Intent.FLAG_ACTIVITY_NEW_TASK);
                intent.setAction(Intent.ACTION_VIEW);
                intent.setData(Uri.parse("file://"+filePath));
                activity.startActivity(intent);
                // Set on the main thread before this handler returns, so it is already stored when
                // the new activity's lifecycle callbacks run.
                selectedIndex=i;
                TorrentFileDialog.this.dismiss();
                activity.finish();
                NoopHelper.onStreamStarted();

                if(TorrentFileDialog.this.getOwnerActivity()!=null)
                 TorrentFileDialog.this.getOwnerActivity().finish();

            }
        });
    }


    private static int getScreenWidth(Activity activity) {
        Display display = activity.getWindowManager().getDefaultDisplay();
        Point size = new Point();
        display.getSize(size);
        return size.x;
    }
}
