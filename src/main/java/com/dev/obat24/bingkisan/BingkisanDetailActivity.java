/*
 * Shows one gift bundle (a Bingkisan) with its image, its price per unit and a grid of the
 * products inside it, and lets the user add units of it to the cart or remove them. It gets its
 * data in one of two ways: a parcelled Bingkisan extra is shown at once, while an ID extra is
 * fetched from the API under INDICATOR_CALL_BINGKISAN and then shown. Three layouts take turns:
 * the default layout while loading, the reload layout after a failed call, and the main layout
 * once displayData has filled the views. Every cart change, and every onResume, goes through
 * updateCartTotal. That method reads the stored quantity under the key "BING_" plus the id, sums
 * all cart rows, and refreshes the menu badge.
 */
package com.dev.obat24.bingkisan;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.request.RequestOptions;
import com.dev.obat24.R;
import com.dev.obat24.api.ApiSupportedActivity;
import com.dev.obat24.cart.Cart;
import com.dev.obat24.cart.CartActivity;
import com.dev.obat24.product.detail.ProductDetailActivity;
import com.dev.obat24.product.list.ProductListGridLayoutManager;
import com.dev.obat24.product.list.ProductListRecyclerAdapter;
import com.dev.obat24.product.list.ProductOrBingkisan;
import com.dev.obat24.product.objects.Product;
import com.dev.obat24.tools.AppUtils;
import com.dev.obat24.tools.DebugUtils;
import com.dev.obat24.tools.LinkUtil;
import com.dev.obat24.tools.RepeatListener;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.List;

import retrofit2.Call;
import retrofit2.Response;

public class BingkisanDetailActivity extends ApiSupportedActivity {
    /**
     * Passed to initApiCall and checked in getCall and in both callbacks, so that this detail
     * request can be told apart from calls handled by the base class.
     */
    public static final int INDICATOR_CALL_BINGKISAN = 2;

    public static final String INDICATOR_EXTRA_BINGKISAN = "INDICATOR_EXTRA_BINGKISAN";
    public static final String INDICATOR_EXTRA_BINGKISAN_ID = "INDICATOR_EXTRA_BINGKISAN_ID";
    public static final String INDICATOR_EXTRA_BINGKISAN_NAME = "INDICATOR_EXTRA_BINGKISAN_NAME";

    /**
     * Stays null until the parcel extra or a successful API response sets it; displayData closes
     * the screen if it is still null, and updateCartTotal skips the picker while it is null.
     */
    Bingkisan bingkisan;
    /**
     * Set only on the ID path; getCall sends it as the bundle id of the detail request.
     */
    Integer bingkisanId;
    View defaultLayout, reloadLayout, mainLayout;

    ImageView imageView;
    TextView titleText, priceText;
    RecyclerView recyclerView;
    View outStockLayout;
    View numberPickerLayout;
    Button numberPickerPlus, numberPickerMinus;
    TextView numberPickerText, totalText;
    Button cartButton;

    MenuItem menuItemCart;

