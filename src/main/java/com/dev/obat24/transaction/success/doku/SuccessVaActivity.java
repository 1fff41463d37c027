/*
 * Shows the confirmation screen for a virtual-account payment, built from intent extras: order
 * code, shipping and payment method, VA code, total and a deadline string. onCreate checks six
 * required extras and finishes at once if any check fails. Otherwise it fills the views and parses
 * the deadline into a CountDownTimer that rewrites the hour, minute and second fields every
 * second. It also wires the copy, chat, detail, payment-steps and close buttons. The timer is kept
 * in a field so onDestroy can cancel it. finish is overridden so the close buttons first open
 * MenuActivity when the back-to-home flag is set.
 */
package com.dev.obat24.transaction.success.doku;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.support.design.widget.Snackbar;
import android.view.View;
import android.widget.TextView;

import com.dev.obat24.R;
import com.dev.obat24.api.ApiSupportedActivity;
import com.dev.obat24.chat.ChatUtils;
import com.dev.obat24.home.MenuActivity;
import com.dev.obat24.tools.AppUtils;
import com.dev.obat24.tools.LayoutUtils;
import com.dev.obat24.tools.TransactionUtils;
import com.dev.obat24.transaction.detail.TransactionDetailActivity;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.concurrent.TimeUnit;

