/*
 * Shows the logged-in user's wishlists in a grid and lets them be deleted. Anyone not logged in is
 * sent to LoginActivity first, and the screen closes if that login doesn't succeed. Each network
 * request is chosen by an integer indicator: init and wishlistRemove pass one to initApiCall,
 * getCall builds the matching request, and doOnApiCallSuccess handles the reply. The list field is
 * shared by reference with WishlistActivityRecyclerAdapter, so it is edited in place and the
 * adapter is notified rather than given a new list. Returning from a product list with RESULT_OK
 * reloads everything.
 */
package com.dev.obat24.wishlist;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.View;

import com.dev.obat24.R;
import com.dev.obat24.account.login.LoginActivity;
import com.dev.obat24.api.ApiSupportedActivity;
import com.dev.obat24.product.list.ProductListGridLayoutManager;
import com.dev.obat24.tools.AppUtils;
import com.dev.obat24.tools.LayoutUtils;
import com.google.gson.JsonObject;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;

import retrofit2.Call;
import retrofit2.Response;

public class WishlistActivity extends ApiSupportedActivity {
    /**
     * Indicator for the delete request, matched in both getCall and doOnApiCallSuccess.
     */
    public static final int INDICATOR_CALL_REMOVE_WISHLIST = 3;
    /**
     * Public because the adapter, not this class, starts ProductListActivity with this request
     * code; onActivityResult reloads on RESULT_OK for it.
     */
    public static final int FROM_PRODUCT_LIST = 52;

    View layoutEmpty;
    RecyclerView recyclerView;

    List<WishlistItem> wishlist = new ArrayList<>();
    /**
     * Id of the list being deleted, read later by getCall when the request is built and by
     * doOnApiCallSuccess to drop the local entry; null until wishlistRemove runs.
     */
    Integer wishlistIdToBeRemoved = null;

    private final int FROM_LOGIN = 51;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.wishlist_activity);

        layoutEmpty = findViewById(R.id.layout_empty);
        recyclerView = findViewById(R.id.recyclerview);

        initToolbar((Toolbar)findViewById(R.id.toolbar), "Kotak P3K");

        if(getDbHelper().getLoggedinAccount() == null){
            Intent i = new Intent(act(), LoginActivity.class);
            i.putExtra("INDICATOR_RETURN_ON_SUCCESS", true);
            startActivityForResult(i, FROM_LOGIN);
        }
        else{
            init();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if(requestCode == FROM_LOGIN){
            // Any result other than RESULT_OK closes the screen without loading anything.
            if(resultCode != RESULT_OK){
                finish();
                return;
            }

            init();
        }
        else if(requestCode == FROM_PRODUCT_LIST && resultCode == RESULT_OK){
            init();
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    // Call indicator 71 fetches the user's wishlists
    private void init() {
        setProgressDialog(71, getString(R.string.loading_title));
        initApiCall(71);
    }

    public void wishlistRemove(Integer id) {
        // The id must be stored before initApiCall because getCall reads this field rather than
        // taking a parameter.
        this.wishlistIdToBeRemoved = id;
        setProgressDialog(INDICATOR_CALL_REMOVE_WISHLIST, getString(R.string.loading_title));
        initApiCall(INDICATOR_CALL_REMOVE_WISHLIST);
    }

    @Override
    protected Call<JsonObject> getCall(int otherCallIndicator) {
        if (otherCallIndicator == 71)
            return getApiService().getWishlist(getDbHelper().getUserId());
        else if (otherCallIndicator == INDICATOR_CALL_REMOVE_WISHLIST)
            return getApiService().wishlistRemove(getDbHelper().getUserId(), wishlistIdToBeRemoved, "ALL");
        else
            return super.getCall(otherCallIndicator);
    }

    @Override
    protected void doOnApiCallSuccess(int indicator, Response<JsonObject> r) {
        if (indicator == 71) {
            Type type = new TypeToken<List<WishlistItem>>(){}.getType();
            // Parses the reply's wishlist array into a temporary list, then copies it into the
            // field so the list object held by an existing adapter stays current.
            List<WishlistItem> wishlist = AppUtils.getInstance().gsonFormatter().fromJson(r.body().get("wishlist"), type);
            this.wishlist.clear();
            this.wishlist.addAll(wishlist);

            refreshWishlistDisplay(true);
        } else if (indicator == INDICATOR_CALL_REMOVE_WISHLIST) {
            WishlistItem toBeRemoved = null;
            // Matches with equals since ids are Integer objects; the entry is removed locally
            // instead of refetching the whole list, and an id that isn't found leaves the list
            // unchanged.
            for(WishlistItem item : this.wishlist)
                if(item.id.equals(wishlistIdToBeRemoved)){
                    toBeRemoved = item;
                    break;
                }
            if(toBeRemoved != null){
                this.wishlist.remove(toBeRemoved);
            }

            refreshWishlistDisplay(false);
        } else
            super.doOnApiCallSuccess(indicator, r);
    }

    /**
     * newAdapter true builds a fresh adapter and grid layout manager after a full load; false only
     * notifies the adapter already attached, so it relies on an earlier load with items having set
     * one. An empty list shows layoutEmpty instead of the grid, for example after the last
     * wishlist is deleted.
     */
    private void refreshWishlistDisplay(Boolean newAdapter){
        if (wishlist.size() == 0) {
            LayoutUtils.getInstance().setVisibility(layoutEmpty, true);
            LayoutUtils.getInstance().setVisibility(recyclerView, false);
        }
        else {
            if(newAdapter == true) {
                recyclerView.setAdapter(
                        new WishlistActivityRecyclerAdapter(this, wishlist)
                );
                recyclerView.setLayoutManager(
                        new ProductListGridLayoutManager(this, AppUtils.getInstance().gridColumnBasedOnScreenSize(act()))
                );
            }
            else{
                recyclerView.getAdapter().notifyDataSetChanged();
            }
            LayoutUtils.getInstance().setVisibility(layoutEmpty, false);
            LayoutUtils.getInstance().setVisibility(recyclerView, true);
        }
    }
}
