/*
 * Loads the payment form for an order code, fills three spinners (sender bank, receiving bank,
 * transfer method) from it, and submits the confirmation once every field validates. onCreate
 * registers six input fields and starts the form request; on success the options, the transaction
 * and the amount already paid are stored, and only then are the input fields initialised. The main
 * button runs validation and then the submit request, whose body getCall builds by turning each
 * chosen spinner label back into its API key. A watcher on the amount field shows how much of the
 * remaining bill would still be unpaid, and a successful submit opens the success screen.
 */
package com.dev.obat24.transaction.payment_confirmation;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.text.Editable;
import android.text.InputType;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.widget.Button;
import android.widget.Spinner;
import android.widget.TextView;

import com.dev.obat24.R;
import com.dev.obat24.api.ApiSupportedActivity;
import com.dev.obat24.base.object.InputField;
import com.dev.obat24.base.object.SpinnerOption;
import com.dev.obat24.tools.AppUtils;
import com.dev.obat24.tools.DatePickerFragment;
import com.dev.obat24.tools.DebugUtils;
import com.dev.obat24.tools.LayoutUtils;
import com.dev.obat24.transaction.Transaction;
import com.dev.obat24.transaction.detail.TransactionDetailActivity;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import retrofit2.Call;
import retrofit2.Response;

/**
 * Collects bank and transfer details for an order and submits a payment confirmation. It needs
 * the order code as an extra; without the order id extra it takes the id from the order it loads.
 */
public class PaymentConfirmationActivity extends ApiSupportedActivity {

    /**
     * Request codes that initApiCall passes to getCall and to the success and fail callbacks;
     * codes not handled here go to the superclass.
     */
    private static final int INDICATOR_CALL_GET_CONFIRMATION_DATA = 2;
    private static final int INDICATOR_CALL_DO_CONFIRMATION = 3;

    public static final String INDICATOR_EXTRA_ID = "INDICATOR_EXTRA_ID";
    public static final String INDICATOR_EXTRA_ORDER_CODE = "INDICATOR_EXTRA_ORDER_CODE";
    /**
     * When this extra is true the user came from the order detail screen, so the button leading
     * back there is hidden.
     */
    public static final String INDICATOR_EXTRA_IS_FROM_TRANSACTION_DETAIL = "INDICATOR_EXTRA_IS_FROM_TRANSACTION_DETAIL";

    InputField fromEdit;
    InputField toEdit;
    InputField methodEdit;
    InputField dateEdit;
    InputField nameEdit;
    InputField totalEdit;

    /**
     * Map each spinner label to its API key; they stay null until the form request succeeds, and
     * getCall builds no submit request while any is null.
     */
    Map<String, String> fromOption;
    Map<String, String> toOption;
    Map<String, String> methodOption;

    String orderId;
    String orderCode;

