/*
 * Stand-in for the payment SDK's com.doku.sdkocov2.interfaces.iPaymentCallback: how a payment
 * through DirectSDK ended. Responses are JSON texts.
 */
package com.doku.sdkocov2.interfaces;

public interface iPaymentCallback {

    void onSuccess(String response);

    void onError(String response);

    void onException(Exception e);
}
