/*
 * Exercises the order-update list and the offers list of the notification screens against
 * ShopServer and the local database's unread counters. Clicking an order row expands its history,
 * marks the server's notification read and lowers notif_all. Offers stored with setPenawaran are
 * listed newest first and are cleared one by one or all at once. showRows, settle, text and texts
 * are public static, so other test classes reuse them to wait for rows and read their texts.
 */
package com.dev.obat24.home.notifikasi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.dev.obat24.AppTest;
import com.dev.obat24.R;
import com.dev.obat24.medicall.MedicallListActivity;
import com.dev.obat24.product.detail.ProductDetailActivity;
import com.dev.obat24.sqlite.SQLiteDatabaseHelper;
import com.dev.obat24.transaction.detail.TransactionDetailActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import server.ShopServer;

/** Order updates in NotifikasiActivity and the special offers stored from push. */
@Config(qualifiers = "h2000dp")
public class NotifikasiTest extends AppTest {

    @Test
    public void openingAnOrderUpdateShowsItsHistoryAndMarksItRead() {
        SQLiteDatabaseHelper db = logIn(101);
        // The local unread counter starts at 5, and reading one unread order lowers it to 4.
        db.setNotif("notif_all", 5);
        NotifikasiActivity activity = Robolectric.buildActivity(NotifikasiActivity.class).setup().get();
        RecyclerView list = activity.findViewById(R.id.notifikasi_activity_update_pesanan_recycler);
        showRows(list, 4);

        assertEquals(Arrays.asList("# OB2405230012", "# OB2405210011", "# OB2405090010", "# OB2404220009"),
                texts(list, R.id.notifikasi_recycler_text));
        View row = list.getChildAt(2);
        assertEquals("Pesanan OB2405090010 sedang dalam pengiriman.", text(row, R.id.notifikasi_recycler_text_description));
        // The third row is unread, so its mark is shown.
        assertEquals(View.VISIBLE, row.findViewById(R.id.notifikasi_recycler_mark).getVisibility());

        // Clicking expands the row: its history list fills, and the server marks notification 9001
        // as read.
        row.performClick();
        RecyclerView history = row.findViewById(R.id.notifikasi_recycler_content);
        showRows(history, 2);
        waitFor(() -> ShopServer.state().find("notifications", "id", "9001").get("read").getAsBoolean());
        assertEquals(Arrays.asList("Pesanan OB2405090010 sedang disiapkan apotek.", "Pembayaran pesanan OB2405090010 telah kami terima."),
                texts(history, R.id.notifikasi_content_recycler_text));
        assertEquals(View.GONE, row.findViewById(R.id.notifikasi_recycler_mark).getVisibility());
        // The counter is lowered after the server's answer, so the test waits for it.
        waitFor(() -> db.getNotifAll() == 4);

        // The detail button opens that order's transaction, identified by its code.
        row.findViewById(R.id.notifikasi_recycler_detail).performClick();
        Intent detail = shadowOf(activity).getNextStartedActivity();
        assertEquals(TransactionDetailActivity.class.getName(), detail.getComponent().getClassName());
        assertEquals("OB2405090010", detail.getStringExtra("INDICATOR_EXTRA_TRANSACTION_CODE"));
    }

    @Test
    public void readOrdersKeepTheCountAndEmptyOrLoggedOutListsSaySo() {
        SQLiteDatabaseHelper db = logIn(101);
        db.setNotif("notif_all", 5);
        // With the Medi-call flag on, the Medi-call entry is shown and opens its list.
        db.setConfigParam("INAPP_MEDICALL_ACTIVE", "1");
        NotifikasiActivity activity = Robolectric.buildActivity(NotifikasiActivity.class).setup().get();
        assertEquals(View.VISIBLE, activity.findViewById(R.id.notification_medicall_layout).getVisibility());
        activity.findViewById(R.id.notification_medicall_layout).performClick();
        assertEquals(MedicallListActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        RecyclerView list = activity.findViewById(R.id.notifikasi_activity_update_pesanan_recycler);
        showRows(list, 4);
        assertEquals(View.GONE, list.getChildAt(3).findViewById(R.id.notifikasi_recycler_mark).getVisibility());
        // Clicking the already-read row 3 and then row 0 lowers the counter only once, from 5 to
        // 4; settle lets late answers arrive, and the count must still be 4.
        list.getChildAt(3).performClick();
        list.getChildAt(0).performClick();
        waitFor(() -> db.getNotifAll() == 4);
        settle();
        assertEquals(4, db.getNotifAll());

        // User 103 has no order updates, so the empty text appears once the list call is answered.
        logIn(103);
        activity = Robolectric.buildActivity(NotifikasiActivity.class).setup().get();
        TextView empty = activity.findViewById(R.id.notifikasi_activity_update_pesanan_empty);
        waitFor(() -> empty.getVisibility() == View.VISIBLE);
        assertEquals("Belum ada pembaruan pesanan.", empty.getText().toString());

        // Once logged out, the empty text asks the user to log in, and the message and Medi-call
        // entries are hidden even though the Medi-call flag is still on.
        db.removeLogin(activity);
        activity = Robolectric.buildActivity(NotifikasiActivity.class).setup().get();
        assertEquals("Login untuk melihat pembaruan pesanan Anda.", text(activity.getWindow().getDecorView(), R.id.notifikasi_activity_update_pesanan_empty));
        assertEquals(View.GONE, activity.findViewById(R.id.pesan_k24klik_layout).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.notification_medicall_layout).getVisibility());
    }

