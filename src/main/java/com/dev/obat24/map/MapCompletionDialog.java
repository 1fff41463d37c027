/*
 * Dialog-styled activity that completes the region part of an address. With SHOW_OPTIONS set, it
 * builds three linked spinners loaded from the local database: choosing a province reloads the
 * cities, and choosing a city reloads the districts. Without SHOW_OPTIONS, it shows read-only
 * names looked up from the INDICATOR extras. Both modes share an address-note field. Save
 * validates the fields and writes the chosen ids and the note back into the launching intent with
 * RESULT_OK. Cancel returns that intent with RESULT_CANCELED.
 */
package com.dev.obat24.map;

import android.os.Bundle;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import com.dev.obat24.R;
import com.dev.obat24.base.BaseActivity;
import com.dev.obat24.base.object.InputField;
import com.dev.obat24.tools.DebugUtils;
import com.dev.obat24.tools.LayoutUtils;

public class MapCompletionDialog extends BaseActivity {

    /**
     * Boolean extra that picks editable spinners (true) or the read-only summary (false).
     */
    public static final String SHOW_OPTIONS = "SHOW_OPTIONS";
    /**
     * The INDICATOR extras carry ids as strings that go straight to the getDbHelper lookups. A
     * missing extra or an unknown id leaves "-" on screen.
     */
    public static final String INDICATOR_EXTRA_COUNTRY = "INDICATOR_EXTRA_COUNTRY";
    public static final String INDICATOR_EXTRA_PROVINCE = "INDICATOR_EXTRA_PROVINCE";
    public static final String INDICATOR_EXTRA_CITY = "INDICATOR_EXTRA_CITY";
    public static final String INDICATOR_EXTRA_DISTRICT = "INDICATOR_EXTRA_DISTRICT";

