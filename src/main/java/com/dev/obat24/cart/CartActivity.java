/*
 * Shows the cart rows stored in the local database, checks them against the server and leads the
 * user to checkout. onCreate caps each quantity at its stored maximum and logs a cart summary to
 * analytics when it has changed. It then starts the validation call, or switches to the empty
 * layout, which loads promo products. The validation success handler stores the minimum payment
 * and cashback, writes changed limits and prices back, removes out-of-stock rows, shows one
 * combined message and then loads the linked products. Checkout runs through inputFieldAction,
 * which first flushes swiped rows, then handles rows that need a prescription and the minimum
 * payment before opening the next screen. The swipe buttons, the in-layout remove dialog and the
 * wishlist success handler share the adapter position in cartToBeRemoved.
 */
package com.dev.obat24.cart;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.support.v7.widget.helper.ItemTouchHelper;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.dev.obat24.R;
import com.dev.obat24.api.ApiSupportedActivity;
import com.dev.obat24.home.MenuActivity;
import com.dev.obat24.product.detail.ProductDetailRelatedRecyclerAdapter;
import com.dev.obat24.product.objects.Product;
import com.dev.obat24.product.search.ProductSearchActivity;
import com.dev.obat24.tools.AppUtils;
import com.dev.obat24.tools.CanvasRecyclerView;
import com.dev.obat24.tools.DebugUtils;
import com.dev.obat24.tools.LayoutUtils;
import com.dev.obat24.tools.PermissionUtil;
import com.dev.obat24.tools.ResepHelper;
import com.dev.obat24.transaction.checkout.CheckoutInitActivity;
import com.dev.obat24.transaction.checkout.address.CheckoutAddressActivity;
import com.dev.obat24.wishlist.WishlistHelper;
import com.facebook.appevents.AppEventsLogger;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.reflect.TypeToken;
import com.moe.pushlibrary.MoEHelper;
import com.moe.pushlibrary.PayloadBuilder;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

import retrofit2.Call;
import retrofit2.Response;

import uk.co.chrisjenx.calligraphy.CalligraphyContextWrapper;

public class CartActivity extends ApiSupportedActivity implements PermissionUtil.PermissionCallbacks {
    /**
     * Indicators tell getCall, doOnApiCallSuccess and doOnApiCallFail which request is meant.
     * getCall compares them in order, so a value that matched an earlier branch would be routed
     * there instead.
     */
    private static final int INDICATOR_CALL_GET_MINIMUM_PAYMENT = 2;

    /**
     * Preference keys. FIRST_RUN_CART gates the one-time tutorial in onResume. LIST_PRODUK_TEMP
     * holds the last cart summary sent to analytics, so an unchanged cart is not logged again.
     */
    private final String FIRST_RUN_CART = "com.dev.obat24.FIRST_RUN_CART";
    private final String LIST_PRODUK_TEMP = "com.dev.obat24.LIST_PRODUK_TEMP";

    public ItemTouchHelper itemTouchHelper;
    /**
     * Built once in onCreate and handed to every CartRecyclerAdapter created later, so each
     * rebuilt adapter keeps the same swipe buttons.
     */
    public NewSwipeHelper swipeHelper;

    View layoutCartMain;
    View layoutCartEmpty;
    CanvasRecyclerView recycler;
    CartRecyclerAdapter adapter;
    public TextView totalText, totalCashback;
    LinearLayout layoutCashback;
    SharedPreferences sharedPreferences = null;

    View layoutAlertDialogRemove;
    View layoutAlertDialogRemoveBackdrop;
    View buttonAlertDialogPrimary;
    View buttonAlertDialogSecondary;

    CartResepBottomSheet cartResepBottomSheet;

    /**
     * Becomes true only at the end of the validation success handler. doInitCheckout restarts the
     * activity while it is still false.
     */
    boolean getMinimumPaymentSuccess = false;
    /**
     * cashbackValues holds the server's cashback percentage and cashbackValue the amount derived
     * from it. For example, a total of 150000 with a value of 2 gives 150000 * 2 / 100 = 3000.
     */
    double cashbackValue = 0, totalCart = 0, cashbackValues = 0;
    /**
     * Refilled in inputFieldAction with the rows whose getResep() is true, then handed to the
     * bottom sheet and read by removeProductWithResep.
     */
    List<Cart> cartsNeedResep = new ArrayList<>();

    private FirebaseAnalytics mFirebaseAnalytics;
    private static final int INDICATOR_INTENT_CHECKOUT_INIT = 3;

    private static final int INDICATOR_CALL_GET_PROMO = 4;
    private static final int INDICATOR_CALL_GET_DATA_LINK_SELLING = 5;

    RecyclerView recyclerPromo;

    /**
     * Adapter position of the row a swipe button or the remove dialog acted on. The
     * save-to-wishlist path reads it later, when the wishlist POST succeeds. A backdrop tap or
     * removeItem sets it back to null.
     */
    Integer cartToBeRemoved = null;

    ResepHelper resepHelper;
    WishlistHelper wishlistHelper;

    LinearLayout layoutLinkSelling;
    RecyclerView recyclerLinkSelling;
    LinkSellingRecyclerAdapter linkSellingAdapter;
    /**
     * The same list object is given to linkSellingAdapter, so the success handler clears and
     * refills it in place rather than replacing it.
     */
    List<Product> linkSellingProducts = new ArrayList<>();

