/*
 * Collects a registration request for a medical service and posts it to the API once every field
 * passes validation. onCreate checks a config flag, binds the views, wires the listeners and
 * prefills from the logged-in account. onResume sends a logged-out user to login, and
 * onActivityResult handles the login result and the appointment-time picker result. actionKirim
 * copies every input into the instance fields, gathers all error messages and starts call
 * CALL_POST_KIRIM. getCall builds the request body from those same fields and from the location
 * state that the map flow of MapSupportedActivity fills. doOnApiCallSuccess then swaps the form
 * for the success layout.
 */
package com.dev.obat24.medicall;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.util.Patterns;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.Spinner;
import android.widget.TextView;

import com.dev.obat24.R;
import com.dev.obat24.account.Account;
import com.dev.obat24.account.login.LoginActivity;
import com.dev.obat24.base.object.SpinnerOption;
import com.dev.obat24.home.notifikasi.NotifikasiActivity;
import com.dev.obat24.map.MapSupportedActivity;
import com.dev.obat24.tools.AppUtils;
import com.dev.obat24.tools.DataUtils;
import com.dev.obat24.tools.DatePickerFragment;
import com.dev.obat24.tools.LayoutUtils;
import com.dev.obat24.transaction.checkout.payment.CheckoutWaktuEstimasiDialog;
import com.google.gson.JsonObject;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import retrofit2.Call;
import retrofit2.Response;

/**
 * The parent supplies the map flow (initMapActivity and onMapProcessSuccess) and the location
 * fields latLng, countryId, provinceId, cityId, districtId, village and addressNote, which this
 * class reads for validation and for the request body.
 */
public class MedicallFormActivity extends MapSupportedActivity {

    /**
     * layoutPatient is shown only while "other patient" is chosen, and layoutAppointment only
     * while "later" is chosen. layoutMain is hidden and layoutSuccess shown after a successful
     * post.
     */
    View layoutMain;
    View layoutPatient;
    View layoutAppointment;
    View layoutSuccess;

    EditText editTextName;
    RadioGroup radioGroupGender;
    RadioButton radioGenderMale;
    RadioButton radioGenderFemale;
    EditText editTextBirthDate;
    EditText editTextPhone;
    EditText editTextEmail;
    RadioGroup radioGroupPatient;
    RadioButton radioPatientSelf;
    RadioButton radioPatientOther;

    EditText editTextNamePatient;
    RadioGroup radioGroupGenderPatient;
    RadioButton radioGenderMalePatient;
    RadioButton radioGenderFemalePatient;
    EditText editTextBirthDatePatient;
    EditText editTextPhonePatient;
    EditText editTextEmailPatient;

    EditText editTextAddress;
    Spinner spinnerService;
    EditText editTextSpecificRequest;
    EditText editTextAllergy;
    EditText editTextChiefComplain;
    RadioGroup radioGroupAppointment;
    RadioButton radioAppointmentNow;
    RadioButton radioAppointmentLater;
    EditText editTextAppointment;
    TextView textViewErrorMessage;

    /**
     * Id that ties together the progress dialog, initApiCall, getCall and doOnApiCallSuccess for
     * the form post.
     */
    private int CALL_POST_KIRIM = 201;

    /**
     * Request codes for startActivityForResult, routed in onActivityResult. They are separate from
     * the API call id above.
     */
    private int INDICATOR_INTENT_FROM_LOGIN = 101;
    private int INDICATOR_INTENT_DATE_DIALOG = 102;

    String GENDER_MALE = "GENDER_MALE";
    String GENDER_FEMALE = "GENDER_FEMALE";
    String PATIENT_SELF = "PATIENT_SELF";
    String PATIENT_OTHER = "PATIENT_OTHER";
    String APPOINTMENT_NOW = "APPOINTMENT_NOW";
    String APPOINTMENT_LATER = "APPOINTMENT_LATER";
    String SERVICE_DOKTER = "Dokter";
    String SERVICE_PERAWAT = "Perawat";
    String SERVICE_BIDAN = "Bidan";
    String SERVICE_FISIOTERAPIS = "Fisioterapis";

