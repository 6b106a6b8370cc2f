/*
 * Accepts only purchases in PURCHASED state that name at least one product, so pending purchases
 * are rejected.
 */
package com.welbelor.mocaa;

import com.android.billingclient.api.Purchase;

class PurchasedFilter implements FluentList.Predicate<Purchase> {

    final UnconsumedItemsTask task;

    PurchasedFilter(UnconsumedItemsTask task) {
        this.task = task;
    }

    @Override
    public boolean execute(Purchase purchase) {
        return (purchase.getPurchaseState() == Purchase.PurchaseState.PURCHASED) && !purchase.getProducts().isEmpty();
    }
}
