/*
 * Runs on the executor started by unconsumedItems: it connects the billing client with a 10-second
 * wait, queries every owned in-app purchase, converts each into a MocaaBillingResult plus a log
 * entry, and posts both lists with the code 1 result through notifyUnconsumedResult. Every failure
 * path posts an error result with two empty lists instead.
 */
package com.welbelor.mocaa;

import android.app.Activity;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.Purchase;
import com.google.android.gms.tasks.Tasks;
import com.welbelor.mocaa.result.MocaaBillingResult;
import com.welbelor.mocaa.result.MocaaListener;
import com.welbelor.mocaa.result.MocaaResult;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;

class UnconsumedItemsTask implements Runnable {

    final PlayStoreBillingProvider outer;
    final Activity activity;
    final int baseCode;
    final MocaaListener.UnconsumeDetailListener listener;

    UnconsumedItemsTask(PlayStoreBillingProvider outer, Activity activity, int baseErrorCode, MocaaListener.UnconsumeDetailListener listener) {
        this.outer = outer;
        this.activity = activity;
        this.baseCode = baseErrorCode;
        this.listener = listener;
    }

    @Override
    public void run() {
        try {
            MocaaSDK.getSdk().getConfig();

            // Setup failure gives baseCode + 17, for example 103017 when called for init. A failed
            // query task or a timeout surfaces from Tasks.await as ExecutionException or
            // TimeoutException and is reported as baseCode + 1.
            int result = Tasks.await(outer.initBillingClient(activity), 10, TimeUnit.SECONDS);
            CodedException.throwIfNot(result == BillingClient.BillingResponseCode.OK,
                    baseCode + 17, "Failed to init store : " + result);

            List<Purchase> purchases = Tasks.await(outer.queryPurchases(outer.billingClient, baseCode, ""));
            CodedException.throwIfNot(null != purchases, baseCode + 6, "Purchases is null");

            // product ids of purchased items (result is not used)
            new FluentList<>(purchases)
                    .filter(new PurchasedFilter(this))
                    .map(new ProductIdMapper(this))
                    .getList();

            // just local product list
            List<JSONObject> collectedList = new ArrayList<JSONObject>();
            // Every queried purchase is converted here, pending ones included, and
            // PurchaseConverter fills collectedList in the same pass.
            List<MocaaBillingResult> unconsumedList = new FluentList<>(purchases)
                    .map(new PurchaseConverter(this, collectedList))
                    .getList();

            outer.notifyUnconsumedResult(activity, listener, MocaaResult.resultFromErrorCode(1), unconsumedList, collectedList);
        } catch (CodedException e) {
            MocaaLog.logError(PlayStoreBillingProvider.TAG, e.toString());
            outer.notifyUnconsumedResult(activity, listener, MocaaResult.resultFromError(e.getCode() , e.getMessage()), new ArrayList<MocaaBillingResult>(), new ArrayList<JSONObject>());
        } catch (Exception e) {
            MocaaLog.logException(PlayStoreBillingProvider.TAG, e.toString());
            outer.notifyUnconsumedResult(activity, listener, MocaaResult.resultFromError(baseCode + 1 , e.getMessage()), new ArrayList<MocaaBillingResult>(), new ArrayList<JSONObject>());
        }
    }
}
