package com.dev.obat24.account;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v4.view.ViewCompat;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.Button;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.dev.obat24.R;
import com.dev.obat24.account.login.UserList;
import com.dev.obat24.api.ApiSupportedActivity;
import com.dev.obat24.base.object.InputField;
import com.dev.obat24.fsoft.FSoftWebViewActivity;
import com.dev.obat24.tools.AppUtils;
import com.dev.obat24.tools.DebugUtils;
import com.dev.obat24.tools.LayoutUtils;
import com.google.gson.JsonObject;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;

import retrofit2.Call;
import retrofit2.Response;

/**
 * Verifies a phone number with a one-time code that the app's server sends by SMS and then checks.
 * Four cases, told apart by the extras:
 * - log in by phone (LoginPhoneActivity, EXTRA_LOGIN_PHONE_USERS): pick the account when the
 *   number has several, otpLogin sends the code, checkOTP logs in; the account is saved and
 *   RESULT_OK returned;
 * - forgot password (the same plus EXTRA_LOGIN_PHONE_FORGET_PASSWORD): as log in, then the
 *   RESET_PASSWORD preference lets the profile set a new password without the old one;
 * - verify my number (ProfilFragmentBiodata, EXTRA_PROFIL_MOBILE_PHONE): requestOtpTwilio sends the
 *   code, verifyOtpTwilio checks it with an optional referral code; the stored account is marked
 *   verified;
 * - FSoft outlet login (IS_FSOFT, FSOFT_ID): as verify, then the FSoft dashboard opens.
 * FIREBASE_VERIFICATION_CHANCE and TWILLIO_VERIFICATION_CHANCE are the numbers of codes the number
 * may still receive through each channel. The client-side sign-in service behind the first is not
 * part of this app, so every code goes through the server: its own chances are used, or the
 * other's when it has none.
 */
public class PhoneAuthActivity extends ApiSupportedActivity {

    private static final int INDICATOR_CALL_SEND_CODE = 1;
    private static final int INDICATOR_CALL_CHECK_CODE = 2;

    private static final int MODE_LOGIN = 1;
    private static final int MODE_FORGET_PASSWORD = 2;
    private static final int MODE_VERIFY = 3;
    private static final int MODE_FSOFT = 4;

    int mode;
    String mobilePhone;
    ArrayList<UserList> users;
    UserList selectedUser;
    Account account;
    int codeChance;

