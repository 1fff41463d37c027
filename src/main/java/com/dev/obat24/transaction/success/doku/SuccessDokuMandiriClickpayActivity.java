/*
 * Collects a Mandiri Clickpay payment for one order. onCreate reads the order data from the
 * intent, shows the order code, the amount and challenge codes 2 and 3, and keeps challenge 1 in
 * step with the card field. The pay button runs inputFieldAction, which checks the card and the
 * token and then starts the single API call. getCall builds that call from the fields as they are
 * at that moment, and doOnApiCallSuccess chooses between the result screen and an error message.
 * Returning from the result screen closes this screen with RESULT_OK.
 */
package com.dev.obat24.transaction.success.doku;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.dev.obat24.R;
import com.dev.obat24.api.ApiSupportedActivity;
import com.dev.obat24.tools.AppUtils;
import com.dev.obat24.tools.DataUtils;
import com.dev.obat24.tools.DebugUtils;
import com.dev.obat24.tools.LayoutUtils;
import com.dev.obat24.tools.MessageHelper;
import com.google.gson.JsonObject;

import retrofit2.Call;
import retrofit2.Response;

/**
 * Payment by Mandiri Clickpay. The user types the debit card number; the screen shows the three
 * challenge codes to enter into the bank's token (the last 10 digits of the card, the amount and a
 * random number) and takes the token's answer. The app's server sends it to DOKU; only an answer
 * with "success" true counts as paid, then SuccessDokuResultActivity shows and RESULT_OK goes back.
 */
public class SuccessDokuMandiriClickpayActivity extends ApiSupportedActivity {
    /**
     * Only the order code and amount are required; phone, address and shipping method may be null
     * and are passed on as they are.
     */
    public static final String INDICATOR_EXTRA_ORDER_CODE = "INDICATOR_EXTRA_ORDER_CODE";
    public static final String INDICATOR_EXTRA_AMOUNT = "INDICATOR_EXTRA_AMOUNT";
    public static final String INDICATOR_EXTRA_MOBILE_PHONE = "INDICATOR_EXTRA_MOBILE_PHONE";
    public static final String INDICATOR_EXTRA_ADDRESS = "INDICATOR_EXTRA_ADDRESS";

    private static final int INDICATOR_CALL_CLICKPAY = 1;
    private static final int INDICATOR_INTENT_RESULT = 2;
    private static final int CARD_NUMBER_LENGTH = 16;

    String orderCode;
    /**
     * Kept as the text received, because it is shown as challenge 2 and sent both formatted and
     * unchanged.
     */
    String amount;
    String mobilePhone;
    String address;
    String shippingMethod;
    /**
     * Starts empty and holds the last 10 digits of the card only while at least 10 digits are
     * typed.
     */
    String challengeCode1 = "";
    String challengeCode3;

    EditText cardNumberEdit;
    EditText tokenEdit;
    TextView challengeCode1Text;

    @Override
    public String getTag() {
        return "SuccessDokuMandiriClickpayActivity";
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.success_doku_mandiri_clickpay_activity);

        // Without the order code or amount the screen closes before any view is set up.
        if (!getIntentExtra(INDICATOR_EXTRA_ORDER_CODE, String.class) || !getIntentExtra(INDICATOR_EXTRA_AMOUNT, String.class)) {
            finish();
            return;
        }
        orderCode = getIntent().getStringExtra(INDICATOR_EXTRA_ORDER_CODE);
        amount = getIntent().getStringExtra(INDICATOR_EXTRA_AMOUNT);
        mobilePhone = getIntent().getStringExtra(INDICATOR_EXTRA_MOBILE_PHONE);
        address = getIntent().getStringExtra(INDICATOR_EXTRA_ADDRESS);
        // The shipping method is not used here; it is only carried through to
        // SuccessDokuResultActivity.
        shippingMethod = getIntent().getStringExtra(SuccessDokuActivity.EXTRA_SHIPPING_METHOD);
        DebugUtils.getInstance().v("onCreate: SuccessDokuMandiriClickpayActivity: " + orderCode);

        initToolbar((Toolbar) findViewById(R.id.success_doku_clickpay_toolbar), getString(R.string.success_doku_clickpay_title));
        cardNumberEdit = (EditText) findViewById(R.id.success_doku_clickpay_card_number);
        tokenEdit = (EditText) findViewById(R.id.success_doku_clickpay_token);
        challengeCode1Text = (TextView) findViewById(R.id.success_doku_clickpay_challenge_1);

        // A new random challenge is made each time the screen opens.
        challengeCode3 = String.valueOf(DokuUtil.nDigitRandomNo(8));

