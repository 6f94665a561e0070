// Stand-in for Facebook Audience Network's settings: ad services are not rebuilt here.
package com.facebook.ads;

import android.util.Log;

public class AdSettings {
    public static void addTestDevice(String deviceHash) {
        Log.i("AdSettings", "addTestDevice: " + deviceHash);
    }
}
