/*
 * Manages one active in-app billing provider and runs the purchase, refund and restore flows
 * against the MAPI server. initStore picks or reuses a provider by store type, fetches the product
 * list, then consumes leftover purchases through UnconsumeListener and UnconsumeTask. purchase
 * runs on a background thread and awaits three steps in order: start a server transaction,
 * purchase from the store with that transaction id, then update the server transaction. The item
 * is consumed only after the server accepts the update. Callbacks reach the UI thread through
 * notifyListener, which also resets the cool-time timestamp shared by purchase and refundPurchase.
 */
package com.welbelor.mocaa;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.TaskCompletionSource;
import com.google.android.gms.tasks.Tasks;
import com.welbelor.mocaa.result.MocaaApiResult;
import com.welbelor.mocaa.result.MocaaBillingResult;
import com.welbelor.mocaa.result.MocaaListener;
import com.welbelor.mocaa.result.MocaaResult;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 스토어 정보를 다루는 매니저 클래스
 * 현재 시점의 스토어를 조회할 때는 getCurrentStore() API를 참고.
 *
 *  initStore()
 *    결제 가능한 스토어를 설정한다.
 *    결제 가능한 상품정보를 동기화 하고, 미소비 아이템을 처리한다.
 *
 *  purchase()
 *    아래 3가지 request를 순서대로 처리한다.
 *    1. startTransaction : (MAPI) transaction_id 반환
 *    2. purchaseItem : transaction_id를 사용해서 스토어에 결제를 요청한다.
 *    3. updateTransaction : (MAPI) 결제 후행작업. 성공하면 아이템을 소비시킨다.
 *
 */

public class StoreManager {
    /**
     * Log tag that UnconsumeListener and UnconsumeTask also use.
     */
    static final String TAG = "s0";
    private MocaaSDKImp sdk;
    /**
     * True only after the current provider's initialize reported success; it is reset when that
     * provider is destroyed during a store switch.
     */
    private Boolean storeReady;
    /**
     * Replaced by the items array of each successful product query.
     */
    private JSONArray storeItems;
    private MocaaBillingProvider billingProvider;
    /**
     * Start time of the last call that passed the cool-time check; it begins at the epoch, so the
     * first purchase or refund is never blocked.
     */
    private Date lastCoolTimeCheck;

    public StoreManager(MocaaSDKImp sdk) {
        this.sdk = sdk;
        this.storeItems = new JSONArray();
        storeReady = false;
        lastCoolTimeCheck = new Date(0);
        // The default provider is the Play Store one; if its constructor throws, billingProvider
        // stays null until initStore installs a provider.
        try { billingProvider = new PlayStoreBillingProvider(); } catch (Exception e) { }
    }

    /**
     * 모든 미처리 아이템을 강제로 소비시킨다.
     *
     * @param activity listener 콜백에서 사용할 Activity
     * @param listener 콜백에서 결과를 받기 위해서 사용할 listener
     */
    public void forceConsumeAllItems(Activity activity, final MocaaListener.ForceConsumeAllProductsListener listener) {
        // Calls the provider directly, so billingProvider must be non-null here, unlike the
        // lifecycle methods, which check for null.
        billingProvider.forceConsumeAllItems(activity, listener);
    }

    /**
     * 현재 스토어를 반환한다.
     *
     * @return 현재 스토어
     */
    public MocaaBillingProvider getCurrentStore() {
        return billingProvider;
    }

