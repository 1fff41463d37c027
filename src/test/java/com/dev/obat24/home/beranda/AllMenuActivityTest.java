/*
 * Opens the all-categories screen directly with an explicit intent and reads the tile titles, in
 * order, from the laid-out grid. It then checks that one tile's click starts the product list with
 * that category's title and its keywords as a query.
 */
package com.dev.obat24.home.beranda;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.widget.TextView;

import com.dev.obat24.AppTest;
import com.dev.obat24.R;
import com.dev.obat24.product.list.ProductListActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * All categories: the home's "Lihat Semua" tile opens AllMenuActivity, whose tiles open the
 * product list of their keywords.
 */
public class AllMenuActivityTest extends AppTest {

    @Test
    public void everyCategoryTileOpensTheProductListOfItsKeywords() {
        // setup takes the screen through to visible, after which the grid has child views to read.
        AllMenuActivity allMenu = Robolectric.buildActivity(AllMenuActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), AllMenuActivity.class)).setup().get();
        RecyclerView tiles = allMenu.findViewById(R.id.all_menu_recycler);

        List<String> titles = new ArrayList<>();
        for (int i = 0; i < tiles.getChildCount(); i++) {
            titles.add(((TextView) tiles.getChildAt(i).findViewById(R.id.home_fragment_beranda_menu_text)).getText().toString());
        }
        // Eleven categories: the home row's seven plus four more, without the home row's "Lihat
        // Semua" tile.
        assertEquals(Arrays.asList("Susu", "Demam", "Batuk & Pilek", "Suplemen", "Degeneratif", "Alat Kesehatan", "Promo",
                "Lambung", "Pereda Nyeri", "Mual", "Diare"), titles);

        // Index 8 is "Pereda Nyeri". Its keywords arrive as one string joined by "+", with the
        // type TYPE_ENCODED and the tile's title as extras.
        tiles.getChildAt(8).performClick();
        Intent list = shadowOf(allMenu).getNextStartedActivity();
        assertEquals(ProductListActivity.class.getName(), list.getComponent().getClassName());
        assertEquals("TYPE_ENCODED", list.getStringExtra("INDICATOR_EXTRA_TYPE"));
        assertEquals("Pereda Nyeri", list.getStringExtra("INDICATOR_EXTRA_TITLE"));
        assertEquals("nyeri+sakit kepala+sakit gigi+linu+ngilu+pegal-pegal+inflamasi+radang+rematik+gusi bengkak+osteoartritis+pusing+vertigo",
                list.getStringExtra("INDICATOR_EXTRA_SEARCH_QUERY"));
    }
}
