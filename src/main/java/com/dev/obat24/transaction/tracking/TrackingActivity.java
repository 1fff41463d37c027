/*
 * Lets a logged-in user look up one of their transactions by the code typed into a single input
 * field, then opens its detail screen. onCreate builds the field and button and, when no account
 * is stored, starts the login screen for a result; onActivityResult closes this screen if login
 * still leaves no stored account. A button press validates the field and starts request 71.
 * getCall builds that request from the trimmed code and the account id, and doOnApiCallSuccess
 * checks the returned owner against the stored account before passing the transaction on through
 * the shared Holder singleton.
 */
package com.dev.obat24.transaction.tracking;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.Button;

import com.dev.obat24.R;
import com.dev.obat24.account.Account;
import com.dev.obat24.account.login.LoginActivity;
import com.dev.obat24.api.ApiSupportedActivity;
import com.dev.obat24.base.object.InputField;
import com.dev.obat24.tools.AppUtils;
import com.dev.obat24.tools.DebugUtils;
import com.dev.obat24.tools.Holder;
import com.dev.obat24.tools.MessageHelper;
import com.dev.obat24.transaction.Transaction;
import com.dev.obat24.transaction.detail.TransactionDetailActivity;
import com.google.gson.JsonObject;

import retrofit2.Call;
import retrofit2.Response;

public class TrackingActivity extends ApiSupportedActivity {
    /**
     * Request code for the login screen; onActivityResult matches on it to tell the login result
     * apart from any other result.
     */
    private static final int INDICATOR_INTENT_LOGIN         = 2;

    Account account;
    Transaction transaction;

    InputField codeField;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.transaction_tracking_activity);
        DebugUtils.getInstance().v("onCreate: TrackingActivity");

        Toolbar toolbar = (Toolbar) findViewById(R.id.tracking_activity_toolbar);
        Button button = (Button) findViewById(R.id.tracking_activity_button);

        // The field is added to the inherited inputFieldList before initInputFields,
        // applyImeOptions and the later validateInputFields run, so those inherited helpers can
        // see it.
        codeField = new InputField().setEditor(findViewById(R.id.tracking_activity_code)).setLayout(findViewById(R.id.tracking_activity_code_layout))
                .setValidation(new Integer[]{1}).setLabelResource(R.string.tracking_hint_code); inputFieldList.add(codeField);

        initToolbar(toolbar, getString(R.string.tracking_title));
        initInputFields(); applyImeOptions(true);

        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                inputFieldAction();
            }
        });

        // The login check runs only after the views and listeners exist, so this screen is fully
        // built underneath the login screen it may start.
        account = getDbHelper().getLoggedinAccount();

        if (account == null) {
            Intent intent = new Intent(act(), LoginActivity.class);
            intent.putExtra("INDICATOR_RETURN_ON_SUCCESS", true);
            startActivityForResult(intent, INDICATOR_INTENT_LOGIN);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == INDICATOR_INTENT_LOGIN) {
            // Rereads the stored account instead of trusting resultCode; if there is still none,
            // the screen finishes, so getCall is not reached from here without an account.
            account = getDbHelper().getLoggedinAccount();
            if (account == null) { finish(); }
        }
        else super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    protected void inputFieldAction() {
        super.inputFieldAction();
        // The progress dialog and request start only when validation passes; the same id 71 is
        // what getCall and doOnApiCallSuccess match on, so all three must change together.
        if (validateInputFields(false)) {
            setProgressDialog(71, getString(R.string.tracking_loading_message));
            initApiCall(71);
        }
    }

    @Override
    protected Call<JsonObject> getCall(int INDICATOR_CALL_TYPE)
    {
        if (INDICATOR_CALL_TYPE == 71) {
            // Surrounding spaces in the typed code are dropped, and the numeric account id is sent
            // as text.
            return getApiService().getTransaction(codeField.getText().trim(), String.valueOf(account.getID()));
        }
        else return super.getCall(INDICATOR_CALL_TYPE);
    }

    @Override
    protected void doOnApiCallSuccess(int INDICATOR_CALL_TYPE, Response<JsonObject> response) {
        if (INDICATOR_CALL_TYPE == 71) {
            transaction = AppUtils.getInstance().gsonFormatter().fromJson(response.body(), Transaction.class);
            // Owner check compares strings, so an account id of 42 matches only a userId of
            // exactly "42"; a mismatch shows a message and stays on this screen.
            Account account = getDbHelper().getLoggedinAccount();
            if (!transaction.getUserId().equals(String.valueOf(account.getID()))) {
                MessageHelper messageHelper = new MessageHelper(this)
                        .setMessage(getString(R.string.transaction_detail_invalid)); messageHelper.show();
            }
            else {
                // The transaction travels to the detail screen through the Holder singleton rather
                // than as an intent extra, so it must be set before startActivity.
                Holder.getInstance().setTransaction(transaction);
                startActivity(new Intent(act(), TransactionDetailActivity.class));
            }
        }
        else super.doOnApiCallSuccess(INDICATOR_CALL_TYPE, response);
    }
}
