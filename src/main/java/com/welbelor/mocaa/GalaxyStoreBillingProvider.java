/*
 * Connects the SDK's billing layer to the store's in-app purchase helper. The purchase, consume,
 * listing and init entry points move their work to a fresh background thread. There they await
 * Task wrappers around the helper's callback calls (init, owned-list query, product details,
 * consume) in a fixed order, then report to a listener. A purchase is split across two calls:
 * startPurchase checks the request and launches the payment, and the store later calls onPayment.
 * onPayment reads the activity, listener, product id and refund flag that startPurchase left in
 * fields. toBillingResult turns store items into MocaaBillingResult objects, and each step writes
 * a platform info or error log.
 */
package com.welbelor.mocaa;

import android.app.Activity;
import android.text.TextUtils;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.TaskCompletionSource;
import com.google.android.gms.tasks.Tasks;
import com.samsung.android.sdk.iap.lib.helper.HelperDefine;
import com.samsung.android.sdk.iap.lib.helper.HelperUtil;
import com.samsung.android.sdk.iap.lib.helper.IapHelper;
import com.samsung.android.sdk.iap.lib.listener.OnConsumePurchasedItemsListener;
import com.samsung.android.sdk.iap.lib.listener.OnGetOwnedListListener;
import com.samsung.android.sdk.iap.lib.listener.OnGetProductsDetailsListener;
import com.samsung.android.sdk.iap.lib.listener.OnPaymentListener;
import com.samsung.android.sdk.iap.lib.vo.BaseVo;
import com.samsung.android.sdk.iap.lib.vo.ConsumeVo;
import com.samsung.android.sdk.iap.lib.vo.ErrorVo;
import com.samsung.android.sdk.iap.lib.vo.OwnedProductVo;
import com.samsung.android.sdk.iap.lib.vo.ProductVo;
import com.samsung.android.sdk.iap.lib.vo.PurchaseVo;
import com.welbelor.mocaa.result.MocaaApiResult;
import com.welbelor.mocaa.result.MocaaBillingResult;
import com.welbelor.mocaa.result.MocaaListener;
import com.welbelor.mocaa.result.MocaaResult;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Registers itself as the payment listener passed to startPayment, so the store delivers each
 * payment outcome to onPayment on this instance.
 */
public class GalaxyStoreBillingProvider extends MocaaBillingProvider implements OnPaymentListener {
    private static final String TAG = "l";
    private final int reserved = 0;
    /**
     * Last activity handed to an entry point. initStore takes the application context from it and
     * toBillingResult takes the package name, so it must be set before either runs.
     */
    private Activity activity = null;
    /**
     * Created once by initStore and reused by every later store call.
     */
    private IapHelper iapHelper = null;
    /**
     * Product id of the purchase in flight. onPayment uses it in messages and logs until the
     * purchase's own item id is known.
     */
    private String currentProductId = "";
    // When set, a successful payment is consumed right away
    private boolean isRefund = false;
    /**
     * Listener of the purchase in flight. startPurchase sets it and onPayment delivers the payment
     * result to it.
     */
    private MocaaListener.BillingListener billingListener = null;

    /**
     * Runs synchronously and returns an already-finished task, so Tasks.await on it returns at
     * once. The helper is created lazily on the first call, and the value is the code from
     * checkAppsPackage.
     */
    private Task<Integer> initStore() {
        TaskCompletionSource taskCompletionSource = new TaskCompletionSource();
        MocaaConfig config = MocaaSDK.getSdk().getConfig();
        try {
            if (this.iapHelper == null) {
                this.iapHelper = IapHelper.getInstance(this.activity.getApplicationContext());
                // The operation mode is chosen only when the helper is first created, so a later
                // change in server mode does not reach an existing helper.
                if (config.getServerMode().equals("SERVER_LIVE")) {
                    this.iapHelper.setOperationMode(HelperDefine.OperationMode.OPERATION_MODE_PRODUCTION);
                } else {
                    this.iapHelper.setOperationMode(HelperDefine.OperationMode.OPERATION_MODE_TEST);
                }
                this.iapHelper.setShowErrorDialog(false);
            }
            // Callers accept only 0 as a ready store; any other value becomes a failed init with
            // the code in the message.
            taskCompletionSource.setResult(HelperUtil.checkAppsPackage(this.activity));
        } catch (Exception e) {
            taskCompletionSource.setException(e);
        }
        return taskCompletionSource.getTask();
    }

