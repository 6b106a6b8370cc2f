/*
 * Implements the Google Play Billing store: connecting a BillingClient, launching one-time in-app
 * purchase flows for normal or refund purchases, consuming purchases, and listing or
 * force-consuming owned items. Each entry point starts a new single-thread executor that blocks on
 * Tasks.await over the callback-based helpers, then posts listener results to the UI thread.
 * Before a flow starts, transaction id, payload and price are upserted into the SDK config per
 * product. The flow's profile id packs transaction id, purchase type and game account number, and
 * buildBillingResult reads both back when onPurchasesUpdated fires.
 */
package com.welbelor.mocaa;

import android.app.Activity;
import android.content.Context;
import android.content.IntentFilter;
import android.os.Build;
import android.text.TextUtils;
import android.util.Log;

import com.android.billingclient.api.AccountIdentifiers;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ConsumeParams;
import com.android.billingclient.api.ConsumeResponseListener;
import com.android.billingclient.api.PendingPurchasesParams;
import com.android.billingclient.api.ProductDetails;
import com.android.billingclient.api.ProductDetailsResponseListener;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesResponseListener;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.QueryProductDetailsParams;
import com.android.billingclient.api.QueryPurchasesParams;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.TaskCompletionSource;
import com.google.android.gms.tasks.Tasks;
import com.welbelor.mocaa.result.MocaaBillingResult;
import com.welbelor.mocaa.result.MocaaListener;
import com.welbelor.mocaa.result.MocaaResult;

import java.util.Collections;
import java.util.List;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Registered as the BillingClient's purchases-updated listener in initBillingClient, so every
 * purchase outcome after launchBillingFlow arrives in onPurchasesUpdated rather than at the launch
 * call.
 */
public class PlayStoreBillingProvider extends MocaaBillingProvider implements PurchasesUpdatedListener {
    static final String TAG = "m";
    /**
     * Last activity passed to an entry point; initBillingClient unregisters the receiver from it,
     * and onPurchasesUpdated posts results through it.
     */
    private Activity activity = null;
    /**
     * Package-private so UnconsumedItemsTask can pass it to queryPurchases; null until the first
     * initBillingClient and again after onDestroy, which makes the next call build a new client.
     */
    BillingClient billingClient = null;
    /**
     * Registered for the PURCHASES_UPDATED action on each initBillingClient call and unregistered
     * in onDestroy.
     */
    private final IabBroadcastReceiver purchaseReceiver = new IabBroadcastReceiver();
    /**
     * productId, isRefund and billingListener hold the state of the most recently launched flow;
     * onPurchasesUpdated reads them later on another thread, so a second launch before the first
     * completes replaces the values the first result is reported with.
     */
    private String productId = "";
    private boolean isRefund = false;
    private MocaaListener.BillingListener billingListener = null;

    @Override
    public void initialize(final Activity activity, final MocaaListener.StoreListener storeListener) {
        // Tasks.await blocks and may not run on the main thread, so the wait happens on a new
        // executor thread; with no timeout it waits until setup calls back, and storeListener is
        // called on that worker thread rather than posted to the UI thread.
        Executors.newSingleThreadScheduledExecutor().execute(new Runnable() {
            @Override
            public void run() {
                try {
                    int result = Tasks.await(initBillingClient(activity));
                    // A non-OK setup code becomes error 103017; any other exception maps to 103001
                    // below.
                    CodedException.throwIfNot(result == BillingClient.BillingResponseCode.OK, 103017, "Failed to init store : " + result);
                    if (null != storeListener) {
                        storeListener.onResult(MocaaResult.resultFromErrorCode(1));
                    }
                } catch (CodedException e) {
                    if (null != storeListener) {
                        storeListener.onResult(MocaaResult.resultFromError(e.getCode(), e.getMessage()));
                    }
                } catch (Exception e) {
                    if (null != storeListener) {
                        storeListener.onResult(MocaaResult.resultFromError(103001, e.getMessage()));
                    }
                }
            }
        });
    }

    @Override
    public void onDestroy(Activity activity) {
        // Ends the connection and drops the client so the next initBillingClient builds a new one;
        // unregisterReceiver throws if the receiver is not registered with this activity, which
        // the empty catch absorbs.
        try {
            if (null != billingClient) {
                billingClient.endConnection();
                billingClient = null;
            }
            if (null != purchaseReceiver) {
                activity.unregisterReceiver(purchaseReceiver);
            }
        } catch (Exception e) {
        }
    }

    @Override
    public String getStoreType() {
        return "playstore";
    }

    @Override
    public void purchaseItem(Activity activity, String productId, String transactionId, String developerPayload, MocaaListener.BillingListener listener) {
        launchPurchaseFlow(activity, productId, transactionId, developerPayload, false, listener);
    }

