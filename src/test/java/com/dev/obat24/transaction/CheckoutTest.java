package com.dev.obat24.transaction;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.dev.obat24.AppTest;
import com.dev.obat24.R;
import com.dev.obat24.cart.Cart;
import com.dev.obat24.cart.CheckoutCarts;
import com.dev.obat24.sqlite.SQLiteDatabaseHelper;
import com.dev.obat24.transaction.checkout.address.CheckoutAddressActivity;
import com.dev.obat24.transaction.checkout.confirm.CheckoutConfirmActivity;
import com.dev.obat24.transaction.checkout.payment.CheckoutPaymentShippingActivity;
import com.dev.obat24.transaction.success.SuccessBankTransferActivity;
import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.reflect.TypeToken;

import org.junit.Test;
import org.robolectric.Robolectric;

import java.util.ArrayList;
import java.util.List;

import server.ShopServer;

/**
 * Checkout from a filled cart to an order's success screen, against the stand-in (issue 16).
 */
public class CheckoutTest extends AppTest {

    /** Logs user 101 in, stores the methods as the start does and puts the lines in the cart table. */
    static SQLiteDatabaseHelper cart(Object... idQty) {
        SQLiteDatabaseHelper db = logIn(101);
        Gson gson = new Gson();
        db.setPaymentMethodList(gson.fromJson(ShopServer.state().list("payment_methods"), new TypeToken<List<PaymentMethod>>() {}.getType()));
        db.setShippingMethodList(gson.fromJson(ShopServer.state().list("shipping_methods"), new TypeToken<List<ShippingMethod>>() {}.getType()));
        for (int i = 0; i < idQty.length; i += 2) {
            JsonObject p = ShopServer.state().product(String.valueOf(idQty[i]));
            double price = p.get("price").getAsDouble(), qty = ((Integer) idQty[i + 1]).doubleValue();
            db.setCart(new Cart(p.get("id").getAsString(), p.get("image").getAsString(), p.get("name").getAsString(), price,
                    p.get("max_qty").getAsInt(), 1, p.get("resep").getAsBoolean(), qty, price * qty, p.get("satuan").getAsString(), true));
        }
        return db;
    }

    /** The address screen as the cart's checkout button opens it for a logged-in user. */
    static CheckoutAddressActivity openCheckout(SQLiteDatabaseHelper db) {
        CheckoutCarts carts = new CheckoutCarts();
        carts.setCartList(db.getCart());
        Intent intent = new Intent().putExtra("INDICATOR_EXTRA_CHECKOUT_CART", carts);
        return Robolectric.buildActivity(CheckoutAddressActivity.class, intent).setup().get();
    }

    static <T extends Activity> T next(Activity from, Class<T> type) {
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertNotNull("no screen started from " + from.getClass().getSimpleName(), intent);
        assertEquals(type.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    /** Every shown view whose text starts with the text, in layout order. */
    static List<TextView> texts(View root, String text, List<TextView> found) {
        if (root.getVisibility() != View.VISIBLE) return found;
        if (root instanceof TextView && ((TextView) root).getText().toString().startsWith(text)) found.add((TextView) root);
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) texts(((ViewGroup) root).getChildAt(i), text, found);
        }
        return found;
    }

    /** Taps the last shown text starting with the text, as a person taps its row. */
    static void tap(Activity activity, String text) {
        shadowOf(Looper.getMainLooper()).idle();
        List<TextView> found = texts(activity.getWindow().getDecorView(), text, new ArrayList<>());
        assertTrue("no \"" + text + "\" on " + activity.getClass().getSimpleName(), !found.isEmpty());
        View v = found.get(found.size() - 1);
        while (!v.isClickable()) v = (View) v.getParent();
        v.performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    /** From the address list to the confirm screen: first address, the way, the payment. */
    static CheckoutConfirmActivity toConfirm(SQLiteDatabaseHelper db, String wayGroup, String way, String payGroup, String payment) {
        CheckoutAddressActivity address = openCheckout(db);
        waitFor(() -> address.findViewById(R.id.checkout_address_activity_layout_main).getVisibility() == View.VISIBLE);
        address.findViewById(R.id.checkout_alamat_recycler_button).performClick();
        waitFor(() -> address.findViewById(R.id.checkout_address_activity_layout_shipping).getVisibility() == View.VISIBLE);
        tap(address, wayGroup);
        tap(address, way);
        address.findViewById(R.id.checkout_address_activity_shipping_button_next).performClick();
        CheckoutPaymentShippingActivity pay = next(address, CheckoutPaymentShippingActivity.class);
        waitFor(() -> pay.findViewById(R.id.checkout_payment_shipping_activity_layout_default).getVisibility() == View.GONE);
        tap(pay, payGroup);
        tap(pay, payment);
        pay.findViewById(R.id.checkout_payment_shipping_button).performClick();
        CheckoutConfirmActivity confirm = next(pay, CheckoutConfirmActivity.class);
        waitFor(() -> confirm.findViewById(R.id.checkout_confirm_layout_default).getVisibility() == View.GONE);
        return confirm;
    }

    @Test
    public void cartToBankTransferOrderWaitingForPayment() {
        SQLiteDatabaseHelper db = cart(105, 2, 101, 3);
        CheckoutConfirmActivity confirm = toConfirm(db, "Diantar", "Antar 1 Jam", "Transfer Bank (", "Transfer Bank");
        // 2 x 38.000 + 3 x 6.500 + 12.000 for one hour delivery over 1,7 km
        assertEquals("Rp 107.500", text(confirm, R.id.checkout_confirm_total));
        confirm.findViewById(R.id.checkout_confirm_main_button).performClick();
        waitFor(() -> shadowOf(confirm).peekNextStartedActivity() != null);
        SuccessBankTransferActivity success = next(confirm, SuccessBankTransferActivity.class);

        JsonObject order = ShopServer.state().list("orders").get(ShopServer.state().list("orders").size() - 1).getAsJsonObject();
        waitFor(() -> order.get("order_code").getAsString().equals(text(success, R.id.success_bank_transfer_activity_order_code)));
        assertEquals(1, order.get("cart_status_id").getAsInt());
        assertEquals("UNDER ONE HOUR", order.get("shipping_method").getAsString());
        assertEquals(12000, order.get("shipping_cost").getAsInt());
        assertEquals(0, db.getCart().size());
    }
}
