// Stand-in written for this project for Google Play Billing (com.android.billingclient:billing), which cannot be had here: no served version has Purchase.getSku().
package com.android.billingclient.api;

public class BillingResult {
    private final int responseCode;

    BillingResult(int responseCode) {
        this.responseCode = responseCode;
    }

    public int getResponseCode() {
        return responseCode;
    }

    public String getDebugMessage() {
        return "";
    }
}
