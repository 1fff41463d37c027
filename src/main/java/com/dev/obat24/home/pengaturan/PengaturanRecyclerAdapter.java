/*
 * Adapter for the settings lists. Each row shows the text and icon of a BaseListRecyclerObject,
 * and its tag picks the description line and what happens on tap. Most taps open another screen,
 * while rating and logout first ask for confirmation in a dialog. Badge counts are read from the
 * host activity's database helper. The holders currently bound to the notification and point rows
 * are remembered, so the public setCount methods can refresh those badges without a full rebind.
 */
package com.dev.obat24.home.pengaturan;

import android.content.DialogInterface;
import android.content.Intent;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.dev.obat24.R;
import com.dev.obat24.account.login.LoginActivity;
import com.dev.obat24.account.profil.ProfilActivity;
import com.dev.obat24.account.register.RegisterActivity;
import com.dev.obat24.base.BaseActivity;
import com.dev.obat24.base.BaseListRecyclerObject;
import com.dev.obat24.home.MenuActivity;
import com.dev.obat24.home.notifikasi.NotifikasiActivity;
import com.dev.obat24.home.voucher.InboxVoucherActivity;
import com.dev.obat24.k24klikpoint.home.K24KlikPointHomeActivity;
import com.dev.obat24.sqlite.SQLiteDatabaseHelper;
import com.dev.obat24.tools.AppUtils;

import java.util.List;

public class PengaturanRecyclerAdapter extends RecyclerView.Adapter<PengaturanRecyclerAdapter.PengaturanViewHolder> {

    /**
     * Used for strings, the database helper, starting screens and building dialogs, so the host
     * must be a BaseActivity.
     */
    BaseActivity activity;
    /**
     * Held as passed in. getItemCount and every bind read it directly.
     */
    List<BaseListRecyclerObject> objects;

    public PengaturanRecyclerAdapter(BaseActivity activity, List<BaseListRecyclerObject> objects) {
        this.activity = activity;
        this.objects = objects;
    }

