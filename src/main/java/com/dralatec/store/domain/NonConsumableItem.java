/*
 * A non-consumable item whose balance is only ever 0 or 1, stored as an ownership flag.
 */
package com.dralatec.store.domain;

import com.dralatec.store.data.StorageManager;

/**
 * An item that is owned or not: a balance above 0 owns it.
 */
public class NonConsumableItem extends VirtualItem {

    public NonConsumableItem(String itemId) {
        super(itemId);
    }

    @Override
    public int resetBalance(int balance, boolean notify) {
        // Any positive balance owns the item and returns 1, so resetBalance(5, true) returns 1;
        // zero or a negative value removes it and returns 0.
        StorageManager.getNonConsumableItemsStorage().setNonConsumableItem(this, balance > 0);
        return balance > 0 ? 1 : 0;
    }
}