    /**
     * Stores the request in the shared fields that onPayment reads, then validates and launches
     * the payment off the caller's thread.
     */
    private void startPurchase(final Activity activity, final String productId, final String transactionId, final String developerPayload, boolean isRefund, MocaaListener.BillingListener billingListener) {
        this.activity = activity;
        this.billingListener = billingListener;
        this.currentProductId = productId;
        this.isRefund = isRefund;
        // Work leaves the caller's thread because Tasks.await throws when called on the main
        // thread.
        Executors.newSingleThreadScheduledExecutor().execute(new Runnable() {
            @Override
            public void run() {
                JSONObject logParams = new JSONObject();
                try {
                    MocaaSDKImp sdk = MocaaSDK.getSdk();
                    // Null ids are logged as empty strings, so the error log always carries both
                    // keys.
                    logParams.put("product_id", productId != null ? productId : "");
                    logParams.put("transaction_id", transactionId != null ? transactionId : "");
                    int initResult = Tasks.await(GalaxyStoreBillingProvider.this.initStore());
                    // Each check throws a CodedException whose code goes to both the error log and
                    // the listener through the first catch below.
                    CodedException.throwIfNot(initResult == 0, 103117, "Failed to init store : " + initResult);
                    CodedException.throwIfNot(!TextUtils.isEmpty(productId), 103108, "Empty product id");
                    CodedException.throwIfNot(!TextUtils.isEmpty(transactionId), 103106, "Invalid transaction id");
                    List<OwnedProductVo> list = Tasks.await(GalaxyStoreBillingProvider.this.queryOwnedProducts(GalaxyStoreBillingProvider.this.iapHelper, productId));
                    // An unconsumed consumable with the same id blocks a new purchase with 103112;
                    // it has to be consumed first.
                    CodedException.throwIfNot(list.isEmpty(), 103112, "Already owned : " + productId + ", code : -1003");
                    List<ProductVo> list2 = Tasks.await(GalaxyStoreBillingProvider.this.queryProductDetails(GalaxyStoreBillingProvider.this.iapHelper, Collections.singletonList(productId)));
                    // When the store returns no details for the id, the purchase fails with code
                    // 11.
                    CodedException.throwIfNot(!list2.isEmpty(), 11, "Not available : " + productId);
                    ProductVo productVo = list2.get(0);
                    // Transaction id, game account number and caller payload are packed into the
                    // pass-through parameter. toBillingResult later parses them back out of the
                    // purchase.
                    String storeDeveloperPayload = MocaaUtils.makeStoreDeveloperPayload(transactionId, sdk.getGameAccountNo(), developerPayload);
                    // Returns right away; the outcome arrives through onPayment, and nothing more
                    // is reported from here on success.
                    GalaxyStoreBillingProvider.this.iapHelper.startPayment(productId, storeDeveloperPayload, GalaxyStoreBillingProvider.this);
                } catch (CodedException e) {
                    MocaaLog.logError(GalaxyStoreBillingProvider.TAG, e.toString());
                    GalaxyStoreBillingProvider.this.logPlatformError("PURCHASE", e.getCode(), e.getMessage(), logParams);
                    GalaxyStoreBillingProvider.this.notifyBillingResult(activity, billingListener, MocaaBillingResult.resultFromError(productId, transactionId, developerPayload, e.getCode(), e.getMessage()));
                } catch (Exception e2) {
                    MocaaLog.logException(GalaxyStoreBillingProvider.TAG, e2.toString());
                    GalaxyStoreBillingProvider.this.logPlatformError("PURCHASE", -1002, e2.getMessage(), logParams);
                    GalaxyStoreBillingProvider.this.notifyBillingResult(activity, billingListener, MocaaBillingResult.resultFromError(productId, transactionId, developerPayload, 103101, e2.getMessage()));
                }
            }
        });
    }