    @Override
    public String getTag() {
        return "CartActivity";
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.cart_activity);
        DebugUtils.getInstance().v("onCreate: CartActivity");
        this.mFirebaseAnalytics = FirebaseAnalytics.getInstance(this);
        // Preferences named after the package hold the first-run flag, the last logged summary and
        // the "MESSAGE_PROMO" text.
        sharedPreferences = this.getSharedPreferences(getPackageName(), Context.MODE_PRIVATE);
        Toolbar toolbar = (Toolbar) findViewById(R.id.cart_activity_toolbar);

        layoutCartMain = findViewById(R.id.cart_activity_layout_main);
        layoutCartEmpty = findViewById(R.id.cart_activity_layout_empty);
        recycler = (CanvasRecyclerView) findViewById(R.id.cart_activity_recycler);
        recyclerPromo = findViewById(R.id.cart_activity_recycler_promo);
        totalText = (TextView) findViewById(R.id.cart_activity_total_text);
        totalCashback = (TextView) findViewById(R.id.cart_activity_total_cashback);
        layoutCashback = (LinearLayout) findViewById(R.id.cashback_value_layout);

        layoutAlertDialogRemove = findViewById(R.id.layoutAlertDialogRemove);
        buttonAlertDialogPrimary = findViewById(R.id.buttonAlertDialogPrimary);
        buttonAlertDialogSecondary = findViewById(R.id.buttonAlertDialogSecondary);
        layoutAlertDialogRemoveBackdrop = findViewById(R.id.layoutAlertDialogRemoveBackdrop);

        layoutLinkSelling = findViewById(R.id.cart_activity_linkselling_layout);
        recyclerLinkSelling = findViewById(R.id.cart_activity_linkselling_recycler);
        // The linked-products row starts empty and is filled only after the validation call
        // succeeds.
        linkSellingAdapter = new LinkSellingRecyclerAdapter(act(), linkSellingProducts);
        recyclerLinkSelling.setLayoutManager(new LinearLayoutManager(act(), LinearLayoutManager.HORIZONTAL, false));
        recyclerLinkSelling.setHasFixedSize(false);
        recyclerLinkSelling.setNestedScrollingEnabled(true);
        recyclerLinkSelling.setAdapter(linkSellingAdapter);

        initToolbar(toolbar, getString(R.string.cart_title));

        // One pass caps each quantity at getProductMaxQty, adds up the subtotals and builds a
        // summary. For example, quantities 2.0 and 1.0 with "%.0f" give "2 A, 1 B". A quantity of
        // 5 with a maximum of 3 is written back as 3.
        List<Cart> cart = getDbHelper().getCart();
        Double subtotal = 0.0;
        String product = "";

        for (Cart n : cart) {
            if (n.getQuantity() > n.getProductMaxQty()) {
                n.setQuantity(n.getProductMaxQty());
            }
            subtotal += n.getSubtotal();
            product = product.equals("") ? String.format("%.0f", n.getQuantity()) + " " + n.getProductName() : product + ", " + String.format("%.0f", n.getQuantity()) + " " + n.getProductName();
        }

        // Writes the capped quantities to the database, so the validation request and the adapter
        // built below read the corrected rows.
        getDbHelper().updateCartQuantity(cart);

        if (cart.size() > 0) {
            // A non-empty cart is validated before anything else. The success handler reads the
            // "minimum" field passed here, along with the cashback fields.
            setProgressDialog(INDICATOR_CALL_GET_MINIMUM_PAYMENT, getString(R.string.cart_loading_text_minimum_payment));
            setCallRequiredField(INDICATOR_CALL_GET_MINIMUM_PAYMENT, "minimum");
            initApiCall(INDICATOR_CALL_GET_MINIMUM_PAYMENT);

            // Events go to MoEHelper, Firebase Analytics and AppEventsLogger only when the summary
            // differs from the stored one. Reopening the same cart therefore logs nothing.
            if (!sharedPreferences.getString(LIST_PRODUK_TEMP, "").equals(product)) {
                PayloadBuilder properties = new PayloadBuilder();
                properties.putAttrString("List Produk", product);
                properties.putAttrDouble("Subtotal", subtotal);
                MoEHelper.getInstance(this).trackEvent("Tambah Troli", properties.build());

                Bundle data = new Bundle();
                data.putString("list_produk", product);
                data.putDouble("subtotal", subtotal);
                mFirebaseAnalytics.logEvent("tambah_troli", data);

                Bundle params = new Bundle();
                params.putString("product_list", product);
                params.putDouble("subtotal", subtotal);
                AppEventsLogger.newLogger(this).logEvent("add_to_cart", params);

                // Saving the summary after logging makes the comparison above skip the next
                // identical cart.
                SharedPreferences.Editor editor = sharedPreferences.edit();
                editor.putString(LIST_PRODUK_TEMP, product);
                editor.apply();
                editor.commit();
            }
        } else {
            // An empty cart shows the empty layout. switchLayout(false) also requests promo
            // products for it.
            switchLayout(false);
        }

        resepHelper = new ResepHelper(this);
        wishlistHelper = new WishlistHelper(this);

        // The promo banner appears only when the preference holds a non-empty text. Otherwise it
        // keeps its layout visibility.
        String promoText = sharedPreferences.getString("MESSAGE_PROMO", "");
        if (!promoText.isEmpty()) {
            TextView promo = (TextView) findViewById(R.id.cart_activity_promo_text);
            promo.setVisibility(View.VISIBLE);
            promo.setText(promoText);
        }

