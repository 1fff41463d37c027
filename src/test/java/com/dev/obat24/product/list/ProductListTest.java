/*
 * Opens ProductListActivity for each list type through Shop.openList and reads the names on its
 * cards. Scrolling to the end loads another page, 20 items at first and then the rest, and refresh
 * starts over. Filter and sort run as separate activities whose results are handed back with
 * returnResult, using Robolectric's recorded started-for-result intents. Other tests cover
 * searches with no results, the card's quantity picker and out-of-stock request, and a product
 * that disappears from the server. Several tests edit ShopServer.state() directly to shape what
 * the server returns.
 */
package com.dev.obat24.product.list;

import static com.dev.obat24.product.Shop.card;
import static com.dev.obat24.product.Shop.idle;
import static com.dev.obat24.product.Shop.names;
import static com.dev.obat24.product.Shop.openList;
import static com.dev.obat24.product.Shop.press;
import static com.dev.obat24.product.Shop.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.RecyclerView;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.widget.ImageView;
import android.widget.RadioButton;

import com.dev.obat24.AppTest;
import com.dev.obat24.R;
import com.dev.obat24.account.login.LoginActivity;
import com.dev.obat24.product.Shop;
import com.dev.obat24.product.detail.ProductDetailActivity;
import com.dev.obat24.product.objects.Product;
import com.dev.obat24.sqlite.SQLiteDatabaseHelper;
import com.dev.obat24.tools.AppUtils;
import com.dev.obat24.transaction.checkout.address.CheckoutAddressActivity;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import org.junit.Test;
import org.robolectric.Robolectric;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;

import server.ShopServer;

/** Product lists of each kind, their paging, filter and sort, no results, and the card's quantity. */
public class ProductListTest extends AppTest {

    @Test
    public void searchPagesToTheEndAndPullToRefreshStartsOver() throws Exception {
        withApiKey();
        // The first page of a search holds 20 products.
        ProductListActivity list = openList(ProductListActivity.TYPE_STANDARD, "tablet", null);
        RecyclerView rows = list.findViewById(R.id.product_list_activity_recycler);
        assertEquals(20, rows.getAdapter().getItemCount());
        // Scrolling past the end asks for the next page, which brings the list to 25.
        scrollToEnd(rows);
        waitFor(() -> rows.getAdapter().getItemCount() == 25);
        scrollToEnd(rows);
        // A wait and an idle give any further page request time to land. The count staying at 25
        // shows the list stops loading at the end.
        Thread.sleep(300);
        idle();
        assertEquals(25, rows.getAdapter().getItemCount());
        // A set of the names has the same size as the list, so no product was added twice.
        assertEquals(25, new HashSet<>(names(rows)).size());

        SwipeRefreshLayout swipe = list.findViewById(R.id.product_list_activity_swipe);
        // The refresh is triggered by calling the private mListener of SwipeRefreshLayout, read
        // through reflection, instead of a swipe gesture.
        Field listener = SwipeRefreshLayout.class.getDeclaredField("mListener");
        listener.setAccessible(true);
        ((SwipeRefreshLayout.OnRefreshListener) listener.get(swipe)).onRefresh();
        // A refresh drops back to the first page of 20, and scrolling then pages again up to 25.
        waitFor(() -> rows.getAdapter().getItemCount() == 20);
        scrollToEnd(rows);
        waitFor(() -> rows.getAdapter().getItemCount() == 25);
    }

