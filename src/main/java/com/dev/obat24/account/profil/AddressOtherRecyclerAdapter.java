/*
 * Shows each CheckoutAddress of the list as one row with its name and prefix, address note,
 * district and city, province and country, and phone. Region ids become names through the
 * activity's database helper, and the same names go into the edit intent so ProfilEditActivity can
 * show them. Edit and delete act on the holder's position at click time and hand the work back to
 * ProfilActivity: edit through startActivityForResult, delete through deleteAddress after a yes/no
 * dialog.
 */
package com.dev.obat24.account.profil;

import android.content.DialogInterface;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.dev.obat24.R;
import com.dev.obat24.tools.LayoutUtils;
import com.dev.obat24.tools.MessageHelper;
import com.dev.obat24.transaction.checkout.address.CheckoutAddress;

import java.util.List;

/**
 * The profile's address list: the account's own address (not marked as other) and the other
 * addresses. Each row can be edited in ProfilEditActivity; other addresses can also be deleted.
 * The list is the fragment's own instance, so the fragment notifies after each change.
 */
public class AddressOtherRecyclerAdapter extends RecyclerView.Adapter<AddressOtherRecyclerAdapter.AddressViewHolder> {

    /**
     * Supplies the database helper for region names, the strings for the dialog and the place
     * where edit and delete are handled.
     */
    ProfilActivity activity;
    /**
     * Kept by reference, not copied; the adapter never changes it, so edits and removals reach it
     * only through the activity.
     */
    List<CheckoutAddress> objects;

    public AddressOtherRecyclerAdapter(ProfilActivity activity, List<CheckoutAddress> objects) {
        this.activity = activity;
        this.objects = objects;
    }

