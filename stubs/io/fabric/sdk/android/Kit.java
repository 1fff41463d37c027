/*
 * Stand-in for io.fabric.sdk.android.Kit: a part of the crash-reporting kit that Fabric.with
 * starts (here only Crashlytics).
 */
package io.fabric.sdk.android;

public abstract class Kit {
}
