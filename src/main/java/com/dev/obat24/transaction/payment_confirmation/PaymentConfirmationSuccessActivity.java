/*
 * Shows the payment confirmation success text with the order code put in place of the
 * "[order_code]" marker. The back action returns to the menu screen with FLAG_ACTIVITY_CLEAR_TOP
 * and FLAG_ACTIVITY_NEW_TASK and finishes this screen, so the confirmation flow is not returned
 * to.
 */
package com.dev.obat24.transaction.payment_confirmation;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.widget.TextView;

import com.dev.obat24.R;
import com.dev.obat24.base.BaseActivity;
import com.dev.obat24.home.MenuActivity;
import com.dev.obat24.tools.DebugUtils;

public class PaymentConfirmationSuccessActivity extends BaseActivity {

    public static final String INDICATOR_EXTRA_ORDER_CODE = "INDICATOR_EXTRA_ORDER_CODE";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.transaction_payment_confirmation_success_activity);

        // "-" is shown when the caller passes no order code.
        String orderCode = "-";
        if (getIntentExtra(INDICATOR_EXTRA_ORDER_CODE, String.class)) {
            orderCode = getIntent().getStringExtra(INDICATOR_EXTRA_ORDER_CODE);
        }
        DebugUtils.getInstance().v("onCreate: PaymentConfirmationSuccessActivity: " + orderCode);

        TextView titleText = findViewById(R.id.transaction_payment_confirmation_success_title_text);
        titleText.setText(getString(R.string.payment_confirmation_success).replace("[order_code]", orderCode));

        initToolbar((Toolbar) findViewById(R.id.transaction_payment_confirmation_success_toolbar));
    }

    @Override
    public void onBackPressed() {
        Intent intent = new Intent(act(), MenuActivity.class);
        // CLEAR_TOP removes the activities above an existing menu screen in the task, such as the
        // confirmation screens, instead of stacking a new menu on top.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(intent);
        finish();
    }
}