    TextView descriptionText, chanceText, usersLabel;
    RadioGroup usersGroup;
    Button sendButton, verifyButton;
    View codeLayout;
    InputField codeField, referralField;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.account_phone_auth_activity);
        DebugUtils.getInstance().v("onCreate: PhoneAuthActivity");

        Toolbar toolbar = (Toolbar) findViewById(R.id.phone_auth_activity_toolbar);
        descriptionText = (TextView) findViewById(R.id.phone_auth_activity_description);
        chanceText = (TextView) findViewById(R.id.phone_auth_activity_chance);
        usersLabel = (TextView) findViewById(R.id.phone_auth_activity_users_label);
        usersGroup = (RadioGroup) findViewById(R.id.phone_auth_activity_users);
        sendButton = (Button) findViewById(R.id.phone_auth_activity_button_send);
        verifyButton = (Button) findViewById(R.id.phone_auth_activity_button_verify);
        codeLayout = findViewById(R.id.phone_auth_activity_code_section);

        if (getIntentExtra("IS_FSOFT", Boolean.class)) {
            mode = MODE_FSOFT;
        } else if (getIntent().hasExtra("EXTRA_LOGIN_PHONE_USERS")) {
            mode = getIntentExtra("EXTRA_LOGIN_PHONE_FORGET_PASSWORD", Boolean.class) ? MODE_FORGET_PASSWORD : MODE_LOGIN;
        } else {
            mode = MODE_VERIFY;
        }

        if (mode == MODE_LOGIN || mode == MODE_FORGET_PASSWORD) {
            mobilePhone = getIntent().getStringExtra("EXTRA_LOGIN_PHONE_MOBILE_PHONE");
            users = getIntent().getParcelableArrayListExtra("EXTRA_LOGIN_PHONE_USERS");
            if (users == null) users = new ArrayList<>();
        } else {
            mobilePhone = getIntent().getStringExtra("EXTRA_PROFIL_MOBILE_PHONE");
            account = getDbHelper().getLoggedinAccount();
        }

        // Checking a number needs the number, and verifying one's own number needs the account.
        if (mobilePhone == null || mobilePhone.isEmpty() || (mode == MODE_VERIFY && account == null)
                || ((mode == MODE_LOGIN || mode == MODE_FORGET_PASSWORD) && users.isEmpty())) {
            finishWithToast(getString(R.string.phone_auth_invalid));
            return;
        }

        int firebaseChance = getIntent().getIntExtra("FIREBASE_VERIFICATION_CHANCE", 0);
        int twilioChance = getIntent().getIntExtra("TWILLIO_VERIFICATION_CHANCE", 0);
        codeChance = twilioChance > 0 ? twilioChance : firebaseChance;

        codeField = new InputField()
                .setEditor(findViewById(R.id.phone_auth_activity_code))
                .setLayout(findViewById(R.id.phone_auth_activity_code_layout))
                .setValidation(new Integer[]{1})
                .setLabelResource(R.string.phone_auth_hint_code);
        inputFieldList.add(codeField);

        // A referral code is given only when a user verifies the number of their own account.
        referralField = new InputField()
                .setEditor(findViewById(R.id.phone_auth_activity_referral))
                .setLayout(findViewById(R.id.phone_auth_activity_referral_layout))
                .setValidation(new Integer[]{0})
                .setLabelResource(R.string.phone_auth_hint_referral);
        if (mode == MODE_VERIFY) inputFieldList.add(referralField);
        else LayoutUtils.getInstance().setVisibility(referralField.getLayout(), false);

        String title;
        if (mode == MODE_FORGET_PASSWORD) title = getString(R.string.login_title_forget);
        else if (mode == MODE_LOGIN) title = getString(R.string.login_title);
        else title = getString(R.string.phone_auth_title);
        initToolbar(toolbar, title);
        initInputFields();
        applyImeOptions(true);

        descriptionText.setText(getString(R.string.phone_auth_description).replace("[phone]", mobilePhone));

        // A number shared by several accounts asks which one to enter; a single one is taken as is.
        if ((mode == MODE_LOGIN || mode == MODE_FORGET_PASSWORD) && users.size() > 1) {
            for (UserList user : users) {
                RadioButton radioButton = new RadioButton(this);
                radioButton.setId(ViewCompat.generateViewId());
                radioButton.setTag(user);
                String fullName = user.getFullName();
                radioButton.setText(fullName.isEmpty() ? user.getUsername() : fullName + " (" + user.getUsername() + ")");
                usersGroup.addView(radioButton);
            }
            usersGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(RadioGroup group, int checkedId) {
                    View checked = group.findViewById(checkedId);
                    selectedUser = checked != null ? (UserList) checked.getTag() : null;
                }
            });
            LayoutUtils.getInstance().setVisibility(usersLabel, true);
            LayoutUtils.getInstance().setVisibility(usersGroup, true);
        } else if (mode == MODE_LOGIN || mode == MODE_FORGET_PASSWORD) {
            selectedUser = users.get(0);
        }

        LayoutUtils.getInstance().setVisibility(codeLayout, false);
        refreshChance();

        sendButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if ((mode == MODE_LOGIN || mode == MODE_FORGET_PASSWORD) && selectedUser == null) {
                    Toast.makeText(act(), getString(R.string.phone_auth_choose_account), Toast.LENGTH_SHORT).show();
                } else if (codeChance > 0) {
                    setProgressDialog(INDICATOR_CALL_SEND_CODE, getString(R.string.phone_auth_loading_send));
                    initApiCall(INDICATOR_CALL_SEND_CODE);
                }
            }
        });

        verifyButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                inputFieldAction();
            }
        });
    }

    /**
     * Shows how many codes may still be sent; with none left the send button is disabled.
     */
    private void refreshChance() {
        chanceText.setText(getString(R.string.phone_auth_chance).replace("[chance]", String.valueOf(codeChance)));
        sendButton.setEnabled(codeChance > 0);
    }

    @Override
    protected void inputFieldAction() {
        super.inputFieldAction();
        if (codeLayout.getVisibility() == View.VISIBLE && validateInputFields(true)) {
            if (mode == MODE_LOGIN || mode == MODE_FORGET_PASSWORD) setCallRequiredField(INDICATOR_CALL_CHECK_CODE, "user_id");
            setProgressDialog(INDICATOR_CALL_CHECK_CODE, getString(R.string.phone_auth_loading_check));
            initApiCall(INDICATOR_CALL_CHECK_CODE);
        }
    }

    /**
     * The id the server codes are kept under: the chosen account when logging in, the logged-in
     * account when verifying its own number, 0 for an FSoft outlet's number.
     */
    private int getCodeUserId() {
        if (mode == MODE_LOGIN || mode == MODE_FORGET_PASSWORD) return selectedUser.getId();
        return mode == MODE_VERIFY ? account.getID() : 0;
    }

    @Override
    protected Call<JsonObject> getCall(int indicator) {
        if (indicator == INDICATOR_CALL_SEND_CODE) {
            if (mode == MODE_LOGIN || mode == MODE_FORGET_PASSWORD) {
                return getApiService().otpLogin(getCodeUserId());
            } else {
                return getApiService().requestOtpTwilio(getCodeUserId(), mobilePhone);
            }
        } else if (indicator == INDICATOR_CALL_CHECK_CODE) {
            if (mode == MODE_LOGIN || mode == MODE_FORGET_PASSWORD) {
                return getApiService().checkOTP(getCodeUserId(), codeField.getText());
            } else {
                String referralCode = referralField.getText() != null ? referralField.getText() : "";
                return getApiService().verifyOtpTwilio(getCodeUserId(), codeField.getText(), referralCode);
            }
        }
        return super.getCall(indicator);
    }

    @Override
    protected void doOnApiCallSuccess(int indicator, Response<JsonObject> response) {
        if (indicator == INDICATOR_CALL_SEND_CODE) {
            codeChance--;
            refreshChance();
            sendButton.setText(getString(R.string.phone_auth_button_resend));
            // The account can no longer be changed once a code went to it.
            usersGroup.setEnabled(false);
            for (int i = 0; i < usersGroup.getChildCount(); i++) usersGroup.getChildAt(i).setEnabled(false);
            LayoutUtils.getInstance().setVisibility(codeLayout, true);
            codeField.getEditor().requestFocus();
            Toast.makeText(this, getString(R.string.phone_auth_code_sent), Toast.LENGTH_SHORT).show();
        } else if (indicator == INDICATOR_CALL_CHECK_CODE) {
            if (mode == MODE_LOGIN || mode == MODE_FORGET_PASSWORD) {
                doLogin(response.body());
            } else if (mode == MODE_VERIFY) {
                // The account's own referral code becomes visible once its number is verified.
                account.setMobilePhoneVerified(true);
                if (isValidString(response.body(), "referral_code")) account.setReferralCode(response.body().get("referral_code").getAsString());
                getDbHelper().setLogin(account);
                Toast.makeText(this, getString(R.string.phone_auth_verified), Toast.LENGTH_SHORT).show();
                setResult(RESULT_OK, getIntent());
                finish();
            } else {
                Intent intent = new Intent(act(), FSoftWebViewActivity.class);
                intent.putExtra(FSoftWebViewActivity.INDICATOR_EXTRA_URL, "https://staging.service.example/DasboardOutlet/ViewHome_login?id=" + getIntent().getStringExtra("FSOFT_ID"));
                startActivity(intent);
                finish();
            }
        } else {
            super.doOnApiCallSuccess(indicator, response);
        }
    }

    /**
     * checkOTP answers with the account's data, as the e-mail login does. There is no password on
     * this path, so none is stored.
     */
    private void doLogin(JsonObject body) {
        Account loginAccount = new Account();
        loginAccount.setID(body.get("user_id").getAsInt());
        if (isValidString(body, "username")) loginAccount.setUsername(body.get("username").getAsString());
        else loginAccount.setUsername(selectedUser.getUsername());
        if (isValidString(body, "name")) loginAccount.setName(body.get("name").getAsString());
        if (isValidString(body, "last_name")) loginAccount.setLastName(body.get("last_name").getAsString());
        if (isValidString(body, "gender")) loginAccount.setGender(body.get("gender").getAsString());
        if (isValidString(body, "mobile_phone")) loginAccount.setMobilePhone(body.get("mobile_phone").getAsString());
        else loginAccount.setMobilePhone(mobilePhone);
        if (body.has("mobile_phone_verified") && !body.get("mobile_phone_verified").isJsonNull()) loginAccount.setMobilePhoneVerified(body.get("mobile_phone_verified").getAsBoolean());
        if (isValidString(body, "prefix")) loginAccount.setPrefix(body.get("prefix").getAsString());
        if (isValidString(body, "birth_date")) {
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd", AppUtils.getInstance().getLocale());
            try {
                loginAccount.setBirthDate(sdf.parse(body.get("birth_date").getAsString()));
            } catch (ParseException e) {
                DebugUtils.getInstance().e("PhoneAuthActivity", "birth_date: " + e.getMessage());
            }
        }
        getDbHelper().setLogin(loginAccount);

        if (mode == MODE_FORGET_PASSWORD) {
            // Read by the profile's password button, which then asks only for the new password.
            SharedPreferences.Editor editor = getSharedPreferences(getPackageName(), Context.MODE_PRIVATE).edit();
            editor.putBoolean("RESET_PASSWORD", true);
            editor.apply();
            Toast.makeText(this, getString(R.string.phone_auth_reset_password), Toast.LENGTH_LONG).show();
        }

        setResult(RESULT_OK, getIntent());
        finish();
    }

    private static boolean isValidString(JsonObject body, String key) {
        return body.has(key) && !body.get(key).isJsonNull() && !body.get(key).getAsString().isEmpty();
    }
}
