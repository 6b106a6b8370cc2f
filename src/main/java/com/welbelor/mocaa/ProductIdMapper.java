/*
 * Maps a Purchase to the first id in its product list, throwing if that list is empty.
 */
package com.welbelor.mocaa;

import com.android.billingclient.api.Purchase;

class ProductIdMapper implements FluentList.Mapper<Purchase, String> {

    final UnconsumedItemsTask task;

    ProductIdMapper(UnconsumedItemsTask task) {
        this.task = task;
    }

    @Override
    public String execute(Purchase purchase) {
        return purchase.getProducts().get(0);
    }
}
