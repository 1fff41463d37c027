/*
 * Bottom sheet that collects a cancellation reason for one order and passes it to
 * TransactionDetailActivity. Callers must set both the activity and the order code through the
 * chained setters before the dialog is set up; otherwise setupDialog dismisses the sheet at once.
 * The main button validates the reason field and, only if validation reports no errors, calls
 * cancelTransaction with the text and closes the sheet.
 */
package com.dev.obat24.transaction.detail;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.view.View;

import com.dev.obat24.R;
import com.dev.obat24.base.BaseBottomSheet;
import com.dev.obat24.base.object.InputField;

public class TransactionCancelBottomSheet extends BaseBottomSheet {

    TransactionDetailActivity activity;
    String orderCode;
    InputField alasanField;

    /**
     * Both setters return this so they can be chained before the sheet is shown.
     */
    public TransactionCancelBottomSheet setActivity(TransactionDetailActivity activity) {
        this.activity = activity;
        return this;
    }

    public TransactionCancelBottomSheet setOrderCode(String orderCode) {
        this.orderCode = orderCode;
        return this;
    }

    @SuppressLint("RestrictedApi")
    @Override
    public void setupDialog(Dialog dialog, int style) {
        super.setupDialog(dialog, style);
        if(activity == null || orderCode == null) {
            dismiss();
            return;
        }

        View contentView = View.inflate(getContext(), R.layout.transaction_cancel_bottomsheet, null);
        setContentView(dialog, contentView);

        // The rules given to setValidation are checked later by validate(activity) in
        // inputFieldAction.
        alasanField = new InputField()
                .setEditor(contentView.findViewById(R.id.transaction_cancel_bottomsheet_note))
                .setLayout(contentView.findViewById(R.id.transaction_cancel_bottomsheet_note_layout))
                .setValidation(new Integer[]{1})
                .setLabelResource(R.string.transaction_cancel_bottomsheet_note_hint);

        contentView.findViewById(R.id.transaction_cancel_bottomsheet_button_main).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                inputFieldAction();
            }
        });

        contentView.findViewById(R.id.transaction_cancel_bottomsheet_button_back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });
    }

    @Override
    public void onResume() {
        super.onResume();
        // Closes the sheet when the host activity held by the base class is gone or finishing.
        if (thisAppCompatActivity == null || thisAppCompatActivity.isFinishing()) dismiss();
    }

    @Override
    public void inputFieldAction() {
        super.inputFieldAction();
        if(activity == null) dismiss();
        else {
            // A non-empty validation result means the input failed; focus returns to the field and
            // the sheet stays open for correction.
            if(!alasanField.validate(activity).isEmpty()) alasanField.requestFocus();
            else {
                activity.cancelTransaction(alasanField.getText());
                dismiss();
            }
        }
    }

}
