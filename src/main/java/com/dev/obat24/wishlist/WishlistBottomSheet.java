/*
 * Bottom sheet that lists the user's wishlists in a horizontal strip so a product can be saved
 * into one by tapping it; a plus button opens WishlistAddBottomSheet to create a new name. It
 * depends on a WishlistHelper, set through setHelper before the sheet is shown, for the host
 * activity, the API calls and the save itself. When the user is logged in, setupDialog starts the
 * fetch with INDICATOR_CALL_GET_WISHLIST, and the reply returns through
 * WishlistHelper.doOnApiCallSuccess into replaceWishlist. New names exist only in this sheet's
 * list until one is tapped, which posts the product with that label.
 */
package com.dev.obat24.wishlist;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.request.RequestOptions;
import com.dev.obat24.R;
import com.dev.obat24.base.BaseBottomSheet;
import com.dev.obat24.tools.LayoutUtils;
import com.dev.obat24.tools.MessageHelper;

import java.util.ArrayList;
import java.util.List;

public class WishlistBottomSheet extends BaseBottomSheet {
    WishlistHelper helper = null;
    View layoutMain;
    View layoutLoading;
    View buttonAdd;
    View buttonCancel;
    RecyclerView recyclerView;

    /**
     * Owned list shared by reference with the adapter; it is only changed in place so the adapter
     * keeps seeing it.
     */
    List<WishlistItem> wishlist = new ArrayList<>();
    /**
     * Reference to this sheet for use inside the anonymous listeners, where this means the
     * listener.
     */
    WishlistBottomSheet thisWishlistBottomSheet;
    WishlistRecyclerViewAdapter adapter;

    public WishlistBottomSheet setHelper(WishlistHelper helper){
        this.helper = helper;
        return this;
    }

    /**
     * Copies the argument before clearing because it may be this.wishlist itself, as setupDialog
     * passes when logged out; clearing first would empty the source and lose every entry. The add
     * button is shown in both cases, once the list is known.
     */
    public void replaceWishlist(List<WishlistItem> wishlist){
        List<WishlistItem> items = new ArrayList<>(wishlist);
        this.wishlist.clear();
        this.wishlist.addAll(items);

        if(adapter != null)
            adapter.notifyDataSetChanged();

        if(this.wishlist.size() == 0){
            LayoutUtils.getInstance().setText(layoutLoading, "Sentuh tombol plus (+) untuk membuat baru");
            LayoutUtils.getInstance().setVisibility(layoutLoading, true);
            LayoutUtils.getInstance().setVisibility(recyclerView, false);
        }
        else{
            LayoutUtils.getInstance().setVisibility(layoutLoading, false);
            LayoutUtils.getInstance().setVisibility(recyclerView, true);
        }

        LayoutUtils.getInstance().setVisibility(buttonAdd, true);
    }

