/*
 * Drives the hamper list and the hamper detail screen under Robolectric, and checks what they show
 * and what each plus or minus press writes to the SQLite cart. Four helpers feed the two tests:
 * rows lays out a RecyclerView and collects its children, text reads a TextView, tap sends touch
 * pairs, and inCart reads a quantity back from the database. The first test goes from the list to
 * the detail to a product detail, building each screen from the Intent the previous one started,
 * so the screens must be built in that order.
 */
package com.dev.obat24.bingkisan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import com.dev.obat24.AppTest;
import com.dev.obat24.R;
import com.dev.obat24.cart.Cart;
import com.dev.obat24.product.detail.ProductDetailActivity;
import com.dev.obat24.sqlite.SQLiteDatabaseHelper;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

/**
 * The hamper list (BingkisanActivity, opened by the /bingkisan link) and a hamper's detail
 * (BingkisanDetailActivity): contents and the quantity put in the cart.
 */
public class BingkisanTest extends AppTest {

    /**
     * Calls waitFor with the adapter check before any layout, because a layout pass with no
     * adapter set gives no children. Measuring and laying out into a 1000 x 10000 box makes the
     * RecyclerView create a view for every row that fits that height, since getChildCount stays 0
     * until a layout pass has run.
     */
    private static List<View> rows(RecyclerView list) {
        waitFor(() -> list.getAdapter() != null);
        list.measure(0, 0);
        list.layout(0, 0, 1000, 10000);
        List<View> rows = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) rows.add(list.getChildAt(i));
        return rows;
    }

    private static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    /** A press and release on a plus or minus button (they listen to touches). */
    private static void tap(View button, int times) {
        // Each press is an ACTION_DOWN then an ACTION_UP at (0, 0) with zero event times, so times
        // presses mean times steps of the picker.
        for (int i = 0; i < times; i++) {
            button.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0, 0, 0));
            button.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 0, 0, 0));
        }
    }

    /**
     * Reads the whole cart through a new SQLiteDatabaseHelper and returns the quantity of the
     * first row with a matching product id. A product with no row gives 0, which is also how a
     * removed item shows up.
     */
    private static double inCart(String id) {
        for (Cart cart : new SQLiteDatabaseHelper(RuntimeEnvironment.getApplication()).getCart()) {
            if (cart.getProductId().equals(id)) return cart.getQuantity();
        }
        return 0;
    }

    @Test
    public void hampersAreBrowsedAndPutInTheCartFromTheListAndTheDetail() {
        withApiKey();
        BingkisanActivity list = Robolectric.buildActivity(BingkisanActivity.class).setup().get();
        List<View> rows = rows(list.findViewById(R.id.bingkisan_activity_recycler));
        assertEquals(3, rows.size()); // 503 is not sold any more
        assertEquals("Bingkisan Sehat Keluarga", text(rows.get(0), R.id.bingkisan_recycler_card_maintext));
        assertEquals("Rp 185.000 / paket", text(rows.get(0), R.id.bingkisan_recycler_card_price));
        assertEquals("Paket Lebaran Sehat", text(rows.get(2), R.id.bingkisan_recycler_card_maintext));
        // The third hamper is out of stock: its badge shows and its number picker is gone, so it
        // cannot be put in the cart from the list.
        assertEquals(View.VISIBLE, rows.get(2).findViewById(R.id.bingkisan_recycler_card_outstock).getVisibility());
        assertEquals(View.GONE, rows.get(2).findViewById(R.id.bingkisan_recycler_card_numberpicker_layout).getVisibility());
        assertEquals(1, ((android.support.v4.view.ViewPager) list.findViewById(R.id.bingkisan_activity_viewpager)).getAdapter().getCount());

        // Three pluses and one minus leave 2, which is already in the database, and the total
        // reads 2 x 185.000 = 370.000.
        tap(rows.get(0).findViewById(R.id.bingkisan_recycler_card_numberpicker_plus), 3);
        tap(rows.get(0).findViewById(R.id.bingkisan_recycler_card_numberpicker_minus), 1);
        assertEquals("2", text(rows.get(0), R.id.bingkisan_recycler_card_numberpicker_text));
        assertEquals(2, inCart("BING_501"), 0);
        assertEquals("Rp 370.000", text(list.getWindow().getDecorView(), R.id.bingkisan_activity_total_text));

        rows.get(1).findViewById(R.id.bingkisan_recycler_link_detail).performClick();
        // The detail is built from the Intent the list started on the second row's link click.
        BingkisanDetailActivity detail = Robolectric.buildActivity(BingkisanDetailActivity.class, shadowOf(list).getNextStartedActivity()).setup().get();
        assertEquals("Paket Siaga Flu", text(detail.getWindow().getDecorView(), R.id.bingkisan_detail_activity_title));
        List<View> contents = rows(detail.findViewById(R.id.bingkisan_detail_activity_recycler));
        assertEquals(3, contents.size());
        assertEquals("Paracetamol 500 mg 10 Tablet", text(contents.get(0), R.id.product_list_recycler_card_maintext));
        assertEquals("(2 Strip)", text(contents.get(0), R.id.product_list_recycler_card_subtext));

        tap(detail.findViewById(R.id.bingkisan_detail_activity_numberpicker_plus), 3);
        assertEquals(3, inCart("BING_502"), 0);
        // The total counts the whole cart: 2 x 185.000 + 3 x 45.000.
        assertEquals("Rp 505.000", text(detail.getWindow().getDecorView(), R.id.bingkisan_detail_activity_total_text));

        // The third content row's link starts the product detail with the product's id as an int
        // extra, 103 here.
        contents.get(2).findViewById(R.id.product_list_recycler_link_detail).performClick();
        Intent product = shadowOf(detail).getNextStartedActivity();
        assertEquals(ProductDetailActivity.class.getName(), product.getComponent().getClassName());
        assertEquals(103, product.getIntExtra("INDICATOR_EXTRA_PRODUCT_ID", 0));
    }

    @Test
    public void aHamperByIdStopsAtItsLimitAndAnUnsoldOneCloses() {
        withApiKey();
        // Opens the detail directly with a hamper id extra rather than from the list.
        Intent link = new Intent(RuntimeEnvironment.getApplication(), BingkisanDetailActivity.class);
        link.putExtra(BingkisanDetailActivity.INDICATOR_EXTRA_BINGKISAN_ID, "BING_501");
        BingkisanDetailActivity detail = Robolectric.buildActivity(BingkisanDetailActivity.class, link).setup().get();
        View main = detail.findViewById(R.id.bingkisan_detail_activity_layout_main);
        waitFor(() -> main.getVisibility() == View.VISIBLE);
        View plus = detail.findViewById(R.id.bingkisan_detail_activity_numberpicker_plus);
        // Seven presses against a limit of 5 check that the last two are ignored; six minuses from
        // 5 then check that the count stops at 0 and does not go below it.
        tap(plus, 7);
        assertEquals(5, inCart("BING_501"), 0); // its max_qty
        tap(detail.findViewById(R.id.bingkisan_detail_activity_numberpicker_minus), 6);
        assertEquals(0, inCart("BING_501"), 0);
        assertEquals("0", text(detail.getWindow().getDecorView(), R.id.bingkisan_detail_activity_numberpicker_text));

        // Reuses the same Intent with the id replaced by one that is not sold; the activity then
        // finishes itself instead of staying open.
        link.putExtra(BingkisanDetailActivity.INDICATOR_EXTRA_BINGKISAN_ID, "503");
        BingkisanDetailActivity unsold = Robolectric.buildActivity(BingkisanDetailActivity.class, link).setup().get();
        waitFor(unsold::isFinishing);
        assertTrue(unsold.isFinishing());
    }
}