    /**
     * 상품정보를 불러온다.
     * 같은 스토어 타입이 이미 초기화되어 있으면 재초기화하지 않는다.
     * 1. 스토어 클라이언트 초기화
     * 2. 카탈로그 불러오기
     * 3. 미처리 아이템 가져와서 Consume
     *
     * @param activity 콜백에서 사용할 Activity
     * @param storeType 초기화할 스토어
     * @param listener 콜백에서 결과를 받기 위해서 사용할 listener
     */
    public void initStore(final Activity activity,
                          final String storeType,
                          final MocaaListener.ApiListener listener) {
        MocaaLog.logDebug(TAG, "initStore(): " + storeType);

        // The caller always receives result code 1 with the inner result's response, even when the
        // product query or the store type check failed.
        final MocaaListener.ApiListener wrappedListener = new MocaaListener.ApiListener() {
            @Override
            public void onResult(MocaaApiResult result) {
                JSONObject response = result.getResponse();
                listener.onResult(new MocaaApiResult(1, response, null));
            }
        };

        // Reuses the provider only if the type matches and its last initialize succeeded; a failed
        // init leaves storeReady false, so the next call builds a new provider.
        if (billingProvider != null && storeType.equals(billingProvider.getStoreType()) && storeReady) {
            // 이미 초기화된 스토어 -> 재초기화 하지 않는다
            fetchProductList(activity, wrappedListener);
        } else {
            final MocaaBillingProvider store = createStoreProvider(storeType);
            if (store == null) {
                // An unknown type, or a provider that could not be built, ends with error 103008
                // and keeps the existing provider.
                wrappedListener.onResult(MocaaApiResult.resultFromError(
                        103008,
                        "Invalid store type : " + storeType));
            } else {
                if (billingProvider != null) {
                    // The old provider is destroyed before it is replaced, and readiness is
                    // cleared so that it cannot be mistaken for the new store.
                    billingProvider.onDestroy(activity);
                    storeReady = false;
                }

                // The new provider is installed before its initialize completes, so lifecycle
                // calls made meanwhile already go to it.
                billingProvider = store;
                store.initialize(activity, new MocaaListener.StoreListener() {
                    @Override
                    public void onResult(MocaaResult result) {
                        MocaaLog.logDebug(TAG, String.format("initStore() BillingStore.initialize: %s", result.toString()));
                        // The product list is fetched even when initialize failed; storeReady only
                        // decides whether the next initStore reuses this provider.
                        storeReady = result.isSuccess();
                        fetchProductList(activity, wrappedListener);
                    }
                });
            }
        }
    }

    /**
     * 스토어에 액티비티 결과를 전달한다.
     *
     * @param activity 콜백에서 사용할 Activity
     * @param requestCode 리퀘스트 코드
     * @param resultCode 결과 코드
     * @param data 데이터
     */
    public void onActivityResult(Activity activity,
                                 int requestCode,
                                 int resultCode,
                                 Intent data) {
        if (billingProvider != null) {
            billingProvider.onActivityResult(activity, requestCode, resultCode, data);
        }
    }

    public void onDestroy(Activity activity) {
        if (billingProvider != null) {
            billingProvider.onDestroy(activity);
        }
    }

    public void onPause(Activity activity) {
        if (billingProvider != null) {
            billingProvider.onPause(activity);
        }
    }

    public void onResume(Activity activity) {
        if (billingProvider != null) {
            billingProvider.onResume(activity);
        }
    }

    public void onStart(Activity activity) {
        if (billingProvider != null) {
            billingProvider.onStart(activity);
        }
    }

    public void onStop(Activity activity) {
        if (billingProvider != null) {
            billingProvider.onStop(activity);
        }
    }

