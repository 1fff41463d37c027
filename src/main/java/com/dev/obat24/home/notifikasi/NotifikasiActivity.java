/*
 * Shows the user's order-update notifications as a paged, pull-to-refresh list, plus entry tiles
 * for offers, direct messages and a medicall list. Badge counts for offers and messages are read
 * from the local database on create and on every resume. Orders load through API call 71: loadData
 * resets to page 1 and clears the lists, an endless-scroll listener requests each next page, and
 * doOnApiCallSuccess appends the parsed items. A second call sends an order code to
 * readNotification and on success lowers the stored notification total.
 */
package com.dev.obat24.home.notifikasi;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.util.DisplayMetrics;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.dev.obat24.R;
import com.dev.obat24.account.Account;
import com.dev.obat24.api.ApiSupportedActivity;
import com.dev.obat24.base.BaseListRecyclerObject;
import com.dev.obat24.home.notifikasi.pesan.PesanActivity;
import com.dev.obat24.medicall.MedicallListActivity;
import com.dev.obat24.tools.AppUtils;
import com.dev.obat24.tools.DebugUtils;
import com.dev.obat24.tools.EndlessScrollListener;
import com.dev.obat24.tools.LayoutUtils;
import com.dev.obat24.tools.MessageHelper;
import com.google.gson.JsonObject;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import retrofit2.Call;
import retrofit2.Response;

public class NotifikasiActivity extends ApiSupportedActivity {

    public static final String TAG_NOTIFIKASI = "TAG_NOTIFIKASI";

    /**
     * Call index for the readNotification request; kept apart from 71, the index of the paged
     * order list.
     */
    private static final int INDICATOR_CALL_READ_UPDATE_PESANAN = 1;

    Account account;
    /**
     * Page of the order list last requested: 1 after a fresh load, raised by one for each
     * endless-scroll load.
     */
    int notifikasiPage = 0;
    /**
     * Row i here shows the order code of entry i in listNotifikasiPemesanan; both lists are
     * cleared and filled together.
     */
    List<BaseListRecyclerObject> listUpdatePesanan;
    NotifikasiRecyclerAdapter notifikasiAdapter;
    /**
     * Set by readUpdatePesanan just before its call, because getCall reads it when building that
     * request.
     */
    String orderCode;
    LinearLayoutManager layoutUpdatePesanan;
    RecyclerView updatePesanan;
    TextView updatePesananEmpty;
    SwipeRefreshLayout swipeContainer;
    Toolbar toolbar;
    TextView updatePesananTitle;
    RelativeLayout penawaranK24klik;
    RelativeLayout pesanK24klik;
    RelativeLayout badgePenawaran;
    TextView badgeText;
    RelativeLayout badgePesan;
    TextView badgePesanText;

    RelativeLayout layoutMedicall;

    View reloadLayout;

    int totalPenawaran = 0;
    int totalPesan = 0;

