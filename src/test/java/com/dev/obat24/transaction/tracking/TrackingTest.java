/*
 * Opens an order's detail screen for the fixture user and follows its shipping arrow to the
 * tracking screen that fits the order. These are a courier status history list, a web tracking
 * page, or a map whose driver marker moves each time an update is requested. Each tracking
 * activity is built from the intent the detail screen started. The last test types codes into the
 * lookup screen: a rejected code gets a not-found dialog, and an accepted one starts the detail
 * screen and leaves the transaction in Holder.
 */
package com.dev.obat24.transaction.tracking;

import static com.dev.obat24.transaction.detail.TransactionDetailTest.open;
import static com.dev.obat24.transaction.detail.TransactionDetailTest.order;
import static com.dev.obat24.transaction.detail.TransactionDetailTest.text;
import static com.dev.obat24.transaction.detail.TransactionDetailTest.texts;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.TextView;

import com.dev.obat24.AppTest;
import com.dev.obat24.R;
import com.dev.obat24.tools.Holder;
import com.dev.obat24.transaction.detail.ShippingStatusActivity;
import com.dev.obat24.transaction.detail.TransactionDetailActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;

import server.ShopServer;

/**
 * Following a shipment from the order's detail (courier history, GoSend page, Grab driver on
 * the map) and looking an order up by its code.
 */
public class TrackingTest extends AppTest {

    @Test
    public void courierHistoryShowsTheNewestStepFirst() {
        logIn(103);
        TransactionDetailActivity detail = open("OB2406020102");
        assertEquals("PKT2406020102", text(detail, R.id.textViewNoResi));
        // The arrow starts the history screen, which is built from that same intent.
        detail.findViewById(R.id.imageViewShipperArrow).performClick();
        ShippingStatusActivity history = Robolectric.buildActivity(ShippingStatusActivity.class,
                shadowOf(detail).getNextStartedActivity()).setup().get();
        RecyclerView list = history.findViewById(R.id.shipping_status_activity_recycler);
        waitFor(() -> list.getAdapter().getItemCount() == 2);
        // The RecyclerView creates no child views until it is measured and laid out, so
        // getChildAt(0) depends on these two calls.
        list.measure(0, 0);
        list.layout(0, 0, 1000, 2000);
        assertEquals("Paket dalam perjalanan ke alamat penerima",
                ((TextView) list.getChildAt(0).findViewById(R.id.notifikasi_content_recycler_text_status)).getText().toString());
        // Only hours and minutes of the newest step's time are shown.
        assertEquals("07:05", ((TextView) list.getChildAt(0).findViewById(R.id.notifikasi_content_recycler_text_time)).getText().toString());
        // texts joins the rows' text and also serves as the failure message; the oldest step sits
        // last.
        assertTrue(texts(list), texts(list).endsWith("Paket diterima kurir di Bandung"));
    }

    @Test
    @Config(qualifiers = "w411dp-h731dp-xxhdpi")  // a phone's screen: the map leaves room for its padding of 100 px
    public void goSendPageAndGrabDriverOpenFromTheDetail() {
        logIn(103);
        TransactionDetailActivity goSend = open("OB2406030103");
        assertEquals("Asep Sunandar", text(goSend, R.id.textViewDriverName));
        goSend.findViewById(R.id.imageViewShipperArrow).performClick();
        TrackingGoSendActivity page = Robolectric.buildActivity(TrackingGoSendActivity.class,
                shadowOf(goSend).getNextStartedActivity()).setup().get();
        // The page URL is the server base plus the tracking path ending in the booking id.
        assertEquals(ShopServer.baseUrl() + "gosend/track/GK-240603-7781",
                shadowOf((WebView) page.findViewById(R.id.tools_webviewer_webview)).getLastLoadedUrl());

        TransactionDetailActivity grab = open("OB2406040104");
        grab.findViewById(R.id.imageViewShipperArrow).performClick();
        TrackingGrabActivity map = Robolectric.buildActivity(TrackingGrabActivity.class,
                shadowOf(grab).getNextStartedActivity()).setup().get();
        // The marker exists only after the driver's position arrives, so it is polled.
        waitFor(() -> map.driverMarker != null);
        assertEquals("Pengemudi menuju alamat pengiriman", text(map, R.id.tracking_grab_activity_text_status));
        assertEquals("Ujang Permana", text(map, R.id.tracking_grab_activity_text_name));
        assertEquals(-6.8931, map.driverMarker.getPosition().latitude, 1e-6);

        // each update brings the driver a quarter of the way from the outlet to the customer
        map.findViewById(R.id.tracking_grab_activity_button_update).performClick();
        // The marker moves over time, so each poll advances the looper 100 ms until latitude is
        // within 2e-4 of the target: -6.8931 + (-6.8847 + 6.8931) / 4 = -6.8931 + 0.0021 =
        // -6.8910.
        waitFor(() -> {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            return Math.abs(-6.8931 + (-6.8847 + 6.8931) / 4 - map.driverMarker.getPosition().latitude) < 2e-4;
        });
        // The server counts two driver requests, the first load and the update.
        assertEquals(2, order("OB2406040104").get("grab_asked").getAsInt());
    }

    @Test
    public void lookupByCodeOpensOnlyTheUsersOwnOrder() {
        logIn(103);
        TrackingActivity tracking = Robolectric.buildActivity(TrackingActivity.class).setup().get();
        EditText code = tracking.findViewById(R.id.tracking_activity_code);
        // This code is answered with the not-found dialog, and no screen is started.
        code.setText("OB2401080001");
        tracking.findViewById(R.id.tracking_activity_button).performClick();
        waitFor(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().findViewById(android.R.id.message) != null
                && "Data pesanan tidak ditemukan.".equals(((TextView) ShadowDialog.getLatestDialog().findViewById(android.R.id.message)).getText().toString()));
        assertNull(shadowOf(tracking).getNextStartedActivity());

        // Spaces around the code still find the order, so the lookup copes with surrounding
        // whitespace.
        code.setText(" OB2406040104 ");
        tracking.findViewById(R.id.tracking_activity_button).performClick();
        waitFor(() -> shadowOf(tracking).peekNextStartedActivity() != null);
        Intent detail = shadowOf(tracking).getNextStartedActivity();
        assertEquals(TransactionDetailActivity.class.getName(), detail.getComponent().getClassName());
        // The lookup leaves the found transaction in the Holder singleton, checked here by its
        // order code.
        assertEquals("OB2406040104", Holder.getInstance().getTransaction().getOrderCode());
    }
}
