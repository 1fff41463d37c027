package com.dev.obat24.tools;

import com.dev.obat24.transaction.PaymentMethod;
import com.dev.obat24.transaction.ShippingMethod;
import com.dev.obat24.transaction.Transaction;

/**
 * Keeps objects one transaction screen hands to the next, where they are too large or too
 * changeable for an intent: the opened transaction, the one whose payment is being changed, and
 * the payment, shipping and wooden packing chosen at checkout. Each value stays until it is set
 * again.
 */
public class Holder {
    private static Holder holder;

    private Transaction transaction;
    private Transaction transactionForChoosePayment;
    private PaymentMethod checkoutPayment;
    private ShippingMethod checkoutShipping;
    private Boolean checkoutShippingIsPackingKayu;

    public Transaction getTransaction() {
        return transaction;
    }

    public void setTransaction(Transaction transaction) {
        this.transaction = transaction;
    }

    public Transaction getTransactionForChoosePayment() {
        return transactionForChoosePayment;
    }

    public void setTransactionForChoosePayment(Transaction transactionForChoosePayment) {
        this.transactionForChoosePayment = transactionForChoosePayment;
    }

    public PaymentMethod getCheckoutPayment() {
        return checkoutPayment;
    }

    public void setCheckoutPayment(PaymentMethod checkoutPayment) {
        this.checkoutPayment = checkoutPayment;
    }

    public ShippingMethod getCheckoutShipping() {
        return checkoutShipping;
    }

    public void setCheckoutShipping(ShippingMethod checkoutShipping) {
        this.checkoutShipping = checkoutShipping;
    }

    public Boolean getCheckoutShippingIsPackingKayu() {
        return checkoutShippingIsPackingKayu;
    }

    public void setCheckoutShippingIsPackingKayu(Boolean checkoutShippingIsPackingKayu) {
        this.checkoutShippingIsPackingKayu = checkoutShippingIsPackingKayu;
    }

    public static Holder getInstance() {
        if (holder == null) {
            holder = new Holder();
        }

        return holder;
    }
}
