/*
 * Stand-in for the engagement SDK's com.moengage.pushbase.push.MoEngageNotificationUtils.
 */
package com.moengage.pushbase.push;

import java.util.Map;

public final class MoEngageNotificationUtils {

    private MoEngageNotificationUtils() {
    }

    /**
     * A push sent by the engagement platform names it in its "push_from" field.
     */
    public static boolean isFromMoEngagePlatform(Map<String, String> payload) {
        return payload != null && "moengage".equals(payload.get("push_from"));
    }
}
