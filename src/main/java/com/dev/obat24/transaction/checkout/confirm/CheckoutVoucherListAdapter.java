/*
 * Fills a checkout list of voucher cards from VoucherList items, and sends the chosen voucher code
 * back to CheckoutVoucherActivity through validateVoucher. Each bind reformats the item's expiry
 * timestamp and builds a numbered terms text whose lines depend on the voucher type and the
 * product field. It then picks one of four card styles by the lower-cased jenis text. Card-face
 * amounts come from getVoucherValue in a compact form, while the terms text uses
 * getVoucherValueSnk with the full currency form. Because holders are recycled, each bind first
 * resets the value text size and collapses the terms panel before applying the row's own state.
 */
package com.dev.obat24.transaction.checkout.confirm;

import android.support.v7.widget.RecyclerView;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.dev.obat24.R;
import com.dev.obat24.home.voucher.VoucherList;
import com.dev.obat24.tools.AppUtils;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.List;

public class CheckoutVoucherListAdapter extends RecyclerView.Adapter<CheckoutVoucherListAdapter.VoucherListViewHolder>{

    /**
     * Receives validateVoucher calls from each row's button, with the code of the row that holder
     * was last bound to.
     */
    CheckoutVoucherActivity activity;
    /**
     * getItemCount and every bind read this list directly, so any change to it must be followed by
     * a RecyclerView notify call to keep the rows in step.
     */
    List<VoucherList> objects;

    public CheckoutVoucherListAdapter(CheckoutVoucherActivity activity, List<VoucherList> objects) {
        this.activity = activity;
        this.objects = objects;
    }

