package com.crashlytics.android;

import io.fabric.sdk.android.Kit;

/**
 * Stand-in for Crashlytics (not served here): a kit for Fabric.with that collects and sends nothing.
 */
public class Crashlytics extends Kit {
}
