/*
 * Calls AppUtils the way the pickers, the product screen and "buy again" do, then reads the stored
 * rows through SQLiteDatabaseHelper on the same activity. addToCart adds the passed quantity,
 * subtractFromCart removes it, and setCart replaces it. Each stored result is kept a multiple of
 * the step within the maximum, and a row that reaches zero is removed.
 */
package com.dev.obat24.tools;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.widget.TextView;

import com.dev.obat24.cart.Cart;
import com.dev.obat24.sqlite.SQLiteDatabaseHelper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;
import java.util.List;

/**
 * The cart changes of the quantity pickers, the product screen and "buy again", made through
 * AppUtils with the Cart objects their callers build.
 */
@RunWith(RobolectricTestRunner.class)
public class CartRulesTest {

    private Activity activity;
    private SQLiteDatabaseHelper db;

    @Before
    public void openScreen() {
        // A bare Activity is enough as the context that AppUtils writes the cart through.
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        db = new SQLiteDatabaseHelper(activity);
    }

    /**
     * A Cart as the pickers build it: quantity is the step to add or take off, subtotal the price
     * of it; the cart screen's minus leaves packet out.
     */
    private static Cart picked(String id, double price, Integer max, Integer step, double quantity) {
        // This constructor leaves packet unset, as the cart screen's minus does.
        return new Cart(id, "img.jpg", "Produk " + id, price, max, step, false, quantity, price * quantity, "Strip");
    }

    private static Cart picked(String id, double price, Integer max, Integer step, double quantity, boolean packet) {
        return new Cart(id, "img.jpg", "Produk " + id, price, max, step, false, quantity, price * quantity, "Strip", packet);
    }

    private Cart row(String id) {
        // Returns null when no row has that id, which the tests use to check a removal.
        for (Cart cart : db.getCart()) {
            if (cart.getProductId().equals(id)) return cart;
        }
        return null;
    }

    @Test
    public void plusAddsOneStepAtATimeUpToTheMaximum() {
        // Six additions of 2 give 2, 4, 6, 8, 10, and the sixth is capped at the maximum of 10.
        for (int i = 0; i < 6; i++) {
            AppUtils.getInstance().addToCart(activity, picked("101", 6500, 10, 2, 2, true));
        }
        assertEquals(10, db.getProductQuantityInCart("101"), 0);
        // The subtotal follows the stored quantity: 10 times 6500 is 65000.
        assertEquals(65000, row("101").getSubtotal(), 0);
    }

    @Test
    public void additionKeepsTheQuantityAMultipleOfTheStepWithinTheMaximum() {
        db.setCart(picked("102", 1000, 10, 1, 7));
        // 7 plus 3 is 10, which is not a multiple of the new step 3, so it drops to 9.
        AppUtils.getInstance().addToCart(activity, picked("102", 1000, 10, 3, 3));
        assertEquals(9, db.getProductQuantityInCart("102"), 0);

        // A maximum below the step leaves nothing to buy: nothing is stored.
        AppUtils.getInstance().addToCart(activity, picked("103", 1000, 2, 3, 3));
        assertEquals(null, row("103"));
    }

    @Test
    public void minusTakesOffOnlyTheQuantityAndRemovesTheRowAtZero() {
        AppUtils.getInstance().setCart(activity, picked("104", 4000, 10, 2, 4, true));

        // The Cart passed here has no packet flag, yet the stored row keeps its own.
        AppUtils.getInstance().subtractFromCart(activity, picked("104", 4000, 10, 2, 2));
        assertEquals(2, db.getProductQuantityInCart("104"), 0);
        assertTrue("the row stays a parcel product", row("104").getPacket());

        AppUtils.getInstance().subtractFromCart(activity, picked("104", 4000, 10, 2, 2));
        assertEquals(null, row("104"));
    }

    @Test
    public void productScreenSetsTheQuantityAsChosenAndZeroRemovesIt() {
        AppUtils.getInstance().setCart(activity, picked("105", 2500, 10, 1, 7, true));
        // The second call replaces 7 with 3 instead of adding it.
        AppUtils.getInstance().setCart(activity, picked("105", 2500, 10, 1, 3, true));
        assertEquals(3, db.getProductQuantityInCart("105"), 0);

        AppUtils.getInstance().setCart(activity, picked("105", 2500, 10, 1, 0, true));
        assertEquals(null, row("105"));
    }

    @Test
    public void buyAgainAddsEachOrderedQuantityWithinItsLimits() {
        db.setCart(picked("106", 3000, 4, 1, 2));
        // The batch addToCart takes a view, so one is attached as the activity's content first.
        TextView anchor = new TextView(activity);
        activity.setContentView(anchor);

        List<Cart> ordered = Arrays.asList(picked("106", 3000, 4, 1, 3), picked("107", 8000, 10, 1, 1));
        AppUtils.getInstance().addToCart(activity, ordered, anchor);

        // 2 stored plus 3 ordered is 5, capped at the maximum of 4. The product not yet in the
        // cart is stored with its ordered quantity of 1.
        assertEquals(4, db.getProductQuantityInCart("106"), 0);
        assertEquals(1, db.getProductQuantityInCart("107"), 0);
    }
}
