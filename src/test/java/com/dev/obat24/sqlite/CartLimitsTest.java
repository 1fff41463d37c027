/*
 * Stores one cart row, applies new limits through SQLiteDatabaseHelper, and reads the row back.
 * Robolectric gives each test a fresh application, so rows from one test never reach another.
 */
package com.dev.obat24.sqlite;

import static org.junit.Assert.assertEquals;

import com.dev.obat24.cart.Cart;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The cart screen's check against the server: new limits for a stored row bring its quantity
 * within them (SQLiteDatabaseHelper.updateCart*AndValidate).
 */
@RunWith(RobolectricTestRunner.class)
public class CartLimitsTest {

    private SQLiteDatabaseHelper db;

    @Before
    public void openDatabase() {
        db = new SQLiteDatabaseHelper(RuntimeEnvironment.getApplication());
    }

    /**
     * Each stored row is priced at 5000 with a subtotal of 5000 times its quantity.
     */
    private void stored(String id, double quantity, Integer max, Integer step) {
        db.setCart(new Cart(id, "img.jpg", "Produk " + id, 5000, max, step, false, quantity, 5000 * quantity, "Strip", true));
    }

    @Test
    public void newStepAndMaximumRoundTheQuantityUpToTheStepThenDownWithinTheMaximum() {
        stored("101", 7, 10, 1);
        // Quantity 7 with step 3 rounds up to 9. Against maximum 8 it then drops to the largest
        // multiple of 3 not above 8, which is 6.
        db.updateCartMaxMultipleQtyAndValidate("101", 8, 3);
        assertEquals(6, db.getProductQuantityInCart("101"), 0);
        assertEquals(Integer.valueOf(8), db.getProductMaxQtyInCart("101"));
        assertEquals(Integer.valueOf(3), db.getProductMultiplyQtyInCart("101"));
    }

    @Test
    public void limitsThatLeaveNothingToBuyRemoveTheRow() {
        stored("102", 4, 10, 1);
        // Quantity 4 rounds up to 6 with step 3. The largest multiple of 3 within maximum 2 is 0,
        // so the row goes.
        db.updateCartMaxMultipleQtyAndValidate("102", 2, 3);
        assertEquals(0, db.getCart().size());
    }

    @Test
    public void limitsOfZeroMeanNoneOfTheProductsOwn() {
        stored("103", 5, 10, 1);
        db.updateCartMaxMultipleQtyAndValidate("103", 0, 0);
        // Zero limits leave the stored quantity of 5 as it was.
        assertEquals(5, db.getProductQuantityInCart("103"), 0);
    }

    @Test
    public void newMaximumOfAHamperAppliesToTheHamperRowOnly() {
        stored("7", 8, 10, 1);
        stored("BING_7", 8, 10, 1);
        // "7" and "BING_7" are separate rows. Only the named row is capped, from 8 to 5.
        db.updateCartMaxAndValidate("BING_7", 5);
        assertEquals(5, db.getProductQuantityInCart("BING_7"), 0);
        assertEquals(8, db.getProductQuantityInCart("7"), 0);
    }
}
