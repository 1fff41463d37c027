/*
 * Dialog-styled activity where the user picks a country before continuing. A country spinner is
 * filled from the local database. Choosing the country with id 1 hides and deactivates the
 * free-text address field and labels the main button "next". Any other country shows that field
 * and switches to the final button label. The main button validates the input and returns the
 * country id and address in the launching intent with RESULT_OK. Cancel returns RESULT_CANCELED.
 */
package com.dev.obat24.map;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.Spinner;

import com.dev.obat24.R;
import com.dev.obat24.base.BaseActivity;
import com.dev.obat24.base.object.InputField;
import com.dev.obat24.tools.DebugUtils;

public class MapInitDialog extends BaseActivity {

    InputField countryField;
    InputField addressNoteField;
    Button mainButton;

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        supportRequestWindowFeature(Window.FEATURE_NO_TITLE);
        // Unlike the completion dialog, a touch outside closes this one without calling setResult,
        // so the caller gets the default canceled result.
        setFinishOnTouchOutside(true);
        setContentView(R.layout.map_init_dialog);
        getWindow().setLayout(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        DebugUtils.getInstance().v("onCreate: MapInitDialog");

        mainButton = findViewById(R.id.map_init_button_save);
        Button cancelButton = findViewById(R.id.map_init_button_cancel);

        countryField = (InputField) new InputField(Spinner.class)
                .setEditor(findViewById(R.id.map_init_country))
                .setLayout(findViewById(R.id.map_init_country_layout))
                .setErrorView(findViewById(R.id.map_init_country_error))
                .setOptions(getDbHelper().getCountryList(act()))
                .setValidation(new Integer[]{1})
                .setLabelResource(R.string.map_hint_country);
        // Registered so that validateInputFields checks that a country was chosen.
        inputFieldList.add(countryField);

        // The address field starts inactive and hidden; only countrySwitcher turns it on.
        addressNoteField = (InputField) new InputField()
                .setActive(false)
                .setEditor(findViewById(R.id.map_init_note))
                .setLayout(findViewById(R.id.map_init_note_layout))
                .setValidation(new Integer[]{1})
                .setLabelResource(R.string.map_hint_address);
        inputFieldList.add(addressNoteField);

        // Runs after both fields are in inputFieldList, before the spinner is accessed below.
        initInputFields();

        countryField.getSpinner().setSelection(1);
        countryField.getSpinner().setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                countrySwitcher();
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
                // Also routed through countrySwitcher, which changes nothing unless the country
                // field validates.
                countrySwitcher();
            }
        });

        mainButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                inputFieldAction();
            }
        });

        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                processCancel();
            }
        });
    }

    private void countrySwitcher(){
        // An empty message from validate means the current selection is valid. Any error leaves
        // the address field in its current state.
        if (countryField.validate(act()).equals("")) {
            BaseLocation.Country country = (BaseLocation.Country) countryField.getSpinner().getSelectedItem();
            if (country != null && country.getID() == 1) {
                addressNoteField.setActive(false);
                addressNoteField.getLayout().setVisibility(View.GONE);
                mainButton.setText(getString(R.string.map_init_button_next));

            } else {
                addressNoteField.setActive(true);
                // Clears the text on every switch to a country other than 1, so text typed for one
                // such country does not carry over to another.
                addressNoteField.getEditor().setText("");
                addressNoteField.getLayout().setVisibility(View.VISIBLE);
                mainButton.setText(getString(R.string.map_final_button_text));
            }
        }
    }

    @Override
    protected void inputFieldAction() {
        // The superclass action runs first. The result is set only if every registered field then
        // validates.
        super.inputFieldAction();
        if (validateInputFields(true)) {
            Intent intent = act().getIntent();
            BaseLocation.Country country = (BaseLocation.Country) countryField.getSpinner().getSelectedItem();
            // Stored as an int id, so the caller can compare it with 1 the same way
            // countrySwitcher does.
            intent.putExtra("EXTRA_MAP_INIT_OTHER_INDONESIA_COUNTRY", country.getID());
            if (country.getID() == 1){
                // Country 1 always returns an empty address, since its field was inactive and
                // hidden.
                intent.putExtra("EXTRA_MAP_INIT_OTHER_INDONESIA_ADDRESS", "");
            } else {
                intent.putExtra("EXTRA_MAP_INIT_OTHER_INDONESIA_ADDRESS",
                        addressNoteField.getText());
            }
            setResult(RESULT_OK, intent);
            finish();
        }
    }

    private void processCancel() {
        // No intent is attached, so the caller receives the cancel code without any extras.
        setResult(RESULT_CANCELED);
        finish();
    }
}
