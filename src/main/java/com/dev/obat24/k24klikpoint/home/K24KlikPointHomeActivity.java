/*
 * Runs the point home screen: a ViewPager of game, history, terms and card fragments, fed by one
 * history request made on resume. onResume sends a user with no stored id to login and otherwise
 * starts the request, unless preventReload was set by the share action or the balance dialog. The
 * success handler copies parts of the JSON into the fragments' fields, calls each fragment's
 * updateLayout, and stores the balance, a notification count and a background value through the DB
 * helper. The terms text is fetched separately, when the terms fragment asks for it through
 * initApiCall.
 */
package com.dev.obat24.k24klikpoint.home;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import com.dev.obat24.R;
import com.dev.obat24.account.login.LoginActivity;
import com.dev.obat24.animation.ResizeAnimation;
import com.dev.obat24.api.ApiSupportedActivity;
import com.dev.obat24.k24klikpoint.GamificationChance;
import com.dev.obat24.k24klikpoint.K24KlikPointTransaction;
import com.dev.obat24.tools.AppUtils;
import com.dev.obat24.tools.DataUtils;
import com.dev.obat24.tools.DebugUtils;
import com.dev.obat24.tools.IntentUtils;
import com.dev.obat24.tools.LayoutUtils;
import com.dev.obat24.tools.ViewPagerAdapter;
import com.google.gson.JsonObject;
import com.google.gson.reflect.TypeToken;

import java.util.ArrayList;
import java.util.List;

import retrofit2.Call;
import retrofit2.Response;

public class K24KlikPointHomeActivity extends ApiSupportedActivity {
    @Override
    public String getTag() {
        return "K24KlikPointHomeActivity";
    }

    /**
     * Config key under which each successful history fetch stores the raw balance.
     */
    public static final String CONFIG_K24KLIKPOINT_BALANCE = "CONFIG_K24KLIKPOINT_BALANCE";

    /**
     * API call index used by getCall and by the success and failure handlers; INDICATOR_GET_SNK is
     * public because the terms fragment starts that call itself.
     */
    private static final int INDICATOR_GET_HISTORY = 11;
    public static final int INDICATOR_GET_SNK = 12;
    /**
     * Request code for the login activity, matched in onActivityResult.
     */
    private static final int INDICATOR_INTENT_FROM_LOGIN = 21;

    String userId;
    String accountId;
    Double balance;
    /**
     * When true, the next onResume skips the history fetch; onResume always clears it afterwards,
     * so it covers a single resume.
     */
    Boolean preventReload = false;

    TabLayout tabLayout;
    View tabFrame;
    ViewPager viewPager;

    TextView textViewPoint;
    View layoutPoint;
    View textViewPointPlus;
    View textViewPointShowMore;

