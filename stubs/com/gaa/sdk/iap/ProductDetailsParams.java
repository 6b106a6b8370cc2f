// Stand-in for ONE store IAP's ProductDetailsParams: the product type and ids a details query asks about.
package com.gaa.sdk.iap;

import java.util.List;

public final class ProductDetailsParams {
    final String productType;
    final List<String> productIdList;

    private ProductDetailsParams(String productType, List<String> productIdList) {
        this.productType = productType;
        this.productIdList = productIdList;
    }

    public static Builder newBuilder() {
        return new Builder();
    }

    public static final class Builder {
        private String productType;
        private List<String> productIdList;

        public Builder setProductType(String productType) {
            this.productType = productType;
            return this;
        }

        public Builder setProductIdList(List<String> productIdList) {
            this.productIdList = productIdList;
            return this;
        }

        public ProductDetailsParams build() {
            return new ProductDetailsParams(productType, productIdList);
        }
    }
}