    @Override
    public void refundPurchase(Activity activity, String productId, String transactionId, MocaaListener.ApiListener listener) {
        // Refunds reuse the purchase flow with isRefund true and an empty developer payload;
        // RefundBillingListener turns the billing result into a server update and, on success, a
        // consume.
        launchPurchaseFlow(activity, productId, transactionId, "", true, new RefundBillingListener(this, listener, activity));
    }


    /**
     * Records the flow's state in fields for onPurchasesUpdated, then on a worker thread validates
     * input and ownership, stores per-product data and opens the Play purchase screen. Only
     * failures before launch are reported here; the purchase outcome arrives in
     * onPurchasesUpdated.
     */
    private void launchPurchaseFlow(final Activity activity, final String productId, final String transactionId, final String developerPayload,
                                    final boolean isRefund, final MocaaListener.BillingListener listener)
    {
        this.activity = activity;
        this.billingListener = listener;
        this.productId = productId;
        this.isRefund = isRefund;

        Executors.newSingleThreadExecutor().execute(new Runnable() {
            @Override
            public void run() {
                // Error codes are offsets from this base: a normal purchase with an empty product
                // id fails with 103100 + 13 = 103113, the same check during a refund with 103213.
                int baseErrorCode = isRefund ? 103200 : 103100;
                String purchaseType = isRefund ? "refund" : "normal";
                String logType = isRefund ? "REFUND" : "PURCHASE";
                JSONObject logParams = new JSONObject();
                try {
                    MocaaSDKImp sdkImp = MocaaSDK.getSdk();
                    logParams.put("product_id", (null != productId ? productId : ""));
                    logParams.put("transaction_id", (null != transactionId ? transactionId : ""));
                    logParams.put("purchase_type", purchaseType);
                    logParams.put("is_refund", isRefund);

                    // Waits at most 10 seconds for the connection; a timeout throws
                    // TimeoutException and is reported as baseErrorCode + 1. A failed task
                    // surfaces from Tasks.await as ExecutionException, so codes set inside the
                    // query helpers also end up in the generic catch.
                    int result = Tasks.await(initBillingClient(activity), 10, TimeUnit.SECONDS);
                    CodedException.throwIfNot(result == BillingClient.BillingResponseCode.OK,
                            baseErrorCode + 17, "Failed to init store : " + result);
                    CodedException.throwIfNot(!TextUtils.isEmpty(productId),
                            baseErrorCode + 13, "Empty product id");
                    CodedException.throwIfNot(!TextUtils.isEmpty(transactionId),
                        baseErrorCode + 6, "Invalid transaction id : " + StringUtil.nullToEmpty(transactionId));

                    // the product must not be owned already
                    List<Purchase> purchases = Tasks.await(queryPurchases(billingClient, baseErrorCode, productId));
                    // queryPurchases filtered to this id returns its owned purchases, so any entry
                    // means the product is still held and the flow stops with baseErrorCode + 12.
                    CodedException.throwIfNot(purchases.isEmpty(),
                            (baseErrorCode + 12), "Already owned : "+ productId + ", code : " + BillingClient.BillingResponseCode.ITEM_ALREADY_OWNED);

                    List<ProductDetails> list = Tasks.await(queryProductDetails(billingClient, baseErrorCode, Collections.singletonList(productId)));
                    // queryProductDetails fails its task on an empty response, so this check
                    // triggers only when the response held none of the requested ids.
                    CodedException.throwIfNot(!list.isEmpty(), (baseErrorCode + 11), "Not available : " + productId);
                    ProductDetails productDetails = list.get(0);

                    // Must run before the flow: it upserts transaction id, developer payload and
                    // price under productId in the SDK config, which buildBillingResult and
                    // onPurchasesUpdated read back when the purchase returns.
                    String obfuscatedAccountId = createObfuscatedAccountId(productId, transactionId, developerPayload, productDetails.getOneTimePurchaseOfferDetails());
                    // The profile id carries transaction id, an R or N refund marker and the game
                    // account number; buildBillingResult parses it with PurchaseData2.setData to
                    // recover them from the purchase itself.
                    String profileId = PurchaseData2.join(transactionId, (isRefund ? "R" : "N"), sdkImp.getGameAccountNo());
                    BillingFlowParams.ProductDetailsParams params = BillingFlowParams.ProductDetailsParams.newBuilder()
                            .setProductDetails(productDetails)
                            .build();
                    BillingFlowParams flowParams = BillingFlowParams.newBuilder()
                            .setProductDetailsParamsList(Collections.singletonList(params))
                            .setObfuscatedAccountId(obfuscatedAccountId)
                            .setObfuscatedProfileId(profileId)
                            .build();

                    // The outcome, including user cancel, is delivered to onPurchasesUpdated
                    // through the listener set on the client.
                    billingClient.launchBillingFlow(activity, flowParams);
                } catch (CodedException e) {
                    MocaaLog.logError(TAG, e.toString());
                    logPlatformError(logType, e.getCode(), e.getMessage(), logParams);
                    notifyBillingResult(activity, listener, MocaaBillingResult.resultFromError(productId, transactionId, developerPayload, e.getCode(), e.getMessage()));
                } catch (Exception e) {
                    MocaaLog.logException(TAG, e.toString());
                    // The platform log records code 6 while the caller receives baseErrorCode + 1,
                    // for example 103101 for a normal purchase.
                    logPlatformError(logType, 6, e.getMessage(), logParams);
                    notifyBillingResult(activity, listener, MocaaBillingResult.resultFromError(productId, transactionId, developerPayload, baseErrorCode + 1, e.getMessage()));
                }
            }
        });
    }


