/*
 * Drives the order detail screen against the test server as logged-in account 103, covering what
 * it shows, what each action does to the stored order, and which action buttons each order's
 * status leaves visible. Most tests open an order by code through open(), then read the server's
 * stored record through order() to check the effect. texts() flattens the visible text of a view
 * tree into one string, so list contents can be checked with contains and endsWith.
 */
package com.dev.obat24.transaction.detail;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.dev.obat24.AppTest;
import com.dev.obat24.R;
import com.dev.obat24.home.MenuActivity;
import com.dev.obat24.home.notifikasi.pesan.DetailPesanActivity;
import com.dev.obat24.outlet.OutletMapActivity;
import com.dev.obat24.transaction.SimpleWebViewActivity;
import com.dev.obat24.transaction.success.NoRekeningActivity;
import com.google.gson.JsonObject;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import server.ShopServer;
import server.ShopState;

/**
 * An order's detail from the purchase history (products, merchandise, totals, outlet map,
 * status messages); cancelling an order or marking it received; the actions each status
 * allows.
 */
public class TransactionDetailTest extends AppTest {

    @Test
    public void historyRowOpensTheOrderWithItsLinesTotalsOutletAndStatusMessages() {
        logIn(103);
        MenuActivity menu = Robolectric.buildActivity(MenuActivity.class).setup().get();
        RecyclerView list = menu.findViewById(R.id.home_fragment_pembelian_recycler);
        // The history holds eight orders; position 7 is the last row, and it has no view holder
        // until the list is scrolled there.
        waitFor(() -> list.getAdapter() != null && list.getAdapter().getItemCount() == 8);
        list.scrollToPosition(7);
        waitFor(() -> list.findViewHolderForAdapterPosition(7) != null);
        View row = list.findViewHolderForAdapterPosition(7).itemView;
        assertEquals("#OB2406010101", ((TextView) row.findViewById(R.id.transaction_list_recycler_code)).getText().toString());
        row.findViewById(R.id.transaction_list_recycler_button_detail).performClick();

        TransactionDetailActivity detail = Robolectric.buildActivity(TransactionDetailActivity.class,
                shadowOf(menu).getNextStartedActivity()).setup().get();
        assertEquals("Menunggu pembayaran", text(detail, R.id.textViewTransactionStatus));
        assertEquals("PAKET (Apotek Mitra Dago)", text(detail, R.id.textViewShippingMethod));
        String products = texts(detail.findViewById(R.id.recyclerViewProduct));
        assertTrue(products, products.contains("Susu Pertumbuhan Anak 1-3 Tahun Vanila 400 g") && products.contains("Plester Luka Kain isi 10"));
        String merchandise = texts(detail.findViewById(R.id.recyclerViewMerchandise));
        assertTrue(merchandise, merchandise.contains("Tas Belanja Kain"));
        String summary = texts(detail.findViewById(R.id.recyclerViewPricing));
        // The total is the last text in the summary: 109.000 plus 18.000 gives 127.000.
        assertTrue(summary, summary.contains("Rp 109.000") && summary.contains("Rp 18.000") && summary.endsWith("Rp 127.000"));

        ((View) detail.findViewById(R.id.textViewShippingMethod).getParent()).performClick();
        Intent map = shadowOf(detail).getNextStartedActivity();
        assertEquals(OutletMapActivity.class.getName(), map.getComponent().getClassName());
        assertEquals("Apotek Mitra Dago", map.getStringExtra(OutletMapActivity.INDICATOR_EXTRA_NAME));
        // The latitude is a double, so it is compared with a 1e-6 tolerance.
        assertEquals(-6.8931, map.getDoubleExtra(OutletMapActivity.INDICATOR_EXTRA_LATITUDE, 0), 1e-6);

        detail.findViewById(R.id.buttonTransactionStatusTrack).performClick();
        DetailPesanActivity messages = Robolectric.buildActivity(DetailPesanActivity.class,
                shadowOf(detail).getNextStartedActivity()).setup().get();
        RecyclerView status = messages.findViewById(R.id.detail_pesan_activity_update_pesanan_recycler);
        waitFor(() -> status.getAdapter().getItemCount() == 1);
        // The status list is measured and laid out by hand so its rows exist as child views;
        // without this, texts() would find no rows.
        status.measure(0, 0);
        status.layout(0, 0, 1000, 2000);
        String statusTexts = texts(status);
        assertTrue(statusTexts, statusTexts.contains("OB2406010101") && statusTexts.contains("Menunggu pembayaran"));
    }