    K24KlikPointGameFragment gameFragment;
    K24KlikPointHistoryFragment historyFragment;
    K24KlikPointSnkFragment snkFragment;
    K24KlikPointCardFragment cardFragment;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.k24klikpoint_home_activity);

        Toolbar toolbar = findViewById(R.id.k24klikpoint_home_toolbar);

        tabLayout = findViewById(R.id.k24klikpoint_home_tablayout);
        tabFrame = findViewById(R.id.k24klikpoint_home_layout_tab);
        viewPager = findViewById(R.id.k24klikpoint_home_viewpager);

        layoutPoint = findViewById(R.id.k24klikpoint_home_layout_point);
        textViewPoint = findViewById(R.id.k24klikpoint_home_text_point);
        textViewPointPlus = findViewById(R.id.k24klikpoint_home_text_point_plus);
        textViewPointShowMore = findViewById(R.id.k24klikpoint_home_text_point_show_more);

        // setActivity returns the fragment, so each one is created and wired to this activity in
        // one step; these same instances receive data in doOnApiCallSuccess.
        gameFragment = new K24KlikPointGameFragment().setActivity(this);
        historyFragment = new K24KlikPointHistoryFragment().setActivity(this);
        snkFragment = new K24KlikPointSnkFragment().setActivity(this);
        cardFragment = new K24KlikPointCardFragment().setActivity(this);

        initToolbar(toolbar, getString(R.string.k24klikpoint_main_title));

        ViewPagerAdapter adapter = new ViewPagerAdapter(getSupportFragmentManager());
        // Only the game fragment is a page at first; the other three are appended later by
        // addFragmentAfter.
        adapter.addFragment(gameFragment, "");
        viewPager.setAdapter(adapter);
        // A limit of 5 is more than the four pages, so once created every page is kept alive and
        // its views can be updated while off screen.
        viewPager.setOffscreenPageLimit(5);
        // Ties the tabs to the pager adapter, so the pages appended later also get tabs after
        // notifyDataSetChanged.
        tabLayout.setupWithViewPager(viewPager);

        // getTabAt returns null when no tab exists at that position.
        if (tabLayout.getTabAt(0) != null) {
            tabLayout.getTabAt(0).select();
        }

        // Pages are appended 500, 1000 and 1500 ms after creation, in that order; only the last
        // one makes the tab strip grow into view.
        addFragmentAfter(historyFragment, 500, false);
        addFragmentAfter(snkFragment, 1000, false);
        addFragmentAfter(cardFragment, 1500, true);
    }

    /**
     * Posts to a Handler on the calling thread, which is the main thread when called from
     * onCreate. After delay ms it appends the fragment to the pager's adapter and notifies the
     * pager; with setVisibleAfter it also animates tabFrame to a height of 60dp over 500 ms.
     */
    private void addFragmentAfter(final Fragment fragment, long delay, final boolean setVisibleAfter) {
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                ((ViewPagerAdapter)viewPager.getAdapter()).addFragment(fragment, "");
                viewPager.getAdapter().notifyDataSetChanged();

                if (setVisibleAfter) {
                    new ResizeAnimation().init(tabFrame).height(AppUtils.getInstance().dpToPx(act(), 60)).duration(500).accDec().animate();
                }
            }
        }, delay);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Dismisses any loading dialog still showing before deciding whether to start a new load.
        dismissLoading();

        userId = getDbHelper().getUserId();
        // Without a stored user the history call cannot be made, so login is started for a result
        // and the fetch happens in onActivityResult instead.
        if (userId == null) {
            toLogin();
        } else {
            if (!preventReload) {
                setProgressDialog(INDICATOR_GET_HISTORY, getString(R.string.loading_title));
                initApiCall(INDICATOR_GET_HISTORY);
            }
        }
        // Cleared on every path, including the login branch, so a skip applies to this one resume
        // only.
        preventReload = false;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_k24klikpoint, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean success = true;

        switch (item.getItemId()) {
            case R.id.menu_k24klikpoint_share:
                // Returning from the share screen triggers onResume; this flag makes that resume
                // skip the refetch and its loading dialog.
                preventReload = true;
                IntentUtils.getInstance().share(this, getString(R.string.k24klikpoint_share_text));
                break;

            default:
                success = super.onOptionsItemSelected(item);
        }

        return success;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        DebugUtils.getInstance().v(getTag(), "onActivityResult:");
        super.onActivityResult(requestCode, resultCode, data);

        switch (requestCode) {
            // Reached when the login started by toLogin returns.
            case INDICATOR_INTENT_FROM_LOGIN:
                // A successful login reloads the history with the new user id; any other result
                // closes this screen with a toast.
                if (resultCode == RESULT_OK) {
                    userId = getDbHelper().getUserId();
                    setProgressDialog(INDICATOR_GET_HISTORY, getString(R.string.loading_title));
                    initApiCall(INDICATOR_GET_HISTORY);
                } else {
                    finishWithToast("Anda harus login terlebih dahulu");
                }
                break;
        }
    }

    @Override
    protected Call<JsonObject> getCall(int index) {
        // History is requested for the current userId, so userId must be set before this call.
        if (index == INDICATOR_GET_HISTORY) return getApiService().pointhistory(userId);
        else if (index == INDICATOR_GET_SNK) return getApiService().ketentuanpoin();
        return super.getCall(index);
    }

    @Override
    protected void doOnApiCallFail(int index, String text) {
        // Only a failed history fetch closes the screen; failures for any other index, including
        // the terms text, stop here without reaching super.
        if (index == INDICATOR_GET_HISTORY) {
            finishWithToast(text);
        }
    }

    @Override
    protected void doOnApiCallFail(int index, Response<JsonObject> response) {
        if (index == INDICATOR_GET_HISTORY) {
            // When message_debug contains the account-missing phrase, the user is sent to login
            // instead of getting the default failure handling; every other response goes to super.
            if (response.body().get("message_debug") != null && !response.body().get("message_debug").isJsonNull() && !response.body().get("message_debug").getAsString().isEmpty() && response.body().get("message_debug").getAsString().contains("account model is not exist")) {
                toLogin();
                return;
            }
        }
        super.doOnApiCallFail(index, response);
    }

    @Override
    protected void doOnApiCallSuccess(int index, Response<JsonObject> response) {
        if (index == INDICATOR_GET_HISTORY) {
            // The balance block runs only when account, its id and its balance are all present and
            // non-null; otherwise the point display keeps its earlier state.
            if (response.body().has("account") && !response.body().get("account").isJsonNull()) {
                if (response.body().get("account").getAsJsonObject().has("id") && !response.body().get("account").getAsJsonObject().get("id").isJsonNull()) {
                    if (response.body().get("account").getAsJsonObject().has("balance") && !response.body().get("account").getAsJsonObject().get("balance").isJsonNull()) {
                        accountId = response.body().get("account").getAsJsonObject().get("id").getAsString();
                        balance = response.body().get("account").getAsJsonObject().get("balance").getAsDouble();
                        getDbHelper().setConfigParam(CONFIG_K24KLIKPOINT_BALANCE, balance);
                        String balanceText = AppUtils.getInstance().standardNumberFormat(balance);
                        // The hint, the show-more view and the click handler are cleared first, so
                        // a reload with a short balance removes what an earlier long balance set
                        // up.
                        LayoutUtils.getInstance().setVisibility(textViewPointPlus, false);
                        LayoutUtils.getInstance().setVisibility(textViewPointShowMore, false);
                        layoutPoint.setOnClickListener(null);
                        // Shorten large balances to thousands, millions or billions
                        if (balanceText.length() > 3) {
                            // The thresholds count characters of the formatted text, so any
                            // separators in it count as well. For example, 2500000 formats to 7 to
                            // 9 characters whether or not thousand separators are added, so the
                            // juta branch applies and floor(2500000 / 1000000) gives 2.
                            double divider = 1000;
                            String suffix = getString(R.string.ribu).toLowerCase();

                            if (balanceText.length() > 9) {
                                divider = 1000000000;
                                suffix = getString(R.string.milyar).toLowerCase();
                            } else if (balanceText.length() > 6) {
                                divider = 1000000;
                                suffix = getString(R.string.juta).toLowerCase();
                            }
                            // Math.floor drops the remainder, so the short form never rounds up;
                            // for example, 1999 takes the ribu branch and shows 1.
                            balanceText = AppUtils.getInstance().standardNumberFormat(Math.floor(balance / divider)) + suffix;
                            LayoutUtils.getInstance().setVisibility(textViewPointPlus, true);
                            LayoutUtils.getInstance().setVisibility(textViewPointShowMore, true);
                            // Tapping the shortened value opens a dialog with the full amount;
                            // preventReload is set so the resume after it skips the refetch.
                            layoutPoint.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    preventReload = true;
                                    showBaseDialog(act(), getString(R.string.k24klikpoint_history_hint_point) + " " + AppUtils.getInstance().standardNumberFormat(balance, true), "", "OK", false, false);
                                }
                            });
                        }
                        LayoutUtils.getInstance().setText(textViewPoint, balanceText);
                        LayoutUtils.getInstance().setVisibility(layoutPoint, true);
                    }
                }
            }

            // Counts unclaimed rewards: 1 when the daily point has not been taken, plus one for
            // each gamification chance. For example, hasGotPoint "0" with two chances stores 3
            // under notif_k24klik_point.
            int notifCount = 0;

            if (DataUtils.getInstance().isValid(response.body(), "dailypoint") && DataUtils.getInstance().isValid(response.body().get("dailypoint").getAsJsonObject(), "hasGotPoint")) {
                JsonObject temp = response.body().get("dailypoint").getAsJsonObject();

                // Only the string "1" counts as claimed; next_duration is read when the point is
                // claimed, and duration otherwise.
                gameFragment.hasGotPoint = temp.get("hasGotPoint").getAsString().equals("1");
                if (gameFragment.hasGotPoint) {
                    if (temp.has("next_duration") && !temp.get("next_duration").isJsonNull()) {
                        gameFragment.nextDuration = temp.get("next_duration").getAsDouble();
                    }
                } else {
                    notifCount++;

                    if (temp.has("duration") && !temp.get("duration").isJsonNull()) {
                        gameFragment.duration = temp.get("duration").getAsDouble();
                    }
                }
                if (DataUtils.getInstance().isValidString(temp, "messageHeader")) {
                    gameFragment.textHeader = temp.get("messageHeader").getAsString();
                }
                if (DataUtils.getInstance().isValidString(temp, "messageDescription")) {
                    gameFragment.textDescription = temp.get("messageDescription").getAsString();
                }
            }

            // gamificationChances and kadoActive are written only when their keys are valid, so
            // values from an earlier fetch remain otherwise.
            if (DataUtils.getInstance().isValid(response.body(), "gamification_chance")) {
                gameFragment.gamificationChances = AppUtils.getInstance().gsonFormatter().fromJson(response.body().get("gamification_chance"), new TypeToken<List<GamificationChance>>(){}.getType());
                notifCount += gameFragment.gamificationChances.size();
            }

            if (DataUtils.getInstance().isValid(response.body(), "klikkado_active")) {
                gameFragment.kadoActive = response.body().get("klikkado_active").getAsBoolean();
            }

            gameFragment.updateLayout();
            getDbHelper().setNotif("notif_k24klik_point", notifCount);

            // Reset before parsing, so a response without transaction leaves an empty list and the
            // history tab shows its empty text.
            historyFragment.transactionList = new ArrayList<>();
            if (response.body().has("transaction") && !response.body().get("transaction").isJsonNull()) {
                historyFragment.transactionList = AppUtils.getInstance().gsonFormatter().fromJson(response.body().get("transaction"), new TypeToken<List<K24KlikPointTransaction>>(){}.getType());
            }

            historyFragment.updateLayout();
            // Card state is reset first. The feature is on only for the string "1", and memberNo
            // is set only when it is non-empty, so memberNo can stay null while the feature is
            // available.
            cardFragment.isFeatureAvailable = false;
            cardFragment.memberNo = null;
            if (DataUtils.getInstance().isValidString(response.body(), "cardless_member_available") && response.body().get("cardless_member_available").getAsString().equals("1")) {
                cardFragment.isFeatureAvailable = true;
                if (response.body().has("member_no") && !response.body().get("member_no").isJsonNull() && !response.body().get("member_no").getAsString().isEmpty()) {
                    cardFragment.memberNo = response.body().get("member_no").getAsString();
                }
            }
            cardFragment.updateLayout();

            // Removed before the optional set, so a response without a valid caphy_background
            // clears the value stored by an earlier response.
            getDbHelper().removeConfigParam("CAPHY_BACKGROUND");
            if (DataUtils.getInstance().isValidString(response.body(), "caphy_background")) {
                getDbHelper().setConfigParam("CAPHY_BACKGROUND", response.body().get("caphy_background").getAsString());
            }
        } else if (index == INDICATOR_GET_SNK) {
            // Only the first element's text is used, wrapped in an html body for the terms
            // WebView; an empty array, or a first element without text, leaves the terms fragment
            // unchanged.
            if (response.body().has("data") && !response.body().get("data").isJsonNull() && response.body().get("data").getAsJsonArray().size() > 0) {
                if (response.body().get("data").getAsJsonArray().get(0).getAsJsonObject().has("text")) {
                    snkFragment.ketentuanText = response.body().get("data").getAsJsonArray().get(0).getAsJsonObject().get("text").getAsString();
                    snkFragment.ketentuanText = "<html><body>" + snkFragment.ketentuanText + "</body></html>";
                    snkFragment.updateLayout();
                }
            }
        } else super.doOnApiCallSuccess(index, response);
    }

    /**
     * Starts login for a result with INDICATOR_RETURN_ON_SUCCESS set; the outcome arrives in
     * onActivityResult under INDICATOR_INTENT_FROM_LOGIN.
     */
    private void toLogin() {
        Intent intent = new Intent(this, LoginActivity.class);
        intent.putExtra("INDICATOR_RETURN_ON_SUCCESS", true);
        startActivityForResult(intent, INDICATOR_INTENT_FROM_LOGIN);
    }
}