    /**
     * Birth dates are typed and validated as dd-MM-yyyy and converted to yyyy-MM-dd for the body.
     * The picker result arrives as yyyy-MM-dd HH:mm (dateFormatterData) and is shown with the
     * weekday name in the app locale (dateFormatterDisplay).
     */
    private SimpleDateFormat dateFormatterBirth = new SimpleDateFormat("dd-MM-yyyy", AppUtils.getInstance().getLocale());
    private SimpleDateFormat dateFormatterDisplay = new SimpleDateFormat("EEEE, dd-MM-yyyy HH:mm", AppUtils.getInstance().getLocale());
    private SimpleDateFormat dateFormatterData = new SimpleDateFormat("yyyy-MM-dd HH:mm", AppUtils.getInstance().getLocale());

    /**
     * Written by actionKirim and read by getCall, so getCall sees the values from the last
     * validation pass. appointmentTime is the exception: only the picker result in
     * onActivityResult sets it, so it survives between submissions.
     */
    String name = "";
    String gender = "";
    String birthDate = "";
    String phoneNumber = "";
    String email = "";
    String patient = PATIENT_SELF;
    String namePatient = "";
    String genderPatient = "";
    String birthDatePatient = "";
    String phoneNumberPatient = "";
    String emailPatient = "";
    String address = "";
    String service = "";
    String specificRequest = "";
    String allergy = "";
    String chiefComplain = "";
    String appointmentType = APPOINTMENT_NOW;
    String appointmentTime = "";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.medicall_form_activity);

        // If the key is missing, the default "" is not "1", so the screen closes. The return skips
        // all view binding, so nothing below may run for a disabled feature.
        boolean isMedicallActive = getDbHelper().getConfigParam("INAPP_MEDICALL_ACTIVE","").equals("1");
        if (!isMedicallActive) {
            onBackPressed();
            return;
        }

        initToolbar((Toolbar) findViewById(R.id.toolbar), "Formulir Pendaftaran");

        layoutMain = findViewById(R.id.layoutMain);
        layoutPatient = findViewById(R.id.layoutPatient);
        layoutAppointment = findViewById(R.id.layoutAppointment);
        layoutSuccess = findViewById(R.id.layoutSuccess);

        editTextName = (EditText) findViewById(R.id.editTextName);
        radioGroupGender = (RadioGroup) findViewById(R.id.radioGroupGender);
        radioGenderMale = (RadioButton) findViewById(R.id.radioGenderMale);
        radioGenderFemale = (RadioButton) findViewById(R.id.radioGenderFemale);
        editTextBirthDate = (EditText) findViewById(R.id.editTextBirthDate);
        editTextPhone = (EditText) findViewById(R.id.editTextPhone);
        editTextEmail = (EditText) findViewById(R.id.editTextEmail);
        radioGroupPatient = (RadioGroup) findViewById(R.id.radioGroupPatient);
        radioPatientSelf = (RadioButton) findViewById(R.id.radioPatientSelf);
        radioPatientOther = (RadioButton) findViewById(R.id.radioPatientOther);

        editTextNamePatient = (EditText) findViewById(R.id.editTextNamePatient);
        radioGroupGenderPatient = (RadioGroup) findViewById(R.id.radioGroupGenderPatient);
        radioGenderMalePatient = (RadioButton) findViewById(R.id.radioGenderPatientMale);
        radioGenderFemalePatient = (RadioButton) findViewById(R.id.radioGenderPatientFemale);
        editTextBirthDatePatient = (EditText) findViewById(R.id.editTextBirthDatePatient);
        editTextPhonePatient = (EditText) findViewById(R.id.editTextPhonePatient);
        editTextEmailPatient = (EditText) findViewById(R.id.editTextEmailPatient);

        editTextAddress = (EditText) findViewById(R.id.editTextAddress);
        spinnerService = (Spinner) findViewById(R.id.spinnerService);
        editTextSpecificRequest = (EditText) findViewById(R.id.editTextSpecificRequest);
        editTextAllergy = (EditText) findViewById(R.id.editTextAllergy);
        editTextChiefComplain = (EditText) findViewById(R.id.editTextChiefComplain);
        radioGroupAppointment = (RadioGroup) findViewById(R.id.radioGroupAppointment);
        radioAppointmentNow = (RadioButton) findViewById(R.id.radioAppointmentNow);
        radioAppointmentLater = (RadioButton) findViewById(R.id.radioAppointmentLater);
        editTextAppointment = (EditText) findViewById(R.id.editTextAppointment);
        textViewErrorMessage = (TextView) findViewById(R.id.textViewErrorMessage);

        // Hides the patient section first and shows it again only when "other" is checked, so
        // either radio click leaves the visibility matching the selection.
        View.OnClickListener onClickPatient = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                LayoutUtils.getInstance().setVisibility(layoutPatient, false);
                if (radioPatientOther.isChecked()) {
                    LayoutUtils.getInstance().setVisibility(layoutPatient, true);
                }
            }
        };
        radioPatientSelf.setOnClickListener(onClickPatient);
        radioPatientOther.setOnClickListener(onClickPatient);
        // Checking the radio in code does not fire the click listener, so the first visibility of
        // layoutPatient comes from the layout file, not from onClickPatient.
        radioPatientSelf.setChecked(true);

        // With typing blocked, only the picker writes into this field. actionKirim parses its text
        // with dd-MM-yyyy, so the picker's output has to match that pattern or the date is
        // reported as invalid.
        editTextBirthDate.setKeyListener(null);
        editTextBirthDate.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                DatePickerFragment dialog = new DatePickerFragment();
                dialog.setYearSubtract(27);
                dialog.setDateMaxCurrentTime();
                dialog.setEditor(editTextBirthDate);
                dialog.showYearFirst();
                dialog.show(act().getFragmentManager(), "");
            }
        });

        editTextBirthDatePatient.setKeyListener(null);
        editTextBirthDatePatient.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                DatePickerFragment dialog = new DatePickerFragment();
                dialog.setYearSubtract(27);
                dialog.setDateMaxCurrentTime();
                dialog.setEditor(editTextBirthDatePatient);
                dialog.showYearFirst();
                dialog.show(act().getFragmentManager(), "");
            }
        });

        // Starts the inherited map flow. On success, onMapProcessSuccess fills this field and the
        // location fields that validation and the body depend on.
        editTextAddress.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                initMapActivity();
            }
        });

        // The numeric ids 10 to 40 are never read here; only getDisplay() of the selected option
        // is used, and it is posted as the service name.
        ArrayAdapter<SpinnerOption> adapterService = new ArrayAdapter<>(this, android.R.layout.simple_spinner_item, new SpinnerOption[]{
                new SpinnerOption(10,SERVICE_DOKTER),
                new SpinnerOption(20,SERVICE_PERAWAT),
                new SpinnerOption(30,SERVICE_BIDAN),
                new SpinnerOption(40,SERVICE_FISIOTERAPIS),
        });
        adapterService.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spinnerService.setAdapter(adapterService);
        spinnerService.setSelection(0);

        // Same hide-then-show pattern as the patient section, driven by the "later" radio.
        View.OnClickListener onClickAppointment = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                LayoutUtils.getInstance().setVisibility(layoutAppointment, false);
                if (radioAppointmentLater.isChecked()) {
                    LayoutUtils.getInstance().setVisibility(layoutAppointment, true);
                }
            }
        };
        radioAppointmentNow.setOnClickListener(onClickAppointment);
        radioAppointmentLater.setOnClickListener(onClickAppointment);
        radioAppointmentNow.setChecked(true);

        // Passes the current appointmentTime as the default so a reopened picker starts from the
        // previous choice. The result comes back under INDICATOR_INTENT_DATE_DIALOG.
        editTextAppointment.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(act(), CheckoutWaktuEstimasiDialog.class);
                intent.putExtra("INDICATOR_EXTRA_TITLE", "Pilih Waktu Janji");
                intent.putExtra("INDICATOR_EXTRA_SHOW_PILIH_TANGGAL", true);
                if (!appointmentTime.isEmpty())
                    intent.putExtra("INDICATOR_EXTRA_DEFAULT_VALUE", appointmentTime);
                startActivityForResult(intent, INDICATOR_INTENT_DATE_DIALOG);
            }
        });

        findViewById(R.id.buttonKirim).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                actionKirim();
            }
        });

        // Reachable after a successful post, when layoutSuccess is visible.
        findViewById(R.id.buttonToNotifikasi).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                startActivity(new Intent(act(), NotifikasiActivity.class));
            }
        });

        // Prefills only if an account already exists. Otherwise onResume launches login, and a
        // RESULT_OK there calls putDefaultValues again.
        putDefaultValues();
    }

    @Override
    protected void onResume() {
        super.onResume();
        Account account = getDbHelper().getLoggedinAccount();
        if (account == null) {
            Intent intent = new Intent(this, LoginActivity.class);
            intent.putExtra("INDICATOR_RETURN_ON_SUCCESS", true);
            startActivityForResult(intent, INDICATOR_INTENT_FROM_LOGIN);
        }
    }

    private void putDefaultValues() {
        Account account = getDbHelper().getLoggedinAccount();
        if (account != null) {

            editTextName.setText(account.getFullName());

            if (account.getGender() != null && !account.getGender().isEmpty()) {
                if (account.getGender().equalsIgnoreCase("male")) {
                    radioGroupGender.clearCheck();
                    radioGenderMale.setChecked(true);
                } else if (account.getGender().equalsIgnoreCase("female")) {
                    radioGroupGender.clearCheck();
                    radioGenderFemale.setChecked(true);
                }
            }

            if (account.getBirthDate() != null)
                editTextBirthDate.setText(dateFormatterBirth.format(account.getBirthDate()));

            editTextPhone.setText(account.getMobilePhone());

            String email = account.getUsername();
            if (!email.contains("@")) email += "@gmail.com";
            editTextEmail.setText(email);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        // A successful login refills the form; any other result leaves the screen, because the
        // form needs an account.
        if (requestCode == INDICATOR_INTENT_FROM_LOGIN) {
            if (resultCode == RESULT_OK) {
                putDefaultValues();
            } else {
                onBackPressed();finish();
            }
        } else if (requestCode == INDICATOR_INTENT_DATE_DIALOG) {
            // The result is read only when RESULT_OK comes with a String extra. If parsing fails,
            // appointmentTime still keeps the raw value while the field text is left unchanged.
            // For example, a value shaped yyyy-MM-dd HH:mm is shown as the weekday name followed
            // by dd-MM-yyyy HH:mm.
            if (resultCode == RESULT_OK && getIntentExtra(intent, "INDICATOR_EXTRA_RESULT", String.class)) {
                appointmentTime = intent.getStringExtra("INDICATOR_EXTRA_RESULT");
                try {
                    Date date = dateFormatterData.parse(appointmentTime);
                    if (date != null) editTextAppointment.setText(dateFormatterDisplay.format(date));
                } catch (ParseException e) {
                    //ignore
                }
            }
        }
        // Called after the local cases so the parent can still handle its own request codes, such
        // as those of the map flow.
        super.onActivityResult(requestCode, resultCode, intent);
    }

    @Override
    protected void onMapProcessSuccess() {
        super.onMapProcessSuccess();
        editTextAddress.setText(AppUtils.getInstance().displayAddress(this, countryId, provinceId, cityId, districtId, village, addressNote));
    }

    /**
     * Checks every field instead of stopping at the first error and collects all messages, so the
     * user sees the full list at once. Each value is also stored in its field even when invalid,
     * so getCall must not run unless the message list is empty.
     */
    private void actionKirim() {
        List<String> messages = new ArrayList<>();

        name = editTextName.getText().toString();
        if (name.isEmpty()) messages.add("Nama lengkap Anda harus diisi");

        gender = "";
        if (radioGenderMale.isChecked()) gender = GENDER_MALE;
        else if (radioGenderFemale.isChecked()) gender = GENDER_FEMALE;
        if (gender.isEmpty()) messages.add("Jenis kelamin Anda harus diisi");

        // An empty field and an unparsable one get different messages. A ParseException leaves
        // date null, which selects the "tidak valid" message.
        birthDate = editTextBirthDate.getText().toString();
        if (birthDate.isEmpty()) {
            messages.add("Tanggal lahir Anda harus diisi");
        } else {
            Date date = null;
            try {date = dateFormatterBirth.parse(birthDate);} catch (ParseException e){/*nothing*/}
            if (date == null) messages.add("Tanggal lahir Anda tidak valid");
        }

        phoneNumber = editTextPhone.getText().toString();
        if (phoneNumber.isEmpty()) messages.add("Nomor telepon Anda harus diisi");

        email = editTextEmail.getText().toString();
        if (email.isEmpty()) {
            messages.add("Email Anda harus diisi");
        } else if (!Patterns.EMAIL_ADDRESS.matcher(email).matches()) {
            messages.add("Email Anda tidak valid");
        }

        // The patient fields are read and checked only for "other". For "self" they keep their old
        // values, but getCall ignores them. The final else covers the case where neither radio is
        // checked.
        if (radioPatientSelf.isChecked()) {
            patient = PATIENT_SELF;
        } else if (radioPatientOther.isChecked()) {
            patient = PATIENT_OTHER;

            namePatient = editTextNamePatient.getText().toString();
            if (namePatient.isEmpty()) messages.add("Nama lengkap pasien harus diisi");

            genderPatient = "";
            if (radioGenderMalePatient.isChecked()) genderPatient = GENDER_MALE;
            else if (radioGenderFemalePatient.isChecked()) genderPatient = GENDER_FEMALE;
            if (genderPatient.isEmpty()) messages.add("Jenis kelamin pasien harus diisi");

            birthDatePatient = editTextBirthDatePatient.getText().toString();
            if (birthDatePatient.isEmpty()) {
                messages.add("Tanggal lahir pasien harus diisi");
            } else {
                Date date = null;
                try {
                    date = dateFormatterBirth.parse(birthDatePatient);
                } catch (ParseException e) {/*nothing*/}
                if (date == null) messages.add("Tanggal lahir pasien tidak valid");
            }

            phoneNumberPatient = editTextPhonePatient.getText().toString();
            if (phoneNumberPatient.isEmpty()) messages.add("Nomor telepon pasien harus diisi");

            emailPatient = editTextEmailPatient.getText().toString();
            if (emailPatient.isEmpty()) {
                messages.add("Email pasien harus diisi");
            } else if (!Patterns.EMAIL_ADDRESS.matcher(emailPatient).matches()) {
                messages.add("Email pasien tidak valid");
            }
        } else {
            messages.add("Pesanan untuk siapa? tidak valid");
        }

        // Non-empty text is not enough; latLng must also have been set by the map flow, and
        // getCall reads latLng.latitude and longitude without a further check.
        address = editTextAddress.getText().toString();
        if (address.isEmpty()) {
            messages.add("Alamat harus diisi");
        } else if (latLng == null) {
            messages.add("Alamat tidak valid");
        }

        // The selected label must be one of the four SERVICE_* values; anything else, or no
        // selection, leaves service empty and adds the message.
        service = "";
        SpinnerOption option = (SpinnerOption) spinnerService.getSelectedItem();
        if (option != null) {
            service = option.getDisplay();
            if (!service.equals(SERVICE_DOKTER) &&
                    !service.equals(SERVICE_PERAWAT) &&
                    !service.equals(SERVICE_BIDAN) &&
                    !service.equals(SERVICE_FISIOTERAPIS)) {
                service = "";
            }
        }
        if (service.isEmpty()) {
            messages.add("Jenis layanan harus diisi");
        }

        // specificRequest and allergy may be empty. getCall sends an empty allergy as "-", while
        // specificRequest is sent as it is.
        specificRequest = editTextSpecificRequest.getText().toString();
        //no validation
        allergy = editTextAllergy.getText().toString();
        //no validation
        chiefComplain = editTextChiefComplain.getText().toString();
        if (chiefComplain.isEmpty()) messages.add("Keluhan harus diisi");

        // "Later" with no picked time adds the message once; neither radio checked leaves
        // appointmentType empty and adds the same message through the second check.
        appointmentType = "";
        if (radioAppointmentNow.isChecked()) {
            appointmentType = APPOINTMENT_NOW;
        } else if (radioAppointmentLater.isChecked()) {
            appointmentType = APPOINTMENT_LATER;
            if (appointmentTime.isEmpty()) messages.add("Waktu janji harus diisi");
        }
        if (appointmentType.isEmpty()) messages.add("Waktu janji harus diisi");

        // The progress dialog and the API call share CALL_POST_KIRIM, so the parent can link the
        // dialog to this request.
        if (messages.isEmpty()) {
            LayoutUtils.getInstance().setVisibility(textViewErrorMessage, false);
            setProgressDialog(CALL_POST_KIRIM, getString(R.string.loading_title));
            initApiCall(CALL_POST_KIRIM);
        } else {
            LayoutUtils.getInstance().setText(textViewErrorMessage, TextUtils.join("\n", messages));
            LayoutUtils.getInstance().setVisibility(textViewErrorMessage, true);
        }
    }

    @Override
    protected Call<JsonObject> getCall(int id) {
        if (id == CALL_POST_KIRIM) {
            Map<String, Object> body = new HashMap<>();
            Account account = getDbHelper().getLoggedinAccount();
            if (account != null) body.put("maker_user_id", account.getID());
            body.put("lat", latLng.latitude);
            body.put("lng", latLng.longitude);
            body.put("address", AppUtils.getInstance().displayAddress(this, countryId, provinceId, cityId, districtId, village, addressNote));
            body.put("provinceId", provinceId);

            body.put("name", name);
            body.put("phone", phoneNumber);
            body.put("gender", gender.equals(GENDER_MALE) ? "M" : "F");
            body.put("dob", DataUtils.getInstance().getDateAsFormat(birthDate, "dd-MM-yyyy", "yyyy-MM-dd"));
            body.put("allergy", allergy.isEmpty() ? "-" : allergy);
            body.put("chiefComplain", chiefComplain);
            body.put("email", email);
            body.put("specificRequest", specificRequest);
            body.put("service", service);
            // A visit "now" is sent without a time.
            if (appointmentType.equals(APPOINTMENT_LATER)) body.put("appointmentTime", appointmentTime);

            if (patient.equals(PATIENT_OTHER)) {
                body.put("patient_name", namePatient);
                body.put("patient_phone", phoneNumberPatient);
                body.put("patient_gender", genderPatient.equals(GENDER_MALE) ? "M" : "F");
                body.put("patient_dob", DataUtils.getInstance().getDateAsFormat(birthDatePatient, "dd-MM-yyyy", "yyyy-MM-dd"));
                body.put("patient_email", emailPatient);
            }

            return getApiService().postMedicallForm(body);
        } else {
            return super.getCall(id);
        }
    }

    @Override
    protected void doOnApiCallSuccess(int id, Response<JsonObject> response) {
        if (id == CALL_POST_KIRIM) {
            LayoutUtils.getInstance().setVisibility(layoutMain, false);
            LayoutUtils.getInstance().setVisibility(layoutSuccess, true);
        } else {
            super.doOnApiCallSuccess(id, response);
        }
    }

}
