/*
 * Takes a CheckoutAddress from the starting intent and shows its text. It fills four receiver
 * fields, from the address when it already has a name and otherwise from the logged-in account.
 * When every field passes on save, it writes them back into that same address object and returns
 * it. Without an address extra the screen closes at once, and the caller sees no RESULT_OK.
 */
package com.dev.obat24.account.profil;

import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.Button;
import android.widget.Spinner;
import android.widget.TextView;

import com.dev.obat24.R;
import com.dev.obat24.account.Account;
import com.dev.obat24.base.BaseActivity;
import com.dev.obat24.base.object.InputField;
import com.dev.obat24.tools.AppUtils;
import com.dev.obat24.tools.DebugUtils;
import com.dev.obat24.transaction.checkout.address.CheckoutAddress;

/**
 * Asks who receives at a new address (prefix, names, phone). The address comes in and goes back
 * under INDICATOR_EXTRA_ADDRESS; only its receiver fields change. The launching intent is returned
 * with RESULT_OK, so the caller also gets its own extras back.
 */
public class AddressReceiverActivity extends BaseActivity {

    /**
     * One key serves both directions: the caller puts the address in under it and reads the
     * updated address back under it. ProfilActivity reads the result with the same literal string.
     */
    public static final String INDICATOR_EXTRA_ADDRESS = "INDICATOR_EXTRA_ADDRESS";

    /**
     * Set in onCreate before anything else, then updated in place by setReceiverData and returned,
     * so the caller gets this object back rather than a new one.
     */
    CheckoutAddress checkoutAddress;
    InputField prefixField, nameField, lastNameField, phoneField;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.account_address_receiver_activity);
        DebugUtils.getInstance().v("onCreate: AddressReceiverActivity");

        checkoutAddress = getIntent().getParcelableExtra(INDICATOR_EXTRA_ADDRESS);
        // Without an address there is nothing to fill or return. finish() with no setResult leaves
        // the default RESULT_CANCELED, and the return stops onCreate before any view lookup.
        if (checkoutAddress == null) {
            finish();
            return;
        }

        Toolbar toolbar = (Toolbar) findViewById(R.id.address_receiver_activity_toolbar);
        TextView addressText = (TextView) findViewById(R.id.address_receiver_activity_address);
        Button saveButton = (Button) findViewById(R.id.address_receiver_activity_button);

        // A spinner-backed field with the shared prefix options; selection 2 stays when nothing
        // below overrides it, for example when no account is logged in.
        prefixField = new InputField(Spinner.class)
                .setEditor(findViewById(R.id.address_receiver_activity_prefix))
                .setLayout(findViewById(R.id.address_receiver_activity_prefix_layout))
                .setErrorView(findViewById(R.id.address_receiver_activity_prefix_error))
                .setOptions(AppUtils.getInstance().getPrefixSpinner())
                .setValidation(new Integer[]{0})
                .setLabelResource(R.string.hint_prefix)
                .setDefaultSelection(2);
        inputFieldList.add(prefixField);

        nameField = new InputField()
                .setEditor(findViewById(R.id.address_receiver_activity_name))
                .setLayout(findViewById(R.id.address_receiver_activity_name_layout))
                .setValidation(new Integer[]{1, 3})
                .setLabelResource(R.string.hint_name);
        inputFieldList.add(nameField);

        lastNameField = new InputField()
                .setEditor(findViewById(R.id.address_receiver_activity_last_name))
                .setLayout(findViewById(R.id.address_receiver_activity_last_name_layout))
                .setValidation(new Integer[]{1, 3})
                .setLabelResource(R.string.hint_last_name);
        inputFieldList.add(lastNameField);

        phoneField = new InputField()
                .setEditor(findViewById(R.id.address_receiver_activity_phone))
                .setLayout(findViewById(R.id.address_receiver_activity_phone_layout))
                .setValidation(new Integer[]{1, 3, 4})
                .setLabelResource(R.string.hint_phone);
        inputFieldList.add(phoneField);
        // The watcher is attached before the prefill below, and setText fires text watchers, so
        // the prefilled phone passes through it too.
        phoneField.getEditor().addTextChangedListener(InputField.getPhoneTextWatcher(phoneField.getEditor()));

        initToolbar(toolbar, getString(R.string.address_receiver_title));
        initInputFields();
        applyImeOptions(true);

        addressText.setText(checkoutAddress.getAddressString(this));

        // The receiver already on the address is kept; a new one starts from the logged-in
        // account.
        if (checkoutAddress.getNameOnly() != null && !checkoutAddress.getNameOnly().isEmpty()) {
            // The prefix is stored as text, so it is mapped back to a spinner position before
            // selecting.
            prefixField.getSpinner().setSelection(AppUtils.getInstance().getPrefixSpinnerIndex(checkoutAddress.getPrefix()));
            nameField.getEditor().setText(checkoutAddress.getNameOnly());
            lastNameField.getEditor().setText(checkoutAddress.getLastName());
            phoneField.getEditor().setText(checkoutAddress.getMobilePhone());
        } else {
            // An address from ProfilActivity's map flow arrives with an empty name, so it lands
            // here and starts from the account. With no logged-in account the fields stay empty
            // and the prefix keeps its default selection.
            Account account = getDbHelper().getLoggedinAccount();
            if (account != null) {
                prefixField.getSpinner().setSelection(AppUtils.getInstance().getPrefixSpinnerIndex(account.getPrefix()));
                nameField.getEditor().setText(account.getName());
                lastNameField.getEditor().setText(account.getLastName());
                phoneField.getEditor().setText(account.getMobilePhone());
            }
        }

        saveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                inputFieldAction();
            }
        });
    }

    @Override
    protected void inputFieldAction() {
        super.inputFieldAction();
        // Nothing is written back, and the screen stays open, until the fields validate; only then
        // is the address updated and returned.
        if (validateInputFields(false)) {
            checkoutAddress.setReceiverData(prefixField.getText(), nameField.getText(), lastNameField.getText(), phoneField.getText());
            // Putting the updated address under the same key replaces the one the caller sent, and
            // returning getIntent() hands back every other extra the caller added.
            getIntent().putExtra(INDICATOR_EXTRA_ADDRESS, checkoutAddress);
            setResult(RESULT_OK, getIntent());
            finish();
        }
    }
}
