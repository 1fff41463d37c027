/*
 * Stand-in for the payment SDK's com.midtrans.sdk.corekit.callback.TransactionFinishedCallback:
 * told how a payment flow ended.
 */
package com.midtrans.sdk.corekit.callback;

import com.midtrans.sdk.corekit.models.snap.TransactionResult;

public interface TransactionFinishedCallback {

    void onTransactionFinished(TransactionResult result);
}
