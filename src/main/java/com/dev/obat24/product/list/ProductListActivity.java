/*
 * Shows a paged grid of products for one of several list kinds, chosen by the type extra, such as
 * a keyword search, a promo list, a highlight, a last-seen list or a wishlist. onCreate reads the
 * extras, binds the views and calls loadData, which turns the type into an API call indicator.
 * getCall maps that indicator to a request, and doOnApiCallSuccess parses the JSON into
 * productOrBingkisanList, which the adapter shares, then shows one of five layouts.
 * productListPage, productListReachEnd, filter and sort are shared by the scroll, refresh, filter
 * and sort paths. Each of those paths either restarts at page 1 or moves on by one page.
 */
package com.dev.obat24.product.list;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.dev.obat24.R;
import com.dev.obat24.api.ApiSupportedActivity;
import com.dev.obat24.bingkisan.Bingkisan;
import com.dev.obat24.bingkisan.BingkisanActivity;
import com.dev.obat24.bingkisan.BingkisanDetailActivity;
import com.dev.obat24.bingkisan.BingkisanUtil;
import com.dev.obat24.cart.Cart;
import com.dev.obat24.cart.CartActivity;
import com.dev.obat24.product.detail.ProductDetailActivity;
import com.dev.obat24.product.objects.Product;
import com.dev.obat24.product.objects.ProductSuggestion;
import com.dev.obat24.tools.AppUtils;
import com.dev.obat24.tools.DebugUtils;
import com.dev.obat24.tools.EndlessScrollListener;
import com.dev.obat24.tools.LayoutUtils;
import com.facebook.appevents.AppEventsLogger;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.reflect.TypeToken;
import com.moe.pushlibrary.MoEHelper;
import com.moe.pushlibrary.PayloadBuilder;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import retrofit2.Call;
import retrofit2.Response;

/**
 * The overridden getCall and doOnApiCall hooks are keyed by the same int indicators that loadData
 * and removeFromWishlist pass to initApiCall. A new list kind needs a constant, a loadData branch,
 * a getCall branch and an entry in each indicator check below.
 */
