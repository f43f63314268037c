// Stand-in for the Google Play Billing library's BillingClientStateListener (obfuscated here as h0).
package h0;

import com.android.billingclient.api.BillingResult;

public interface BillingSetupCallback {
    void onSetupFinished(BillingResult billingResult);

    void onBillingServiceDisconnected();
}
