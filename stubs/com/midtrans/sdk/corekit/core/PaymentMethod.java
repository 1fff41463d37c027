/*
 * Stand-in for the payment SDK's com.midtrans.sdk.corekit.core.PaymentMethod: the payment method
 * a flow opens on.
 */
package com.midtrans.sdk.corekit.core;

public enum PaymentMethod {
    GO_PAY
}
