/*
 * Shows a product's reviews with a star filter, the overall score, and a menu item that lets the
 * signed-in user add or edit their own review. onCreate reads the product id and wires six filter
 * buttons; each one sets the shared filter field and calls filterRating, which restyles the
 * buttons and starts request 71. getCall builds request 71 from productId, filter and the
 * logged-in account id, and doOnApiCallSuccess rebuilds the list and caches the user's own review.
 * Like taps from ProductRatingAdapter reach likeRating, which stores ratingId before starting the
 * like request.
 */
package com.dev.obat24.product.productrating;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.RatingBar;
import android.widget.TextView;
import android.widget.Toast;

import com.dev.obat24.R;
import com.dev.obat24.account.Account;
import com.dev.obat24.account.login.LoginActivity;
import com.dev.obat24.api.ApiSupportedActivity;
import com.dev.obat24.tools.AppUtils;
import com.dev.obat24.tools.LayoutUtils;
import com.google.gson.JsonObject;
import com.google.gson.reflect.TypeToken;

import java.util.ArrayList;
import java.util.List;

import retrofit2.Call;
import retrofit2.Response;

public class ProductRatingActivity extends ApiSupportedActivity {

    public static final String EXTRA_PRODUCT_ID = "EXTRA_PRODUCT_ID";
    public static final String EXTRA_PRODUCT_NAME = "EXTRA_PRODUCT_NAME";

    /**
     * getCall and doOnApiCallSuccess branch on this like-request indicator, so it must differ from
     * 71, the literal used for the list request.
     */
    private static final int INDICATOR_CALL_LIKE_RATING = 1;

    /**
     * Request codes passed to startActivityForResult; onActivityResult uses them to tell a return
     * from login apart from a return from the add/edit screen.
     */
    public final int FROM_LOGIN_TO_ADD_RATING = 51;
    public final int FROM_SOMEWHERE_NEED_RELOAD = 52;

    Integer productId;
    /**
     * userTitle, userDescription and userRating hold the signed-in user's own review. They are
     * filled only when the response carries a "user" object and stay null otherwise; addRating
     * forwards them so the add screen opens pre-filled.
     */
    String productName, userDescription, userTitle;
    Float userRating;

    /**
     * likeRating sets this just before starting the like request, because getCall reads it when
     * building likeProductRating.
     */
    Integer ratingId;

    View layoutLoading, layoutMain;
    RatingBar ratingBar;
    RecyclerView recyclerView;
    TextView btnFilterOne, btnFilterTwo, btnFilterThree, btnFilterFour, btnFilterFive, btnFilterAll;
    TextView txtFilter, txtFilterCount, txtRatingValue, txtProductName;

    Account account;
    ProductRatingAdapter adapter;

