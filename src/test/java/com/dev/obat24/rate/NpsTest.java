/*
 * Drives each screen of the post-order rating chain with Robolectric and checks the ShopServer
 * records each step writes. Every next screen is built from the Intent its predecessor started.
 * NpsConfirmationActivity asks whether the order arrived: "sudah" marks it received and opens
 * NpsActivity, while "belum" is recorded and starts nothing. NpsActivity stores one rating per
 * order, working through the orders it was given. It then opens ShareActivity when the extra data
 * has hasRatedOnStore true, and RateProductPopUpActivity when that key is absent. The order helper
 * builds the Nps every screen carries from the server's seeded order, outlet and products.
 */
package com.dev.obat24.rate;

import static com.dev.obat24.home.notifikasi.NotifikasiTest.showRows;
import static com.dev.obat24.home.notifikasi.NotifikasiTest.text;
import static com.dev.obat24.home.notifikasi.NotifikasiTest.texts;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RatingBar;

import com.dev.obat24.AppTest;
import com.dev.obat24.R;
import com.dev.obat24.product.objects.Product;
import com.dev.obat24.product.productrating.ProductRatingAddActivity;
import com.google.gson.Gson;
import com.google.gson.JsonObject;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;

import server.ShopServer;

/**
 * The rating chain after an order: confirm it arrived, rate the service, share a
 * recommendation, rate the products. Nothing in the app starts its first screen; it is started
 * here with an order as the chain's screens pass it on (rate/Nps).
 */
@Config(qualifiers = "h2000dp")
public class NpsTest extends AppTest {