    Transaction transaction;
    TextView textViewKurang;
    /**
     * Amount already paid on the order, taken from the form response; the shortfall is the order
     * total minus this value.
     */
    Double nominalTerbayar = 0.0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.transaction_payment_confirmation_activity);

        initToolbar((Toolbar) findViewById(R.id.transaction_payment_confirmation_toolbar), getString(R.string.payment_confirmation_title));

        Button orderDetailButton = findViewById(R.id.payment_confirmation_detail_button);
        Button mainButton = findViewById(R.id.payment_confirmation_main_button);

        // Without the order code the screen cannot load or submit anything, so it closes itself.
        if (getIntentExtra(INDICATOR_EXTRA_ORDER_CODE, String.class)) {
            // May be null when the caller passes only the order code; it is then taken from the
            // loaded transaction.
            orderId = getIntent().getStringExtra(INDICATOR_EXTRA_ID);
            orderCode = getIntent().getStringExtra(INDICATOR_EXTRA_ORDER_CODE);
            DebugUtils.getInstance().v("onCreate: PaymentConfirmationActivity: " + orderCode);

            TextView orderCodeText = findViewById(R.id.payment_confirmation_order_code_value);
            LayoutUtils.getInstance().setText(orderCodeText, orderCode);

            if (getIntentExtra(INDICATOR_EXTRA_IS_FROM_TRANSACTION_DETAIL, Boolean.class)) {
                orderDetailButton.setVisibility(View.GONE);
            } else {
                orderDetailButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        Intent intent = new Intent(act(), TransactionDetailActivity.class);
                        // The detail screen gets the order code under this literal key name.
                        intent.putExtra("INDICATOR_EXTRA_TRANSACTION_CODE", orderCode);
                        startActivity(intent);
                    }
                });
            }

            // The three spinner fields start without options; injectSpinner fills them once the
            // form request returns.
            fromEdit = new InputField(Spinner.class).setEditor(findViewById(R.id.payment_confirmation_from))
                    .setLayout(findViewById(R.id.payment_confirmation_from_layout))
                    .setErrorView(findViewById(R.id.payment_confirmation_from_error))
                    .setValidation(new Integer[]{1})
                    .setLabelResource(R.string.payment_confirmation_hint_from);
            inputFieldList.add(fromEdit);

            toEdit = new InputField(Spinner.class).setEditor(findViewById(R.id.payment_confirmation_to))
                    .setLayout(findViewById(R.id.payment_confirmation_to_layout))
                    .setErrorView(findViewById(R.id.payment_confirmation_to_error))
                    .setValidation(new Integer[]{1})
                    .setLabelResource(R.string.payment_confirmation_hint_to);
            inputFieldList.add(toEdit);

            methodEdit = new InputField(Spinner.class).setEditor(findViewById(R.id.payment_confirmation_method))
                    .setLayout(findViewById(R.id.payment_confirmation_method_layout))
                    .setErrorView(findViewById(R.id.payment_confirmation_method_error))
                    .setValidation(new Integer[]{1})
                    .setLabelResource(R.string.payment_confirmation_hint_method);
            inputFieldList.add(methodEdit);

            // Unlike the spinners, the date, name and amount fields are registered without an
            // error view.
            dateEdit = new InputField().setEditor(findViewById(R.id.payment_confirmation_date))
                    .setLayout(findViewById(R.id.payment_confirmation_date_layout))
                    .setValidation(new Integer[]{1})
                    .setLabelResource(R.string.payment_confirmation_hint_date);
            inputFieldList.add(dateEdit);

            nameEdit = new InputField().setEditor(findViewById(R.id.payment_confirmation_name))
                    .setLayout(findViewById(R.id.payment_confirmation_name_layout))
                    .setValidation(new Integer[]{1})
                    .setLabelResource(R.string.payment_confirmation_hint_name);
            inputFieldList.add(nameEdit);

            totalEdit = new InputField().setEditor(findViewById(R.id.payment_confirmation_total))
                    .setLayout(findViewById(R.id.payment_confirmation_total_layout))
                    .setValidation(new Integer[]{1})
                    .setLabelResource(R.string.payment_confirmation_hint_total);
            inputFieldList.add(totalEdit);

            dateEdit.getEditor().setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    DatePickerFragment datePickerFragment = new DatePickerFragment();
                    // The picker is handed the date editor; the submit request later splits this
                    // text on hyphens.
                    datePickerFragment.setEditor(dateEdit.getEditor());
                    datePickerFragment.show(act().getFragmentManager(), "");
                }
            });

            textViewKurang = findViewById(R.id.payment_confirmation_text_kurang);
            try {
                // A phone keypad allows characters that Double.parseDouble rejects; such input
                // takes the NumberFormatException path in the watcher and hides the shortfall
                // text.
                totalEdit.getEditor().setRawInputType(InputType.TYPE_CLASS_PHONE);
            } catch (Exception e) {

            }

            initToolbar((Toolbar) findViewById(R.id.transaction_payment_confirmation_toolbar), getString(R.string.payment_confirmation_title));
            // The form request starts here; until it succeeds the transaction is null and the
            // watcher keeps the shortfall text hidden.
            setProgressDialog(INDICATOR_CALL_GET_CONFIRMATION_DATA, getString(R.string.payment_confirmation_loading));
            initApiCall(INDICATOR_CALL_GET_CONFIRMATION_DATA);

            totalEdit.getEditor().addTextChangedListener(new TextWatcher() {

                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {
                }

                @Override
                public void afterTextChanged(Editable s) {
                    // With no amount entered, or before the form data has loaded, there is nothing
                    // to compare, so the shortfall text is hidden.
                    if ( totalEdit == null ||
                            totalEdit.getEditor() == null ||
                            totalEdit.getText() == null ||
                            totalEdit.getText().isEmpty() ||
                            transaction == null) {

                        LayoutUtils.getInstance().setVisibility(textViewKurang, false);
                        return;
                    }

                    if (nominalTerbayar == null) {
                        nominalTerbayar = 0.0;
                    }

                    try {
                        Double nominal = Double.parseDouble(totalEdit.getText());
                        // Example: a total of 150000 with 50000 paid leaves 100000; entering 80000
                        // shows a shortfall of 20000, while entering 100000 or more hides the
                        // text.
                        Double totalSisaTagihan = transaction.getTotal() - nominalTerbayar;
                        if (nominal < totalSisaTagihan) {
                            LayoutUtils.getInstance().setText(textViewKurang,
                                    getString(R.string.payment_confirmation_kurang, AppUtils.getInstance().currencyFormat(totalSisaTagihan - nominal)));
                            LayoutUtils.getInstance().setVisibility(textViewKurang, true);
                            return;
                        }
                    } catch (NumberFormatException e) {
                        DebugUtils.getInstance().v(getTag(), "totalEdit NumberFormatException: " + e.getMessage());
                    }
                    LayoutUtils.getInstance().setVisibility(textViewKurang, false);
                }

            });

            mainButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    inputFieldAction();
                }
            });
        } else {
            onBackPressed();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        AppUtils.getInstance().addTrackingPage(act(), "Payment Confirm (Code : " + orderCode + ")");
    }

    @Override
    protected Call<JsonObject> getCall(int indicator) {
        Call<JsonObject> call = null;
        switch (indicator) {
            case INDICATOR_CALL_GET_CONFIRMATION_DATA:
                call = getApiService().prepareConfirmation(orderCode);
                break;
            case INDICATOR_CALL_DO_CONFIRMATION:
                // When any map or field is missing the call stays null and is returned as null.
                if (fromOption != null && fromEdit != null
                        && toOption != null && toEdit != null
                        && methodOption != null && methodEdit != null) {

                    // A label found in the map is sent as its API key; any other text, such as the
                    // leading "choose" option, is sent as shown.
                    String fromValue = fromOption.containsKey(fromEdit.getText()) ? fromOption.get(fromEdit.getText()) : fromEdit.getText();
                    String toValue = toOption.containsKey(toEdit.getText()) ? toOption.get(toEdit.getText()) : toEdit.getText();
                    String methodValue = methodOption.containsKey(methodEdit.getText()) ? methodOption.get(methodEdit.getText()) : methodEdit.getText();
                    // date is entered as dd-MM-yyyy and sent in reversed order
                    ArrayList<String> date = new ArrayList<>(Arrays.asList(dateEdit.getText().split("-")));
                    Collections.reverse(date);
                    String dateValue = TextUtils.join("-", date);

                    // orderId comes from the intent extra or, failing that, from the transaction
                    // loaded with the form.
                    call = getApiService().doConfirmation(orderId, fromValue, toValue, methodValue, dateValue, nameEdit.getText(), totalEdit.getText());
                }
                break;
            default:
                call = super.getCall(indicator);
                break;
        }
        return call;
    }

    @Override
    protected void doOnApiCallFail(int indicator, String message) {
        super.doOnApiCallFail(indicator, message);
        // The screen closes only when the failure message matches the "no need" string, ignoring
        // case, so a change to either text breaks this match.
        if (message.equalsIgnoreCase(getString(R.string.payment_confirmation_no_need))) {
            onBackPressed();
        }
    }

    @Override
    protected void doOnApiCallSuccess(int indicator, Response<JsonObject> response) {
        switch (indicator) {
            case INDICATOR_CALL_GET_CONFIRMATION_DATA:
                // The response body holds the spinner choices under "form", the transaction under
                // "data" and an optional "nominal_terbayar" amount.
                JsonObject formData = response.body().get("form").getAsJsonObject();
                fromOption = injectSpinner(formData.get("confirm_sender_bank").getAsJsonObject(), fromEdit);
                toOption = injectSpinner(formData.get("confirm_our_bank").getAsJsonObject(), toEdit);
                methodOption = injectSpinner(formData.get("confirm_transfer_method").getAsJsonObject(), methodEdit);
                transaction = AppUtils.getInstance().gsonFormatter().fromJson(response.body().get("data"), Transaction.class);
                // An id passed by the caller takes precedence over the id of the loaded
                // transaction.
                if (orderId == null) orderId = transaction.getId();
                // Reset before reading so a response without the key counts as nothing paid rather
                // than keeping an older value.
                nominalTerbayar = 0.0;
                if (response.body().has("nominal_terbayar")) {
                    nominalTerbayar = response.body().get("nominal_terbayar").getAsDouble();
                }

                // Input fields are initialised only after the spinners have their options, which
                // is why this does not happen in onCreate.
                initInputFields();
                applyImeOptions(true);
                break;
            case INDICATOR_CALL_DO_CONFIRMATION:
                AppUtils.getInstance().addTrackingEvent(act(), "Payment Confirm", "Success", orderCode);
                // This screen stays on the stack; the success screen's back action clears it by
                // returning to the menu.
                Intent intentConfirm = new Intent(act(), PaymentConfirmationSuccessActivity.class);
                intentConfirm.putExtra(PaymentConfirmationSuccessActivity.INDICATOR_EXTRA_ORDER_CODE, orderCode);
                startActivity(intentConfirm);
                break;
            default:
                super.doOnApiCallSuccess(indicator, response);
                break;
        }
    }

    // Fills the spinner with the response values and returns a map from shown value to key
    private Map<String, String> injectSpinner(JsonObject fromResp, InputField fromEdit) {
        // Option 0 is the "choose" prompt and response entries follow from 1 in iteration order.
        // For {"k1":"Bank A","k2":"Bank B"} the spinner shows choose, Bank A (1), Bank B (2) and
        // the map holds Bank A→k1 and Bank B→k2. The map is keyed by label, so two keys with the
        // same label keep only the last one.
        Map<String, String> option = new HashMap<>();
        Integer index = 0;
        List<SpinnerOption> spinnerOptionList = new ArrayList<>();
        spinnerOptionList.add(new SpinnerOption(0, getString(R.string.payment_confirmation_choose)));
        for (Map.Entry<String, JsonElement> entrySet : fromResp.entrySet()) {
            index = index + 1;
            option.put(entrySet.getValue().getAsString(), entrySet.getKey());
            spinnerOptionList.add(new SpinnerOption(index, entrySet.getValue().getAsString()));
        }
        fromEdit.setOptions(spinnerOptionList);
        return option;
    }

    @Override
    protected void inputFieldAction() {
        super.inputFieldAction();
        // The submit request starts only when every registered field passes validation.
        if (validateInputFields(true)) {
            setProgressDialog(INDICATOR_CALL_DO_CONFIRMATION, getString(R.string.payment_confirmation_loading_confirmation));
            initApiCall(INDICATOR_CALL_DO_CONFIRMATION);
        }
    }

}
