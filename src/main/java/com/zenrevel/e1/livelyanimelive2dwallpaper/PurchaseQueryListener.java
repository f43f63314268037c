/*
 * Receives the owned-purchases result started from UpgradeSetupListener.onReady and updates the
 * upgrade controls on SlotActivity. On a good result it passes the purchases and the shared sku
 * list to PurchaseHandler. Then, for each of the three upgrade ids missing from that list
 * afterwards, it disables the buy button, hides the price and marks the status as bought.
 */
package com.zenrevel.e1.livelyanimelive2dwallpaper;

import com.android.billingclient.api.BillingResult;

import h0.ProductsQueryListener;

import java.util.List;

import app.wallpaper.core.PurchaseHandler;

class PurchaseQueryListener implements ProductsQueryListener {
    /**
     * Shared with SkuDetailsListener; gives access to the activity's views and to the sku list
     * built in queryProducts.
     */
    final UpgradeSetupListener setupListener;

    PurchaseQueryListener(UpgradeSetupListener setupListener) {
        this.setupListener = setupListener;
    }

    @Override
    public void onProductsQueried(BillingResult billingResult, List purchasesList) {
        new StringBuilder("IAP Query Message: ").append(billingResult.getDebugMessage()).append(billingResult.getResponseCode());
        if (this.setupListener.activity.billing.isResultOk(billingResult)) {
            PurchaseHandler.processPurchases(this.setupListener.skus, purchasesList, this.setupListener.activity.getApplicationContext(), this.setupListener.activity);
            if (!this.setupListener.skus.contains(this.setupListener.activity.sku6Slots2)) {
                this.setupListener.activity.markPurchased(this.setupListener.activity.buyButton, this.setupListener.activity.priceText, this.setupListener.activity.statusText);
            }
            // This case sets the status to the free text after markPurchased sets it to bought.
            // Example: if only sku4Slots is missing, the status ends as free; if sku6Slots is
            // missing too, the check below sets it back to bought.
            if (!this.setupListener.skus.contains(this.setupListener.activity.sku4Slots)) {
                this.setupListener.activity.markPurchased(this.setupListener.activity.buyButton, this.setupListener.activity.priceText, this.setupListener.activity.statusText);
                this.setupListener.activity.statusText.setText(R.string.state_free);
            }
            if (!this.setupListener.skus.contains(this.setupListener.activity.sku6Slots)) {
                this.setupListener.activity.markPurchased(this.setupListener.activity.buyButton, this.setupListener.activity.priceText, this.setupListener.activity.statusText);
            }
        }
    }
}
