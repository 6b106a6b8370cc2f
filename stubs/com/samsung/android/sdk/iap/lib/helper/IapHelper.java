// Stand-in for Samsung IAP's IapHelper: an in-memory Galaxy Store that is installed and answers at once. A payment ends as cancelled by the user
// unless markPaid(itemId) was called before it; a paid item stays owned until consumed. Callbacks come on the main looper.
package com.samsung.android.sdk.iap.lib.helper;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.samsung.android.sdk.iap.lib.listener.OnConsumePurchasedItemsListener;
import com.samsung.android.sdk.iap.lib.listener.OnGetOwnedListListener;
import com.samsung.android.sdk.iap.lib.listener.OnGetProductsDetailsListener;
import com.samsung.android.sdk.iap.lib.listener.OnPaymentListener;
import com.samsung.android.sdk.iap.lib.vo.ConsumeVo;
import com.samsung.android.sdk.iap.lib.vo.ErrorVo;
import com.samsung.android.sdk.iap.lib.vo.OwnedProductVo;
import com.samsung.android.sdk.iap.lib.vo.ProductVo;
import com.samsung.android.sdk.iap.lib.vo.PurchaseVo;

import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

public class IapHelper {
    private static final int NONE = 0;
    private static final int PAYMENT_CANCELED = 1;
    private static final int ALREADY_PURCHASED = -1003;
    private static final int ITEM_NOT_OWNED = -1005;
    private static final String ITEM_TYPE = "item";
    private static final SecureRandom random = new SecureRandom();
    private static final Set<String> paid = new HashSet<>();
    private static final Map<String, PurchaseVo> owned = new LinkedHashMap<>();
    private static IapHelper instance;

    private HelperDefine.OperationMode operationMode;
    private boolean showErrorDialog = true;

    private IapHelper() {
    }

    /** Test hook: the user pays in the next payment for this item. */
    public static void markPaid(String itemId) {
        synchronized (owned) {
            paid.add(itemId);
        }
    }

    public static synchronized IapHelper getInstance(Context context) {
        if (null == instance) {
            instance = new IapHelper();
        }
        return instance;
    }

    /**
     * Stored but changes nothing; in Samsung IAP test mode every payment succeeds without
     * charging.
     */
    public void setOperationMode(HelperDefine.OperationMode operationMode) {
        this.operationMode = operationMode;
    }

    /**
     * Stored but no dialog is ever shown; Samsung IAP shows error dialogs when this is true.
     */
    public void setShowErrorDialog(boolean showErrorDialog) {
        this.showErrorDialog = showErrorDialog;
    }

    public boolean startPayment(String itemId, String passThroughParam, final OnPaymentListener listener) {
        ErrorVo error = new ErrorVo(PAYMENT_CANCELED, "Payment canceled");
        PurchaseVo purchase = null;
        synchronized (owned) {
            for (PurchaseVo item : owned.values()) {
                if (item.getItemId().equals(itemId)) {
                    error = new ErrorVo(ALREADY_PURCHASED, "Already purchased");
                }
            }
            if (error.getErrorCode() == PAYMENT_CANCELED && paid.remove(itemId)) {
                String paymentId = String.format(Locale.US, "PAY%013d%06d", System.currentTimeMillis(), random.nextInt(1000000));
                // the store's purchase id is derived from the payment id, so the server side can check the receipt
                StringBuilder purchaseId = new StringBuilder();
                try {
                    for (byte b : java.security.MessageDigest.getInstance("SHA-256").digest(paymentId.getBytes(java.nio.charset.StandardCharsets.UTF_8))) {
                        purchaseId.append(String.format(Locale.US, "%02x", b));
                    }
                } catch (java.security.NoSuchAlgorithmException e) {
                    throw new IllegalStateException(e);
                }
                purchase = new PurchaseVo(itemId, currencyCode(), price(itemId), passThroughParam, paymentId, purchaseId.toString(),
                        new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(new Date()));
                owned.put(purchase.getPurchaseId(), purchase);
                error = new ErrorVo(NONE, "");
            }
        }
        final ErrorVo result = error;
        final PurchaseVo bought = purchase;
        post(() -> listener.onPayment(result, bought));
        return true;
    }

    /**
     * Only "item" lists anything; Samsung IAP also takes "subscription" and "all", where "all"
     * includes these items.
     */
    public void getOwnedList(String productType, final OnGetOwnedListListener listener) {
        final ArrayList<OwnedProductVo> items = new ArrayList<>();
        synchronized (owned) {
            for (PurchaseVo item : owned.values()) {
                if (ITEM_TYPE.equals(productType)) {
                    items.add(new OwnedProductVo(item));
                }
            }
        }
        post(() -> listener.onGetOwnedProducts(new ErrorVo(NONE, ""), items));
    }

    /**
     * An empty id string gives no products here, while Samsung IAP returns all of the app's
     * products.
     */
    public void getProductsDetails(String itemIds, final OnGetProductsDetailsListener listener) {
        final ArrayList<ProductVo> products = new ArrayList<>();
        for (String itemId : itemIds.split(",")) {
            if (!itemId.trim().isEmpty()) {
                products.add(new ProductVo(itemId.trim(), currencyCode(), price(itemId.trim())));
            }
        }
        post(() -> listener.onGetProducts(new ErrorVo(NONE, ""), products));
    }

    public void consumePurchasedItems(String purchaseIds, final OnConsumePurchasedItemsListener listener) {
        final ArrayList<ConsumeVo> consumed = new ArrayList<>();
        synchronized (owned) {
            for (String purchaseId : purchaseIds.split(",")) {
                if (null != owned.remove(purchaseId.trim())) {
                    consumed.add(new ConsumeVo(purchaseId.trim(), NONE, "success"));
                }
            }
        }
        final ErrorVo error = consumed.isEmpty() ? new ErrorVo(ITEM_NOT_OWNED, "Item not owned") : new ErrorVo(NONE, "");
        post(() -> listener.onConsumePurchasedItems(error, consumed));
    }

    private static String currencyCode() {
        return "USD";
    }

    /**
     * Made up from the id: floorMod(hashCode, 20) = 3 gives (99 + 300) / 100 = 3.99; the store
     * gives the seller's price.
     */
    private static Double price(String itemId) {
        return (99 + 100 * Math.floorMod(itemId.hashCode(), 20)) / 100.0;
    }

    private static void post(Runnable callback) {
        new Handler(Looper.getMainLooper()).post(callback);
    }
}
