/*
 * Runs one unconsume pass off the main thread. It records the mapping entries in the listener's
 * shared list, and logs them only when the store query succeeded. It then sends UpdateTransaction
 * for each unconsumed purchase in list order, and consumes the purchase after the server accepts
 * it. Its finally block always notifies the listener with code 1, even after an exception.
 */
package com.welbelor.mocaa;

import com.google.android.gms.tasks.Tasks;
import com.welbelor.mocaa.result.MocaaApiResult;
import com.welbelor.mocaa.result.MocaaBillingResult;
import com.welbelor.mocaa.result.MocaaResult;

import java.util.List;

// Calls UpdateTransaction MAPI for each unconsumed item and consumes the items it accepted.
class UnconsumeTask implements Runnable {
    final UnconsumeListener unconsumeListener;
    /**
     * Store mapping entries, which are appended to the shared list for logging.
     */
    final List mappingList;
    final MocaaResult result;
    /**
     * Holds MocaaBillingResult objects; each is cast one at a time in run.
     */
    final List unconsumedBillingList;

    UnconsumeTask(
            UnconsumeListener unconsumeListener,
            List mappingList,
            MocaaResult result,
            List unconsumedBillingList
    ) {
        this.unconsumeListener = unconsumeListener;
        this.mappingList = mappingList;
        this.result = result;
        this.unconsumedBillingList = unconsumedBillingList;
    }

    @Override
    public void run() {
        try {
            // Appending rather than replacing keeps any entries already in the list; the list is
            // new for each pass, so it starts empty.
            unconsumeListener.unconsumedItemList.addAll(mappingList);

            // logging ------------------------------------------------------------------------------
            if (result.isSuccess())
                unconsumeListener.storeManager.logUnconsumed(unconsumeListener.unconsumedItemList, unconsumeListener.type);
            // logging end ---------------------------------------------------------------------------

            for (Object object : unconsumedBillingList) {
                MocaaBillingResult consumedItem = (MocaaBillingResult) object;
                // Items are processed one after another; each await blocks this thread until the
                // server replies.
                MocaaApiResult updateTransactionResult = Tasks.await(unconsumeListener.storeManager.updateTransaction2(unconsumeListener.activity, consumedItem));
                MocaaLog.logDebug(StoreManager.TAG, String.format("unconsumed() updateTransaction result: %s", updateTransactionResult));

                // A rejected or failed update leaves the purchase unconsumed, so a later init or
                // restore pass finds it again.
                if (updateTransactionResult.isSuccess() && updateTransactionResult.getServerReturnCode() == 1) {
                    // 후행작업 성공하면 consume 시켜준다.
                    MocaaBillingResult consumedResult = Tasks.await(unconsumeListener.storeManager.consumeItem(unconsumeListener.activity, consumedItem));
                    MocaaLog.logDebug(StoreManager.TAG, String.format("unconsumed() consumedItem result: %s", consumedResult));
                }
            }
        } catch (Exception e) {
            // An exception stops the loop, so any remaining purchases are left for a later pass.
            MocaaLog.logException(StoreManager.TAG, e.toString());
        } finally {
            // 콜백
            if (unconsumeListener.listener != null) unconsumeListener.storeManager.notifyListener(unconsumeListener.activity, unconsumeListener.listener, MocaaApiResult.resultFromErrorCode(1));
        }

    }
}
