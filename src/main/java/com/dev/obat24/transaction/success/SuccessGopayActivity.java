/*
 * Shows an order's payment screen that pays through the Midtrans UI kit with the GO_PAY method.
 * onCreate requires an order code and a positive total from the intent, shows the amount and wires
 * the buttons. The pay button calls hitMidtrans, which builds the SDK, stores the logged-in user's
 * details for it and starts the payment flow for one item carrying the whole amount. Whether the
 * screen was opened from the transaction detail decides which buttons show and how back and the
 * detail button behave.
 */
package com.dev.obat24.transaction.success;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.dev.obat24.R;
import com.dev.obat24.account.Account;
import com.dev.obat24.api.ApiSupportedActivity;
import com.dev.obat24.chat.ChatUtils;
import com.dev.obat24.home.MenuActivity;
import com.dev.obat24.tools.AppUtils;
import com.dev.obat24.tools.LayoutUtils;
import com.dev.obat24.tools.LinkUtil;
import com.dev.obat24.tools.MessageHelper;
import com.dev.obat24.transaction.detail.TransactionDetailActivity;
import com.midtrans.sdk.corekit.callback.TransactionFinishedCallback;
import com.midtrans.sdk.corekit.core.LocalDataHandler;
import com.midtrans.sdk.corekit.core.MidtransSDK;
import com.midtrans.sdk.corekit.core.PaymentMethod;
import com.midtrans.sdk.corekit.core.TransactionRequest;
import com.midtrans.sdk.corekit.core.UIKitCustomSetting;
import com.midtrans.sdk.corekit.core.themes.CustomColorTheme;
import com.midtrans.sdk.corekit.models.ItemDetails;
import com.midtrans.sdk.corekit.models.UserAddress;
import com.midtrans.sdk.corekit.models.UserDetail;
import com.midtrans.sdk.corekit.models.snap.TransactionResult;
import com.midtrans.sdk.uikit.SdkUIFlowBuilder;

import java.util.ArrayList;

public class SuccessGopayActivity extends ApiSupportedActivity {

    public static final String EXTRA_ORDER_CODE = "EXTRA_ORDER_CODE";
    public static final String EXTRA_TOTAL_PRICE = "EXTRA_TOTAL_PRICE";
    public static final String EXTRA_FROM_DETAIL_TRANSACTION = "EXTRA_FROM_DETAIL_TRANSACTION";
    public static final String EXTRA_ALLOW_REPAY = "EXTRA_ALLOW_REPAY";

    String orderCode = null;
    /**
     * -1.0 stands for no total, so a missing extra fails the positive-total check in onCreate.
     */
    Double totalPrice = -1.0;

