/*
 * Collects the form into input fields and validates them. It then runs two calls in sequence: the
 * e-mail check, whose success starts the registration call. getCall picks one of two registration
 * requests by whether the map flow has run. For either request it splits the picker's birth date
 * text into day, month and year. After registration the screen hands over to login, either closing
 * at once or waiting for the login result to pass it on.
 */
package com.dev.obat24.account.register;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.Button;
import android.widget.Spinner;
import android.widget.TextView;

import com.dev.obat24.R;
import com.dev.obat24.account.login.LoginActivity;
import com.dev.obat24.base.object.InputField;
import com.dev.obat24.map.MapSupportedActivity;
import com.dev.obat24.tools.AppUtils;
import com.dev.obat24.tools.DatePickerFragment;
import com.dev.obat24.tools.DebugUtils;
import com.google.gson.JsonObject;

import java.util.HashMap;
import java.util.Map;

import retrofit2.Call;
import retrofit2.Response;

/**
 * Registration form. The e-mail is checked first (checkUsername); then the account is created,
 * with its main address when one was picked on the map (registerWithLatLng) or without one
 * (register). On success the login screen opens with the new e-mail and password filled in and the
 * EXTRA_LOGIN_NEW_REGISTER message. Started with INDICATOR_RETURN_ON_SUCCESS, that login is
 * started for a result and its RESULT_OK is passed back to the caller.
 */
public class RegisterActivity extends MapSupportedActivity {

    /**
     * Keys of the two chained calls; the register key is started only from the check's success.
     */
    private static final int INDICATOR_CALL_CHECK_USERNAME = 1;
    private static final int INDICATOR_CALL_REGISTER = 2;

    /**
     * Request code of the login that is started for a result when isReturnOnSuccess is set.
     */
    private static final int INDICATOR_INTENT_TO_LOGIN = 61;

    InputField usernameField, passwordField, prefixField, nameField, lastNameField, phoneField, birthDateField;
    TextView addressText;

