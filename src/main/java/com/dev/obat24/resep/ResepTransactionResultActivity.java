/*
 * Shows a static result screen after a prescription transaction; its single button performs
 * ordinary back navigation.
 */
package com.dev.obat24.resep;

import android.os.Bundle;
import android.view.View;
import android.widget.Button;

import com.dev.obat24.R;
import com.dev.obat24.base.BaseActivity;
import com.dev.obat24.tools.DebugUtils;

public class ResepTransactionResultActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.resep_transaction_result_activity);

        DebugUtils.getInstance().v("onCreate: ResepTransactionResultActivity");

        Button resepTransactionResultButton = (Button) findViewById(R.id.resep_transaction_result_button);

        resepTransactionResultButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Delegates to onBackPressed, so the button acts exactly like the system back key,
                // including any override in BaseActivity.
                onBackPressed();
            }
        });
    }
}
