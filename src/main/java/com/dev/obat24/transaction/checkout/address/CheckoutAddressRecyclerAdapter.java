/*
 * Binds a list of CheckoutAddress objects into rows inflated from checkout_address_recycler,
 * showing each receiver's full name and formatted address. The adapter keeps the list and activity
 * it was given and reads the list's size whenever RecyclerView asks for a count. Tapping a row
 * hands that address back to the activity, which either returns it as a prescription result or
 * goes on to payment and shipping, depending on its isFromResep flag at tap time.
 */
package com.dev.obat24.transaction.checkout.address;

import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.dev.obat24.R;

import java.util.List;

public class CheckoutAddressRecyclerAdapter extends RecyclerView.Adapter<CheckoutAddressRecyclerAdapter.CheckoutAddressViewHolder> {

    /**
     * Used twice: as the context for formatting address text and as the target of row-click
     * callbacks.
     */
    CheckoutAddressActivity activity;
    List<CheckoutAddress> addresses;

    public CheckoutAddressRecyclerAdapter(CheckoutAddressActivity activity, List<CheckoutAddress> addresses) {
        this.activity = activity;
        this.addresses = addresses;
    }

    public static class CheckoutAddressViewHolder extends RecyclerView.ViewHolder {

        public View itemView;
        public TextView label, nameText, addressText;
        public View mainButton;

        public CheckoutAddressViewHolder(View v) {
            super(v);

            this.itemView = v;

            // Views are looked up once per holder and reused across rebinds, which avoids repeated
            // findViewById calls while scrolling.
            label = (TextView) v.findViewById(R.id.checkout_alamat_recycler_label);
            nameText = (TextView) v.findViewById(R.id.checkout_alamat_recycler_name);
            addressText = (TextView) v.findViewById(R.id.checkout_alamat_recycler_address);
            mainButton = v.findViewById(R.id.checkout_alamat_recycler_button);
        }
    }

    @Override
    public CheckoutAddressViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // attachToRoot is false because RecyclerView attaches the row itself; passing parent still
        // lets the layout params from the XML apply.
        View v = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.checkout_address_recycler, parent, false);

        CheckoutAddressViewHolder vh = new CheckoutAddressViewHolder(v);

        return vh;
    }

    @Override
    public void onBindViewHolder(CheckoutAddressViewHolder holder, int position) {
        // Marked final so the click listener below can capture it. Each bind sets a fresh
        // listener, so a recycled holder always acts on the address now shown.
        final CheckoutAddress address = addresses.get(position);

        holder.nameText.setText(address.getName());
        holder.addressText.setText(address.getAddressString(activity));

        holder.mainButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The flag is read when the row is tapped, not when it is bound, so a change to it
                // between bind and tap decides which path runs.
                if (activity.isFromResep)
                    activity.returnResep(address);
                else
                    activity.initCheckoutPaymentShipping(address);
            }
        });
    }

    @Override
    public int getItemCount() {
        return addresses.size();
    }

}