    @Test
    public void receivedOrderIsRatedSharedAndItsProductsRated() {
        logIn(101);
        // The extra data carries the share texts and hasRatedOnStore, which routes the chain
        // through ShareActivity.
        Intent start = new Intent().putExtra(NpsConfirmationActivity.EXTRA_NPS, order("OB2405090010",
                "{\"hasRatedOnStore\":true,\"sharePrefix\":\"Belanja di Obat24 itu …\",\"shareSuffix\":\"Unduh Obat24.\",\"shareOptions\":\"mudah, cepat ,apoteker ramah\"}"));
        NpsConfirmationActivity confirm = Robolectric.buildActivity(NpsConfirmationActivity.class, start).setup().get();
        assertEquals("Hai, Sari Wulandari", text(confirm.getWindow().getDecorView(), R.id.textViewName));
        assertEquals("Apakah produk berikut sudah diterima?", text(confirm.getWindow().getDecorView(), R.id.textViewHeader));
        RecyclerView products = confirm.findViewById(R.id.recyclerView);
        // Quantities come from max_qty as order() fills it: 2 of the first product, 1 of the
        // second.
        assertEquals(Arrays.asList("x 2", "x 1"), texts(products, R.id.textViewQty));

        confirm.findViewById(R.id.buttonSudah).performClick();
        // The answer is posted asynchronously, hence the wait until the server's list holds it.
        waitFor(() -> ShopServer.state().list("nps_confirmations").size() == 1);
        assertEquals("sudah", ShopServer.state().list("nps_confirmations").get(0).getAsJsonObject().get("response").getAsString());
        // "sudah" also marks the order itself as received.
        assertTrue(ShopServer.state().find("orders", "order_code", "OB2405090010").get("diterima").getAsBoolean());

        NpsActivity nps = Robolectric.buildActivity(NpsActivity.class, shadowOf(confirm).getNextStartedActivity()).setup().get();
        // The title joins the order code and the outlet name that order() looked up.
        assertEquals("Nilai layanan untuk kode order OB2405090010\n (Pelayanan Apotek Apotek Mitra Gejayan )", text(nps.getWindow().getDecorView(), R.id.nps_activity_title));
        ((EditText) nps.findViewById(R.id.nps_activity_k24klik)).setText("Cepat sampai");
        ((EditText) nps.findViewById(R.id.nps_activity_outlet)).setText("Kemasan rapi");
        // The rating bar is left untouched.
        nps.findViewById(R.id.nps_activity_send).performClick();
        closeThanks();
        JsonObject rating = ShopServer.state().find("nps_ratings", "order_code", "OB2405090010");
        // The untouched rating is stored as 10, and the second test sets 4 stars and gets 8, twice
        // the stars.
        assertEquals(10, rating.get("value").getAsInt());
        assertEquals("Cepat sampai", rating.get("comment").getAsString());
        assertEquals("Kemasan rapi", rating.get("comment_outlet").getAsString());

        ShareActivity share = Robolectric.buildActivity(ShareActivity.class, shadowOf(nps).getNextStartedActivity()).setup().get();
        assertEquals("Belanja di Obat24 itu …", text(share.getWindow().getDecorView(), R.id.prefix_textview));
        RecyclerView tags = share.findViewById(R.id.recyclerview);
        // The option string is split at commas and each part trimmed, so "mudah, cepat ,apoteker
        // ramah" gives three tags.
        assertEquals(Arrays.asList("mudah", "cepat", "apoteker ramah"), texts(tags, R.id.tools_tag_recycler_text));
        share.findViewById(R.id.share_button).performClick();
        assertEquals("Silakan pilih salah satu keunggulan.", ShadowToast.getTextOfLatestToast());
        // Without a chosen tag, sharing only shows the toast and starts nothing.
        assertNull(shadowOf(share).getNextStartedActivity());
        // Selects "cepat".
        tags.getChildAt(1).performClick();
        share.findViewById(R.id.share_button).performClick();
        Intent chooser = shadowOf(share).getNextStartedActivity();
        // The shared text is the prefix with its trailing "…" replaced by the chosen tag, then a
        // blank line, then the suffix.
        assertEquals("Belanja di Obat24 itu cepat\n\nUnduh Obat24.",
                ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getStringExtra(Intent.EXTRA_TEXT));

        share.findViewById(R.id.close_button).performClick();
        // Closing the share screen opens the product rating popup.
        RateProductPopUpActivity rate = Robolectric.buildActivity(RateProductPopUpActivity.class, shadowOf(share).getNextStartedActivity()).setup().get();
        RecyclerView rows = rate.findViewById(R.id.recyclerView);
        // rateMap fills asynchronously, and its one entry goes with the first row already reading
        // "Ubah Penilaian".
        waitFor(() -> rate.rateMap.size() == 1);
        showRows(rows, 2);
        assertEquals("Ubah Penilaian", text(rows.getChildAt(0), R.id.buttonRate));
        assertEquals("Multivitamin Anak Sirup 60 ml", text(rows.getChildAt(0), R.id.textViewName));
        // The second row's label is kept so the test can show that it changes once rated.
        String unrated = text(rows.getChildAt(1), R.id.buttonRate);

        rows.getChildAt(1).findViewById(R.id.buttonRate).performClick();
        Intent add = shadowOf(rate).getNextStartedActivity();
        assertEquals(ProductRatingAddActivity.class.getName(), add.getComponent().getClassName());
        // Product 118 is the second, unrated product, and the extra key is read as a literal
        // string.
        assertEquals(118, add.getIntExtra("EXTRA_PRODUCT_ID", 0));
        // The result carries five stars and a title, as a finished review form returns them.
        shadowOf(rate).receiveResult(add, Activity.RESULT_OK, new Intent().putExtra("RESULT_RATE", 5f).putExtra("RESULT_TITLE", "Bagus"));
        showRows(rows, 2);
        assertFalse(unrated.equals("Ubah Penilaian"));
        assertEquals("Ubah Penilaian", text(rows.getChildAt(1), R.id.buttonRate));
        // With both products rated, the close button reads "SELESAI".
        assertEquals("SELESAI", ((Button) rate.findViewById(R.id.buttonClose)).getText().toString());
    }

