/*
 * Stand-in for the payment SDK's com.midtrans.sdk.corekit.models.UserAddress: an address of the
 * paying user.
 */
package com.midtrans.sdk.corekit.models;

public class UserAddress {

    private String address;
    private String zipcode;
    private String country;
    private int addressType;

    public void setAddress(String address) {
        this.address = address;
    }

    public void setZipcode(String zipcode) {
        this.zipcode = zipcode;
    }

    public void setCountry(String country) {
        this.country = country;
    }

    public void setAddressType(int addressType) {
        this.addressType = addressType;
    }
}
