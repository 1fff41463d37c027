/*
 * Shows the order-confirmation screen for an order whose code arrives as an intent extra. It fills
 * in the patient name, the order code, a pickup-pharmacy line and a delivery-time note from the
 * other, optional extras. onCreate reads the extras and fills the views once. Each button and the
 * back action leave by finishing this screen. Track, points and back reopen MenuActivity with
 * CLEAR_TOP and NEW_TASK, so the menu becomes the destination rather than the screen that launched
 * this one. Without an order code nothing is bound and the screen routes straight back to the
 * menu.
 */
package com.dev.obat24.transaction.success;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.dev.obat24.R;
import com.dev.obat24.api.ApiSupportedActivity;
import com.dev.obat24.chat.ChatUtils;
import com.dev.obat24.home.MenuActivity;
import com.dev.obat24.tools.DebugUtils;
import com.dev.obat24.tools.LayoutUtils;
import com.dev.obat24.tools.StringStyleBuilder;
import com.dev.obat24.tools.TransactionUtils;

public class SuccessK24KlikPointActivity extends ApiSupportedActivity {
    /**
     * Intent keys callers must use; only EXTRA_ORDER_CODE is required, and the others only change
     * optional text.
     */
    public static final String
            EXTRA_ORDER_CODE = "EXTRA_ORDER_CODE",
            EXTRA_PATIENT_NAME = "EXTRA_PATIENT_NAME",
            EXTRA_SHIPPING_METHOD = "EXTRA_SHIPPING_METHOD",
            EXTRA_APOTEK_NAME = "EXTRA_APOTEK_NAME";
    /**
     * Kept as a field because the track button's listener reads it after onCreate has returned.
     */
    String orderCode;
    TextView successInfoText;

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.success_k24klikpoint_activity);

        // Everything below depends on the order code; the else branch sends the user to the menu
        // instead of showing an empty screen.
        if(getIntentExtra(EXTRA_ORDER_CODE, String.class))
        {
            orderCode = getIntent().getStringExtra(EXTRA_ORDER_CODE);

            DebugUtils.getInstance().v("onCreate: SuccessCodActivity: " + orderCode);

            successInfoText = (TextView) findViewById(R.id.success_info_text);

            TextView nameText = (TextView) findViewById(R.id.success_k24klikpoint_text_name);
            TextView orderCodeText = (TextView) findViewById(R.id.success_k24klikpoint_activity_order_code);
            TextView subText = (TextView) findViewById(R.id.success_k24klikpoint_text_sub);
            TextView noteText = (TextView) findViewById(R.id.success_transaction_note);

            findViewById(R.id.success_k24klikpoint_logo_toolbar).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    onBackPressed();
                }
            });

            if(getIntentExtra(EXTRA_SHIPPING_METHOD, String.class))
            {
                // Pickup case, matched case-insensitively. The pharmacy line replaces the sub text
                // only when the pharmacy name extra is also present; otherwise the layout's
                // default sub text stays.
                if(getIntent().getStringExtra(EXTRA_SHIPPING_METHOD).equalsIgnoreCase("AMBIL DI APOTEK") &&
                        getIntentExtra(EXTRA_APOTEK_NAME, String.class))
                {
                    subText.setText(getString(R.string.success_activity_text_name_2_alt,getIntent().getStringExtra(EXTRA_APOTEK_NAME)));
                }

                // The info text is shown whenever a shipping method extra exists. Its text is
                // replaced only for non-empty methods other than the exact, case-sensitive
                // "PAKET"; for "PAKET" the layout's own text stays.
                successInfoText.setVisibility(View.VISIBLE);

                final String shipmentMethod = getIntent().getStringExtra(EXTRA_SHIPPING_METHOD);
                if(shipmentMethod != null && !shipmentMethod.isEmpty()) {
                    if(!shipmentMethod.equals("PAKET"))
                    {
                        // The "[shipping]" placeholder in the resource string is swapped for the
                        // display form of the method returned by TransactionUtils.
                        successInfoText.setText(getString(R.string.success_info_miltiple_shipping).replace("[shipping]", TransactionUtils.getInstance().convertShippingTextStandardToDisplay(shipmentMethod)));
                    }
                }
            }

            // A missing patient name falls back to an empty string, so the name line still renders
            // from its resource with a blank name.
            String patientName = getIntentExtra(EXTRA_PATIENT_NAME, String.class) ? getIntent().getStringExtra(EXTRA_PATIENT_NAME) : "";

            LayoutUtils.getInstance().setText(nameText, getString(R.string.success_activity_text_name_1_alt,patientName));
            LayoutUtils.getInstance().setText(orderCodeText, orderCode);
            // The note starts hidden and is shown again below only when a non-empty shipping
            // method is found.
            LayoutUtils.getInstance().setVisibility(noteText, false);

            if(getIntentExtra(EXTRA_SHIPPING_METHOD, String.class))
            {
                final String shipmentMethod = getIntent().getStringExtra(EXTRA_SHIPPING_METHOD);

                if(shipmentMethod != null && !shipmentMethod.isEmpty()) {

                    // Maps the method to a delivery window: "UNDER ONE HOUR" gives "1 jam" and
                    // "LANGSUNG" gives "1x24 jam". Any other value, such as "PAKET" or "AMBIL DI
                    // APOTEK", gets the express/regular day ranges.
                    final String shippingText = shipmentMethod.equals("UNDER ONE HOUR") ? "1 jam" : shipmentMethod.equals("LANGSUNG") ? "1x24 jam" : "1-3 hari (ekspres) dan 3-10 hari (reguler)";

                    // StringStyleBuilder lets the phone number alone be bold inside otherwise
                    // regular text.
                    LayoutUtils.getInstance().setText(noteText, new StringStyleBuilder()
                            .addRegular("Pesanan akan diterima dalam ")
                            .addRegular(shippingText)
                            .addRegular(". Jika Anda membutuhkan penanganan cepat silakan panggil dokter ke rumah dengan call center Medi-Call\n")
                            .addBold("0800 1234 5678")
                            .get());

                    LayoutUtils.getInstance().setVisibility(noteText, true);
                }
            }

            findViewById(R.id.success_k24klikpoint_chat_button).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Chat is started from this activity's context before finishing, so the
                    // success screen is not left in the back stack.
                    ChatUtils.getInstance().initChat(act());
                    finish();
                }
            });

            findViewById(R.id.success_k24klikpoint_track_button).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent(act(), MenuActivity.class);
                    // These two extras ask MenuActivity to open the detail view for this order
                    // code.
                    intent.putExtra("INDICATOR_EXTRA_TO_TRANSACTION_DETAIL", true);
                    intent.putExtra("INDICATOR_EXTRA_TO_TRANSACTION_DETAIL_ORDER_CODE", orderCode);
                    intent.addFlags(
                            Intent.FLAG_ACTIVITY_CLEAR_TOP
                                    | Intent.FLAG_ACTIVITY_NEW_TASK
                    );
                    startActivity(intent);
                    finish();
                }
            });

            findViewById(R.id.success_k24klikpoint_coin_button).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent(act(), MenuActivity.class);
                    intent.addFlags(
                            Intent.FLAG_ACTIVITY_CLEAR_TOP
                                    | Intent.FLAG_ACTIVITY_NEW_TASK
                    );
                    // This flag asks MenuActivity to open the points section.
                    intent.putExtra("INDICATOR_EXTRA_TO_K24KLIKPOINT", true);
                    startActivity(intent);
                    finish();
                }
            });
        }
        else
        {
            onBackPressed();
        }
    }

    @Override

    public void onBackPressed() {
        // Back never returns to the checkout screens: it reopens MenuActivity on a cleared stack
        // and closes this screen.
        Intent intent = new Intent(act(), MenuActivity.class);
        intent.addFlags(
                Intent.FLAG_ACTIVITY_CLEAR_TOP
                        | Intent.FLAG_ACTIVITY_NEW_TASK
        );
        startActivity(intent);
        finish();
    }
}
