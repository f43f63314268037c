package com.zenrevel.e1.livelyanimelive2dwallpaper.MainActivity;

import billing.PurchasesQueryListener;

import app.wallpaper.core.PurchaseHandler;

import java.util.List;

/**
 * Applies the queried purchases and then updates the slot unlock state on the activity.
 */
class PurchaseUpdateListener implements PurchasesQueryListener {
        final BillingReadyCallback callback;

        PurchaseUpdateListener(BillingReadyCallback callback) {
            this.callback = callback;
        }

        @Override
        public void onPurchaseResult(com.android.billingclient.api.d_2 billingResult, List purchases) {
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
