/*
 * Confirms a finished prescription upload. It shows the submission time passed by ResepActivity
 * and has a button that opens the transaction detail for the returned prescription id. Back press
 * goes to the main menu rather than back to the upload screen.
 */
package com.dev.obat24.resep;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.TextView;

import com.dev.obat24.R;
import com.dev.obat24.base.BaseActivity;
import com.dev.obat24.home.MenuActivity;
import com.dev.obat24.tools.DebugUtils;
import com.dev.obat24.transaction.detail.TransactionDetailResepActivity;

public class ResepResultActivity extends BaseActivity {
    public static final String INDICATOR_EXTRA_RESEP_ID = "INDICATOR_EXTRA_RESEP_ID";
    public static final String INDICATOR_EXTRA_RESEP_TIME = "INDICATOR_EXTRA_RESEP_TIME";

    String resepId, time;
    TextView timeText;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.resep_result_activity);

        DebugUtils.getInstance().v("onCreate: ResepResultActivity");

        initToolbar((Toolbar) findViewById(R.id.resep_result_activity_toolbar), getString(R.string.resep_title));

        resepId = getIntent().getStringExtra(INDICATOR_EXTRA_RESEP_ID);
        time = getIntent().getStringExtra(INDICATOR_EXTRA_RESEP_TIME);
        timeText = (TextView) findViewById(R.id.resep_result_activity_time_text);

        // time is null when the server response had no time field; the text view then keeps its
        // layout text.
        if (time != null) {
            // The string resource holds a literal [time] placeholder, so a time of 10:30 replaces
            // [time] with 10:30.
            timeText.setText(getString(R.string.resep_time).replace("[time]", time));
        }

        findViewById(R.id.resep_result_activity_button_chat).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(act(), TransactionDetailResepActivity.class);
                // The prescription id serves as the transaction code and is null when the response
                // carried no id.
                intent.putExtra("INDICATOR_EXTRA_TRANSACTION_CODE", resepId);
                act().startActivity(intent);
            }
        });
    }

    @Override
    public void onBackPressed() {
        Intent intent = new Intent(act(), MenuActivity.class);
        // If MenuActivity is already in the task, CLEAR_TOP closes the activities above it,
        // including the upload screen.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(intent);
        finish();
    }
}
