/*
 * Turns a JSON block of product highlights into a list and shows it as a horizontal strip under a
 * header. The caller assigns the public context and view fields, then calls setData, then
 * displayData. setData hands the current context to a new adapter, so context must be set first.
 * displayData does nothing while context or any of the three views is null, and it hides the
 * container when the list is null or empty.
 */
package com.dev.obat24.home.beranda.highlight;

import android.content.Context;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.dev.obat24.product.objects.Product;
import com.dev.obat24.tools.AppUtils;
import com.dev.obat24.tools.DataUtils;
import com.google.gson.JsonObject;
import com.google.gson.reflect.TypeToken;

import java.util.List;

public class HighlightHelper {

    /**
     * The constructor always overwrites this default. The value is passed on to the adapter, where
     * it picks the analytics event and the list type.
     */
    private int type = 1;
    public Context context;
    public View container;
    private String header;
    public TextView textViewHeader;
    public RecyclerView recyclerView;
    private HighlightRecyclerAdapter adapter;
    private List<Highlight> highlights;

    public HighlightHelper(int type) {
        this.type = type;
    }

    /**
     * Gson fills these fields by name from each element of the "highlights" array.
     */
    class Highlight {
        String title;
        Integer id;
        List<Product> products;
    }

    public void setData(JsonObject data) {
        if (DataUtils.getInstance().isValidString(data, "header")) {
            // When "header" is not a valid string, any earlier header value is kept.
            header = data.get("header").getAsString();
        }
        highlights = AppUtils.getInstance().gsonFormatter()
                .fromJson(data.get("highlights"), new TypeToken<List<Highlight>>() {}.getType());
        adapter = new HighlightRecyclerAdapter(context, highlights, type);
    }

    public void displayData() {
        if (context == null) return;
        if (container == null) return;
        if (textViewHeader == null) return;
        if (recyclerView == null) return;
        if (highlights != null && highlights.size() > 0) {
            container.setVisibility(View.VISIBLE);
            textViewHeader.setText(header);
            recyclerView.setLayoutManager(new LinearLayoutManager(context, LinearLayoutManager.HORIZONTAL, false));
            recyclerView.setAdapter(adapter);
        } else {
            container.setVisibility(View.GONE);
        }
    }

}
