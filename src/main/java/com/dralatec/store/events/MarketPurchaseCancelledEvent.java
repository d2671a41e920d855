/*
 * Immutable bus event that carries the virtual item a purchase concerns and holds no other data.
 */
package com.dralatec.store.events;

import com.dralatec.store.domain.VirtualItem;

public class MarketPurchaseCancelledEvent {

    public MarketPurchaseCancelledEvent(VirtualItem purchasableVirtualItem) {
        mPurchasableVirtualItem = purchasableVirtualItem;
    }

    public VirtualItem getPurchasableVirtualItem() {
        return mPurchasableVirtualItem;
    }

    private final VirtualItem mPurchasableVirtualItem;
}
