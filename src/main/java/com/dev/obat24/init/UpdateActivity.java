/*
 * Shows an app-update prompt whose main button opens the store listing. The
 * INDICATOR_UPDATE_OPTIONAL extra decides whether the prompt can be dismissed. When it is true,
 * the "later" button and the back key close the screen. When it is false, the later button is
 * hidden, the main button moves to the bottom and back does nothing.
 */
package com.dev.obat24.init;

import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.RelativeLayout;

import com.dev.obat24.R;
import com.dev.obat24.base.BaseActivity;
import com.dev.obat24.tools.AppUtils;
import com.dev.obat24.tools.LayoutUtils;

public class UpdateActivity extends BaseActivity {
    public static String INDICATOR_UPDATE_OPTIONAL = "INDICATOR_UPDATE_OPTIONAL";
    Boolean isUpdateOptional;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.update);

        // Read once here; both the layout choice and onBackPressed depend on it.
        isUpdateOptional = getIntentExtra(INDICATOR_UPDATE_OPTIONAL, Boolean.class);

        Button laterButton = (Button) findViewById(R.id.update_button_later);
        laterButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onBackPressed();
            }
        });
        LayoutUtils.getInstance().setVisibility(laterButton, isUpdateOptional);
        if (!isUpdateOptional) {

            Button mainButton = (Button) findViewById(R.id.update_button_main);
            RelativeLayout.LayoutParams rlParams = (RelativeLayout.LayoutParams) mainButton.getLayoutParams();
            rlParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
            // Passing 0 clears the ABOVE anchor so the main button is positioned only by
            // ALIGN_PARENT_BOTTOM once the later button is hidden.
            rlParams.addRule(RelativeLayout.ABOVE, 0);
            mainButton.setLayoutParams(rlParams);
        }

        findViewById(R.id.update_button_main).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                AppUtils.getInstance().goToMarket(act());
            }
        });
    }

    @Override
    public void onBackPressed() {
        // Ignores back presses while the activity is gone or closing.
        if (act() == null || isFinishing()) {
            return;
        }

        // For a mandatory update back is swallowed, so the only way on is the store button.
        if (isUpdateOptional) {
            super.onBackPressed();
        }
    }
}