    @Test
    public void offersFromPushOpenTheirLinkAndAllCanBeMarkedRead() {
        SQLiteDatabaseHelper db = withApiKey();
        // Three offers are stored as if they came from push; the last one has no link.
        db.setPenawaran("Termometer hemat", "Diskon 20% termometer digital", "https://m.shop.example/p/110/termometer-digital");
        db.setPenawaran("Belanja di Obat24", "Gratis ongkir akhir pekan", "https://www.pharmacy.example/");
        db.setPenawaran("Tips sehat", "Minum air putih 8 gelas sehari", "");
        ActivityController<NotifikasiActivity> hubController = Robolectric.buildActivity(NotifikasiActivity.class).setup();
        NotifikasiActivity hub = hubController.get();
        // The hub's badge shows the count of unread offers.
        assertEquals("3", text(hub.getWindow().getDecorView(), R.id.penawaran_k24klik_badge_text));
        hub.findViewById(R.id.penawaran_k24klik_layout).performClick();

        NotifikasiPenawaranActivity offers = Robolectric.buildActivity(NotifikasiPenawaranActivity.class,
                shadowOf(hub).getNextStartedActivity()).setup().get();
        RecyclerView list = offers.findViewById(R.id.notifikasi_penawaran_activity_recycler);
        List<String> titles = texts(list, R.id.notifikasi_penawaran_title);
        // Offers are listed newest first, the reverse of the order they were stored in.
        assertEquals(Arrays.asList("Tips sehat", "Belanja di Obat24", "Termometer hemat"), titles);

        // Rows are looked up by title, so the checks do not depend on positions.
        View termometer = list.getChildAt(titles.indexOf("Termometer hemat"));
        termometer.performClick();
        // The click marks the offer read and opens the product with id 110, which its link
        // carries.
        assertEquals(View.GONE, termometer.findViewById(R.id.notifikasi_penawaran_mark).getVisibility());
        Intent product = shadowOf(offers).getNextStartedActivity();
        assertEquals(ProductDetailActivity.class.getName(), product.getComponent().getClassName());
        assertEquals(110, product.getIntExtra("INDICATOR_EXTRA_PRODUCT_ID", 0));
        // The site link and the empty link start nothing, yet their clicks still mark them read,
        // so the unread count ends at 0.
        list.getChildAt(titles.indexOf("Belanja di Obat24")).performClick();
        list.getChildAt(titles.indexOf("Tips sehat")).performClick();
        assertNull(shadowOf(offers).getNextStartedActivity());
        assertEquals(0, db.getNotifPenawaran());

        // A fourth offer is stored unread, and a new offers screen shows it first, with its mark.
        db.setPenawaran("Vitamin C", "Beli 2 gratis 1", "");
        offers = Robolectric.buildActivity(NotifikasiPenawaranActivity.class).setup().get();
        RecyclerView fresh = offers.findViewById(R.id.notifikasi_penawaran_activity_recycler);
        assertEquals(View.VISIBLE, fresh.getChildAt(0).findViewById(R.id.notifikasi_penawaran_mark).getVisibility());
        // The menu's mark-all-read item clears the mark on all four rows and sets the count to 0.
        assertTrue(shadowOf(offers).clickMenuItem(R.id.menu_tandai_dibaca));
        showRows(fresh, 4);
        for (int i = 0; i < 4; i++) {
            assertEquals(View.GONE, fresh.getChildAt(i).findViewById(R.id.notifikasi_penawaran_mark).getVisibility());
        }
        assertEquals(0, db.getNotifPenawaran());
        // After the hub is paused and resumed, its badge container is no longer visible.
        hubController.pause().resume();
        assertFalse(hub.findViewById(R.id.penawaran_k24klik_badge_container).getVisibility() == View.VISIBLE);
    }

    /** Waits for the list's adapter to hold n rows, then lets a frame pass so that they are laid out. */
    public static void showRows(RecyclerView list, int n) {
        // Waits until the adapter exists and holds exactly n items.
        waitFor(() -> list.getAdapter() != null && list.getAdapter().getItemCount() == n);
        // Letting 100 ms of looper time pass gives the layout pass a chance to create the rows'
        // views; the assert then needs all n rows laid out, which depends on the screen being tall
        // enough.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        assertEquals(n, list.getChildCount());
    }

    /** Idles the main looper for 300 ms of real time, so that calls in flight are answered and handled. */
    public static void settle() {
        // The deadline uses the wall clock, because answers from the network threads take real
        // time rather than looper time.
        long end = System.currentTimeMillis() + 300;
        waitFor(() -> System.currentTimeMillis() > end);
    }

    public static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    public static List<String> texts(RecyclerView list, int id) {
        List<String> texts = new ArrayList<>();
        // One text per laid-out child, so only rows that currently have views are read.
        for (int i = 0; i < list.getChildCount(); i++) texts.add(text(list.getChildAt(i), id));
        return texts;
    }
}
