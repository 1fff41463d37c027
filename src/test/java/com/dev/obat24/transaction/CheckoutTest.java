/*
 * Robolectric tests that drive checkout screen by screen, from a cart stored in the local database
 * through the address, shipping, payment and confirm screens to a success screen, then check the
 * order that ShopServer's state recorded. The static helpers chain together: cart and fill set up
 * the database and clear Holder, toShipping opens the address screen, toConfirm taps a way and a
 * payment by their visible text, and placeOrder presses the confirm button and returns the screen
 * started next. next consumes the next started intent and builds that activity with setup, so
 * steps must run in order and each screen sees only what the previous one put in its intent.
 * Sub-screen results are handed back by hand through receiveResult, and waitFor polls until server
 * calls have shown their effect.
 */
package com.dev.obat24.transaction;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.widget.EditText;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Parcel;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;

import com.dev.obat24.AppTest;
import com.dev.obat24.api.ApiServiceGenerator;
import com.dev.obat24.R;
import com.dev.obat24.base.BaseDialog;
import com.dev.obat24.cart.Cart;
import com.dev.obat24.cart.CartActivityTest;
import com.dev.obat24.cart.CheckoutCarts;
import com.dev.obat24.sqlite.SQLiteDatabaseHelper;
import com.dev.obat24.tools.DataUtils;
import com.dev.obat24.tools.Holder;
import com.dev.obat24.product.Shop;
import com.dev.obat24.product.objects.Product;
import com.dev.obat24.transaction.checkout.CheckoutInitActivity;
import com.dev.obat24.transaction.checkout.InactiveCheckoutActivity;
import com.dev.obat24.map.MapActivity;
import com.dev.obat24.transaction.checkout.address.CheckoutAddress;
import com.dev.obat24.transaction.checkout.address.CheckoutAddressActivity;
import com.dev.obat24.transaction.checkout.address.CheckoutReceiverActivity;
import com.dev.obat24.transaction.checkout.address.ListAddressActivity;
import com.google.android.gms.maps.model.LatLng;
import com.dev.obat24.transaction.checkout.payment.CheckoutWaktuEstimasiDialog;
import com.dev.obat24.transaction.checkout.payment.ListOutletActivity;
import com.dev.obat24.transaction.success.SuccessRequestProductActivity;
import com.dev.obat24.transaction.checkout.confirm.CheckoutConfirmActivity;
import com.dev.obat24.transaction.checkout.payment.CheckoutPaymentShippingActivity;
import com.dev.obat24.transaction.checkout.confirm.CheckoutVoucherActivity;
import com.dev.obat24.transaction.detail.KieActivity;
import com.dev.obat24.transaction.detail.TransactionDetailActivity;
import com.dev.obat24.transaction.detail.TransactionDetailTest;
import com.dev.obat24.transaction.success.NoRekeningActivity;
import com.dev.obat24.transaction.success.SuccessBankTransferActivity;
import com.dev.obat24.transaction.success.SuccessCodActivity;
import com.dev.obat24.transaction.success.SuccessDanaActivity;
import com.dev.obat24.transaction.success.SuccessGopayActivity;
import com.dev.obat24.transaction.success.SuccessK24KlikPointActivity;
import com.dev.obat24.transaction.success.SuccessPorter;
import com.dev.obat24.transaction.success.SuccessWebViewActivity;
import com.dev.obat24.transaction.success.bebasbayar.SuccessBebasbayarActivity;
import com.dev.obat24.transaction.success.doku.SuccessDokuActivity;
import com.dev.obat24.transaction.success.doku.SuccessDokuAtmActivity;
import com.dev.obat24.transaction.success.doku.SuccessVaActivity;
import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.reflect.TypeToken;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.List;

import okhttp3.Dispatcher;
import server.ShopServer;

/**
 * Checkout from a filled cart to an order's success screen, against the stand-in.
 */
public class CheckoutTest extends AppTest {

    /** Logs user 101 in, stores the methods as the start does and puts the lines in the cart table. */
    static SQLiteDatabaseHelper cart(Object... idQty) {
        SQLiteDatabaseHelper db = logIn(101);
        fill(db, idQty);
        return db;
    }

    /** Stores the payment and shipping methods as the start does and puts the lines in the cart table. */
    static void fill(SQLiteDatabaseHelper db, Object... idQty) {
        // the choices of an earlier checkout stay in Holder for the life of the process
        Holder.getInstance().setCheckoutPayment(null);
        // Both of Holder's checkout choices are cleared together, so a test can't inherit a way or
        // a payment from the one before.
        Holder.getInstance().setCheckoutShipping(null);
        Gson gson = new Gson();
        // The method lists are read from ShopServer's state and stored in the database, so the
        // payment and shipping screens find them without the start screen having run.
        db.setPaymentMethodList(gson.fromJson(ShopServer.state().list("payment_methods"), new TypeToken<List<PaymentMethod>>() {}.getType()));
        db.setShippingMethodList(gson.fromJson(ShopServer.state().list("shipping_methods"), new TypeToken<List<ShippingMethod>>() {}.getType()));
        // idQty alternates product id and quantity, so it needs an even length: cart(105, 2, 101,
        // 3) adds two lines. An odd length fails on idQty[i + 1].
        for (int i = 0; i < idQty.length; i += 2) {
            JsonObject p = ShopServer.state().product(String.valueOf(idQty[i]));
            // The quantity must be an Integer because of the cast. The line total is price times
            // quantity: product 105 at 38.000 with quantity 2 gives 76.000.
            double price = p.get("price").getAsDouble(), qty = ((Integer) idQty[i + 1]).doubleValue();
            // Id, image, name, price, maximum quantity and the resep flag come from the product
            // record; the 1 and the final true are passed as constants.
            db.setCart(new Cart(p.get("id").getAsString(), p.get("image").getAsString(), p.get("name").getAsString(), price,
                    p.get("max_qty").getAsInt(), 1, p.get("resep").getAsBoolean(), qty, price * qty, p.get("satuan").getAsString(), true));
        }
    }

    /** The address screen as the cart's checkout button opens it for a logged-in user. */
    static CheckoutAddressActivity openCheckout(SQLiteDatabaseHelper db) {
        // The cart lines are copied from the database into a CheckoutCarts extra under the key the
        // address screen reads.
        CheckoutCarts carts = new CheckoutCarts();
        carts.setCartList(db.getCart());
        Intent intent = new Intent().putExtra("INDICATOR_EXTRA_CHECKOUT_CART", carts);
        return Robolectric.buildActivity(CheckoutAddressActivity.class, intent).setup().get();
    }

