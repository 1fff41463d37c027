/*
 * Shows the result screen after an order paid by bank transfer. onCreate requires an order code,
 * wires every button and starts the transaction-data request. When that succeeds,
 * doOnApiCallSuccess fills the name, order code and total and enables the copy buttons. Only then
 * does it chain the account-list request, whose rows feed SuccessBankTransferRecyclerAdapter
 * inside a panel the transfer button toggles. paymentMethod, read from the intent, is shared by
 * both handlers. For one transfer method it hides the confirm button, colours part of the total
 * and narrows the bank list. The loaded transaction is shared with the confirm and copy handlers.
 */
package com.dev.obat24.transaction.success;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.support.design.widget.Snackbar;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.dev.obat24.R;
import com.dev.obat24.api.ApiSupportedActivity;
import com.dev.obat24.chat.ChatUtils;
import com.dev.obat24.home.MenuActivity;
import com.dev.obat24.tools.AppUtils;
import com.dev.obat24.tools.DebugUtils;
import com.dev.obat24.tools.TransactionUtils;
import com.dev.obat24.transaction.ShippingMethod;
import com.dev.obat24.transaction.Transaction;
import com.dev.obat24.transaction.payment_confirmation.PaymentConfirmationActivity;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import retrofit2.Call;
import retrofit2.Response;

public class SuccessBankTransferActivity extends ApiSupportedActivity {

    /**
     * Same indicator value as in NoRekeningActivity. It is sent second, only after the transaction
     * data has arrived.
     */
    private static final int INDICATOR_CALL_GET_REKENING = 1;
    /**
     * Identifies the first request; its success handler starts the INDICATOR_CALL_GET_REKENING
     * request.
     */
    private static final int INDICATOR_CALL_GET_TRANSACTION_DATA = 61;

    /**
     * Required extra: without it, onCreate goes straight back to the menu and binds nothing.
     */
    public static final String EXTRA_ORDER_CODE = "EXTRA_ORDER_CODE";
    public static final String EXTRA_PAYMENT_METHOD = "EXTRA_PAYMENT_METHOD";
    /**
     * When present, picks the logo through TransactionUtils and shows the shipping info text; when
     * absent, the plain success check image is used.
     */
    public static final String EXTRA_SHIPPING_METHOD = "EXTRA_SHIPPING_METHOD";

    Transaction transaction;
    String orderCode;
    String paymentMethod;

    View defaultLayout;

    View mainLayout;

    TextView nameText;
    TextView orderCodeText;
    TextView totalText;

    View orderCodeCopy;
    View totalCopy;

    View bankContainer;
    RecyclerView bankRecycler;

