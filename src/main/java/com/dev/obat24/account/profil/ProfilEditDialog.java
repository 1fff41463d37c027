/*
 * Edits one profile field in a dialog-style activity: phone, password (change or reset), first
 * name, last name or gender, chosen by the EXTRA_PROFIL_EDIT_INDICATOR intent extra. onCreate
 * loads the matching layout, builds its InputField list and fills in the current value from the
 * intent. The save button validates the input and starts an API call keyed by an INDICATOR_CALL_
 * constant. getCall turns that constant into the request, and doOnApiCallSuccess returns the new
 * value in EXTRA_PROFIL_EDIT_RESULT with RESULT_OK. Gender has no form: its request goes out
 * straight from onCreate, and a name or phone left unchanged finishes with RESULT_CANCELED without
 * any request.
 */
package com.dev.obat24.account.profil;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.design.widget.TextInputLayout;
import android.view.View;
import android.view.Window;
import android.widget.Button;

import com.dev.obat24.R;
import com.dev.obat24.account.Account;
import com.dev.obat24.api.ApiSupportedActivity;
import com.dev.obat24.base.object.InputField;
import com.dev.obat24.tools.DebugUtils;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.List;

import retrofit2.Call;
import retrofit2.Response;

public class ProfilEditDialog extends ApiSupportedActivity {

    /**
     * Only the fields of the chosen layout are built; the rest stay null. The indicator passed to
     * the API methods must therefore match the layout, because getCall and doOnApiCallSuccess read
     * these fields directly.
     */
    InputField lastNameField, nameField, passwordField, passwordOldField, phoneField;
    /**
     * Each list goes to initInputFields when the layout loads and to validateInputFields on save.
     * For a password change the list holds the new field and then the old one; for a reset it
     * holds only the new one.
     */
    List<InputField> lastNameInputFieldList = new ArrayList<>(),
            nameInputFieldList = new ArrayList<>(),
            passwordInputFieldList = new ArrayList<>(),
            phoneInputFieldList = new ArrayList<>();
    /**
     * Values read from the intent extras. processSave compares the edited text against them to
     * skip the request when nothing changed, and each stays empty when its extra is absent.
     */
    String oldLastNameValue = "", oldNameValue = "", oldPhoneValue = "";
    /**
     * layoutIndicator picks the layout in onCreate and the branch in processSave. genderValue is
     * the value sent as-is by the gender request and returned on success.
     */
    String layoutIndicator, genderValue = "";
    /**
     * Set only in gender mode, so onCreate skips the title and button setup, because that case
     * looks up no buttons.
     */
    Boolean editGenderActive = false;

    /**
     * Request codes shared by setProgressDialog, initApiCall, getCall and both result callbacks,
     * so each callback knows which request it answers.
     */
    private static final int INDICATOR_CALL_SAVE_PHONE = 1, INDICATOR_CALL_SAVE_PASSWORD = 2,
            INDICATOR_CALL_SAVE_NAME = 3, INDICATOR_CALL_SAVE_LAST_NAME = 4,
            INDICATOR_CALL_SAVE_GENDER = 5, INDICATOR_CALL_RESET_PASSWORD = 6;

    @Override protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState); DebugUtils.getInstance().v("onCreate: ProfilEditDialog");
        // Window features must be requested before setContentView, and every layout case below
        // calls setContentView.
        requestWindowFeature(Window.FEATURE_NO_TITLE);

        // Without the indicator extra the activity finishes as cancelled.
        if (getIntentExtra("EXTRA_PROFIL_EDIT_INDICATOR", String.class)) {
            layoutIndicator = getIntent().getStringExtra("EXTRA_PROFIL_EDIT_INDICATOR");
        } else processCancel();

        Button saveButton = null;
        Button cancelButton = null;
