/*
 * Drives the direct-message flow against ShopServer, whose records the tests read and edit
 * directly. The notification hub's message entry opens PesanActivity, a conversation row opens
 * DetailPesanActivity, and a reply is posted and carried back to the list through the activity
 * result. Each test logs a seed user in through AppTest.logIn and checks both the views and what
 * the server stored. The second test covers a blank reply and the login gate of PesanActivity.
 */
package com.dev.obat24.home.notifikasi.pesan;

import static com.dev.obat24.home.notifikasi.NotifikasiTest.settle;
import static com.dev.obat24.home.notifikasi.NotifikasiTest.showRows;
import static com.dev.obat24.home.notifikasi.NotifikasiTest.text;
import static com.dev.obat24.home.notifikasi.NotifikasiTest.texts;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.EditText;

import com.dev.obat24.AppTest;
import com.dev.obat24.R;
import com.dev.obat24.home.notifikasi.NotifikasiActivity;
import com.dev.obat24.sqlite.SQLiteDatabaseHelper;
import com.google.gson.JsonObject;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;
import java.util.List;

import server.ShopServer;

/** The message list (PesanActivity), reading and replying to a conversation. */
@Config(qualifiers = "h2000dp")
public class PesanTest extends AppTest {

    @Test
    public void openingAConversationMarksItReadAndAReplyIsSentAndShown() {
        // logIn returns the helper that holds the session, so the unread count can be seeded
        // locally before the hub reads it and shows the badge of 1.
        SQLiteDatabaseHelper db = logIn(101);
        db.setNotif("notif_direct_messages", 1);
        NotifikasiActivity hub = Robolectric.buildActivity(NotifikasiActivity.class).setup().get();
        assertEquals("1", text(hub.getWindow().getDecorView(), R.id.pesan_k24klik_badge_text));
        hub.findViewById(R.id.pesan_k24klik_layout).performClick();

        // The hub's click only records the intent under Robolectric, so PesanActivity is built
        // from that intent to receive the extras the hub set.
        PesanActivity pesan = Robolectric.buildActivity(PesanActivity.class, shadowOf(hub).getNextStartedActivity()).setup().get();
        RecyclerView list = pesan.findViewById(R.id.pesan_activity_recycler);
        // Rows are read through getChildAt, so they are laid out first; the seed gives user 101
        // three conversations.
        showRows(list, 3);
        assertEquals(Arrays.asList("Apoteker Obat24", "Apoteker Obat24", "Layanan Pelanggan"), texts(list, R.id.pesan_recycler_sender));
        // The third conversation has no order, so its code field holds an empty string rather than
        // being left out.
        assertEquals(Arrays.asList("# OB2405090010", "# OB2403110006", ""), texts(list, R.id.pesan_recycler_order_code));
        assertEquals("Multivitamin anak diminum sesudah makan ya, Bu.", text(list.getChildAt(0), R.id.pesan_recycler_preview));
        // Only the first conversation is unread, which matches the badge count of 1 seeded above.
        assertEquals(View.VISIBLE, list.getChildAt(0).findViewById(R.id.pesan_recycler_unread).getVisibility());
        assertEquals(View.GONE, list.getChildAt(1).findViewById(R.id.pesan_recycler_unread).getVisibility());

        list.getChildAt(0).performClick();
        // Marking as read goes over the network; once the local direct-message count has dropped
        // to 0, both server records are checked as read.
        waitFor(() -> db.getNotifDirectMessages() == 0);
        assertTrue(ShopServer.state().find("notifications", "id", "9006").get("read").getAsBoolean());
        assertTrue(ShopServer.state().find("messages", "id", "3").get("read").getAsBoolean());
        // PesanActivity starts the detail for a result, so the test has to hand that result back
        // itself further down.
        Intent open = shadowOf(pesan).getNextStartedActivityForResult().intent;

        DetailPesanActivity detail = Robolectric.buildActivity(DetailPesanActivity.class, open).setup().get();
        RecyclerView status = detail.findViewById(R.id.detail_pesan_activity_update_pesanan_recycler);
        RecyclerView messages = detail.findViewById(R.id.detail_pesan_activity_recycler);
        // The status list shows the single order update belonging to this conversation's order
        // code.
        showRows(status, 1);
        assertEquals("# OB2405090010", text(status.getChildAt(0), R.id.notifikasi_recycler_text));
        assertEquals("Pesanan OB2405090010 sedang dalam pengiriman.", text(status.getChildAt(0), R.id.notifikasi_recycler_text_description));
        // Messages come oldest first, so the last row is the one the conversation list used as its
        // preview.
        showRows(messages, 3);
        assertEquals(Arrays.asList("Terima kasih, pembayaran Ibu sudah kami terima.", "Apakah multivitaminnya diminum sebelum makan?",
                "Multivitamin anak diminum sesudah makan ya, Bu."), texts(messages, R.id.detail_pesan_text));

        EditText field = detail.findViewById(R.id.detail_pesan_activity_message);
        field.setText("Baik, terima kasih.");
        detail.findViewById(R.id.detail_pesan_activity_send).performClick();
        // After a send the reply is appended as a fourth row and the input is cleared.
        showRows(messages, 4);
        assertEquals("Baik, terima kasih.", text(messages.getChildAt(3), R.id.detail_pesan_text));
        assertEquals("", field.getText().toString());
        List<JsonObject> stored = ShopServer.state().findAll("messages", "text", "Baik, terima kasih.");
        assertEquals(1, stored.size());
        assertEquals("User", stored.get(0).get("type").getAsString());
        assertEquals("OB2405090010", stored.get(0).get("order_code").getAsString());
        // The stored sender id is 11 while the login id is 101, so the two ids are not the same
        // value.
        assertEquals(11, stored.get(0).get("sender_id").getAsInt());

        detail.onBackPressed();
        // Robolectric does not pass results between activities that were built separately, so the
        // detail's result intent is delivered by hand; the list then reloads with the reply as the
        // first row's preview.
        shadowOf(pesan).receiveResult(open, Activity.RESULT_OK, shadowOf(detail).getResultIntent());
        showRows(list, 3);
        assertEquals("Baik, terima kasih.", text(list.getChildAt(0), R.id.pesan_recycler_preview));
    }

    @Test
    public void anEmptyReplyIsNotSentAndLoggedOutUsersAreTurnedAway() {
        logIn(101);
        // The detail is opened straight from an order code, with no hub or list in between.
        Intent open = new Intent().putExtra(DetailPesanActivity.INDICATOR_EXTRA_ORDER_CODE, "OB2403110006");
        DetailPesanActivity detail = Robolectric.buildActivity(DetailPesanActivity.class, open).setup().get();
        RecyclerView messages = detail.findViewById(R.id.detail_pesan_activity_recycler);
        showRows(messages, 1);
        // Counting the messages before and after the click shows that an empty field posts
        // nothing, and settle lets any pending request finish so that a late post would still be
        // counted.
        int before = ShopServer.state().list("messages").size();
        detail.findViewById(R.id.detail_pesan_activity_send).performClick();
        settle();
        showRows(messages, 1);
        assertEquals(before, ShopServer.state().list("messages").size());

        // Once the stored login is removed, a freshly built PesanActivity finishes at once and
        // shows a toast.
        new SQLiteDatabaseHelper(detail).removeLogin(detail);
        PesanActivity pesan = Robolectric.buildActivity(PesanActivity.class).setup().get();
        assertTrue(pesan.isFinishing());
        assertEquals("Silakan login terlebih dahulu.", ShadowToast.getTextOfLatestToast());
    }
}
