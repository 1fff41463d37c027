/*
 * Builds MenuActivity against ShopServer after storing an API key, waits for the home feed's Info
 * Sehat section to show, then reads each section's texts and counts and checks what their taps
 * start. openHome is the shared entry point. pullToRefresh calls the swipe layout's listener
 * directly. The refresh tests change the server's state or stop the server before the pull, then
 * check the feed afterwards. names takes the first shown text of each row.
 */
package com.dev.obat24.home.beranda;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.dev.obat24.AppTest;
import com.dev.obat24.R;
import com.dev.obat24.home.MenuActivity;
import com.dev.obat24.product.detail.ProductDetailActivity;
import com.dev.obat24.product.list.ProductListActivity;
import com.dev.obat24.sqlite.SQLiteDatabaseHelper;
import com.google.gson.JsonObject;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.lang.reflect.Field;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import server.ShopServer;

/**
 * The home feed (Beranda tab of MenuActivity): the call chain banner, home data, highlights
 * 1 and 2, info sehat (and the products seen last) filling FragmentBeranda's sections.
 */
public class BerandaTest extends AppTest {

    /**
     * One helper over the app's database; it seeds seen products and config values before the
     * screen reads them.
     */
    private final SQLiteDatabaseHelper db = new SQLiteDatabaseHelper(RuntimeEnvironment.getApplication());

    @Test
    public void homeFeedShowsTheServersData() {
        logIn(101);
        // Two products are stored as seen; the last-seen row is read back below as their two
        // names.
        db.addProductSeenId("101");
        db.addProductSeenId("112");
        MenuActivity menu = openHome().get();

        ViewPager slider = menu.findViewById(R.id.home_fragment_beranda_viewpager);
        // Four banners come from the server, and the placeholder is hidden once they arrive.
        assertEquals(4, slider.getAdapter().getCount());
        assertEquals(View.GONE, menu.findViewById(R.id.home_fragment_beranda_viewpager_placeholder).getVisibility());
        assertEquals(Arrays.asList("Susu", "Demam", "Batuk & Pilek", "Suplemen", "Degeneratif", "Alat Kesehatan", "Promo", "Lihat Semua"),
                shownTexts(menu.findViewById(R.id.home_fragment_beranda_recycler)));
        // The point balance is shown in short form: "12rb" here, and "2jt" once the balance
        // becomes 2500000 in the refresh test.
        assertEquals("12rb", text(menu, R.id.home_fragment_beranda_poin_text));
        // Five promo products; one row shows its name, its full price and its price per strip.
        assertEquals(5, ((RecyclerView) menu.findViewById(R.id.product_promo_recycler)).getAdapter().getItemCount());
        assertTrue(shownTexts(menu.findViewById(R.id.product_promo_recycler)).containsAll(Arrays.asList("Ibuprofen 400 mg 10 Tablet", "Rp 12.000", "Rp 9.800 / strip")));
        assertEquals(Arrays.asList("masker", "vitamin c", "paracetamol", "minyak kayu putih", "termometer"),
                shownTexts(menu.findViewById(R.id.popular_search_recycler)));
        assertEquals(Arrays.asList("Masker Medis 3 Lapis isi 50", "Paracetamol 500 mg 10 Tablet"),
                names(menu.findViewById(R.id.product_last_seen_recycler)));
        assertEquals(5, ((RecyclerView) menu.findViewById(R.id.video_recycler)).getAdapter().getItemCount());
        assertEquals("Cara mengukur suhu tubuh anak dengan termometer digital", shownTexts(menu.findViewById(R.id.video_recycler)).get(0));
        assertEquals(3, ((RecyclerView) menu.findViewById(R.id.infoSehatRecycler)).getAdapter().getItemCount());
        assertEquals("Kapan Demam pada Anak Perlu Dibawa ke Dokter?", shownTexts(menu.findViewById(R.id.infoSehatRecycler)).get(0));
        assertEquals("Pilihan Apoteker", text(menu, R.id.home_fragment_beranda_highlights_label));
        // The first highlight's row: its title, the arrow, three products each with a price per
        // unit, and "Lihat Semua".
        assertEquals(Arrays.asList("Siaga Demam dan Flu", ">", "Paracetamol 500 mg 10 Tablet", "Rp 6.500 / strip", "Ibuprofen 400 mg 10 Tablet",
                "Rp 9.800 / strip", "Tablet Flu dan Pilek 4 Tablet", "Rp 4.200 / strip", "Lihat Semua"),
                shownTexts(((RecyclerView) menu.findViewById(R.id.home_fragment_beranda_highlights_recyclerview)).getChildAt(0)));
        // Logged in, the biller section and the daily point button are shown.
        assertTrue(menu.findViewById(R.id.home_fragment_beranda_biller_container).isShown());
        assertTrue(menu.findViewById(R.id.home_fragment_beranda_button_dailypoint).isShown());
        assertEquals("Kebutuhan Keluarga", text(menu, R.id.home_fragment_beranda_highlights2_label));

        // A slide opens its link: the first banner searches for vitamins.
        ((SliderPagerAdapter) slider.getAdapter()).getItem(0).getView().findViewById(R.id.slider_image).performClick();
        // Clicking the first banner's image starts the product list with that banner's search
        // query.
        Intent list = shadowOf(menu).getNextStartedActivity();
        assertEquals(ProductListActivity.class.getName(), list.getComponent().getClassName());
        assertEquals("vitamin", list.getStringExtra("INDICATOR_EXTRA_SEARCH_QUERY"));
    }

