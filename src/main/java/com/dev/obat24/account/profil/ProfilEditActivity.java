/*
 * Edits one saved delivery address, passed in through the intent, letting the user change its
 * prefix, name, phone and note, and, through the map flow, its location. Two server calls share
 * getCall and doOnApiCallSuccess, told apart by an indicator. The map button leads to
 * onMapProcessSuccess, which sends the location save and stays on screen. The save button
 * validates the fields and sends the profile save, which returns the rebuilt address and the list
 * position to the caller and closes. The mainAddress flag picks different endpoints and locks the
 * name and phone fields.
 */
package com.dev.obat24.account.profil;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.dev.obat24.R;
import com.dev.obat24.account.Account;
import com.dev.obat24.base.object.InputField;
import com.dev.obat24.map.MapSupportedActivity;
import com.dev.obat24.tools.AppUtils;
import com.dev.obat24.tools.DebugUtils;
import com.dev.obat24.transaction.checkout.address.CheckoutAddress;
import com.google.gson.JsonObject;

import retrofit2.Call;
import retrofit2.Response;

public class ProfilEditActivity extends MapSupportedActivity {

    /**
     * Indicator for the location save, which is started only from onMapProcessSuccess and keeps
     * the screen open when it succeeds.
     */
    private static final int INDICATOR_CALL_SAVE_ADDRESS = 1;
    /**
     * Indicator for the field save, which is started only from the save button and finishes the
     * activity when it succeeds.
     */
    private static final int INDICATOR_CALL_SAVE_PROFILE = 2;

    /**
     * Intent extra keys the caller must use. The recycler-position key is also written back in the
     * result intent, so the caller can tell which list row to update.
     */
    public static final String INDICATOR_EXTRA_MAIN_ADDRESS = "INDICATOR_EXTRA_MAIN_ADDRESS";
    public static final String INDICATOR_EXTRA_RECYCLER_POSITION = "INDICATOR_EXTRA_RECYCLER_POSITION";
    public static final String INDICATOR_EXTRA_RECYCLER_DATA = "INDICATOR_EXTRA_RECYCLER_DATA";
    public static final String INDICATOR_EXTRA_COUNTRY = "INDICATOR_EXTRA_COUNTRY";
    public static final String INDICATOR_EXTRA_PROVINCE = "INDICATOR_EXTRA_PROVINCE";
    public static final String INDICATOR_EXTRA_CITY = "INDICATOR_EXTRA_CITY";
    public static final String INDICATOR_EXTRA_DISTRICT = "INDICATOR_EXTRA_DISTRICT";

    Account account;

