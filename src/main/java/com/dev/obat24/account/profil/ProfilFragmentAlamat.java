/*
 * Shows the account's addresses in a vertical RecyclerView. Row 0 is built from the Account's own
 * fields with the final constructor flag set to false; rows added by setAddressOthers carry true.
 * setActivity and setAccount must be called before onCreateView: the adapter receives the activity
 * there, and row 0 appears only when an account is set. The add button passes control to
 * ProfilActivity.initUpdateAlamat. addItem, updateItem and deleteItem change the shared list and
 * notify the adapter, and each does nothing until the adapter exists.
 */
package com.dev.obat24.account.profil;

import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import com.dev.obat24.R;
import com.dev.obat24.account.Account;
import com.dev.obat24.base.BaseFragment;
import com.dev.obat24.tools.DebugUtils;
import com.dev.obat24.transaction.checkout.address.CheckoutAddress;

import java.util.ArrayList;
import java.util.List;

public class ProfilFragmentAlamat extends BaseFragment {

    RecyclerView addressOtherRecycler;
    LinearLayoutManager layoutAddressOther;
    AddressOtherRecyclerAdapter addressOtherAdapter;
    ProfilActivity activity;
    Button addAddress;
    /**
     * This same list object backs the adapter, so any change here shows only after a matching
     * notify call.
     */
    List<CheckoutAddress> addressOthers = new ArrayList<>();
    Account account;

    @Override public View onCreateView(LayoutInflater inflater, ViewGroup viewGroup, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.account_profil_fragment_alamat, viewGroup, false);

        DebugUtils.getInstance().v("onCreate: ProfilFragmentAlamat");

        addAddress = (Button) rootView.findViewById(R.id.addres_other_button_add);
        addressOtherRecycler = (RecyclerView) rootView.findViewById(R.id.addres_other_recycler);

        // The adapter gets whatever setActivity stored, and null if it was never called.
        addressOtherAdapter = new AddressOtherRecyclerAdapter(activity, addressOthers);
        layoutAddressOther = new LinearLayoutManager(act(), LinearLayoutManager.VERTICAL, false);
        addressOtherRecycler.setLayoutManager(layoutAddressOther);
        addressOtherRecycler.setAdapter(addressOtherAdapter);

        // ADD ONE ADDRESS FROM ACCOUNT DATA
        if (account != null && addressOthers.isEmpty()) {
            addressOthers.add(accountAddress());
        }

        addAddress.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View view) {
                ((ProfilActivity) act()).initUpdateAlamat();
            }
        });

        return rootView;
    }

    public void setActivity(ProfilActivity a) { activity = a; }
    public void setAccount(Account a) { account = a; }

    /** The account's own address, the list's row 0. */
    public CheckoutAddress accountAddress() {
        return new CheckoutAddress(0, account.getPrefix(), account.getName(),
                account.getLastName(), account.getMobilePhone(), account.getCountryId(), account.getProvinceId(),
                account.getCityId(), account.getDistrictId(), account.getVillage(), account.getAddressNote(),
                account.getZipCode(), account.getLatitude(), account.getLongitude(), false);
    }

    /**
     * Each entry is copied field by field into a new CheckoutAddress, using getNameOnly for the
     * name and true as the final flag. The copies are added after the existing rows without
     * clearing any, and input passed before the adapter exists is dropped.
     */
    public void setAddressOthers(List<CheckoutAddress> objects) {
        if (addressOtherAdapter != null) {
            for(int i = 0; i < objects.size(); i++) {
                addressOthers.add(new CheckoutAddress(objects.get(i).getId(), objects.get(i).getPrefix(), objects.get(i).getNameOnly(),
                        objects.get(i).getLastName(), objects.get(i).getMobilePhone(), objects.get(i).getCountryId(), objects.get(i).getProvinceId(),
                        objects.get(i).getCityId(), objects.get(i).getDistrictId(), objects.get(i).getVillage(),
                        objects.get(i).getAddressNote(), objects.get(i).getZipCode(), objects.get(i).getLatitude(),
                        objects.get(i).getLongitude(), true));
            }
            addressOtherAdapter.notifyDataSetChanged();
        }
    }

    public void addItem(CheckoutAddress item) {
        if (addressOtherAdapter != null) {
            // Inserting at index 1 keeps the account's row on top. This needs row 0 to be present,
            // or add throws IndexOutOfBoundsException.
            addressOthers.add(1, item);
            addressOtherAdapter.notifyItemInserted(1);
        }
    }

    public void updateItem(int index, CheckoutAddress item) {
        if (addressOtherAdapter != null) {
            // An index past the end leaves the list unchanged and only triggers a full refresh.
            if (addressOthers.size() > index) {
                addressOthers.set(index, item);
                addressOtherAdapter.notifyItemChanged(index);
            } else addressOtherAdapter.notifyDataSetChanged();
        }
    }

    public void deleteItem(int index) {
        if (addressOtherAdapter != null) {
            addressOthers.remove(index);

            addressOtherAdapter.notifyItemRemoved(index);
            // Rows after the removed one shift up by one. This rebinds them from index onward so
            // their positions update.
            addressOtherAdapter.notifyItemRangeChanged(index, addressOthers.size());
        }
    }

    /**
     * The count includes the account's own row 0.
     */
    public int getAdapterSize() { return addressOthers.size(); }
}
