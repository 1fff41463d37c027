/*
 * Shows a summary of a pending biller purchase and places the order when the user taps checkout.
 * onCreate reads the customer number, the donation and inquiry flags, the chosen BillerItem and
 * the PaymentMethod from the launching Intent, then fills the views. A plain purchase also shows a
 * product note and an operator logo picked from the phone prefix; inquiry and donation screens
 * hide them. Checkout sends a billerCheckout request tagged with INDICATOR_BILLER_CHECKOUT, and a
 * successful response opens BillerSuccessOrderActivity with the returned order code and the item
 * price.
 */
package com.dev.obat24.biller;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.dev.obat24.R;
import com.dev.obat24.account.Account;
import com.dev.obat24.api.ApiSupportedActivity;
import com.dev.obat24.tools.AppUtils;
import com.dev.obat24.tools.TransactionUtils;
import com.dev.obat24.transaction.PaymentMethod;
import com.google.gson.JsonObject;

import java.util.Arrays;
import java.util.List;

import retrofit2.Call;
import retrofit2.Response;

public class BillerConfirmationActivity extends ApiSupportedActivity {
    /**
     * One request tag that ties together setProgressDialog, initApiCall, getCall and
     * doOnApiCallSuccess; the overrides only handle a request carrying this value.
     */
    private static final int INDICATOR_BILLER_CHECKOUT = 1;

    /**
     * Filled from the local database in onCreate; getCall reads its ID, and its mobile phone for
     * donations, so it must be non-null before checkout.
     */
    Account account;

    /**
     * Intent extra keys a caller must use; the biller item and payment method extras are
     * dereferenced without a null check, so both are required.
     */
    public static final String INDICATOR_EXTRA_CUSTOMER_NUMBER = "INDICATOR_EXTRA_CUSTOMER_NUMBER";
    public static final String INDICATOR_EXTRA_CONFIRMATION_IS_DONASI = "INDICATOR_EXTRA_CONFIRMATION_IS_DONASI";
    public static final String INDICATOR_EXTRA_IS_INQUIRY = "INDICATOR_EXTRA_BILLER_IS_INQUIRY";
    public static final String INDICATOR_EXTRA_BILLER_ITEM = "INDICATOR_EXTRA_BILLER_ITEM";
    public static final String INDICATOR_EXTRA_PAYMENT_METHOD = "INDICATOR_EXTRA_PAYMENT_METHOD";

    String customerNumber;
    boolean isDonasi;
    boolean isInquiry;
    BillerItem selectedBillerItem;
    PaymentMethod selectedPaymentMethod;

