/*
 * Handles the product-details result. On success it stores the full list in the activity, where
 * buyUpgrade later searches it, and shows the formatted price of the one six-slot product that
 * applies.
 */
package com.zenrevel.e1.livelyanimelive2dwallpaper;

import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ProductDetails;

import h0.SkuDetailsCallback;

import java.util.Iterator;
import java.util.List;

import app.wallpaper.core.SlotStore;

class SkuDetailsListener implements SkuDetailsCallback {
    final UpgradeSetupListener setupListener;

    SkuDetailsListener(UpgradeSetupListener setupListener) {
        this.setupListener = setupListener;
    }

    @Override
    public void onSkuDetailsQueried(BillingResult billingResult, List skuDetailsList) {
        if (this.setupListener.activity.billing.isResultOk(billingResult)) {
            this.setupListener.activity.skuDetailsList = skuDetailsList;
            // Uses the same choice as buyUpgrade: sku6Slots when SlotStore reports upgrade 4
            // unlocked, otherwise sku6Slots2, so the price shown matches the product a tap would
            // buy.
            String desiredSKU = SlotStore.isUpgradeUnlocked(4, this.setupListener.activity.getApplicationContext()) ? this.setupListener.activity.sku6Slots : this.setupListener.activity.sku6Slots2;
            new StringBuilder("DesiredSKU: ").append(desiredSKU);
            Iterator it = skuDetailsList.iterator();
            while (it.hasNext()) {
                ProductDetails prod = (ProductDetails) it.next();
                new StringBuilder("prod: ").append(prod.getProductId());
                if (prod.getProductId().equals(desiredSKU)) {
                    new StringBuilder("Desired sku found: ").append(prod.getProductId());
                    // Stops at the first matching id. If no id matches, the price text keeps its
                    // old value. setPriceText posts the update to the UI thread.
                    this.setupListener.activity.setPriceText(prod.getOneTimePurchaseOfferDetails().getFormattedPrice());
                    return;
                }
            }
        }
    }
}
