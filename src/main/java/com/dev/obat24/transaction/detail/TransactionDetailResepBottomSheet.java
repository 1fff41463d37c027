/*
 * Bottom sheet offering two ways to supply a resep image; a tap forwards to the linked
 * TransactionDetailActivity's initResepGallery or initResepCamera. setActivity must be called
 * before either option is tapped, because the listeners call through that field directly.
 */
package com.dev.obat24.transaction.detail;

import android.app.Dialog;
import android.view.View;

import com.dev.obat24.R;
import com.dev.obat24.base.BaseBottomSheet;

public class TransactionDetailResepBottomSheet extends BaseBottomSheet {
    TransactionDetailActivity activity;

    public void setActivity(TransactionDetailActivity activity) {
        this.activity = activity;
    }

    @Override
    public void setupDialog(Dialog dialog, int style) {
        super.setupDialog(dialog, style);
        // Inflated with no parent and handed to setContentView, which makes it the dialog's
        // content.
        View contentView = View.inflate(getContext(), R.layout.transaction_detail_resep_bottomsheet, null);
        setContentView(dialog, contentView);
        contentView.findViewById(R.id.transaction_detail_resep_choose).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                activity.initResepGallery();
            }
        });

        contentView.findViewById(R.id.transaction_detail_resep_camera).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                activity.initResepCamera();
            }
        });
    }
}
