/*
 * Renders the bank accounts prepared by the two activities, one row per String array. Each array
 * holds the bank name, account number, branch and account holder at indices 0 to 3.
 * onCreateViewHolder inflates the row layout and RecyclerViewHolder looks up its views once.
 * onBindViewHolder formats indices 1 to 3 through string resources and picks a bundled logo from
 * the name. The list passed to the constructor is kept by reference, so getItemCount reflects its
 * current size.
 */
package com.dev.obat24.transaction.success;

import android.app.Activity;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.dev.obat24.R;

import java.util.List;

public class SuccessBankTransferRecyclerAdapter extends RecyclerView.Adapter<SuccessBankTransferRecyclerAdapter.RecyclerViewHolder> {

    private Activity activity;
    /**
     * Each element must have at least four entries, since onBindViewHolder reads indices 0 to 3
     * without checking.
     */
    private List<String[]> banks;

    public SuccessBankTransferRecyclerAdapter(Activity activity, List<String[]> banks) {
        this.activity = activity;
        this.banks = banks;
    }

    @Override
    public RecyclerViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // The row is inflated with attachToRoot false because RecyclerView attaches the view
        // itself.
        View itemView = LayoutInflater.from(parent.getContext()).inflate(R.layout.success_bank_transfer_bank_recycler, parent, false);
        RecyclerViewHolder viewHolder = new RecyclerViewHolder(itemView);
        return viewHolder;
    }

    @Override
    public void onBindViewHolder(RecyclerViewHolder holder, int position) {
        String[] bank = banks.get(position);

        String bankName = bank[0];

        holder.mainText.setText(bankName);
        // Each value is passed as a format argument to its string resource, so the resource
        // supplies the label around it.
        holder.nomorRekeningText.setText(activity.getResources().getString(R.string.success_bank_transfer_bank_recycler_nomor_rekening, bank[1]));
        holder.kantorCabangText.setText(activity.getResources().getString(R.string.success_bank_transfer_bank_recycler_kantor_cabang, bank[2]));
        holder.atasNamaText.setText(activity.getResources().getString(R.string.success_bank_transfer_bank_recycler_atas_nama, bank[3]));

        // The logo is chosen by a case-insensitive match against four fixed names, each mapped to
        // a bundled drawable. A name matching none of them sets no image in this method.
        if(bankName.equalsIgnoreCase("bca")){
            holder.mainImage.setImageResource(R.drawable.bca);
        }else if(bankName.equalsIgnoreCase("mandiri")){
            holder.mainImage.setImageResource(R.drawable.mandiri);
        }else if(bankName.equalsIgnoreCase("bni")){
            holder.mainImage.setImageResource(R.drawable.bni);
        }else if(bankName.equalsIgnoreCase("bri")){
            holder.mainImage.setImageResource(R.drawable.bri);
        }
    }

    @Override
    public int getItemCount() {
        return banks.size();
    }

    /**
     * Holds the row's views, found once per inflated row so that binding does not search the
     * layout again.
     */
    public static class RecyclerViewHolder extends RecyclerView.ViewHolder {

        /**
         * Shadows ViewHolder's own itemView field with the same view passed to super.
         */
        public View itemView;
        public TextView mainText;
        public ImageView mainImage;

        public TextView nomorRekeningText;
        public TextView kantorCabangText;
        public TextView atasNamaText;

        public RecyclerViewHolder(View itemView) {
            super(itemView);

            this.itemView = itemView;

            mainText = itemView.findViewById(R.id.success_bank_transfer_bank_recycler_title);
            mainImage = itemView.findViewById(R.id.success_bank_transfer_bank_recycler_image);

            this.nomorRekeningText = itemView.findViewById(R.id.success_bank_transfer_bank_recycler_nomor_rekening);
            this.kantorCabangText = itemView.findViewById(R.id.success_bank_transfer_bank_recycler_kantor_cabang);
            this.atasNamaText = itemView.findViewById(R.id.success_bank_transfer_bank_recycler_atas_nama);
        }
    }

}
