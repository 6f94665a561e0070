// Stand-in for Fabric's kit base class: the crash reporting service can't be had here.
package io.fabric.sdk.android;

public abstract class Kit {
    protected abstract void onStart();
}