    /**
     * Drives onCreateOptionsMenu: false shows the plus item and true shows the edit item. It is
     * only ever switched to true, in doOnApiCallSuccess.
     */
    boolean hasRating = false;
    /**
     * A value of 0 means all stars and 1 to 5 means that star value. It is sent unchanged to
     * getProductRating and read by getInactiveView and filterRating.
     */
    Integer filter = 0;
    List<ProductRatingItem> productRatingItemList = new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.product_rating_activity);
        // The result stays cancelled unless a review is saved; onActivityResult then switches it
        // to RESULT_OK so the caller knows to refresh.
        setResult(RESULT_CANCELED);

        // The default of -1 marks a missing extra. Any negative id closes the screen before views
        // are bound, so no request is sent.
        productId = getIntent().getIntExtra(EXTRA_PRODUCT_ID, -1);
        if (productId < 0) {
            onBackPressed();
        } else {
            initToolbar((Toolbar) findViewById(R.id.product_rating_toolbar), "Ulasan Produk");

            productName = getIntent().getStringExtra(EXTRA_PRODUCT_NAME);

            layoutLoading = findViewById(R.id.product_rating_loading_layout);
            layoutMain = findViewById(R.id.product_rating_main_layout);
            txtRatingValue = (TextView) findViewById(R.id.product_rating_rating_value);
            txtProductName = (TextView) findViewById(R.id.product_rating_product_name);
            txtFilter = (TextView) findViewById(R.id.product_rating_filter_text);
            txtFilterCount = (TextView) findViewById(R.id.product_rating_user_count);

            ratingBar = (RatingBar) findViewById(R.id.product_rating_rating_bar);
            recyclerView = (RecyclerView) findViewById(R.id.product_rating_recyclerview);
            btnFilterOne = (TextView) findViewById(R.id.product_rating_filter_one);
            btnFilterTwo = (TextView) findViewById(R.id.product_rating_filter_two);
            btnFilterThree = (TextView) findViewById(R.id.product_rating_filter_three);
            btnFilterFour = (TextView) findViewById(R.id.product_rating_filter_four);
            btnFilterFive = (TextView) findViewById(R.id.product_rating_filter_five);
            btnFilterAll = (TextView) findViewById(R.id.product_rating_filter_all);

            if (productName != null) {
                LayoutUtils.getInstance().setText(txtProductName, productName);
            }

            // Each listener captures the button for the old filter before overwriting filter,
            // because getInactiveView reads the current value. For example, moving from 3 to 1
            // grays btnFilterThree and highlights btnFilterOne.
            btnFilterOne.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    View inactiveBtn = getInactiveView();
                    filter = 1;
                    filterRating(btnFilterOne, inactiveBtn);
                }
            });

            btnFilterTwo.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    View inactiveBtn = getInactiveView();
                    filter = 2;
                    filterRating(btnFilterTwo, inactiveBtn);
                }
            });

            btnFilterThree.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    View inactiveBtn = getInactiveView();
                    filter = 3;
                    filterRating(btnFilterThree, inactiveBtn);
                }
            });

            btnFilterFour.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    View inactiveBtn = getInactiveView();
                    filter = 4;
                    filterRating(btnFilterFour, inactiveBtn);
                }
            });

            btnFilterFive.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    View inactiveBtn = getInactiveView();
                    filter = 5;
                    filterRating(btnFilterFive, inactiveBtn);
                }
            });

            btnFilterAll.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    View inactiveBtn = getInactiveView();
                    filter = 0;
                    filterRating(btnFilterAll, inactiveBtn);
                }
            });

            // Initial load: indicator 71 is the list request handled in getCall and
            // doOnApiCallSuccess, and the progress dialog is registered under the same indicator.
            setProgressDialog(71, getString(R.string.loading_title));
            initApiCall(71);
        }
    }

    /**
     * ProductRatingAdapter calls this when a like button is tapped, after it has already raised
     * the shown count itself.
     */
    public void likeRating(Integer _ratingId) {
        ratingId = _ratingId;
        initApiCall(INDICATOR_CALL_LIKE_RATING);
    }

    // Returns the filter button that is highlighted for the current filter
    public View getInactiveView() {
        TextView inactiveBtn;
        switch (filter) {
            case 1:
                inactiveBtn = btnFilterOne;
                break;
            case 2:
                inactiveBtn = btnFilterTwo;
                break;
            case 3:
                inactiveBtn = btnFilterThree;
                break;
            case 4:
                inactiveBtn = btnFilterFour;
                break;
            case 5:
                inactiveBtn = btnFilterFive;
                break;
            default:
                inactiveBtn = btnFilterAll;
                break;
        }

        return inactiveBtn;
    }

    public void filterRating(View activeBtn, View inactiveBtn) {
        // Backgrounds are swapped only when a different button is tapped. Tapping the active
        // button still refreshes the label and reloads with the same filter.
        if (activeBtn != inactiveBtn) {
            activeBtn.setBackground(ContextCompat.getDrawable(this, R.drawable.border_primary_rounded));
            inactiveBtn.setBackground(ContextCompat.getDrawable(this, R.drawable.border_primary_rounded_gray));
        }

        // The label reads "Semua" for 0 and "Bintang N" otherwise; for example, filter 4 gives
        // "Bintang 4".
        if (filter == 0) {
            LayoutUtils.getInstance().setText(txtFilter, "Semua");
        } else {
            LayoutUtils.getInstance().setText(txtFilter, "Bintang " + filter);
        }

        setProgressDialog(71, getString(R.string.loading_title));
        initApiCall(71);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == FROM_LOGIN_TO_ADD_RATING) {
            // A successful login resumes straight into the add screen. A cancelled or failed login
            // only shows the need_login toast.
            if (resultCode == RESULT_OK) {
                addRating();
            } else {
                Toast.makeText(this, getString(R.string.need_login), Toast.LENGTH_SHORT).show();
            }
        } else if (requestCode == FROM_SOMEWHERE_NEED_RELOAD) {
            // After a review is saved, the list is reloaded with the current filter and RESULT_OK
            // is passed on to this screen's own caller.
            if (resultCode == RESULT_OK) {
                setResult(RESULT_OK);
                initApiCall(71);
            }
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_plus_and_edit, menu);

        // The menu is rebuilt when doOnApiCallSuccess calls invalidateOptionsMenu, so the plus
        // item turns into edit once the response shows the user's own review.
        if (hasRating) {
            menu.findItem(R.id.menu_plus).setVisible(false);
            menu.findItem(R.id.menu_edit).setVisible(true);
        } else {
            menu.findItem(R.id.menu_plus).setVisible(true);
            menu.findItem(R.id.menu_edit).setVisible(false);
        }

        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result = true;

        if ((item.getItemId() == R.id.menu_plus) || item.getItemId() == R.id.menu_edit) {
            // Plus and edit both open the same add screen. A logged-out user first goes to
            // LoginActivity with a return-on-success flag, and onActivityResult picks up from
            // there.
            if (getDbHelper().getLoggedinAccount() != null) {
                addRating();
            } else {
                Intent loginIntent = new Intent(this, LoginActivity.class);
                loginIntent.putExtra("INDICATOR_RETURN_ON_SUCCESS", true);
                startActivityForResult(loginIntent, FROM_LOGIN_TO_ADD_RATING);
            }
        } else {
            result = super.onOptionsItemSelected(item);
        }

        return result;
    }

    /**
     * Passes the cached review of the user along with the product, and listens for
     * FROM_SOMEWHERE_NEED_RELOAD to reload when the user saves.
     */
    private void addRating() {
        Intent addIntent = new Intent(this, ProductRatingAddActivity.class);
        addIntent.putExtra(ProductRatingAddActivity.EXTRA_PRODUCT_ID, productId);
        addIntent.putExtra(ProductRatingAddActivity.EXTRA_PRODUCT_NAME, productName);
        addIntent.putExtra(ProductRatingAddActivity.EXTRA_USER_RATING, userRating);
        addIntent.putExtra(ProductRatingAddActivity.EXTRA_USER_TITLE, userTitle);
        addIntent.putExtra(ProductRatingAddActivity.EXTRA_USER_DESCRIPTION, userDescription);
        startActivityForResult(addIntent, FROM_SOMEWHERE_NEED_RELOAD);
    }

    @Override
    protected Call<JsonObject> getCall(int indicator) {
        Call<JsonObject> apiCall;

        if (indicator == 71) {
            // The account is re-read on every load, so a login during the session is included in
            // later requests; the account id stays null when nobody is logged in.
            account = getDbHelper().getLoggedinAccount();
            Integer accountID = null;
            if (account != null) {
                accountID = account.getID();
            }

            apiCall = getApiService().getProductRating(productId, filter, accountID);
        } else if (indicator == INDICATOR_CALL_LIKE_RATING) {
            apiCall = getApiService().likeProductRating(ratingId);
        } else {
            apiCall = super.getCall(indicator);
        }

        return apiCall;
    }

    @Override
    protected void doOnApiCallSuccess(int indicator, Response<JsonObject> response) {
        if (indicator == 71) {
            // Gson turns the "data" array into ProductRatingItem objects. A new adapter and layout
            // manager are set on every load, replacing the previous list, including after a filter
            // change.
            productRatingItemList = AppUtils.getInstance().gsonFormatter().fromJson(response.body().get("data"),
                    new TypeToken<List<ProductRatingItem>>() {
                    }.getType());

            adapter = new ProductRatingAdapter(ProductRatingActivity.this, productRatingItemList);

            recyclerView.setLayoutManager(new LinearLayoutManager(ProductRatingActivity.this));
            recyclerView.setAdapter(adapter);

            // A "user" object means this account has already reviewed the product; its "rate",
            // "judul" and "deskripsi" values are cached for editing.
            if (response.body().get("user").isJsonObject()) {
                hasRating = true;
                act().invalidateOptionsMenu();
                JsonObject jUser = response.body().get("user").getAsJsonObject();
                userRating = jUser.get("rate").getAsFloat();
                userTitle = jUser.get("judul").getAsString();
                userDescription = jUser.get("deskripsi").getAsString();
            }

            // The overall "rate" is read twice: as a float for the bar and as a string for the
            // numeric label.
            ratingBar.setRating(response.body().get("rate").getAsFloat());
            LayoutUtils.getInstance().setText(txtRatingValue, response.body().get("rate").getAsString());
            // The count covers only the items loaded for the current filter; for example, 3 items
            // give "3 Ulasan".
            LayoutUtils.getInstance().setText(txtFilterCount, productRatingItemList.size() + " Ulasan");

            // The main layout replaces the loading layout only after a successful list load.
            LayoutUtils.getInstance().setVisibility(layoutLoading, false);
            LayoutUtils.getInstance().setVisibility(layoutMain, true);
        } else if (indicator == INDICATOR_CALL_LIKE_RATING) {
            // The like count is already updated locally by the adapter
        } else {
            super.doOnApiCallSuccess(indicator, response);
        }
    }
}
