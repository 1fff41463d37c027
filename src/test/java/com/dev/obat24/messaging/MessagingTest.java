/*
 * Drives BaseMessagingService by starting it with push extras through Robolectric. Each test then
 * reads back what the service produced: the posted notification from the shadow
 * NotificationManager, the offers kept in the SQLite helper, and the intent saved inside the
 * notification's PendingIntent. The first test follows a tap through SplashActivity to
 * MenuActivity. The second creates the process lifecycle provider, so the service's static
 * lifecycle string switches between FOREGROUND and BACKGROUND and changes where a tap leads. The
 * third queues DeviceAddTask on the SDK's TaskManager and checks its debug log. The push,
 * notification and logged helpers are shared, and waitFor from AppTest guards every result that
 * appears only after the service or SDK work has run.
 */
package com.dev.obat24.messaging;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ContentProvider;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ProviderInfo;
import android.os.Looper;

import com.dev.obat24.AppTest;
import com.dev.obat24.bantuan.BantuanActivity;
import com.dev.obat24.home.MenuActivity;
import com.dev.obat24.home.notifikasi.NotifikasiPenawaran;
import com.dev.obat24.home.notifikasi.pesan.PesanActivity;
import com.dev.obat24.init.SplashActivity;
import com.dev.obat24.sqlite.SQLiteDatabaseHelper;
import com.moengage.core.DeviceAddTask;
import com.moengage.core.Logger;
import com.moengage.core.PreferencesHelper;
import com.moengage.core.executor.TaskManager;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

import java.time.Duration;
import java.util.List;

/**
 * A push arriving (BaseMessagingService), the foreground flag that picks where its tap leads,
 * and the engagement SDK's device-add task.
 */
public class MessagingTest extends AppTest {

    @Test
    public void aPushIsStoredAsAnOfferAndItsNotificationOpensTheSplashWithItsExtras() {
        // Kept for the shared preferences edited before the splash is built.
        Application app = RuntimeEnvironment.getApplication();
        // withApiKey hands back the database helper, which is used to read the stored offers.
        SQLiteDatabaseHelper db = withApiKey();
        // A plain push uses the message_title and message keys, and its tag marks it as an offer.
        // The product_id extra should come back later on the tap intent.
        push(new Intent().putExtra("message_title", "Promo Vitamin").putExtra("message", "Diskon 20% vitamin C")
                .putExtra("message_link", "https://m.shop.example/p/105/vitamin-c").putExtra("tag", "promo")
                .putExtra("activity_name", "product").putExtra("product_id", "105"));
        // Several notifications are posted in this test, so each one is looked up by its body
        // text.
        Notification notification = notification("Diskon 20% vitamin C");
        assertEquals("Promo Vitamin", notification.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Diskon 20% vitamin C", notification.extras.getString(Notification.EXTRA_TEXT));
        List<NotifikasiPenawaran> offers = db.getPenawaran();
        assertEquals(1, offers.size());
        assertEquals("https://m.shop.example/p/105/vitamin-c", offers.get(0).getUrl());

        // getSavedIntent unwraps the Intent that the notification's PendingIntent would fire.
        Intent tap = shadowOf(notification.contentIntent).getSavedIntent();
        assertEquals(SplashActivity.class.getName(), tap.getComponent().getClassName());
        // The push's product_id extra reaches the tap intent under the key activity_pass_id.
        assertEquals("105", tap.getStringExtra("activity_pass_id"));
        // Marks the first run as done before the splash is built, so the next screen the test sees
        // is MenuActivity.
        app.getSharedPreferences(app.getPackageName(), Context.MODE_PRIVATE).edit().putBoolean("com.dev.obat24.FIRSTRUN", false).commit();
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class, tap).setup().get();
        Intent menu = shadowOf(splash).getNextStartedActivity();
        assertEquals(MenuActivity.class.getName(), menu.getComponent().getClassName());
        // The message and its link travel from the push, through the splash, into the menu's
        // extras.
        assertEquals("Diskon 20% vitamin C", menu.getStringExtra(MenuActivity.INDICATOR_EXTRA_SHOW_MESSAGE));
        assertEquals("https://m.shop.example/p/105/vitamin-c", menu.getStringExtra(MenuActivity.INDICATOR_EXTRA_SHOW_MESSAGE_LINK));

        // A push whose push_from is moengage carries its text under the gcm_ keys instead of
        // message_title and message.
        push(new Intent().putExtra("push_from", "moengage").putExtra("gcm_title", "Flash sale").putExtra("gcm_alert", "Masker 50%")
                .putExtra("gcm_webUrl", "https://m.shop.example/cariobat/masker").putExtra("tag", "penawaran"));
        // This push has no tag. The offer count below staying at two shows that it adds no offer.
        push(new Intent().putExtra("message_title", "Pesanan dikirim").putExtra("message", "Pesanan OB2405090010 dikirim"));
        notification("Pesanan OB2405090010 dikirim");
        // The later offer is at index 0, so getPenawaran lists the newest first.
        waitFor(() -> db.getPenawaran().size() == 2);
        assertEquals("Flash sale", db.getPenawaran().get(0).getTitle());
    }

