package com.dev.obat24.transaction.success.doku;

/**
 * One line of the DOKU basket, written to JSON by Gson: the product name, its unit price, the
 * quantity and the line total.
 */
public class DokuBasket {
    private String name;
    private double amount;
    private double quantity;
    private double subtotal;

    public DokuBasket(String name, double amount, double quantity, double subtotal) {
        this.name = name;
        this.amount = amount;
        this.quantity = quantity;
        this.subtotal = subtotal;
    }
}
