/*
 * Stand-in for the engagement SDK's com.moengage.core.MoEUtils.
 */
package com.moengage.core;

import android.os.Bundle;

import java.util.Map;

public final class MoEUtils {

    private MoEUtils() {
    }

    public static Bundle convertMapToBundle(Map<String, String> map) {
        Bundle bundle = new Bundle();
        for (Map.Entry<String, String> entry : map.entrySet()) {
            bundle.putString(entry.getKey(), entry.getValue());
        }
        return bundle;
    }
}
