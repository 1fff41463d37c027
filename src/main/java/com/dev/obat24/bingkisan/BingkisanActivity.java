/*
 * Shows the gift package catalog. onCreate sets up a grid RecyclerView and requests the list from
 * the API. A successful response fills the grid adapter and, when banners are present, a slider of
 * banner fragments. The cart total and the toolbar badge are recomputed from the local database on
 * create and on every resume, when the grid is also rebound. Tapping a package opens its detail
 * screen, and the cart button opens the cart.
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
import android.widget.TextView;

import com.dev.obat24.R;
import com.dev.obat24.api.ApiSupportedActivity;
import com.dev.obat24.cart.Cart;
import com.dev.obat24.cart.CartActivity;
import com.dev.obat24.home.beranda.SliderPagerAdapter;
import com.dev.obat24.home.beranda.SliderViewPager;
import com.dev.obat24.product.list.ProductListGridLayoutManager;
import com.dev.obat24.tools.AppUtils;
import com.dev.obat24.tools.DebugUtils;
import com.dev.obat24.tools.LayoutUtils;
import com.google.gson.JsonObject;
import com.google.gson.reflect.TypeToken;

import java.util.List;

import retrofit2.Call;
import retrofit2.Response;

public class BingkisanActivity extends ApiSupportedActivity {

    private static final int INDICATOR_GET_BINGKISAN = 1;

    View mainLayout, defaultLayout;
    TextView totalText;
    SliderViewPager viewPager;
    RecyclerView recyclerView;
    BingkisanRecyclerAdapter adapter;
    Button cartButton;

    /**
     * Set only in onCreateOptionsMenu, so calls to setBadgeCount before the menu is inflated, such
     * as the one from onCreate, pass null.
     */
    MenuItem menuItemCart;

    /**
     * -1 means not yet measured; kept here so it can be shared through the getters below.
     */
    int buttonLayoutHeight = -1;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.bingkisan_activity);
        initToolbar((Toolbar) findViewById(R.id.bingkisan_activity_toolbar), getString(R.string.bingkisan_title));

        viewPager = (SliderViewPager) findViewById(R.id.bingkisan_activity_viewpager);
        recyclerView = (RecyclerView) findViewById(R.id.bingkisan_activity_recycler);
        totalText = (TextView) findViewById(R.id.bingkisan_activity_total_text);
        cartButton = (Button) findViewById(R.id.bingkisan_activity_button_cart);
        mainLayout = findViewById(R.id.bingkisan_activity_main);
        defaultLayout = findViewById(R.id.bingkisan_activity_default);

        // Column count is taken from screen size rather than fixed.
        ProductListGridLayoutManager productListGridLayoutManager = new ProductListGridLayoutManager(act(), AppUtils.getInstance().gridColumnBasedOnScreenSize(act()));
        recyclerView.setLayoutManager(productListGridLayoutManager);
        recyclerView.setHasFixedSize(false);

        // The response arrives later through doOnApiCallSuccess or doOnApiCallFail with this
        // indicator.
        initApiCall(INDICATOR_GET_BINGKISAN);

        updateCartTotal();

        cartButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(act(), CartActivity.class);
                startActivity(intent);
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();

        reloadProductListOnBack();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_main, menu);
        menuItemCart = menu.findItem(R.id.menu_main_cart);
        setBadgeCount(this, menuItemCart);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    protected Call<JsonObject> getCall(int indicator) {
        switch (indicator){
            case INDICATOR_GET_BINGKISAN: return getApiService().getBingkisan(getDbHelper().getUserId());
        }
        // Any other indicator is left to the base class.
        return super.getCall(indicator);
    }

    @Override
    protected void doOnApiCallFail(int indicator, String message) {
        super.doOnApiCallFail(indicator, message);

        // Layout changes are skipped when the activity is gone or finishing, since the callback
        // may arrive after the screen closed.
        if (act() != null && !act().isFinishing()) {
            switch (indicator) {
                case INDICATOR_GET_BINGKISAN:
                    // Both layouts are hidden only when showReloadPage reports it took over the
                    // screen for this message.
                    if (AppUtils.getInstance().showReloadPage(act(), message)) {
                        LayoutUtils.getInstance().setVisibility(defaultLayout, false);
                        LayoutUtils.getInstance().setVisibility(mainLayout, false);
                    }
                    break;
            }
        }
    }

    @Override
    protected void doOnApiCallSuccess(int indicator, Response<JsonObject> response) {
        if (act() != null && !act().isFinishing()) {
            switch (indicator) {
                case INDICATOR_GET_BINGKISAN:
                    // Nothing on screen changes unless the body has success equal to 1; in that
                    // case the grid is filled only when data is present, while the layouts below
                    // are switched regardless.
                    if(response.body().getAsJsonObject().has("success") && response.body().getAsJsonObject().get("success").getAsInt() == 1) {
                        if(response.body().getAsJsonObject().has("data")){
                            List<Bingkisan> data = AppUtils.getInstance().gsonFormatter().fromJson(
                                    response.body().getAsJsonObject().get("data"),
                                    new TypeToken<List<Bingkisan>>(){}.getType()
                            );

                            adapter = new BingkisanRecyclerAdapter(this, data);
                            recyclerView.setAdapter(adapter);
                            DebugUtils.getInstance().v(this.getTag(), "doOnApiCallSuccess: " + data.size());
                        }

                        // The slider is hidden when the response has no banner_bingkisan key; a
                        // present but empty list still shows it with no pages.
                        if(response.body().getAsJsonObject().has("banner_bingkisan") && viewPager != null){
                            List<BingkisanBanner> data = AppUtils.getInstance().gsonFormatter().fromJson(
                                    response.body().getAsJsonObject().get("banner_bingkisan"),
                                    new TypeToken<List<BingkisanBanner>>(){}.getType()
                            );

                            SliderPagerAdapter sliderPagerAdapter = new SliderPagerAdapter(getSupportFragmentManager());

                            for(BingkisanBanner bingkisanBanner:data){
                                BingkisanSlider fragment = BingkisanSlider.newInstance(bingkisanBanner.getGambar());
                                sliderPagerAdapter.addFragment(fragment);
                            }

                            viewPager.setAdapter(sliderPagerAdapter);

                            LayoutUtils.getInstance().setVisibility(viewPager, true);
                        }else{
                            LayoutUtils.getInstance().setVisibility(viewPager, false);
                        }
                        // Main content is shown and the placeholder hidden even if data was
                        // missing.
                        LayoutUtils.getInstance().setVisibility(defaultLayout, false);
                        LayoutUtils.getInstance().setVisibility(mainLayout, true);
                    }
                    break;
                default:
                    // Other indicators fall through to the base handler.
                    super.doOnApiCallSuccess(indicator, response);
                    break;
            }
        }
    }

    public void updateCartTotal(){
        // get cart from local db
        List<Cart> carts = getDbHelper().getCart();

        // calc total
        double subTotal = 0;
        // An empty cart gives a total of 0, which is still formatted and shown.
        for(Cart cart : carts){
            subTotal += cart.getSubtotal();
        }

        // update
        totalText.setText(AppUtils.getInstance().currencyFormat(subTotal));

        setBadgeCount(this, menuItemCart);
    }

    private void reloadProductListOnBack(){
        updateCartTotal();

        if(adapter != null) {
            // Rebinds every item from 0 to the last so all rows are redrawn on return; before the
            // first API success there is no adapter and only the total updates.
            adapter.notifyItemRangeChanged(0, adapter.getItemCount());
        }
    }

    /**
     * True only once a positive height has been stored; the initial -1 and 0 both count as
     * undeclared.
     */
    public boolean isButtonHeightDeclared() {
        return buttonLayoutHeight > 0;
    }

    public void setButtonLayoutHeight(int buttonLayoutHeight) {
        this.buttonLayoutHeight = buttonLayoutHeight;
    }

    public int getButtonLayoutHeight() {
        return buttonLayoutHeight;
    }

    public void goToBingkisanDetail(Bingkisan bingkisan) {
        Intent intent = new Intent(this, BingkisanDetailActivity.class);
        // The extra key is a literal, so the detail activity must read exactly
        // INDICATOR_EXTRA_BINGKISAN; Bingkisan travels as a Parcelable.
        intent.putExtra("INDICATOR_EXTRA_BINGKISAN", bingkisan);
        startActivity(intent);
    }

}