    @Test
    public void eachListTheAppOpensShowsItsProducts() {
        withApiKey();
        assertEquals(Arrays.asList("Susu Pertumbuhan Anak 1-3 Tahun Vanila 400 g", "Susu Tinggi Kalsium Dewasa 600 g"),
                names(openList(ProductListActivity.TYPE_ENCODED, "susu", null).findViewById(R.id.product_list_activity_recycler)));
        RecyclerView promo = openList(ProductListActivity.TYPE_PRODUCT_PROMO, "Promo", null).findViewById(R.id.product_list_activity_recycler);
        assertEquals(Arrays.asList("Ibuprofen 400 mg 10 Tablet", "Vitamin C 500 mg 30 Tablet", "Termometer Digital",
                "Masker Medis 3 Lapis isi 50", "Susu Tinggi Kalsium Dewasa 600 g"), names(promo));
        // the card's picture comes from the stand-in (a placeholder or the error picture otherwise)
        ImageView picture = card(promo, 0).findViewById(R.id.product_list_recycler_card_image);
        // The card's image must be a bitmap not created from a resource id, so a placeholder or
        // error drawable does not count.
        waitFor(() -> picture.getDrawable() instanceof BitmapDrawable && shadowOf(picture.getDrawable()).getCreatedFromResId() <= 0);
        // Three ids give two cards: the cards follow the order of the ids, and one id adds no
        // card.
        Intent seen = new Intent().putExtra(ProductListActivity.INDICATOR_EXTRA_LIST_ID, "110,101,999");
        assertEquals(Arrays.asList("Termometer Digital", "Paracetamol 500 mg 10 Tablet"),
                names(openList(ProductListActivity.TYPE_PRODUCT_LAST_SEEN, "Terakhir Dilihat", seen).findViewById(R.id.product_list_activity_recycler)));
        // A highlight list is chosen by its numeric id.
        Intent highlight = new Intent().putExtra(ProductListActivity.INDICATOR_EXTRA_HIGHLIGHT_ID, 3);
        assertEquals(Arrays.asList("Plester Luka Kain isi 10", "Termometer Digital", "Masker Medis 3 Lapis isi 50", "Oralit 200 ml Sachet", "Minyak Kayu Putih 60 ml"),
                names(openList(ProductListActivity.TYPE_PRODUCT_HIGHLIGHT2, "Perlengkapan P3K", highlight).findViewById(R.id.product_list_activity_recycler)));
    }

    @Test
    public void fullPagesOfPromoAndLastSeenListsAreNotRepeatedWhenScrolled() {
        withApiKey();
        StringBuilder all = new StringBuilder();
        int active = 0;
        // Every product gets an old price 1000 above its price so that it appears on promo. The
        // loop also counts the active products and joins all ids for the last-seen list.
        for (JsonElement e : ShopServer.state().list("products")) {
            JsonObject p = e.getAsJsonObject();
            p.addProperty("old_price", p.get("price").getAsDouble() + 1000);
            if (p.get("active").getAsBoolean()) active++;
            all.append(all.length() > 0 ? "," : "").append(p.get("id").getAsInt());
        }
        Intent seen = new Intent().putExtra(ProductListActivity.INDICATOR_EXTRA_LIST_ID, all.toString());
        // Both list kinds must page the same way, with a first page of 20 and the rest on
        // scrolling.
        for (ProductListActivity list : new ProductListActivity[]{openList(ProductListActivity.TYPE_PRODUCT_PROMO, "Promo", null),
                openList(ProductListActivity.TYPE_PRODUCT_LAST_SEEN, "Terakhir Dilihat", seen)}) {
            RecyclerView rows = list.findViewById(R.id.product_list_activity_recycler);
            assertEquals(20, rows.getAdapter().getItemCount());
            scrollToEnd(rows);
            waitFor(() -> rows.getAdapter().getItemCount() > 20);
            scrollToEnd(rows);
            // The full list holds exactly the active products, each one once.
            assertEquals(active, rows.getAdapter().getItemCount());
            assertEquals(active, new HashSet<>(names(rows)).size());
        }
    }

