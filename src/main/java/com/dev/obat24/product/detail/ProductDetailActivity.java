/*
 * Shows one product's detail screen. It reads the product id from the launching intent, requests
 * the product through integer call ids, and fills price, images, description sections, Q&A,
 * rating, related products and the quantity picker from the JSON reply. Requests are chained: a
 * successful detail call (id 71) starts the recent-products call, and that call's success starts
 * the product-images call that fills the slider. Quantity edits flow from the picker's TextWatcher
 * into the local cart. updateCartTotal then writes the stored quantity back to the picker and sums
 * every cart subtotal into the total text. Results from the login, rating and Q&A screens either
 * reload the data or resume the action the user started.
 */
package com.dev.obat24.product.detail;

import android.content.Intent;
import android.graphics.Paint;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.text.Editable;
import android.text.InputFilter;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextWatcher;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RatingBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.dev.obat24.R;
import com.dev.obat24.account.login.LoginActivity;
import com.dev.obat24.api.ApiSupportedActivity;
import com.dev.obat24.bingkisan.BingkisanDetailActivity;
import com.dev.obat24.cart.Cart;
import com.dev.obat24.cart.CartActivity;
import com.dev.obat24.home.beranda.SliderViewPager;
import com.dev.obat24.home.infosehat.InfoSehat;
import com.dev.obat24.product.objects.Product;
import com.dev.obat24.product.objects.ProductImage;
import com.dev.obat24.product.productrating.ProductRatingActivity;
import com.dev.obat24.product.productrating.ProductRatingAddActivity;
import com.dev.obat24.product.tanyajawab.TanyaJawabActivity;
import com.dev.obat24.product.tanyajawab.TanyaJawabAddActivity;
import com.dev.obat24.tools.AppUtils;
import com.dev.obat24.tools.DataUtils;
import com.dev.obat24.tools.DebugUtils;
import com.dev.obat24.tools.IntentUtils;
import com.dev.obat24.tools.LayoutUtils;
import com.dev.obat24.tools.LinkUtil;
import com.dev.obat24.tools.MessageHelper;
import com.dev.obat24.tools.RepeatListener;
import com.dev.obat24.tools.StringStyleBuilder;
import com.dev.obat24.tools.Tag;
import com.dev.obat24.tools.TagAdapter;
import com.dev.obat24.transaction.checkout.address.CheckoutAddressActivity;
import com.dev.obat24.wishlist.WishlistHelper;
import com.facebook.appevents.AppEventsLogger;
import com.google.android.flexbox.FlexboxLayoutManager;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.gson.JsonObject;
import com.google.gson.reflect.TypeToken;
import com.moe.pushlibrary.MoEHelper;
import com.moe.pushlibrary.PayloadBuilder;
import com.rd.PageIndicatorView;

import java.util.ArrayList;
import java.util.List;

import retrofit2.Call;
import retrofit2.Response;

/**
 * Every request goes through an integer call id. initApiCall(id) is issued, getCall maps that id
 * to a Retrofit call, and the doOnApiCall* overrides branch on the same id to handle the outcome.
 */
public class ProductDetailActivity extends ApiSupportedActivity {
    ProductDetailImageSliderAdapter sliderAdapter;
    SwipeRefreshLayout swipeContainer;
    Button cartButton;
    MenuItem menuItemCart;
    ImageView imageView;
    ImageView logoProductType;
    /**
     * Set on each successful detail load, either from imageUrl or from the image base URL plus
     * image. It stays null when the product has neither, and then the images call leaves the
     * slider untouched.
     */
    String productImageUrl;
    TextView titleText;
    TextView cashbackText;
    TextView detailMessage;
    View detailMessageLayout;

    View priceContainer;
    TextView priceText;
    TextView priceTextOld;
    TextView needResepText;
    TextView textViewApotekerKonten;
    View promoBanner;
    View buttonShare;
    View buttonWishlist;
    /**
     * Currency-formatted price followed by " / " and the lower-cased unit. It is handed to the Q&A
     * screens together with the name and image URL.
     */
    String productPrice;

    /**
     * Holds whatever getIntentExtra returns for the from-ads key. The detail request sends false
     * when this is null.
     */
    Boolean fromAds;

    View defaultLayout, reloadLayout, mainLayout;
    RecyclerView detailRecycler, relatedRecycler, recentRecycler, infoSehatRecycler;
    TextView relatedRecyclerTitle, recentRecyclerTitle;
    View outStockLayout;
    View requestLayout;
    View numberPickerLayout;
    Button numberPickerMinus, numberPickerPlus;
    EditText numberPickerText;
    /**
     * Rebuilt on every detail load. It is kept in a field so that updateCartTotal can detach and
     * reattach it around its own write to the quantity field.
     */
    TextWatcher numberPickerTextWatcher;
    TextView totalText;
    View infoSehatTitle;

    View layoutTanyaJawabList, layoutTanyaJawabEmpty;
    TextView textViewTanyaJawabEmpty, textViewTanyaJawabPertanyaanUser, textViewTanyaJawabPertanyaanText, textViewTanyaJawabJawabanUser, textViewTanyaJawabJawabanText;
    Button buttonTanyaJawab;

    LinearLayout ratingAllLayout;
    LinearLayout ratingLayoutEmpty, ratingLayout;
    ImageView ratingImage;
    TextView ratingValue, ratingEmptyText, ratingUserName, ratingUserDate, ratingUserVerification, ratingUserTitle, ratingUserDescription, ratingLikeButton;
    RatingBar ratingBar;
    Button ratingButton;

    private RecyclerView tagRecycler;
    /**
     * Shared by reference with tagAdapter. setTags refills this same list in place and then
     * notifies the adapter, so the list must not be reassigned.
     */
    private List<Tag> tagList = new ArrayList<Tag>();
    private TagAdapter tagAdapter;

    /**
     * Created at the end of onCreate. getCall, doOnApiCallSuccess and onActivityResult hand the
     * wishlist call ids and request code to it.
     */
    WishlistHelper wishlistHelper;

    SliderViewPager sliderViewPager;
    PageIndicatorView sliderIndicator;

    /**
     * True only during updateCartTotal's programmatic write. The watcher checks it so that the
     * write does not save the quantity to the cart again.
     */
    boolean quantityChangedProgrammatically;

    /**
     * Stays null until the intent extra parses as a number. A "BING_" id or an unparsable string
     * leaves it null, and onCreate then finishes the activity.
     */
    Integer productId = null;
    /**
     * Id of the latest rating shown by the last detail load. It is sent by the like-rating call.
     */
    Integer ratingId;
    private ProductDetailActivity thisProductDetailActivity;
    public static final String INDICATOR_EXTRA_PRODUCT_ID = "INDICATOR_EXTRA_PRODUCT_ID";
    public static final String INDICATOR_EXTRA_PRODUCT_NAME = "INDICATOR_EXTRA_PRODUCT_NAME";
    /**
     * Set to true on the result intent when the detail call fails and no reload page is shown,
     * together with the product id, so the caller can tell which product could not be opened.
     */
    public static final String INDICATOR_EXTRA_REMOVE_PRODUCT = "INDICATOR_EXTRA_REMOVE_PRODUCT";
    public static final String INDICATOR_EXTRA_FROM_ADS = "INDICATOR_EXTRA_FROM_ADS";

    /**
     * Request codes for startActivityForResult. onActivityResult branches on these three values
     * and on WishlistHelper.FROM_LOGIN_TO_WISHLIST.
     */
    public final int FROM_SOMEWHERE_NEED_RELOAD = 52;
    public final int FROM_LOGIN_TO_PERTANYAAN = 53;
    public final int FROM_LOGIN_TO_ADD_RATING = 54;