    @Test
    public void aMessagePushOpensTheMessagesOnlyWhileTheAppIsInFront() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // Reads the content providers declared for the app's package.
        ProviderInfo[] providers = app.getPackageManager().getPackageInfo(app.getPackageName(), PackageManager.GET_PROVIDERS).providers;
        for (ProviderInfo info : providers) {
            // Only the lifecycle initializer is created from its manifest entry, so that the
            // process lifecycle follows the activity built below.
            if (info.name.equals("android.arch.lifecycle.ProcessLifecycleOwnerInitializer")) {
                Robolectric.buildContentProvider(Class.forName(info.name).asSubclass(ContentProvider.class)).create(info);
            }
        }
        withApiKey();
        // A resumed activity puts the process in the foreground.
        ActivityController<BantuanActivity> screen = Robolectric.buildActivity(BantuanActivity.class).setup();
        push(new Intent().putExtra("message_title", "Pesan baru").putExtra("message", "Apoteker membalas").putExtra("activity_name", "pesan"));
        Intent tap = shadowOf(notification("Apoteker membalas").contentIntent).getSavedIntent();
        // While the app is in front, a tap opens PesanActivity directly.
        assertEquals(PesanActivity.class.getName(), tap.getComponent().getClassName());
        // The service keeps the current process state in this static string, which the lifecycle
        // callbacks overwrite.
        assertEquals("FOREGROUND", BaseMessagingService.INDICATOR_EXTRA_LIFECYCLE);

        screen.pause().stop();
        // ProcessLifecycleOwner reports the stop only after a short delay, so the main looper is
        // advanced by a second before the state is read.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals("BACKGROUND", BaseMessagingService.INDICATOR_EXTRA_LIFECYCLE);
        push(new Intent().putExtra("message_title", "Pesan baru").putExtra("message", "Apoteker membalas lagi").putExtra("activity_name", "pesan"));
        tap = shadowOf(notification("Apoteker membalas lagi").contentIntent).getSavedIntent();
        // In the background, the tap goes through SplashActivity instead, and activity_name is
        // kept so the splash can route onward.
        assertEquals(SplashActivity.class.getName(), tap.getComponent().getClassName());
        assertEquals("pesan", tap.getStringExtra("activity_name"));
    }

    @Test
    public void theDeviceAddTaskSendsThePreferencesAndRegistersNothingWithoutAServer() {
        Application app = RuntimeEnvironment.getApplication();
        // The previous debug flag is saved so the finally block can restore it for other tests.
        boolean debug = Logger.isDebugEnabled();
        Logger.setDebugEnabled(true);
        // A log level is set so the task's messages reach ShadowLog; both settings are put back in
        // finally.
        Logger.setLogLevel(5);
        try {
            // The task runs through the SDK's queue rather than on the test thread, so completion
            // is awaited through its log line.
            TaskManager.getInstance().addTaskToQueue(new DeviceAddTask(app));
            waitFor(() -> logged("DeviceAddTask execution completed"));
            // The logged request body carries the device preferences, all set to true.
            assertTrue(logged("\"meta\":{\"dev_pref\":{\"push_p\":true,\"in_app_p\":true,\"e_t_p\":true}}"));
            // No server answered the request, so the device stays unregistered.
            assertFalse(PreferencesHelper.getInstance(app).isDeviceRegistered());
        } finally {
            Logger.setLogLevel(2);
            Logger.setDebugEnabled(debug);
        }
    }

    /**
     * Each push builds a new service. create() and then startCommand(0, 1), with flags 0 and start
     * id 1, hand the intent to onStartCommand.
     */
    private static void push(Intent data) {
        Robolectric.buildService(BaseMessagingService.class, data).create().startCommand(0, 1);
    }

    /** Waits until a notification with this text is shown and returns it. */
    private static Notification notification(String text) {
        // Notifications are looked up in the shadow of the system NotificationManager.
        NotificationManager manager = (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
        // A one-element array lets the lambda record its match, because a local variable captured
        // by a lambda must be effectively final.
        Notification[] found = new Notification[1];
        waitFor(() -> {
            for (Notification n : shadowOf(manager).getAllNotifications()) {
                // When several notifications share the text, the last one in the list wins.
                if (text.equals(n.extras.getString(Notification.EXTRA_TEXT))) found[0] = n;
            }
            return found[0] != null;
        });
        return found[0];
    }

    private static boolean logged(String part) {
        // Only log lines under the SDK's tag are searched, and a line matches if it contains the
        // substring anywhere.
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("MoEngage_v9102")) {
            if (item.msg.contains(part)) return true;
        }
        return false;
    }
}
