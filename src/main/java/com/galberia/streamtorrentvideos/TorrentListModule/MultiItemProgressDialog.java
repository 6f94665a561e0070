/*
 * Non-cancelable dialog with a donut ring and a "done/total" counter for a batch of items. Call
 * setTotal before show, because onCreate writes "0/total" from it. Call updateProgress only after
 * onCreate, which looks up the views it uses. Reaching the total turns the ring green, shows the
 * complete message and relabels the button OK. The window flags let it appear over the lock screen
 * and keep the screen on. Before Lollipop the window is sized to the screen width minus 40 dp.
 */
package com.galberia.streamtorrentvideos.TorrentListModule;

import android.app.Activity;
import android.app.Dialog;
import android.graphics.Point;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.util.Log;
import android.view.Display;
import android.view.Gravity;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.TextView;

import com.galberia.streamtorrentvideos.R;
import com.github.lzyzsd.circleprogress.DonutProgress;

public class MultiItemProgressDialog extends Dialog {
    private TextView messageText,countText;
    private Button closeButton;
    private DonutProgress donutProgress;
    /**
     * Divisor for the percentage and the denominator in the counter text.
     */
    private int total;
    /**
     * Applied in onCreate only when non-null; otherwise the layout's own text stays.
     */
    private String message = null;
    private Activity activity;

    public MultiItemProgressDialog(Activity context) {
        super(context);
        activity=context;

    }

    public void updateProgress(int progress) {
        // Negative values are ignored.
        if (progress < 0) return;

        countText.setText(progress + "/" + total);
        // Completion styling runs before the percentage below, which also yields 100 at this
        // point.
        if (progress == total) {

            donutProgress.setProgress(100);
            donutProgress.setTextColor(ContextCompat.getColor(activity, R.color.green));
            donutProgress.setFinishedStrokeColor(ContextCompat.getColor(activity, R.color.green));
            messageText.setText(activity.getString(R.string.complete));

            // Null check before relabeling the close button.
            if(closeButton!=null){
                closeButton.setText(activity.getString(R.string.txt_ok));
            }

        }
        // Float division, truncated on display: 3 of 8 gives 37.5, shown as 37.
        float prcntProgress = progress / (float) total * 100f;
        if (donutProgress != null) {
            donutProgress.setProgress((int) prcntProgress);
            Log.i("prcnt", prcntProgress + "" + total);
        }
    }
    public void setTotal(int total) {
        this.total = total;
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
        // Before Lollipop the window gets a white background and a centered width of screen pixels
        // minus 40 dp converted to pixels.
        if (!SdkVersionChecker.isAtLeastLollipop()) {
            getWindow().setBackgroundDrawableResource(R.color.whiteC);
            WindowManager.LayoutParams params = new WindowManager.LayoutParams();
            params.copyFrom(getWindow().getAttributes());
            params.width = getScreenWidth(activity)-FileUtils.dpToPx(activity,40);
            params.height = WindowManager.LayoutParams.WRAP_CONTENT;
            params.gravity=Gravity.CENTER;
            getWindow().setAttributes(params);
        }
        setContentView(R.layout.progress_multi_items);
        messageText = (TextView) findViewById(R.id.textView2);
        if (message != null) {
            messageText.setText(message);
        }
        countText=(TextView) findViewById(R.id.textView3);
        closeButton=(Button) findViewById(R.id.button);


        countText.setText("0/" + total);
        // Back presses and outside taps cannot close it.
        this.setCancelable(false);
        donutProgress = (DonutProgress) findViewById(R.id.donut_progress);
        donutProgress.setProgress(0);

    }

    /**
     * Full display width in pixels from the activity's default display.
     */
    private static int getScreenWidth(Activity activity) {
        Display display = activity.getWindowManager().getDefaultDisplay();
        Point size = new Point();
        display.getSize(size);
        return size.x;
    }
}