    @Test
    public void filterAndSortNarrowAndOrderTheSearch() {
        withApiKey();
        ProductListActivity list = openList(ProductListActivity.TYPE_STANDARD, "tablet", null);
        RecyclerView rows = list.findViewById(R.id.product_list_activity_recycler);

        list.findViewById(R.id.product_list_activity_filter).performClick();
        // Shop.next fails if the screen started is not the filter screen.
        ProductFilterActivity filter = Shop.next(list, ProductFilterActivity.class);
        // The filter's options arrive asynchronously.
        waitFor(() -> filter.productTypeOptions != null);
        RecyclerView categories = filter.findViewById(R.id.product_filter_activity_recycler);
        categories.getChildAt(0).performClick();
        ProductFilterOptionActivity option = Shop.next(filter, ProductFilterOptionActivity.class);
        RecyclerView options = option.findViewById(R.id.product_filter_option_activity_recycler);
        assertEquals("Obat Keras", text(options.getChildAt(3), R.id.dynamic_list_item_option_text));
        // The option at row 3 is Obat Keras.
        options.getChildAt(3).performClick();
        option.findViewById(R.id.product_filter_option_activity_button_save).performClick();
        // The option screen's result goes back to the filter, whose summary then names the choice.
        returnResult(filter, option);
        assertEquals("Jenis Obat: Obat Keras", text(filter, R.id.product_filter_activity_summary));
        filter.findViewById(R.id.product_filter_activity_button_apply).performClick();
        returnResult(list, filter);
        // The filtered search holds 5 products, and the active-filter marker is shown.
        waitFor(() -> rows.getAdapter().getItemCount() == 5);
        assertEquals(View.VISIBLE, list.findViewById(R.id.product_list_activity_filter_active).getVisibility());

        list.findViewById(R.id.product_list_activity_sort).performClick();
        ProductSortActivity sort = Shop.next(list, ProductSortActivity.class);
        RecyclerView sorts = sort.findViewById(R.id.product_sort_activity_recycler);
        assertEquals("Harga Tertinggi", text(sorts.getChildAt(4), R.id.dynamic_list_item_option_text));
        sorts.getChildAt(4).performClick();
        // Choosing a sort checks only its own radio button.
        assertEquals(Arrays.asList(false, false, false, false, true), checked(sorts));
        sort.findViewById(R.id.product_sort_activity_button_apply).performClick();
        returnResult(list, sort);
        // The new order appears only after the list reloads, so the test waits for the most
        // expensive product to come first.
        waitFor(() -> names(rows).get(0).startsWith("Domperidon"));
        assertEquals(Arrays.asList("Domperidon 10 mg 10 Tablet", "Simvastatin 10 mg 10 Tablet", "Metformin 500 mg 10 Tablet",
                "Amlodipin 5 mg 10 Tablet", "Antalgin 500 mg 10 Tablet"), names(rows));

        // back from the filter keeps what was chosen
        list.findViewById(R.id.product_list_activity_filter).performClick();
        ProductFilterActivity again = Shop.next(list, ProductFilterActivity.class);
        // Leaving the filter with back still returns a result, and the list keeps the same filter
        // and sort.
        again.onBackPressed();
        returnResult(list, again);
        waitFor(() -> rows.getAdapter().getItemCount() == 5);
        assertEquals("Domperidon 10 mg 10 Tablet", names(rows).get(0));
    }

    @Test
    public void searchWithoutResultsOffersSimilarKeywordsOrSaysNothingWasFound() {
        SQLiteDatabaseHelper db = withApiKey();
        // A misspelled query shows suggested keywords instead of results.
        ProductListActivity list = openList(ProductListActivity.TYPE_STANDARD, "paracetamoll", null);
        assertEquals(View.VISIBLE, list.findViewById(R.id.product_list_activity_suggestion).getVisibility());
        RecyclerView suggestions = list.findViewById(R.id.product_list_activity_noresult_recycler);
        assertEquals("paracetamol", text(suggestions.getChildAt(0), R.id.product_list_suggestion_recycler_text));
        // Tapping a suggestion searches with it in the same list.
        suggestions.getChildAt(0).performClick();
        RecyclerView rows = list.findViewById(R.id.product_list_activity_recycler);
        waitFor(() -> list.findViewById(R.id.product_list_activity_main).getVisibility() == View.VISIBLE);
        assertEquals(Arrays.asList("Paracetamol 500 mg 10 Tablet"), names(rows));
        // Both searches are kept in history, the newer one first.
        assertEquals(Arrays.asList("paracetamol", "paracetamoll"), db.getSearchHistory());

        // A query with no suggestion shows the not-found message with the query quoted.
        ProductListActivity none = openList(ProductListActivity.TYPE_STANDARD, "qwzx", null);
        assertEquals(View.VISIBLE, none.findViewById(R.id.product_list_activity_noresult).getVisibility());
        assertEquals("Produk \"qwzx\" tidak ditemukan.", text(none, R.id.product_list_activity_noresult_text));
    }

