/*
 * Binds each saved address to a row with a radio button, name, two address lines and phone, and
 * opens the edit screen for a row. Region ids are turned into names through the hosting activity's
 * database helper. The row text joins district with city, and province with country. The adapter
 * keeps a single checked index, redraws all rows when it changes, and reports the click to the
 * OnItemClicked listener. The list is the caller's own object, so changes made by the caller show
 * up here.
 */
package com.dev.obat24.transaction.checkout.address;

import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.RadioButton;
import android.widget.TextView;

import com.dev.obat24.R;
import com.dev.obat24.account.profil.ProfilEditActivity;
import com.dev.obat24.base.BaseActivity;

import java.util.List;

public class ListAddressRecyclerAdapter extends RecyclerView.Adapter<ListAddressRecyclerAdapter.ListOutletViewHolder> {
    BaseActivity activity;
    List<CheckoutAddress> objects;
    private OnItemClicked onClick;

    /**
     * -1 means no row is checked until the owner or a click sets an index.
     */
    private int lastCheckedPosition = -1;

    public ListAddressRecyclerAdapter(BaseActivity activity, List<CheckoutAddress> objects) {
        this.activity = activity;
        this.objects = objects;
    }

    public void setLastCheckedPosition(int lastCheckedPosition) {
        this.lastCheckedPosition = lastCheckedPosition;

    }