    /**
     * Builds a success result from an owned item or a fresh purchase. Only those two types fill
     * the payment fields; any other BaseVo keeps them as empty strings. The signature is sent
     * empty and quantity is fixed at 1.
     */
    private MocaaBillingResult toBillingResult(BaseVo baseVo) {
        String productId = baseVo.getItemId();
        String clientPayload = "";
        String orderId = "";
        String purchaseId = "";
        String purchaseDate = "";
        if (baseVo instanceof OwnedProductVo) {
            OwnedProductVo ownedProductVo = (OwnedProductVo) baseVo;
            clientPayload = ownedProductVo.getPassThroughParam();
            orderId = ownedProductVo.getPaymentId();
            purchaseId = ownedProductVo.getPurchaseId();
            purchaseDate = ownedProductVo.getPurchaseDate();
        } else if (baseVo instanceof PurchaseVo) {
            PurchaseVo purchaseVo = (PurchaseVo) baseVo;
            clientPayload = purchaseVo.getPassThroughParam();
            orderId = purchaseVo.getPaymentId();
            purchaseId = purchaseVo.getPurchaseId();
            purchaseDate = purchaseVo.getPurchaseDate();
        }
        // These three values come from the pass-through parameter written by
        // makeStoreDeveloperPayload in startPurchase.
        String strParseTransactionId = MocaaUtils.parseTransactionId(clientPayload);
        int iParseGameAccountNo = MocaaUtils.parseGameAccountNo(clientPayload);
        String strParseClientDeveloperPayload = MocaaUtils.parseClientDeveloperPayload(clientPayload);
        String currencyCode = baseVo.getCurrencyCode();
        String string = baseVo.getItemPrice().toString();
        // The price is scaled to micros and the cast drops any fraction, so a price of 2.5 gives
        // 2500000.
        long priceAmountMicros = (long) (baseVo.getItemPrice() * 1000000.0d);
        // A failed put is ignored and leaves that key out; the outer object below is handled the
        // same way.
        JSONObject jSONObject = new JSONObject();
        try {
            jSONObject.put("packageName", this.activity.getPackageName());
            jSONObject.put("itemId", productId);
            jSONObject.put("orderId", orderId);
            jSONObject.put("purchaseId", purchaseId);
            jSONObject.put("purchaseDate", purchaseDate);
        } catch (Exception e) {
        }
        JSONObject jSONObject2 = new JSONObject();
        try {
            // The inner object is stored as a JSON string, not a nested object; consumedItem
            // parses that string back to read orderId.
            jSONObject2.put("INAPP_PURCHASE_DATA", jSONObject.toString());
            jSONObject2.put("INAPP_DATA_SIGNATURE", "");
            jSONObject2.put("CURRENCY_CODE", currencyCode);
            jSONObject2.put("PRICE", string);
            jSONObject2.put("QUANTITY", 1);
            jSONObject2.put("SAVED_TRANSACTION_ID", strParseTransactionId);
            jSONObject2.put("STORE_TYPE", getStoreType());
        } catch (Exception e2) {
        }
        MocaaBillingResult mocaaBillingResultResultSuccessFromPurchaseData = MocaaBillingResult.resultSuccessFromPurchaseData(productId, strParseTransactionId, strParseClientDeveloperPayload, jSONObject2);
        mocaaBillingResultResultSuccessFromPurchaseData.setPriceAmount(priceAmountMicros);
        mocaaBillingResultResultSuccessFromPurchaseData.setQuantity(1);
        mocaaBillingResultResultSuccessFromPurchaseData.setPurchaseType("normal");
        mocaaBillingResultResultSuccessFromPurchaseData.setGameAccountNo(iParseGameAccountNo);
        return mocaaBillingResultResultSuccessFromPurchaseData;
    }

    /**
     * Wraps the callback-based owned-list query in a Task. An empty productId keeps every
     * consumable item; otherwise only consumables with that exact id are kept. Non-consumable
     * items never appear in the result.
     */
    private Task<List<OwnedProductVo>> queryOwnedProducts(final IapHelper iapHelper, final String productId) {
        final TaskCompletionSource taskCompletionSource = new TaskCompletionSource();
        try {
            iapHelper.getOwnedList("item", new OnGetOwnedListListener() {
                @Override
                public void onGetOwnedProducts(ErrorVo errorVo, ArrayList<OwnedProductVo> arrayList) {
                    if (errorVo != null) {
                        if (errorVo.getErrorCode() != 0) {
                            // A nonzero store code fails the task with 103102. For example, store
                            // code 7 with an empty id gives "Failed to query purchases : ALL, code
                            // : 7".
                            taskCompletionSource.setException(new CodedException(103102, "Failed to query purchases : " + (productId.isEmpty() ? "ALL" : productId) + ", code : " + errorVo.getErrorCode()));
                            return;
                        }
                        taskCompletionSource.setResult(new FluentList<>(arrayList).filter(new FluentList.Predicate<OwnedProductVo>() {
                            @Override
                            public boolean execute(OwnedProductVo ownedProductVo) {
                                return ownedProductVo.getIsConsumable() && (TextUtils.isEmpty(productId) || productId.equals(ownedProductVo.getItemId()));
                            }
                        }).getList());
                    }
                }
            });
        } catch (Exception e) {
            taskCompletionSource.setException(e);
        }
        return taskCompletionSource.getTask();
    }

