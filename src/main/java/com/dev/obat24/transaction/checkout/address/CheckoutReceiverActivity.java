/*
 * Collects the sender and receiver contact details for a checkout and hands them back to the
 * calling screen as a result. onCreate reads the cart, account and address from the launching
 * intent. It builds InputField wrappers grouped into sender and receiver lists, then shows either
 * the sender form with an optional receiver section (no login) or only the receiver section
 * (logged in). Submitting goes through inputFieldAction: the guest path first asks the API whether
 * the username exists and continues in doOnApiCallSuccess, while the logged-in path continues at
 * once. Both paths end in proceed, which writes the address, plus the account on the cart path,
 * into the result intent and finishes.
 */
package com.dev.obat24.transaction.checkout.address;

import android.os.Bundle;
import android.os.Parcelable;
import android.support.v7.widget.AppCompatCheckBox;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.Spinner;
import android.widget.TextView;

import com.dev.obat24.R;
import com.dev.obat24.account.Account;
import com.dev.obat24.api.ApiSupportedActivity;
import com.dev.obat24.base.object.InputField;
import com.dev.obat24.cart.CheckoutCarts;
import com.dev.obat24.tools.AppUtils;
import com.dev.obat24.tools.DatePickerFragment;
import com.dev.obat24.tools.DebugUtils;
import com.dev.obat24.tools.LayoutUtils;
import com.google.gson.JsonObject;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;

import retrofit2.Call;
import retrofit2.Response;

public class CheckoutReceiverActivity extends ApiSupportedActivity {

    /**
     * Intent extra keys. Callers must supply the ones checked in onCreate or the activity finishes
     * at once. The resep and request keys switch the flow so that no cart is read and only the
     * address is returned.
     */
    public static final String  INDICATOR_EXTRA_REQUEST                     = "INDICATOR_EXTRA_REQUEST",
                                INDICATOR_EXTRA_RESEP                       = "INDICATOR_EXTRA_RESEP",
                                INDICATOR_EXTRA_CHECKOUT_CART               = "INDICATOR_EXTRA_CHECKOUT_CART",
                                INDICATOR_EXTRA_CHECKOUT_IS_UNREGISTERED    = "INDICATOR_EXTRA_CHECKOUT_IS_UNREGISTERED",
                                INDICATOR_EXTRA_CHECKOUT_ACCOUNT            = "INDICATOR_EXTRA_CHECKOUT_ACCOUNT",
                                INDICATOR_EXTRA_CHECKOUT_IS_NEW_ADDRESS     = "INDICATOR_EXTRA_CHECKOUT_IS_NEW_ADDRESS",
                                INDICATOR_EXTRA_CHECKOUT_ADDRESS            = "INDICATOR_EXTRA_CHECKOUT_ADDRESS";

    /**
     * Indicator that ties together the progress dialog, initApiCall, getCall and
     * doOnApiCallSuccess for the username check.
     */
    private final int INDICATOR_CALL_CHECK_USERNAME = 10;

    CheckoutAddress checkoutAddress;
    CheckoutCarts checkoutCarts;
    Account checkoutAccount;
    /**
     * Compared only against 1. That value adds the birth date field, makes gender mandatory and
     * derives the prefix from age and gender.
     */
    int checkoutIsUnregistered;
    int checkoutIsNewAddress;

    View senderLayout, receiverLayout;

    TextView receiverHeader, genderErrorMessage, senderHeader;
    AppCompatCheckBox mainCheckBox;

    InputField  senderPrefixField, senderNameField, senderLastNameField, senderPhoneField,
                senderUsernameField, senderPasswordField,
                receiverPrefixField, receiverNameField, receiverLastNameField, receiverPhoneField,
                senderBirthDateField;

    /**
     * Each field is added both to the inherited inputFieldList and to one of these section lists.
     * The section lists let a whole section be activated or deactivated together by layoutSwitcher
     * and by the logged-in setup.
     */
    List<InputField>    senderFieldList = new ArrayList<>(),
                        receiverFieldList = new ArrayList<>();

    RadioGroup genderRadioGroup;
    RadioButton genderMaleRadioButton, genderFemaleRadioButton;

    /**
     * Stays empty until a gender radio button is checked. inputFieldAction blocks submission on an
     * empty value when checkoutIsUnregistered is 1.
     */
    String gender = "";
    /**
     * Kept across submissions and reassigned only when a birth date is present. Without a birth
     * date, the callback uses this starting value or the last derived one.
     */
    String prefix = "Sdr";