    TextView countryText, provinceText, cityText, districtText;
    /**
     * True when the edited entry is the account's main address; the intent extra defaults to
     * false.
     */
    Boolean mainAddress;
    LinearLayout mapButton;
    InputField firstNameField, lastNameField, phoneField, addressNoteField, prefixEdit;
    Button saveButton;
    /**
     * The list position is not used here beyond being echoed back unchanged in the result.
     */
    int addressID, recyclerPosition;
    /**
     * Snapshot of the values the screen opened with. The location save overwrites the location and
     * note entries with what it saved.
     */
    String firstNameOld, lastNameOld, mobilePhoneOld, addressNoteOld, countryOld, districtOld, cityOld, provinceOld;
    /**
     * The old address comes from the intent. The new one stays null until a save succeeds, and
     * onBackPressed relies on that.
     */
    CheckoutAddress checkoutAddressOld, checkoutAddress;
    /**
     * Set after a successful location save, so the field save builds its result on the newly saved
     * location instead of the old one.
     */
    Boolean isChangeAddress = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.account_edit_profil_activity);

        DebugUtils.getInstance().v("onCreate: ProfilEditActivity");

        Toolbar toolbar = (Toolbar) findViewById(R.id.edit_profil_toolbar);

        countryText = (TextView) findViewById(R.id.edit_profil_text_country);
        provinceText = (TextView) findViewById(R.id.edit_profil_text_province);
        cityText = (TextView) findViewById(R.id.edit_profil_text_city);
        districtText = (TextView) findViewById(R.id.edit_profil_text_district);
        mapButton = (LinearLayout) findViewById(R.id.edit_profil_button_map);
        saveButton = (Button) findViewById(R.id.edit_profil_button_save);
        account = getDbHelper().getLoggedinAccount();

        mainAddress = getIntent().getBooleanExtra(INDICATOR_EXTRA_MAIN_ADDRESS, false);

        // The default selection of 2 applies only when the old prefix matches none of the three
        // codes checked below.
        prefixEdit = new InputField(Spinner.class)
                .setEditor(findViewById(R.id.edit_profil_prefix))
                .setLayout(findViewById(R.id.edit_profil_prefix_layout))
                .setErrorView(findViewById(R.id.edit_profil_prefix_error))
                .setOptions(AppUtils.getInstance().getPrefixSpinner())
                .setValidation(new Integer[]{0})
                .setLabelResource(R.string.hint_prefix)
                .setDefaultSelection(2);
        // Each field is added to the inherited inputFieldList before initInputFields is called
        // further down.
        inputFieldList.add(prefixEdit);

        firstNameField = new InputField()
                .setEditor(findViewById(R.id.edit_profil_first_name))
                .setLayout(findViewById(R.id.edit_profil_first_name_layout))
                .setValidation(new Integer[]{1})
                .setLabelResource(R.string.hint_name);
        inputFieldList.add(firstNameField);

        lastNameField = new InputField()
                .setEditor(findViewById(R.id.edit_profil_last_name))
                .setLayout(findViewById(R.id.edit_profil_last_name_layout))
                .setValidation(new Integer[]{1})
                .setLabelResource(R.string.hint_last_name);
        inputFieldList.add(lastNameField);

        phoneField = new InputField()
                .setEditor(findViewById(R.id.edit_profil_mobile_phone))
                .setLayout(findViewById(R.id.edit_profil_mobile_phone_layout))
                .setValidation(new Integer[]{1, 4})
                .setLabelResource(R.string.hint_phone);
        inputFieldList.add(phoneField);

        addressNoteField = new InputField()
                .setEditor(findViewById(R.id.edit_profil_keterangan))
                .setLayout(findViewById(R.id.edit_profil_keterangan_layout))
                .setValidation(new Integer[]{1})
                .setLabelResource(R.string.map_hint_address_note);
        inputFieldList.add(addressNoteField);

        // For the main address, the name and phone fields can be neither edited nor focused. The
        // main-address endpoints do not send those values anyway.
        if (mainAddress) {
            firstNameField.getEditor().setEnabled(false);
            lastNameField.getEditor().setEnabled(false);
            phoneField.getEditor().setEnabled(false);
            firstNameField.getEditor().setFocusable(false);
            lastNameField.getEditor().setFocusable(false);
            phoneField.getEditor().setFocusable(false);
        }

        // The caller must supply this parcelable, because its getters are called right away. A
        // missing position extra falls back to 0.
        checkoutAddressOld = getIntent().getParcelableExtra(INDICATOR_EXTRA_RECYCLER_DATA);
        recyclerPosition = getIntent().getIntExtra(INDICATOR_EXTRA_RECYCLER_POSITION, 0);

        addressID = checkoutAddressOld.getId();
        firstNameOld = checkoutAddressOld.getNameOnly();
        lastNameOld = checkoutAddressOld.getLastName();
        mobilePhoneOld = checkoutAddressOld.getMobilePhone();
        addressNoteOld = checkoutAddressOld.getAddressNote();
        // Region names come as separate string extras rather than from the address object, and are
        // shown exactly as given.
        countryOld = getIntent().getStringExtra(INDICATOR_EXTRA_COUNTRY);
        provinceOld = getIntent().getStringExtra(INDICATOR_EXTRA_PROVINCE);
        cityOld = getIntent().getStringExtra(INDICATOR_EXTRA_CITY);
        districtOld = getIntent().getStringExtra(INDICATOR_EXTRA_DISTRICT);

        // The stored prefix is compared case-insensitively to pick the spinner row. For example,
        // "IBU" selects row 1, "Sdri" selects row 3, and any other value keeps row 2.
        if (checkoutAddressOld.getPrefix().toLowerCase().equals("bp")) {
            prefixEdit.setDefaultSelection(0);
        } else if (checkoutAddressOld.getPrefix().toLowerCase().equals("ibu")) {
            prefixEdit.setDefaultSelection(1);
        } else if (checkoutAddressOld.getPrefix().toLowerCase().equals("sdri")) {
            prefixEdit.setDefaultSelection(3);
        }

        firstNameField.getEditor().setText(firstNameOld);
        lastNameField.getEditor().setText(lastNameOld);
        phoneField.getEditor().setText(mobilePhoneOld);
        addressNoteField.getEditor().setText(addressNoteOld);
        countryText.setText(countryOld);
        provinceText.setText(provinceOld);
        cityText.setText(cityOld);
        districtText.setText(districtOld);

        initToolbar(toolbar, "Ubah Alamat");

        initInputFields();

        // Tapping the map starts the map flow. The location is saved only when that flow calls
        // back onMapProcessSuccess.
        mapButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                initUpdateAlamat();
            }
        });

        saveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                //update alamat
                inputFieldAction();
            }
        });
    }

    @Override
    protected void inputFieldAction() {
        super.inputFieldAction();
        // Nothing is sent unless every registered field passes validation. The progress dialog is
        // shown under the same indicator as the call.
        if (validateInputFields(true)) {
            setProgressDialog(INDICATOR_CALL_SAVE_PROFILE, getString(R.string.loading_title));
            initApiCall(INDICATOR_CALL_SAVE_PROFILE);
        }
    }

    @Override
    protected Call<JsonObject> getCall(int indicator) {
        // The main address is addressed by account ID and sends no name or phone. Other addresses
        // go by addressID with all contact fields. Location, note and coordinates come from
        // inherited values that this class never sets.
        if (indicator == INDICATOR_CALL_SAVE_ADDRESS) {
            if (mainAddress) {
                return getApiService().profilUpdateAlamat(account.getID(), prefixEdit.getText(), countryId, provinceId, cityId, districtId, village,
                        addressNote, latLng.latitude, latLng.longitude);
            } else {
                return getApiService().profilChangeAddress(addressID, prefixEdit.getText(), firstNameField.getText(), lastNameField.getText() ,phoneField.getText(),
                        countryId, provinceId, cityId, districtId, village, addressNote,latLng.latitude, latLng.longitude);
            }
        } else if (indicator == INDICATOR_CALL_SAVE_PROFILE) {
            // The field save sends the note typed in the note field, not the inherited
            // addressNote.
            if (mainAddress) {
                return getApiService().profilChangeAddressNote(account.getID(), prefixEdit.getText(), addressNoteField.getText());
            } else {
                return getApiService().profilChangeAddress(addressID, prefixEdit.getText(), firstNameField.getText(), lastNameField.getText(), phoneField.getText(), addressNoteField.getText());
            }
        } else {
            // Unknown indicators are left to the parent class.
            return super.getCall(indicator);
        }
    }

    @Override
    protected void doOnApiCallFail(int indicator, String message) {
        super.doOnApiCallFail(indicator, message);
        // Only the location save adds its own failure toast. Field-save failures get whatever the
        // parent class does.
        if (indicator == INDICATOR_CALL_SAVE_ADDRESS) {
            Toast.makeText(this, "Gagal menyimpan alamat", Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    protected void doOnApiCallSuccess(int indicator, Response<JsonObject> response) {
        if (indicator == INDICATOR_CALL_SAVE_ADDRESS) {
            isChangeAddress = true;
            String country = "";
            String province = "";
            String city = "";
            String district = "";
            // Each region name is looked up locally by ID. A null or empty ID, or an ID with no
            // local row, leaves the name empty, which clears that text view. For example,
            // districtId "" gives district "".
            if (countryId != null && !countryId.isEmpty() && getDbHelper().getCountry(countryId) != null) {
                country = getDbHelper().getCountry(countryId).getName();
            }
            if (provinceId != null && !provinceId.isEmpty() && getDbHelper().getProvince(provinceId) != null) {
                province = getDbHelper().getProvince(provinceId).getName();
            }
            if (cityId != null && !cityId.isEmpty() && getDbHelper().getCity(cityId) != null) {
                city = getDbHelper().getCity(cityId).getName();
            }
            if (districtId != null && !districtId.isEmpty() && getDbHelper().getDistrict(districtId) != null) {
                district = getDbHelper().getDistrict(districtId).getName();
            }
            // The note typed by the user is replaced with the note from the map flow.
            addressNoteField.getEditor().setText(addressNote);
            countryText.setText(country);
            provinceText.setText(province);
            cityText.setText(city);
            districtText.setText(district);
            countryOld = country;
            provinceOld = province;
            cityOld = city;
            districtOld = district;
            addressNoteOld = addressNote;
            // The new address mixes the current text of the contact fields with the just-saved
            // location. The last flag is the inverse of mainAddress.
            checkoutAddress = new CheckoutAddress(addressID, prefixEdit.getText(), firstNameField.getText(), lastNameField.getText(), phoneField.getText(),
                    countryId, provinceId, cityId, districtId, village, addressNote, zipCode, latLng.latitude, latLng.longitude, !mainAddress);
            Toast.makeText(this, "Berhasil menyimpan alamat", Toast.LENGTH_SHORT).show();
        } else if (indicator == INDICATOR_CALL_SAVE_PROFILE) {
            String country = "";
            String province = "";
            String city = "";
            String district = "";
            // Same region lookup as the location branch, refreshing the labels from the current
            // inherited IDs before the activity closes.
            if (countryId != null && !countryId.isEmpty() && getDbHelper().getCountry(countryId) != null) {
                country = getDbHelper().getCountry(countryId).getName();
            }
            if (provinceId != null && !provinceId.isEmpty() && getDbHelper().getProvince(provinceId) != null) {
                province = getDbHelper().getProvince(provinceId).getName();
            }
            if (cityId != null && !cityId.isEmpty() && getDbHelper().getCity(cityId) != null) {
                city = getDbHelper().getCity(cityId).getName();
            }
            if (districtId != null && !districtId.isEmpty() && getDbHelper().getDistrict(districtId) != null) {
                district = getDbHelper().getDistrict(districtId).getName();
            }
            countryText.setText(country);
            provinceText.setText(province);
            cityText.setText(city);
            districtText.setText(district);

            // If the location was saved in this session, its location parts come from that saved
            // address. Otherwise they come from the address the screen was opened with. The
            // contact fields and the note always come from the current inputs.
            if (isChangeAddress) {
                checkoutAddress = new CheckoutAddress(addressID, prefixEdit.getText(), firstNameField.getText(), lastNameField.getText(), phoneField.getText(),
                        checkoutAddress.getCountryId(), checkoutAddress.getProvinceId(), checkoutAddress.getCityId(), checkoutAddress.getDistrictId(),
                        checkoutAddress.getVillage(), addressNoteField.getText(), checkoutAddress.getZipCode(), checkoutAddress.getLatitude(), checkoutAddress.getLongitude(), !mainAddress);
            } else {
                checkoutAddress = new CheckoutAddress(addressID, prefixEdit.getText(), firstNameField.getText(), lastNameField.getText(), phoneField.getText(),
                        checkoutAddressOld.getCountryId(), checkoutAddressOld.getProvinceId(), checkoutAddressOld.getCityId(), checkoutAddressOld.getDistrictId(),
                        checkoutAddressOld.getVillage(), addressNoteField.getText(), checkoutAddressOld.getZipCode(), checkoutAddressOld.getLatitude(), checkoutAddressOld.getLongitude(), !mainAddress);
            }

            Intent result = new Intent();
            // The address extra uses a literal key that has no constant in this class, so the
            // caller must read exactly this string.
            result.putExtra("INDICATOR_EXTRA_ADDRESS", checkoutAddress);
            result.putExtra(INDICATOR_EXTRA_RECYCLER_POSITION, recyclerPosition);
            setResult(RESULT_OK, result);
            // Finishing here delivers RESULT_OK, so a successful field save always ends the
            // screen.
            finish();
        } else {
            super.doOnApiCallSuccess(indicator, response);
        }
    }

    public void initUpdateAlamat() {
        // Starts the inherited map flow; the rest continues in onMapProcessSuccess.
        initMapActivity();
    }

    @Override
    protected void onMapProcessSuccess() {
        // The parent class handles its own part first, and then the location save is sent.
        super.onMapProcessSuccess();
        setProgressDialog(INDICATOR_CALL_SAVE_ADDRESS, getString(R.string.profil_edit_loading_message));
        initApiCall(INDICATOR_CALL_SAVE_ADDRESS);
    }

    @Override
    public void onBackPressed() {
        // A result is set only when checkoutAddress is non-null. Since a field save finishes the
        // activity, this happens only when a location save succeeded and the user then leaves with
        // back. Otherwise the caller gets whatever result the parent class sets.
        if (checkoutAddress != null) {
            Intent result = new Intent();
            result.putExtra("INDICATOR_EXTRA_ADDRESS", checkoutAddress);
            result.putExtra(INDICATOR_EXTRA_RECYCLER_POSITION, recyclerPosition);
            setResult(RESULT_OK, result);
        }
        super.onBackPressed();
    }
}