    TextView successInfoText;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.success_bank_transfer_activity);

        // onBackPressed is overridden to open MenuActivity and finish, so a missing order code
        // leaves this screen without binding any view or starting any request.
        if(!getIntentExtra(EXTRA_ORDER_CODE, String.class)){
            onBackPressed();
        }else{
            this.orderCode = getIntent().getStringExtra(EXTRA_ORDER_CODE);
            DebugUtils.getInstance().v("onCreate: SuccessBankTransferActivity: " + orderCode);


            defaultLayout = findViewById(R.id.success_bank_transfer_activity_layout_default);
            mainLayout = findViewById(R.id.success_bank_transfer_activity_layout_main);

            nameText = findViewById(R.id.success_bank_transfer_text_name);
            orderCodeText = findViewById(R.id.success_bank_transfer_activity_order_code);
            orderCodeCopy = findViewById(R.id.success_bank_transfer_activity_order_code_copy);
            totalText = findViewById(R.id.success_bank_transfer_activity_total);
            totalCopy = findViewById(R.id.success_bank_transfer_activity_total_copy);

            bankContainer = findViewById(R.id.success_bank_transfer_bank_container);
            bankRecycler = findViewById(R.id.success_bank_transfer_bank_recycler);
            successInfoText = findViewById(R.id.success_info_text);

            ImageView logo = findViewById(R.id.success_bank_transfer_activity_main_logo);

            // orderCode is assigned above this line because getCall reads it when building the
            // transaction request.
            initApiCall(INDICATOR_CALL_GET_TRANSACTION_DATA);

            findViewById(R.id.success_bank_transfer_logo_toolbar).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    onBackPressed();
                }
            });


            if(getIntentExtra(EXTRA_PAYMENT_METHOD, String.class)){
                this.paymentMethod = getIntent().getStringExtra(EXTRA_PAYMENT_METHOD);
            }

            if(getIntentExtra(EXTRA_SHIPPING_METHOD, String.class)){
                // A ShippingMethod is built only to carry the method string into getShippingImage,
                // which draws into logo.
                ShippingMethod shippingMethod = new ShippingMethod();
                shippingMethod.setMetode(getIntent().getStringExtra(EXTRA_SHIPPING_METHOD));
                TransactionUtils.getInstance().getShippingImage(shippingMethod, act(), logo);

                successInfoText.setVisibility(View.VISIBLE);

                String shippingMethodString = getIntent().getStringExtra(EXTRA_SHIPPING_METHOD);
                // The custom text replaces the [shipping] placeholder and is set only for a
                // non-empty method other than "PAKET". In those other cases the info text is shown
                // with its layout text.
                if(shippingMethodString != null && !shippingMethodString.isEmpty() && !shippingMethodString.equals("PAKET"))
                    successInfoText.setText(getString(R.string.success_info_miltiple_shipping).replace("[shipping]", TransactionUtils.getInstance().convertShippingTextStandardToDisplay(shippingMethodString)));
            }else{
                logo.setImageResource(R.drawable.success_check);
            }



            findViewById(R.id.success_bank_transfer_chat_button).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    ChatUtils.getInstance().initChat(act());
                    finish();
                }
            });

            findViewById(R.id.success_bank_transfer_transfer_button).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Toggles the bank-account panel, whose list is filled later by the
                    // account-list response.
                    if(bankContainer.getVisibility() == View.GONE){
                        bankContainer.setVisibility(View.VISIBLE);
                    }else{
                        bankContainer.setVisibility(View.GONE);
                    }
                }
            });

            View confirmButton = findViewById(R.id.success_bank_transfer_confirm_button);

            // For this one transfer method no confirmation screen is offered: the confirm button
            // is hidden and a total note and a method-specific note are shown. Every other method
            // gets a click handler instead.
            if(this.paymentMethod != null && this.paymentMethod.equals("TRANSFER BCA")){
                confirmButton.setVisibility(View.GONE);
                findViewById(R.id.success_bank_transfer_activity_total_note).setVisibility(View.VISIBLE);
                ((TextView)findViewById(R.id.success_bank_transfer_note)).setText(R.string.success_bank_transfer_bca_note);
            }else{
                confirmButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Reads id and order code from the transaction loaded by the
                        // transaction-data request.
                        Intent toPaymentConfirmation = new Intent(act(), PaymentConfirmationActivity.class);
                        toPaymentConfirmation.putExtra("INDICATOR_EXTRA_ID", transaction.getId());
                        toPaymentConfirmation.putExtra("INDICATOR_EXTRA_ORDER_CODE", transaction.getOrderCode());
                        startActivity(toPaymentConfirmation);
                    }
                });
            }


            findViewById(R.id.success_bank_transfer_history_button).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent toTransaction = new Intent(act(), MenuActivity.class);
                    // CLEAR_TOP with NEW_TASK brings MenuActivity back as the top of the task; the
                    // boolean extra asks it to show the history.
                    toTransaction.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
                    toTransaction.putExtra("INDICATOR_EXTRA_SHOW_HISTORY", true);
                    startActivity(toTransaction);
                    finish();
                }
            });

            findViewById(R.id.success_bank_transfer_track_button).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent toTransaction = new Intent(act(), MenuActivity.class);
                    // Same flags as the history button, but the extras ask MenuActivity to open
                    // this order's detail using orderCode.
                    toTransaction.putExtra("INDICATOR_EXTRA_TO_TRANSACTION_DETAIL", true);
                    toTransaction.putExtra("INDICATOR_EXTRA_TO_TRANSACTION_DETAIL_ORDER_CODE", orderCode);
                    toTransaction.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
                    startActivity(toTransaction);
                    finish();
                }
            });
            findViewById(R.id.success_bank_transfer_email_button).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // ACTION_SENDTO with a bare mailto: URI limits the chooser to email apps. The
                    // subject carries the order code.
                    Intent emailIntent = new Intent(Intent.ACTION_SENDTO);
                    emailIntent.setData(Uri.parse("mailto:"));
                    emailIntent.putExtra(Intent.EXTRA_EMAIL, new String[]{"customercare@shop.example"});
                    emailIntent.putExtra(Intent.EXTRA_SUBJECT, "PERTANYAAN TRANSAKSI ORDER CODE " + orderCode);
                    // Starts nothing when no app can handle the intent, which avoids an
                    // ActivityNotFoundException.
                    if (emailIntent.resolveActivity(getPackageManager()) != null) {
                        startActivity(emailIntent);
                    }
                }
            });
        }
    }

    @Override
    protected Call<JsonObject> getCall(int indicator) {
        if(indicator == INDICATOR_CALL_GET_TRANSACTION_DATA){
            // Fetches the order by the code from the intent; the second argument is passed as
            // null.
            return getApiService().getTransaction(this.orderCode, null);
        }else if(indicator == INDICATOR_CALL_GET_REKENING){
            return getApiService().getRekening();
        }else{
            return super.getCall(indicator);
        }
    }

    @Override
    protected void doOnApiCallSuccess(int indicator, Response<JsonObject> response) {
        if(indicator == INDICATOR_CALL_GET_TRANSACTION_DATA){
            // Parses the whole response body into Transaction with the app's shared Gson
            // formatter.
            transaction = AppUtils.getInstance().gsonFormatter().fromJson(response.body(), Transaction.class);
            // Fills the [prefix], [name] and [last_name] placeholders. String.replace throws on
            // null, so each of these getters must return non-null.
            String nameText1 = getString(R.string.success_activity_text_name_1)
                    .replace("[prefix]", transaction.getPrefix())
                    .replace("[name]", transaction.getName())
                    .replace("[last_name]", transaction.getLastName());

            nameText.setText(nameText1);

            orderCodeText.setText(transaction.getOrderCode());


            totalText.setText(transaction.getTotalString());

            // This replaces the plain total set just above with three coloured pieces. It needs at
            // least four characters, or substring throws. For "1500123": "150" and "23" take
            // colorPrimary, and "01" takes the fixed colour.
            if(this.paymentMethod != null && this.paymentMethod.equals("TRANSFER BCA")){
                // Highlight the two digits before the last two of the total
                String totalString = transaction.getTotalString();
                String substring1 = totalString.substring(0, totalString.length() - 4);
                String substring2 = totalString.substring(totalString.length() - 4, totalString.length() - 2);
                String substring3 = totalString.substring(totalString.length() - 2);
                Spannable spannable1 = new SpannableString(substring1);
                spannable1.setSpan(new ForegroundColorSpan(getResources().getColor(R.color.colorPrimary)), 0, spannable1.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                totalText.setText(spannable1);
                Spannable spannable2 = new SpannableString(substring2);
                spannable2.setSpan(new ForegroundColorSpan(Color.parseColor("#D92730")), 0, spannable2.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                totalText.append(spannable2);
                Spannable spannable3 = new SpannableString(substring3);
                spannable3.setSpan(new ForegroundColorSpan(getResources().getColor(R.color.colorPrimary)), 0, spannable3.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                totalText.append(spannable3);
            }

            orderCodeCopy.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    ClipboardManager clipboard = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
                    // Copies the order code from the loaded transaction, not the text view, and
                    // confirms with a Snackbar anchored on mainLayout.
                    ClipData clip = ClipData.newPlainText("SHOP ORDER CODE", transaction.getOrderCode());
                    clipboard.setPrimaryClip(clip);
                    Snackbar.make(mainLayout, getString(R.string.order_code_copied), Snackbar.LENGTH_SHORT).show();
                }
            });

            totalCopy.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    ClipboardManager clipboard = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
                    // "%.0f" rounds to a whole number with no grouping separators, so a total of
                    // 150123.0 is copied as "150123". Digits follow the app's locale.
                    ClipData clip = ClipData.newPlainText("SHOP TOTAL", String.format(AppUtils.getInstance().getLocale(), "%.0f", transaction.getTotal()));
                    clipboard.setPrimaryClip(clip);
                    Snackbar.make(mainLayout, getString(R.string.jumlah_copied), Snackbar.LENGTH_SHORT).show();
                }
            });

            // Only now is the real content shown instead of the placeholder layout.
            defaultLayout.setVisibility(View.GONE);
            mainLayout.setVisibility(View.VISIBLE);

            // Registers "data" as the required field for indicator 1 before that request is made.
            // The account-list request is therefore sent only after the transaction data is in
            // place.
            setCallRequiredField(1, "data");
            initApiCall(INDICATOR_CALL_GET_REKENING);
        }else if(indicator == INDICATOR_CALL_GET_REKENING){
            // Same parsing as in NoRekeningActivity. Each member of "data" must be an object
            // holding kantor_cabang, atas_nama and the chosen account-number field; image is
            // optional.
            JsonObject data = response.body().get("data").getAsJsonObject();
            List<String[]> banks = new ArrayList<>();
            for(Map.Entry<String, JsonElement> single: data.entrySet()){
                String image = "";
                if(single.getValue().getAsJsonObject().has("image")){
                    image = single.getValue().getAsJsonObject().get("image").getAsString();
                }
                // For this one transfer method, only the entry whose key matches is kept and its
                // no_rekening_otomatis number is shown. Other methods list every bank with
                // no_rekening.
                if(this.paymentMethod != null && this.paymentMethod.equals("TRANSFER BCA")){
                    if(single.getKey().equals("BCA")){
                        String[] rekeningText = {single.getKey(), single.getValue().getAsJsonObject().get("no_rekening_otomatis").getAsString(), single.getValue().getAsJsonObject().get("kantor_cabang").getAsString(), single.getValue().getAsJsonObject().get("atas_nama").getAsString(), image};
                        banks.add(rekeningText);
                    }
                }else{
                    String[] rekeningText = {single.getKey(), single.getValue().getAsJsonObject().get("no_rekening").getAsString(), single.getValue().getAsJsonObject().get("kantor_cabang").getAsString(), single.getValue().getAsJsonObject().get("atas_nama").getAsString(), image};
                    banks.add(rekeningText);
                }
            }
            // The list is placed inside bankContainer, which stays hidden or shown as the transfer
            // button last set it.
            bankRecycler.setLayoutManager(new LinearLayoutManager(act()));
            bankRecycler.setHasFixedSize(true);
            bankRecycler.setAdapter(new SuccessBankTransferRecyclerAdapter(act(), banks));

        }else{
            super.doOnApiCallSuccess(indicator, response);
        }
    }

    @Override
    public void onBackPressed() {
        // Every back press, including the early exit from onCreate, replaces this screen with
        // MenuActivity instead of returning to the checkout steps.
        Intent toMenu = new Intent(act(), MenuActivity.class);
        toMenu.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(toMenu);
        finish();
    }
}
