/*
 * Coordinates saving a product into a wishlist from an ApiSupportedActivity:
 * openWishlistBottomsheet either shows its one WishlistBottomSheet, created in the constructor and
 * reused, or sends the user to LoginActivity with FROM_LOGIN_TO_WISHLIST. Its getCall and
 * doOnApiCallSuccess build and handle the two wishlist requests by indicator, with getCall
 * returning null for any other, so they take effect only when the host activity passes those
 * indicators to them. The product id and the chosen label are kept in fields between starting a
 * request and building it.
 */
package com.dev.obat24.wishlist;

import android.app.Activity;
import android.content.Intent;
import android.widget.Toast;

import com.dev.obat24.R;
import com.dev.obat24.account.login.LoginActivity;
import com.dev.obat24.api.ApiSupportedActivity;
import com.dev.obat24.tools.AppUtils;
import com.dev.obat24.tools.MessageHelper;
import com.google.gson.JsonObject;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.List;

import retrofit2.Call;
import retrofit2.Response;

public class WishlistHelper {
    public static final int INDICATOR_CALL_GET_WISHLIST = 88;
    public static final int INDICATOR_CALL_POST_WISHLIST = 89;

    public static final int FROM_LOGIN_TO_WISHLIST = 87;

    /**
     * Both are read when getCall builds the post request, so they must be set before initApiCall
     * with INDICATOR_CALL_POST_WISHLIST.
     */
    public Integer productIdToBeSaved = null;
    public String wishlistLabelToBeSaved = null;

    WishlistBottomSheet wishlistBottomSheet;

    public ApiSupportedActivity activity;

    public WishlistHelper(ApiSupportedActivity activity){
        this.activity = activity;

        wishlistBottomSheet = new WishlistBottomSheet().setHelper(this);
    }

    public void setProductIdToBeSaved(Integer id) {
        productIdToBeSaved = id;
    }

    /**
     * Looks only at the result code: RESULT_OK reopens the sheet, which now finds a logged-in
     * account; anything else shows the need-login toast.
     */
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (resultCode == Activity.RESULT_OK) {
            openWishlistBottomsheet();
        }
        else{
            Toast.makeText(activity, activity.getString(R.string.need_login), Toast.LENGTH_SHORT).show();
        }
    }

    public void addToWishlist(String label) {
        this.wishlistLabelToBeSaved = label;
        activity.initApiCall(INDICATOR_CALL_POST_WISHLIST);
    }

    public void openWishlistBottomsheet() {
        if(activity == null || activity.isFinishing())
            return;

        if(activity.getDbHelper().getLoggedinAccount() == null){
            Intent i = new Intent(activity, LoginActivity.class);
            i.putExtra("INDICATOR_RETURN_ON_SUCCESS", true);
            activity.startActivityForResult(i, FROM_LOGIN_TO_WISHLIST);
        }
        else{
            wishlistBottomSheet.show(activity.getSupportFragmentManager());
        }
    }

    public Call<JsonObject> getCall(int indicator) {
        if(indicator == INDICATOR_CALL_GET_WISHLIST)
            return activity.getApiService().getWishlist(activity.getDbHelper().getUserId());
        else if(indicator == INDICATOR_CALL_POST_WISHLIST)
            return activity.getApiService().wishlistAdd(activity.getDbHelper().getUserId(), productIdToBeSaved, wishlistLabelToBeSaved);

        return null;
    }

    public void doOnApiCallSuccess(int indicator, Response<JsonObject> r) {
        if(indicator == INDICATOR_CALL_GET_WISHLIST){
            Type type = new TypeToken<List<WishlistItem>>(){}.getType();
            List<WishlistItem> wishlist = AppUtils.getInstance().gsonFormatter().fromJson(r.body().get("wishlist"), type);
            // Hands the parsed list to the sheet, which copies it into its own list.
            this.wishlistBottomSheet.replaceWishlist(wishlist);
        }
        else if(indicator == INDICATOR_CALL_POST_WISHLIST){
            new MessageHelper(activity)
                    .setTitle("Berhasil")
                    .setMessage("Obat telah masuk ke kotak P3K Anda")
                    .show();
        }
    }
}
