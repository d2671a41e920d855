/*
 * Base type of every catalogue item: it fixes the item id at construction and leaves resetBalance
 * to subclasses, each of which sends it to its own storage.
 */
package com.dralatec.store.domain;

/**
 * An item of the store's economy, known by its id.
 */
public abstract class VirtualItem {

    protected VirtualItem(String itemId) {
        mItemId = itemId;
    }

    public String getItemId() {
        return mItemId;
    }

    /**
     * Sets the item's balance in storage.
     * @param notify whether to post the balance-changed event.
     * @return the new balance.
     */
    public abstract int resetBalance(int balance, boolean notify);

    private final String mItemId;
}
