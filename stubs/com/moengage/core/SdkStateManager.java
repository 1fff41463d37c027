/*
 * Stand-in for the engagement SDK's internal com.moengage.core.SdkStateManager: keeps whether
 * the device has been added in this process.
 */
package com.moengage.core;

import android.content.Context;

public class SdkStateManager {

    private static SdkStateManager instance;

    private boolean deviceAdded;

    private SdkStateManager() {
    }

    public static synchronized SdkStateManager getInstance(Context context) {
        if (instance == null) {
            instance = new SdkStateManager();
        }
        return instance;
    }

    public synchronized void onDeviceAdded() {
        deviceAdded = true;
        Logger.logVerbose("SdkStateManager onDeviceAdded()");
    }
}
