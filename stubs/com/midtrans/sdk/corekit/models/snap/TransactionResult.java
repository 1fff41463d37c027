/*
 * Stand-in for the payment SDK's com.midtrans.sdk.corekit.models.snap.TransactionResult: how a
 * payment flow ended. The stand-in only ever ends a flow unpaid, as cancelled.
 */
package com.midtrans.sdk.corekit.models.snap;

public class TransactionResult {

    public static final String STATUS_CANCELED = "canceled";

    private final String status;
    private final boolean transactionCanceled;

    public TransactionResult(boolean transactionCanceled, String status) {
        this.transactionCanceled = transactionCanceled;
        this.status = status;
    }

    public String getStatus() {
        return status;
    }

    public boolean isTransactionCanceled() {
        return transactionCanceled;
    }
}
