/*
 * Renders each shipping or retrieval option as a selectable row with a radio, image, name, a note
 * and, for an active AMBIL DI APOTEK option, an outlet line with a change button. Binding hands
 * the row's radio, parent view and note view to the item, so the item can reach the widgets of the
 * row that currently shows it. Taps on the radio, the row and the info icon go to the host
 * activity only when it is a CheckoutAddressActivity. The activity receives either a selection or
 * a tutorial request, with an offset equal to the row's measured height times the number of rows
 * below it. changePrice writes a formatted price into an item's note.
 */
package com.dev.obat24.transaction;

import android.support.v7.widget.AppCompatRadioButton;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.dev.obat24.R;
import com.dev.obat24.api.ApiSupportedActivity;
import com.dev.obat24.tools.AppUtils;
import com.dev.obat24.tools.TransactionUtils;
import com.dev.obat24.transaction.checkout.address.CheckoutAddressActivity;

import java.util.List;

public class CheckoutRecyclerShippingRetrieval extends RecyclerView.Adapter<CheckoutRecyclerShippingRetrieval.CheckoutPaymentViewHolder>
{
    /**
     * Backing list that onBindViewHolder, getItemCount and changePrice index directly. The click
     * handlers use its size to count the rows below a position.
     */
    List<ShippingRetrievalMethod> shippingRetrievalList;
    /**
     * Supplies strings and is the context for shipping images; when it is a
     * CheckoutAddressActivity, it also receives the selection, tutorial and outlet callbacks.
     */
    ApiSupportedActivity activity;

    public CheckoutRecyclerShippingRetrieval(ApiSupportedActivity activity, List<ShippingRetrievalMethod> shippingRetrievalList) {
        this.activity = activity;
        this.shippingRetrievalList = shippingRetrievalList;
    }

    /**
     * Looks up every view of one inflated row once, so binding does not repeat findViewById for
     * recycled rows.
     */
    public static class CheckoutPaymentViewHolder extends RecyclerView.ViewHolder {
        public View itemView;
        public View parentView;
        public AppCompatRadioButton mainRadio;
        public ImageView mainImage;
        public TextView mainText;
        public TextView noteText;

        public RelativeLayout outletLayout;
        public TextView outletName;
        public Button chooseOutlet;
        public ImageView info;

        public CheckoutPaymentViewHolder(View itemView) {
            super(itemView);
            this.itemView = itemView;
            parentView = itemView.findViewById(R.id.checkout_shipping_retrieval_recycler_parent);
            mainRadio = (AppCompatRadioButton) itemView.findViewById(R.id.checkout_shipping_retrieval_recycler_radio);
            mainImage = (ImageView) itemView.findViewById(R.id.checkout_shipping_retrieval_recycler_image);
            mainText = (TextView) itemView.findViewById(R.id.checkout_shipping_retrieval_recycler_main_text);
            noteText = (TextView) itemView.findViewById(R.id.checkout_shipping_retrieval_recycler_note);

            outletLayout = (RelativeLayout) itemView.findViewById(R.id.checkout_shipping_retrieval_recycler_outlet_layout);
            outletName = (TextView) itemView.findViewById(R.id.checkout_shipping_retrieval_recycler_outlet_name);
            chooseOutlet = (Button) itemView.findViewById(R.id.checkout_shipping_retrieval_recycler_button_change_outlet);

            chooseOutlet = (Button) itemView.findViewById(R.id.checkout_shipping_retrieval_recycler_button_change_outlet);
            info = (ImageView) itemView.findViewById(R.id.checkout_shipping_retrieval_recycler_tutorial);
        }
    }