    @Test
    public void cardQuantityStepsUpToTheMaximumAndOutOfStockCardsOfferARequest() {
        SQLiteDatabaseHelper db = withApiKey();
        ProductListActivity list = openList(ProductListActivity.TYPE_STANDARD, "kasa", null);
        RecyclerView rows = list.findViewById(R.id.product_list_activity_recycler);
        // An out-of-stock card shows its notice and hides the quantity picker.
        assertEquals(View.VISIBLE, card(rows, 0).findViewById(R.id.product_list_recycler_card_outstock).getVisibility());
        assertEquals(View.GONE, card(rows, 0).findViewById(R.id.product_list_recycler_card_numberpicker_layout).getVisibility());

        View kasa = card(rows, 1);
        // With a step of 3 and a maximum of 12, five presses give 3, 6, 9, 12 and then 12 again.
        for (int i = 0; i < 5; i++) press(kasa.findViewById(R.id.product_list_recycler_card_numberpicker_plus));
        assertEquals("12", text(kasa, R.id.product_list_recycler_card_numberpicker_text));
        assertEquals(12.0, db.getProductQuantityInCart("141"), 0);
        press(kasa.findViewById(R.id.product_list_recycler_card_numberpicker_minus));
        // Minus takes 12 down to 9. 9 rolls at 7000 each make the total of 63000.
        assertEquals(9.0, db.getProductQuantityInCart("141"), 0);
        assertEquals(AppUtils.getInstance().currencyFormat(63000.0), text(list, R.id.product_list_activity_total_text));

        ProductListActivity masker = openList(ProductListActivity.TYPE_STANDARD, "masker", null);
        View n95 = card(masker.findViewById(R.id.product_list_activity_recycler), 1);
        // Asking for an out-of-stock product as a guest leads to login first.
        n95.findViewById(R.id.product_list_recycler_card_request).performClick();
        assertEquals(LoginActivity.class.getName(), shadowOf(masker).getNextStartedActivity().getComponent().getClassName());
        logIn(101);
        n95.findViewById(R.id.product_list_recycler_card_request).performClick();
        Intent request = shadowOf(masker).getNextStartedActivity();
        assertEquals(CheckoutAddressActivity.class.getName(), request.getComponent().getClassName());
        assertTrue(request.getBooleanExtra("INDICATOR_EXTRA_REQUEST", false));
        // Once logged in, the request opens checkout address with a request flag and the product
        // itself, id 140.
        assertEquals(140, (int) ((Product) request.getParcelableExtra("INDICATOR_EXTRA_PRODUCT")).getID());
    }

    @Test
    public void productThatIsGoneIsTakenOffTheListWhenItsDetailFails() {
        withApiKey();
        ProductListActivity list = openList(ProductListActivity.TYPE_STANDARD, "susu", null);
        RecyclerView rows = list.findViewById(R.id.product_list_activity_recycler);
        // Product 114, the first card in the susu search, is removed from the server before its
        // detail is opened.
        ShopServer.state().list("products").remove(ShopServer.state().product("114"));
        card(rows, 0).findViewById(R.id.product_list_recycler_link_detail).performClick();
        // The detail is built from the peeked intent, which stays queued for the result call
        // below.
        ProductDetailActivity detail = Robolectric.buildActivity(ProductDetailActivity.class,
                shadowOf(list).peekNextStartedActivityForResult().intent).setup().get();
        // The detail finishes itself once loading the product fails.
        waitFor(detail::isFinishing);
        // Its result is handed back to the list, which takes the card off.
        shadowOf(list).receiveResult(shadowOf(list).getNextStartedActivityForResult().intent, shadowOf(detail).getResultCode(), shadowOf(detail).getResultIntent());
        idle();
        assertEquals(1, rows.getChildCount());
        assertEquals(Arrays.asList("Susu Tinggi Kalsium Dewasa 600 g"), names(rows));
    }

    /**
     * Hands a finished screen's result back to the activity that started it. The result code and
     * intent are paired with the request intent that receiveResult needs, and the looper then runs
     * so the receiver reacts.
     */
    private static void returnResult(Activity to, Activity from) {
        assertTrue(from.isFinishing());
        shadowOf(to).receiveResult(shadowOf(to).getNextStartedActivityForResult().intent, shadowOf(from).getResultCode(), shadowOf(from).getResultIntent());
        idle();
    }

    /**
     * Reads the radio state of each option row currently attached to the list.
     */
    private static List<Boolean> checked(RecyclerView options) {
        List<Boolean> checked = new ArrayList<>();
        for (int i = 0; i < options.getChildCount(); i++) {
            checked.add(((RadioButton) options.getChildAt(i).findViewById(R.id.dynamic_list_item_option_radio)).isChecked());
        }
        return checked;
    }

    private static void scrollToEnd(RecyclerView rows) {
        // A scroll of 100000 pixels reaches the bottom of any list here. The idle then lets the
        // next-page request start.
        rows.scrollBy(0, 100000);
        idle();
    }
}