    @Override
    public PengaturanViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View itemView = LayoutInflater.from(parent.getContext()).inflate
                (R.layout.home_fragment_akun_saya, parent, false);
        return new PengaturanViewHolder(itemView);
    }

    /**
     * Holder bound to the notification row, or null if that row is not bound. It is set and
     * cleared only in onBindViewHolder, and setCountNotification works only through it.
     */
    PengaturanViewHolder holderAdapter;
    /**
     * The same as holderAdapter, for the point row that setCountK24klikPoint updates.
     */
    PengaturanViewHolder holderAdapterPoint;

    /**
     * If getNotifAll is above 99, the badge shows "99+". Otherwise it shows order plus offer plus
     * direct-message counts, e.g. 3 + 1 + 0 shows "4". Does nothing while no holder is bound to
     * the notification row.
     */
    public void setCountNotification() {
        if (holderAdapter == null) return;
        String notifCount;
        if (activity.getDbHelper().getNotifAll() > 99) {
            notifCount = "99+";
        } else {
            int count = activity.getDbHelper().getNotifOrder();
            count += activity.getDbHelper().getNotifPenawaran();
            count += activity.getDbHelper().getNotifDirectMessages();
            notifCount = String.valueOf(count);
        }

        if (!notifCount.equals("0")) {
            /// set Visible
            holderAdapter.badgeLayout.setVisibility(View.VISIBLE);
            /// set Text
            holderAdapter.badgeText.setText(notifCount);
        } else {
            holderAdapter.badgeLayout.setVisibility(View.GONE);
        }
    }

    /**
     * Updates the point row's badge, and does nothing while that row is unbound. A count of 150
     * shows "99+", 7 shows "7", and 0 hides the badge.
     */
    public void setCountK24klikPoint() {
        if (holderAdapterPoint != null && holderAdapterPoint.badgeLayout != null) {
            String notifCount;
            if (activity.getDbHelper().getNotifK24klikPoint() > 99) {
                notifCount = "99+";
            } else {
                int count = activity.getDbHelper().getNotifK24klikPoint();
                notifCount = String.valueOf(count);
            }

            // The test is on the string, so "99+" always counts as non-zero and shows the badge.
            if (!notifCount.equals("0")) {
                /// set Visible
                holderAdapterPoint.badgeLayout.setVisibility(View.VISIBLE);
                /// set Text
                holderAdapterPoint.badgeText.setText(notifCount);
            } else {
                holderAdapterPoint.badgeLayout.setVisibility(View.GONE);
            }
        }
    }

    @Override
    public void onBindViewHolder(final PengaturanViewHolder holder, int position) {
        // Text and icon use the bind position, while the tag lookups below use getAdapterPosition.
        holder.textView.setText(objects.get(position).getText());
        holder.imageView.setImageResource(objects.get(position).getIcon());

        // A recycled holder no longer belongs to its previous row, so its badge is hidden and it
        // stops being the target of the badge updates until its row sets it again below.
        holder.badgeLayout.setVisibility(View.GONE);
        if (holderAdapter == holder) holderAdapter = null;
        if (holderAdapterPoint == holder) holderAdapterPoint = null;

        // A row with a null tag matches no case. Its description keeps whatever text the holder
        // showed before.
        if (objects.get(holder.getAdapterPosition()).getTag() != null)
            switch (objects.get(holder.getAdapterPosition()).getTag()) {
                case FragmentPengaturan.TAG_PENGATURAN_NOTIF:
                    // The holder is assigned before setCountNotification runs, because that method
                    // returns at once while holderAdapter is null.
                    holderAdapter = holder;
                    setCountNotification();
                    holder.textViewDescription.setText(activity.getString(R.string.akun_saya_deskripsi_notif));
                    break;
                case FragmentPengaturan.TAG_PENGATURAN_LOGIN:
                    holder.textViewDescription.setText(activity.getString(R.string.akun_saya_deskripsi_login));
                    break;
                case FragmentPengaturan.TAG_PENGATURAN_REGISTER:
                    holder.textViewDescription.setText(activity.getString(R.string.akun_saya_deskripsi_daftar));
                    break;
                case FragmentPengaturan.TAG_PENGATURAN_PROFIL:
                    holder.textViewDescription.setText(activity.getString(R.string.akun_saya_deskripsi_profil));
                    break;
                case FragmentPengaturan.TAG_PENGATURAN_RATING:
                    // The description becomes the rate text followed by " (v", the installed
                    // version and ")".
                    String appVersion = AppUtils.getInstance().getVersionNow(activity);
                    String ratingText = activity.getString(R.string.akun_saya_deskripsi_rate);
                    holder.textViewDescription.setText(ratingText + " (v" + appVersion + ")");
                    break;
                case FragmentPengaturan.TAG_PENGATURAN_TENTANG:
                    holder.textViewDescription.setText(activity.getString(R.string.akun_saya_deskripsi_about));
                    break;
                case FragmentPengaturan.TAG_PENGATURAN_K24KLIKPOINT:
                    // As with the notification row, the holder is stored before
                    // setCountK24klikPoint runs, because that method checks it first.
                    holderAdapterPoint = holder;
                    setCountK24klikPoint();
                    holder.textViewDescription.setText(activity.getString(R.string.akun_saya_deskripsi_poin));
                    break;
                case FragmentPengaturan.TAG_PENGATURAN_VOUCHER:
                    holder.textViewDescription.setText(activity.getString(R.string.akun_saya_deskripsi_voucher));
                    break;
                case FragmentPengaturan.TAG_PENGATURAN_LOGOUT:
                    holder.textViewDescription.setText(activity.getString(R.string.akun_saya_deskripsi_logout));
                    break;
            }

        // A new listener replaces the old one on every bind. It reads the position when the tap
        // happens, so it acts on the row the holder currently shows.
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (objects.get(holder.getAdapterPosition()).getTag() != null) {
                    switch (objects.get(holder.getAdapterPosition()).getTag()) {
                        case FragmentPengaturan.TAG_PENGATURAN_NOTIF:
                            activity.startActivity(new Intent(activity, NotifikasiActivity.class));
                            break;
                        case FragmentPengaturan.TAG_PENGATURAN_LOGIN:
                            activity.startActivity(new Intent(activity, LoginActivity.class));
                            break;
                        case FragmentPengaturan.TAG_PENGATURAN_REGISTER:
                            activity.startActivity(new Intent(activity, RegisterActivity.class));
                            break;
                        case FragmentPengaturan.TAG_PENGATURAN_PROFIL:
                            activity.startActivity(new Intent(activity, ProfilActivity.class));
                            break;
                        case FragmentPengaturan.TAG_PENGATURAN_K24KLIKPOINT:
                            activity.startActivity(new Intent(activity, K24KlikPointHomeActivity.class));
                            break;
                        case FragmentPengaturan.TAG_PENGATURAN_VOUCHER:
                            activity.startActivity(new Intent(activity, InboxVoucherActivity.class));
                            break;
                        case FragmentPengaturan.TAG_PENGATURAN_RATING:
                            // The rating tap asks first. OK records the rating and then opens the
                            // store page, while cancel only closes the dialog.
                            new AlertDialog.Builder(activity)
                                    .setMessage(activity.getString(R.string.pengaturan_rate_confirm))
                                    .setPositiveButton(activity.getString(R.string.ok), new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            /// Post Rating
                                            if (activity instanceof MenuActivity)
                                                ((MenuActivity) activity).postRating();

                                            /// Market
                                            AppUtils.getInstance().goToMarket(activity);
                                        }
                                    }).setNegativeButton(activity.getString(R.string.cancel), null).show();
                            break;
                        case FragmentPengaturan.TAG_PENGATURAN_TENTANG:
                            activity.startActivity(new Intent(activity, TentangActivity.class));
                            break;
                        case FragmentPengaturan.TAG_PENGATURAN_LOGOUT:
                            // Logout asks first. Confirming removes the stored login and restarts
                            // MenuActivity, while "no" only closes the dialog.
                            new AlertDialog.Builder(activity)
                                    .setMessage(activity.getString(R.string.pengaturan_logout_confirm))
                                    .setPositiveButton(activity.getString(R.string.pengaturan_logout_button), new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            new SQLiteDatabaseHelper(activity).removeLogin(activity);
                                            Intent intent = new Intent(activity, MenuActivity.class);
                                            // NEW_TASK together with CLEAR_TASK finishes every
                                            // activity in the current task. Back therefore cannot
                                            // return to screens opened while logged in.
                                            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                                            activity.startActivity(intent);
                                        }
                                    }).setNegativeButton(activity.getString(R.string.no), null).show();

                            break;
                    }
                }
            }
        });
    }

    @Override
    public int getItemCount() {
        // The row count is the size of the list as it is now, so callers must notify the adapter
        // after changing it.
        return objects.size();
    }

    /**
     * Every row inflates the same layout, so badge views exist on each row. Only the notification
     * and point rows show them.
     */
    public static class PengaturanViewHolder extends RecyclerView.ViewHolder {
        public View itemView;
        public TextView textView, textViewDescription, badgeText;
        public ImageView imageView;
        public RelativeLayout badgeLayout;

        /**
         * The five views are looked up once per holder and reused on every bind. Every row
         * inflates the same layout, so the badge views are always found.
         */
        public PengaturanViewHolder(View itemView) {
            super(itemView);
            this.itemView = itemView;
            imageView = (ImageView) itemView.findViewById(R.id.simple_list_recycler_image);
            textView = (TextView) itemView.findViewById(R.id.simple_list_recycler_text);
            textViewDescription = (TextView) itemView.findViewById(R.id.simple_list_recycler_text_description);

            /// Badge Container
            badgeLayout = (RelativeLayout) itemView.findViewById(R.id.notifikasi_badge_container);
            /// Badge Count
            badgeText = (TextView) itemView.findViewById(R.id.notifikasi_badge_text);
        }
    }
}
