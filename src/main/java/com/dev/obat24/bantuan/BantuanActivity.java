/*
 * Shows a fixed, single-column list of four entries, each pairing a string resource with one of
 * the tag constants below. The list goes to BantuanRecyclerAdapter, which opens a different
 * activity depending on the tapped entry's tag. Nothing is loaded from the network; the whole list
 * is built in onCreate.
 */
package com.dev.obat24.bantuan;

import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;

import com.dev.obat24.R;
import com.dev.obat24.base.BaseActivity;
import com.dev.obat24.base.BaseListRecyclerObject;
import com.dev.obat24.tools.DebugUtils;

import java.util.ArrayList;
import java.util.List;

public class BantuanActivity extends BaseActivity {
    /**
     * These values must stay equal to the string literals the adapter switches on, since it
     * matches the text rather than these constants.
     */
    public static final String TAG_BANTUAN_KETENTUAN_TRANSAKSI = "TAG_BANTUAN_KETENTUAN_TRANSAKSI";
    public static final String TAG_BANTUAN_KETENTUAN_PENGGUNAAN = "TAG_BANTUAN_KETENTUAN_PENGGUNAAN";
    public static final String TAG_BANTUAN_KETENTUAN_LAYANAN = "TAG_BANTUAN_KETENTUAN_LAYANAN";
    public static final String TAG_BANTUAN_FAQ = "TAG_BANTUAN_FAQ";
    public static final String TAG_BANTUAN_CARA_PEMBELIAN = "TAG_BANTUAN_CARA_PEMBELIAN";
    RecyclerView recyclerView;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.bantuan_activity);
        DebugUtils.getInstance().v("onCreate: BantuanActivity");

        Toolbar toolbar = (Toolbar) findViewById(R.id.bantuan_activity_toolbar);
        recyclerView = (RecyclerView) findViewById(R.id.bantuan_activity_recycler);

        initToolbar(toolbar, getString(R.string.bantuan_title));

        // Entries appear in the order they are added.
        List<BaseListRecyclerObject> objects = new ArrayList<BaseListRecyclerObject>();
        objects.add(new BaseListRecyclerObject(0, getString(R.string.bantuan_ketentuan_transaksi), BantuanActivity.TAG_BANTUAN_KETENTUAN_TRANSAKSI));
        objects.add(new BaseListRecyclerObject(0, getString(R.string.bantuan_ketentuan_penggunaan), BantuanActivity.TAG_BANTUAN_KETENTUAN_PENGGUNAAN));
        objects.add(new BaseListRecyclerObject(0, getString(R.string.bantuan_ketentuan_layanan), BantuanActivity.TAG_BANTUAN_KETENTUAN_LAYANAN));
        objects.add(new BaseListRecyclerObject(0, getString(R.string.bantuan_faq), BantuanActivity.TAG_BANTUAN_FAQ));

        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        // Fixed size tells the RecyclerView that adapter changes do not alter its own dimensions,
        // letting it skip a full relayout.
        recyclerView.setHasFixedSize(true);

        BantuanRecyclerAdapter recyclerAdapter = new BantuanRecyclerAdapter(this, objects);
        recyclerView.setAdapter(recyclerAdapter);
        recyclerView.setNestedScrollingEnabled(false);
    }
}
