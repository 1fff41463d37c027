/*
 * Stand-in for the live-chat SDK's com.zopim.android.sdk.widget.ChatWidgetService, the service
 * behind the floating chat bubble. The stand-in shows no bubble; disable() keeps the bubble off
 * (a start does nothing but stop the service again).
 */
package com.zopim.android.sdk.widget;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public class ChatWidgetService extends Service {

    private static boolean disabled;

    public static synchronized void disable() {
        disabled = true;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        stopSelf(startId);
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
