/*
 * Shows the cart terms screen. If the stored minimum payment is positive, its currency-formatted
 * amount replaces the [price] placeholder in the first terms text; otherwise that section is
 * hidden. The button returns to the previous screen by calling onBackPressed.
 */
package com.dev.obat24.cart;

import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.dev.obat24.R;
import com.dev.obat24.base.BaseActivity;
import com.dev.obat24.tools.AppUtils;
import com.dev.obat24.tools.DebugUtils;

public class CartNoteActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.cart_note_activity);

        DebugUtils.getInstance().v("onCreate: CartNoteActivity");

        View minimumLayout = (View) findViewById(R.id.cart_note_minimum_layout);
        TextView minimumText = (TextView) findViewById(R.id.cart_note_minimum);
        Button noteButton = (Button) findViewById(R.id.cart_note_button);

        setTitle(getString(R.string.cart_ketentuan_title));

        // A value of 0 or below hides the whole minimum layout rather than showing a zero amount.
        if(getDbHelper().getMinimumPayment() > 0) {
            minimumText.setText(getString(R.string.cart_ketentuan_first_text)
                    .replace("[price]", AppUtils.getInstance().currencyFormat(getDbHelper().getMinimumPayment())));
        } else {
            minimumLayout.setVisibility(View.GONE);
        }

        noteButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onBackPressed();
            }
        });
    }

}
