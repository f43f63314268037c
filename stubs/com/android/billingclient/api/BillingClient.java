// Stand-in for the Google Play Billing library's BillingClient: a store on this machine that lists the products
// asked for at one price and owns no purchase unless a test adds one to testPurchases.
package com.android.billingclient.api;

import android.app.Activity;
import android.content.Context;

import h0.BillingSetupCallback;
import h0.ProductsQueryListener;
import h0.PurchasesUpdatedListener;
import h0.QueryParams;
import h0.SkuDetailsCallback;

import java.util.ArrayList;
import java.util.List;

public class BillingClient {
    /** Test hook: the purchases the account owns (none unless a test adds one). */
    public static final List<Purchase> testPurchases = new ArrayList<>();
    /** Test hook: the price every product is listed at. */
    public static String testPrice = "$0.99";

    private final PurchasesUpdatedListener listener;
    private boolean connected;

    private BillingClient(PurchasesUpdatedListener listener) {
        this.listener = listener;
    }

    public static Builder newBuilder(Context context) {
        return new Builder();
    }

    public static class Builder {
        private PurchasesUpdatedListener listener;

        public Builder setListener(PurchasesUpdatedListener listener) {
            this.listener = listener;
            return this;
        }

        // pending purchases are always reported (state PENDING)
        public Builder enablePendingPurchases() {
            return this;
        }

        public BillingClient build() {
            return new BillingClient(listener);
        }
    }

    public void startConnection(BillingSetupCallback callback) {
        // Always succeeds, calling back before returning; the library binds to the Play service
        // and reports later.
        connected = true;
        callback.onSetupFinished(result());
    }

    public void endConnection() {
        connected = false;
    }

    /** OK (0) while connected, else SERVICE_DISCONNECTED (-1). */
    private BillingResult result() {
        return connected ? new BillingResult(0, "") : new BillingResult(-1, "Service disconnected");
    }

    public void queryProductDetailsAsync(QueryProductDetailsParams params, SkuDetailsCallback callback) {
        List<ProductDetails> details = new ArrayList<>();
        if (connected) {
            for (QueryProductDetailsParams.Product product : params.products) {
                details.add(new ProductDetails(product.productId, testPrice));
            }
        }
        callback.onSkuDetailsQueried(result(), details);
    }

    public void queryPurchasesAsync(QueryParams params, ProductsQueryListener listener) {
        listener.onProductsQueried(result(), connected ? new ArrayList<>(testPurchases) : new ArrayList<Purchase>());
    }

    /**
     * Reports to the PurchasesUpdatedListener: the owned purchase of the product, else USER_CANCELED (1) with no
     * purchases, as nobody pays here.
     */
    public BillingResult launchBillingFlow(Activity activity, BillingFlowParams params) {
        if (!connected) {
            return result();
        }
        // No purchase screen: the listener hears the outcome before this returns.
        List<Purchase> bought = new ArrayList<>();
        for (BillingFlowParams.ProductDetailsParams p : params.productDetailsParams) {
            for (Purchase purchase : testPurchases) {
                if (purchase.getProducts().contains(p.productDetails.getProductId())) {
                    bought.add(purchase);
                }
            }
        }
        if (bought.isEmpty()) {
            listener.onPurchasesUpdated(new BillingResult(1, "User canceled"), null);
        } else {
            listener.onPurchasesUpdated(result(), bought);
        }
        return result();
    }
}
