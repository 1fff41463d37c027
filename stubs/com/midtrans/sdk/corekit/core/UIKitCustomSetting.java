/*
 * Stand-in for the payment SDK's com.midtrans.sdk.corekit.core.UIKitCustomSetting: options of
 * the payment screens.
 */
package com.midtrans.sdk.corekit.core;

public class UIKitCustomSetting {

    private boolean skipCustomerDetailsPages;

    public void setSkipCustomerDetailsPages(boolean skip) {
        this.skipCustomerDetailsPages = skip;
    }
}