    @Override
    public void unconsumedItems(Activity activity, String functionType, MocaaListener.UnconsumeDetailListener listener) {
        this.activity = activity;
        // Only the exact string init selects base 103000; null is treated as empty and, like any
        // other value, selects 103300.
        int baseErrorCode = StringUtil.nullToEmpty(functionType).equals("init") ? 103000 : 103300;
        Executors.newSingleThreadExecutor().execute(new UnconsumedItemsTask(this, activity, baseErrorCode, listener));
    }


    /**
     * Posts the listener call to the UI thread; if activity or listener is null the result is
     * dropped without notice.
     */
    final void notifyUnconsumedResult(Activity activity,
                                MocaaListener.UnconsumeDetailListener listener,
                                MocaaResult result,
                                List<MocaaBillingResult> billingResultList,
                                List<JSONObject> logParamsList) {
        if (null != activity && null != listener) {
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    listener.onResult(result, billingResultList, logParamsList);
                }
            });
        }
    }


    /**
     * Consumes one purchase described by a MocaaBillingResult and reports exactly one result
     * through notifyBillingResult in the finally block: the original result on success, an error
     * result otherwise.
     */
    @Override
    public void consumedItem(final Activity activity, final MocaaBillingResult billingResult, final MocaaListener.BillingListener listener) {
        this.activity = activity;
        Executors.newSingleThreadExecutor().execute(new Runnable() {
            @Override
            public void run() {
                String productId = "";
                String transactionId = "";
                String developerPayload = "";
                String purchaseType = "";
                // Refund handling is inferred from the stored purchase type string; a null
                // billingResult falls back to the purchase base 103100.
                boolean isRefund = null != billingResult && StringUtil.nullToEmpty(billingResult.getPurchaseType()).equals("refund");
                int baseErrorCode = isRefund ? 103200 : 103100;
                MocaaBillingResult resultData = billingResult;
                JSONObject logParams = new JSONObject();
                JSONObject errorParams = new JSONObject();
                try {
                    MocaaSDKImp sdkImp = MocaaSDK.getSdk();
                    MocaaConfig config = sdkImp.getConfig();
                    int result = Tasks.await(initBillingClient(activity), 10, TimeUnit.SECONDS);
                    CodedException.throwIfNot(result == BillingClient.BillingResponseCode.OK,
                            baseErrorCode + 17, "Failed to init store : " + result);

                    // The client is connected before this null check, so a null billingResult
                    // still waits for setup and then fails with 103106.
                    CodedException.throwIfNot(null != billingResult, baseErrorCode + 6, "No MocaaBillingResult");

                    productId = billingResult.getProductId();
                    transactionId = billingResult.getTransactionId();
                    developerPayload = billingResult.getDeveloperPayload();
                    purchaseType = billingResult.getPurchaseType();

                    JSONObject purchaseData = billingResult.getPurchaseData();
                    // INAPP_PURCHASE_DATA holds Purchase.getOriginalJson() as written by
                    // buildBillingResult; token and order id come from that JSON, and missing keys
                    // give empty strings through optString.
                    JSONObject googlePurchaseData = new JSONObject(purchaseData.optString("INAPP_PURCHASE_DATA"));
                    String purchaseToken = googlePurchaseData.optString("purchaseToken");
                    String orderId = googlePurchaseData.optString("orderId");
                    // consumePurchase completes with false for a non-OK response rather than
                    // failing, so only exceptions divert to the catch blocks; after it returns,
                    // the per-product config entry is removed.
                    Tasks.await(consumePurchase(billingClient, purchaseToken));
                    config.removeGoogleBillingProperty(productId);

                    // 로깅
                    try {
                        // pgs_player_id is filled only when MocaaUtils.isAoPC reports true;
                        // failures in this block are swallowed so they cannot turn a finished
                        // consume into an error result.
                        boolean isPc = MocaaUtils.isAoPC(activity);
                        logParams.put("store_type", getStoreType());
                        logParams.put("product_id", productId);
                        logParams.put("transaction_id", transactionId);
                        logParams.put("order_id", orderId);
                        logParams.put("pgs_player_id", (isPc ? sdkImp.getPlayerId() : ""));
                        logParams.put("is_pc", isPc);
                        logParams.put("purchase_type", purchaseType);
                        logPlatformInfo("CONSUME", logParams);
                    } catch (Exception e) {
                    }
                } catch (CodedException e) {
                    MocaaLog.logError(TAG, e.toString());
                    try {
                        errorParams.put("product_id", productId);
                        errorParams.put("transaction_id", transactionId);
                        errorParams.put("purchase_type", purchaseType);
                        logPlatformError("CONSUME", e.getCode(), e.getMessage(), errorParams);
                    } catch (Exception ex) {
                    }
                    // The locals still hold whatever was copied before the failure, or empty
                    // strings if it happened before the copy.
                    resultData = MocaaBillingResult.resultFromError(productId, transactionId, developerPayload, e.getCode(), e.getMessage());
                } catch (Exception e) {
                    MocaaLog.logException(TAG, e.toString());
                    try {
                        errorParams.put("product_id", productId);
                        errorParams.put("transaction_id", transactionId);
                        errorParams.put("purchase_type", purchaseType);
                        logPlatformError("CONSUME", 6, e.getMessage(), errorParams);
                    } catch (Exception ex) {
                    }
                    resultData = MocaaBillingResult.resultFromError(productId, transactionId, developerPayload, baseErrorCode + 1, e.getMessage());
                } finally {
                    notifyBillingResult(activity, listener, resultData);
                }
            }
        });
    }


    /**
     * Consumes every owned in-app purchase one at a time and always reports the code 1 result on
     * the UI thread, even when connecting or querying fails; those failures only reach the
     * platform log.
     */
    @Override
    public void forceConsumeAllItems(final Activity activity, final MocaaListener.ForceConsumeAllProductsListener listener) {
        Executors.newSingleThreadExecutor().execute(new Runnable() {
            @Override
            public void run() {
                JSONObject logParams = new JSONObject();

                try {
                    MocaaSDKImp sdkImp = MocaaSDK.getSdk();
                    MocaaConfig config = sdkImp.getConfig();
                    int result = Tasks.await(initBillingClient(activity), 10, TimeUnit.SECONDS);
                    // Uses fixed code 3 for a setup failure rather than a base offset; other
                    // exceptions log 103401.
                    CodedException.throwIfNot(result == BillingClient.BillingResponseCode.OK, 3,
                            "Failed to init store : " + result);

                    // An empty product id disables filtering, so all owned in-app purchases are
                    // returned.
                    List<Purchase> purchases = Tasks.await(queryPurchases(billingClient, 103400, ""));
                    JSONArray consumeProductArray = new JSONArray();
                    // Each purchase is consumed independently; an exception skips just that item,
                    // so consume_list holds the order ids whose consume call completed, including
                    // ones that completed with false.
                    for (Purchase purchase : purchases) {
                        try {
                            String productId = purchase.getProducts().get(0);
                            String orderId = purchase.getOrderId();
                            Tasks.await(consumePurchase(billingClient, purchase.getPurchaseToken()));
                            config.removeGoogleBillingProperty(productId);
                            consumeProductArray.put(orderId);
                        } catch (Exception ex) {
                            // continue. 다른 아이템 컨슘 계속
                        }
                    }
                    logParams.put("consume_list", consumeProductArray);
                    logPlatformInfo("FORCECONSUME", logParams);
                } catch (CodedException e) {
                    MocaaLog.logException(TAG, e.toString());
                    logPlatformError("FORCECONSUME", e.getCode(), e.getMessage(), null);
                } catch (Exception e) {
                    MocaaLog.logException(TAG, e.toString());
                    logPlatformError("FORCECONSUME", 103401, e.getMessage(), null);
                } finally {
                    if (null != listener) {
                        activity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                listener.onResult(MocaaResult.resultFromErrorCode(1));
                            }
                        });
                    }
                }
            }
        });
    }


    /**
     * Called by the billing library; the work moves to a new executor thread because
     * buildBillingResult blocks on Tasks.await, and one result is posted per purchase in the list.
     */
    @Override
    public void onPurchasesUpdated(final BillingResult billingResult, final List<Purchase> purchases) {
        Executors.newSingleThreadExecutor().execute(new Runnable() {
            @Override
            public void run() {
                // Snapshots the fields of the most recent launch; productId and the stored
                // property supply the ids used in error results.
                Activity activity = PlayStoreBillingProvider.this.activity;
                MocaaListener.BillingListener listener = PlayStoreBillingProvider.this.billingListener;
                String productId = PlayStoreBillingProvider.this.productId;
                String transactionId = "";
                String developerPayload = "";
                String purchaseType = "";
                int baseErrorCode = PlayStoreBillingProvider.this.isRefund ? 103200 : 103100;
                int responseCode = billingResult.getResponseCode();

                try {
                    // Transaction id and developer payload stored for the launched product fill
                    // error results when no purchase gets parsed.
                    JSONObject params = getBillingProperty(PlayStoreBillingProvider.this.productId);
                    transactionId = params.optString("transaction_id");
                    developerPayload = params.optString("developer_payload");

                    boolean isUserCancel = (responseCode == BillingClient.BillingResponseCode.USER_CANCELED);
                    // User cancel maps to fixed code 100302; any other non-OK response gives
                    // baseErrorCode + 2, for example 103202 during a refund.
                    int code = (isUserCancel ? 100302 : (baseErrorCode + 2));
                    String message = (isUserCancel ? "User cancel" : "Failed to purchase updated : " + PlayStoreBillingProvider.this.productId + ", code : " + responseCode);
                    CodedException.throwIfNot(responseCode == BillingClient.BillingResponseCode.OK, code, message);
                    CodedException.throwIfNot(null != purchases, baseErrorCode + 11, "No purchase data : " + PlayStoreBillingProvider.this.productId + ", code : " + responseCode);

                    for (final Purchase purchase : purchases) {
                        // Each purchase is rebuilt from its own product id and profile id, so the
                        // reported ids come from the purchase rather than from the launch fields.
                        MocaaBillingResult billingResult = buildBillingResult(purchase, baseErrorCode);
                        productId = StringUtil.nullToEmpty(billingResult.getProductId());
                        transactionId = StringUtil.nullToEmpty(billingResult.getTransactionId());
                        developerPayload = StringUtil.nullToEmpty(billingResult.getDeveloperPayload());
                        purchaseType = StringUtil.nullToEmpty(billingResult.getPurchaseType());

                        try {
                            MocaaSDKImp sdkImp = MocaaSDK.getSdk();
                            JSONObject purchaseData = billingResult.getPurchaseData();
                            String savedTransactionId = StringUtil.nullToEmpty(billingResult.getTransactionId());
                            if (!savedTransactionId.isEmpty() && !transactionId.equals(savedTransactionId)) {
                                transactionId = savedTransactionId;
                            }

                            JSONObject logParams = new JSONObject();
                            logParams.put("game_account_no", sdkImp.getGameAccountNo());
                            logParams.put("transaction_id", transactionId);
                            logParams.put("store_type", StringUtil.nullToEmpty(getStoreType()));
                            logParams.put("product_id", productId);
                            logParams.put("order_id", StringUtil.nullToEmpty(purchase.getOrderId()));
                            logParams.put("currency_code", StringUtil.nullToEmpty(purchaseData.optString("CURRENCY_CODE")));
                            logParams.put("price", StringUtil.nullToEmpty(purchaseData.optString("PRICE")));
                            logParams.put("quantity", billingResult.getQuantity());
                            logParams.put("purchase_type", purchaseType);
                            logParams.put("saved_transaction_id", savedTransactionId);
                            // Logging failures are swallowed; the result is posted regardless.
                            logPlatformInfo("PURCHASE", logParams);
                        } catch (Exception ex) {
                        }

                        notifyBillingResult(activity, listener, billingResult);
                    }
                } catch (CodedException e) {
                    try {
                        JSONObject logParams = new JSONObject();
                        logParams.put("product_id", productId);
                        logParams.put("transaction_id", transactionId);
                        logParams.put("purchase_type", purchaseType);
                        logPlatformError("PURCHASE", e.getCode(), e.getMessage(), logParams);
                    } catch (Exception ex) {
                    }

                    MocaaLog.logException(TAG, e.toString());
                    notifyBillingResult(activity, listener, MocaaBillingResult.resultFromError(productId, transactionId, developerPayload, e.getCode(), e.getMessage()));
                } catch (Exception e) {
                    try {
                        JSONObject logParams = new JSONObject();
                        logParams.put("product_id", productId);
                        logParams.put("transaction_id", transactionId);
                        logParams.put("purchase_type", purchaseType);
                        // The log records the billing response code while the caller receives
                        // baseErrorCode + 1.
                        logPlatformError("PURCHASE", responseCode, e.getMessage(), logParams);
                    } catch (Exception ex) {
                    }

                    MocaaLog.logException(TAG, e.toString());
                    notifyBillingResult(activity, listener, MocaaBillingResult.resultFromError(productId, transactionId, developerPayload, baseErrorCode + 1, e.getMessage()));
                }
            }
        });
    }

    /**
     * Builds a success MocaaBillingResult for a purchase, taking ids from the stored per-product
     * config and price from a fresh product-details query. Any failure in the query block is
     * logged and ignored, leaving defaults: empty currency and price, 0 micros, quantity 1, empty
     * purchase type and game account 0.
     */
    MocaaBillingResult buildBillingResult(Purchase purchase, int baseErrorCode) {
        int gameAccountNo = 0;
        List<String> products = purchase.getProducts();
        // Only the first product of the purchase is used; an empty product list throws here,
        // outside the try.
        String productId = products.get(0);

        JSONObject params = getBillingProperty(productId);
        String transactionId = params.optString("transaction_id");
        String developerPayload = params.optString("developer_payload");
        String savedTransactionId = "";

        String priceCurrencyCode = "";
        String price = "";
        long priceAmountMicros = 0L;
        int quantity = 1;
        String purchaseType = "";
        try {
            // Blocks without a timeout, so callers must be on a worker thread.
            List<ProductDetails> list = Tasks.await(queryProductDetails(billingClient, baseErrorCode, Collections.singletonList(productId)));
            CodedException.throwIfNot(!list.isEmpty(), baseErrorCode + 6, "Cannot find product detail : " + productId);
            ProductDetails.OneTimePurchaseOfferDetails offerDetails = list.get(0).getOneTimePurchaseOfferDetails();

            priceCurrencyCode = (null != offerDetails ? offerDetails.getPriceCurrencyCode() : "");
            // Keeps only digits and dots from the localized price, so a formatted price of
            // $1,200.50 becomes 1200.50.
            price = (null != offerDetails ? offerDetails.getFormattedPrice().replaceAll("[^.0-9]", "") : "");
            priceAmountMicros = (null != offerDetails ? offerDetails.getPriceAmountMicros() : 0);

            quantity = purchase.getQuantity();

            // Account identifiers carry the profile id set at launch; PurchaseData2.setData splits
            // it back into purchase type, transaction id and game account number.
            AccountIdentifiers sii = purchase.getAccountIdentifiers();
            if (null != sii) {
                PurchaseData2 purchaseData = PurchaseData2.setData(sii.getObfuscatedProfileId());
                purchaseType = purchaseData.getPurchaseType();
                savedTransactionId = purchaseData.getTransactionId();
                gameAccountNo = purchaseData.getGameAccountNo();
            }
            // A non-empty transaction id from the purchase wins over the one from config, since
            // the config entry is keyed only by product id.
            if (!savedTransactionId.isEmpty() && !transactionId.equals(savedTransactionId)) {
                transactionId = savedTransactionId;
            }
        } catch (Exception e) {
            // ignore and continue
            Log.e(TAG, e.toString());
        }

        JSONObject purchaseData = new JSONObject();
        try {
            // consumedItem later parses INAPP_PURCHASE_DATA for the purchase token, and
            // onPurchasesUpdated reads CURRENCY_CODE and PRICE for its log.
            purchaseData.put("INAPP_PURCHASE_DATA", purchase.getOriginalJson());
            purchaseData.put("INAPP_DATA_SIGNATURE", purchase.getSignature());
            purchaseData.put("CURRENCY_CODE", priceCurrencyCode);
            purchaseData.put("PRICE", price);
            purchaseData.put("QUANTITY", quantity);
            purchaseData.put("SAVED_TRANSACTION_ID", savedTransactionId);
            purchaseData.put("STORE_TYPE", getStoreType());
        } catch (Exception e) {
        }

        MocaaBillingResult billingResult = MocaaBillingResult.resultSuccessFromPurchaseData(productId, transactionId, developerPayload, purchaseData);
        billingResult.setPriceAmount(priceAmountMicros);
        billingResult.setQuantity(quantity);
        billingResult.setPurchaseType(purchaseType); // (normal, refund)
        billingResult.setGameAccountNo(gameAccountNo);
        return billingResult;
    }

    /**
     * Registers the purchase receiver, then returns a task holding a billing response code: OK at
     * once when the existing client is ready, otherwise the result of a connection attempt. A
     * disconnected client is not ready, so the next call reconnects it.
     */
    Task<Integer> initBillingClient(Activity activity) {
        final TaskCompletionSource<Integer> source = new TaskCompletionSource<Integer>();

        // 중복 호출 방어
        try {
            // Removes the registration from the previously stored activity so repeated calls do
            // not register twice; on the first call the field is null and the exception is
            // swallowed.
            this.activity.unregisterReceiver(purchaseReceiver);
        } catch (Exception e) {
        }

        if (Build.VERSION.SDK_INT >= 34) {
            // 14가 적용된 앱에서 동적으로 등록된 수신기는 보안을 강화하기 위해 RECEIVER_EXPORTED 또는 RECEIVER_NOT_EXPORTED 중 하나의 플래그를 지정해야 합니다.
            activity.registerReceiver(purchaseReceiver, new IntentFilter("com.android.vending.PURCHASES_UPDATED"), Context.RECEIVER_NOT_EXPORTED);
        } else {
            activity.registerReceiver(purchaseReceiver, new IntentFilter("com.android.vending.PURCHASES_UPDATED"));
        }

        this.activity = activity;
        // init billing client
        if (null != billingClient && billingClient.isReady()) {
            source.setResult(BillingClient.BillingResponseCode.OK);
            return source.getTask();
        } else if (null == billingClient) {
            // Built only when no client exists, with pending purchases enabled for one-time
            // products and this class as listener; an existing client that is not ready skips this
            // and is reconnected below.
            billingClient = BillingClient.newBuilder(activity)
                    .enablePendingPurchases(PendingPurchasesParams.newBuilder().enableOneTimeProducts().build()) // one time product
                    .setListener(this)
                    .build();
        }

        billingClient.startConnection(new BillingClientStateListener() {
            @Override
            public void onBillingSetupFinished(BillingResult billingResult) {
                try {
                    // setResult throws if the source has already completed, and the try keeps that
                    // out of the billing callback.
                    source.setResult(billingResult.getResponseCode());
                } catch (Exception e) {
                }
            }
            @Override
            public void onBillingServiceDisconnected() {
                // Try to restart the connection on the next request to
                // Google Play by calling the startConnection() method.
            }
        });

        return source.getTask();
    }


    /**
     * Resolves to details for the requested in-app ids, or to an empty list without any library
     * call when no ids are given. An empty response fails the task with baseErrorCode + 11 naming
     * the first id; otherwise the list is filtered to the requested ids.
     */
    private Task<List<ProductDetails>> queryProductDetails(final BillingClient billingClient,
                                                           final int baseErrorCode,
                                                           final List<String> productIds)
    {
        final TaskCompletionSource<List<ProductDetails>> source = new TaskCompletionSource<List<ProductDetails>>();

        try {
            if (productIds.isEmpty()) {
                source.setResult(Collections.<ProductDetails>emptyList());
                return source.getTask();
            }

            // Product 리스트
            List<QueryProductDetailsParams.Product> productList = new FluentList<>(productIds).map(new FluentList.Mapper<String, QueryProductDetailsParams.Product>() {
                @Override
                public QueryProductDetailsParams.Product execute(String productId) {
                    return QueryProductDetailsParams.Product.newBuilder()
                            .setProductId(productId)
                            .setProductType(BillingClient.ProductType.INAPP)
                            .build();
                }
            }).getList();

            QueryProductDetailsParams queryProductDetailsParams = QueryProductDetailsParams.newBuilder()
                    .setProductList(productList)
                    .build();

            billingClient.queryProductDetailsAsync(queryProductDetailsParams, new ProductDetailsResponseListener() {
                @Override
                public void onProductDetailsResponse(BillingResult billingResult, List<ProductDetails> productDetailsList) {
                    if (productDetailsList.isEmpty()) {
                        source.setException(new CodedException(baseErrorCode + 11, "Failed to get product detail : " + productIds.get(0)));
                    } else {
                        source.setResult(new FluentList<>(productDetailsList).filter(new FluentList.Predicate<ProductDetails>() {
                            @Override
                            public boolean execute(ProductDetails productDetails) {
                                return productIds.contains(productDetails.getProductId());
                            }
                        }).getList());
                    }
                }
            });
        } catch (Exception e) {
            source.setException(e);
        }

        return source.getTask();
    }

    /**
     * Resolves to owned in-app purchases: all of them when productId is empty, otherwise those
     * whose first product equals it, so purchases with no products are kept only by the unfiltered
     * query. A non-OK response fails the task with baseErrorCode + 2.
     */
    Task<List<Purchase>> queryPurchases(final BillingClient billingClient, final int baseErrorCode, final String productId) {
        final TaskCompletionSource<List<Purchase>> source = new TaskCompletionSource<List<Purchase>>();

        try {
            QueryPurchasesParams params = QueryPurchasesParams.newBuilder()
                    .setProductType(BillingClient.ProductType.INAPP)
                    .build();
            billingClient.queryPurchasesAsync(params, new PurchasesResponseListener() {
                @Override
                public void onQueryPurchasesResponse(BillingResult billingResult, List<Purchase> list) {
                    int responseCode = billingResult.getResponseCode();
                    boolean isSuccess = responseCode == BillingClient.BillingResponseCode.OK;
                    if (isSuccess) {
                        source.setResult(new FluentList<>(list).filter(new FluentList.Predicate<Purchase>() {
                            @Override
                            public boolean execute(Purchase purchase) {
                                List<String> products = purchase.getProducts();
                                String purchasedProductId = (!products.isEmpty() ? purchase.getProducts().get(0) : "");
                                if (!TextUtils.isEmpty(productId)) {
                                    return productId.equals(purchasedProductId);
                                } else {
                                    return true;
                                }
                            }
                        }).getList());
                    } else {
                        source.setException(new CodedException(baseErrorCode + 2, "Failed to query purchases : " + productId + ", code : " + responseCode));
                    }
                }
            });
        } catch (Exception e) {
            source.setException(e);
        }

        return source.getTask();
    }


    /**
     * Completes with true only for an OK response; other responses complete with false instead of
     * failing, and only exceptions from building the params or calling the client fail the task.
     */
    private Task<Boolean> consumePurchase(final BillingClient billingClient, String purchaseToken) {
        final TaskCompletionSource<Boolean> source = new TaskCompletionSource<Boolean>();
        try {
            ConsumeParams consumeParams = ConsumeParams.newBuilder().setPurchaseToken(purchaseToken).build();
            billingClient.consumeAsync(consumeParams, new ConsumeResponseListener() {
                @Override
                public void onConsumeResponse(BillingResult billingResult, String consumedToken) {
                    source.setResult(billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK);
                }
            });
        } catch (Exception e) {
            source.setException(e);
        }
        return source.getTask();
    }


    /**
     * Builds the per-product JSON of ids, payload, price data, game account number and its
     * CryptoUtil.KeyGenerate value, upserts it into the SDK config under productId, and returns
     * the KeyGenerate value, which launchPurchaseFlow sends as the flow's account id.
     */
    private String createObfuscatedAccountId(String productId, String transactionId, String developerPayload, ProductDetails.OneTimePurchaseOfferDetails offerDetails) {
        MocaaSDKImp sdkImp = MocaaSDK.getSdk();
        int gameAccountNo = sdkImp.getGameAccountNo();
        String gameAccountNoHash = CryptoUtil.KeyGenerate(String.valueOf(gameAccountNo));
        JSONObject params = new JSONObject();
        try {
            String currencyCode = (null != offerDetails ? offerDetails.getPriceCurrencyCode() : "");
            String formattedPrice = (null != offerDetails ? offerDetails.getFormattedPrice() : "");
            long priceAmountMicros = (null != offerDetails ? offerDetails.getPriceAmountMicros() : 0);
            params.put("store_product_id", productId);
            params.put("game_account_no", String.valueOf(gameAccountNo));
            params.put("game_account_no_hash", gameAccountNoHash);
            params.put("transaction_id", transactionId);
            params.put("developer_payload", developerPayload);
            params.put("currency_code", currencyCode);
            params.put("price", formattedPrice);
            params.put("price_amount_micros", String.valueOf(priceAmountMicros));
        } catch (Exception e) {
        }
        MocaaSDKImp sdk = MocaaSDK.getSdk();
        sdk.getConfig().upsertGoogleBillingPropertyJson(productId, params);
        return gameAccountNoHash;
    }


    /**
     * Reads the JSON stored for productId; consumedItem and forceConsumeAllItems remove it after
     * consuming.
     */
    private JSONObject getBillingProperty(String productId) {
        MocaaSDKImp sdkImp = MocaaSDK.getSdk();
        return sdkImp.getConfig().getGoogleBillingPropertyJson(productId);
    }


    private void logPlatformInfo(String logType, JSONObject params) {
        try {
            MocaaSDKImp sdkImp = MocaaSDK.getSdk();
            // Copies params through a string round trip so adding store_type does not change the
            // caller's object.
            JSONObject platformParams = (null != params ? new JSONObject(params.toString()) : new JSONObject());
            platformParams.put("store_type", getStoreType());
            sdkImp.writePlatformInfoLog("BILLING", logType, platformParams);
        } catch (Exception e) {
        }
    }

    private void logPlatformError(String logType, int errorCode, String errorMessage, JSONObject params) {
        try {
            MocaaSDKImp sdkImp = MocaaSDK.getSdk();
            // The status is cancel when MocaaError.isKindOf matches the code against 16, otherwise
            // fail; all exceptions are swallowed so logging never disrupts a billing path.
            sdkImp.writePlatformLog("BILLING", logType, "ERROR", getStoreType(), errorCode, errorMessage, (MocaaError.isKindOf(errorCode, 16) ? "cancel" : "fail"), params);
        } catch (Exception e) {
        }
    }

    /**
     * Posts to the UI thread; with a null activity or listener the result is dropped without
     * notice.
     */
    private void notifyBillingResult(Activity activity, MocaaListener.BillingListener listener, MocaaBillingResult billingResult) {
        if (null != activity && null != listener) {
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    listener.onResult(billingResult);
                }
            });
        }
    }
}
