// Stand-in for ONE store IAP's PurchaseClient: an in-memory store that is installed and connects at once. A purchase flow ends as cancelled
// by the user unless markPaid(productId) was called before it; a paid purchase stays owned until consumed. Callbacks come on the main looper.
package com.gaa.sdk.iap;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class PurchaseClient {
    private static final int OK = 0;
    private static final int USER_CANCELED = 1;
    private static final int ITEM_ALREADY_OWNED = 7;
    private static final int ITEM_NOT_OWNED = 8;
    private static final Set<String> paid = new HashSet<>();
    private static final Map<String, PurchaseData> owned = new LinkedHashMap<>();

    private final PurchasesUpdatedListener listener;
    private volatile boolean ready;

    private PurchaseClient(PurchasesUpdatedListener listener) {
        this.listener = listener;
    }

    /** Test hook: the user pays in the next purchase flow for this product. */
    public static void markPaid(String productId) {
        synchronized (owned) {
            paid.add(productId);
        }
    }

    public static Builder newBuilder(Context context) {
        return new Builder();
    }

    public static final class Builder {
        private PurchasesUpdatedListener listener;

        /**
         * The key is ignored, so nothing is checked against it; the stub's signatures are plain
         * SHA-256 digests, not public-key signatures.
         */
        public Builder setBase64PublicKey(String base64PublicKey) {
            return this;
        }

        public Builder setListener(PurchasesUpdatedListener listener) {
            this.listener = listener;
            return this;
        }

        public PurchaseClient build() {
            return new PurchaseClient(listener);
        }
    }

    public boolean isReady() {
        return ready;
    }

    public void startConnection(final PurchaseClientStateListener stateListener) {
        ready = true;
        post(() -> stateListener.onSetupFinished(result(OK, "success")));
    }

    public void endConnection() {
        ready = false;
    }

    /**
     * Every id asked for gets a detail, whatever the product type, with a price derived from its
     * id; unlike the store, unknown products are never left out.
     */
    public void queryProductDetailsAsync(ProductDetailsParams params, final ProductDetailsListener detailsListener) {
        final List<ProductDetail> details = new ArrayList<>();
        for (String productId : params.productIdList) {
            details.add(new ProductDetail(productId));
        }
        post(() -> detailsListener.onProductDetailsResponse(result(OK, "success"), details));
    }

    public void queryPurchasesAsync(String productType, final QueryPurchasesListener purchasesListener) {
        final List<PurchaseData> purchases = new ArrayList<>();
        synchronized (owned) {
            for (PurchaseData purchase : owned.values()) {
                if (purchase.productType.equals(productType)) {
                    purchases.add(purchase);
                }
            }
        }
        post(() -> purchasesListener.onPurchasesResponse(result(OK, "success"), purchases));
    }

    public void consumeAsync(final ConsumeParams params, final ConsumeListener consumeListener) {
        final boolean consumed;
        synchronized (owned) {
            consumed = owned.remove(params.purchaseData.purchaseToken) != null;
        }
        post(() -> consumeListener.onConsumeResponse(consumed ? result(OK, "success") : result(ITEM_NOT_OWNED, "item not owned"), params.purchaseData));
    }

    public void launchPurchaseFlow(Activity activity, PurchaseFlowParams params) {
        IapResult result = result(USER_CANCELED, "user canceled");
        List<PurchaseData> purchases = null;
        synchronized (owned) {
            for (PurchaseData purchase : owned.values()) {
                if (purchase.getProductId().equals(params.productId)) {
                    result = result(ITEM_ALREADY_OWNED, "item already owned");
                }
            }
            if (result.getResponseCode() == USER_CANCELED && paid.remove(params.productId)) {
                PurchaseData purchase = new PurchaseData(activity.getPackageName(), params);
                owned.put(purchase.purchaseToken, purchase);
                purchases = Collections.singletonList(purchase);
                result = result(OK, "success");
            }
        }
        final IapResult update = result;
        final List<PurchaseData> updated = purchases;
        post(() -> listener.onPurchasesUpdated(update, updated));
    }

    private static IapResult result(int code, String message) {
        return IapResult.newBuilder().setResponseCode(code).setMessage(message).build();
    }

    private static void post(Runnable callback) {
        new Handler(Looper.getMainLooper()).post(callback);
    }
}
