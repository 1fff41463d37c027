package com.dev.obat24.merchandise;

import com.dev.obat24.tools.AppUtils;

/**
 * Gson model of one merchandise line of an order (an element of "merchandise" in the order data).
 * Rows are shown by MerchandiseRecyclerAdapter: the image name is appended to the merchandise
 * image base URL.
 */
public class Merchandise {

    private String name;
    private String image;
    private int qty;
    private double price;

    public String getName() {
        return name;
    }

    public String getImage() {
        return image;
    }

    public int getQty() {
        return qty;
    }

    /**
     * The price in the app's currency format, e.g. 15000 gives the same text as the product rows.
     */
    public String getPriceText() {
        return AppUtils.getInstance().currencyFormat(price);
    }
}
