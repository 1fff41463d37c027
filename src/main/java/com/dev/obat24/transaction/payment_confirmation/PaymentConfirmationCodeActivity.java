/*
 * Asks for an order code, validates it and fetches that order, sending the logged-in account's id
 * or null when no one is logged in. If the returned order does not need confirming, a message
 * shows, preferring the server's text over the default one. Otherwise PaymentConfirmationActivity
 * opens with both the order id and the order code, so it can load the form and submit without
 * deriving the id.
 */
package com.dev.obat24.transaction.payment_confirmation;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.Button;

import com.dev.obat24.R;
import com.dev.obat24.account.Account;
import com.dev.obat24.api.ApiSupportedActivity;
import com.dev.obat24.base.object.InputField;
import com.dev.obat24.tools.AppUtils;
import com.dev.obat24.tools.DebugUtils;
import com.dev.obat24.tools.MessageHelper;
import com.dev.obat24.transaction.Transaction;
import com.google.gson.JsonObject;

import retrofit2.Call;
import retrofit2.Response;

public class PaymentConfirmationCodeActivity extends ApiSupportedActivity {

    /**
     * Request code passed through initApiCall to getCall and doOnApiCallSuccess; other codes go to
     * the superclass.
     */
    private static final int INDICATOR_CALL_GET_TRANSACTION_DATA = 2;

    InputField orderCodeField;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.transaction_payment_confirmation_code_activity);
        DebugUtils.getInstance().v("onCreate: PaymentConfirmationCodeActivity");

        initToolbar((Toolbar) findViewById(R.id.transaction_payment_confirmation_code_toolbar), getString(R.string.payment_confirmation_title));

        Button submitButton = findViewById(R.id.payment_confirmation_code_activity_main_button);

        orderCodeField = new InputField().setEditor(findViewById(R.id.payment_confirmation_code_activity_order_code))
                .setLayout(findViewById(R.id.payment_confirmation_code_activity_order_code_layout))
                .setValidation(new Integer[]{1})
                .setLabelResource(R.string.payment_confirmation_order_code);
        // The field has to be in inputFieldList before initInputFields and validateInputFields run
        // over the list.
        inputFieldList.add(orderCodeField);

        initToolbar((Toolbar) findViewById(R.id.transaction_payment_confirmation_code_toolbar));
        initInputFields();
        applyImeOptions(true);

        orderCodeField.requestFocus();

        submitButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                inputFieldAction();
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        AppUtils.getInstance().addTrackingPage(act(), "Payment Confirm Input");
    }

    @Override
    protected void inputFieldAction() {
        super.inputFieldAction();
        // The transaction request starts only after the order code passes validation.
        if (validateInputFields(false)) {
            setProgressDialog(INDICATOR_CALL_GET_TRANSACTION_DATA, getString(R.string.payment_confirmation_code_loading));
            initApiCall(INDICATOR_CALL_GET_TRANSACTION_DATA);
        }
    }

    @Override
    protected Call<JsonObject> getCall(int action) {
        Call<JsonObject> call = null;
        switch (action) {
            case INDICATOR_CALL_GET_TRANSACTION_DATA:
                Account loggedinAccount = getDbHelper().getLoggedinAccount();
                // The account id is sent as text, or null when no account is logged in.
                call = getApiService().getTransaction(orderCodeField.getText(), loggedinAccount != null ? String.valueOf(loggedinAccount.getID()) : null);
                break;
            default:
                call = super.getCall(action);
                break;
        }
        return call;
    }

    @Override
    protected void doOnApiCallSuccess(int action, Response<JsonObject> response) {
        switch (action) {
            case INDICATOR_CALL_GET_TRANSACTION_DATA:
                // The whole response body is parsed as the transaction, not a "data" member as on
                // the confirmation form screen.
                Transaction transaction = AppUtils.getInstance().gsonFormatter().fromJson(response.body(), Transaction.class);
                if (!transaction.needConfirm) {
                    String message = getString(R.string.payment_confirmation_no_need);
                    // A non-empty message from the server replaces the default "no need" text.
                    if (transaction.needConfirmMessage != null && !transaction.needConfirmMessage.isEmpty()) {
                        message = transaction.needConfirmMessage;
                    }
                    new MessageHelper(this).setMessage(message).show();
                } else {
                    Intent intent = new Intent(act(), PaymentConfirmationActivity.class);
                    // The id comes from the fetched order, so the form screen does not have to
                    // take it from the transaction it loads.
                    intent.putExtra(PaymentConfirmationActivity.INDICATOR_EXTRA_ID, transaction.getId());
                    intent.putExtra(PaymentConfirmationActivity.INDICATOR_EXTRA_ORDER_CODE, transaction.getOrderCode());
                    startActivity(intent);
                }
                break;
            default:
                super.doOnApiCallSuccess(action, response);
                break;
        }
    }
}
