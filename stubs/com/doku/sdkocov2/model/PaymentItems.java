/*
 * Stand-in for the payment SDK's com.doku.sdkocov2.model.PaymentItems: what is to be paid, and
 * the merchant's signature over it.
 */
package com.doku.sdkocov2.model;

public class PaymentItems {

    private String dataSessionID;
    private String dataMerchantCode;
    private String dataMerchantChain;
    private String publicKey;
    private String dataWords;
    private String dataCurrency;
    private String dataTransactionID;
    private String dataAmount;
    private String dataImei;
    private String mobilePhone;
    private String dataBasket;
    private boolean production;

    public void setDataSessionID(String dataSessionID) {
        this.dataSessionID = dataSessionID;
    }

    public void setDataMerchantCode(String dataMerchantCode) {
        this.dataMerchantCode = dataMerchantCode;
    }

    public void setDataMerchantChain(String dataMerchantChain) {
        this.dataMerchantChain = dataMerchantChain;
    }

    public void setPublicKey(String publicKey) {
        this.publicKey = publicKey;
    }

    public void setDataWords(String dataWords) {
        this.dataWords = dataWords;
    }

    public void setDataCurrency(String dataCurrency) {
        this.dataCurrency = dataCurrency;
    }

    public void setDataTransactionID(String dataTransactionID) {
        this.dataTransactionID = dataTransactionID;
    }

    public void setDataAmount(String dataAmount) {
        this.dataAmount = dataAmount;
    }

    public void setDataImei(String dataImei) {
        this.dataImei = dataImei;
    }

    public void setMobilePhone(String mobilePhone) {
        this.mobilePhone = mobilePhone;
    }

    public void setDataBasket(String dataBasket) {
        this.dataBasket = dataBasket;
    }

    /**
     * Whether the production payment environment is meant (true) or the test one.
     */
    public void isProduction(boolean production) {
        this.production = production;
    }

    public String getDataTransactionID() {
        return dataTransactionID;
    }
}
