/*
 * Stand-in for the engagement SDK's internal com.moengage.core.ApiManager: the calls to the SDK's
 * server. There is no server here, so nothing is sent and every call answers that it failed.
 */
package com.moengage.core;

import android.content.Context;

import org.json.JSONObject;

public final class ApiManager {

    private ApiManager() {
    }

    /**
     * @return false: there is no server to register the device with
     */
    public static boolean sendDeviceAdd(Context context, JSONObject data) {
        Logger.logVerbose("ApiManager sendDeviceAdd(): no server, not sent: " + data);
        return false;
    }
}