public class SuccessVaActivity
        extends ApiSupportedActivity {

    /**
     * Public keys that callers use to fill the intent; onCreate treats all but the last two as
     * required.
     */
    public static final String INDICATOR_EXTRA_ORDER_CODE = "INDICATOR_EXTRA_ORDER_CODE";
    public static final String INDICATOR_EXTRA_SHIPPING_METHOD = "INDICATOR_EXTRA_SHIPPING_METHOD";
    public static final String INDICATOR_EXTRA_PAYMENT_METHOD = "INDICATOR_EXTRA_PAYMENT_METHOD";
    public static final String INDICATOR_EXTRA_VA_CODE = "INDICATOR_EXTRA_VA_CODE";
    public static final String INDICATOR_EXTRA_TOTAL = "INDICATOR_EXTRA_TOTAL";
    public static final String INDICATOR_EXTRA_DATE = "INDICATOR_EXTRA_DATE";
    public static final String INDICATOR_EXTRA_FROM_DETAIL_TRANSACTION = "INDICATOR_EXTRA_FROM_DETAIL_TRANSACTION";
    public static final String INDICATOR_EXTRA_BACK_TO_HOME = "INDICATOR_EXTRA_BACK_TO_HOME";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.success_va);
        // Set before the extras are checked, so the early finish also reports RESULT_OK to a
        // caller that started this screen for a result.
        setResult(RESULT_OK);

        if (getIntentExtra(INDICATOR_EXTRA_ORDER_CODE, String.class)
                && getIntentExtra(INDICATOR_EXTRA_SHIPPING_METHOD, String.class)
                && getIntentExtra(INDICATOR_EXTRA_PAYMENT_METHOD, String.class)
                && getIntentExtra(INDICATOR_EXTRA_VA_CODE, String.class)
                && getIntentExtra(INDICATOR_EXTRA_TOTAL, Double.class)
                && getIntentExtra(INDICATOR_EXTRA_DATE, String.class)) {

            // Read before any listener is attached, so every later call to the overridden finish
            // sees the final value.
            backToHome = getIntentExtra(INDICATOR_EXTRA_BACK_TO_HOME, Boolean.class);
            final String orderCode = getIntent().getStringExtra(INDICATOR_EXTRA_ORDER_CODE);
            final String shippingMethod = getIntent().getStringExtra(INDICATOR_EXTRA_SHIPPING_METHOD);
            final String paymentMethod = getIntent().getStringExtra(INDICATOR_EXTRA_PAYMENT_METHOD);
            final String vaCode = getIntent().getStringExtra(INDICATOR_EXTRA_VA_CODE);
            // A missing total reads as 0 and is then passed through currencyFormat like any other
            // amount.
            final String totalString =
                    AppUtils.getInstance()
                            .currencyFormat(getIntent().getDoubleExtra(INDICATOR_EXTRA_TOTAL, 0));
            // Holds the raw "yyyy-MM-dd HH:mm" text until parsing succeeds, when it is replaced by
            // the human-readable form; if parsing fails, the raw text is what gets shown.
            dateString = getIntent().getStringExtra(INDICATOR_EXTRA_DATE);

            containerView = findViewById(R.id.success_va_parent);
            textViewHour = (TextView) findViewById(R.id.success_va_text_hour);
            textViewMinutes = (TextView) findViewById(R.id.success_va_text_minute);
            textViewSecond = (TextView) findViewById(R.id.success_va_text_second);
            successInfoText = (TextView) findViewById(R.id.success_info_text);

            // Show notification
            if (!shippingMethod.equals("PAKET")) {
                // For any shipping method other than "PAKET", the "[shipping]" placeholder in the
                // string resource is replaced with the display form of the method; for "PAKET" the
                // layout's own text stays.
                successInfoText.setText(
                        getString(R.string.success_info_miltiple_shipping)
                                .replace(
                                        "[shipping]",
                                        TransactionUtils.getInstance()
                                                .convertShippingTextStandardToDisplay(shippingMethod)));
            }

            // Show countdown
            try {
                long nowInMilis = System.currentTimeMillis();
                SimpleDateFormat simpleDateFormat =
                        new SimpleDateFormat("yyyy-MM-dd HH:mm", AppUtils.getInstance().getLocale());
                Date date = simpleDateFormat.parse(dateString);
                // Remaining time is the deadline minus now, e.g. a deadline 2 h 1 min 5 s ahead
                // gives 7,265,000 ms.
                long endInMilis = date.getTime() - nowInMilis;
                // Ticks every 1000 ms, so the displayed seconds change once per second.
                countDownTimer = new CountDownTimer(endInMilis, 1000) {
                    public void onTick(long millisUntilFinished) {
                        // For 7,265,000 ms the three fields show "02", "01" and "05": hours 2,
                        // minutes 121 % 60 = 1, seconds 7265 % 60 = 5. Hours are not wrapped, so
                        // 30 hours shows "30".
                        textViewHour.setText(
                                String.format(
                                        AppUtils.getInstance().getLocale(),
                                        "%02d",
                                        TimeUnit.MILLISECONDS.toHours(millisUntilFinished)));

                        textViewMinutes.setText(
                                String.format(
                                        AppUtils.getInstance().getLocale(),
                                        "%02d",
                                        TimeUnit.MILLISECONDS.toMinutes(millisUntilFinished) % 60));

                        textViewSecond.setText(
                                String.format(
                                        AppUtils.getInstance().getLocale(),
                                        "%02d",
                                        TimeUnit.MILLISECONDS.toSeconds(millisUntilFinished) % 60));
                    }

                    // Nothing happens at zero, so the fields keep whatever the last tick wrote.
                    public void onFinish() {
                    }
                }.start();
                // Runs only after a successful parse, so the end-date label gets the formatted
                // date rather than the raw extra.
                dateString = AppUtils.getInstance().displayHumanDateFormat(date);
            } catch (ParseException e) {
                e.printStackTrace();

                // The countdown block is hidden and countDownTimer stays null, which onDestroy
                // allows for.
                LayoutUtils.getInstance().setVisibility((View) findViewById(R.id.success_va_layout_countdown), false);
            }


            // Show another 6 transactions data
            LayoutUtils.getInstance()
                    .setText(
                            findViewById(R.id.success_va_text_header),
                            getString(
                                    R.string.va_header,
                                    paymentMethod.equals("VA MANDIRI") ? "Mandiri" : "BCA"));
            // As with the header above, "VA MANDIRI" selects "Mandiri" and every other payment
            // method falls back to "BCA".
            LayoutUtils.getInstance()
                    .setText(
                            findViewById(R.id.success_va_text_hint),
                            getString(
                                    R.string.va_hint_va_code,
                                    paymentMethod.equals("VA MANDIRI") ? "Mandiri" : "BCA"));
            // Shows either the human-readable deadline or, after a parse failure, the raw extra.
            LayoutUtils.getInstance().setText(findViewById(R.id.success_va_text_date_end), dateString);
            LayoutUtils.getInstance().setText(findViewById(R.id.success_va_text_va_code), vaCode);
            LayoutUtils.getInstance().setText(findViewById(R.id.success_va_text_order_code), orderCode);
            LayoutUtils.getInstance().setText(findViewById(R.id.success_va_text_total), totalString);

            // Copy data
            findViewById(R.id.success_va_copy_va_code)
                    .setOnClickListener(
                            new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    // Copies the VA code as plain text under a fixed clip label,
                                    // then confirms with a short Snackbar on the root container.
                                    ClipboardManager clipboardManager =
                                            (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
                                    ClipData clipData =
                                            ClipData.newPlainText(
                                                    "MEDSHOP REKENING VIRTUAL ACCOUNT",
                                                    vaCode);
                                    clipboardManager.setPrimaryClip(clipData);
                                    Snackbar.make(
                                            containerView, getString(R.string.va_message_va_code_copied), Snackbar.LENGTH_SHORT)
                                            .show();
                                }
                            });
            findViewById(R.id.success_va_copy_order_code)
                    .setOnClickListener(
                            new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    // Same as the VA copy, but with the order code and its own
                                    // label and message.
                                    ClipboardManager clipboardManager =
                                            (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
                                    ClipData clipData =
                                            ClipData.newPlainText(
                                                    "MEDSHOP ORDER CODE",
                                                    orderCode);
                                    clipboardManager.setPrimaryClip(clipData);
                                    Snackbar.make(
                                            containerView, getString(R.string.va_message_order_code_copied), Snackbar.LENGTH_SHORT)
                                            .show();
                                }
                            });

            // Go to detail transaction
            final View buttonDetailTransaction = findViewById(R.id.success_va_transaction_detail_button);
            // When the from-detail check passes, the button is hidden and gets no listener.
            // Otherwise it opens TransactionDetailActivity for this order.
            if (getIntentExtra(INDICATOR_EXTRA_FROM_DETAIL_TRANSACTION, Boolean.class)) {

                // Hide button
                LayoutUtils.getInstance().setVisibility(buttonDetailTransaction, false);
            } else {
                // Show button
                LayoutUtils.getInstance().setVisibility(buttonDetailTransaction, true);
                buttonDetailTransaction.setOnClickListener(
                        new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                // Keys are passed as literals, so they must match the ones
                                // TransactionDetailActivity reads.
                                Intent intent = new Intent(act(), TransactionDetailActivity.class);
                                intent.putExtra(
                                        "INDICATOR_EXTRA_TRANSACTION_CODE", orderCode);
                                intent.putExtra("INDICATOR_EXTRA_HIDE_BUTTONS", true);
                                startActivity(intent);
                            }
                        });
            }

            // Go to chat
            findViewById(R.id.success_va_transaction_chat_button)
                    .setOnClickListener(
                            new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    // Both chat buttons on this screen do the same thing: they
                                    // start chat through ChatUtils.
                                    ChatUtils.getInstance().initChat(act());
                                }
                            });

            // Go to langkah pembayaran
            findViewById(R.id.success_va_transaction_langkah_button)
                    .setOnClickListener(
                            new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    // The dialog picks its step list from this payment method
                                    // string.
                                    Intent intent = new Intent(act(), SuccessVaLangkahPembayaranDialog.class);
                                    intent.putExtra(
                                            SuccessVaLangkahPembayaranDialog.EXTRA_PAYMENT_METHOD, paymentMethod);
                                    startActivity(intent);
                                }
                            });

            findViewById(R.id.success_va_chat_button)
                    .setOnClickListener(
                            new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    ChatUtils.getInstance().initChat(act());
                                }
                            });
            findViewById(R.id.success_va_result_button)
                    .setOnClickListener(
                            new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    // Goes through the overridden finish, so the back-to-home flag
                                    // applies here.
                                    finish();
                                }
                            });

            findViewById(R.id.success_va_logo_toolbar)
                    .setOnClickListener(
                            new View.OnClickListener() {
                                @Override
                                public void onClick(View view) {
                                    // The toolbar logo closes the screen the same way as the
                                    // result button.
                                    finish();
                                }
                            });
        } else {
            // backToHome still holds its initial false here, so a rejected intent just closes
            // without opening the menu.
            finish();
        }
    }

    View containerView;

    /**
     * Written by the timer's onTick on every second.
     */
    TextView textViewHour, textViewMinutes, textViewSecond;
    TextView successInfoText;
    String dateString;
    /**
     * Null when the deadline failed to parse or the extras were rejected.
     */
    CountDownTimer countDownTimer;

    /**
     * Defaults to false until onCreate reads the extra.
     */
    Boolean backToHome = false;

    @Override
    protected void onDestroy() {
        if (countDownTimer != null) {
            // Stops ticks that would otherwise keep updating views after this screen is gone.
            countDownTimer.cancel();
        }
        super.onDestroy();
    }

    @Override
    public void finish() {
        if (backToHome) {
            Intent intent = new Intent(SuccessVaActivity.this, MenuActivity.class);
            // With CLEAR_TOP, an existing MenuActivity in the task has the activities above it
            // removed instead of a second copy being stacked on top.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(intent);
        }
        // Always runs, so this screen closes whether or not the menu was launched.
        super.finish();
    }
}