    List<NotifikasiPemesanan> listNotifikasiPemesanan;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.notifikasi_activity);
        DebugUtils.getInstance().v("Create NotifikasiActivity");

        toolbar = (Toolbar) findViewById(R.id.notifikasi_activity_toolbar);
        updatePesananTitle = (TextView) findViewById(R.id.notifikasi_activity_update_pesanan_title);
        updatePesananEmpty = (TextView) findViewById(R.id.notifikasi_activity_update_pesanan_empty);
        updatePesanan = (RecyclerView) findViewById(R.id.notifikasi_activity_update_pesanan_recycler);
        reloadLayout = findViewById(R.id.notifikasi_activity_layout_reload);
        swipeContainer = (SwipeRefreshLayout) findViewById(R.id.notifikasi_activity_swipe_container);
        penawaranK24klik = (RelativeLayout) findViewById(R.id.penawaran_k24klik_layout);
        badgePenawaran = (RelativeLayout) findViewById(R.id.penawaran_k24klik_badge_container);
        badgeText = (TextView) findViewById(R.id.penawaran_k24klik_badge_text);
        pesanK24klik = (RelativeLayout) findViewById(R.id.pesan_k24klik_layout);
        badgePesan = (RelativeLayout) findViewById(R.id.pesan_k24klik_badge_container);
        badgePesanText = (TextView) findViewById(R.id.pesan_k24klik_badge_text);

        layoutMedicall = (RelativeLayout) findViewById(R.id.notification_medicall_layout);

        initToolbar(toolbar, "Notifikasi");

        DisplayMetrics displayMetrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
        int height = displayMetrics.heightPixels;

        // The refresh spinner appears between a fifth and a quarter of the screen height; on a
        // 1920 px screen that is 384 to 480 px.
        swipeContainer.setProgressViewOffset(false, (height / 5), (height / 4));

        listUpdatePesanan = new ArrayList<>();
        listNotifikasiPemesanan = new ArrayList<>();

        notifikasiAdapter = new NotifikasiRecyclerAdapter(NotifikasiActivity.this, listUpdatePesanan, listNotifikasiPemesanan);
        layoutUpdatePesanan = new LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false);
        updatePesanan.setLayoutManager(layoutUpdatePesanan);
        updatePesanan.setAdapter(notifikasiAdapter);

        // Badge counts come from the local database, not the network.
        setBadgePenawaran();
        setBadgePesan();

        penawaranK24klik.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent penawaranK24KlikIntent = new Intent(act(), NotifikasiPenawaranActivity.class);
                act().startActivity(penawaranK24KlikIntent);
            }
        });

        pesanK24klik.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent pesanIntent = new Intent(act(), PesanActivity.class);
                act().startActivity(pesanIntent);
            }
        });

        layoutMedicall.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(act(), MedicallListActivity.class));
            }
        });

        updatePesanan.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
                // Pull-to-refresh is allowed only while the first row is fully visible, so a
                // downward swipe in mid-list scrolls instead of reloading.
                swipeContainer.setEnabled(layoutUpdatePesanan.findFirstCompletelyVisibleItemPosition() == 0);
            }
        });

        updatePesanan.addOnScrollListener(new EndlessScrollListener(layoutUpdatePesanan) {
            @Override
            public void onLoadMore(int page, int totalItemsCount) {
                // Passing false advances the page, so each trigger fetches the next page and
                // appends its items.
                loadMoreNotification(false);
            }
        });

        swipeContainer.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                reloadLayout.setVisibility(View.GONE);
                loadData();
            }
        });

        reloadLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                reloadLayout.setVisibility(View.GONE);
                loadData();
            }
        });

        // Only a logged-in account loads orders and shows the message tile; without one, the list
        // stays empty under the not-logged-in text.
        account = getDbHelper().getLoggedinAccount();
        if (account != null){
            pesanK24klik.setVisibility(View.VISIBLE);
            loadData();

            String medicallActive = getDbHelper().getConfigParam("INAPP_MEDICALL_ACTIVE", "");
            // The medicall entry is shown only when the stored config value is exactly "1"; a
            // missing key yields "" and leaves its visibility untouched.
            if (medicallActive.equals("1")) {
                LayoutUtils.getInstance().setVisibility(layoutMedicall, true);
            }
        } else {
            updatePesananTitle.setVisibility(View.VISIBLE);
            updatePesananEmpty.setText(getString(R.string.notifikasi_upadate_pesanan_not_login));
            updatePesananEmpty.setVisibility(View.VISIBLE);
        }
    }

    /**
     * clear=true resets the page to 1 but, unlike loadData, does not empty the lists, so its
     * results are appended to rows already shown.
     */
    public void loadMoreNotification(boolean clear) {
        swipeContainer.setRefreshing(true);
        if (!clear) {
            // For example, after loadData the page is 1; the first endless-scroll load requests
            // page 2, the next page 3.
            notifikasiPage++;
        } else {
            notifikasiPage = 1;
        }
        setCallRequiredField(71, "data");
        initApiCall(71);
    }

    public void loadData() {
        notifikasiPage = 1;
        // Both lists are emptied and the adapter notified before the request, so old rows vanish
        // at once and the new first page is not appended to them.
        listUpdatePesanan.clear();
        listNotifikasiPemesanan.clear();

        notifikasiAdapter.notifyDataSetChanged();
        swipeContainer.setRefreshing(true);

        setCallRequiredField(71, "data");
        initApiCall(71);
    }

    /**
     * The order code is stored first because getCall reads the field when it builds the request.
     */
    public void readUpdatePesanan(String orderCode) {
        this.orderCode = orderCode;
        initApiCall(INDICATOR_CALL_READ_UPDATE_PESANAN);
    }

    public void setBadgePenawaran() {
        totalPenawaran = getDbHelper().getNotifPenawaran();
        // A count of zero or less hides the badge instead of showing "0".
        if (totalPenawaran > 0) {
            badgePenawaran.setVisibility(View.VISIBLE);
            badgeText.setText(String.valueOf(totalPenawaran));
        } else {
            badgePenawaran.setVisibility(View.GONE);
        }
    }

    public void setBadgePesan() {
        totalPesan = getDbHelper().getNotifDirectMessages();
        if (totalPesan > 0) {
            badgePesan.setVisibility(View.VISIBLE);
            badgePesanText.setText(String.valueOf(totalPesan));
        } else {
            badgePesan.setVisibility(View.GONE);
        }
    }

    @Override
    protected void onResume() {
        // Refreshed on every resume so counts changed while another screen was in front are shown
        // on return.
        setBadgePenawaran();
        setBadgePesan();
        super.onResume();
    }

    @Override
    protected Call<JsonObject> getCall(int index) {
        // Call 71 is built only with a logged-in account, and the read call only with an order
        // code; otherwise the request comes from the superclass.
        if (index == 71 && account != null) {
            return getApiService().notifikasiPemesanan(account.getID(), notifikasiPage);
        } else if (index == INDICATOR_CALL_READ_UPDATE_PESANAN && orderCode != null) {
            return getApiService().readNotification(orderCode);
        }
        return super.getCall(index);
    }

    @Override
    protected void doOnApiCallFinish(int index) {
        // For call 71 this only stops the spinner and skips the superclass; other indexes keep the
        // superclass behaviour.
        if (index == 71) {
            swipeContainer.setRefreshing(false);
        } else {
            super.doOnApiCallFinish(index);
        }
    }

    @Override
    protected void doOnApiCallFail(int index, String message) {
        if (index == 71) {
            // When showReloadPage returns true, the reload button replaces the title so the user
            // can retry; otherwise the message is toasted and the screen closes. Failures of other
            // call indexes get no handling in this override.
            if (AppUtils.getInstance().showReloadPage(act(), message)) {
                super.doOnApiCallFail(index, message);
                updatePesananTitle.setVisibility(View.GONE);
                reloadLayout.setVisibility(View.VISIBLE);
            } else {
                Toast.makeText(act(), message, Toast.LENGTH_SHORT).show();

                if (act() != null && !act().isFinishing()) {
                    finish();
                }
            }
        }
    }

    @Override
    protected void doOnApiCallSuccess(int index, Response<JsonObject> response) {
        try {
            // Responses that arrive after the screen has begun closing are dropped, so views of a
            // finishing activity are not touched.
            if (act() != null && !act().isFinishing()) {
                if (index == 71) {
                    updatePesananTitle.setVisibility(View.VISIBLE);

                    Type listType = new TypeToken<Collection<NotifikasiPemesanan>>() {}.getType();
                    // The "data" array is read from the body and mapped to NotifikasiPemesanan
                    // items; a missing or non-array field throws and is caught below.
                    List<NotifikasiPemesanan> notifikasiPemesanans = AppUtils.getInstance().gsonFormatter().fromJson(response.body().get("data").getAsJsonArray(), listType);

                    if (notifikasiPemesanans.size() > 0){
                        for (int i = 0; i < notifikasiPemesanans.size(); i++) {
                            listNotifikasiPemesanan.add(notifikasiPemesanans.get(i));
                            // Each row has no icon and shows the order code after "# ", so code A1
                            // becomes "# A1".
                            listUpdatePesanan.add(new BaseListRecyclerObject(null,
                                    "# " + notifikasiPemesanans.get(i).getOrderCode(),
                                    TAG_NOTIFIKASI));
                        }

                        notifikasiAdapter.notifyDataSetChanged();
                        updatePesananEmpty.setVisibility(View.GONE);
                    } else {
                        // An empty page after the first just means the list has ended, so the
                        // empty text appears only when page 1 returned nothing.
                        if (notifikasiPage == 1) {
                            updatePesananEmpty.setText(getString(R.string.notifikasi_upadate_pesanan_empty));
                            updatePesananEmpty.setVisibility(View.VISIBLE);
                        }
                    }
                } else if (index == INDICATOR_CALL_READ_UPDATE_PESANAN) {
                    int total = getDbHelper().getNotifAll();
                    // The stored total drops by one only when the server reports success as "1"
                    // and the total is above zero, so it never goes negative; 3 becomes 2.
                    if (response.body().get("success").getAsString().equals("1") && total > 0) {
                        getDbHelper().setNotif("notif_all", total - 1);
                    }
                }
            }
        } catch (Exception e) {
            // Any error while parsing or updating shows a general error message and logs it
            // instead of crashing the screen.
            new MessageHelper(NotifikasiActivity.this).setMessage(getString(R.string.notifikasi_error)).show();
            DebugUtils.getInstance().v("NotifikasiActivity exception: " + e.getMessage());
        }
    }
}
