/*
 * Receives a store's list of unconsumed purchases and hands the processing to an UnconsumeTask on
 * a new single-thread executor. The fields hold the StoreManager, the pass's item list and type,
 * the activity and the final listener. UnconsumeTask reads all of them, so one instance serves
 * exactly one unconsume pass.
 */
package com.welbelor.mocaa;

import android.app.Activity;

import com.welbelor.mocaa.result.MocaaBillingResult;
import com.welbelor.mocaa.result.MocaaListener;
import com.welbelor.mocaa.result.MocaaResult;

import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONObject;

class UnconsumeListener implements MocaaListener.UnconsumeDetailListener {
    final StoreManager storeManager;
    /**
     * The list StoreManager.unconsumeItems created for this pass; UnconsumeTask appends the
     * mapping entries to it.
     */
    final List unconsumedItemList;
    final String type;
    final Activity activity;
    final MocaaListener.ApiListener listener;

    UnconsumeListener(
            StoreManager storeManager,
            List unconsumedItemList,
            String type,
            Activity activity,
            MocaaListener.ApiListener listener
    ) {
        this.storeManager = storeManager;
        this.unconsumedItemList = unconsumedItemList;
        this.type = type;
        this.activity = activity;
        this.listener = listener;
    }

    @Override
    public void onResult(
            final MocaaResult result,
            final List<MocaaBillingResult> unconsumedBillingList,
            final List<JSONObject> mappingList
    ) {
        // Throws if either list is null, and then no task is started.
        MocaaLog.logDebug(StoreManager.TAG, String.format("unconsumed() BillingStore.unconsumedItems result: count(%d), store(%s)", unconsumedBillingList.size(), mappingList.toString()));

        // A separate thread is needed because UnconsumeTask blocks on Tasks.await; shutdown lets
        // that one task finish, and then the thread ends.
        ExecutorService executor = Executors.newSingleThreadExecutor();
        executor.execute(new UnconsumeTask(this, mappingList, result, unconsumedBillingList));
        executor.shutdown();

    }
}
