/*
 * Binds a list of vouchers to card rows in a RecyclerView. For each row, onBindViewHolder
 * reformats the expiry timestamp and builds a numbered terms text. It then picks the background,
 * big value label and condition line from the lower-cased voucher type. It also wires a
 * copy-to-clipboard action and a tap that expands or collapses the terms. getNominalValue shortens
 * amounts with "rb"/"jt" suffixes for the card face, while getVoucherValueSnk gives the full
 * currency form for the terms.
 */
package com.dev.obat24.home.voucher;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.support.design.widget.Snackbar;
import android.support.v7.widget.RecyclerView;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.dev.obat24.R;
import com.dev.obat24.base.BaseActivity;
import com.dev.obat24.tools.AppUtils;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

public class VoucherListAdapter extends RecyclerView.Adapter<VoucherListAdapter.VoucherListViewHolder>{
    /**
     * Held by reference from the constructor, so changes to the caller's list show up in
     * getItemCount and binding.
     */
    List<VoucherList> objects;
    BaseActivity activity;

    public VoucherListAdapter(BaseActivity activity, List<VoucherList> objects){
        this.activity=activity;
        this.objects=objects;
    }

    @Override
    public VoucherListViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.voucher_list_recycler, parent, false);
        return new VoucherListViewHolder(view);
    }

    @Override
    public void onBindViewHolder(final VoucherListViewHolder holder,final int position) {
        final String code = objects.get(position).getKodeVoucher();
        String masaBerlaku = objects.get(position).getMasaBerlaku();

        // Parses the server timestamp and re-renders it with the month spelled out in the app
        // locale; if parsing fails, the raw string is shown unchanged.
        SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", AppUtils.getInstance().getLocale());

        SimpleDateFormat formatter2 = new SimpleDateFormat("dd MMM yyyy HH:mm:ss", AppUtils.getInstance().getLocale());
        try {
            Date inputDate = formatter.parse(masaBerlaku);
            masaBerlaku = formatter2.format(inputDate);
        } catch (ParseException e) {
            e.printStackTrace();
        }

        String snk;

        // Type matching is case-insensitive, so "Voucher Partner" and "voucher partner" both hit
        // this branch; partner terms list only minimum spend and expiry.
        if (objects.get(position).getJenisVoucher().toLowerCase().equals("voucher partner")){
            snk = "1. Minimal belanja "+AppUtils.getInstance().currencyFormat(objects.get(position).getMinimalTransaksi())+"\n2. Berlaku hingga "+masaBerlaku;
        }else {
            // A non-empty product adds a product clause as point 3, pushing expiry to point 4;
            // without it expiry is point 3.
            if (!objects.get(position).getProduk().isEmpty()) {
                snk = "1. Nilai voucher " + getVoucherValueSnk(position) + "\n2. Minimal belanja " + AppUtils.getInstance().currencyFormat(objects.get(position).getMinimalTransaksi()) + "\n3. Berlaku untuk produk " + objects.get(position).getProduk()+"\n4. Berlaku hingga "+masaBerlaku;
            } else {
                snk = "1. Nilai voucher " + getVoucherValueSnk(position) + "\n2. Minimal belanja " + AppUtils.getInstance().currencyFormat(objects.get(position).getMinimalTransaksi()) + "\n3. Berlaku hingga "+masaBerlaku;
            }
        }

        // Holders are recycled, and the partner branch below enlarges this text to 50sp, so the
        // size captured at inflation is restored first; otherwise a reused partner row would carry
        // the big text into other voucher types.
        holder.voucherValue.setTextSize(TypedValue.COMPLEX_UNIT_PX, holder.defaultValueTextSize);

        if (objects.get(position).getJenisVoucher().toLowerCase().equals("voucher partner")){
            holder.backgroundVoucher.setBackgroundResource(R.drawable.voucher_partner_background);

            // Shows only the first letter of the partner name as the big value, sized up on the
            // next line.
            holder.voucherValue.setText(objects.get(position).getPartner().substring(0, 1));

            holder.voucherValue.setTextSize(TypedValue.COMPLEX_UNIT_SP,50f);

            holder.voucherType.setText("Voucher "+objects.get(position).getPartner());

            String condition = "Minimal belanja "+AppUtils.getInstance().currencyFormat(objects.get(position).getMinimalTransaksi());
            holder.voucherCondition.setText(condition);

            holder.voucherCode.setText(code);

            holder.voucherDate.setText("Hingga "+masaBerlaku);

            holder.voucherSnK.setText(snk);
        }else if(objects.get(position).getJenisVoucher().toLowerCase().equals("voucher pengiriman")){
            holder.backgroundVoucher.setBackgroundResource(R.drawable.voucher_pengiriman_background);

            holder.voucherValue.setText(getVoucherValue(position));

            holder.voucherType.setText(objects.get(position).getJenisVoucher());

            String condition = "Minimal belanja "+AppUtils.getInstance().currencyFormat(objects.get(position).getMinimalTransaksi());
            holder.voucherCondition.setText(condition);

            holder.voucherCode.setText(code);

            holder.voucherDate.setText("Hingga "+masaBerlaku);

            holder.voucherSnK.setText(snk);
        }else if(objects.get(position).getJenisVoucher().toLowerCase().equals("voucher produk")){
            holder.backgroundVoucher.setBackgroundResource(R.drawable.voucher_produk_background);

            holder.voucherValue.setText(getVoucherValue(position));

            holder.voucherType.setText(objects.get(position).getJenisVoucher());

            // Product vouchers add "for selected products" to the minimum-spend line.
            String condition = "Minimal belanja "+AppUtils.getInstance().currencyFormat(objects.get(position).getMinimalTransaksi())+", untuk produk pilihan";
            holder.voucherCondition.setText(condition);

            holder.voucherCode.setText(code);

            holder.voucherDate.setText("Hingga "+masaBerlaku);

            holder.voucherSnK.setText(snk);
        }else{
            holder.backgroundVoucher.setBackgroundResource(R.drawable.voucher_umum_background);

            holder.voucherValue.setText(getVoucherValue(position));

            holder.voucherType.setText(objects.get(position).getJenisVoucher());

            String condition = "Minimal belanja "+AppUtils.getInstance().currencyFormat(objects.get(position).getMinimalTransaksi());
            holder.voucherCondition.setText(condition);

            holder.voucherCode.setText(code);

            holder.voucherDate.setText("Hingga "+masaBerlaku);

            holder.voucherSnK.setText(snk);
        }



        // A fresh listener replaces any earlier one on each bind, so the captured code always
        // belongs to the current row.
        holder.copyLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ClipboardManager clipboard = (ClipboardManager) activity.getSystemService(activity.CLIPBOARD_SERVICE);
                ClipData clip = ClipData.newPlainText("SAMPLEAPP KODE VOUCHER", code);
                clipboard.setPrimaryClip(clip);

                Snackbar.make(holder.itemView,"Kode voucher tersalin", Snackbar.LENGTH_SHORT).show();
            }
        });

        // Collapses the terms on every bind so a recycled row never shows the previous voucher's
        // expanded state.
        holder.snKLayout.setVisibility(View.GONE);

        // The date row acts as the toggle for the terms panel.
        holder.showSnK.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (holder.snKLayout.getVisibility()==View.GONE){
                    holder.snKLayout.setVisibility(View.VISIBLE);
                }else{
                    holder.snKLayout.setVisibility(View.GONE);
                }
            }
        });
    }

    /**
     * Shortens an amount for the card face. The length tests count characters of whatever
     * standardNumberFormat returns, separators included. Over 3 characters uses thousands ("rb"),
     * over 6 uses millions ("jt"). The value is divided and floored, and "+" marks a remainder.
     * For example, if the "jt" branch is taken for 1500000, 1.5 floors to 1 and 500000 is left
     * over, giving "1jt+"; for 25000 in the "rb" branch, 25 with no remainder gives "25rb".
     */
    public String getNominalValue(double nominal){
        String nominalValue = AppUtils.getInstance().standardNumberFormat(nominal);
        if (nominalValue.length()>3){
            double rawValue = 1000.0;
            String suffix = "rb";
            if (nominalValue.length()>6){
                rawValue = 1000000.0;
                suffix = "jt";
            }
            double value = nominal / rawValue;
            value = Math.floor(value);
            nominalValue = AppUtils.getInstance().standardNumberFormat(value);

            nominalValue = nominalValue + suffix;
            if (nominal % rawValue != 0){
                nominalValue = nominalValue + "+";
            }
        }

        return nominalValue;
    }

    /**
     * Percent wins over nominal: persen "10" gives "10%"; with an empty persen the nominal is
     * shortened by getNominalValue.
     */
    public String getVoucherValue(int i){
        if (!objects.get(i).getPersen().isEmpty()){
            return objects.get(i).getPersen()+"%";
        }else{
            return getNominalValue(objects.get(i).getNominal());
        }

    }

    /**
     * Same percent-or-nominal choice as getVoucherValue, but the nominal keeps its full currency
     * form for the terms text.
     */
    public String getVoucherValueSnk(int i){
        if (!objects.get(i).getPersen().isEmpty()){
            return objects.get(i).getPersen()+"%";
        }else{
            return AppUtils.getInstance().currencyFormat(objects.get(i).getNominal());
        }

    }

    public class VoucherListViewHolder extends RecyclerView.ViewHolder{
        public RelativeLayout backgroundVoucher;
        public TextView voucherValue;
        public TextView voucherType;
        public TextView voucherCondition;
        public RelativeLayout copyLayout;
        public TextView voucherCode;
        public TextView voucherDate;
        public TextView voucherSnK;
        public RelativeLayout showSnK;
        public LinearLayout snKLayout;
        /**
         * Text size in pixels read from the inflated layout, restored with COMPLEX_UNIT_PX on each
         * bind.
         */
        public float defaultValueTextSize;
        /**
         * Used as the anchor view for the "copied" Snackbar.
         */
        public View itemView;

        public VoucherListViewHolder(View itemView) {
            super(itemView);

            this.itemView=itemView;

            backgroundVoucher=(RelativeLayout)itemView.findViewById(R.id.voucher_list_recycler_value_background);
            voucherValue=(TextView)itemView.findViewById(R.id.voucher_list_recycler_value);
            defaultValueTextSize=voucherValue.getTextSize();
            voucherType=(TextView)itemView.findViewById(R.id.voucher_list_recycler_type);
            voucherCondition=(TextView) itemView.findViewById(R.id.voucher_list_recycler_condition);
            copyLayout=(RelativeLayout) itemView.findViewById(R.id.voucher_list_recycler_copy);
            voucherCode=(TextView)itemView.findViewById(R.id.voucher_list_recycler_kode);
            // The date layout doubles as the control that shows or hides the terms panel.
            showSnK=(RelativeLayout)itemView.findViewById(R.id.voucher_list_recycler_date_layout);
            snKLayout=(LinearLayout)itemView.findViewById(R.id.voucher_list_recycler_snk_layout);
            voucherDate=(TextView)itemView.findViewById(R.id.voucher_list_recycler_date);
            voucherSnK=(TextView)itemView.findViewById(R.id.voucher_list_recycler_snk_text);
        }
    }

    @Override
    public int getItemCount() {
        return objects.size();
    }


}
