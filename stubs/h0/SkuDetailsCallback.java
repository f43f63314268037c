// Stand-in for the Google Play Billing library's ProductDetailsResponseListener (obfuscated here as h0).
package h0;

import com.android.billingclient.api.BillingResult;

import java.util.List;

public interface SkuDetailsCallback {
    void onSkuDetailsQueried(BillingResult billingResult, List productDetails);
}