    @Override
    public CheckoutPaymentViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
        // attachToRoot is false because the RecyclerView attaches the row itself; attaching here
        // as well would fail.
        View view = LayoutInflater.from(viewGroup.getContext())
                .inflate(R.layout.checkout_shipping_retrieval_recycler, viewGroup, false);
        return new CheckoutPaymentViewHolder(view);
    }

    @Override
    public void onBindViewHolder(final CheckoutPaymentViewHolder holder, final int position) {

        // The item is given this row's views before the listeners are built, so getRadio() in the
        // click handler returns this row's radio.
        final ShippingRetrievalMethod shippingRetrieval = shippingRetrievalList.get(position);

        shippingRetrieval.setRadio(holder.mainRadio);
        shippingRetrieval.setLayout(holder.parentView);
        shippingRetrieval.setTextViewNote(holder.noteText);

        holder.mainText.setText(shippingRetrieval.getName());

        TransactionUtils.getInstance().getShippingImage(shippingRetrieval, activity, holder.mainImage);

        // Every category except AMBIL DI APOTEK shows a cost note. A price above 0 is currency
        // formatted. A price of 0 or less shows the handled text for PAKET REGULER and PAKET
        // EKSPRES and "-" for any other category. Pickup rows hide the note. The category must be
        // non-null because equalsIgnoreCase is called on it.
        if(!shippingRetrieval.getCategory().equalsIgnoreCase("AMBIL DI APOTEK"))
        {
            if(shippingRetrieval.getPrice() <= 0)
            {
                if(shippingRetrieval.getCategory().equalsIgnoreCase("PAKET REGULER")||shippingRetrieval.getCategory().equalsIgnoreCase("PAKET EKSPRES"))
                {
                    holder.noteText.setText(activity.getString(R.string.transaction_pengiriman_handled));
                }
                else
                {
                    holder.noteText.setText("-");
                }
            }
            else
            {
                holder.noteText.setText(AppUtils.getInstance().currencyFormat(shippingRetrieval.getPrice()));
            }
            holder.noteText.setVisibility(View.VISIBLE);
        }
        else
        {
            holder.noteText.setVisibility(View.GONE);
        }

        // The outlet line appears only for an active pickup option, with the item's note as the
        // outlet name. The else branch must hide it, because a recycled row may still show it from
        // an earlier item.
        if(shippingRetrieval.getCategory().equalsIgnoreCase("AMBIL DI APOTEK") && shippingRetrieval.isActive())
        {
            shippingRetrieval.setTextViewOutlet(holder.outletName);
            holder.outletLayout.setVisibility(View.VISIBLE);
            holder.outletName.setText(shippingRetrieval.getNote());
        }
        else
        {
            holder.outletLayout.setVisibility(View.GONE);
        }

        // When the option is active and its radio is already checked, the tutorial is shown first;
        // the option is then reported as selected. A disabled option only shows the tutorial. The
        // handler does nothing if the host is not a CheckoutAddressActivity.
        View.OnClickListener listener = new View.OnClickListener() {
            @Override
            public void onClick(View v)
            {
                if(activity instanceof CheckoutAddressActivity)
                {
                    // Counts the rows below this one. Example: with 4 items, position 1 gives
                    // reverse 2, and a measured row height of 120 px gives height 240; the last
                    // row gives 0.
                    int reverse = shippingRetrievalList.size() - position - 1;
                    int height = (holder.itemView.getMeasuredHeight() * reverse);
                    if(shippingRetrieval.isActive())
                    {
                        // enabled
                        if(shippingRetrieval.getRadio().isChecked())
                        {
                            ((CheckoutAddressActivity)activity).showTutorialInfo(shippingRetrieval, height, holder.itemView);
                        }
                        ((CheckoutAddressActivity)activity).setSelectedShippingRetrievalPosition(shippingRetrieval);
                    }
                    else
                    {
                        // disabled
                        ((CheckoutAddressActivity)activity).showTutorialInfo(shippingRetrieval, height, holder.itemView);
                    }
                }
            }
        };

        // The info icon shows the tutorial whether the option is active or not, and it uses the
        // same rows-below offset as the row listener.
        holder.info.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v)
            {
                int reverse = shippingRetrievalList.size() - position - 1;
                int height = (holder.itemView.getMeasuredHeight() * reverse);
                ((CheckoutAddressActivity)activity).showTutorialInfo(shippingRetrieval, height, holder.itemView);
            }
        });

        // Outlet choice is left to the activity; the adapter only forwards the tap.
        holder.chooseOutlet.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v)
            {
                if(activity instanceof CheckoutAddressActivity)
                {
                    ((CheckoutAddressActivity)activity).chooseOutlet();
                }
            }
        });

        // One listener instance is stored on the item and attached to both the radio and the whole
        // row, so a tap on either has the same result.
        shippingRetrieval.setDefaultOnClickListener(listener);
        holder.mainRadio.setOnClickListener(listener);
        holder.parentView.setOnClickListener(listener);
    }

    /**
     * Formats price with the app's currency formatter and stores it through the item's setNote. It
     * does nothing when the list is null, and position must be a valid index into the list.
     */
    public void changePrice(int position, double price)
    {
        if(shippingRetrievalList != null)
        {
            shippingRetrievalList.get(position).setNote(AppUtils.getInstance().currencyFormat(price));
        }
    }

    @Override
    public int getItemCount() {
        // The row count is the list size, so items added to or removed from the list appear only
        // after the adapter is notified.
        return shippingRetrievalList.size();
    }

}
