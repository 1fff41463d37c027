/*
 * Loads the profile screen's data in a fixed chain. On start the profile is fetched and its
 * address fills row 0 of the address tab. Only then is the address list fetched, and it is handed
 * over once the tab's view exists. Each user action (picking a birth date, finishing the map and
 * receiver screens, confirming a deletion) stores its input in a field and starts a keyed call.
 * getCall builds that call from the field, and doOnApiCallSuccess applies the result to the
 * fragments. An edit result (request INDICATOR_INTENT_EDIT_ADDRESS) replaces a row without any
 * call.
 */
package com.dev.obat24.account.profil;

import android.content.Intent;
import android.os.Bundle;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.Toast;

import com.dev.obat24.R;
import com.dev.obat24.account.Account;
import com.dev.obat24.map.MapSupportedActivity;
import com.dev.obat24.tools.AppUtils;
import com.dev.obat24.tools.DatePickerCallback;
import com.dev.obat24.tools.DebugUtils;
import com.dev.obat24.tools.ViewPagerAdapter;
import com.dev.obat24.transaction.checkout.address.CheckoutAddress;
import com.google.gson.JsonObject;
import com.google.gson.reflect.TypeToken;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.List;

import retrofit2.Call;
import retrofit2.Response;

/**
 * The logged-in user's profile in two tabs: biodata (ProfilFragmentBiodata) and addresses
 * (ProfilFragmentAlamat). It receives the birth date picked in the biodata tab, loads the main
 * address from the profile and the other addresses, and adds (map, then receiver), edits
 * (ProfilEditActivity) and deletes addresses.
 */
public class ProfilActivity extends MapSupportedActivity implements DatePickerCallback {

    /**
     * Keys of the keyed API calls; getCall and doOnApiCallSuccess branch on them, and any other
     * key falls through to super.
     */
    private static final int INDICATOR_CALL_LOAD_ADDRESS = 1;
    private static final int INDICATOR_CALL_UPDATE_BIRTH_DATE = 2;
    private static final int INDICATOR_CALL_ADD_ADDRESS = 3;
    private static final int INDICATOR_CALL_DELETE_ADDRESS = 4;
    private static final int INDICATOR_CALL_LOAD_USER = 5;

    /**
     * Request codes of the results handled in onActivityResult. Only the edit code is public, so
     * it can be used outside this class to start the edit screen.
     */
    public static final int INDICATOR_INTENT_EDIT_ADDRESS = 41;
    private static final int INDICATOR_INTENT_ADD_RECEIVER = 42;

    Account account;
    ProfilFragmentBiodata fragmentBiodata;
    ProfilFragmentAlamat fragmentAlamat;

    /**
     * Addresses loaded from the server. They are handed to the address tab once its view exists,
     * since the tab ignores them before that.
     */
    List<CheckoutAddress> addressOthers;
    /**
     * Makes the hand-over happen at most once. showAddressOthers runs both when the tab's view is
     * created and when the list load succeeds, and whichever of the two comes second delivers.
     */
    boolean addressOthersShown = false;

