/*
 * Runs when billing setup finishes: it registers new result listeners on the activity's
 * BillingManager, then starts the owned-purchases and product-details queries for the given sku
 * list.
 */
package com.zenrevel.e1.livelyanimelive2dwallpaper;

import java.util.ArrayList;

class UpgradeSetupListener implements BillingManager.SetupListener {
    final SlotActivity activity;
    final ArrayList skus;

    UpgradeSetupListener(SlotActivity activity, ArrayList<String> skus) {
        this.activity = activity;
        this.skus = skus;
    }

    @Override
    public void onReady() {
        // Each setter comes before its query because the query passes the stored callback at call
        // time.
        this.activity.billing.setPurchaseHistoryListener(new PurchaseQueryListener(this));
        this.activity.billing.queryPurchases();
        this.activity.billing.setSkuDetailsListener(new SkuDetailsListener(this));
        this.activity.billing.querySkuDetails(skus);
    }
}
