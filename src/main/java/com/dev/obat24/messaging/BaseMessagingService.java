/*
 * Receives Firebase push messages and reads title, text, link, tag and target screen from the data
 * payload. Tagged messages are stored through dbHelper.setPenawaran. For payloads outside the
 * MoEngage platform, sendNotification builds a local notification. sendNotification picks the
 * screen to open from the lifecycle flag that AppLifecycleListener writes, and registers that
 * listener with the process lifecycle on first use. The notification counter, the listener and the
 * flag are static, so they are shared by every instance of the service in the process and start
 * over when the process restarts.
 */
package com.dev.obat24.messaging;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.arch.lifecycle.ProcessLifecycleOwner;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;

import com.dev.obat24.R;
import com.dev.obat24.home.notifikasi.pesan.PesanActivity;
import com.dev.obat24.init.SplashActivity;
import com.dev.obat24.sqlite.SQLiteDatabaseHelper;
import com.dev.obat24.tools.DebugUtils;
import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;
import com.moengage.core.Logger;
import com.moengage.core.MoEUtils;
import com.moengage.push.PushManager;
import com.moengage.pushbase.push.MoEngageNotificationUtils;

import java.util.Map;
import java.util.Random;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Payloads for which isFromMoEngagePlatform returns true are saved when tagged and then passed
 * to PushManager. All other payloads are saved and shown by sendNotification.
 */
public class BaseMessagingService extends FirebaseMessagingService {

    public String TAG = BaseMessagingService.class.getSimpleName();

    final static String GROUP_NOTIFICATION_ALL = "GROUP_NOTIFICATION_ALL";
    final static String NOTIFICATION_CHANNEL_ID = "NOTIFICATION_CHANNEL_ID";
    final static String NOTIFICATION_CHANNEL_TITLE = "NOTIFICATION_CHANNEL_TITLE";
    /**
     * Starts again at 0 when the process restarts.
     */
    private static int notificationId = 0;
    private static int unreadCount = 0;

    /**
     * Built at field initialization with the service itself as its context.
     */
    SQLiteDatabaseHelper dbHelper = new SQLiteDatabaseHelper(this);
    /**
     * Static, so only one observer is registered per process no matter how many times the service
     * is created.
     */
    static AppLifecycleListener appLifecycleListener;
    /**
     * Holds "FOREGROUND" or "BACKGROUND" once the listener has seen a start or stop event. Before
     * that it holds its own name, which matches neither, so sendNotification treats that state
     * like background.
     */
    public static String INDICATOR_EXTRA_LIFECYCLE = "INDICATOR_EXTRA_LIFECYCLE";

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {

        DebugUtils.getInstance().v(TAG+":: onMessageReceived");

        // A null message does nothing.
        if (remoteMessage != null) {

            String title = "";
            String message = "";
            String messageLink = "";
            String tag = "";
            String baseActivityName = "";
            String activityPassId = null;

            Map<String, String> payloadMap = remoteMessage.getData();
            // The data map becomes a JSONObject so fields can be read with has and get; get on a
            // missing key throws JSONException.
            JSONObject messageObject = new JSONObject(payloadMap);
            DebugUtils.getInstance().v(TAG + ":: messageObject : " + messageObject.toString());

            //Push From MoEngage
            //Handled by MoEngage
            if (MoEngageNotificationUtils.isFromMoEngagePlatform(payloadMap)) {

                try {

                    // Both keys are read without a has check, so a missing one throws and skips
                    // the reads after it. For example, if gcm_alert is absent, the title is kept
                    // but the message, link and tag all stay empty.
                    title = messageObject.get("gcm_title").toString();
                    message = messageObject.get("gcm_alert").toString();

                    // gcm_webUrl wins over message_link when both are present.
                    if(messageObject.has("gcm_webUrl")){
                        messageLink = messageObject.get("gcm_webUrl").toString();
                    }
                    else if(messageObject.has("message_link")){
                        messageLink = messageObject.get("message_link").toString();
                    }

                    if(messageObject.has("tag")){
                        tag = messageObject.get("tag").toString();
                    }

                } catch (JSONException e) {
                    e.printStackTrace();
                }

                // Only payloads tagged exactly "penawaran" with a non-empty title and message are
                // saved.
                if(!tag.isEmpty() && tag.equals("penawaran") && !title.isEmpty() && !message.isEmpty()){
                    dbHelper.setPenawaran(title,message, messageLink);
                }

                // The payload goes to PushManager's push handler as a Bundle whether or not it was
                // saved.
                Bundle promoPushBundle = MoEUtils.convertMapToBundle(payloadMap);
                PushManager.getInstance().getPushHandler().handlePushPayload(getApplicationContext(), promoPushBundle);
            }
            //Push From Other Service
            else {

                try {

                    if (remoteMessage.getNotification() != null) {
                        // getTitle can return null, so the title may be null from here on, and the
                        // later checks allow for that.
                        title = remoteMessage.getNotification().getTitle();
                    } else {
                        title = "";
                    }

                    // The data field message_title fills the title only when the notification part
                    // gave none.
                    if((title == null || title.isEmpty()) && messageObject.has("message_title")){
                        title = messageObject.get("message_title").toString();
                    }

                    if(messageObject.has("message")){
                        message = messageObject.get("message").toString();
                    }

                    if(messageObject.has("message_link")){
                        messageLink = messageObject.get("message_link").toString();
                    }

                    if(messageObject.has("tag")){
                        tag = messageObject.get("tag").toString();
                    }

                    if(messageObject.has("activity_name")){
                        baseActivityName = messageObject.get("activity_name").toString();
                    }

                    // product_id is read only when activity_name is "product", and it becomes the
                    // id passed on to the opened screen.
                    if(baseActivityName.equals("product") && messageObject.has("product_id")){
                        activityPassId = messageObject.get("product_id").toString();
                    }

                } catch (JSONException e) {
                    // A get that throws stops the remaining reads, and fields read before it keep
                    // their values.
                    e.printStackTrace();
                }


                // Unlike the MoEngage branch, any non-empty tag leads to saving, not just
                // "penawaran"; the title must be non-null and non-empty.
                if(title != null && !title.isEmpty() && !message.isEmpty() && !tag.isEmpty()){
                    dbHelper.setPenawaran(title,message, messageLink);
                }

                // The notification is sent even when the payload was not saved and even when the
                // title or message is empty.
                sendNotification(title,message, messageLink, baseActivityName, activityPassId);
            }

        }
    }


