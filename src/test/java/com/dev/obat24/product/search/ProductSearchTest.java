/*
 * Drives the search screen's SearchView. Longer typed text is sent as a query and the list shows
 * ProductSearchRecyclerAdapter suggestions, while a single letter shows the saved history through
 * ProductSearchRecyclerAdapterString. Submitting opens ProductListActivity and saves the trimmed
 * keyword in SQLiteDatabaseHelper, whose getSearchHistory lists the newest first. History rows can
 * be deleted one at a time or all together, and each change reaches both the database and the
 * list.
 */
package com.dev.obat24.product.search;

import static com.dev.obat24.product.Shop.idle;
import static com.dev.obat24.product.Shop.names;
import static com.dev.obat24.product.Shop.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.dev.obat24.AppTest;
import com.dev.obat24.R;
import com.dev.obat24.product.Shop;
import com.dev.obat24.product.list.ProductListActivity;
import com.dev.obat24.sqlite.SQLiteDatabaseHelper;

import org.junit.Test;
import org.robolectric.Robolectric;

import java.util.Arrays;

/** The search screen — live suggestions from two letters on, the search itself, and its history. */
public class ProductSearchTest extends AppTest {

    @Test
    public void typedKeywordSuggestsProductsAndTheSearchIsKeptInTheHistory() {
        SQLiteDatabaseHelper db = withApiKey();
        ProductSearchActivity search = Robolectric.buildActivity(ProductSearchActivity.class).setup().get();
        RecyclerView rows = search.findViewById(R.id.product_search_activity_recycler);

        search.searchView.setQuery("vitamin c", false);
        // Suggestions arrive asynchronously, so the test waits for the adapter to be replaced.
        waitFor(() -> rows.getAdapter() instanceof ProductSearchRecyclerAdapter);
        assertEquals(2, rows.getAdapter().getItemCount());
        assertEquals("Vitamin C 500 mg 30 Tablet", text(rows.getChildAt(0), R.id.product_search_recycler_maintext));
        search.searchView.setQuery("v", false);
        // One letter switches back to the history adapter at once, with no wait needed.
        assertTrue(rows.getAdapter() instanceof ProductSearchRecyclerAdapterString);

        // Submitting with surrounding spaces searches for "masker", and the history keeps only the
        // trimmed word.
        search.searchView.setQuery("  masker  ", true);
        ProductListActivity list = Shop.next(search, ProductListActivity.class);
        assertEquals(Arrays.asList("Masker Medis 3 Lapis isi 50", "Masker N95 isi 5"),
                names(list.findViewById(R.id.product_list_activity_recycler)));
        assertEquals(Arrays.asList("masker"), db.getSearchHistory());

        // Returning from the list, even when cancelled, redraws the history with the new entry at
        // the top.
        shadowOf(search).receiveResult(shadowOf(search).getNextStartedActivityForResult().intent, Activity.RESULT_CANCELED, null);
        idle();
        assertEquals("masker", text(rows.getChildAt(0), R.id.product_search_recycler_string_maintext));
        // The history heading is shown only on the first row.
        assertEquals(View.VISIBLE, rows.getChildAt(0).findViewById(R.id.product_search_recycler_string_title).getVisibility());
    }

    @Test
    public void historyRowsAreDeletedOneByOneOrAllAtOnce() {
        SQLiteDatabaseHelper db = withApiKey();
        // Saved from oldest to newest, so the screen lists masker, vitamin c, oralit.
        for (String q : new String[]{"oralit", "vitamin c", "masker"}) db.saveSearchHistory(q);
        ProductSearchActivity search = Robolectric.buildActivity(ProductSearchActivity.class).setup().get();
        RecyclerView rows = search.findViewById(R.id.product_search_activity_recycler);
        idle();
        assertEquals(3, rows.getChildCount());

        // Deletes "masker", the top row.
        rows.getChildAt(0).findViewById(R.id.product_search_recycler_delete_button).performClick();
        idle();
        assertEquals(Arrays.asList("vitamin c", "oralit"), db.getSearchHistory());
        assertEquals(2, rows.getChildCount());
        for (int i = 0; i < 2; i++) {
            View row = rows.getChildAt(i);
            // Rows are matched by their text rather than their position, and only the row for
            // "vitamin c", now first, keeps the heading.
            boolean first = text(row, R.id.product_search_recycler_string_maintext).equals("vitamin c");
            assertEquals(first ? View.VISIBLE : View.GONE, row.findViewById(R.id.product_search_recycler_string_title).getVisibility());
        }

        // one letter shows the history and asks nothing
        search.searchView.setQuery(" a ", false);
        // Trimming leaves a single letter, so the history stays in place.
        assertTrue(rows.getAdapter() instanceof ProductSearchRecyclerAdapterString);
        idle();

        // The delete-all button on the first row clears both the database and the list.
        rows.getChildAt(0).findViewById(R.id.product_search_recycler_delete_all_button).performClick();
        idle();
        assertEquals(0, rows.getAdapter().getItemCount());
        assertTrue(db.getSearchHistory().isEmpty());
    }
}