    /**
     * Stays -1 unless the launching intent carries EXTRA_MAP_INCOMPLETE_LEVEL.
     */
    int incompleteLevel = -1;
    String topLevelValue = "";
    boolean showOptions;
    boolean showVillageAndNote;
    InputField provinceField;
    InputField cityField;
    InputField districtField;
    InputField addressNoteField;
    View completeLayout;
    View incompleteLayout;

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Touching outside does not dismiss the dialog, so it closes only through Save or Cancel.
        setFinishOnTouchOutside(false);
        setContentView(R.layout.map_completion_dialog);
        // Stretches the dialog window to full width, with its height fitting the content.
        getWindow().setLayout(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        DebugUtils.getInstance().v("onCreate: MapCompletionDialog");

        // getIntentExtra serves as a presence check here. Without the level extra, processCancel
        // calls finish, but onCreate still runs to its end, so the views below are still set up.
        if (getIntentExtra("EXTRA_MAP_INCOMPLETE_LEVEL", int.class)) {
            incompleteLevel = getIntent().getIntExtra("EXTRA_MAP_INCOMPLETE_LEVEL", -1);
        } else {
            processCancel();
        }
        showVillageAndNote = getIntentExtra("EXTRA_MAP_SHOW_VILLAGE_AND_NOTE", Boolean.class);
        topLevelValue = getIntent().getStringExtra("EXTRA_MAP_TOP_LEVEL_VALUE");

        completeLayout = findViewById(R.id.map_completion_complete_layout);
        incompleteLayout = findViewById(R.id.map_completion_incomplete_layout);
        Button saveButton = findViewById(R.id.map_completion_button_save);
        Button cancelButton = findViewById(R.id.map_completion_button_cancel);
        showOptions = getIntentExtra(SHOW_OPTIONS, Boolean.class);

        // Exactly one of the two layouts is visible, decided by the same flag that decides which
        // fields exist.
        LayoutUtils.getInstance().setVisibility(completeLayout, !showOptions);
        LayoutUtils.getInstance().setVisibility(incompleteLayout, showOptions);

        if (showOptions) {
            // dropdown options
            provinceField = (InputField) new InputField(Spinner.class)
                    .setEditor(findViewById(R.id.map_completion_spinner_province))
                    .setLayout(findViewById(R.id.map_completion_spinner_province_layout))
                    .setErrorView(findViewById(R.id.map_completion_spinner_province_error))
                    .setValidation(new Integer[]{1})
                    .setLabelResource(R.string.map_hint_province);
            // Fields join inputFieldList so that initInputFields and validateInputFields cover
            // them.
            inputFieldList.add(provinceField);

            cityField = (InputField) new InputField(Spinner.class)
                    .setEditor(findViewById(R.id.map_completion_spinner_city))
                    .setLayout(findViewById(R.id.map_completion_spinner_city_layout))
                    .setErrorView(findViewById(R.id.map_completion_spinner_city_error))
                    .setValidation(new Integer[]{1})
                    .setLabelResource(R.string.map_hint_city);
            inputFieldList.add(cityField);

            districtField = (InputField) new InputField(Spinner.class)
                    .setEditor(findViewById(R.id.map_completion_spinner_district))
                    .setLayout(findViewById(R.id.map_completion_spinner_district_layout))
                    .setErrorView(findViewById(R.id.map_completion_spinner_district_error))
                    .setValidation(new Integer[]{1})
                    .setLabelResource(R.string.map_hint_district);
            inputFieldList.add(districtField);

            // Provinces are loaded for parent "1". Cities and districts start with parent "0" and
            // are replaced by the selection listeners once a province and then a city is chosen.
            provinceField.setOptions(getDbHelper().getProvinceList(act(), "1"));
            cityField.setOptions(getDbHelper().getCityList(act(), "0"));
            districtField.setOptions(getDbHelper().getDistrictList(act(), "0"));

        } else {

            TextView countryView = findViewById(R.id.map_completion_text_country);
            TextView provinceView = findViewById(R.id.map_completion_text_province);
            TextView cityView = findViewById(R.id.map_completion_text_city);
            TextView districtView = findViewById(R.id.map_completion_text_district);

            // "-" is the fallback for each row and is overwritten only when both the extra and the
            // lookup result are present.
            countryView.setText("-");
            if (getIntentExtra(MapCompletionDialog.INDICATOR_EXTRA_COUNTRY, String.class)){
                BaseLocation.Country country = getDbHelper().getCountry(
                        getIntent().getStringExtra(MapCompletionDialog.INDICATOR_EXTRA_COUNTRY));
                if (country != null)
                    countryView.setText(country.getName());
            }

            provinceView.setText("-");
            if (getIntentExtra(MapCompletionDialog.INDICATOR_EXTRA_PROVINCE, String.class)){
                BaseLocation.Province province = getDbHelper().getProvince(
                        getIntent().getStringExtra(MapCompletionDialog.INDICATOR_EXTRA_PROVINCE));
                if (province != null)
                    provinceView.setText(province.getName());
            }

            cityView.setText("-");
            if (getIntentExtra(MapCompletionDialog.INDICATOR_EXTRA_CITY, String.class)){
                BaseLocation.City city = getDbHelper().getCity(
                        getIntent().getStringExtra(MapCompletionDialog.INDICATOR_EXTRA_CITY));
                if (city != null)
                    cityView.setText(city.getName());
            }

            districtView.setText("-");
            if (getIntentExtra(MapCompletionDialog.INDICATOR_EXTRA_DISTRICT, String.class)){
                BaseLocation.District district = getDbHelper().getDistrict(
                        getIntent().getStringExtra(MapCompletionDialog.INDICATOR_EXTRA_DISTRICT));
                if (district != null)
                    districtView.setText(district.getName());
            }
        }

        setTitle(R.string.map_completion_title);
        // note field
        addressNoteField = (InputField) new InputField()
                .setActive(showVillageAndNote)
                .setEditor(findViewById(R.id.map_completion_address_note))
                .setLayout(findViewById(R.id.map_completion_address_note_layout))
                .setValidation(new Integer[]{1, 3})
                .setLabelResource(R.string.map_hint_address_note);
        // The note field is registered in both modes, after the spinners, and is active only when
        // showVillageAndNote is set.
        inputFieldList.add(addressNoteField);

        // Called after every field is in inputFieldList. The spinner listeners and the note
        // prefill below are set up afterwards.
        initInputFields();

        // Prefills the note from the caller, so reopening the dialog keeps earlier text.
        if (getIntentExtra("EXTRA_MAP_VILLAGE_NOTE_TEXT", String.class)){
            addressNoteField.getEditor().setText(getIntent().getStringExtra("EXTRA_MAP_VILLAGE_NOTE_TEXT"));
        }

        if (showOptions){
            // Rebuilds the city options for the newly selected province id, re-initialises the
            // field and resets it to position 0, so a city from the previous province is not kept.
            provinceField.getSpinner().setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                @Override
                public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                    cityField.setOptions(getDbHelper().getCityList(act(), String.valueOf(provinceField.getValue())));
                    cityField.init(act());
                    cityField.getSpinner().setSelection(0);
                }

                @Override
                public void onNothingSelected(AdapterView<?> parent) { }
            });

            // Same pattern one level down: district options follow the selected city id.
            cityField.getSpinner().setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                @Override
                public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                    districtField.setOptions(getDbHelper().getDistrictList(act(), String.valueOf(cityField.getValue())));
                    districtField.init(act());
                    districtField.getSpinner().setSelection(0);
                }

                @Override
                public void onNothingSelected(AdapterView<?> parent) { }
            });
        } else if (addressNoteField != null && addressNoteField.getEditor() != null){
            // In read-only mode the note is the only input, so it takes focus at once.
            addressNoteField.getEditor().requestFocus();
            addressNoteField.getEditor().setOnFocusChangeListener(new View.OnFocusChangeListener() {
                @Override
                public void onFocusChange(View view, boolean focused) {
                    // Hides the soft keyboard as soon as the note field loses focus.
                    if (!focused) {
                        InputMethodManager imm = (InputMethodManager) act().getSystemService(INPUT_METHOD_SERVICE);
                        imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
                    }
                }
            });
        }

        saveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                processOk();
            }
        });
        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                processCancel();
            }
        });
    }

    /**
     * Does nothing if the activity is already finishing. Otherwise it returns the unchanged
     * launching intent as a canceled result.
     */
    private void processCancel() {
        if (!isFinishing()) {
            setResult(RESULT_CANCELED, getIntent());
        } else {
            return;
        }

        finish();
    }

    /**
     * Nothing is returned unless validateInputFields passes. A failed validation keeps the dialog
     * open.
     */
    private void processOk() {
        if (!isFinishing()) {
            if (validateInputFields(true)) {
                if (showOptions){
                    int provinceId = provinceField.getValue();
                    int cityId = cityField.getValue();
                    int districtId = districtField.getValue();
                    // Ids are written only when none of the three levels is -1. Otherwise the
                    // result carries the note alone.
                    if (provinceId != -1 && cityId != -1 && districtId != -1) {
                        getIntent().putExtra("EXTRA_MAP_RESULT_PROVINCE_ID", String.valueOf(provinceId));
                        getIntent().putExtra("EXTRA_MAP_RESULT_CITY_ID", String.valueOf(cityId));
                        getIntent().putExtra("EXTRA_MAP_RESULT_DISTRICT_ID", String.valueOf(districtId));
                    }
                }

                // The note is written in both modes, even when the spinner ids were skipped.
                getIntent().putExtra("EXTRA_MAP_RESULT_ADDRESS_NOTE", addressNoteField.getText());
                // Reusing the launching intent means the caller gets its own extras back alongside
                // the result keys.
                setResult(RESULT_OK, getIntent());
                finish();
            }
        }
    }
}
