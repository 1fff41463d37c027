/*
 * Binds a list of gift bundles to cards for BingkisanActivity and keeps each card's quantity
 * picker in step with the local cart. Binding fills each card's name, image and price per unit,
 * and reads the stored cart quantity under "BING_" plus the id. The plus and minus handlers add or
 * remove one unit through AppUtils and then ask the activity to refresh its total. A tap on the
 * card opens the bundle's detail through the activity. The activity also holds one button-row
 * height that every card reads after its first layout.
 */
package com.dev.obat24.bingkisan;

import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.request.RequestOptions;
import com.dev.obat24.R;
import com.dev.obat24.cart.Cart;
import com.dev.obat24.tools.AppUtils;
import com.dev.obat24.tools.LinkUtil;
import com.dev.obat24.tools.RepeatListener;

import java.util.List;

public class BingkisanRecyclerAdapter extends RecyclerView.Adapter<BingkisanRecyclerAdapter.ViewHolder> {
    /**
     * Supplies the database helper, navigation to the detail screen, total refreshes and the
     * shared button-row height.
     */
    private BingkisanActivity activity;
    /**
     * Held by reference, so getItemCount and the click handlers always see the list's current
     * contents.
     */
    private List<Bingkisan> bingkisanList;

    public BingkisanRecyclerAdapter(BingkisanActivity _activity, List<Bingkisan> _bingkisanList) {
        activity = _activity;
        bingkisanList = _bingkisanList;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Inflated without attaching to the parent, because the RecyclerView attaches the row
        // itself.
        View v = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.bingkisan_recycler, parent, false);
        ViewHolder vh = new ViewHolder(v);
        return vh;
    }

    public static class ViewHolder extends RecyclerView.ViewHolder {
        public View itemView;
        public View mainLayout;
        public TextView textViewName, textViewPrice;
        public ImageView imageView;
        public View numberPickerLayout;
        public Button numberPickerPlus, numberPickerMinus;
        public TextView numberPickerText;
        public View outStock;

        public ViewHolder(View v) {
            super(v);
            itemView = v;
            mainLayout = v.findViewById(R.id.bingkisan_recycler_link_detail);
            textViewName = (TextView) v.findViewById(R.id.bingkisan_recycler_card_maintext);
            textViewPrice = (TextView) v.findViewById(R.id.bingkisan_recycler_card_price);
            imageView = (ImageView) v.findViewById(R.id.bingkisan_recycler_card_image);

            numberPickerLayout = v.findViewById(R.id.bingkisan_recycler_card_numberpicker_layout);
            numberPickerPlus = (Button) v.findViewById(R.id.bingkisan_recycler_card_numberpicker_plus);
            numberPickerMinus = (Button) v.findViewById(R.id.bingkisan_recycler_card_numberpicker_minus);
            numberPickerText = (TextView) v.findViewById(R.id.bingkisan_recycler_card_numberpicker_text);

            outStock = v.findViewById(R.id.bingkisan_recycler_card_outstock);
        }
    }

    @Override
    public void onBindViewHolder(final ViewHolder holder, final int position) {
        // Skips binding when the position is beyond the list, leaving the recycled views as they
        // were.
        if (bingkisanList.size() > position) {
            final Bingkisan item = bingkisanList.get(position);
            holder.mainLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Bingkisan bi = bingkisanList.get(holder.getAdapterPosition());
                    if (bi != null) {
                        activity.goToBingkisanDetail(bi);
                    }
                }
            });
            holder.textViewName.setText(item.getName());
            // An image is loaded only if the name is non-null, non-empty and not the literal text
            // "null". The relative name is appended to the bundle image base URL, with noimage
            // shown on error or when there is no image.
            if (item.getImage() != null && !item.getImage().isEmpty() && !item.getImage().equals("null") && activity != null) {
                Glide.with(activity)
                        .load(LinkUtil.getInstance().getImageBingkisanBaseUrl() + item.getImage())
                        .apply(RequestOptions.diskCacheStrategyOf(DiskCacheStrategy.ALL)
                        .placeholder(R.drawable.product_placeholder)
                        .error(R.drawable.noimage))
                        .into(holder.imageView);
            } else {
                holder.imageView.setImageResource(R.drawable.noimage);
            }

            // Unlike the detail screen, the unit is optional here: with no unit, only the
            // formatted price is shown.
            String format = AppUtils.getInstance().currencyFormat(item.getPrice());
            if (item.getSatuanBingkisan() != null) {
                format += " / " + item.getSatuanBingkisan().toLowerCase();
            }
            holder.textViewPrice.setText(format);

            holder.numberPickerText.setText(
                    AppUtils.getInstance()
                            .standardNumberFormat(
                                    activity
                                            .getDbHelper()
                                            .getProductQuantityInCart("BING_" + item.getID().toString())
                            )
            );
            // The handlers look up the bundle by the holder's current adapter position at click
            // time, not by the bound position. They guard against NO_POSITION and a shorter list,
            // so a removed or moved row does nothing.
            holder.mainLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (holder.getAdapterPosition() != RecyclerView.NO_POSITION
                            && bingkisanList.size() > holder.getAdapterPosition()) {
                        Bingkisan bingkisan = bingkisanList.get(holder.getAdapterPosition());
                        if (bingkisan != null) {
                            activity.goToBingkisanDetail(bingkisan);
                        }
                    }
                }
            });
            holder.numberPickerPlus.setOnTouchListener(new RepeatListener(400, 100, new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (holder.getAdapterPosition() != RecyclerView.NO_POSITION
                            && bingkisanList.size() > holder.getAdapterPosition()) {
                        Bingkisan bingkisan = bingkisanList.get(holder.getAdapterPosition());
                        if (bingkisan != null) {
                            // The same cap rule as the detail screen applies. For example, with
                            // maxQty 0 and text "2", the new count 3 is allowed as long as it does
                            // not exceed MAXIMUM_BUY_BINGKISAN.
                            Integer newQuantity = Integer.parseInt(holder.numberPickerText.getText().toString()) + 1;
                            Integer maximumQuantity = bingkisan.getMaxQty() <= 0 ? AppUtils.MAXIMUM_BUY_BINGKISAN : bingkisan.getMaxQty();
                            if (newQuantity <= maximumQuantity) {
                                // One unit per press: quantity 1.0 and a subtotal of one unit's
                                // price, under the same "BING_" key that binding reads.
                                AppUtils.getInstance().addToCart(
                                        activity,
                                        new Cart(
                                                "BING_" + bingkisan.getID().toString(),
                                                bingkisan.getImage(),
                                                bingkisan.getName(),
                                                bingkisan.getPrice().doubleValue(),
                                                bingkisan.getMaxQty(),
                                                AppUtils.STEP_BUY,
                                                false,
                                                1.0,
                                                bingkisan.getPrice().doubleValue() * 1.0,
                                                bingkisan.getSatuanBingkisan()
                                        )
                                );

                                holder.numberPickerText.setText(String.valueOf(newQuantity));
                                // This card's text is updated directly rather than rebound, and
                                // the activity refreshes its overall total.
                                activity.updateCartTotal();
                            }
                        }
                    }
                }
            }));

            holder.numberPickerMinus.setOnTouchListener(new RepeatListener(400, 100, new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (holder.getAdapterPosition() != RecyclerView.NO_POSITION
                            && bingkisanList.size() > holder.getAdapterPosition()) {
                        Bingkisan bingkisan = bingkisanList.get(holder.getAdapterPosition());
                        if (bingkisan != null) {
                            // A press at "0" gives -1 and is ignored, so the stored quantity is
                            // never asked to go below zero.
                            Integer newQuantity = Integer.parseInt(holder.numberPickerText.getText().toString()) - 1;
                            if (newQuantity >= 0) {
                                AppUtils.getInstance().subtractFromCart(
                                        activity,
                                        new Cart(
                                                "BING_" + bingkisan.getID().toString(),
                                                bingkisan.getImage(),
                                                bingkisan.getName(),
                                                bingkisan.getPrice().doubleValue(),
                                                bingkisan.getMaxQty(),
                                                AppUtils.STEP_BUY,
                                                false,
                                                1.0,
                                                bingkisan.getPrice().doubleValue() * 1.0,
                                                bingkisan.getSatuanBingkisan()
                                        )
                                );
                                holder.numberPickerText.setText(String.valueOf(newQuantity));
                                activity.updateCartTotal();
                            }
                        }
                    }
                }
            }));

            // Visibility must be set before the layout listener runs, because the listener reads
            // it to choose which view gets the height.
            if (item.isOutOfStock()) {
                holder.numberPickerLayout.setVisibility(View.GONE);
                holder.outStock.setVisibility(View.VISIBLE);
            } else {
                holder.numberPickerLayout.setVisibility(View.VISIBLE);
                holder.outStock.setVisibility(View.GONE);
            }

            // Sizes the button row from the image once the image has been laid out. The listener
            // removes itself in both branches: left registered, its new height asked for another
            // layout pass after every pass, without end.
            holder.imageView.getViewTreeObserver().addOnGlobalLayoutListener(
                    new ViewTreeObserver.OnGlobalLayoutListener() {
                        @Override
                        public void onGlobalLayout() {
                            int height = -1;
                            holder.imageView.getViewTreeObserver().removeGlobalOnLayoutListener(this);
                            // The first card to finish layout computes the height and stores it,
                            // and later cards reuse it. For example, a measured image height of
                            // 215 gives 215 * 30 / 100 = 64 in integer arithmetic. A result of 0
                            // is not counted as declared, so the next card computes again.
                            if (activity.isButtonHeightDeclared()) {
                                height = activity.getButtonLayoutHeight();
                            } else {
                                holder.imageView.getMeasuredWidth();
                                // the button row is 30% of the image height, shared by all items
                                height = holder.imageView.getMeasuredHeight() * 30 / 100;
                                activity.setButtonLayoutHeight(height);
                            }
                            // Only the visible one of the two views is resized; a card whose views
                            // are both hidden keeps its layout height.
                            if (holder.numberPickerLayout.getVisibility() == View.VISIBLE) {
                                LinearLayout.LayoutParams params=(LinearLayout.LayoutParams)holder.numberPickerLayout.getLayoutParams();
                                params.height = height;
                                holder.numberPickerLayout.setLayoutParams(params);
                            } else if (holder.outStock.getVisibility() == View.VISIBLE) {
                                LinearLayout.LayoutParams params=(LinearLayout.LayoutParams)holder.outStock.getLayoutParams();
                                params.height = height;
                                holder.outStock.setLayoutParams(params);
                            }
                        }
                    }
            );
        }
    }

    @Override
    public int getItemCount() {
        return bingkisanList.size();
    }
}