    @Override
    public AddressViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // attachToRoot is false because the RecyclerView adds the row itself.
        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.account_profil_address_recycler, parent, false);
        return new AddressViewHolder(v);
    }

    @Override
    public void onBindViewHolder(final AddressViewHolder holder, int position) {
        final CheckoutAddress address = objects.get(position);

        // Region names come from the local location tables; an unknown id gives an empty name.
        final String district = address.getDistrictId() != null && !address.getDistrictId().isEmpty() && activity.getDbHelper().getDistrict(address.getDistrictId()) != null
                ? activity.getDbHelper().getDistrict(address.getDistrictId()).getName() : "";
        // As for the district, a known id is queried twice, once for the null test and once for
        // the name; a null or empty id skips the query.
        final String city = address.getCityId() != null && !address.getCityId().isEmpty() && activity.getDbHelper().getCity(address.getCityId()) != null
                ? activity.getDbHelper().getCity(address.getCityId()).getName() : "";
        final String province = address.getProvinceId() != null && !address.getProvinceId().isEmpty() && activity.getDbHelper().getProvince(address.getProvinceId()) != null
                ? activity.getDbHelper().getProvince(address.getProvinceId()).getName() : "";
        final String country = address.getCountryId() != null && !address.getCountryId().isEmpty() && activity.getDbHelper().getCountry(address.getCountryId()) != null
                ? activity.getDbHelper().getCountry(address.getCountryId()).getName() : "";

        // Example: prefix "Bp", name "Budi", last name "Santoso" gives "Bp. Budi Santoso"; no
        // prefix and no last name give "Budi".
        String name = address.getNameOnly() != null ? address.getNameOnly() : "";
        if (address.getLastName() != null && !address.getLastName().isEmpty()) name += " " + address.getLastName();
        // The prefix is added last so it stands before the already joined first and last name.
        if (address.getPrefix() != null && !address.getPrefix().isEmpty()) name = address.getPrefix() + ". " + name;

        holder.name.setText(name);
        holder.addressOne.setText(address.getAddressNote());
        // An empty district leaves only the city; with both empty the line is blank.
        holder.addressTwo.setText(join(district, city));
        holder.addressThree.setText(join(province, country));
        holder.phone.setText(address.getMobilePhone());

        // The account's own address is labelled as the main one and cannot be deleted here.
        LayoutUtils.getInstance().setVisibility(holder.mainLabel, !address.isOther());
        // The delete button shows exactly where the main label does not, so the own address can be
        // edited but not removed here.
        LayoutUtils.getInstance().setVisibility(holder.delete, address.isOther());

        holder.edit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Read at click time because the bound position can be stale after changes; a row
                // that is no longer in the adapter reports a negative position, which the check
                // skips.
                int position = holder.getAdapterPosition();
                if (position < 0 || position >= objects.size()) return;
                Intent intent = new Intent(activity, ProfilEditActivity.class);
                intent.putExtra(ProfilEditActivity.INDICATOR_EXTRA_RECYCLER_DATA, objects.get(position));
                intent.putExtra(ProfilEditActivity.INDICATOR_EXTRA_RECYCLER_POSITION, position);
                // True only for the account's own address, the row not marked as other.
                intent.putExtra(ProfilEditActivity.INDICATOR_EXTRA_MAIN_ADDRESS, !objects.get(position).isOther());
                intent.putExtra(ProfilEditActivity.INDICATOR_EXTRA_COUNTRY, country);
                intent.putExtra(ProfilEditActivity.INDICATOR_EXTRA_PROVINCE, province);
                intent.putExtra(ProfilEditActivity.INDICATOR_EXTRA_CITY, city);
                intent.putExtra(ProfilEditActivity.INDICATOR_EXTRA_DISTRICT, district);
                // The position goes with the request so the result can be matched to its row.
                activity.startActivityForResult(intent, ProfilActivity.INDICATOR_INTENT_EDIT_ADDRESS);
            }
        });

        holder.delete.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Fixed when the dialog opens; Yes deletes the row that was at this position then.
                final int position = holder.getAdapterPosition();
                if (position < 0 || position >= objects.size()) return;
                new MessageHelper(activity)
                        .setMessage(activity.getString(R.string.profil_address_delete_confirm))
                        .setOkButton(activity.getString(R.string.yes), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // The adapter removes nothing itself; the activity gets the
                                // position and the address.
                                activity.deleteAddress(position, objects.get(position));
                            }
                        })
                        .setCancelButton(activity.getString(R.string.no))
                        .show();
            }
        });
    }

    /**
     * "A" and "B" give "A, B"; an empty part is left out.
     */
    private static String join(String first, String second) {
        // Both parts come from the region lookups, which give "" rather than null for a missing or
        // unknown id, so isEmpty is the only test needed.
        if (first.isEmpty()) return second;
        if (second.isEmpty()) return first;
        return first + ", " + second;
    }

    @Override
    public int getItemCount() {
        // Follows the shared list, so the count is right only once the activity has notified after
        // changing it.
        return objects.size();
    }

    /**
     * Finds each view once when the row is inflated, so binding a recycled row needs no further
     * lookups.
     */
    public static class AddressViewHolder extends RecyclerView.ViewHolder {
        public TextView mainLabel;
        public TextView name;
        public TextView addressOne;
        public TextView addressTwo;
        public TextView addressThree;
        public TextView phone;
        public Button edit;
        public Button delete;

        public AddressViewHolder(View v) {
            super(v);
            mainLabel = (TextView) v.findViewById(R.id.profil_address_recycler_main_label);
            name = (TextView) v.findViewById(R.id.profil_address_recycler_name);
            addressOne = (TextView) v.findViewById(R.id.profil_address_recycler_address_one);
            addressTwo = (TextView) v.findViewById(R.id.profil_address_recycler_address_two);
            addressThree = (TextView) v.findViewById(R.id.profil_address_recycler_address_three);
            phone = (TextView) v.findViewById(R.id.profil_address_recycler_phone);
            edit = (Button) v.findViewById(R.id.profil_address_recycler_button_edit);
            delete = (Button) v.findViewById(R.id.profil_address_recycler_button_delete);
        }
    }
}
