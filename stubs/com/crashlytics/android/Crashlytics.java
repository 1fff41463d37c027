/*
 * Stand-in for com.crashlytics.android.Crashlytics, the crash-reporting kit given to
 * Fabric.with. Plain: no crash is collected or sent.
 */
package com.crashlytics.android;

import io.fabric.sdk.android.Kit;

public class Crashlytics extends Kit {

    public Crashlytics() {
    }
}
