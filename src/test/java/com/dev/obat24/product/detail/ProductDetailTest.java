/*
 * Opens ProductDetailActivity either from a list card or directly by product id through
 * Shop.detail. It then checks what the screen writes to the cart when a quantity is typed or
 * changed with plus, and the total that follows. Typed values are rounded up to a whole step and
 * capped at the maximum in the cart, while the field keeps what was typed. Plus counts from the
 * cart's quantity, not from the field. Other tests cover the cashback line for guests and
 * logged-in users, photo pages opening full screen, and the share text.
 */
package com.dev.obat24.product.detail;

import static com.dev.obat24.product.Shop.card;
import static com.dev.obat24.product.Shop.idle;
import static com.dev.obat24.product.Shop.openList;
import static com.dev.obat24.product.Shop.press;
import static com.dev.obat24.product.Shop.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;

import com.dev.obat24.AppTest;
import com.dev.obat24.R;
import com.dev.obat24.cart.CartActivity;
import com.dev.obat24.product.Shop;
import com.dev.obat24.product.list.ProductListActivity;
import com.dev.obat24.sqlite.SQLiteDatabaseHelper;
import com.dev.obat24.tools.AppUtils;

import org.junit.Test;

import java.util.HashSet;
import java.util.Set;

import server.ShopServer;

/** A product's detail from its list card, the quantity put in the cart, its photos and its share text. */
public class ProductDetailTest extends AppTest {