// Load Layouts ====================================================================================
        String title = ""; boolean isLayout = false;
        // An indicator that no case matches leaves isLayout false, and the check after the switch
        // then cancels the activity.
        if (layoutIndicator != null) {
          switch (layoutIndicator) {
            case "EXTRA_PROFIL_EDIT_PHONE":
              setContentView(R.layout.account_profil_dialog_phone);
              title = getString(R.string.hint_phone).toLowerCase();
              saveButton = findViewById(R.id.profil_dialog_phone_button_save);
              cancelButton = findViewById(R.id.profil_dialog_phone_button_cancel);

              // Init Input Fields ==========================================================================
              phoneField = new InputField()
                  .setEditor(findViewById(R.id.profil_edit_activity_phone))
                  .setLayout(findViewById(R.id.profil_edit_activity_phone_layout))
                  .setValidation(new Integer[]{1, 4})
                  .setLabelResource(R.string.hint_phone);
              // The text watcher is attached after setEditor, because it needs the editor that the
              // field now holds.
              phoneField.getEditor().addTextChangedListener(InputField.getPhoneTextWatcher(phoneField.getEditor()));
              phoneInputFieldList.add(phoneField);
              initInputFields(phoneInputFieldList);

              // Prefilling after initInputFields puts the current number in the editor.
              // oldPhoneValue is what processSave later compares against.
              if (getIntentExtra("EXTRA_PROFIL_MOBILE_PHONE", String.class)) {
                  oldPhoneValue = getIntent().getStringExtra("EXTRA_PROFIL_MOBILE_PHONE");
                  phoneField.getEditor().setText(oldPhoneValue);
              }

              isLayout = true; break;
            case "EXTRA_PROFIL_EDIT_PASSWORD":
              setContentView(R.layout.account_profil_dialog_password);
              title = getString(R.string.hint_password).toLowerCase();
              saveButton = findViewById(R.id.profil_dialog_password_button_save);
              cancelButton = findViewById(R.id.profil_dialog_password_button_cancel);

              // INIT INPUT FIELDS
              passwordField = new InputField()
                  .setEditor(findViewById(R.id.profil_edit_activity_password))
                  .setLayout(findViewById(R.id.profil_edit_activity_password_layout))
                  .setValidation(new Integer[]{1})
                  .setLabelResource(R.string.hint_password_new);
              // The new-password field is added first and the old-password field second; both must
              // pass validation before the change request is sent.
              passwordInputFieldList.add(passwordField);

              passwordOldField = new InputField()
                  .setEditor(findViewById(R.id.profil_edit_activity_password_old))
                  .setLayout(findViewById(R.id.profil_edit_activity_password_old_layout))
                  .setValidation(new Integer[]{1})
                  .setLabelResource(R.string.hint_password_old);
              passwordInputFieldList.add(passwordOldField);

              initInputFields(passwordInputFieldList);

              isLayout = true; break;
            // A reset reuses the change-password layout but hides the old-password row. Only the
            // new password is validated and sent, and passwordOldField stays null.
            case "EXTRA_PROFIL_RESET_PASSWORD":
                setContentView(R.layout.account_profil_dialog_password);
                title = getString(R.string.hint_password).toLowerCase();
                saveButton = findViewById(R.id.profil_dialog_password_button_save);
                cancelButton = findViewById(R.id.profil_dialog_password_button_cancel);

                // INIT INPUT FIELDS
                TextInputLayout passwordOldFieldLayout = findViewById(R.id.profil_edit_activity_password_old_layout);
                // Hiding the layout rather than removing it keeps the view ids valid for the
                // shared layout.
                passwordOldFieldLayout.setVisibility(View.GONE);

                passwordField = new InputField()
                    .setEditor(findViewById(R.id.profil_edit_activity_password))
                    .setLayout(findViewById(R.id.profil_edit_activity_password_layout))
                    .setValidation(new Integer[]{1})
                    .setLabelResource(R.string.hint_password_new);
                passwordInputFieldList.add(passwordField);

                initInputFields(passwordInputFieldList);
                isLayout = true; break;
            case "EXTRA_PROFIL_EDIT_NAME":
              setContentView(R.layout.account_profil_dialog_name);
              title = getString(R.string.hint_name).toLowerCase();
              saveButton = findViewById(R.id.profil_dialog_name_button_save);
              cancelButton = findViewById(R.id.profil_dialog_name_button_cancel);

              // Init Input Fields ==========================================================================
              nameField = new InputField()
                  .setEditor(findViewById(R.id.profil_edit_activity_name))
                  .setLayout(findViewById(R.id.profil_edit_activity_name_layout))
                  .setValidation(new Integer[]{1})
                  .setLabelResource(R.string.hint_name);
              nameInputFieldList.add(nameField);
              initInputFields(nameInputFieldList);

              if (getIntentExtra("EXTRA_PROFIL_NAME", String.class)) {
                  oldNameValue = getIntent().getStringExtra("EXTRA_PROFIL_NAME");
                  nameField.getEditor().setText(oldNameValue);
              }

              isLayout = true; break;
            case "EXTRA_PROFIL_EDIT_LAST_NAME":
              setContentView(R.layout.account_profil_dialog_last_name);
              title = getString(R.string.hint_last_name).toLowerCase();
              saveButton = findViewById(R.id.profil_dialog_last_name_button_save);
              cancelButton = findViewById(R.id.profil_dialog_last_name_button_cancel);

              // Init Input Fields ==========================================================================
              lastNameField = new InputField()
                  .setEditor(findViewById(R.id.profil_edit_activity_last_name))
                  .setLayout(findViewById(R.id.profil_edit_activity_last_name_layout))
                  .setValidation(new Integer[]{1})
                  .setLabelResource(R.string.hint_last_name);
              lastNameInputFieldList.add(lastNameField);
              initInputFields(lastNameInputFieldList);

              if (getIntentExtra("EXTRA_PROFIL_LAST_NAME", String.class)) {
                  oldLastNameValue = getIntent().getStringExtra("EXTRA_PROFIL_LAST_NAME");
                  lastNameField.getEditor().setText(oldLastNameValue);
              }

              isLayout = true; break;
            // Gender mode shows only a progress layout and sends the request at once with
            // genderValue. The activity closes when the result comes back.
            case "EXTRA_PROFIL_EDIT_GENDER":
                supportRequestWindowFeature(Window.FEATURE_NO_TITLE);
                setContentView(R.layout.account_profil_dialog_progress);
                editGenderActive = true;

                if (getIntentExtra("EXTRA_PROFIL_GENDER", String.class))
                    genderValue = getIntent().getStringExtra("EXTRA_PROFIL_GENDER");

                saveGender();
                isLayout = true; break;
          }
        }

        // The title and buttons are set only for the form layouts. For example, if
        // profil_edit_title reads "Edit [field]" and title is "name", the dialog shows "Edit
        // name".
        if (!isLayout) processCancel(); else if (editGenderActive == false) {
            String dialogTitle = getString(R.string.profil_edit_title).replace("[field]", title);
            setDialogTitle(dialogTitle);
// Button Listeners ================================================================================
            saveButton.setOnClickListener(new View.OnClickListener() {
              @Override public void onClick(View view) { processSave(); }
            });
            cancelButton.setOnClickListener(new View.OnClickListener() {
              @Override public void onClick(View view) { processCancel(); }
            });
        }
    }

    /**
     * Cancelling returns RESULT_CANCELED with no result extra, so the caller keeps its old value.
     */
    private void processCancel() {
        act().setResult(RESULT_CANCELED);
        finish();
    }

    /**
     * Runs only from the save button, so layoutIndicator is set. For phone, name and last name, a
     * valid value equal to the old one finishes with RESULT_CANCELED and no request. The password
     * modes always send once validation passes.
     */
    private void processSave() {
        if (layoutIndicator.equals("EXTRA_PROFIL_EDIT_PHONE")) {
            if (validateInputFields(phoneInputFieldList)) {
                if (phoneField.getText().equals(oldPhoneValue)) {
                    setResult(RESULT_CANCELED, getIntent()); finish();
                } else {
                    // The progress dialog and the API call share one indicator, so the dialog and
                    // the later callbacks refer to the same request.
                    setProgressDialog(INDICATOR_CALL_SAVE_PHONE, getString(R.string.profil_edit_loading_message));
                    initApiCall(INDICATOR_CALL_SAVE_PHONE);
                }
            }

        } else if (layoutIndicator.equals("EXTRA_PROFIL_EDIT_PASSWORD")) {
            if (validateInputFields(passwordInputFieldList)) {
                setProgressDialog(INDICATOR_CALL_SAVE_PASSWORD, getString(R.string.profil_edit_loading_message));
                initApiCall(INDICATOR_CALL_SAVE_PASSWORD);
            }
        } else if (layoutIndicator.equals("EXTRA_PROFIL_RESET_PASSWORD")) {
            if (validateInputFields(passwordInputFieldList)) {
                setProgressDialog(INDICATOR_CALL_RESET_PASSWORD, getString(R.string.profil_edit_loading_message));
                initApiCall(INDICATOR_CALL_RESET_PASSWORD);
            }
        } else if (layoutIndicator.equals("EXTRA_PROFIL_EDIT_NAME")) {
            if (validateInputFields(nameInputFieldList)) {
                if (nameField.getText().equals(oldNameValue)) {
                    setResult(RESULT_CANCELED, getIntent()); finish();
                } else {
                    setProgressDialog(INDICATOR_CALL_SAVE_NAME, getString(R.string.profil_edit_loading_message));
                    initApiCall(INDICATOR_CALL_SAVE_NAME);
                }
            }
        } else if (layoutIndicator.equals("EXTRA_PROFIL_EDIT_LAST_NAME")) {
            if (validateInputFields(lastNameInputFieldList)) {
                if (lastNameField.getText().equals(oldLastNameValue)) {
                    setResult(RESULT_CANCELED, getIntent()); finish();
                } else {
                    setProgressDialog(INDICATOR_CALL_SAVE_LAST_NAME, getString(R.string.profil_edit_loading_message));
                    initApiCall(INDICATOR_CALL_SAVE_LAST_NAME);
                }
            }
        }
    }

    /**
     * Sends the gender request with whatever genderValue holds, with no validation and no progress
     * dialog from this method.
     */
    public void saveGender() {
      initApiCall(INDICATOR_CALL_SAVE_GENDER);
    }