        LayoutUtils.getInstance().setText(findViewById(R.id.success_doku_clickpay_order_code), orderCode);
        LayoutUtils.getInstance().setText(findViewById(R.id.success_doku_clickpay_amount),
                AppUtils.getInstance().currencyFormat(Double.parseDouble(amount)));
        // Challenge 2 is the amount text unchanged, the same string getCall sends, so the value
        // typed into the token matches the request.
        LayoutUtils.getInstance().setText(findViewById(R.id.success_doku_clickpay_challenge_2), amount);
        LayoutUtils.getInstance().setText(findViewById(R.id.success_doku_clickpay_challenge_3), challengeCode3);
        LayoutUtils.getInstance().setText(challengeCode1Text, "-");

        // Challenge 1 follows the card number as it is typed: its last 10 digits.
        cardNumberEdit.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // Spaces or dashes are stripped first: "4616 9912 3456 7890" gives
                // "4616991234567890" and challenge 1 "1234567890". With fewer than 10 digits
                // challenge 1 falls back to "" and the screen shows "-".
                String cardNumber = s.toString().replaceAll("\\D", "");
                challengeCode1 = cardNumber.length() >= 10 ? cardNumber.substring(cardNumber.length() - 10) : "";
                LayoutUtils.getInstance().setText(challengeCode1Text, challengeCode1.isEmpty() ? "-" : challengeCode1);
            }
        });

        findViewById(R.id.success_doku_clickpay_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                inputFieldAction();
            }
        });
    }

    @Override
    protected void inputFieldAction() {
        super.inputFieldAction();
        String cardNumber = cardNumberEdit.getText().toString().replaceAll("\\D", "");
        // Counts digits only, as the watcher does, so a number that passes this check has already
        // set challengeCode1 to its last 10 digits.
        if (cardNumber.length() != CARD_NUMBER_LENGTH) {
            cardNumberEdit.setError(getString(R.string.success_doku_clickpay_card_invalid));
            cardNumberEdit.requestFocus();
        } else if (tokenEdit.getText().toString().trim().isEmpty()) {
            tokenEdit.setError(getString(R.string.success_doku_clickpay_token_empty));
            tokenEdit.requestFocus();
        } else {
            // Reached only with 16 digits and a non-empty token; the progress text is set again on
            // each attempt before the call starts.
            setProgressDialog(INDICATOR_CALL_CLICKPAY, getString(R.string.success_doku_loading_text));
            initApiCall(INDICATOR_CALL_CLICKPAY);
        }
    }

    @Override
    protected Call<JsonObject> getCall(int indicator) {
        if (indicator == INDICATOR_CALL_CLICKPAY) {
            // The card number and token are read again from the fields here, stripped and trimmed
            // as in the checks. The amount goes once as "150000.00" through generateMoneyFormat
            // and once unchanged as challenge 2, next to challenges 1 and 3.
            return getApiService().dokuMandiriClickPay(getString(R.string.doku_chain_merchant), getString(R.string.doku_mall_id),
                    orderCode, DokuUtil.generateMoneyFormat(amount), cardNumberEdit.getText().toString().replaceAll("\\D", ""),
                    challengeCode1, amount, challengeCode3, tokenEdit.getText().toString().trim(),
                    mobilePhone, address);
        }
        return super.getCall(indicator);
    }

    @Override
    protected void doOnApiCallSuccess(int indicator, Response<JsonObject> response) {
        if (indicator == INDICATOR_CALL_CLICKPAY) {
            // Payment counts only when "success" is present and true; a missing field and a false
            // value both fall to the error branch.
            if (DataUtils.getInstance().isValid(response.body(), "success") && response.body().get("success").getAsBoolean()) {
                Intent intent = new Intent(act(), SuccessDokuResultActivity.class);
                intent.putExtra(SuccessDokuActivity.EXTRA_SHIPPING_METHOD, shippingMethod);
                startActivityForResult(intent, INDICATOR_INTENT_RESULT);
            } else {
                // The server's message is shown when it is a valid string, otherwise a fixed
                // failure text. The user stays on this screen and can correct the token and try
                // again.
                String message = DataUtils.getInstance().isValidString(response.body(), "message") ?
                        response.body().get("message").getAsString() : getString(R.string.success_doku_clickpay_failed);
                new MessageHelper(act()).setMessage(message).show();
            }
        } else super.doOnApiCallSuccess(indicator, response);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Any result from the result screen, even a back press, ends this screen with RESULT_OK,
        // since that screen is opened only after a successful payment.
        if (requestCode == INDICATOR_INTENT_RESULT) {
            setResult(RESULT_OK);
            finish();
        }
    }
}
