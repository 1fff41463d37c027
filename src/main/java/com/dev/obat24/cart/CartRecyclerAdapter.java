/*
 * Binds the cart list into rows that have quantity plus and minus buttons and a swipe-to-remove
 * flow that can be undone. Swiping calls pendingRemoval, which moves the cart into
 * cartsPendingRemoval, shows the row's background with an undo button, and schedules a Runnable on
 * the adapter's Handler that calls remove after AppUtils.PENDING_REMOVAL_TIMEOUT; undo cancels
 * that Runnable. Every change to quantities or pending removals recomputes the total and cashback
 * through calculateTotal. That method writes straight into the owning CartActivity's views and can
 * also ask it to update the stored cart quantity.
 */
package com.dev.obat24.cart;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.os.Handler;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.request.RequestOptions;
import com.dev.obat24.R;
import com.dev.obat24.product.detail.ProductDetailActivity;
import com.dev.obat24.tools.AppUtils;
import com.dev.obat24.tools.LinkUtil;
import com.dev.obat24.tools.RepeatListener;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class CartRecyclerAdapter extends RecyclerView.Adapter<CartRecyclerAdapter.CartViewHolder>{

    private Handler handler = new Handler();
    /**
     * Maps each pending cart instance to its scheduled removal Runnable so that undo and
     * clearAllHandledRemoval can cancel it. Cart defines no equals or hashCode, so lookups are by
     * identity.
     */
    HashMap<Cart, Runnable> pendingRunnables = new HashMap<Cart, Runnable>();

    CartActivity activity;
    List<Cart> carts;
    NewSwipeHelper swipeHelper;

    /**
     * Holds carts that were swiped away but not yet removed; they stay in carts, are left out of
     * totals and are drawn as the undo background.
     */
    public List<Cart> cartsPendingRemoval;

    public CartRecyclerAdapter(CartActivity activity, List<Cart> carts, NewSwipeHelper swipeHelper) {
        this.activity = activity;
        this.carts = carts;
        this.swipeHelper = swipeHelper;

        cartsPendingRemoval = new ArrayList<Cart>();
    }

    public static class CartViewHolder extends RecyclerView.ViewHolder {
        public ImageView imageView;
        public TextView titleText;
        public TextView priceText;
        public TextView numberPickerText;
        public Button numberpickerPlus;
        public Button numberpickerMinus;
        public TextView subtotalText;

        public TextView undoButton;
        public RelativeLayout foreground;
        public RelativeLayout background;
        public View itemView;

        public CartViewHolder(View itemView) {
            super(itemView);

            this.itemView = itemView;

            foreground = (RelativeLayout) itemView.findViewById(R.id.cart_recycler_foreground);
            background = (RelativeLayout) itemView.findViewById(R.id.cart_recycler_background);

            imageView = (ImageView) itemView.findViewById(R.id.cart_recycler_image);
            titleText = (TextView) itemView.findViewById(R.id.cart_recycler_title);
            priceText = (TextView) itemView.findViewById(R.id.cart_recycler_price);
            numberPickerText = (TextView) itemView.findViewById(R.id.cart_recycler_numberpicker_text);
            numberpickerPlus = (Button) itemView.findViewById(R.id.cart_recycler_numberpicker_plus);
            numberpickerMinus = (Button) itemView.findViewById(R.id.cart_recycler_numberpicker_minus);
            subtotalText = (TextView) itemView.findViewById(R.id.cart_recycler_subtotal);

            undoButton = (TextView) itemView.findViewById(R.id.cart_recycler_undo_button);
        }
    }

    @Override
    public CartViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.cart_recycler, parent, false);

        return new CartViewHolder(view);
    }

    @Override
    @SuppressLint("ClickableViewAccessibility")
    public void onBindViewHolder(final CartViewHolder holder, int position) {
        // Guards against a stale position beyond the end of the list after removals.
        if(position >= 0 && position < carts.size()) {
            final Cart cart = carts.get(position);

            // A pending row shows only its background, and the undo listener is rebound on each
            // bind.
            if(cartsPendingRemoval.contains(cart)) {
                holder.foreground.setVisibility(View.GONE);
                holder.background.setVisibility(View.VISIBLE);

                holder.undoButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // The position is read from the holder at click time, not taken from the
                        // bind, because removals can shift rows after binding; every listener
                        // below uses the same check.
                        if (holder.getAdapterPosition() >= 0 && holder.getAdapterPosition() < carts.size()) {
                            Cart targetCart = carts.get(holder.getAdapterPosition());
                            Runnable pendingRemovalRunnable = pendingRunnables.get(targetCart);
                            pendingRunnables.remove(targetCart);

                            if (pendingRemovalRunnable != null) {
                                handler.removeCallbacks(pendingRemovalRunnable);
                            }

                            // Taking the cart off the pending list and rebinding its row brings
                            // the foreground back. calculateTotal(false) then counts its subtotal
                            // again without touching stored cart quantities.
                            cartsPendingRemoval.remove(targetCart);
                            notifyItemChanged(carts.indexOf(targetCart));
                            calculateTotal(false);
                        }
                    }
                });
            } else {
                holder.foreground.setVisibility(View.VISIBLE);
                holder.background.setVisibility(View.GONE);

                String imageUrl = "";
                // Carts whose product id starts with BING_, or that carry the isBingkisan flag,
                // load images from the bingkisan base URL; all others use the product base URL.
                if(cart.getProductId().startsWith("BING_") || cart.isBingkisan){
                    imageUrl = LinkUtil.getInstance().getImageBingkisanBaseUrl() + cart.getImage();
                }else{
                    imageUrl = LinkUtil.getInstance().getImageProductBaseUrl() + cart.getImage();
                }

                // An image value that is null, empty or the literal text null shows the noimage
                // drawable instead of requesting a URL.
                if(cart.getImage() == null || cart.getImage().isEmpty() || cart.getImage().equals("null")) {
                    holder.imageView.setImageResource(R.drawable.noimage);
                } else {
                    Glide.with(activity)
                            .load(imageUrl)
                            .apply(RequestOptions.diskCacheStrategyOf(DiskCacheStrategy.ALL)
                            .placeholder(R.drawable.product_placeholder)
                            .error(R.drawable.noimage))
                            .into(holder.imageView);
                }

                holder.titleText.setText(cart.getProductName());
                holder.priceText.setText(AppUtils.getInstance().currencyFormat(cart.getProductPrice()));
                // Quantity is a double but is shown rounded, so the plus and minus handlers can
                // parse this text back with Integer.parseInt.
                holder.numberPickerText.setText(String.valueOf(Math.round(cart.getQuantity())));
                holder.subtotalText.setText(AppUtils.getInstance().currencyFormat(cart.getSubtotal()));

                View.OnClickListener detailListener = new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        if (holder.getAdapterPosition() >= 0 && holder.getAdapterPosition() < carts.size()) {
                            Cart targetCart = carts.get(holder.getAdapterPosition());
                            initProductDetail(targetCart);
                        }
                    }
                };
                holder.titleText.setOnClickListener(detailListener);
                holder.imageView.setOnClickListener(detailListener);

                // The step comes from getProductMultiplyQty, so carts without a custom multiply
                // quantity step by AppUtils.STEP_BUY.
                final int step = cart.getProductMultiplyQty();

                holder.numberpickerPlus.setOnTouchListener(new RepeatListener(400, 100, new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        if (holder.getAdapterPosition() >= 0 && holder.getAdapterPosition() < carts.size()) {
                            Cart targetCart = carts.get(holder.getAdapterPosition());

                            // The new count is built from the number shown in the row, not from
                            // the Cart field; e.g. shown 2 with step 2 and price 5000 gives 4, and
                            // if 4 does not exceed getProductMaxQty the subtotal becomes 20000.
                            Integer numPicked = Integer.parseInt(holder.numberPickerText.getText().toString()) + step;
                            if (numPicked <= targetCart.getProductMaxQty()) {
                                targetCart.setQuantity(numPicked);
                                targetCart.setSubtotal(targetCart.getProductPrice() * targetCart.getQuantity());

                                // The Cart passed to addToCart carries only the increment: the
                                // step as quantity and the unit price as subtotal, not the new
                                // totals held in targetCart.
                                AppUtils.getInstance().addToCart(activity, new Cart(targetCart.getProductId(), targetCart.getImage(), targetCart.getProductName(), targetCart.getProductPrice(), targetCart.getProductMaxQty(), targetCart.getProductMultiplyQty(), targetCart.getResep(), step, targetCart.getProductPrice(), targetCart.getSatuan(), targetCart.getPacket()));

                                holder.numberPickerText.setText(String.valueOf(numPicked));
                                holder.subtotalText.setText(AppUtils.getInstance().currencyFormat(targetCart.getSubtotal()));

                                // Passing true makes calculateTotal also call
                                // activity.updateCartQuantity after it refreshes the totals.
                                calculateTotal(true);
                            }
                        }
                    }
                }));

                holder.numberpickerMinus.setOnTouchListener(new RepeatListener(400, 100, new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        if (holder.getAdapterPosition() >= 0 && holder.getAdapterPosition() < carts.size()) {
                            Cart targetCart = carts.get(holder.getAdapterPosition());

                            // There are three outcomes. A positive result lowers the quantity,
                            // exactly 0 asks the activity to confirm removal through
                            // showRemoveDialog, and a negative result does nothing; e.g. shown 1
                            // with step 2 gives -1, and the row stays at 1.
                            Integer numPicked = Integer.parseInt(holder.numberPickerText.getText().toString()) - step;
                            if (numPicked > 0) {
                                targetCart.setQuantity(numPicked);
                                targetCart.setSubtotal(targetCart.getProductPrice() * targetCart.getQuantity());

                                // This uses the ten-argument constructor, so the Cart passed to
                                // subtractFromCart has packet false; as in the plus case, it
                                // carries the step and the unit price as the change.
                                AppUtils.getInstance().subtractFromCart(activity, new Cart(targetCart.getProductId(), targetCart.getImage(), targetCart.getProductName(), targetCart.getProductPrice(), targetCart.getProductMaxQty(), targetCart.getProductMultiplyQty(), targetCart.getResep(), step, targetCart.getProductPrice(), targetCart.getSatuan()));

                                holder.numberPickerText.setText(String.valueOf(Math.round(targetCart.getQuantity())));
                                holder.subtotalText.setText(AppUtils.getInstance().currencyFormat(targetCart.getSubtotal()));

                                calculateTotal(true);
                            } else if (numPicked == 0) {
                                activity.showRemoveDialog(holder.getAdapterPosition());
                            }
                        }
                    }
                }));
            }
        }
    }

    @Override
    public int getItemCount() {
        return carts.size();
    }

    private void initProductDetail(Cart cart) {
        Intent productDetailIntent = new Intent(activity, ProductDetailActivity.class);
        productDetailIntent.putExtra("INDICATOR_EXTRA_PRODUCT_ID", cart.getProductId());
        productDetailIntent.putExtra("INDICATOR_EXTRA_PRODUCT_NAME", cart.getProductName());
        activity.startActivity(productDetailIntent);
    }

    /**
     * Sums the subtotals of carts not pending removal, writes the formatted total and cashback
     * into the activity's text views, and returns the total. Cashback is recomputed from the
     * running total on each counted item, so its final value is total times cashbackValues over
     * 100; e.g. subtotals 10000 and 20000 with cashbackValues 5 give a total of 30000 and cashback
     * of 1500. If no item is counted, both stay at 0.
     */
    public double calculateTotal(boolean updateCart) {
        double total = 0;

        double cashbackValues = activity.cashbackValues;
        double cashback = 0;

        for(int i=0; i<carts.size(); i++) {
            if(!cartsPendingRemoval.contains(carts.get(i))){
                total += carts.get(i).getSubtotal();
                cashback = total * cashbackValues / 100;
            }
        }
        activity.totalText.setText(AppUtils.getInstance().currencyFormat(total));
        activity.totalCashback.setText(AppUtils.getInstance().currencyFormat(cashback));

        if(updateCart) {
            activity.updateCartQuantity();
        }

        return total;
    }

    /**
     * A cart that is already pending is ignored, so a repeated swipe does not schedule a second
     * Runnable.
     */
    public void pendingRemoval(int position) {
        final Cart cart = carts.get(position);
        if(!cartsPendingRemoval.contains(cart)) {
            cartsPendingRemoval.add(cart);
            calculateTotal(false);
            notifyItemChanged(position);

            // The Runnable looks up the cart's index when it runs, not when it is scheduled,
            // because earlier removals may have shifted it.
            Runnable pendingRemovalRunnable = new Runnable() {
                @Override
                public void run() {
                    remove(carts.indexOf(cart));
                }
            };
            handler.postDelayed(pendingRemovalRunnable, AppUtils.PENDING_REMOVAL_TIMEOUT.intValue());
            pendingRunnables.put(cart, pendingRemovalRunnable);
        }
    }

    /**
     * Removes only the first cart whose product id matches; if none matches, nothing changes.
     */
    public void remove(String productId) {
        for(int i=0; i<carts.size(); i++) {
            if(carts.get(i).getProductId().equals(productId)) {
                remove(i);
                break;
            }
        }
    }

    /**
     * Tells the activity to remove the item first, then clears any pending mark and drops the row.
     * It then recalculates with updateCart true and switches the activity layout once the list is
     * empty.
     */
    public void remove(int position) {
        Cart cart = carts.get(position);

        activity.removeItem(cart);

        if(cartsPendingRemoval.contains(cart)) {
            cartsPendingRemoval.remove(cart);
        }
        if(carts.contains(cart)) {
            carts.remove(position);

            notifyItemRemoved(position);
            calculateTotal(true);

            if(carts.size() == 0) {
                activity.switchLayout(false);
            }
        }
    }

    /**
     * Out-of-range positions return false rather than throwing.
     */
    public boolean isPendingRemoval(int position) {
        boolean result = false;
        if(position >= 0 && position < carts.size()) {
            Cart cart = carts.get(position);
            result = cartsPendingRemoval.contains(cart);
        }

        return result;
    }
    
    /**
     * Cancels every scheduled removal but leaves pendingRunnables and cartsPendingRemoval as they
     * are.
     */
    public void clearAllHandledRemoval() {
        for(Runnable runnable : pendingRunnables.values()) {
            handler.removeCallbacks(runnable);
        }
    }
}
