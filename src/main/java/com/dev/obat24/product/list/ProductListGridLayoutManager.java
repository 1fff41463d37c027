package com.dev.obat24.product.list;

import android.content.Context;
import android.support.v7.widget.GridLayoutManager;

/**
 * The vertical grid of the product and bingkisan lists, with one column per spanCount.
 */
public class ProductListGridLayoutManager extends GridLayoutManager {

    public ProductListGridLayoutManager(Context context, int spanCount) {
        super(context, spanCount);
    }
}
