/*
 * Exercises CartActivity under Robolectric: the check on open that rewrites cart rows, plus and
 * minus presses with their remove prompt, swipe buttons, suggestions, the empty state, the
 * tutorial and help note, and the routes to the checkout screens. Each test seeds the SQLite cart
 * with row, opens the screen, acts through views and touch events, and then reads results from the
 * database, from the views, or from Intents that started takes off the activity's shadow. The
 * press, swipeOpen and tap helpers idle the main looper after their touches, so posted work has
 * run before the asserts.
 */
package com.dev.obat24.cart;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import com.dev.obat24.AppTest;
import com.dev.obat24.R;
import com.dev.obat24.base.BaseDialog;
import com.dev.obat24.product.search.ProductSearchActivity;
import com.dev.obat24.sqlite.SQLiteDatabaseHelper;
import com.dev.obat24.transaction.checkout.CheckoutInitActivity;
import com.dev.obat24.tools.AppUtils;
import com.dev.obat24.transaction.checkout.address.CheckoutAddressActivity;
import com.dev.obat24.wishlist.WishlistBottomSheet;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

import server.ShopServer;

import android.graphics.Bitmap;

/**
 * The cart screen against the stand-in: its check (limits, prices, stock, minimum,
 * cashback), quantities and removal, suggestions, notes and tutorial, and the way to checkout
 * with and without prescription products.
 */
public class CartActivityTest extends AppTest {

    /**
     * Builds a Cart row whose total is price x qty, with the image, the name "Produk <id>" and the
     * unit "Strip" fixed. A resep value of true gives the prescription rows used in the checkout
     * tests.
     */
    private static Cart row(String id, double price, Integer max, Integer step, double qty, boolean resep) {
        return new Cart(id, "img.jpg", "Produk " + id, price, max, step, resep, qty, price * qty, "Strip", false);
    }

    /**
     * Waits on getMinimumPaymentSuccess so a test acts only once the minimum purchase value is
     * known. The first test builds the activity itself instead and waits on the row count.
     */
    private static CartActivity open() {
        CartActivity cart = Robolectric.buildActivity(CartActivity.class).setup().get();
        waitFor(() -> cart.getMinimumPaymentSuccess);
        return cart;
    }

    /** The next screen the activity started of that class, skipping others (tutorial, dialogs). */
    private static Intent started(Activity activity, Class<?> type) {
        Intent intent;
        // Each call to getNextStartedActivity uses up one Intent, so skipped screens are gone for
        // later calls. Intents without a component are passed over, and the result is null once no
        // Intent of the type is left.
        while ((intent = shadowOf(activity).getNextStartedActivity()) != null) {
            if (intent.getComponent() != null && intent.getComponent().getClassName().equals(type.getName())) return intent;
        }
        return null;
    }

    /**
     * findViewHolderForAdapterPosition gives null for a row that is not laid out, so this only
     * reaches rows on screen.
     */
    private static View child(RecyclerView list, int position, int id) {
        return list.findViewHolderForAdapterPosition(position).itemView.findViewById(id);
    }