        // Each row gets two underlay buttons, and their click listeners receive the row's adapter
        // position. The first removes the row at once, with no confirmation. The second only
        // records the position and opens the wishlist sheet.
        swipeHelper = new NewSwipeHelper(this, recycler) {
            @Override
            public void instantiateUnderlayButton(RecyclerView.ViewHolder viewHolder, List<UnderlayButton> underlayButtons) {
                try {
                    underlayButtons.add(new UnderlayButton(act(), "Hilangkan", 0, Color.parseColor("#FF3C30"), new UnderlayButtonClickListener() {
                        @Override
                        public void onClick(int pos) {
                            cartToBeRemoved = pos;
                            if (adapter != null) {
                                adapter.remove(cartToBeRemoved.intValue());
                            }
                        }
                    }));
                    underlayButtons.add(new UnderlayButton(act(), "Masukkan ke Kotak P3K", 0, Color.parseColor("#1f82a9"), new UnderlayButtonClickListener() {
                        @Override
                        public void onClick(int pos) {
                            cartToBeRemoved = pos;
                            // The row is not removed here. The
                            // WishlistHelper.INDICATOR_CALL_POST_WISHLIST branch of
                            // doOnApiCallSuccess removes it at cartToBeRemoved once the save
                            // succeeds.
                            saveCartToWishlist();
                        }
                    }));
                } catch (Exception e) {
                    // An exception while building the buttons is only printed, so a row can end up
                    // with fewer than two buttons.
                    e.printStackTrace();
                }
            }
        };