    /**
     * True once the map flow has filled the address fields of MapSupportedActivity.
     */
    boolean hasAddress = false;
    /**
     * Read from the starting intent; when set, this screen waits for login instead of closing,
     * then reports a successful login back.
     */
    boolean isReturnOnSuccess = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.account_register_activity);
        DebugUtils.getInstance().v("onCreate: RegisterActivity");

        Toolbar toolbar = (Toolbar) findViewById(R.id.register_activity_toolbar);
        Button mapButton = (Button) findViewById(R.id.register_activity_button_map);
        Button registerButton = (Button) findViewById(R.id.register_activity_button_register);
        addressText = (TextView) findViewById(R.id.register_activity_address);

        isReturnOnSuccess = getIntentExtra(LoginActivity.INDICATOR_RETURN_ON_SUCCESS, Boolean.class);

        usernameField = new InputField()
                .setEditor(findViewById(R.id.register_activity_username))
                .setLayout(findViewById(R.id.register_activity_username_layout))
                .setValidation(new Integer[]{1, 2, 3})
                .setLabelResource(R.string.hint_username);
        inputFieldList.add(usernameField);

        passwordField = new InputField()
                .setEditor(findViewById(R.id.register_activity_password))
                .setLayout(findViewById(R.id.register_activity_password_layout))
                .setValidation(new Integer[]{1, 3})
                .setLabelResource(R.string.hint_password);
        inputFieldList.add(passwordField);

        prefixField = new InputField(Spinner.class)
                .setEditor(findViewById(R.id.register_activity_prefix))
                .setLayout(findViewById(R.id.register_activity_prefix_layout))
                .setErrorView(findViewById(R.id.register_activity_prefix_error))
                .setOptions(AppUtils.getInstance().getPrefixSpinner())
                .setValidation(new Integer[]{0})
                .setLabelResource(R.string.hint_prefix)
                .setDefaultSelection(2);
        inputFieldList.add(prefixField);

        nameField = new InputField()
                .setEditor(findViewById(R.id.register_activity_name))
                .setLayout(findViewById(R.id.register_activity_name_layout))
                .setValidation(new Integer[]{1, 3})
                .setLabelResource(R.string.hint_name);
        inputFieldList.add(nameField);

        lastNameField = new InputField()
                .setEditor(findViewById(R.id.register_activity_last_name))
                .setLayout(findViewById(R.id.register_activity_last_name_layout))
                .setValidation(new Integer[]{1, 3})
                .setLabelResource(R.string.hint_last_name);
        inputFieldList.add(lastNameField);

        phoneField = new InputField()
                .setEditor(findViewById(R.id.register_activity_phone))
                .setLayout(findViewById(R.id.register_activity_phone_layout))
                .setValidation(new Integer[]{1, 3, 4})
                .setLabelResource(R.string.hint_phone);
        inputFieldList.add(phoneField);
        phoneField.getEditor().addTextChangedListener(InputField.getPhoneTextWatcher(phoneField.getEditor()));

        // The picker writes the date into the field as dd-MM-yyyy.
        birthDateField = new InputField()
                .setEditor(findViewById(R.id.register_activity_birth_date))
                .setLayout(findViewById(R.id.register_activity_birth_date_layout))
                .setValidation(new Integer[]{1})
                .setLabelResource(R.string.hint_birth_date);
        inputFieldList.add(birthDateField);

        // The field opens a date picker on click. The picker is shown through the platform
        // fragment manager and writes its result straight into this field's editor, which getCall
        // later splits.
        birthDateField.getEditor().setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                DatePickerFragment datePickerFragment = new DatePickerFragment();
                datePickerFragment.setYearSubtract(27);
                datePickerFragment.setDateMaxCurrentTime();
                datePickerFragment.setEditor(birthDateField.getEditor());
                datePickerFragment.showYearFirst();
                datePickerFragment.show(act().getFragmentManager(), "");
            }
        });

        initToolbar(toolbar, getString(R.string.register_title));
        initInputFields();
        applyImeOptions(false);

        // The map is optional; without it the account is registered with no address.
        mapButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                initMapActivity();
            }
        });

        registerButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                inputFieldAction();
            }
        });
    }

    @Override
    protected void inputFieldAction() {
        super.inputFieldAction();
        // Only a valid form starts the e-mail check, with its own loading text. Registration
        // follows from the check's success, not from here.
        if (validateInputFields(false)) {
            setProgressDialog(INDICATOR_CALL_CHECK_USERNAME, getString(R.string.loading_title));
            initApiCall(INDICATOR_CALL_CHECK_USERNAME);
        }
    }

    @Override
    protected void onMapProcessSuccess() {
        super.onMapProcessSuccess();
        // Set before the address is shown and never cleared, so once a place is picked, every
        // later register call takes the address branch.
        hasAddress = true;
        addressText.setText(AppUtils.getInstance().displayAddress(this, countryId, provinceId, cityId, districtId, village, addressNote));
    }

    @Override
    protected Call<JsonObject> getCall(int indicator) {
        if (indicator == INDICATOR_CALL_CHECK_USERNAME) {
            return getApiService().checkUsername(usernameField.getText());
        } else if (indicator == INDICATOR_CALL_REGISTER) {
            // The birth date field holds dd-MM-yyyy, e.g. "05-03-1990" is sent as date 05, month
            // 03 and year 1990.
            String[] birthDate = birthDateField.getText().split("-");
            // Chooses the request: with a picked place, the map flow's address fields and latLng
            // go along; without one, only the personal fields are sent.
            if (hasAddress) {
                // The birth date goes as year, month, day, that is parts 2, 1 and 0 of the split.
                return getApiService().registerWithLatLng(usernameField.getText(), passwordField.getText(),
                        countryId, provinceId, cityId, districtId, village, prefixField.getText(),
                        nameField.getText(), lastNameField.getText(), addressNote, phoneField.getText(),
                        birthDate[2], birthDate[1], birthDate[0], latLng.latitude, latLng.longitude);
            } else {
                // Keys are written in data[...] form; no address key is put, since no place was
                // picked.
                Map<String, Object> data = new HashMap<>();
                data.put("data[username]", usernameField.getText());
                data.put("data[password]", passwordField.getText());
                data.put("data[prefix]", prefixField.getText());
                data.put("data[name]", nameField.getText());
                data.put("data[last_name]", lastNameField.getText());
                data.put("data[mobile_phone]", phoneField.getText());
                data.put("data[year]", birthDate[2]);
                data.put("data[month]", birthDate[1]);
                data.put("data[date]", birthDate[0]);
                return getApiService().register(data);
            }
        }
        return super.getCall(indicator);
    }

    @Override
    protected void doOnApiCallSuccess(int indicator, Response<JsonObject> response) {
        if (indicator == INDICATOR_CALL_CHECK_USERNAME) {
            // An e-mail reported as existing stops here with an error on the e-mail field.
            if (response.body().has("exist") && !response.body().get("exist").isJsonNull() && response.body().get("exist").getAsString().equals("1")) {
                usernameField.getEditor().requestFocus();
                usernameField.setError(getString(R.string.register_username_exist));
            } else {
                // Any other answer, including a missing, null or different "exist" value, counts
                // as a free e-mail, and the registration call follows.
                setProgressDialog(INDICATOR_CALL_REGISTER, getString(R.string.register_loading_message));
                initApiCall(INDICATOR_CALL_REGISTER);
            }
        } else if (indicator == INDICATOR_CALL_REGISTER) {
            // Login gets the new e-mail and password, so its form can be filled without retyping.
            Intent login = new Intent(act(), LoginActivity.class);
            login.putExtra("EXTRA_LOGIN_NEW_REGISTER", true);
            login.putExtra("EXTRA_LOGIN_NEW_REGISTER_USERNAME", usernameField.getText());
            login.putExtra("EXTRA_LOGIN_NEW_REGISTER_PASSWORD", passwordField.getText());
            if (isReturnOnSuccess) {
                login.putExtra(LoginActivity.INDICATOR_RETURN_ON_SUCCESS, true);
                // This screen stays open under login; onActivityResult closes it when login
                // returns.
                startActivityForResult(login, INDICATOR_INTENT_TO_LOGIN);
            } else {
                // With no caller waiting for the result, login replaces this screen.
                startActivity(login);
                finish();
            }
        } else {
            super.doOnApiCallSuccess(indicator, response);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // The account exists either way, so this screen closes; only a login that went through
        // is reported to the caller.
        if (requestCode == INDICATOR_INTENT_TO_LOGIN) {
            // The launching intent is returned with RESULT_OK, so the caller also gets back the
            // extras it sent.
            if (resultCode == RESULT_OK) setResult(RESULT_OK, getIntent());
            finish();
        }
    }
}
