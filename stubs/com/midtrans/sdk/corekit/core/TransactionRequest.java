/*
 * Stand-in for the payment SDK's com.midtrans.sdk.corekit.core.TransactionRequest: what is to
 * be paid: the order id, the gross amount and its items.
 */
package com.midtrans.sdk.corekit.core;

import com.midtrans.sdk.corekit.models.ItemDetails;

import java.util.ArrayList;

public class TransactionRequest {

    private final String orderId;
    private final double amount;
    private ArrayList<ItemDetails> itemDetails;

    public TransactionRequest(String orderId, double amount) {
        this.orderId = orderId;
        this.amount = amount;
    }

    public void setItemDetails(ArrayList<ItemDetails> itemDetails) {
        this.itemDetails = itemDetails;
    }

    public String getOrderId() {
        return orderId;
    }
}
