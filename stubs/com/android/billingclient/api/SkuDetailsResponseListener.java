// Stand-in written for this project for Google Play Billing (com.android.billingclient:billing), which cannot be had here: no served version has Purchase.getSku().
package com.android.billingclient.api;

import java.util.List;

public interface SkuDetailsResponseListener {
    void onSkuDetailsResponse(BillingResult billingResult, List<SkuDetails> list);
}
