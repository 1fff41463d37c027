/*
 * Activity styled as a dialog, opened by BaseActivity.showBaseDialog, whose title, text and
 * buttons all come from intent extras read with getIntentExtra. The call-hard flag blocks closing
 * by an outside touch or Back, and turns a plain dismiss into a process exit unless the dialog is
 * an update notification. The positive button opens the store and exits, returns RESULT_OK with
 * the launch intent for a reload, or dismisses; the negative button dismisses.
 */
package com.dev.obat24.base;

import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

import com.crashlytics.android.Crashlytics;
import com.dev.obat24.R;
import com.dev.obat24.tools.AppUtils;

import io.fabric.sdk.android.Fabric;

/**
 * Description : To Show Base Dialog
 */

public class BaseDialog extends BaseActivity {

    /*
     * Various Intent Extras Key
     */
    public static final String
            EXTRA_DIALOG_TITLE = "EXTRA_DIALOG_TITLE",
            EXTRA_DIALOG_MESSAGE = "EXTRA_DIALOG_MESSAGE",
            EXTRA_DIALOG_POSITIVE_BUTTON = "EXTRA_DIALOG_POSITIVE_BUTTON",
            EXTRA_DIALOG_NEGATIVE_BUTTON = "EXTRA_DIALOG_NEGATIVE_BUTTON",
            EXTRA_DIALOG_IS_CALL_HARD = "EXTRA_DIALOG_IS_CALL_HARD",
            EXTRA_DIALOG_IS_UPDATE_NOTIFICATION = "EXTRA_DIALOG_IS_UPDATE_NOTIFICATION",
            EXTRA_IS_FAIL_MESSAGE_ALLOW_RELOAD = "EXTRA_IS_FAIL_MESSAGE_ALLOW_RELOAD",
            EXTRA_FULL_SCREEN = "EXTRA_FULL_SCREEN";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The no-title feature is requested before super.onCreate and setContentView, since window
        // features cannot be requested once content is set.
        supportRequestWindowFeature(Window.FEATURE_NO_TITLE);
        super.onCreate(savedInstanceState);

        Fabric.with(this, new Crashlytics());

        // Boolean extras count only when present and true, so without the call-hard extra an
        // outside touch closes the dialog.
        setFinishOnTouchOutside(!getIntentExtra(EXTRA_DIALOG_IS_CALL_HARD, Boolean.class));

        if (getIntentExtra(EXTRA_FULL_SCREEN, Boolean.class)) {
            setContentView(R.layout.base_dialog_full);
        } else {
            setContentView(R.layout.base_dialog);
        }

        TextView textView = (TextView) findViewById(R.id.base_dialog_text);
        Button button1 = (Button) findViewById(R.id.base_dialog_button_positive),
                button2 = (Button) findViewById(R.id.base_dialog_button_negative);

        // An absent or empty title sets an empty window title.
        if (getIntentExtra(EXTRA_DIALOG_TITLE, String.class)) {
            setTitle(getIntent().getStringExtra(EXTRA_DIALOG_TITLE));
        } else {
            setTitle("");
        }

        if (getIntentExtra(EXTRA_DIALOG_MESSAGE, String.class)) {
            textView.setText(getIntent().getStringExtra(EXTRA_DIALOG_MESSAGE));
        }

        if (getIntentExtra(EXTRA_DIALOG_POSITIVE_BUTTON, String.class)) {
            button1.setVisibility(View.VISIBLE);
            button1.setText(getIntent().getStringExtra(EXTRA_DIALOG_POSITIVE_BUTTON));
            // When both flags are set, the update-notification flag wins over the reload flag.
            if (getIntentExtra(EXTRA_DIALOG_IS_UPDATE_NOTIFICATION, Boolean.class)) {
                button1.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        AppUtils.getInstance().goToMarket(act());
                        System.exit(0);
                    }
                });
            } else if (getIntentExtra(EXTRA_IS_FAIL_MESSAGE_ALLOW_RELOAD, Boolean.class)) {
                button1.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        setResult(RESULT_OK, getIntent());
                        finish();
                    }
                });
            } else {
                button1.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        dismiss();
                    }
                });
            }
        } else {
            button1.setVisibility(View.GONE);
        }

        if (getIntentExtra(EXTRA_DIALOG_NEGATIVE_BUTTON, String.class)) {
            button2.setVisibility(View.VISIBLE);
            button2.setText(getIntent().getStringExtra(EXTRA_DIALOG_NEGATIVE_BUTTON));
            button2.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    dismiss();
                }
            });
        } else {
            button2.setVisibility(View.GONE);
        }
    }

    @Override
    public void onBackPressed() {
        if (!getIntentExtra(BaseDialog.EXTRA_DIALOG_IS_CALL_HARD, Boolean.class)) {
            super.onBackPressed();
        }
    }

    /**
     * Call-hard without the update flag exits the process; every other combination only finishes
     * this activity. For example, a call-hard error dialog without the update flag closes the app
     * when either button dismisses it.
     */
    private void dismiss() {
        if (getIntentExtra(BaseDialog.EXTRA_DIALOG_IS_CALL_HARD, Boolean.class)
                && !getIntentExtra(BaseDialog.EXTRA_DIALOG_IS_UPDATE_NOTIFICATION, Boolean.class)) {
            System.exit(0);
        } else {
            finish();
        }
    }
}