    /**
     * Seen-product list read from the database before the current id is added. It is sent with the
     * recent call, and null is sent as "".
     */
    String listId = null;
    Product product = null;
    String productName;

    /**
     * Call ids for the follow-up requests. The detail request uses the literal 71, and getCall and
     * doOnApiCallSuccess test 71 first, so an id equal to 71 here would be routed as the detail
     * call.
     */
    private static final int INDICATOR_CALL_RECENT = 1;
    private static final int INDICATOR_CALL_LIKE_RATING = 2;
    private static final int INDICATOR_CALL_GET_PRODUCT_IMAGES = 3;

    private FirebaseAnalytics mFirebaseAnalytics;

    @Override
    public String getTag() {
        // Used as the log tag in the debug messages of this screen.
        return "ProductDetailActivity";
    }

    // the product id extra may be an Integer or a String
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.product_detail_activity);

        DebugUtils.getInstance().v("Create ProductDetailActivity");

        thisProductDetailActivity = this;

        // Obtain the FirebaseAnalytics instance
        mFirebaseAnalytics = FirebaseAnalytics.getInstance(this);

        // Without the product id extra, the else branch at the end finishes the activity right
        // away and no view is set up.
        if (isIntentHasExtras(getIntent()) && getIntent().hasExtra(INDICATOR_EXTRA_PRODUCT_ID)) {

            try {
                // Read as a plain Object because senders put the id either as an Integer or as a
                // String, and each type is handled below.
                Object object = getIntent().getExtras().get(INDICATOR_EXTRA_PRODUCT_ID);
                if (object instanceof Integer) {
                    productId = (Integer) object;
                }else if (object instanceof String) {
                    // A string such as "BING_12" is forwarded to BingkisanDetailActivity, along
                    // with the name if one is present. productId stays null, so the null check
                    // below finishes this screen as well. A string such as "45" parses to 45.
                    if (!((String) object).startsWith("BING_")) {
                        // Integer.valueOf throws NumberFormatException for text such as "abc". The
                        // catch below then logs it and finishes before any view is touched.
                        productId = Integer.valueOf((String) object);
                    }else{
                        DebugUtils.getInstance().v(getTag(), "product detail go to bingkisan");
                        Intent goToBingkisanDetail = new Intent(ProductDetailActivity.this, BingkisanDetailActivity.class);
                        goToBingkisanDetail.putExtra("INDICATOR_EXTRA_BINGKISAN_ID", (String) object);
                        if (getIntentExtra(INDICATOR_EXTRA_PRODUCT_NAME, String.class)) {
                            goToBingkisanDetail.putExtra("INDICATOR_EXTRA_BINGKISAN_NAME", getIntent().getStringExtra(INDICATOR_EXTRA_PRODUCT_NAME));
                        }
                        startActivity(goToBingkisanDetail);
                    }
                }
            } catch (Exception e) {
                // The return is needed: without it, setup would continue with productId still
                // null.
                DebugUtils.getInstance().v(getTag(), "product detail exception: " + e.getMessage());
                finish();
                return;
            }
            if (productId == null) {
                finish();
                return;
            }

            // Read before addProductSeenId runs further down, so the list sent with the recent
            // call holds the products seen before this one.
            listId = getDbHelper().getProductSeenId();

            // Defaults to "" so that the toolbar title and the isEmpty check in onResume get a
            // non-null value before the detail response replaces it.
            productName = getIntentExtra(INDICATOR_EXTRA_PRODUCT_NAME, String.class) ? getIntent().getStringExtra(INDICATOR_EXTRA_PRODUCT_NAME) : "";

            fromAds = getIntentExtra(INDICATOR_EXTRA_FROM_ADS, Boolean.class);

            DebugUtils.getInstance().v("onCreate: ProductDetailActivity: " + productId.toString());

            Toolbar toolbar = (Toolbar) findViewById(R.id.product_detail_activity_toolbar);

            defaultLayout = findViewById(R.id.product_detail_activity_layout_default);
            reloadLayout = findViewById(R.id.product_detail_activity_reload);
            mainLayout = findViewById(R.id.product_detail_activity_layout_main);
            swipeContainer = (SwipeRefreshLayout) findViewById(R.id.product_detail_activity_swipe);

            promoBanner = findViewById(R.id.product_detail_activity_promo_banner);
            buttonShare = findViewById(R.id.product_detail_activity_button_share);
            buttonWishlist = findViewById(R.id.product_detail_activity_button_wishlist);

            imageView = (ImageView) findViewById(R.id.product_detail_activity_image);
            logoProductType = (ImageView) findViewById(R.id.product_detail_activity_image_product_type);
            titleText = (TextView) findViewById(R.id.product_detail_activity_title);
            cashbackText = (TextView) findViewById(R.id.cashback_text_id);
            priceContainer = (View) findViewById(R.id.product_detail_activity_price_container);
            priceText = (TextView) findViewById(R.id.product_detail_activity_price);
            priceTextOld = (TextView) findViewById(R.id.product_detail_activity_price_old);
            needResepText = (TextView) findViewById(R.id.product_detail_activity_text_need_resep);
            detailRecycler = (RecyclerView) findViewById(R.id.product_detail_activity_recycler);

            detailMessageLayout = findViewById(R.id.product_detail_activity_detail_message_layout);
            detailMessage = (TextView) findViewById(R.id.product_detail_activity_detail_message);

            textViewApotekerKonten = (TextView) findViewById(R.id.textViewApotekerKonten);
            relatedRecyclerTitle = (TextView) findViewById(R.id.product_detail_activity_related_title);
            relatedRecycler = (RecyclerView) findViewById(R.id.product_detail_activity_related_recycler);
            recentRecyclerTitle = (TextView) findViewById(R.id.product_detail_activity_recent_title);
            recentRecycler = (RecyclerView) findViewById(R.id.product_detail_activity_recent_recycler);
            // The recent-products title stays hidden until the recent call returns a non-empty
            // list.
            recentRecyclerTitle.setVisibility(View.GONE);

            outStockLayout = findViewById(R.id.product_detail_activity_outstock);
            requestLayout = findViewById(R.id.product_detail_activity_request);
            numberPickerLayout = findViewById(R.id.product_detail_activity_numberpicker_layout);
            numberPickerPlus = (Button) findViewById(R.id.product_detail_activity_numberpicker_plus);
            numberPickerMinus = (Button) findViewById(R.id.product_detail_activity_numberpicker_minus);
            numberPickerText = (EditText) findViewById(R.id.product_detail_activity_numberpicker_text);
            totalText = (TextView) findViewById(R.id.product_detail_activity_total_text);
            cartButton = (Button) findViewById(R.id.product_detail_activity_cart);

            layoutTanyaJawabList = findViewById(R.id.product_detail_activity_tanyajawab_list);
            layoutTanyaJawabEmpty = findViewById(R.id.product_detail_activity_tanyajawab_empty);
            textViewTanyaJawabEmpty = (TextView) findViewById(R.id.product_detail_activity_tanyajawab_empty_text);
            textViewTanyaJawabPertanyaanUser = (TextView) findViewById(R.id.product_detail_activity_tanyajawab_pertanyaan_user);
            textViewTanyaJawabPertanyaanText = (TextView) findViewById(R.id.product_detail_activity_tanyajawab_pertanyaan_text);
            textViewTanyaJawabJawabanUser = (TextView) findViewById(R.id.product_detail_activity_tanyajawab_jawaban_user);
            textViewTanyaJawabJawabanText = (TextView) findViewById(R.id.product_detail_activity_tanyajawab_jawaban_text);
            buttonTanyaJawab = (Button) findViewById(R.id.product_detail_activity_tanyajawab_button);

            ratingAllLayout = (LinearLayout) findViewById(R.id.product_detail_activity_all_layout);
            ratingLayout = (LinearLayout) findViewById(R.id.product_detail_activity_rating_content);
            ratingLayoutEmpty = (LinearLayout) findViewById(R.id.product_detail_activity_rating_empty);
            ratingImage = (ImageView) findViewById(R.id.product_detail_activity_rating_image);
            ratingValue = (TextView) findViewById(R.id.product_detail_activity_rating_text);
            ratingBar = (RatingBar) findViewById(R.id.product_detail_activity_rating_bar);
            ratingUserName = (TextView) findViewById(R.id.product_detail_activity_rating_name);
            ratingUserDate = (TextView) findViewById(R.id.product_detail_activity_rating_date);
            ratingUserVerification = (TextView) findViewById(R.id.product_detail_activity_rating_verification);
            ratingUserTitle = (TextView) findViewById(R.id.product_detail_activity_rating_title);
            ratingUserDescription = (TextView) findViewById(R.id.product_detail_activity_rating_description);
            ratingLikeButton = (TextView) findViewById(R.id.product_detail_activity_rating_like_button);
            ratingButton = (Button) findViewById(R.id.product_detail_activity_rating_main_button);
            ratingEmptyText = (TextView) findViewById(R.id.product_detail_activity_rating_empty_text);

            // Tags are laid out by a FlexboxLayoutManager. tagAdapter wraps tagList, which stays
            // empty until a detail response carries tags.
            FlexboxLayoutManager gridLayoutManager = new FlexboxLayoutManager(this);
            gridLayoutManager.setFlexDirection(0);
            tagAdapter = new TagAdapter(act(), tagList);
            tagRecycler = (RecyclerView) findViewById(R.id.product_detail_activity_tag_recycler);
            tagRecycler.setLayoutManager(gridLayoutManager);
            tagRecycler.setAdapter(tagAdapter);

            sliderViewPager = (SliderViewPager) findViewById(R.id.product_detail_activity_slider_view_pager);
            sliderIndicator = (PageIndicatorView) findViewById(R.id.product_detail_activity_slider_indicator);
            infoSehatTitle = (View) findViewById(R.id.product_detail_activity_blog_title);
            infoSehatRecycler = (RecyclerView) findViewById(R.id.product_detail_activity_blog_recycler);

            // productImageList is a field initialised when the object is built, so it already
            // exists here even though it is declared further down. It is empty now and is filled
            // by the images call.
            sliderAdapter = new ProductDetailImageSliderAdapter(this, productImageList);
            sliderViewPager.setAdapter(sliderAdapter);
            // Only onPageSelected does work: it moves the page indicator to the slide that is now
            // shown.
            sliderViewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener(){
                @Override
                public void onPageScrolled(int i, float v, int i1) {

                }

                @Override
                public void onPageSelected(int i) {
                    sliderIndicator.setSelection(i);
                }

                @Override
                public void onPageScrollStateChanged(int i) {

                }
            });

            initToolbar(toolbar, productName);

            // Nested scrolling is disabled for the vertical description list so that it scrolls
            // with the page, while the three horizontal strips keep their own scrolling.
            detailRecycler.setLayoutManager(new LinearLayoutManager(this));
            detailRecycler.setHasFixedSize(false);
            detailRecycler.setNestedScrollingEnabled(false);

            relatedRecycler.setLayoutManager(new LinearLayoutManager(this, LinearLayoutManager.HORIZONTAL, false));
            relatedRecycler.setHasFixedSize(false);
            relatedRecycler.setNestedScrollingEnabled(true);

            recentRecycler.setLayoutManager(new LinearLayoutManager(this, LinearLayoutManager.HORIZONTAL, false));
            recentRecycler.setHasFixedSize(false);
            recentRecycler.setNestedScrollingEnabled(true);

            // Records this product as seen on every open. The id is formatted through
            // standardNumberFormat before it is stored.
            getDbHelper().addProductSeenId(AppUtils.getInstance().standardNumberFormat(productId));

            // Only positive ids trigger the detail load. For zero or a negative id the default
            // layout stays on screen, and only swipe-to-refresh would start a request.
            if (productId > 0) {
                loadData();
            }

            // Rejects the whole inserted text if any character in it is not a digit: returning ""
            // drops the insertion, and returning null keeps it. Pasting "12a" inserts nothing,
            // while "12" goes in. The watcher's parseDouble therefore only ever sees digits or an
            // empty field.
            InputFilter filterNumberOnly = new InputFilter() {

                @Override
                public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
                    for (int i = start; i < end; i++) {
                        if (!Character.isDigit(source.charAt(i))) {
                            return "";
                        }
                    }
                    return null;
                }
            };

            numberPickerText.setFilters(new InputFilter[]{filterNumberOnly});

            // Pull-to-refresh reruns the full detail request, and its success repeats the whole
            // chain of recent and image calls.
            swipeContainer.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
                @Override
                public void onRefresh() {
                    loadData();
                }
            });

            // The reload view appears after a failed detail call. Tapping it switches back to the
            // default layout and retries.
            reloadLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    defaultLayout.setVisibility(View.VISIBLE);
                    reloadLayout.setVisibility(View.GONE);
                    mainLayout.setVisibility(View.GONE);
                    loadData();
                }
            });

            cartButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    startActivity(new Intent(act(), CartActivity.class));
                }
            });

            // Created after the views. The wishlist call ids routed in getCall rely on this helper
            // already existing.
            wishlistHelper = new WishlistHelper(this);
        } else {
            DebugUtils.getInstance().v(getTag(), "product detail extra empty");
            finish();
        }

    }

    @Override
    protected void onResume() {
        super.onResume();
        // The page name includes the name only when it is known, e.g. "Product Detail (45 -
        // Panadol)" or "Product Detail (45)" while the name is still "".
        AppUtils.getInstance().addTrackingPage(act(), "Product Detail (" + productId + (!productName.isEmpty() ? " - " + productName : "") + ")");
        // Runs on every return to this screen, e.g. from the cart screen opened by cartButton, so
        // the picker, total and badge reflect the current cart contents.
        updateCartTotal();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Rating list, rating add and question add all return here. The data is reloaded whatever
        // the result code.
        if (requestCode == FROM_SOMEWHERE_NEED_RELOAD) {
            loadData();
        } else if (requestCode == FROM_LOGIN_TO_PERTANYAAN) {
            if (resultCode == RESULT_OK) {
                toTanyaJawabAdd();
            } else {
                Toast.makeText(this, getString(R.string.need_login), Toast.LENGTH_SHORT).show();
            }
        } else if (requestCode == FROM_LOGIN_TO_ADD_RATING) {
            // Same pattern for ratings: a successful login opens the rating form, and returning
            // from that form triggers a reload.
            if (resultCode == RESULT_OK) {
                Intent intent = new Intent(act(), ProductRatingAddActivity.class);
                intent.putExtra("EXTRA_PRODUCT_ID", productId);
                intent.putExtra("EXTRA_PRODUCT_NAME", productName);
                startActivityForResult(intent, FROM_SOMEWHERE_NEED_RELOAD);
            } else {
                Toast.makeText(this, getString(R.string.need_login), Toast.LENGTH_SHORT).show();
            }
        } else if (requestCode == WishlistHelper.FROM_LOGIN_TO_WISHLIST) {
            wishlistHelper.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_main, menu);

        // Kept so that updateCartTotal can refresh the cart badge after quantity changes.
        menuItemCart = menu.findItem(R.id.menu_main_cart);
        setBadgeCount(this, menuItemCart);

        return super.onCreateOptionsMenu(menu);
    }

    private void loadData() {
        // The spinner is turned off in doOnApiCallFinish for call 71. "data" is registered with
        // the base class as the required field for that call.
        swipeContainer.setRefreshing(true);
        setCallRequiredField(71, "data");
        initApiCall(71);
    }

    @Override
    protected Call<JsonObject> getCall(int callId) {
        Call<JsonObject> call;
        if (callId == 71) {
            // Sends the product id, the from-ads flag (false when fromAds is null) and the current
            // user id.
            call = getApiService().detailProduct(
                    productId,
                    fromAds != null ? fromAds : false,
                    this.getDbHelper().getUserId()
            );
        } else if (callId == INDICATOR_CALL_RECENT) {
            // The seen list is read in onCreate, so it does not change between reloads of this
            // screen.
            call = getApiService().recentProduct(this.getDbHelper().getUserId(), productId, (listId == null ? "" : listId));
        } else if (callId == WishlistHelper.INDICATOR_CALL_GET_WISHLIST || callId == WishlistHelper.INDICATOR_CALL_POST_WISHLIST) {
            // The helper is given the product id before it builds its request. If it returns no
            // call, the base class decides instead.
            wishlistHelper.setProductIdToBeSaved(productId);
            call = wishlistHelper.getCall(callId);
            if (call == null) {
                call = super.getCall(callId);
            }
        } else if (callId == INDICATOR_CALL_LIKE_RATING) {
            // ratingId is set in the same detail success that attaches the like button's listener,
            // so it always holds a value before this call can be triggered.
            call = getApiService().likeProductRating(ratingId);
        } else if (callId == INDICATOR_CALL_GET_PRODUCT_IMAGES) {
            call = getApiService().getProductImages(productId);
        } else {
            call = super.getCall(callId);
        }
        return  call;
    }

    @Override
    protected void doOnApiCallFinish(int callId) {
        // Only the detail call owns the swipe spinner; every other call id goes to the base class.
        if (callId == 71) {
            swipeContainer.setRefreshing(false);
        } else {
            super.doOnApiCallFinish(callId);
        }
    }

    @Override
    protected void doOnApiCallFail(int callId, String message) {
        // showReloadPage decides how a failed detail call is handled. If it returns true, the base
        // handling runs and the reload view is shown. If it returns false, a toast is shown, the
        // remove flag and id are returned to the caller, and the screen closes. Failures for other
        // call ids get no handling here.
        if (callId == 71) {
            if (AppUtils.getInstance().showReloadPage(act(), message)) {
                super.doOnApiCallFail(callId, message);
                defaultLayout.setVisibility(View.GONE);
                reloadLayout.setVisibility(View.VISIBLE);
                mainLayout.setVisibility(View.GONE);
            } else {
                Toast.makeText(act(), message, Toast.LENGTH_SHORT).show();

                // The launching intent is reused as the result intent, so the caller also gets
                // back every extra it originally sent.
                getIntent().putExtra(INDICATOR_EXTRA_REMOVE_PRODUCT, true);
                getIntent().putExtra(INDICATOR_EXTRA_PRODUCT_ID, productId);
                setResult(RESULT_OK, getIntent());

                // Finishing is skipped when the activity is already finishing or act() is null.
                if (act() != null && !act().isFinishing()) {
                    finish();
                }
            }
        }
    }

    /**
     * Backing list for the slider adapter. It is cleared and refilled only by the images call.
     */
    ArrayList<ProductImage> productImageList = new ArrayList<ProductImage>();

    @Override
    protected void doOnApiCallSuccess(int callId, Response<JsonObject> response) {

        // Any exception while parsing or filling views lands in the catch at the end. It shows the
        // product_detail_error message and leaves the screen as it was at the failing step.
        try {
            // Responses that arrive while the activity is finishing are dropped.
            if (act() != null && !act().isFinishing()) {
                if (callId == 71) {

                    // The "data" object must contain potensi_cashback_text and potensi_cashback;
                    // if either is missing, the error message is shown. The same object is then
                    // deserialised into Product.
                    JsonObject data = response.body().get("data").getAsJsonObject();
                    String potensi_cashback_text = data.get("potensi_cashback_text").getAsString();
                    Boolean potensi_cashback = data.get("potensi_cashback").getAsBoolean();
                    product = AppUtils.getInstance().gsonFormatter().fromJson(
                            response.body().get("data"), Product.class);

                    // Used when an out-of-stock product can be requested. A logged-in user goes to
                    // the checkout address screen in request mode with the product; otherwise
                    // login opens without a result code.
                    requestLayout.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            if (getDbHelper().getLoggedinAccount() != null) {
                                Intent intent = new Intent(act(), CheckoutAddressActivity.class);
                                intent.putExtra("INDICATOR_EXTRA_REQUEST", true);
                                intent.putExtra("INDICATOR_EXTRA_PRODUCT", product);
                                startActivity(intent);
                            } else {
                                Intent intent = new Intent(act(), LoginActivity.class);
                                intent.putExtra("INDICATOR_RETURN_ON_SUCCESS", true);
                                startActivity(intent);
                            }
                        }
                    });

                    // Tags arrive as one comma-separated string, so "a,b" gives two chips. An
                    // empty string skips setTags, and the list keeps its previous contents.
                    if(!product.getTag().isEmpty()) {
                        setTags(product.getTag().split(","));
                    }
                    productName = product.getName();
                    // E.g. a unit of "BOX" gives "<formatted price> / box".
                    productPrice = AppUtils.getInstance().currencyFormat(product.getPrice()) + " / " + product.getSatuan().toLowerCase();

                    // Replaces the toolbar title set in onCreate with the name from the server.
                    if (getSupportActionBar() != null) {
                        getSupportActionBar().setDisplayShowTitleEnabled(true);
                        getSupportActionBar().setTitle(product.getName());
                    }

                    titleText.setText(productName);
                    priceText.setText(productPrice);
                    cashbackText.setText(potensi_cashback_text);

                    // For a promo product the old price is shown struck through only when it
                    // exists and is higher than the current price, e.g. 20000 against 15000. For a
                    // non-promo product the banner and the old price are hidden.
                    if (product.isPromo()) {
                        LayoutUtils.getInstance().setVisibility(promoBanner, product.showPromoLabel());
                        if (product.getPriceOld() != null && product.getPrice() < product.getPriceOld()) {
                            priceTextOld.setVisibility(View.VISIBLE);
                            priceTextOld.setText(AppUtils.getInstance().currencyFormat(product.getPriceOld()));
                            priceTextOld.setPaintFlags(priceTextOld.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
                        }
                    } else {
                        promoBanner.setVisibility(View.GONE);
                        priceTextOld.setVisibility(View.GONE);
                    }

                    if (act() != null) {
                        productImageUrl = null;
                        // imageUrl is preferred; the base URL plus image is the fallback. The
                        // literal text "null" counts as missing. If neither is usable, the
                        // placeholder drawable is shown and productImageUrl stays null.
                        if (product.getImageUrl() != null && !product.getImageUrl().isEmpty() && !product.getImageUrl().equals("null")) {
                            productImageUrl = product.getImageUrl();
                        } else if (product.getImage() != null && !product.getImage().isEmpty() && !product.getImage().equals("null")) {
                            productImageUrl = LinkUtil.getInstance().getImageProductBaseUrl() + product.getImage();
                        }

                        if (productImageUrl == null) {
                            imageView.setImageResource(R.drawable.noimage);
                        }

                        // The type logo is shown only when the product maps to a drawable
                        // resource; otherwise the view is hidden.
                        Integer logoProductTypeResource = product.getLogoProductTypeResource();
                        if (logoProductTypeResource != null) {
                            logoProductType.setImageResource(logoProductTypeResource);
                            LayoutUtils.getInstance().setVisibility(logoProductType, true);
                        } else {
                            LayoutUtils.getInstance().setVisibility(logoProductType, false);
                        }

                        // The prescription note is shown only when it is non-empty.
                        if (product.getNeedResepNote() != null && !product.getNeedResepNote().isEmpty()) {
                            needResepText.setText(product.getNeedResepNote());
                            LayoutUtils.getInstance().setVisibility(needResepText, true);
                        } else {
                            LayoutUtils.getInstance().setVisibility(needResepText, false);
                        }

                        // The cashback line is visible only when the response flag
                        // potensi_cashback is true.
                        if (potensi_cashback) {
                            LayoutUtils.getInstance().setVisibility(cashbackText, true);
                        } else {
                            LayoutUtils.getInstance().setVisibility(cashbackText, false);
                        }

                        buttonShare.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                // The shared text is the name, " | " and the product page link.
                                // The link ends with the id and a slug in which spaces and slashes
                                // become hyphens, e.g. "Vitamin C/D 500" becomes
                                // "vitamin-c-d-500".
                                String stringToShare = product.getName() + " | "
                                        + "https://www.drugstore.example/product/" + product.getID().toString() + "/"
                                        + product.getName().toLowerCase().replace(" ", "-").replace("/", "-")
                                        ;

                                IntentUtils.getInstance().share(act(), stringToShare);
                            }
                        });

                        buttonWishlist.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                wishlistHelper.openWishlistBottomsheet();
                            }
                        });

                        //RecyclerView
                        List<String[]> detailList = new ArrayList<>();
                        // Sections are added in this fixed order, and only when their text is
                        // non-empty. Each row is a {title, text} pair, so a product with only a
                        // description and a dosage shows two rows.
                        if (product.getDescription() != null && !product.getDescription().isEmpty()) {
                            detailList.add(new String[]{getString(R.string.product_detail_deskripsi), product.getDescription()});
                        }
                        if (product.getComposition() != null && !product.getComposition().isEmpty()) {
                            detailList.add(new String[]{getString(R.string.product_detail_komposisi), product.getComposition()});
                        }
                        if (product.getIndication() != null && !product.getIndication().isEmpty()) {
                            detailList.add(new String[]{getString(R.string.product_detail_indikasi), product.getIndication()});
                        }
                        if (product.getDosage() != null && !product.getDosage().isEmpty()) {
                            detailList.add(new String[]{getString(R.string.product_detail_dosis), product.getDosage()});
                        }
                        if (product.getServe() != null && !product.getServe().isEmpty()) {
                            detailList.add(new String[]{getString(R.string.product_detail_serve), product.getServe()});
                        }
                        if (product.getStorage() != null && !product.getStorage().isEmpty()) {
                            detailList.add(new String[]{getString(R.string.product_detail_storage), product.getStorage()});
                        }
                        if (product.getAttention() != null && !product.getAttention().isEmpty()) {
                            detailList.add(new String[]{getString(R.string.product_detail_attention), product.getAttention()});
                        }
                        if (product.getSideEffect() != null && !product.getSideEffect().isEmpty()) {
                            detailList.add(new String[]{getString(R.string.product_detail_efek_samping), product.getSideEffect()});
                        }
                        if (product.getKemasan() != null && !product.getKemasan().isEmpty()) {
                            detailList.add(new String[]{getString(R.string.product_detail_kemasan), product.getKemasan()});
                        }
                        if (product.getFactory() != null && !product.getFactory().isEmpty()) {
                            detailList.add(new String[]{getString(R.string.product_detail_factory), product.getFactory()});
                        }

                        detailRecycler.setAdapter(new ProductDetailRecyclerAdapter(this, detailList));

                        // The pharmacist line is hidden first and shown again only when the
                        // response carries a valid apoteker_peninjau_text string.
                        LayoutUtils.getInstance().setVisibility(textViewApotekerKonten, false);
                        // Becomes true only when a question object exists. Otherwise the empty Q&A
                        // state below is shown.
                        boolean showTanyaJawab = false;
                        if (DataUtils.getInstance().isValidString(response.body(), "apoteker_peninjau_text")) {
                            LayoutUtils.getInstance().setText(textViewApotekerKonten, response.body().get("apoteker_peninjau_text").getAsString());
                            LayoutUtils.getInstance().setVisibility(textViewApotekerKonten, true);
                        }

                        if (DataUtils.getInstance().isValid(response.body(), "tanyajawab")) {
                            JsonObject tanyajawab = response.body().get("tanyajawab").getAsJsonObject();

                            if (DataUtils.getInstance().isValid(tanyajawab, "pertanyaan")) {
                                JsonObject pertanyaan = tanyajawab.get("pertanyaan").getAsJsonObject();
                                // Builds the header as the user name in bold, followed by a grey "
                                // - " and the date formatted with the given pattern.
                                SpannableStringBuilder spannableString = new StringStyleBuilder()
                                        .addBold(pertanyaan.get("user").getAsString())
                                        .addColored(" - " + AppUtils.getInstance().displayDate(pertanyaan.get("date").getAsString(), "d MMM yyy  HH:mm"), ContextCompat.getColor(this, R.color.colorPrimaryGrayDarkened))
                                        .get();

                                LayoutUtils.getInstance().setText(textViewTanyaJawabPertanyaanUser, spannableString);
                                LayoutUtils.getInstance().setVisibility(textViewTanyaJawabPertanyaanUser, true);

                                LayoutUtils.getInstance().setHtmlText(textViewTanyaJawabPertanyaanText, pertanyaan.get("text").getAsString());
                                LayoutUtils.getInstance().setVisibility(textViewTanyaJawabPertanyaanText, true);

                                // The answer is optional. Its views are written only when a
                                // "jawaban" object is present.
                                if (DataUtils.getInstance().isValid(tanyajawab, "jawaban")) {
                                    JsonObject jawaban = tanyajawab.get("jawaban").getAsJsonObject();
                                    spannableString = new StringStyleBuilder()
                                            .addBold(jawaban.get("user").getAsString())
                                            .addColored(" - " + AppUtils.getInstance().displayDate(jawaban.get("date").getAsString(), "d MMM yyy  HH:mm"), ContextCompat.getColor(this, R.color.colorPrimaryGrayDarkened))
                                            .get();

                                    LayoutUtils.getInstance().setText(textViewTanyaJawabJawabanUser, spannableString);
                                    LayoutUtils.getInstance().setVisibility(textViewTanyaJawabJawabanUser, true);

                                    LayoutUtils.getInstance().setHtmlText(textViewTanyaJawabJawabanText, jawaban.get("text").getAsString());
                                    LayoutUtils.getInstance().setVisibility(textViewTanyaJawabJawabanText, true);
                                }

                                String buttonTanyaJawabText = getString(R.string.lihat_selengkapnya);
                                // A valid counter is appended to the button text, e.g.
                                // "<lihat_selengkapnya> (12)".
                                if (DataUtils.getInstance().isValidString(tanyajawab, "counter")) {
                                    buttonTanyaJawabText += " (" + tanyajawab.get("counter").getAsString() + ")";
                                }
                                LayoutUtils.getInstance().setText(buttonTanyaJawab, buttonTanyaJawabText);
                                buttonTanyaJawab.setOnClickListener(new View.OnClickListener() {
                                    @Override
                                    public void onClick(View view) {
                                        Intent intent = new Intent(act(), TanyaJawabActivity.class);
                                        intent.putExtra("EXTRA_PRODUCT_ID", productId);
                                        intent.putExtra("EXTRA_PRODUCT_NAME", product.getName());
                                        intent.putExtra("EXTRA_PRODUCT_PRICE", productPrice);
                                        intent.putExtra("EXTRA_PRODUCT_IMAGE_URL", productImageUrl);
                                        startActivity(intent);
                                    }
                                });

                                LayoutUtils.getInstance().setVisibility(layoutTanyaJawabList, true);
                                LayoutUtils.getInstance().setVisibility(layoutTanyaJawabEmpty, false);
                                showTanyaJawab = true;
                            }
                        }

                        // Empty state: the button asks a new question. Without a login it opens
                        // the login screen with FROM_LOGIN_TO_PERTANYAAN, which onActivityResult
                        // turns into toTanyaJawabAdd.
                        if (!showTanyaJawab) {
                            LayoutUtils.getInstance().setText(textViewTanyaJawabEmpty, getString(R.string.tanya_jawab_empty_description, productName));
                            LayoutUtils.getInstance().setText(buttonTanyaJawab, getString(R.string.tanya_produk));
                            buttonTanyaJawab.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View view) {
                                    // cek dlu. kalau sudah login, langsung ke TanyaJawabAdd. kalau belum, login dulu
                                    if (getDbHelper().getLoggedinAccount() != null) {
                                        toTanyaJawabAdd();
                                    } else {
                                        Intent intent = new Intent(act(), LoginActivity.class);
                                        intent.putExtra("INDICATOR_RETURN_ON_SUCCESS", true);
                                        startActivityForResult(intent, FROM_LOGIN_TO_PERTANYAAN);
                                    }
                                }
                            });

                            LayoutUtils.getInstance().setVisibility(layoutTanyaJawabEmpty, true);
                            LayoutUtils.getInstance().setVisibility(layoutTanyaJawabList, false);
                        }

                        boolean showRating = false;
                        // A product type id of "3" hides the whole rating section and skips both
                        // of the rating branches below.
                        boolean hideRating = product.getProductTypeId().equals("3");

                        if (hideRating) {
                            LayoutUtils.getInstance().setVisibility(ratingAllLayout, false);
                        } else {
                            LayoutUtils.getInstance().setVisibility(ratingAllLayout, true);
                        }

                        // Reads the "rating" and "total" fields and the "lastdata" object. From
                        // lastdata it reads user_name, date, verification, judul, deskripsi, rate,
                        // id and helpfull. A JSON null in judul or deskripsi leaves that view as
                        // it was.
                        if (DataUtils.getInstance().isValid(response.body(), "productrating") && !hideRating) {
                            showRating = true;
                            JsonObject productrating = response.body().get("productrating").getAsJsonObject();
                            JsonObject productratingData = productrating.get("lastdata").getAsJsonObject();

                            LayoutUtils.getInstance().setText(ratingValue, productrating.get("rating").getAsString());
                            LayoutUtils.getInstance().setText(ratingUserName, productratingData.get("user_name").getAsString());
                            LayoutUtils.getInstance().setHtmlText(ratingUserDate, AppUtils.getInstance().displayDate(productratingData.get("date").getAsString(), "d MMM yyyy  HH:mm"));
                            // A verification value above zero shows the verified label.
                            if (productratingData.get("verification").getAsInt() > 0) {
                                LayoutUtils.getInstance().setVisibility(ratingUserVerification, true);
                            } else {
                                LayoutUtils.getInstance().setVisibility(ratingUserVerification, false);
                            }
                            if (!productratingData.get("judul").isJsonNull()) {
                                LayoutUtils.getInstance().setText(ratingUserTitle, productratingData.get("judul").getAsString());
                            }
                            if (!productratingData.get("deskripsi").isJsonNull()) {
                                LayoutUtils.getInstance().setText(ratingUserDescription, productratingData.get("deskripsi").getAsString());
                            }
                            ratingBar.setRating(productratingData.get("rate").getAsFloat());
                            // E.g. a total of 8 gives "Lihat Semua Ulasan (8)". The list screen
                            // returns with FROM_SOMEWHERE_NEED_RELOAD, which reloads this screen.
                            String ratingButtonText = "Lihat Semua Ulasan (" + productrating.get("total").getAsString() + ")";
                            LayoutUtils.getInstance().setText(ratingButton, ratingButtonText);
                            ratingButton.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View view) {
                                    Intent intent = new Intent(act(), ProductRatingActivity.class);
                                    intent.putExtra("EXTRA_PRODUCT_ID", productId);
                                    intent.putExtra("EXTRA_PRODUCT_NAME", productName);
                                    startActivityForResult(intent, FROM_SOMEWHERE_NEED_RELOAD);
                                }
                            });
                            // Stored for the like call that the listener below triggers.
                            ratingId = productratingData.get("id").getAsInt();
                            ratingLikeButton.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View view) {
                                    initApiCall(INDICATOR_CALL_LIKE_RATING);
                                }
                            });
                            // A helpful count above zero shows it in the text, e.g. 3 gives
                            // "Ulasan ini berguna bagi 3 orang". A null or zero count shows the
                            // default like text.
                            if (!productratingData.get("helpfull").isJsonNull() && productratingData.get("helpfull").getAsInt() > 0) {
                                LayoutUtils.getInstance().setText(ratingLikeButton, "Ulasan ini berguna bagi " + productratingData.get("helpfull").getAsString() + " orang");
                            } else {
                                LayoutUtils.getInstance().setText(ratingLikeButton, getString(R.string.product_rating_like_text));
                            }

                            LayoutUtils.getInstance().setVisibility(ratingLayout, true);
                            LayoutUtils.getInstance().setVisibility(ratingLayoutEmpty, false);
                            LayoutUtils.getInstance().setVisibility(ratingImage, true);
                            LayoutUtils.getInstance().setVisibility(ratingValue, true);
                        }
                        
                        // No rating data and not hidden: the empty state is shown. The button
                        // opens the rating form, or the login screen with
                        // FROM_LOGIN_TO_ADD_RATING, whose result opens the form.
                        if (!showRating) {
                            if (!hideRating) {
                                LayoutUtils.getInstance().setVisibility(ratingLayout, false);
                                LayoutUtils.getInstance().setVisibility(ratingLayoutEmpty, true);
                                LayoutUtils.getInstance().setVisibility(ratingImage, false);
                                LayoutUtils.getInstance().setVisibility(ratingValue, false);

                                LayoutUtils.getInstance().setText(ratingButton, getString(R.string.product_rating_default_button_text));
                                LayoutUtils.getInstance().setText(ratingLikeButton, getString(R.string.product_rating_like_text));

                                // The "[product]" placeholder in the resource string is replaced
                                // by the product name.
                                LayoutUtils.getInstance().setText(ratingEmptyText, act().getString(R.string.product_rating_empty_text).replace("[product]", productName));
                                ratingButton.setOnClickListener(new View.OnClickListener() {
                                    @Override
                                    public void onClick(View view) {
                                        // cek dlu. kalau sudah login, langsung ke ProductRatingAdd. kalau belum, login dulu
                                        if (getDbHelper().getLoggedinAccount() != null) {
                                            Intent intent = new Intent(act(), ProductRatingAddActivity.class);
                                            intent.putExtra("EXTRA_PRODUCT_ID", productId);
                                            intent.putExtra("EXTRA_PRODUCT_NAME", productName);
                                            startActivityForResult(intent, FROM_SOMEWHERE_NEED_RELOAD);
                                        } else {
                                            Intent intent = new Intent(act(), LoginActivity.class);
                                            intent.putExtra("INDICATOR_RETURN_ON_SUCCESS", true);
                                            startActivityForResult(intent, FROM_LOGIN_TO_ADD_RATING);
                                        }
                                    }
                                });
                            }
                        }

                        // Related products come with the detail response itself, while the recent
                        // list has its own request.
                        List<Product> related = product.getRelated().getData();
                        if (related.size() > 0) {
                            relatedRecyclerTitle.setVisibility(View.VISIBLE);
                            relatedRecycler.setVisibility(View.VISIBLE);
                            relatedRecycler.setAdapter(new ProductDetailRelatedRecyclerAdapter(this, related));
                        } else {
                            relatedRecyclerTitle.setVisibility(View.GONE);
                            relatedRecycler.setVisibility(View.GONE);
                        }

                        // The step is read once per load. Plus adds it and ignores any result
                        // above the maximum: with a step of 2, a maximum of 10 and a field at 9,
                        // the result 11 is refused. Minus refuses a result below 0. An empty field
                        // counts as 0.
                        final Integer qtyStep = product.getMultiplyQty();
                        numberPickerPlus.setOnTouchListener(new RepeatListener(400, 100, new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                Integer x = numberPickerText.getText().length() == 0 ? 0 : Integer.parseInt(numberPickerText.getText().toString());
                                x = x + qtyStep;
                                if (x <= product.getMaxQty()) {
                                    // Attaching the watcher below makes this setText save the new
                                    // quantity to the cart. updateCartTotal then writes the stored
                                    // quantity back to the field.
                                    numberPickerText.setText(String.valueOf(x));
                                    updateCartTotal();
                                }
                            }
                        }));

                        numberPickerMinus.setOnTouchListener(new RepeatListener(400, 100, new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                Integer x = numberPickerText.getText().length() == 0 ? 0 : Integer.parseInt(numberPickerText.getText().toString());
                                x = x - qtyStep;
                                if (x >= 0) {
                                    numberPickerText.setText(String.valueOf(x));
                                    updateCartTotal();
                                }
                            }
                        }));

                        final ProductDetailActivity thisActivity = this;
                        numberPickerTextWatcher = new TextWatcher() {
                            @Override
                            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                            }

                            @Override
                            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                            }

                            @Override
                            public void afterTextChanged(Editable editable) {
                                // Runs only for edits made by the user or by the plus/minus
                                // buttons. updateCartTotal sets the flag and detaches this watcher
                                // while it writes the stored cart quantity back into the field, so
                                // that value is not saved to the cart a second time. The rounded
                                // quantity is saved to the cart and the total is refreshed; the
                                // text in the field is not rewritten here.
                                if (!quantityChangedProgrammatically) {
                                    Double x = 0.0;
                                    if (editable != null && !editable.toString().isEmpty()) {
                                        x = Double.parseDouble(editable.toString());
                                    }
                                    // The typed value is clamped first: with a maximum of 10,
                                    // typing 25 becomes 10.
                                    if (x > product.getMaxQty()) {
                                        x = Double.parseDouble(product.getMaxQty().toString());
                                    } else if (x < 0) {
                                        x = 0.0;
                                    }
                                    // round up to a multiple of the quantity step, staying within the maximum
                                    if (x > 0) {
                                        // With a step of 3, typing 4 gives ceil(4/3)*3 = 6. With a
                                        // maximum of 7, typing 7 gives 9, which is over the limit
                                        // and drops by one step to 6.
                                        x = Math.ceil(x / product.getMultiplyQty()) * product.getMultiplyQty();
                                        if (x > product.getMaxQty()) {
                                            x = x - product.getMultiplyQty();
                                        }
                                    } else if (x <= 0) {
                                        x = 0.0;
                                    }
                                    // E.g. a price of 5000 and a quantity of 6 give a subtotal of
                                    // 30000. A quantity of 0 is passed to setCart as well.
                                    Double subTotal = (product.getPrice() * x);
                                    Cart cart = new Cart(product.getID().toString(), product.getImage(), product.getName(), product.getPrice(), product.getMaxQty(), product.getMultiplyQty(), product.getResep(), x, subTotal, product.getSatuan(), product.getPacket());
                                    AppUtils.getInstance().setCart(thisActivity, cart);
                                    // false keeps the text the user is typing unchanged; only the
                                    // total and the badge refresh.
                                    thisActivity.updateCartTotal(false);
                                }
                            }
                        };
                        numberPickerText.addTextChangedListener(numberPickerTextWatcher);

                        // Out of stock: the picker is hidden, and the price container is placed
                        // left of the request view or the out-of-stock view, whichever is shown.
                        // In stock: the picker shows and the out-of-stock view hides.
                        if (product.isOutOfStock()) {
                            numberPickerLayout.setVisibility(View.GONE);

                            // The cast requires priceContainer to sit inside a RelativeLayout,
                            // because the LEFT_OF rules depend on it.
                            RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) priceContainer.getLayoutParams();

                            if (product.getRequest()) {
                                requestLayout.setVisibility(View.VISIBLE);
                                params.addRule(RelativeLayout.LEFT_OF, R.id.product_detail_activity_request);
                            } else {
                                outStockLayout.setVisibility(View.VISIBLE);
                                params.addRule(RelativeLayout.LEFT_OF, R.id.product_detail_activity_outstock);
                            }

                            priceContainer.setLayoutParams(params);

                        } else {
                            numberPickerLayout.setVisibility(View.VISIBLE);
                            outStockLayout.setVisibility(View.GONE);
                        }

                        // The message is shown when it is present and non-empty. <br>, <br/> and
                        // <br /> become newlines, so "A<br/>B" shows on two lines. Other tags stay
                        // as literal text.
                        if (response.body().has("detail_message")
                                && response.body().get("detail_message").getAsString() != null
                                && !response.body().get("detail_message").getAsString().isEmpty()
                                && detailMessage != null
                                && detailMessageLayout != null
                        ) {
                            String notificationMessage = response.body().get("detail_message").getAsString();

                            notificationMessage = notificationMessage.replaceAll("<br\\s*/?>", "\n");
                            detailMessage.setText(notificationMessage);
                            LayoutUtils.getInstance().setVisibility(detailMessageLayout, true);
                        } else {
                            LayoutUtils.getInstance().setVisibility(detailMessageLayout, false);
                        }

                        // Without an info_sehat key this section is left as it was. An empty list
                        // hides the section title.
                        if (response.body().has("info_sehat")) {
                            List<InfoSehat.Item> infoSehatItems =
                                    AppUtils.getInstance().gsonFormatter().fromJson(
                                            response.body().get("info_sehat"),
                                            new TypeToken<List<InfoSehat.Item>>() {}.getType()
                                    );

                            InfoSehat.Adapter infoSehatAdapter = new InfoSehat.Adapter(
                                    this, infoSehatItems
                            );
                            infoSehatAdapter.setTag("home");

                            infoSehatRecycler.setLayoutManager(new LinearLayoutManager(this, LinearLayoutManager.HORIZONTAL, false));
                            infoSehatRecycler.setHasFixedSize(false);
                            infoSehatRecycler.setNestedScrollingEnabled(true);
                            infoSehatRecycler.setAdapter(infoSehatAdapter);

                            if (infoSehatItems.size() <= 0) {
                                LayoutUtils.getInstance().setVisibility(infoSehatTitle, false);
                            }
                        }

                        // Lower-cases the name and turns every non-word character into a hyphen,
                        // e.g. "Obat Batuk 60ml" becomes "obat-batuk-60ml". The share slug above
                        // only replaces spaces and slashes.
                        String productNameFormatted = product.getName().toLowerCase().replaceAll("[^\\w]", "-");
                        if (!product.isOutOfStock()) {
                            // The MoEHelper page event is sent only for in-stock products.
                            PayloadBuilder m1 = new PayloadBuilder();
                            m1.putAttrString("Nama Produk", product.getName());
                            m1.putAttrString("Jenis Obat", product.getJenisObat());
                            m1.putAttrString("URL Produk", "https://www.drugstore.example/product/" + product.getID() + "/" + productNameFormatted);
                            MoEHelper.getInstance(this).trackEvent("Halaman Produk", m1.build());
                        }

                        // Firebase receives the product page event on every successful load,
                        // including reloads.
                        Bundle bundle = new Bundle();
                        bundle.putString("nama_produk", product.getName());
                        bundle.putString("jenis_obat", product.getJenisObat());
                        bundle.putString("url_produk", "https://www.drugstore.example/product/" + product.getID() + "/" + productNameFormatted);
                        mFirebaseAnalytics.logEvent("halaman_produk", bundle);

                        // The same three values go to the Facebook app events logger under English
                        // keys.
                        Bundle firebaseBundle = new Bundle();
                        firebaseBundle.putString("product_name", product.getName());
                        firebaseBundle.putString("product_type", product.getJenisObat());
                        firebaseBundle.putString("product_url", "https://www.drugstore.example/product/" + product.getID() + "/" + productNameFormatted);
                        AppEventsLogger.newLogger(this).logEvent("product_view", firebaseBundle);

                        // The main layout appears only once every step above has succeeded. An
                        // exception earlier leaves the default layout showing.
                        defaultLayout.setVisibility(View.GONE);
                        reloadLayout.setVisibility(View.GONE);
                        mainLayout.setVisibility(View.VISIBLE);

                        // Now that product is set, this fills the picker with the cart quantity;
                        // earlier calls skipped the picker while product was null.
                        updateCartTotal();

                        // Starts the second link of the chain. Its success in turn starts the
                        // images call.
                        initApiCall(INDICATOR_CALL_RECENT);
                    }
                } else if (callId == INDICATOR_CALL_RECENT) {
                    // The recent response's "data" array uses the same Product shape and the same
                    // adapter as the related list.
                    List<Product> related = AppUtils.getInstance().gsonFormatter().fromJson(
                            response.body().get("data"),
                            new TypeToken<List<Product>>() {}.getType());
                    if (related.size() > 0) {
                        recentRecyclerTitle.setVisibility(View.VISIBLE);
                        recentRecycler.setVisibility(View.VISIBLE);
                        recentRecycler.setAdapter(new ProductDetailRelatedRecyclerAdapter(this, related));
                    } else {
                        recentRecyclerTitle.setVisibility(View.GONE);
                        recentRecycler.setVisibility(View.GONE);
                    }
                    // Runs whether or not any recent products came back.
                    initApiCall(INDICATOR_CALL_GET_PRODUCT_IMAGES);
                } else if (callId == WishlistHelper.INDICATOR_CALL_GET_WISHLIST || callId == WishlistHelper.INDICATOR_CALL_POST_WISHLIST) {
                    wishlistHelper.doOnApiCallSuccess(callId, response);
                } else if (callId == INDICATOR_CALL_LIKE_RATING) {
                    // Shows the updated helpful count returned by the like call.
                    LayoutUtils.getInstance().setText(ratingLikeButton, "Ulasan ini berguna bagi " + response.body().get("helpfull").getAsString() + " orang");
                } else if (callId == INDICATOR_CALL_GET_PRODUCT_IMAGES) {

                    // Without a main image URL the slider stays empty and the single image view
                    // keeps the placeholder.
                    if (productImageUrl != null) {

                        // The static image gives way to the slider. Clearing the list keeps
                        // reloads from repeating slides.
                        imageView.setVisibility(View.GONE);
                        productImageList.clear();

                        // The main image is always the first slide. Its large version is used only
                        // when one exists and the main image is not the placeholder.
                        if (productImageUrl.contains("noimage.png") || product.getImageUrlLarge() == null || product.getImageUrlLarge().isEmpty() || product.getImageUrlLarge().equals("null")) {
                            productImageList.add(new ProductImage("default", productImageUrl, productImageUrl));
                        }else{
                            productImageList.add(new ProductImage("default", productImageUrl, product.getImageUrlLarge()));
                        }

                        // Extra images from the "images" array are appended after the main slide,
                        // each with its position, URL and large URL.
                        List<ProductImage> productImagesAPI = AppUtils.getInstance().gsonFormatter().fromJson(
                                response.body().get("images"),
                                new TypeToken<List<ProductImage>>() {}.getType());

                        for (int i = 0; i < productImagesAPI.size(); i++) {
                            productImageList.add(new ProductImage(productImagesAPI.get(i).getPosition(), productImagesAPI.get(i).getUrl(), productImagesAPI.get(i).getUrlLarge()));
                        }
                        sliderAdapter.notifyDataSetChanged();
                    }

                } else {
                    super.doOnApiCallSuccess(callId, response);
                }
            }
        } catch (Exception e) {
            // Shown for any exception thrown by the handlers above, such as a missing JSON key.
            MessageHelper messageHelper = new MessageHelper(this)
                    .setMessage(getString(R.string.product_detail_error));

            messageHelper.show();

            DebugUtils.getInstance().v("ProductDetail exception: " + e.getMessage());
        }

    }

    /**
     * Opens the question form of type PERTANYAAN. It is reached from the logged-in Q&A button or
     * after a successful login, and its result reloads this screen.
     */
    private void toTanyaJawabAdd() {
        Intent intent = new Intent(this, TanyaJawabAddActivity.class);
        intent.putExtra("EXTRA_TYPE", "PERTANYAAN");
        intent.putExtra("EXTRA_ID", productId);
        intent.putExtra("EXTRA_PRODUCT_NAME", productName);
        intent.putExtra("EXTRA_PRODUCT_PRICE", productPrice);
        intent.putExtra("EXTRA_PRODUCT_IMAGE_URL", productImageUrl);
        startActivityForResult(intent, FROM_SOMEWHERE_NEED_RELOAD);
    }

    public void updateCartTotal() {
        // The default path also rewrites the picker from the stored cart quantity.
        updateCartTotal(true);
    }

    /** showQuantity false: the field keeps what the user typed, only the total and the badge refresh. */
    void updateCartTotal(boolean showQuantity) {
        try {
            // The picker is rewritten only after a product is loaded. The watcher is removed and
            // the flag is set so this write is not saved to the cart again, and the cursor moves
            // to the end of the text.
            if (product != null && showQuantity) {
                quantityChangedProgrammatically = true;
                numberPickerText.removeTextChangedListener(numberPickerTextWatcher);
                numberPickerText.setText(AppUtils.getInstance().standardNumberFormat(getDbHelper().getProductQuantityInCart(product.getID().toString())));
                numberPickerText.setSelection(numberPickerText.length());
                numberPickerText.addTextChangedListener(numberPickerTextWatcher);
                quantityChangedProgrammatically = false;
            }

            // The total covers every cart entry, not just this product: subtotals of 30000 and
            // 12500 show 42500 formatted, and an empty cart shows 0.
            List<Cart> cartList = getDbHelper().getCart();
            double totalPrice = 0;
            for (Cart cart : cartList) {
                totalPrice = totalPrice + cart.getSubtotal();
            }
            totalText.setText(AppUtils.getInstance().currencyFormat(totalPrice));

            setBadgeCount(this, menuItemCart);
        } catch (StackOverflowError e) {
            // ignored
        }
    }
    /**
     * Refills tagList with one Tag per piece, in order and without trimming. "a, b" gives "a" and
     * " b", and "a,,b" keeps an empty middle tag, because split drops only trailing empty strings.
     */
    private void setTags(String[] tags) {
        //menghapus isi dari array
        tagList.clear();
        for (int i = 0; i <= tags.length - 1; i++) {
            //set data baru dari array
            Tag Tag = new Tag(tags[i]);
            tagList.add(Tag);
        }
        tagAdapter.notifyDataSetChanged();
    }
}
