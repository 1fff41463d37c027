/*
 * Shows the signed-in user's profile and lets each field be edited. The fields are filled from an
 * Account passed in through setAccount before the view is built. Each edit button opens
 * ProfilEditDialog with an indicator extra and its own request code. onActivityResult matches that
 * code, shows a success snackbar and copies any returned value into the account and the views.
 * Birth date goes through a date picker that reports to the hosting ProfilActivity, and gender is
 * edited inline with radio buttons. The referral block and the verify button are recomputed from
 * the database's logged-in account on creation and on every resume.
 */
package com.dev.obat24.account.profil;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.design.widget.Snackbar;
import android.support.v4.content.ContextCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.dev.obat24.R;
import com.dev.obat24.account.Account;
import com.dev.obat24.account.PhoneAuthActivity;
import com.dev.obat24.base.BaseFragment;
import com.dev.obat24.tools.DatePickerCallback;
import com.dev.obat24.tools.DatePickerFragment;
import com.dev.obat24.tools.DebugUtils;
import com.dev.obat24.tools.IntentUtils;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

public class ProfilFragmentBiodata extends BaseFragment {
    /**
     * Request codes for startActivityForResult; each must stay distinct, because onActivityResult
     * uses only the code to tell which field's dialog answered.
     */
    private final int INDICATOR_INTENT_EDIT_PHONE = 1;
    private final int INDICATOR_INTENT_EDIT_PASSWORD = 2;
    private final int INDICATOR_INTENT_EDIT_NAME = 3;
    private final int INDICATOR_INTENT_EDIT_LAST_NAME = 4;
    private final int INDICATOR_INTENT_EDIT_BIRTH_DATE = 5;
    private final int INDICATOR_INTENT_EDIT_GENDER = 6;
    private final int INDICATOR_INTENT_RESET_PASSWORD = 7;
    TextView nameText;
    TextView lastNameText;
    TextView usernameText;
    TextView phoneText;
    TextView birthDateText;
    TextView genderPreviewText;
    ScrollView profilBiodataScrollview;
    TextView shareReferralCode;
    TextView referralCodeText;
    TextView referralCodeSign;
    RadioButton genderFemaleRadioButton;
    RadioButton genderMaleRadioButton;
    LinearLayout genderEditLayout;
    RadioGroup genderRadioGroup;
    RelativeLayout referralCodeLayout;
    ImageButton editJenisKelamin;
    Button verifikasiButton;
    /**
     * Supplied by setAccount and changed in place by onActivityResult; while null, the views stay
     * unfilled and every edit button does nothing.
     */
    Account account;
    /**
     * Holds the last gender chosen with the radio buttons ("male" or "female"). onActivityResult
     * reads it back to update the account and preview, because the dialog's result is not used as
     * the new gender.
     */
    String gender = "";
    /**
     * Refreshed from preferences on every password-button click, so it reflects the flag as it is
     * at that moment.
     */
    boolean isResetPassword = false;
    SharedPreferences sharedPreferences;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.account_profil_fragment_biodata, container, false);
        DebugUtils.getInstance().v("onCreate: ProfilFragmentBiodata");

        nameText = view.findViewById(R.id.profil_biodata_name);
        lastNameText = view.findViewById(R.id.profil_biodata_last_name);
        usernameText = view.findViewById(R.id.profil_biodata_username);
        phoneText = view.findViewById(R.id.profil_biodata_phone);
        birthDateText = view.findViewById(R.id.profil_biodata_birth_date);
        referralCodeSign = view.findViewById(R.id.profil_biodata_referral_code_sign);
        verifikasiButton = view.findViewById(R.id.profil_biodata_button_verifikasi);
        referralCodeLayout = view.findViewById(R.id.profil_biodata_referral_code_layout);

        referralCodeText = view.findViewById(R.id.profil_biodata_referral_code);
        shareReferralCode = view.findViewById(R.id.profil_biodata_share_referral_code);


        ImageButton phoneButton = view.findViewById(R.id.profil_biodata_phone_button);
        Button changePasswordButton = view.findViewById(R.id.profil_biodata_button_ubah);
        ImageButton nameButton = view.findViewById(R.id.profil_biodata_name_button);
        ImageButton lastNameButton = view.findViewById(R.id.profil_biodata_last_name_button);
        ImageButton birthDateButton = view.findViewById(R.id.profil_biodata_birth_date_button);
        profilBiodataScrollview = view.findViewById(R.id.profil_biodata_scrollview);
        editJenisKelamin = view.findViewById(R.id.profil_biodata_gender_button);
        genderPreviewText = view.findViewById(R.id.profil_biodata_gender_preview);
        genderEditLayout = view.findViewById(R.id.profil_biodata_gender_layout_edit);
        genderRadioGroup = view.findViewById(R.id.profil_biodata_gender_radio_group);
        genderMaleRadioButton = view.findViewById(R.id.profil_biodata_gender_male);
        genderFemaleRadioButton = view.findViewById(R.id.profil_biodata_gender_female);

        profilBiodataScrollview.setVerticalScrollBarEnabled(false);

        genderMaleRadioButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onRadioButtonGenderClicked(view);
            }
        });
        genderFemaleRadioButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onRadioButtonGenderClicked(view);
            }
        });
        editJenisKelamin.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The radio group reopens with nothing selected. A click then always leaves the
                // clicked button checked, so the checked test in onRadioButtonGenderClicked passes
                // even when the current gender is picked again.
                genderRadioGroup.clearCheck();
                genderPreviewText.setVisibility(View.GONE);
                genderEditLayout.setVisibility(View.VISIBLE);
                editJenisKelamin.setVisibility(View.GONE);
            }
        });

        // Runs only if setAccount was called before the view was created; an account set later
        // does not reach these views.
        if (account != null) {
            nameText.setText(account.getName());
            lastNameText.setText(account.getLastName());
            usernameText.setText(account.getUsername());
            phoneText.setText(account.getMobilePhone());
            if (account.getBirthDate() != null) {
                // Shown as two-digit day, two-digit month and four-digit year, joined by dashes;
                // with no birth date the field keeps its layout text.
                String strDate = new SimpleDateFormat("dd-MM-yyyy", Locale.getDefault()).format(account.getBirthDate());
                birthDateText.setText(strDate);
            }

            if (!account.getGender().equals("") && !account.getGender().isEmpty()) {
                // Compared in lower case, so "Male" and "MALE" also match. Any other value leaves
                // the preview as the layout defines it.
                if (account.getGender().toLowerCase().equals("male")) {
                    genderPreviewText.setText(R.string.male);
                    Drawable drawable = ContextCompat.getDrawable(getActivity(), R.drawable.ic_male_white);
                    genderPreviewText.setCompoundDrawablesWithIntrinsicBounds(null, drawable, null, null);
                } else if (account.getGender().toLowerCase().equals("female")) {
                    Drawable drawable = ContextCompat.getDrawable(getActivity(), R.drawable.ic_female_white);
                    genderPreviewText.setCompoundDrawablesWithIntrinsicBounds(null, drawable, null, null);
                    genderPreviewText.setText(R.string.female);
                }
            }

            // The referral code is shown here only when it is non-empty and the phone is verified.
            // checkUser runs at the end of this method with the database account, so its
            // visibility choices take over from these.
            if (!account.getReferralCode().equals("") && account.getMobilePhoneVerified()) {
                referralCodeLayout.setVisibility(View.VISIBLE);
                referralCodeText.setText(account.getReferralCode());

                referralCodeSign.setVisibility(View.VISIBLE);
                verifikasiButton.setVisibility(View.GONE);
            }

        }

        phoneButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (account != null) {
                    Intent intent = new Intent(getActivity(), ProfilEditDialog.class);
                    intent.putExtra("EXTRA_PROFIL_EDIT_INDICATOR", "EXTRA_PROFIL_EDIT_PHONE");
                    intent.putExtra("EXTRA_PROFIL_MOBILE_PHONE", account.getMobilePhone());
                    startActivityForResult(intent, INDICATOR_INTENT_EDIT_PHONE);
                }
            }
        });

        // The preferences file is named after the package and opened in private mode. It must be
        // assigned here, before the password click handler and the referral message below read it.
        sharedPreferences = act().getSharedPreferences(act().getPackageName(), Context.MODE_PRIVATE);
        changePasswordButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A stored true sends the dialog into reset mode with its own request code;
                // otherwise the normal change-password mode is used. Both codes lead to the same
                // success message.
                isResetPassword = sharedPreferences.getBoolean("RESET_PASSWORD", false);
                if (isResetPassword) {
                    Intent intent = new Intent(getActivity(), ProfilEditDialog.class);
                    intent.putExtra("EXTRA_PROFIL_EDIT_INDICATOR", "EXTRA_PROFIL_RESET_PASSWORD");
                    startActivityForResult(intent, INDICATOR_INTENT_RESET_PASSWORD);
                } else {
                    Intent intent = new Intent(getActivity(), ProfilEditDialog.class);
                    intent.putExtra("EXTRA_PROFIL_EDIT_INDICATOR", "EXTRA_PROFIL_EDIT_PASSWORD");
                    startActivityForResult(intent, INDICATOR_INTENT_EDIT_PASSWORD);
                }
            }
        });

        // Verification runs with plain startActivity, so no result comes back. The new verified
        // state is picked up by onResume calling checkUser when the user returns.
        verifikasiButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (account != null) {
                    Intent intent = new Intent(getActivity(), PhoneAuthActivity.class);
                    intent.putExtra("EXTRA_PROFIL_MOBILE_PHONE", account.getMobilePhone());
                    intent.putExtra("FIREBASE_VERIFICATION_CHANCE", 1);
                    intent.putExtra("TWILLIO_VERIFICATION_CHANCE", 1);
                    startActivity(intent);
                }
            }
        });

        nameButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (account != null) {
                    Intent intent = new Intent(getActivity(), ProfilEditDialog.class);
                    intent.putExtra("EXTRA_PROFIL_EDIT_INDICATOR", "EXTRA_PROFIL_EDIT_NAME");
                    intent.putExtra("EXTRA_PROFIL_NAME", account.getName());
                    startActivityForResult(intent, INDICATOR_INTENT_EDIT_NAME);
                }
            }
        });

        lastNameButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (account != null) {
                    Intent intent = new Intent(getActivity(), ProfilEditDialog.class);
                    intent.putExtra("EXTRA_PROFIL_EDIT_INDICATOR", "EXTRA_PROFIL_EDIT_LAST_NAME");
                    intent.putExtra("EXTRA_PROFIL_LAST_NAME", account.getLastName());
                    startActivityForResult(intent, INDICATOR_INTENT_EDIT_LAST_NAME);
                }
            }
        });

        // The host activity must be a ProfilActivity, or this cast throws. The picker's chosen
        // date goes to that activity, not to this fragment.
        final DatePickerCallback callback = (ProfilActivity) act();
        birthDateButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (account != null) {
                    DatePickerFragment datePickerFragment = new DatePickerFragment();
                    datePickerFragment.setCallback(callback);
                    // Without a stored birth date, setDate is skipped and the picker opens at its
                    // own default. When a date is set, the month is passed zero-based as Calendar
                    // returns it, with January as 0.
                    if (account.getBirthDate() != null) {
                        Date date = account.getBirthDate();
                        Calendar calendar = Calendar.getInstance();
                        calendar.setTime(date);
                        datePickerFragment.setDate(calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH));
                    }
                    datePickerFragment.showYearFirst();
                    datePickerFragment.show(act().getFragmentManager(), "");
                }
            }
        });


        String finalReferalSharedMessage;
        // Built once, when the view is created, and captured by the share listener. If the stored
        // template is "Use [code] now" and the referral code is "AB12", the shared text is "Use
        // AB12 now". With no template, no account or no code, an empty string is shared.
        if (!sharedPreferences.getString("REFERRAL_SHARED_MESSAGE", "").equals("") && account != null && account.getReferralCode() != null) {
            finalReferalSharedMessage = sharedPreferences
                    .getString("REFERRAL_SHARED_MESSAGE", "")
                    .replace("[code]", account.getReferralCode());
        } else {
            finalReferalSharedMessage = "";
        }

        shareReferralCode.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                IntentUtils.getInstance().share(act(), finalReferalSharedMessage);
            }
        });

        // Called here as well as in onResume, so the referral and verify views are set from the
        // database before the first frame.
        checkUser();

        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        checkUser();
    }

    /**
     * Reads the logged-in account again from the database rather than using the account field, so
     * any verification done elsewhere shows up. With no logged-in account, visibility is left as
     * it was.
     */
    public void checkUser() {
        Account account = act().getDbHelper().getLoggedinAccount();
        if (account != null) {
            if (account.getMobilePhoneVerified()) {
                referralCodeLayout.setVisibility(View.VISIBLE);
                // A null referral code shows as empty text, but the block stays visible as long as
                // the phone is verified.
                if (account.getReferralCode() != null) {
                    referralCodeText.setText(account.getReferralCode());
                } else {
                    referralCodeText.setText("");
                }
                referralCodeSign.setVisibility(View.VISIBLE);
                verifikasiButton.setVisibility(View.GONE);
            } else {
                referralCodeLayout.setVisibility(View.GONE);

                referralCodeSign.setVisibility(View.GONE);
                verifikasiButton.setVisibility(View.VISIBLE);
            }
        }
    }

    public void onRadioButtonGenderClicked(View view) {
        // Is the button now checked?
        boolean checked = ((RadioButton) view).isChecked();

        // Check which radio button was clicked
        switch (view.getId()) {
            case R.id.profil_biodata_gender_male:
                if (checked) {
                    gender = "male";
                    // A change request goes out only when the stored gender is non-empty and
                    // differs from the choice, compared in lower case. With no stored gender, or
                    // the same one picked again, nothing is sent and the preview simply returns.
                    // The in-memory account takes the new value once the dialog reports success.
                    if (account != null && !account.getGender().equals("") && !account.getGender().isEmpty() && !account.getGender().toLowerCase().equals(gender)) {
                        Intent intent = new Intent(getActivity(), ProfilEditDialog.class);
                        intent.putExtra("EXTRA_PROFIL_EDIT_INDICATOR", "EXTRA_PROFIL_EDIT_GENDER");
                        intent.putExtra("EXTRA_PROFIL_GENDER", gender);
                        startActivityForResult(intent, INDICATOR_INTENT_EDIT_GENDER);
                    }
                    // The view returns to preview mode whether or not a request was sent. The
                    // preview text keeps the old gender until onActivityResult reports success.
                    genderPreviewText.setVisibility(View.VISIBLE);
                    genderEditLayout.setVisibility(View.GONE);
                    editJenisKelamin.setVisibility(View.VISIBLE);
                }
                break;
            case R.id.profil_biodata_gender_female:
                if (checked) {
                    gender = "female";
                    // Same rule as the male case, with "female" as the target value.
                    if (account != null && !account.getGender().equals("") && !account.getGender().isEmpty() && !account.getGender().toLowerCase().equals(gender)) {
                        Intent intent = new Intent(getActivity(), ProfilEditDialog.class);
                        intent.putExtra("EXTRA_PROFIL_EDIT_INDICATOR", "EXTRA_PROFIL_EDIT_GENDER");
                        intent.putExtra("EXTRA_PROFIL_GENDER", gender);
                        startActivityForResult(intent, INDICATOR_INTENT_EDIT_GENDER);
                    }
                    genderPreviewText.setVisibility(View.VISIBLE);
                    genderEditLayout.setVisibility(View.GONE);
                    editJenisKelamin.setVisibility(View.VISIBLE);
                }
                break;
        }
    }

    /**
     * Keeps the given object itself, so later edits in onActivityResult change the caller's
     * Account too. It must be called before onCreateView for the fields to be filled.
     */
    public void setAccount(Account account) {
        this.account = account;
    }

    /**
     * Sets only the displayed text from an already formatted string; the account's birth date is
     * not changed here.
     */
    public void updateBirthDate(String date) {
        birthDateText.setText(date);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Results other than RESULT_OK fall through every branch, so a cancelled dialog changes
        // nothing. On success the snackbar appears even if no result extra came back; field values
        // change only when getIntentExtra confirms the extra.
        if (requestCode == INDICATOR_INTENT_EDIT_PHONE && resultCode == Activity.RESULT_OK) {
            Snackbar.make(nameText, getString(R.string.profil_edit_success).replace("[field]", getString(R.string.hint_phone).toLowerCase()), Snackbar.LENGTH_SHORT).show();
            if (act().getIntentExtra(data, "EXTRA_PROFIL_EDIT_RESULT", String.class) && account != null) {
                account.setMobilePhone(data.getStringExtra("EXTRA_PROFIL_EDIT_RESULT"));
                phoneText.setText(data.getStringExtra("EXTRA_PROFIL_EDIT_RESULT"));
                // A new phone number has to be verified again. The account is marked unverified
                // and saved through setLogin, so the checkUser call in onResume (which runs after
                // this result) hides the referral block and shows the verify button.
                account.setMobilePhoneVerified(false);
                act().getDbHelper().setLogin(account);
            }
        } else if ((requestCode == INDICATOR_INTENT_EDIT_PASSWORD || requestCode == INDICATOR_INTENT_RESET_PASSWORD) && resultCode == Activity.RESULT_OK) {
            Snackbar.make(nameText, getString(R.string.profil_edit_success).replace("[field]", getString(R.string.hint_password).toLowerCase()), Snackbar.LENGTH_SHORT).show();
        } else if (requestCode == INDICATOR_INTENT_EDIT_NAME && resultCode == Activity.RESULT_OK) {
            Snackbar.make(nameText, getString(R.string.profil_edit_success).replace("[field]", getString(R.string.hint_name).toLowerCase()), Snackbar.LENGTH_SHORT).show();
            if (act().getIntentExtra(data, "EXTRA_PROFIL_EDIT_RESULT", String.class) && account != null) {
                // The name is updated in memory and on screen only; unlike the phone branch,
                // nothing is saved through setLogin here.
                account.setName(data.getStringExtra("EXTRA_PROFIL_EDIT_RESULT"));
                nameText.setText(data.getStringExtra("EXTRA_PROFIL_EDIT_RESULT"));
            }
        } else if (requestCode == INDICATOR_INTENT_EDIT_LAST_NAME && resultCode == Activity.RESULT_OK) {
            Snackbar.make(nameText, getString(R.string.profil_edit_success).replace("[field]", getString(R.string.hint_last_name).toLowerCase()), Snackbar.LENGTH_SHORT).show();
            if (act().getIntentExtra(data, "EXTRA_PROFIL_EDIT_RESULT", String.class) && account != null) {
                account.setLastName(data.getStringExtra("EXTRA_PROFIL_EDIT_RESULT"));
                lastNameText.setText(data.getStringExtra("EXTRA_PROFIL_EDIT_RESULT"));
            }
        } else if (requestCode == INDICATOR_INTENT_EDIT_BIRTH_DATE && resultCode == Activity.RESULT_OK) {
            Snackbar.make(nameText, getString(R.string.profil_edit_success).replace("[field]", getString(R.string.hint_birth_date).toLowerCase()), Snackbar.LENGTH_SHORT).show();
            if (act().getIntentExtra(data, "EXTRA_PROFIL_EDIT_RESULT", String.class)) {
                // Only the displayed text changes; the account's birth date is left as it is.
                birthDateText.setText(data.getStringExtra("EXTRA_PROFIL_EDIT_RESULT"));
            }
        } else if (requestCode == INDICATOR_INTENT_EDIT_GENDER && resultCode == Activity.RESULT_OK) {
            Snackbar.make(nameText, getString(R.string.profil_edit_success).replace("[field]", getString(R.string.hint_gender).toLowerCase()), Snackbar.LENGTH_SHORT).show();
            if (act().getIntentExtra(data, "EXTRA_PROFIL_EDIT_RESULT", String.class)) {
                if (account != null) {
                    // The new gender comes from the gender field set at click time, not from the
                    // result extra, whose content is only checked for presence.
                    account.setGender(gender);
                }
                if (gender.equals("male")) {
                    genderPreviewText.setText(R.string.male);
                    Drawable drawable = ContextCompat.getDrawable(getActivity(), R.drawable.ic_male_white);
                    genderPreviewText.setCompoundDrawablesWithIntrinsicBounds(null, drawable, null, null);
                } else if (gender.equals("female")) {
                    Drawable drawable = ContextCompat.getDrawable(getActivity(), R.drawable.ic_female_white);
                    genderPreviewText.setCompoundDrawablesWithIntrinsicBounds(null, drawable, null, null);
                    genderPreviewText.setText(R.string.female);
                }
            }
        }
    }
}
