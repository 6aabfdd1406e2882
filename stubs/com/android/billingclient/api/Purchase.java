// Stand-in written for this project for Google Play Billing (com.android.billingclient:billing), which cannot be had here: no served version has Purchase.getSku().
// This stand-in hands the app no purchase; the getters read the purchase JSON fields sku, purchaseState, acknowledged, purchaseToken.
package com.android.billingclient.api;

import org.json.JSONObject;

import java.util.List;

public class Purchase {

    public static final class PurchaseState {
        public static final int UNSPECIFIED_STATE = 0;
        public static final int PURCHASED = 1;
    }

    public static class PurchasesResult {
        private final List<Purchase> purchases;

        PurchasesResult(List<Purchase> purchases) {
            this.purchases = purchases;
        }

        public List<Purchase> getPurchasesList() {
            return purchases;
        }
    }

    private final String originalJson = "{}";
    private final JSONObject json = new JSONObject();

    public String getSku() {
        return json.optString("sku");
    }

    public int getPurchaseState() {
        return json.optInt("purchaseState", PurchaseState.UNSPECIFIED_STATE);
    }

    public boolean isAcknowledged() {
        return json.optBoolean("acknowledged", false);
    }

    public String getPurchaseToken() {
        return json.optString("purchaseToken");
    }

    public String getOriginalJson() {
        return originalJson;
    }
}
