/*
 * Binds payment methods into selectable rows and reports a tap back to whichever of three activity
 * types hosts the list. Each bind hands the row's radio, layout and note view to the PaymentMethod
 * and stores the row's click listener on it, so code holding the payment object can reach that
 * row's views and handler. An info line appears for COD when a saved INFO_COD text exists, and for
 * bank transfer with fixed text. In ChoosePaymentActivity, binding the last row marks the payment
 * layout as loaded.
 */
package com.dev.obat24.transaction.checkout.payment;

import android.content.SharedPreferences;
import android.support.v7.widget.AppCompatRadioButton;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.dev.obat24.R;
import com.dev.obat24.api.ApiSupportedActivity;
import com.dev.obat24.biller.BillerPaymentActivity;
import com.dev.obat24.tools.MessageHelper;
import com.dev.obat24.tools.TransactionUtils;
import com.dev.obat24.transaction.PaymentMethod;
import com.dev.obat24.transaction.choose.ChoosePaymentActivity;

import java.util.List;

public class CheckoutRecyclerPayment extends RecyclerView.Adapter<CheckoutRecyclerPayment.CheckoutPaymentViewHolder> {
    List<PaymentMethod> paymentList;
    ApiSupportedActivity activity;

    public CheckoutRecyclerPayment(ApiSupportedActivity activity, List<PaymentMethod> paymentList) {
        this.activity = activity;
        this.paymentList = paymentList;
    }

    @Override
    public CheckoutPaymentViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.checkout_payment_recycler, parent, false);
        return new CheckoutPaymentViewHolder(view);
    }

    @Override
    public void onBindViewHolder(CheckoutPaymentViewHolder holder, int position) {
        final PaymentMethod payment = paymentList.get(position);
        // These setters run on every bind, so each PaymentMethod is handed the views of the row
        // that most recently showed it.
        payment.setRadio(holder.mainRadio);
        payment.setLayout(holder.parentView);
        payment.setTextViewNote(holder.noteText);
        holder.mainText.setText(payment.getName());
        TransactionUtils.getInstance().getPaymentImage(payment, activity, holder.mainImage);

        if(!payment.getAdditionalNote().isEmpty()){
            holder.additionalNoteText.setText(payment.getAdditionalNote());
            holder.additionalNoteText.setVisibility(View.VISIBLE);
        }else{
            holder.additionalNoteText.setVisibility(View.GONE);
        }

        String infoCOD = "";

        // Reads the preferences file named after the package, in mode 0 (private). An absent or
        // empty INFO_COD leaves infoCOD empty, so the COD info line stays hidden.
        SharedPreferences setting = activity.getSharedPreferences(activity.getPackageName(), 0);
        if (!setting.getString("INFO_COD", "").equals("")) {
            infoCOD = setting.getString("INFO_COD", "");
        }

        // This if/else always sets a visibility, which resets recycled rows. The bank-transfer
        // check below must come after it, or the else here would hide its message again.
        if(payment.getMetode().equals("COD") && !infoCOD.isEmpty()){
            holder.infoText.setText(infoCOD);
            holder.infoText.setVisibility(View.VISIBLE);
        }else{
            holder.infoText.setVisibility(View.GONE);
        }

        if(payment.getMetode().equals("BANK TRANSFER")){
            holder.infoText.setText("Untuk transfer dengan cek otomatis gunakan Virtual Account / Transfer BCA");
            holder.infoText.setVisibility(View.VISIBLE);
        }

        // The selection is reported before the active check, so an inactive method is still passed
        // to the activity, and the user also sees its message.
        final View.OnClickListener clickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(activity instanceof CheckoutPaymentShippingActivity){
                    ((CheckoutPaymentShippingActivity)activity).setSelectedPaymentPosition(payment);
                }else if(activity instanceof ChoosePaymentActivity){
                    ((ChoosePaymentActivity)activity).setSelectedPaymentPosition(payment);
                }else if(activity instanceof BillerPaymentActivity){
                    ((BillerPaymentActivity)activity).setSelectedPaymentPosition(payment);
                }

                if(!payment.isActive()){
                    new MessageHelper(activity).setMessage(payment.getMessage()).show();
                }
            }
        };

        // The same listener is stored on the payment and attached to both the radio and the whole
        // row, so either tap takes one path.
        payment.setDefaultOnClickListener(clickListener);

        holder.mainRadio.setOnClickListener(clickListener);
        holder.parentView.setOnClickListener(clickListener);

        // RecyclerView binds rows lazily, so this may not run until the user scrolls to the last
        // row, and it can repeat when that row is rebound. An empty list never sets the flag.
        if(activity instanceof ChoosePaymentActivity && position == paymentList.size() - 1){
            ((ChoosePaymentActivity)activity).paymentLayoutDoneLoad = true;
            ((ChoosePaymentActivity)activity).afterSetupLayout();
        }
    }

    @Override
    public int getItemCount() {
        return paymentList.size();
    }

    public static class CheckoutPaymentViewHolder extends RecyclerView.ViewHolder {
        public View itemView;
        public View parentView;
        public AppCompatRadioButton mainRadio;
        public TextView mainText;
        public ImageView mainImage;
        public TextView noteText;
        public TextView additionalNoteText;
        public TextView infoText;

        public CheckoutPaymentViewHolder(View v){
            super(v);

            this.itemView = v;

            parentView = v.findViewById(R.id.checkout_payment_recycler_parent);
            mainRadio = (AppCompatRadioButton) v.findViewById(R.id.checkout_payment_recycler_radio);
            mainImage = (ImageView) v.findViewById(R.id.checkout_payment_recycler_image);
            mainText = (TextView) v.findViewById(R.id.checkout_payment_recycler_main_text);
            additionalNoteText = (TextView) v.findViewById(R.id.checkout_payment_recycler_additional_note);
            noteText = (TextView) v.findViewById(R.id.checkout_payment_recycler_note);
            infoText = (TextView) v.findViewById(R.id.info_payment);
        }
    }
}
