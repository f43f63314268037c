/*
 * Once billing setup reports ready, this registers a PurchaseUpdateListener that reads the product
 * list and activity kept here, and only then starts the purchase query, so the results reach that
 * listener.
 */
package com.zenrevel.e1.livelyanimelive2dwallpaper.MainActivity;

import com.zenrevel.e1.livelyanimelive2dwallpaper.BillingManager;

import java.util.List;

class BillingReadyCallback implements BillingManager.SetupListener {
        final MainActivity activity;
        final List models;

        BillingReadyCallback(MainActivity activity, List models) {
            this.activity = activity;
            this.models = models;
        }

        @Override
        public void onReady() {
            activity.billing.setPurchaseHistoryListener(new PurchaseUpdateListener(this));
            activity.billing.queryPurchases();
        }
    }
