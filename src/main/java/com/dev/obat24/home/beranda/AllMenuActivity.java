/*
 * Shows a fixed four-column grid of product-category shortcuts, and each shortcut opens the
 * product list with a preset search query. onCreate sets the app-wide default font, binds the
 * toolbar and the recycler, then builds eleven Menu entries in display order and hands them to
 * MenuRecyclerAdapter. attachBaseContext wraps the context so that font can be applied to the
 * inflated views. The options menu adds cart and search actions, and the cart item is kept so a
 * badge count can be set on it.
 */
package com.dev.obat24.home.beranda;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;

import com.dev.obat24.R;
import com.dev.obat24.api.ApiSupportedActivity;
import com.dev.obat24.cart.CartActivity;
import com.dev.obat24.product.search.ProductSearchActivity;

import java.util.ArrayList;
import java.util.List;

import uk.co.chrisjenx.calligraphy.CalligraphyConfig;
import uk.co.chrisjenx.calligraphy.CalligraphyContextWrapper;

public class AllMenuActivity extends ApiSupportedActivity {
    /**
     * Grid holding the category shortcuts; assigned in onCreate and used only there.
     */
    RecyclerView menuRecycler;
    /**
     * Cart action from the options menu, kept so setBadgeCount can draw the item count on it; null
     * until onCreateOptionsMenu runs.
     */
    MenuItem menuItemCart;

