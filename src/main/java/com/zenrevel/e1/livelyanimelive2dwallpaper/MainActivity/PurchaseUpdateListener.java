package com.zenrevel.e1.livelyanimelive2dwallpaper.MainActivity;

import com.android.billingclient.api.BillingResult;

import h0.ProductsQueryListener;

import app.wallpaper.core.PurchaseHandler;

import java.util.List;

/**
 * Applies the queried purchases and then updates the slot unlock state on the activity.
 */
class PurchaseUpdateListener implements ProductsQueryListener {
        final BillingReadyCallback callback;

        PurchaseUpdateListener(BillingReadyCallback callback) {
            this.callback = callback;
        }

        @Override
        public void onProductsQueried(BillingResult billingResult, List purchases) {
            // Purchases are applied only when billing reports a good result; otherwise nothing is
            // changed.
            if (callback.activity.billing.isResultOk(billingResult)) {
                PurchaseHandler.processPurchases(
                        callback.models, purchases,
                        callback.activity.getApplicationContext(), callback.activity);
                callback.activity.unlockSlots();
            }
        }
    }