    @Override
    public void onDeletedMessages() {
        Logger.logDebug("Missed some messages which has now expired");
    }

    public void sendNotification(final String title, final String message, String messageLink, String baseActivityName, String activityPassId) {

        DebugUtils.getInstance().v(TAG+":: sendNotification");

        // One observer is added on the first send and kept for the process. Adding it brings it
        // up to the process's current lifecycle state.
        if (appLifecycleListener == null) {
            appLifecycleListener = new AppLifecycleListener();
            ProcessLifecycleOwner.get().getLifecycle().addObserver(appLifecycleListener);
        }

        Intent intent;

        // Only a "pesan" message that arrives while the app is in the foreground opens
        // PesanActivity directly, with no extras. Every other message goes through SplashActivity
        // with the message fields as extras.
        if (INDICATOR_EXTRA_LIFECYCLE.equals("FOREGROUND")
                && baseActivityName.equals("pesan")) {

            intent = new Intent(this, PesanActivity.class);
        } else {

            intent = new Intent(this,SplashActivity.class);
            intent.putExtra("message", message);
            intent.putExtra("message_link", messageLink);
            intent.putExtra("activity_name", baseActivityName);

            // Given the parsing above, an id is only present when activity_name is "product".
            if(activityPassId != null && !baseActivityName.isEmpty()) {
                intent.putExtra("activity_pass_id", activityPassId);
            }

            // With CLEAR_TOP, if SplashActivity is already in the task, the activities above it
            // are closed and it receives this intent.
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        }
        // A random request code keeps the pending intents of different notifications from matching
        // each other, so each keeps its own extras; FLAG_ONE_SHOT lets each one fire only once.
        PendingIntent pendingIntent = PendingIntent.getActivity(this, new Random().nextInt(), intent, PendingIntent.FLAG_ONE_SHOT);

        // The sound is addressed as an android.resource URI inside this app's package.
        String soundUri = "android.resource://" + getPackageName() + "/2131623936";
        Uri defaultSoundUri= Uri.parse(soundUri);

        Bitmap largeIcon = BitmapFactory.decodeResource(getResources(), R.drawable.ic_notification);

        // setDefaults(0) turns off the default sound, vibration and lights, so only the sound set
        // below applies.
        NotificationCompat.Builder builder = new NotificationCompat.Builder(this, NOTIFICATION_CHANNEL_ID)
                .setDefaults(0)
                .setSmallIcon(R.drawable.notification_icon)  //a resource for your custom small icon
                .setLargeIcon(largeIcon)
                .setColor(ContextCompat.getColor(this, R.color.colorPrimary))  // For Lollipop and above
                .setContentTitle(title) //the "title" value you sent in your notification
                .setContentText(message) //ditto
                .setAutoCancel(true)  //dismisses the notification on click
                .setSound(defaultSoundUri)
                .setContentIntent(pendingIntent)
                .setGroup(GROUP_NOTIFICATION_ALL);

        NotificationManager notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);

        // Since android Oreo notification channel is needed.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {

            // Importance comes from the app's private preferences under NOTIFICATION_PRIORITY.
            // Only the value "IMPORTANCE_DEFAULT" lowers it; any other value, or a missing key,
            // keeps IMPORTANCE_HIGH.
            String notificationPriority = getSharedPreferences(getPackageName(), Context.MODE_PRIVATE)
                    .getString("NOTIFICATION_PRIORITY", "IMPORTANCE_HIGH");

            int importance = NotificationManager.IMPORTANCE_HIGH;
            if(notificationPriority != null && notificationPriority.equals("IMPORTANCE_DEFAULT")){
                importance = NotificationManager.IMPORTANCE_DEFAULT;
            }

            NotificationChannel channel = new NotificationChannel(NOTIFICATION_CHANNEL_ID, NOTIFICATION_CHANNEL_TITLE, importance);

            // This runs on every send with the same channel id, so the system keeps one channel
            // rather than adding another.
            notificationManager.createNotificationChannel(channel);
        }

        // The counter is raised before notify, so each notification gets a new id and does not
        // replace an earlier one; the first in a process gets id 1.
        notificationId += 1;
        notificationManager.notify(notificationId, builder.build());

    }
}
