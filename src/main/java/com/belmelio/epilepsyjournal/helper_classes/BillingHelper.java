/*
 * Runs Google Play in-app billing for a one-time remove-ads purchase and a set of consumable
 * donations, and shows or hides the screen's ad view to match. initialize must run first: it
 * builds the billing client, and once setup finishes it calls checkPurchases to restore the
 * remove-ads state from purchases already owned. removeAds and donation query product details
 * asynchronously, then open a dialog whose buttons call purchaseItem to launch the Play purchase
 * flow. Results come back through onPurchasesUpdated into handlePurchase, which either
 * acknowledges the remove-ads purchase or consumes a donation. The remove-ads state is kept in
 * default SharedPreferences under the SKU string as key.
 */
package com.belmelio.epilepsyjournal.helper_classes;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;

import com.android.billingclient.api.AcknowledgePurchaseParams;
import com.android.billingclient.api.AcknowledgePurchaseResponseListener;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ConsumeParams;
import com.android.billingclient.api.ConsumeResponseListener;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.SkuDetails;
import com.android.billingclient.api.SkuDetailsParams;
import com.android.billingclient.api.SkuDetailsResponseListener;
import com.google.android.gms.ads.AdView;
import com.belmelio.epilepsyjournal.R;
import com.belmelio.epilepsyjournal.utility;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class BillingHelper implements PurchasesUpdatedListener {

    //SKU
    public static final String SKU_REMOVEADS = "epilepsyjournal_removeads";

    /**
     * Donation product ids; donation sends them to Play in this order, largest first.
     */
    public static final String SKU_EXTRALARGE = "epilepsyjournal_extralarge";
    public static final String SKU_LARGE = "epilepsyjournal_large";
    public static final String SKU_MEDIUM = "epilepsyjournal_medium";
    public static final String SKU_SMALL = "epilepsyjournal_small";

    private Activity activity;
    private Context context;

    private BillingClient billingClient;

    /**
     * Index of the chosen donation in the reversed details list; starts at 2 to match the item
     * preselected by setSingleChoiceItems.
     */
    private int mSelectedDonation = 2;

    /**
     * Pending purchases must be enabled before build; purchases that finish later still arrive
     * through onPurchasesUpdated, because this object is the listener.
     */
    public void initialize(final Activity activity, final Context context) {
        this.activity = activity;
        this.context = context;

        // Establish connection to billing client
        // Register a listener for purchase and other updates
        billingClient = BillingClient.newBuilder(activity).setListener(this).enablePendingPurchases().build();
        // Query the purchase to see what the user own
        billingClient.startConnection(new BillingClientStateListener() {
            @Override
            public void onBillingSetupFinished(@NonNull BillingResult billingResult) {
                // Restoring here means a reinstall or a new device hides the ads as soon as
                // billing is ready, with no user action.
                checkPurchases();
            }

            @Override
            public void onBillingServiceDisconnected() {

            }
        });
    }

    /**
     * Needs initialize to have run, since billingClient is used without a null check; when the
     * client is not connected yet, only an error alert is shown.
     */
    public void removeAds() {
        if(billingClient.isReady()) {
            List<String> list = new ArrayList<>();
            list.add(SKU_REMOVEADS);
            SkuDetailsParams.Builder sku = SkuDetailsParams.newBuilder();
            sku.setSkusList(list).setType(BillingClient.SkuType.INAPP);

            billingClient.querySkuDetailsAsync(sku.build(), new SkuDetailsResponseListener() {
                @Override
                public void onSkuDetailsResponse(@NonNull BillingResult billingResult, @Nullable List<SkuDetails> list) {
                    // Runs on the billing callback regardless of the response code; the dialog
                    // reads element 0 for the price and purchase, so it relies on the query
                    // returning the remove-ads product.
                    displayDialogRemoveAds(list);
                }
            });
        }
        else {
            utility.alert(context, context.getString(R.string.dialog_message_google_error));
        }
    }

    /**
     * Same pattern as removeAds, but queries all four donation products at once for a single
     * choice dialog.
     */
    public void donation() {
        if(billingClient.isReady()) {
            List<String> list = new ArrayList<>();
            list.add(SKU_EXTRALARGE);
            list.add(SKU_LARGE);
            list.add(SKU_MEDIUM);
            list.add(SKU_SMALL);
            SkuDetailsParams.Builder sku = SkuDetailsParams.newBuilder();
            sku.setSkusList(list).setType(BillingClient.SkuType.INAPP);

            billingClient.querySkuDetailsAsync(sku.build(), new SkuDetailsResponseListener() {
                @Override
                public void onSkuDetailsResponse(@NonNull BillingResult billingResult, @Nullable List<SkuDetails> list) {
                    displayDonateDialog(list);
                }
            });
        }
        else {
            utility.alert(context, context.getString(R.string.dialog_message_google_error));
        }
    }

    /**
     * Returns the number of all in-app purchases Play reports, not just remove-ads, or 0 when the
     * client is not ready or the list is null; the restore button uses 0 to mean nothing was
     * found.
     */
    public int checkPurchases() {
        if(billingClient.isReady()) {
            Purchase.PurchasesResult result = billingClient.queryPurchases(BillingClient.SkuType.INAPP);
            List<Purchase> list = result.getPurchasesList();

            if(list == null)
                return 0;
            else {
                for(Purchase p: list) {
                    if(p.getSku().equals(SKU_REMOVEADS)) {
                        // A remove-ads purchase counts only when it is both acknowledged and in
                        // the PURCHASED state; otherwise the preference is reset to false and the
                        // ads come back.
                        if(!p.isAcknowledged() || p.getPurchaseState() != Purchase.PurchaseState.PURCHASED) {
                            undoPurchaseNonConsumable();
                        }
                        else {
                            completePurchaseNonConsumable(p);
                        }
                    }
                }
                return list.size();
            }
        }
        else
            return 0;
    }

    /**
     * Uses commit rather than apply, so the flag is written synchronously before the ad view is
     * touched.
     */
    private void undoPurchaseNonConsumable() {
        SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = sharedPrefs.edit();
        editor.putBoolean(SKU_REMOVEADS, false);
        editor.commit();

        // Only the current activity's layout is searched; a screen without R.id.adView keeps just
        // the preference change.
        AdView adView = activity.findViewById(R.id.adView);

        // Show the ads
        if(adView != null) {
            adView.setEnabled(true);
            adView.setVisibility(View.VISIBLE);
        }
    }

    private void completePurchaseNonConsumable(Purchase p) {
        //get preferences to check if purchase was made before
        SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = sharedPrefs.edit();
        // Read before the write so the alert below fires only when the flag changes from false to
        // true. Example: with the flag already true the values match and nothing is shown, while a
        // first purchase or a restore on a fresh install shows the alert.
        boolean previousPurchase = sharedPrefs.getBoolean(p.getSku(), false);

        // Purchase is recorded, remove ads
        editor.putBoolean(p.getSku(), true);
        editor.commit();

        AdView adView = activity.findViewById(R.id.adView);

        // Hide the ads
        if(adView != null) {
            adView.setEnabled(false);
            adView.setVisibility(View.GONE);
        }

        // If new purchase or previous purchase - new device or after reinstall, notify the user
        if(previousPurchase != sharedPrefs.getBoolean(p.getSku(), false))
            utility.alert(context, context.getString(R.string.donate_0));
    }

    /**
     * Donations are consumed so the same product can be bought again; the thank-you alert appears
     * only when consumption succeeds.
     */
    private void completePurchaseConsumable(Purchase p) {
        // Consume the purchase from the local device
        ConsumeParams consumeParams = ConsumeParams.newBuilder().setPurchaseToken(p.getPurchaseToken()).build();
        ConsumeResponseListener listener = new ConsumeResponseListener() {
            @Override
            public void onConsumeResponse(@NonNull BillingResult billingResult, @NonNull String purchaseToken) {
                if(billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                    utility.alert(context, context.getString(R.string.purchase_thank_you));
                }
            }
        };

        billingClient.consumeAsync(consumeParams, listener);
    }

    /**
     * Any product other than remove-ads is treated as a consumable donation. A remove-ads purchase
     * that is already acknowledged takes no action here.
     */
    private void handlePurchase(Purchase p) {
        if(p.getPurchaseState() == Purchase.PurchaseState.PURCHASED) {
            if(p.getSku().equals(SKU_REMOVEADS)) {
                if(!p.isAcknowledged()) {
                    // Acknowledge the purchase
                    AcknowledgePurchaseParams ack = AcknowledgePurchaseParams.newBuilder().setPurchaseToken(p.getPurchaseToken()).build();
                    AcknowledgePurchaseResponseListener listener = new AcknowledgePurchaseResponseListener() {
                        @Override
                        public void onAcknowledgePurchaseResponse(@NonNull BillingResult billingResult) {
                            // The preference and ad view change only after Play confirms the
                            // acknowledgement, so a failed acknowledgement leaves the ads visible.
                            if(billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                                completePurchaseNonConsumable(p);
                            }
                        }
                    };
                    billingClient.acknowledgePurchase(ack, listener);
                }
            }
            else {
                // Purchase consumable items
                completePurchaseConsumable(p);
            }
        }
        else {
            utility.alert(context, context.getString(R.string.purchase_error_default));
        }
    }

    @Override
    public void onPurchasesUpdated(@NonNull BillingResult billingResult, @Nullable List<Purchase> list) {
        // A null list with an OK code is treated as an error too; user cancellation also lands in
        // the error branch, with Play's debug message appended.
        if(billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK && list != null) {
            for(Purchase p: list) {
                handlePurchase(p);
            }
        }
        else {
            utility.alert(context, context.getString(R.string.purchase_error_default) + " " + billingResult.getDebugMessage());
        }
    }

    /**
     * Only a failure to launch is reported here; the result of the purchase itself arrives later
     * in onPurchasesUpdated.
     */
    private void purchaseItem(SkuDetails skuDetailsObject) {
        BillingFlowParams billingFlowParams = BillingFlowParams.newBuilder().setSkuDetails(skuDetailsObject).build();

        BillingResult flowResult = billingClient.launchBillingFlow(activity, billingFlowParams);
        if(flowResult.getResponseCode() != BillingClient.BillingResponseCode.OK)
            utility.alert(context, context.getString(R.string.purchase_error_default) + " " + flowResult.getDebugMessage());
    }

    private void displayDonateDialog(List<SkuDetails> skuDetails) {
        // Reverses the list in place so its order lines up with the entries of
        // R.array.purchase_options. It assumes the query returned at least as many products as
        // that array has entries; the same reversed list is indexed by mSelectedDonation in the
        // buy handler.
        Collections.reverse(skuDetails);
        String[] purchasingPrices = context.getResources().getStringArray(R.array.purchase_options);
        for (int i = 0; i < purchasingPrices.length; i++) {
            // Each option becomes "<price> - <label>", with the price taken from Play so it is
            // shown in the user's currency.
            purchasingPrices[i] = skuDetails.get(i).getPrice() + " - " + purchasingPrices[i];
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle(context.getString(R.string.purchase_dialog_title))
                .setPositiveButton(context.getString(R.string.dialog_button_positive), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        purchaseItem(skuDetails.get(mSelectedDonation));
                    }
                })
                .setNegativeButton(context.getString(R.string.dialog_button_negative), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        //Do Nothing
                    }
                })
                .setSingleChoiceItems(purchasingPrices, 2, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        mSelectedDonation = which;
                    }
                });

        AlertDialog dialog = builder.create();
        dialog.show();
    }

    private void displayDialogRemoveAds(final List<SkuDetails> skuDetails) {
        AlertDialog.Builder alertDialog = new AlertDialog.Builder(context);
        alertDialog.setTitle(context.getString(R.string.purchase_dialog_title_removeAds))
                .setMessage(context.getString(R.string.purchase_dialog_description_removeAds))
                .setPositiveButton(context.getString(R.string.purchase_dialog_buy) + " " + skuDetails.get(0).getPrice(), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        purchaseItem(skuDetails.get(0));
                    }
                }).setNeutralButton(context.getString(R.string.purchase_restore), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                       // Restore runs checkPurchases again, which reapplies or removes the ad
                       // state, and warns only when Play reports no purchases at all.
                       if(checkPurchases()==0) {
                            utility.alert(context, context.getString(R.string.settings_editlist_itemnotfound));
                        }
                    }
                }).setNegativeButton(context.getString(R.string.dialog_button_negative), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        //do nothing
                    }
                });
        AlertDialog alert = alertDialog.create();
        alert.show();
    }

    /**
     * Reads purchaseState straight from the purchase's raw JSON, using 0 when the key is missing;
     * if the JSON cannot be parsed, the value from getPurchaseState is returned instead.
     */
    public int getUnmaskedPurchaseState(Purchase p) {
        int purchaseState = p.getPurchaseState();
        // Read the purchase state straight from the original purchase JSON
        try {
            JSONObject o = new JSONObject(p.getOriginalJson());
            purchaseState = o.optInt("purchaseState", 0);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return purchaseState;
    }
}
