/*
 * Stand-in for the payment SDK's com.midtrans.sdk.corekit.models.UserDetail: the paying user,
 * saved with LocalDataHandler before a flow starts.
 */
package com.midtrans.sdk.corekit.models;

import java.util.ArrayList;

/**
 * This stub only has setters, so nothing here can read the values back; the SDK class also has
 * getters for each of them.
 */
public class UserDetail {

    private String userId;
    private String userFullName;
    private String email;
    private String phoneNumber;
    private ArrayList<UserAddress> userAddresses;

    public void setUserId(String userId) {
        this.userId = userId;
    }

    public void setUserFullName(String userFullName) {
        this.userFullName = userFullName;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public void setPhoneNumber(String phoneNumber) {
        this.phoneNumber = phoneNumber;
    }

    public void setUserAddresses(ArrayList<UserAddress> userAddresses) {
        this.userAddresses = userAddresses;
    }
}