    /**
     * -1 means no height has been stored yet; isButtonHeightDeclared needs a value above 0, so a
     * stored 0 also counts as not set.
     */
    int buttonLayoutHeight = -1;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.bingkisan_detail_activity);

        // At least one of the two extras is required; otherwise the screen logs and closes. When
        // both are present, the parcel wins and no request is made.
        if (isIntentHasExtras(getIntent()) && (
                getIntent().hasExtra(INDICATOR_EXTRA_BINGKISAN) ||
                        getIntent().hasExtra(INDICATOR_EXTRA_BINGKISAN_ID)
        )) {
            defaultLayout = findViewById(R.id.bingkisan_detail_activity_layout_default);
            reloadLayout = findViewById(R.id.bingkisan_detail_activity_reload);
            mainLayout = findViewById(R.id.bingkisan_detail_activity_layout_main);

            imageView = (ImageView) findViewById(R.id.bingkisan_detail_activity_image);
            titleText = (TextView) findViewById(R.id.bingkisan_detail_activity_title);
            priceText = (TextView) findViewById(R.id.bingkisan_detail_activity_price);
            recyclerView = (RecyclerView) findViewById(R.id.bingkisan_detail_activity_recycler);
            outStockLayout = findViewById(R.id.bingkisan_detail_activity_outstock);
            numberPickerLayout = findViewById(R.id.bingkisan_detail_activity_numberpicker_layout);
            numberPickerPlus = (Button) findViewById(R.id.bingkisan_detail_activity_numberpicker_plus);
            numberPickerMinus = (Button) findViewById(R.id.bingkisan_detail_activity_numberpicker_minus);
            numberPickerText = (TextView) findViewById(R.id.bingkisan_detail_activity_numberpicker_text);
            totalText = (TextView) findViewById(R.id.bingkisan_detail_activity_total_text);
            cartButton = (Button) findViewById(R.id.bingkisan_detail_activity_cart);

            cartButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    startActivity(new Intent(act(), CartActivity.class));
                }
            });
            // Retry: go back to the loading layout and send the same detail request again with the
            // id already parsed.
            reloadLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    defaultLayout.setVisibility(View.VISIBLE);
                    reloadLayout.setVisibility(View.GONE);
                    mainLayout.setVisibility(View.GONE);
                    loadData();
                }
            });

            // Parcel path: no network call is made, and the toolbar title comes straight from the
            // bundle's name.
            if (getIntent().hasExtra(INDICATOR_EXTRA_BINGKISAN)) {
                bingkisan = getIntent().getParcelableExtra(INDICATOR_EXTRA_BINGKISAN);
                initToolbar(
                        (Toolbar) findViewById(R.id.bingkisan_detail_activity_toolbar),
                        bingkisan.getName()
                );
                displayData();

            } else if (getIntent().hasExtra(INDICATOR_EXTRA_BINGKISAN_ID)) {
                // The ID extra must be a string, optionally prefixed with "BING_", whose remainder
                // is a decimal integer. For example, "BING_12" becomes "12" and then 12.
                bingkisanId = Integer.valueOf(
                        getIntent().getStringExtra(INDICATOR_EXTRA_BINGKISAN_ID).replace("BING_", "").trim()
                );

                // Until the response arrives, the toolbar shows the name extra if one was given,
                // or the loading title; displayData later replaces it with the real name.
                loadData();
                initToolbar(
                        (Toolbar) findViewById(R.id.bingkisan_detail_activity_toolbar),
                        getIntent().hasExtra(INDICATOR_EXTRA_BINGKISAN_NAME) ? getIntent().getStringExtra(INDICATOR_EXTRA_BINGKISAN_NAME) : getString(R.string.loading_title)
                );
            }
        } else {
            DebugUtils.getInstance().v(getTag(), "bingkisan extra empty");
            finish();
        }
    }

    /**
     * getCall below supplies the request for this indicator, and the result comes back through
     * doOnApiCallSuccess or doOnApiCallFail.
     */
    private void loadData() {
        initApiCall(INDICATOR_CALL_BINGKISAN);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Refreshing here makes quantities changed on another screen, such as the cart, show up
        // when the user returns.
        updateCartTotal();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_main, menu);
        // Kept so that updateCartTotal can refresh the cart badge after later quantity changes.
        menuItemCart = menu.findItem(R.id.menu_main_cart);
        setBadgeCount(this, menuItemCart);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    protected Call<JsonObject> getCall(int indicator) {
        if (indicator == INDICATOR_CALL_BINGKISAN) {
            // The detail is requested for the parsed bundle id together with the current user id
            // from the local database helper.
            return getApiService().detailBingkisan(
                    bingkisanId,
                    getDbHelper().getUserId()
            );
        }
        return super.getCall(indicator);
    }

    @Override
    protected void doOnApiCallFail(int indicator, String message) {
        if (indicator == INDICATOR_CALL_BINGKISAN) {
            // showReloadPage decides the outcome. When it returns true, the base failure handling
            // runs and the reload layout is offered. When it returns false, the screen closes.
            if (AppUtils.getInstance().showReloadPage(act(), message)) {
                super.doOnApiCallFail(indicator, message);
                defaultLayout.setVisibility(View.GONE);
                reloadLayout.setVisibility(View.VISIBLE);
                mainLayout.setVisibility(View.GONE);
            } else {
                finish();
            }
        }
    }

    @Override
    protected void doOnApiCallSuccess(int indicator, Response<JsonObject> response) {
        if (indicator == INDICATOR_CALL_BINGKISAN) {
            // Only a body with "success" equal to 1 and a "data" member is parsed and shown. Any
            // other body leaves the loading layout visible.
            JsonObject objRoot = response.body().getAsJsonObject();
            if (objRoot.has("success")) {
                if (objRoot.get("success").getAsInt() == 1
                        && objRoot.has("data")
                        ) {
                    bingkisan = AppUtils
                            .getInstance()
                            .gsonFormatter()
                            .fromJson(objRoot.get("data"), Bingkisan.class);
                    displayData();
                }
            }
        } else {
            super.doOnApiCallSuccess(indicator, response);
        }
    }

    private void displayData() {
        // Reached when the response data parsed to null.
        if (bingkisan == null) {
            DebugUtils.getInstance().v(getTag(), "display bingkisan is null");
            finish();
        } else {
            // On the ID path this replaces the placeholder toolbar title with the bundle's real
            // name.
            if (getSupportActionBar() != null) {
                getSupportActionBar().setDisplayShowTitleEnabled(true);
                getSupportActionBar().setTitle(bingkisan.getName());
            }

            // Builds text such as "<formatted price> / box" from a unit of "BOX". The unit is
            // lowercased here without a null check, so this screen needs getSatuanBingkisan to be
            // non-null.
            String price = AppUtils.getInstance().currencyFormat(bingkisan.getPrice());
            price += " / " + bingkisan.getSatuanBingkisan().toLowerCase();

            titleText.setText(bingkisan.getName());
            priceText.setText(price);
            // An image is loaded only if the name is non-null, non-empty and not the literal text
            // "null". The relative name is appended to the bundle image base URL; the placeholder
            // shows while loading and noimage on error or when there is no image.
            if (bingkisan.getImage() != null && !bingkisan.getImage().isEmpty() && !bingkisan.getImage().equals("null") && act() != null) {
                Glide.with(act())
                        .load(LinkUtil.getInstance().getImageBingkisanBaseUrl() + bingkisan.getImage())
                        .apply(RequestOptions.diskCacheStrategyOf(DiskCacheStrategy.ALL)
                        .placeholder(R.drawable.product_placeholder)
                        .error(R.drawable.noimage))
                        .into(imageView);
            } else {
                imageView.setImageResource(R.drawable.noimage);
            }

            // Each product in the bundle is wrapped so the shared product list adapter can show
            // it, using a grid whose column count depends on the screen size.
            List<ProductOrBingkisan> orBingkisans = new ArrayList<>();
            for (Product productBingkisan : bingkisan.getIsiBingkisan()) {
                orBingkisans.add(new ProductOrBingkisan(productBingkisan));
            }
            recyclerView.setLayoutManager(
                    new ProductListGridLayoutManager(
                            act(),
                            AppUtils.getInstance().gridColumnBasedOnScreenSize(act())
                    )
            );
            recyclerView.setAdapter(
                    new ProductListRecyclerAdapter(
                            this,
                            orBingkisans
                    )
            );

            // Each click adds one unit to the cart and then updates the picker text and the total.
            // The count is read back from that text, so it has to stay a plain integer that mirrors
            // the cart.
            numberPickerPlus.setOnTouchListener(new RepeatListener(400, 100, new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The next count is read from the picker text. The cap is the bundle's maxQty,
                    // or MAXIMUM_BUY_BINGKISAN when maxQty is 0 or less. For example, with text
                    // "3" and maxQty 3, the new count of 4 is over the cap and the press does
                    // nothing.
                    Integer newQuantity = Integer.parseInt(numberPickerText.getText().toString()) + 1;
                    Integer maximumQuantity = bingkisan.getMaxQty() <= 0 ? AppUtils.MAXIMUM_BUY_BINGKISAN : bingkisan.getMaxQty();
                    if (newQuantity <= maximumQuantity) {
                        // Each press sends a single unit: quantity 1.0 and a subtotal equal to one
                        // unit's price, under the same "BING_" key that updateCartTotal looks up.
                        double price = bingkisan.getPrice() * 1.0;
                        String what = bingkisan.getSatuanBingkisan();
                        AppUtils.getInstance().addToCart(
                                act(),
                                new Cart(
                                        "BING_" + bingkisan.getID().toString(),
                                        bingkisan.getImage(),
                                        bingkisan.getName(),
                                        bingkisan.getPrice().doubleValue(),
                                        bingkisan.getMaxQty(),
                                        AppUtils.STEP_BUY,
                                        false,
                                        1.0,
                                        price,
                                        what
                                )
                        );

                        numberPickerText.setText(String.valueOf(newQuantity));
                        // updateCartTotal then rewrites the picker text from the stored cart
                        // quantity, so the shown count follows the database rather than this local
                        // increment.
                        updateCartTotal();
                    }
                }
            }));

            numberPickerMinus.setOnTouchListener(new RepeatListener(400, 100, new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The count never goes below zero: a press at "0" gives -1 and is ignored,
                    // while a press at "1" removes the last unit.
                    Integer newQuantity = Integer.parseInt(numberPickerText.getText().toString()) - 1;
                    if (newQuantity >= 0) {
                        double price = bingkisan.getPrice() * 1.0;
                        String what = bingkisan.getSatuanBingkisan();
                        AppUtils.getInstance().subtractFromCart(
                                act(),
                                new Cart(
                                        "BING_" + bingkisan.getID().toString(),
                                        bingkisan.getImage(),
                                        bingkisan.getName(),
                                        bingkisan.getPrice().doubleValue(),
                                        bingkisan.getMaxQty(),
                                        AppUtils.STEP_BUY,
                                        false,
                                        1.0,
                                        price,
                                        what
                                )
                        );
                        numberPickerText.setText(String.valueOf(newQuantity));
                        updateCartTotal();
                    }
                }
            }));

            // When out of stock, the picker is hidden and the out-of-stock label shown, and the
            // price text is anchored to the label's left so the two share the row.
            if (bingkisan.isOutOfStock()) {
                numberPickerLayout.setVisibility(View.GONE);
                outStockLayout.setVisibility(View.VISIBLE);

                RelativeLayout.LayoutParams paramsPrice = (RelativeLayout.LayoutParams) priceText.getLayoutParams();
                paramsPrice.addRule(RelativeLayout.LEFT_OF, R.id.bingkisan_detail_activity_outstock);
                priceText.setLayoutParams(paramsPrice);
            } else {
                numberPickerLayout.setVisibility(View.VISIBLE);
                outStockLayout.setVisibility(View.GONE);
            }

            defaultLayout.setVisibility(View.GONE);
            reloadLayout.setVisibility(View.GONE);
            mainLayout.setVisibility(View.VISIBLE);

            // Fills the picker with the quantity already in the cart for this bundle, along with
            // the overall total.
            updateCartTotal();
        }
    }

    /**
     * Public so other code holding this activity can refresh it after cart changes. The total
     * covers every cart row, not only this bundle; for example, rows with subtotals 10000 and 5000
     * give 15000, and an empty cart gives 0.0.
     */
    public void updateCartTotal() {
        if (bingkisan != null) {
            numberPickerText.setText(
                    AppUtils.getInstance().standardNumberFormat(
                            getDbHelper().getProductQuantityInCart("BING_" + bingkisan.getID().toString())
                    )
            );
        }

        double total = 0.0;
        List<Cart> rows = getDbHelper().getCart();
        for (Cart row : rows) {
            total = row.getSubtotal() + total;
        }
        totalText.setText(AppUtils.getInstance().currencyFormat(total));

        setBadgeCount(this, menuItemCart);
    }

    public boolean isButtonHeightDeclared() {
        return buttonLayoutHeight > 0;
    }

    public void setButtonLayoutHeight(int buttonLayoutHeight) {
        this.buttonLayoutHeight = buttonLayoutHeight;
    }

    public int getButtonLayoutHeight() {
        return buttonLayoutHeight;
    }

    /**
     * Opens the detail of one product, passing its id and name under the product screen's extra
     * keys.
     */
    public void goToProductDetail(Integer productId, String productName) {
        Intent intent = new Intent(BingkisanDetailActivity.this, ProductDetailActivity.class);
        intent.putExtra("INDICATOR_EXTRA_PRODUCT_ID", productId);
        intent.putExtra("INDICATOR_EXTRA_PRODUCT_NAME", productName);
        startActivity(intent);
    }
}
