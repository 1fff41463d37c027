/*
 * Stand-in for com.google.firebase.iid.FirebaseInstanceIdService: a real Android Service, so an
 * app subclass can be declared in the manifest and started. Each start tells the subclass that
 * the token may have changed (onTokenRefresh), then the service stops.
 */
package com.google.firebase.iid;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public class FirebaseInstanceIdService extends Service {

    /**
     * Called on each start. Subclasses read the new token from FirebaseInstanceId.
     */
    public void onTokenRefresh() {
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        onTokenRefresh();
        stopSelf(startId);
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
