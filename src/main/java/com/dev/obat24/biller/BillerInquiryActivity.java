/*
 * Shows the result of a bill inquiry and lets the user go on to payment. onCreate reads the
 * customer number, product code, product name, price and raw inquiry JSON from the launching
 * intent. It parses the JSON into name/value rows and adds one label view and one value view per
 * row to two parallel column layouts; the row named "total bayar" also fills the total line. The
 * product fields are wrapped in a BillerItem, which the button sends with the customer number to
 * BillerPaymentActivity.
 */
package com.dev.obat24.biller;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.dev.obat24.R;
import com.dev.obat24.api.ApiSupportedActivity;
import com.dev.obat24.tools.MessageHelper;
import com.dev.obat24.transaction.PaymentMethod;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

public class BillerInquiryActivity extends ApiSupportedActivity {

    /**
     * Extra keys a caller uses to pass the inquiry data in; the inquiry result travels as JSON
     * text and the sales price as an int.
     */
    public static final String INDICATOR_EXTRA_INQUIRY_RESULT ="INDICATOR_EXTRA_INQUIRY_RESULT";
    public static final String INDICATOR_EXTRA_PAYMENT_METHOD ="INDICATOR_EXTRA_PAYMENT_METHOD";
    public static final String INDICATOR_EXTRA_CUSTOMER_NUMBER ="INDICATOR_EXTRA_CUSTOMER_NUMBER";
    public static final String INDICATOR_EXTRA_PRODUCT_CODE ="INDICATOR_EXTRA_PRODUCT_CODE";
    public static final String INDICATOR_EXTRA_PRODUCT_NAME ="INDICATOR_EXTRA_PRODUCT_NAME";
    public static final String INDICATOR_EXTRA_SALES_PRICE ="INDICATOR_EXTRA_SALES_PRICE";


    PaymentMethod selectedPaymentMethod;
    JsonArray inquiryResult;
    /**
     * totalPrice ends up holding the value of the last "total bayar" row, and stays null if no
     * such row appears.
     */
    String inquiryResultRaw, customerNumber, totalPrice;
    Button inquiryButton;
    String productCode, productName;
    int salesPrice;

    LinearLayout labelLayout, valueLayout;
    TextView totalText;

    BillerItem selectedBillerItem;

    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.biller_inquiry_activity);

        initToolbar((Toolbar) findViewById(R.id.biller_inquiry_act_toolbar), "Detail Tagihan");

        customerNumber = getIntent().getStringExtra(INDICATOR_EXTRA_CUSTOMER_NUMBER);
        inquiryResultRaw = getIntent().getStringExtra(INDICATOR_EXTRA_INQUIRY_RESULT);

        productCode = getIntent().getStringExtra(INDICATOR_EXTRA_PRODUCT_CODE);
        productName = getIntent().getStringExtra(INDICATOR_EXTRA_PRODUCT_NAME);
        // A missing price extra reads as 0.
        salesPrice = getIntent().getIntExtra(INDICATOR_EXTRA_SALES_PRICE, 0);

        selectedPaymentMethod = getIntent().getParcelableExtra(INDICATOR_EXTRA_PAYMENT_METHOD);

        // The extra must be JSON array text, since the cast fails for an object or a scalar, and
        // each element must be an object with string "name" and "value" fields for the loop below.
        inquiryResult = (JsonArray) new JsonParser().parse(inquiryResultRaw);

        inquiryButton = (Button) findViewById(R.id.biller_inquiry_act_button);

        labelLayout = (LinearLayout) findViewById(R.id.biller_inquiry_act_label_layout);
        totalText = (TextView) findViewById(R.id.biller_inquiry_act_total_text);
        valueLayout = (LinearLayout) findViewById(R.id.biller_inquiry_act_value_layout);

        for(int i = 0; i < inquiryResult.size(); i++) {

            JsonObject object = inquiryResult.get(i).getAsJsonObject();

            TextView labelText = new TextView(this);
            labelText.setText(object.get("name").getAsString());
            labelText.setPadding(0, 10, 0, 0);
            // Label and value views are both fixed at exactly two lines, so row i of the label
            // column stays level with row i of the value column whether a text is short or long.
            labelText.setMinLines(2);
            labelText.setMaxLines(2);
            labelText.setEllipsize(TextUtils.TruncateAt.END);
            labelLayout.addView(labelText);

            TextView valueText = new TextView(this);
            valueText.setText(object.get("value").getAsString());
            valueText.setPadding(0, 10, 0, 0);
            valueText.setMinLines(2);
            valueText.setMaxLines(2);
            valueText.setEllipsize(TextUtils.TruncateAt.END);
            valueText.setTextColor(getResources().getColor(R.color.colorPrimaryBlackText));
            valueLayout.addView(valueText);

            // The match ignores case, so "Total Bayar" and "TOTAL BAYAR" both set the total; a
            // later match overwrites an earlier one.
            if(object.get("name").getAsString().toLowerCase().equals("total bayar")) {
                totalPrice = object.get("value").getAsString();
            }

        }

        totalText.setText(totalPrice);

        selectedBillerItem = new BillerItem(productCode, productName, salesPrice);

        inquiryButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                if(selectedBillerItem != null) {

                    Intent billerInquiryIntent = new Intent(act(), BillerPaymentActivity.class);
                    // These extras use literal key strings rather than the constants above, so
                    // renaming a key here means renaming it where it is read; the inquiry flag is
                    // always true when launched from this screen.
                    billerInquiryIntent.putExtra("INDICATOR_EXTRA_BILLER_ITEM", selectedBillerItem);
                    billerInquiryIntent.putExtra("INDICATOR_EXTRA_CUSTOMER_NUMBER", customerNumber);
                    billerInquiryIntent.putExtra("INDICATOR_EXTRA_BILLER_IS_INQUIRY", true);
                    act().startActivity(billerInquiryIntent);


                } else {
                    new MessageHelper(act())
                            .setMessage("Nomor BPJS yang anda inputkan tidak terdaftar")
                            .show();
                }

            }
        });

    }


}