    /**
     * Builds the whole screen once; the list is never changed afterwards, which is what lets
     * setHasFixedSize below hold.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.all_menu_activity);

        // initDefault sets a process-wide default, so this font path also applies to every other
        // screen that wraps its context with CalligraphyContextWrapper.
        CalligraphyConfig.initDefault(new CalligraphyConfig.Builder()
                .setDefaultFontPath("fonts/gotham-regular.otf")
                .setFontAttrId(R.attr.fontPath)
                .build());

        Toolbar toolbar = (Toolbar) findViewById(R.id.all_menu_toolbar);
        menuRecycler = (RecyclerView) findViewById(R.id.all_menu_recycler);

        // Sets the toolbar up with the title "Menu".
        initToolbar(toolbar, "Menu");

        // List order is grid order, filled left to right: with four columns the eleven entries
        // give two full rows and a last row of three.
        List<Menu> menuList = new ArrayList<>();

        // Each entry passes the same "TYPE_ENCODED" type and a query of keywords joined with '+'.
        // The title must be set before setStandardOnClickListener, because that method captures
        // the title at call time.
        menuList.add(new Menu()
                .setTitle(getString(R.string.beranda_menu_susu))
                .setImage(R.drawable.ic_beranda_susu)
                .setStandardOnClickListener(act(), "TYPE_ENCODED", "susu"));
        menuList.add(new Menu()
                .setTitle(getString(R.string.beranda_menu_demam))
                .setImage(R.drawable.ic_beranda_demam)
                .setStandardOnClickListener(act(), "TYPE_ENCODED", "demam+panas+paracetamol+ibuprofen+penurun panas+penurun demam"));
        menuList.add(new Menu()
                .setTitle(getString(R.string.beranda_menu_batuk_pilek))
                .setImage(R.drawable.ic_beranda_batuk_pilek)
                .setStandardOnClickListener(act(), "TYPE_ENCODED", "batuk+pilek+batuk berdahak+batuk kering+ekspektoran+antitusiv+obat batuk+batuk pilek+OBH+flu+batuk flu+batuk anak+pilek anak+batuk pilek anak+bersin-bersin+hidung tersumbat+gejala flu+influenza"));
        menuList.add(new Menu()
                .setTitle(getString(R.string.beranda_menu_suplemen))
                .setImage(R.drawable.ic_beranda_suplemen)
                .setStandardOnClickListener(act(), "TYPE_ENCODED", "vitamin B+Vitamin C+vitamin E+vitamin K+vitamin D+suplemen+multivitamin+mineral+kalsium+kesehatan+daya tahan tubuh+imun+vitamin+suplemen makanan+terapi penunjang+pertumbuhan+vitamin anak+suplemen anak"));
        menuList.add(new Menu()
                .setTitle(getString(R.string.beranda_menu_degeneratif))
                .setImage(R.drawable.ic_beranda_degeneratif)
                .setStandardOnClickListener(act(), "TYPE_ENCODED", "degeneratif+obat usia senja+usia senja+suplemen degeneratif+vitamin degeneratif+jantung+hipertensi+kanker+diabetes+osteoporosis+saraf+demensia+pikun+neurotropik"));
        menuList.add(new Menu()
                .setTitle(getString(R.string.beranda_menu_alat_kesehatan))
                .setImage(R.drawable.ic_beranda_alat_kesehatan)
                .setStandardOnClickListener(act(), "TYPE_ENCODED", "alkes+alat medis+alat kedokteran+alat laboratorium+alat tes+alat medis"));
        menuList.add(new Menu()
                .setTitle(getString(R.string.beranda_menu_promo))
                .setImage(R.drawable.ic_beranda_promo)
                .setStandardOnClickListener(act(), "TYPE_ENCODED", "promo"));
        menuList.add(new Menu()
                .setTitle(getString(R.string.beranda_menu_lambung))
                .setImage(R.drawable.ic_beranda_maag)
                .setStandardOnClickListener(act(), "TYPE_ENCODED", "lambung+maag+lambung perih+begah+antasida+nyeri ulu hati+ulkus duodenum+mual+muntah+refluks+ulkus gaster+ulkus+asam lambung"));
        menuList.add(new Menu()
                .setTitle(getString(R.string.beranda_menu_pereda_nyeri))
                .setImage(R.drawable.ic_beranda_pereda_nyeri)
                .setStandardOnClickListener(act(), "TYPE_ENCODED", "nyeri+sakit kepala+sakit gigi+linu+ngilu+pegal-pegal+inflamasi+radang+rematik+gusi bengkak+osteoartritis+pusing+vertigo"));
        menuList.add(new Menu()
                .setTitle(getString(R.string.beranda_menu_mual))
                .setImage(R.drawable.ic_beranda_mual)
                .setStandardOnClickListener(act(), "TYPE_ENCODED", "mual+muntah+kembung+masuk angin+mabuk perjalanan"));
        menuList.add(new Menu()
                .setTitle(getString(R.string.beranda_menu_diare))
                .setImage(R.drawable.ic_beranda_diare)
                .setStandardOnClickListener(act(), "TYPE_ENCODED", "diare+sakit perut+mencret+buang-buang air+mules+kembung+masuk angin+perut melilit"));

        // Four spans per row, one span per menu cell.
        menuRecycler.setLayoutManager(new GridLayoutManager(act(), 4));
        menuRecycler.setHasFixedSize(true);
        menuRecycler.setAdapter(new MenuRecyclerAdapter(this, menuList));
        // Keeps the grid out of nested scrolling so it does not scroll on its own inside a
        // scrolling parent.
        menuRecycler.setNestedScrollingEnabled(false);
    }

    /**
     * Wrapping the base context here lets Calligraphy apply the font set in onCreate to views
     * inflated for this activity.
     */
    @Override
    protected void attachBaseContext(Context newBase) {
        super.attachBaseContext(CalligraphyContextWrapper.wrap(newBase));
    }

    @Override
    public boolean onCreateOptionsMenu(android.view.Menu menu) {
        getMenuInflater().inflate(R.menu.menu_main, menu);

        // Must come after inflate; findItem returns null for an id that is not in the inflated
        // menu.
        menuItemCart = menu.findItem(R.id.menu_main_cart);
        setBadgeCount(this, menuItemCart);
        return super.onCreateOptionsMenu(menu);
    }

    /**
     * Handles the cart and search actions and returns true for them; any other item, such as the
     * toolbar's own buttons, falls through to the superclass.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = true;
        switch (item.getItemId()) {
            case R.id.menu_main_cart :
                Intent iCart = new Intent(this, CartActivity.class);
                startActivity(iCart);
                break;
            case R.id.menu_main_search :
                ProductSearchActivity.Factory.launch(this);
                break;
            default :
                handled = super.onOptionsItemSelected(item);
        }
        return handled;
    }
}