    /**
     * Consumes the next started intent of from, asserts it targets type, and builds that activity
     * through setup, which creates, starts and resumes it. Because the intent is consumed, a
     * second next for the same start fails its null check.
     */
    static <T extends Activity> T next(Activity from, Class<T> type) {
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertNotNull("no screen started from " + from.getClass().getSimpleName(), intent);
        assertEquals(type.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    /** Every shown view whose text starts with the text, in layout order. */
    static List<TextView> texts(View root, String text, List<TextView> found) {
        // A hidden view's whole subtree is skipped, so a matching text inside a GONE section is
        // never found.
        if (root.getVisibility() != View.VISIBLE) return found;
        // It is a prefix match, so a label such as "Transfer Bank (" finds only texts that go on
        // with the bracket, while "Transfer Bank" also finds those.
        if (root instanceof TextView && ((TextView) root).getText().toString().startsWith(text)) found.add((TextView) root);
        if (root instanceof ViewGroup) {
            // Children are visited depth first in index order, which gives the layout order tap
            // relies on.
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) texts(((ViewGroup) root).getChildAt(i), text, found);
        }
        return found;
    }

    /** Taps the last shown text starting with the text, as a person taps its row. */
    static void tap(Activity activity, String text) {
        // Idling first lets pending layout and posted work finish, so the search sees the screen
        // as it is now.
        shadowOf(Looper.getMainLooper()).idle();
        List<TextView> found = texts(activity.getWindow().getDecorView(), text, new ArrayList<>());
        assertTrue("no \"" + text + "\" on " + activity.getClass().getSimpleName(), !found.isEmpty());
        // The last match is taken. When the same label is tapped twice, as with "Bayar di Tempat",
        // the second tap may therefore land on a view that the first tap made visible.
        View v = found.get(found.size() - 1);
        while (!v.isClickable()) v = (View) v.getParent();
        v.performClick();
        // Idling again lets the tap's effects show before the next step looks at the screen.
        shadowOf(Looper.getMainLooper()).idle();
    }

    static String text(Activity a, int id) {
        // The id must name a TextView on a; an id that isn't on the screen ends in a
        // NullPointerException.
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    /** The address screen with the ways to receive the goods at the account's own address. */
    static CheckoutAddressActivity toShipping(SQLiteDatabaseHelper db) {
        CheckoutAddressActivity address = openCheckout(db);
        // The saved addresses arrive from the server. Until the main layout shows, the first
        // address's button isn't there to press.
        waitFor(() -> address.findViewById(R.id.checkout_address_activity_layout_main).getVisibility() == View.VISIBLE);
        address.findViewById(R.id.checkout_alamat_recycler_button).performClick();
        // Pressing the address's button loads the ways to receive the goods; the shipping layout
        // showing means they have arrived.
        waitFor(() -> address.findViewById(R.id.checkout_address_activity_layout_shipping).getVisibility() == View.VISIBLE);
        return address;
    }

    /** From the address list to the confirm screen: first address, the way, the payment. */
    static CheckoutConfirmActivity toConfirm(SQLiteDatabaseHelper db, String wayGroup, String way, String payGroup, String payment) {
        // The same path without points.
        return toConfirm(db, wayGroup, way, payGroup, payment, false);
    }

    static CheckoutConfirmActivity toConfirm(SQLiteDatabaseHelper db, String wayGroup, String way, String payGroup, String payment, boolean points) {
        return toConfirm(toShipping(db), wayGroup, way, payGroup, payment, points);
    }

    static CheckoutConfirmActivity toConfirm(CheckoutAddressActivity address, String wayGroup, String way, String payGroup, String payment, boolean points) {
        // The group is tapped before the way, so the way's row is shown when it is searched for,
        // e.g. "Diantar" then "Antar 1 Jam".
        tap(address, wayGroup);
        tap(address, way);
        CheckoutPaymentShippingActivity pay = toPayment(address);
        tap(pay, payGroup);
        tap(pay, payment);
        // The points checkbox is ticked after the method is chosen and before going on, and it is
        // clicked by id rather than through tap.
        if (points) pay.findViewById(R.id.checkout_payment_shipping_activity_checkbox_k24klikpoint).performClick();
        pay.findViewById(R.id.checkout_payment_shipping_button).performClick();
        CheckoutConfirmActivity confirm = next(pay, CheckoutConfirmActivity.class);
        // The confirm screen's default layout covers it while the server prices the order. Once it
        // is GONE the totals on screen are the server's, and the tests read them after this.
        waitFor(() -> confirm.findViewById(R.id.checkout_confirm_layout_default).getVisibility() == View.GONE);
        return confirm;
    }

    /** From the ways to receive the goods on to the payment screen, once it has its methods. */
    static CheckoutPaymentShippingActivity toPayment(CheckoutAddressActivity address) {
        // Going on from the address screen starts the payment screen, which then loads its
        // methods; once its default layout is GONE they are listed and can be tapped.
        address.findViewById(R.id.checkout_address_activity_shipping_button_next).performClick();
        CheckoutPaymentShippingActivity pay = next(address, CheckoutPaymentShippingActivity.class);
        waitFor(() -> pay.findViewById(R.id.checkout_payment_shipping_activity_layout_default).getVisibility() == View.GONE);
        return pay;
    }

    static JsonObject lastOrder() {
        // The last entry of the orders list is taken as the newest order. This holds because
        // placing an order, like unpaidOrder, appends to that list.
        return ShopServer.state().list("orders").get(ShopServer.state().list("orders").size() - 1).getAsJsonObject();
    }

    static String dialogText() {
        // Idling first shows a dialog that a click has posted.
        shadowOf(Looper.getMainLooper()).idle();
        Dialog dialog = ShadowDialog.getLatestDialog();
        // When there is no dialog, or it has been dismissed, the result is an empty text rather
        // than an exception, so waitFor can keep polling on dialogText().
        TextView message = dialog == null || !dialog.isShowing() ? null : dialog.findViewById(android.R.id.message);
        return message == null ? "" : message.getText().toString();
    }

    static <T extends Activity> T placeOrder(CheckoutConfirmActivity confirm, Class<T> screen) {
        confirm.findViewById(R.id.checkout_confirm_main_button).performClick();
        // Placing the order is a server call. peek doesn't consume the intent, so next can still
        // take it once it is there.
        waitFor(() -> shadowOf(confirm).peekNextStartedActivity() != null);
        return next(confirm, screen);
    }

    @Test
    public void cartToBankTransferOrderWaitingForPayment() {
        // Two of product 105 and three of product 101, the quantities the total below is built
        // from.
        SQLiteDatabaseHelper db = cart(105, 2, 101, 3);
        CheckoutConfirmActivity confirm = toConfirm(db, "Diantar", "Antar 1 Jam", "Transfer Bank (", "Transfer Bank");
        // 2 x 38.000 + 3 x 6.500 + 12.000 for one hour delivery over 1,7 km
        assertEquals("Rp 107.500", text(confirm, R.id.checkout_confirm_total));
        SuccessBankTransferActivity success = placeOrder(confirm, SuccessBankTransferActivity.class);

        JsonObject order = lastOrder();
        // The order code on the success screen arrives after a call, hence the wait; matching it
        // ties the screen to the order just stored.
        waitFor(() -> order.get("order_code").getAsString().equals(text(success, R.id.success_bank_transfer_activity_order_code)));
        // Status 1 is what the payment cases below expect for every method paid later, unlike cash
        // on delivery's 3.
        assertEquals(1, order.get("cart_status_id").getAsInt());
        assertEquals("UNDER ONE HOUR", order.get("shipping_method").getAsString());
        assertEquals(12000, order.get("shipping_cost").getAsInt());
        // Placing the order empties the local cart.
        assertEquals(0, db.getCart().size());
        RecyclerView banks = success.findViewById(R.id.success_bank_transfer_bank_recycler);
        // The success screen lists two shop bank accounts once its call returns.
        waitFor(() -> banks.getAdapter() != null && banks.getAdapter().getItemCount() == 2);

        // the order's detail shows the shop's accounts again
        TransactionDetailActivity detail = Robolectric.buildActivity(TransactionDetailActivity.class,
                new Intent().putExtra("INDICATOR_EXTRA_TRANSACTION_CODE", order.get("order_code").getAsString())).setup().get();
        // The button for the shop's accounts shows only after the detail has loaded the order,
        // hence the wait.
        View rekening = detail.findViewById(R.id.transaction_detail_button_norekening);
        waitFor(() -> rekening.getVisibility() == View.VISIBLE);
        rekening.performClick();
        NoRekeningActivity accounts = next(detail, NoRekeningActivity.class);
        RecyclerView list = accounts.findViewById(R.id.no_rekening_recycler);
        // The accounts screen loads the same two accounts on its own.
        waitFor(() -> list.getAdapter() != null && list.getAdapter().getItemCount() == 2);
    }

    /**
     * A wrong code is refused; a voucher is checked on the subtotal the order is charged
     * (3 promo Vitamin C are over the promo limit, so the server prices them without promo:
     * 150.500, over SEHAT50's minimum of 150.000, while the cart says 129.500).
     */
    @Test
    public void voucherRefusedOrTakenOffTheTotal() {
        SQLiteDatabaseHelper db = cart(105, 3, 103, 1);
        CheckoutConfirmActivity confirm = toConfirm(db, "Diantar", "Antar 1 Jam", "Transfer Bank (", "Transfer Bank");
        // 3 x 45.000 + 15.500 = 150.500 at the server's prices, plus 12.000 shipping, gives
        // 162.500. The confirm total already uses the server's subtotal, not the cart's 129.500.
        assertEquals("Rp 162.500", text(confirm, R.id.checkout_confirm_total));
        confirm.findViewById(R.id.checkout_confirm_voucher_layout_button).performClick();
        CheckoutVoucherActivity voucher = next(confirm, CheckoutVoucherActivity.class);
        ((EditText) voucher.findViewById(R.id.checkout_voucher_edit_text_voucher)).setText("salah1");
        voucher.findViewById(R.id.checkout_voucher_button_check).performClick();
        // A code that doesn't exist is refused with a not-found dialog. The check is a server
        // call, so the test polls the dialog's text.
        waitFor(() -> dialogText().equals("Kode voucher tidak ditemukan"));
        ((EditText) voucher.findViewById(R.id.checkout_voucher_edit_text_voucher)).setText("sehat50");
        voucher.findViewById(R.id.checkout_voucher_button_check).performClick();
        waitFor(() -> dialogText().equals(voucher.getString(R.string.checkout_confirm_voucher_success)));
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // Robolectric doesn't pass a result between separately built activities, so the voucher
        // screen's result is handed to the confirm screen by hand.
        shadowOf(confirm).receiveResult(voucher.getIntent(), Activity.RESULT_OK, shadowOf(voucher).getResultIntent());
        // 162.500 minus the 50.000 voucher gives 112.500.
        assertEquals("Rp 112.500", text(confirm, R.id.checkout_confirm_total));

        placeOrder(confirm, SuccessBankTransferActivity.class);
        assertEquals(50000, lastOrder().get("voucher").getAsInt());
        // The first item's unit price times 3 is 135.000, so each unit was charged 45.000 and not
        // the cart's promo price.
        assertEquals(135000, lastOrder().getAsJsonArray("items").get(0).getAsJsonObject().get("price").getAsInt() * 3);
    }

    /** Each payment ends on its own screen, the order in the state and still unpaid (COD: processed). */
    @Test
    public void eachPaymentEndsOnItsScreenWithTheOrderUnpaid() {
        // Columns: the group label, the method label, the success screen expected, the
        // payment_method the server stores, and the cart_status_id expected. Each case orders two
        // of product 105, so the total is 76.000 + 12.000 shipping = 88.000.
        Object[][] cases = {
                {"Bayar di Tempat", "Bayar di Tempat", SuccessCodActivity.class, "COD", 3},
                {"Transfer Bank (", "Transfer BCA", SuccessBankTransferActivity.class, "TRANSFER BCA", 1},
                {"Virtual Account (", "BCA Virtual", SuccessVaActivity.class, "VA BCA", 1},
                {"Dompet Digital (", "GoPay", SuccessGopayActivity.class, "GOPAY", 1},
                {"Dompet Digital (", "DANA", SuccessDanaActivity.class, "DANA", 1},
                {"Dompet Digital (", "DOKU Wallet", SuccessDokuActivity.class, "DOKU", 1},
                {"Gerai", "Bebasbayar", SuccessBebasbayarActivity.class, "BEBASBAYAR", 1},
                {"Internet Banking", "Danamon", SuccessWebViewActivity.class, "DANAMON", 1},
        };
        for (Object[] c : cases) {
            // Each case refills the cart, since the order before emptied it.
            SQLiteDatabaseHelper db = cart(105, 2);
            // The screen class comes out of the Object row and is cast unchecked to the type
            // placeOrder needs.
            Activity screen = placeOrder(toConfirm(db, "Diantar", "Antar 1 Jam", (String) c[0], (String) c[1]), (Class<? extends Activity>) c[2]);
            JsonObject order = lastOrder();
            assertEquals(c[3], order.get("payment_method").getAsString());
            assertEquals(c[4], order.get("cart_status_id").getAsInt());
            Intent shown = screen.getIntent();
            String code = order.get("order_code").getAsString();
            if (c[3].equals("VA BCA")) {
                // The virtual account shown is a fixed five-digit prefix followed by the order id
                // zero-padded to eleven digits, so order id 42 ends in 00000000042.
                assertEquals("39358" + String.format("%011d", order.get("id").getAsInt()), text(screen, R.id.success_va_text_va_code));
                assertEquals("Rp 88.000", text(screen, R.id.success_va_text_total));
            }
            // The expected 81.400 is 88.000 less 7.600 plus 1.000, the same admin fee the points
            // test adds.
            if (c[3].equals("GOPAY")) assertEquals(88000 - 7600 + 1000, shown.getDoubleExtra("EXTRA_TOTAL_PRICE", 0), 0.1);
            if (c[3].equals("DANA")) assertTrue(shown.getStringExtra("EXTRA_DANA_CHECKOUT_URL").endsWith("dana/checkout/" + code));
            if (c[3].equals("DANAMON")) {
                assertTrue(shown.getStringExtra("EXTRA_TARGET_URL").endsWith("paymentGateway/order/" + code));
                // the gateway's success page leads to the order
                WebView web = screen.findViewById(R.id.success_web_view_activity_webview);
                // The web view client is called directly with the gateway's success address, as if
                // the page had gone there. The screen answers by starting the order's detail with
                // its code.
                shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, ShopServer.baseUrl() + "paymentGateway/success/" + code);
                assertEquals(code, shadowOf(screen).getNextStartedActivity().getStringExtra("INDICATOR_EXTRA_TRANSACTION_CODE"));
            }
        }
    }

    /**
     * Points and paying again: points pay part of a GoPay order; paying again from the order's
     * detail asks for the rest, the points taken off once.
     */
    @Test
    public void pointsPayPartAndPayingAgainAsksForTheRest() {
        SQLiteDatabaseHelper db = cart(105, 2);
        CheckoutConfirmActivity confirm = toConfirm(db, "Diantar", "Antar 1 Jam", "Dompet Digital (", "GoPay", true);
        // 76.000 + 12.000 shipping - 12.500 points + 1.000 admin fee
        assertEquals("Rp 76.500", text(confirm, R.id.checkout_confirm_total));
        placeOrder(confirm, SuccessGopayActivity.class);
        JsonObject order = lastOrder();
        // The 12.500 taken in points is the user's whole balance.
        assertEquals(12500, order.get("potongan_point").getAsInt());
        assertEquals(0, ShopServer.state().user("101").get("point_balance").getAsInt());

        Intent intent = new Intent().putExtra("INDICATOR_EXTRA_TRANSACTION_CODE", order.get("order_code").getAsString());
        TransactionDetailActivity detail = Robolectric.buildActivity(TransactionDetailActivity.class, intent).setup().get();
        View repay = detail.findViewById(R.id.transaction_detail_button_repay);
        waitFor(() -> repay.getVisibility() == View.VISIBLE);
        repay.performClick();
        // Paying again goes through SuccessPorter, which then starts the method's screen; its
        // start comes after a call, hence the wait.
        SuccessPorter porter = next(detail, SuccessPorter.class);
        waitFor(() -> shadowOf(porter).peekNextStartedActivity() != null);
        SuccessGopayActivity gopay = next(porter, SuccessGopayActivity.class);
        // The rest asked for is the first total of 76.500, so the points are not taken off a
        // second time.
        assertEquals(76500, gopay.getIntent().getDoubleExtra("EXTRA_TOTAL_PRICE", 0), 0.1);
    }

    /** A guest logs in on the checkout start; a changed price sends them back to the cart first. */
    @Test
    public void loginOnCheckoutStartThenToTheAddresses() {
        SQLiteDatabaseHelper db = withApiKey();
        // The user isn't logged in yet, so the cart belongs to a guest.
        fill(db, 105, 1);
        // The local price is set below the server's 38.000, so the login finds a changed price.
        db.updateCartPrice("105", 30000);
        CheckoutCarts carts = new CheckoutCarts();
        carts.setCartList(db.getCart());
        Intent intent = new Intent().putExtra("INDICATOR_EXTRA_CHECKOUT_CART", carts);
        CheckoutInitActivity init = Robolectric.buildActivity(CheckoutInitActivity.class, intent).setup().get();
        ((EditText) init.findViewById(R.id.checkout_init_activity_username)).setText("sari.wulandari@mail.example");
        ((EditText) init.findViewById(R.id.checkout_init_activity_password)).setText("rahasia123");
        init.findViewById(R.id.checkout_init_activity_login_email).performClick();
        // The first login finishes the start screen with RESULT_OK and opens a BaseDialog instead
        // of the addresses, after refreshing the local price to 38.000.
        waitFor(init::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(init).getResultCode());
        assertEquals(BaseDialog.class.getName(), shadowOf(init).getNextStartedActivity().getComponent().getClassName());
        assertEquals(38000, db.getCart().get(0).getProductPrice(), 0.1);
        assertEquals(101, db.getLoggedinAccount().getID());

        // Logged out again. The same intent then logs in with the local price already refreshed,
        // and this time the address screen follows.
        db.removeLogin(init);
        CheckoutInitActivity again = Robolectric.buildActivity(CheckoutInitActivity.class, intent).setup().get();
        ((EditText) again.findViewById(R.id.checkout_init_activity_username)).setText("sari.wulandari@mail.example");
        ((EditText) again.findViewById(R.id.checkout_init_activity_password)).setText("rahasia123");
        again.findViewById(R.id.checkout_init_activity_login_email).performClick();
        waitFor(() -> shadowOf(again).peekNextStartedActivity() != null);
        CheckoutAddressActivity address = next(again, CheckoutAddressActivity.class);
        waitFor(() -> address.findViewById(R.id.checkout_address_activity_layout_main).getVisibility() == View.VISIBLE);
    }

    /**
     * A pickup needs a time; the outlet is the nearest until another is picked; the order keeps
     * both and costs no shipping.
     */
    @Test
    public void pickupAtAnotherOutletAtAChosenTime() {
        SQLiteDatabaseHelper db = cart(105, 1, 103, 1);
        CheckoutAddressActivity address = toShipping(db);
        tap(address, "Ambil di Apotek");
        // By default the nearest outlet is the only one shown.
        assertEquals(1, texts(address.getWindow().getDecorView(), "Apotek Mitra Umbulharjo", new ArrayList<>()).size());
        address.findViewById(R.id.checkout_address_activity_shipping_button_next).performClick();
        // Going on without a pickup time shows the time-required dialog.
        assertEquals(address.getString(R.string.checkout_payment_shipping_ambil_waktu_estimasi), dialogText());
        ShadowDialog.getLatestDialog().dismiss();

        address.findViewById(R.id.checkout_shipping_retrieval_recycler_button_change_outlet).performClick();
        ListOutletActivity outlets = next(address, ListOutletActivity.class);
        RecyclerView list = outlets.findViewById(R.id.list_outlet_activity_recycler);
        // The outlet list loads two outlets, and the second row is chosen.
        waitFor(() -> list.getAdapter().getItemCount() == 2);
        list.getChildAt(1).performClick();
        outlets.findViewById(R.id.list_outlet_button).performClick();
        // The outlet screen's result is handed to the address screen by hand, as Robolectric
        // doesn't pass it.
        shadowOf(address).receiveResult(outlets.getIntent(), Activity.RESULT_OK, shadowOf(outlets).getResultIntent());

        address.findViewById(R.id.checkout_address_activity_waktu_estimasi_text).performClick();
        Intent time = shadowOf(address).getNextStartedActivity();
        assertEquals(CheckoutWaktuEstimasiDialog.class.getName(), time.getComponent().getClassName());
        // The time screen is answered with a fixed time string as its result.
        shadowOf(address).receiveResult(time, Activity.RESULT_OK, new Intent().putExtra(CheckoutWaktuEstimasiDialog.INDICATOR_EXTRA_RESULT, "2030-01-15 10:00"));
        CheckoutPaymentShippingActivity pay = toPayment(address);
        tap(pay, "Transfer Bank (");
        pay.findViewById(R.id.checkout_payment_shipping_button).performClick();
        CheckoutConfirmActivity confirm = next(pay, CheckoutConfirmActivity.class);
        waitFor(() -> confirm.findViewById(R.id.checkout_confirm_layout_default).getVisibility() == View.GONE);
        assertEquals("Pukul 10:00", text(confirm, R.id.checkout_confirm_text_time));
        assertEquals("Apotek Mitra Gejayan (4.5 KM)", text(confirm, R.id.checkout_confirm_receiver_name));
        // 38.000 + 15.500 with no shipping charge for a pickup gives 53.500.
        assertEquals("Rp 53.500", text(confirm, R.id.checkout_confirm_total));

        placeOrder(confirm, SuccessBankTransferActivity.class);
        JsonObject order = lastOrder();
        assertEquals("12", order.get("outlet_id").getAsString());
        // The server stores the chosen time with seconds added.
        assertEquals("2030-01-15 10:00:00", order.get("waktu_estimasi").getAsString());
        assertEquals(0, order.get("shipping_cost").getAsInt());
    }

    /**
     * Products go into the cart from their detail; the one marked as no parcel is taken out,
     * and the parcel goes with the ordinary ones.
     */
    @Test
    public void parcelWithoutTheProductThatCannotTravel() {
        // With no arguments, cart only logs in and stores the methods; the cart stays empty.
        SQLiteDatabaseHelper db = cart();
        // Each product goes into the cart by a press of the plus button on its detail screen.
        for (int id : new int[]{105, 101, 111}) Shop.press(Shop.detail(id).findViewById(R.id.product_detail_activity_numberpicker_plus));
        CheckoutAddressActivity address = toShipping(db);
        tap(address, "Kirim Paket");
        tap(address, "Paket Reguler");
        address.findViewById(R.id.checkout_address_activity_shipping_button_next).performClick();
        InactiveCheckoutActivity inactive = next(address, InactiveCheckoutActivity.class);
        // Product 111 can't go as a parcel, so it is listed alone.
        assertEquals(1, ((RecyclerView) inactive.findViewById(R.id.inactive_checkout_activity_recycler)).getAdapter().getItemCount());
        inactive.findViewById(R.id.inactive_checkout_activity_button_delete_products).performClick();
        // Deleting it returns to the address screen through the result, which is handed over by
        // hand; two lines remain in the cart.
        shadowOf(address).receiveResult(inactive.getIntent(), Activity.RESULT_OK, shadowOf(inactive).getResultIntent());
        assertEquals(2, db.getCart().size());
        // The ways reload after the removal, so the test waits for them before choosing again.
        waitFor(() -> !texts(address.getWindow().getDecorView(), "Kirim Paket", new ArrayList<>()).isEmpty());
        tap(address, "Kirim Paket");
        tap(address, "Paket Reguler");
        address.findViewById(R.id.checkout_address_activity_shipping_button_next).performClick();
        next(address, CheckoutPaymentShippingActivity.class);
    }

    /** Notes with other than plain characters are refused; notes and receipt (with its shipping tick) go with the order. */
    @Test
    public void notesAndReceiptGoWithTheOrder() {
        CheckoutConfirmActivity confirm = toConfirm(cart(101, 1), "Diantar", "Antar 1 Jam", "Transfer Bank (", "Transfer Bank");
        confirm.findViewById(R.id.checkout_confirm_button_notes).performClick();
        EditText note = confirm.findViewById(R.id.note_edittext);
        // The check mark is outside ASCII, so the note is refused with the ascii error.
        note.setText("Titip di pos satpam \u2713");
        confirm.findViewById(R.id.note_button_save).performClick();
        assertEquals(confirm.getString(R.string.transaction_checkout_notes_error_ascii), dialogText());
        ShadowDialog.getLatestDialog().dismiss();
        note.setText("Titip di pos satpam");
        confirm.findViewById(R.id.note_button_save).performClick();
        confirm.findViewById(R.id.checkout_confirm_button_kuitansi).performClick();
        ((EditText) confirm.findViewById(R.id.kuitansi_edittext_name)).setText("Sari Wulandari");
        ((EditText) confirm.findViewById(R.id.kuitansi_edittext_name_dokter)).setText("dr. Budi");
        // Ticking this box includes shipping on the receipt; the order stores it as 1.
        confirm.findViewById(R.id.kuitansi_checkbox_include_ongkir).performClick();
        confirm.findViewById(R.id.kuitansi_button_save).performClick();

        placeOrder(confirm, SuccessBankTransferActivity.class);
        JsonObject order = lastOrder();
        assertEquals("Titip di pos satpam", order.get("notes").getAsString());
        assertEquals("Sari Wulandari", order.get("kuitansi_nama").getAsString());
        assertEquals("dr. Budi", order.get("kuitansi_nama_dokter").getAsString());
        assertEquals(1, order.get("kuitansi_include_ongkir").getAsInt());
    }

    /**
     * Payment rules: a pickup can't be paid on delivery, and a bank transfer below the minimum of
     * 10.000 is refused.
     */
    @Test
    public void paymentRulesForASmallPickup() {
        CheckoutAddressActivity address = toShipping(cart(101, 1));
        tap(address, "Ambil di Apotek");
        address.findViewById(R.id.checkout_address_activity_waktu_estimasi_text).performClick();
        // The time screen's intent is taken and answered in one step.
        shadowOf(address).receiveResult(shadowOf(address).getNextStartedActivity(), Activity.RESULT_OK,
                new Intent().putExtra(CheckoutWaktuEstimasiDialog.INDICATOR_EXTRA_RESULT, "2030-01-15 10:00"));
        CheckoutPaymentShippingActivity pay = toPayment(address);
        tap(pay, "Bayar di Tempat");
        // Tapped twice: the first tap takes the group and the second the method now shown under
        // it.
        tap(pay, "Bayar di Tempat");
        pay.findViewById(R.id.checkout_payment_shipping_button).performClick();
        assertEquals(pay.getString(R.string.checkout_payment_shipping_payment_required), dialogText());
        ShadowDialog.getLatestDialog().dismiss();
        tap(pay, "Transfer Bank (");
        pay.findViewById(R.id.checkout_payment_shipping_button).performClick();
        // 6.500 is one unit of product 101 with no shipping for a pickup, below the 10.000 minimum
        // for a transfer.
        assertEquals("Total transaksi Anda (Rp 6.500) tidak mencukupi untuk metode pembayaran yang dipilih. Minimal Rp 10.000", dialogText());
        assertEquals(null, shadowOf(pay).getNextStartedActivity());
    }

    /** The payment of an unpaid order is changed from its detail; it stays unpaid. */
    @Test
    public void changeThePaymentOfAnUnpaidOrder() {
        // Only logs in user 101 and stores the methods; this order is already on the server.
        cart();
        // An order code present in ShopServer's starting orders.
        Intent intent = new Intent().putExtra("INDICATOR_EXTRA_TRANSACTION_CODE", "OB2405210011");
        TransactionDetailActivity detail = Robolectric.buildActivity(TransactionDetailActivity.class, intent).setup().get();
        View change = detail.findViewById(R.id.transaction_detail_button_changepayment);
        waitFor(() -> change.getVisibility() == View.VISIBLE);
        change.performClick();
        CheckoutAddressActivity address = next(detail, CheckoutAddressActivity.class);
        // Opened from the detail, the address screen goes straight to the ways, so no address
        // button is pressed.
        waitFor(() -> address.findViewById(R.id.checkout_address_activity_layout_shipping).getVisibility() == View.VISIBLE);
        tap(address, "Diantar");
        tap(address, "Antar 1 Jam");
        CheckoutPaymentShippingActivity pay = toPayment(address);
        tap(pay, "Bayar di Tempat");
        tap(pay, "Bayar di Tempat");
        pay.findViewById(R.id.checkout_payment_shipping_button).performClick();
        waitFor(() -> shadowOf(pay).peekNextStartedActivity() != null);
        // A changed payment passes through SuccessPorter, like paying again.
        SuccessPorter porter = next(pay, SuccessPorter.class);
        waitFor(() -> shadowOf(porter).peekNextStartedActivity() != null);
        next(porter, SuccessCodActivity.class);
        // The same order is updated in place rather than a new one added.
        JsonObject order = ShopServer.state().find("orders", "order_code", "OB2405210011");
        assertEquals("COD", order.get("payment_method").getAsString());
        assertEquals("UNDER ONE HOUR", order.get("shipping_method").getAsString());
        assertEquals(12000, order.get("shipping_cost").getAsInt());
    }

    /**
     * A product that is not available is requested from its address; the quantity stays
     * within the product's maximum and must be above 0.
     */
    @Test
    public void requestAProductThatIsNotAvailable() {
        logIn(101);
        // deepCopy keeps the removal of label_promo from changing the shared product record.
        JsonObject record = ShopServer.state().product("110").deepCopy();
        record.remove("label_promo");
        Product product = new Gson().fromJson(record, Product.class);
        // With INDICATOR_EXTRA_REQUEST set, the address button leads to the request screen instead
        // of the ways.
        Intent intent = new Intent().putExtra("INDICATOR_EXTRA_REQUEST", true).putExtra("INDICATOR_EXTRA_PRODUCT", product);
        CheckoutAddressActivity address = Robolectric.buildActivity(CheckoutAddressActivity.class, intent).setup().get();
        waitFor(() -> address.findViewById(R.id.checkout_address_activity_layout_main).getVisibility() == View.VISIBLE);
        address.findViewById(R.id.checkout_alamat_recycler_button).performClick();
        RequestProductActivity request = next(address, RequestProductActivity.class);
        request.findViewById(R.id.request_product_activity_send_request).performClick();
        // Sending at quantity 0 is refused.
        assertEquals("Kuantitas produk Anda masih kosong", dialogText());
        ShadowDialog.getLatestDialog().dismiss();
        View plus = request.findViewById(R.id.request_product_activity_numberpicker_plus);
        // Five presses, each a down and up touch event, leave the count at 3, the cap it stops at.
        for (int i = 0; i < 5; i++) {
            plus.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0, 0, 0));
            plus.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 0, 0, 0));
        }
        assertEquals("3", text(request, R.id.request_product_activity_numberpicker_text));
        request.findViewById(R.id.request_product_activity_send_request).performClick();
        waitFor(() -> shadowOf(request).peekNextStartedActivity() != null);
        Activity success = next(request, SuccessRequestProductActivity.class);
        JsonObject order = lastOrder();
        // Prefixing "#" before endsWith accepts the code shown either bare or with a leading "#".
        waitFor(() -> ("#" + order.get("order_code").getAsString()).endsWith(text(success, R.id.success_cod_activity_order_code)));
        assertEquals(3, order.getAsJsonArray("items").get(0).getAsJsonObject().get("qty").getAsInt());
    }

    /** A product request with a gallery photo: a tap on the camera on the way keeps the person's photo; the copy sent is removed. */
    @Test
    public void aRequestKeepsTheGalleryPhotoItSends() throws Exception {
        logIn(101);
        JsonObject record = ShopServer.state().product("110").deepCopy();
        record.remove("label_promo");
        Intent intent = new Intent().putExtra(RequestProductActivity.INDICATOR_EXTRA_REQUEST_PRODUCT, new Gson().fromJson(record, Product.class))
                .putExtra(RequestProductActivity.INDICATOR_EXTRA_REQUEST_ALAMAT, new CheckoutAddress("Ibu", "Sari", "Wulandari", "081234567801",
                        "1", "4", "13", "46", "Baciro", "Jl. Melati Wetan No. 3", "55225", -7.787, 110.383, false));
        RequestProductActivity request = Robolectric.buildActivity(RequestProductActivity.class, intent).setup().get();
        request.findViewById(R.id.request_product_activity_image_chose).performClick();
        // CartActivityTest.photo writes an image to this path in the cache folder.
        File photo = CartActivityTest.photo(new File(request.getCacheDir(), "IMG_7.png"));
        // The gallery pick is answered with the photo's file Uri.
        shadowOf(request).receiveResult(shadowOf(request).getNextStartedActivity(), Activity.RESULT_OK, new Intent().setData(Uri.fromFile(photo)));
        // the camera's permission is asked and not given
        request.findViewById(R.id.request_product_activity_image_camera).performClick();
        // The intent started by the camera tap is discarded, so the later next reads the start
        // that follows the sending.
        shadowOf(request).getNextStartedActivity();
        Shop.press(request.findViewById(R.id.request_product_activity_numberpicker_plus));
        request.findViewById(R.id.request_product_activity_send_request).performClick();
        waitFor(() -> shadowOf(request).peekNextStartedActivity() != null);
        next(request, SuccessRequestProductActivity.class);
        // The person's own file is left in place.
        assertTrue(photo.exists());
        // The copy made under files/resep is removed after sending, leaving that folder empty.
        assertEquals(0, new File(request.getFilesDir(), "resep").list().length);
    }

    /** A payment method the server sends without sort or admin fee goes to the next screen, and so does what follows it. */
    @Test
    public void aPaymentMethodWithoutSortOrAdminFeeCrossesScreens() {
        Parcel parcel = Parcel.obtain();
        // Only metode and name are set, so sort and admin fee are absent from the JSON.
        parcel.writeParcelable(new Gson().fromJson("{\"metode\":\"COD\",\"name\":\"Bayar di Tempat\"}", PaymentMethod.class), 0);
        // Reading back a string written after the method checks that the method's read takes
        // exactly what its write put in; if they disagreed, the string would come back wrong.
        parcel.writeString("LANGSUNG");
        parcel.setDataPosition(0);
        assertEquals("Bayar di Tempat", parcel.<PaymentMethod>readParcelable(PaymentMethod.class.getClassLoader()).getName());
        assertEquals("LANGSUNG", parcel.readString());
    }

    /**
     * A guest's checkout: the address is set on the map, the sender (whose e-mail must be new)
     * is the receiver; the order makes the guest a user, logged in.
     */
    @Test
    public void guestSetsTheAddressOnTheMapAndBecomesAUser() {
        SQLiteDatabaseHelper db = withApiKey();
        fill(db, 105, 2);
        CheckoutCarts carts = new CheckoutCarts();
        carts.setCartList(db.getCart());
        CheckoutInitActivity init = Robolectric.buildActivity(CheckoutInitActivity.class,
                new Intent().putExtra("INDICATOR_EXTRA_CHECKOUT_CART", carts)).setup().get();
        // Going on without logging in opens the address screen as a guest.
        init.findViewById(R.id.checkout_init_activity_login_next).performClick();
        CheckoutAddressActivity address = next(init, CheckoutAddressActivity.class);
        // The first start is answered with an empty OK result, after which the address screen
        // opens the map.
        shadowOf(address).receiveResult(shadowOf(address).getNextStartedActivity(), Activity.RESULT_OK, new Intent());
        Intent map = shadowOf(address).getNextStartedActivity();
        assertEquals(MapActivity.class.getName(), map.getComponent().getClassName());
        // The map's result holds the region ids, village, postcode, address note and coordinates.
        shadowOf(address).receiveResult(map, Activity.RESULT_OK, new Intent()
                .putExtra(MapActivity.EXTRA_RESULT_COUNTRY, "1").putExtra(MapActivity.EXTRA_RESULT_PROVINCE, "4")
                .putExtra(MapActivity.EXTRA_RESULT_CITY, "13").putExtra(MapActivity.EXTRA_RESULT_DISTRICT, "46")
                .putExtra(MapActivity.EXTRA_RESULT_VILLAGE, "Baciro").putExtra(MapActivity.EXTRA_RESULT_ZIP_CODE, "55225")
                .putExtra(MapActivity.EXTRA_RESULT_ADDRESS_NOTE, "Jl. Melati Wetan No. 3")
                .putExtra(MapActivity.EXTRA_RESULT_LAT_LNG, new LatLng(-7.7870, 110.3830)));
        CheckoutReceiverActivity receiver = next(address, CheckoutReceiverActivity.class);
        ((EditText) receiver.findViewById(R.id.checkout_receiver_activity_sender_name)).setText("Rina");
        ((EditText) receiver.findViewById(R.id.checkout_receiver_activity_sender_last_name)).setText("Kartika");
        ((EditText) receiver.findViewById(R.id.checkout_receiver_activity_sender_phone)).setText("081234567899");
        ((EditText) receiver.findViewById(R.id.checkout_receiver_activity_sender_username)).setText("Sari.Wulandari@mail.example");
        ((EditText) receiver.findViewById(R.id.checkout_receiver_activity_sender_password)).setText("rahasia99");
        ((EditText) receiver.findViewById(R.id.checkout_receiver_birthdate)).setText("15-06-1990");
        receiver.findViewById(R.id.checkout_receiver_activity_gender_female).performClick();
        receiver.findViewById(R.id.checkout_receiver_activity_button).performClick();
        EditText email = receiver.findViewById(R.id.checkout_receiver_activity_sender_username);
        // The error appears after a server check, so the test polls the layout's error text.
        waitFor(() -> "Email sudah terdaftar".equals(String.valueOf(((android.support.design.widget.TextInputLayout) receiver.findViewById(R.id.checkout_receiver_activity_sender_username_layout)).getError())));
        email.setText("rina.kartika@mail.example");
        receiver.findViewById(R.id.checkout_receiver_activity_button).performClick();
        waitFor(receiver::isFinishing);
        // The receiver screen's result is handed back by hand. The address screen then shows the
        // ways for the map address.
        shadowOf(address).receiveResult(receiver.getIntent(), Activity.RESULT_OK, shadowOf(receiver).getResultIntent());

        waitFor(() -> address.findViewById(R.id.checkout_address_activity_layout_shipping).getVisibility() == View.VISIBLE);
        placeOrder(toConfirm(address, "Diantar", "Antar 1 Jam", "Transfer Bank (", "Transfer Bank", false), SuccessBankTransferActivity.class);

        // The new user is found by the e-mail that was accepted. The order and the local login
        // both carry its id.
        JsonObject user = ShopServer.state().find("users", "username", "rina.kartika@mail.example");
        assertEquals(user.get("user_id").getAsInt(), lastOrder().get("user_id").getAsInt());
        assertEquals("Ibu", lastOrder().getAsJsonObject("receiver").get("prefix").getAsString());
        assertEquals(user.get("user_id").getAsInt(), db.getLoggedinAccount().getID());
    }

    /** A cart with a prescription medicine goes with the prescription photo; the order has it. */
    @Test
    public void orderWithAPrescriptionPhoto() throws Exception {
        // Product 108 is the prescription medicine the cart needs for the photo path.
        SQLiteDatabaseHelper db = cart(108, 2);
        File photo = new File(RuntimeEnvironment.getApplication().getFilesDir(), "resep-sari.png");
        try (FileOutputStream out = new FileOutputStream(photo)) {
            // A small PNG in the files folder serves as the prescription photo; its path goes in
            // the start screen's intent.
            Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        CheckoutCarts carts = new CheckoutCarts();
        carts.setCartList(db.getCart());
        CheckoutInitActivity init = Robolectric.buildActivity(CheckoutInitActivity.class, new Intent()
                .putExtra("INDICATOR_EXTRA_CHECKOUT_CART", carts).putExtra("INDICATOR_EXTRA_RESEP_IMAGE_PATH", photo.getPath())).setup().get();
        // The start screen with a logged-in user goes straight on to the addresses.
        CheckoutAddressActivity address = next(init, CheckoutAddressActivity.class);
        waitFor(() -> address.findViewById(R.id.checkout_address_activity_layout_main).getVisibility() == View.VISIBLE);
        address.findViewById(R.id.checkout_alamat_recycler_button).performClick();
        waitFor(() -> address.findViewById(R.id.checkout_address_activity_layout_shipping).getVisibility() == View.VISIBLE);
        placeOrder(toConfirm(address, "Diantar", "Antar Hari Ini", "Transfer Bank (", "Transfer Bank", false), SuccessBankTransferActivity.class);

        JsonObject order = lastOrder();
        assertTrue(order.get("is_request_resep").getAsBoolean());
        // Only the file's name is stored with the order, not its path.
        assertEquals("resep-sari.png", order.get("resep_file").getAsString());
        // The "Antar Hari Ini" way is stored as LANGSUNG.
        assertEquals("LANGSUNG", order.get("shipping_method").getAsString());
    }

    /** A delivery order keeps the outlet that serves it; the login keeps its birth date for the KIE form. */
    @Test
    public void deliveryOrderKeepsItsOutletAndTheLoginItsBirthDate() {
        SQLiteDatabaseHelper db = logIn(103);
        fill(db, 105, 1);
        placeOrder(toConfirm(db, "Diantar", "Antar 1 Jam", "Transfer Bank (", "Transfer Bank"), SuccessBankTransferActivity.class);
        // Outlet 31 is the outlet the server picks for this user's address.
        assertEquals("31", lastOrder().get("outlet_id").getAsString());

        // An order of user 103 already on the server, opened through TransactionDetailTest.open.
        TransactionDetailActivity detail = TransactionDetailTest.open("OB2406060106");
        detail.findViewById(R.id.transaction_detail_button_kie).performClick();
        KieActivity kie = next(detail, KieActivity.class);
        EditText age = kie.findViewById(R.id.kie_edittext_usia);
        // The KIE form fills the age after a call, hence the wait.
        waitFor(() -> age.getText().length() > 0);
        // The expected age comes from the same DataUtils call at run time, so the assert holds
        // whatever the current date.
        assertEquals(String.valueOf(DataUtils.getInstance().getAge(new GregorianCalendar(1995, Calendar.AUGUST, 27))), age.getText().toString());
    }

    /** An unpaid order of user 101 with this payment method, as checkout leaves it. */
    static String unpaidOrder(String code, String payment) {
        // Order OB2405210011 serves as the template; deepCopy keeps that order as it was.
        JsonObject order = ShopServer.state().find("orders", "order_code", "OB2405210011").deepCopy();
        // The id is "5" plus the code's last three characters: OB2406010901 gives "5901".
        order.addProperty("id", "5" + code.substring(code.length() - 3));
        order.addProperty("order_code", code);
        order.addProperty("payment_method", payment);
        // Appended to the orders list, so the new order is found by its code and is lastOrder
        // until another is added.
        ShopServer.state().list("orders").add(order);
        return code;
    }

    /**
     * Paying on the services' screens leaves the order unpaid: GoPay's (Midtrans)
     * and DANA's pages never pay, Bebasbayar takes no code; its payment code can be sent again.
     */
    @Test
    public void payingThroughTheServicesLeavesTheOrderUnpaid() {
        logIn(101);
        String dana = unpaidOrder("OB2406010901", "DANA");
        SuccessDanaActivity danaScreen = Robolectric.buildActivity(SuccessDanaActivity.class, new Intent()
                .putExtra("EXTRA_ORDER_CODE", dana).putExtra("EXTRA_TOTAL_PRICE", 50000d)).setup().get();
        // Idling lets the screen finish its first calls before pay is pressed.
        shadowOf(Looper.getMainLooper()).idle();
        danaScreen.findViewById(R.id.buttonPay).performClick();
        waitFor(() -> shadowOf(danaScreen).peekNextStartedActivity() != null);
        Intent page = shadowOf(danaScreen).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, page.getAction());
        // The page opens in a browser through ACTION_VIEW, at the order's checkout path.
        assertTrue(page.getDataString().endsWith("dana/checkout/" + dana));

        String gopay = unpaidOrder("OB2406010902", "GOPAY");
        SuccessGopayActivity gopayScreen = Robolectric.buildActivity(SuccessGopayActivity.class, new Intent()
                .putExtra("EXTRA_ORDER_CODE", gopay).putExtra("EXTRA_TOTAL_PRICE", 50000d)).setup().get();
        gopayScreen.findViewById(R.id.buttonPay).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // After the tap the pay button is still shown, and the order is still unpaid.
        assertEquals(View.VISIBLE, gopayScreen.findViewById(R.id.buttonPay).getVisibility());

        String bebas = unpaidOrder("OB2406010903", "BEBASBAYAR");
        SuccessBebasbayarActivity bebasScreen = Robolectric.buildActivity(SuccessBebasbayarActivity.class, new Intent()
                .putExtra("INDICATOR_EXTRA_ORDER_CODE", bebas).putExtra("INDICATOR_EXTRA_IS_FROM_CHECKOUT", true)).setup().get();
        // The screen shows a payment reference once its call returns; resending the code gives the
        // next reference.
        waitFor(() -> text(bebasScreen, R.id.success_bebasbayar_activity_order_reff).equals("BB59031"));
        ((EditText) bebasScreen.findViewById(R.id.success_bebasbayar_activity_payment_code)).setText("123456");
        bebasScreen.findViewById(R.id.success_bebasbayar_activity_payment_code_button).performClick();
        bebasScreen.findViewById(R.id.success_bebasbayar_activity_resend_button).performClick();
        waitFor(() -> text(bebasScreen, R.id.success_bebasbayar_activity_order_reff).equals("BB59032"));
        // Entering a code and resending leave the screen open.
        assertTrue(!bebasScreen.isFinishing());

        // All three orders are still in status 1.
        for (String code : new String[]{dana, gopay, bebas}) {
            assertEquals(1, ShopServer.state().find("orders", "order_code", code).get("cart_status_id").getAsInt());
        }
    }

    /** DANA's page, asked for by paying before its address came, opens once, not again on coming back. */
    @Test
    public void danaPagePaidForBeforeItsAddressCameOpensOnce() {
        logIn(101);
        // The dispatcher of a client built from ApiServiceGenerator. A running-call count of zero
        // is taken as the screen's server calls having finished.
        Dispatcher calls = ApiServiceGenerator.getHttpClient(RuntimeEnvironment.getApplication()).build().dispatcher();
        ActivityController<SuccessDanaActivity> dana = Robolectric.buildActivity(SuccessDanaActivity.class,
                new Intent().putExtra("EXTRA_ORDER_CODE", unpaidOrder("OB2406010905", "DANA"))).create();
        dana.get().findViewById(R.id.buttonPay).performClick();
        dana.start().resume();
        waitFor(() -> calls.runningCallsCount() == 0);
        // Pausing and resuming again stands for coming back to the screen.
        dana.pause().resume();
        waitFor(() -> calls.runningCallsCount() == 0);
        shadowOf(Looper.getMainLooper()).idle();
        // One page intent is queued and no second, so the page opened once.
        assertNotNull(shadowOf(dana.get()).getNextStartedActivity());
        assertNull(shadowOf(dana.get()).getNextStartedActivity());
    }

    /** DOKU never pays; an ATM payment gets its payment code to pay at an ATM. */
    @Test
    public void dokuAtmGivesAPaymentCodeAndTheOrderWaits() {
        logIn(101);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(android.Manifest.permission.READ_PHONE_STATE);
        String atm = unpaidOrder("OB2406010904", "ATM BERSAMA");
        SuccessDokuActivity doku = Robolectric.buildActivity(SuccessDokuActivity.class, new Intent().putExtra("EXTRA_ORDER_CODE", atm)
                .putExtra("EXTRA_PAYMENT_METHOD", "ATM BERSAMA").putExtra("EXTRA_SHIPPING_METHOD", "PAKET")).setup().get();
        View pay = doku.findViewById(R.id.success_doku_main_button);
        waitFor(() -> pay.isShown());
        pay.performClick();
        SuccessDokuAtmActivity screen = next(doku, SuccessDokuAtmActivity.class);
        // The payment code arrives after the ATM screen's call, hence the wait.
        waitFor(() -> text(screen, R.id.success_doku_atm_payment_code).equals("88565904"));
        // Getting the code leaves the order unpaid in status 1.
        assertEquals(1, ShopServer.state().find("orders", "order_code", atm).get("cart_status_id").getAsInt());
    }

    /** Another saved address is chosen; the ways are those at that address (Sleman's outlet). */
    @Test
    public void anotherSavedAddressChangesTheWays() {
        CheckoutAddressActivity address = toShipping(cart(105, 1));
        // By default the ways come from the outlet near the account's own address.
        assertEquals(1, texts(address.getWindow().getDecorView(), "Apotek Mitra Umbulharjo", new ArrayList<>()).size());
        address.findViewById(R.id.checkout_address_activity_shipping_button_change_address).performClick();
        ListAddressActivity list = next(address, ListAddressActivity.class);
        RecyclerView rows = list.findViewById(R.id.list_address_recycler);
        // Three saved addresses. The wait also needs a second row to be laid out, since
        // getChildAt(1) is clicked next.
        waitFor(() -> rows.getAdapter().getItemCount() == 3 && rows.getChildCount() > 1);
        rows.getChildAt(1).performClick();
        list.findViewById(R.id.list_address_button).performClick();
        // The list's result is handed back by hand; the address screen then reloads the ways for
        // the chosen address.
        shadowOf(address).receiveResult(list.getIntent(), Activity.RESULT_OK, shadowOf(list).getResultIntent());
        waitFor(() -> texts(address.getWindow().getDecorView(), "Apotek Mitra Gejayan", new ArrayList<>()).size() == 1);
        // The shipping address text now names the chosen address's receiver.
        assertTrue(text(address, R.id.checkout_address_activity_shipping_address).contains("Agus Wibowo"));
    }

    /** SuccessPorter sends each payment method to its screen; a web gateway's page is asked anew. */
    @Test
    public void payAgainGoesToThePaymentsScreen() {
        logIn(101);
        // Each row holds the payment method string SuccessPorter is given and the screen it should
        // start.
        Object[][] cases = {
                {"COD", SuccessCodActivity.class}, {"BANK TRANSFER", SuccessBankTransferActivity.class},
                {"VA MANDIRI", SuccessVaActivity.class}, {"DANA", SuccessDanaActivity.class},
                {"BEBASBAYAR", SuccessBebasbayarActivity.class}, {"KARTU KREDIT", SuccessDokuActivity.class},
                {"DANAMON", SuccessWebViewActivity.class},
        };
        for (Object[] c : cases) {
            // The code ends in 10 plus the row's index, so each case gets its own order, from
            // OB2406010910 to OB2406010916.
            String code = unpaidOrder("OB24060109" + (10 + java.util.Arrays.asList(cases).indexOf(c)), (String) c[0]);
            SuccessPorter porter = Robolectric.buildActivity(SuccessPorter.class, new Intent()
                    .putExtra("INDICATOR_EXTRA_ORDER_CODE", code).putExtra("INDICATOR_EXTRA_PAYMENT_METHOD", (String) c[0])
                    .putExtra("INDICATOR_EXTRA_SHIPPING_METHOD", "PAKET").putExtra("INDICATOR_EXTRA_TOTAL_PRICE", 50000d)
                    .putExtra("INDICATOR_EXTRA_VA_CODE", "8950800000005911").putExtra("INDICATOR_EXTRA_VA_EXPIRE_DATE", "2030-01-01 10:00")
                    .putExtra("INDICATOR_EXTRA_IS_REPAY", true)).setup().get();
            waitFor(() -> shadowOf(porter).peekNextStartedActivity() != null);
            Intent intent = shadowOf(porter).getNextStartedActivity();
            // The method string is the assert message, so a failing case names itself.
            assertEquals((String) c[0], ((Class<?>) c[1]).getName(), intent.getComponent().getClassName());
            // A web gateway's address is built anew from the order code.
            if (c[0].equals("DANAMON")) assertTrue(intent.getStringExtra("EXTRA_TARGET_URL").endsWith("paymentGateway/order/" + code));
        }
    }

    /** Points that cover the whole order pay it; the order is paid and ends on the points screen. */
    @Test
    public void pointsPayTheWholeOrder() {
        SQLiteDatabaseHelper db = logIn(103);
        fill(db, 105, 2);
        CheckoutConfirmActivity confirm = toConfirm(db, "Diantar", "Antar 1 Jam", "Transfer Bank (", "Transfer Bank", true);
        // When the points cover the whole order, the payment shown changes to points.
        assertEquals("K24KLIK POINT", text(confirm, R.id.checkout_confirm_text_payment_method));
        placeOrder(confirm, SuccessK24KlikPointActivity.class);
        JsonObject order = lastOrder();
        // Status 2 marks the order as paid.
        assertEquals(2, order.get("cart_status_id").getAsInt());
        // 76.000 + 10.000 for one hour delivery over 0,4 km
        assertEquals(86000, order.get("potongan_point").getAsInt());
        // The points taken come off the user's starting balance of 1.350.000.
        assertEquals(1350000 - 86000, ShopServer.state().user("103").get("point_balance").getAsInt());
    }
}