        recycler.setNestedScrollingEnabled(false);
        recycler.setLayoutManager(new LinearLayoutManager(this));
        // The adapter reads the database again after the capping above. cashbackValues is still 0
        // here, so cashbackValue starts at 0 until validation returns.
        adapter = new CartRecyclerAdapter(this, getDbHelper().getCart(), swipeHelper);
        recycler.setAdapter(adapter);
        cashbackValue = cashbackValues;
        adapter.calculateTotal(false);
    }

    @Override
    protected void attachBaseContext(Context newBase) {
        // Calligraphy wraps the base context so that its fonts apply to views this activity
        // inflates.
        super.attachBaseContext(CalligraphyContextWrapper.wrap(newBase));
    }

    @Override
    protected void onResume() {
        super.onResume();

        AppUtils.getInstance().addTrackingPage(act(), "Troli");

        List<Cart> cart = getDbHelper().getCart();

        // The adapter is rebuilt from the database on every resume, including the first, which
        // replaces the one made in onCreate. Rows changed while the activity was in the background
        // show up this way.
        adapter = new CartRecyclerAdapter(this, cart, swipeHelper);
        recycler.setAdapter(adapter);

        if (cart != null && cart.size() > 0) {
            // The flag defaults to true, so the tutorial opens on the first non-empty visit and is
            // then turned off for good.
            if (sharedPreferences.getBoolean(FIRST_RUN_CART, true)) {
                startActivity(new Intent(act(), CartTutorialActivity.class));
                SharedPreferences.Editor editor = sharedPreferences.edit();
                editor.putBoolean(FIRST_RUN_CART, false);
                editor.apply();
                editor.commit();
            }
        } else {
            // For an empty cart, both onCreate and onResume reach switchLayout(false), and each
            // call requests promo products.
            switchLayout(false);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.menu_cart, menu);

        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Only the help item is handled here. Every other item falls through to the base class.
        if (item.getItemId() == R.id.menu_search_and_help_help) {
            startActivity(new Intent(act(), CartNoteActivity.class));
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    private void setUpItemTouchHelper() {

        ItemTouchHelper.SimpleCallback simpleItemTouchCallback = new ItemTouchHelper.SimpleCallback(0, ItemTouchHelper.LEFT | ItemTouchHelper.RIGHT) {
            // we want to cache these and not allocate anything repeatedly in the onChildDraw method
            Drawable background;
            Drawable xMark;
            Drawable xMarkReversed;
            int xMarkMargin;
            boolean initiated;

            private void init() {
                background = new ColorDrawable(getResources().getColor(R.color.colorPrimaryRed));
                xMark = ContextCompat.getDrawable(act(), R.drawable.ic_delete_sweep_white_36dp);
                xMark.setColorFilter(Color.WHITE, PorterDuff.Mode.SRC_ATOP);
                xMarkReversed = ContextCompat.getDrawable(act(), R.drawable.ic_delete_sweep_reverse_white_36dp);
                xMarkReversed.setColorFilter(Color.WHITE, PorterDuff.Mode.SRC_ATOP);
                xMarkMargin = (int) getResources().getDimension(R.dimen.cart_product_icon_margin_right);
                initiated = true;
            }

            // not important, we don't want drag & drop
            @Override
            public boolean onMove(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder, RecyclerView.ViewHolder target) {
                return false;
            }

            @Override
            public int getSwipeDirs(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder) {
                int position = viewHolder.getAdapterPosition();
                CartRecyclerAdapter testAdapter = (CartRecyclerAdapter) recyclerView.getAdapter();
                if (testAdapter.isPendingRemoval(position)) {
                    return 0;
                }
                return super.getSwipeDirs(recyclerView, viewHolder);
            }

            @Override
            public void onSwiped(RecyclerView.ViewHolder viewHolder, int swipeDir) {
                int swipedPosition = viewHolder.getAdapterPosition();
                CartRecyclerAdapter adapter = (CartRecyclerAdapter) recycler.getAdapter();
                adapter.pendingRemoval(swipedPosition);
            }

            @Override
            public void onChildDraw(Canvas c, RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder, float dX, float dY, int actionState, boolean isCurrentlyActive) {
                View itemView = viewHolder.itemView;

                // not sure why, but this method get's called for viewholder that are already swiped away
                if (viewHolder.getAdapterPosition() == -1) {
                    // not interested in those
                    return;
                }

                if (!initiated) {
                    init();
                }

                // draw x mark
                int itemHeight = itemView.getBottom() - itemView.getTop();
                int intrinsicWidth = xMark.getIntrinsicWidth();
                int intrinsicWidth2 = xMark.getIntrinsicWidth();

                int xMarkTop = itemView.getTop() + (itemHeight - intrinsicWidth2) / 2;
                int xMarkBottom = xMarkTop + intrinsicWidth2;

                if (dX < 0) { // Swiping to left
                    background.setBounds(itemView.getRight() + (int) dX, itemView.getTop(), itemView.getRight(), itemView.getBottom());
                    background.draw(c);
                    xMark.setBounds(itemView.getRight() - xMarkMargin - intrinsicWidth, xMarkTop, itemView.getRight() - xMarkMargin, xMarkBottom);
                    xMark.draw(c);
                } else if (dX > 0) { // Swiping to right (reversed)
                    background.setBounds(itemView.getLeft(), itemView.getTop(), itemView.getLeft() + (int) dX, itemView.getBottom());
                    background.draw(c);
                    xMarkReversed.setBounds(itemView.getLeft() + xMarkMargin, xMarkTop, itemView.getLeft() + xMarkMargin + intrinsicWidth, xMarkBottom);
                    xMarkReversed.draw(c);
                }
                super.onChildDraw(c, recyclerView, viewHolder, dX, dY, actionState, isCurrentlyActive);
            }
        };

        ItemTouchHelper mItemTouchHelper = new ItemTouchHelper(simpleItemTouchCallback);
        mItemTouchHelper.attachToRecyclerView(recycler);
    }

    private void setUpAnimationDecoratorHelper() {

        recycler.addItemDecoration(new RecyclerView.ItemDecoration() {

            // we want to cache this and not allocate anything repeatedly in the onDraw method
            Drawable background;
            boolean initiated;

            private void init() {
                background = new ColorDrawable(getResources().getColor(R.color.colorPrimaryRed));
                initiated = true;
            }

            @Override
            public void onDraw(Canvas c, RecyclerView parent, RecyclerView.State state) {

                if (!initiated) {
                    init();
                }

                // only if animation is in progress
                if (parent.getItemAnimator().isRunning()) {

                    // some items might be animating down and some items might be animating up to close the gap left by the removed item
                    // this is not exclusive, both movement can be happening at the same time

                    // find first child with translationY > 0
                    // and last one with translationY < 0
                    // we're after a rect that is not covered in recycler-view views at this point in time
                    View lastViewComingDown = null;
                    View firstViewComingUp = null;

                    // this is fixed
                    int left = 0;
                    int right = parent.getWidth();

                    // this we need to find out
                    int top = 0;
                    int bottom = 0;

                    // find relevant translating views
                    int childCount = parent.getLayoutManager().getChildCount();
                    for (int i = 0; i < childCount; i++) {
                        View child = parent.getLayoutManager().getChildAt(i);
                        if (child.getTranslationY() < 0) {
                            // view is coming down
                            lastViewComingDown = child;
                        } else if (child.getTranslationY() > 0) {
                            // view is coming up
                            if (firstViewComingUp == null) {
                                firstViewComingUp = child;
                            }
                        }
                    }

                    if (lastViewComingDown != null && firstViewComingUp != null) {
                        // views are coming down AND going up to fill the void
                        top = lastViewComingDown.getBottom() + (int) lastViewComingDown.getTranslationY();
                        bottom = firstViewComingUp.getTop() + (int) firstViewComingUp.getTranslationY();
                    } else if (lastViewComingDown != null) {
                        // views are going down to fill the void
                        top = lastViewComingDown.getBottom() + (int) lastViewComingDown.getTranslationY();
                        bottom = lastViewComingDown.getBottom();
                    } else if (firstViewComingUp != null) {
                        // views are coming up to fill the void
                        top = firstViewComingUp.getTop();
                        bottom = firstViewComingUp.getTop() + (int) firstViewComingUp.getTranslationY();
                    }

                    background.setBounds(left, top, right, bottom);
                    background.draw(c);

                }
                super.onDraw(c, parent, state);
            }

        });
    }

    public void updateCartQuantity() {
        // Reads all cart rows and writes them back through updateCartQuantity, the same database
        // step onCreate uses after capping.
        getDbHelper().updateCartQuantity(getDbHelper().getCart());
    }

    /**
     * Shows the in-layout confirmation overlay for a row. Each listener is attached only once,
     * thanks to the hasOnClickListeners checks, and reads cartToBeRemoved at click time, so later
     * calls only update the stored position.
     */
    public void showRemoveDialog(int position) {
        cartToBeRemoved = position;
        if (!buttonAlertDialogPrimary.hasOnClickListeners()) {
            // The primary button takes the save-to-wishlist path and leaves the row in place until
            // the POST succeeds.
            buttonAlertDialogPrimary.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    saveCartToWishlist();
                    LayoutUtils.getInstance().setVisibility(layoutAlertDialogRemove, false);
                }
            });
        }
        if (!buttonAlertDialogSecondary.hasOnClickListeners()) {
            // The secondary button removes the row through the adapter and reloads the linked
            // products, because their request is built from the current cart ids.
            buttonAlertDialogSecondary.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (adapter != null) {
                        adapter.remove(cartToBeRemoved.intValue());
                        updateLinkSelling();
                    }
                    LayoutUtils.getInstance().setVisibility(layoutAlertDialogRemove, false);
                }
            });
        }

        if (!layoutAlertDialogRemoveBackdrop.hasOnClickListeners()) {
            // Tapping the backdrop cancels: it clears the position and hides the overlay.
            layoutAlertDialogRemoveBackdrop.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    cartToBeRemoved = null;
                    LayoutUtils.getInstance().setVisibility(layoutAlertDialogRemove, false);
                }
            });
        }
        LayoutUtils.getInstance().setVisibility(layoutAlertDialogRemove, true);
    }

    public void removeItem(Cart cart) {
        // Deletes the row from the database, clears the pending position and hides the overlay.
        getDbHelper().removeCart(cart);
        cartToBeRemoved = null;
        LayoutUtils.getInstance().setVisibility(layoutAlertDialogRemove, false);
    }

    public void switchLayout(Boolean full) {
        // true shows the cart list; false shows the empty view and starts the promo request.
        LayoutUtils.getInstance().setVisibility(layoutCartMain, full);
        LayoutUtils.getInstance().setVisibility(layoutCartEmpty, !full);

        if (!full)
            initApiCall(INDICATOR_CALL_GET_PROMO);
    }

    public void removeProductWithResep() {
        // Returns early when inputFieldAction has not filled the list or found no prescription
        // rows. Otherwise it removes each row through the adapter by product id.
        if (cartsNeedResep == null || cartsNeedResep.size() == 0)
            return;

        for (Cart cart : cartsNeedResep) {
            adapter.remove(cart.getProductId());
        }
    }

    @Override
    protected Call<JsonObject> getCall(int indicator) {
        Call<JsonObject> call;
        if (indicator == INDICATOR_CALL_GET_MINIMUM_PAYMENT) {
            // Builds two pipe-joined id lists. cartProductId holds every row, with "BING_" added
            // to rows flagged isBingkisan that lack it. cartProductIdNonBingkisan holds only the
            // other rows. For example, rows "12", "BING_7" and a flagged "9" give
            // "12|BING_7|BING_9" and "12". The regex then strips the single trailing pipe. An
            // empty cart sends two empty strings.
            List<Cart> carts = getDbHelper().getCart();
            String cartProductId = "";
            String cartProductIdNonBingkisan = "";
            if (carts.size() > 0) {
                for (Cart cart : carts) {
                    if (cart.getProductId().startsWith("BING_") || cart.isBingkisan) {
                        cartProductId += (cart.getProductId().startsWith("BING_") ? "" : "BING_") + cart.getProductId() + "|";
                    } else {
                        cartProductId += cart.getProductId() + "|";
                        cartProductIdNonBingkisan += cart.getProductId() + "|";
                    }
                }
                cartProductId = cartProductId.replaceAll(Pattern.quote("|") + "$", "");
                cartProductIdNonBingkisan = cartProductIdNonBingkisan.replaceAll(Pattern.quote("|") + "$", "");
            }
            call = getApiService().getCartValidation(cartProductIdNonBingkisan, cartProductId, getDbHelper().getUserId());
        } else if (indicator == INDICATOR_CALL_GET_PROMO) {
            // Product search for the term "promo" with the user id. Its data.output list fills
            // recyclerPromo.
            call = getApiService().searchProductEncoded("promo", getDbHelper().getUserId(), 1, 1, "", "");
        } else if (indicator == WishlistHelper.INDICATOR_CALL_GET_WISHLIST || indicator == WishlistHelper.INDICATOR_CALL_POST_WISHLIST) {
            // Wishlist requests are built by WishlistHelper. When it returns null, the base class
            // builds the call.
            call = wishlistHelper.getCall(indicator);
            if (call == null) {
                call = super.getCall(indicator);
            }
        } else if (indicator == INDICATOR_CALL_GET_DATA_LINK_SELLING) {
            // Comma-separated ids of the current cart, for example "101,202".
            String productIds = "";
            for (Cart cart : getDbHelper().getCart()) {
                productIds += (productIds.isEmpty() ? "" : ",") + cart.getProductId();
            }
            call = getApiService().getDataLinkSelling(productIds);
        } else {
            call = super.getCall(indicator);
        }
        return call;
    }

    @Override
    protected void doOnApiCallFail(int indicator, String message) {
        // A failed promo request is ignored silently, so an empty cart simply shows no promo row.
        // Every other failure goes to the base handling.
        if (indicator != INDICATOR_CALL_GET_PROMO) {
            super.doOnApiCallFail(indicator, message);
        }
    }

    @Override
    protected void doOnApiCallSuccess(int indicator, Response<JsonObject> result) {
        if (indicator == INDICATOR_CALL_GET_MINIMUM_PAYMENT) {
            // Stores the minimum payment that inputFieldAction and doInitCheckout later compare
            // against the adapter total.
            getDbHelper().setMinimumPayment(result.body().get("minimum").getAsDouble());

            cashbackValues = result.body().get("potensi_cashback_value").getAsDouble();
            Boolean potensiCashback = result.body().get("potensi_cashback").getAsBoolean();
            totalCart = adapter.calculateTotal(false);
            // The cashback amount is the current total times the server's value over 100, as in
            // the example on the field. The cashback row is shown only when potensi_cashback is
            // true.
            cashbackValue = totalCart * cashbackValues / 100;
            totalCashback.setText(AppUtils.getInstance().currencyFormat(cashbackValue));
            if (potensiCashback) {
                LayoutUtils.getInstance().setVisibility(layoutCashback, true);
            } else {
                LayoutUtils.getInstance().setVisibility(layoutCashback, false);
            }

            boolean cartChanged = false;
            // Each key of "product" is a cart product id. max_qty and multiply_qty fall back to
            // AppUtils.MAXIMUM_BUY and STEP_BUY when missing. The database is updated, and
            // cartChanged set, only when a value differs from the stored one.
            if (result.body().has("product")) {
                for (Map.Entry<String, JsonElement> entry : result.body().get("product").getAsJsonObject().entrySet()) {
                    Integer maxQty = AppUtils.MAXIMUM_BUY;
                    Integer multiplyQty = AppUtils.STEP_BUY;
                    if (entry.getValue().getAsJsonObject().has("max_qty")) {
                        maxQty = entry.getValue().getAsJsonObject().get("max_qty").getAsInt();
                    }
                    if (entry.getValue().getAsJsonObject().has("multiply_qty")) {
                        multiplyQty = entry.getValue().getAsJsonObject().get("multiply_qty").getAsInt();
                    }
                    if (!maxQty.equals(getDbHelper().getProductMaxQtyInCart(entry.getKey())) || !multiplyQty.equals(getDbHelper().getProductMultiplyQtyInCart(entry.getKey()))) {
                        getDbHelper().updateCartMaxMultipleQtyAndValidate(entry.getKey(), maxQty, multiplyQty);
                        cartChanged = true;
                    }
                    if (entry.getValue().getAsJsonObject().has("price")) {
                        double price = entry.getValue().getAsJsonObject().get("price").getAsDouble();
                        // Prices are compared by exact double equality, so any difference from the
                        // stored price rewrites it and marks the cart changed.
                        if (price != getDbHelper().getProductPriceInCart(entry.getKey())) {
                            getDbHelper().updateCartPrice(entry.getKey(), price);
                            cartChanged = true;
                        }
                    }
                }
            }

            if (result.body().has("bingkisan")) {
                for (Map.Entry<String, JsonElement> entry : result.body().get("bingkisan").getAsJsonObject().entrySet()) {
                    // Keys in "bingkisan" come without the prefix, so "BING_" is added to match
                    // the stored row ids. Only the maximum quantity is checked for these rows.
                    String key = "BING_" + entry.getKey();
                    Integer maxQty = AppUtils.MAXIMUM_BUY;
                    if (entry.getValue().getAsJsonObject().has("max_qty")) {
                        maxQty = entry.getValue().getAsJsonObject().get("max_qty").getAsInt();
                    }
                    if (!maxQty.equals(getDbHelper().getProductMaxQtyInCart(key))) {
                        getDbHelper().updateCartMaxAndValidate(key, maxQty);
                        cartChanged = true;
                    }
                }
            }

            List<String> messages = new ArrayList<>();
            if (cartChanged) {
                // After any database change, the adapter is rebuilt so the list and total show the
                // new limits and prices.
                adapter = new CartRecyclerAdapter(this, getDbHelper().getCart(), swipeHelper);
                recycler.setAdapter(adapter);
                adapter.calculateTotal(false);
                messages.add(getString(R.string.cart_changed_message));
            }

            // Rows are removed only when produkoos.success is "1" and both data and data_name are
            // non-empty. data is a pipe-separated id list, so "12|34" removes rows 12 and 34
            // through the adapter.
            if (result.body().has("produkoos")) {
                if (result.body().get("produkoos").getAsJsonObject().has("success")) {
                    if (result.body().get("produkoos").getAsJsonObject().get("success").getAsString().equals("1")) {
                        if (result.body().get("produkoos").getAsJsonObject().has("data") && !result.body().get("produkoos").getAsJsonObject().get("data").getAsString().isEmpty()) {
                            if (result.body().get("produkoos").getAsJsonObject().has("data_name") && !result.body().get("produkoos").getAsJsonObject().get("data_name").getAsString().isEmpty()) {
                                messages.add(getString(R.string.cart_product_out_stock, result.body().get("produkoos").getAsJsonObject().get("data_name").getAsString()));
                                for (String s : result.body().get("produkoos").getAsJsonObject().get("data").getAsString().split(Pattern.quote("|"))) {
                                    adapter.remove(s);
                                }
                            }
                        }
                    }
                }
            }

            // One message is shown as it stands. Several are joined as "- first\n- second" in a
            // single dialog.
            String message = "";
            if (messages.size() == 1) {
                message = messages.get(0);
            } else if (messages.size() > 1) {
                for (String m : messages) {
                    message += (message.isEmpty() ? "" : "\n") + "- " + m;
                }
            }
            if (!message.isEmpty()) {
                showBaseDialog(this, message, getString(R.string.ok), "", false, false);
            }
            // The flag is set only after every step above has run without throwing. Chaining the
            // linked-products call here means those products load only after a successful
            // validation.
            this.getMinimumPaymentSuccess = true;

            initApiCall(INDICATOR_CALL_GET_DATA_LINK_SELLING);
        } else if (indicator == INDICATOR_CALL_GET_PROMO) {
            JsonObject obj = result.body().get("data").getAsJsonObject();
            // The promo row is filled and shown only when totalData is positive. Otherwise it
            // keeps its layout visibility.
            if (obj.get("totalData").getAsInt() > 0) {
                List<Product> products = AppUtils.getInstance().gsonFormatter().fromJson(obj.get("output"), new TypeToken<List<Product>>() {
                }.getType());
                recyclerPromo.setLayoutManager(new LinearLayoutManager(this, LinearLayoutManager.HORIZONTAL, false));
                recyclerPromo.setHasFixedSize(false);
                recyclerPromo.setNestedScrollingEnabled(true);
                recyclerPromo.setAdapter(new ProductDetailRelatedRecyclerAdapter(this, products));
                recyclerPromo.setVisibility(View.VISIBLE);
            }
        } else if (indicator == WishlistHelper.INDICATOR_CALL_GET_WISHLIST) {
            wishlistHelper.doOnApiCallSuccess(indicator, result);
        } else if (indicator == WishlistHelper.INDICATOR_CALL_POST_WISHLIST) {
            if (adapter != null) {
                // This completes the save-to-wishlist path started by the swipe button or the
                // dialog, removing the saved row at the stored position.
                adapter.remove(cartToBeRemoved.intValue());
            }
        } else if (indicator == INDICATOR_CALL_GET_DATA_LINK_SELLING) {
            JsonArray array = result.body().get("data").getAsJsonArray();
            // The section is hidden when the server returns no linked products. The shared list is
            // then refilled in place and the adapter notified.
            if (array.size() > 0) {
                layoutLinkSelling.setVisibility(View.VISIBLE);
            } else {
                layoutLinkSelling.setVisibility(View.GONE);
            }
            Type listType = new TypeToken<Collection<Product>>() {
            }.getType();
            List<Product> products = AppUtils.getInstance().gsonFormatter().fromJson(array, listType);
            linkSellingProducts.clear();
            linkSellingProducts.addAll(products);
            linkSellingAdapter.notifyDataSetChanged();
        } else {
            super.doOnApiCallSuccess(indicator, result);
        }
    }

    private void doInitCheckout() {
        // Without a successful validation, the activity restarts from its own intent, so onCreate
        // runs the validation call again.
        if (!getMinimumPaymentSuccess) {
            Intent intent = getIntent();
            finish();
            startActivity(intent);
        } else {
            // Below the stored minimum, a dialog puts the formatted minimum into the string's
            // [price] slot and stops. For example, a total of 40000 against a minimum of 50000
            // stops here.
            if (adapter.calculateTotal(false) < getDbHelper().getMinimumPayment()) {
                android.support.v7.app.AlertDialog dialog = new android.support.v7.app.AlertDialog.Builder(act())
                        .setMessage(getString(R.string.cart_bayar_kurang).replace("[price]", AppUtils.getInstance().currencyFormat(getDbHelper().getMinimumPayment().doubleValue())))
                        .setPositiveButton(getResources().getString(R.string.cart_bayar_kurang_button), null)
                        .create();
                dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                dialog.show();
            } else {

                CheckoutCarts checkoutCarts = new CheckoutCarts();
                checkoutCarts.setCartList(getDbHelper().getCart());

                // A logged-in user goes straight to the address screen. Otherwise
                // CheckoutInitActivity is opened for a result, and onActivityResult rebuilds the
                // adapter when it returns.
                if (getDbHelper().getLoggedinAccount() != null) {
                    Intent intent = new Intent(act(), CheckoutAddressActivity.class);
                    intent.putExtra("INDICATOR_EXTRA_CHECKOUT_CART", checkoutCarts);
                    startActivity(intent);
                } else {

                    Intent intent = new Intent(act(), CheckoutInitActivity.class);
                    intent.putExtra("INDICATOR_EXTRA_CHECKOUT_CART", checkoutCarts);

                    startActivityForResult(intent, INDICATOR_INTENT_CHECKOUT_INIT);
                }
            }
        }
    }

    private void forceRemovePendingCart() {
        // Rows the adapter holds as pending removal are deleted from the database by matching
        // product id. The break and carts.remove make each pending entry delete at most one row
        // and skip rows already deleted. The adapter's pending state is cleared in every case.
        List<Cart> carts = getDbHelper().getCart();
        if (adapter.cartsPendingRemoval.size() > 0) {
            for (Cart pendingRemovalCart : adapter.cartsPendingRemoval) {
                for (Cart cart : carts) {
                    if (cart.getProductId().equals(pendingRemovalCart.getProductId())) {
                        getDbHelper().removeCart(cart);
                        carts.remove(cart);
                        break;
                    }
                }
            }
        }
        adapter.clearAllHandledRemoval();
    }

    private void updateLinkSelling() {
        // Re-requests linked products for the current cart ids after a row is removed.
        initApiCall(INDICATOR_CALL_GET_DATA_LINK_SELLING);
    }

    @Override
    protected void onActivityResult(int requestCode,
                                    int resultCode,
                                    Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // The adapter is rebuilt for every result, whatever the request code, because the screen
        // that returns may have changed the cart rows.
        adapter = new CartRecyclerAdapter(this, getDbHelper().getCart(), swipeHelper);
        adapter.calculateTotal(false);
        recycler.setAdapter(adapter);
        // Image, camera and camera-settings results go to ResepHelper after the prescription sheet
        // is closed. The wishlist login result goes to WishlistHelper. Other codes only get the
        // rebuild above.
        if (requestCode == ResepHelper.INDICATOR_INTENT_PICK_IMAGE || requestCode == ResepHelper.INDICATOR_INTENT_CAMERA || requestCode == ResepHelper.INDICATOR_INTENT_DISPLAY_IMAGE || requestCode == ResepHelper.PERMISSION_CAMERA_SETTING) {
            if (cartResepBottomSheet != null) {
                cartResepBottomSheet.dismiss();
            }
            resepHelper.onActivityResult(requestCode, resultCode, data);
        } else if (requestCode == WishlistHelper.FROM_LOGIN_TO_WISHLIST) {
            wishlistHelper.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    public void onShowPermissionRationale() {
        // Each permission callback is forwarded to ResepHelper when it exists. The null check
        // covers callbacks that arrive before onCreate creates it.
        if (resepHelper != null) {
            resepHelper.onShowPermissionRationale();
        }
    }

    @Override
    public void onShowPermissionPermanentDeny() {
        if (resepHelper != null) {
            resepHelper.onShowPermissionPermanentDeny();
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        if (resepHelper != null) {
            resepHelper.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    @Override
    public void onPermissionsGranted(int requestCode, @NonNull List<String> perms) {
        if (resepHelper != null) {
            resepHelper.onPermissionsGranted(requestCode, perms);
        }
    }

    @Override
    public void onPermissionsDenied(int requestCode, @NonNull List<String> perms) {
        if (resepHelper != null) {
            resepHelper.onPermissionsDenied(requestCode, perms);
        }
    }

    /**
     * cartToBeRemoved is used as an index into a fresh database read, so the row order from the
     * database must match the adapter positions. A hamper row ("BING_" id) is no product of a
     * folder and is left in the cart.
     */
    private void saveCartToWishlist() {
        // Nothing happens while the activity is finishing or when no position is stored.
        if (!isFinishing() && cartToBeRemoved != null) {
            List<Cart> carts = getDbHelper().getCart();

            Cart cart = carts.get(cartToBeRemoved);
            if (cart != null && !cart.getProductId().startsWith("BING_")) {
                // Opening the wishlist sheet requires a numeric product id, since Integer.parseInt
                // throws on any other text.
                wishlistHelper.setProductIdToBeSaved(Integer.parseInt(cart.getProductId()));
                wishlistHelper.openWishlistBottomsheet();
            }
        }
    }


    /**
     * Takes a View so that it can serve as a layout onClick handler. It only runs
     * inputFieldAction.
     */
    public void actionLanjutBayar(View view) {
        inputFieldAction();
    }

    @Override
    protected void inputFieldAction() {
        super.inputFieldAction();
        forceRemovePendingCart();
        List<Cart> cart = getDbHelper().getCart();

        if (cart.size() == 0) {
            android.support.v7.app.AlertDialog dialog = new android.support.v7.app.AlertDialog.Builder(act())
                    .setMessage(getString(R.string.cart_empty))
                    .setPositiveButton(getResources().getString(R.string.cart_empty_to_search), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                            ProductSearchActivity.Factory.launch(act());
                        }
                    })
                    .setNegativeButton(getResources().getString(R.string.cart_empty_to_category), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                            actionCartGoToHome(null);
                        }
                    })
                    .create();
            dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            dialog.show();
        } else {
            cartsNeedResep = new ArrayList<>();
            // Collects only the rows that need a prescription. The sheet receives this list, and
            // removeProductWithResep can later drop the same rows.
            for (Cart c : cart) {
                if (c.getResep()) {
                    cartsNeedResep.add(c);
                }
            }
            if (!cartsNeedResep.isEmpty()) {
                // The minimum is checked here as well, because this branch opens the prescription
                // sheet without passing through doInitCheckout.
                if (adapter.calculateTotal(false) < getDbHelper().getMinimumPayment()) {
                    android.support.v7.app.AlertDialog dialog = new android.support.v7.app.AlertDialog.Builder(act())
                            .setMessage(getString(R.string.cart_bayar_kurang).replace("[price]", AppUtils.getInstance().currencyFormat(getDbHelper().getMinimumPayment().doubleValue())))
                            .setPositiveButton(getResources().getString(R.string.cart_bayar_kurang_button), null)
                            .create();
                    dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                    dialog.show();
                } else {
                    cartResepBottomSheet = new CartResepBottomSheet().setActivity(this).setCarts(cartsNeedResep);
                    cartResepBottomSheet.show(getSupportFragmentManager());
                }
            } else {
                doInitCheckout();
            }
        }
    }

    public void actionCartGoToHome(View view) {
        // Opens the home menu. The empty-cart dialog calls this with a null View.
        startActivity(new Intent(act(), MenuActivity.class));
    }

    @Override
    public void onBackPressed() {
        // Flushes swiped rows to the database before leaving, then finishes directly instead of
        // calling the base onBackPressed.
        forceRemovePendingCart();

        if (!isFinishing()) {
            finish();
        }
    }
}