    /**
     * Requests details for several ids as one comma-joined string, so [a, b] becomes "a,b". An
     * empty list completes at once with an empty result and skips the store call.
     */
    private Task<List<ProductVo>> queryProductDetails(final IapHelper iapHelper, final List<String> productIds) {
        final TaskCompletionSource taskCompletionSource = new TaskCompletionSource();
        try {
            if (productIds.isEmpty()) {
                taskCompletionSource.setResult(Collections.emptyList());
            } else {
                iapHelper.getProductsDetails(TextUtils.join(",", productIds), new OnGetProductsDetailsListener() {
                    @Override
                    public void onGetProducts(ErrorVo errorVo, ArrayList<ProductVo> arrayList) {
                        if (errorVo != null) {
                            if (errorVo.getErrorCode() == 0) {
                                taskCompletionSource.setResult(arrayList);
                                return;
                            }
                            // Store failures keep the store's own code and message, unlike the
                            // owned-list query, which maps them to 103102.
                            taskCompletionSource.setException(new CodedException(errorVo.getErrorCode(), errorVo.getErrorString()));
                        }
                    }
                });
            }
        } catch (Exception e) {
            taskCompletionSource.setException(e);
        }
        return taskCompletionSource.getTask();
    }

    /**
     * Consumes one purchase id and completes with the first ConsumeVo the store returns. A nonzero
     * error code fails the task with the store's own code and message.
     */
    private Task<ConsumeVo> consumePurchase(final IapHelper iapHelper, String purchaseId) {
        final TaskCompletionSource taskCompletionSource = new TaskCompletionSource();
        try {
            iapHelper.consumePurchasedItems(purchaseId, new OnConsumePurchasedItemsListener() {
                @Override
                public void onConsumePurchasedItems(ErrorVo errorVo, ArrayList<ConsumeVo> arrayList) {
                    if (errorVo == null || errorVo.getErrorCode() != 0) {
                        taskCompletionSource.setException(new CodedException(errorVo.getErrorCode(), errorVo.getErrorString()));
                    } else {
                        taskCompletionSource.setResult(arrayList.get(0));
                    }
                }
            });
        } catch (Exception e) {
            taskCompletionSource.setException(e);
        }
        return taskCompletionSource.getTask();
    }

    /**
     * Copies params through their JSON text, so adding store_type leaves the caller's object
     * unchanged. Null params give a log holding only store_type, and any failure while logging is
     * dropped.
     */
    private void logPlatformInfo(String logType, JSONObject params) {
        try {
            MocaaSDKImp sdk = MocaaSDK.getSdk();
            JSONObject logData;
            if (params != null) {
                logData = new JSONObject(params.toString());
            } else {
                logData = new JSONObject();
            }
            logData.put("store_type", getStoreType());
            sdk.writePlatformInfoLog("BILLING", logType, logData);
        } catch (Exception e) {
        }
    }

    /**
     * The outcome is tagged cancel when MocaaError.isKindOf matches the code with 16, and fail
     * otherwise. Logging failures are dropped so they never reach the billing flow.
     */
    private void logPlatformError(String logType, int errorCode, String errorMessage, JSONObject params) {
        try {
            MocaaSDK.getSdk().writePlatformLog("BILLING", logType, "ERROR", getStoreType(), errorCode, errorMessage, MocaaError.isKindOf(errorCode, 16) ? "cancel" : "fail", params);
        } catch (Exception e) {
        }
    }