    @Test
    public void highlightRowsShowThreeProductsAndSeeAllOnlyWhenThereAreMore() {
        // No login here; both highlight lists come from the same feed.
        MenuActivity menu = openHome().get();
        RecyclerView first = menu.findViewById(R.id.home_fragment_beranda_highlights_recyclerview);
        RecyclerView second = menu.findViewById(R.id.home_fragment_beranda_highlights2_recyclerview);

        // Three product slots; "see all" (and the arrow) only for a highlight with more products.
        assertEquals(Arrays.asList("Jaga Daya Tahan Tubuh", "Vitamin C 500 mg 30 Tablet", "Rp 38.000 / botol", "Multivitamin Anak Sirup 60 ml",
                "Rp 27.500 / botol", "Kalsium Laktat 500 mg 100 Tablet", "Rp 21.000 / botol"), shownTexts(first.getChildAt(1)));
        // The second highlight's second row has two products, so it shows no "Lihat Semua" and no
        // arrow.
        assertEquals(Arrays.asList("Si Kecil Sehat", "Susu Pertumbuhan Anak 1-3 Tahun Vanila 400 g", "Rp 92.000 / kaleng",
                "Multivitamin Anak Sirup 60 ml", "Rp 27.500 / botol"), shownTexts(second.getChildAt(1)));

        // Row 0's "Lihat Semua" opens the whole highlight by its type and id, with the highlight's
        // title as the query.
        first.getChildAt(0).findViewById(R.id.lihat_semua).performClick();
        Intent all = shadowOf(menu).getNextStartedActivity();
        assertEquals(ProductListActivity.class.getName(), all.getComponent().getClassName());
        assertEquals("TYPE_PRODUCT_HIGHLIGHT", all.getStringExtra("INDICATOR_EXTRA_TYPE"));
        assertEquals(1, all.getIntExtra("INDICATOR_EXTRA_HIGHLIGHT_ID", 0));
        assertEquals("Siaga Demam dan Flu", all.getStringExtra("INDICATOR_EXTRA_SEARCH_QUERY"));
        // For the second highlight, clicking the title container does the same, with type
        // HIGHLIGHT2 and id 3.
        second.getChildAt(0).findViewById(R.id.title_container).performClick();
        all = shadowOf(menu).getNextStartedActivity();
        assertEquals("TYPE_PRODUCT_HIGHLIGHT2", all.getStringExtra("INDICATOR_EXTRA_TYPE"));
        assertEquals(3, all.getIntExtra("INDICATOR_EXTRA_HIGHLIGHT_ID", 0));

        // layout_product_two is the second product slot and opens product 110's detail. The
        // extra's type is not fixed by the test, so it is compared as a string.
        second.getChildAt(0).findViewById(R.id.layout_product_two).performClick();
        Intent detail = shadowOf(menu).getNextStartedActivity();
        assertEquals(ProductDetailActivity.class.getName(), detail.getComponent().getClassName());
        assertEquals("110", String.valueOf(detail.getExtras().get("INDICATOR_EXTRA_PRODUCT_ID")));
    }

    @Test
    public void dailyPointButtonGoesOnceTodaysPointIsTaken() {
        // The daily point counts as taken through a config key built from today's date, formatted
        // yyyy-MM-dd in the US locale; the value DONE hides the button.
        db.setConfigParam("CONFIG_KEY_" + new SimpleDateFormat("yyyy-MM-dd", Locale.US).format(new Date()), "DONE");
        MenuActivity menu = openHome().get();

        assertFalse(menu.findViewById(R.id.home_fragment_beranda_button_dailypoint).isShown());
    }

