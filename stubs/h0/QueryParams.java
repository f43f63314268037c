// Stand-in for the Google Play Billing library's QueryPurchasesParams (obfuscated here as h0).
package h0;

public class QueryParams {
    public static Builder newBuilder() {
        return new Builder();
    }

    public static class Builder {
        // every product of this store is a one-time ("inapp") product
        public Builder setProductType(String productType) {
            // Ignored, unlike Play Billing.
            return this;
        }

        public QueryParams build() {
            return new QueryParams();
        }
    }
}
