/*
 * Hosts a two-tab pager holding the biller menu and the transaction history fragments, and drives
 * both through API calls keyed by indicator. onCreate wires both fragments to this activity and
 * requests the menu. The history fragment calls back into loadHistory or loadMoreHistory. getCall
 * builds each request from the shared account and page fields, and doOnApiCallSuccess parses the
 * "data" array and hands it to the matching fragment.
 */
package com.dev.obat24.biller;

import android.content.Intent;
import android.os.Bundle;
import android.support.design.widget.TabLayout;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.Toolbar;

import com.dev.obat24.R;
import com.dev.obat24.account.Account;
import com.dev.obat24.account.login.LoginActivity;
import com.dev.obat24.api.ApiSupportedActivity;
import com.dev.obat24.tools.AppUtils;
import com.dev.obat24.tools.ViewPagerAdapter;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.reflect.TypeToken;

import java.util.List;

import retrofit2.Call;
import retrofit2.Response;

public class BillerMainActivity extends ApiSupportedActivity {

    /**
     * Each indicator is both an API call key for getCall and an activity request code; the adapter
     * uses the public INDICATOR_INTENT_UPDATE_STATUS to start the detail screen.
     */
    private static final int INDICATOR_GET_HISTORY = 1;
    public static final int INDICATOR_INTENT_LOGIN = 2;
    public static final int INDICATOR_INTENT_UPDATE_STATUS = 3;
    public static final int INDICATOR_LOAD_MENU = 4;

    ViewPager billerViewPager;
    TabLayout billerTabLayout;
    ViewPagerAdapter billerTabAdapter;
    BillerFragmentMenu billerFragmentMenu;
    BillerFragmentHistory billerFragmentHistory;

    Account account;
    /**
     * Sent with every history call; starts at 1 and keeps its last value, so loadHistory after
     * loadMoreHistory(3) asks for page 3 again unless setPage(1) is called first.
     */
    int page = 1;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.biller_main_activity);
        initToolbar((Toolbar) findViewById(R.id.biller_main_act_toolbar), "Tagihan dan Top-Up");
        // With no logged-in account, login is started for a result; the menu and history load
        // once it returns with an account.
        account = getDbHelper().getLoggedinAccount();

        if (account == null) {
            Intent intent = new Intent(act(), LoginActivity.class);
            intent.putExtra("INDICATOR_RETURN_ON_SUCCESS", true);
            startActivityForResult(intent, INDICATOR_INTENT_LOGIN);
        }

        billerViewPager = (ViewPager) findViewById(R.id.biller_main_act_view_pager);
        billerTabLayout = (TabLayout) findViewById(R.id.biller_main_act_tab_layout);

        billerFragmentMenu = new BillerFragmentMenu(); billerFragmentMenu.setActivity(this);
        billerFragmentHistory = new BillerFragmentHistory(); billerFragmentHistory.setActivity(this);

        billerTabAdapter = new ViewPagerAdapter(getSupportFragmentManager());
        billerTabAdapter.addFragment(billerFragmentMenu, "Menu");
        billerTabAdapter.addFragment(billerFragmentHistory, "Riwayat");

        billerViewPager.setAdapter(billerTabAdapter);
        billerTabLayout.setupWithViewPager(billerViewPager);

        // Runs even while login is pending; with a null account getCall falls back to the base
        // class, and the menu is requested again once login returns.
        initApiCall(INDICATOR_LOAD_MENU);
    }

    public void setPage(int page) {
        this.page = page;
    }

    public void loadHistory() {
        initApiCall(INDICATOR_GET_HISTORY);
    }

    public void loadMoreHistory(int page) {
        this.page = page;
        initApiCall(INDICATOR_GET_HISTORY);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // The account is re-read from the database, not taken from the returned intent; if it is
        // still null, this screen closes.
        if (requestCode == INDICATOR_INTENT_LOGIN) {
            account = getDbHelper().getLoggedinAccount();
            if (account == null)
                finish();
            else {
                initApiCall(INDICATOR_LOAD_MENU);
                billerFragmentHistory.loadData();
            }
        } else if (requestCode == INDICATOR_INTENT_UPDATE_STATUS
                && resultCode == RESULT_OK) {
            // The position defaults to 0 and indexes the history list directly, so it must match
            // the position the adapter sent; the list is only touched when it is non-empty.
            String status = data.getStringExtra("INTENT_STATUS");
            int position = data.getIntExtra("INTENT_POSITION", 0);

            if (billerFragmentHistory != null && billerFragmentHistory.transactionList.size() > 0) {
                billerFragmentHistory.transactionList.get(position).setStatus(status);
                billerFragmentHistory.recycler.getAdapter().notifyDataSetChanged();
            }
        }
    }

    @Override
    protected Call<JsonObject> getCall(int indicator) {
        // With no account, no biller request is built; history goes by account ID and the current
        // page, and the menu by the ID as a string.
        if (account == null) {
            return super.getCall(indicator);
        } else if (indicator == INDICATOR_GET_HISTORY) {
            return getApiService().billerHistory(account.getID(), page);
        } else if (indicator == INDICATOR_LOAD_MENU) {
            return getApiService().billerMenu(String.valueOf(account.getID()));
        }

        return super.getCall(indicator);
    }

    @Override
    protected void doOnApiCallSuccess(int indicator, Response<JsonObject> response) {
        // Responses that arrive after the activity has finished or is finishing are dropped before
        // any fragment is touched.
        if (act() == null || act().isFinishing()) return;

        if (indicator == INDICATOR_GET_HISTORY) {
            JsonArray pulsaArray = response.body().get("data").getAsJsonArray();
            List<BillerTransaction> list = AppUtils.getInstance().gsonFormatter().fromJson(
                    pulsaArray,
                    new TypeToken<List<BillerTransaction>>(){}.getType());

            if (billerFragmentHistory != null && list != null) {
                // An empty first page shows the no-result layout; any other empty page, or a batch
                // under five items, sets reach-end. Example: page 3 returning 2 items is shown and
                // sets reach-end.
                if (page == 1 && list.size() == 0)
                    billerFragmentHistory.showNoResultLayout();
                else {
                    if (list.size() > 0) {
                        billerFragmentHistory.hideNoResultLayout();
                        billerFragmentHistory.setTransactionList(list);

                        if (list.size() < 5)
                            billerFragmentHistory.setReachEnd(true);
                    } else
                        billerFragmentHistory.setReachEnd(true);
                }
            }
        } else if (indicator == INDICATOR_LOAD_MENU) {
            List<BillerMenu> list = AppUtils.getInstance().gsonFormatter().fromJson(
                    response.body().get("data"),
                    new TypeToken<List<BillerMenu>>(){}.getType());

            // An empty menu list leaves the menu fragment unchanged.
            if (billerFragmentMenu != null && list.size() > 0)
                billerFragmentMenu.setMenu(list);
        } else
            super.doOnApiCallSuccess(indicator, response);
    }

    @Override
    protected void doOnApiCallFinish(int indicator) {
        // Only history calls stop the swipe spinner, and the base class method is not called here.
        if (indicator == INDICATOR_GET_HISTORY) {
            if (billerFragmentHistory != null) {
                billerFragmentHistory.hideSwipeLoading();
            }
        }
    }
}