    /**
     * Input of the pending action. It is kept here because the call is built later in getCall, and
     * its success is applied in doOnApiCallSuccess from the same values.
     */
    Calendar newBirthDate;
    CheckoutAddress newAddress;
    CheckoutAddress deletedAddress;
    int deletedPosition;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.account_profil_activity);
        DebugUtils.getInstance().v("onCreate: ProfilActivity");

        account = getDbHelper().getLoggedinAccount();
        // Without a logged-in account the screen closes before any fragment or call is set up,
        // since every call below uses the account's ID.
        if (account == null) {
            finishWithToast(getString(R.string.need_login));
            return;
        }

        Toolbar toolbar = (Toolbar) findViewById(R.id.profil_activity_toolbar);
        TabLayout tabLayout = (TabLayout) findViewById(R.id.profil_activity_tabs);
        ViewPager viewPager = (ViewPager) findViewById(R.id.profil_activity_viewpager);

        initToolbar(toolbar, getString(R.string.pengaturan_profil));

        // Both fragments need their data before their views are created.
        fragmentBiodata = new ProfilFragmentBiodata();
        fragmentBiodata.setAccount(account);
        fragmentAlamat = new ProfilFragmentAlamat();
        fragmentAlamat.setActivity(this);
        fragmentAlamat.setAccount(account);

        // The list may arrive before or after the address tab has a view; this hook covers the
        // case where the view comes second. With false, only fragments of this manager itself are
        // reported.
        getSupportFragmentManager().registerFragmentLifecycleCallbacks(new FragmentManager.FragmentLifecycleCallbacks() {
            @Override
            public void onFragmentViewCreated(FragmentManager fm, Fragment f, View v, Bundle savedInstanceState) {
                if (f == fragmentAlamat) showAddressOthers();
            }
        }, false);

        ViewPagerAdapter adapter = new ViewPagerAdapter(getSupportFragmentManager());
        adapter.addFragment(fragmentBiodata, getString(R.string.profil_tab_biodata));
        adapter.addFragment(fragmentAlamat, getString(R.string.profil_tab_alamat));
        viewPager.setAdapter(adapter);
        tabLayout.setupWithViewPager(viewPager);

        // Both loads expect a "data" field, which their success branches read. Only the profile
        // load starts now; the address list follows from its success.
        setCallRequiredField(INDICATOR_CALL_LOAD_ADDRESS, "data");
        setCallRequiredField(INDICATOR_CALL_LOAD_USER, "data");
        initApiCall(INDICATOR_CALL_LOAD_USER);
    }

    private void showAddressOthers() {
        if (!addressOthersShown && addressOthers != null && fragmentAlamat.getView() != null) {
            addressOthersShown = true;
            fragmentAlamat.setAddressOthers(addressOthers);
        }
    }

    /**
     * Adds an address: the map flow picks the place, AddressReceiverActivity the receiver, and
     * profilAddAddress saves it.
     */
    public void initUpdateAlamat() {
        initMapActivity();
    }

    @Override
    protected void onMapProcessSuccess() {
        super.onMapProcessSuccess();
        // The new address takes the account's prefix, with an empty name, last name and phone. The
        // empty name is what makes AddressReceiverActivity prefill the receiver from the account.
        // countryId through latLng are the fields the map flow just filled.
        CheckoutAddress address = new CheckoutAddress(account.getPrefix(), "", "", "", countryId, provinceId, cityId, districtId,
                village, addressNote, zipCode, latLng.latitude, latLng.longitude, true);
        Intent intent = new Intent(act(), AddressReceiverActivity.class);
        intent.putExtra(AddressReceiverActivity.INDICATOR_EXTRA_ADDRESS, address);
        startActivityForResult(intent, INDICATOR_INTENT_ADD_RECEIVER);
    }

    /**
     * Called by the address list after the user confirmed the deletion.
     */
    public void deleteAddress(int position, CheckoutAddress address) {
        // Both are kept for the call and its success: the server deletes by the address id, the
        // list by the position.
        deletedPosition = position;
        deletedAddress = address;
        setProgressDialog(INDICATOR_CALL_DELETE_ADDRESS, getString(R.string.loading_title));
        initApiCall(INDICATOR_CALL_DELETE_ADDRESS);
    }

    /**
     * month is zero-based, as the picker gives it.
     */
    @Override
    public void onDatePickerSet(Integer day, Integer month, Integer year) {
        newBirthDate = Calendar.getInstance();
        // set keeps the milliseconds of the current time, which neither format below shows. For
        // example, day 5, month 2, year 1990 is 5 March 1990: it is sent as 1990-03-05 and shown
        // as 05-03-1990.
        newBirthDate.set(year, month, day, 0, 0, 0);
        setProgressDialog(INDICATOR_CALL_UPDATE_BIRTH_DATE, getString(R.string.profil_edit_loading_message));
        initApiCall(INDICATOR_CALL_UPDATE_BIRTH_DATE);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A cancelled receiver screen, or one closed for lack of an address, gives no RESULT_OK,
        // so nothing is saved.
        if (requestCode == INDICATOR_INTENT_ADD_RECEIVER && resultCode == RESULT_OK && data != null) {
            newAddress = data.getParcelableExtra(AddressReceiverActivity.INDICATOR_EXTRA_ADDRESS);
            if (newAddress != null) {
                setProgressDialog(INDICATOR_CALL_ADD_ADDRESS, getString(R.string.profil_edit_loading_message));
                initApiCall(INDICATOR_CALL_ADD_ADDRESS);
            }
        } else if (requestCode == INDICATOR_INTENT_EDIT_ADDRESS && resultCode == RESULT_OK && data != null) {
            CheckoutAddress address = data.getParcelableExtra("INDICATOR_EXTRA_ADDRESS");
            if (address != null) {
                // Without the position extra, the edited address goes to row 0, the main address.
                fragmentAlamat.updateItem(data.getIntExtra(ProfilEditActivity.INDICATOR_EXTRA_RECYCLER_POSITION, 0), address);
            }
        }
    }

    @Override
    protected Call<JsonObject> getCall(int indicator) {
        if (indicator == INDICATOR_CALL_LOAD_USER) {
            return getApiService().profil(account.getID());
        } else if (indicator == INDICATOR_CALL_LOAD_ADDRESS) {
            return getApiService().getAddressList(account.getID());
        } else if (indicator == INDICATOR_CALL_UPDATE_BIRTH_DATE) {
            // onDatePickerSet sets newBirthDate before it starts this key, so it is not null here.
            String birthDate = new SimpleDateFormat("yyyy-MM-dd", AppUtils.getInstance().getLocale()).format(newBirthDate.getTime());
            return getApiService().profilUpdateBirthDate(getDbHelper().getApiKey(), account.getID(), birthDate);
        } else if (indicator == INDICATOR_CALL_ADD_ADDRESS) {
            // Built from newAddress as returned by the receiver screen. The arguments follow
            // profilAddAddress's parameter order, with the note last.
            return getApiService().profilAddAddress(account.getID(), newAddress.getPrefix(), newAddress.getNameOnly(),
                    newAddress.getLastName(), newAddress.getMobilePhone(), newAddress.getCountryId(), newAddress.getProvinceId(),
                    newAddress.getCityId(), newAddress.getDistrictId(), newAddress.getVillage(), newAddress.getZipCode(),
                    newAddress.getLatitude(), newAddress.getLongitude(), newAddress.getAddressNote());
        } else if (indicator == INDICATOR_CALL_DELETE_ADDRESS) {
            // An address added in this session carries the id from the add answer, or 0 when the
            // answer had none.
            return getApiService().profilDeleteAddress(deletedAddress.getId());
        }
        return super.getCall(indicator);
    }

    @Override
    protected void doOnApiCallSuccess(int indicator, Response<JsonObject> response) {
        if (indicator == INDICATOR_CALL_LOAD_USER) {
            // The stored account holds no address: the main address (row 0) comes from the profile,
            // then the other addresses are loaded.
            Account profile = AppUtils.getInstance().gsonFormatter().fromJson(response.body().get("data"), Account.class);
            // Only the tab gets the server profile; the account field and the stored login stay as
            // they were.
            fragmentAlamat.setAccount(profile);
            fragmentAlamat.updateItem(0, fragmentAlamat.accountAddress());
            initApiCall(INDICATOR_CALL_LOAD_ADDRESS);
        } else if (indicator == INDICATOR_CALL_LOAD_ADDRESS) {
            // The TypeToken carries the generic List type to Gson, which a plain class literal
            // cannot do.
            addressOthers = AppUtils.getInstance().gsonFormatter().fromJson(response.body().get("data"),
                    new TypeToken<List<CheckoutAddress>>() {}.getType());
            // Delivered now only if the tab's view already exists; otherwise the view callback
            // delivers it later.
            showAddressOthers();
        } else if (indicator == INDICATOR_CALL_UPDATE_BIRTH_DATE) {
            // The local account and the stored login change only after the server accepted the
            // date, so a failed call leaves both unchanged.
            account.setBirthDate(newBirthDate.getTime());
            getDbHelper().setLogin(account);
            fragmentBiodata.updateBirthDate(new SimpleDateFormat("dd-MM-yyyy", AppUtils.getInstance().getLocale()).format(newBirthDate.getTime()));
            // The "[field]" placeholder in the success text is replaced by the lowercased birth
            // date label.
            Toast.makeText(this, getString(R.string.profil_edit_success).replace("[field]", getString(R.string.hint_birth_date).toLowerCase()), Toast.LENGTH_SHORT).show();
        } else if (indicator == INDICATOR_CALL_ADD_ADDRESS) {
            // The answer carries the new address's id, which later edits and deletions use.
            int id = response.body().has("id") && !response.body().get("id").isJsonNull() ? response.body().get("id").getAsInt() : 0;
            // Rebuilt with the id from the answer, keeping every other value of newAddress.
            fragmentAlamat.addItem(new CheckoutAddress(id, newAddress.getPrefix(), newAddress.getNameOnly(), newAddress.getLastName(),
                    newAddress.getMobilePhone(), newAddress.getCountryId(), newAddress.getProvinceId(), newAddress.getCityId(),
                    newAddress.getDistrictId(), newAddress.getVillage(), newAddress.getAddressNote(), newAddress.getZipCode(),
                    newAddress.getLatitude(), newAddress.getLongitude(), true));
            Toast.makeText(this, getString(R.string.profil_address_added), Toast.LENGTH_SHORT).show();
        } else if (indicator == INDICATOR_CALL_DELETE_ADDRESS) {
            // The row is removed by the position saved in deleteAddress, so it relies on the list
            // not having shifted since.
            fragmentAlamat.deleteItem(deletedPosition);
            Toast.makeText(this, getString(R.string.profil_address_deleted), Toast.LENGTH_SHORT).show();
        } else {
            super.doOnApiCallSuccess(indicator, response);
        }
    }
}
