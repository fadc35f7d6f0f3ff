package io.fabric.sdk.android;

/** Stand-in for Kit of the Fabric SDK (io.fabric.sdk.android), which no registry serves: a part Fabric.with starts. */
public abstract class Kit {
    protected void onStart() {
    }
}
