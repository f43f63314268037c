// Stand-in for the Google Play Billing library's Purchase: read from its JSON,
// e.g. {"productIds":["com.zenrevel.e1.livelyanimelive2dwallpaper.upgradeto4slots"],"purchaseState":1}.
package com.android.billingclient.api;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

public class Purchase {
    public static final class PurchaseState {
        public static final int UNSPECIFIED_STATE = 0;
        public static final int PURCHASED = 1;
        public static final int PENDING = 2;
    }

    private final String originalJson;
    private final List<String> products = new ArrayList<>();
    private final int purchaseState;

    public Purchase(String originalJson) throws JSONException {
        this.originalJson = originalJson;
        JSONObject json = new JSONObject(originalJson);
        JSONArray ids = json.getJSONArray("productIds");
        for (int i = 0; i < ids.length(); i++) {
            products.add(ids.getString(i));
        }
        // Here the raw value is kept, with default 0, whereas the library reports PENDING for a
        // stored 4 and PURCHASED otherwise.
        purchaseState = json.optInt("purchaseState", PurchaseState.UNSPECIFIED_STATE);
    }

    public String getOriginalJson() {
        return originalJson;
    }

    public List<String> getProducts() {
        return products;
    }

    public int getPurchaseState() {
        return purchaseState;
    }
}
