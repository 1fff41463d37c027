/*
 * Stand-in for com.google.firebase.messaging.FirebaseMessagingService: a real Android Service,
 * so an app subclass can be declared in the manifest and started. Each start is one message:
 * the intent's string extras become the data of a RemoteMessage handed to onMessageReceived, or,
 * when the extra "message_type" is "deleted_messages", onDeletedMessages is called. As with the
 * real service, the callbacks run off the main thread, one message at a time.
 */
package com.google.firebase.messaging;

import android.app.Service;
import android.content.Intent;
import android.os.Bundle;
import android.os.IBinder;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class FirebaseMessagingService extends Service {

    private final ExecutorService worker = Executors.newSingleThreadExecutor();

    public void onMessageReceived(RemoteMessage remoteMessage) {
    }

    public void onDeletedMessages() {
    }

    @Override
    public int onStartCommand(final Intent intent, int flags, final int startId) {
        worker.execute(new Runnable() {
            @Override
            public void run() {
                Map<String, String> data = new HashMap<>();
                Bundle extras = intent != null ? intent.getExtras() : null;
                if (extras != null) {
                    for (String key : extras.keySet()) {
                        Object value = extras.get(key);
                        if (value instanceof String) {
                            data.put(key, (String) value);
                        }
                    }
                }
                if ("deleted_messages".equals(data.get("message_type"))) {
                    onDeletedMessages();
                } else {
                    onMessageReceived(new RemoteMessage(data));
                }
                stopSelf(startId);
            }
        });
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        worker.shutdown();
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
