/*
 * Wishlist entry parsed by Gson; imageUrls comes from the JSON key image_urls.
 */
package com.dev.obat24.wishlist;

import com.google.gson.annotations.SerializedName;

import java.util.List;

public class WishlistItem {
    public Integer id;
    public String label;
    @SerializedName("image_urls")
    List<String> imageUrls;
}