    @Override
    public ListOutletViewHolder onCreateViewHolder(final ViewGroup parent, final int viewType) {
        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.list_address_recycler, parent, false);
        return new ListOutletViewHolder(v);
    }

    @Override
    public void onBindViewHolder(final ListOutletViewHolder holder, final int position) {
        // The extra values keep each region name on its own for the edit screen, while
        // districtName and provinceName become the joined display lines.
        String extraCity = "";
        String extraDistrict = "";
        String extraCountry = "";
        String extraProvince = "";
        String districtName = "";
        String cityName = "";
        String provinceName = "";
        String countryName = "";
        // An id that is set but not found in the database still counts. Its name stays empty but
        // it takes part in the join, e.g. district "A" with an unknown city gives "A, ".
        if ((objects.get(position).getDistrictId() != null) && (!objects.get(position).getDistrictId().isEmpty())) {
            if (activity.getDbHelper().getDistrict(objects.get(position).getDistrictId()) != null) {
                districtName = activity.getDbHelper().getDistrict(objects.get(position).getDistrictId()).getName();
            }
            extraDistrict = districtName;
        }
        if ((objects.get(position).getCityId() != null) && (!objects.get(position).getCityId().isEmpty())) {
            if (activity.getDbHelper().getCity(objects.get(position).getCityId()) != null) {
                cityName = activity.getDbHelper().getCity(objects.get(position).getCityId()).getName();
            }
            // Without a district the line is the city alone; with both it reads "district, city".
            if (districtName.isEmpty()) {
                districtName = cityName;
            } else {
                districtName += ", " + cityName;
            }
            extraCity = cityName;
        }
        if ((objects.get(position).getProvinceId() != null) && (!objects.get(position).getProvinceId().isEmpty())) {
            if (activity.getDbHelper().getProvince(objects.get(position).getProvinceId()) != null) {
                provinceName = activity.getDbHelper().getProvince(objects.get(position).getProvinceId()).getName();
            }
            extraProvince = provinceName;
        }
        if ((objects.get(position).getCountryId() != null) && (!objects.get(position).getCountryId().isEmpty())) {
            if (activity.getDbHelper().getCountry(objects.get(position).getCountryId()) != null) {
                countryName = activity.getDbHelper().getCountry(objects.get(position).getCountryId()).getName();
            }
            // The same joining gives "province, country", or the country alone when no province is
            // set.
            if (provinceName.isEmpty()) {
                provinceName = countryName;
            } else {
                provinceName += ", " + countryName;
            }
            extraCountry = countryName;
        }
        final String finalExtraCity = extraCity;
        final String finalExtraDistrict = extraDistrict;
        final String finalExtraCountry = extraCountry;
        final String finalExtraProvince = extraProvince;

        holder.edit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(activity, ProfilEditActivity.class);
                // These string keys are read by the edit screen. The recycler-position key matches
                // the activity's INDICATOR_EXTRA_RECYCLER_POSITION, so the index sent here is the
                // one replaced on return.
                intent.putExtra("INDICATOR_EXTRA_RECYCLER_DATA", objects.get(position));
                intent.putExtra("INDICATOR_EXTRA_RECYCLER_POSITION", position);
                // Entries not marked as other are the account's own address and are sent as the
                // main address.
                if (objects.get(position).isOther()) {
                    intent.putExtra("INDICATOR_EXTRA_MAIN_ADDRESS", false);
                } else {
                    intent.putExtra("INDICATOR_EXTRA_MAIN_ADDRESS", true);
                }
                intent.putExtra("INDICATOR_EXTRA_COUNTRY", finalExtraCountry);
                intent.putExtra("INDICATOR_EXTRA_PROVINCE", finalExtraProvince);
                intent.putExtra("INDICATOR_EXTRA_CITY", finalExtraCity);
                intent.putExtra("INDICATOR_EXTRA_DISTRICT", finalExtraDistrict);
                // Started from the hosting activity, so the result arrives in that activity's
                // onActivityResult under the edit request code.
                activity.startActivityForResult(intent, ListAddressActivity.INDICATOR_INTENT_EDIT);
            }
        });
        // The prefix and name are joined with a dot, e.g. prefix "Sdr" and a blank name give "Sdr.
        // ".
        String fullName = objects.get(position).getPrefix() + ". " + objects.get(position).getName();
        holder.name.setText(fullName);
        holder.addressOne.setText(objects.get(position).getAddressNote());
        holder.addressTwo.setText(districtName);
        holder.addressThree.setText(provinceName);
        holder.phone.setText(objects.get(position).getMobilePhone());
        // Only the row whose index equals lastCheckedPosition is checked, so at most one radio
        // shows as selected.
        holder.selector.setChecked(position == lastCheckedPosition);
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Clicking the row and clicking the radio button act the same way. The checked
                // index moves, every row is redrawn, and then the listener is told. setOnClick
                // must therefore be called before any row can be clicked.
                lastCheckedPosition = position;
                notifyDataSetChanged();
                onClick.onItemClick(position, holder);
            }
        });
        holder.selector.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                lastCheckedPosition = position;
                notifyDataSetChanged();
                onClick.onItemClick(position, holder);
            }
        });

    }

    @Override
    public int getItemCount() {
        // Reads the shared list live, so the count follows the caller's adds and removes once it
        // notifies.
        return objects.size();
    }

    public void setOnClick(OnItemClicked onClick) {
        this.onClick = onClick;
    }

    /**
     * Caches the row's views once at creation so binding only sets text, checked state and
     * listeners.
     */
    public static class ListOutletViewHolder extends RecyclerView.ViewHolder {
        public View itemView;
        public TextView name;
        public TextView addressOne;
        public TextView addressTwo;
        public TextView addressThree;
        public TextView phone;
        public Button edit;
        public RadioButton selector;

        public ListOutletViewHolder(View v) {
            super(v);
            itemView = v;
            name = (TextView) v.findViewById(R.id.list_address_text_name);
            addressOne = (TextView) v.findViewById(R.id.list_address_text_one);
            addressTwo = (TextView) v.findViewById(R.id.list_address_text_two);
            addressThree = (TextView) v.findViewById(R.id.list_address_text_three);
            phone = (TextView) v.findViewById(R.id.list_address_text_phone);
            edit = (Button) v.findViewById(R.id.list_address_button_edit);
            selector = (RadioButton) v.findViewById(R.id.list_address_radio_button);
        }
    }

    /**
     * Implemented by the hosting activity to record which address and index were picked.
     */
    public interface OnItemClicked {
        void onItemClick(int position, ListAddressRecyclerAdapter.ListOutletViewHolder holder);
    }
}