// API =============================================================================================

    @Override protected Call<JsonObject> getCall(int indicator) {
        // The logged-in account is read again on every call for its ID. The name, last-name and
        // gender requests also pass the stored API key; the phone and password requests do not.
        Account accountData = getDbHelper().getLoggedinAccount();

        if (indicator == INDICATOR_CALL_SAVE_PHONE) {
            return getApiService().profilUpdate(accountData.getID(), phoneField.getText());
        } else if (indicator == INDICATOR_CALL_SAVE_PASSWORD) {
            return getApiService().changePassword(accountData.getID(), passwordOldField.getText(), passwordField.getText());
        } else if (indicator == INDICATOR_CALL_RESET_PASSWORD) {
            return getApiService().resetPassword(accountData.getID(), passwordField.getText());
        } else if (indicator == INDICATOR_CALL_SAVE_NAME) {
            return getApiService().profilUpdateName(getDbHelper().getApiKey(), accountData.getID(), nameField.getText());
        } else if (indicator == INDICATOR_CALL_SAVE_LAST_NAME) {
            return getApiService().profilUpdateLastName(getDbHelper().getApiKey(), accountData.getID(), lastNameField.getText());
        } else if (indicator == INDICATOR_CALL_SAVE_GENDER) {
            return getApiService().profilUpdateGender(getDbHelper().getApiKey(), accountData.getID(), genderValue);
        }

        // Indicators not handled here fall back to the base class.
        return super.getCall(indicator);
    }

    /**
     * Only password-change failures get their own handling. If the server message, trimmed and
     * lower-cased, equals "forbidden" (so " Forbidden " matches), it is replaced with the
     * localized wrong-old-password text. Every other indicator, including a reset, uses the base
     * handling.
     */
    @Override protected void doOnApiCallFail(int indicator, Response<JsonObject> response) {
        if (indicator == INDICATOR_CALL_SAVE_PASSWORD) {
            String message = response.body().get("message").getAsString();
            if (message.trim().toLowerCase().equals("forbidden")) message = getString(R.string.profil_edit_password_old_wrong);
            // Hands the possibly replaced message to the doOnApiCallFail variant that takes a
            // String, which the base class provides.
            doOnApiCallFail(indicator, message);
        } else {
            super.doOnApiCallFail(indicator, response);
        }
    }

    /**
     * Each handled branch puts the new value under EXTRA_PROFIL_EDIT_RESULT on the launching
     * intent and returns that intent with RESULT_OK. The caller reads one key whichever field was
     * edited.
     */
    @Override protected void doOnApiCallSuccess(int indicator, Response<JsonObject> response) {
        if (indicator == INDICATOR_CALL_SAVE_PHONE) {
            getIntent().putExtra("EXTRA_PROFIL_EDIT_RESULT", phoneField.getText());
            setResult(RESULT_OK, getIntent()); finish();
        } else if (indicator == INDICATOR_CALL_SAVE_PASSWORD) {
            Account accountData = getDbHelper().getLoggedinAccount();
            if (accountData != null) {
                // When the response carries "data", its string is stored as the account's password
                // in the local database; without it the stored value is left alone.
                if (response.body().has("data")) {
                    getDbHelper().setPasswordAccount(accountData.getID(), response.body().get("data").getAsString());
                }
            }
            getIntent().putExtra("EXTRA_PROFIL_EDIT_RESULT", passwordField.getText());
            act().setResult(RESULT_OK, getIntent()); finish();
        }
        else if(indicator == INDICATOR_CALL_RESET_PASSWORD) {
            // Writes RESET_PASSWORD as false in the app-private preferences named after the
            // package, so the flag reads false after a successful reset.
            SharedPreferences pref = getSharedPreferences(getPackageName(), Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = pref.edit();
            editor.putBoolean("RESET_PASSWORD", false);
            editor.apply(); editor.commit();

            Account accountData = getDbHelper().getLoggedinAccount();
            if (accountData != null) {
                if (response.body().has("data")) {
                    getDbHelper().setPasswordAccount(accountData.getID(), response.body().get("data").getAsString());
                }
            }
            getIntent().putExtra("EXTRA_PROFIL_EDIT_RESULT", passwordField.getText());
            act().setResult(RESULT_OK, getIntent()); finish();
        }

        else if (indicator == INDICATOR_CALL_SAVE_NAME) {
            getIntent().putExtra("EXTRA_PROFIL_EDIT_RESULT", nameField.getText());
            setResult(RESULT_OK, getIntent()); finish();
        } else if (indicator == INDICATOR_CALL_SAVE_LAST_NAME) {
            getIntent().putExtra("EXTRA_PROFIL_EDIT_RESULT", lastNameField.getText());
            setResult(RESULT_OK, getIntent()); finish();
        } else if (indicator == INDICATOR_CALL_SAVE_GENDER) {
            getIntent().putExtra("EXTRA_PROFIL_EDIT_RESULT", genderValue);
            setResult(RESULT_OK, getIntent()); finish();
        }
        else {
            // Unhandled indicators go to the base class success handling.
            super.doOnApiCallSuccess(indicator, response);
        }
    }
}
