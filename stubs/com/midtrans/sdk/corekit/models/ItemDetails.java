/*
 * Stand-in for the payment SDK's com.midtrans.sdk.corekit.models.ItemDetails: one line of a
 * TransactionRequest.
 */
package com.midtrans.sdk.corekit.models;

public class ItemDetails {

    private final String id;
    private final double price;
    private final int quantity;
    private final String name;

    public ItemDetails(String id, double price, int quantity, String name) {
        this.id = id;
        this.price = price;
        this.quantity = quantity;
        this.name = name;
    }
}