    @Override
    public VoucherListViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.checkout_voucher_list_recycler, parent, false);
        return new VoucherListViewHolder(view);
    }

    @Override
    public void onBindViewHolder(final VoucherListViewHolder holder, int position) {
        final String code = objects.get(position).getKodeVoucher();
        String masaBerlaku = objects.get(position).getMasaBerlaku();

        // Both formatters are built on every bind and use the app's locale, so month names
        // produced by the MMM pattern follow that locale.
        SimpleDateFormat in = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", AppUtils.getInstance().getLocale());
        SimpleDateFormat out = new SimpleDateFormat("dd MMM yyyy HH:mm:ss", AppUtils.getInstance().getLocale());
        try {
            // If parsing fails, the exception is only printed and masaBerlaku keeps the raw server
            // text, so the card still shows a value.
            masaBerlaku = out.format(in.parse(masaBerlaku));
        } catch (ParseException e) {
            e.printStackTrace();
        }

        StringBuilder snk = new StringBuilder();

        // Partner vouchers get two terms lines: minimum spend, then expiry. Other vouchers get
        // value and minimum spend, a product line only when getProduk is non-empty, then expiry.
        // The type test lowercases first, so differently cased types still match.
        if(objects.get(position).getJenisVoucher().toLowerCase().equals("voucher partner")){
            snk.append("1. Minimal belanja ").append(AppUtils.getInstance().currencyFormat(objects.get(position).getMinimalTransaksi().intValue()));
            snk.append("\n2. Berlaku hingga ").append(masaBerlaku);
        }else if(!objects.get(position).getProduk().isEmpty()){
            snk.append("1. Nilai voucher ").append(getVoucherValueSnk(position));
            snk.append("\n2. Minimal belanja ").append(AppUtils.getInstance().currencyFormat(objects.get(position).getMinimalTransaksi().intValue()));
            snk.append("\n3. Berlaku untuk produk ").append(objects.get(position).getProduk());
            snk.append("\n4. Berlaku hingga ").append(masaBerlaku);
        }else{
            snk.append("1. Nilai voucher ").append(getVoucherValueSnk(position));
            snk.append("\n2. Minimal belanja ").append(AppUtils.getInstance().currencyFormat(objects.get(position).getMinimalTransaksi().intValue()));
            snk.append("\n3. Berlaku hingga ").append(masaBerlaku);
        }

        // Resets state a recycled holder may carry. The partner branch enlarges the value text to
        // 50sp, and without restoring defaultValueTextSize a later non-partner row would inherit
        // that size. COMPLEX_UNIT_PX is used because that size was captured in pixels. Likewise,
        // an expanded terms panel would otherwise stay open.
        holder.voucherValue.setTextSize(TypedValue.COMPLEX_UNIT_PX, holder.defaultValueTextSize);
        holder.snKLayout.setVisibility(View.GONE);

        // Four card styles are keyed on the lower-cased jenis, and any unrecognised type falls
        // through to the umum background. Only the partner branch shows a letter instead of an
        // amount, and only the produk branch appends ", untuk produk pilihan" to the condition.
        if(objects.get(position).getJenisVoucher().toLowerCase().equals("voucher partner")){
            holder.backgroundVoucher.setBackgroundResource(R.drawable.voucher_partner_background);
            // Shows the first character of the partner name, so partner vouchers require a
            // non-empty partner.
            holder.voucherValue.setText(objects.get(position).getPartner().substring(0, 1));
            holder.voucherValue.setTextSize(TypedValue.COMPLEX_UNIT_SP, 50);
            StringBuilder condition = new StringBuilder();
            condition.append("Minimal belanja ").append(AppUtils.getInstance().currencyFormat(objects.get(position).getMinimalTransaksi().intValue()));
            holder.voucherCondition.setText(condition.toString());
            holder.voucherCode.setText(code);
            StringBuilder valid = new StringBuilder();
            valid.append("Hingga ").append(masaBerlaku);
            holder.voucherDate.setText(valid.toString());
            holder.voucherSnK.setText(snk.toString());
        }else if(objects.get(position).getJenisVoucher().toLowerCase().equals("voucher pengiriman")){
            holder.backgroundVoucher.setBackgroundResource(R.drawable.voucher_pengiriman_background);
            holder.voucherValue.setText(getVoucherValue(position));
            StringBuilder condition = new StringBuilder();
            condition.append("Minimal belanja ").append(AppUtils.getInstance().currencyFormat(objects.get(position).getMinimalTransaksi().intValue()));
            holder.voucherCondition.setText(condition.toString());
            holder.voucherCode.setText(code);
            StringBuilder valid = new StringBuilder();
            valid.append("Hingga ").append(masaBerlaku);
            holder.voucherDate.setText(valid.toString());
            holder.voucherSnK.setText(snk.toString());
        }else if(objects.get(position).getJenisVoucher().toLowerCase().equals("voucher produk")){
            holder.backgroundVoucher.setBackgroundResource(R.drawable.voucher_produk_background);
            holder.voucherValue.setText(getVoucherValue(position));
            StringBuilder condition = new StringBuilder();
            condition.append("Minimal belanja ").append(AppUtils.getInstance().currencyFormat(objects.get(position).getMinimalTransaksi().intValue())).append(", untuk produk pilihan");
            holder.voucherCondition.setText(condition.toString());
            holder.voucherCode.setText(code);
            StringBuilder valid = new StringBuilder();
            valid.append("Hingga ").append(masaBerlaku);
            holder.voucherDate.setText(valid.toString());
            holder.voucherSnK.setText(snk.toString());
        }else{
            holder.backgroundVoucher.setBackgroundResource(R.drawable.voucher_umum_background);
            holder.voucherValue.setText(getVoucherValue(position));
            StringBuilder condition = new StringBuilder();
            condition.append("Minimal belanja ").append(AppUtils.getInstance().currencyFormat(objects.get(position).getMinimalTransaksi().intValue()));
            holder.voucherCondition.setText(condition.toString());
            holder.voucherCode.setText(code);
            StringBuilder valid = new StringBuilder();
            valid.append("Hingga ").append(masaBerlaku);
            holder.voucherDate.setText(valid.toString());
            holder.voucherSnK.setText(snk.toString());
        }

        // code is captured as a final local per bind, so each click sends the code of the item
        // this holder currently shows.
        holder.voucherButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                activity.validateVoucher(code);
            }
        });

        // The panel's open state lives only in the view, and it is cleared on every rebind by the
        // GONE reset above.
        holder.showSnK.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(holder.snKLayout.getVisibility() == View.GONE){
                    holder.snKLayout.setVisibility(View.VISIBLE);
                } else {
                    holder.snKLayout.setVisibility(View.GONE);
                }
            }
        });

    }

    /**
     * Shortens an amount for the card face. The thresholds test the length of the formatted text,
     * so any separators the formatter adds count toward them. Text longer than three characters is
     * shown in thousands with "rb", and longer than six in millions with "jt". The unit count is
     * floored, and a "+" marks a remainder. For example, 25500 with the thousands divider gives
     * floor(25.5) = 25, shown as the formatted 25 plus "rb+", since 25500 % 1000 = 500.
     */
    public String getNominalValue(double nominal){
        String displayNominal = AppUtils.getInstance().standardNumberFormat(nominal);
        if(displayNominal.length() > 3){
            double divider = 1000;
            String unit = "rb";
            if(displayNominal.length() > 6){
                divider = 1000000;
                unit = "jt";
            }

            displayNominal = AppUtils.getInstance().standardNumberFormat(Math.floor(nominal / divider)) + unit;
            if(nominal % divider != 0){
                displayNominal = displayNominal + "+";
            }
        }

        return displayNominal;
    }

    /**
     * A non-empty percentage wins over the nominal. Otherwise the nominal is cut to an int before
     * compact formatting, dropping any fraction.
     */
    public String getVoucherValue(int position){
        if(!objects.get(position).getPersen().isEmpty()){
            return objects.get(position).getPersen() + "%";
        }else{
            return getNominalValue(objects.get(position).getNominal().intValue());
        }
    }

    /**
     * Makes the same percentage-or-nominal choice as getVoucherValue, but formats the nominal in
     * full with currencyFormat for the terms text.
     */
    public String getVoucherValueSnk(int position){
        if(!objects.get(position).getPersen().isEmpty()){
            return objects.get(position).getPersen() + "%";
        }else{
            return AppUtils.getInstance().currencyFormat(objects.get(position).getNominal().intValue());
        }
    }

    @Override
    public int getItemCount() {
        return objects.size();
    }

    public class VoucherListViewHolder extends RecyclerView.ViewHolder{
        public View itemView;
        public RelativeLayout backgroundVoucher;
        public TextView voucherValue;
        public TextView voucherDate;
        public TextView voucherCondition;
        public TextView voucherCode;
        public TextView voucherButton;
        public RelativeLayout showSnK;
        public LinearLayout snKLayout;
        public TextView voucherSnK;
        /**
         * Captured in pixels from the freshly inflated layout, before any bind changes it, so it
         * always holds the layout's own size for the reset in onBindViewHolder.
         */
        public float defaultValueTextSize;

        public VoucherListViewHolder(View v){
            super(v);

            itemView = v;
            backgroundVoucher = (RelativeLayout) v.findViewById(R.id.voucher_list_recycler_value_background);
            voucherValue = (TextView)v.findViewById(R.id.voucher_list_recycler_value);
            defaultValueTextSize = voucherValue.getTextSize();
            voucherCondition = (TextView)v.findViewById(R.id.voucher_list_recycler_condition);
            voucherCode = (TextView)v.findViewById(R.id.voucher_list_recycler_kode);
            voucherButton = (TextView)v.findViewById(R.id.voucher_list_recycler_button);
            // The date row doubles as the tap target that toggles the terms panel.
            showSnK = (RelativeLayout) v.findViewById(R.id.voucher_list_recycler_date_layout);
            snKLayout = (LinearLayout) v.findViewById(R.id.voucher_list_recycler_snk_layout);
            voucherDate = (TextView) v.findViewById(R.id.voucher_list_recycler_date);
            voucherSnK = (TextView) v.findViewById(R.id.voucher_list_recycler_snk_text);
        }
    }
}
