// Stand-in for Google Mobile Ads' banner: ad services are not rebuilt here, and no ad ever fills.
package com.google.android.gms.ads;

import android.content.Context;
import android.util.AttributeSet;
import android.util.Log;
import android.widget.FrameLayout;

/**
 * An empty banner: loadAd only logs that the request got no ad.
 */
public class AdView extends FrameLayout {
    public AdView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void loadAd(AdRequest request) {
        Log.i("AdView", "loadAd: no fill");
    }
}