    private static void press(View button) {
        // Stamps both events with the current uptime and then idles the main looper, so work the
        // listeners post runs before the caller asserts.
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
        // Only three rows remain because the check drops 123, which is no longer sold.
        waitFor(() -> list.getAdapter().getItemCount() == 3);

        // Price 6000 -> 6500, Oralit's step 5 rounds 3 up to 5, the hamper's stock of 5 cuts 7,
        // Kasa Steril is no longer sold.
        assertEquals(6500, db.getProductPriceInCart("101"), 0);
        assertEquals(5, db.getProductQuantityInCart("116"), 0);
        assertEquals(5, db.getProductQuantityInCart("BING_501"), 0);
        assertEquals(0, db.getProductQuantityInCart("123"), 0);
        // The check also stores the minimum payment, the same 25.000 that the checkout and help
        // tests expect.
        assertEquals(25000, db.getMinimumPayment(), 0);
        // Every change comes in one BaseDialog Intent whose message has one line per change,
        // joined with newlines.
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

    @Test
    public void plusMinusChangeTheRowWithinItsLimitsAndMinusToZeroAsksBeforeRemoving() {
        SQLiteDatabaseHelper db = logIn(101);
        db.setCart(row("101", 6500, 10, 1, 2, false));
        db.setCart(row("110", 32000, 3, 1, 3, false));
        db.setCart(row("BING_501", 185000, 5, 1, 1, false));
        CartActivity cart = open();
        RecyclerView list = cart.findViewById(R.id.cart_activity_recycler);

        // 101 goes from 2 to 3, so its subtotal is 3 x 6500 = 19.500.
        press(child(list, 0, R.id.cart_recycler_numberpicker_plus));
        assertEquals(3, db.getProductQuantityInCart("101"), 0);
        assertEquals("Rp 19.500", text(child(list, 0, R.id.cart_recycler_subtotal)));
        // 110 is already at its maximum of 3, so plus leaves it there, and the total is 19500 + 3
        // x 32000 + 185000 = 300500.
        press(child(list, 1, R.id.cart_recycler_numberpicker_plus));
        assertEquals("at its maximum", 3, db.getProductQuantityInCart("110"), 0);
        assertEquals("Rp 300.500", text(cart.findViewById(R.id.cart_activity_total_text)));

        // The hamper's minus to zero asks; a hamper is no product of a Kotak P3K folder, so
        // saving it there leaves the row as it is.
        press(child(list, 2, R.id.cart_recycler_numberpicker_minus));
        assertEquals(View.VISIBLE, cart.findViewById(R.id.layoutAlertDialogRemove).getVisibility());
        cart.findViewById(R.id.buttonAlertDialogPrimary).performClick();
        assertEquals(View.GONE, cart.findViewById(R.id.layoutAlertDialogRemove).getVisibility());
        assertEquals(1, db.getProductQuantityInCart("BING_501"), 0);

        // Three minuses on 101 go 3 to 2 to 1, and the third, pressed at 1, opens the remove
        // prompt instead of lowering the count.
        for (int i = 0; i < 3; i++) press(child(list, 0, R.id.cart_recycler_numberpicker_minus));
        assertEquals("the last step only asks", 1, db.getProductQuantityInCart("101"), 0);
        // The secondary button confirms the removal, and idling lets it run: the row goes, and the
        // total falls to 96000 + 185000 = 281.000.
        cart.findViewById(R.id.buttonAlertDialogSecondary).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(0, db.getProductQuantityInCart("101"), 0);
        assertEquals(2, list.getAdapter().getItemCount());
        assertEquals("Rp 281.000", text(cart.findViewById(R.id.cart_activity_total_text)));
    }

    @Test
    public void removingAProductDropsTheSuggestionsOfItsCategory() {
        SQLiteDatabaseHelper db = logIn(101);
        db.setCart(row("126", 12000, 10, 1, 1, false));
        db.setCart(row("129", 9500, 10, 1, 3, false));
        CartActivity cart = open();
        RecyclerView suggestions = cart.findViewById(R.id.cart_activity_linkselling_recycler);
        // Five suggestions come from the categories of both products.
        waitFor(() -> suggestions.getAdapter().getItemCount() == 5);

        // The first row holds a quantity of 1, so its minus goes straight to the prompt, and the
        // secondary button then removes it.
        press(child(cart.<RecyclerView>findViewById(R.id.cart_activity_recycler), 0, R.id.cart_recycler_numberpicker_minus));
        cart.findViewById(R.id.buttonAlertDialogSecondary).performClick();
        // the three of Cetirizine's category stay; Oralit and Loperamid went with Zinc
        waitFor(() -> suggestions.getAdapter().getItemCount() == 3);
    }

    @Test
    public void emptyCartShowsThePromoProductsInstead() {
        // No cart row is seeded, so the screen opens empty.
        withApiKey();
        CartActivity cart = Robolectric.buildActivity(CartActivity.class).setup().get();
        RecyclerView promo = cart.findViewById(R.id.cart_activity_recycler_promo);
        waitFor(() -> promo.getAdapter() != null);

        assertEquals(View.VISIBLE, cart.findViewById(R.id.cart_activity_layout_empty).getVisibility());
        assertEquals(View.GONE, cart.findViewById(R.id.cart_activity_layout_main).getVisibility());
        // the seed's promo products: Ibuprofen, Vitamin C, Termometer, Masker, Susu Kalsium
        assertEquals(5, promo.getAdapter().getItemCount());
    }

    @Test
    public void firstVisitWithItemsShowsTheTutorialOnceAndHelpShowsTheMinimum() {
        // The object that withApiKey returns takes the one seeded row, which makes this a first
        // visit with items.
        withApiKey().setCart(row("101", 6500, 10, 1, 2, false));
        CartActivity cart = open();
        assertNotNull(started(cart, CartTutorialActivity.class));

        // The help menu item starts CartNoteActivity, which is built from that Intent to read the
        // minimum it shows.
        shadowOf(cart).clickMenuItem(R.id.menu_search_and_help_help);
        Activity note = Robolectric.buildActivity(CartNoteActivity.class, started(cart, CartNoteActivity.class)).setup().get();
        assertTrue(text(note.findViewById(R.id.cart_note_minimum)).contains("Rp 25.000"));

        // A second CartActivity starts no tutorial, so the first visit is remembered past the
        // first activity.
        CartActivity again = open();
        assertNull(started(again, CartTutorialActivity.class));
    }

    @Test
    public void checkoutRefusesAnEmptyCartAndATotalBelowTheMinimumThenGoesToTheAddressStep() {
        SQLiteDatabaseHelper db = logIn(101);
        CartActivity empty = Robolectric.buildActivity(CartActivity.class).setup().get();
        empty.findViewById(R.id.cart_activity_button_lanjut_bayar).performClick();
        android.support.v7.app.AlertDialog dialog = (android.support.v7.app.AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("Keranjang belanja Anda kosong.", text(dialog.findViewById(android.R.id.message)));
        // OK on the empty-cart message leads to product search.
        dialog.getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertNotNull(started(empty, ProductSearchActivity.class));

        db.setCart(row("101", 6500, 10, 1, 2, false));
        CartActivity cart = open();
        // 2 x 6500 = 13.000 is below the 25.000 minimum, so only the message shows and no address
        // step starts.
        cart.findViewById(R.id.cart_activity_button_lanjut_bayar).performClick();
        dialog = (android.support.v7.app.AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("Minimal pembelian adalah Rp 25.000. Silakan tambah belanjaan Anda.", text(dialog.findViewById(android.R.id.message)));
        assertNull(started(cart, CheckoutAddressActivity.class));

        // Two pluses make 4 x 6500 = 26.000, which is over the minimum, so the cart goes on to the
        // address step with a quantity of 4.
        for (int i = 0; i < 2; i++) press(child(cart.<RecyclerView>findViewById(R.id.cart_activity_recycler), 0, R.id.cart_recycler_numberpicker_plus));
        cart.findViewById(R.id.cart_activity_button_lanjut_bayar).performClick();
        CheckoutCarts carts = started(cart, CheckoutAddressActivity.class).getParcelableExtra("INDICATOR_EXTRA_CHECKOUT_CART");
        assertEquals(4, carts.getCartList().get(0).getQuantity(), 0);
    }

    @Test
    public void prescriptionItemsGoToCheckoutWithAPhotoFromTheGallery() throws IOException {
        // Seeds a prescription row, 108, and a normal row, 105, through withApiKey instead of
        // logIn.
        withApiKey().setCart(row("108", 5200, 10, 1, 3, true));
        SQLiteDatabaseHelper db = new SQLiteDatabaseHelper(org.robolectric.RuntimeEnvironment.getApplication());
        db.setCart(row("105", 38000, 6, 1, 1, false));
        CartActivity cart = open();
        // Checkout with a prescription row opens a sheet listing those products, here only Produk
        // 108.
        cart.findViewById(R.id.cart_activity_button_lanjut_bayar).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        android.app.Dialog sheet = ShadowDialog.getLatestDialog();
        assertEquals("Produk 108", text(sheet.findViewById(R.id.recyclerview).findViewById(R.id.textview)));
        // Agreeing and then choosing a photo starts a chooser for a result.
        sheet.findViewById(R.id.button_yes).performClick();
        sheet.findViewById(R.id.button_resep_choose).performClick();
        Intent picker = shadowOf(cart).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_CHOOSER, picker.getAction());
        // a picture the picker hands back empty: after OK on the message no dialog is left over the cart
        shadowOf(cart).receiveResult(picker, Activity.RESULT_OK, null);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        for (android.app.Dialog dialog : ShadowDialog.getShownDialogs()) assertFalse(dialog.isShowing());

        // A real PNG in the cache dir is handed back as a file Uri; checkout receives its absolute
        // path and both rows.
        File photo = photo(new File(cart.getCacheDir(), "resep-galeri.png"));
        shadowOf(cart).receiveResult(picker, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(photo)));
        shadowOf(Looper.getMainLooper()).idle();
        Intent checkout = started(cart, CheckoutInitActivity.class);
        assertEquals(photo.getAbsolutePath(), checkout.getStringExtra("INDICATOR_EXTRA_RESEP_IMAGE_PATH"));
        CheckoutCarts carts = checkout.getParcelableExtra("INDICATOR_EXTRA_CHECKOUT_CART");
        assertEquals(2, carts.getCartList().size());
    }

    @Test
    public void declinedPrescriptionTakesThoseItemsOutAndLanjutGoesOnWithTheRest() {
        SQLiteDatabaseHelper db = logIn(101);
        db.setCart(row("108", 5200, 10, 1, 3, true));
        db.setCart(row("105", 38000, 6, 1, 1, false));
        CartActivity cart = open();
        cart.findViewById(R.id.cart_activity_button_lanjut_bayar).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // Declining the prescription removes 108 from the database.
        ShadowDialog.getLatestDialog().findViewById(R.id.button_no).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(0, db.getProductQuantityInCart("108"), 0);

        android.support.v7.app.AlertDialog asked = (android.support.v7.app.AlertDialog) ShadowDialog.getLatestDialog();
        // The positive button of the dialog that follows goes on to the address step with only 105
        // left.
        asked.getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        CheckoutCarts carts = started(cart, CheckoutAddressActivity.class).getParcelableExtra("INDICATOR_EXTRA_CHECKOUT_CART");
        assertEquals(1, carts.getCartList().size());
        assertEquals("105", carts.getCartList().get(0).getProductId());
    }

    @Test
    public void swipeLeftOpensTheRowOnItsButtonsAndHilangkanRemovesIt() {
        SQLiteDatabaseHelper db = logIn(101);
        db.setCart(row("101", 6500, 10, 1, 2, false));
        db.setCart(row("105", 38000, 6, 1, 1, false));
        CartActivity cart = open();
        RecyclerView list = cart.findViewById(R.id.cart_activity_recycler);
        View first = list.findViewHolderForAdapterPosition(0).itemView;
        // swipeOpen drags row 0 open and returns its middle height, where the tap below lands.
        float y = swipeOpen(list, 0);
        assertTrue("the row stays open on its buttons", first.getTranslationX() < 0);
        // "Hilangkan" lies under the right end of the row
        tap(list, y, list.getWidth() - 20);
        // Hilangkan removes the row from both the database and the adapter.
        assertEquals(0, db.getProductQuantityInCart("101"), 0);
        assertEquals(1, list.getAdapter().getItemCount());
    }

    @Test
    public void swipedProductRowMovesIntoAKotakP3KFolder() {
        SQLiteDatabaseHelper db = logIn(101);
        db.setCart(row("101", 6500, 10, 1, 2, false));
        db.setCart(row("105", 38000, 6, 1, 1, false));
        CartActivity cart = open();
        RecyclerView list = cart.findViewById(R.id.cart_activity_recycler);
        // "Masukkan ke Kotak P3K" lies left of "Hilangkan", one button width (120 dp) in
        float width = AppUtils.getInstance().dpToPx(cart, 120);
        // The tap lands in the middle of the second button from the right, 1.5 button widths in
        // from the right edge.
        tap(list, swipeOpen(list, 1), list.getWidth() - 1.5f * width);

        // The folder sheet is found among the activity's fragments rather than through a started
        // Intent.
        WishlistBottomSheet sheet = (WishlistBottomSheet) cart.getSupportFragmentManager().getFragments().stream()
                .filter(WishlistBottomSheet.class::isInstance).findFirst().get();
        RecyclerView folders = sheet.getDialog().findViewById(R.id.recyclerview);
        // Two folders load, and idling lays them out so the second, Mudik, can be read.
        waitFor(() -> folders.getAdapter().getItemCount() == 2);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Mudik", text(folders.getChildAt(1).findViewById(R.id.textview_name)));
        // Choosing Mudik takes 105 out of the cart and adds it to the end of that folder's product
        // list on the server, leaving 101 untouched.
        folders.getChildAt(1).findViewById(R.id.layout_main).performClick();
        waitFor(() -> list.getAdapter().getItemCount() == 1);
        assertEquals(0, db.getProductQuantityInCart("105"), 0);
        assertEquals(2, db.getProductQuantityInCart("101"), 0);
        assertEquals("[104,122,141,105]", ShopServer.state().find("wishlists", "label", "Mudik").get("product_ids").toString());
    }

    /** A finger drags the row to the left until its buttons show; answers the row's middle height. */
    private static float swipeOpen(RecyclerView list, int position) {
        View row = list.findViewHolderForAdapterPosition(position).itemView;
        float y = row.getTop() + row.getHeight() / 2f;
        // Starts 5 px from the right edge and moves left in ten steps of width/12, idling after
        // each step so the swipe handling sees every move.
        float right = list.getWidth() - 5;
        long t = SystemClock.uptimeMillis();
        list.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, right, y, 0));
        for (int i = 1; i <= 10; i++) {
            list.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 10, MotionEvent.ACTION_MOVE, right - i * list.getWidth() / 12f, y, 0));
            shadowOf(Looper.getMainLooper()).idle();
        }
        // the buttons are drawn under it
        Bitmap screen = Bitmap.createBitmap(list.getWidth(), list.getHeight(), Bitmap.Config.ARGB_8888);
        list.draw(new android.graphics.Canvas(screen));
        // Releases at the last move's x, then a second of idle lets the row settle where it stays
        // open.
        list.dispatchTouchEvent(MotionEvent.obtain(t, t + 120, MotionEvent.ACTION_UP, right - 10 * list.getWidth() / 12f, y, 0));
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(1));
        return y;
    }

    /**
     * A down and an up 50 ms apart at one point, then a second of idle so the click can act.
     */
    private static void tap(RecyclerView list, float y, float x) {
        long t = SystemClock.uptimeMillis();
        list.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        list.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, y, 0));
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(1));
    }

    /** A small picture as a person's photo. */
    public static File photo(File file) throws IOException {
        // A 40 x 30 bitmap filled with one colour is written as a PNG after creating the parent
        // directories; the same file is returned.
        Bitmap bitmap = Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(0xff3366cc);
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return file;
    }
}