    @Test
    public void loggedOutHomeOffersTheVoucherInsteadOfPointsAndNoLastSeen() {
        // Not logged in, so the stored seen product is not shown and the voucher takes the place
        // of points.
        db.addProductSeenId("101");
        MenuActivity menu = openHome().get();

        assertTrue(menu.findViewById(R.id.home_fragment_beranda_voucher_container).isShown());
        assertFalse(menu.findViewById(R.id.home_fragment_beranda_poin_container).isShown());
        assertFalse(menu.findViewById(R.id.product_last_seen_container).isShown());
        assertTrue(menu.findViewById(R.id.product_promo_container).isShown());
    }

    @Test
    public void pullToRefreshShowsTheServersNewData() {
        logIn(101);
        MenuActivity menu = openHome().get();
        assertEquals("12rb", text(menu, R.id.home_fragment_beranda_poin_text));
        // The server's data is changed after the first load: a larger point balance, and one promo
        // product made inactive.
        ShopServer.state().user("101").addProperty("point_balance", 2500000);
        ShopServer.state().product("102").addProperty("active", false);

        pullToRefresh(menu);
        // The refresh has ended once the spinner stops.
        waitFor(() -> !((SwipeRefreshLayout) menu.findViewById(R.id.home_fragment_beranda_swipe_refresh_layout)).isRefreshing());

        assertEquals("2jt", text(menu, R.id.home_fragment_beranda_poin_text));
        // Five promo products minus the inactive one leaves four.
        assertEquals(4, ((RecyclerView) menu.findViewById(R.id.product_promo_recycler)).getAdapter().getItemCount());
    }

    @Test
    public void failedRefreshStopsTheSpinnerTellsWhyAndKeepsTheFeed() {
        MenuActivity menu = openHome().get();
        // With the server stopped, the refresh fails and the dialog shows the connection-timeout
        // string.
        ShopServer.stop();

        pullToRefresh(menu);
        waitFor(() -> ShadowDialog.getLatestDialog() != null);

        assertEquals(menu.getString(R.string.connection_error_message_timeout),
                ((TextView) ShadowDialog.getLatestDialog().findViewById(android.R.id.message)).getText().toString());
        // A failed refresh still clears the spinner, and the feed loaded earlier stays shown.
        assertFalse(((SwipeRefreshLayout) menu.findViewById(R.id.home_fragment_beranda_swipe_refresh_layout)).isRefreshing());
        assertTrue(menu.findViewById(R.id.product_promo_container).isShown());
    }

    /**
     * Opens the main screen as the launcher's next screen does and waits for the end of the
     * feed's call chain. A remote server answers after the screen's first frame; the stand-in
     * answers at once, so its answers (posted by OkHttp's threads to the main queue) wait until
     * the screen is up.
     */
    private ActivityController<MenuActivity> openHome() {
        // The server issues a key, which is stored locally before the screen is built.
        db.setApiKey(ShopServer.state().issueKey(new JsonObject()));
        ActivityController<MenuActivity> controller;
        synchronized (Looper.getMainLooper().getQueue()) {
            controller = Robolectric.buildActivity(MenuActivity.class).setup();
        }
        MenuActivity menu = controller.get();
        // Info Sehat is the section the wait uses as the end of loading.
        waitFor(() -> menu.findViewById(R.id.infoSehatContainer).isShown());
        return controller;
    }

    /**
     * The user's pull on the feed. SwipeRefreshLayout shows its spinner and calls the feed's
     * listener when the spinner's view animation ends, which runs only as a device draws: the
     * test calls the listener in its place.
     */
    private static void pullToRefresh(MenuActivity menu) {
        SwipeRefreshLayout layout = menu.findViewById(R.id.home_fragment_beranda_swipe_refresh_layout);
        // setRefreshing(true) puts the layout into its refreshing state without calling the
        // listener; isRefreshing is later read from that state.
        layout.setRefreshing(true);
        try {
            // mListener is the private field that setOnRefreshListener fills; reflection reads it
            // because the layout offers no getter.
            Field listener = SwipeRefreshLayout.class.getDeclaredField("mListener");
            listener.setAccessible(true);
            ((SwipeRefreshLayout.OnRefreshListener) listener.get(layout)).onRefresh();
        } catch (ReflectiveOperationException e) {
            // A renamed or missing field makes the test fail instead of silently skipping the
            // refresh.
            throw new AssertionError(e);
        }
    }

    private static String text(MenuActivity menu, int id) {
        return ((TextView) menu.findViewById(id)).getText().toString();
    }

    /** The first text of each row of a list: a product row's name. */
    private static List<String> names(RecyclerView list) {
        List<String> names = new ArrayList<>();
        // Each row's first shown text; a row with no text would throw on get(0).
        for (int i = 0; i < list.getChildCount(); i++) names.add(shownTexts(list.getChildAt(i)).get(0));
        return names;
    }
}
