/*
 * Stand-in for the payment SDK's com.midtrans.sdk.corekit.core.MidtransSDK, set up by
 * SdkUIFlowBuilder.buildSDK. There is no payment service: a payment flow takes the request and
 * ends unpaid, as cancelled, through the TransactionFinishedCallback given to the builder
 * (called on the main thread after startPaymentUiFlow has returned).
 */
package com.midtrans.sdk.corekit.core;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.midtrans.sdk.corekit.callback.TransactionFinishedCallback;
import com.midtrans.sdk.corekit.core.themes.CustomColorTheme;
import com.midtrans.sdk.corekit.models.snap.TransactionResult;

public class MidtransSDK {

    private static final String TAG = "MidtransSDK";
    private static MidtransSDK instance;

    private String clientKey;
    private String merchantBaseUrl;
    private boolean logEnabled;
    private CustomColorTheme colorTheme;
    private TransactionFinishedCallback transactionFinishedCallback;
    private UIKitCustomSetting uiKitCustomSetting;
    private TransactionRequest transactionRequest;

    private MidtransSDK() {
    }

    public static synchronized MidtransSDK getInstance() {
        if (instance == null) {
            instance = new MidtransSDK();
        }
        return instance;
    }

    /**
     * Called by SdkUIFlowBuilder.buildSDK: each build replaces the previous settings.
     */
    public synchronized void setUp(String clientKey, String merchantBaseUrl, boolean logEnabled,
                                   CustomColorTheme colorTheme, TransactionFinishedCallback callback) {
        this.clientKey = clientKey;
        this.merchantBaseUrl = merchantBaseUrl;
        this.logEnabled = logEnabled;
        this.colorTheme = colorTheme;
        this.transactionFinishedCallback = callback;
    }

    public synchronized void setUIKitCustomSetting(UIKitCustomSetting setting) {
        this.uiKitCustomSetting = setting;
    }

    public synchronized void setTransactionRequest(TransactionRequest request) {
        this.transactionRequest = request;
    }

    /**
     * Answers not paid: the flow ends as cancelled.
     */
    public synchronized void startPaymentUiFlow(Context context, PaymentMethod paymentMethod) {
        if (logEnabled) {
            Log.d(TAG, "startPaymentUiFlow " + paymentMethod + " for order "
                    + (transactionRequest != null ? transactionRequest.getOrderId() : null)
                    + ": no payment service, cancelled");
        }
        final TransactionFinishedCallback callback = transactionFinishedCallback;
        if (callback != null) {
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    callback.onTransactionFinished(
                            new TransactionResult(true, TransactionResult.STATUS_CANCELED));
                }
            });
        }
    }
}
