/*
 * Stand-in for the payment SDK's com.midtrans.sdk.corekit.core.LocalDataHandler: data the SDK
 * keeps for its payment flows (e.g. "user_details"). Plain: kept in memory for the process.
 */
package com.midtrans.sdk.corekit.core;

import java.util.HashMap;
import java.util.Map;

public final class LocalDataHandler {

    private static final Map<String, Object> objects = new HashMap<>();

    private LocalDataHandler() {
    }

    public static synchronized void saveObject(String key, Object object) {
        objects.put(key, object);
    }
}
