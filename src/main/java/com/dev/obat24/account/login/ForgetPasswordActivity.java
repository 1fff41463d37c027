/*
 * Asks for the account's e-mail and has the server send a reset link to it. The send button calls
 * inputFieldAction, which validates the field, shows a progress dialog and starts the request
 * under INDICATOR_CALL_FORGET_PASSWORD. getCall builds the request for that indicator, and
 * doOnApiCallSuccess reports where the link went and closes the screen once the user confirms.
 */
package com.dev.obat24.account.login;

import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.Button;

import com.dev.obat24.R;
import com.dev.obat24.api.ApiSupportedActivity;
import com.dev.obat24.base.object.InputField;
import com.dev.obat24.tools.DebugUtils;
import com.dev.obat24.tools.MessageHelper;
import com.google.gson.JsonObject;

import retrofit2.Call;
import retrofit2.Response;

/**
 * Forgotten password by e-mail: the server sends a reset link to the account's e-mail address. The
 * link opens ResetPasswordActivity (user/confirmResetPassword).
 */
public class ForgetPasswordActivity extends ApiSupportedActivity {

    /**
     * Ties the progress dialog, the request and the success handling to one call; getCall and
     * doOnApiCallSuccess pass every other indicator to the base class.
     */
    private static final int INDICATOR_CALL_FORGET_PASSWORD = 71;

    /**
     * Read twice: its text is what the request sends and what the success message names.
     */
    InputField emailField;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.account_forget_password_activity);
        DebugUtils.getInstance().v("onCreate: ForgetPasswordActivity");

        Toolbar toolbar = (Toolbar) findViewById(R.id.forget_password_activity_toolbar);
        Button sendButton = (Button) findViewById(R.id.forget_password_activity_button);

        emailField = (new InputField())
                .setEditor(findViewById(R.id.forget_password_activity_email))
                .setLayout(findViewById(R.id.forget_password_activity_email_layout))
                .setValidation(new Integer[]{1, 2})
                .setLabelResource(R.string.login_hint_username);
        inputFieldList.add(emailField);

        initToolbar(toolbar, getString(R.string.login_title_forget));
        initInputFields();
        applyImeOptions(true);

        sendButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                inputFieldAction();
            }
        });
    }

    @Override
    protected void inputFieldAction() {
        super.inputFieldAction();
        // Nothing is sent unless the field passes its validation.
        if (validateInputFields(false)) {
            // Set before initApiCall so the dialog is already showing while the request runs.
            setProgressDialog(INDICATOR_CALL_FORGET_PASSWORD, getString(R.string.forget_password_loading_message));
            initApiCall(INDICATOR_CALL_FORGET_PASSWORD);
        }
    }

    @Override
    protected Call<JsonObject> getCall(int requestCode) {
        switch (requestCode) {
            case INDICATOR_CALL_FORGET_PASSWORD:
                // The text is read when the call is built, so a later edit of the field does not
                // change what was sent.
                return getApiService().forgetPassword(emailField.getText());
            default:
                return super.getCall(requestCode);
        }
    }

    @Override
    protected void doOnApiCallSuccess(int requestCode, Response<JsonObject> response) {
        switch (requestCode) {
            case INDICATOR_CALL_FORGET_PASSWORD:
                // The screen closes once the user has read where the link went.
                new MessageHelper(this)
                        .setMessage(getString(R.string.forget_password_sent).replace("[email]", emailField.getText()))
                        .setOkButton(getString(R.string.ok), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int i) {
                                // With setCancelable(false), OK is the only way out of the dialog,
                                // so finish runs only after it.
                                finish();
                            }
                        })
                        .setCancelable(false)
                        .show();
                break;
            // Successes of any other indicator are left to the base class.
            default:
                super.doOnApiCallSuccess(requestCode, response);
                break;
        }
    }
}
