// Stand-in for the Google Play Billing library's QueryProductDetailsParams: the products a details query asks for.
package com.android.billingclient.api;

import java.util.List;

public class QueryProductDetailsParams {
    final List<Product> products;

    private QueryProductDetailsParams(List<Product> products) {
        this.products = products;
    }

    public static Builder newBuilder() {
        return new Builder();
    }

    public static class Builder {
        private List<Product> products;

        public Builder setProductList(List<Product> products) {
            this.products = products;
            return this;
        }

        public QueryProductDetailsParams build() {
            return new QueryProductDetailsParams(products);
        }
    }

    public static class Product {
        final String productId;

        private Product(String productId) {
            this.productId = productId;
        }

        public static Builder newBuilder() {
            return new Builder();
        }

        public static class Builder {
            private String productId;

            public Builder setProductId(String productId) {
                this.productId = productId;
                return this;
            }

            // every product of this store is a one-time ("inapp") product
            public Builder setProductType(String productType) {
                // The type is dropped here, while the library keeps it on the product.
                return this;
            }

            /**
             * Unlike the library, whose build() throws when the id or type is unset, this stub
             * builds from any id, null included.
             */
            public Product build() {
                return new Product(productId);
            }
        }
    }
}
