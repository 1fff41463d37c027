package com.dev.obat24.product.list;

import com.dev.obat24.bingkisan.Bingkisan;
import com.dev.obat24.product.objects.Product;

/**
 * One row of a product list: a product, a bingkisan, or a header row. A header row wraps an empty
 * Product and is either a banner (isBanner, with its image and an optional link) or a row of tags.
 */
public class ProductOrBingkisan {
    public static final String TYPE_PRODUCT = "TYPE_PRODUCT";
    public static final String TYPE_BINGKISAN = "TYPE_BINGKISAN";

    private String type;
    private Product product;
    private Bingkisan bingkisan;

    public boolean isBanner = false;
    private String bannerImageUrl;
    /**
     * "" until a link is set, so a banner without "banner_url" has no click target.
     */
    private String bannerUrl = "";
    private String[] tags;

    public ProductOrBingkisan(Product product) {
        this.type = TYPE_PRODUCT;
        this.product = product;
    }

    public ProductOrBingkisan(Bingkisan bingkisan) {
        this.type = TYPE_BINGKISAN;
        this.bingkisan = bingkisan;
    }

    public String getType() {
        return type;
    }

    public Product getProduct() {
        return product;
    }

    public Bingkisan getBingkisan() {
        return bingkisan;
    }

    public void setBanner(boolean banner) {
        isBanner = banner;
    }

    public String getBannerImageUrl() {
        return bannerImageUrl;
    }

    public void setBannerImageUrl(String bannerImageUrl) {
        this.bannerImageUrl = bannerImageUrl;
    }

    public String getBannerUrl() {
        return bannerUrl;
    }

    public void setBannerUrl(String bannerUrl) {
        this.bannerUrl = bannerUrl == null ? "" : bannerUrl;
    }

    public String[] getTags() {
        return tags;
    }

    public void setTags(String[] tags) {
        this.tags = tags;
    }
}
