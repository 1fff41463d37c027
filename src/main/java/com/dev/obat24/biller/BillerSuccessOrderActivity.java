/*
 * Shows the order result of a biller purchase: a greeting, the order code and the total. From here
 * the user either opens the payment web page or returns to the main menu. Both exits start the
 * next activity with NEW_TASK and CLEAR_TOP and then finish this one.
 */
package com.dev.obat24.biller;

import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.dev.obat24.R;
import com.dev.obat24.account.Account;
import com.dev.obat24.api.ApiSupportedActivity;
import com.dev.obat24.home.MenuActivity;
import com.dev.obat24.tools.AppUtils;
import com.dev.obat24.tools.LinkUtil;

public class BillerSuccessOrderActivity extends ApiSupportedActivity {

    public static final String INDICATOR_EXTRA_ORDER_CODE = "INDICATOR_EXTRA_ORDER_CODE";
    public static final String INDICATOR_EXTRA_TOTAL_PRICE = "INDICATOR_EXTRA_TOTAL_PRICE";

    TextView accountText, orderCodeText, totalPriceText;
    RelativeLayout paymentButton;
    Account account;

    String orderCode;
    int totalPrice;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.biller_success_order_activity);
        account = getDbHelper().getLoggedinAccount();
        orderCode = getIntent().getStringExtra(INDICATOR_EXTRA_ORDER_CODE);
        // A missing total shows as zero.
        totalPrice = getIntent().getIntExtra(INDICATOR_EXTRA_TOTAL_PRICE, 0);

        accountText = (TextView)findViewById(R.id.biller_success_order_text_name);
        orderCodeText = (TextView) findViewById(R.id.biller_success_order_act_order_code_text);
        totalPriceText = (TextView) findViewById(R.id.biller_success_order_act_total_text);
        paymentButton = (RelativeLayout) findViewById(R.id.biller_success_order_act_payment_button);


        // Fills the [prefix], [name] and [last_name] placeholders of the string resource from the
        // logged-in account, which must exist at this point.
        accountText.setText(getString(R.string.success_activity_text_name_1)
                .replace("[prefix]", account.getPrefix())
                .replace("[name]", account.getNameOnly())
                .replace("[last_name]", account.getLastName()));

        orderCodeText.setText(orderCode);
        totalPriceText.setText(AppUtils.getInstance().currencyFormat(totalPrice));

        paymentButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The payment URL adds the order code and is_biller=true as query parameters to
                // the mobile base URL; the client URL, on the same base, goes to the web view
                // alongside it.
                String paymentUrl = LinkUtil.getInstance().getK24KlikMobileBaseUrl()+"linkAja/index?order_code="+orderCode+"&is_biller=true";
                String urlClient = LinkUtil.getInstance().getK24KlikMobileBaseUrl()+"Gateway/index";

                Intent intent = new Intent(act(), BillerWebViewActivity.class);
                intent.putExtra("EXTRA_ORDER_CODE", orderCode);
                intent.putExtra("EXTRA_URL", paymentUrl);
                intent.putExtra("EXTRA_URL_CLIENT", urlClient);
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(intent);
                finish();
            }
        });
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back is redirected to the main menu, and super.onKeyDown still runs afterwards on the
        // finishing activity.
        if (keyCode == KeyEvent.KEYCODE_BACK)
            customBackPressed();
        return super.onKeyDown(keyCode, event);
    }

    private void customBackPressed() {
        Intent intent = new Intent(act(), MenuActivity.class);
        // CLEAR_TOP removes any activities above an existing menu instance, so the menu becomes
        // the top screen.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(intent);
        finish();
    }
}
