/*
 * Gson model of one review taken from the "data" array of the rating response. Fields are filled
 * by matching JSON keys, with SerializedName covering the snake_case ones. Only helpfull has a
 * setter, which the adapter uses when a like is tapped.
 */
package com.dev.obat24.product.productrating;

import com.google.gson.annotations.SerializedName;

public class ProductRatingItem {

    Integer id;

    @SerializedName("product_id")
    Integer productId;

    @SerializedName("user_id")
    Integer userId;

    @SerializedName("user_name")
    String userName;

    String date;

    /**
     * rate is a primitive float, so a missing or null key leaves it at 0.
     */
    float rate;

    String judul, deskripsi;

    /**
     * helpfull is a nullable Integer; the adapter treats null as no likes and sets it to 1 on the
     * first tap.
     */
    Integer helpfull, helpless;

    Integer verification;

    public void setHelpfull(Integer helpfull) {
        this.helpfull = helpfull;
    }

    public Integer getId() {
        return id;
    }

    public Integer getProductId() {
        return productId;
    }

    public Integer getUserId() {
        return userId;
    }

    public String getUserName() {
        return userName;
    }

    public String getDate() {
        return date;
    }

    public float getRate() {
        return rate;
    }

    public String getJudul() {
        return judul;
    }

    public String getDeskripsi() {
        return deskripsi;
    }

    public Integer getHelpfull() {
        return helpfull;
    }

    public Integer getVerification() {
        return verification;
    }
}
