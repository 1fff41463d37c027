/*
 * Shows the user's saved delivery addresses in a list, lets one be picked, and returns the pick
 * with its index to the calling screen. It first loads the account's address list from the API.
 * The account's own address goes at the top if it has coordinates, followed by the addresses
 * returned as "data". New addresses come from the inherited map flow and then the receiver screen,
 * and edits come back from the edit screen the adapter opens. Both results are merged into the
 * shared list. checkoutAddress and addressPosition hold the current pick and are kept in step with
 * the adapter's checked row.
 */
package com.dev.obat24.transaction.checkout.address;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.Toast;

import com.dev.obat24.R;
import com.dev.obat24.account.Account;
import com.dev.obat24.account.profil.AddressReceiverActivity;
import com.dev.obat24.map.MapSupportedActivity;
import com.dev.obat24.tools.AppUtils;
import com.dev.obat24.tools.DebugUtils;
import com.dev.obat24.tools.MessageHelper;
import com.google.gson.JsonObject;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;

import retrofit2.Call;
import retrofit2.Response;

public class ListAddressActivity extends MapSupportedActivity implements ListAddressRecyclerAdapter.OnItemClicked {
    Toolbar toolbar;
    Account account;
    Button saveButton;
    RecyclerView listAddressRecycler;

    /**
     * The adapter holds this same list object, so every change made here must be followed by one
     * of the adapter's notify calls to appear on screen.
     */
    List<CheckoutAddress> listAddress = new ArrayList<>();
    CheckoutAddress checkoutAddress;
    ListAddressRecyclerAdapter listAddressAdapter;
    LinearLayoutManager layoutListAddress;
    MenuItem menuItemAdd;
    /**
     * When true and no address exists at all, a newly mapped address is returned at once instead
     * of going through the receiver screen.
     */
    boolean fromResep = false;

    private static final int INDICATOR_CALL_LOAD_DATA_ADDRESS = 1;
    public static final int INDICATOR_INTENT_EDIT = 2;
    public static final int INDICATOR_INTENT_ADD = 3;

