package com.dev.obat24.transaction.success.doku;

import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.dev.obat24.R;
import com.dev.obat24.base.BaseActivity;
import com.dev.obat24.tools.DebugUtils;
import com.dev.obat24.tools.TransactionUtils;

/**
 * Shown once the app's server has confirmed a DOKU payment (wallet, card or Mandiri Clickpay).
 * It says the order is paid and how it will be delivered, and always returns RESULT_OK, so the
 * payment screen behind it closes too.
 */
public class SuccessDokuResultActivity extends BaseActivity {

    @Override
    public String getTag() {
        return "SuccessDokuResultActivity";
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.success_doku_result_activity);
        DebugUtils.getInstance().v("onCreate: SuccessDokuResultActivity");
        setResult(RESULT_OK);

        String shippingMethod = getIntent().getStringExtra(SuccessDokuActivity.EXTRA_SHIPPING_METHOD);
        TextView successInfoText = (TextView) findViewById(R.id.success_doku_result_info_text);
        // "PAKET" and a missing method keep the layout's general wording.
        if (shippingMethod != null && !shippingMethod.isEmpty() && !shippingMethod.equals("PAKET")) {
            successInfoText.setText(getString(R.string.success_info_miltiple_shipping).replace("[shipping]",
                    TransactionUtils.getInstance().convertShippingTextStandardToDisplay(shippingMethod)));
        }

        findViewById(R.id.success_doku_result_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }
}