    /**
     * Delivers a result on the UI thread. With no activity or no listener, the result is dropped
     * without any call.
     */
    private void notifyBillingResult(final Activity activity, final MocaaListener.BillingListener billingListener, final MocaaBillingResult mocaaBillingResult) {
        if (activity == null || billingListener == null) {
            return;
        }
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                billingListener.onResult(mocaaBillingResult);
            }
        });
    }

    /**
     * Same delivery rule as notifyBillingResult, for the listing of unconsumed items together with
     * their log objects.
     */
    private void notifyUnconsumedResult(final Activity activity, final MocaaListener.UnconsumeDetailListener unconsumeDetailListener, final MocaaResult mocaaResult, final List<MocaaBillingResult> billingResultList, final List<JSONObject> logParamsList) {
        if (activity == null || unconsumeDetailListener == null) {
            return;
        }
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                unconsumeDetailListener.onResult(mocaaResult, billingResultList, logParamsList);
            }
        });
    }

    /**
     * Consumes the owned item matching the result's product id on a background thread. The finally
     * block reports exactly once per call: the passed result unchanged on success, or an error
     * result.
     */
    @Override
    public void consumedItem(final Activity activity, final MocaaBillingResult mocaaBillingResult, final MocaaListener.BillingListener billingListener) {
        this.activity = activity;
        Executors.newSingleThreadScheduledExecutor().execute(new Runnable() {
            @Override
            public void run() {
                MocaaBillingResult result = mocaaBillingResult;
                JSONObject consumeLog = new JSONObject();
                JSONObject errorLog = new JSONObject();
                String productId = mocaaBillingResult.getProductId();
                String transactionId = mocaaBillingResult.getTransactionId();
                String developerPayload = mocaaBillingResult.getDeveloperPayload();
                String purchaseType = mocaaBillingResult.getPurchaseType();
                try {
                    MocaaSDKImp sdk = MocaaSDK.getSdk();
                    sdk.getConfig();
                    int initResult = Tasks.await(GalaxyStoreBillingProvider.this.initStore());
                    CodedException.throwIfNot(initResult == 0, 103117, "Failed to init store : " + initResult);
                    CodedException.throwIfNot(mocaaBillingResult != null, 103106, "No MocaaBillingResult");
                    List<OwnedProductVo> ownedProducts = Tasks.await(GalaxyStoreBillingProvider.this.queryOwnedProducts(GalaxyStoreBillingProvider.this.iapHelper, productId));
                    // Nothing owned under this id fails with 103106; a null consume response below
                    // gets the same code.
                    CodedException.throwIfNot(ownedProducts != null && !ownedProducts.isEmpty(), 103106, "Not owned : " + productId + ", transactionId : " + transactionId);
                    // Takes the first owned consumable with this product id. The purchase id
                    // consumed is the one from the store list, not from the passed result.
                    OwnedProductVo ownedProductVo = ownedProducts.get(0);
                    ConsumeVo consumeVo = Tasks.await(GalaxyStoreBillingProvider.this.consumePurchase(GalaxyStoreBillingProvider.this.iapHelper, ownedProductVo.getPurchaseId()));
                    CodedException.throwIfNot(consumeVo != null, 103106, "ConsumeData is null");
                    // Log building is guarded on its own, so a missing or malformed
                    // INAPP_PURCHASE_DATA cannot turn a finished consume into an error result.
                    try {
                        String purchaseData = mocaaBillingResult.getPurchaseData().optString("INAPP_PURCHASE_DATA");
                        String orderId = new JSONObject(purchaseData).getString("orderId");
                        consumeLog.put("store_type", GalaxyStoreBillingProvider.this.getStoreType());
                        consumeLog.put("product_id", productId);
                        consumeLog.put("transaction_id", transactionId);
                        consumeLog.put("order_id", orderId);
                        consumeLog.put("purchase_type", purchaseType);
                        consumeLog.put("purchase_id", consumeVo.getPurchaseId());
                        consumeLog.put("status_code", consumeVo.getStatusCode());
                        consumeLog.put("status_message", consumeVo.getStatusString());
                        // The player id is logged only on PC; elsewhere that field is an empty
                        // string.
                        boolean isPc = MocaaUtils.isAoPC(activity);
                        consumeLog.put("pgs_player_id", isPc ? sdk.getPlayerId() : "");
                        consumeLog.put("is_pc", isPc);
                        GalaxyStoreBillingProvider.this.logPlatformInfo("CONSUME", consumeLog);
                    } catch (Exception e) {
                    }
                } catch (CodedException e) {
                    MocaaLog.logError(GalaxyStoreBillingProvider.TAG, e.toString());
                    try {
                        errorLog.put("product_id", productId);
                        errorLog.put("transaction_id", transactionId);
                        errorLog.put("purchase_type", purchaseType);
                        GalaxyStoreBillingProvider.this.logPlatformError("CONSUME", e.getCode(), e.getMessage(), errorLog);
                    } catch (Exception e2) {
                    }
                    // Replacing result here makes the finally block report this error instead of
                    // the original purchase.
                    result = MocaaBillingResult.resultFromError(productId, transactionId, developerPayload, e.getCode(), e.getMessage());
                } catch (Exception e) {
                    MocaaLog.logException(GalaxyStoreBillingProvider.TAG, e.toString());
                    try {
                        errorLog.put("product_id", productId);
                        errorLog.put("transaction_id", transactionId);
                        errorLog.put("purchase_type", purchaseType);
                        GalaxyStoreBillingProvider.this.logPlatformError("CONSUME", -1002, e.getMessage(), errorLog);
                    } catch (Exception e2) {
                    }
                    result = MocaaBillingResult.resultFromError(productId, transactionId, developerPayload, 103101, e.getMessage());
                } finally {
                    GalaxyStoreBillingProvider.this.notifyBillingResult(activity, billingListener, result);
                }
            }
        });
    }

    /**
     * Consumes every owned consumable one at a time and logs the payment ids of those the store
     * reports with status 0. A failed item is skipped and does not stop the loop. It does not set
     * the activity field, yet initStore reads that field, so an earlier call must have set it.
     */
    @Override
    public void forceConsumeAllItems(final Activity activity, final MocaaListener.ForceConsumeAllProductsListener forceConsumeAllProductsListener) {
        Executors.newSingleThreadExecutor().execute(new Runnable() {
            @Override
            public void run() {
                JSONObject logParams = new JSONObject();
                try {
                    int initResult = Tasks.await(GalaxyStoreBillingProvider.this.initStore());
                    CodedException.throwIfNot(initResult == 0, 103117, "Failed to init store : " + initResult);
                    // An empty product id asks for all owned consumables.
                    List<OwnedProductVo> ownedProducts = Tasks.await(GalaxyStoreBillingProvider.this.queryOwnedProducts(GalaxyStoreBillingProvider.this.iapHelper, ""));
                    JSONArray consumeList = new JSONArray();
                    for (OwnedProductVo ownedProductVo : ownedProducts) {
                        try {
                            ConsumeVo consumeVo = Tasks.await(GalaxyStoreBillingProvider.this.consumePurchase(GalaxyStoreBillingProvider.this.iapHelper, ownedProductVo.getPurchaseId()));
                            if (consumeVo != null && consumeVo.getStatusCode() == 0) {
                                consumeList.put(ownedProductVo.getPaymentId());
                            }
                        } catch (Exception e) {
                        }
                    }
                    logParams.put("consume_list", consumeList);
                    GalaxyStoreBillingProvider.this.logPlatformInfo("FORCECONSUME", logParams);
                } catch (CodedException e) {
                    MocaaLog.logException(GalaxyStoreBillingProvider.TAG, e.toString());
                    GalaxyStoreBillingProvider.this.logPlatformError("FORCECONSUME", e.getCode(), e.getMessage(), null);
                } catch (Exception e2) {
                    MocaaLog.logException(GalaxyStoreBillingProvider.TAG, e2.toString());
                    GalaxyStoreBillingProvider.this.logPlatformError("FORCECONSUME", 103401, e2.getMessage(), null);
                } finally {
                    // Posting through activity means activity must be non-null whenever a listener
                    // is given.
                    if (forceConsumeAllProductsListener != null) {
                        activity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                // The listener gets code 1 in every case; failures show up only in
                                // the error log.
                                forceConsumeAllProductsListener.onResult(MocaaResult.resultFromErrorCode(1));
                            }
                        });
                    }
                }
            }
        });
    }

    @Override
    public String getStoreType() {
        return "galaxystore";
    }

    @Override
    public void initialize(Activity activity, final MocaaListener.StoreListener storeListener) {
        this.activity = activity;
        Executors.newSingleThreadScheduledExecutor().execute(new Runnable() {
            @Override
            public void run() {
                try {
                    int initResult = Tasks.await(GalaxyStoreBillingProvider.this.initStore());
                    CodedException.throwIfNot(initResult == 0, 103017, "Failed to init store : " + initResult);
                    if (storeListener != null) {
                        storeListener.onResult(MocaaResult.resultFromErrorCode(1));
                    }
                } catch (Exception e) {
                    if (storeListener != null) {
                        storeListener.onResult(MocaaResult.resultFromError(103001, e.getMessage()));
                    }
                }
            }
        });
    }

    @Override
    public void refundPurchase(Activity activity, String productId, String transactionId, MocaaListener.ApiListener apiListener) {
        apiListener.onResult(MocaaApiResult.resultFromErrorCode(1));
    }

    @Override
    public void onPayment(final ErrorVo errorVo, final PurchaseVo purchaseVo) {
        Executors.newSingleThreadExecutor().execute(new Runnable() {
            @Override
            public void run() {
                Activity activity = GalaxyStoreBillingProvider.this.activity;
                MocaaListener.BillingListener billingListener = GalaxyStoreBillingProvider.this.billingListener;
                boolean isRefund = GalaxyStoreBillingProvider.this.isRefund;
                // A missing errorVo counts as a failure with 103102 and an empty message.
                int errorCode = errorVo != null ? errorVo.getErrorCode() : 103102;
                String errorString = errorVo != null ? errorVo.getErrorString() : "";
                String productId = GalaxyStoreBillingProvider.this.currentProductId;
                String transactionId = "";
                String developerPayload = "";
                String purchaseType = "normal";
                // Error code 1 is reported when the user cancels the payment
                boolean isCanceled = errorCode == 1;
                // A cancel maps to 100302 and any other store error to 103102. For example, store
                // code 3 gives 103102 with code 3 in the message.
                int failCode = isCanceled ? 100302 : 103102;
                try {
                    String message;
                    if (isCanceled) {
                        message = "User cancel";
                    } else {
                        message = "Failed to purchase updated (onPayment) : " + productId + ", code : " + errorCode + ", message : " + errorString;
                    }
                    CodedException.throwIfNot(errorCode == 0, failCode, message);
                    // Even with error code 0, a purchase without a purchase id is rejected with
                    // 103111.
                    CodedException.throwIfNot(purchaseVo != null && !purchaseVo.getPurchaseId().isEmpty(), 103111, "No purchase data : " + productId + ", code : " + errorCode);
                    MocaaBillingResult result = GalaxyStoreBillingProvider.this.toBillingResult(purchaseVo);
                    // From here the ids come from the purchase itself, so error logs after this
                    // point carry the parsed transaction id and payload instead of the empty
                    // defaults.
                    productId = StringUtil.nullToEmpty(result.getProductId());
                    transactionId = StringUtil.nullToEmpty(result.getTransactionId());
                    developerPayload = StringUtil.nullToEmpty(result.getDeveloperPayload());
                    purchaseType = StringUtil.nullToEmpty(result.getPurchaseType());
                    try {
                        MocaaSDKImp sdk = MocaaSDK.getSdk();
                        JSONObject purchaseData = result.getPurchaseData();
                        String savedTransactionId = MocaaUtils.parseTransactionId(StringUtil.nullToEmpty(purchaseVo.getPassThroughParam()));
                        JSONObject purchaseLog = new JSONObject();
                        purchaseLog.put("game_account_no", sdk.getGameAccountNo());
                        purchaseLog.put("transaction_id", transactionId);
                        purchaseLog.put("store_type", StringUtil.nullToEmpty(GalaxyStoreBillingProvider.this.getStoreType()));
                        purchaseLog.put("store_product_id", productId);
                        purchaseLog.put("order_id", StringUtil.nullToEmpty(purchaseVo.getPaymentId()));
                        purchaseLog.put("currency_code", StringUtil.nullToEmpty(purchaseData.optString("CURRENCY_CODE")));
                        purchaseLog.put("price", StringUtil.nullToEmpty(purchaseData.optString("PRICE")));
                        purchaseLog.put("quantity", result.getQuantity());
                        purchaseLog.put("is_refund", isRefund);
                        purchaseLog.put("saved_transaction_id", savedTransactionId);
                        purchaseLog.put("purchase_type", purchaseType);
                        GalaxyStoreBillingProvider.this.logPlatformInfo("PURCHASE", purchaseLog);
                    } catch (Exception e) {
                    }
                    // consumedItem reports to the listener itself, so returning here keeps the
                    // listener from being called twice.
                    if (isRefund) {
                        GalaxyStoreBillingProvider.this.consumedItem(activity, result, billingListener);
                        return;
                    }
                    GalaxyStoreBillingProvider.this.notifyBillingResult(activity, billingListener, result);
                } catch (CodedException e) {
                    try {
                        JSONObject errorLog = new JSONObject();
                        errorLog.put("product_id", productId);
                        errorLog.put("transaction_id", transactionId);
                        errorLog.put("purchase_type", purchaseType);
                        GalaxyStoreBillingProvider.this.logPlatformError("PURCHASE", e.getCode(), e.getMessage(), errorLog);
                    } catch (Exception e2) {
                    }
                    MocaaLog.logException(GalaxyStoreBillingProvider.TAG, e.toString());
                    GalaxyStoreBillingProvider.this.notifyBillingResult(activity, billingListener, MocaaBillingResult.resultFromError(productId, transactionId, developerPayload, e.getCode(), e.getMessage()));
                } catch (Exception e) {
                    try {
                        JSONObject errorLog = new JSONObject();
                        errorLog.put("product_id", productId);
                        errorLog.put("transaction_id", transactionId);
                        errorLog.put("purchase_type", purchaseType);
                        GalaxyStoreBillingProvider.this.logPlatformError("PURCHASE", 103101, e.getMessage(), errorLog);
                    } catch (Exception e2) {
                    }
                    MocaaLog.logException(GalaxyStoreBillingProvider.TAG, e.toString());
                    GalaxyStoreBillingProvider.this.notifyBillingResult(activity, billingListener, MocaaBillingResult.resultFromError(productId, transactionId, developerPayload, 103101, e.getMessage()));
                }
            }
        });
    }

    @Override
    public void purchaseItem(final Activity activity, final String productId, final String transactionId, final String developerPayload, final MocaaListener.BillingListener billingListener) {
        startPurchase(activity, productId, transactionId, developerPayload, false, billingListener);
    }

    @Override
    public void unconsumedItems(final Activity activity, String functionType, final MocaaListener.UnconsumeDetailListener unconsumeDetailListener) {
        this.activity = activity;
        final int base = StringUtil.nullToEmpty(functionType).equals("init") ? 103000 : 103300;
        Executors.newSingleThreadScheduledExecutor().execute(new Runnable() {
            @Override
            public void run() {
                try {
                    int initResult = Tasks.await(GalaxyStoreBillingProvider.this.initStore());
                    CodedException.throwIfNot(initResult == 0, base + 17, "Failed to init store : " + initResult);
                    List<OwnedProductVo> list = Tasks.await(GalaxyStoreBillingProvider.this.queryOwnedProducts(GalaxyStoreBillingProvider.this.iapHelper, ""));
                    CodedException.throwIfNot(list != null, base + 6, "Purchases is null");
                    final ArrayList arrayList = new ArrayList();
                    List listMap = new FluentList<>(list).map(new FluentList.Mapper<OwnedProductVo, MocaaBillingResult>() {
                        @Override
                        public MocaaBillingResult execute(OwnedProductVo ownedProductVo) {
                            MocaaBillingResult result = GalaxyStoreBillingProvider.this.toBillingResult(ownedProductVo);
                            try {
                                String passThroughParam = StringUtil.nullToEmpty(ownedProductVo.getPassThroughParam());
                                String savedTransactionId = MocaaUtils.parseTransactionId(passThroughParam);
                                int gameAccountNo = MocaaUtils.parseGameAccountNo(passThroughParam);
                                JSONObject jSONObject = new JSONObject();
                                jSONObject.put("store_type", GalaxyStoreBillingProvider.this.getStoreType());
                                jSONObject.put("product_id", result.getProductId());
                                jSONObject.put("order_id", ownedProductVo.getPaymentId());
                                jSONObject.put("transaction_id", result.getTransactionId());
                                jSONObject.put("purchase_type", result.getPurchaseType());
                                jSONObject.put("game_account_no", gameAccountNo);
                                jSONObject.put("saved_transaction_id", savedTransactionId);
                                // A log object is added only when it builds without error, so the
                                // two lists match by index only while every build succeeds.
                                arrayList.add(jSONObject);
                            } catch (Exception e) {
                            }
                            return result;
                        }
                    }).getList();
                    // Success reports code 1 with both lists; each failure path below reports two
                    // empty lists.
                    GalaxyStoreBillingProvider.this.notifyUnconsumedResult(activity, unconsumeDetailListener, MocaaResult.resultFromErrorCode(1), listMap, arrayList);
                } catch (CodedException e) {
                    MocaaLog.logError(GalaxyStoreBillingProvider.TAG, e.toString());
                    GalaxyStoreBillingProvider.this.notifyUnconsumedResult(activity, unconsumeDetailListener, MocaaResult.resultFromError(e.getCode(), e.getMessage()), new ArrayList(), new ArrayList());
                } catch (Exception e2) {
                    MocaaLog.logException(GalaxyStoreBillingProvider.TAG, e2.toString());
                    GalaxyStoreBillingProvider.this.notifyUnconsumedResult(activity, unconsumeDetailListener, MocaaResult.resultFromErrorCode(base + 1), new ArrayList(), new ArrayList());
                }
            }
        });
    }
}