    public static final String INDICATOR_EXTRA_ACCOUNT = "INDICATOR_EXTRA_ACCOUNT";
    public static final String INDICATOR_EXTRA_ADDRESS_POSITION = "INDICATOR_EXTRA_ADDRESS_POSITION";
    public static final String INDICATOR_EXTRA_ADDRESS = "INDICATOR_EXTRA_ADDRESS";
    public static final String INDICATOR_EXTRA_RECYCLER_POSITION = "INDICATOR_EXTRA_RECYCLER_POSITION";
    public static final String INDICATOR_EXTRA_CHECKOUT_ADDRESS = "INDICATOR_EXTRA_CHECKOUT_ADDRESS";
    public static final String INDICATOR_EXTRA_RESEP = "INDICATOR_EXTRA_RESEP";
    int addressPosition;
    /**
     * Set to false only when the loaded list turns out empty; read later by onMapProcessSuccess.
     */
    boolean hasAddress = true;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.list_address_activity);
        DebugUtils.getInstance().v("Create ListAddressActivity");
        listAddressRecycler = (RecyclerView) findViewById(R.id.list_address_recycler);
        saveButton = (Button) findViewById(R.id.list_address_button);
        toolbar = (Toolbar) findViewById(R.id.list_address_toolbar);
        ListAddressActivity.this.initToolbar(toolbar, "Pilih Alamat");
        account = getIntent().getParcelableExtra(INDICATOR_EXTRA_ACCOUNT);
        // The caller's previous pick; after loading it becomes the preselected row, so it must be
        // a valid index into the loaded list.
        addressPosition = getIntent().getIntExtra(INDICATOR_EXTRA_ADDRESS_POSITION, 0);
        fromResep = getIntentExtra(INDICATOR_EXTRA_RESEP, Boolean.class);
        listAddressAdapter = new ListAddressRecyclerAdapter(act(), listAddress);
        layoutListAddress = new LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false);
        listAddressRecycler.setLayoutManager(layoutListAddress);
        listAddressRecycler.setAdapter(listAddressAdapter);
        listAddressAdapter.setOnClick(this);
        saveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Without a selection the button does nothing. The incoming intent is reused as
                // the result, carrying the address and its index.
                if (checkoutAddress != null) {
                    getIntent().putExtra(INDICATOR_EXTRA_CHECKOUT_ADDRESS, checkoutAddress);
                    getIntent().putExtra(INDICATOR_EXTRA_ADDRESS_POSITION, addressPosition);
                    setResult(Activity.RESULT_OK, getIntent());
                    finish();
                }
            }
        });
        // Starts the address load; its request is supplied by getCall and its reply handled in
        // doOnApiCallSuccess under the same indicator.
        initApiCall(INDICATOR_CALL_LOAD_DATA_ADDRESS);
    }

    @Override
    public void onItemClick(int position, ListAddressRecyclerAdapter.ListOutletViewHolder holder) {
        // The adapter has already moved its checked row; this keeps the activity's pick on the
        // same index.
        checkoutAddress = listAddress.get(position);
        addressPosition = position;
    }

    @Override
    public void onBackPressed() {
        // A pending pick asks whether to keep it: yes returns it like the save button, no finishes
        // without setting a result. With no pick the screen simply closes.
        if (checkoutAddress != null) {
            new MessageHelper(this).setMessage(getString(R.string.pilih_alamat_save_alert))
                    .setOkButton(getString(R.string.yes), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            getIntent().putExtra(INDICATOR_EXTRA_CHECKOUT_ADDRESS, checkoutAddress);
                            getIntent().putExtra(INDICATOR_EXTRA_ADDRESS_POSITION, addressPosition);
                            setResult(Activity.RESULT_OK, getIntent());
                            finish();
                        }
                    }).setCancelButton(getString(R.string.no), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    finish();
                }
            }).show();
        } else {
            finish();
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_plus, menu);
        menuItemAdd = menu.findItem(R.id.menu_plus);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The plus item starts the map flow and reports the event as handled; all other items go
        // to the base class.
        boolean isSuper = true;
        switch (item.getItemId()) {
            case R.id.menu_plus:
                initMapActivity();
                break;
            default:
                isSuper = super.onOptionsItemSelected(item);
        }
        return isSuper;
    }

    @Override
    protected void onMapProcessSuccess() {
        super.onMapProcessSuccess();
        // Built from location fields inherited from the map base class, with prefix "Sdr", blank
        // name and phone, and the trailing flag true, where the account's own address is built
        // with false.
        CheckoutAddress checkoutAddress = new CheckoutAddress("Sdr", "", "", "", countryId, provinceId, cityId, districtId,
                village, addressNote, zipCode, latLng.latitude, latLng.longitude, true);
        // The receiver screen is skipped only when the list loaded empty and the screen was opened
        // with the resep flag. In that case the mapped address is returned directly as index 0.
        if (hasAddress || !fromResep) {
            Intent intent = new Intent(act(), AddressReceiverActivity.class);
            intent.putExtra(INDICATOR_EXTRA_ADDRESS, checkoutAddress);
            startActivityForResult(intent, INDICATOR_INTENT_ADD);
        } else {
            getIntent().putExtra(INDICATOR_EXTRA_CHECKOUT_ADDRESS, checkoutAddress);
            getIntent().putExtra(INDICATOR_EXTRA_ADDRESS_POSITION, 0);
            setResult(Activity.RESULT_OK, getIntent());
            finish();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == INDICATOR_INTENT_EDIT) {
            if (resultCode == Activity.RESULT_OK) {
                // The edit screen is opened by the adapter with this request code; a missing
                // position extra falls back to index 0.
                CheckoutAddress checkoutAddress = data.getParcelableExtra(INDICATOR_EXTRA_ADDRESS);
                int recyclerPosition = data.getIntExtra(INDICATOR_EXTRA_RECYCLER_POSITION, 0);
                // With more than one entry the returned position is replaced in place. With a
                // single entry that entry is replaced and the whole list is redrawn; the edited
                // address also becomes the selection below.
                if (listAddress.size() > 1) {
                    listAddress.set(recyclerPosition, checkoutAddress);
                    listAddressAdapter.notifyItemChanged(recyclerPosition);
                } else {
                    listAddress.set(recyclerPosition, checkoutAddress);
                    listAddressAdapter.notifyDataSetChanged();
                }
                // The edited address also becomes the current pick, although addressPosition keeps
                // its old value.
                this.checkoutAddress = checkoutAddress;
                Toast.makeText(this, "Berhasil mengubah alamat", Toast.LENGTH_SHORT).show();
            }
        } else if (requestCode == INDICATOR_INTENT_ADD) {
            if (resultCode == Activity.RESULT_OK) {
                CheckoutAddress checkoutAddress = data.getParcelableExtra(INDICATOR_EXTRA_ADDRESS);
                // With two or more entries the new address goes near the top. At exactly 4 entries
                // the last one is dropped first, e.g. 4 → remove index 3 → 3 → insert at 0 → 4
                // again. At 5 entries it is inserted at index 1 with row 1 checked. Otherwise it
                // goes in at index 0 with row 0 checked. addressPosition follows the checked row.
                if (listAddress.size() > 1) {
                    this.checkoutAddress = checkoutAddress;
                    addressPosition = 1;
                    int position = listAddress.size() - 1;
                    if (listAddress.size() == 4) {
                        listAddress.remove(position);
                        listAddressAdapter.notifyItemRemoved(position);
                        listAddressAdapter.notifyItemRangeChanged(position, listAddress.size());
                    }
                    // At 5 entries this checked index of 1 stands; in every other case the branch
                    // below overrides it with 0.
                    listAddressAdapter.setLastCheckedPosition(addressPosition);
                    if (listAddress.size() == 5) {
                        listAddress.add(1, checkoutAddress);
                        listAddressAdapter.notifyItemInserted(1);
                    } else {
                        addressPosition = 0;
                        listAddressAdapter.setLastCheckedPosition(0);
                        listAddress.add(0, checkoutAddress);
                        listAddressAdapter.notifyItemInserted(0);
                    }
                    // A full redraw after the targeted notifications also refreshes every radio
                    // button against the new checked index.
                    listAddressAdapter.notifyDataSetChanged();
                } else {
                    // With zero or one entries the address is inserted at index 0, and the checked
                    // row is set to 0.
                    this.checkoutAddress = checkoutAddress;
                    addressPosition = 0;
                    listAddress.add(0, checkoutAddress);
                    listAddressAdapter.setLastCheckedPosition(0);
                    listAddressAdapter.notifyDataSetChanged();
                }
                Toast.makeText(this, "Berhasil menambah alamat", Toast.LENGTH_SHORT).show();
            }
        }
    }

    @Override
    protected Call<JsonObject> getCall(int indicator) {
        if (indicator == INDICATOR_CALL_LOAD_DATA_ADDRESS) {
            // account comes from the launching intent and must not be null here.
            return getApiService().getAddressList(account.getID());
        } else {
            return super.getCall(indicator);
        }
    }

    @Override
    protected void doOnApiCallSuccess(int indicator, Response<JsonObject> response) {
        if (indicator == INDICATOR_CALL_LOAD_DATA_ADDRESS) {
            // The account's own address is listed only when neither coordinate prints as "0.0"; it
            // is then index 0, ahead of the server's entries.
            if (!String.valueOf(account.getLatitude()).equals("0.0") && !String.valueOf(account.getLongitude()).equals("0.0")) {
                CheckoutAddress checkoutAddress = new CheckoutAddress(account.getPrefix(), account.getName(), account.getLastName(),
                        account.getMobilePhone(), account.getCountryId(), account.getProvinceId(), account.getCityId(), account.getDistrictId(),
                        account.getVillage(), account.getAddressNote(), account.getZipCode(), account.getLatitude(), account.getLongitude(), false);
                listAddress.add(checkoutAddress);
            }
            Type type = new TypeToken<List<CheckoutAddress>>() {
            }.getType();
            // The reply body must hold a "data" array that parses into addresses; each is flagged
            // as other so the edit screen treats it as a secondary address.
            List<CheckoutAddress> otherAddress = AppUtils.getInstance().gsonFormatter().fromJson(response.body().get("data"), type);
            for (CheckoutAddress o : otherAddress) {
                o.setIsOther(true);
                listAddress.add(o);
            }
            // With nothing to show, the map flow opens straight away so the user can create a
            // first address.
            if (listAddress.size() == 0) {
                hasAddress = false;
                initMapActivity();
            } else {
                listAddressAdapter.notifyDataSetChanged();
                // The checked index is set after the redraw call, so rows bound after this point
                // show the preselection.
                listAddressAdapter.setLastCheckedPosition(addressPosition);
                checkoutAddress = listAddress.get(addressPosition);
            }
        } else {
            super.doOnApiCallSuccess(indicator, response);
        }
    }
}
