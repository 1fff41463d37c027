/*
 * Shows the user's point balance, game chances and point transaction history, fetched in one
 * request every time the screen resumes. onResume reads the user id and either sends the user to
 * login or starts the INDICATOR_GET_HISTORY call. getCall supplies that request, and
 * doOnApiCallSuccess fills the daily-game button, the balance, the chance list and the history
 * list from optional sections of the JSON body, then calls refreshLayout. pageNow switches between
 * the main page and the history page and is shared by the history button, refreshLayout and
 * onBackPressed. Login results return through onActivityResult; a failed fetch closes the screen,
 * and a missing account goes back to login.
 */
package com.dev.obat24.k24klikpoint.history;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.content.ContextCompat;
import android.support.v4.widget.NestedScrollView;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.dev.obat24.R;
import com.dev.obat24.account.login.LoginActivity;
import com.dev.obat24.api.ApiSupportedActivity;
import com.dev.obat24.k24klikpoint.GamificationChance;
import com.dev.obat24.k24klikpoint.K24KlikPointTransaction;
import com.dev.obat24.k24klikpoint.dailypoint.DailyPointActivity;
import com.dev.obat24.k24klikpoint.snk.K24klikPointSnkActivity;
import com.dev.obat24.tools.AppUtils;
import com.dev.obat24.tools.DebugUtils;
import com.dev.obat24.tools.IntentUtils;
import com.dev.obat24.tools.LayoutUtils;
import com.google.gson.JsonObject;
import com.google.gson.reflect.TypeToken;

import java.util.List;

import retrofit2.Call;
import retrofit2.Response;

public class K24KlikPointHistoryActivity extends ApiSupportedActivity {


    @Override
    public String getTag() {
        return "K24KlikPointHistoryActivity";
    }


    /**
     * Request indicator passed to setProgressDialog and initApiCall and matched in getCall and in
     * the success and fail handlers, so this fetch is told apart from indicators the superclass
     * handles.
     */
    private static final int INDICATOR_GET_HISTORY = 11;

    /**
     * Request code for the login screen, matched in onActivityResult.
     */
    private static final int INDICATOR_INTENT_FROM_LOGIN = 21;


    /**
     * The two page keys; pageNow holds one of them and refreshLayout switches on it.
     */
    private static final String PAGE_HISTORY = "PAGE_HISTORY";
    private static final String PAGE_MAINKAN = "PAGE_MAINKAN";


    Toolbar toolbar;

    View layoutPoint;
    TextView textViewPoint;
    View textViewPointPlus;
    View textViewPointShowMore;
    View shareButton;
    NestedScrollView scrollMain;
    View layoutHistory;
    View layoutMain;
    View buttonMainkan;
    View buttongroupHistory;
    View buttongroupMainkan;
    TextView textViewMainkanHeader;
    TextView textViewMainkanDescription;
    RecyclerView recyclerViewChance;
    RecyclerView recyclerViewHistory;
    View textViewHistoryEmpty;
    String pageNow = PAGE_MAINKAN;
    /**
     * One of HISTORY_FILTER_ALL, HISTORY_FILTER_IN or HISTORY_FILTER_OUT, set by the filter
     * buttons and passed to the history adapter.
     */
    String historyFilterNow = "HISTORY_FILTER_ALL";

    View layoutChance;
    String userId;
    List<GamificationChance> gamificationChances;

    String accountId;
    Double balance;

    /**
     * Defaults, replaced by the dailypoint duration and limit when a response reports that the
     * game is still available.
     */
    Integer dailyPointDuration = 15;
    Double dailyPointLimit = 100.000;


    /**
     * Stays null until a response carries a transaction array; while it is null, refreshLayout
     * refuses to open the history page.
     */
    List<K24KlikPointTransaction> transactionList;
    /**
     * Null until a non-empty transaction list arrives, which is why the filter buttons check for
     * it.
     */
    K24KlikPointHistoryRecyclerAdapter recyclerAdapter;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The layout must be set before any findViewById below, or every lookup returns null.
        setContentView(R.layout.k24klikpoint_history_activity);
        DebugUtils.getInstance().v(getTag(), "onCreate:");

