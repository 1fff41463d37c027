/*
 * Binds the review list to product_rating_item rows, showing name, date, verification badge,
 * stars, title, description and helpful count. It keeps the very list that ProductRatingActivity
 * parsed. A like tap raises the item's helpful count in memory, asks the activity through
 * likeRating to send the like, and rewrites the button text without waiting for the server.
 */
package com.dev.obat24.product.productrating;

import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RatingBar;
import android.widget.TextView;

import com.dev.obat24.R;
import com.dev.obat24.tools.AppUtils;
import com.dev.obat24.tools.LayoutUtils;

import java.util.List;

public class ProductRatingAdapter extends RecyclerView.Adapter<ProductRatingAdapter.ViewHolder> {

    private List<ProductRatingItem> items;
    private ProductRatingActivity activity;

    /**
     * Stores the list reference as given, so getItemCount and binding read the activity's parsed
     * items directly.
     */
    public ProductRatingAdapter(ProductRatingActivity _context, List<ProductRatingItem> _list) {
        activity = _context;
        items = _list;
    }

    public static class ViewHolder extends RecyclerView.ViewHolder {

        View parentView;
        TextView txtUserName, txtDate, txtVerification, txtTitle, txtDescription, btnLike;
        RatingBar ratingBar;

        public ViewHolder(View v) {
            super(v);
            parentView = v;
            txtUserName = (TextView) v.findViewById(R.id.product_rating_item_name);
            txtDate = (TextView) v.findViewById(R.id.product_rating_item_date);
            txtVerification = (TextView) v.findViewById(R.id.product_rating_item_verification);
            ratingBar = (RatingBar) v.findViewById(R.id.product_rating_item_rating_bar);
            txtTitle = (TextView) v.findViewById(R.id.product_rating_item_title);
            txtDescription = (TextView) v.findViewById(R.id.product_rating_item_description);
            btnLike = (TextView) v.findViewById(R.id.product_rating_item_like_button);
        }
    }

    @Override
    public ProductRatingAdapter.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View mainView = LayoutInflater.from(parent.getContext()).inflate(R.layout.product_rating_item, parent, false);

        ProductRatingAdapter.ViewHolder viewHolder = new ProductRatingAdapter.ViewHolder(mainView);
        return viewHolder;
    }

    @Override
    public void onBindViewHolder(final ViewHolder innerHolder, int position) {
        // Binding happens only for a position inside the list; any other position leaves the
        // recycled row as it was.
        if (position >= 0 && position < items.size()) {
            final ProductRatingItem item = items.get(position);

            LayoutUtils.getInstance().setText(innerHolder.txtUserName, item.getUserName());
            // The date is formatted with the pattern "d MMM yyyy  HH:mm", which has two spaces,
            // and is set as HTML.
            LayoutUtils.getInstance().setHtmlText(innerHolder.txtDate, AppUtils.getInstance().displayDate(item.getDate(), "d MMM yyyy  HH:mm"));

            // The verification badge shows only for a positive value; 0 hides it.
            if (item.getVerification() > 0) {
                innerHolder.txtVerification.setVisibility(View.VISIBLE);
            } else {
                innerHolder.txtVerification.setVisibility(View.GONE);
            }

            innerHolder.ratingBar.setRating(item.getRate());

            // A null title or description is shown as the literal "Empty".
            if (item.getJudul() != null) {
                LayoutUtils.getInstance().setHtmlText(innerHolder.txtTitle, item.getJudul());
            } else {
                LayoutUtils.getInstance().setHtmlText(innerHolder.txtTitle, "Empty");
            }

            if (item.getDeskripsi() != null) {
                LayoutUtils.getInstance().setHtmlText(innerHolder.txtDescription, item.getDeskripsi());
            } else {
                LayoutUtils.getInstance().setHtmlText(innerHolder.txtDescription, "Empty");
            }

            // A null or zero helpful count shows the default like text; for example, 3 shows
            // "Ulasan ini berguna bagi 3 orang".
            if (item.getHelpfull() != null && item.getHelpfull() > 0) {
                LayoutUtils.getInstance().setText(innerHolder.btnLike, "Ulasan ini berguna bagi " + item.getHelpfull().toString() + " orang");
            } else {
                LayoutUtils.getInstance().setText(innerHolder.btnLike, activity.getString(R.string.product_rating_like_text));
            }

            innerHolder.btnLike.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // A null count becomes 1, otherwise it is raised by one. Every tap raises it
                    // again and sends another like request through the activity.
                    if (item.getHelpfull() == null) {
                        item.setHelpfull(1);
                    } else {
                        item.setHelpfull(item.getHelpfull() + 1);
                    }

                    activity.likeRating(item.getId());
                    LayoutUtils.getInstance().setText(innerHolder.btnLike, "Ulasan ini berguna bagi " + item.getHelpfull().toString() + " orang");

                }
            });
        }
    }

    @Override
    public int getItemCount() {
        return items.size();
    }
}