    ImageView providerImage;
    ImageView paymentImage;
    TextView customerNumberLabel, customerNumberText, nominalLabel, nominalText, noteText, paymentText, totalText;
    Button checkoutButton;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.biller_confirmation_activity);

        initToolbar((Toolbar)findViewById(R.id.biller_confirmation_act_toolbar), "Konfirmasi Pembelian");

        customerNumber = getIntent().getStringExtra(INDICATOR_EXTRA_CUSTOMER_NUMBER);
        isDonasi = getIntent().getBooleanExtra(INDICATOR_EXTRA_CONFIRMATION_IS_DONASI, false);
        isInquiry = getIntent().getBooleanExtra(INDICATOR_EXTRA_IS_INQUIRY, false);
        selectedBillerItem = getIntent().getParcelableExtra(INDICATOR_EXTRA_BILLER_ITEM);
        selectedPaymentMethod = getIntent().getParcelableExtra(INDICATOR_EXTRA_PAYMENT_METHOD);

        checkoutButton = (Button)findViewById(R.id.biller_confirmation_act_button);

        customerNumberLabel= (TextView)findViewById(R.id.biller_confirmation_act_customer_number_label);
        customerNumberText = (TextView)findViewById(R.id.biller_confirmation_act_customer_number_text);
        nominalLabel= (TextView)findViewById(R.id.biller_confirmation_act_nominal_label);
        nominalText = (TextView)findViewById(R.id.biller_confirmation_act_nominal_text);
        noteText = (TextView)findViewById(R.id.biller_confirmation_act_note_text);
        paymentText = (TextView)findViewById(R.id.biller_confirmation_act_payment_text);
        providerImage = (ImageView)findViewById(R.id.biller_confirmation_act_provider_image);
        paymentImage = (ImageView)findViewById(R.id.biller_confirmation_act_payment_image);
        totalText = (TextView)findViewById(R.id.biller_confirmation_act_total_text);

        account = getDbHelper().getLoggedinAccount();

        // Only a plain purchase (neither inquiry nor donation) shows the product note and the
        // operator logo. Inquiry hides both, and a donation also hides the customer number row and
        // relabels the nominal row.
        if (!isInquiry && !isDonasi) {
            noteText.setText(selectedBillerItem.getProductNote());
            providerImage.setImageResource(getProviderImage(customerNumber));
        } else {
            noteText.setVisibility(View.GONE);
            providerImage.setVisibility(View.GONE);
            if (isDonasi) {
                customerNumberLabel.setVisibility(View.GONE);
                customerNumberText.setVisibility(View.GONE);
                nominalLabel.setText(R.string.biller_text_tujuan_donasi);
            }
        }

        // Set in every mode, even when the donation branch has hidden this row.
        customerNumberText.setText(customerNumber);
        nominalText.setText(selectedBillerItem.getProductName());
        paymentText.setText(selectedPaymentMethod.getName());
        // The total shown is the item price alone; the same price is what getCall sends.
        totalText.setText(AppUtils.getInstance().currencyFormat(selectedBillerItem.getPrice()));

        TransactionUtils.getInstance().getPaymentImage(selectedPaymentMethod, act(), paymentImage);

        checkoutButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The progress dialog and the call share the checkout tag, so the response is
                // routed back to this screen's overrides.
                setProgressDialog(INDICATOR_BILLER_CHECKOUT, "Loading");
                initApiCall(INDICATOR_BILLER_CHECKOUT);
            }
        });
    }
    /**
     * Maps a phone number's first four digits to an operator logo drawable, and falls back to the
     * Simpati logo for any prefix not listed. The phone must be at least four characters long.
     */
    private int getProviderImage(String phone) {
        // Taken from the raw number first, and replaced below only when the number starts with
        // "+".
        String prefix = phone.substring(0,4);
        if (String.valueOf(phone.charAt(0)).equals("+")) {
            // Example: "+6281234567" becomes "081234567", so the prefix is "0812" and the branch
            // below picks the Simpati logo.
            phone = phone.replace("+62", "0");
            prefix = phone.substring(0, 4);
        }

        int result = 0;

        // Simpati 0811
        // Simpati 0812, 0813, 0821, 0822
        // AS 0852, 0853, 0823, 0851
        // IM3 0814
        // Mentari 0815, 0816, 0855, 0858
        // IM3 0856, 0857
        // XL 0817, 0818, 0819, 0859, 0877, 0878
        // Axis 0838, 0831, 0832, 0833
        // Tri 0895, 0896, 0897, 0898, 0899
        // Smartfren 0881, 0882, 0883, 0884, 0885, 0886, 0887, 0888, 0889

        List<String> arraySimpati = Arrays.asList("0811");
        List<String> arraySimpati2 = Arrays.asList("0812", "0813", "0821", "0822");
        List<String> arrayAS = Arrays.asList("0852", "0853", "0823", "0851");
        List<String> arrayIndosat = Arrays.asList("0814");
        List<String> arrayMentari = Arrays.asList("0815", "0816", "0855", "0858");
        List<String> arrayIndosat2 = Arrays.asList("0856", "0857");
        List<String> arrayXL = Arrays.asList("0817", "0818", "0819", "0859", "0877", "0878");
        List<String> arrayAxis = Arrays.asList("0838", "0831", "0832", "0833");
        List<String> arrayTri = Arrays.asList("0895", "0896", "0897", "0898", "0899");
        List<String> arraySmartfren = Arrays.asList("0881", "0882", "0883", "0884", "0885", "0886", "0887", "0888", "0889");

        // The lists do not overlap, so the order of these checks only matters for readability. Two
        // lists lead to each of the Simpati and IM3 logos.
        if (arraySimpati.contains(prefix)) {
            result = R.drawable.provider_logo_simpati;
        } else if (arraySimpati2.contains(prefix)) {
            result = R.drawable.provider_logo_simpati;
        } else if (arrayAS.contains(prefix)) {
            result = R.drawable.provider_logo_as;
        } else if (arrayIndosat.contains(prefix)) {
            result = R.drawable.provider_logo_im3;
        } else if (arrayMentari.contains(prefix)) {
            result = R.drawable.provider_logo_mentari;
        } else if (arrayIndosat2.contains(prefix)) {
            result = R.drawable.provider_logo_im3;
        } else if (arrayXL.contains(prefix)) {
            result = R.drawable.provider_logo_xl;
        } else if (arrayAxis.contains(prefix)) {
            result = R.drawable.provider_logo_axis;
        } else if (arrayTri.contains(prefix)) {
            result = R.drawable.provider_logo_tri;
        } else if (arraySmartfren.contains(prefix)) {
            result = R.drawable.provider_logo_smartfren;
        } else {
            result = R.drawable.provider_logo_simpati;
        }

        return result;
    }

    @Override
    protected Call<JsonObject> getCall(int indicator) {
        if (indicator == INDICATOR_BILLER_CHECKOUT) {
            // A donation has no customer number on screen, so it sends the logged-in account's
            // mobile phone in that slot. Both branches pass the item price for the last two
            // arguments.
            return isDonasi ?
                    getApiService().billerCheckout(account.getID(), selectedBillerItem.getProductCode(), String.valueOf(account.getMobilePhone()), selectedPaymentMethod.getMetode(), selectedBillerItem.getPrice(), selectedBillerItem.getPrice()) :
                    getApiService().billerCheckout(account.getID(), selectedBillerItem.getProductCode(), customerNumber, selectedPaymentMethod.getMetode(), selectedBillerItem.getPrice(), selectedBillerItem.getPrice());
        }
        return super.getCall(indicator);
    }

    @Override
    protected void doOnApiCallSuccess(int indicator, Response<JsonObject> response) {
        if (indicator == INDICATOR_BILLER_CHECKOUT) {
            // Expects a "data" object holding "order_code"; a body without them makes Gson throw
            // here.
            JsonObject data = response.body().get("data").getAsJsonObject();
            Intent i = new Intent(act(), BillerSuccessOrderActivity.class);
            i.putExtra("INDICATOR_EXTRA_ORDER_CODE", data.get("order_code").getAsString());
            i.putExtra("INDICATOR_EXTRA_TOTAL_PRICE", selectedBillerItem.getPrice());
            // CLEAR_TOP removes activities above an existing instance of the success screen in its
            // task, and NEW_TASK starts it as a new task if needed.
            i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
            act().startActivity(i);
        } else {
            super.doOnApiCallSuccess(indicator, response);
        }
    }
}