        toolbar = findViewById(R.id.k24klikpoint_history_activity_toolbar);
        scrollMain = findViewById(R.id.k24klikpoint_history_scroll_main);
        layoutPoint = findViewById(R.id.k24klikpoint_history_layout_point);
        textViewPoint = findViewById(R.id.k24klikpoint_history_text_point);
        textViewPointPlus = findViewById(R.id.k24klikpoint_history_text_point_plus);
        textViewPointShowMore = findViewById(R.id.k24klikpoint_history_text_point_show_more);
        shareButton = findViewById(R.id.k24klikpoint_history_button_share);
        buttongroupMainkan = findViewById(R.id.k24klikpoint_history_activity_buttongroup_for_mainkan);
        buttongroupHistory = findViewById(R.id.k24klikpoint_history_activity_buttongroup_for_history);
        layoutMain = findViewById(R.id.k24klikpoint_history_activity_layout_main);
        layoutChance = findViewById(R.id.k24klikpoint_history_activity_layout_chance);
        layoutHistory = findViewById(R.id.k24klikpoint_history_activity_layout_history);
        buttonMainkan = findViewById(R.id.k24klikpoint_history_activity_button_mainkan);
        textViewMainkanHeader = findViewById(R.id.k24klikpoint_history_activity_text_mainkan_header);
        textViewMainkanDescription = findViewById(R.id.k24klikpoint_history_activity_text_mainkan_description);
        recyclerViewChance = findViewById(R.id.k24klikpoint_history_activity_recycler_chance);
        textViewHistoryEmpty = findViewById(R.id.k24klikpoint_history_activity_text_history_empty);
        recyclerViewHistory = findViewById(R.id.k24klikpoint_history_activity_recycler_main);

        // refreshLayout later swaps this title for the history title and back.
        initToolbar(toolbar, getString(R.string.k24klikpoint_main_title));

        shareButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                IntentUtils.getInstance().share(act(), getString(R.string.k24klikpoint_share_text));
            }
        });

        findViewById(R.id.k24klikpoint_history_activity_button_snk).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(act(), K24klikPointSnkActivity.class));
            }
        });

        findViewById(R.id.k24klikpoint_history_activity_button_history).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                pageNow = PAGE_HISTORY;
                // refreshLayout may bounce straight back to the main page if no transaction data
                // has loaded.
                refreshLayout();
            }
        });
        findViewById(R.id.k24klikpoint_history_activity_button_history_all).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                historyFilterNow = "HISTORY_FILTER_ALL";
                // Before the history adapter exists, the choice is only remembered here and not
                // applied.
                if (recyclerAdapter != null) recyclerAdapter.setFilter(historyFilterNow);

            }
        });
        findViewById(R.id.k24klikpoint_history_activity_button_history_in).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                historyFilterNow = "HISTORY_FILTER_IN";
                if (recyclerAdapter != null) recyclerAdapter.setFilter(historyFilterNow);
            }
        });
        findViewById(R.id.k24klikpoint_history_activity_button_history_out).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                historyFilterNow = "HISTORY_FILTER_OUT";
                if (recyclerAdapter != null) recyclerAdapter.setFilter(historyFilterNow);

            }
        });

    }


    @Override
    protected void onResume() {
        super.onResume();

        // Clears the loading state that the play buttons (this screen's and each chance row's)
        // show before starting the game screen, so it is gone on return.
        dismissLoading();

        // Read fresh on each resume; null means no logged-in user.
        userId = getDbHelper().getUserId();
        if (userId == null) {
            toLogin();
        } else {
            setProgressDialog(INDICATOR_GET_HISTORY, getString(R.string.loading_title));
            // Because this runs on every resume, the balance and chances refresh after returning
            // from the game or any other screen.
            initApiCall(INDICATOR_GET_HISTORY);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        DebugUtils.getInstance().v(getTag(), "onActivityResult:");
        super.onActivityResult(requestCode, resultCode, data);
        // Only the login result is handled: success re-reads the user id and fetches, and any
        // other result closes the screen with a login-required toast.
        if (requestCode == INDICATOR_INTENT_FROM_LOGIN) {
            if (resultCode == RESULT_OK) {
                userId = getDbHelper().getUserId();
                initApiCall(INDICATOR_GET_HISTORY);
            } else {
                finishWithToast("Anda harus login terlebih dahulu");
            }
        }
    }

    /**
     * Applies pageNow to the button groups, content layouts, share button and toolbar title, then
     * scrolls to the top.
     */
    private void refreshLayout() {
        switch (pageNow) {
            case PAGE_MAINKAN:
                LayoutUtils.getInstance().setVisibility(buttongroupMainkan, true);
                LayoutUtils.getInstance().setVisibility(buttongroupHistory, false);
                LayoutUtils.getInstance().setVisibility(layoutMain, true);
                LayoutUtils.getInstance().setVisibility(layoutHistory, false);
                LayoutUtils.getInstance().setVisibility(shareButton, true);
                initToolbar(toolbar, getString(R.string.k24klikpoint_main_title));
                break;
            case PAGE_HISTORY:

                // An empty but non-null list still opens the history page and shows the empty
                // text; null falls back to the main page through one recursive call, and the
                // return skips a second scroll post because that call already posted one.
                if (transactionList == null) {
                    Toast.makeText(this, "Anda belum memiliki riwayat transaksi", Toast.LENGTH_SHORT).show();
                    pageNow = PAGE_MAINKAN;
                    refreshLayout();
                    return;
                } else {
                    LayoutUtils.getInstance().setVisibility(buttongroupMainkan, false);
                    LayoutUtils.getInstance().setVisibility(buttongroupHistory, true);
                    LayoutUtils.getInstance().setVisibility(layoutMain, false);
                    LayoutUtils.getInstance().setVisibility(layoutHistory, true);
                    LayoutUtils.getInstance().setVisibility(shareButton, false);

                    initToolbar(toolbar, getString(R.string.k24klikpoint_history_title));
                }
                break;

        }
        // Posting runs the scroll after the visibility changes above have been handled on the main
        // thread; fling(0) stops any fling in progress so it does not carry the view away from the
        // top.
        final Handler handler = new Handler();
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                scrollMain.fling(0);
                scrollMain.smoothScrollTo(0, 0);
            }
        }, 1);
    }

    @Override
    protected Call<JsonObject> getCall(int indicator) {
        // Only the history fetch is built here; it needs userId to have been set first by onResume
        // or onActivityResult.
        if (indicator == INDICATOR_GET_HISTORY) {
            return getApiService().pointhistory(userId);
        }
        return super.getCall(indicator);
    }

    @Override
    protected void doOnApiCallFail(int indicator, String errorMessage) {
        if (indicator == INDICATOR_GET_HISTORY) {
            // A failed history fetch closes the screen with the error message; other indicators
            // are ignored in this handler.
            finishWithToast(errorMessage);
        }
    }

    @Override
    protected void doOnApiCallFail(int indicator, Response<JsonObject> response) {
        // A debug message that is present, non-null, non-empty and contains "account model is not
        // exist" sends the user to login; any other failure goes to the superclass.
        if (indicator == INDICATOR_GET_HISTORY && response.body().get("message_debug") != null && !response.body().get("message_debug").isJsonNull() && !response.body().get("message_debug").getAsString().isEmpty() && response.body().get("message_debug").getAsString().contains("account model is not exist")) {
            toLogin();
        } else {
            super.doOnApiCallFail(indicator, response);
        }
    }

    @Override
    protected void doOnApiCallSuccess(int indicator, Response<JsonObject> response) {
        if (indicator == INDICATOR_GET_HISTORY) {


            /* 1. daily point */
            if (response.body().has("dailypoint") && !response.body().get("dailypoint").isJsonNull() && response.body().get("dailypoint").getAsJsonObject().has("hasGotPoint") && !response.body().get("dailypoint").getAsJsonObject().get("hasGotPoint").isJsonNull()) {
                // This section runs only when both the dailypoint object and its hasGotPoint field
                // are present; otherwise the play button keeps its earlier state and visibility.
                JsonObject data = response.body().get("dailypoint").getAsJsonObject();
                // When hasGotPoint is "1", the button is grayed and its click listener is removed.
                // The text shows next_duration when present, otherwise the default description.
                if (data.get("hasGotPoint").getAsString().equals("1")) {
                    // disabled
                    buttonMainkan.setOnClickListener(null);
                    buttonMainkan.setBackgroundColor(ContextCompat.getColor(this, R.color.colorPrimaryGrayDarker));
                    LayoutUtils.getInstance().setText(textViewMainkanHeader, getString(R.string.k24klikpoint_history_mainkan_text_header_alt));
                    if (data.has("next_duration") && !data.get("next_duration").isJsonNull()) {
                        LayoutUtils.getInstance().setText(textViewMainkanDescription, getString(R.string.k24klikpoint_history_mainkan_text_description, AppUtils.getInstance().standardNumberFormat(data.get("next_duration").getAsDouble())));
                    } else {
                        LayoutUtils.getInstance().setText(textViewMainkanDescription, getString(R.string.k24klikpoint_history_mainkan_text_description_default));
                    }

                } else {
                    // enabled
                    buttonMainkan.setBackgroundColor(ContextCompat.getColor(this, R.color.colorPrimaryRed));
                    // The description shows the raw duration value, while dailyPointDuration keeps
                    // its int form.
                    LayoutUtils.getInstance().setText(textViewMainkanHeader, getString(R.string.k24klikpoint_history_mainkan_text_header));
                    if (data.has("duration") && !data.get("duration").isJsonNull()) {
                        dailyPointDuration = data.get("duration").getAsInt();
                        LayoutUtils.getInstance().setText(textViewMainkanDescription, getString(R.string.k24klikpoint_history_mainkan_text_description, AppUtils.getInstance().standardNumberFormat(data.get("duration").getAsDouble())));
                    } else {
                        LayoutUtils.getInstance().setText(textViewMainkanDescription, getString(R.string.k24klikpoint_history_mainkan_text_description_default));
                    }

                    // When limit is absent, the earlier value (the default or a previous
                    // response's) stays.
                    if (data.has("limit") && !data.get("limit").isJsonNull())
                        dailyPointLimit = data.get("limit").getAsDouble();

                    // Set anew on each response; unlike a chance row, it starts the game screen
                    // without a chance id extra.
                    buttonMainkan.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            showLoading();
                            Intent intent = new Intent(act(), DailyPointActivity.class);
                            startActivity(intent);
                        }
                    });
                }

                // The button is shown in both the enabled and the disabled state.
                LayoutUtils.getInstance().setVisibility(buttonMainkan, true);
            }


            // The balance is shown only when the account object has both an id and a balance;
            // otherwise the point layout is left as it was.
            if (response.body().has("account") && !response.body().get("account").isJsonNull() && response.body().get("account").getAsJsonObject().has("id") && !response.body().get("account").getAsJsonObject().get("id").isJsonNull() && response.body().get("account").getAsJsonObject().has("balance") && !response.body().get("account").getAsJsonObject().get("balance").isJsonNull()) {
                accountId = response.body().get("account").getAsJsonObject().get("id").getAsString();
                balance = response.body().get("account").getAsJsonObject().get("balance").getAsDouble();

                // Shortens long balances by the length of the formatted text: more than 3
                // characters divides by a thousand, more than 6 by a million, more than 9 by a
                // billion, and the result is floored; e.g. 2500 with a 4 to 6 character text gives
                // 2.5, floored to 2 plus the lowercased ribu string.
                String balanceText = AppUtils.getInstance().standardNumberFormat(balance);
                if (balanceText.length() > 3) {
                    double pembagi = 1000;
                    String satuan = getString(R.string.ribu).toLowerCase();

                    // Largest threshold is checked first, so text longer than 9 characters uses
                    // billions rather than millions.
                    if (balanceText.length() > 9) {
                        pembagi = 1000000000;
                        satuan = getString(R.string.milyar).toLowerCase();
                    } else if (balanceText.length() > 6) {
                        pembagi = 1000000;
                        satuan = getString(R.string.juta).toLowerCase();
                    }

                    double roundingResult = balance / pembagi;
                    balanceText = AppUtils.getInstance().standardNumberFormat(Math.floor(roundingResult)) + satuan;

                    // The plus and show-more markers and the tap dialog appear only when the
                    // balance was shortened; the dialog shows the full balance via
                    // standardNumberFormat(balance, true).
                    LayoutUtils.getInstance().setVisibility(textViewPointPlus, true);
                    LayoutUtils.getInstance().setVisibility(textViewPointShowMore, true);

                    layoutPoint.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            showBaseDialog(act(), getString(R.string.k24klikpoint_history_hint_point) + " " + AppUtils.getInstance().standardNumberFormat(balance, true), "", "OK", false, false);
                        }
                    });
                }

                LayoutUtils.getInstance().setText(textViewPoint, balanceText);
                LayoutUtils.getInstance().setVisibility(layoutPoint, true);
            }


            if (response.body().has("gamification_chance") && !response.body().get("gamification_chance").isJsonNull()) {
                // A TypeToken is needed so Gson builds a List of GamificationChance rather than a
                // list of untyped maps.
                gamificationChances = AppUtils.getInstance().gsonFormatter().fromJson(response.body().get("gamification_chance"), new TypeToken<List<GamificationChance>>() {
                }.getType());

                // The chance list and its layout are set up only for a non-empty list; this code
                // never hides layoutChance.
                if (gamificationChances.size() > 0) {
                    recyclerViewChance.setLayoutManager(new LinearLayoutManager(act()));
                    recyclerViewChance.setHasFixedSize(true);
                    recyclerViewChance.setAdapter(new GamificationChanceRecyclerAdapter(this, gamificationChances));
                    LayoutUtils.getInstance().setVisibility(layoutChance, true);
                }
            }


            if (response.body().has("transaction") && !response.body().get("transaction").isJsonNull()) {
                // Parsed the same way; a present but empty array still leaves transactionList
                // non-null.
                transactionList = AppUtils.getInstance().gsonFormatter().fromJson(response.body().get("transaction"), new TypeToken<List<K24KlikPointTransaction>>() {
                }.getType());

                if (transactionList.size() == 0) {
                    LayoutUtils.getInstance().setVisibility(textViewHistoryEmpty, true);
                    LayoutUtils.getInstance().setVisibility(recyclerViewHistory, false);
                } else {
                    // A new adapter is made on each response and starts on the all filter.
                    recyclerAdapter = new K24KlikPointHistoryRecyclerAdapter(this, transactionList);
                    recyclerAdapter.setFilter("HISTORY_FILTER_ALL");
                    recyclerViewHistory.setLayoutManager(new LinearLayoutManager(act()));
                    recyclerViewHistory.setHasFixedSize(true);
                    recyclerViewHistory.setAdapter(recyclerAdapter);
                    LayoutUtils.getInstance().setVisibility(textViewHistoryEmpty, false);
                    LayoutUtils.getInstance().setVisibility(recyclerViewHistory, true);
                }
            }


            // Re-renders the current page, which also scrolls to the top, after all data views are
            // filled.
            refreshLayout();

        } else {
            super.doOnApiCallSuccess(indicator, response);
        }
    }

    /**
     * The extra asks the login screen to return on success; its result arrives in onActivityResult
     * under INDICATOR_INTENT_FROM_LOGIN.
     */
    private void toLogin() {
        Intent intent = new Intent(this, LoginActivity.class);
        intent.putExtra("INDICATOR_RETURN_ON_SUCCESS", true);
        startActivityForResult(intent, INDICATOR_INTENT_FROM_LOGIN);
    }


    @Override
    public void onBackPressed() {
        DebugUtils.getInstance().v(getTag(), "onBackPressed:");
        // From the history page, back returns to the main page instead of leaving the screen.
        if (!pageNow.equals(PAGE_MAINKAN)) {
            pageNow = PAGE_MAINKAN;
            refreshLayout();
        } else {
            super.onBackPressed();
        }
    }

}