    @Test
    public void detailFromTheListShowsTheProductAndTheTypedQuantityGoesToTheCartRounded() {
        // The returned helper is used to read cart quantities directly.
        SQLiteDatabaseHelper db = withApiKey();
        ProductListActivity list = openList(ProductListActivity.TYPE_STANDARD, "kasa", null);
        // The card at position 1 in the kasa search is product 141, which has a step of 3 and a
        // maximum of 12.
        card(list.findViewById(R.id.product_list_activity_recycler), 1).findViewById(R.id.product_list_recycler_link_detail).performClick();
        // open waits until the main layout is visible, meaning the product has loaded.
        ProductDetailActivity detail = open(shadowOf(list).getNextStartedActivity());
        assertEquals("Kasa Hidrofil Gulung 4 m", text(detail, R.id.product_detail_activity_title));
        // Prices are formatted through AppUtils so the expected text matches the app's currency
        // format.
        assertEquals(AppUtils.getInstance().currencyFormat(7000.0) + " / roll", text(detail, R.id.product_detail_activity_price));
        assertEquals(4, detail.relatedRecycler.getAdapter().getItemCount());
        // The recently seen list gets its adapter only after the detail has loaded.
        waitFor(() -> detail.recentRecycler.getAdapter() != null);

        // step 3, maximum 12: typed values go up to a whole step and stay within the maximum
        detail.numberPickerText.setText("7");
        // 7 is not a multiple of 3, so it rounds up to 9, the next whole step, while the field
        // still shows 7.
        assertEquals(9.0, db.getProductQuantityInCart("141"), 0);
        assertEquals("7", detail.numberPickerText.getText().toString());
        detail.numberPickerText.setText("25");
        // 25 exceeds the maximum of 12, so the cart holds 12 while the field keeps 25.
        assertEquals(12.0, db.getProductQuantityInCart("141"), 0);
        assertEquals("25", detail.numberPickerText.getText().toString());
        detail.numberPickerText.setText("0");
        // A quantity of 0 removes the product from the cart entirely.
        assertEquals(0.0, db.getProductQuantityInCart("141"), 0);
        assertTrue(db.getCart().isEmpty());
        press(detail.findViewById(R.id.product_detail_activity_numberpicker_plus));
        press(detail.findViewById(R.id.product_detail_activity_numberpicker_plus));
        // Starting from an empty cart, two presses give 0, then 3, then 6.
        assertEquals("6", detail.numberPickerText.getText().toString());
        assertEquals(6.0, db.getProductQuantityInCart("141"), 0);
        // 6 rolls at 7000 each make 42000.
        assertEquals(AppUtils.getInstance().currencyFormat(42000.0), text(detail, R.id.product_detail_activity_total_text));

        detail.findViewById(R.id.product_detail_activity_cart).performClick();
        assertEquals(CartActivity.class.getName(), shadowOf(detail).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void aQuantityTypedKeyByKeyStaysInTheFieldAndPlusShowsTheCartsQuantity() {
        SQLiteDatabaseHelper db = withApiKey();
        ProductDetailActivity detail = Shop.detail(116);
        // step 5, maximum 50
        detail.numberPickerText.setText("2");
        // append adds a second key press to the existing text, as typing does.
        detail.numberPickerText.append("0");
        assertEquals("20", detail.numberPickerText.getText().toString());
        assertEquals(20.0, db.getProductQuantityInCart("116"), 0);
        // 20 is a whole number of steps of 5, so it is kept as is, and the total of 30000 puts
        // each unit at 1500.
        assertEquals(AppUtils.getInstance().currencyFormat(30000.0), text(detail, R.id.product_detail_activity_total_text));
        detail.numberPickerText.setText("2");
        // The field shows 2, but the cart holds 5 after rounding up. Plus adds 5 to the cart's 5,
        // giving 10.
        press(detail.findViewById(R.id.product_detail_activity_numberpicker_plus));
        assertEquals("10", detail.numberPickerText.getText().toString());
    }

    @Test
    public void plusOnAClearedQuantityStartsFromZero() {
        withApiKey();
        ProductDetailActivity detail = Shop.detail(116);
        // An empty field counts as 0, so plus gives one step of 5.
        detail.numberPickerText.setText("");
        press(detail.findViewById(R.id.product_detail_activity_numberpicker_plus));
        assertEquals("5", detail.numberPickerText.getText().toString());
    }

    @Test
    public void theCashbackLineShowsForALoggedInUserAndNotForAGuest() {
        withApiKey();
        // A guest sees no cashback line. The product is then reopened after logging in.
        assertEquals(View.GONE, Shop.detail(101).cashbackText.getVisibility());
        logIn(101);
        ProductDetailActivity detail = Shop.detail(101);
        assertEquals(View.VISIBLE, detail.cashbackText.getVisibility());
        assertEquals("Potensi cashback 2% dari pembelian produk ini", detail.cashbackText.getText().toString());
    }

    @Test
    public void photosComeFromTheShopServerOpenFullScreenAndShareSendsTheProductLink() {
        withApiKey();
        ProductDetailActivity detail = Shop.detail(101);
        // The photo pages are created asynchronously, so the test waits for all three.
        waitFor(() -> detail.sliderAdapter.getCount() == 3);
        // Lets the pager lay out its page views before its children are read.
        idle();
        String base = ShopServer.baseUrl();
        ViewGroup slider = detail.findViewById(R.id.product_detail_activity_slider_view_pager);
        Set<String> large = new HashSet<>();
        // Clicks every page currently attached to the pager and collects the large image URL each
        // one opens.
        for (int i = 0; i < slider.getChildCount(); i++) {
            slider.getChildAt(i).findViewById(R.id.image).performClick();
            Intent photo = shadowOf(detail).getNextStartedActivity();
            large.add(photo.getStringExtra(ProductImageActivity.INDICATOR_EXTRA_IMAGE_URL));
            // The full-screen image activity accepts the intent and stays open.
            assertFalse(Shop.start(ProductImageActivity.class, photo).isFinishing());
        }
        // Large images are served from the shop server's base URL.
        assertTrue(large.contains(base + "images/product/large/paracetamol-500.jpg"));
        assertTrue(large.contains(base + "images/product/large/paracetamol-500-kemasan.jpg"));

        detail.findViewById(R.id.product_detail_activity_button_share).performClick();
        // Share starts a chooser, and the actual send intent is the one wrapped in its
        // EXTRA_INTENT.
        Intent send = shadowOf(detail).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("Paracetamol 500 mg 10 Tablet | https://www.drugstore.example/product/101/paracetamol-500-mg-10-tablet",
                send.getStringExtra(Intent.EXTRA_TEXT));
    }

    /**
     * Builds the detail from an intent that was already started and waits the same way Shop.detail
     * does.
     */
    static ProductDetailActivity open(Intent intent) {
        ProductDetailActivity detail = Shop.start(ProductDetailActivity.class, intent);
        waitFor(() -> detail.findViewById(R.id.product_detail_activity_layout_main).getVisibility() == View.VISIBLE);
        return detail;
    }
}
