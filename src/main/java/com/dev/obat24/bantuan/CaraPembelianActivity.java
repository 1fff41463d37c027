/*
 * Shows three swipeable pages in a ViewPager. Each is a CaraPembelianPage built by newInstance
 * from a drawable and a string resource, then added to a ViewPagerAdapter with an empty title.
 * Pages appear in the order they are added.
 */
package com.dev.obat24.bantuan;

import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.Toolbar;

import com.dev.obat24.R;
import com.dev.obat24.base.BaseActivity;
import com.dev.obat24.tools.DebugUtils;
import com.dev.obat24.tools.ViewPagerAdapter;

public class CaraPembelianActivity extends BaseActivity {
    ViewPager viewPager;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.cara_pembelian_activity);
        DebugUtils.getInstance().v("onCreate: CaraPembelianActivity");

        viewPager = (ViewPager) findViewById(R.id.cara_pembelian_activity_viewpager);

        Toolbar toolbar = (Toolbar) findViewById(R.id.cara_pembelian_activity_toolbar);
        initToolbar(toolbar, getString(R.string.cara_pembelian_title));

        ViewPagerAdapter adapter = new ViewPagerAdapter(getSupportFragmentManager());

        CaraPembelianPage caraPembelianPage;

        caraPembelianPage = new CaraPembelianPage();
        adapter.addFragment(CaraPembelianPage.newInstance(R.drawable.cart_tutorial_light, R.string.lipsum), "");

        caraPembelianPage = new CaraPembelianPage();
        adapter.addFragment(CaraPembelianPage.newInstance(R.drawable.cart_tutorial, R.string.address_long_placeholder), "");

        caraPembelianPage = new CaraPembelianPage();
        adapter.addFragment(CaraPembelianPage.newInstance(R.drawable.cart_tutorial_light, R.string.lipsum), "");

        // The adapter is attached last, so the pager sees all three pages from its first layout.
        viewPager.setAdapter(adapter);
    }
}
