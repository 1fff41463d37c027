package com.dev.obat24.cart;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import com.dev.obat24.AppTest;
import com.dev.obat24.R;
import com.dev.obat24.base.BaseDialog;
import com.dev.obat24.product.search.ProductSearchActivity;
import com.dev.obat24.sqlite.SQLiteDatabaseHelper;
import com.dev.obat24.tools.ResepHelper;
import com.dev.obat24.transaction.checkout.CheckoutInitActivity;
import com.dev.obat24.transaction.checkout.address.CheckoutAddressActivity;
import com.dev.obat24.resep.ResepDisplayDialog;
import com.google.gson.JsonObject;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

import android.graphics.Bitmap;

import server.ShopServer;

/**
 * B1-B5: the cart screen against the stand-in: its check (limits, prices, stock, minimum,
 * cashback), quantities and removal, suggestions, notes and tutorial, and the way to checkout
 * with and without prescription products.
 */
public class CartActivityTest extends AppTest {

    private static Cart row(String id, double price, Integer max, Integer step, double qty, boolean resep) {
        return new Cart(id, "img.jpg", "Produk " + id, price, max, step, resep, qty, price * qty, "Strip", false);
    }

    private static CartActivity open() {
        CartActivity cart = Robolectric.buildActivity(CartActivity.class).setup().get();
        waitFor(() -> cart.getMinimumPaymentSuccess);
        return cart;
    }

    /** The next screen the activity started of that class, skipping others (tutorial, dialogs). */
    private static Intent started(Activity activity, Class<?> type) {
        Intent intent;
        while ((intent = shadowOf(activity).getNextStartedActivity()) != null) {
            if (intent.getComponent() != null && intent.getComponent().getClassName().equals(type.getName())) return intent;
        }
        return null;
    }

    private static View child(RecyclerView list, int position, int id) {
        return list.findViewHolderForAdapterPosition(position).itemView.findViewById(id);
    }

    private static void press(View button) {
        long t = SystemClock.uptimeMillis();
        button.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 0, 0, 0));
        button.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, 0, 0, 0));
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static String text(View view) {
        return ((TextView) view).getText().toString();
    }

    @Test
    public void cartCheckUpdatesPricesLimitsAndStockAndTellsItInOneDialog() {
        SQLiteDatabaseHelper db = logIn(101);
        db.setCart(row("101", 6000, 10, 1, 2, false));
        db.setCart(row("116", 1500, 50, 1, 3, false));
        db.setCart(row("123", 9000, 10, 1, 1, false));
        db.setCart(row("BING_501", 185000, 10, 1, 7, false));

        CartActivity cart = Robolectric.buildActivity(CartActivity.class).setup().get();
        RecyclerView list = cart.findViewById(R.id.cart_activity_recycler);
        waitFor(() -> list.getAdapter().getItemCount() == 3);

        // Price 6000 -> 6500, Oralit's step 5 rounds 3 up to 5, the hamper's stock of 5 cuts 7,
        // Kasa Steril is no longer sold.
        assertEquals(6500, db.getProductPriceInCart("101"), 0);
        assertEquals(5, db.getProductQuantityInCart("116"), 0);
        assertEquals(5, db.getProductQuantityInCart("BING_501"), 0);
        assertEquals(0, db.getProductQuantityInCart("123"), 0);
        assertEquals(25000, db.getMinimumPayment(), 0);
        Intent dialog = started(cart, BaseDialog.class);
        assertEquals("- Isi keranjang Anda telah berubah. Silakan periksa kembali.\n- Stok Kasa Steril 16 x 16 cm isi 10 habis.",
                dialog.getStringExtra(BaseDialog.EXTRA_DIALOG_MESSAGE));
        // 2 x 6500 + 5 x 1500 + 5 x 185000 = 945500, 2 % cashback for a known user
        assertEquals("Rp 945.500", text(cart.findViewById(R.id.cart_activity_total_text)));
        assertEquals(View.VISIBLE, cart.findViewById(R.id.cashback_value_layout).getVisibility());
        assertEquals("Rp 18.910", text(cart.findViewById(R.id.cart_activity_total_cashback)));

        // Suggestions of the cart's categories come after the check.
        RecyclerView suggestions = cart.findViewById(R.id.cart_activity_linkselling_recycler);
        waitFor(() -> suggestions.getAdapter().getItemCount() > 0);
        assertEquals(View.VISIBLE, cart.findViewById(R.id.cart_activity_linkselling_layout).getVisibility());
    }
}