    TextView textViewNote;
    TextView textViewPanduan;
    Button buttonCobaLagi;
    Button buttonToHome;
    Button buttonPay;
    Button buttonToTransactionDetail;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.success_gopay_activity);

        if (getIntentExtra(EXTRA_ORDER_CODE, String.class)) {
            orderCode = getIntent().getStringExtra(EXTRA_ORDER_CODE);
        }

        if (getIntentExtra(EXTRA_TOTAL_PRICE, Double.class)) {
            totalPrice = getIntent().getDoubleExtra(EXTRA_TOTAL_PRICE, -1.0);
        }

        // A missing order code and a total of 0 or less both send the user away; e.g. the -1.0
        // default from a missing extra is rejected.
        if (orderCode == null || orderCode.isEmpty() || totalPrice <= 0) {
            onBackPressed();
        } else {

            // Registers the main and failure layouts in the inherited layouts map under the keys
            // MAIN and FAIL.
            layouts.put("MAIN", findViewById(R.id.layoutMain));
            layouts.put("FAIL", findViewById(R.id.layoutFail));
            textViewNote = (TextView) findViewById(R.id.textViewNote);
            buttonCobaLagi = (Button) findViewById(R.id.buttonCobaLagi);
            textViewPanduan = (TextView) findViewById(R.id.textview_panduan);
            buttonToHome = (Button) findViewById(R.id.buttonToHome);
            buttonPay = (Button) findViewById(R.id.buttonPay);
            buttonToTransactionDetail = (Button) findViewById(R.id.buttonToTransactionDetail);

            // From the detail screen the home button is hidden, the pay button shows only when
            // EXTRA_ALLOW_REPAY is present, and the detail button is relabelled to go back.
            if (getIntentExtra(EXTRA_FROM_DETAIL_TRANSACTION, Boolean.class)) {
                LayoutUtils.getInstance().setVisibility(buttonToHome, false);
                LayoutUtils.getInstance().setVisibility(buttonPay, getIntentExtra(EXTRA_ALLOW_REPAY, Boolean.class));
                LayoutUtils.getInstance().setText(buttonPay, "ULANGI PEMBAYARAN");
                LayoutUtils.getInstance().setText(buttonToTransactionDetail, "KEMBALI");
            }

            LayoutUtils.getInstance().setText(findViewById(R.id.textViewOrderCode), orderCode);
            if (totalPrice == null || !(totalPrice >= 0)) {
                LayoutUtils.getInstance().setVisibility((View) findViewById(R.id.textViewTotalPrice), false);
                LayoutUtils.getInstance().setVisibility((View) findViewById(R.id.textViewTotalPriceLabel), false);
            } else {
                LayoutUtils.getInstance().setText(findViewById(R.id.textViewTotalPrice), AppUtils.getInstance().currencyFormat(totalPrice));
                LayoutUtils.getInstance().setVisibility((View) findViewById(R.id.textViewTotalPrice), true);
                LayoutUtils.getInstance().setVisibility((View) findViewById(R.id.textViewTotalPriceLabel), true);
            }

            findViewById(R.id.toolbarLogo).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                }
            });
            findViewById(R.id.buttonChat).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    ChatUtils.getInstance().initChat(act());
                }
            });
            buttonToHome.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    onBackPressed();
                }
            });
            buttonPay.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    hitMidtrans();
                }
            });
            buttonToTransactionDetail.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Opened from the detail, this button just finishes and returns there;
                    // otherwise it opens the detail with its buttons hidden and keeps this screen
                    // below it.
                    if (getIntentExtra(EXTRA_FROM_DETAIL_TRANSACTION, Boolean.class)) {
                        act().finish();
                    } else {
                        Intent intent = new Intent(act(), TransactionDetailActivity.class);
                        intent.putExtra("INDICATOR_EXTRA_TRANSACTION_CODE", orderCode);
                        intent.putExtra("INDICATOR_EXTRA_HIDE_BUTTONS", true);
                        startActivity(intent);
                    }
                }
            });

        }
    }

    private void hitMidtrans() {

        // The last entry of the configured base URLs is used, and the merchant server URL given to
        // the SDK is that base with 'midtrans' appended.
        String[] baseUrls = LinkUtil.getInstance().getApiBaseUrl();
        String baseUrl = baseUrls[baseUrls.length - 1];

        // The SDK is rebuilt on every pay tap with the client key, this activity as context and
        // the app colour, before any request is set on it.
        SdkUIFlowBuilder.init()
                .setClientKey(getString(R.string.midtrans_client_key))
                .setContext(this)
                .setTransactionFinishedCallback(new TransactionFinishedCallback() {
                    @Override
                    public void onTransactionFinished(TransactionResult transactionResult) {
                    }
                })
                .setMerchantBaseUrl(baseUrl + "midtrans")
                .enableLog(true)
                .setColorTheme(new CustomColorTheme("#FF00A445", "#FF00A445", "#FF00A445"))
                .buildSDK();

        // User details are saved for the SDK only when an account is logged in; otherwise the
        // request goes out without them.
        Account acc = getDbHelper().getLoggedinAccount();
        if (acc != null) {

            String userName = acc.getUsername();
            // A username without '@' gets a fixed mail domain appended so the email field holds an
            // address-like value; one already containing '@' is used unchanged.
            if (!userName.contains("@")) {
                userName = userName + "@gmail.com";
            }
            UserDetail userDetail = new UserDetail();
            userDetail.setUserId(String.valueOf(acc.getID()));
            userDetail.setUserFullName(acc.getFullName());
            userDetail.setEmail(userName);
            userDetail.setPhoneNumber(acc.getMobilePhone());

            ArrayList<UserAddress> userAddresses = new ArrayList<>();
            // A single address is built from the account's address note and zip code.
            UserAddress userAddress = new UserAddress();
            userAddress.setAddress(acc.getAddressNote());
            userAddress.setZipcode(acc.getZipCode());
            userAddress.setCountry("IDN");
            userAddress.setAddressType(3);
            userAddresses.add(userAddress);
            userDetail.setUserAddresses(userAddresses);
            LocalDataHandler.saveObject("user_details", userDetail);
        }

        // The order code serves as the transaction id and totalPrice as the gross amount.
        TransactionRequest transactionRequest = new TransactionRequest(orderCode, totalPrice);

        // The item id is the order code followed by 'a1', e.g. order 'X' gives item 'Xa1', with
        // quantity 1.
        ArrayList<ItemDetails> itemDetails = new ArrayList<>();
        // The single item carries the full total, so its price equals the gross amount.
        itemDetails.add(new ItemDetails(orderCode + "a" + "1", totalPrice, 1, "Obat"));

        transactionRequest.setItemDetails(itemDetails);
        UIKitCustomSetting uiKitCustomSetting = new UIKitCustomSetting();
        // The customer detail pages are skipped, so the kit shows no form for the details saved
        // above.
        uiKitCustomSetting.setSkipCustomerDetailsPages(true);
        MidtransSDK.getInstance().setUIKitCustomSetting(uiKitCustomSetting);
        MidtransSDK.getInstance().setTransactionRequest(transactionRequest);
        // Starts the kit's UI directly on GO_PAY; the custom setting and the transaction request
        // must be in place before this call.
        MidtransSDK.getInstance().startPaymentUiFlow(this, PaymentMethod.GO_PAY);
    }

    @Override
    public void onBackPressed() {
        // Opened from the detail screen, back returns normally; otherwise a dialog offers going
        // home, which opens MenuActivity with the screens above it cleared, or staying here.
        if (getIntentExtra(EXTRA_FROM_DETAIL_TRANSACTION, Boolean.class)) {
            super.onBackPressed();
        } else {
            new MessageHelper(this)
                    .setMessage("Anda dapat melakukan pembayaran di halaman history / detail transaksi")
                    .setOkButton("Beranda", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            Intent intent = new Intent(act(), MenuActivity.class);
                            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
                            startActivity(intent);
                            finish();
                        }
                    }).setCancelButton("Tetap disini")
                    .show();
        }
    }



}
