package io.fabric.sdk.android;

/**
 * Stand-in for Fabric's Kit (the Fabric SDK is not served here): the type of what Fabric.with takes.
 */
public abstract class Kit {
}
