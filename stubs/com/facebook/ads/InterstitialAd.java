// Stand-in for Facebook Audience Network's interstitial: ad services are not rebuilt here, and no
// ad ever fills.
package com.facebook.ads;

import android.content.Context;
import android.util.Log;

public class InterstitialAd {
    private final String placementId;

    public InterstitialAd(Context context, String placementId) {
        this.placementId = placementId;
    }

    public boolean isAdLoaded() {
        return false;
    }

    public void loadAd() {
        Log.i("InterstitialAd", "loadAd " + placementId + ": no fill");
    }

    public void destroy() {
        Log.i("InterstitialAd", "destroy " + placementId);
    }
}
