/*
 * Bottom sheet with a text field for naming a new wishlist; saving hands the text to the
 * WishlistBottomSheet given through setBottomSheet, which adds it locally. Both setters return
 * this so they can be chained before show.
 */
package com.dev.obat24.wishlist;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.view.View;
import android.widget.EditText;

import com.dev.obat24.R;
import com.dev.obat24.api.ApiSupportedActivity;
import com.dev.obat24.base.BaseBottomSheet;

public class WishlistAddBottomSheet extends BaseBottomSheet{
    ApiSupportedActivity activity = null;
    WishlistBottomSheet bottomSheet = null;
    View layoutMain;
    EditText editText;
    public WishlistAddBottomSheet setActivity(ApiSupportedActivity activity){
        this.activity = activity;
        return this;
    }

    public WishlistAddBottomSheet setBottomSheet(WishlistBottomSheet bottomSheet){
        this.bottomSheet = bottomSheet;
        return this;
    }

    @SuppressLint("RestrictedApi")
    @Override
    public void setupDialog(Dialog dialog, int style) {
        super.setupDialog(dialog, style);

        View contentView = View.inflate(getContext(), R.layout.wishlist_add_bottomsheet, null);
        setContentView(dialog, contentView);

        layoutMain = contentView.findViewById(R.id.layout_main);

        editText = contentView.findViewById(R.id.edittext_main);

        contentView.findViewById(R.id.button_save).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The text is forwarded only while the host activity is alive and a parent sheet
                // was given; the sheet is dismissed on save either way, and no trimming or empty
                // check is done here.
                if(activity != null && !activity.isFinishing() && bottomSheet != null){
                    bottomSheet.addNewWishlist(editText.getText().toString());
                }

                dismiss();
            }
        });

        contentView.findViewById(R.id.button_cancel).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });

        setExpandedOnShow();
    }
}
