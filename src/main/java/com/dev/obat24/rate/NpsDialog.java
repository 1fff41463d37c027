/*
 * Shows a modal prompt asking the customer to rate and, on the rate button, forwards the Nps list
 * from its own intent unchanged to NpsActivity. It stays open until that activity returns and then
 * closes; back presses and touches outside are ignored.
 */
package com.dev.obat24.rate;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.TextView;

import com.dev.obat24.R;
import com.dev.obat24.base.BaseActivity;
import com.dev.obat24.tools.DebugUtils;

public class NpsDialog extends BaseActivity {

    public static final String INDICATOR_EXTRA_ORDER_CODE = "INDICATOR_EXTRA_ORDER_CODE";
    public static final int INDICATOR_INTENT_NPS = 4;

    TextView dialogSatu;
    TextView dialogDua;

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        // Title removal must be requested before the content view is set, so it comes ahead of
        // super.onCreate and setContentView.
        supportRequestWindowFeature(Window.FEATURE_NO_TITLE);
        super.onCreate(savedInstanceState);
        this.setFinishOnTouchOutside(false);

        setContentView(R.layout.nps_dialog);
        // Widens the dialog-styled window to full width while its height follows the content.
        getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        DebugUtils.getInstance().v("onCreate: NpsDialog");

        dialogSatu = (TextView)findViewById(R.id.nps_dialog_text1);
        dialogSatu.setText(getResources().getString(R.string.nps_dialog_message1));

        dialogDua = (TextView)findViewById(R.id.nps_dialog_text2);
        dialogDua.setText(getResources().getString(R.string.nps_dialog_message2));

        View btnRate = findViewById(R.id.nps_dialog_button_rate);

        btnRate.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(act(), NpsActivity.class);
                // The list is passed through as received; if it is missing, NpsActivity closes at
                // once.
                intent.putParcelableArrayListExtra(
                        NpsActivity.EXTRA_NPS,
                        getIntent().getParcelableArrayListExtra(NpsActivity.EXTRA_NPS)
                );
                startActivityForResult(intent, INDICATOR_INTENT_NPS);
            }
        });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Finishes when NpsActivity returns, whatever its result.
        if (requestCode == INDICATOR_INTENT_NPS) {
            finish();
        }
    }

    @Override
    public void onBackPressed() {
        return;
    }
}
