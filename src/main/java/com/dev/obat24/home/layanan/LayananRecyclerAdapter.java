/*
 * Binds service tiles, each an icon and a label, into grid cells and turns a tap into navigation
 * chosen by the tile's tag. Most tags open a fixed activity. The live chat tag calls back into the
 * owning FragmentLayanan, and the FSoft tag chooses between a web view and a login screen from a
 * stored session and id. The item list is held by reference, so the caller's later edits appear
 * here after a notify.
 */
package com.dev.obat24.home.layanan;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.dev.obat24.R;
import com.dev.obat24.bantuan.BantuanActivity;
import com.dev.obat24.base.BaseActivity;
import com.dev.obat24.base.BaseListRecyclerObject;
import com.dev.obat24.fsoft.FSoftLoginActivity;
import com.dev.obat24.fsoft.FSoftWebViewActivity;
import com.dev.obat24.medicall.MedicallFormActivity;
import com.dev.obat24.product.preorder.ProductPreorderActivity;
import com.dev.obat24.tools.AppUtils;
import com.dev.obat24.transaction.payment_confirmation.PaymentConfirmationCodeActivity;
import com.dev.obat24.wishlist.WishlistActivity;

import java.util.List;

public class LayananRecyclerAdapter extends RecyclerView.Adapter<LayananRecyclerAdapter.LayananViewHolder> {

    /**
     * Finds the image and text views once per inflated cell, so rebinding does not search the
     * layout again.
     */
    public static class LayananViewHolder extends RecyclerView.ViewHolder {
        public View itemView;
        public ImageView imageView;
        public TextView textView;

        public LayananViewHolder(View v) {
            super(v);
            itemView = v;
            imageView = (ImageView) itemView.findViewById(R.id.simple_list_recycler_image);
            textView = (TextView) itemView.findViewById(R.id.simple_list_recycler_text);
        }
    }

    BaseActivity activity;
    List<BaseListRecyclerObject> objects;

    /**
     * May be null; then the live chat tile does nothing when tapped.
     */
    FragmentLayanan fragmentLayanan = null;

    public LayananRecyclerAdapter(BaseActivity activity, FragmentLayanan fragmentLayanan, List<BaseListRecyclerObject> bookmarksRecyclerData) {
        this.activity = activity;
        this.fragmentLayanan = fragmentLayanan;
        this.objects = bookmarksRecyclerData;
    }

    @Override
    public LayananViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.home_fragment_layanan_recycler, parent, false);
        LayananViewHolder vh = new LayananViewHolder(v);
        return vh;
    }

    @Override
    public void onBindViewHolder(final LayananViewHolder holder, int position) {
        holder.textView.setText(objects.get(position).getText());
        holder.imageView.setImageResource(objects.get(position).getIcon());
        // A new listener is set on each bind, replacing the one left from the cell's previous
        // item.
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The item is looked up with getAdapterPosition at tap time rather than the bound
                // position, so it matches what the cell now shows after list changes. A null tag,
                // or a tag with no case such as TAG_LAYANAN_LACAK, leaves the tap without effect.
                if (objects.get(holder.getAdapterPosition()).getTag() != null) {
                    switch (objects.get(holder.getAdapterPosition()).getTag()) {
                        case FragmentLayanan.TAG_LAYANAN_KONFIRMASI:
                            activity.startActivity(new Intent(activity, PaymentConfirmationCodeActivity.class));
                            break;
                        case FragmentLayanan.TAG_LAYANAN_PREORDER:
                            ProductPreorderActivity.Factory.launch(activity);
                            break;
                        case FragmentLayanan.TAG_LAYANAN_LIVE_CHAT:
                            if (fragmentLayanan != null) {
                                fragmentLayanan.initZopimChat();
                            }
                            break;
                        case FragmentLayanan.TAG_LAYANAN_BANTUAN:
                            activity.startActivity(new Intent(activity, BantuanActivity.class));
                            break;
                        case FragmentLayanan.TAG_LAYANAN_MEDICALL:
                            activity.startActivity(new Intent(activity, MedicallFormActivity.class));
                            break;
                        case FragmentLayanan.TAG_LAYANAN_WISHLIST:
                            activity.startActivity(new Intent(activity, WishlistActivity.class));
                            break;
                        case FragmentLayanan.TAG_LAYANAN_FSOFT:
                            // Session and id are kept in a private preferences file named after
                            // the app package.
                            SharedPreferences sharedPref = activity.getSharedPreferences(activity.getPackageName(), Context.MODE_PRIVATE);

                            // Missing keys come back as empty strings, which count as no session
                            // below.
                            String fSoftSession = sharedPref.getString("SESSION_FSOFT", "");
                            String fSoftId = sharedPref.getString("ID_FSOFT", "");

                            // Starts as expired so an empty session goes to login; for example
                            // session "" with any id opens FSoftLoginActivity.
                            boolean fSoftExpired = true;

                            if (fSoftSession != null && !fSoftSession.isEmpty()) {
                                // The stored session must be a decimal number, since it passes
                                // through Long.parseLong before the expiry check.
                                fSoftExpired = AppUtils.isSessionFSoftExpired(Long.parseLong(fSoftSession));
                            }

                            // Both a live session and a non-empty id are needed; a valid session
                            // with an empty id still opens the login screen.
                            if (!fSoftExpired && fSoftId != null && !fSoftId.isEmpty()) {
                                // The stored id is appended as the query value of a fixed
                                // dashboard address, and the result is handed to the web view
                                // under INDICATOR_EXTRA_URL.
                                String url = "https://staging.service.example/DasboardOutlet/ViewHome_login?id=" + fSoftId;

                                Intent intent = new Intent(activity, FSoftWebViewActivity.class);
                                intent.putExtra("INDICATOR_EXTRA_URL", url);
                                activity.startActivity(intent);
                            }
                            else {
                                activity.startActivity(new Intent(activity, FSoftLoginActivity.class));
                            }
                            break;
                    }
                }
            }
        });
    }

    @Override
    public int getItemCount() {
        // The count comes from the shared list, so it follows the caller's edits.
        return objects.size();
    }

}
