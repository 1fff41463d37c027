/*
 * Binds shipping methods into rows that show an image and a name. When hosted by
 * ChoosePaymentActivity, it reports the tapped row's position to that activity. Each bind passes
 * the row layout and image to the ShippingMethod, stores the click listener on it, and marks the
 * shipping layout as loaded.
 */
package com.dev.obat24.transaction.checkout.payment;

import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.dev.obat24.R;
import com.dev.obat24.api.ApiSupportedActivity;
import com.dev.obat24.tools.TransactionUtils;
import com.dev.obat24.transaction.ShippingMethod;
import com.dev.obat24.transaction.choose.ChoosePaymentActivity;

import java.util.List;

public class CheckoutRecyclerShipping extends RecyclerView.Adapter<CheckoutRecyclerShipping.CheckoutShippingViewHolder> {

    List<ShippingMethod> shippingList;
    ApiSupportedActivity activity;

    public CheckoutRecyclerShipping(ApiSupportedActivity activity, List<ShippingMethod> shippingList) {
        this.activity = activity;
        this.shippingList = shippingList;
    }

    @Override
    public CheckoutShippingViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.checkout_shipping_recycler, parent, false);
        return new CheckoutShippingViewHolder(view);
    }

    @Override
    public void onBindViewHolder(final CheckoutShippingViewHolder holder, int position) {
        final ShippingMethod payment = shippingList.get(position);
        payment.setLayout(holder.parentView);
        payment.setImage(holder.mainImage);

        // enabled is a nullable Boolean, and only an explicit false disables the image, while null
        // counts as enabled. The else branch re-enables images in recycled rows.
        if(payment.enabled != null && !payment.enabled){
            holder.mainImage.setEnabled(false);
        } else {
            holder.mainImage.setEnabled(true);
        }

        // The inflated layout may lack the text or parent view, hence the null checks here and
        // below.
        if(holder.mainText != null){
            holder.mainText.setText(payment.getName());
            holder.mainText.setVisibility(View.VISIBLE);
        }

        TransactionUtils.getInstance().getShippingImage(payment, activity, holder.mainImage);

        final View.OnClickListener clickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The position is read at click time through getAdapterPosition, so it reflects
                // any moves since binding. It can be RecyclerView.NO_POSITION if the row has left
                // the adapter.
                if(activity instanceof ChoosePaymentActivity){
                    ((ChoosePaymentActivity)activity).setSelectedShippingPosition(holder.getAdapterPosition());
                }
            }
        };

        payment.setDefaultOnClickListener(clickListener);
        if(holder.parentView != null){
            holder.parentView.setOnClickListener(clickListener);
        }

        // Unlike the payment adapter, this runs on every bind rather than only at the last
        // position, so afterSetupLayout is called once per bound row.
        if(activity instanceof ChoosePaymentActivity){
            ((ChoosePaymentActivity)activity).shippingLayoutDoneLoad = true;
            ((ChoosePaymentActivity)activity).afterSetupLayout();
        }
    }

    @Override
    public int getItemCount() {
        return shippingList.size();
    }

    public static class CheckoutShippingViewHolder extends RecyclerView.ViewHolder {
        public View itemView;
        public View parentView;
        public ImageView mainImage;
        public TextView mainText;

        public CheckoutShippingViewHolder(View v){
            super(v);

            this.itemView = v;

            parentView = v.findViewById(R.id.checkout_shipping_recycler_parent);
            mainText = (TextView) v.findViewById(R.id.checkout_shipping_recycler_text);
            mainImage = (ImageView) v.findViewById(R.id.checkout_shipping_recycler_image);
        }
    }
}
