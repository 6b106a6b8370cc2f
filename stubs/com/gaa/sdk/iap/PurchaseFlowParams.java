// Stand-in for ONE store IAP's PurchaseFlowParams: the product, type, developer payload and quantity of a purchase flow.
package com.gaa.sdk.iap;

public final class PurchaseFlowParams {
    final String productId;
    final String productType;
    final String developerPayload;
    final int quantity;

    private PurchaseFlowParams(Builder builder) {
        productId = builder.productId;
        productType = builder.productType;
        developerPayload = builder.developerPayload;
        quantity = builder.quantity;
    }

    public static Builder newBuilder() {
        return new Builder();
    }

    public static final class Builder {
        private String productId;
        private String productType;
        private String developerPayload;
        private int quantity = 1;

        public Builder setProductId(String productId) {
            this.productId = productId;
            return this;
        }

        public Builder setProductType(String productType) {
            this.productType = productType;
            return this;
        }

        public Builder setDeveloperPayload(String developerPayload) {
            this.developerPayload = developerPayload;
            return this;
        }

        public Builder setQuantity(int quantity) {
            this.quantity = quantity;
            return this;
        }

        public PurchaseFlowParams build() {
            return new PurchaseFlowParams(this);
        }
    }
}
