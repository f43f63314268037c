// Stand-in for the Google Play Billing library's PurchasesResponseListener (obfuscated here as h0).
package h0;

import com.android.billingclient.api.BillingResult;

import java.util.List;

public interface ProductsQueryListener {
    void onProductsQueried(BillingResult billingResult, List purchases);
}