    @SuppressLint("RestrictedApi")
    @Override
    public void setupDialog(Dialog dialog, int style) {
        super.setupDialog(dialog, style);

        thisWishlistBottomSheet = this;

        View contentView = View.inflate(getContext(), R.layout.wishlist_bottomsheet, null);
        setContentView(dialog, contentView);

        layoutMain = contentView.findViewById(R.id.layout_main);
        layoutLoading = contentView.findViewById(R.id.layout_loading);
        buttonAdd = contentView.findViewById(R.id.button_add);
        buttonCancel = contentView.findViewById(R.id.button_cancel);
        recyclerView = contentView.findViewById(R.id.recyclerview);
        adapter = new WishlistRecyclerViewAdapter(wishlist);
        // helper.activity is dereferenced here and below, so setHelper must have been called
        // before the dialog is set up.
        recyclerView.setLayoutManager(new LinearLayoutManager(helper.activity, LinearLayoutManager.HORIZONTAL, false));
        recyclerView.setHasFixedSize(false);
        recyclerView.setAdapter(adapter);


        buttonAdd.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (helper.activity != null && !helper.activity.isFinishing() && helper.activity.getSupportFragmentManager() != null) {
                    new WishlistAddBottomSheet()
                            .setActivity(helper.activity)
                            .setBottomSheet(thisWishlistBottomSheet)
                            .show(helper.activity.getSupportFragmentManager());
                }
            }
        });

        buttonCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });

        // When logged out no request is made, and the current list is shown again as it is, with
        // the create-new hint if it's empty.
        if(helper.activity.getDbHelper().getLoggedinAccount() != null) {
            helper.activity.initApiCall(WishlistHelper.INDICATOR_CALL_GET_WISHLIST);
        }
        else{
            replaceWishlist(this.wishlist);
        }

        setExpandedOnShow();
    }

    /**
     * Names are compared case-insensitively, so "Flu" is rejected when "flu" exists. The new item
     * has no id and no image URLs and goes to position 0; nothing is sent to the server here.
     */
    public void addNewWishlist(String label) {
        for (WishlistItem item : wishlist)
            if (item.label.toLowerCase().equals(label.toLowerCase())) {
                new MessageHelper(helper.activity)
                        .setTitle("Oops")
                        .setMessage("Sudah ada kotak P3K dengan nama yang sama")
                        .show();

                return;
            }

        WishlistItem newItem = new WishlistItem();
        newItem.label = label;

        this.wishlist.add(0, newItem);

        if (adapter != null)
            adapter.notifyDataSetChanged();

        if (wishlist.size() == 0) {
            LayoutUtils.getInstance().setText(layoutLoading, "Sentuh tombol plus (+) untuk membuat baru");
            LayoutUtils.getInstance().setVisibility(layoutLoading, true);
            LayoutUtils.getInstance().setVisibility(this.recyclerView, false);
        } else {
            LayoutUtils.getInstance().setVisibility(layoutLoading, false);
            LayoutUtils.getInstance().setVisibility(this.recyclerView, true);
        }
    }


    public class WishlistRecyclerViewAdapter extends RecyclerView.Adapter<WishlistRecyclerViewAdapter.ViewHolder> {
        List<WishlistItem> wishlist;

        WishlistRecyclerViewAdapter(List<WishlistItem> wishlist) {
            this.wishlist = wishlist;
        }

        @Override
        public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.wishlist_bottomsheet_recycler, parent, false);
            return new ViewHolder(view);
        }

        @Override
        public void onBindViewHolder(final ViewHolder viewHolder, int position) {
            if(position < 0 || position >= wishlist.size())
                return;

            final WishlistItem item = wishlist.get(position);

            viewHolder.textViewName.setText(item.label);

            // New local items have null imageUrls, so a null list, an empty list or an empty first
            // URL all clear the image instead of loading one; only the first URL is shown.
            if(!(item.imageUrls == null || item.imageUrls.size() <= 0)){
                String imageUrl = item.imageUrls.get(0);
                if(imageUrl != null && !imageUrl.isEmpty()) {
                    Glide.with(helper.activity)
                            .load(imageUrl)
                            .apply(RequestOptions.diskCacheStrategyOf(DiskCacheStrategy.ALL))
                            .into(viewHolder.imageView);
                } else
                    viewHolder.imageView.setImageDrawable(null);
            }
            else
                viewHolder.imageView.setImageDrawable(null);

            viewHolder.layoutMain.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Reads the position at click time rather than the bound position, so the
                    // entry used is the one now shown even if items were inserted above it since
                    // binding.
                    WishlistItem tempWishlist = wishlist.get(viewHolder.getAdapterPosition());
                    if(tempWishlist == null)
                        return;
                    // An entry without a label can't be saved, so the tap is ignored and the sheet
                    // stays open; otherwise the label alone names the target list for the post
                    // request.
                    if(tempWishlist.label == null || tempWishlist.label.isEmpty())
                        return;

                    helper.addToWishlist(tempWishlist.label);
                    dismiss();
                }
            });
        }

        @Override
        public int getItemCount() {
            return wishlist.size();
        }

        class ViewHolder extends RecyclerView.ViewHolder {
            View layoutMain;
            TextView textViewName;
            ImageView imageView;

            ViewHolder(View view) {
                super(view);
                layoutMain = view.findViewById(R.id.layout_main);
                textViewName = view.findViewById(R.id.textview_name);
                imageView = view.findViewById(R.id.imageview_product);
            }
        }
    }
}
