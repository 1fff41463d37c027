/*
 * Holds the values of a payment request and turns them into a field map with snake_case keys
 * through getFields.
 */
package com.dev.obat24.transaction.success.bebasbayar;

import java.util.HashMap;
import java.util.Map;

public class BebasBayarObject {

    private String orderCode;
    private String userId;
    private String orderReff;
    private String mobilePhone;
    private String paymentCode;

    public void setOrderCode(String orderCode) {
        this.orderCode = orderCode;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

    public String getOrderReff(){
        return orderReff;
    }

    public void setOrderReff(String orderReff){
        this.orderReff = orderReff;
    }

    public String getMobilePhone(){
        return mobilePhone;
    }

    public void setMobilePhone(String mobilePhone){
        this.mobilePhone = mobilePhone;
    }

    public String getPaymentCode(){
        return paymentCode;
    }

    public void setPaymentCode(String paymentCode){
        this.paymentCode = paymentCode;
    }

    /**
     * Builds a new map on each call; order and user ids go in as set, possibly null, while a null
     * phone or payment code becomes an empty string, and orderReff is not included.
     */
    public Map<String, Object> getFields(){
        Map<String, Object> fields = new HashMap<>();
        fields.put("order_code", orderCode);
        fields.put("user_id", userId);
        fields.put("mobile_phone", mobilePhone==null?"":mobilePhone);
        fields.put("payment_code", paymentCode==null?"":paymentCode);

        return fields;
    }

}
