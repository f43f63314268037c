/*
 * Wraps a Play Billing client for one activity. The constructor builds the client with the
 * caller's purchase-update listener, and startConnection connects and then hands control to a
 * SetupListener. The query methods pass along whichever callbacks the setters last stored. Callers
 * check result codes with isResultOk, which also shows an error snackbar while the activity is
 * still alive. release ends the connection and clears the client, the activity and two callbacks,
 * so the instance cannot be used after that.
 */
package com.zenrevel.e1.livelyanimelive2dwallpaper;

import android.app.Activity;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ProductDetails;
import com.android.billingclient.api.QueryProductDetailsParams;
import com.google.android.material.snackbar.Snackbar;

import h0.BillingSetupCallback;
import h0.ProductsQueryListener;
import h0.PurchasesUpdatedListener;
import h0.QueryParams;
import h0.SkuDetailsCallback;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class BillingManager {
    /**
     * Used only to show snackbars; release sets it to null, which is why each snackbar path checks
     * it first.
     */
    private Activity activity;
    private BillingClient billingClient;
    private ProductsQueryListener purchasesQueryListener;
    private PurchaseListener purchaseListener;
    private SkuDetailsCallback skuDetailsCallback;

    public interface PurchaseListener {
    }

    public interface SetupListener {
        void onReady();
    }

    public BillingManager(Activity activity, PurchasesUpdatedListener listener) {
        this.activity = activity;
        // enablePendingPurchases lets purchases arrive in the PENDING state, which the activity's
        // onPurchasesUpdated handles; purchase updates go straight to the given listener and never
        // pass through this class.
        this.billingClient = BillingClient.newBuilder(activity).setListener(listener).enablePendingPurchases().build();
    }

    public void startConnection(final SetupListener listener) {
        this.billingClient.startConnection(new BillingSetupCallback() {
            @Override
            public void onSetupFinished(BillingResult billingResult) {
                // onReady runs whatever the setup result code is, so the follow-up queries run
                // even after a failed setup and report the failure through their own results.
                listener.onReady();
            }

            @Override
            public void onBillingServiceDisconnected() {
                // A disconnect can arrive after the activity has finished or after release has
                // nulled it; both cases skip the snackbar.
                if (BillingManager.this.activity != null && !BillingManager.this.activity.isFinishing()) {
                    Snackbar.make(BillingManager.this.activity.findViewById(android.R.id.content), BillingManager.this.activity.getString(R.string.error_server), 0).show();
                }
            }
        });
    }

    /**
     * After this, billingClient is null, so startConnection, launchPurchaseFlow or either query
     * would throw a NullPointerException; the owner has to discard the instance.
     */
    public void release() {
        this.billingClient.endConnection();
        this.billingClient = null;
        this.activity = null;
        this.purchasesQueryListener = null;
        this.skuDetailsCallback = null;
    }

    /**
     * Maps BillingClient response codes. OK (0), user cancel (1), already owned (7) and not owned
     * (8) count as success. Timeout (-3) and service unavailable (2) show the server error,
     * feature unsupported (-2) and disconnected (-1) show their own messages, and any other code
     * fails without a message. Snackbar length 0 is LENGTH_LONG.
     */
    public boolean isResultOk(BillingResult billingResult) {
        if (billingResult.getResponseCode() == 0) {
            return true;
        }
        new StringBuilder("BillingResult: ").append(billingResult.getDebugMessage()).append(billingResult.getResponseCode());
        switch (billingResult.getResponseCode()) {
            case -3:
            case 2:
                if (!(this.activity == null || this.activity.isFinishing())) {
                    Snackbar.make(this.activity.findViewById(android.R.id.content), this.activity.getString(R.string.error_server), 0).show();
                }
                return false;
            case -2:
                if (!(this.activity == null || this.activity.isFinishing())) {
                    Snackbar.make(this.activity.findViewById(android.R.id.content), this.activity.getString(R.string.error_bill_unsupp), 0).show();
                }
                return false;
            case -1:
                if (!(this.activity == null || this.activity.isFinishing())) {
                    Snackbar.make(this.activity.findViewById(android.R.id.content), "Failed To connect. Google Play Services not available.", 0).show();
                }
                return false;
            // A user cancel returns true, so callers must still handle a null or empty list;
            // onPurchasesUpdated checks for null for this reason.
            case 1:
                return true;
            case 7:
            case 8:
                return true;
            default:
                return false;
        }
    }

    public void setPurchaseListener(final PurchaseListener listener) {
        this.purchaseListener = listener;
    }

    public void setSkuDetailsListener(final SkuDetailsCallback listener) {
        this.skuDetailsCallback = listener;
    }

    public void setPurchaseHistoryListener(final ProductsQueryListener listener) {
        this.purchasesQueryListener = listener;
    }

    /**
     * Starts the flow for exactly one product; the outcome arrives later through the
     * PurchasesUpdatedListener given to the constructor, not through this method.
     */
    public void launchPurchaseFlow(Activity activity, ProductDetails skuInfo) {
        List paramsList = new ArrayList();
        paramsList.add(BillingFlowParams.ProductDetailsParams.newBuilder().setProductDetails(skuInfo).build());
        this.billingClient.launchBillingFlow(activity, BillingFlowParams.newBuilder().setProductDetailsParamsList(paramsList).build());
    }

    /**
     * Builds one in-app product entry per id in a single request; for example, three ids give
     * three entries. Each element is cast to String.
     */
    public void querySkuDetails(ArrayList skuNames) {
        List paramsList = new ArrayList(skuNames.size());
        Iterator it = skuNames.iterator();
        while (it.hasNext()) {
            paramsList.add(QueryProductDetailsParams.Product.newBuilder().setProductId((String) it.next()).setProductType("inapp").build());
        }
        // Passes skuDetailsCallback as it is at call time, so setSkuDetailsListener must run first
        // or the result goes to null or an older callback.
        this.billingClient.queryProductDetailsAsync(QueryProductDetailsParams.newBuilder().setProductList(paramsList).build(), this.skuDetailsCallback);
    }

    public void queryPurchases() {
        // Asks for owned in-app purchases; the result goes to purchasesQueryListener, which must
        // already be set.
        this.billingClient.queryPurchasesAsync(QueryParams.newBuilder().setProductType("inapp").build(), this.purchasesQueryListener);
    }
}
