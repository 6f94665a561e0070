// Stand-in for Fabric, the crash reporting service's starter: the service can't be had here.
package io.fabric.sdk.android;

import android.content.Context;

/**
 * Starts the kits it is given; nothing is sent anywhere.
 */
public class Fabric {
    public static Fabric with(Context context, Kit... kits) {
        for (Kit kit : kits) {
            kit.onStart();
        }
        return new Fabric();
    }
}
