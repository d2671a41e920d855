/*
 * A good whose balance is written through VirtualGoodsStorage under its "good.<itemId>.balance"
 * key.
 */
package com.dralatec.store.domain.virtualGoods;

import com.dralatec.store.data.StorageManager;
import com.dralatec.store.domain.VirtualItem;

public class VirtualGood extends VirtualItem {

    public VirtualGood(String itemId) {
        super(itemId);
    }

    @Override
    public int resetBalance(int balance, boolean notify) {
        return StorageManager.getVirtualGoodsStorage().setBalance(this, balance, notify);
    }
}