    boolean isWithoutLogin;
    boolean isFromResep = false;
    boolean isFromRequest = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.checkout_receiver_activity);

        DebugUtils.getInstance().v("onCreate: CheckoutReceiverActivity");

        // The resep and request flags only ever switch on here; they stay false when their check
        // fails.
        if (getIntentExtra(INDICATOR_EXTRA_RESEP, Boolean.class)) {
            isFromResep = true;
        }

        if (getIntentExtra(INDICATOR_EXTRA_REQUEST, Boolean.class)) {
            isFromRequest = true;
        }

        LinearLayout checkoutStepIndicator = (LinearLayout) findViewById(R.id.checkout_receiver_activity_checkout_step_indicator);
        LayoutUtils.getInstance().setVisibility(checkoutStepIndicator, false);

        // Every extra except the cart must pass its check, and the cart may be missing only on the
        // resep or request path. Any failure lands in the else branch, which logs and finishes
        // without building the form.
        if ((getIntentExtra(INDICATOR_EXTRA_CHECKOUT_CART, Parcelable.class) || isFromResep || isFromRequest) &&
                getIntentExtra(INDICATOR_EXTRA_CHECKOUT_IS_UNREGISTERED, int.class) &&
                getIntentExtra(INDICATOR_EXTRA_CHECKOUT_ACCOUNT, Parcelable.class) &&
                getIntentExtra(INDICATOR_EXTRA_CHECKOUT_IS_NEW_ADDRESS, int.class) &&
                getIntentExtra(INDICATOR_EXTRA_CHECKOUT_ADDRESS, Parcelable.class)) {


            // is from resep will be null
            if (!isFromResep && !isFromRequest) {
                // Only the cart path reads the cart, so checkoutCarts stays null for resep and
                // request.
                checkoutCarts = (CheckoutCarts) getIntent().getParcelableExtra(INDICATOR_EXTRA_CHECKOUT_CART);
            }

            // The -1 defaults are never 1, so a missing value behaves like the case that is not 1.
            checkoutIsUnregistered = getIntent().getIntExtra(INDICATOR_EXTRA_CHECKOUT_IS_UNREGISTERED, -1);
            checkoutAccount = getIntent().getParcelableExtra(INDICATOR_EXTRA_CHECKOUT_ACCOUNT);
            checkoutIsNewAddress = getIntent().getIntExtra(INDICATOR_EXTRA_CHECKOUT_IS_NEW_ADDRESS, -1);
            checkoutAddress = getIntent().getParcelableExtra(INDICATOR_EXTRA_CHECKOUT_ADDRESS);

            Toolbar toolbar = (Toolbar) findViewById(R.id.checkout_receiver_activity_toolbar);

            mainCheckBox = (AppCompatCheckBox) findViewById(R.id.checkout_receiver_activity_check);
            senderHeader = (TextView) findViewById(R.id.checkout_receiver_activity_sender_header);
            senderLayout = findViewById(R.id.checkout_receiver_activity_sender_layout);

            receiverHeader = (TextView) findViewById(R.id.checkout_receiver_activity_receiver_header);
            receiverLayout = findViewById(R.id.checkout_receiver_activity_receiver_layout);

            Button submitButton = (Button) findViewById(R.id.checkout_receiver_activity_button);

            genderRadioGroup        = (RadioGroup) findViewById(R.id.checkout_receiver_activity_gender_radio_group);
            genderMaleRadioButton   = (RadioButton) findViewById(R.id.checkout_receiver_activity_gender_male);
            genderFemaleRadioButton = (RadioButton) findViewById(R.id.checkout_receiver_activity_gender_female);
            genderErrorMessage      = (TextView) findViewById(R.id.checkout_receiver_activity_gender_error);

            EditText senderBirthDate = (EditText) findViewById(R.id.checkout_receiver_birthdate);

            genderMaleRadioButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    onRadioButtonGenderClicked(v);
                }
            });
            genderFemaleRadioButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    onRadioButtonGenderClicked(v);
                }
            });

            // The sender prefix spinner uses the shared prefix options with default selection 2.
            // Sender fields are left active, while every receiver field below is created inactive
            // until layoutSwitcher or the logged-in setup turns it on.
            senderPrefixField = new InputField(Spinner.class)
                    .setEditor(findViewById(R.id.checkout_receiver_activity_sender_prefix))
                    .setLayout(findViewById(R.id.checkout_receiver_activity_sender_prefix_layout))
                    .setErrorView(findViewById(R.id.checkout_receiver_activity_sender_prefix_error))
                    .setOptions(AppUtils.getInstance().getPrefixSpinner())
                    .setValidation(new Integer[]{0})
                    .setLabelResource(R.string.hint_prefix)
                    .setDefaultSelection(2);
            inputFieldList.add(senderPrefixField);
            senderFieldList.add(senderPrefixField);

            senderNameField = new InputField()
                    .setEditor(findViewById(R.id.checkout_receiver_activity_sender_name))
                    .setLayout(findViewById(R.id.checkout_receiver_activity_sender_name_layout))
                    .setValidation(new Integer[]{1, 3})
                    .setLabelResource(R.string.hint_name);
            inputFieldList.add(senderNameField);
            senderFieldList.add(senderNameField);

            senderLastNameField = new InputField()
                    .setEditor(findViewById(R.id.checkout_receiver_activity_sender_last_name))
                    .setLayout(findViewById(R.id.checkout_receiver_activity_sender_last_name_layout))
                    .setValidation(new Integer[]{1, 3})
                    .setLabelResource(R.string.hint_last_name);
            inputFieldList.add(senderLastNameField);
            senderFieldList.add(senderLastNameField);

            senderPhoneField = new InputField()
                    .setEditor(findViewById(R.id.checkout_receiver_activity_sender_phone))
                    .setLayout(findViewById(R.id.checkout_receiver_activity_sender_phone_layout))
                    .setValidation(new Integer[]{1, 3, 4})
                    .setLabelResource(R.string.hint_phone);
            inputFieldList.add(senderPhoneField);
            senderFieldList.add(senderPhoneField);
            // Both phone editors get the phone TextWatcher supplied by InputField.
            senderPhoneField.getEditor().addTextChangedListener(InputField.getPhoneTextWatcher(senderPhoneField.getEditor()));

            senderUsernameField = new InputField()
                    .setEditor(findViewById(R.id.checkout_receiver_activity_sender_username))
                    .setLayout(findViewById(R.id.checkout_receiver_activity_sender_username_layout))
                    .setValidation(new Integer[]{1, 2, 3})
                    .setLabelResource(R.string.hint_username);
            inputFieldList.add(senderUsernameField);
            senderFieldList.add(senderUsernameField);

            senderPasswordField = new InputField()
                    .setEditor(findViewById(R.id.checkout_receiver_activity_sender_password))
                    .setLayout(findViewById(R.id.checkout_receiver_activity_sender_password_layout))
                    .setValidation(new Integer[]{1, 3})
                    .setLabelResource(R.string.hint_password);
            inputFieldList.add(senderPasswordField);
            senderFieldList.add(senderPasswordField);

            receiverPrefixField = new InputField(Spinner.class)
                    .setActive(false)
                    .setEditor(findViewById(R.id.checkout_receiver_activity_receiver_prefix))
                    .setLayout(findViewById(R.id.checkout_receiver_activity_receiver_prefix_layout))
                    .setErrorView(findViewById(R.id.checkout_receiver_activity_receiver_prefix_error))
                    .setOptions(AppUtils.getInstance().getPrefixSpinner())
                    .setValidation(new Integer[]{0, 3})
                    .setLabelResource(R.string.hint_prefix)
                    .setDefaultSelection(2);
            inputFieldList.add(receiverPrefixField);
            receiverFieldList.add(receiverPrefixField);

            receiverNameField = new InputField()
                    .setActive(false)
                    .setEditor(findViewById(R.id.checkout_receiver_activity_receiver_name))
                    .setLayout(findViewById(R.id.checkout_receiver_activity_receiver_name_layout))
                    .setValidation(new Integer[]{1, 3})
                    .setLabelResource(R.string.hint_name);
            inputFieldList.add(receiverNameField);
            receiverFieldList.add(receiverNameField);

            receiverLastNameField = new InputField()
                    .setActive(false)
                    .setEditor(findViewById(R.id.checkout_receiver_activity_receiver_last_name))
                    .setLayout(findViewById(R.id.checkout_receiver_activity_receiver_last_name_layout))
                    .setValidation(new Integer[]{1, 3})
                    .setLabelResource(R.string.hint_last_name);
            inputFieldList.add(receiverLastNameField);
            receiverFieldList.add(receiverLastNameField);

            receiverPhoneField = new InputField()
                    .setActive(false)
                    .setEditor(findViewById(R.id.checkout_receiver_activity_receiver_phone))
                    .setLayout(findViewById(R.id.checkout_receiver_activity_receiver_phone_layout))
                    .setValidation(new Integer[]{1, 3, 4})
                    .setLabelResource(R.string.hint_phone);
            inputFieldList.add(receiverPhoneField);
            receiverFieldList.add(receiverPhoneField);
            receiverPhoneField.getEditor().addTextChangedListener(InputField.getPhoneTextWatcher(receiverPhoneField.getEditor()));

            // The birth date field exists only when checkoutIsUnregistered is 1, so later code
            // checks it for null. It goes into inputFieldList but not senderFieldList, so the
            // section toggles never deactivate it.
            if (checkoutIsUnregistered == 1) {
                senderBirthDateField = new InputField()
                        .setEditor(findViewById(R.id.checkout_receiver_birthdate))
                        .setLayout(findViewById(R.id.checkout_receiver_birthdate_layout))
                        .setValidation(new Integer[]{1})
                        .setLabelResource(R.string.hint_birth_date);
                inputFieldList.add(senderBirthDateField);

                senderBirthDateField.getEditor().setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // A new picker is built on every tap. It is limited to the current time
                        // and writes the chosen date into the birth date editor, whose text
                        // dodoOnApiCallSuccess later parses as dd-MM-yyyy.
                        DatePickerFragment datePickerFragment = new DatePickerFragment();
                        datePickerFragment.setYearSubtract(27);
                        datePickerFragment.setDateMaxCurrentTime();
                        datePickerFragment.setEditor(senderBirthDateField.getEditor());
                        datePickerFragment.showYearFirst();
                        datePickerFragment.show(act().getFragmentManager(), "");
                    }
                });
            }

            Account account = getIntent().getParcelableExtra(INDICATOR_EXTRA_CHECKOUT_ACCOUNT);
            // A null account extra means the user is not logged in. This flag picks the visible
            // sections here and, on submit, chooses between the username-check path and proceeding
            // directly.
            isWithoutLogin = (account == null || account == new Account());

            initToolbar(toolbar, getString(R.string.checkout_receiver_title));
            initInputFields(true);
            applyImeOptions(true);

            // Logged-in users fill only the receiver section. The checkbox and sender section are
            // hidden and the active flags swapped to match, then the receiver fields are prefilled
            // from the stored logged-in account when one exists.
            if (!isWithoutLogin) {
                mainCheckBox.setVisibility(View.GONE);
                senderHeader.setVisibility(View.GONE);
                senderLayout.setVisibility(View.GONE);
                receiverHeader.setVisibility(View.VISIBLE);
                receiverLayout.setVisibility(View.VISIBLE);

                for (InputField inputField : senderFieldList) {
                    inputField.setActive(false);
                }
                for (InputField inputField : receiverFieldList) {
                    inputField.setActive(true);
                }

                Account loggedinAccount = getDbHelper().getLoggedinAccount();
                if (loggedinAccount != null) {
                    // getPrefixSpinnerIndex converts the stored prefix text into a position in the
                    // prefix spinner.
                    receiverPrefixField.getSpinner().setSelection(AppUtils.getInstance().getPrefixSpinnerIndex(loggedinAccount.getPrefix()));
                    receiverNameField.getEditor().setText(loggedinAccount.getName());
                    receiverLastNameField.getEditor().setText(loggedinAccount.getLastName());
                    receiverPhoneField.getEditor().setText(loggedinAccount.getMobilePhone());
                }
            }

            // Every check change re-runs layoutSwitcher. It is not called once at start, so the
            // receiver section's initial visibility comes from the layout while its fields start
            // inactive.
            mainCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    layoutSwitcher();
                }
            });

            submitButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    inputFieldAction();
                }
            });
        } else {
            // Missing or failed extras end the screen without setting a result.
            DebugUtils.getInstance().v(getTag(), "onCreate: holder invalid");
            finish();
        }
    }

    /**
     * Records the chosen gender. A click that leaves the button unchecked, or an id other than the
     * two buttons, leaves gender unchanged.
     */
    public void onRadioButtonGenderClicked(View v) {
        boolean checked = ((RadioButton) v).isChecked();

        // Check which radio button was clicked
        switch (v.getId()) {
            case R.id.checkout_receiver_activity_gender_male:
                if (checked)
                    gender = "male";
                break;
            case R.id.checkout_receiver_activity_gender_female:
                if (checked)
                    gender = "female";
                break;
        }
    }

    // month is zero-based, as used by Calendar
    private Integer getAge(int year, int month, int day) {
        // Returns whole years between the given date and now: the year difference, minus one if
        // this year's birthday has not yet come. Example: a year difference of 30 with today in
        // month 4 and birth month 6 gives 29. The same month with today's day 10 and birth day 20
        // also gives 29.
        Calendar dob = Calendar.getInstance();
        Calendar today = Calendar.getInstance();
        dob.set(year, month, day);
        Integer age = today.get(Calendar.YEAR) - dob.get(Calendar.YEAR);
        if (today.get(Calendar.MONTH) < dob.get(Calendar.MONTH)
                || (today.get(Calendar.MONTH) == dob.get(Calendar.MONTH) && today.get(Calendar.DAY_OF_MONTH) < dob.get(Calendar.DAY_OF_MONTH))) {
            age--;
        }
        return age;
    }

    private void layoutSwitcher() {
        // Checked means the receiver differs from the sender, so the sender header takes the
        // sender label and the receiver section is shown and activated. Unchecked reuses the
        // sender form as the receiver, so its header takes the receiver label and the receiver
        // section is hidden and deactivated.
        if (mainCheckBox.isChecked()) {
            senderHeader.setText(getText(R.string.checkout_receiver_header_sender));
            receiverHeader.setVisibility(View.VISIBLE);
            receiverLayout.setVisibility(View.VISIBLE);
            for (InputField inputField : receiverFieldList) {
                inputField.setActive(true);
            }
        } else {
            senderHeader.setText(getText(R.string.checkout_receiver_header_receiver));
            receiverHeader.setVisibility(View.GONE);
            receiverLayout.setVisibility(View.GONE);
            for (InputField inputField : receiverFieldList) {
                inputField.setActive(false);
            }
        }
    }

    @Override
    protected void inputFieldAction() {
        // The gender check runs before field validation and returns early, so no field errors are
        // shown while gender is missing.
        super.inputFieldAction();

        /**
         * check selection gender
         */
        if (checkoutIsUnregistered == 1) {
            if (gender.equals("") || gender.isEmpty()) {
                genderErrorMessage.setVisibility(View.VISIBLE);
                return;
            } else {
                genderErrorMessage.setVisibility(View.GONE);
            }
        }

        // Guests go through the username check, which continues in doOnApiCallSuccess. Logged-in
        // users have the receiver fields copied into checkoutAddress and proceed directly, keeping
        // the account that came with the intent.
        if (validateInputFields(false)) {
            if (isWithoutLogin) {
                setProgressDialog(INDICATOR_CALL_CHECK_USERNAME, getString(R.string.loading_title));
                initApiCall(INDICATOR_CALL_CHECK_USERNAME);
            } else {

                if (checkoutIsUnregistered == 1) {
                    checkoutAddress.setReceiverData(receiverPrefixField.getText(), receiverNameField.getText(), receiverLastNameField.getText(), receiverPhoneField.getText());
                } else {
                    checkoutAddress.setReceiverData(receiverPrefixField.getText(), receiverNameField.getText(), receiverLastNameField.getText(), receiverPhoneField.getText());
                }

                proceed();
            }
        }
    }

    @Override
    protected Call<JsonObject> getCall(int indicator) {
        switch (indicator) {
            case INDICATOR_CALL_CHECK_USERNAME:
                // The username is read from the sender field when the call is built.
                return getApiService().checkUsername(senderUsernameField.getText());
            default:
                return super.getCall(indicator);
        }
    }

    @Override
    protected void doOnApiCallSuccess(int indicator, Response<JsonObject> response) {
        if (indicator == INDICATOR_CALL_CHECK_USERNAME) {
            // A body whose exist member reads as the string 1 means the username is taken, so
            // focus and an error go to the username field and nothing is returned. Any other
            // value, or a missing or null member, counts as free.
            if (response.body().has("exist") && !response.body().get("exist").isJsonNull() && response.body().get("exist").getAsString().equals("1")) {
                senderUsernameField.getEditor().requestFocus();
                senderUsernameField.setError("Email sudah terdaftar");
            } else {
                // A fresh Account is built from the sender fields and the chosen gender. It
                // replaces checkoutAccount and is returned on the cart path.
                Account account = new Account();

                account.setName(senderNameField.getText());
                account.setLastName(senderLastNameField.getText());
                account.setGender(gender);
                account.setMobilePhone(senderPhoneField.getText());
                account.setUsername(senderUsernameField.getText());
                account.setPassword(senderPasswordField.getText());

                // The birth date is optional here: the field is null when checkoutIsUnregistered
                // is not 1. An empty text skips both the date and the prefix derivation, leaving
                // the account prefix unset.
                if (senderBirthDateField != null && senderBirthDateField.getText() != null && !senderBirthDateField.getText().isEmpty()) {
                    SimpleDateFormat fmt = new SimpleDateFormat("dd-MM-yyyy", Locale.getDefault());

                    String birthDate = senderBirthDateField.getText();

                    // A parse failure is only printed. The birth date stays unset, while the
                    // prefix is still derived from the split below.
                    try {
                        account.setBirthDate(fmt.parse(birthDate));
                    } catch (ParseException parserException) {
                        parserException.printStackTrace();
                    }

                    // The dd-MM-yyyy text splits into day, month and year. The month is reduced by
                    // one because getAge expects a zero-based month.
                    String[] thisDate = senderBirthDateField.getText().split("-");
                    Integer umur = getAge(Integer.valueOf(thisDate[2]), Integer.valueOf(thisDate[1]) - 1, Integer.valueOf(thisDate[0]));
                    // Prefix rule with 25 as the boundary: female 25 or older gets Ibu, female
                    // younger gets Sdri, male 25 or older gets Bp, and every other case, including
                    // a male under 25, gets Sdr. Example: a female aged 24 gets Sdri, and at 25
                    // gets Ibu.
                    if (umur >= 25 && gender.toLowerCase().equals("female")) {
                        prefix = "Ibu";

                        account.setPrefix(prefix);
                    } else if (umur < 25 && gender.toLowerCase().equals("female")) {
                        prefix = "Sdri";

                        account.setPrefix(prefix);
                    } else if (umur >= 25 && gender.toLowerCase().equals("male")) {
                        prefix = "Bp";

                        account.setPrefix(prefix);
                    } else {
                        prefix = "Sdr";

                        account.setPrefix(prefix);
                    }
                }

                checkoutAccount = account;

                // With checkoutIsUnregistered at 1, the derived prefix is used for whichever
                // section is the receiver, including the separate receiver section. Otherwise each
                // section's own prefix spinner text is used. The checkbox decides whether the
                // receiver's or the sender's name and phone are copied.
                if (checkoutIsUnregistered == 1) {
                    if (mainCheckBox.isChecked()) {
                        checkoutAddress.setReceiverData(prefix, receiverNameField.getText(), receiverLastNameField.getText(), receiverPhoneField.getText());
                    } else {
                        checkoutAddress.setReceiverData(prefix, senderNameField.getText(), senderLastNameField.getText(), senderPhoneField.getText());
                    }
                } else {
                    if (mainCheckBox.isChecked()) {
                        checkoutAddress.setReceiverData(receiverPrefixField.getText(), receiverNameField.getText(), receiverLastNameField.getText(), receiverPhoneField.getText());
                    } else {
                        checkoutAddress.setReceiverData(senderPrefixField.getText(), senderNameField.getText(), senderLastNameField.getText(), senderPhoneField.getText());
                    }
                }

                proceed();
            }
        } else {
            // Other indicators are left to the base class.
            super.doOnApiCallSuccess(indicator, response);
        }
    }

    private void proceed() {
        // Returns the launching intent itself with extras added, so the caller also gets back
        // every extra it sent. The resep and request path returns only the address under its own
        // key, while the cart path returns both the address and the account.
        if (isFromResep || isFromRequest) {
            //intent resep alamat
            getIntent().putExtra("INDICATOR_EXTRA_RESEP_ALAMAT", checkoutAddress);
            setResult(RESULT_OK, getIntent());
            finish();
        } else {
            getIntent().putExtra("INDICATOR_EXTRA_ADDRESS", checkoutAddress);
            getIntent().putExtra("INDICATOR_EXTRA_ACCOUNT", checkoutAccount);
            setResult(RESULT_OK, getIntent());
            finish();
        }
    }
}
