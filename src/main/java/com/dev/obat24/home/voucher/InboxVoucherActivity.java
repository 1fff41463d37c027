/*
 * Loads the user's vouchers in one API call (indicator 71) and shows them in two tabs, store
 * vouchers and partner vouchers. loadData shows a loading indicator and starts the call.
 * doOnApiCallSuccess parses the "data" object into two VoucherList lists and stores them in
 * fields. setUpTabs then creates fresh fragments that read those lists back through the getters.
 * Every response handler dismisses the loading indicator. On failure the activity either defers to
 * the superclass reload handling or shows a toast and closes.
 */
package com.dev.obat24.home.voucher;

import android.os.Bundle;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.Toolbar;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.dev.obat24.R;
import com.dev.obat24.api.ApiSupportedActivity;
import com.dev.obat24.tools.AppUtils;
import com.dev.obat24.tools.DebugUtils;
import com.dev.obat24.tools.MessageHelper;
import com.dev.obat24.tools.ViewPagerAdapter;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.List;

import retrofit2.Call;
import retrofit2.Response;

public class InboxVoucherActivity extends ApiSupportedActivity {
    /**
     * Replaced as a whole after each successful parse; the fragments read it through
     * getVoucherK24Klik when they bind.
     */
    List<VoucherList> voucherK24Klik = new ArrayList<>();
    List<VoucherList> voucherPartner = new ArrayList<>();

    private TabLayout tabLayout;
    private ViewPager viewPager;
    Toolbar toolbar;

    FragmentVoucherK24klik fragmentVoucherK24klik;
    FragmentVoucherPartner fragmentVoucherPartner;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Restored voucher fragments are dropped, so the pager builds fresh ones after the load.
        if (null != savedInstanceState && null != getSupportFragmentManager().getFragments()) {
            // Fragments recreated by the system never get setActivity, so they would bind nothing.
            FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
            for (Fragment fragment : getSupportFragmentManager().getFragments()) {
                // Only the two voucher fragment types are removed; any other restored fragment
                // stays.
                if (fragment instanceof FragmentVoucherK24klik || fragment instanceof FragmentVoucherPartner) {
                    transaction.remove(fragment);
                }
            }
            transaction.commit();
        }
        setContentView(R.layout.inbox_voucher_activity);

        DebugUtils.getInstance().v("Create InboxVoucherActivity");

        tabLayout = (TabLayout) findViewById(R.id.inbox_voucher_activity_tabs);
        viewPager = (ViewPager) findViewById(R.id.inbox_voucher_activity_viewpager);
        toolbar = (Toolbar) findViewById(R.id.inbox_voucher_activity_toolbar);

        initToolbar(toolbar, "Voucher Saya");