    @Test
    public void ordersAreRatedInTurnAndWithoutStoreRatingTheProductsFollow() {
        logIn(101);
        ArrayList<Nps> orders = new ArrayList<>(Arrays.asList(order("OB2405090010", "{}"), order("OB2404220009", "{}")));
        // NpsDialog receives both orders under NpsActivity.EXTRA_NPS, and its rate button passes
        // them on.
        NpsDialog dialog = Robolectric.buildActivity(NpsDialog.class, new Intent().putParcelableArrayListExtra(NpsActivity.EXTRA_NPS, orders)).setup().get();
        dialog.findViewById(R.id.nps_dialog_button_rate).performClick();
        NpsActivity nps = Robolectric.buildActivity(NpsActivity.class, shadowOf(dialog).getNextStartedActivity()).setup().get();

        ((RatingBar) nps.findViewById(R.id.nps_activity_rating)).setRating(4f);
        // Four stars are stored as 8, and the same screen then moves on to the second order.
        nps.findViewById(R.id.nps_activity_send).performClick();
        waitFor(() -> text(nps.getWindow().getDecorView(), R.id.nps_activity_title).contains("OB2404220009"));
        assertEquals(8, ShopServer.state().find("nps_ratings", "order_code", "OB2405090010").get("value").getAsInt());
        // The second order keeps the untouched rating and is stored as 10.
        nps.findViewById(R.id.nps_activity_send).performClick();
        closeThanks();
        assertEquals(10, ShopServer.state().find("nps_ratings", "order_code", "OB2404220009").get("value").getAsInt());

        // The extra data "{}" lacks hasRatedOnStore, so the chain skips ShareActivity and goes
        // straight to the product popup.
        Intent next = shadowOf(nps).getNextStartedActivity();
        assertEquals(RateProductPopUpActivity.class.getName(), next.getComponent().getClassName());
        RateProductPopUpActivity rate = Robolectric.buildActivity(RateProductPopUpActivity.class, next).setup().get();
        // The popup stays open with the order's two products listed.
        assertFalse(rate.isFinishing());
        showRows(rate.findViewById(R.id.recyclerView), 2);

        NpsConfirmationActivity confirm = Robolectric.buildActivity(NpsConfirmationActivity.class,
                new Intent().putExtra(NpsConfirmationActivity.EXTRA_NPS, order("OB2405210011", "{}"))).setup().get();
        // "belum" finishes the confirmation without starting a further screen.
        confirm.findViewById(R.id.buttonBelum).performClick();
        assertTrue(confirm.isFinishing());
        assertNull(shadowOf(confirm).getNextStartedActivity());
        waitFor(() -> ShopServer.state().list("nps_confirmations").size() == 1);
        assertEquals("belum", ShopServer.state().list("nps_confirmations").get(0).getAsJsonObject().get("response").getAsString());
        // The order is left without a "diterima" field.
        assertFalse(ShopServer.state().find("orders", "order_code", "OB2405210011").has("diterima"));
    }

    @Test
    public void anOrderWithoutExtraDataIsConfirmedAsReceived() {
        logIn(101);
        NpsConfirmationActivity confirm = Robolectric.buildActivity(NpsConfirmationActivity.class,
                new Intent().putExtra(NpsConfirmationActivity.EXTRA_NPS, order("OB2405210011", null))).setup().get();
        confirm.findViewById(R.id.buttonSudah).performClick();
        // Null extra data does not stop "sudah" from opening NpsActivity.
        assertEquals(NpsActivity.class.getName(), shadowOf(confirm).getNextStartedActivity().getComponent().getClassName());
    }

    /** Waits for NpsActivity's closing message and presses its Ok. */
    private static void closeThanks() {
        // Waits until the latest dialog is a showing AlertDialog whose message view holds exactly
        // the thanks text.
        waitFor(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog && ShadowDialog.getLatestDialog().isShowing()
                && ShadowDialog.getLatestDialog().findViewById(android.R.id.message) != null
                && "Terima kasih. Review Anda telah kami terima".equals(text(ShadowDialog.getLatestDialog().getWindow().getDecorView(), android.R.id.message)));
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Idling the main looper runs the work queued by the click before the caller looks for the
        // next started activity.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * The order as the rating screens carry it: outlet, shipping method, its products with the
     * quantity bought in max_qty, and the extra data (share texts) as JSON text.
     */
    private static Nps order(String code, String additionalData) {
        JsonObject o = ShopServer.state().find("orders", "order_code", code);
        String outlet = ShopServer.state().find("outlets", "id", o.get("outlet_id").getAsString()).get("name").getAsString();
        // The order code, outlet name, date and shipping method all come from the seeded order.
        Nps nps = new Nps(code, outlet, o.get("date").getAsString(), 0.0, o.get("shipping_method").getAsString());
        nps.productList = new ArrayList<>();
        for (com.google.gson.JsonElement item : o.getAsJsonArray("items")) {
            JsonObject seed = ShopServer.state().product(item.getAsJsonObject().get("product_id").getAsString());
            JsonObject p = new JsonObject();
            // Only id, name and image are copied from the seeded product.
            for (String field : new String[]{"id", "name", "image"}) p.add(field, seed.get(field));
            // The quantity bought goes into max_qty, which the confirmation screen shows as "x 2"
            // and "x 1".
            p.addProperty("max_qty", item.getAsJsonObject().get("qty").getAsInt());
            nps.productList.add(new Gson().fromJson(p, Product.class));
        }
        // The extra data is kept as raw JSON text and may be null, as in the third test.
        nps.additionalData = additionalData;
        return nps;
    }
}
