/*
 * One grid menu entry, built with chained setters: a title, an image resource, an optional type
 * and a click listener. setStandardOnClickListener makes a click log a tracking event under the
 * "Main Menu" category with the entry's title. It then opens ProductListActivity with the given
 * type, the title and a search query. setClickListenerWithoutTracking installs any caller listener
 * and skips the tracking.
 */
package com.dev.obat24.home.beranda;

import android.app.Activity;
import android.content.Intent;
import android.view.View;

import com.dev.obat24.product.list.ProductListActivity;
import com.dev.obat24.tools.AppUtils;

public class Menu {
    /**
     * Tracking category sent with every click created by setStandardOnClickListener.
     */
    public static final String TRACKING_CATEGORY = "Main Menu";

    private String title;
    private String type;
    private int image;
    /**
     * Read directly by MenuRecyclerAdapter and set on the cell. It stays null until one of the two
     * listener setters is called.
     */
    public View.OnClickListener onClickListener;

    public String getTitle() {
        return title;
    }
    public String getType() {
        return type;
    }
    public int getImage() {
        return image;
    }

    public Menu setTitle(String title) {
        this.title = title;
        return this;
    }
    public Menu setType(String type) {
        this.type = type;
        return this;
    }
    public Menu setImage(int image) {
        this.image = image;
        return this;
    }
    public Menu setClickListenerWithoutTracking(View.OnClickListener onClickListener) {
        this.onClickListener = onClickListener;
        return this;
    }

    /**
     * Copies the title when called, so setTitle must come first. A later setTitle changes the
     * shown text but not the tracked or sent title. The type argument goes into the intent and
     * does not touch the type field.
     */
    public Menu setStandardOnClickListener(final Activity activity, final String type, final String target) {
        final String title = this.title;

        this.onClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AppUtils.getInstance().addTrackingEvent(activity, Menu.TRACKING_CATEGORY, title, "");

                Intent iList = new Intent(activity, ProductListActivity.class);
                iList.putExtra("INDICATOR_EXTRA_TYPE", type);
                iList.putExtra("INDICATOR_EXTRA_TITLE", title);
                // target is passed unchanged as the search query, for example
                // "mual+muntah+kembung".
                iList.putExtra("INDICATOR_EXTRA_SEARCH_QUERY", target);

                activity.startActivity(iList);
            }
        };
        return this;
    }
}
