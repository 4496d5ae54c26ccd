package io.fabric.sdk.android;

/**
 * Stand-in for the crash-reporting SDK (Fabric), which is not served: a component that
 * Fabric.with() registers.
 */
public abstract class Kit {
}