    @Test
    public void cancelNeedsAReasonThenFailsTheOrder() {
        logIn(103);
        // The order date is moved to now, so the cancel button is reachable on this order even
        // though its stored date is past the cancel deadline.
        order("OB2406010101").addProperty("date", new SimpleDateFormat(ShopState.DATE_FORMAT, Locale.US).format(new Date()));
        TransactionDetailActivity detail = open("OB2406010101");
        detail.findViewById(R.id.transaction_detail_button_cancel).performClick();
        // Running the main looper's pending work lets the cancel sheet appear before it is fetched
        // as the latest dialog.
        shadowOf(android.os.Looper.getMainLooper()).idle();
        Dialog sheet = ShadowDialog.getLatestDialog();
        // Pressing the button with an empty reason must leave the sheet open and the order at
        // status 1.
        sheet.findViewById(R.id.transaction_cancel_bottomsheet_button_main).performClick();
        assertTrue(sheet.isShowing());
        assertEquals(1, order("OB2406010101").get("cart_status_id").getAsInt());

        ((EditText) sheet.findViewById(R.id.transaction_cancel_bottomsheet_note)).setText("Salah pilih produk");
        sheet.findViewById(R.id.transaction_cancel_bottomsheet_button_main).performClick();
        // A valid cancel closes the screen with RESULT_OK, which lets the caller know to refresh,
        // and sets the order to status 6 with the reason stored.
        waitFor(detail::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(detail).getResultCode());
        assertEquals(6, order("OB2406010101").get("cart_status_id").getAsInt());
        assertEquals("Salah pilih produk", order("OB2406010101").get("cancel_reason").getAsString());
    }

    @Test
    public void receivedOrderIsClosedAndShownFinished() {
        logIn(103);
        TransactionDetailActivity detail = open("OB2406020102");
        // A sent order offers no cancel button, only the button that marks it received.
        assertEquals(View.GONE, detail.findViewById(R.id.transaction_detail_button_cancel).getVisibility());
        detail.findViewById(R.id.transaction_detail_button_closeorder).performClick();
        android.support.v7.app.AlertDialog confirm = (android.support.v7.app.AlertDialog) ShadowDialog.getLatestDialog();
        confirm.getButton(Dialog.BUTTON_POSITIVE).performClick();
        // Status 5 is the finished state; once it is reached, the closing button is hidden.
        waitFor(() -> "Transaksi selesai".equals(text(detail, R.id.textViewTransactionStatus)));
        assertEquals(5, order("OB2406020102").get("cart_status_id").getAsInt());
        assertEquals(View.GONE, detail.findViewById(R.id.transaction_detail_button_closeorder).getVisibility());
    }

    @Test
    public void actionsFollowTheOrderStatus() {
        logIn(103);
        // waiting for a transfer (cancel deadline passed): confirm, bank accounts, change payment
        assertButtons(open("OB2406010101"), R.id.transaction_detail_button_confirm, R.id.transaction_detail_button_norekening,
                R.id.transaction_detail_button_changepayment);
        // sent: received; waiting for a prescription: upload; finished with counselling: KIE form
        assertButtons(open("OB2406020102"), R.id.transaction_detail_button_closeorder);
        // Each call checks all eight action buttons, so any button not listed for an order must be
        // hidden.
        assertButtons(open("OB2406050105"), R.id.transaction_detail_button_uploadresep);
        assertButtons(open("OB2406060106"), R.id.transaction_detail_button_kie);
        // waiting for a card payment: pay again through the gateway, or change the method
        assertButtons(open("OB2406070107"), R.id.transaction_detail_button_changepayment, R.id.transaction_detail_button_repay);
    }

    @Test
    public void transferOrderListsTheShopsBankAccounts() {
        logIn(103);
        TransactionDetailActivity detail = open("OB2406010101");
        detail.findViewById(R.id.transaction_detail_button_norekening).performClick();
        NoRekeningActivity banks = Robolectric.buildActivity(NoRekeningActivity.class, shadowOf(detail).getNextStartedActivity()).setup().get();
        RecyclerView list = banks.findViewById(R.id.no_rekening_recycler);
        // The shop has two bank accounts; the list is laid out by hand for the same reason as the
        // status list above.
        waitFor(() -> list.getAdapter() != null && list.getAdapter().getItemCount() == 2);
        list.measure(0, 0);
        list.layout(0, 0, 1000, 2000);
        String texts = texts(list);
        assertTrue(texts, texts.contains("0123456789") && texts.contains("1370012345678") && texts.contains("PT Apotek Mitra Sehat"));
    }