    /**
     * 아래 3가지 request를 순서대로 처리한다
     * StartTransaction -> PurchaseItem -> UpdateTransaction
     *
     * @param activity the activity to use in the listener callback.
     * @param productId a product ID which will be purchased.
     * @param listener a callback listener.
     */
    public void purchase(final Activity activity,
                          final String productId,
                          final String orderId,
                          final String extraToken,
                          final String itemCode,
                          final MocaaListener.ApiListener listener) {

        MocaaLog.logDebug(TAG, String.format("purchase(%s, %s)", productId, itemCode));

        // A game account number of 0 is treated as not logged in and ends with error 103107,
        // before the cool-time timestamp is touched.
        if (sdk.getGameAccountNo() == 0) {
            notifyListener(activity, listener, MocaaApiResult.resultFromError(103107, "Not logged in"));
        } else if (!isCoolTimeElapsed(5)) {
            notifyListener(activity, listener, MocaaApiResult.resultFromError(103109, "cool time"));
        } else {
            // Tasks.await blocks and throws on the main thread, so the whole flow runs on a fresh
            // single-thread executor.
            Executors.newSingleThreadExecutor().execute(new Runnable() {
                @Override
                public void run() {
                    try {
                        // StartTransaction API
                        MocaaApiResult startTransactionResult = Tasks.await(requestStartTransaction(activity, productId, orderId, extraToken, itemCode));
                        MocaaLog.logDebug(TAG, String.format("purchase() startTransaction result: %s", startTransactionResult));

                        if (startTransactionResult.isSuccess() && startTransactionResult.getServerReturnCode() == 1) {
                            // The transaction id is read with optString, so a missing key yields
                            // an empty string that is still sent to the store.
                            String transactionId = startTransactionResult.getResponse().optString("transaction_id");

                            // StoreClient Action
                            MocaaBillingResult purchaseResult = Tasks.await(requestPurchaseItem(activity, productId, transactionId, itemCode));
                            MocaaLog.logDebug(TAG, String.format("purchase() purchaseItem result: %s", purchaseResult));
                            // A store failure keeps the store's own result code and description,
                            // and skips the update-transaction step.
                            if (!purchaseResult.isSuccess()) {
                                // 결제 실패
                                notifyListener(activity, listener, MocaaApiResult.resultFromError(purchaseResult.getResultCode(), purchaseResult.getErrorDescription()));
                                return;
                            }

                            // UpdateTransaction API
                            int serverReturnCode = 0;
                            try {
                                MocaaApiResult updateTransactionResult = Tasks.await(updateTransaction2(activity, purchaseResult));
                                MocaaLog.logDebug(TAG, String.format("purchase() updateTransaction result: %s", updateTransactionResult));

                                serverReturnCode = updateTransactionResult.getServerReturnCode();
                                // Consumption waits for the server to accept the transaction;
                                // otherwise the purchase stays unconsumed so that unconsumeItems
                                // can retry it later.
                                if (updateTransactionResult.isSuccess() && updateTransactionResult.getServerReturnCode() == 1) {
                                    //  후행작업 성공하면 consume 시켜준다.
                                    MocaaBillingResult consumedResult = Tasks.await(consumeItem(activity, purchaseResult));
                                    MocaaLog.logDebug(TAG, String.format("purchase() consumedItem result: %s", consumedResult));
                                }
                                // transaction_id를 추가한다.
                                updateTransactionResult.getResponse().put("transaction_id", transactionId);
                                // 콜백
                                notifyListener(activity, listener, updateTransactionResult);
                            } catch (Exception e) {
                                MocaaLog.logException(TAG, e.toString());
                                // Any exception in the update or consume stage becomes 103104, and
                                // the message carries the last server return code seen, such as 0.
                                notifyListener(activity,
                                        listener,
                                        MocaaApiResult.resultFromError(103104, "Failed to verify : " + serverReturnCode));
                            }

                        } else {
                            // StartTransaction request failed
                            notifyListener(activity, listener, startTransactionResult);
                        }
                    } catch (Exception e) {
                        MocaaLog.logException(TAG, e.toString());
                        // Exceptions from the start-transaction or store-purchase awaits end with
                        // 103101 and the exception message.
                        notifyListener(activity, listener, MocaaApiResult.resultFromError(103101, e.getMessage()));
                    }
                }
            });
        }
    }

    /**
     * refund purchase
     *
     * @param activity the activity to use in the listener callback.
     * @param listener a callback listener.
     */
    public void refundPurchase(final Activity activity,
                                final String productId,
                                final String transactionId,
                                final MocaaListener.ApiListener listener) {
        // Uses the same login and cool-time gates as purchase, with 1032xx codes, and shares the
        // same timestamp.
        if (sdk.getGameAccountNo() == 0) {
            notifyListener(activity, listener, MocaaApiResult.resultFromError(103207, "Not logged in"));
        } else if (!isCoolTimeElapsed(5)) {
            notifyListener(activity, listener, MocaaApiResult.resultFromError(103209, "cool time"));
        } else {
            // The provider's result is passed on unchanged, and is delivered on the UI thread
            // through notifyListener.
            billingProvider.refundPurchase(activity, productId, transactionId, new MocaaListener.ApiListener() {
                @Override
                public void onResult(MocaaApiResult result) {
                    notifyListener(activity, listener, result);
                }
            });
        }
    }

