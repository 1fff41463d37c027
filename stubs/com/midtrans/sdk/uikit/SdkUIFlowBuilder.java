/*
 * Stand-in for the payment SDK's com.midtrans.sdk.uikit.SdkUIFlowBuilder: collects the settings
 * of the payment flow and hands them to MidtransSDK on buildSDK.
 */
package com.midtrans.sdk.uikit;

import android.content.Context;

import com.midtrans.sdk.corekit.callback.TransactionFinishedCallback;
import com.midtrans.sdk.corekit.core.MidtransSDK;
import com.midtrans.sdk.corekit.core.themes.CustomColorTheme;

public class SdkUIFlowBuilder {

    private String clientKey;
    private Context context;
    private TransactionFinishedCallback transactionFinishedCallback;
    private String merchantBaseUrl;
    private boolean logEnabled;
    private CustomColorTheme colorTheme;

    private SdkUIFlowBuilder() {
    }

    public static SdkUIFlowBuilder init() {
        return new SdkUIFlowBuilder();
    }

    public SdkUIFlowBuilder setClientKey(String clientKey) {
        this.clientKey = clientKey;
        return this;
    }

    public SdkUIFlowBuilder setContext(Context context) {
        this.context = context;
        return this;
    }

    public SdkUIFlowBuilder setTransactionFinishedCallback(TransactionFinishedCallback callback) {
        this.transactionFinishedCallback = callback;
        return this;
    }

    public SdkUIFlowBuilder setMerchantBaseUrl(String merchantBaseUrl) {
        this.merchantBaseUrl = merchantBaseUrl;
        return this;
    }

    public SdkUIFlowBuilder enableLog(boolean enabled) {
        this.logEnabled = enabled;
        return this;
    }

    public SdkUIFlowBuilder setColorTheme(CustomColorTheme colorTheme) {
        this.colorTheme = colorTheme;
        return this;
    }

    /**
     * The context set above is never handed on, and nothing is checked; the SDK's builder passes
     * the context to MidtransSDK and refuses to build when the context, client key or merchant URL
     * is missing.
     */
    public void buildSDK() {
        MidtransSDK.getInstance().setUp(clientKey, merchantBaseUrl, logEnabled, colorTheme,
                transactionFinishedCallback);
    }
}