    @Test
    public void deliveryWindowShowsOnlyWhileTheOrderIsOnItsWay() {
        logIn(103);
        TransactionDetailActivity onTheWay = open("OB2406040104");
        // The delivery estimate and its progress view are visible only for an order on its way; a
        // returned order hides both.
        assertEquals(View.VISIBLE, onTheWay.findViewById(R.id.textViewEstimasi).getVisibility());
        assertEquals(View.VISIBLE, onTheWay.findViewById(R.id.viewProgress).getVisibility());
        TransactionDetailActivity returned = open("OB2406080108");
        assertEquals("Barang retur", text(returned, R.id.textViewTransactionStatus));
        assertEquals(View.GONE, returned.findViewById(R.id.textViewEstimasi).getVisibility());
        assertEquals(View.GONE, returned.findViewById(R.id.viewProgress).getVisibility());
    }

    @Test
    public void paymentVerificationLinkOpensTheVerificationPage() {
        logIn(103);
        TransactionDetailActivity detail = open("OB2406070107");
        detail.findViewById(R.id.textViewPaymentMethod).performClick();
        Intent intent = shadowOf(detail).getNextStartedActivity();
        assertEquals(SimpleWebViewActivity.class.getName(), intent.getComponent().getClassName());
        SimpleWebViewActivity page = Robolectric.buildActivity(SimpleWebViewActivity.class, intent).setup().get();
        // The payment-method text opens a web page for this order's code under the server's base
        // URL.
        assertEquals(ShopServer.baseUrl() + "payment/verification/OB2406070107",
                shadowOf((android.webkit.WebView) page.findViewById(R.id.tools_webviewer_webview)).getLastLoadedUrl());
    }

    /**
     * Every action button on the detail screen; assertButtons goes through all of them.
     */
    private static final int[] ACTIONS = {R.id.transaction_detail_button_confirm, R.id.transaction_detail_button_norekening,
            R.id.transaction_detail_button_changepayment, R.id.transaction_detail_button_repay, R.id.transaction_detail_button_closeorder,
            R.id.transaction_detail_button_uploadresep, R.id.transaction_detail_button_kie, R.id.transaction_detail_button_cancel};

    /**
     * Each button in ACTIONS must be visible if and only if it appears in shown, so one call
     * checks both what is shown and what is hidden.
     */
    private static void assertButtons(Activity detail, int... shown) {
        for (int id : ACTIONS) {
            boolean expected = false;
            // The inner loop only ORs matches together, so order and duplicates in shown do not
            // matter.
            for (int s : shown) expected |= s == id;
            // The failure message is the button's resource name, which says which button broke the
            // rule.
            assertEquals(detail.getResources().getResourceEntryName(id), expected,
                    detail.findViewById(id).getVisibility() == View.VISIBLE);
        }
    }

    /** The detail screen as a link or a notification opens it: by order code. */
    public static TransactionDetailActivity open(String orderCode) {
        // Only the order code is passed, so the screen must load everything else itself.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), TransactionDetailActivity.class)
                .putExtra(TransactionDetailActivity.INDICATOR_EXTRA_TRANSACTION_CODE, orderCode);
        TransactionDetailActivity detail = Robolectric.buildActivity(TransactionDetailActivity.class, intent).setup().get();
        // Callers read views only after layoutDefault is hidden.
        waitFor(() -> detail.findViewById(R.id.layoutDefault).getVisibility() == View.GONE);
        assertNotNull(detail.findViewById(R.id.textViewOrderCode));
        // A code the screen cannot load would make the activity finish; the returned activity is
        // known to be still open.
        assertFalse(detail.isFinishing());
        return detail;
    }

    public static JsonObject order(String orderCode) {
        // The order is looked up by its order_code in the test server's "orders" state.
        return ShopServer.state().find("orders", "order_code", orderCode);
    }

    public static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /** The texts of the shown TextViews under the view, one a line. */
    public static String texts(View view) {
        // A newline is put before each text and trim removes the first one; for example, texts "A"
        // and "B" give "A\nB".
        StringBuilder out = new StringBuilder();
        collect(view, out);
        return out.toString().trim();
    }

    private static void collect(View view, StringBuilder out) {
        // A view that is not visible is skipped together with all its children, so hidden rows and
        // buttons add nothing.
        if (view.getVisibility() != View.VISIBLE) return;
        // Any TextView subclass, such as a Button or EditText, counts too, but empty texts add no
        // line.
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) out.append('\n').append(((TextView) view).getText());
        // Children are visited depth-first in child order, so the text follows the on-screen order
        // of the layout.
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) collect(((ViewGroup) view).getChildAt(i), out);
        }
    }
}