        loadData();
    }

    public void loadData() {
        showLoading();

        // 71 is the voucher call's indicator, matched in getCall and in all three response
        // handlers.
        setCallRequiredField(71, "data");
        initApiCall(71);
    }

    @Override
    protected Call<JsonObject> getCall(int indicator) {
        if (indicator == 71) {
            // Requests the vouchers for the user ID stored in the database helper.
            return getApiService().getDataVoucher(getDbHelper().getUserId());
        } else {
            return super.getCall(indicator);
        }
    }

    @Override
    protected void doOnApiCallFinish(int indicator) {
        // The loading indicator is dismissed for every indicator; the superclass finish handling
        // runs only for indicators other than 71.
        dismissLoading();

        if (indicator != 71) {
            super.doOnApiCallFinish(indicator);
        }
    }

    @Override
    protected void doOnApiCallFail(int indicator, String message) {
        // For indicators other than 71, the failure ends here once loading is dismissed.
        dismissLoading();

        if (indicator == 71) {
            // If showReloadPage returns true for this message, the superclass handles the failure.
            // Otherwise the message is shown as a toast and the activity closes, unless it is
            // already finishing.
            if (AppUtils.getInstance().showReloadPage(act(), message)) {
                super.doOnApiCallFail(indicator, message);
            } else {
                Toast.makeText(act(), message, Toast.LENGTH_SHORT).show();

                if (null != act() && ! act().isFinishing()) {
                    finish();
                }
            }
        }
    }

    @Override
    protected void doOnApiCallSuccess(int indicator, Response<JsonObject> response) {
        dismissLoading();

        try {
            // Parsing runs only while the activity is alive and only for the voucher indicator.
            if ((null != act()
                    && ! act().isFinishing()
                    && indicator == 71)) {

                // A missing key, a wrong type or an unexpected null anywhere below throws inside
                // the try. The catch then shows an error message instead of building tabs.
                final JsonObject data = response.body().get("data").getAsJsonObject();

                JsonArray k24Klik = data.getAsJsonArray("voucher_k24klik");
                // Filled as a local list and assigned to the field only after the whole array is
                // parsed, so a failure partway through keeps the previous store list.
                List<VoucherList> voucherK24Klik = new ArrayList<>();

                if (k24Klik.size() > 0) {
                    for (int i=0; i<k24Klik.size(); i++) {
                        final JsonObject voucher = k24Klik.get(i).getAsJsonObject();

                        final String jenisVoucher = voucher.get("jenis_voucher").getAsString();

                        final String kodeVoucher = voucher.get("kode_voucher").getAsString();

                        final Integer minimalTransaksi = voucher.get("minimal_transaksi").getAsInt();
                        final Boolean fixPrice = voucher.get("fix_price").getAsBoolean();
                        final String produk = voucher.get("produk").getAsString();
                        // A JSON null for nominal becomes a null Integer, and a null persen
                        // becomes an empty string. Both keys must still be present, because a
                        // missing key makes get return null.
                        final Integer nominal = ! voucher.get("nominal").isJsonNull() ?
                                voucher.get("nominal").getAsInt() : null;
                        final String persen = ! voucher.get("persen").isJsonNull() ?
                                voucher.get("persen").getAsString() : "";
                        final String masaBerlaku = voucher.get("masa_berlaku").getAsString();

                        voucherK24Klik.add(new VoucherList(
                                jenisVoucher,
                                kodeVoucher,
                                minimalTransaksi,
                                fixPrice,
                                produk,
                                nominal,
                                persen,
                                masaBerlaku
                        ));
                    }
                }

                this.voucherK24Klik = voucherK24Klik;

                JsonArray partner = data.getAsJsonArray("voucher_partner");
                List<VoucherList> voucherPartner = new ArrayList<>();

                if (partner.size() > 0) {
                    for (int i=0; i<partner.size(); i++) {
                        final JsonObject voucher = partner.get(i).getAsJsonObject();

                        final String jenisVoucher = voucher.get("jenis_voucher").getAsString();
                        final String kodeVoucher = voucher.get("kode_voucher").getAsString();
                        final Integer minimalTransaksi = voucher.get("minimal_transaksi").getAsInt();
                        final String partnerName = voucher.get("partner").getAsString();
                        final String masaBerlaku = voucher.get("masa_berlaku").getAsString();

                        // Partner vouchers use the five-argument constructor, which takes a
                        // partner name in place of the price, product and discount fields.
                        voucherPartner.add(new VoucherList(
                                jenisVoucher,
                                kodeVoucher,
                                minimalTransaksi,
                                partnerName,
                                masaBerlaku
                        ));
                    }
                }

                // If the partner array fails to parse, the store list above has already been
                // replaced, but setUpTabs is never reached.
                this.voucherPartner = voucherPartner;

                // Runs only once both fields hold the new lists, because the fragments read them
                // when they bind.
                setUpTabs();
            }
        } catch (Exception e) {
            // The catch covers tab setup as well as parsing.
            new MessageHelper(this)
                    .setMessage(getString(R.string.inbox_voucher_error))
                    .show();

            DebugUtils.getInstance().v("InboxVoucherActivity exception: " + e.getMessage());
        }
    }

    public List<VoucherList> getVoucherK24Klik() {
        return voucherK24Klik;
    }

    public List<VoucherList> getVoucherPartner() {
        return voucherPartner;
    }

    /**
     * Pairs a tab title with the fragment shown under it; it is used only inside setUpTabs.
     */
    class Tab {
        private String title;
        private Fragment fragment;

        public Tab(String title, Fragment fragment) {
            this.title = title;
            this.fragment = fragment;
        }

        public String getTitle() {
            return title;
        }

        public Fragment getFragment() {
            return fragment;
        }
    }

    /**
     * Builds new fragments on each call, registers them with a fresh ViewPagerAdapter and gives
     * every tab a custom view.
     */
    private void setUpTabs() {
        List<Tab> tabs;
        List<View> tabViews = new ArrayList<>();
        tabs = new ArrayList<>();

        // Store Voucher
        fragmentVoucherK24klik = new FragmentVoucherK24klik();
        // setActivity must come before the pager creates the fragment's view, because the fragment
        // reads its list from this activity at that point.
        fragmentVoucherK24klik.setActivity(this);
        tabs.add(new Tab(
                getString(R.string.inbox_voucher_k24klik_tab),
                fragmentVoucherK24klik));

        // Partner Voucher
        fragmentVoucherPartner = new FragmentVoucherPartner();
        fragmentVoucherPartner.setActivity(this);
        tabs.add(new Tab(
                getString(R.string.inbox_voucher_partner_tab),
                fragmentVoucherPartner));

        ViewPagerAdapter adapter = new ViewPagerAdapter(getSupportFragmentManager());

        for (int i = 0; i < tabs.size(); i++) {
            adapter.addFragment(tabs.get(i).getFragment(), tabs.get(i).getTitle());

            // Each tab view is inflated without a parent. Its image is hidden, and its text gets
            // the title, a color state list and a 14sp size.
            RelativeLayout tab = (RelativeLayout) LayoutInflater
                    .from(InboxVoucherActivity.this)
                    .inflate(R.layout.menu_tab, null);
            tab.findViewById(R.id.menu_tab_image).setVisibility(View.GONE);
            ((TextView) tab.findViewById(R.id.menu_tab_text)).setText(tabs.get(i).getTitle());
            ((TextView) tab.findViewById(R.id.menu_tab_text)).setTextColor(ContextCompat.getColorStateList(
                    InboxVoucherActivity.this, R.color.tab_voucher_text_color));
            ((TextView) tab.findViewById(R.id.menu_tab_text)).setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);

            tabViews.add(tab);
        }

        adapter.notifyDataSetChanged();
        viewPager.setAdapter(null);
        viewPager.setAdapter(adapter);
        // With only two pages, a limit of 10 keeps both fragments alive at the same time.
        viewPager.setOffscreenPageLimit(10);
        // setupWithViewPager rebuilds the tabs from the adapter titles, so the custom views must
        // be attached afterwards in the loop below. getTabAt(i) relies on the tab count matching
        // the size of tabs.
        tabLayout.setupWithViewPager(viewPager);

        for (int i = 0; i < tabs.size(); i++) {
            tabLayout.getTabAt(i).setCustomView(tabViews.get(i));
        }

        tabLayout.setSelectedTabIndicatorColor(ContextCompat.getColor(InboxVoucherActivity.this, R.color.colorPrimary));
        // Marks the first tab's view as selected at start, so its text takes the selected color
        // from the state list.
        tabLayout.getTabAt(0).getCustomView().setSelected(true);
    }
}
