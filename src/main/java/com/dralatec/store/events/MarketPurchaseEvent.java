/*
 * Immutable bus event that carries one purchasable virtual item and nothing else.
 */
package com.dralatec.store.events;

import com.dralatec.store.domain.VirtualItem;

public class MarketPurchaseEvent {

    public MarketPurchaseEvent(VirtualItem purchasableVirtualItem) {
        mPurchasableVirtualItem = purchasableVirtualItem;
    }

    public VirtualItem getPurchasableVirtualItem() {
        return mPurchasableVirtualItem;
    }

    private final VirtualItem mPurchasableVirtualItem;
}