public class ProductListActivity extends ApiSupportedActivity {
    /**
     * These values arrive in the INDICATOR_EXTRA_TYPE extra. Most checks compare them with
     * equalsIgnoreCase, but wishlist mode in onCreate uses case-sensitive equals.
     */
    public final static String TYPE_STANDARD = "TYPE_STANDARD";
    public final static String TYPE_PRODUCT_HIGHLIGHT = "TYPE_PRODUCT_HIGHLIGHT";
    public final static String TYPE_PRODUCT_HIGHLIGHT2 = "TYPE_PRODUCT_HIGHLIGHT2";
    public final static String TYPE_PRODUCT_PROMO = "TYPE_PRODUCT_PROMO";
    public final static String TYPE_PRODUCT_LAST_SEEN = "TYPE_PRODUCT_LAST_SEEN";
    public final static String TYPE_PRODUCT_WISHLIST = "TYPE_PRODUCT_WISHLIST";
    public final static String TYPE_ENCODED = "TYPE_ENCODED";
    public final static String TYPE_SPECIAL = "TYPE_SPECIAL";
    public final static String INDICATOR_EXTRA_SEARCH_QUERY = "INDICATOR_EXTRA_SEARCH_QUERY";
    public final static String INDICATOR_EXTRA_LIST_ID = "INDICATOR_EXTRA_LIST_ID";
    public final static String INDICATOR_EXTRA_HIGHLIGHT_ID = "INDICATOR_EXTRA_HIGHLIGHT_ID";
    public final static String INDICATOR_EXTRA_WISHLIST_ID = "INDICATOR_EXTRA_WISHLIST_ID";
    public final static String INDICATOR_EXTRA_TITLE = "INDICATOR_EXTRA_TITLE";
    public final static String INDICATOR_EXTRA_TYPE = "INDICATOR_EXTRA_TYPE";
    /**
     * API call indicators, 1 to 9, with no two the same. They are compared only against other call
     * indicators and never against the request codes below.
     */
    private final static int INDICATOR_CALL_LIST_PRODUCT_HIGHLIGHT = 6;
    private final static int INDICATOR_CALL_LIST_PRODUCT_HIGHLIGHT2 = 7;
    private final static int INDICATOR_CALL_LIST_PRODUCT_PROMO = 4;
    private final static int INDICATOR_CALL_LIST_PRODUCT_LAST_SEEN = 5;
    private final static int INDICATOR_CALL_LIST_PRODUCT_WISHLIST = 8;
    private final static int INDICATOR_CALL_REMOVE_WISHLIST = 9;
    /**
     * Request codes for startActivityForResult. They share numbers with some call indicators, but
     * onActivityResult only checks them against requestCode, so the two sets never mix.
     */
    private final static int INDICATOR_INTENT_REMOVE_PRODUCT_IF_INVALID = 1;
    private final static int INDICATOR_INTENT_FILTER = 2;
    private final static int INDICATOR_INTENT_SORT = 3;
    private final static int INDICATOR_CALL_SEARCH_PRODUCT = 1;
    private final static int INDICATOR_CALL_SEARCH_PRODUCT_SPECIAL = 2;
    private final static int INDICATOR_CALL_SEARCH_PRODUCT_ENCODED = 3;
    RecyclerView recyclerView;
    View reloadLayout;
    RelativeLayout defaultLayout;
    LinearLayout suggestionLayout;
    View noResultLayout;
    View mainLayout;
    TextView totalText;
    Button cartButton;
    View loadMoreProgress;
    TextView suggestionText;
    TextView noResultText;
    RecyclerView noResultRecycler;
    GridLayoutManager gridLayoutManager;
    Button buttonWishlistAddAll;
    View filterCheck;
    View sortCheck;
    SwipeRefreshLayout swipeRefreshLayout;
    /**
     * The same list instance is handed to ProductListRecyclerAdapter. Any change to it must be
     * followed by a notify call on the adapter. A page-1 response clears it.
     */
    List<ProductOrBingkisan> productOrBingkisanList;
    ProductListRecyclerAdapter productListAdapter = null;
    MenuItem menuItemCart;
    /**
     * Starts as "" and is reset to "" when the extra is null, so the equalsIgnoreCase calls on it
     * never run on null.
     */
    String type = "";
    String title;
    String searchQuery;
    String listIdProductLastSeen;
    /**
     * A null value means no id was given. The -1 default from getIntExtra is turned into null in
     * onCreate.
     */
    Integer idHighlight;
    Integer idWishlist;
    /**
     * Set by removeFromWishlist. When true, a successful remove call also closes this screen.
     */
    Boolean alsoRemoveWishlist = false;
    /**
     * Holds -1 until setButtonLayoutHeight stores a real value. isButtonHeightDeclared treats any
     * value of 0 or less as not declared.
     */
    int buttonLayoutHeight = -1;
    /**
     * Holds 0 before the first load. loadData sets it to 1 on a reload and otherwise adds one, and
     * getCall sends it with the paged requests.
     */
    int productListPage = 0;
    /**
     * Once true, the endless scroll listener stops asking for more pages. Only a page-1 response
     * sets it back to false.
     */
    Boolean productListReachEnd = false;
    String idProductToRemoveFromWishlist;
    /**
     * Handed to both the filter and the sort screen, then replaced by whatever each screen
     * returns, so the two screens see each other's latest choices.
     */
    List<ProductFilterActivity.FilterAndSort> tmpFilterAndSort = new ArrayList<>();
    /**
     * Sent only by the standard and encoded searches. An empty string means no filter or no sort.
     */
    String filter = "";
    String sort = "";
    private FirebaseAnalytics mFirebaseAnalytics;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.product_list_activity);

        // Both the search query extra and the type extra are required. Without either one the
        // screen backs out and returns before any view is bound or any call is made.
        if (!getIntentExtra(INDICATOR_EXTRA_SEARCH_QUERY, String.class) ||
                !getIntentExtra(INDICATOR_EXTRA_TYPE, String.class)) {
            onBackPressed();
            return;
        }

        // The trimmed query is reused in the requests, the fallback title, the search history, the
        // no-result texts and the analytics events.
        searchQuery = getIntent().getStringExtra(INDICATOR_EXTRA_SEARCH_QUERY).trim();
        type = getIntent().getStringExtra(INDICATOR_EXTRA_TYPE);
        type = type == null ? "" : type;
        // Without a title extra, the title is the query in paragraph case.
        title = getIntentExtra(INDICATOR_EXTRA_TITLE, String.class) ?
                getIntent().getStringExtra(INDICATOR_EXTRA_TITLE) :
                AppUtils.getInstance().toParagraphCase(searchQuery);
        listIdProductLastSeen = getIntent().getStringExtra(INDICATOR_EXTRA_LIST_ID);
        if (getIntentExtra(INDICATOR_EXTRA_HIGHLIGHT_ID, Integer.class))
            idHighlight = getIntent().getIntExtra(INDICATOR_EXTRA_HIGHLIGHT_ID, -1);
        // A highlight extra that was present but read back as -1 becomes null. The highlight
        // branches in loadData then never fire.
        if (idHighlight != null && idHighlight == -1)
            idHighlight = null;
        if (getIntentExtra(INDICATOR_EXTRA_WISHLIST_ID, Integer.class))
            idWishlist = getIntent().getIntExtra(INDICATOR_EXTRA_WISHLIST_ID, -1);
        if (idWishlist != null && idWishlist == -1)
            idWishlist = null;

        DebugUtils.getInstance().v("onCreate: ProductListActivity: " + searchQuery + "|" + type);

        mFirebaseAnalytics = FirebaseAnalytics.getInstance(this);

        // Only standard searches are written to the search history here. reloadData writes a new
        // query whatever the type.
        if (type.equalsIgnoreCase(TYPE_STANDARD)) {
            getDbHelper().saveSearchHistory(searchQuery);
        }

        Toolbar toolbar = findViewById(R.id.product_list_activity_toolbar);
        defaultLayout = findViewById(R.id.product_list_activity_default);
        reloadLayout = findViewById(R.id.product_list_activity_reload);
        suggestionLayout = findViewById(R.id.product_list_activity_suggestion);
        noResultLayout = findViewById(R.id.product_list_activity_noresult);
        mainLayout = findViewById(R.id.product_list_activity_main);
        swipeRefreshLayout = findViewById(R.id.product_list_activity_swipe);
        recyclerView = findViewById(R.id.product_list_activity_recycler);
        totalText = findViewById(R.id.product_list_activity_total_text);
        cartButton = findViewById(R.id.product_list_activity_button_cart);
        loadMoreProgress = findViewById(R.id.product_list_activity_load_more);
        suggestionText = findViewById(R.id.product_list_activity_suggestion_text);
        noResultText = findViewById(R.id.product_list_activity_noresult_text);
        noResultRecycler = findViewById(R.id.product_list_activity_noresult_recycler);
        buttonWishlistAddAll = findViewById(R.id.buttonWishlistAddAll);

        initToolbar(toolbar, title);

        filterCheck = findViewById(R.id.product_list_activity_filter_active);
        sortCheck = findViewById(R.id.product_list_activity_sort_active);
        // The filter screen gets the current filter and sort selections. Its result comes back in
        // onActivityResult under INDICATOR_INTENT_FILTER.
        findViewById(R.id.product_list_activity_filter).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(act(), ProductFilterActivity.class);
                intent.putParcelableArrayListExtra("INTENT_FILTER_AND_SORT", (ArrayList) tmpFilterAndSort);
                startActivityForResult(intent, INDICATOR_INTENT_FILTER);
            }
        });
        findViewById(R.id.product_list_activity_sort).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(act(), ProductSortActivity.class);
                intent.putParcelableArrayListExtra("INTENT_FILTER_AND_SORT", (ArrayList) tmpFilterAndSort);
                startActivityForResult(intent, INDICATOR_INTENT_SORT);
            }
        });

        productOrBingkisanList = new ArrayList<>();
        productListAdapter = new ProductListRecyclerAdapter(this, productOrBingkisanList);
        // Tells the adapter that it is showing wishlist rows.
        productListAdapter.setWishlist(type.equals(TYPE_PRODUCT_WISHLIST));
        // The column count comes from the screen size. The lookup below lets non-product rows take
        // the full width.
        gridLayoutManager = new ProductListGridLayoutManager(act(), AppUtils.getInstance().gridColumnBasedOnScreenSize(act()));
        gridLayoutManager.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
            @Override
            public int getSpanSize(int position) {
                // view type 0 takes a single column, every other type spans the full row
                switch (productListAdapter.getItemViewType(position)) {
                    case 0:
                        return 1;
                    // For example, with 3 columns a type-0 item takes one cell, a third of a row,
                    // while type 1 and any other type return 3 and fill the whole row.
                    case 1:
                        return AppUtils.getInstance().gridColumnBasedOnScreenSize(act());
                    default:
                        return AppUtils.getInstance().gridColumnBasedOnScreenSize(act());
                }
            }
        });
        recyclerView.setLayoutManager(gridLayoutManager);
        recyclerView.setAdapter(productListAdapter);

        // The add-all button appears only when a wishlist id was given. It puts every listed
        // product into the cart and then opens the cart.
        if (idWishlist != null) {
            LayoutUtils.getInstance().setVisibility(buttonWishlistAddAll, true);
            buttonWishlistAddAll.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    addAllProductToCart();
                    startActivity(new Intent(act(), CartActivity.class));
                }
            });
        }

        // The listener's own page argument is ignored. loadData(false) moves productListPage
        // forward by one instead. act() is checked so that no call starts once the activity is
        // gone.
        recyclerView.addOnScrollListener(new EndlessScrollListener(gridLayoutManager) {
            @Override
            public void onLoadMore(int page, int totalItemsCount) {
                if (!productListReachEnd && act() != null)
                    loadData(false);
            }
        });

        // Pull-to-refresh reloads from page 1. doOnApiCallFinish stops the spinner when the call
        // ends.
        swipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                loadData(true);
            }
        });

        // Tapping the reload layout brings back the default layout while page 1 is fetched again.
        reloadLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                defaultLayout.setVisibility(View.VISIBLE);
                reloadLayout.setVisibility(View.GONE);
                suggestionLayout.setVisibility(View.GONE);
                noResultLayout.setVisibility(View.GONE);
                mainLayout.setVisibility(View.GONE);
                loadData(true);
            }
        });

        // This first load uses page 1, because productListPage starts at 0 and a reload sets it to
        // 1.
        loadData(true);

        updateCartTotal();
        cartButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(act(), CartActivity.class));
            }
        });

        // The comparison ignores case only through toUpperCase, so a title of "Promo" or "promo"
        // also shows the button, as long as BingkisanUtil reports it active.
        if (title.toUpperCase().equals("PROMO") && BingkisanUtil.getInstance().isBingkisanActive()) {
            LayoutUtils.getInstance().setVisibility((View) findViewById(R.id.product_list_button_bingkisan), true);
            findViewById(R.id.product_list_button_bingkisan).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    startActivity(new Intent(act(), BingkisanActivity.class));
                }
            });
        } else {
            LayoutUtils.getInstance().setVisibility((View) findViewById(R.id.product_list_button_bingkisan), false);
        }

        // The same query is logged as a search event to three analytics libraries each time the
        // screen is created.
        PayloadBuilder moE_params = new PayloadBuilder();
        moE_params.putAttrString("Kata Kunci", searchQuery);
        MoEHelper.getInstance(this).trackEvent("Cari Obat", moE_params.build());

        Bundle bundleFb1 = new Bundle();
        bundleFb1.putString("kata_kunci", searchQuery);

        mFirebaseAnalytics.logEvent("cari_obat", bundleFb1);

        Bundle parameterFb = new Bundle();
        parameterFb.putString("keyword", searchQuery);
        AppEventsLogger logger = AppEventsLogger.newLogger(this);
        logger.logEvent("product_search", parameterFb);
    }

    @Override
    protected void onResume() {
        super.onResume();
        String titleEvent = "Product List";
        // The page name sent for tracking is "Product Search (title)" for standard searches and
        // "Product List (title)" for every other type.
        if (type != null && type.equalsIgnoreCase(TYPE_STANDARD)) {
            titleEvent = "Product Search";
        }
        AppUtils.getInstance().addTrackingPage(act(), titleEvent + " (" + title + ")");
        reloadProductListOnBack();
    }

    /**
     * Runs on each resume so that cart changes made on other screens show up: the cart total is
     * refreshed and every visible row is rebound.
     */
    private void reloadProductListOnBack() {
        updateCartTotal();
        if (productListAdapter != null) productListAdapter.notifyItemRangeChanged(0, productListAdapter.getItemCount());
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater menuInflater = getMenuInflater();
        // Standard searches use the cart-only menu and the other types use the main menu.
        // menuItemCart points at the cart item of whichever menu was inflated, so that its badge
        // can be updated.
        if (type.equalsIgnoreCase(TYPE_STANDARD)) {
            menuInflater.inflate(R.menu.menu_cart_only, menu);
            menuItemCart = menu.findItem(R.id.menu_cart_only_cart);
        } else {
            menuInflater.inflate(R.menu.menu_main, menu);
            menuItemCart = menu.findItem(R.id.menu_main_cart);
        }
        setBadgeCount(this, menuItemCart);
        return super.onCreateOptionsMenu(menu);
    }

    /**
     * When reload is true the page is set to 1, otherwise it goes up by one. For example, a reload
     * followed by two scroll loads asks for pages 1, 2 and 3. A highlight or wishlist type with no
     * id starts no call, but the page counter still moves.
     */
    private void loadData(Boolean reload) {
        productListPage = reload ? 1 : productListPage + 1;
        if (type.equalsIgnoreCase(TYPE_ENCODED)) {
            setCallRequiredField(INDICATOR_CALL_SEARCH_PRODUCT_ENCODED, "data");
            initApiCall(INDICATOR_CALL_SEARCH_PRODUCT_ENCODED);
        } else if (type.equalsIgnoreCase(TYPE_SPECIAL)) {
            initApiCall(INDICATOR_CALL_SEARCH_PRODUCT_SPECIAL);
        } else if (type.equalsIgnoreCase(TYPE_STANDARD)) {
            setCallRequiredField(INDICATOR_CALL_SEARCH_PRODUCT, "data");
            initApiCall(INDICATOR_CALL_SEARCH_PRODUCT);
        } else if (type.equalsIgnoreCase(TYPE_PRODUCT_PROMO)) {
            initApiCall(INDICATOR_CALL_LIST_PRODUCT_PROMO);
        } else if (type.equalsIgnoreCase(TYPE_PRODUCT_LAST_SEEN)) {
            initApiCall(INDICATOR_CALL_LIST_PRODUCT_LAST_SEEN);
        } else if (type.equalsIgnoreCase(TYPE_PRODUCT_HIGHLIGHT) && idHighlight != null) {
            initApiCall(INDICATOR_CALL_LIST_PRODUCT_HIGHLIGHT);
        } else if (type.equalsIgnoreCase(TYPE_PRODUCT_HIGHLIGHT2) && idHighlight != null) {
            initApiCall(INDICATOR_CALL_LIST_PRODUCT_HIGHLIGHT2);
        } else if (type.equalsIgnoreCase(TYPE_PRODUCT_WISHLIST) && idWishlist != null) {
            initApiCall(INDICATOR_CALL_LIST_PRODUCT_WISHLIST);
        }
    }

    /**
     * Unknown indicators fall through to the base class. The two highlight calls differ only in
     * their second argument, 1 or 2. The remove call reads idProductToRemoveFromWishlist, which
     * removeFromWishlist stores before it starts the call.
     */
    @Override
    protected Call<JsonObject> getCall(int indicator) {
        // The searches, the promo and the last-seen lists send productListPage, and only the
        // standard and encoded searches send filter and sort. The highlight and wishlist calls
        // take no page and ignore the filter state.
        return (
                indicator == INDICATOR_CALL_SEARCH_PRODUCT ? getApiService().
                        searchProduct(getDbHelper().getUserId(), productListPage, filter, sort, searchQuery) :
                        indicator == INDICATOR_CALL_SEARCH_PRODUCT_SPECIAL ? getApiService().
                                searchProductSpecial(searchQuery, getDbHelper().getUserId(), productListPage) :
                                indicator == INDICATOR_CALL_SEARCH_PRODUCT_ENCODED ? getApiService().
                                        searchProductEncoded(searchQuery, getDbHelper().getUserId(), productListPage, 1, filter, sort) :
                                        indicator == INDICATOR_CALL_LIST_PRODUCT_PROMO ? getApiService().
                                                listProductPromo(productListPage) :
                                                indicator == INDICATOR_CALL_LIST_PRODUCT_LAST_SEEN ? getApiService().
                                                        listProductLastSeen(listIdProductLastSeen, productListPage) :
                                                        indicator == INDICATOR_CALL_LIST_PRODUCT_HIGHLIGHT ? getApiService().
                                                                listProductHighlight(idHighlight, 1) :
                                                                indicator == INDICATOR_CALL_LIST_PRODUCT_HIGHLIGHT2 ? getApiService().
                                                                        listProductHighlight(idHighlight, 2) :
                                                                        indicator == INDICATOR_CALL_LIST_PRODUCT_WISHLIST ? getApiService().
                                                                                wishlistDetail(idWishlist) :
                                                                                indicator == INDICATOR_CALL_REMOVE_WISHLIST ? getApiService().
                                                                                        wishlistRemove(getDbHelper().getUserId(), idWishlist, idProductToRemoveFromWishlist)
                                                                                        : super.getCall(indicator)
        );
    }

    /**
     * For the list calls, the base finish handling is skipped and only the pull-to-refresh spinner
     * is stopped. Other calls, such as the wishlist remove, keep the base behaviour.
     */
    @Override
    protected void doOnApiCallFinish(int indicator) {
        // Responses that arrive after the activity is gone or finishing are dropped, so no view is
        // touched.
        if (act() == null || act().isFinishing()) return;
        if (indicator == INDICATOR_CALL_SEARCH_PRODUCT || indicator == INDICATOR_CALL_SEARCH_PRODUCT_SPECIAL ||
                indicator == INDICATOR_CALL_SEARCH_PRODUCT_ENCODED || indicator == INDICATOR_CALL_LIST_PRODUCT_PROMO ||
                indicator == INDICATOR_CALL_LIST_PRODUCT_HIGHLIGHT || indicator == INDICATOR_CALL_LIST_PRODUCT_HIGHLIGHT2 ||
                indicator == INDICATOR_CALL_LIST_PRODUCT_WISHLIST || indicator == INDICATOR_CALL_LIST_PRODUCT_LAST_SEEN) {
            swipeRefreshLayout.setRefreshing(false);
        } else {
            super.doOnApiCallFinish(indicator);
        }
    }

    @Override
    protected void doOnApiCallFail(int indicator, String errorMessage) {
        // The base failure handling runs for every indicator before the finishing check, so it
        // still runs while the screen closes.
        super.doOnApiCallFail(indicator, errorMessage);
        if (act() == null || act().isFinishing()) return;
        if (indicator == INDICATOR_CALL_SEARCH_PRODUCT || indicator == INDICATOR_CALL_SEARCH_PRODUCT_SPECIAL ||
                indicator == INDICATOR_CALL_SEARCH_PRODUCT_ENCODED || indicator == INDICATOR_CALL_LIST_PRODUCT_PROMO ||
                indicator == INDICATOR_CALL_LIST_PRODUCT_HIGHLIGHT || indicator == INDICATOR_CALL_LIST_PRODUCT_HIGHLIGHT2 ||
                indicator == INDICATOR_CALL_LIST_PRODUCT_WISHLIST || indicator == INDICATOR_CALL_LIST_PRODUCT_LAST_SEEN) {
            // The reload layout replaces the others only when showReloadPage returns true for this
            // message. Otherwise the current layout stays as it is.
            if (AppUtils.getInstance().showReloadPage(act(), errorMessage)) {
                defaultLayout.setVisibility(View.GONE);
                reloadLayout.setVisibility(View.VISIBLE);
                suggestionLayout.setVisibility(View.GONE);
                noResultLayout.setVisibility(View.GONE);
                mainLayout.setVisibility(View.GONE);
            }
        }
    }

    @Override
    protected void doOnApiCallSuccess(int indicator, Response<JsonObject> response) {
        if (act() == null || act().isFinishing()) return;
        if (indicator == INDICATOR_CALL_SEARCH_PRODUCT || indicator == INDICATOR_CALL_SEARCH_PRODUCT_SPECIAL ||
                indicator == INDICATOR_CALL_SEARCH_PRODUCT_ENCODED || indicator == INDICATOR_CALL_LIST_PRODUCT_PROMO ||
                indicator == INDICATOR_CALL_LIST_PRODUCT_HIGHLIGHT || indicator == INDICATOR_CALL_LIST_PRODUCT_HIGHLIGHT2 ||
                indicator == INDICATOR_CALL_LIST_PRODUCT_WISHLIST || indicator == INDICATOR_CALL_LIST_PRODUCT_LAST_SEEN) {
            Boolean noResult = true;
            // A page-1 response starts a fresh list and clears the end flag. Later pages append to
            // what is already shown.
            if (productListPage == 1) {
                productOrBingkisanList.clear();
                productListReachEnd = false;
            }
            // Every list call except the special search returns an object under "data" with
            // totalData, output and optional extras. The special search returns a bare array,
            // which is handled further down.
            if (indicator == INDICATOR_CALL_SEARCH_PRODUCT || indicator == INDICATOR_CALL_SEARCH_PRODUCT_ENCODED ||
                    indicator == INDICATOR_CALL_LIST_PRODUCT_PROMO || indicator == INDICATOR_CALL_LIST_PRODUCT_HIGHLIGHT ||
                    indicator == INDICATOR_CALL_LIST_PRODUCT_HIGHLIGHT2 || indicator == INDICATOR_CALL_LIST_PRODUCT_WISHLIST ||
                    indicator == INDICATOR_CALL_LIST_PRODUCT_LAST_SEEN) {
                JsonObject apiResultData = response.body().get("data").getAsJsonObject();
                if (apiResultData.get("totalData").getAsInt() > 0) {
                    String[] tags = new String[0];
                    // Each keyword_suggestion entry gives its "tag" string. For example, two
                    // entries yield a tags array of length 2.
                    if (apiResultData.has("keyword_suggestion")) {
                        JsonArray jsonArray = apiResultData.get("keyword_suggestion").getAsJsonArray();
                        tags = new String[jsonArray.size()];
                        for (int i = 0; i < jsonArray.size(); i++) {
                            JsonObject jsonObject = jsonArray.get(i).getAsJsonObject();
                            tags[i] = jsonObject.get("tag").getAsString();
                        }
                    }

                    defaultLayout.setVisibility(View.GONE);
                    reloadLayout.setVisibility(View.GONE);
                    suggestionLayout.setVisibility(View.GONE);
                    noResultLayout.setVisibility(View.GONE);
                    mainLayout.setVisibility(View.VISIBLE);

                    // The header row is added only on page 1 and takes one of three forms: a
                    // banner with no tags, a banner carrying the tags, or a tags-only row. With a
                    // special_banner and zero tags the first form is used; with three tags and no
                    // banner the third is used.
                    if (apiResultData.has("special_banner") && tags.length == 0 && productListPage == 1) {
                        JsonObject jsonObject = apiResultData.get("special_banner").getAsJsonObject();
                        ProductOrBingkisan saleGlobal = new ProductOrBingkisan(new Product());
                        saleGlobal.setBanner(true);
                        saleGlobal.setBannerImageUrl(jsonObject.get("banner_image").getAsString());
                        // banner_url is optional and may be JSON null. In either case the banner
                        // keeps whatever default URL ProductOrBingkisan has.
                        if (jsonObject.has("banner_url") && (!jsonObject.get("banner_url").isJsonNull()))
                            saleGlobal.setBannerUrl(jsonObject.get("banner_url").getAsString());
                        productOrBingkisanList.add(saleGlobal);
                    } else if (apiResultData.has("special_banner") && tags.length > 0 && productListPage == 1) {
                        JsonObject jsonObject = apiResultData.get("special_banner").getAsJsonObject();
                        ProductOrBingkisan saleGlobal = new ProductOrBingkisan(new Product());
                        saleGlobal.setBanner(true);
                        saleGlobal.setBannerImageUrl(jsonObject.get("banner_image").getAsString());
                        if (jsonObject.has("banner_url") && (!jsonObject.get("banner_url").isJsonNull()))
                            saleGlobal.setBannerUrl(jsonObject.get("banner_url").getAsString());
                        saleGlobal.setTags(tags);
                        productOrBingkisanList.add(saleGlobal);
                    } else if (tags.length > 0 && productListPage == 1) {
                        ProductOrBingkisan title = new ProductOrBingkisan(new Product());
                        title.setTags(tags);
                        productOrBingkisanList.add(title);
                    }

                    // Bingkisan entries go before the products of the same page, on any page whose
                    // response holds output_bingkisan.
                    if (apiResultData.has("output_bingkisan")) {
                        List<Bingkisan> listBingkisan = AppUtils.getInstance().gsonFormatter().fromJson(apiResultData.get("output_bingkisan"),
                                new TypeToken<List<Bingkisan>>() {
                                }.getType());
                        for (Bingkisan bingkisan : listBingkisan) {
                            productOrBingkisanList.add(new ProductOrBingkisan(bingkisan));
                        }
                    }

                    List<Product> products = AppUtils.getInstance().gsonFormatter().fromJson(apiResultData.get("output"),
                            new TypeToken<List<Product>>() {
                            }.getType());
                    for (Product product : products) {
                        ProductOrBingkisan productOrBingkisan = new ProductOrBingkisan(product);
                        productOrBingkisanList.add(productOrBingkisan);
                    }
                    productListAdapter.notifyDataSetChanged();
                    // A page shorter than PRODUCT_LIST_PERPAGE marks the end. For example, if the
                    // page size were 20, a page of 19 products would stop the scroll loads, while
                    // a page of exactly 20 would let the next page be fetched.
                    if (products.size() < AppUtils.PRODUCT_LIST_PERPAGE) productListReachEnd = true;
                    noResult = false;
                } else {
                    // With totalData at 0, the "suggest" object is checked. If it has a positive
                    // total, the suggestion layout is shown with its entries sorted. Otherwise
                    // noResult stays true and the no-result layout follows.
                    JsonObject jsonObject2 = apiResultData.get("suggest").getAsJsonObject();
                    if (jsonObject2.get("total").getAsInt() > 0) {
                        defaultLayout.setVisibility(View.GONE);
                        reloadLayout.setVisibility(View.GONE);
                        suggestionLayout.setVisibility(View.VISIBLE);
                        noResultLayout.setVisibility(View.GONE);
                        mainLayout.setVisibility(View.GONE);
                        suggestionText.setText(getString(R.string.search_product_noresult_suggestion).replace("[keyword]", searchQuery));

                        List<ProductSuggestion> products = AppUtils.getInstance().gsonFormatter().fromJson(jsonObject2.get("output"),
                                new TypeToken<List<ProductSuggestion>>() {
                                }.getType());
                        // The suggestions are sorted by ProductSuggestion's own natural order
                        // before they are shown.
                        Collections.sort(products);
                        noResultRecycler.setLayoutManager(new LinearLayoutManager(act()));
                        noResultRecycler.setAdapter(new ProductListSuggestionAdapter(act(), products));
                        noResultRecycler.setVisibility(View.VISIBLE);
                        noResult = false;
                    }
                }
            } else if (indicator == INDICATOR_CALL_SEARCH_PRODUCT_SPECIAL) {
                // The special search puts the product array straight under "data", with no totals,
                // banners or suggestions.
                List<Product> products = AppUtils.getInstance().gsonFormatter().fromJson(response.body().get("data"),
                        new TypeToken<List<Product>>() {
                        }.getType());
                // Here the end is reached when the page holds PRODUCT_LIST_PERPAGE items or fewer,
                // so even a full page stops further scroll loads.
                if (products.size() <= AppUtils.PRODUCT_LIST_PERPAGE) productListReachEnd = true;
                // An empty special result leaves noResult true, which leads to the no-result
                // layout below.
                if (products.size() > 0) {
                    defaultLayout.setVisibility(View.GONE);
                    reloadLayout.setVisibility(View.GONE);
                    suggestionLayout.setVisibility(View.GONE);
                    noResultLayout.setVisibility(View.GONE);
                    mainLayout.setVisibility(View.VISIBLE);
                    for (Product product : products) {
                        productOrBingkisanList.add(new ProductOrBingkisan(product));
                    }
                    productListAdapter.notifyDataSetChanged();
                    noResult = false;
                }
            }
            // The no-result layout hides the suggestion recycler and puts the query into the
            // message template.
            if (noResult) {
                defaultLayout.setVisibility(View.GONE);
                reloadLayout.setVisibility(View.GONE);
                suggestionLayout.setVisibility(View.GONE);
                noResultLayout.setVisibility(View.VISIBLE);
                mainLayout.setVisibility(View.GONE);
                noResultRecycler.setVisibility(View.GONE);
                noResultText.setText(getString(R.string.search_product_noresult).replace("[keyword]", searchQuery));
            }
            // The load-more spinner is hidden once no further page will be requested.
            if (loadMoreProgress != null && productListReachEnd) loadMoreProgress.setVisibility(View.GONE);
        } else if (indicator == INDICATOR_CALL_REMOVE_WISHLIST) {
            // RESULT_OK tells the screen that opened this one that a wishlist item was removed.
            // When alsoRemoveWishlist was set, this screen closes as well.
            setResult(RESULT_OK);
            if (alsoRemoveWishlist) onBackPressed();
        } else super.doOnApiCallSuccess(indicator, response);
    }

    /**
     * True only after setButtonLayoutHeight has stored a positive height.
     */
    public boolean isButtonHeightDeclared() {
        return buttonLayoutHeight > 0;
    }

    public void setButtonLayoutHeight(int height) {
        buttonLayoutHeight = height;
    }

    public int getButtonLayoutHeight() {
        return buttonLayoutHeight;
    }

    /**
     * Starts a new query on this same screen. The query is saved to history whatever the type, the
     * toolbar title is reset, and page 1 is loaded. The filter and sort strings are kept.
     */
    public void reloadData(String searchQuery) {
        defaultLayout.setVisibility(View.VISIBLE);
        reloadLayout.setVisibility(View.GONE);
        suggestionLayout.setVisibility(View.GONE);
        noResultLayout.setVisibility(View.GONE);
        mainLayout.setVisibility(View.GONE);
        this.searchQuery = searchQuery;
        getDbHelper().saveSearchHistory(searchQuery);
        if (getSupportActionBar() != null)
            getSupportActionBar().setTitle(AppUtils.getInstance().toParagraphCase(searchQuery));
        loadData(true);
    }

    /**
     * For each product row, one multiply step, getMultiplyQty units, is added when the cart would
     * stay within getMaxQty. For example, with 4 units in the cart, a step of 2 and a max of 5,
     * the new total of 6 is over the max, so that product is skipped. The subtotal is price times
     * the step.
     */
    private void addAllProductToCart() {
        for (ProductOrBingkisan productOrBingkisan : productOrBingkisanList) {
            // Bingkisan rows and any other row whose type is not "TYPE_PRODUCT" are skipped.
            if (!productOrBingkisan.getType().equals("TYPE_PRODUCT"))
                continue;
            Product product = productOrBingkisan.getProduct();
            int qtyMulti = product.getMultiplyQty();
            Integer totalQty = (int) getDbHelper().getProductQuantityInCart(String.valueOf(product.getID())) + qtyMulti;
            if (totalQty <= product.getMaxQty()) {
                double subtotal = product.getPrice() * qtyMulti;
                String satuan = product.getSatuan();
                AppUtils.getInstance().addToCart(act(),
                        new Cart(String.valueOf(product.getID()), product.getImage(), product
                                .getName(), product.getPrice(), product.getMaxQty(), product.getMultiplyQty(),
                                product.getResep(), qtyMulti, subtotal, satuan, product.getPacket()));
            }
        }
    }

    /**
     * Adds up the subtotals of every cart line, writes the formatted sum to the total text if it
     * is bound, and refreshes the menu badge.
     */
    public void updateCartTotal() {
        double miniTotal = 0;
        List<Cart> cartList = getDbHelper().getCart();
        for (Cart cart : cartList) {
            miniTotal += cart.getSubtotal();
        }
        if (totalText != null) totalText.setText(AppUtils.getInstance().currencyFormat(miniTotal));
        setBadgeCount(this, menuItemCart);
    }

    /**
     * Uses a request code so that the detail screen can ask for this product to be removed from
     * the list when it returns.
     */
    public void goToProductDetail(Integer idProduct, String productName) {
        Intent intent = new Intent(this, ProductDetailActivity.class);
        intent.putExtra("INDICATOR_EXTRA_PRODUCT_ID", idProduct);
        intent.putExtra("INDICATOR_EXTRA_PRODUCT_NAME", productName);
        startActivityForResult(intent, INDICATOR_INTENT_REMOVE_PRODUCT_IF_INVALID);
    }

    public void goToBingkisanDetail(Bingkisan bingkisan) {
        Intent intent = new Intent(this, BingkisanDetailActivity.class);
        intent.putExtra("INDICATOR_EXTRA_BINGKISAN", bingkisan);
        startActivity(intent);
    }

    /**
     * Does nothing unless the screen is still active and both the wishlist id and the product id
     * are set. The product id is stored as a string for getCall to send.
     */
    public void removeFromWishlist(Integer productId, Boolean parseToTheOtherTab) {
        if (!isFinishing() && idWishlist != null && productId != null) {
            idProductToRemoveFromWishlist = String.valueOf(productId);
            alsoRemoveWishlist = parseToTheOtherTab;
            initApiCall(INDICATOR_CALL_REMOVE_WISHLIST);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only a RESULT_OK from the detail screen with the remove flag set takes a product out of
        // the list.
        if (requestCode == INDICATOR_INTENT_REMOVE_PRODUCT_IF_INVALID && resultCode == RESULT_OK) {
            Boolean removeAfterDetail = getIntentExtra(data, "INDICATOR_EXTRA_REMOVE_PRODUCT", Boolean.class);
            if (removeAfterDetail) {
                Integer id = data.getIntExtra("INDICATOR_EXTRA_PRODUCT_ID", 0);
                // The default of 0 stands for a missing id, so only positive ids are searched for.
                if (id > 0) {
                    for (ProductOrBingkisan productOrBingkisan : productOrBingkisanList) {
                        // Banner rows that carry tags are passed over before their type or product
                        // is read.
                        if (productOrBingkisan.isBanner && productOrBingkisan.getTags() != null)
                            continue;
                        if (!productOrBingkisan.getType().equals("TYPE_PRODUCT"))
                            continue;
                        if (productOrBingkisan.getProduct().getID() == null ||
                                !productOrBingkisan.getProduct().getID().equals(id))
                            continue;
                        // The loop stops right after the removal, so the for-each loop never reads
                        // the list again after it has changed, which would throw
                        // ConcurrentModificationException.
                        productOrBingkisanList.remove(productOrBingkisan);
                        productListAdapter.notifyDataSetChanged();
                        break;
                    }
                }
            }
        } else if (requestCode == INDICATOR_INTENT_FILTER) {
            // A null or empty filter clears the filter and hides its marker. Either way the saved
            // selections are replaced and the list reloads from page 1.
            String returnFilter = data.getStringExtra("INTENT_FILTER");
            tmpFilterAndSort = data.getParcelableArrayListExtra("INTENT_FILTER_AND_SORT");
            if (returnFilter == null || returnFilter.isEmpty()) {
                this.filter = "";
                filterCheck.setVisibility(View.GONE);
                loadData(true);
            } else {
                this.filter = returnFilter;
                filterCheck.setVisibility(View.VISIBLE);
                loadData(true);
            }
        } else if (requestCode == INDICATOR_INTENT_SORT) {
            // Works like the filter branch: the sort string is stored or cleared, the marker is
            // shown or hidden, and page 1 is loaded again.
            String returnSort = data.getStringExtra("INTENT_SORT");
            tmpFilterAndSort = data.getParcelableArrayListExtra("INTENT_FILTER_AND_SORT");
            if (returnSort == null || returnSort.isEmpty()) {
                this.sort = "";
                sortCheck.setVisibility(View.GONE);
                loadData(true);
            } else {
                this.sort = returnSort;
                sortCheck.setVisibility(View.VISIBLE);
                loadData(true);
            }
        } else super.onActivityResult(requestCode, resultCode, data);
    }
}
