/*
 * Holds one product image entry, with its position label and its normal and large URLs; Gson maps
 * url_large onto urlLarge, and the class has no setters.
 */
package com.dev.obat24.product.objects;

import com.google.gson.annotations.SerializedName;

public class ProductImage {

    private String position;
    private String url;
    @SerializedName("url_large")
    private String urlLarge;

    public ProductImage(String position, String url, String urlLarge) {
        this.position = position;
        this.url = url;
        this.urlLarge = urlLarge;
    }

    public String getPosition() {
        return position;
    }

    public String getUrl() {
        return url;
    }

    public String getUrlLarge() {
        return urlLarge;
    }
}