    /**
     * 미처리 아이템을 가져와서 소비처리한다.
     *
     * @param activity the activity to use in the listener callback.
     * @param listener a callback listener.
     */
    public void restorePurchase(final Activity activity,
                                 final MocaaListener.ApiListener listener) {
        MocaaLog.logDebug(TAG, "restorePurchase()");

        final MocaaListener.ApiListener unconsumeCallback = new MocaaListener.ApiListener() {
            @Override
            public void onResult(MocaaApiResult result) {
                MocaaLog.logDebug(TAG, "restorePurchase() unconsumed result: " + result.toString());
                // The caller always gets code 1, whatever the unconsume pass returned.
                listener.onResult(MocaaApiResult.resultFromErrorCode(1));
            }
        };

        unconsumeItems(activity, "restore", unconsumeCallback);
    }

    /**
     * 트랜젝션 업데이트
     * UpdateTransaction MAPI 요청을 보낸다.
     *
     * @param activity the activity to use in the listener callback.
     * @param result the purchase result
     * @return a api result
     */
    final Task<MocaaApiResult> updateTransaction2(final Activity activity, final MocaaBillingResult result) {
        MocaaLog.logDebug(TAG, String.format("updateTransaction(%s, %s)", result.getProductId(), result.getTransactionId()));

        // Turns the listener callback into a Task, so that the purchase and unconsume threads can
        // await the server reply.
        final TaskCompletionSource<MocaaApiResult> taskCompletionSource = new TaskCompletionSource<>();
        try {
            RequestFactory2.makeUpdateTransactionRequest(activity, result, new MocaaListener.ApiListener() {
                @Override
                public void onResult(MocaaApiResult apiResult) {
                    taskCompletionSource.setResult(apiResult);
                }
            }).request();
        } catch (Exception e) {
            // A request that fails to build or send fails the Task, which makes Tasks.await throw
            // in the caller.
            taskCompletionSource.setException(e);
        }

        return taskCompletionSource.getTask();
    }

    /**
     * logging unconsumed data
     *
     * @param unconsumedList 미소비 아이템 목록
     * @param pageName 호출 위치
     */
    void logUnconsumed(List<JSONObject> unconsumedList, String pageName) {
        try {
            // The items are copied into a JSONArray so that the log can carry both their count and
            // the items themselves.
            JSONArray list = new JSONArray();
            for (JSONObject json: unconsumedList) {
                list.put(json);
            }
            JSONObject data = new JSONObject();
            data.put("os_type", MocaaDevice.getOSType());
            data.put("store_type", billingProvider.getStoreType());
            data.put("store_count", list.length());
            data.put("from", pageName);
            data.put("list", list);
            // Logging errors, such as a null provider, are caught and logged, so they never reach
            // the unconsume flow.
            sdk.writePlatformInfoLog("BILLING", "UNCONSUME", data.toString());
        } catch (Exception e) {
            MocaaLog.logException(TAG, e);
        }
    }

