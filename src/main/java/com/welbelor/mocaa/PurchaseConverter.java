/*
 * Converts each Purchase into a MocaaBillingResult through the provider's buildBillingResult with
 * the task's base code, and as a side effect appends a matching log JSON to the shared collected
 * list.
 */
package com.welbelor.mocaa;

import com.android.billingclient.api.Purchase;
import com.welbelor.mocaa.result.MocaaBillingResult;

import java.util.List;

import org.json.JSONObject;

class PurchaseConverter implements FluentList.Mapper<Purchase, MocaaBillingResult> {

    final List collected;
    final UnconsumedItemsTask task;

    PurchaseConverter(UnconsumedItemsTask task, List collectedList) {
        this.task = task;
        this.collected = collectedList;
    }

    @Override
    public MocaaBillingResult execute(Purchase purchase) {
        MocaaBillingResult billingResult = task.outer.buildBillingResult(purchase, task.baseCode);
        try {
            JSONObject logParams = new JSONObject();
            logParams.put("store_type", task.outer.getStoreType());
            logParams.put("product_id", billingResult.getProductId());
            logParams.put("order_id", purchase.getOrderId());
            logParams.put("transaction_id", billingResult.getTransactionId());
            logParams.put("purchase_type", billingResult.getPurchaseType());
            logParams.put("game_account_no", billingResult.getGameAccountNo());
            // If building the log entry throws, nothing is added, so collected can be shorter than
            // the list of mapped results.
            collected.add(logParams);
        } catch (Exception ex) {
        }
        return billingResult;
    }
}
