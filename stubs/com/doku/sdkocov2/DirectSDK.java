/*
 * Stand-in for the payment SDK's com.doku.sdkocov2.DirectSDK. There is no payment gateway: the
 * payment is taken and answered not paid, as cancelled by the user, through the callback's
 * onError with a JSON response {"res_response_msg": "...", "res_transaction_id": "..."}, on
 * the main thread after getResponse has returned. onSuccess, which would carry a paid answer, is
 * never called.
 */
package com.doku.sdkocov2;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.doku.sdkocov2.interfaces.iPaymentCallback;
import com.doku.sdkocov2.model.LayoutItems;
import com.doku.sdkocov2.model.PaymentItems;

import org.json.JSONException;
import org.json.JSONObject;

public class DirectSDK {

    private PaymentItems cartDetails;
    private int paymentChannel;
    private LayoutItems layout;

    public void setCart_details(PaymentItems cartDetails) {
        this.cartDetails = cartDetails;
    }

    public void setPaymentChannel(int paymentChannel) {
        this.paymentChannel = paymentChannel;
    }

    public void setLayout(LayoutItems layout) {
        this.layout = layout;
    }

    public void getResponse(final iPaymentCallback callback, Context context) {
        final String response;
        try {
            response = new JSONObject()
                    .put("res_response_msg", "Pembayaran dibatalkan.")
                    .put("res_transaction_id", cartDetails != null ? cartDetails.getDataTransactionID() : JSONObject.NULL)
                    .toString();
        } catch (JSONException e) {
            callback.onException(e);
            return;
        }
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                callback.onError(response);
            }
        });
    }
}
