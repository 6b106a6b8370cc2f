// Stand-in for Google Play Billing's BillingClient: an in-memory Play Store that is installed and connects at once. A purchase flow ends as
// cancelled by the user unless markPaid(productId) was called before it; a paid purchase stays owned until consumed. Callbacks come on the main looper.
package com.android.billingclient.api;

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

public class BillingClient {
    private static final int ITEM_NOT_OWNED = 8;
    private static final Set<String> paid = new HashSet<>();
    private static final Map<String, Purchase> owned = new LinkedHashMap<>();

    private final PurchasesUpdatedListener listener;
    private volatile boolean ready;

    public interface BillingResponseCode {
        int OK = 0;
        int USER_CANCELED = 1;
        int ITEM_ALREADY_OWNED = 7;
    }

    public interface ProductType {
        String INAPP = "inapp";
    }

    private BillingClient(PurchasesUpdatedListener listener) {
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

        public Builder enablePendingPurchases(PendingPurchasesParams params) {
            // The params are dropped, whereas Play Billing's build throws unless this was called.
            return this;
        }

        public Builder setListener(PurchasesUpdatedListener listener) {
            this.listener = listener;
            return this;
        }

        public BillingClient build() {
            return new BillingClient(listener);
        }
    }

    public boolean isReady() {
        return ready;
    }

    public void startConnection(final BillingClientStateListener stateListener) {
        // Ready at once and always OK, unlike Play Billing, which connects to the Play Store
        // service asynchronously and can fail.
        ready = true;
        post(() -> stateListener.onBillingSetupFinished(new BillingResult(BillingResponseCode.OK)));
    }

    public void endConnection() {
        ready = false;
    }

    public void queryProductDetailsAsync(QueryProductDetailsParams params, final ProductDetailsResponseListener responseListener) {
        final List<ProductDetails> details = new ArrayList<>();
        // Every requested id comes back as a product, whereas Play Billing returns only products
        // set up for the app.
        for (QueryProductDetailsParams.Product product : params.products) {
            details.add(new ProductDetails(product.productId, product.productType));
        }
        post(() -> responseListener.onProductDetailsResponse(new BillingResult(BillingResponseCode.OK), details));
    }

    public void queryPurchasesAsync(QueryPurchasesParams params, final PurchasesResponseListener responseListener) {
        final List<Purchase> purchases = new ArrayList<>();
        synchronized (owned) {
            for (Purchase purchase : owned.values()) {
                if (purchase.productType.equals(params.productType)) {
                    purchases.add(purchase);
                }
            }
        }
        post(() -> responseListener.onQueryPurchasesResponse(new BillingResult(BillingResponseCode.OK), purchases));
    }

    public void consumeAsync(final ConsumeParams params, final ConsumeResponseListener responseListener) {
        final boolean consumed;
        synchronized (owned) {
            consumed = owned.remove(params.purchaseToken) != null;
        }
        post(() -> responseListener.onConsumeResponse(new BillingResult(consumed ? BillingResponseCode.OK : ITEM_NOT_OWNED), params.purchaseToken));
    }

    /**
     * No purchase screen appears, unlike Play Billing; the outcome is fixed from markPaid and the
     * owned map and posted to the listener, while the returned result is always OK.
     */
    public BillingResult launchBillingFlow(Activity activity, BillingFlowParams params) {
        ProductDetails details = params.productDetailsParamsList.get(0).productDetails;
        int code = BillingResponseCode.USER_CANCELED;
        List<Purchase> purchases = null;
        synchronized (owned) {
            for (Purchase purchase : owned.values()) {
                if (purchase.getProducts().contains(details.getProductId())) {
                    code = BillingResponseCode.ITEM_ALREADY_OWNED;
                }
            }
            if (code != BillingResponseCode.ITEM_ALREADY_OWNED && paid.remove(details.getProductId())) {
                Purchase purchase = new Purchase(activity.getPackageName(), details, params.obfuscatedAccountId, params.obfuscatedProfileId);
                owned.put(purchase.getPurchaseToken(), purchase);
                purchases = Collections.singletonList(purchase);
                code = BillingResponseCode.OK;
            }
        }
        final BillingResult result = new BillingResult(code);
        final List<Purchase> update = purchases;
        post(() -> listener.onPurchasesUpdated(result, update));
        return new BillingResult(BillingResponseCode.OK);
    }

    private static void post(Runnable callback) {
        new Handler(Looper.getMainLooper()).post(callback);
    }
}
