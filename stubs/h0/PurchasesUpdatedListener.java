// Stand-in for the Google Play Billing library's PurchasesUpdatedListener (obfuscated here as h0).
package h0;

import com.android.billingclient.api.BillingResult;

import java.util.List;

public interface PurchasesUpdatedListener {
    void onPurchasesUpdated(BillingResult billingResult, List purchases);
}