    private void fetchProductList(final Activity activity, final MocaaListener.ApiListener listener) {
        // GetBillingProduct
        RequestFactory2.makeProductQueryRequest(activity, new MocaaListener.ApiListener() {
            @Override
            public void onResult(final MocaaApiResult result) {
                MocaaLog.logDebug(TAG, String.format("initStore() GetBillingProduct result: %s", result.toString()));
                // Only a success with server code 1 updates storeItems and starts the unconsume
                // pass; otherwise the result goes straight to the listener.
                if (result.isSuccess() && result.getServerReturnCode() == 1) {
                    JSONObject initData = new JSONObject();
                    JSONArray initItems = new JSONArray();
                    try {
                        // prepare list for purchase
                        JSONObject response = result.getResponse();
                        // getJSONArray throws if items is missing; the catch below then leaves
                        // storeItems as before and the log data partly filled.
                        storeItems = response.getJSONArray("items");
                        for (int i = 0; i < storeItems.length(); i++) {
                            JSONObject itemJson = storeItems.getJSONObject(i);
                            String productId = itemJson.optString("product_id", "");
                            // Entries without a product_id, or with an empty one, are left out of
                            // init_product_ids.
                            if (!productId.isEmpty()) initItems.put(productId);
                        }
                        initData.put("req_product_ids", "[]");
                        initData.put("init_product_ids", initItems);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    // The INIT event is logged even when parsing failed, which can leave it with
                    // only some of its keys.
                    logBillingEvent("INIT", initData.toString());

                    // 초기화 지점에서 안 쓴 아이템이 있으면 강제로 소비시킨다.
                    unconsumeItems(activity, "init", new MocaaListener.ApiListener() {
                        @Override
                        public void onResult(MocaaApiResult unconsumeResult) {
                            MocaaLog.logDebug(TAG, String.format("initStore() unconsumed result: %s", unconsumeResult.toString()));
                            // The listener receives the product query result, not the unconsume
                            // result, once the unconsume pass completes.
                            listener.onResult(result);
                        }
                    });
                } else {
                    listener.onResult(result);
                }
            }
        }).request();
    }

    // 스토어 타입에 맞는 스토어를 생성해서 리턴한다.
    private MocaaBillingProvider createStoreProvider(String storeType) {
        try {
            MocaaConfig config = sdk.getConfig();

            // Types are matched exactly and are case-sensitive; an unmatched type falls through to
            // return null.
            if (storeType.equals("playstore")) {
                return new PlayStoreBillingProvider();
            } else if (storeType.equals("onestore")) {
                // A missing onestore entry in the config makes this throw; the catch logs the
                // error and returns null.
                Bundle bundle = config.getStoreInfo("onestore");
                String oneAppId = bundle.getString("ONESTORE_APP_ID");
                String oneStorePublicKey = bundle.getString("ONESTORE_PUBLIC_KEY");
                return new OneStoreBillingProvider(oneStorePublicKey);
            } else if (storeType.equals("galaxystore")) {
                return new GalaxyStoreBillingProvider();
            } else if (storeType.equals("thirdparty")) {
                return new ThirdPartyBillingProvider();
            }
        } catch (Exception e) {
            MocaaLog.logException(TAG, e);
        }
        return null;
    }

    private void unconsumeItems(final Activity activity, final String type, final MocaaListener.ApiListener listener) {
        // 1. Get unconsumed items.
        MocaaLog.logDebug(TAG, String.format("unconsumed(type: %s)", type));
        // A new list for each pass; UnconsumeTask fills it with the store mapping entries before
        // logging them.
        final List<JSONObject> unconsumedItemList = new ArrayList<>();

        // The store provider must be non-null here; UnconsumeListener reports the found items, and
        // UnconsumeTask finally calls listener.
        billingProvider.unconsumedItems(activity, type, new UnconsumeListener(this, unconsumedItemList, type, activity, listener));
    }

    // executes on the ui thread
    void notifyListener(final Activity activity, final MocaaListener.ApiListener listener, final MocaaApiResult result) {
        // A null activity or listener skips the callback, but the cool-time timestamp is still
        // reset below.
        if (activity != null && listener != null) {
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    listener.onResult(result);
                }
            });
        }
        // Every notification resets the timestamp to the epoch, including a cool-time or login
        // rejection, so the next purchase or refund passes the check at once.
        lastCoolTimeCheck = new Date(0);
    }

    /**
     * 스토어에 아이템 구매를 요청한다. 결과는 Task로 받는다.
     * @param activity the Activity for the purchase.
     * @param productId a product ID which will be purchased.
     * @param orderId a identifier for transaction.
     */
    private Task<MocaaBillingResult> requestPurchaseItem(final Activity activity, String productId, String orderId, String extraToken) {
        MocaaLog.logDebug(TAG, String.format("purchaseItem(%s, %s, %s)", productId, orderId, extraToken));

        final TaskCompletionSource<MocaaBillingResult> taskCompletionSource = new TaskCompletionSource<>();
        try {
            // A synchronous throw from the provider fails the Task, and purchase turns that into
            // 103101.
            billingProvider.purchaseItem(activity, productId, orderId, extraToken, new MocaaListener.BillingListener() {
                @Override
                public void onResult(MocaaBillingResult billingResult) {
                    taskCompletionSource.setResult(billingResult);
                }
            });
        } catch (Exception e) {
            taskCompletionSource.setException(e);
        }
        return taskCompletionSource.getTask();
    }

    /**
     * 트랜젝션 시작
     * 결제시작을 알리는 MAPI Call
     *
     * @param productId 인앱상품 ID
     */
    private Task<MocaaApiResult> requestStartTransaction(final Activity activity, String productId, String transactionId, String extraToken, String itemCode) {
        MocaaLog.logDebug(TAG, String.format("startTransaction(%s, %s)", productId, itemCode));

        final TaskCompletionSource<MocaaApiResult> taskCompletionSource = new TaskCompletionSource<>();
        try {
            // The request is sent as soon as it is built; the Task completes when its listener
            // fires.
            RequestFactory2.makeStartTransactionRequest(activity, productId, transactionId, extraToken, itemCode, new MocaaListener.ApiListener() {
                @Override
                public void onResult(MocaaApiResult apiResult) {
                    taskCompletionSource.setResult(apiResult);
                }
            }).request();
        } catch (Exception e) {
            taskCompletionSource.setException(e);
        }

        return taskCompletionSource.getTask();
    }

    /**
     * 구매한 아이템을 스토어에 소비시킨다. 결과는 Task로 받는다.
     * @param activity the Activity to use.
     * @param billingItem a purchased item.
     */
    Task<MocaaBillingResult> consumeItem(final Activity activity, final MocaaBillingResult billingItem) {
        MocaaLog.logDebug(TAG, String.format("consumedItem(%s, %s)", billingItem.getProductId(), billingItem.getTransactionId()));

        final TaskCompletionSource<MocaaBillingResult> taskCompletionSource = new TaskCompletionSource<>();
        try {
            // Used by both purchase and UnconsumeTask, and only after the server accepted the
            // transaction.
            billingProvider.consumedItem(activity, billingItem, new MocaaListener.BillingListener() {
                @Override
                public void onResult(MocaaBillingResult billingResult) {
                    taskCompletionSource.setResult(billingResult);
                }
            });
        } catch (Exception e) {
            taskCompletionSource.setException(e);
        }

        return taskCompletionSource.getTask();
    }

    /**
     * 쿨타임을 체크한다.
     * @param checkSecond 쿨타임 시간
     */
    private boolean isCoolTimeElapsed(int checkSecond) {
        boolean result = false;
        Date now = new Date();
        // The elapsed time must exceed the limit: with checkSecond 5, 5001 ms passes and exactly
        // 5000 ms does not.
        if (now.getTime() - lastCoolTimeCheck.getTime() > checkSecond * 1000) {
            result = true;
        }
        // The timestamp moves only on a pass, so rejected calls do not extend the wait;
        // notifyListener later resets it anyway.
        if (result) lastCoolTimeCheck = now;
        return result;
    }

    private <T> void logBillingEvent(String billingCase, T result) {
        try {
            MocaaSDKImp sdk = MocaaSDK.getSdk();
            JSONObject resultJson;
            if (result instanceof JSONObject) {
                // The JSONObject is copied through toString before store_type is added, so the
                // caller's object is not changed.
                resultJson = new JSONObject(((JSONObject)result).toString());
            } else if (result instanceof String) {
                resultJson = new JSONObject((String)result);
            } else {
                resultJson = new JSONObject();
            }
            resultJson.put("store_type", billingProvider.getStoreType());

            // String input is logged as a string, and other input as a JSONObject; any failure,
            // including invalid JSON, is ignored.
            if (result instanceof String) {
                sdk.writePlatformInfoLog("BILLING", billingCase, resultJson.toString());
            } else {
                sdk.writePlatformInfoLog("BILLING", billingCase, resultJson);
            }
        } catch (Exception e) { }
    }

}
