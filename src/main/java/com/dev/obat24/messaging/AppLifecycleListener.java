/*
 * Keeps BaseMessagingService.INDICATOR_EXTRA_LIFECYCLE in step with whole-process visibility,
 * writing "FOREGROUND" on start and "BACKGROUND" on stop; sendNotification reads it to choose the
 * screen to open.
 */
package com.dev.obat24.messaging;

import android.arch.lifecycle.Lifecycle;
import android.arch.lifecycle.LifecycleObserver;
import android.arch.lifecycle.OnLifecycleEvent;

public class AppLifecycleListener implements LifecycleObserver {

    @OnLifecycleEvent(Lifecycle.Event.ON_STOP)
    void onAppBackgrounded() {
        BaseMessagingService.INDICATOR_EXTRA_LIFECYCLE = "BACKGROUND";
    }

    @OnLifecycleEvent(Lifecycle.Event.ON_START)
    void onAppForegrounded() {
        BaseMessagingService.INDICATOR_EXTRA_LIFECYCLE = "FOREGROUND";
    }
}
